/*
 * Loads levels from image search results held in the album info. The searcher gives the level
 * count and, for level n, the URL at index n-1. Each load downloads to a temporary .jpg, decodes
 * it with the caller's options and deletes it. Without a searcher there are no levels.
 */
package app.album.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.data.AlbumInfo;
import app.device.BitmapUtils;
import app.device.NetworkUtils;

import com.melmetro.android.game.yopuzzle.ImageSearcher;

import java.io.File;

public class NetSource extends AlbumSource
{

	public NetSource(Context context, AlbumInfo albumInfo)
	{
		super();
		mSearcher = albumInfo.searcher;
	}

	@Override
    public int getLevelCount()
	{
		if (mSearcher == null) {
			return 0;
        }
		return mSearcher.getCount();
	}

	@Override
	public Bitmap loadLevel(int level, BitmapFactory.Options options)
	{
		if (mSearcher == null) {
			return null;
		}

		File     t_TempFile = NetworkUtils.downloadToTempFile(mSearcher.getUrl(level - 1), "net", ".jpg");
		if (t_TempFile == null) {
			return null;
		}
		
		Bitmap  t_Bitmap = BitmapUtils.decodeFile(t_TempFile.getAbsolutePath(), options);
		t_TempFile.delete();
		
		return t_Bitmap;
	}

	private ImageSearcher  mSearcher;

}
