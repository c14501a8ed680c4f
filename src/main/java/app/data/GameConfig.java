/*
 * Static game limits and an unlock check that always reports unlocked, so isLocked is always
 * false.
 */
package app.data;

public class GameConfig {
    public static int defaultRows = 3;
    public static int maxPieces = 30;
    public static int maxTrayPieces = 30;

    public static boolean isUnlocked() {
        return true;
    }

    public static boolean isLocked() {
        return !isUnlocked();
    }
}
