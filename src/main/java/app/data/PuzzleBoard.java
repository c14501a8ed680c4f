/*
 * Models a jigsaw-style puzzle as a rows-by-cols grid of sprites, indexed by the slot each sprite
 * currently occupies, plus a list of top-level pieces; a piece may carry attached child sprites
 * that move as one group. initGrid must run before the grid is filled, and loadState then
 * rearranges sprites by exchanging slots through swapPieces and re-attaches children. Hit tests
 * walk the piece list from its end and report the owning top-level piece. connectPiece merges
 * nearby neighbouring groups, while isSolved and updateEdges compare each sprite's home row and
 * column with its current slot. release recycles bitmaps and drops the grid and list.
 */
package app.data;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleBoard {

    /**
     * Bounds for every grid loop; only initGrid sets them.
     */
    public int rows, cols;
    /**
     * Indexed [currentRow][currentColumn]; swapPieces keeps this in step with each sprite's
     * current fields, while a sprite's row and column hold its home slot.
     */
    public Sprite[][] grid;
    /**
     * Holds only top-level sprites: loadState and connectPiece remove a sprite from here once it
     * is attached as a child. Order matters because findPieceAt tests from the last element back.
     */
    public ArrayList<Sprite> pieces;

    /**
     * Checks the bounds first, then reads the bitmap pixel at the local offset divided by
     * scale_hack; e.g. left 100, x 160, scale 2 gives rx 30. Any exception, such as an offset
     * outside the bitmap, counts as a miss, and a pixel value of 0 is also a miss.
     */
    private boolean isHit(Sprite s, float x, float y, float scale_hack) {
        if (!s.boundsF.contains(x, y)) return false;
        boolean realHit = false;
        try {
            int color = 0;
            float rx = x - s.boundsF.left;
            float ry = y - s.boundsF.top;
            if (scale_hack != 1.0f) {
                rx /= scale_hack;
                ry /= scale_hack;
            }
            color = s.bitmap.getPixel((int) rx, (int) ry);
            if (color != 0) realHit = true;
        } catch (Exception e) {
            realHit = false;
        }
        return realHit;
    }

    /**
     * Uses Manhattan distance 1 between home rows and columns, trying head against head, each head
     * against the other's children, then child against child; (2,3) and (2,4) are adjacent, (2,3)
     * and (3,4) are not.
     */
    private boolean areAdjacent(Sprite group1, Sprite group2) {

        //check original grid positions
        if (Math.abs(group1.row - group2.row) + Math.abs(group1.column - group2.column) == 1) return true;

        //test against each other's attached pieces
        int n2 = group2.childCount();
        for (int i = 0; i < n2; i++) {
            Sprite child = group2.getChild(i);
            if (Math.abs(group1.row - child.row) + Math.abs(group1.column - child.column) == 1) return true;
        }
        int n1 = group1.childCount();
        for (int i = 0; i < n1; i++) {
            Sprite child = group1.getChild(i);
            if (Math.abs(group2.row - child.row) + Math.abs(group2.column - child.column) == 1) return true;
        }

        for (int i1 = 0; i1 < n1; i1++) {
            for (int i2 = 0; i2 < n2; i2++) {
                Sprite child1 = group1.getChild(i1);
                Sprite child2 = group2.getChild(i2);
                if (Math.abs(child2.row - child1.row) + Math.abs(child2.column - child1.column) == 1) return true;
            }
        }

        return false;
    }

    /**
     * Inserts before the first piece with fewer children, so a list already in descending child
     * count stays sorted and ties go after existing equals; counts [3,1,0] plus a new 1 give
     * [3,1,1,0].
     */
    public void addPiece(Sprite sprite) {
        int n_new = sprite.childCount();
        int n = pieces.size();

        boolean inserted = false;
        for (int i = 0; i < n; i++) {
            if (n_new > pieces.get(i).childCount()) {
                pieces.add(i, sprite);
                inserted = true;
                break;
            }
        }
        if (!inserted) pieces.add(sprite);
    }

    public Sprite pieceAt(float x, float y) {
        return findPieceAt(x, y, 1.0f, false, -1);
    }

    /**
     * depth -1 matches any depth. A hit on a child returns its top-level parent, so the caller
     * receives the whole group.
     */
    public Sprite findPieceAt(float x, float y, float scale_hack, boolean vis_only, int depth) {
        Sprite s;
        for (int i = pieces.size() - 1; i >= 0; i--) {
            s = pieces.get(i);
            if (vis_only && !s.visible) continue;
            if ((depth != -1) && (s.depth != depth)) continue;
            if (isHit(s, x, y, scale_hack)) return s;

            for (int j = s.childCount() - 1; j >= 0; j--) {
                Sprite child = s.getChild(j);
                if (isHit(child, x, y, scale_hack)) return s;
            }
        }
        return null;
    }

    public Sprite movablePieceAt(float x, float y) {
        return findPieceAt(x, y, 1.0f, true, -1);
    }

    /**
     * Every grid cell must hold a sprite, since each one is dereferenced. Afterwards grid and
     * pieces are null, so initGrid and a new pieces list are needed before reuse.
     */
    public void release() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Sprite s;
                s = grid[r][c];
                grid[r][c] = null;
                if (s.bitmap != null) {
                    s.bitmap.recycle();
                    s.bitmap = null;
                }
                if (s.altBitmap != null) {
                    s.altBitmap.recycle();
                    s.altBitmap = null;
                }
            }
        }
        grid = null;
        if (pieces != null) {
            pieces.clear();
            pieces = null;
        }
        System.gc();
    }

    /**
     * Leaves every slot null and does not touch pieces.
     */
    public void initGrid(int rows, int cols) {
        this.cols = cols;
        this.rows = rows;
        this.grid = new Sprite[rows][cols];
    }

    /**
     * For JSON row i, cell j, r and c name the slot whose sprite (as it stood before loading) must
     * end up in slot (i,j); e.g. entry r=1,c=2 at (0,0) swaps old[1][2] with whatever grid[0][0]
     * holds now. Missing r, c or v ends the load with earlier rows already applied.
     */
    public void loadState(JSONArray jrows, boolean swap) {
        //copy the grid first, since swapping changes it
        Sprite[][] old = new Sprite[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                old[i][j] = this.grid[i][j];

        int nr = jrows.length();
        for (int i = 0; i < nr; i++) {
            try {
                JSONArray jcells = jrows.getJSONArray(i);
                int nc = jcells.length();
                for (int j = 0; j < nc; j++) {
                    JSONObject jcell = jcells.getJSONObject(j);
                    int r = jcell.getInt("r");
                    int c = jcell.getInt("c");
                    boolean v = (jcell.getInt("v") > 0);
                    // Read from the live grid, which earlier swaps in this loop may already have
                    // changed.
                    Sprite original = this.grid[i][j];
                    Sprite cell = old[r][c];
                    cell.visible = v;
                    // optInt yields 0 when "ro" is absent.
                    int ro = jcell.optInt("ro");
                    if (ro != cell.rotation) cell.rotateTo(ro);
                    this.swapPieces(original, cell, swap);
                    // A missing "d" leaves the depth unchanged.
                    try {
                        cell.depth = jcell.getInt("d");
                    } catch (JSONException je) {
                    }
                    // A missing or negative parent leaves the sprite as a top-level piece.
                    try {
                        int pr = jcell.getInt("pr");
                        int pc = jcell.getInt("pc");
                        if ((pr >= 0) && (pc >= 0)) {
                            old[pr][pc].attachChild(cell);
                            this.pieces.remove(cell);
                        }
                    } catch (JSONException je) {
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
                return;
            }
        }
    }

    /**
     * Hidden sprites are ignored, so only visible ones must sit in their home slot.
     */
    public boolean isSolved() {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                Sprite s = this.grid[i][j];
                if (s.visible && ((s.row != i) || (s.column != j)))
                    return false;
            }
        return true;
    }

    /**
     * Judged by home row and column, not the current slot.
     */
    public boolean isBorder(Sprite s) {
        return (s.row == 0 || s.row == rows - 1 || s.column == 0 || s.column == cols - 1);
    }

    public void translatePieces(float dx, float dy) {

        int n = pieces.size();
        Sprite s;
        for (int i = 0; i < n; i++) {
            s = pieces.get(i);
            // Pieces on depth 1 stay put while the rest are shifted.
            if (s.depth != 1) s.moveBy(dx, dy);
        }

    }

    /**
     * Index 0 is the last element findPieceAt tests.
     */
    public void bringToFront(Sprite s) {
        pieces.remove(s);
        pieces.add(0, s);
    }

    public void sendToBack(Sprite s) {
        pieces.remove(s);
        pieces.add(s);
    }

    /**
     * The ratio comes from the first piece's current scale, and positions are scaled about the
     * origin; old scale 0.5, new 1.0 gives prop 2, so (40,30) becomes (80,60). Pieces already at
     * new_scale are left where they are.
     */
    public void rescalePieces(float new_scale) {
        int n = pieces.size();
        float prop = 0.0f;
        if (n > 0) prop = new_scale / pieces.get(0).scale;

        Sprite s;
        for (int i = 0; i < n; i++) {
            s = pieces.get(i);
            if (s.scale != new_scale) {
                float x = s.x * prop;
                float y = s.y * prop;
                s.setScale(new_scale);
                s.setPosition(x, y);
            }
        }
    }

    /**
     * Collections.sort is stable, so pieces with equal child counts keep their relative order.
     */
    public void sortPieces() {
        //sort from largest to smallest
        Collections.sort(pieces, new Comparator<Sprite>() {

            @Override
            public int compare(Sprite arg0, Sprite arg1) {
                int c0 = arg0.childCount();
                int c1 = arg1.childCount();
                if (c0 < c1) return 1;
                if (c0 > c1) return -1;
                return 0;
            }
        });

    }

    /**
     * When full is set the bounds rectangles are exchanged too; a sprite swapped with itself
     * changes nothing.
     */
    public void swapPieces(Sprite piece1, Sprite piece2, boolean full) {
        if (piece1 == piece2) return;

        if (full) {
            // Bounds are copied into a new RectF before being overwritten, so the original value
            // of piece1's bounds is still available for piece2.
            RectF tmp = new RectF(piece1.boundsF);
            piece1.setBoundsRect(piece2.boundsF);
            piece2.setBoundsRect(tmp);
        }

        //swap positions
        float px = piece1.x;
        float py = piece1.y;
        piece1.setPosition(piece2.x, piece2.y);
        piece2.setPosition(px, py);

        int r = piece1.currentRow;
        int c = piece1.currentColumn;
        piece1.currentRow = piece2.currentRow;
        piece1.currentColumn = piece2.currentColumn;
        piece2.currentRow = r;
        piece2.currentColumn = c;

        // This runs after the current coordinates are exchanged, so each sprite lands in the slot
        // it now claims, and piece2 takes piece1's former slot r,c.
        grid[piece1.currentRow][piece1.currentColumn] = piece1;
        grid[r][c] = piece2;
    }

    /**
     * Scans from the end and takes the first visible depth-0 sprite of the same type whose
     * pivot-adjusted position lies within tolerence on both axes and is adjacent; with tolerence
     * 20, dx 15 and dy 25 is rejected. The match is attached to piece, and piece is moved to the
     * end of the list.
     */
    public Sprite connectPiece(Sprite piece, int tolerence) {

        //only a visible piece on layer 0 can connect
        if (!piece.visible) return null;
        if (piece.depth != 0) return null;

        // find a close, adjacent piece of the same type and attach it to the dropped piece
        Sprite sprite = null;
        int i = pieces.size() - 1;
        for (; i >= 0; i--) {
            sprite = pieces.get(i);

            if (sprite.visible && (sprite.depth == 0) && (piece != sprite)) {
                if (piece.type == sprite.type) {

                    float dx = Math.abs((piece.x - piece.pivotX) - (sprite.x - sprite.pivotX));
                    float dy = Math.abs((piece.y - piece.pivotY) - (sprite.y - sprite.pivotY));

                    if ((dx <= tolerence) && (dy <= tolerence)) {
                        if (areAdjacent(piece, sprite)) break;
                    }
                }
            }
            // Reset so a loop that finishes without a break leaves sprite null.
            sprite = null;
        }
        if (sprite == null) return null;

        piece.attachChild(sprite);
        // Removing by index must happen before removing piece, since that removal can shift the
        // indices.
        pieces.remove(i);
        pieces.remove(piece);
        pieces.add(piece);

        return piece;
    }

    // flags each side of a visible piece whose grid neighbour is not its true neighbour
    public void updateEdges() {

        // Each neighbouring pair is visited from both sides and gets the same flags both times.
        // Sides on the board edge, or facing a null or hidden neighbour from the hidden side, keep
        // their previous flags.
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                Sprite s = grid[i][j];
                if ((s == null) || !s.visible) continue;

                Sprite rightN = null;
                Sprite leftN = null;
                Sprite upN = null;
                Sprite downN = null;

                if (j < cols - 1)
                    rightN = grid[i][j + 1];

                if (j > 0)
                    leftN = grid[i][j - 1];

                if (i < rows - 1)
                    downN = grid[i + 1][j];

                if (i > 0)
                    upN = grid[i - 1][j];

                if (leftN != null) {
                    if (leftN.row == s.row && leftN.column == s.column - 1) {
                        leftN.outlineRight = false;
                        s.outlineLeft = false;
                    } else {
                        leftN.outlineRight = true;
                        s.outlineLeft = true;
                    }
                }

                if (rightN != null) {
                    if (rightN.row == s.row && rightN.column == s.column + 1) {
                        rightN.outlineLeft = false;
                        s.outlineRight = false;
                    } else {
                        rightN.outlineLeft = true;
                        s.outlineRight = true;
                    }
                }


                if (upN != null) {
                    if (upN.column == s.column && upN.row == s.row - 1) {
                        upN.outlineBottom = false;
                        s.outlineTop = false;
                    } else {
                        upN.outlineBottom = true;
                        s.outlineTop = true;
                    }
                }

                if (downN != null) {
                    if (downN.column == s.column && downN.row == s.row + 1) {
                        downN.outlineTop = false;
                        s.outlineBottom = false;
                    } else {
                        downN.outlineTop = true;
                        s.outlineBottom = true;
                    }
                }

            }

    }

}
