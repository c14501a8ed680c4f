/*
 * Loads the levels of a device gallery album. The level count comes from the album info, and for
 * each level GalleryHelper is asked for an image path by album id and level. A missing path
 * returns null; otherwise the file is decoded.
 */
package app.album.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.data.AlbumInfo;
import app.device.BitmapUtils;
import app.device.GalleryHelper;

public class MediaStoreSource extends AlbumSource
{
	public MediaStoreSource(Context context, AlbumInfo albumInfo)
	{
		super();
		mContext = context;
		mInfo = albumInfo;
	}

	@Override
    public int getLevelCount()
	{
		return mInfo.fileCount;
	}

	@Override
	public Bitmap loadLevel(int level, BitmapFactory.Options options)
	{
		String    t_Path = GalleryHelper.getFirstImagePath(mContext.getContentResolver(), mInfo.albumId, level);
		if (t_Path == null) {
			return null;
		}
		
		return BitmapUtils.decodeFile(t_Path, options);
	}

	private Context mContext;
	private final AlbumInfo mInfo;
}
