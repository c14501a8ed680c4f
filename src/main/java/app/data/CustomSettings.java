/*
 * Plain holder for a custom puzzle's settings. SavedGame saves and reads it only in game mode 2,
 * when level setup copies rows, columns and style from it, and for games 1 and 6 also shape,
 * rotation and distortion. Variant and theme are neither saved nor read there.
 */
package app.data;

public class CustomSettings {
    public int cols;
    public int distortion;
    public int rotation;
    public int rows;
    public int shape;
    public int style;
    public int theme;
    public int variant;

    public CustomSettings() {
    }

    public CustomSettings(int puzzleVariant,
                          int puzzleTheme,
                          int rowCount,
                          int colCount,
                          int puzzleShape,
                          int allowRotation,
                          int cutStyle,
                          int noiseLevel) {
        variant = puzzleVariant;
        theme = puzzleTheme;
        rows = rowCount;
        cols = colCount;
        shape = puzzleShape;
        rotation = allowRotation;
        style = cutStyle;
        distortion = noiseLevel;
    }
}
