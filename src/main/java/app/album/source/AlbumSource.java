/*
 * Picks an image source for an album by its source type, then loads that source's numbered images,
 * called levels and counted from 1, on a background thread that reports through an Android
 * Handler. startLoading sends MESSAGE_PROCESS. It then either retargets a live LoadThread or
 * cancels it and starts a new one. The thread decodes the requested level scaled to fit the target
 * size and sends it as MESSAGE_BITMAP or MESSAGE_FAILED. When the source allows it, the thread
 * goes on to fetch later levels that are not loaded yet. Subclasses supply getLevelCount and
 * loadLevel, and may override the key, the loaded checks and the preload flag.
 */
package app.album.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.data.AlbumInfo;
import app.device.BitmapUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AlbumSource
{
	/**
	 * Maps sourceType 0 to 5 to a subclass; any other value returns null, so callers must check
	 * the result.
	 */
	public static AlbumSource createSource(Context context, AlbumInfo albumInfo)
	{
		AlbumSource source = null;
		switch (albumInfo.sourceType) {

			case 0:
			source = new ResourceSource(context);
			break;
			
			case 3:
			source = new MediaStoreSource(context, albumInfo);
			break;

			case 1:
			source = new FavoritesSource(context);
			break;

			case 2:
			source = new WebSource(context, albumInfo);
			break;
		
			case 4:
			source = new NetSource(context, albumInfo);
			break;

			case 5:
			source = new BottleSource(context, albumInfo);
			break;

		}
		return source;
	}

	public AlbumSource()
	{
		mLoader    = null;
	}

	/**
	 * A null key keeps startLoading from ever reusing a running loader for this source.
	 */
	public String getKey()
	{
		return null;
	}

	/**
	 * Every subclass shown overrides this and loadLevel; the base versions throw.
	 */
	public int getLevelCount()
	{
		throw new NullPointerException();
	}

	/**
	 * By default every level counts as loaded; WebSource counts its cached files instead.
	 */
	public int getLoadedCount()
	{
		return getLevelCount();
	}

	public boolean isComplete()
	{
		return true;
	}

	public boolean isPreloadEnabled()
	{
		return false;
	}

	public boolean isLevelLoaded(int level)
	{
		return true;
	}

	/**
	 * This only raises the thread's quit flag and drops the reference, without waiting. The thread
	 * stops at its next check, and a bitmap it finishes in the meantime is recycled instead of
	 * sent.
	 */
	public void cancel()
	{
		if (mLoader != null) {
			mLoader.cancel();
			mLoader = null;
		}
	}

	public Bitmap loadLevel(int level, BitmapFactory.Options options)
	{
		throw new NullPointerException();
	}

	public void startLoading(int level, int width, int height, Handler handler)
	{
		// With no levels only MESSAGE_DONE is sent and nothing is loaded.
		if (getLevelCount() <= 0) {
			handler.sendEmptyMessage(MESSAGE_DONE);
			return;
		}

		// Levels are 1-based, so a request for zero or a negative level loads the first level.
		if (level <= 0) {
			level = 1;
		}

        // MESSAGE_PROCESS goes out before any reuse decision, so the handler gets it on every call
        // for a source with at least one level.
        handler.sendEmptyMessage(MESSAGE_PROCESS);
		
        if (mLoader != null && mLoader.isAlive()) {
        	String t_Key = mLoader.getKey();
        	// getLevel moves forward as the thread preloads, so a thread is reused only while it
        	// still sits on the requested level for the same non-null key. Reuse just swaps in the
        	// new handler and size.
        	if (mLoader.getLevel() != level || t_Key == null || !t_Key.equals(getKey())) {
        		mLoader.cancel();
        		mLoader = null;
        	}
        	else {
        		mLoader.setTarget(handler, level, width, height);
        		return;
        	}
        }

        // The key is captured now, so a later request compares against the key this thread was
        // started with.
        mLoader = new LoadThread(this, getKey());
        mLoader.setTarget(handler, level, width, height);
        mLoader.start();
    }
    
    
	private static final String	TAG = "AlbumSourceAdapter";

    public static final int 	MESSAGE_PROCESS = 0;
    public static final int 	MESSAGE_BITMAP = 1;
    public static final int 	MESSAGE_FAILED = 2;
	public static final int 	MESSAGE_DONE = 8;

	/**
	 * attempts is checked before it grows, so one thread makes at most 11 loop passes: the target
	 * level plus up to 10 preloads.
	 */
	private static final int 	COUNT_MAX = 10;

	
	final class LoadThread extends Thread
	{
	    private boolean     quitRequested = false;
	    private String      key;
	    private AlbumSource owner = null;
	    private Handler     handler = null;
		/**
		 * setTarget writes handler and the target fields under handlerLock, and the send methods
		 * read handler under the same lock, so a message never goes to a handler that is being
		 * replaced.
		 */
		private Lock        handlerLock = new ReentrantLock();
		private Lock        quitLock = new ReentrantLock();
	    private int 		targetLevel;
	    private int			level;
	    private int 		targetWidth;
	    private int			targetHeight;
	    private int     	attempts = 0;

		LoadThread(AlbumSource source, String albumKey)
		{
			owner = source;
			key = albumKey;
		}
	
	    private boolean isQuitRequested()
		{
			boolean t_quit = false;
			quitLock.lock();
			t_quit = quitRequested;
			quitLock.unlock();
			return t_quit;
		}
	
	    private void sendBitmap(Bitmap bitmap)
		{
	        handlerLock.lock();
	        if (handler != null) {
	            Message msg = new Message();
	            msg.what = MESSAGE_BITMAP;
	            msg.obj = bitmap;
	            handler.sendMessage(msg);
	        }
	        handlerLock.unlock();
	    }
	
	    private void sendStatus(int what)
		{
	        handlerLock.lock();
	        if (handler != null) {
	        	handler.sendEmptyMessage(what);
	        }
	        handlerLock.unlock();
	    }
	
		public String getKey()
		{
			return key;
		}

		public int getLevel()
		{
			return level;
		}

		public void cancel()
		{
	    	Log.d(TAG, String.format("[%d] Require to quit thread.", getId()));
	    	quitLock.lock();
	        quitRequested = true;
	        quitLock.unlock();
	    }

	    public void setTarget(Handler handler, int level, int width, int height)
		{
	    	handlerLock.lock();
			this.targetWidth = width;
			this.targetHeight = height;
	    	this.handler = handler;
	    	this.targetLevel = level;
	    	this.level = level;
	        handlerLock.unlock();
	    }
	
		@Override
	    public void run()
	    {
	        attempts = 0;
	        
	        while (true) {
	        	
	        	if (isQuitRequested()) {
	                Log.d(TAG, String.format("[%d] Required quit.", getId()));
	                break;
	        	}
	        	
	        	if (attempts > COUNT_MAX) {
	                Log.d(TAG, String.format("[%d] Reached max limit.", getId()));
	                break;
	        	}
	
		        // Stops once past the last level, for example after preloading level 5 of a
		        // 5-level source.
		        if (level > owner.getLevelCount()) {
		        	Log.d(TAG, String.format("[%d] All levels has loaded.", getId()));
		        	break;
		        }

	        	if (level == targetLevel) {
		        	Log.d(TAG, String.format("[%d] Load album:%s level:%d", getId(), key, level));

		        	BitmapFactory.Options  t_Options = new BitmapFactory.Options();
		        	// The first pass reads only the image size and decodes no pixels.
		        	t_Options.inJustDecodeBounds = true;

		        	Bitmap   t_Bitmap  = owner.loadLevel(level, t_Options);
		            // A size below 1 in either direction means the source could not be read, so
		            // the handler gets MESSAGE_FAILED and the thread ends.
		            if (t_Options.outWidth < 1) {
		                sendStatus(MESSAGE_FAILED);
	                	break;
		            }
		            if (t_Options.outHeight < 1) {
		                sendStatus(MESSAGE_FAILED);
	                	break;
		            }

	                // Fits the image inside the target box and keeps its aspect ratio, because the
	                // smaller scale wins. For 2000x1000 into 800x600, scaleW 0.4 is below scaleH
	                // 0.6, which gives 800x400. For 1000x2000, scaleW 0.8 is above scaleH 0.3,
	                // which gives 300x600.
	                float fScaleW = (float)targetWidth / t_Options.outWidth;
	                float fScaleH = (float)targetHeight / t_Options.outHeight;
	                float fWidth = (float)targetWidth;
	                float fHeight = t_Options.outHeight * fScaleW;
	                if (fScaleW > fScaleH) {
	                	fWidth = t_Options.outWidth * fScaleH;
	                	fHeight = (float)targetHeight;
	                }
	                int   t_Width = (int)fWidth;
	                int   t_Height = (int)fHeight;
		            // The second pass loads the level again and decodes pixels, subsampled toward
		            // the fitted size.
		            t_Options.inSampleSize = BitmapUtils.calculateSampleSize(t_Options, t_Width, t_Height);
		            t_Options.inJustDecodeBounds = false;
		            t_Bitmap = owner.loadLevel(level, t_Options);
	                if (t_Bitmap == null) {
	                    sendStatus(MESSAGE_FAILED);
	                	break;
	                }
	                // Subsampling only shrinks by whole factors, so any remaining mismatch is
	                // fixed by an exact scale. The decoded bitmap is recycled only when the scaled
	                // copy was created.
	                if (t_Bitmap.getWidth() != fWidth || t_Bitmap.getHeight() != fHeight) {
	                	Bitmap t_Scaled = Bitmap.createScaledBitmap(t_Bitmap, t_Width, t_Height, true);
	                    if (t_Scaled != null) {
	                        t_Bitmap.recycle();
	                        t_Bitmap = t_Scaled;
	                    }
	                }
	                // A cancel that arrives during decoding drops the result rather than sending
	                // it.
	                if (isQuitRequested()) {
	                	t_Bitmap.recycle();
	                }
	                else {
	                	sendBitmap(t_Bitmap);
	                }
		        }
	        	else if (!owner.isLevelLoaded(level)) {
		        	// Preloading asks only for bounds. For WebSource that still downloads and
		        	// caches the file, which is what makes the level count as loaded.
		        	Log.d(TAG, String.format("[%d] Preload album:%s level:%d", getId(), key, level));
		        	BitmapFactory.Options t_Options = new BitmapFactory.Options();
		        	t_Options.inJustDecodeBounds = true;
		        	owner.loadLevel(level, t_Options);
	        	}
	        	
	            // Sources without preloading stop after the requested level.
	            if (!owner.isPreloadEnabled()) {
	                Log.d(TAG, String.format("[%d] Pre-load is disabled.", getId()));
	                break;
	            }
	            
	            // From here on, level no longer equals targetLevel, so later passes take only the
	            // preload branch.
	            ++level;
	            ++attempts;
	        }
	        
	        Log.d(TAG, String.format("[%d] Thread has stopped.", getId()));
	    }
	}

	/**
	 * The current loader thread, or null before the first load and after cancel.
	 */
	private LoadThread mLoader = null;

}
