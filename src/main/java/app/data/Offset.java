package app.data;

/**
 * Per-vertex offset data with random jitter fixed when created.
 */
public class Offset {

    public float jitterX;               // random factor
    public float jitterY;               // random factor
    public int offsetX;                 // vertex offset on x axis
    public int offsetY;                 // vertex offset on y axis
    public int horizontalSign;          // bulge sign of the horizontal edge
    public int verticalSign;            // bulge sign of the vertical edge

    // constructor
    Offset() {
        // Each jitter is in the range 0 to 1, excluding 1.
        jitterX = (float) Math.random();
        jitterY = (float) Math.random();
        horizontalSign = 0;
        verticalSign = 0;
    }
}
