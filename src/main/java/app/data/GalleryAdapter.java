/*
 * Supplies a Gallery widget with one fixed-size ImageView per added drawable resource, in the
 * order the resources were added. The constructor reads the display's scaled density and sets a
 * default item size of 64 by 96 density units, and setItemSize replaces that size. getView builds
 * each item's view on first request using the size stored at that moment, then keeps it in the
 * item for later calls.
 */
package app.data;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.melmetro.android.game.yopuzzleBirds.R;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

    private final Context context;
    private final float density;
    private int itemWidth;
    private int itemHeight;
    private final ArrayList<Item> items = new ArrayList<>();

    public GalleryAdapter(Context context) {
        DisplayMetrics metrics;
        
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.scaledDensity;
        // Sizes are converted to pixels by scaledDensity and truncated; at a scaledDensity of 2.0
        // the default becomes 128 by 192 pixels.
        itemWidth = (int) (density * 64);
        itemHeight = (int) (density * 96);
    }

    public void addItem(int drawable) {
        Item  item = new Item();
        item.drawable = drawable;
        items.add(item);
    }

    /**
     * Only views not yet built pick up the new size, because getView never resizes a cached view.
     */
    public void setItemSize(int width, int height) {
        itemWidth = (int) (width * density);
        itemHeight = (int) (height * density);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view;
        Item item;

        item = items.get(position);
        // The view built here is returned for this position on every later call, so convertView
        // plays no part and the image is stretched with FIT_XY to fill the fixed size.
        if (item.view == null) {
            view = new ImageView(context);
            view.setImageResource(item.drawable);
            view.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setBackgroundResource(R.drawable.gallery_background);
            item.view = view;
        }
        return item.view;
    }

    static class Item {

        ImageView view;
        int drawable;
    }
}
