/*
 * Keeps decoded bitmaps in a memory-bounded LRU cache keyed by string, plus a placeholder decoded
 * from resources. Both sides count in kilobytes: the limit is a twelfth of the maximum heap
 * (262144 KB gives 21845 KB), and each entry weighs its byte count divided by 1024.
 */
package app.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.melmetro.android.game.yopuzzleBirds.R;

public class ImageCache {

    private final LruCache<String, Bitmap> cache;
    public Bitmap placeholder;

    public ImageCache(Context context) {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 12;
        final String TAG = "ImageCache";

        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                Log.d(TAG, "Remove "+key);
                // Recycles the bitmap on eviction, removal, clear and replacement alike, so a
                // caller must stop drawing a bitmap once its key can leave the cache.
                oldValue.recycle();
                logCacheUsage();
            }
        };
        
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_image_placeholder);
    }

    private void logCacheUsage() {
        Log.d("ImageCache", "Image Cache Usages: "+cache.size()+"K/"+cache.maxSize()+"K");
    }

    public void put(String key, Bitmap bitmap) {
        Log.d("ImageCache", "Add "+key);
        // An existing entry wins: the new bitmap is not stored and stays the caller's to manage.
        if (get(key) == null)
            cache.put(key, bitmap);
        logCacheUsage();
    }

    public void clear() {
        cache.evictAll();
        // After clear, placeholder is null.
        if (placeholder != null && !placeholder.isRecycled()) {
            placeholder.recycle();
            placeholder = null;
        }
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public Bitmap get(String key) { return cache.get(key); }
} // End ImageCache
