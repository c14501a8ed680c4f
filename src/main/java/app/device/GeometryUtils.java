/*
 * Planar helpers that give the Euclidean distance rounded to a whole number and the direction from
 * the first point to the second in degrees.
 */
package app.device;

public class GeometryUtils {
    public static long distance(float x1, float y1, float x2, float y2) {
        float dx = x1-x2;
        float dy = y1-y2;
        return Math.round(Math.sqrt(dx*dx + dy*dy));
    }

    public static float angleBetween(float x1, float y1, float x2, float y2) {
        // The result ranges from -180 to 180 degrees; for example, (0,0) to (0,1) gives 90.
        return (float) (Math.atan2(y2-y1, x2-x1) * 180 / Math.PI);
    }
}
