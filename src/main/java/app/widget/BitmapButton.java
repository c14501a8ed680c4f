/*
 * Wraps a bitmap as a tappable button at a fixed screen position. The constructor takes its bounds
 * from the bitmap size, and onTouchEvent turns down, move, up and cancel actions into a pressed
 * flag and a ClickListener call. draw paints the bitmap, with a translucent white rectangle behind
 * it while pressed. A new button starts disabled, so it neither draws nor consumes touches until
 * setEnabled(true).
 */
package app.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class BitmapButton {
    public interface ClickListener {
        void onClick();
    }
    
    protected int left;
    protected int top;
    protected int bottom;
    protected int right;
    
    private Paint overlayPaint = new Paint();
    private Bitmap bitmap;
    private boolean pressed;
    private boolean enabled;
    private ClickListener listener;
    
    public BitmapButton(Bitmap bitmap, int x, int y) {
        this.bitmap = bitmap;
        this.left = x;
        this.top = y;
        // Bounds come from the bitmap size, e.g. a 64x32 bitmap at (10,20) gives right 74 and
        // bottom 52.
        this.right = x + bitmap.getWidth();
        this.bottom = y + bitmap.getHeight();
        
        overlayPaint.setColor(0x80ffffff);
    }
    
    private boolean isOutside(float x, float y) {
        // The comparisons are strict, so a point exactly on an edge counts as inside.
        return x < left || y < top || x > right || y > bottom;
    }
    
    public void recycle() {
        if (bitmap != null) bitmap.recycle();
    }
    
    public void draw(Canvas canvas) {
        if (enabled==false) return;
        
        // The overlay is painted first and the bitmap over it, so the tint shows only around or
        // through transparent parts of the bitmap.
        if (pressed)
            canvas.drawRect(left, top, right, bottom, overlayPaint);
        
        canvas.drawBitmap(bitmap, left, top, null);
    }
    
	/**
	 * Returns true only when the event changed the pressed state or fired a click; a cancel clears
	 * the press but still returns false.
	 */
	public boolean onTouchEvent(int action, float x, float y) {
        if (enabled==false) return false;
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isOutside(x, y)==false) {
                    pressed = true;
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Sliding off the button drops the press, so a later ACTION_UP elsewhere does not
                // click.
                if (pressed && isOutside(x, y)) {
                    pressed = false;
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
                if (pressed && listener != null) {
                    listener.onClick();
                    pressed = false;
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        
        return false;
    }
    
	public void setListener(ClickListener listener) {
        this.listener = listener;
    }
	
	public void setEnabled(boolean b) {
	    enabled = b;
	}
}
