/*
 * Builds a swap puzzle from rectangles of uneven size cut from the puzzle bitmap, shuffles them,
 * and lets the player exchange any two pieces. buildBoard walks the grid row by row and sizes each
 * tile from its left and upper neighbours, so each tile begins where those neighbours end. It then
 * either restores a saved layout or swaps pieces at random until the board is unsolved.
 * handleTouch selects a piece on press and swaps it with the piece under the finger on release,
 * and drawOverlay paints every piece with a bevelled outline and marks the selected one. The
 * inherited draggedPiece field carries the selection between touch events and drawing.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import app.data.SoundManager;
import app.data.Sprite;
import app.device.BitmapUtils;
import app.device.DisplayInfo;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;

public class IrregularShufflePuzzleView extends PuzzleView
{
	/**
	 * Thin stroke whose colour is switched for each edge while drawing: light for the top and left
	 * edges, dark for the bottom and right edges.
	 */
	private Paint	gridPaint;
	/**
	 * Translucent red outline drawn around the selected piece.
	 */
	private Paint	selectPaint;
	
	public IrregularShufflePuzzleView(Context context,Handler handler)
	{
		super(context,handler);

		gameId = 7;
		showHints = false;
		
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(DisplayInfo.dpToPx(1));

		selectPaint = new Paint();
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setStrokeWidth(DisplayInfo.dpToPx(3));
		selectPaint.setColor(0x80FE0000);
	}

	/**
	 * Returns the first piece in list order whose screen bounds contain the point, or null.
	 * drawOverlay paints the list back to front, so the first hit is the piece drawn on top.
	 */
	private Sprite findTileIn(ArrayList<Sprite> pieces, float x, float y) {
		int count = pieces.size();
		for (int i = 0; i < count; i++)
		{
			Sprite s =pieces.get(i);
			if (s.boundsF.contains(x, y)) {
				return s;
			}
		}
		return null;		
	}

	@Override
	public void drawOverlay(Canvas canvas)
	{
		if (board.pieces == null) {
			return;
		}

		// Walks the list from the end so earlier pieces are painted last and appear on top,
		// matching the hit order of findTileIn.
		for (int i = board.pieces.size()-1; i >= 0; i--)
		{
			Sprite s = board.pieces.get(i);
			// Scales the piece bitmap, whose full area is sizeRect, into the piece's screen
			// bounds.
			canvas.drawBitmap(s.bitmap, s.sizeRect, s.boundsF, null);
			RectF rf = s.boundsF;
			gridPaint.setColor(0x60FFFFFF);
			canvas.drawLine(rf.left, rf.top, rf.left, rf.bottom, gridPaint);
			canvas.drawLine(rf.left, rf.top, rf.right, rf.top, gridPaint);
			gridPaint.setColor(0x60000000);
			// The dark edges are pulled in one pixel so they are drawn on the piece's own last row
			// and column.
			canvas.drawLine(rf.right-1, rf.top, rf.right-1, rf.bottom, gridPaint);
			canvas.drawLine(rf.left, rf.bottom-1, rf.right, rf.bottom-1, gridPaint);
		}
		if (draggedPiece != null)
		{
			canvas.drawRect(draggedPiece.boundsF, selectPaint);
		}
	}
	
	@Override
	public void buildBoard(int availableWidth, int availableHeight)
	{
		draggedPiece = null;
		board.release();
		
	   	int bmWidth = puzzleBitmap.getWidth();
    	int bmHeight = puzzleBitmap.getHeight();
    	
    	boardOffsetX = (availableWidth - bmWidth) / 2;
    	boardOffsetY = (availableHeight - bmHeight) / 2;

	   	int baseStepX = bmWidth / gameContext.cols;
		int baseStepY = bmHeight / gameContext.rows;
        Random rnd = new Random();
		int baseOffsetX = 0;
		int baseOffsetY = 0;
        Canvas canvas = new Canvas();
        Rect sRect = new Rect();
        
    	int rowCount = gameContext.rows;
    	int colCount = gameContext.cols;
		// Largest shift a tile edge may take from the regular grid. For example, with a 400 px
		// wide image and 4 columns, baseStepX is 100 and offsetStepX is 25.
		int offsetStepX = baseStepX/colCount;
		int offsetStepY = baseStepY/rowCount;

		board.rows = rowCount; 
		board.cols = colCount; 
    	board.grid = new Sprite[rowCount][colCount];
    	board.pieces = new ArrayList<Sprite>();
    	for (int row = 0; row < rowCount; row++) {
    		for (int col = 0; col < colCount; col++) {
            	
                Sprite s = new Sprite(row, col);
    			
                // Each cell changes only one of the two offsets. The other keeps the value set for
                // an earlier cell, because neither is reset inside the loop.
                switch (rnd.nextInt(4)) {
				case 0:
		    		baseOffsetX = offsetStepX;
					break;
				case 1:
					baseOffsetY = offsetStepY;
					break;
				case 2:
		    		baseOffsetX = -offsetStepX;
					break;
				case 3:
					baseOffsetY = -offsetStepY;
					break;
				default:
					break;
				}

    			// type and state hold the tile's width and height in pixels here.
    			s.type = baseStepX + baseOffsetX;
    			s.state = baseStepY + baseOffsetY;
    			if (col > 0) {
    				Sprite lp = board.grid[row][col-1];
    				s.left = lp.left + lp.type;
    				// Subtracts how far the left neighbour overshot the base step. A tile that
    				// follows a 125 px neighbour with a base step of 100 loses 25 px, so its right
    				// edge stays near the regular grid line.
    				s.type = s.type - (lp.type - baseStepX);
	    		}
    			if (row > 0) {
    				Sprite up = board.grid[row-1][col];
    				s.top = up.top + up.state;
    				s.state = s.state - (up.state - baseStepY);
    				// check with upper-right tile
    				if (col < colCount-1) {
	    				Sprite rp = board.grid[row-1][col+1];
	    				if (up.top + up.state > rp.top + rp.state) {
		    				// end the tile at the right edge of the upper tile
		    				s.type = (int)(up.left + up.type - s.left);
	    				}
	    				else
	    				if (rp.top + rp.state > s.top) {
		    				// end the tile at the left edge of the upper-right tile
		    				s.type = (int)(rp.left - s.left);
	    				}
    				}
    			}
    			// last column and last row fill the rest of the image
    			if (col == colCount-1) {
    				s.type = (int)(bmWidth - s.left);
				}
    			if (row == rowCount-1) {
    				s.state = (int)(bmHeight - s.top);
    			}
    			// sizeRect covers the whole piece bitmap and is the source rectangle used by
    			// drawOverlay.
    			s.sizeRect.set(0, 0, s.type, s.state);
    			
    			float screenX = s.left + boardOffsetX;
    			float screenY = s.top + boardOffsetY;
    			s.setBounds(screenX, screenY, s.type + screenX, s.state + screenY);
    			// x and y are set to the centre of the piece on screen.
    			s.x = screenX + s.type / 2.0f;
    			s.y = screenY + s.state / 2.0f;
    			
    			// crop the piece bitmap from the puzzle image
            	Bitmap bm = BitmapUtils.createBlankBitmap(s.type, s.state);
            	// One Canvas is reused: it is pointed at each new piece bitmap before the matching
            	// region of the image is copied into it.
            	canvas.setBitmap(bm);
            	s.bitmap = bm;
            	sRect.set((int)s.left, (int)s.top, (int)s.left+s.type, (int)s.top+s.state);
            	canvas.drawBitmap(puzzleBitmap, sRect, s.sizeRect, null);

            	board.grid[row][col] = s;
            	board.pieces.add(s);
    		}
    	}

		JSONArray restoredGrid = gameContext.pieces;
		if (restoredGrid != null) {
    		// Applies the saved layout, then clears it so a later rebuild shuffles instead of
    		// restoring again.
    		board.loadState(restoredGrid, true);
    		gameContext.pieces = null;
		}
		else {
	        do
	        {
	        	int minSwap = rowCount * colCount;
	        	// Between n and 2n-1 swaps for n cells, for example 9 to 17 on a 3 by 3 board. The
	        	// whole batch repeats if it happens to leave the board solved.
	        	int swapCount = rnd.nextInt(minSwap) + minSwap;
	        	for (int i = 0; i < swapCount; i++) {
	    		int row1 = 0;
	    		int row2 = 0;
	    		int column1 = 0;
	    		int column2 = 0;
	    		do {
	    			row1 = rnd.nextInt(rowCount);
					row2 = rnd.nextInt(rowCount);
		    		column1 = rnd.nextInt(colCount);
		    		column2 = rnd.nextInt(colCount);
	    		}
	    		while (row1 == row2 && column1 == column2);

	    		board.swapPieces(board.grid[row1][column1], board.grid[row2][column2], true);
	        	}
	        }
	        while (board.isSolved() == true);
		}
	}
	
	@Override
	public boolean handleTouch(MotionEvent e, int requestCode, float x, float y)
	{
    	// The base view may consume the event first, in which case nothing here runs.
    	if (super.handleTouch(e, requestCode, x, y) == true) {
    		return true;
    	}
    	
		switch (requestCode) {
			case MotionEvent.ACTION_DOWN:
			{
				// on pressed new tile, update selection
				Sprite draggedTile = findTileIn(board.pieces, x, y);
				// Pressing a piece selects it only when nothing is selected yet. Pressing the
				// selected piece again deselects it. Pressing another piece while one is selected
				// keeps the selection for the release to use.
				if (draggedTile != null) {
					if (draggedTile != draggedPiece) {
						if (draggedPiece == null) {
							draggedPiece = draggedTile;
						}
					}
					else {
						draggedPiece = null;
					}
				}
				else {
					draggedPiece = null;
				}
			}
			break;
			case MotionEvent.ACTION_UP:
				// on released new tile, update selection and swap the tiles
				Sprite newTile = findTileIn(board.pieces, x, y);
				if (newTile != null) {
					// Releasing on the selected piece itself changes nothing, so a tap leaves it
					// selected and a second tap on another piece performs the swap. A drag from
					// one piece onto another swaps at once.
					if (newTile != draggedPiece) {
						if (draggedPiece != null) {
							incrementMoves();
							board.swapPieces(draggedPiece, newTile, true);
							draggedPiece = null;
							SoundManager.playSoundEffect(10);
							if (board.isSolved()) {
					        	requestNewGame();
							}
						}
					}
				}
				else {
					// Releasing outside every piece cancels the selection.
					draggedPiece = null;
				}
		}

		postInvalidate();
    	return true;
    }    
}
