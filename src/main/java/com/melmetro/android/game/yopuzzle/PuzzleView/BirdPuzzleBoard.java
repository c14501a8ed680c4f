/*
 * Sliding tile game: after the base class builds the board, every piece is shifted by the board
 * offset and one cell becomes the hidden empty cell. That cell is the bottom-right one on a new
 * board, or the hidden piece on a restored board. A new board is shuffled by random slides of the
 * empty cell until it is no longer solved. A tile picked on press slides into the empty cell on
 * release when they are grid neighbours; once solved, the empty cell is shown again and a new game
 * is requested.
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
 * Puzzle with one empty cell; a tile beside it slides into it when touched.
 */

public class BirdPuzzleBoard extends PuzzleView {
	private Paint highlightPaint;
	/**
	 * The hidden cell tiles slide into; it is set in buildBoard and moved by swapPieces, so
	 * buildBoard must run before any touch reaches isBesideEmpty.
	 */
	private Sprite emptyPiece;

	public BirdPuzzleBoard(Context context, Handler msgHandler) {
		super(context, msgHandler);
		gameId = 2;
		showHints = false;
		highlightPaint = new Paint();
	}

	/**
	 * Grid neighbours only: row and column distances must sum to exactly 1, so a diagonal tile
	 * (1+1=2) or the empty cell itself (0) cannot slide.
	 */
	private boolean isBesideEmpty(Sprite piece) {
		return Math.abs(piece.currentRow - emptyPiece.currentRow)
				+ Math.abs(piece.currentColumn - emptyPiece.currentColumn) == 1;
	}

	private void drawPieces(Canvas canvas, Paint paint) {
		ArrayList<Sprite> pieces = board.pieces;
		Sprite piece;
		int count = pieces.size();
		for (int i = 0; i < count; i++) {
			piece = pieces.get(i);
			if (piece.visible)
				canvas.drawBitmap(piece.bitmap, piece.left, piece.top, null);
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
			canvas.drawRect(draggedPiece.left, draggedPiece.top, draggedPiece.left + draggedPiece.width, draggedPiece.top + draggedPiece.height, highlightPaint);
		}
	}

	@Override
	public void buildBoard(int rows, int cols) {
		super.buildBoard(rows, cols);
		int count = board.pieces.size();
		emptyPiece = board.grid[board.rows - 1][board.cols - 1];
		for (int i=0; i<count; i++) {
			Sprite piece = board.pieces.get(i);
			piece.moveBy(boardOffsetX, boardOffsetY);
			// A restored board keeps the cell that was saved empty
			if (restoredFromSave && !piece.visible)
				emptyPiece = piece;
		}

		if (!restoredFromSave) {
			emptyPiece.visible = false;
			//shuffle by legal moves only, so the board stays solvable
			Random generator = new Random();
			// About 3.31 random steps per piece, e.g. 9 pieces give (int)29.79 = 29 steps; a step
			// that would leave the grid is skipped.
			int moveCount = (int)(count * 3.31f);
			// The whole batch is repeated if it lands on the solved layout, so a new game never
			// starts solved.
			do {
				for (int m=0; m<moveCount; m++) {
					int r = emptyPiece.currentRow;
					int c = emptyPiece.currentColumn;
					switch (generator.nextInt(4)) {
						case 0: r--; break;
						case 1: r++; break;
						case 2: c--; break;
						default: c++; break;
					}
					if (r >= 0 && r < board.rows && c >= 0 && c < board.cols)
						board.swapPieces(emptyPiece, board.grid[r][c], false);
				}
			} while (board.isSolved());
		}

		if (settings.defaultEnabled) {
			board.updateEdges();
			pieceGenerator.drawAll(board.pieces, gameContext.style);
		}
		set_draw_grid(null);
	}

	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		// The base class sees the event first; when it consumes it, no tile is picked or moved.
		if (super.handleTouch(event, action, x, y))
			return true;
		Sprite clicked = board.pieceAt(x, y);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				draggedPiece = null;
				if (clicked != null && clicked.visible)
					draggedPiece = clicked;
				break;
			case MotionEvent.ACTION_UP:
				// The tile slides only when released where it was pressed and it touches the
				// empty cell.
				if (clicked != null && clicked == draggedPiece && isBesideEmpty(clicked)) {
					incrementMoves();
					board.swapPieces(clicked, emptyPiece, false);
					if (settings.defaultEnabled) {
						board.updateEdges();
						pieceGenerator.drawAll(board.pieces, gameContext.style);
					}
					SoundManager.playSoundEffect(7);
					if (board.isSolved()) {
						// The empty cell is revealed so the finished picture shows whole before
						// the new game is requested.
						emptyPiece.visible = true;
						requestNewGame();
					}
				}
				draggedPiece = null;
				break;
		}
		postInvalidate();
		return true;
	}

}
