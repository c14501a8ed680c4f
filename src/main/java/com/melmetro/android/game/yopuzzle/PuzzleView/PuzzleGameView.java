/*
 * Runs a jigsaw board where pieces are picked up, dragged, turned by a quick tap and joined on
 * release. An optional tray holds loose pieces, and boards with more than 9 rows or columns can
 * also be pinch-zoomed and panned with a minimap. handleTouch sends each press, move and release
 * to pickPiece or the tray, then to onDrag or onPinch, then to dropPiece, and draggedPiece carries
 * the gesture between these steps. Zoom state (scale, content size, pan offsets, minimap viewport)
 * is kept in step by setBoardZoom and panBy. initBounds sets bounds and minimap size, and
 * buildBoard then resets the zoom and fills the tray from the settings.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import app.data.SoundManager;
import app.data.Sprite;
import app.device.BitmapUtils;
import app.device.DisplayInfo;
import app.device.GeometryUtils;
import app.widget.CardStackView;

public class PuzzleGameView extends PuzzleView {
    /**
     * panning marks a one-finger drag that moves the whole board; pinchStarted marks that the
     * pinch start distance and scale have been captured; complete is set once the puzzle is
     * solved, after which releases are ignored.
     */
    private boolean panning = false, pinchStarted = false, hintsVisible, trayActive, reorderable, showShadow, zoomable, complete;
    /**
     * grabOffsetX/Y is the piece position minus the touch point, so the piece does not jump to the
     * finger while dragged.
     */
    private float touchDownX, touchDownY, panOffsetX, panOffsetY, grabOffsetX, grabOffsetY, minimapScale;
    private float pinchStartDistance, pinchStartScale, scale;
    private long touchDownTime;
    /**
     * minOffsetX/Y equal view size minus content size, so pan offsets stay between this negative
     * bound and 0.
     */
    private int contentWidth, contentHeight, minOffsetX, minOffsetY, shadowOffset, minimapWidth, minimapHeight;
    /**
     * minimapRect is centred at the top of the view; viewportRect marks the visible part of the
     * content inside it.
     */
    private RectF minimapRect = new RectF(), viewportRect = new RectF();
    private Bitmap cacheBitmap;
    private Paint highlightPaint = new Paint(), borderPaint = new Paint();
    private Paint shadowPaint = new Paint();

    public PuzzleGameView(Context context, Handler handler) {
        super(context, handler);
        this.gameId = 6;
        this.showCounters = true;
        this.showHints = true;
        this.lockInput = true;

        shadowPaint.setAntiAlias(false);
        shadowPaint.setColorFilter(get_shadow_color_filter());
        shadowOffset = DisplayInfo.dpToPx(6);

        highlightPaint.setColor(0x80FE0000);
        highlightPaint.setStrokeWidth(DisplayInfo.dpToPx(10));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(false);

        borderPaint.setColor(0x80FFFFFF);
        borderPaint.setStrokeWidth(DisplayInfo.dpToPx(2));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(false);

        tray = new CardStackView(board);
        set_tray_size_mode(settings.traySizeMode);
        // A card dragged out of the tray becomes the board's dragged piece at depth 0, so the same
        // gesture continues as a board drag.
        tray.setDropListener(new CardStackView.CardDropListener() {
            @Override
            public void onDrop(Sprite piece, float x, float y) {
                piece.setPosition(x, y);
                piece.depth = 0;
                board.sendToBack(piece);
                draggedPiece = piece;
                beginDrag(piece, x, y);
            }
        });
    }

    /**
     * Records the press point and time, which dropPiece uses to tell a rotation tap from a drag.
     * With a null piece, as when panning, the grab offsets are left unchanged.
     */
    private void beginDrag(Sprite piece, float x, float y) {
        touchDownX = x;
        touchDownY = y;
        touchDownTime = System.currentTimeMillis();
        if (piece != null) {
            grabOffsetX = piece.x - x;
            grabOffsetY = piece.y - y;
        }
    }

    /**
     * Child bitmaps are drawn before the parent's. The shadow pass is shifted by shadowOffset and
     * the shift is undone, so later draws are not moved.
     */
    private void drawPiece(Canvas canvas, Sprite piece, boolean shadow) {
        Sprite child;
        int n = piece.childCount(), i;

        if (shadow) {
            canvas.translate(shadowOffset, shadowOffset);
            for (i = 0; i < n; i++) {
                child = piece.getChild(i);
                canvas.drawBitmap(child.bitmap, child.sizeRect, child.boundsF, shadowPaint);
            }
            canvas.drawBitmap(piece.bitmap, piece.sizeRect, piece.boundsF, shadowPaint);
            canvas.translate(-shadowOffset, -shadowOffset);
        }
        for (i = 0; i < n; i++) {
            child = piece.getChild(i);
            canvas.drawBitmap(child.bitmap, child.sizeRect, child.boundsF, null);
        }
        canvas.drawBitmap(piece.bitmap, piece.sizeRect, piece.boundsF, null);
    }

    private boolean isSolved() {
        // Counts as solved once the board's piece list holds exactly one entry.
        return (board.pieces.size() == 1);
    }

    /**
     * Clamps the offset into [minOffset, 0] and moves pieces only by the delta actually applied.
     * Example: minOffsetX -300, offset -250, dx -100 gives -350, which clamps to -300, so pieces
     * move by -50.
     */
    private void panBy(float dx, float dy) {
        float newOffsetX = panOffsetX + dx, newOffsetY = panOffsetY + dy;
        if (newOffsetX > 0) {
            newOffsetX = 0;
        }
        if (newOffsetX < minOffsetX) {
            newOffsetX = minOffsetX;
        }
        if (newOffsetY > 0) {
            newOffsetY = 0;
        }
        if (newOffsetY < minOffsetY) {
            newOffsetY = minOffsetY;
        }
        dx = newOffsetX - panOffsetX;
        dy = newOffsetY - panOffsetY;
        if ((dx != 0) || (dy != 0)) {
            panOffsetX += dx;
            panOffsetY += dy;
            board.translatePieces(dx, dy);
        }
        // Places the viewport rectangle of the visible area inside minimapRect. Offsets are scaled
        // by minimapScale, which is fitRatio * 0.2.
        dx = -panOffsetX * minimapScale + minimapRect.left;
        dy = -panOffsetY * minimapScale + minimapRect.top;
        viewportRect.offsetTo(dx, dy);
        // The scroll amount passed on is the negated offset, truncated to int.
        updateOffset((int) -panOffsetX, (int) -panOffsetY);
    }

    /**
     * Returns false when no piece is under the point, which lets handleTouch fall through to the
     * tray and then to panning.
     */
    private boolean pickPiece(float x, float y) {
        draggedPiece = board.findPieceAt(x, y, this.scale, true, 0);
        if (draggedPiece == null) return false;

        board.sendToBack(draggedPiece);
        beginDrag(draggedPiece, x, y);
        return true;
    }

    /**
     * Any single-pointer move ends a pinch. While panning, touchDownX/Y advances by each whole-pixel
     * step, so that the deltas add up and the fractions of slow moves are kept.
     */
    private boolean onDrag(float x, float y) {
        this.pinchStarted = false;
        if (draggedPiece != null) {
            draggedPiece.setPosition(x + grabOffsetX, y + grabOffsetY);
        } else if (panning) {
            // Example: touchDownX 100 and x 102.4 give dx 2 and touchDownX 102, so the 0.4 is kept
            // for the next move.
            int dx = Math.round(x - touchDownX), dy = Math.round(y - touchDownY);
            panBy(dx, dy);
            touchDownX += dx;
            touchDownY += dy;
        }
        return true;
    }

    /**
     * A second finger during a piece drag cancels the drag instead of zooming.
     */
    private boolean onPinch(float x0, float y0, float x1, float y1) {
        if (draggedPiece != null) {
            draggedPiece = null;
            return false;
        }
        if (!this.zoomable) return false;

        float zoomRatio, distance = GeometryUtils.distance(x0, y0, x1, y1);
        if (!this.pinchStarted) {
            // start pinch
            this.draggedPiece = null;
            this.pinchStarted = true;
            this.panning = false;
            this.pinchStartDistance = distance;
            this.pinchStartScale = this.scale;
        } else if (distance > 0) {
            // continue pinch
            zoomRatio = (distance / this.pinchStartDistance);
            // The new scale is the start scale plus the relative change in finger distance.
            // Example: start scale 1, distance from 200 to 300 gives 1.5; to 400 gives 2, clamped
            // to 1.77. The scale stays within [0.77, 1.77].
            zoomRatio = this.pinchStartScale + (zoomRatio - 1.f);
            if (zoomRatio > 1.77f) {
                zoomRatio = 1.77f;
            }
            if (zoomRatio < 0.77f) {
                zoomRatio = 0.77f;
            }
            if (zoomRatio != this.scale) {
                setBoardZoom(zoomRatio);
            }
        }
        return true;
    }

    /**
     * Steps run in order: return to tray, rotation tap, then connection and move count.
     */
    private boolean dropPiece(float x, float y) {
        this.panning = false;
        this.pinchStarted = false;
        if (draggedPiece == null) return false;

        if (this.complete) {
            draggedPiece = null;
            return false;
        }

        // check if card is dropped back into tray
        if (trayActive) {
            // Only single pieces without children go back to the tray, and only when released over
            // it; depth 1 marks a tray card.
            if (!draggedPiece.hasChildren() && !tray.isOutside(x, y)) {
                if (tray.addCard(draggedPiece, x, y)) {
                    draggedPiece.depth = 1;
                    draggedPiece = null;
                    return true;
                }
            }
        }

        // check rotation action
        boolean rotated = false;
        if (this.gameContext.rotation != 0) {
            long pressTime = System.currentTimeMillis() - touchDownTime;
            float dx = Math.abs(x - touchDownX), dy = Math.abs(y - touchDownY);
            // A release within 200 ms and under 32 px from the press in each axis is a tap. The
            // angle cycles 0, 90, 180, 270, and 270 + 90 = 360 wraps to 0.
            if ((pressTime <= 200) && (dx < 32) && (dy < 32)) {
                int angle = draggedPiece.rotation + 90;
                if (angle > 270) {
                    angle = 0;
                }
                draggedPiece.rotateTo(angle);
                pieceGenerator.drawPieceWithNeighbors(draggedPiece, this.gameContext.style);
                SoundManager.playSoundEffect(5);
                rotated = true;
            }
        }
        // check drop action
        Sprite connector = board.connectPiece(draggedPiece, this.gameContext.tileSize);
        if (connector != null) {
            if (isSolved()) { // completed
                this.complete = true;
                // Zoom and pan are reset first, so the finished picture is placed at the board
                // offset in unzoomed coordinates, upright.
                resetZoom();
                if (draggedPiece.rotation != 0) {
                    draggedPiece.rotateTo(0);
                    pieceGenerator.drawPieceWithNeighbors(draggedPiece, this.gameContext.style);
                }
                draggedPiece.setPositionWithPivot(boardOffsetX, boardOffsetY);
                tray.setVisible(false);
                requestNewGame();
            } else {
                SoundManager.playSoundEffect(4);
            }
            // With reordering on, the joined group is removed and re-added to the board's list.
            if (this.reorderable) {
                board.pieces.remove(connector);
                board.addPiece(connector);
            }
        } else if (this.reorderable) {
            if (draggedPiece.hasChildren()) {
                board.pieces.remove(draggedPiece);
                board.addPiece(draggedPiece);
            }
        }
        // A rotation tap is not counted as a move.
        if (!rotated) {
            incrementMoves();
        }
        draggedPiece = null;
        return true;
    }

    /**
     * The offsets are cleared before setBoardZoom runs, so that the zoom starts from the top-left
     * corner.
     */
    private void resetZoom() {
        panOffsetX = panOffsetY = 0;
        this.scale = 1.f;
        setBoardZoom(1.f);
    }

    /**
     * Content size is the board bounds times the zoom, and the pan position keeps its relative
     * place. sx is offset / (contentWidth - viewWidth), between -1 and 0. Example: view 1000,
     * content 1300, offset -150 gives sx -0.5; at new width 1600 the offset becomes -0.5 * 600 =
     * -300.
     */
    private void setBoardZoom(float zoomRatio) {
        int w = Math.round(this.bounds.right * zoomRatio), h = Math.round(this.bounds.bottom * zoomRatio);
        float newOffsetX = panOffsetX, newOffsetY = panOffsetY, sx, sy;
        if (this.zoomable) {
            // Skipped when content equals the view size, which would divide by zero.
            if (contentWidth != viewWidth) {
                sx = (newOffsetX / (contentWidth - viewWidth));
                newOffsetX = sx * (w - viewWidth);
            }
            if (contentHeight != viewHeight) {
                sy = (newOffsetY / (contentHeight - viewHeight));
                newOffsetY = sy * (h - viewHeight);
            }
        }
        contentWidth = w;
        contentHeight = h;
        minOffsetX = viewWidth - contentWidth;
        minOffsetY = viewHeight - contentHeight;
        float fitRatio = ((float) viewWidth / contentWidth);
        // The viewport box shrinks with the visible share. Example: minimapWidth 200 and fitRatio
        // 1000/1600 = 0.625 give 125.
        w = Math.round(minimapWidth * fitRatio);
        h = Math.round(minimapHeight * fitRatio);
        viewportRect.set(0, 0, w, h);
        minimapScale = fitRatio * 0.2f;
        // Pieces are first moved back to the unpanned origin, then rescaled, then panned to the
        // new offset clamped against the new bounds.
        panBy(-panOffsetX, -panOffsetY);
        board.rescalePieces(zoomRatio);
        panBy(newOffsetX, newOffsetY);
        setZoom(zoomRatio);
        this.scale = zoomRatio;
    }

    /**
     * Toggles the border-only hint filter: when it is on, only border pieces stay visible. It
     * returns the new state.
     */
    @Override
    public boolean toggleBorderFilter() {
        this.hintsVisible = !this.hintsVisible;
        int n = board.pieces.size();
        Sprite piece;
        for (int i = 0; i < n; i++) {
            piece = board.pieces.get(i);
            // Every piece is made visible first, so turning the filter off restores all of them.
            piece.visible = true;
            if (this.hintsVisible) {
                if (!board.isBorder(piece)) {
                    piece.visible = false;
                }
            }
        }
        tray.applyFilter(this.hintsVisible);
        postInvalidate();
        return this.hintsVisible;
    }

    @Override
    protected int getExtraAnimationCount(long elapsedTime) {
        // Tray animations count only while the tray is in use.
        return (this.trayActive ? tray.animate(elapsedTime) : 0);
    }

    @Override
    public void startIntroAnimation() {
        board.sortPieces();
        // The board returns to scale 1 and no pan before the base intro animation runs.
        // setBoardZoom keeps the relative pan, so panBy is still needed.
        if (this.scale != 1.f) {
            setBoardZoom(1.0f);
        }
        panBy(-panOffsetX, -panOffsetY);
        super.startIntroAnimation();
    }

    @Override
    public void release() {
        // Tray and cache bitmap are nulled after release, so a second call skips them.
        super.release();
        if (tray != null) {
            tray.release();
            tray = null;
        }
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }

    @Override
    public Bitmap getPuzzleBitmap() {
        // Draws each grid cell's piece bitmap at its bounds' top-left onto a blank bitmap of the
        // puzzle's size; each grid cell must hold a piece.
        Bitmap bitmap = BitmapUtils.createBlankBitmap(puzzleBitmap.getWidth(), puzzleBitmap.getHeight());
        Canvas canvas = new Canvas(bitmap);
        Sprite piece;
        for (int r = 0; r < board.rows; r++) {
            for (int c = 0; c < board.cols; c++) {
                piece = board.grid[r][c];
                canvas.drawBitmap(piece.bitmap, piece.bounds.left, piece.bounds.top, null);
            }
        }
        return bitmap;
    }

    @Override
    void drawOverlay(Canvas canvas) {
        // Tray cards, off-screen pieces and the dragged piece are skipped here. The tray is drawn
        // next, and the dragged piece last so it stays on top.
        if (board.pieces == null) return;
        // visibleCount includes tray, off-screen and dragged pieces, since it is counted before
        // those are skipped.
        int n = board.pieces.size(), visibleCount = 0;
        Sprite piece;
        for (int i = 0; i < n; i++) {
            piece = board.pieces.get(i);
            if (piece.visible) {
                visibleCount++;
            } else {
                continue;
            }
            if ((piece.depth == 1) || (piece.left > viewWidth) || (piece.top > viewHeight) || (piece.right < 0) || (piece.bottom < 0) || (piece == draggedPiece)) {
                continue;
            }
            drawPiece(canvas, piece, false);
        }
        if (this.trayActive) {
            tray.draw(canvas);
        }
        if (draggedPiece != null) {
            drawPiece(canvas, draggedPiece, this.showShadow);
        }
        if (this.hintsVisible && visibleCount < 2) { // turn the border filter off once fewer than two pieces are visible
            this.toggleBorderFilter();
            board.sortPieces();
            this.notifyMessage(3);
        }
        // The minimap shows only during a pan or pinch.
        if (this.panning || this.pinchStarted) {
            canvas.drawRect(minimapRect, borderPaint);
            canvas.drawRect(viewportRect, borderPaint);
        }
    }

    @Override
    public void measureSize(Point wh) {
        // Zoomable boards report 95% of their enlarged bounds.
        if (this.zoomable) {
            wh.x = (int) (this.bounds.right * 0.95);
            wh.y = (int) (this.bounds.bottom * 0.95);
        } else {
            super.measureSize(wh);
        }
    }

    @Override
    public void buildBoard(int width, int height) {
        // The passed size is ignored in favour of bounds, which initBounds enlarges for zoomable
        // boards. resetZoom then sets content size and pan limits for the new board.
        super.buildBoard(this.bounds.right, this.bounds.bottom);
        resetZoom();
        Sprite piece;
        int n, i;
        this.complete = false;
        this.reorderable = this.settings.pieceSortEnabled;
        this.showShadow = this.settings.pieceShadowEnabled;
        this.trayActive = this.settings.piecesTrayEnabled;
        if (this.restoredFromSave) {
            board.sortPieces();
        }
        if (this.trayActive) {
            tray.clearCards();
            n = board.pieces.size();
            for (i = 0; i < n; i++) {
                piece = board.pieces.get(i);
                piece.visible = true;
                // A restored game returns only pieces saved at depth 1 to the tray, while a new
                // game starts every piece in it.
                if (this.restoredFromSave) {
                    if (piece.depth == 1) {
                        tray.addCardAtRandom(piece, false);
                    }
                } else {
                    piece.depth = 1;
                    tray.addCardAtRandom(piece, false);
                }
            }
            tray.setVisible(true);
        } else {
            // Without the tray, restored pieces are forced to depth 0, so none stays hidden as a
            // tray card.
            if (this.restoredFromSave) {
                n = board.pieces.size();
                for (i = 0; i < n; i++) {
                    piece = board.pieces.get(i);
                    piece.visible = true;
                    piece.depth = 0;
                }
            }
        }
    }

    @Override
    public void initBounds() {
        super.initBounds();

        // Boards over 9 rows or columns get content 130% of the view and a minimap 20% of its
        // size, centred at the top. Example: view width 1000 gives bounds 1300 and minimap x from
        // 400 to 600.
        this.zoomable = (this.gameContext.rows > 9) || (this.gameContext.cols > 9);
        if (this.zoomable) {
            int w = Math.round(this.viewWidth * 1.3f), h = Math.round(this.viewHeight * 1.3f);
            this.bounds.set(0, 0, w, h);

            this.minimapWidth = Math.round(this.viewWidth * 0.2f);
            this.minimapHeight = Math.round(this.viewHeight * 0.2f);
            w = this.minimapWidth;
            h = this.minimapHeight;
            float x = (this.viewWidth - w) / 2f;
            minimapRect.set(x, 0, x + w, h);
        }
    }

    @Override
    public void onStop() {
        // Reapplies settings that may have changed while stopped.
        this.showShadow = this.settings.pieceShadowEnabled;
        this.reorderable = this.settings.pieceSortEnabled;
        if (this.reorderable) {
            board.sortPieces();
        }
        // The tray is rebuilt only when its setting changed. Turning it on moves single pieces
        // into it and reapplies the hint filter; turning it off returns tray cards to the board
        // and replays the intro, which also resets zoom and pan.
        if (this.trayActive != this.settings.piecesTrayEnabled) {
            this.trayActive = this.settings.piecesTrayEnabled;
            tray.clearCards();
            Sprite p;
            int i, n;
            if (this.trayActive) {
                n = board.pieces.size();
                for (i = 0; i < n; i++) {
                    p = board.pieces.get(i);
                    if (!p.hasChildren()) {
                        p.depth = 1;
                        tray.addCardAtRandom(p, false);
                    }
                }
                tray.setVisible(true);
                tray.applyFilter(this.hintsVisible);
            } else {
                n = board.pieces.size();
                for (i = 0; i < n; i++) {
                    p = board.pieces.get(i);
                    if (p.depth == 1) p.depth = 0;
                }
                startIntroAnimation();
            }
        }
        // Non-zoomable boards are reset to scale 1 on every stop.
        if (!this.zoomable) {
            resetZoom();
        }
        postInvalidate();
    }

    @Override
    public boolean handleTouch(MotionEvent event, int action, float x, float y) {
        // The base class gets the first chance at every event.
        if (super.handleTouch(event, action, x, y)) {
            return true;
        }
        boolean handled = false;
        switch (action) {
            // On press: pick a piece, then try the tray, then start panning if zoomable and above
            // the minimum zoom. draggedPiece is null here when the pick failed.
            case MotionEvent.ACTION_DOWN:
                handled = pickPiece(x, y);
                if (this.trayActive && !handled) {
                    handled = tray.onTouchDown(x, y);
                }
                if (!handled && this.zoomable && this.scale > 0.77f) {
                    this.panning = true;
                    beginDrag(draggedPiece, x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (trayActive && tray.isDragging()) {
                    handled = tray.onTouchMove(x, y);
                }
                if (!handled) {
                    // With two pointers, pointer 1 supplies the second finger's position.
                    if (event.getPointerCount() == 2) {
                        handled = onPinch(x, y, event.getX(1), event.getY(1));
                    } else {
                        handled = onDrag(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (trayActive && tray.isDragging()) {
                    handled = tray.onTouchUp(x, y);
                }
                if (!handled) {
                    handled = dropPiece(x, y);
                }
                break;
        }
        // The view redraws only when the event was handled.
        if (handled) {
            postInvalidate();
        }
        return handled;
    }
}
