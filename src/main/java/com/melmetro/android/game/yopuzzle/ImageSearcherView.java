package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import app.data.AlbumInfo;
import app.data.SaveSlot;
import app.device.BitmapUtils;
import app.device.NetworkUtils;

import com.melmetro.android.game.yopuzzleBirds.R;

import java.io.File;

/**
 * View for users to search images via search engines and select one for creating puzzle game.
 */
public class ImageSearcherView {
    private final Context context;
    private final View rootView;
    private final EditText keywordEdit;
    private final ImageSearcher searcher;
    private final ThumbnailAdapter adapter;
    private GridView grid;
    /**
     * Holds the seq of the latest result, which is also passed to loadNextPage() as the page to
     * request.
     */
    public int page = 0; // page of current loaded images, 0 means not loading any page
    /**
     * A single shared Runnable means repeated posts from onItemAdded all trigger the same refresh on
     * the UI thread.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Run in UI thread
            adapter.notifyDataSetChanged();
        }
    };
    private final Handler handler;
    private final Bitmap brokenBitmap;

    ImageSearcherView(Context context, View rootView, Handler mainHandler) {
        this.context = context;
        this.handler = mainHandler;
        this.rootView = rootView;
        // Shared placeholder for failed downloads; items that use it are added with ownsBitmap
        // false so clearItems() never recycles it, and only release() frees it.
        this.brokenBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_img);

        grid = (GridView) rootView.findViewById(R.id.grid_thumb);
        adapter = new ThumbnailAdapter(context);
        grid.setAdapter(adapter);

        searcher = new GoogleImageSearcher();
        searcher.setListener(new ImageSearcher.Listener() {
            // Set by stop() and reset by onPageStart(), so results that arrive after a cancel are
            // dropped instead of being added to a cleared adapter.
            boolean stopped = false;

            @Override
            public void onPageStart(int page, int maxPages) {
                this.stopped = false;
            }

            @Override
            public void onItemAdded(String thumbUrl, String imageUrl, int seq) {
                // get the latest loaded page
                ImageSearcherView.this.page = seq;

                Bitmap bitmap;
                boolean ownsBitmap = true;
                File file = NetworkUtils.downloadToTempFile(thumbUrl, "net-thumb", ".jpg");
                if (file != null) {
                    // A stopped search skips the decode but still deletes the temporary file.
                    if (this.stopped)
                        bitmap = null;
                    else {
                        bitmap = BitmapUtils.decodeFile(file.getAbsolutePath(), null);
                    }
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                    catch (Exception e) {
                        Log.d("ImageSearcherView", e.getMessage());
                    }
                }
                else {
                    bitmap = brokenBitmap; // bitmap is displayed only, not recycled here or later
                    ownsBitmap = false;
                }
                if (bitmap != null) {
                    // The flag is checked again after decoding, since stop() may have been called
                    // while the decode was running; an owned bitmap decoded in that window is
                    // recycled so it does not leak.
                    if (this.stopped) {
                        if (ownsBitmap)
                            bitmap.recycle();
                    }
                    else {
                        adapter.addBitmap(bitmap, seq, ownsBitmap);
                        rootView.post(refreshRunnable);
                    }
                }
            }

            @Override
            public void onSearchDone(int found) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A zero total or zero found on this page shows the no-more-results toast,
                        // and the footer is hidden either way.
                        boolean warning = searcher.getResultCount() == 0;
                        adapter.setFooterVisible(false);
                        if (warning || found == 0)
                            Toast.makeText(ImageSearcherView.this.context, R.string.no_more_search_result, Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void stop() {
                this.stopped = true;
            }
        });

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public int lastTotal = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Resetting on every scroll-state change lets reaching the bottom again trigger
                // another load attempt for the same total.
                lastTotal = 0;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the last item becomes visible
                if (firstVisibleItem + visibleItemCount == totalItemCount && lastTotal < totalItemCount) {
                    if (!searcher.isSearching()) {
                        lastTotal = totalItemCount;
                        // Passes the current page field, which holds the seq of the last received
                        // result.
                        loadNextPage(page);
                    }
                }
            }
        });

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThumbnailAdapter.ThumbnailItem item = (ThumbnailAdapter.ThumbnailItem) adapter.getItem(position);
                if (item != null)
                    requestImage(item.id);
            }
        });

        ((Button) rootView.findViewById(R.id.btn_search_image)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSearcherView.this.onSearchClick(v);
            }
        });

        keywordEdit = (EditText) rootView.findViewById(R.id.ed_keyword);
        keywordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return ImageSearcherView.this.onKeyEnter(v, keyCode, event);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
    }

    private void onSearchClick(View v) {
        onSearch();
    }

    private boolean onKeyEnter(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            onSearch();
            return true;
        }
        return false;
    }

    /**
     * Cancels the current loading, clears the results and starts a new search.
     *
     * @param keyword search by what keyword
     */
    private void startSearch(String keyword) {
        // Cancel before clearing, so an in-flight request cannot add items to the new result list.
        searcher.cancel();

        adapter.clearItems();
        this.page = 0;

        adapter.setFooterVisible(true);
        searcher.search(keyword);
    }

    /**
     * Loads next page if not done yet, and show the loading hint, if the loading can start
     *
     * @param page the next page to load
     */
    private void loadNextPage(int page) {
        // The footer is shown only when a load actually starts, so an exhausted search does not
        // leave the progress bar visible.
        if (!searcher.isSearching() && searcher.loadPage(page)) {
            // shows the progressbar to indicate loading now
            adapter.setFooterVisible(true);
        }
    }

    /**
     * {@code ImageSearcherView} does not create the puzzle. It asks the handler to create a
     * puzzle by passing the keyword and the image selected by user
     *
     * @param selectedIndex Index of the image for the puzzle
     */
    private void requestImage(int selectedIndex) {
        String imageKeyword = keywordEdit.getText().toString();

        // The searcher carries the selection and adapter inside AlbumInfo so the receiving handler
        // can reach the chosen image.
        searcher.selectedIndex = selectedIndex;
        searcher.adapter = adapter;
        AlbumInfo albumInfo = new AlbumInfo("google", imageKeyword, searcher.getResultCount(), 4, searcher);
        SaveSlot saveSlot = new SaveSlot();
        saveSlot.albumInfo = albumInfo;
        saveSlot.slotIndex = 0;

        Message msg = new Message();
        msg.what = 4;
        msg.obj = saveSlot;
        handler.sendMessage(msg);
    }

    private void onSearch() {
        String keyword = keywordEdit.getText().toString().trim();
        // Blank or whitespace-only keywords are ignored without hiding the keyboard.
        if (keyword.length() < 1)
            return;

        hideKeyboard();
        startSearch(keyword);
    }

    /**
     * Releases all resources owned by the view, such as searcher and adapter
     */
    public void release() {
        searcher.cancel();
        adapter.clearItems();

        // Recycled after clearItems(), which never recycles this shared bitmap because it is not
        // owned, so it is freed once here.
        if (brokenBitmap != null && !brokenBitmap.isRecycled())
            brokenBitmap.recycle();
    }

    public void onPause() {
        hideKeyboard();
    }
}
