package animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Ambient layer over the board: a few faint motes drifting slowly upwards, re-entering at the
 * bottom once they leave the top. update runs on the view's timer thread.
 */
public class EffectLayer {
	/**
	 * Motes keep their x and only move up, so the layer's look is fixed at construction.
	 */
	private static final int COUNT = 12;

	private final int height;
	private final float[] x = new float[COUNT];
	private final float[] y = new float[COUNT];
	private final float[] radius = new float[COUNT];
	private final float[] speed = new float[COUNT];
	private final Paint paint = new Paint();
	private boolean paused = false;

	public EffectLayer(int width, int height, float density) {
		this.height = height;
		Random random = new Random();
		for (int i = 0; i < COUNT; i++) {
			x[i] = random.nextFloat() * width;
			y[i] = random.nextFloat() * height;
			// Radius is 2 to 5 times density, speed 8 to 23 times density pixels per second.
			radius[i] = density * (2 + random.nextInt(4));
			// Pixels per second
			speed[i] = density * (8 + random.nextInt(16));
		}
		paint.setAntiAlias(true);
		// Alpha 0x30 makes the white about 19% opaque.
		paint.setColor(0x30FFFFFF);
	}

	/**
	 * Moves the motes by the elapsed time; returns how many moved, none while paused.
	 */
	public synchronized int update(long dt) {
		if (paused)
			return 0;
		for (int i = 0; i < COUNT; i++) {
			// dt is in milliseconds: at 20 px/s a 50 ms step lifts a mote by 1 px.
			y[i] -= speed[i] * dt / 1000f;
			// The mote wraps only when its whole circle is above the top, and restarts wholly
			// below the bottom, so it never pops into view.
			if (y[i] < -radius[i])
				y[i] = height + radius[i];
		}
		return COUNT;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	public synchronized void draw(Canvas canvas) {
		for (int i = 0; i < COUNT; i++)
			canvas.drawCircle(x[i], y[i], radius[i], paint);
	}
}
