/*
 * Runs a sliding puzzle in which the player drags a whole row or column of tiles and it rotates
 * cyclically: a tile pushed off one edge reappears on the other. buildBoard positions the pieces
 * built by the base class, records each tile's slot position in pivotX and pivotY and its current
 * row and column in type and state, then shuffles with random rotations until the board is
 * unsolved. During a drag, handleTouch shifts every tile of the held line by the finger's
 * displacement and rotates the grid as soon as a tile leaves the board. On release, settleDrag
 * rotates once more if the drag passed half a tile, then snaps the line back to its slots.
 * drawTiles splits tiles that cross a board edge so they appear wrapped, and isSolved checks each
 * cell against the home row and column of the sprite it holds.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import app.data.SoundManager;
import app.data.Sprite;
import app.device.DisplayInfo;

import java.util.Random;

public class SlidePuzzleView extends PuzzleView
{
	/**
	 * Finger position that the current displacement is measured from. It is reset to the finger
	 * after each rotation during a drag.
	 */
	private float	 startX;
	private float	 startY;
	/**
	 * Last finger position from a move event. The release uses this, not the release coordinates.
	 */
	private float	 currentX;
	private float	 currentY;
	/**
	 * True from a press until the following release.
	 */
	private boolean dragging;
	/**
	 * 0 until the drag leaves the dead zone, then 1 up, 2 down, 3 left or 4 right.
	 */
	private int		dragDirection	= 0;
	private int		boardWidth;
	private int		boardHeight;
	/**
	 * Screen right and bottom edges of the board, used as wrap limits.
	 */
	private int		rightBound;
	private int		bottomBound;
	
	/**
	 * Outline of the whole row or column being dragged.
	 */
	private Paint	darkPaint;
	/**
	 * Outline of the held tile itself.
	 */
	private Paint	lightPaint;
	/**
	 * Reused for every split draw in drawTiles.
	 */
	private Rect srcRect;
	private RectF dstRect;
	
	public SlidePuzzleView(Context context,Handler handler)
	{
		super(context,handler);
		
		gameId = 8;
		showHints = false;
		srcRect = new Rect();
		dstRect = new RectF();
		
		darkPaint = new Paint();
		darkPaint.setStrokeWidth(DisplayInfo.dpToPx(3));
		darkPaint.setStyle(Paint.Style.STROKE);
		darkPaint.setColor(0xc0ffffff);
		
		lightPaint = new Paint();
		lightPaint.setStrokeWidth(DisplayInfo.dpToPx(3));
		lightPaint.setStyle(Paint.Style.STROKE);
		lightPaint.setColor(0xc0ffcc00);
	}
		
	/**
	 * Finishes a drag on release. A vertical drag of at least half a tile height, or a horizontal
	 * drag of at least half a tile width, rotates the line one more step: with 80 px tiles, 45 px
	 * rotates and 30 px does not. Every tile in the line is then put back at its slot, discarding
	 * the finger offset. Direction 0 does nothing.
	 */
	private void settleDrag(float deltaX, float deltaY, Sprite[][] pieces, int row, int col, int dragDirection, int rows, int cols)
	{
        switch (dragDirection)
        {
            case 0x01:
            case 0x02:
                if (deltaY >= pieces[0][col].height / 2)
                    slideTiles(row, col, dragDirection, rows, cols);
                for (int i = 0; i < rows; i++)
                    pieces[i][col].top = pieces[i][col].pivotY;
                break;
            case 0x03:
            case 0x04:
                if (deltaX >= pieces[row][0].width / 2)
                    slideTiles(row, col, dragDirection, rows, cols);
                for (int i = 0; i < cols; i++)
                    pieces[row][i].left = pieces[row][i].pivotX;
                break;
        }
    }
	
    // draws each tile, wrapping the part that leaves the board to the opposite side
    private void drawTiles(Canvas canvas, Paint paint)
    {
    	int count = board.pieces.size();
        for (int i = 0; i < count; i++)
        {
            Sprite s = board.pieces.get(i);
        	
            // The tile sticks out past the left edge by ix pixels. Its right part is drawn at the
            // board's left edge and its first ix columns at the right edge. For a tile 20 px left
            // of boardOffsetX with width 100, source 20..100 fills the first 80 px of the board
            // and source 0..20 fills the last 20 px.
            if (s.left < boardOffsetX)
            {
                int ix = Math.round(boardOffsetX - s.left);
                
                srcRect.left = ix;
                srcRect.top = 0;
                srcRect.right = s.width;
                srcRect.bottom = s.height;
                
                dstRect.left = boardOffsetX;
                dstRect.top = s.top;
                dstRect.right = boardOffsetX + s.width - ix;
                dstRect.bottom = s.top + srcRect.height();
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
                
                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = ix;
                srcRect.bottom = s.height;
                
                dstRect.left = rightBound - ix;
                dstRect.top = s.top;
                dstRect.right = rightBound;
                dstRect.bottom = s.top + srcRect.height();
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
            }
            else if (s.left + s.width > rightBound)
            {
                int ix = Math.round(s.left + s.width - rightBound);
                
                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = s.width - ix;
                srcRect.bottom = s.height;
                
                dstRect.left = s.left;
                dstRect.top = s.top;
                dstRect.right = s.left + srcRect.width();
                dstRect.bottom = s.top + srcRect.height();
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
                
                srcRect.left = s.width - ix;
                srcRect.top = 0;
                srcRect.right = s.width;
                srcRect.bottom = s.height;
                
                dstRect.left = boardOffsetX;
                dstRect.top = s.top;
                dstRect.right = boardOffsetX + ix;
                dstRect.bottom = s.top + srcRect.height();
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
            }
            else if (s.top < boardOffsetY)
            {
                int iy = Math.round(boardOffsetY - s.top);
                
                srcRect.left = 0;
                srcRect.top = iy;
                srcRect.right = s.width;
                srcRect.bottom = s.height;
                
                dstRect.left = s.left;
                dstRect.top = boardOffsetY;
                dstRect.right = s.left + srcRect.width();
                dstRect.bottom = boardOffsetY + s.height - iy;
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
                
                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = s.width;
                srcRect.bottom = iy;
                
                dstRect.left = s.left;
                dstRect.top = bottomBound - iy;
                dstRect.right = s.left + srcRect.width();
                dstRect.bottom = bottomBound;
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
            }
            else if (s.top + s.height > bottomBound)
            {
                int iy = Math.round(s.top + s.height - bottomBound);
                
                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = s.width;
                srcRect.bottom = s.height - iy;
                
                dstRect.left = s.left;
                dstRect.top = s.top;
                dstRect.right = s.left + srcRect.width();
                dstRect.bottom = s.top + srcRect.height();
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
                
                srcRect.left = 0;
                srcRect.top = s.height - iy;
                srcRect.right = s.width;
                srcRect.bottom = s.height;
                
                dstRect.left = s.left;
                dstRect.top = boardOffsetY;
                dstRect.right = s.left + srcRect.width();
                dstRect.bottom = boardOffsetY + iy;
                
                canvas.drawBitmap(s.bitmap, srcRect, dstRect, null);
            }
            else
            {
                // A tile fully inside the board is drawn unscaled at its current position.
                canvas.drawBitmap(s.bitmap, s.left, s.top, null);
            }
        }
    }

    /**
     * Chooses the direction from the dominant axis of movement. Movement under 10 units on both
     * axes returns 0. For a start of (100,100) and a current point of (80,105), dx 20 exceeds dy 5
     * and the finger moved left, giving 3.
     */
    private int getDragDirection(float startDragX, float startDragY, float currentX, float currentY)
    {
        float dx = Math.abs(startDragX - currentX);
        float dy = Math.abs(startDragY - currentY);
        if (dx < 10.0f && dy < 10.0f)
            return 0;
        if (dx > dy)
        {
            if (startDragX > currentX)
                return 0x03;
            return 0x04;
        }
        if (startDragY > currentY)
            return 0x01;
        return 0x02;
    }
    
    /**
     * The hit test uses left and top, which follow the drag, rather than boundsF. Edges are
     * exclusive, so a point exactly on a border matches no tile. The search runs from the end of
     * the list.
     */
    public Sprite findTileAt(float x, float y)
	{
		Sprite s = null;
		for (int i = board.pieces.size()-1; i >= 0; i--)
		{
			s = board.pieces.get(i);
			if (s != null && x > s.left &&  y > s.top &&  x < s.left + s.width &&  y < s.top + s.height)
			{
				return s;
			}
		}
		return null;
	}
    
    /**
     * The board is solved when every cell holds the sprite whose home row and column equal that
     * cell.
     */
    public boolean isSolved(Sprite[][] pieces)
    {
        for (int r = 0; r < gameContext.rows; r++)
        {
            for (int c = 0; c < gameContext.cols; c++)
                if (pieces[r][c].row != r || pieces[r][c].column != c)
                    return false;
        }
        return true;
    }
    
    /**
     * Rotates a whole column or row by one cell through successive adjacent swaps. Direction 1
     * moves the column up and sends the top tile to the bottom, 2 moves it down, 3 moves the row
     * left and sends the first tile to the end, and 4 moves it right. For example, a column A,B,C
     * with direction 1 becomes B,C,A. Other directions are ignored.
     */
    void slideTiles(int row, int col, int direction, int rows, int cols)
	{
		switch (direction)
		{
			default:
				break;
			case 1:
				for (int i = 0; i < rows - 1; i++)
					swapTiles(i, col, i + 1, col);
				break;
			case 2:
				for (int i = rows - 1; i > 0; i--)
					swapTiles(i, col, i - 1, col);               

				break;
			case 3:
				for (int i = 0; i < cols - 1; i++)
					swapTiles(row, i, row, i + 1);
				break;
			case 4:
				for (int i = cols - 1; i > 0; i--)
					swapTiles(row, i, row, i - 1);
				break;
		}
	}
    
    /**
     * Exchanges two grid cells. Each sprite moves to the other's slot position, stores its new row
     * and column in type and state, and takes the other's centre.
     */
    void swapTiles(int row1, int column1, int row2, int column2)
    {
        Sprite[][] pieces = board.grid;
        
        Sprite piece1 = pieces[row1][column1];
        Sprite piece2 = pieces[row2][column2];

        // Both new positions are read from the pivots before any pivot is overwritten below, so
        // reordering these steps would put both tiles in the same slot. Reading pivots rather than
        // left and top also snaps a tile that is mid-drag onto its slot.
        piece1.left = piece2.pivotX;
        piece1.top = piece2.pivotY;

        piece2.left = piece1.pivotX;
        piece2.top = piece1.pivotY;

        piece1.pivotX = piece1.left;
        piece1.pivotY = piece1.top;
        piece2.pivotX = piece2.left;
        piece2.pivotY = piece2.top;

        piece1.type = row2;
        piece1.state = column2;
        piece2.type = row1;
        piece2.state = column1;

        float tmpx = piece1.x;
        float tmpy = piece1.y;
        piece1.x = piece2.x;
        piece1.y = piece2.y;
        piece2.x = tmpx;
        piece2.y = tmpy;

        pieces[row1][column1] = piece2;
        pieces[row2][column2] = piece1;
    }
 
    @Override
    public void drawOverlay(Canvas canvas)
	{
		if (board.pieces == null)
		{
			return;
		}

		drawTiles(canvas, null);
		if (draggedPiece != null)
		{
			// While a tile is held, the whole row or column along the drag axis is outlined from
			// edge to edge of the board. With no direction yet, only the tile itself is outlined.
			switch (dragDirection) {
			default:
				break;
			case 1:
			case 2:
				canvas.drawRect(draggedPiece.left, boardOffsetY, draggedPiece.left + draggedPiece.width, bottomBound, darkPaint);
				break;
			case 4:
			case 3:
				canvas.drawRect(boardOffsetX, draggedPiece.top, rightBound, draggedPiece.top + draggedPiece.height, darkPaint);
				break;
			}
			canvas.drawRect(draggedPiece.left, draggedPiece.top, draggedPiece.left + draggedPiece.width, draggedPiece.top + draggedPiece.height, lightPaint);
		}
	}
    
    @Override
    public void buildBoard(int availableWidth, int availableHeight)
    {
    	// The base class builds the pieces. They are then shifted by the board offset, and each
    	// records its slot position as its pivot and its cell as type and state.
    	super.buildBoard(availableWidth, availableHeight);

    	set_draw_grid(null);

    	draggedPiece = null;
    	dragging = false;
    	dragDirection = 0;

    	for (int row =0; row < board.rows; row++)
        {
            for (int col=0; col < board.cols; col++)
            {
            	Sprite s = board.grid[row][col];
                s.moveBy(boardOffsetX, boardOffsetY);
            	s.left = s.boundsF.left;
            	s.top = s.boundsF.top;
                s.pivotX = s.left;
                s.pivotY = s.top;
                s.type = row;
                s.state = col;
            }
        }
    
        // rightBound and bottomBound are the board's screen edges, used as wrap limits during
        // drawing and dragging.
        boardWidth = puzzleBitmap.getWidth();
        boardHeight = puzzleBitmap.getHeight();
        rightBound = boardOffsetX + boardWidth;
        bottomBound = boardOffsetY + boardHeight;

        if (!restoredFromSave) {
	        Random rnd = new Random();
	        // About 20 rotations per cell, truncated: a 4 by 4 board gets 317.
	        int shuffleMoves = (int) (19.83 * gameContext.rows * gameContext.cols);
	        do
	        {
	            for (int j = 0; j < shuffleMoves; j++)
	            {
	                int row = rnd.nextInt(gameContext.rows);
	                int col = rnd.nextInt(gameContext.cols);
	                // Only directions 1 to 3 are drawn. A right rotation of a row equals cols-1
	                // left rotations.
	                int dir = rnd.nextInt(3) + 1;
	                slideTiles(row, col, dir, gameContext.rows, gameContext.cols);
	            }
	        }
	        while (isSolved(board.grid));
        }
        
        // restyle the pieces for their current positions
        if (settings.defaultEnabled) {
        	board.updateEdges();
        	pieceGenerator.drawAll(board.pieces, gameContext.style);
        }
    }    
    
    @Override
    public boolean handleTouch(MotionEvent e, int requestCode, float x, float y)
    {
    	if (super.handleTouch(e, requestCode, x, y) == true) {
    		return true;
    	}
    	
        switch (requestCode)
        {
            default:
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = x;
                currentY = y;
                // The direction is fixed once the finger leaves the dead zone and is reset only by
                // the next press, so a drag stays on one axis.
                if (dragDirection == 0)
                    dragDirection = getDragDirection(startX, startY, x, y);
                if (draggedPiece != null)
                {
                    if (dragDirection == 1 || dragDirection == 2)
                    {
                        // Within the locked axis the sign may flip, following the finger relative
                        // to startY.
                        if (startY > currentY)
                            dragDirection = 1;
                        else
                        if (startY < currentY)
                            dragDirection = 2;
                        for (int i = 0; i < gameContext.rows; i++)
                        {
                            Sprite piece = board.grid[i][draggedPiece.state];
                            // Each tile in the held tile's current column is placed at its slot
                            // plus the finger's vertical displacement. When one tile is a full
                            // tile height above the board, the column rotates up and the start
                            // point is reset to the finger, so later offsets are measured from the
                            // new slots. A tile below bottomBound rotates the column down in the
                            // same way.
                            if ((piece.top = (currentY + (piece.pivotY - startY))) < boardOffsetY - piece.height)
                            {
                                slideTiles(draggedPiece.type, draggedPiece.state, 1, gameContext.rows, gameContext.cols);
                                startY = y;
                                startX = x;
                            } else
                            if (piece.top > bottomBound)
                            {
                                slideTiles(draggedPiece.type, draggedPiece.state, 2, gameContext.rows, gameContext.cols);
                                startY = y;
                                startX = x;
                            }
                        }
                    }
                    
                    if (dragDirection == 4 || dragDirection == 3)
                    {
                        if (startX > currentX)
                            dragDirection = 3;
                        else
                        if (startX < currentX)
                            dragDirection = 4;
                        for (int j = 0; j < gameContext.cols; j++)
                        {
                            // Same handling along x for the held tile's current row, taken from
                            // type.
                            Sprite piece = board.grid[draggedPiece.type][j];
                            if ((piece.left = (currentX + (piece.pivotX - startX))) < boardOffsetX - piece.width) {
                                slideTiles(draggedPiece.type, draggedPiece.state, 3, gameContext.rows, gameContext.cols);
                                startY = y;
                                startX = x;
                            } else
                                if (piece.left > rightBound) {
                                slideTiles(draggedPiece.type, draggedPiece.state, 4, gameContext.rows, gameContext.cols);
                                startY = y;
                                startX = x;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                dragDirection = 0;
                startX = x;
                startY = y;
                currentX = x;
                currentY = y;
                
                // Null when the press misses every tile, which disables dragging until the next
                // press.
                draggedPiece = findTileAt(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // The held tile is cleared before any early return, so drawOverlay no longer
                // highlights it afterwards.
                Sprite draggedTile = draggedPiece;
                
                draggedPiece = null;
                if (!dragging)
                    return true;
                dragging = false;
                if (draggedTile == null)
                    return true;
                // The distance uses the last move position, so a release with no move event before
                // it gives zero distance.
                float deltaX = Math.abs(startX - currentX);
                float deltaY = Math.abs(startY - currentY);
                // draggedTile.type and draggedTile.state are its current row and column.
                settleDrag(deltaX, deltaY, board.grid, draggedTile.type, draggedTile.state, dragDirection, gameContext.rows, gameContext.cols);

                // restyle the pieces for their new positions
                if (settings.defaultEnabled) {
                	board.updateEdges();
                	pieceGenerator.drawAll(board.pieces, gameContext.style);
                }
                
                // Every release that began on a tile counts as one move and plays the sound,
                // whether or not settleDrag rotated the line.
                incrementMoves();
                SoundManager.playSoundEffect(7);
                if (isSolved(board.grid))
                	requestNewGame();
                break;
        }
            postInvalidate();            
            return true;
    }
    
}
