/*
 * Implements a drag-and-drop jigsaw board where a touch picks up a piece and moves it with the
 * finger. On release the piece drops into the tray, rotates on a quick tap, or snaps into place
 * when close to its target. handleTouch routes down, move and up events to pickPiece, dragPiece or
 * handlePinch, and releasePiece, and the tray gets first claim while it drags a card. Boards over
 * nine rows or columns are enlarged by initBounds and can be zoomed and panned, with setBoardZoom
 * and moveBy keeping the pan offset, piece positions and the thumbnail viewport in step. The piece
 * state values are shared by drawing, saving, restoring and settings changes.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import app.data.SoundManager;
import app.data.Sprite;
import app.device.BitmapUtils;
import app.device.DisplayInfo;
import app.device.GeometryUtils;
import app.widget.CardStackView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Drag and drop puzzle
 */

public class DragPuzzleView extends PuzzleView {
	//Piece states: 0 on the board, 1 in the tray, 2 assembled
	private boolean trayEnabled, zoomable, panning=false, pinchPending=false, showShadow;
	/**
	 * The thumbnail size is 0.2 of the view size. lastBoardWidth and lastBoardHeight keep the
	 * board size from the previous setBoardZoom, so the pan can be rescaled to the new size.
	 */
	private int thumbWidth, thumbHeight, lastBoardWidth, lastBoardHeight;
	private float frameScale;
	private float touchDownX, touchDownY, grabOffsetX, grabOffsetY;
	/**
	 * After moveBy, panOffsetX stays between minOffsetX and 0, and panOffsetY between minOffsetY
	 * and 0. Pinching keeps zoomScale within 0.77 to 1.77.
	 */
	private float zoomScale, panOffsetX, panOffsetY, pinchStartScale, pinchStartDistance;		//layout
	private long touchDownTime;
	private RectF frameRect = new RectF();
	private RectF viewportRect = new RectF();
	private Paint borderPaint = new Paint(), outlinePaint = new Paint(), shadowPaint=new Paint();
	private boolean hintMode=false;
	/**
	 * minOffsetX and minOffsetY are the view size minus the board size, so they are negative when
	 * the board is larger than the view; they are the farthest the board may be panned.
	 */
	private int minOffsetX, minOffsetY, shadowOffset;

	public DragPuzzleView(Context context, Handler msgHandler) {
		super(context, msgHandler);
		gameId = 1;
		showCounters = true;
		showHints = true;
		lockInput = true;

		shadowPaint.setAntiAlias(false);
		shadowPaint.setColorFilter(get_shadow_color_filter());
		shadowOffset = DisplayInfo.dpToPx(6);

		borderPaint.setColor(0x80FE0000);
		borderPaint.setStrokeWidth(DisplayInfo.dpToPx(10));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(false);
		outlinePaint.setColor(0x80ffffff);
		outlinePaint.setStrokeWidth(DisplayInfo.dpToPx(2));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(false);

		tray = new CardStackView(board);
		set_tray_size_mode(settings.traySizeMode);
		tray.setDropListener(new CardStackView.CardDropListener() {
			@Override
			public void onDrop(Sprite piece, float x, float y) {
				// A card dropped from the tray becomes a board piece at the drop point and the
				// current dragged piece; setTouchDown records the grab so the following move
				// events keep dragging it.
				piece.setPosition(x, y);
				piece.state = 0;
				board.sendToBack(piece);
				draggedPiece = piece;
				setTouchDown(piece, x, y);
	}});}

	/**
	 * Records the start point and time used by the tap-to-rotate test and by the pan deltas. The
	 * grab offsets change only when a piece is given, so starting a pan leaves them untouched.
	 */
	private void setTouchDown(Sprite moving, float x, float y) {
		touchDownX = x;
		touchDownY = y;
		touchDownTime = System.currentTimeMillis();
		if (moving != null) {
			grabOffsetX = moving.x - touchDownX;
			grabOffsetY = moving.y - touchDownY;
	}}

	private boolean isSolved() {
		ArrayList<Sprite> pieces = board.pieces;
		int count = pieces.size();
		for (int i=0; i<count; i++)
			if (pieces.get(i).state != 2)
				return false;
		return true;
	}

	/**
	 * Clamps the requested pan, then applies only the part that is actually allowed. Example:
	 * panOffsetX -50, dx -100 and minOffsetX -120 give a target of -150, clamped to -120, so the
	 * pieces are translated by -70.
	 */
	private void moveBy(float dx, float dy) {
		dx = panOffsetX + dx;
		dy = panOffsetY + dy;
		if (dx > 0) dx = 0;
		if (dx < minOffsetX) dx = minOffsetX;
		if (dy > 0) dy = 0;
		if (dy < minOffsetY) dy = minOffsetY;
		dx -= panOffsetX;
		dy -= panOffsetY;
		if (dx != 0 || dy != 0) {
			panOffsetX += dx;
			panOffsetY += dy;
			board.translatePieces(dx, dy);
		}
		// Maps the pan offset into thumbnail space. For example, with frameScale 0.2 and panOffsetX
		// -100, the viewport sits 20 px right of the frame's left edge.
		float x = frameRect.left + (-panOffsetX) * frameScale;
		float y = frameRect.top + (-panOffsetY) * frameScale;
		viewportRect.offsetTo(x, y);
		// updateOffset receives the scroll distance as a positive number.
		updateOffset((int)-panOffsetX, (int)-panOffsetY);
	}

	private boolean pickPiece(float x, float y) {
		draggedPiece = board.findPieceAt(x, y, zoomScale, true, 0);
		if (draggedPiece != null) {
			board.sendToBack(draggedPiece);
			setTouchDown(draggedPiece, x, y);
			return true;
		}
		return false;
	}

	private boolean dragPiece(float x, float y) {
		pinchPending = false;
		if (draggedPiece != null) {
			draggedPiece.setPosition(x + grabOffsetX, y + grabOffsetY);		//move piece keeping the grab offset
		} else if (panning) {
			// The delta is rounded and the touch point reset on each move, so every event applies
			// only the distance moved since the previous one.
			moveBy(Math.round(x - touchDownX), Math.round(y - touchDownY));
			touchDownX = x;
			touchDownY = y;
		}
		return true;
	}

	private boolean handlePinch(float x1, float y1, float x2, float y2) {
		// A second finger cancels any piece drag, and that event is not consumed.
		if (draggedPiece != null) {
			draggedPiece = null;
			return false;
		} else if (!zoomable) {
			return false;
		}

		float dist = GeometryUtils.distance(x1, y1, x2, y2);
		// The first two-finger move only records the baseline distance and scale. Later moves add
		// the change in distance ratio to the starting scale, e.g. 1.0 with 200 px growing to 300
		// px gives 1.5, while 400 px would give 2.0, clamped to 1.77.
		if (!pinchPending) {
			draggedPiece = null;
			pinchPending = true;
			panning = false;
			pinchStartDistance = dist;
			pinchStartScale = zoomScale;
		} else if (dist > 0) {
			float scale = pinchStartScale + (dist / pinchStartDistance - 1);
			if (scale > 1.77f)
				scale = 1.77f;
			if (scale < 0.77f)
				scale = 0.77f;
			if (scale != zoomScale)
				setBoardZoom(scale);
		}
		return true;
	}

	private boolean releasePiece(float x, float y) {
		panning = false;
		pinchPending = false;
		if (draggedPiece == null)
			return false;
		boolean rotated = false;
		// A drop inside the tray is checked first; if the tray accepts the piece, no rotation or
		// snapping happens.
		if (trayEnabled && !tray.isOutside(x, y) && tray.addCard(draggedPiece, x, y)) {
			draggedPiece.state = 1;
			draggedPiece = null;
			return true;
		} else {
			if (gameContext.rotation != 0) {
				//Rotate the piece
				long downTime = System.currentTimeMillis() - touchDownTime;
				float distX = Math.abs(x - touchDownX);
				float distY = Math.abs(y - touchDownY);
				// Counts as a tap when the touch lasts at most 150 ms and moves under 16 px on
				// each axis. Rotation steps through 0, 90, 180 and 270, then back to 0.
				if (downTime <= 150 && distX < 16 && distY < 16) {
					int angle = draggedPiece.rotation + 90;
					if (angle > 270)
						angle = 0;
					SoundManager.playSoundEffect(5);
					draggedPiece.rotateTo(angle);
					pieceGenerator.drawPieceWithNeighbors(draggedPiece, gameContext.style);
					rotated = true;
			}}
		}
		// snapPiece returns null for any rotated piece, so a piece can lock only at rotation 0.
		Sprite targetPiece = snapPiece(draggedPiece, gameContext.tileSize);
		if (targetPiece != null) {
			board.bringToFront(draggedPiece);
			targetPiece.state = 2;
			if (isSolved()) {
				tray.setVisible(false);
				requestNewGame();
			} else
				SoundManager.playSoundEffect(4);		//Unique sound when snapped to position
			if (settings.defaultEnabled) {
			}
			postInvalidate();
		}
		// A rotation tap is not counted as a move.
		if (!rotated)
			incrementMoves();
		draggedPiece = null;
		return true;
	}

	private void resetZoom() {
		zoomScale = 1;
		panOffsetX = 0;
		panOffsetY = 0;
		setBoardZoom(1.0f);
	}

	private void setBoardZoom(float scale) {
		// The board size is the base bounds times the scale.
		int boardWidth = Math.round(bounds.right * scale);
		int boardHeight = Math.round(bounds.bottom * scale);
		float dx = panOffsetX;
		float dy = panOffsetY;
		if (zoomable) {
			//pan to equivalent location on the board
			if (lastBoardWidth != viewWidth)
				dx = dx / (lastBoardWidth-viewWidth) * (boardWidth-viewWidth);

			if (lastBoardHeight != viewHeight)
				dy = dy / (lastBoardHeight-viewHeight) * (boardHeight-viewHeight);
		}
		lastBoardWidth = boardWidth;
		lastBoardHeight = boardHeight;
		minOffsetX = viewWidth - boardWidth;
		minOffsetY = viewHeight - boardHeight;

		// Both thumbnail sides use the horizontal ratio of view to board.
		float scaleX = (float)viewWidth / boardWidth;
		int thumbW = Math.round(thumbWidth * scaleX);
		int thumbH = Math.round(thumbHeight * scaleX);
		viewportRect.set(0, 0, thumbW, thumbH);
		// frameScale converts board pixels into thumbnail pixels for moveBy.
		frameScale = 0.2f * scaleX;		//Ratio of thumbnail compared to view

		//Scale pieces
		moveBy(-panOffsetX, -panOffsetY);
		board.rescalePieces(scale);
		moveBy(dx, dy);
		setZoom(scale);
		zoomScale = scale;
	}

	private Sprite snapPiece(Sprite sprite, int snapThreshold) {
		if (sprite.rotation != 0)
			return null;
		// The target is the board offset scaled by the zoom plus the pan. The piece's corner
		// (position minus pivot) must lie within the threshold on both axes before it is set
		// exactly onto the target.
		float destX = boardOffsetX * zoomScale + panOffsetX;
		float destY = boardOffsetY * zoomScale + panOffsetY;
		float distX = Math.abs(sprite.x - sprite.pivotX - destX);
		float distY = Math.abs(sprite.y - sprite.pivotY - destY);
		if (distX <= snapThreshold && distY <= snapThreshold) {
			sprite.setPosition(destX + sprite.pivotX, destY + sprite.pivotY);
			return sprite;
		}
		return null;
	}

	//----------------------

	@Override
	public boolean toggleBorderFilter() {
		// Toggles hint mode, in which unassembled non-border pieces are hidden. The return value
		// is the new hint state.
		hintMode = !hintMode;
		// Every piece is made visible first, so assembled pieces always stay shown; only
		// unassembled non-border pieces are hidden, and only while hint mode is on.
		Sprite piece;
		int count = board.pieces.size();
		for (int i=0; i<count; i++) {
			piece = board.pieces.get(i);
			piece.visible = true;
			if (piece.state != 2) {
				if (hintMode && !board.isBorder(piece))
					piece.visible = false;
		}}
		tray.applyFilter(hintMode);
		postInvalidate();
		return hintMode;
	}

	@Override
	protected int getExtraAnimationCount(long time) {
		// The tray adds to the running animation count only while it is enabled.
		return trayEnabled ?
			tray.animate(time) : 0;
	}

	@Override
	public void startIntroAnimation() {
		// The zoom is reset before the pan is cleared, because setBoardZoom re-applies a scaled
		// offset.
		board.sortPieces();
		if (zoomScale != 1)
			setBoardZoom(1);		//Reset scale
		moveBy(-panOffsetX, -panOffsetY);
		super.startIntroAnimation();
	}

	@Override
	public void release() {
		super.release();
		if (tray != null) {
			tray.release();
			tray = null;
	}}

	@Override
	public Bitmap getPuzzleBitmap() {
		// Builds a picture of the current arrangement by drawing each grid piece at its bounds
		// onto a blank bitmap the size of the puzzle image.
		Bitmap bitmap = BitmapUtils.createBlankBitmap(puzzleBitmap.getWidth(), puzzleBitmap.getHeight());
		Canvas canvas = new Canvas(bitmap);
		for (int r=0; r<board.rows; r++)
			for (int c=0; c<board.cols; c++) {
				Sprite piece = board.grid[r][c];
				canvas.drawBitmap(piece.bitmap, piece.bounds.left, piece.bounds.top, null);
		}
		return bitmap;
	}

	@Override
	public void drawOverlay(Canvas canvas) {
		Sprite piece;
		if (board.pieces == null) return;		//not ready

		// Counts visible unassembled pieces while hint mode is on. When none are left, the filter
		// is switched off and message 3 is sent.
		int hintPieceCount = 0;
		int count = board.pieces.size();
		for (int i=0; i<count; i++) {
			piece = board.pieces.get(i);
			if (!piece.visible)
				continue;
			if (hintMode && piece.state != 2)
				++hintPieceCount;
			//Clipped draw for optimization
			if (piece.state != 1 && piece != draggedPiece
					&& piece.left <= viewWidth  && piece.top <= viewHeight
					&& piece.right >= 0 && piece.bottom >= 0)
				canvas.drawBitmap(piece.bitmap, piece.sizeRect, piece.boundsF, null);
		}

		//Draw tray pieces
		if (trayEnabled)
			tray.draw(canvas);

		// The dragged piece is skipped in the loop and drawn last, so it appears above the tray.
		// The shadow translation is undone before the piece itself is drawn.
		if (draggedPiece != null) {
			//draw dragged piece on top
			if (showShadow) {
				canvas.translate(shadowOffset, shadowOffset);
				canvas.drawBitmap(draggedPiece.bitmap, draggedPiece.sizeRect, draggedPiece.boundsF, shadowPaint);
				canvas.translate(-shadowOffset, -shadowOffset);
			}
			canvas.drawBitmap(draggedPiece.bitmap, draggedPiece.sizeRect, draggedPiece.boundsF, null);
		}
		if (hintMode && hintPieceCount < 1) {
			toggleBorderFilter();
			notifyMessage(3);
		}
		// The thumbnail frame and viewport outlines are shown only while panning or pinching.
		if (panning || pinchPending) {
			canvas.drawRect(frameRect, outlinePaint);
			canvas.drawRect(viewportRect, outlinePaint);
		}
	}

	@Override
	public JSONObject serializeState() {
		//Placed pieces are saved hidden, so a restore puts them back; the others visible, hidden hints too
		int count = board.pieces.size();
		for (int i=0; i<count; i++)
			board.pieces.get(i).visible = board.pieces.get(i).state != 2;
		JSONObject state = super.serializeState();
		//Then all pieces are visible again
		for (int i=0; i<count; i++)
			board.pieces.get(i).visible=true;
		return state;
	}

	@Override
	public void measureSize(Point result) {
		if (zoomable) {
			// A zoomable board measures as 95% of its enlarged bounds.
			result.x = (int)(bounds.right * 0.95);
			result.y = (int)(bounds.bottom * 0.95);
		} else
			super.measureSize(result);
	}

	@Override
	public void buildBoard(int rows, int cols) {
		super.buildBoard(rows, cols);
		// The zoom is reset before tray and restore handling, so restored offsets are applied to
		// an unscaled, unpanned board.
		resetZoom();
		set_draw_grid(null);
		showShadow = settings.pieceShadowEnabled;
		trayEnabled = settings.piecesTrayEnabled;
		if (trayEnabled) {
			tray.clearCards();
			int count = board.pieces.size();
			for (int i=0; i<count; i++) {
				Sprite piece = board.pieces.get(i);
				if (restoredFromSave) {     //Only re-add pieces that were in the tray
					if (piece.state != 1) continue;
				} else
					piece.state = 1;
				tray.addCardAtRandom(piece, false);
			}
			tray.setVisible(true);
		}
		// serializeState saves assembled pieces hidden, so hidden pieces are restored as assembled
		// and shifted by the board offset. The rest are sent back and put on the board when there
		// is no tray.
		if (restoredFromSave) {
			//Hidden pieces are marked assembled
			for (int row=0; row<board.rows; row++)
				for (int col=0; col < board.cols; col++) {
					Sprite piece = board.grid[row][col];
					if (!piece.visible) {
						piece.state = 2;
						piece.visible = true;
					}
					if (piece.state == 2)
						piece.moveBy(boardOffsetX, boardOffsetY);
					else {
						if (!trayEnabled)
							piece.state = 0;
						board.sendToBack(piece);
		}}}
		if (settings.defaultEnabled) {
		}
	}

	@Override
	public void initBounds() {
		super.initBounds();
		//Compute thumbnail frame rect to show zoom.
		zoomable = false;
		// Zoom is enabled only when the puzzle has more than nine rows or columns. The board then
		// becomes 1.3 times the view, and the thumbnail frame is centred at the top.
		if (gameContext.rows > 9 || gameContext.cols > 9) {
			zoomable = true;
		}
		if (zoomable) {
			int boardWidth = Math.round(viewWidth * 1.3f);		//room to zoom in
			int boardHeight = Math.round(viewHeight * 1.3f);
			bounds.set(0, 0, boardWidth, boardHeight);
			thumbWidth = Math.round(viewWidth * 0.2f);
			thumbHeight = Math.round(viewHeight * 0.2f);
			float left = (float)(viewWidth - thumbWidth) / 2;
			frameRect.set(left, 0, left + thumbWidth, thumbHeight);
		}
	}

	@Override
	public void onStop() {
		showShadow = settings.pieceShadowEnabled;
		// Applies settings that changed while stopped. Turning the tray on moves every unassembled
		// piece into it; turning it off returns tray pieces to the board and runs
		// startIntroAnimation.
		boolean trayChanged = trayEnabled != settings.piecesTrayEnabled;
		if (trayChanged) {
			trayEnabled = settings.piecesTrayEnabled;
			tray.clearCards();
			if (trayEnabled) {
				int count = board.pieces.size();
				for (int i=0; i<count; i++) {
					Sprite piece = board.pieces.get(i);
					if (piece.state != 2) {
						piece.state = 1;
						tray.addCardAtRandom(piece, false);
				}}
				tray.setVisible(true);
				tray.applyFilter(hintMode);
			} else {
				int count = board.pieces.size();
				for (int i=0; i<count; i++) {
					Sprite piece = board.pieces.get(i);
					if (piece.state == 1) {
						piece.state = 0;
				}}
				startIntroAnimation();
		}}
		// A board that cannot zoom is always brought back to scale 1 with no pan.
		if (!zoomable)
			resetZoom();
		postInvalidate();
	}

	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		// The base view gets the first chance at each event.
		if (super.handleTouch(event, action, x, y)) {
			return true;
		}
		boolean redrawAll = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// On touch down, a board piece is tried first, then the tray. Panning starts only
				// on a zoomable board whose zoom is above the 0.77 minimum.
				redrawAll = pickPiece(x, y);
				if (trayEnabled && !redrawAll)
					redrawAll = tray.onTouchDown(x, y);
				if (!redrawAll && zoomable) {
					if (zoomScale > 0.77f) {
						panning = true;
						setTouchDown(draggedPiece, x, y);
				}}
				break;
			case MotionEvent.ACTION_UP:
				if (trayEnabled && tray.isDragging())
					redrawAll = tray.onTouchUp(x, y);
				if (!redrawAll)
					redrawAll = releasePiece(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (trayEnabled && tray.isDragging())
					redrawAll = tray.onTouchMove(x, y);
				if (!redrawAll) {
					// Two pointers mean a pinch, using pointer 1 as the second finger; otherwise
					// the move drags a piece or pans.
					if (event.getPointerCount() == 2)
						redrawAll = handlePinch(x, y, event.getX(1), event.getY(1));
					else
						redrawAll = dragPiece(x, y);
				}
				break;
		}
		if (redrawAll)
			postInvalidate();
		return redrawAll;
	}

}
