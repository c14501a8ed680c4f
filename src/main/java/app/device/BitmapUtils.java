/*
 * Decodes image files into downsampled RGB_565 bitmaps and makes grayscale copies. decodeScaled
 * drives the flow: decodeBounds reads only the dimensions, calculateSampleSize turns them into an
 * integer sample factor, decodeFile does the real decode, and an optional stretch then gives the
 * exact target size.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class BitmapUtils {

    /**
     * Picks the smaller of the rounded height and width ratios so that neither side drops far
     * below its target. For example, 4000x3000 against 1000x1000 gives ratios 4 and 3 and returns
     * 3. Returns 1 when the image already fits both limits.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float)height / reqHeight);
            final int widthRatio = Math.round((float)width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
     * pixels; both stay -1 when the file cannot be decoded.
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds;
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        if (options == null)
            options = new BitmapFactory.Options();
        // Overrides any config the caller set, giving two bytes per pixel and no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeScaled(String imagePath, boolean fillTarget, int targetWidth, int targetHeight) {
        BitmapFactory.Options bounds = decodeBounds(imagePath);
        int actualWidth = bounds.outWidth;
        int actualHeight = bounds.outHeight;
        if (actualWidth == -1 || actualHeight == -1)
            return null;

        // The bounds object is reused, so inJustDecodeBounds must be turned off here or the next
        // decode would return no pixels.
        BitmapFactory.Options options = bounds;
        options.inSampleSize = calculateSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        Bitmap result = decodeFile(imagePath, options);
        if (result == null)
            return null;

        if (fillTarget) {
            // Stretches to the exact target size without keeping the aspect ratio; the sampled
            // bitmap is recycled and must not be used after this, unless it already had that size
            // and createScaledBitmap returned it.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, targetWidth, targetHeight, true);
            if (scaledBitmap != result)
                result.recycle();
            result = scaledBitmap;
        }
        return result;
    }

    public static Bitmap createBlankBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Draws the source through a zero-saturation color matrix onto a new RGB_565 bitmap of the
     * same size. Any transparency is lost, and the source is left for the caller to recycle.
     */
    public static Bitmap toGrayscale(Bitmap srcImage) {
        int height = srcImage.getHeight();
        int width = srcImage.getWidth();

        Bitmap resultBitmap = createBlankBitmap(width, height);
        Canvas c = new Canvas(resultBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(srcImage, 0, 0, paint);
        return resultBitmap;
    }
} // End BitmapUtils
