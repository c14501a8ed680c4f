/*
 * Loads an album's levels by download and keeps each fetched file in a per-album cache. It prefers
 * external storage and falls back to the app cache directory. loadLevel reads the cache first and
 * downloads only on a miss. The loaded checks all test for cached files, and with preloading on,
 * the loader thread fills the cache for later levels through bounds-only loads.
 */
package app.album.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.data.AlbumInfo;
import app.data.SaveCipher;
import app.device.BitmapUtils;
import app.device.FileUtils;
import app.device.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WebSource extends AlbumSource
{
	public WebSource(Context context, AlbumInfo albumInfo)
	{
		super();
		mContext = context;
		mAlbum = albumInfo;
	}
	
	private String joinPath(String path, String name)
	{
		return path + "/" + name;
	}
	
	private String levelPath(String dir, String albumId, int level, String ext)
	{
		return dir + "/" + albumId + "/" + level + ext;
	}
	
	private String cacheDir(boolean external)
	{
		if (external) {
			return FileUtils.getStorageDir("YoPuzzle2/albums/cache/", true).getAbsolutePath();
		}
	
		return mContext.getCacheDir().getAbsolutePath();
	}
	
	/**
	 * Checks four candidates in order: external .webp, external .jpg, internal .webp, internal
	 * .jpg. It returns the first that exists and is readable, or null. The external ones are tried
	 * only when storage is available.
	 */
	private File findCachedFile(String albumId, int level)
	{
		File t_File = null;
	
		if (FileUtils.isStorageAvailable()) {
			String t_Root = cacheDir(true);
			String t_Path = levelPath(t_Root, albumId, level, ".webp");
			t_File = new File(t_Path);
			if (t_File != null) { // WebP
				if (!t_File.exists() || !t_File.canRead()) {
					t_File = null;
				}
			}
			if (t_File == null) { // Jpeg
				t_Path = levelPath(t_Root, albumId, level, ".jpg");
				t_File = new File(t_Path);
				if (t_File != null) {
					if (!t_File.exists() || !t_File.canRead()) {
						t_File = null;
					}
				}
			}
		}
		
		if (t_File == null) {
			String t_Root = cacheDir(false);
			String t_Path = levelPath(t_Root, albumId, level, ".webp");
			t_File = new File(t_Path);
			if (t_File != null) {
				if (!t_File.exists() || !t_File.canRead()) {
					t_File = null;
				}
			}
			if (t_File == null) { // Jpeg
				t_Path = levelPath(t_Root, albumId, level, ".jpg");
				t_File = new File(t_Path);
				if (t_File != null) {
					if (!t_File.exists() || !t_File.canRead()) {
						t_File = null;
					}
				}
			}
		}
		
	
		return t_File;
	}

	/**
	 * Uses the external album directory when storage is mounted and the directory is writable, and
	 * writes no-media marker files there; otherwise it uses the internal one. It always names a
	 * .webp file and returns null when neither directory is writable.
	 */
	private File prepareCacheFile(String albumId, int level)
	{
		String	t_Root = null;
		File	t_Dir = null;
		
		if (FileUtils.isStorageMounted()) {
			t_Root = cacheDir(true);
			String t_Path = joinPath(t_Root, albumId);
			t_Dir = new File(t_Path);
			if (!t_Dir.exists()) {
				try {
					t_Dir.mkdirs();
				} catch (Exception ignore) {
				}
			}
			if (!t_Dir.canWrite()) {
				t_Dir = null;
			}
			else {
				FileUtils.createNoMediaFile(t_Root);
				FileUtils.createNoMediaFile(t_Path);
			}
		}
				
		if (t_Dir == null) {
			t_Root = cacheDir(false);
			String t_Path = joinPath(t_Root, albumId);
			t_Dir = new File(t_Path);
			if (!t_Dir.exists()) {
				t_Dir.mkdirs();
			}
			if (!t_Dir.canWrite()) {
				t_Dir = null;
			}
		}
		

		File	t_File = null;
		if (t_Dir != null) {
			String t_Path = levelPath(t_Root, albumId, level, ".webp");
			t_File = new File(t_Path);
		}

		return t_File;
	
	}

	@Override
	public String getKey()
	{
	    // The album id lets startLoading reuse a running loader for the same album.
	    return mAlbum.albumId;
	}

	@Override
	public int getLoadedCount()
	{
		// Each level costs up to four file checks in findCachedFile.
		int     t_Loaded = 0;
		int     t_Total = getLevelCount();
		for (int index = 1; index <= t_Total; ++index) {
			if (isLevelLoaded(index)) {
				++t_Loaded;
			}
		}

		return t_Loaded;
	}
	

	@Override
    public int getLevelCount()
	{
		return mAlbum.fileCount;
	}

	@Override
	public boolean isComplete()
	{
		// An empty album counts as complete; otherwise the loop stops at the first level without a
		// cached file.
		int     t_Total = getLevelCount();
		for (int index = 1; index <= t_Total; ++index) {
			if (!isLevelLoaded(index)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isLevelLoaded(int level)
	{
		File  t_Cache = findCachedFile(mAlbum.albumId, level);
		if (t_Cache != null) {
			return true;
		}
		
		return false;
	}

	@Override
	public Bitmap loadLevel(int level, BitmapFactory.Options options)
	{
		String  t_AlbumId = mAlbum.albumId;
		File  t_Cache = findCachedFile(t_AlbumId, level);
		if (t_Cache != null) {
			Bitmap  t_Bitmap = BitmapUtils.decodeFile(t_Cache.getAbsolutePath(), options);
			if (t_Bitmap != null) {
				Log.d("WebSource", "Load " + t_Cache.getAbsolutePath());
				return t_Bitmap;
			}
			// A null decode of a cached file is accepted only for a bounds-only request that still
			// got a positive size. Any other failure deletes the cache file and falls through to a
			// fresh download.
			if (!options.inJustDecodeBounds || options.outWidth <= 0 || options.outHeight <= 0) {
				t_Cache.delete();
			}
			else {
				return null;
			}
		}
		
		File     t_TempFile = NetworkUtils.downloadToTempFile(SaveCipher.getImageUrl(t_AlbumId, String.valueOf(level)), t_AlbumId + "-" + level, ".webp");
		if (t_TempFile == null) {
			return null;
		}
		
		Bitmap  t_Bitmap = BitmapUtils.decodeFile(t_TempFile.getAbsolutePath(), options);
		// A bounds-only request still goes on to cache the download without a bitmap, which is how
		// preloading fills the cache. A failed full decode returns null.
		if (t_Bitmap == null && !options.inJustDecodeBounds) {
			return null;
		}

		File t_FileCache = prepareCacheFile(t_AlbumId, level);
		if (t_FileCache != null) {
			try (InputStream  t_InputStream  = new FileInputStream(t_TempFile);
				FileOutputStream t_OutputStream = new FileOutputStream(t_FileCache)) {
				FileUtils.copyStream(t_InputStream, t_OutputStream);
				Log.d("WebSource", "Write " + t_FileCache.getAbsolutePath());
			}
			catch (Exception e) {
				e.printStackTrace();
				// A cache file cut short would count as a loaded level.
				t_FileCache.delete();
			}
		}
		t_TempFile.delete();
		
		return t_Bitmap;
	}

	@Override
	public boolean isPreloadEnabled()
	{
	    return true;
	}
	

	private Context    mContext;
	private AlbumInfo  mAlbum;

}
