/*
 * Renders a string into a cached bitmap, outline first and fill on top, then copies that bitmap to
 * a canvas at an aligned spot. configure must set the paints and sizes before setText measures and
 * draws. align reads the size setText recorded, so it should run after each setText. The bitmap
 * only grows: it is made again only when new text needs more width or height.
 */
package app.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

public class StrokedText {
    private Paint fillPaint;
    private Paint strokePaint;
    private Bitmap textBitmap;
    private int textWidth, textHeight;
    private int drawX;
    private int drawY;
    private int padding;
    private int textSize;
    private int strokeWidth;
    
    public StrokedText() {
        fillPaint = new Paint();
        strokePaint = new Paint();
    }
        
    public void align(boolean horizontalLeft, boolean verticalTop, int w, int h) {
        drawX = padding;
        drawY = padding;
        // Right or bottom alignment keeps padding from the far edge; width 480, textWidth 100 and
        // padding 8 give drawX 372.
        if (horizontalLeft==false) drawX = w - (textWidth + padding);
        if (verticalTop==false) drawY = h - (textHeight + padding);
    }
    
    public void recycle() {
        if (textBitmap!=null) textBitmap.recycle();
    }
    
    public void draw(Canvas canvas) {
        if (textBitmap==null) return;
        canvas.drawBitmap(textBitmap, drawX, drawY, null);
    }
    
    public void configure(int size, int fillColor, int strokeSize, int strokeColor, int padding) {
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setTextSize(size);
        
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(strokeColor);
        strokePaint.setTextSize(size);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeSize);
        
        this.padding = padding;
        this.textSize = size; 
        this.strokeWidth = strokeSize;
    }
    
    public void setText(String text) {
        int w = (int)fillPaint.measureText(text);
        // Height leaves room for the stroke below the baseline; size 24 with stroke 2 gives h 26
        // and baseline 24.
        int h = textSize + strokeWidth;
        
        // recreate bitmap
        int oldW = 0;
        int oldH = 0;
        
        if (textBitmap != null) {
            oldW = textBitmap.getWidth();
            oldH = textBitmap.getHeight();
        }
        
        if ((w > oldW) || (h > oldH)) {
            if (textBitmap != null) {
                textBitmap.recycle();
                textBitmap = null;
            }
            
            Log.d("StrokeText", "Create new Bitmap, W:" + w + " H:" + h);
            // Math.max keeps the width at least 1, since empty text measures 0 and
            // Bitmap.createBitmap rejects a zero width.
            textBitmap = Bitmap.createBitmap(Math.max(w, 1), h, Bitmap.Config.ARGB_8888);
        }
        
        if (textBitmap != null) {
            textBitmap.eraseColor(0);
    
            Canvas canvas = new Canvas();
            canvas.setBitmap(textBitmap);
            // The stroke goes first so the fill covers its inner half, leaving an outline around
            // each glyph.
            canvas.drawText(text, 0, h - strokeWidth, strokePaint);
            canvas.drawText(text, 0, h - strokeWidth, fillPaint);
        }
        
        // The stored size is the text's own, which may be smaller than a reused bitmap; align uses
        // it.
        textWidth = w;
        textHeight = h;
    }
}
