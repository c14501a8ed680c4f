package ui.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import app.data.PieceGenerator;
import app.data.Sprite;
import app.device.DisplayInfo;

/**
 * Preview of the custom game's cut: the outline of a rows x cols board with the chosen cut shape
 * and vertex layout, built by PieceGenerator as the game builds it.
 */
public class PuzzleView extends View {

	private PieceGenerator pieceGenerator = new PieceGenerator();
	private Paint paint = new Paint();
	private Path gridPath = new Path();
	private Random random = new Random();
	
	private int rows = 3;
	private int cols = 3;
	private int shape = 0;
	private int distortion = 0;
	
	public PuzzleView(Context context) {
		super(context);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DisplayInfo.dpToPx(2));
		paint.setAntiAlias(true);
		paint.setColor(0xCCFFFFFF);
	}
	
	/**
	 * Sets the cut to preview and redraws it. A negative shape is the random shape: like the game
	 * (SavedGame.setupLevel) it shows one of the 40 shapes, picked here.
	 */
	public void configure(int rows, int cols, int shape, int distortion) {
		this.rows = rows;
		this.cols = cols;
		// A negative shape is replaced by a pick from 0..39. A random request therefore shows a
		// new shape each time configure is called.
		this.shape = (shape < 0) ? random.nextInt(40) : shape;
		this.distortion = distortion;
		
		// An empty path makes onDraw cut a fresh grid.
		gridPath.reset();
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The path was cut for the old width and height. Emptying it makes the next onDraw cut the
		// grid again at the new size.
		gridPath.reset();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no rows, no columns or no room inside the padding, nothing is drawn. This check
		// also keeps the divisions in the translate below from dividing by zero.
		if (rows <= 0 || cols <= 0 || width <= 0 || height <= 0)
			return;
		
		if (gridPath.isEmpty()) {
			// Same grid and edges as the game's cut: shape is the edge type, distortion the
			// vertex layout; each piece is traced as the game's drawGridLines does.
			ArrayList<Sprite> sprites = pieceGenerator.createPieceGrid(width, height, rows, cols, null, shape, distortion);
			int count = sprites.size();
			for (int i = 0; i < count; i++) {
				Sprite piece = sprites.get(i);
				gridPath.moveTo(piece.offsetA.offsetX, piece.offsetA.offsetY);
				pieceGenerator.appendEdge(gridPath, shape,
						piece.offsetA.offsetX, piece.offsetA.offsetY,
						piece.offsetB.offsetX, piece.offsetB.offsetY,
						- piece.offsetA.horizontalSign, piece.offsetA.jitterX, piece.type);
				pieceGenerator.appendEdge(gridPath, shape,
						piece.offsetB.offsetX, piece.offsetB.offsetY,
						piece.offsetC.offsetX, piece.offsetC.offsetY,
						- piece.offsetB.verticalSign, piece.offsetB.jitterY, piece.state);
				pieceGenerator.appendEdge(gridPath, shape,
						piece.offsetC.offsetX, piece.offsetC.offsetY,
						piece.offsetD.offsetX, piece.offsetD.offsetY,
						piece.offsetD.horizontalSign, piece.offsetD.jitterX, piece.type);
				pieceGenerator.appendEdge(gridPath, shape,
						piece.offsetD.offsetX, piece.offsetD.offsetY,
						piece.offsetA.offsetX, piece.offsetA.offsetY,
						piece.offsetA.verticalSign, piece.offsetA.jitterY, piece.state);
				// Each piece is closed on its own, so shared borders are traced once by each
				// neighbour.
				gridPath.close();
			}
		}
		
		// The cut covers whole pieces only, so it is centred in the remaining space.
		canvas.save();
		// Example: width 300 with 7 columns gives pieces 42 wide. They cover 294 px, so the 6 px
		// left over shift the cut 3 px right.
		canvas.translate(getPaddingLeft() + (width - (width / cols) * cols) / 2,
				getPaddingTop() + (height - (height / rows) * rows) / 2);
		canvas.drawPath(gridPath, paint);
		canvas.restore();
	}
}
