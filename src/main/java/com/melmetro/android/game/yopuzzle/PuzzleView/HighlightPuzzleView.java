/*
 * Implements a swap puzzle on top of PuzzleView: buildBoard shifts the pieces by the board offset
 * and, unless the game was restored, shuffles them by random swaps. handleTouch selects a piece
 * and swaps it with an orthogonal neighbour, counting the move and checking for a solved board.
 * drawOverlay paints the pieces and, while a piece is selected, a cross-shaped outline around it.
 * The selection lives in draggedPiece, which touch handling writes and drawing reads.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import app.data.SoundManager;
import app.data.Sprite;
import app.device.DisplayInfo;

import java.util.Random;

/**
 * Displays a puzzle board where a selected piece is swapped with an adjacent one,
 * highlighting the selected piece and its neighbourhood
 */
public class HighlightPuzzleView extends PuzzleView {
    private Paint borderPaint;  // border of the grid
    private Paint highlightPaint;   // the selected block

    /**
     * Creates a highlight puzzle view
     * @param context An activity to use as context
     * @param handler A handler to enable communication to main activity
     */
    public HighlightPuzzleView(Context context, Handler handler) {
        super(context, handler);

        gameId = 4;
        showHints = false; // never show hints

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DisplayInfo.dpToPx(3));
        borderPaint.setColor(0xFFCCFFCC);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(DisplayInfo.dpToPx(3));
        highlightPaint.setColor(0xFFFFCC00);
    }

    /**
     * Manhattan distance of exactly 1 accepts only orthogonal neighbours: (1,1) and (1,2) give
     * 0+1=1, while the diagonal (1,1) and (2,2) give 2 and the same cell gives 0.
     */
    private boolean isAdjacent(Sprite sprite1, Sprite sprite2) {
        return Math.abs(sprite1.currentRow - sprite2.currentRow)
                + Math.abs(sprite1.currentColumn - sprite2.currentColumn) == 1;
    }

    /**
     * Outlines a horizontal strip covering the left and right neighbours, then a vertical strip
     * covering those above and below, each trimmed at the board edge. For example, with left 100,
     * width 50 and column 0 of a 4-column board, startX stays 100 and endX becomes 200, so only
     * the piece and its right neighbour are covered.
     */
    private void drawHighlight(Sprite highlighted, Canvas canvas) {
        float startX, startY, endX, endY;

        startX = highlighted.left;
        if (highlighted.currentColumn > 0)
            startX -= highlighted.width;
        endX = highlighted.left;
        if (highlighted.currentColumn < gameContext.cols - 1)
            endX += highlighted.width * 2;
        else
            endX += highlighted.width;
        startY = highlighted.top;
        endY = highlighted.top + highlighted.height;
        canvas.drawRect(startX, startY, endX, endY, borderPaint);

        startX = highlighted.left;
        endX = highlighted.left + highlighted.width;
        startY = highlighted.top;
        if (highlighted.currentRow > 0)
            startY -= highlighted.height;
        endY = highlighted.top;
        if (highlighted.currentRow < gameContext.rows - 1)
            endY += highlighted.height * 2;
        else
            endY += highlighted.height;
        canvas.drawRect(startX, startY, endX, endY, borderPaint);

        // The piece itself is outlined last, in the highlight colour, so it shows on top of the
        // neighbourhood border.
        startX = highlighted.left;
        startY = highlighted.top;
        endX = highlighted.left + highlighted.width;
        endY = highlighted.top + highlighted.height;
        canvas.drawRect(startX, startY, endX, endY, highlightPaint);
    }

    private void drawPieces(Canvas canvas, Paint boundPaint) {
        Sprite sprite;
        int len = board.pieces.size();
        for (int i = 0; i < len; ++i)
        {
            sprite = board.pieces.get(i);
            canvas.drawBitmap(sprite.bitmap, sprite.left, sprite.top, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawOverlay(Canvas canvas) {
        // With no piece list there is nothing to draw or highlight.
        if (board.pieces == null)
            return;

        drawPieces(canvas, null);

        // draw the highlighted border after drawing all pieces, so it is on top of them
        if (draggedPiece != null)
            drawHighlight(draggedPiece, canvas);

        if (useCustomShaper)
            drawPieces(canvas, borderPaint, board.pieces);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void buildBoard(int w, int h) {
        super.buildBoard(w, h);

        // Every piece is moved by the board offset after the superclass build.
        for (int i = 0, len = board.pieces.size(); i < len; ++i) {
            board.pieces.get(i).moveBy(this.boardOffsetX, this.boardOffsetY);
        }

        if (!restoredFromSave) {
            Random rand = new Random();
            // The number of shuffle swaps scales with piece count, truncated: 16 pieces give
            // 16*3.31=52.96, so 52 swaps.
            int count = (int) (board.pieces.size() * 3.31f);
            for (int i = 0; i < count; ++i) {
                int r0 = 0, r1 = 0, c0 = 0, c1 = 0;
                // All four indices start at 0, so the loop draws at least once, and it repeats
                // until the two cells differ, so no swap is a no-op.
                while (r0 == r1 && c0 == c1) {
                    r0 = rand.nextInt(board.rows);
                    r1 = rand.nextInt(board.rows);
                    c0 = rand.nextInt(board.cols);
                    c1 = rand.nextInt(board.cols);
                }
                board.swapPieces(board.grid[r0][c0], board.grid[r1][c1], false);
            }
        }

        // When enabled, edges and piece bitmaps are refreshed because the shuffle has changed
        // which pieces are neighbours.
        if (settings.defaultEnabled) {
            board.updateEdges();
            pieceGenerator.drawAll(board.pieces, gameContext.style);
        }
        set_draw_grid(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleTouch(MotionEvent event, int action, float x, float y) {
        // Events consumed by the superclass skip the selection logic.
        if (super.handleTouch(event, action, x, y))
            return true;

        Sprite sprite;
        switch (action) {
            // A press on a visible piece selects it only when nothing is selected. A press on the
            // selected piece or on empty space clears the selection. A press on another piece
            // keeps the current selection so the release can decide.
            case MotionEvent.ACTION_DOWN:
                sprite = board.pieceAt(x, y);
                if (sprite != null && sprite.visible){
                    if (sprite != draggedPiece) {
                        if (draggedPiece == null)
                            draggedPiece = sprite;
                    }
                    else {
                        draggedPiece = null;
                    }
                }
                else {
                    draggedPiece = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            // A release on the selected piece keeps it selected, so a tap selects it and a later
            // tap on a neighbour swaps. A release on a non-adjacent piece clears the selection
            // with a different sound.
            case MotionEvent.ACTION_UP:
                sprite = board.pieceAt(x, y);
                if (sprite != null && sprite.visible){
                    if (draggedPiece != null) {
                        if (sprite != draggedPiece) {
                            if (isAdjacent(draggedPiece, sprite)) {
                                incrementMoves();
                                board.swapPieces(draggedPiece, sprite, false);
                                draggedPiece = null;

                                if (settings.defaultEnabled) {
                                    board.updateEdges();
                                    pieceGenerator.drawAll(board.pieces, gameContext.style);
                                }

                                SoundManager.playSoundEffect(10);

                                // Solving the board with this swap immediately asks for a new
                                // game.
                                if (board.isSolved()) {
                                    requestNewGame();
                                }
                            }
                            else {
                                draggedPiece = null;
                                SoundManager.playSoundEffect(9);
                            }
                        }
                    }
                    else {
                        draggedPiece = null;
                    }
                }
                else {
                    draggedPiece = null;
                }
                break;

            default:
                break;
        }

        // Redrawing after every event keeps the highlight in step with the selection, and
        // returning true consumes all touches.
        postInvalidate();
        return true;
    }
}
