/*
 * Shows a scrollable strip of card sprites, drawn into an off-screen bitmap that setBounds
 * creates, so setBounds must run before draw. The strip is horizontal when wider than tall, and
 * each card takes a slot of cardSize plus a margin on both sides, shifted by scrollOffset.
 * Touching a card and moving scrolls the strip, while moving out of bounds hands that card to the
 * drop listener and removes it. animate springs an overscrolled strip back. applyFilter moves the
 * cards PuzzleBoard.isBorder accepts into a separate list and shows that list instead.
 */
package app.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.data.PuzzleBoard;
import app.data.Sprite;

import java.util.ArrayList;
import java.util.Random;

public class CardStackView {
    public interface CardDropListener {
        public void onDrop(Sprite card, float x, float y);
    }
    
    /**
     * Used only by applyFilter to pick the border cards.
     */
    private final PuzzleBoard filter; 
    private boolean needsRedraw = false;
    
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean horizontal;
    private boolean visible = true;
    
    private Sprite selectedCard;
    private boolean dragging;
    private float touchDownX;
    private float touchDownY;
    private long touchDownTime;
    /**
     * Pixel shift of the first slot along the scroll axis; negative values bring later cards into
     * view, and dragging keeps it between 100 past either end.
     */
    private int scrollOffset;
    
    private int cardMargin;
    private int cardSize;
    private int contentWidth;
    private int contentHeight;
    
    private int indicatorWidth;
    private int indicatorHeight;
    /**
     * View length over content length, which maps a scroll offset to an indicator position; it
     * changes only when content overflows.
     */
    private float scale;
    
    private int width;
    private int height;
    private int left;
    private int top;
    private int bottom;
    private int right;
    
    private float velocityX;
    private float velocityY;
    
    private float density;
    
    private Paint borderPaint = new Paint();
    private Paint fillPaint = new Paint();
    
    private CardDropListener dropListener;
    
    /**
     * The list being shown, either allCards or filteredCards; while the filter is on, the matching
     * cards are held only in filteredCards.
     */
    private ArrayList<Sprite> cards;
    private ArrayList<Sprite> filteredCards;
    private ArrayList<Sprite> allCards;
    private Rect tempRect;
    private Random random;
    
    public CardStackView(PuzzleBoard filter) {
        tempRect = new Rect();
        random = new Random();
        cards = allCards = new ArrayList<Sprite>();
        filteredCards = new ArrayList<Sprite>();
        this.filter = filter;
    }
    
    /**
     * With height 100 and density 2, margin 6 gives cardSize 88 and a 100 px slot; 10 cards make
     * contentWidth 1000, so in a 400 px view scale is 0.4, with a 160 by 6 indicator.
     */
    private void updateLayout() {
        indicatorHeight = indicatorWidth = 0;
        
        int cardSpacing = 2 * cardMargin;
        int numCards = cards.size();
        if (horizontal) {
            cardSize = height - cardSpacing;
            contentWidth = numCards * (cardSize + cardSpacing);
            contentHeight = height;
            
            // The indicator sizes stay zero when content fits, which is how drawCards knows to
            // skip it.
            if (contentWidth > width) {
                scale = (float)width / contentWidth;
                indicatorWidth = (int)(width * scale);
                indicatorHeight = (int)(density * 3);
            }
        }
        else {
            cardSize = width - cardSpacing;
            contentWidth = width;
            contentHeight = numCards * (cardSize + cardSpacing);
            
            if (contentHeight > height) {
                scale = (float)height / contentHeight;
                indicatorWidth = (int)(density * 3);
                indicatorHeight = (int)(height * scale);
            }
        }
    }
    
    /**
     * Returns the card under a screen point and stores its list index in currentRow for addCard
     * to use; offset is the current scroll position.
     */
    private Sprite findCardAt(int offset, float x, float y) {
        int numCards = cards.size();
        int step = (2 * cardMargin) + cardSize;
        float ox = x - left;
        float oy = y - top;
        
        // Walks the slots from offset, skipping those wholly before the view and stopping once a
        // slot starts past its far edge.
        if (horizontal) {
            int x1 = offset;
            
            for (int i=0; i < numCards; i++) {
                int x2 = x1 + step;
                
                if (x2 < 0) {
                    x1 = x2;
                    continue;
                }
                if (x1 > width) break;
                
                // Strict bounds mean a point exactly on a slot boundary hits no card.
                if (ox > x1 && ox < x2 && oy > 0 && oy < height) {
                    Sprite card = cards.get(i);
                    card.currentRow = i;
                    return card;
                }
                
                x1 = x2;
            }
        }
        else {
            int y1 = offset;
            
            for (int i=0; i < numCards; i++) {
                int y2 = y1 + step;
                
                if (y2 < 0) {
                    y1 = y2;
                    continue;
                }
                if (y1 > height) break;
                
                if (ox > 0 && ox < width && oy > y1 && oy < y2) {
                    Sprite card = cards.get(i);
                    card.currentRow = i;
                    return card;
                }
                
                y1 = y2;
            }
        }
        
        return null;
    }
    
    /**
     * Each card is inset by cardMargin inside its slot, and the same slot walk as findCardAt
     * decides which cards are visible.
     */
    private void drawCards(int offset) {
        // clear bitmap
        bitmap.eraseColor(0x80000000);
        
        // draw cards
        int numCards = cards.size();

        if (horizontal) {
            int y1 = cardMargin;
            int y2 = y1 + cardSize;
            int x = offset; 

            for (int i=0; i < numCards; i++) {
                int x1 = x += cardMargin;
                int x2 = x += cardSize;
                x += cardMargin;
                
                if (x2 < 0) continue;
                if (x1 > width) break;
                
                Sprite card = cards.get(i);
                tempRect.set(x1, y1, x2, y2);
                canvas.drawBitmap(card.bitmap, card.sizeRect, tempRect, null);
                if (card == selectedCard) canvas.drawRect(tempRect, borderPaint); 
            }
            
            // draw scroll indicator
            if (indicatorWidth > 0) {
                // Scrolling moves the indicator the opposite way, scaled; offset -300 with scale
                // 0.4 puts it at x 120.
                float sx = -offset * scale;
                canvas.drawRect(sx, 0, sx + indicatorWidth, indicatorHeight, fillPaint);
            }
        }
        else {
            int x1 = cardMargin;
            int x2 = x1 + cardSize;
            int y = offset; 

            for (int i=0; i < numCards; i++) {
                int y1 = y += cardMargin;
                int y2 = y += cardSize;
                y += cardMargin;
                
                if (y2 < 0) continue;
                if (y1 > height) break;
                 
                Sprite card = cards.get(i);
                tempRect.set(x1, y1, x2, y2);
                canvas.drawBitmap(card.bitmap, card.sizeRect, tempRect, null);
                if (card == selectedCard) canvas.drawRect(tempRect, borderPaint);
            }
            
            // draw scroll indicator
            if (indicatorHeight > 0) {
                float sy = -offset * scale;
                canvas.drawRect(width - indicatorWidth, sy, width, sy + indicatorHeight, fillPaint);
            }
        }
        
        // draw border
        canvas.drawRect(0, 0, width, height, borderPaint);
    }
    
    /**
     * Removes from the shown list only; since applyFilter took filtered cards out of allCards, a
     * card dropped while filtered leaves both lists.
     */
    private void removeCard(Sprite card) {
        cards.remove(card);
        refresh();
    }
    
    private void setCards(ArrayList<Sprite> cards) {
        this.cards = cards;
        scrollOffset = 0;
        refresh();
    }
    
    /**
     * Drops into the card under the point: the first half of its slot inserts before it, the
     * second half after it. With a 100 px slot and offset 0, x 230 inserts at index 2 and x 250 at
     * index 3. A miss appends.
     */
    public boolean addCard(Sprite card, float x, float y) {
        Sprite hitCard = findCardAt(scrollOffset, x, y);
        int row = -1;

        if (hitCard != null) {
            row = hitCard.currentRow;
            if (hitCard(row, x, y)==false) row++;
        }
            
        if (row == -1) cards.add(card);
        else cards.add(row, card);
        
        updateLayout();
        needsRedraw = true;
        return true;
    }
    
    public void addCardAtRandom(Sprite card, boolean refresh) {
        int numCards = cards.size();
        // nextInt(numCards) yields 0 to numCards-1, so a card goes at the end only when the list
        // is empty.
        int rand = (numCards > 0) ? random.nextInt(numCards) : 0;
        cards.add(rand, card);
        if (refresh) refresh(); 
    }
    
    public void release() {
        cards.clear();
        if (bitmap!=null) bitmap.recycle();
        bitmap = null;
    }
    
    public void draw(Canvas canvas) {
        if (visible==false) return;
        
        // The off-screen bitmap is repainted only after a change; otherwise the cached image is
        // simply copied to the screen.
        if (needsRedraw) {
            drawCards(scrollOffset);
            needsRedraw = false;
        }
        
        canvas.drawBitmap(bitmap, left, top, null);
    }
    
    public boolean isDragging() {
        return dragging;
    }
    
    /**
     * Tests the first half of a row's slot, measured with the scroll offset.
     */
    public boolean hitCard(int row, float x, float y) {
        float ox = x - left;
        float oy = y - top;
        
        int cardSpacing = cardMargin * 2;
        int cardStep = cardSpacing + cardSize;
        
        if (horizontal) {
            // A row's slot starts at scrollOffset plus row slots, the same position findCardAt
            // walks to.
            int x1 = scrollOffset + row * cardStep;
            int x2 = x1 + (cardStep / 2);
            if (ox > x1 && ox < x2 && oy > 0 && oy < height) return true;
        }
        else {
            int y1 = scrollOffset + row * cardStep;
            int y2 = y1 + (cardStep / 2);
            if (ox > 0 && ox < width && oy > y1 && oy < y2) return true;
        }
        
        return false;
    }
    
    public boolean isOutside(float x, float y) {
        return x < left || y < top || x > right || y > bottom;
    }

    public boolean onTouchDown(float x, float y) {
        if (isOutside(x, y)) return false;
        
        selectedCard = findCardAt(scrollOffset, x, y);
        
        // Touching empty strip space starts no drag, so later moves neither scroll nor drop.
        if (selectedCard == null) return false;
        
        dragging = true;
        touchDownX = x;
        touchDownY = y;
        touchDownTime = System.currentTimeMillis();
        
        return true;
    }
        
    public boolean onTouchMove(float x, float y) {
        if (dragging) {
            // Leaving the bounds while a card is held counts as a drop and ends the drag.
            if (selectedCard != null && isOutside(x, y)) {
                if (dropListener != null) dropListener.onDrop(selectedCard, x, y);
                removeCard(selectedCard);
                
                dragging = false;
                selectedCard = null;
            }
            else {
                int newOffset;
                int minOffset = -100;
                int maxOffset = 100;
                
                if (horizontal) {
                    int dx = (int)(x - touchDownX);
                    newOffset = scrollOffset + dx;
                    // The lower limit is the full overflow plus 100 px of overscroll; contentWidth
                    // 1000 in a 400 px view gives -700.
                    if (contentWidth > width) minOffset = -(contentWidth - width) - 100;
                }
                else {
                    int dy = (int)(y - touchDownY);
                    newOffset = scrollOffset + dy; 
                    if (contentHeight > height) minOffset = -(contentHeight - height) - 100;
                }
                
                if (newOffset > maxOffset) newOffset = maxOffset;
                if (newOffset < minOffset) newOffset = minOffset;
                    
                scrollOffset = newOffset;
                // The touch point is reset each move, so each dx is the change since the previous
                // event, not since touch down.
                touchDownX = x;
                touchDownY = y;
                needsRedraw = true;
            }
            
            return true;
        }
        
        return false;
    }
    
    public boolean onTouchUp(float x, float y) {
        if (dragging==false) return false;
        
        if (isOutside(x, y)) return false;

        // Velocity is in pixels per millisecond, over the time since touch down.
        long delta = System.currentTimeMillis() - touchDownTime;
        velocityX = (x - touchDownX) / delta;
        velocityY = (y - touchDownY) / delta;
        
        dragging = false;
        selectedCard = null;
        
        return true;
    }
    
    public void refresh() {
        updateLayout();
        needsRedraw = true;
    }
    
    /**
     * Both lists are emptied, so the cards the filter set apart are dropped too; updateLayout is
     * skipped, so the indicator is zeroed here.
     */
    public void clearCards() {
        allCards.clear();
        filteredCards.clear();
        cards = allCards;
        scrollOffset = 0;
        indicatorWidth = indicatorHeight = 0;
        needsRedraw = true;
    }
    
    public void setDropListener(CardDropListener listener) {
        dropListener = listener;
    }
    
    public void setBounds(int x, int y, int w, int h, float density) {
        left = x;
        right = left + w;
        top = y;
        bottom = top + h;
        width = w;
        height = h;
        
        this.density = density;
        cardMargin = (int)(3 * density);
        
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        canvas = new Canvas(bitmap);
        // A square area counts as vertical.
        horizontal = (width > height);
        
        float strokeWidth = 1 * density;
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(0xc0ffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        
        fillPaint.setColor(0x80ffffff);
        fillPaint.setStyle(Paint.Style.FILL);
        
        updateLayout();
        needsRedraw = true;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
        refresh();
    }
    
    /**
     * Turning the filter on splits the border cards out of the shown list; turning it off appends
     * them to the end of allCards, so their old order is not restored. setCards then resets the
     * scroll.
     */
    public void applyFilter(boolean active) {
        if (active) {
            filteredCards.clear();
            int numCards = cards.size(); 
            
            for (int i=0; i < numCards; i++) {
                Sprite card = cards.get(i);
                if (filter.isBorder(card)) filteredCards.add(card);
            }
            
            for (int i=0, n=filteredCards.size(); i < n; i++) {
                Sprite card = filteredCards.get(i);
                allCards.remove(card);
            }
            
            setCards(filteredCards);
        }
        else {
            for (int i=0, n=filteredCards.size(); i < n; i++) {
                Sprite card = filteredCards.get(i);
                allCards.add(card);
            }
            
            setCards(allCards);
        }
    }
    
    /**
     * deltaTime is taken as milliseconds, and the offset moves 300 px per second toward rest.
     * Returns 1 when it moved and another frame is needed, 0 at rest.
     */
    public int animate(long deltaTime) {
        // spring the scroll offset back when it is past either end
        if (dragging==false) {
            int minOffset;
            
            int offset = scrollOffset;
            
            if (offset > 0) {
                // The compound assignment truncates to int: offset 50 with deltaTime 16 gives
                // 45.2, stored as 45.
                offset -= deltaTime / 1000.0 * 300;
                if (offset < 0) offset = 0;
                
                scrollOffset = offset;
                needsRedraw = true;
                return 1;
            }
            
            if (horizontal) {
                // When content fits, minOffset is zero or positive, e.g. 300 px of content in a
                // 400 px view gives 100, so any negative offset springs back.
                minOffset = -(contentWidth - width);
            }
            else {
                minOffset = -(contentHeight - height);
            }
            
            if (offset < 0 && offset < minOffset) {
                offset += deltaTime / 1000.0 * 300;
                // Clamping at 0, not minOffset, lets the spring stop on the first frame where
                // offset is no longer below minOffset.
                if (offset > 0) offset = 0;
                scrollOffset = offset;
                needsRedraw = true;
                return 1;
            }
        }
        
        return 0;
    }
}
