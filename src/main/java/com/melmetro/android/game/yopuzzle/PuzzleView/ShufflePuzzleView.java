/*
 * Implements a swap puzzle: building the board scrambles the tiles with random pair swaps, and the
 * player touches one tile, then another, to exchange them. draggedPiece holds the selection
 * between touches. Touch down selects or deselects a tile, and touch up on a different visible
 * tile swaps the two, counts a move, redraws the edges when enabled, and asks for a new game once
 * the board reports it is solved.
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
 * Puzzle whose tiles are exchanged by touching two tiles.
 */

public class ShufflePuzzleView extends PuzzleView {
	private Paint highlightPaint;

	public ShufflePuzzleView(Context context, Handler msgHandler) {
		super(context, msgHandler);
		gameId = 3;
		showHints = false;
		highlightPaint = new Paint();
	}

	private void drawPieces(Canvas canvas, Paint paint) {
		ArrayList<Sprite> pieces = board.pieces;
		Sprite piece;
		int count = pieces.size();
		for (int i = 0; i < count; i++) {
			piece = pieces.get(i);
			canvas.drawBitmap(piece.bitmap, piece.left, piece.top, null);
		}
	}

	@Override
	public void drawOverlay(Canvas canvas) {
		if (board.pieces == null) return;		//not ready
		drawPieces(canvas, null);		//Draw all pieces
		if (draggedPiece != null) {
			// The selected tile is outlined with a 5 px stroke.
			highlightPaint.setColor(0xc0ffcc00);
			highlightPaint.setStrokeWidth(5);
			highlightPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(draggedPiece.left, draggedPiece.top, draggedPiece.left + draggedPiece.width, draggedPiece.top + draggedPiece.height, highlightPaint);
		}
		if (PuzzleView.useCustomShaper)
			drawPieces(canvas, highlightPaint, board.pieces);
	}

	@Override
	public void buildBoard(int rows, int cols) {
		super.buildBoard(rows, cols);
		int count = board.pieces.size();
		// Every piece is shifted by the board offset before any shuffling.
		for (int i=0; i<count; i++)
			board.pieces.get(i).moveBy(boardOffsetX, boardOffsetY);

		if (!restoredFromSave) {
			//shuffle pieces
			int r, r2, c, c2;
			Random generator = new Random();
			// The number of swaps is about 3.31 per piece, e.g. 16 pieces give (int)52.96 = 52.
			// The inner loop draws again until the two cells differ, so it ends only on a board
			// with more than one cell.
			int moveCount = (int)(count * 3.31f);
			for (int m=0; m<moveCount; m++) {
				r = r2 = c = c2 = 0;
				while (r == r2 && c == c2) {
					r = generator.nextInt(board.rows);
					r2 = generator.nextInt(board.rows);
					c = generator.nextInt(board.cols);
					c2 = generator.nextInt(board.cols);
				}
				board.swapPieces(board.grid[r][c], board.grid[r2][c2], false);
		}}

		// Swaps change which tiles are next to each other, so the edges are recomputed and the
		// pieces redrawn.
		if (settings.defaultEnabled) {
			board.updateEdges();
			pieceGenerator.drawAll(board.pieces, gameContext.style);
		}
		set_draw_grid(null);
	}

	@Override
	public boolean handleTouch(MotionEvent event, int action, float x, float y) {
		if (super.handleTouch(event, action, x, y))
			return true;
		switch (action) {
			// Touching the selected tile again deselects it, and touching empty space or a hidden
			// tile clears the selection. Touching another tile while one is selected keeps the
			// selection, so the touch up on it performs the swap.
			case MotionEvent.ACTION_DOWN:
				Sprite clicked = board.pieceAt(x, y);
				if (clicked != null && clicked.visible) {
					if (clicked != draggedPiece) {
						if (draggedPiece == null)
							//Pick up, hold selected
							draggedPiece = clicked;
					} else
						//dropped
						draggedPiece = null;
				} else {
					draggedPiece = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				clicked = board.pieceAt(x, y);
				if (clicked != null && clicked.visible) {
					// A swap happens only when something is selected and the release lands on a
					// different visible tile.
					if (clicked != draggedPiece && draggedPiece != null) {
						incrementMoves();
						board.swapPieces(draggedPiece, clicked, false);
						draggedPiece = null;
						if (settings.defaultEnabled) {
							board.updateEdges();
							pieceGenerator.drawAll(board.pieces, gameContext.style);
						}
						SoundManager.playSoundEffect(10);
						if (board.isSolved())
							requestNewGame();
					}
				} else {
					draggedPiece = null;
				}
				break;
		}
		// Every event the base view does not consume is reported handled and triggers a redraw.
		postInvalidate();
		return true;
	}

}
