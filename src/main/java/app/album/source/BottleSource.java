/*
 * Serves one image per album and fetches it over the network on every load. SaveCipher builds the
 * URL from the album title, and the download goes to a temporary .webp file that is decoded with
 * the caller's options and then deleted.
 */
package app.album.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.data.AlbumInfo;
import app.data.SaveCipher;
import app.device.BitmapUtils;
import app.device.NetworkUtils;

import java.io.File;

public class BottleSource extends AlbumSource 
{
	public BottleSource(Context context, AlbumInfo albumInfo )
	{
		mAlbum = albumInfo;
	}

	@Override
	public Bitmap loadLevel(int level, BitmapFactory.Options options)
	{
		File      t_TempFile = NetworkUtils.downloadToTempFile(SaveCipher.getImageUrl(mAlbum.albumTitle, null), "bottle", ".webp");
		if (t_TempFile == null) {
			return null;
		}
		
		Bitmap    t_Bitmap   = BitmapUtils.decodeFile(t_TempFile.getAbsolutePath(), options);
		t_TempFile.delete();
		
		return t_Bitmap;
	}
    
	@Override
    public int getLevelCount()
	{
		return 1;
	}

	
	private AlbumInfo  mAlbum;
}
