/*
 * Rotation puzzle: each piece stays in its cell, and a new board turns every piece to 90, 180 or
 * 270 degrees, never 0, so it never starts solved. A release on the piece that was pressed turns
 * it a further 90 degrees and counts a move. Once every rotation is back to 0, a new game is
 * requested.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import app.data.SoundManager;
import app.data.Sprite;

import java.util.ArrayList;
import java.util.Random;

/**
 * Puzzle whose pieces stay in place, turned; a touch turns a piece by 90 degrees.
 */

public class ScrambledPuzzleBoard extends PuzzleView {
	private Paint highlightPaint;

	public ScrambledPuzzleBoard(Context context, Handler msgHandler) {
		super(context, msgHandler);
		gameId = 5;
		showHints = false;
		highlightPaint = new Paint();
	}

	/**
	 * Only the angles are checked: solved means that every piece has rotation 0.
	 */
	private boolean isSolved() {
		ArrayList<Sprite> pieces = board.pieces;
		int count = pieces.size();
		for (int i=0; i<count; i++)
			if (pieces.get(i).rotation != 0)
				return false;
		return true;
	}

	private void drawPieces(Canvas canvas, Paint paint) {
		ArrayList<Sprite> pieces = board.pieces;
		Sprite piece;
		int count = pieces.size();
		for (int i = 0; i < count; i++) {
			piece = pieces.get(i);
			canvas.drawBitmap(piece.bitmap, piece.sizeRect, piece.boundsF, null);
		}
	}

	@Override
	public void drawOverlay(Canvas canvas) {
		if (board.pieces == null) return;		//not ready
		drawPieces(canvas, null);
		if (draggedPiece != null) {
			highlightPaint.setColor(0xc0ffcc00);
			highlightPaint.setStrokeWidth(5);
			highlightPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(draggedPiece.boundsF, highlightPaint);
		}
	}

	@Override
	public void buildBoard(int rows, int cols) {
		super.buildBoard(rows, cols);
		Random generator = new Random();
		int count = board.pieces.size();
		for (int i=0; i<count; i++) {
			Sprite piece = board.pieces.get(i);
			piece.moveBy(boardOffsetX, boardOffsetY);
			// A restored piece keeps the angle it was saved with
			if (!restoredFromSave)
				piece.rotateTo(90 * (generator.nextInt(3) + 1));
			pieceGenerator.drawPieceWithNeighbors(piece, gameContext.style);
		}
		set_draw_grid(null);
	}

	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		if (super.handleTouch(event, action, x, y))
			return true;
		Sprite clicked = board.pieceAt(x, y);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A press on empty space stores null, so the release that follows turns nothing.
				draggedPiece = clicked;
				break;
			case MotionEvent.ACTION_UP:
				// A piece turns only when released where it was pressed
				if (clicked != null && clicked == draggedPiece) {
					incrementMoves();
					// Turns cycle 0, 90, 180, 270, 0: from 270 the sum 360 wraps to 0, the value
					// isSolved looks for.
					int angle = clicked.rotation + 90;
					if (angle > 270)
						angle = 0;
					clicked.rotateTo(angle);
					pieceGenerator.drawPieceWithNeighbors(clicked, gameContext.style);
					SoundManager.playSoundEffect(8);
					if (isSolved())
						requestNewGame();
				}
				draggedPiece = null;
				break;
		}
		postInvalidate();
		return true;
	}

}
