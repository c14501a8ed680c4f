/*
 * Returns reference unchanged, or throws a NullPointerException whose message is
 * String.valueOf(errorMessage).
 */
package util;

public final class Checks {

  public static <T> T requireNonNull(T reference, Object errorMessage) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
  
}
