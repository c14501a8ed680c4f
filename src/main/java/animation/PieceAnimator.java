package animation;

import android.graphics.Rect;

import app.data.Sprite;

import java.util.ArrayList;
import java.util.Random;

/**
 * Moves pieces from where they stand to their target positions over a short time. update runs
 * on the view's timer thread, the start methods on the UI thread.
 */
public class PieceAnimator {
	private static final long DURATION = 400;

	private final ArrayList<Sprite> sprites = new ArrayList<Sprite>();
	/**
	 * Indexed like sprites; begin replaces all four arrays on every start, under the same lock as
	 * update.
	 */
	private float[] fromX, fromY, toX, toY;
	private long elapsed;
	private final Random random = new Random();

	/**
	 * Must run after sprites is filled and before any target is set, since it reallocates toX and
	 * toY.
	 */
	private void begin() {
		int count = sprites.size();
		fromX = new float[count];
		fromY = new float[count];
		toX = new float[count];
		toY = new float[count];
		for (int i = 0; i < count; i++) {
			Sprite piece = sprites.get(i);
			fromX[i] = piece.x;
			fromY[i] = piece.y;
		}
		elapsed = 0;
	}

	/**
	 * Puts the target so that the piece's box lies inside the area; a piece larger than the
	 * area is centred on it.
	 */
	private void setTarget(int i, Rect area, float x, float y) {
		Sprite piece = sprites.get(i);
		float w = piece.right - piece.left;
		float h = piece.bottom - piece.top;
		// Offset of the centre from the box's top-left, which differs from half the size for groups
		float cx = piece.x - piece.left;
		float cy = piece.y - piece.top;
		// Example: a 120 px wide box in a 100 px area gets x = centerX - 60 and overhangs 10 px on
		// each side.
		if (w > area.width())
			x = area.centerX() - w / 2;
		else
			x = Math.max(area.left, Math.min(x, area.right - w));
		if (h > area.height())
			y = area.centerY() - h / 2;
		else
			y = Math.max(area.top, Math.min(y, area.bottom - h));
		// Back from the box's top-left to the piece's own reference point.
		toX[i] = x + cx;
		toY[i] = y + cy;
	}

	/**
	 * Collects the pieces that are not placed yet; a placed piece of the fill game (state 2)
	 * keeps its place.
	 */
	private void collectLoose(ArrayList<Sprite> pieces) {
		sprites.clear();
		int count = pieces.size();
		for (int i = 0; i < count; i++) {
			Sprite piece = pieces.get(i);
			// Skipped pieces are neither moved nor waited for by isFinished.
			if (piece.state != 2)
				sprites.add(piece);
		}
	}

	/**
	 * The pieces fly in from random points of the bounds to where they stand now.
	 */
	public synchronized void startScatter(ArrayList<Sprite> pieces, int cols, int rows, Rect bounds) {
		sprites.clear();
		sprites.addAll(pieces);
		begin();
		int count = sprites.size();
		for (int i = 0; i < count; i++) {
			toX[i] = fromX[i];
			toY[i] = fromY[i];
			// The target is where the piece stands; it jumps to the random start at once so no
			// frame shows it at the target first.
			fromX[i] = bounds.left + random.nextFloat() * bounds.width();
			fromY[i] = bounds.top + random.nextFloat() * bounds.height();
			sprites.get(i).setPosition(fromX[i], fromY[i]);
		}
	}

	/**
	 * The loose pieces spread to random places over the area, each group moving whole.
	 */
	public synchronized void startRestore(ArrayList<Sprite> pieces, int cols, int rows, Rect area) {
		collectLoose(pieces);
		begin();
		int count = sprites.size();
		for (int i = 0; i < count; i++)
			setTarget(i, area, area.left + random.nextFloat() * area.width(), area.top + random.nextFloat() * area.height());
	}

	/**
	 * The loose pieces are laid out in rows inside the area, in list order.
	 */
	public synchronized void startIntro(ArrayList<Sprite> pieces, int cols, int rows, Rect area) {
		collectLoose(pieces);
		begin();
		int count = sprites.size();
		// With no loose pieces the animation is already finished.
		if (count == 0)
			return;
		// Starting at 1 keeps the column division away from zero when every piece has zero size.
		float cellWidth = 1;
		float cellHeight = 1;
		for (int i = 0; i < count; i++) {
			Sprite piece = sprites.get(i);
			cellWidth = Math.max(cellWidth, piece.right - piece.left);
			cellHeight = Math.max(cellHeight, piece.bottom - piece.top);
		}
		// As many columns as the widest piece allows; the rows close up when they do not fit
		int columns = Math.max(1, Math.min(count, (int)(area.width() / cellWidth)));
		int lines = (count + columns - 1) / columns;
		float stepX = (float)area.width() / columns;
		// Lines overlap when the area is shorter than lines times the tallest piece.
		float stepY = Math.min(cellHeight, (float)area.height() / lines);
		for (int i = 0; i < count; i++) {
			Sprite piece = sprites.get(i);
			// Centres each piece horizontally within its cell.
			float x = area.left + (i % columns) * stepX + (stepX - (piece.right - piece.left)) / 2;
			float y = area.top + (i / columns) * stepY;
			setTarget(i, area, x, y);
		}
	}

	/**
	 * Advances the running animation; returns how many pieces moved.
	 */
	public synchronized int update(long dt) {
		int count = sprites.size();
		if (count == 0)
			return 0;
		// elapsed counts from the last begin, so a new start restarts the timing.
		elapsed += dt;
		if (elapsed >= DURATION) {
			// The last step puts every piece exactly on its target
			for (int i = 0; i < count; i++)
				sprites.get(i).setPosition(toX[i], toY[i]);
			// An empty list is what isFinished reports, and later calls return 0.
			sprites.clear();
			return count;
		}
		float t = (float)elapsed / DURATION;
		// Ease-out: at t = 0.5 k is 0.75, so three quarters of the way is covered in the first 200
		// ms.
		float k = 1 - (1 - t) * (1 - t);
		for (int i = 0; i < count; i++)
			sprites.get(i).setPosition(fromX[i] + (toX[i] - fromX[i]) * k, fromY[i] + (toY[i] - fromY[i]) * k);
		return count;
	}

	public synchronized boolean isFinished() {
		// Also true before any animation has started.
		return sprites.isEmpty();
	}
}
