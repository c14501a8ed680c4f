/*
 * Checked exception that carries only a message string.
 */
package app.device;

public class ImageException extends Exception {
    public ImageException(String msg) { super(msg); }
} // End ImageException
