/*
 * Treats each file in a favorites storage directory as one level, using a listing taken once at
 * construction. Level n decodes the n-th entry of that listing, and a missing directory gives zero
 * levels.
 */
package app.album.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.device.BitmapUtils;
import app.device.FileUtils;

import java.io.File;

public class FavoritesSource extends AlbumSource
{

	public FavoritesSource(Context context)
	{
		super();
		mFiles = null;

		File t_Dir = FileUtils.getStorageDir("YoPuzzle2/favorites/", false);
		if (t_Dir.exists()) {
			mFiles = t_Dir.listFiles();
		}
	}

	@Override
	public int getLevelCount()
	{
		return (mFiles == null) ? 0 : mFiles.length;
	}

	@Override
	public Bitmap loadLevel(int level, BitmapFactory.Options options)
	{
		
		if (mFiles == null) {
			return null;
		}
		
		if (level > mFiles.length) {
			return null;
		}
		
		

		return BitmapUtils.decodeFile(mFiles[level - 1].getAbsolutePath(), options);
	}

	private File[] mFiles;

}
