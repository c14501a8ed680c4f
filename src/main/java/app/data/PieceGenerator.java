/*
 * Cuts an image into a rows-by-columns set of jigsaw-style pieces and renders each piece into its
 * own bitmaps. fillGrid builds a (rows+1) by (columns+1) grid of Offset vertices whose positions
 * and edge signs depend on the distortion shape, and each Sprite holds references to its four
 * corner vertices. renderPiece traces a piece's outline through appendEdge and clips the source
 * image to it into altBitmap. drawPiece then copies that image, turned by the piece's rotation,
 * into a square bitmap and can stroke the edges. The Canvas, Path and Paint are reused by every
 * call, and curvature, which is set while the grid is built, is read by every later appendEdge
 * call.
 */
package app.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * An instance holds mutable drawing state, so its methods must run one at a time: each call
 * rewinds the shared path and points the shared canvas at a new bitmap.
 */
public class PieceGenerator {
	
	/**
	 * Scales every bulge in appendEdge, where spread = curvature × sign. initVertex overwrites it
	 * with 1, 0.6, 0.5 or 0.4 depending on the distortion shape, so it reflects the most recently
	 * built grid. Because drawPiece also calls appendEdge, it changes the outlines of pieces cut
	 * earlier as well.
	 */
	public float curvature = 1.0f;
	/**
	 * Edge style used by drawPiece when it strokes outlines. cutPieces and createPieceGrid set it
	 * from their cutType argument, not from their distortion argument.
	 */
	public int shapeType = 0;
	
	/**
	 * renderPiece and drawPiece point this canvas at a bitmap with setBitmap before drawing. It
	 * has no target before the first of those calls.
	 */
	private Canvas canvas;
	/**
	 * Scratch outline that is rewound for each piece and for each stroked edge. renderPiece's clip
	 * uses it, so the clip must be applied before drawPiece rewinds it.
	 */
	private Path path;
	private Paint paint;
	
	/**
	 * Holds the vertex grid of the last cutPieces or createPieceGrid call. Pieces reference its
	 * Offset objects directly, so neighbouring pieces share corner objects.
	 */
	private Offset[][] grid;
	
	public PieceGenerator () {
		this.grid = null;
		this.canvas = new Canvas();
		this.path = new Path();
		this.paint = new Paint();
		
		// These Paint settings stay fixed, and drawPiece changes only the stroke width and colour
		// on each call.
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.paint.setStrokeJoin(Paint.Join.ROUND);
	}
	
	/**
	 * Sets the position of one grid vertex and the bulge signs of the edges leaving it. verticalSign is
	 * the sign for the vertical edge through the vertex, and horizontalSign is the sign for the horizontal
	 * edge. Both are set only for interior columns or rows. Border vertices keep their default,
	 * which makes appendEdge draw a straight outer edge. Out-of-range shapes fall back to the
	 * simple cut.
	 */
	private void initVertex (Offset vertex, int row, int column, int rows, int columns, int pieceWidth, int pieceHeight, int shape) {
		
		// Default setup
		if (shape < 0 || shape > 8)
			shape = 0;
		
		// Every branch first places the vertex at the plain grid point (column × pieceWidth, row ×
		// pieceHeight) and may then move it. Each branch also writes curvature, so the last vertex
		// initialised decides the value used for drawing.
		if (shape == 0) {
			// Simple cut
			curvature = 1;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			// The strict bounds leave column 0 and column == columns without a sign, so only
			// interior lines get one. Each sign is +1 or -1 with roughly equal odds.
			if (column > 0 && column < columns)
				vertex.verticalSign = Math.random() > 0.5 ? 1 : -1;
			if (row > 0 && row < rows)
				vertex.horizontalSign = Math.random() > 0.5 ? 1 : -1;
			
		} else if (shape == 1) {
			// Random shape
			curvature = 1;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			// Only interior lines are shifted, and always in the positive direction, by up to 20%
			// of a piece. With pieceWidth 100, an interior vertex at column 2 lands between 200
			// and 220, while the image border stays straight.
			if (column > 0 && column < columns) {
				vertex.offsetX += 0.2 * pieceWidth * Math.random();
				vertex.verticalSign = (Math.random() > 0.5 ? 1 : -1);
			}
			
			if (row > 0 && row < rows) {
				vertex.offsetY += 0.2 * pieceHeight * Math.random();
				vertex.horizontalSign = (Math.random() > 0.5 ? 1 : -1);
			}
			
		} else if (shape == 2) {
			// Braille Grid
			curvature = 1;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			// The two sign checks produce a checkerboard: the sign is +1 exactly when row + column
			// is even. For example, row 1, column 1 gives +1 and row 1, column 2 gives -1.
			if (column > 0 && column < columns) {
				if (column%2>0) {
					vertex.verticalSign = row%2>0 ? 1 : -1;
				} else {
					vertex.verticalSign = (row%2>0 ? -1 : 1);
				}
			}
			
			if (row > 0 && row < rows) {
				if (row%2>0) {
					vertex.horizontalSign = (column%2>0 ? 1 : -1);
				} else {
					vertex.horizontalSign = (column%2>0 ? -1 : 1);
				}
			}
			
		} else if (shape == 3) {
			// Braille Grid (Alt)
			curvature = 0.6f;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			if (column > 0 && column < columns) {
				if (column%2>0) {
					vertex.verticalSign = row%2>0 ? 1 : -1;
				} else {
					vertex.verticalSign = (row%2>0 ? -1 : 1);
				}
			}
			
			if (row > 0 && row < rows) {
				if (row%2>0) {
					vertex.horizontalSign = (column%2>0 ? 1 : -1);
				} else {
					vertex.horizontalSign = (column%2>0 ? -1 : 1);
				}
			}
			
			// Interior vertices move right by half a piece (integer half) on odd rows and left on
			// even rows, so vertical edges slant between rows. With pieceWidth 100, column 1 sits
			// at 150 on row 1 and at 50 on row 2. Rows 0 and rows are not excluded, but their
			// shift is only horizontal, so the top and bottom edges stay on the border.
			if (column > 0 && column < columns) {
				if (row%2>0) {
					vertex.offsetX += pieceWidth/2;
				} else {
					vertex.offsetX -= pieceWidth/2;
				}
			}
			
		} else if (shape == 4) {
			// Balls
			curvature = 0.4f;
			
			// randomInRange returns a whole number in [-half, half], so each vertex can move up to
			// half a piece on each axis. The later checks pull border coordinates back onto the
			// image edge one axis at a time, so a vertex on the left border keeps its random y.
			vertex.offsetX = column * pieceWidth;
			vertex.offsetX += this.randomInRange(-pieceWidth/2, pieceWidth/2);
			vertex.offsetY = row * pieceHeight;
			vertex.offsetY += this.randomInRange(-pieceHeight/2, pieceHeight/2);
			
			if (column > 0 && column < columns)
				vertex.verticalSign = Math.random() > 0.5 ? 1 : -1;
			if (row > 0 && row < rows)
				vertex.horizontalSign = Math.random() > 0.5 ? 1 : -1;
			
			if (column == columns || column == 0)
				vertex.offsetX = column * pieceWidth;
			if (row == rows || row == 0)
				vertex.offsetY = row * pieceHeight;
			
		} else if (shape == 5) {
			// Random Squares
			curvature = 0.4f;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			if (column > 0 && column < columns)
				vertex.verticalSign = (Math.random() > 0.5 ? 1 : -1);
			if (row > 0 && row < rows)
				vertex.horizontalSign = (Math.random() > 0.5 ? 1 : -1);
			
			// The vertical shift is half a piece height, positive when row + column is even. With
			// pieceHeight 80, row 1, column 1 moves to 120 and row 1, column 2 moves to 40.
			if (column%2>0) {
				vertex.offsetY += (row%2>0 ? 1 : -1)*(int)(.5*pieceHeight);
			} else {
				vertex.offsetY += (row%2>0 ? -1 : 1)*(int)(.5*pieceHeight);
			}
			
			// Border rows are reset before the horizontal shift. That shift does not touch y, so
			// the top and bottom edges stay on the image border.
			if (row == rows || row == 0)
				vertex.offsetY = row * pieceHeight;
			
			// The horizontal shift has the opposite parity: it is +half a piece width when row +
			// column is odd. With pieceWidth 100, row 0, column 1 lands at 150. Border columns are
			// reset afterwards.
			if (row%2>0) {
				vertex.offsetX += (column%2>0 ? -1 : 1)*(int)(.5*pieceWidth);
			} else {
				vertex.offsetX += (column%2>0 ? 1 : -1)*(int)(.5*pieceWidth);
			}
			
			if (column == columns || column == 0)
				vertex.offsetX = column * pieceWidth;
			
		} else if (shape == 6) {
			// Randomized Grid
			curvature = 0.5f;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			if (column > 0 && column < columns) {
				if (column%2>0) {
					vertex.verticalSign = row%2>0 ? 1 : -1;
				} else {
					vertex.verticalSign = (row%2>0 ? -1 : 1);
				}
			}
			
			if (row > 0 && row < rows) {
				if (row%2>0) {
					vertex.horizontalSign = (column%2>0 ? 1 : -1);
				} else {
					vertex.horizontalSign = (column%2>0 ? -1 : 1);
				}
			}
			
			if (column > 0 && column < columns) {
				if (row%2>0) {
					vertex.offsetX += pieceWidth/2;
				} else {
					vertex.offsetX -= pieceWidth/2;
				}
			}
			
			// Shift from the column base again, replacing the offset above
			if (row%2>0) {
				// The shift is +half a piece width when row + column is even. With pieceWidth 100,
				// row 0, column 2 lands at 250 and row 0, column 1 at 50. The reset below puts
				// columns 0 and columns back on the edge.
				vertex.offsetX = column * pieceWidth + (column%2>0 ? 1 : -1)*(int)(.5*pieceWidth);
			} else {
				vertex.offsetX = column * pieceWidth + (column%2>0 ? -1 : 1)*(int)(.5*pieceWidth);
			}
			
			if (column == columns || column == 0)
				vertex.offsetX = column * pieceWidth;
			
		} else if (shape == 7) {
			// Randomized Staggers
			curvature = 0.5f;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			if (column > 0 && column < columns) {
				if (column%2>0) {
					vertex.verticalSign = row%2>0 ? 1 : -1;
				} else {
					vertex.verticalSign = (row%2>0 ? -1 : 1);
				}
			}
			
			if (row > 0 && row < rows) {
				if (row%2>0) {
					vertex.horizontalSign = (column%2>0 ? 1 : -1);
				} else {
					vertex.horizontalSign = (column%2>0 ? -1 : 1);
				}
			}
			
			// row % 2 is 0 on even rows, so only odd rows move: a full piece height up on odd
			// columns and down on even columns. With pieceHeight 80, row 1, column 1 goes to 0 and
			// row 1, column 2 goes to 160. Border rows are reset afterwards.
			if (column%2>0) {
				if (row%2>0) {
					vertex.offsetY -= (row%2) * pieceHeight;
				} else {
					vertex.offsetY += (row%2) * pieceHeight;
				}
			} else if (row%2>0) {
				vertex.offsetY += (row%2) * pieceHeight;
			} else {
				vertex.offsetY -= (row%2) * pieceHeight;
			}
			
			if (row == rows || row == 0)
				vertex.offsetY = row * pieceHeight;
			
		} else if (shape == 8) {
			// Braille Grid 2
			curvature = 1;
			
			vertex.offsetX = column * pieceWidth;
			vertex.offsetY = row * pieceHeight;
			
			if (column > 0 && column < columns) {
				if (column%2>0) {
					vertex.verticalSign = row%2>0 ? 1 : -1;
				} else {
					vertex.verticalSign = (row%2>0 ? -1 : 1);
				}
			}
			
			// The horizontal signs are the inverse of shape 2's, +1 when row + column is odd,
			// while the vertical signs keep shape 2's pattern.
			if (row > 0 && row < rows) {
				if (row%2>0) {
					vertex.horizontalSign = (column%2>0 ? -1 : 1);
				} else {
					vertex.horizontalSign = (column%2>0 ? 1 : -1);
				}
			}
			
		}
	}
	
	/**
	 * Returns a whole number from min to max inclusive when both are whole. For -50 and 50 the
	 * range is 101, floor gives 0 to 100, and adding min gives -50 to 50. Math.random stays below
	 * 1, so max is reachable only because of the +1.
	 */
	private double randomInRange(float min, float max) {
		double range = (max - min) + 1;
		return Math.floor(Math.random()*range) + min;
	}
	
	/**
	 * Builds the grid, creates one Sprite per cell in matrix and in the returned list, and renders
	 * each piece's bitmaps. The grid layout comes from the distortion argument, and the edge style
	 * comes from cutType. rows and columns must be positive, and matrix must be at least rows x
	 * columns.
	 */
	public ArrayList cutPieces (Bitmap bitmap, int rows, int columns, Sprite[][] matrix, int cutType, int visual, int distortion) {
		// shapeType stays set after this call returns. drawPiece uses it for every later outline,
		// even for pieces cut with another type.
		this.shapeType = cutType;
		
		int imageContainerWidth = bitmap.getWidth();
		int imageContainerHeight = bitmap.getHeight();
		
		// Integer division already truncates, so Math.floor changes nothing, and leftover pixels
		// are dropped. For example, a 1000-pixel width in 3 columns gives 333-pixel pieces and a
		// 999-pixel used area.
		int pieceWidth = (int)Math.floor(imageContainerWidth/columns);
		int pieceHeight = (int)Math.floor(imageContainerHeight/rows);
		
		// renderPiece clamps each piece to these sizes, not to the bitmap's size, so the trimmed
		// strip on the right and bottom never appears in any piece.
		int imageAreaWidth = pieceWidth*columns;
		int imageAreaHeight = pieceHeight*rows;
		
		ArrayList list = new ArrayList();
		// The grid has one more vertex than pieces along each axis. fillGrid fills it and sets
		// curvature, which renderPiece then reads.
		this.grid = new Offset[rows+1][columns+1];
		
		this.fillGrid(grid, rows, columns, pieceWidth, pieceHeight, distortion);
		
		RectF rect = new RectF(0, 0, 0, 0);
		Rect destination = new Rect();
		
		Sprite piece = null;
		for (int row=0; row<rows; row++) {
			for (int column=0; column<columns; column++) {
				piece = new Sprite(row, column);
				// matrix is written without a null check, so here it must be non-null, unlike in
				// createPieceGrid.
				matrix[row][column] = piece;
				list.add(piece);
				
				// Set Vertices
				
				int pieceRow = piece.row;
				int pieceColumn = piece.column;
				
				// Corners run clockwise from the top-left: A, B, C, D. Neighbouring pieces receive
				// the same Offset objects, so changing a vertex later changes the shared corner of
				// up to four pieces.
				piece.offsetA = grid[pieceRow][pieceColumn];
				piece.offsetB = grid[pieceRow][pieceColumn+1];
				piece.offsetC = grid[pieceRow+1][pieceColumn+1];
				piece.offsetD = grid[pieceRow+1][pieceColumn];
				
				// type and state carry the piece width and height so that drawPiece can pass them
				// as the bulge scale for horizontal and vertical edges.
				piece.type = pieceWidth;
				piece.state = pieceHeight;
				
				piece.outlineTop = true;
				piece.outlineRight = true;
				piece.outlineBottom = true;
				piece.outlineLeft = true;
				
				// rect and destination are scratch objects reused for every piece.
				this.renderPiece(piece, bitmap, cutType, visual, imageAreaWidth, imageAreaHeight, pieceWidth, pieceHeight, rect, destination);
			}
		}
		
		return list;
	}
	
	/**
	 * Builds the closed outline clockwise from corner A, clips the source image to it into
	 * altBitmap, and records the piece's bounds in image coordinates. drawPiece then builds the
	 * square bitmap from it. imageWidth and imageHeight are the area the bounds are clamped to.
	 */
	public void renderPiece (Sprite pd, Bitmap image, int cutType, int visual, int imageWidth, int imageHeight, int pieceWidth, int pieceHeight, RectF rect, Rect destination) {
		
		// rewind clears the previous piece's outline but keeps its storage for reuse.
		this.path.rewind();
		this.path.moveTo(pd.offsetA.offsetX, pd.offsetA.offsetY);
		// The two pieces that share an edge trace it in opposite directions, and exactly one of
		// them negates the vertex sign. appendEdge's normal also flips with direction, so both
		// pieces push the edge to the same side and their cuts meet. The top edge uses A's
		// horizontal sign and the right edge B's vertical sign, both negated. The bottom and left
		// edges use D's and A's signs unnegated.
		this.appendEdge(this.path, cutType, pd.offsetA.offsetX, pd.offsetA.offsetY, pd.offsetB.offsetX, pd.offsetB.offsetY, -pd.offsetA.horizontalSign, pd.offsetA.jitterX, pieceWidth);
		this.appendEdge(this.path, cutType, pd.offsetB.offsetX, pd.offsetB.offsetY, pd.offsetC.offsetX, pd.offsetC.offsetY, -pd.offsetB.verticalSign, pd.offsetB.jitterY, pieceHeight);
		this.appendEdge(this.path, cutType, pd.offsetC.offsetX, pd.offsetC.offsetY, pd.offsetD.offsetX, pd.offsetD.offsetY, pd.offsetD.horizontalSign, pd.offsetD.jitterX, pieceWidth);
		this.appendEdge(this.path, cutType, pd.offsetD.offsetX, pd.offsetD.offsetY, pd.offsetA.offsetX, pd.offsetA.offsetY, pd.offsetA.verticalSign, pd.offsetA.jitterY, pieceHeight);
		this.path.close();
		this.path.computeBounds(rect, true);
		
		// Bulges can reach past the used area, so the bounds are clamped to it before they size
		// the bitmaps.
		if (rect.left < 0)	rect.left = 0;
		if (rect.top < 0)	rect.top = 0;
		if (rect.right > imageWidth)	rect.right = imageWidth;
		if (rect.bottom > imageHeight)	rect.bottom = imageHeight;
		
		// Left and top are floored and the size is rounded. For example, bounds from 95.4 to 210.7
		// give left 95 and width round(115.3) = 115.
		int left = (int)Math.floor(rect.left);
		int top = (int)Math.floor(rect.top);

		int width = Math.round(rect.width());
		int height = Math.round(rect.height());
		
		int dimension;

		// The square side is the larger of width and height, so drawPiece can turn the width ×
		// height image by 90 or 270 degrees and still fit it.
		if (width < height)
			dimension = height;
		else dimension = width;
		
		// Bitmap.createBitmap rejects a zero width or height, so a piece whose clamped bounds have
		// no area fails here with an exception.
		pd.bitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
		pd.altBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// altBitmap receives the clipped, unrotated image. bitmap is filled later by drawPiece.
		this.canvas.setBitmap(pd.altBitmap);
		
		// Calculate Bounds
		Rect bounds = new Rect();
		bounds.set(left, top, left + width, top + height);
		pd.bounds = bounds;
		
		// These copies give the sprite its size and position in image coordinates. Its width and
		// height match altBitmap's size.
		pd.left = bounds.left;
		pd.top = bounds.top;
		pd.width = bounds.width();
		pd.height = bounds.height();
		pd.right = bounds.right;
		pd.bottom = bounds.bottom;
		
		// Set Transformation Matrices
		pd.applyTransform(1, 0);
		pd.setPositionWithPivot(0, 0);
		
		// Paste into Piece
		destination.set(bounds);
		destination.offsetTo(0, 0);

		canvas.save();
		
		// The outline is in image coordinates, so the canvas is shifted by -left, -top while
		// clipping and then shifted back. The clip keeps its place, and drawing the bounds area
		// into destination at the origin lines the image up with it.
		canvas.translate(- bounds.left, - bounds.top);
		canvas.clipPath(this.path);
		canvas.translate(bounds.left, bounds.top);
		rect.offsetTo(0, 0);
		canvas.drawBitmap(image, bounds, destination, null);
		
		// restore drops the clip so drawPiece starts from an unclipped canvas. drawPiece must run
		// after the copy, because it points the canvas at another bitmap and rewinds the shared
		// path.
		canvas.restore();
		
		this.drawPiece(pd, visual);
	}
	
	/**
	 * Appends one edge from (x0,y0) to (x1,y1). sign gives the bulge direction: 0 gives a
	 * straight edge, and the sign chooses the side. pieceSize scales the bulge. A cutType with no
	 * branch draws a straight line.
	 */
	public void appendEdge (Path path, int cutType, float x0, float y0, float x1, float y1, float sign, float jitter, float pieceSize) {
		
		// Every shape is placed relative to the midpoint (cx, cy) of the edge.
		float dx = x1 - x0;
		float dy = y1 - y0;
		
		float cx = x0 + dx/2;
		float cy = y0 + dy/2;
		
		float length = (float)Math.sqrt(dx * dx + dy * dy);
		// The normal has length pieceSize / 10 whatever the edge length, so the bulge depth
		// follows the piece size. For an edge from (0,0) to (100,0) with pieceSize 100, normalX is
		// 0 and normalY is 10. Float division by a zero length gives infinity rather than an
		// exception, and the length check below keeps that value from being used.
		float direction = pieceSize/length;
		
		float normalX = direction*dy/10;
		float normalY = direction*dx/10;
		
		// With y pointing down, a positive spread moves points built as -normalX, +normalY to the
		// right of the direction of travel. For a left-to-right edge that is below the edge, and
		// for a top-to-bottom edge it is to the left.
		float spread = this.curvature * sign;
		
		// Joins the path from wherever it currently ends to the edge start. When the caller moved
		// the start point, as drawPiece does for its one-pixel inset, this draws the short
		// connecting segment.
		path.lineTo(x0, y0);
		
		// Edges of five pixels or less, and edges where the vertex sign or curvature is zero, stay
		// straight.
		if (spread == 0 || length <= 5) {
			// straight edge
		
		} else if (cutType == 1) {
			// circles
			path.lineTo(cx - dx/10, cy - dy/10);
			// jitter scales the neck offset. With jitter 0, the neck points sit on the edge line,
			// a tenth of the edge before and after the midpoint.
			path.lineTo(cx - dx/10 - jitter*spread*normalX, cy - dy/10 + jitter*spread*normalY);
			path.quadTo(cx - dx*.2f -2.5f*spread*normalX, cy - dy*.2f +2.5f*spread*normalY, cx - 2.5f*spread*normalX, cy + 2.5f*spread*normalY);
			path.quadTo(cx + dx*.2f -2.5f*spread*normalX, cy + dy*.2f +2.5f*spread*normalY, cx + dx/10 - jitter*spread*normalX, cy + dy/10 + jitter*spread*normalY);
			path.lineTo(cx + dx/10, cy+ dy/10);
			
		} else if (cutType == 2) {
			// grid 
			path.quadTo(cx - 0.25f*dx + 1.5f*spread*normalX, cy - 0.15f*dy - 1.5f*spread*normalY, cx - dx/9, cy - dy/9);
			path.quadTo(cx - dx*.2f -2.5f*spread*normalX, cy - dy*.2f +2.5f*spread*normalY, cx - 2.5f*spread*normalX, cy + 2.5f*spread*normalY);
			path.quadTo(cx + dx*.2f -2.5f*spread*normalX, cy + dy*.2f +2.5f*spread*normalY, cx + dx/9, cy + dy/9);
			path.quadTo(cx + 0.25f*dx + 1.5f*spread*normalX, cy + 0.15f*dy - 1.5f*spread*normalY, x1, y1);
		
		} else if (cutType == 3) {
			// diamonds
			path.lineTo(cx - dx/4, cy - dy/4);
			// For an edge from (0,0) to (100,0) with pieceSize 100 and spread 1, the points are
			// (25,0), (50,25) and (75,0), and the final line goes to (100,0).
			path.lineTo(cx - 2.5f*spread*normalX, cy + 2.5f*spread*normalY);
			path.lineTo(cx + dx/4, cy + dy/4);
		
		} else if (cutType == 4) {
			// balls
			if (spread > 0) {
				// This apex uses dx and dy directly, not the normal, so its depth is spread × 3/9
				// of the edge length, independent of pieceSize. The triangle's other corner sits a
				// seventh of the edge past the midpoint on one side, or a seventh before it on the
				// other.
				path.lineTo(cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
				path.lineTo(cx + dx/7, cy + dy/7);
			} else {
				path.lineTo(cx - dx/7, cy - dy/7);
				path.lineTo(cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
			}
			
		} else if (cutType == 5) {
			// hourglass explicit
			path.quadTo(cx - 0.25f*dx + 1.5f*spread*normalX, cy - 0.25f*dy - 1.5f*spread*normalY, cx - dx/30, cy - dy/30);
			path.quadTo(cx - 0.4f*dx -1.5f*spread*normalX, cy - 0.4f*dy +1.5f*spread*normalY, cx - 2*spread*normalX, cy + 2*spread*normalY);
			path.quadTo(cx + 0.4f*dx -1.5f*spread*normalX, cy + 0.4f*dy +1.5f*spread*normalY, cx + dx/30, cy + dy/30);
			path.quadTo(cx + 0.25f*dx + 1.5f*spread*normalX, cy + 0.25f*dy - 1.5f*spread*normalY, x1, y1);
			
		} else if (cutType == 6) {
			// symmetric hourglass
			if (spread > 0) {
				path.quadTo(cx - dx*.2f -2.5f*spread*normalX, cy - dy*.2f +2.5f*spread*normalY, cx - 2.5f*spread*normalX, cy + 2.5f*spread*normalY);
				path.quadTo(cx + dx*.2f -2.5f*spread*normalX, cy + dy*.2f +2.5f*spread*normalY, cx, cy);
				path.quadTo(cx - dx*.2f + 2.5f*spread*normalX, cy - dy*.2f -2.5f*spread*normalY, cx + 2.5f*spread*normalX, cy - 2.5f*spread*normalY);
				path.quadTo(cx + dx*.2f + 2.5f*spread*normalX, cy + dy*.2f -2.5f*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - dx*.2f + 2.5f*spread*normalX, cy - dy*.2f -2.5f*spread*normalY, cx + 2.5f*spread*normalX, cy - 2.5f*spread*normalY);
				path.quadTo(cx + dx*.2f + 2.5f*spread*normalX, cy + dy*.2f -2.5f*spread*normalY, cx, cy);
				path.quadTo(cx - dx*.2f - 2.5f*spread*normalX, cy - dy*.2f +2.5f*spread*normalY, cx - 2.5f*spread*normalX, cy + 2.5f*spread*normalY);
				path.quadTo(cx + dx*.2f - 2.5f*spread*normalX, cy + dy*.2f +2.5f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 7) {
			// diamonds flat
			path.lineTo(cx - dx/3, cy - dy/3);
			path.quadTo(cx - 0.2f*dx - 4.5f*spread*normalX, cy - 0.2f*dy + 4.5f*spread*normalY, cx - dx/10, cy - dy/10);
			path.lineTo(cx - dx/10, cy - dy/10);
			path.lineTo(cx + dx/10, cy + dy/10);
			path.quadTo(cx + 0.2f*dx - 4.5f*spread*normalX, cy + 0.2f*dy + 4.5f*spread*normalY, cx + dx/3, cy + dy/3);
			path.lineTo(cx + dx/3, cy + dy/3);
			
		} else if (cutType == 8) {
			// grid diffuser
			if (spread > 0) {
				path.quadTo(cx - 0.2f*dx - 1.75f*spread*normalX, cy - 0.2f*dy + 1.75f*spread*normalY, cx + 1.75f*spread*normalX, cy - 1.75f*spread*normalY);
				path.quadTo(cx + 0.2f*dx - 1.75f*spread*normalX, cy + 0.2f*dy + 1.75f*spread*normalY, cx - 1.75f*spread*normalX, cy + 1.75f*spread*normalY);
				path.quadTo(cx + 0.2f*dx - 1.75f*spread*normalX, cy + 0.2f*dy + 1.75f*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - 0.2f*dx - 1.75f*spread*normalX, cy - 0.2f*dy + 1.75f*spread*normalY, cx - 1.75f*spread*normalX, cy + 1.75f*spread*normalY);
				path.quadTo(cx - 0.2f*dx - 1.75f*spread*normalX, cy - 0.2f*dy + 1.75f*spread*normalY, cx + 1.75f*spread*normalX, cy - 1.75f*spread*normalY);
				path.quadTo(cx + 0.2f*dx - 1.75f*spread*normalX, cy + 0.2f*dy + 1.75f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 9) {
			// midpoints
			if (spread > 0) {
				// The apex lies a third of the edge length off the midpoint: an edge from (0,0) to
				// (100,0) with spread 1 gives (50, 33.3).
				path.lineTo(cx - spread/3*dy, cy + spread/3*dx);
			} else {
				path.lineTo(cx - spread/3*dy, cy + spread/3*dx);
			}
			
		} else if (cutType == 10) {
			// single diamonds
			path.quadTo(cx - 0.2f*dx -3f*spread*normalX, cy - 0.2f*dy + 3f*spread*normalY, cx, cy);
			path.lineTo(cx, cy);
			path.quadTo(cx + 0.2f*dx -3f*spread*normalX, cy + 0.2f*dy + 3f*spread*normalY, x1, y1);
			
		} else if (cutType == 11) {
			// midpoints 2
			if (spread > 0) {
				path.quadTo(cx - 0.5222222f*dx - 3.0f*spread/9*dy, cy - 0.5222222f*dy + 3.0f*spread/9*dx, cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
				path.quadTo(cx + dx/7, cy + dy/7, x1, y1);
			} else {
				path.quadTo(cx - dx/7, cy - dy/7, cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
				path.quadTo(cx + 0.5222222f*dx - 3.0f*spread/9*dy, cy + 0.5222222f*dy + 3.0f*spread/9*dx, x1, y1);
			}
			
		} else if (cutType == 12) {
			// midpoints 3
			if (spread > 0) {
				path.quadTo(cx - 0.18f*dx - spread/3*dy, cy - 0.18f*dy + spread/3*dx, cx - spread/3*dy, cy + spread/3*dx);
				path.quadTo(cx + 0.18f*dx - spread/3*dy, cy + 0.18f*dy + spread/3*dx, x1, y1);
			} else {
				path.quadTo(cx - 0.18f*dx - spread/3*dy, cy - 0.18f*dy + spread/3*dx, cx - spread/3*dy, cy + spread/3*dx);
				path.quadTo(cx + 0.18f*dx - spread/3*dy, cy + 0.18f*dy + spread/3*dx, x1, y1);
			}
			
		} else if (cutType == 13) {
			// double diamonds
			if (spread > 0) {
				path.quadTo(cx - dx*.2f -2.5f*spread*normalX, cy - dy*.2f +2.5f*spread*normalY, cx - 1.0f*spread*normalX, cy + 1.0f*spread*normalY);
				path.quadTo(cx + dx*.2f -2.5f*spread*normalX, cy + dy*.2f +2.5f*spread*normalY, cx, cy);
				path.quadTo(cx - dx*.2f + 2.5f*spread*normalX, cy - dy*.2f -2.5f*spread*normalY, cx + 1.0f*spread*normalX, cy - 1.0f*spread*normalY);
				path.quadTo(cx + dx*.2f + 2.5f*spread*normalX, cy + dy*.2f -2.5f*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - dx*.2f + 2.5f*spread*normalX, cy - dy*.2f -2.5f*spread*normalY, cx + 1.0f*spread*normalX, cy - 1.0f*spread*normalY);
				path.quadTo(cx + dx*.2f + 2.5f*spread*normalX, cy + dy*.2f -2.5f*spread*normalY, cx, cy);
				path.quadTo(cx - dx*.2f -2.5f*spread*normalX, cy - dy*.2f +2.5f*spread*normalY, cx - 1.0f*spread*normalX, cy + 1.0f*spread*normalY);
				path.quadTo(cx + dx*.2f -2.5f*spread*normalX, cy + dy*.2f +2.5f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 14) {
			// hourglass explicit
			path.quadTo(cx - 0.25f*dx + 2.5f*spread*normalX, cy - 0.25f*dy - 2.5f*spread*normalY, cx, cy);
			path.quadTo(cx - 0.2f*dx -2.5f*spread*normalX, cy - 0.2f*dy +2.5f*spread*normalY, cx - 3.5f*spread*normalX, cy + 3.5f*spread*normalY);
			path.quadTo(cx + 0.2f*dx -2.5f*spread*normalX, cy + 0.2f*dy +2.5f*spread*normalY, cx, cy);
			path.quadTo(cx + 0.25f*dx + 2.5f*spread*normalX, cy + 0.25f*dy - 2.5f*spread*normalY, x1, y1);
			
		} else if (cutType == 15) {
			// midpoint triangle
			path.lineTo(cx, cy + spread*dx/3);
			
		} else if (cutType == 16) {
			// midpoint point
			if (spread > 0) {
				// The points shift only along x, by a third of dy, so an edge with dy = 0 stays
				// straight.
				path.lineTo(cx - spread/3*dy, cy);
				path.lineTo(cx + spread/3*dy, cy);
			} else {
				path.lineTo(cx + spread/3*dy, cy);
				path.lineTo(cx - spread/3*dy, cy);
			}

			
		} else if (cutType == 17) {
			// midpoint triangle flat
			path.lineTo(cx - dx/2, cy - dy/2);
			path.lineTo(cx - 0.1f*dx - 1.5f*spread*normalX, cy - 0.1f*dy + 1.5f*spread*normalY);
			path.lineTo(cx + 0.1f*dx - 1.5f*spread*normalX, cy + 0.1f*dy + 1.5f*spread*normalY);
			path.lineTo(cx + dx/2, cy + dy/2);
			
		} else if (cutType == 18) {
			// oval triangle flat
			path.quadTo(cx - 0.2f*dx + 2.5f*spread*normalX, cy - 0.2f*dy - 2.5f*spread*normalY, cx - dx/3 - jitter*spread*normalX, cy - dy/3 + jitter*spread*normalY);
			path.quadTo(cx - 0.2f*dx -3.5f*spread*normalX, cy - 0.2f*dy +3.5f*spread*normalY, cx - 3.5f*spread*normalX, cy + 3.5f*spread*normalY);
			path.quadTo(cx + 0.2f*dx -3.5f*spread*normalX, cy + 0.2f*dy +3.5f*spread*normalY, cx + dx/3 - jitter*spread*normalX, cy + dy/3 + jitter*spread*normalY);
			path.quadTo(cx + 0.2f*dx + 2.5f*spread*normalX, cy + 0.2f*dy - 2.5f*spread*normalY, x1, y1);
		
		} else if (cutType == 19) {
			// triangle flat
			path.lineTo(cx - dx/2, cy - dy/2);
			path.lineTo(cx - 0.2f*dx -2.5f*spread*normalX, cy - 0.2f*dy + 2.5f*spread*normalY);
			path.lineTo(cx, cy);
			path.lineTo(cx + 0.2f*dx -2.5f*spread*normalX, cy + 0.2f*dy + 2.5f*spread*normalY);
			path.lineTo(cx + dx/2, cy + dy/2);
	
		} else if (cutType == 20) {
			// external pockets
			path.lineTo(cx - dx/5, cy - dy/5);
			path.lineTo(cx - 0.28f*dx - 1.5f*spread*normalX, cy - 0.28f*dy + 1.5f*spread*normalY);
			// The middle point moves only along y, by spread × jitter × normalY.
			path.lineTo(cx, cy + spread*jitter*normalY);
			path.lineTo(cx + 0.28f*dx - 1.5f*spread*normalX, cy + 0.28f*dy + 1.5f*spread*normalY);
			path.lineTo(cx + dx/5, cy + dy/5);
			
		} else if (cutType == 21) {
			// curved diamonds
			path.quadTo(cx -0.25f*dx -3.5f*spread*normalX, cy -0.2f*dy +2.5f*spread*normalY, cx -dx/4.0f -jitter*spread*normalX, cy -dy/4.0f +jitter*spread*normalY);
			path.quadTo(cx -0.35f*dx +3.5f*spread*normalX, cy -0.2f*dy -3.5f*spread*normalY, cx -1.0f*spread*normalX, cy +1.0f*spread*normalY);
			path.quadTo(cx +0.35f*dx +3.5f*spread*normalX, cy +0.2f*dy -3.5f*spread*normalY, cx +dx/4.0f -jitter*spread*normalX, cy +dy/4.0f +jitter*spread*normalY);
			path.quadTo(cx +0.25f*dx -3.5f*spread*normalX, cy +0.2f*dy +2.5f*spread*normalY, x1, y1);
		
		} else if (cutType == 22) {
			// flat midpoints
			if (spread > 0) {
				path.quadTo(cx - dy/10, cy - dy/10, cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
				path.quadTo(cx + dx/7, cy + dy/7, x1, y1);
			} else {
				path.quadTo(cx - dx/7, cy - dy/7, cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
				path.quadTo(cx + dy/10, cy + dy/10, x1, y1);
			}
			
		} else if (cutType == 23) {
			// flat curve
			if (spread > 0) {
				path.quadTo(cx - dy/10, cy - dy/10, cx - dy/2, cy - dy/2);
				path.quadTo(cx - dx/9, cy - dy/9, x1, y1);
			} else {
				path.quadTo(cx + dx/10, cy + dy/10, cx + dy/2, cy + dy/2);
				path.quadTo(cx + dy/9, cy + dy/9, x1, y1);
			}
			
		} else if (cutType == 24) {
			// diamond outie
			path.lineTo(cx - dx/4, cy - dy/3);
			path.lineTo(cx - 2.5f*spread*1.5f*normalX, cy + 2.5f*spread*1.5f*normalY);
			path.lineTo(cx + dx/4, cy + dy/3);
			
		} else if (cutType == 25) {
			// tunnels flipped
			if (spread > 0) {
				path.quadTo(cx - 0.5f*dx -4.0f*spread*normalX, cy - 0.5f*dy +4.0f*spread*normalY, cx + 3.0f*spread*normalX, cy - 3.0f*spread*normalY);
				path.quadTo(cx + 0.2f*dx -1.0f*spread*normalX, cy + 0.1f*dy + 1.0f*spread*normalY, cx, cy);
				path.quadTo(cx - 0.2f*dx +1.0f*spread*normalX, cy - 0.1f*dy - 1.0f*spread*normalY, cx -3.0f*spread*normalX, cy +3.0f*spread*normalY);
				path.quadTo(cx + 0.5f*dx +4.0f*spread*normalX, cy + 0.5f*dy -4.0f*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - 0.5f*dx +4.0f*spread*normalX, cy - 0.5f*dy -4.0f*spread*normalY, cx - 3.0f*spread*normalX, cy + 3.0f*spread*normalY);
				path.quadTo(cx + 0.2f*dx +1.0f*spread*normalX, cy + 0.1f*dy - 1.0f*spread*normalY, cx, cy);
				path.quadTo(cx - 0.2f*dx -1.0f*spread*normalX, cy - 0.1f*dy + 1.0f*spread*normalY, cx + 3.0f*spread*normalX, cy -3.0f*spread*normalY);
				path.quadTo(cx + 0.5f*dx -4.0f*spread*normalX, cy + 0.5f*dy +4.0f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 26) {
			// diamond meander
			path.lineTo(cx - dx/4, cy - dy/3);
			path.lineTo(cx - 1.5f*spread*normalX*2.5f, cy + 1.5f*spread*normalY*2.5f);
			path.lineTo(cx - dx/8, cy - dy/6);
			path.lineTo(cx + 1.5f*spread*normalX*2.5f, cy - 1.5f*spread*normalY*2.5f);
			path.lineTo(cx + dx/8, cy + dy/6);
			path.lineTo(cx - 1.5f*spread*normalX*2.5f, cy + 1.5f*spread*normalY*2.5f);
			path.lineTo(cx + dx/4, cy + dy/3);
			
		} else if (cutType == 27) {
			// undulating diamond
			path.lineTo(cx - dx/4, cy - dy/4);
			path.lineTo(cx - 0.2f*dx -2.5f*spread*normalX, cy - 0.2f*dy +2.5f*spread*normalY);
			path.lineTo(cx + 0.2f*dx -2.5f*spread*normalX, cy + 0.2f*dy +2.5f*spread*normalY);
			path.lineTo(cx + dx/4, cy + dy/4);
			
		} else if (cutType == 28) {
			// dimpled diamond
			path.lineTo(cx - dx/2, cy - dy/2);
			path.quadTo(cx - 0.2f*dx -2.5f*spread*normalX, cy - 0.2f*dy +2.5f*spread*normalY, cx + 4.5f*spread*normalX, cy + 4.5f*spread*normalY);
			path.lineTo(cx + 4.5f*spread*normalX, cy + 4.5f*spread*normalY);
			path.quadTo(cx + 0.2f*dx -2.5f*spread*normalX, cy + 0.2f*dy +2.5f*spread*normalY, cx + dx/2, cy + dy/2);
			path.lineTo(cx + dx/2, cy + dy/2);
			
		} else if (cutType == 29) {
			// tunnels large
			if (spread > 0) {
				path.quadTo(cx - 0.4f*dx +5.0f*spread*normalX, cy - 0.5f*dy -5.0f*spread*normalY, cx + 3.0f*spread*normalX, cy - 3.0f*spread*normalY);
				path.quadTo(cx + 0.3f*dx -1.0f*spread*normalX, cy + 0.3f*dy + 1.0f*spread*normalY, cx, cy);
				path.quadTo(cx - 0.3f*dx +1.0f*spread*normalX, cy - 0.3f*dy - 1.0f*spread*normalY, cx -3.0f*spread*normalX, cy +3.0f*spread*normalY);
				path.quadTo(cx + 0.4f*dx -5.0f*spread*normalX, cy + 0.5f*dy +5.0f*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - 0.4f*dx -5.0f*spread*normalX, cy - 0.5f*dy +5.0f*spread*normalY, cx - 3.0f*spread*normalX, cy + 3.0f*spread*normalY);
				path.quadTo(cx + 0.3f*dx +1.0f*spread*normalX, cy + 0.3f*dy - 1.0f*spread*normalY, cx, cy);
				path.quadTo(cx - 0.3f*dx -1.0f*spread*normalX, cy - 0.3f*dy + 1.0f*spread*normalY, cx + 3.0f*spread*normalX, cy -3.0f*spread*normalY);
				path.quadTo(cx + 0.4f*dx +5.0f*spread*normalX, cy + 0.5f*dy -5.0f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 30) {
			// diamond meander
			path.lineTo(cx - 7.0f*dx/24.0f, cy - 7.0f*dy/24.0f);
			path.lineTo(cx - 0.35f*dx - 1.5f*spread*normalX, cy - 0.35f*dy + 1.5f*spread*normalY);
			path.lineTo(cx - 0.07f*dx - 1.5f*spread*normalX, cy - 0.07f*dy + 1.5f*spread*normalY);
			path.lineTo(cx - dx/8, cy - dy/8);
			path.lineTo(cx + dx/8, cy + dy/8);
			path.lineTo(cx + 0.07f*dx - 1.5f*spread*normalX, cy + 0.07f*dy + 1.5f*spread*normalY);
			path.lineTo(cx + 0.35f*dx - 1.5f*spread*normalX, cy + 0.35f*dy + 1.5f*spread*normalY);
			path.lineTo(cx + 7.0f*dx/24.0f, cy + 7.0f*dy/24.0f);
			
		} else if (cutType == 31) {
			// diamond meander
			path.lineTo(cx - dx/4, cy - dy/4);
			path.quadTo(cx - 0.3f*dx - 3.0f*spread*normalX, cy - 0.3f*dy + 3.0f*spread*normalY, cx + 3.0f*spread*normalX, cy + 3.0f*spread*normalY);
			path.lineTo(cx + 3.0f*spread*normalX, cy + 3.0f*spread*normalY);
			path.quadTo(cx + 0.3f*dx - 3.0f*spread*normalX, cy + 0.3f*dy + 3.0f*spread*normalY, cx + dx/4, cy + dy/4);
			path.lineTo(cx + dx/4, cy + dy/4);
			
		} else if (cutType == 32) {
			// hexagon
			if (spread > 0) {
				path.quadTo(cx - 0.1f*dx - 2.5f*spread*normalX, cy - 0.1f*dy + 2.5f*spread*normalY, cx + dy/2, cy + dy/4);
				path.lineTo(cx + dy/2, cy + dy/4);
				path.quadTo(cx + 0.1f*dx - 2.5f*spread*normalX, cy + 0.1f*dy + 2.5f*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - 0.1f*dx - 2.5f*spread*normalX, cy - 0.1f*dy + 2.5f*spread*normalY, cx - dy/2, cy - dy/4);
				path.lineTo(cx - dy/2, cy - dy/4);
				path.quadTo(cx + 0.1f*dx - 2.5f*spread*normalX, cy + 0.1f*dy + 2.5f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 33) {
			// diamond meander
			path.lineTo(cx - dx/2, cy - dy/2);
			path.lineTo(cx - 0.2f*dx -3.0f*spread*normalX, cy - 0.2f*dy +3.0f*spread*normalY);
			path.lineTo(cx + 0.2f*dx -3.0f*spread*normalX, cy + 0.2f*dy +3.0f*spread*normalY);
			path.lineTo(cx + dx/2, cy + dy/2);
			
		} else if (cutType == 34) {
			// rose
			if (spread > 0) {
				path.quadTo(cx - 0.3f*dx -3.5f*spread*normalX, cy - 0.3f*dy +3.5f*spread*normalY, cx - 3.5f*spread*normalX, cy + 3.5f*spread*normalY);
				path.quadTo(cx + 0.3f*dx -3.5f*spread*normalX, cy + 0.3f*dy +3.5f*spread*normalY, cx - jitter*spread*normalX, cy + jitter*spread*normalY);
			} else {
				path.lineTo(cx - jitter*spread*normalX, cy + jitter*spread*normalY);
				path.quadTo(cx - 0.3f*dx -3.5f*spread*normalX, cy - 0.3f*dy +3.5f*spread*normalY, cx - 3.5f*spread*normalX, cy + 3.5f*spread*normalY);
				path.quadTo(cx + 0.3f*dx -3.5f*spread*normalX, cy + 0.3f*dy +3.5f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 35) {
			// spiral
			if (spread > 0) {
				path.quadTo(cx + dy/8, cy + dy/8, cx -3.5f*spread*normalX, cy +3.5f*spread*normalY);
				path.quadTo(cx + 0.2f*dx -3.5f*spread*normalX, cy + 0.2f*dy +3.5f*spread*normalY, cx + 3.5f*spread*normalX, cy -3.5f*spread*normalY);
				path.quadTo(cx + dx/6, cy + dy/6, x1, y1);
			} else if (spread < 0) {
				path.quadTo(cx - dx/6, cy - dy/6, cx + 3.5f*spread*normalX, cy -3.5f*spread*normalY);
				path.quadTo(cx - 0.2f*dx -3.5f*spread*normalX, cy - 0.2f*dy +3.5f*spread*normalY, cx -3.5f*spread*normalX, cy +3.5f*spread*normalY);
				path.quadTo(cx - dy/8, cy - dy/8, x1, y1);
			}
			
		} else if (cutType == 36) {
			// hollow midpoints
			if (spread > 0) {
				path.lineTo(cx - 0.1222222f*dx - spread/3*dy, cy - 0.1222222f*dy + spread/3*dx);
				path.lineTo(cx, cy);
			} else {
				path.lineTo(cx, cy);
				path.lineTo(cx + 0.1222222f*dx - spread/3*dy, cy + 0.1222222f*dy + spread/3*dx);
			}
			
		} else if (cutType == 37) {
			// mouths
			if (spread > 0) {
				path.quadTo(cx - 0.3f*dx -2.5f*spread*normalX, cy - 0.3f*dy +2.5f*spread*normalY, cx -3*spread*normalX, cy + 3*spread*normalY);
				// The path returns to the start vertex and then runs again to x1, y1, so the edge
				// contains a loop.
				path.quadTo(cx + 0.3f*dx +2.5f*spread*normalX, cy + 0.3f*dy -2.5f*spread*normalY, x0, y0);
				path.lineTo(x0, y0);
				path.quadTo(cx + 0.1f*dx +4*spread*normalX, cy + 0.1f*dy -4*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - 0.1f*dx +4*spread*normalX, cy - 0.1f*dy -4*spread*normalY, x1, y1);
				path.lineTo(x1, y1);
				path.quadTo(cx - 0.3f*dx +2.5f*spread*normalX, cy - 0.3f*dy -2.5f*spread*normalY, cx -3*spread*normalX, cy + 3*spread*normalY);
				path.quadTo(cx + 0.3f*dx -2.5f*spread*normalX, cy + 0.3f*dy +2.5f*spread*normalY, x1, y1);
			}
			
		} else if (cutType == 38) {
			// concentrated hourglass
			if (spread > 0) {
				path.lineTo(cx + dx/7, cy + dy/7);
				path.lineTo(cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
			} else {
				path.lineTo(cx - 3.0f*spread/9*dy, cy + 3.0f*spread/9*dx);
				path.lineTo(cx - dx/7, cy - dy/7);
			}
			
		} else if (cutType == 39) {
			// oval triangle flat
			path.quadTo(cx - 0.2f*dx + 2.5f*spread*normalX, cy - 0.2f*dy - 2.5f*spread*normalY, cx - dx/3 - jitter*spread*normalX, cy - dy/3 + jitter*spread*normalY);
			path.quadTo(cx - 0.2f*dx -3.5f*spread*normalX, cy - 0.2f*dy +3.5f*spread*normalY, cx + 3.5f*spread*normalX, cy - 3.5f*spread*normalY);
			path.quadTo(cx + 0.2f*dx -3.5f*spread*normalX, cy + 0.2f*dy +3.5f*spread*normalY, cx + dx/3 - jitter*spread*normalX, cy + dy/3 + jitter*spread*normalY);
			path.quadTo(cx + 0.2f*dx + 2.5f*spread*normalX, cy + 0.2f*dy - 2.5f*spread*normalY, x1, y1);
			
		} else if (cutType == 40) {
			// vertical amplifier
			if (spread > 0) {
				path.quadTo(cx - 0.4f*dx + 5.0f*spread*normalX, cy - 0.5f*dy - 5.0f*spread*normalY, cx + 2.5f*spread*normalX, cy - 2.5f*spread*normalY);
				path.lineTo(cx - 2.5f*spread*normalX, cy + 2.5f*spread*normalY);
				path.quadTo(cx + 0.4f*dx - 5.0f*spread*normalX, cy + 0.5f*dy + 5.0f*spread*normalY, x1, y1);
			} else {
				path.quadTo(cx - 0.4f*dx - 5.0f*spread*normalX, cy - 0.5f*dy + 5.0f*spread*normalY, cx - 2.5f*spread*normalX, cy + 2.5f*spread*normalY);
				path.lineTo(cx + 2.5f*spread*normalX, cy - 2.5f*spread*normalY);
				path.quadTo(cx + 0.4f*dx + 5.0f*spread*normalX, cy + 0.5f*dy - 5.0f*spread*normalY, x1, y1);
			}
		}
		
		// Every edge ends on its end vertex. Shapes that stop at or short of the midpoint, and the
		// straight case, still join the next edge and the closing segment.
		path.lineTo(x1, y1);
	}
	
	/**
	 * Builds piece.bitmap from altBitmap turned by piece.rotation, then strokes the flagged edges
	 * in the style chosen by visual. Visual 1 draws a thin dark outline, 2 draws light and shadow
	 * bands, and any other value draws no outline. It reads bitmap, altBitmap and bounds, which
	 * renderPiece sets.
	 */
	public void drawPiece (Sprite piece, int visual) {
		if (piece == null)
			return;
		
		int topShade, rightShade, bottomShade, leftShade;
		
		this.canvas.setBitmap(piece.bitmap);
		// Clears the previous contents so that a redraw after a rotation change leaves no trace of
		// the old orientation.
		piece.bitmap.eraseColor(Color.TRANSPARENT);
		
		// Each shade is black or white at alpha 0x60. Each rotation swaps the shades so that, once
		// the canvas is turned, the edges facing the screen's top and left are light and those
		// facing right and bottom are dark. At 180 degrees, for example, the piece's bottom edge
		// appears on top and gets the light shade.
		if (piece.rotation == 90) {
			topShade = 0x60000000;
			rightShade = 0x60000000;
			bottomShade = 0x60ffffff;
			leftShade = 0x60ffffff;
		} else if (piece.rotation == 180) {
			topShade = 0X60000000;
			rightShade = 0X60ffffff;
			bottomShade = 0X60ffffff;
			leftShade = 0X60000000;
		} else if (piece.rotation == 270) {
			topShade = 0X60ffffff;
			rightShade = 0X60ffffff;
			bottomShade = 0X60000000;
			leftShade = 0X60000000;
		} else {
			topShade = 0X60ffffff;
			rightShade = 0X60000000;
			bottomShade = 0X60000000;
			leftShade = 0X60ffffff;
		}
		
		// Draw Box Content
	    canvas.save();
		
		Matrix matrix = new Matrix();
		// Rotating about the origin moves the image into negative coordinates, and the translation
		// brings it back. At 90 degrees, (x, y) becomes (-y, x), so adding the height places it
		// between 0 and height horizontally.
		matrix.postRotate(piece.rotation);
		
		if (piece.rotation == 90) {
			matrix.postTranslate(piece.bounds.height(), 0);
		} else if (piece.rotation == 180) {
			matrix.postTranslate(piece.bounds.width(), piece.bounds.height());
		} else if (piece.rotation == 270) {
			matrix.postTranslate(0, piece.bounds.width());
		}
		
		canvas.drawBitmap(piece.altBitmap, matrix, null);
		
		// The canvas gets the same turn and shift, plus -left, -top, so strokes built from
		// image-coordinate vertices land on the rotated image. At 90 degrees, a point (x, y)
		// relative to the bounds ends up at (height - y, x) under both mappings.
		canvas.rotate(piece.rotation);
		if (piece.rotation == 90) {
			canvas.translate(0, - piece.bounds.height());
		} else if (piece.rotation == 180) {
			canvas.translate(- piece.bounds.width(), - piece.bounds.height());
		} else if (piece.rotation == 270) {
			canvas.translate(- piece.bounds.width(), 0);
		}
		canvas.translate(- piece.bounds.left, - piece.bounds.top);
		
	    // Draw Mark Mask
	    
		path.rewind();
		
	    if (visual == 1) {
	    	// Thin dark outline
			paint.setStrokeWidth(1);
			// At alpha 0x60 this black is about 38% opaque.
			paint.setColor(0x60000000);
			
			// Each outline flag enables its own edge. The signs match renderPiece, so the stroke
			// follows the cut.
			if (piece.outlineTop) {
				this.path.rewind();
				path.moveTo(piece.offsetA.offsetX, piece.offsetA.offsetY);
				this.appendEdge(this.path, shapeType, piece.offsetA.offsetX, piece.offsetA.offsetY, piece.offsetB.offsetX, piece.offsetB.offsetY, -piece.offsetA.horizontalSign, piece.offsetA.jitterX, piece.type);
				
				canvas.drawPath(this.path, this.paint);
			}
			if (piece.outlineRight) {
				this.path.rewind();
				path.moveTo(piece.offsetB.offsetX, piece.offsetB.offsetY);
				this.appendEdge(this.path, shapeType, piece.offsetB.offsetX, piece.offsetB.offsetY, piece.offsetC.offsetX, piece.offsetC.offsetY, -piece.offsetB.verticalSign, piece.offsetB.jitterY, piece.state);
				
				canvas.drawPath(this.path, this.paint);
			}
			if (piece.outlineBottom) {
				this.path.rewind();
				path.moveTo(piece.offsetC.offsetX, piece.offsetC.offsetY);
				this.appendEdge(this.path, shapeType, piece.offsetC.offsetX, piece.offsetC.offsetY, piece.offsetD.offsetX, piece.offsetD.offsetY, piece.offsetD.horizontalSign, piece.offsetD.jitterX, piece.type);
				
				canvas.drawPath(this.path, this.paint);
			}
			if (piece.outlineLeft) {
				this.path.rewind();
				path.moveTo(piece.offsetD.offsetX, piece.offsetD.offsetY);
				this.appendEdge(this.path, shapeType, piece.offsetD.offsetX, piece.offsetD.offsetY, piece.offsetA.offsetX, piece.offsetA.offsetY, piece.offsetA.verticalSign, piece.offsetA.jitterY, piece.state);
				
				canvas.drawPath(this.path, this.paint);
			}
			
		} else if (visual == 2) {
			// Light and shadow edges, depending on rotation
			paint.setStrokeWidth(2);
			
			if (piece.outlineTop) {
				paint.setColor(topShade);
				this.path.rewind();
				path.moveTo(piece.offsetA.offsetX, piece.offsetA.offsetY);
				// Each edge is moved one pixel toward the inside (top edge down, right edge left,
				// bottom edge up, left edge right) before stroking. moveTo keeps the real vertex,
				// so appendEdge's first lineTo adds a one-pixel joint.
				this.appendEdge(this.path, shapeType, piece.offsetA.offsetX, piece.offsetA.offsetY+1, piece.offsetB.offsetX, piece.offsetB.offsetY+1, -piece.offsetA.horizontalSign, piece.offsetA.jitterX, piece.type);
				
				canvas.drawPath(this.path, this.paint);
			}
			if (piece.outlineRight) {
				paint.setColor(rightShade);
				this.path.rewind();
				path.moveTo(piece.offsetB.offsetX, piece.offsetB.offsetY);
				this.appendEdge(this.path, shapeType, piece.offsetB.offsetX-1, piece.offsetB.offsetY, piece.offsetC.offsetX-1, piece.offsetC.offsetY, -piece.offsetB.verticalSign, piece.offsetB.jitterY, piece.state);
				
				canvas.drawPath(this.path, this.paint);
			}
			if (piece.outlineBottom) {
				paint.setColor(bottomShade);
				this.path.rewind();
				path.moveTo(piece.offsetC.offsetX, piece.offsetC.offsetY);
				this.appendEdge(this.path, shapeType, piece.offsetC.offsetX, piece.offsetC.offsetY-1, piece.offsetD.offsetX, piece.offsetD.offsetY-1, piece.offsetD.horizontalSign, piece.offsetD.jitterX, piece.type);
				
				canvas.drawPath(this.path, this.paint);
			}
			if (piece.outlineLeft) {
				paint.setColor(leftShade);
				this.path.rewind();
				path.moveTo(piece.offsetD.offsetX, piece.offsetD.offsetY);
				this.appendEdge(this.path, shapeType, piece.offsetD.offsetX+1, piece.offsetD.offsetY, piece.offsetA.offsetX+1, piece.offsetA.offsetY, piece.offsetA.verticalSign, piece.offsetA.jitterY, piece.state);
				
				canvas.drawPath(this.path, this.paint);
			}
		}
		
		// restore undoes the rotation and translations so the next call starts from an
		// untransformed canvas.
		canvas.restore();
		
	}
	
	/**
	 * Fills grid row by row with new Offset objects, including the border row and column, so grid
	 * needs at least (rows + 1) × (columns + 1) cells. Through initVertex it also sets curvature,
	 * so it must run before any edge of the new grid is drawn.
	 */
	public void fillGrid (Offset[][] grid, int rows, int columns, int pieceWidth, int pieceHeight, int shape) {
		Offset offset = null;
		// setup vertex sets
		for (int i=0; i<=rows; i++) {
			for (int j=0; j<=columns; j++) {
				offset = new Offset();
				grid[i][j] = offset;
				
				this.initVertex(offset, i, j, rows, columns, pieceWidth, pieceHeight, shape);
			}
		}
	}
	
	/**
	 * Builds the same grid and the same piece-to-vertex wiring as cutPieces, but with no image. It
	 * sets no bitmap, altBitmap or bounds, all of which drawPiece reads. matrix may be null, and
	 * the list is returned either way.
	 */
	public ArrayList createPieceGrid (int imageWidth, int imageHeight, int rows, int columns, Sprite[][] matrix, int cutType, int distortion) {
		this.shapeType = cutType;
		
		// For example, imageWidth 800 with 6 columns gives pieceWidth 133, and the last 2 pixels
		// lie outside every piece.
		int pieceWidth = (int)Math.floor(imageWidth/columns);
		int pieceHeight = (int)Math.floor(imageHeight/rows);
		
		Sprite piece = null;
		ArrayList list = new ArrayList();
		
		this.grid = new Offset[rows+1][columns+1];
		
		this.fillGrid(this.grid, rows, columns, pieceWidth, pieceHeight, distortion);
		
		// create the pieces
		for (int row=0; row<rows; row++) {
			for (int column=0; column<columns; column++) {
				piece = new Sprite(row, column);
				if (matrix != null)
					matrix[row][column] = piece;
				list.add(piece);
				
				// Set Vertices
				int pieceRow = piece.row;
				int pieceColumn = piece.column;
				
				piece.offsetA = this.grid[pieceRow][pieceColumn];
				piece.offsetB = this.grid[pieceRow][pieceColumn+1];
				piece.offsetC = this.grid[pieceRow+1][pieceColumn+1];
				piece.offsetD = this.grid[pieceRow+1][pieceColumn];
			
				piece.type = pieceWidth;
				piece.state = pieceHeight;

				piece.outlineTop = true;
				piece.outlineRight = true;
				piece.outlineBottom = true;
				piece.outlineLeft = true;
			}
		}
		
		return list;
	}
	
	/**
	 * Redraws a piece and each of its child sprites with the same visual. piece itself must not be
	 * null, because its child count is read after drawPiece, while drawPiece skips null children.
	 */
	public void drawPieceWithNeighbors (Sprite piece, int visual) {
		
		this.drawPiece(piece, visual);
		
		Sprite neighbor;
		int size = piece.childCount();
		for (int i=0; i<size; i++) {
			neighbor = piece.getChild(i);
			this.drawPiece(neighbor, visual);
		}
	}
	
	/**
	 * Redraws every sprite in list order with one visual. drawPiece skips null entries, and the
	 * shared canvas, path and paint are reused for each sprite.
	 */
	public void drawAll (ArrayList<Sprite> list, int visual) {
		int size = list.size();
		
	    Sprite piece = null;
	    for (int i=0; i<size; i++) {
	      piece = list.get(i);
	      
	      this.drawPiece(piece, visual);
	    }
	}
}
