/*
 * Provides the base Android view for a jigsaw puzzle game: it cuts the puzzle bitmap into pieces
 * with PieceGenerator, stores them in a PuzzleBoard, and keeps a view-sized back buffer holding
 * the tiled background and optional grid. onDraw copies a zoomed and offset region of that buffer,
 * then draws the subclass overlay, info bar, menu button and effects on top. A Timer ticking every
 * 16 ms advances effects and piece animations and requests a redraw only when something moved.
 * setGameContext and setBitmap must run before onSizeChanged, buildBoard or startNewGame, because
 * those read both. Commands leave the view as integers through MessageHandler.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import animation.EffectLayer;
import animation.PieceAnimator;

import com.melmetro.android.game.yopuzzleBirds.R;

import app.data.GameSettings;
import app.data.PieceGenerator;
import app.data.PuzzleBoard;
import app.data.SavedGame;
import app.data.SoundManager;
import app.data.Sprite;

import app.device.BitmapUtils;
import app.device.DisplayInfo;

import app.widget.BitmapButton;
import app.widget.CardStackView;
import app.widget.StrokedText;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class PuzzleView extends View {

    /**
     * Receives integer commands from the view; requestNewGame sends 1 and the menu button sends 2.
     */
    public static interface MessageHandler {
        public void onCommand(int message);
    }
	
	/*
	 * Debug state
	 */
	protected static boolean useCustomShaper = false;
	/**
	 * Debug switches: showBorders and showOutlines gate the drawing in drawPieces, while shape and
	 * distortion replace the game context values in buildBoard only when useCustomShaper is set.
	 */
	private static boolean showBorders     = true;
	private static boolean showOutlines    = true;
	private static int shape = 2;
	private static int distortion = 0;
	
	/*
	 *  Game settings
	 */
	protected GameSettings settings;
	/**
	 * Read by buildBoard, onSizeChanged, renderBackground callers, drawGridLines and
	 * serializeState, so it must be assigned first; its pieces list is consumed once by
	 * buildBoard.
	 */
	protected SavedGame gameContext;
	
	/*
	 * Game logic
	 */
	protected PuzzleBoard board;
	protected PieceGenerator pieceGenerator;
	/**
	 * Starts at 0; startNewGame picks the scatter or restore animation from this value.
	 */
	protected int gameId;
	
	/**
	 * Null whenever the ticker is stopped, which is what makes startTimer and stopTimer safe to
	 * call repeatedly.
	 */
	private Timer timer;
	private long lastTickTime;
	
	/*
	 * Message handler
	 */
	private MessageHandler messageHandler;
	
	/*
	 * Information bar
	 */
	private final StrokedText infoBar;
	private final BitmapButton menuButton;
	
	private final String timeLabel;	
	private final String levelLabel;
	/**
	 * Stay null until set_game_time and setLevel run, in which case StringBuilder appends the text
	 * "null".
	 */
	private String timeValue;
	private String levelValue;

	private final String movesLabel;
	
	private int	moves_number = 0;

	/**
	 * Reused by updateInfoBar so each refresh does not allocate a new builder.
	 */
	private StringBuilder textBuilder;
	
	/*
	 * Effect layer 
	 */
	private final EffectLayer effects;
	private final PieceAnimator pieceAnimator;
	
	/*
	 * View size
	 */
	protected int viewWidth;
	protected int viewHeight;

	/**
	 * Ratio of view size to bounds; because initBounds sets bounds from the view size, both are
	 * 1.0 after onSizeChanged.
	 */
	private float scaleX;
	private float scaleY;
	
	/*
	 * View offset
	 */
	protected int offsetX;
	/**
	 * Board scroll position in bounds units; updateOffset converts it into the back-buffer source
	 * rectangle.
	 */
	protected int offsetY;
	protected float zoom = 1.0f;

	
	/*
	 * Piece dragging
	 */
	protected Sprite draggedPiece;
	
	/*
	 * Piece tray to hold off-board pieces
	 */
	protected CardStackView tray;
	
	/*
	 * Puzzle bitmap to be cut into pieces
	 */
	protected Bitmap puzzleBitmap;
	
	/**
	 * Cached piece outline path, rebuilt by drawGridLines only while empty and cleared by
	 * buildBoard.
	 */
	protected Path gridPath = new Path();
	
	protected Rect bounds = new Rect();
	
	// Back buffer
	protected int boardOffsetX;
	/**
	 * Centers the puzzle bitmap inside bounds, e.g. bounds 1080 wide and bitmap 800 wide give 140.
	 */
	protected int boardOffsetY;

	/**
	 * boardRect is the source region of the back buffer and backBufferRect the destination
	 * covering the whole view; zoom works by shrinking the source.
	 */
	private Bitmap backBuffer;
	private Rect  boardRect = new Rect(0, 0, 0, 0);
	private Rect  backBufferRect = new Rect(0, 0, 0, 0);
	private boolean drawGrid = false;
	private Bitmap gridBitmap = null;
	
	/*
	 * Rendering options
	 */
	public boolean showHints = false;
	public boolean showCounters = false;
	public boolean lockInput = false;
	protected boolean restoredFromSave = false;
	
	public PuzzleView(Context context, Handler handler) {
		super(context);
		setFocusable(false);

		Resources resources = context.getResources();
		settings = GameSettings.current();
		
		infoBar = new StrokedText();
		infoBar.configure(DisplayInfo.dpToPx(18), 0xC0FFFFFF, DisplayInfo.dpToPx(2), 0x60000000, DisplayInfo.dpToPx(6));
		
		board = new PuzzleBoard();
		pieceGenerator = new PieceGenerator();
		gameId = 0;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.btn_menu);
		int margin = DisplayInfo.dpToPx(5);
		menuButton = new BitmapButton(bitmap, margin, margin);
		menuButton.setListener(new BitmapButton.ClickListener() {

			@Override
			public void onClick() {
				notifyMessage(2);
			}
		});
		
		timeLabel  = resources.getString(R.string.text_time);
		levelLabel = resources.getString(R.string.text_level);
		movesLabel = resources.getString(R.string.text_moves);
		textBuilder = new StringBuilder();

		effects = new EffectLayer(DisplayInfo.screenWidth, DisplayInfo.screenHeight, DisplayInfo.density);
		pieceAnimator = new PieceAnimator();

	}

	/**
	 * Runs on the Timer's own thread, so it redraws with postInvalidate rather than invalidate.
	 * Each tick measures real elapsed time, so a tick delivered 40 ms late passes dt 40 to every
	 * updater. The summed counts of active animations decide whether a redraw is needed.
	 */
	private void startTimer() {
		if (timer != null) // Already started
			return;
		
		timer = new Timer();
		lastTickTime = System.currentTimeMillis();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				long dt = time - lastTickTime;
				int dc = effects.update(dt) + pieceAnimator.update(dt) + getExtraAnimationCount(dt);
				lastTickTime = time;
				if (dc > 0) {
					postInvalidate();
				}
			}
		}, 0, 16);
	}

	/**
	 * Cancels, purges and clears the reference so a later startTimer creates a fresh Timer instead
	 * of returning early.
	 */
	private void stopTimer() {
		if (timer == null)
			return;
		
		timer.cancel();
		timer.purge();
		timer = null;
	}

	/**
	 * Builds one line as label followed directly by value, e.g. levelLabel + "3/20", then time,
	 * then moves, separated by spaces; landscape passes true as the first alignment flag.
	 */
	private void updateInfoBar() {
		textBuilder.delete(0, textBuilder.length());
		textBuilder.append(levelLabel);
		textBuilder.append(levelValue);
		textBuilder.append(' ');
		textBuilder.append(timeLabel);
		textBuilder.append(timeValue);
		textBuilder.append(' ');
		textBuilder.append(movesLabel);
		textBuilder.append(moves_number);
		infoBar.setText(textBuilder.toString());
		
		if (DisplayInfo.isPortrait()) {
			infoBar.align(false, false, viewWidth, viewHeight);
		}
		else {
			infoBar.align(true, false, viewWidth, viewHeight);
		}
		postInvalidate();
	}

	/* Get the viewable area within the view
	 * 
	 * Return area in pixel coordinate
	 * 
	 */
	private Rect get_fill_area() {
		// Keeps a 48 dp margin at top and bottom, and on all four sides in landscape; portrait
		// bounds 1080x1920 at density 3 give (0, 144, 1080, 1776).
		int margin = DisplayInfo.dpToPx(48);
		Rect area = new Rect();
		if (DisplayInfo.isPortrait()) {
			area.set(0, margin, bounds.right, bounds.bottom - margin);
		}
		else {
			area.set(margin, margin, bounds.right - margin, bounds.bottom - margin);
		}
		return area;
	}

	/**
	 * Each piece adds a closed outline A to B to C to D back to A; horizontal edges pass
	 * piece.type and vertical edges piece.state, with the signs of A-B and B-C negated. The path
	 * always uses gameContext.shape, even when useCustomShaper is set.
	 */
	private void drawGridLines(Canvas canvas, Paint paint, ArrayList<Sprite> sprites) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DisplayInfo.dpToPx(2));
		paint.setAntiAlias(true);
		paint.setColor(0xCCFFFFFF);
		// The outline path is built once and reused until it is reset
		if (gridPath.isEmpty()) {
			int count = sprites.size();
			int shape = gameContext.shape;
			for (int i = 0; i < count; i++) {
				Sprite piece = sprites.get(i);
				gridPath.moveTo(piece.offsetA.offsetX, piece.offsetA.offsetY);
				pieceGenerator.appendEdge(gridPath, shape,  
						piece.offsetA.offsetX, piece.offsetA.offsetY,
						piece.offsetB.offsetX, piece.offsetB.offsetY,
						- piece.offsetA.horizontalSign,
						piece.offsetA.jitterX,
						piece.type);
				pieceGenerator.appendEdge(gridPath, shape,  
						piece.offsetB.offsetX, piece.offsetB.offsetY,
						piece.offsetC.offsetX, piece.offsetC.offsetY,
						- piece.offsetB.verticalSign,
						piece.offsetB.jitterY,
						piece.state);
				pieceGenerator.appendEdge(gridPath, shape,  
						piece.offsetC.offsetX, piece.offsetC.offsetY,
						piece.offsetD.offsetX, piece.offsetD.offsetY,
						piece.offsetD.horizontalSign,
						piece.offsetD.jitterX,
						piece.type);
				pieceGenerator.appendEdge(gridPath, shape,  
						piece.offsetD.offsetX, piece.offsetD.offsetY,
						piece.offsetA.offsetX, piece.offsetA.offsetY,
						piece.offsetA.verticalSign,
						piece.offsetA.jitterY,
						piece.state);
				gridPath.close();
			}
		}
		canvas.drawPath(gridPath, paint);
	}

	/**
	 * The tile is decoded on every call as RGB_565, which has no alpha and half the memory of
	 * ARGB_8888, and it is recycled before returning. Only a tile larger than the view in both
	 * dimensions is centered, e.g. view 1080 and tile 1200 give x = -60. Otherwise tiles repeat
	 * from the origin and the last row and column are clipped.
	 */
	private void drawBackgroundTiles(Canvas canvas, int resource) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap tile = BitmapFactory.decodeResource(getResources(), resource, options);
		if (tile == null) {
			return;
		}
		int tileWidth = tile.getWidth();
		int tileHeight = tile.getHeight();
		if (tileWidth > viewWidth && tileHeight > viewHeight) {
			// Center the oversized image over the view
			int x = (viewWidth - tileWidth) / 2;
			int y = (viewHeight - tileHeight) / 2;
			canvas.drawBitmap(tile, x, y, null);
			tile.recycle();
			return;
		}
		for (int y = 0; y < viewHeight; y += tileHeight) {
			for (int x = 0; x < viewWidth; x += tileWidth) {
				canvas.drawBitmap(tile, x, y, null);
			}
		}
		tile.recycle();
	}

	/**
	 * Only the effect layer is paused; the timer and piece animator keep ticking.
	 */
	public void setAnimationPaused(boolean paused) {
		// Pause effect layer
		if (paused) {
			effects.pause();
		}
		else {
			effects.resume();
		}
	}

	public void setMenuButtonVisible(boolean show) {
		menuButton.setEnabled(show);
		postInvalidate();
	}

	public void startNewGame() {
		moves_number = 0;
		
		// Needs puzzleBitmap, gameContext and laid-out bounds, since buildBoard centers the board
		// from bounds.
		buildBoard(viewWidth, viewHeight);
		// In games 6 and 1 the pieces move into the fill area. In every other game they scatter
		// across the whole bounds.
		if (gameId != 6 && gameId != 1) {
			pieceAnimator.startScatter(board.pieces, board.cols, board.rows, bounds);
		}
		else {
			pieceAnimator.startRestore(board.pieces, board.cols, board.rows, get_fill_area());
		}
		// Started after the animation is set up so the first tick already advances it; a running
		// timer is left as is.
		startTimer();
		SoundManager.playSoundEffect(3);		
	}

	protected void incrementMoves() {
		moves_number++;
		updateInfoBar();		
	}

	public void startIntroAnimation() {
		pieceAnimator.startIntro(board.pieces, board.cols, board.rows, get_fill_area());
	}

	/**
	 * Any index outside 0 to 4 falls back to 0. The result is painted permanently into the back
	 * buffer, so later grid or background changes must call this again.
	 */
	public void renderBackground(int background) {
		if (background < 0 || background >= 5) {
			background = 0;
		}
		// A board built before the first layout has no buffer yet; onSizeChanged paints it then
		if (backBuffer == null) {
			return;
		}
		Canvas canvas = new Canvas(backBuffer);

		// Background tiles are consecutive resources starting at this id
		int bgRes = background + R.raw.bg_tile_1;
		drawBackgroundTiles(canvas, bgRes);
		
		if (drawGrid) {
			Paint paint = new Paint();
		
			// Grid content is drawn in board coordinates: the board offset moves it, then scaling
			// maps bounds units to buffer pixels.
			canvas.translate(boardOffsetX * scaleX, boardOffsetY * scaleY);
			canvas.scale(scaleX, scaleY);
			
			if (gridBitmap != null) {
				// The grid image is blended at half opacity beneath the outline path.
				paint.setAlpha(128);
				canvas.drawBitmap(gridBitmap, 0, 0, paint);
				paint.setAlpha(255);
			}
			
			drawGridLines(canvas, paint, this.board.pieces);
		}
		postInvalidate();
	}

	/**
	 * Stops the ticker first, then frees the board and bitmaps; the bitmaps are set to null so
	 * later null checks skip them.
	 */
	public void release() {
		
		if (timer != null) {
			stopTimer();
		}
		board.release();
		if (puzzleBitmap != null) {
			puzzleBitmap.recycle();
			puzzleBitmap = null;
		}
		if (backBuffer != null) {
			backBuffer.recycle();
			backBuffer = null;
		}
		if (infoBar != null) {
			infoBar.recycle();
		}
		if (menuButton != null) {
			menuButton.recycle();
		}
	}
	
	/**
	 * Returns the live bitmap owned by the view, which setBitmap or release may recycle.
	 */
	public Bitmap getBitmap() {
		return puzzleBitmap;
	}
	

	public Bitmap getPuzzleBitmap() {
		// A copy, which the caller owns and may recycle.
		return puzzleBitmap == null ? null : puzzleBitmap.copy(puzzleBitmap.getConfig(), false);
	}

	public int get_moves() {
		return moves_number;
	}

	/**
	 * Returns false in this class.
	 */
	public boolean toggleBorderFilter() {
		return false;
	}

	/**
	 * Extra animation steps of subclasses; a positive count requests a redraw
	 */
	protected int getExtraAnimationCount(long dt) {
		return 0;
	}

	/**
	 * SRC_IN with a solid color keeps only the source alpha, so a piece becomes a translucent
	 * black silhouette of its shape.
	 */
	protected ColorFilter get_shadow_color_filter() {
		return new PorterDuffColorFilter(0x70000000, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Debug rendering: cyan and green show each piece's rectangles and blue its bounds, using a
	 * raw 2-pixel stroke, and the debug shape values are printed with a 16-pixel baseline.
	 */
	protected void drawPieces(Canvas canvas, Paint paint, ArrayList<Sprite> sprites) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);

		if (showBorders)
		{
			paint.setColor(0xffffffff);
			drawGridLines(canvas, paint, sprites);
		}

		int tabSize = DisplayInfo.dpToPx(6);
		
		int pieceCount = sprites.size();
		for (int i = 0; i < pieceCount; i++) {
			Sprite piece = sprites.get(i);
			paint.setStrokeWidth(2);

			// Bounding box
			if (showOutlines)
			{
				paint.setColor(0xff0000FF);		
				canvas.drawRect(piece.bounds, paint);
			}
			
			paint.setColor(0xFF00FFFF);					
			canvas.drawRect(piece.left, piece.top, piece.right, piece.bottom, paint);

			paint.setColor(0xff00FF00);					
			canvas.drawRect(piece.boundsF, paint);
			
		}

		paint.setTextSize(DisplayInfo.dpToPx(12));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("shape:" + shape + " distortion:" + distortion, 0, 16, paint);
	}

	/**
	 * Writes shape, style, size, distortion, rotation and cut settings, then "Pieces" as an array
	 * of rows, each an array of cell JSON. On a JSONException the trace is printed and the partly
	 * filled object is still returned.
	 */
	public JSONObject serializeState() {
		JSONObject object = new JSONObject();
		try {
			object.put("Shape", pieceGenerator.shapeType);
			object.put("Style", gameContext.style);
			object.put("Rows", gameContext.rows);
			object.put("Cols", gameContext.cols);
			object.put("Distortion", gameContext.distortion);
			object.put("Rotation", gameContext.rotation);
			object.put("Cut", pieceGenerator.curvature);

			JSONArray pieces = new JSONArray();
			for (int i = 0; i < board.rows; i++) {
				JSONArray row = new JSONArray();
				for (int j = 0; j < board.cols; j++)
				{
					if (i < board.rows && j < board.cols) {
						row.put(board.grid[i][j].toJson());
					}
				}
				pieces.put(row);
			} 
			object.put("Pieces", pieces);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Called on every frame after the back buffer and before the info bar, menu button and
	 * effects.
	 */
	abstract void drawOverlay(Canvas canvas);

	/**
	 * Reports the full width but 90% of the height, e.g. 1920 gives 1728.
	 */
	public void measureSize(Point point) {
		point.x = viewWidth;
		point.y = (int) (viewHeight * 0.9);
	}

	/**
	 * Order matters here. The drag and cached path are cleared, and the old board is released
	 * before the new grid is created. Saved pieces are applied once and then cleared, so the next
	 * build is a fresh game. Random rotation runs only for new games.
	 */
	public void buildBoard(int width, int height) {
		draggedPiece = null;
		gridPath.reset();
		
		int cw = puzzleBitmap.getWidth();
		int ch = puzzleBitmap.getHeight();
		
		int rows = gameContext.rows;
		int cols = gameContext.cols;

		board.release();
		board.initGrid(rows, cols);

		if (useCustomShaper) {			
			board.pieces = pieceGenerator.cutPieces(puzzleBitmap, rows, cols, board.grid, shape, gameContext.style, distortion);
		}
		else {
			board.pieces = pieceGenerator.cutPieces(puzzleBitmap, rows, cols, board.grid, gameContext.shape, gameContext.style, gameContext.distortion);
		}
		
		restoredFromSave = false;
		if (gameContext.pieces != null)
		{
			board.loadState(gameContext.pieces, false);
			gameContext.pieces = null;
			restoredFromSave = true;
		}
		
		if (gameContext.rotation == 1 && !restoredFromSave)
		{
			Random r = new Random();

			int pieceCount = board.pieces.size();
			for (int i = 0; i < pieceCount; i++) {
				Sprite piece = board.pieces.get(i);
				// nextInt(3) yields 0 to 2, so every piece gets 90, 180 or 270 degrees and none
				// starts upright.
				int angle = r.nextInt(3);
				switch (angle) {
				case 0: piece.rotateTo(90); break;
				case 1: piece.rotateTo(180); break;
				case 2: piece.rotateTo(270); break;
				}
				// Redrawn with its neighbors after rotation so the piece image matches its new
				// angle.
				pieceGenerator.drawPieceWithNeighbors(piece, gameContext.style);
			}
		}

		boardOffsetX = (bounds.width() - cw) / 2;
		boardOffsetY = (bounds.height() - ch) / 2;
	}

	/**
	 * Before the first layout both sizes are 0, so the screen size stands in for the view size.
	 */
	public void initBounds() {
		if (viewWidth == 0 && viewHeight == 0) {
			viewWidth = DisplayInfo.screenWidth;
			viewHeight = DisplayInfo.screenHeight;
		}
		bounds.set(0, 0, viewWidth, viewHeight);
	}

    @Override
    public void onDraw(Canvas canvas) {
		if (backBuffer != null) {
			canvas.drawBitmap(backBuffer, boardRect, backBufferRect, null);
		}
		drawOverlay(canvas);
		infoBar.draw(canvas);

		menuButton.draw(canvas);
		
		effects.draw(canvas);
	}
	
	/**
	 * The buffer is recreated only when its size no longer matches, and each new buffer gets the
	 * background painted. setZoom then recomputes the source rectangle for the new scale.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		viewWidth = w;
		viewHeight = h;
		initBounds();
				
		if (backBuffer != null) {
			if (backBuffer.getWidth() != viewWidth || backBuffer.getHeight() != viewHeight) {
				backBuffer.recycle();
				backBuffer = null;
			}
		}
		
		if (backBuffer == null) {
			backBuffer = BitmapUtils.createBlankBitmap(viewWidth, viewHeight);
			renderBackground(gameContext.background);
		}
		scaleX = (float)viewWidth / bounds.width();
		scaleY = (float)viewHeight / bounds.height();
		
		setZoom(zoom);
		backBufferRect.set(0, 0, viewWidth, viewHeight);
	}

	public void onStop() {
	}

	public void requestNewGame() {
		SoundManager.playSoundEffect(1);
		notifyMessage(1);
	}

	/**
	 * Returns true when the event is consumed; while a piece animation runs, every touch is
	 * swallowed.
	 */
	public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		if (!pieceAnimator.isFinished()) {
			// Eat event when animation is running
			return true;
		}
		if (menuButton.onTouchEvent(action, x, y)) {
			return true;
		}
		return false;
	}

	public void onPause() {
		stopTimer();
	}

	/**
	 * Recycles the previous bitmap, so any reference to it obtained from getBitmap becomes
	 * unusable.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (puzzleBitmap != null) {
    		puzzleBitmap.recycle();
		}
		puzzleBitmap = bitmap;
	}

	public void setGameContext(SavedGame game) {
		gameContext = game;
	}

	/**
	 * Enables baked grid rendering and repaints the background at once so the grid appears
	 * immediately.
	 */
	protected void set_draw_grid(Bitmap bitmap) {
		drawGrid = true;
		gridBitmap = bitmap;
		renderBackground(gameContext.background);
	}
	
	public void set_game_time(String time) {
		timeValue = time;
		updateInfoBar();
	}
	
	
	public void set_message_handler(MessageHandler handler) {
		this.messageHandler = handler;	
	}

	/**
	 * Mode 1 uses 64 dp, mode 2 uses 72 dp and any other mode 56 dp. Landscape places a vertical
	 * strip on the right edge, full height minus margins. Portrait places a strip along the top
	 * starting at x = size; at 1080 px and density 3, mode 0 gives left 168 and width 903.
	 */
	public void set_tray_size_mode(int mode) {
		if (tray == null)
			return;
		
		int margin = DisplayInfo.dpToPx(3);
		int size = DisplayInfo.dpToPx(56);
		if (mode == 1) {
			size = DisplayInfo.dpToPx(64);
		}
		else if (mode == 2) {
			size = DisplayInfo.dpToPx(72);
		}
		int left;
		int top = margin;
		int width = DisplayInfo.screenWidth - size - margin;
		int height;
		
		if (DisplayInfo.isLandscape()) { 
			left = DisplayInfo.screenWidth - size - margin;
			height = DisplayInfo.screenHeight - margin * 2;
			width = size;
		}
		else {
			left = size;
			height = size;
		}
		tray.setBounds(left, top, width, height, DisplayInfo.density);
	}

	public void refreshTray(int size) {
		if (tray == null)
			return;
		
		set_tray_size_mode(size);
		tray.refresh();
	}

	public void resumeTimer() {
		startTimer();
	}

	/**
	 * Save screenshot to file
	 */
	public int saveScreenshot(String pathname) throws IOException {
		int width = getWidth();
		int height = getHeight();
		if (width < 1 || height < 1) {
			return -1;
		}

		float scale = 0.2f;
		Bitmap shot = BitmapUtils.createBlankBitmap((int)(width * scale), (int)(height * scale));
	    if (shot == null) {
	    	return -2;
	    }
	    Canvas canvas = new Canvas(shot);

	    Matrix matrix = new Matrix();
	    matrix.setScale(scale, scale);
	    canvas.setMatrix(matrix);
	    
		draw(canvas);

		FileOutputStream out = null;
		try {
		    out = new FileOutputStream(pathname);
		    shot.compress(Bitmap.CompressFormat.PNG, 90, out);
		    out.close();
		} catch (Exception e) {
		    return -3;
		} finally {
		    if (out != null) {
		    	out.close();
		    }
		    shot.recycle();
		}
		return 0;
	}

	/**
	 * The source region is the view size times scale divided by zoom; zoom 2 on 1080x1920 copies
	 * 540x960, which onDraw stretches over the whole view.
	 */
	protected void setZoom(float zoom) {
		int w = (int)(viewWidth * scaleX / zoom);
		int h = (int)(viewHeight * scaleY / zoom);
		boardRect.left = 0;
		boardRect.top = 0;
		boardRect.right = w;
		boardRect.bottom = h;
		this.zoom = zoom;
		
		updateOffset(offsetX, offsetY);
		
	}
	
	/**
	 * Does nothing when no handler is registered.
	 */
	public void notifyMessage(int message) {
		if (messageHandler != null) { 
			messageHandler.onCommand(message);
		}
	}

	/**
	 * Formats as current/total, e.g. "3/20".
	 */
	public void setLevel(int level, int puzzleBitmapCount) {
		levelValue = "" + level + "/" + puzzleBitmapCount;
		updateInfoBar();
	}
	
	/**
	 * Keeps the current source size and moves its origin; x = 100 at zoom 2 and scale 1 gives left
	 * 50. Offsets are not clamped here.
	 */
	protected void updateOffset(int x, int y) {
		int cx = boardRect.width();
		int cy = boardRect.height();

		boardRect.left = (int) ((x * scaleX) / zoom);
		boardRect.top = (int) ((y * scaleY) / zoom);
		boardRect.right = boardRect.left + cx;
		boardRect.bottom = boardRect.top + cy;

		offsetX = x;
		offsetY = y;
	}
}
