package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmetro.android.game.yopuzzleBirds.R;

import java.util.ArrayList;

/**
 * A BaseAdapter to show bitmaps for search result thumbnail
 */
public class ThumbnailAdapter extends BaseAdapter {
    private final ArrayList<ThumbnailItem> items;
    private final LayoutInflater inflater;
    private final ProgressBar loadingView;
    private Context context;
    private boolean footerVisible;

    public final class ThumbnailItem {
        public Bitmap bitmap;
        public int id;
        public boolean ownsBitmap;

        /**
         * Create a ThumbnailItem storing a bitmap and an unique id of the bitmap
         *
         * @param bitmap The bitmap to show
         * @param id The unique id of the bitmap
         * @param ownsBitmap true if the bitmap is owned by ThumbnailAdapter and may be recycled by it,
         *                   false if it must not be recycled here
         */
        ThumbnailItem(Bitmap bitmap, int id, boolean ownsBitmap) {
            this.bitmap = bitmap;
            this.id = id;
            this.ownsBitmap = ownsBitmap;
        }
    }

    /**
     * Create ThumbnailAdapter together with its ProgressBar footer view
     *
     * @param context The activity context
     */
    public ThumbnailAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        this.context = context;
        loadingView = new ProgressBar(this.context);
        loadingView.setIndeterminate(true);
        footerVisible = false;
    }

    /**
     * Adds the bitmap and its unique id to adapter. It does not update the view, call
     * notifyDataSetChanged() afterwards to show the new items
     *
     * @param bitmap The thumbnail bitmap in the search result
     * @param bitmapId The unique id of the bitmap
     * @param ownsBitmap true if the bitmap is owned by ThumbnailAdapter and may be recycled by it,
     *                   false if it must not be recycled here
     */
    public void addBitmap(Bitmap bitmap, int bitmapId, boolean ownsBitmap) {
        ThumbnailItem item = new ThumbnailItem(bitmap, bitmapId, ownsBitmap);
        items.add(item);
    }

    /**
     * Clears all bitmap items, recycling the bitmaps owned by the adapter
     */
    public void clearItems() {
        for (ThumbnailItem item : items) {
            if (item.bitmap != null && item.ownsBitmap) {
                item.bitmap.recycle();
            }
            // Clearing the reference even when the bitmap is not owned keeps a cleared item from
            // pointing at a bitmap that the owner may recycle elsewhere.
            item.bitmap = null;
        }
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Set footer visible or not, then notify the view of the change.
     *
     * The footer is a ProgressBar view, telling user data loading is in progress.
     *
     * @param visible true to show footer view, false to hide
     */
    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        notifyDataSetChanged();
    }

    /**
     * Returns the number of items displayed, includes items contained in ThumbnailAdapter, plus one footer view if it is visible
     * @return the number of all items
     */
    @Override
    public int getCount() {
        // The footer adds one slot after the last item, so 10 thumbnails with the footer shown
        // report 11.
        int n = items.size();
        if (footerVisible)
            ++n;
        return n;
    }

    /**
     * Gets a ThumbnailItem object by its position
     * @param i index of the item
     * @return ThumbnailItem instance if i is a valid index, null otherwise (wrong index, or footer view)
     */
    @Override
    public Object getItem(int i) {
        // Any index past the items, including the footer slot, yields null; callers must check for
        // null before casting to ThumbnailItem.
        if (i >= items.size())
            return null;
        return items.get(i);
    }

    /**
     * Returns unique id of the item, or the number of items -1 if it's the footer view
     * @param i index of the item
     * @return The id of the i_th ThumbnailItem, or the number of items -1 if it's the footer view, whether or not footerVisible is true
     */
    @Override
    public long getItemId(int i) {
        // Past the items this returns size - 1, which is -1 when the list is empty, and it can
        // equal the position of the last real item rather than a thumbnail id.
        if (i >= items.size())
            return (long) (items.size() - 1);
        return (long) items.get(i).id;
    }

    /**
     * Gets the view for the i_th item to use in GridView. It may be the footer view or a ThumbnailItem view
     * @param i index of the item
     * @param view reusable view object. If it's an ImageView, it is reused for the ThumbnailItem, otherwise a new ImageView is inflated
     * @param viewGroup the parent viewGroup
     * @return the view for the i_th item
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The footer is a single shared ProgressBar and is never recycled through the convertView
        // path.
        if (footerVisible && i >= items.size())
            return loadingView;

        ImageView v;
        // A recycled view may be the footer ProgressBar, so only an ImageView is reused; anything
        // else means a fresh view is inflated.
        if (view != null && view instanceof ImageView) {
            v = (ImageView) view;
        }
        else {
            v = (ImageView) inflater.inflate(R.layout.image_searcher_item, null, false);
        }
        // With the footer hidden, an index past the items would throw here, so callers must stay
        // within getCount().
        if (v != null)
            v.setImageBitmap(items.get(i).bitmap);
        return v;
    }

}
