package app.data;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A puzzle piece; a group is a parent sprite whose children list holds the other pieces, and
 * children never hold children of their own.
 */
public class Sprite {

    public Sprite parent;
    public ArrayList<Sprite> children = null;
    public int row;                     // piece i-th row (original)
    public int column;                  // piece j-th column (original)
    public int currentRow;              // piece i-th row (current)
    public int currentColumn;           // piece j-th column (current)
    public int type;                    // piece type
    public int width;                   // piece width (real width, altered by rotation)
    public int height;                  // piece height (real height, altered by rotation)
    public int rotation = 0;            // piece rotation angle
    public int depth;                   // piece depth
    public int state;                   // piece state
    public float x;                     // piece center position
    public float y;                     //
    public float left;                  // piece left/top position
    public float top;                   //
    public float right;                 // piece right/bottom position
    public float bottom;                //
    public float halfWidth;
    public float halfHeight;
    public float pivotX;
    public float pivotY;
    public Rect bounds;                 // piece original bitmap bounds
    public Rect sizeRect;               // piece output size rectangle
    public RectF boundsF;               // piece destination bitmap bounds
    public Bitmap bitmap;               // piece original bitmap
    public Bitmap altBitmap;            //
    public float scale = 1;             // piece scale
    public boolean outlineLeft;         // left edge outline flag
    public boolean visible = true;      // piece visible flag
    public boolean outlineBottom;       // bottom edge outline flag
    public boolean outlineTop;          // top edge outline flag
    public boolean outlineRight;        // right edge outline flag
    public Offset offsetA;
    public Offset offsetB;
    public Offset offsetC;
    public Offset offsetD;

    // constructor
    public Sprite(int i, int j) {

        sizeRect = new Rect();
        boundsF = new RectF();
        row = i;
        column = j;
        currentRow = i;
        currentColumn = j;
    }

    // private method to recalculate the piece output size (with rotation taken into account)
    private void recalcSize() {
        int childIdx;            // loop variable
        Rect rct;                // temporarily stores child rect
        int childSize;           // children count
        float left;              // union bounds
        float top;               //
        float right;             //
        float bottom;            //
        Sprite child;            // temporarily stores a child
        int dimH, dimV;          // new horizontal and vertical dimensions

        // The size covers the union of this piece's bounds and all children's bounds before
        // scaling.
        left = bounds.left;
        top = bounds.top;
        right = bounds.right;
        bottom = bounds.bottom;
        if (children != null) {
            childSize = children.size();
            for (childIdx = 0; childIdx < childSize; childIdx++) {
                child = children.get(childIdx);
                rct = child.bounds;
                if (rct.left < left) {
                    left = rct.left;
                }
                if (rct.top < top) {
                    top = rct.top;
                }
                if (rct.right > right) {
                    right = rct.right;
                }
                if (rct.bottom > bottom) {
                    bottom = rct.bottom;
                }
            }
        }
        // One pixel is added after flooring, so a 100-unit span at scale 0.5 gives 51.
        dimH = (int) Math.floor(((right - left) * scale)) + 1;
        dimV = (int) Math.floor(((bottom - top) * scale)) + 1;

        // At 90 and 270 degrees width and height swap.
        if (rotation == 0 || rotation == 180) {
            width = dimH;
            height = dimV;
        } else {
            width = dimV;
            height = dimH;
        }
    }

    // private method to apply the rotation angle of the piece (children are not included)
    private void applyRotation(int rot) {

        if (bitmap == null) {
            return;
        }
        if (rotation == rot) {
            return;
        }
        applyTransform(scale, rot);
    }

    // public method to add a child to a sprite
    public void addChild(Sprite child) {
        // Only adds when a list already exists; attachChild creates it first.
        if (children == null) {
            return;
        }
        child.parent = this;
        children.add(child);
    }

    // public method to apply a scale factor and a rotation angle to a sprite (children are not included)
    public void applyTransform(float scl, int rot) {
        float cx;                       // center point
        float cy;                       //
        int width;                      //
        int height;                     //
        int tmp;                        // swap variable

        // pivot point is the "half-half" point
        width = bounds.width();
        height = bounds.height();
        cx = bounds.left + width * 0.5f;
        cy = bounds.top + height * 0.5f;
        // Angles other than 0, 90, 180 and 270 leave the pivot unchanged from its previous value.
        if (rot == 0) {
            pivotX = cx;
            pivotY = cy;
        } else if (rot == 90) {
            pivotX = -cy;
            pivotY = +cx;
            tmp = width;
            width = height;
            height = tmp;
        } else if (rot == 180) {
            pivotX = -cx;
            pivotY = -cy;
        } else if (rot == 270) {
            pivotX = +cy;
            pivotY = -cx;
            tmp = width;
            width = height;
            height = tmp;
        }
        pivotX *= scl;
        pivotY *= scl;

        // piece output size and piece position on back canvas
        sizeRect.right = width;
        sizeRect.bottom = height;

        // Output size is rounded; a 33-pixel edge at scale 1.5 becomes 50.
        width = Math.round(scl * width);
        height = Math.round(scl * height);
        boundsF.right = boundsF.left + width;
        boundsF.bottom = boundsF.top + height;
        halfWidth = 0.5f * width;
        halfHeight = 0.5f * height;

        // Stored last because the branches above read the new values, not the old ones.
        scale = scl;
        rotation = rot;
    }

    // public method to return num of children
    public int childCount() {

        return (children == null) ? 0 : children.size();
    }

    // create sprite json object
    public JSONObject toJson() {
        JSONObject allData;

        allData = new JSONObject();
        try {
            allData.put("r", row);
            allData.put("c", column);
            allData.put("v", visible ? 1 : 0);
            allData.put("ro", rotation);
            allData.put("d", depth);
            // Parent row and column are written only for children, so a reader can rebuild the
            // groups.
            if (parent != null) {
                allData.put("pr", parent.row);
                allData.put("pc", parent.column);
            }
        } catch (JSONException ex) {
            // Returns null when a value cannot be put.
            allData = null;
            ex.printStackTrace();
        }
        return allData;
    }

    // public method to return sprite child by index
    public Sprite getChild(int childIdx) {

        return (children == null) ? null : children.get(childIdx);
    }

    // public method to return if there is at least one child
    public boolean hasChildren() {

        return (children == null) ? false : children.size() > 0;
    }

    // public method to attach a sprite (and its children) to this sprite
    public void attachChild(Sprite child) {
        int idx, mx;

        if (children == null) {
            children = new ArrayList<>();
        }
        // Flattens the group: the attached sprite's children move here directly and its own list
        // is dropped, keeping the tree one level deep.
        if (child.children != null) {
            mx = child.children.size();
            for (idx = 0; idx < mx; idx++) {
                addChild(child.children.get(idx));
            }
            child.children.clear();
            child.children = null;
        }
        addChild(child);
        // Size and position are recomputed so the new members land relative to this sprite's
        // pivot.
        recalcSize();
        setPosition(x, y);
    }

    // public method to apply a translation to a sprite
    public void moveBy(float dx, float dy) {
        int idx, mx;
        Sprite child;

        x += dx;
        y += dy;
        left += dx;
        top += dy;
        boundsF.offset(dx, dy);
        if (children != null) {
            mx = children.size();
            for (idx = 0; idx < mx; idx++) {
                child = children.get(idx);
                child.x += dx;
                child.y += dy;
                child.left += dx;
                child.top += dy;
                child.right += dx;
                child.bottom += dy;
                child.boundsF.offset(dx, dy);
            }
        }
        // Right and bottom follow from the new left and top and the current size.
        right = left + width;
        bottom = top + height;
    }

    // public method to apply a rotation to a sprite
    public void rotateTo(int rot) {
        int idx, mx;
        float cx, cy;
        double sx, sy, rad;
        Sprite child;
        float x, y;

        mx = (children == null) ? 0 : children.size();
        if (mx > 0) {
            // rotate parent position
            cx = left + width * 0.5f;
            cy = top + height * 0.5f;
            // Converts the angle change from degrees to radians; 90 degrees gives about 1.5708.
            rad = (rot - rotation) * 0.01745329;
            sx = Math.cos(rad);
            sy = Math.sin(rad);
            // The centre point is rotated about the group box centre so the group turns in place.
            x = (float) (cx + (this.x - cx) * sx - (this.y - cy) * sy);
            y = (float) (cy + (this.y - cy) * sx + (this.x - cx) * sy);

            applyRotation(rot);
            idx = mx;
            // Each child gets the new absolute angle, not the difference.
            while (--idx >= 0) {
                child = children.get(idx);
                child.applyRotation(rot);
            }
            recalcSize();
            setPosition(x, y);
        } else {
            applyRotation(rot);
            recalcSize();
            setPosition(this.x, this.y);
        }
    }

    // public method to apply a scale factor to a sprite
    public void setScale(float scl) {
        int idx, mx;    //
        Sprite child;   //

        // Skipped when the scale is unchanged, so setting the same value does no work.
        if (scale == scl) {
            return;
        }
        applyTransform(scl, rotation);
        mx = (children == null) ? 0 : children.size();
        for (idx = 0; idx < mx; idx++) {
            child = children.get(idx);
            child.applyTransform(scl, rotation);
        }
        recalcSize();
    }

    // public method to set sprite position from a point
    // point coordinates are the center of the sprite
    public void setPosition(float px, float py) {
        int idx, mx;            // local loop variables
        Sprite child;
        float dx, dy, tmpX, tmpY;

        x = px;
        y = py;
        left = px - halfWidth;
        top = py - halfHeight;
        boundsF.offsetTo(left, top);
        if (children != null) {
            // Each child is placed at the group position offset by the difference of pivots, so
            // children keep their layout relative to the parent.
            dx = x - pivotX;
            dy = y - pivotY;
            mx = children.size();
            for (idx = 0; idx < mx; idx++) {
                child = children.get(idx);
                tmpX = dx + child.pivotX;
                tmpY = dy + child.pivotY;
                child.x = tmpX;
                child.y = tmpY;
                child.left = tmpX - child.halfWidth;
                child.top = tmpY - child.halfHeight;
                child.boundsF.offsetTo(child.left, child.top);
                // The group box extends left and up to take in children; right and bottom are then
                // set from the group size.
                if (child.left < left) {
                    left = child.left;
                }
                if (child.top < top) {
                    top = child.top;
                }
            }
        }
        right = left + width;
        bottom = top + height;
    }

    // public method to set sprite position relative to its pivot point
    public void setPositionWithPivot(float px, float py) {
        // Shifts by the pivot so px, py names the unrotated origin rather than the centre.
        setPosition(px + pivotX, py + pivotY);
    }

    // public method to set sprite bounds from coordinates
    public void setBounds(float l, float t, float r, float b) {
        // Halves follow the given rectangle and are used by setPosition for centering.
        boundsF.set(l, t, r, b);
        halfWidth = 0.5f * boundsF.width();
        halfHeight = 0.5f * boundsF.height();
    }

    // public method to set sprite bounds from rect object
    public void setBoundsRect(RectF rect) {
        setBounds(rect.left, rect.top, rect.right, rect.bottom);
    }
}
