/*
 * Serves 100 built-in drawables as levels, decoded in RGB_565; level n uses the resource id n-1
 * past default_album.
 */
package app.album.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmetro.android.game.yopuzzle.R;

public class ResourceSource extends AlbumSource 
{
	public ResourceSource(Context context)
	{
		super();
		mContext = context;
	}

	@Override
	public Bitmap loadLevel(int level, BitmapFactory.Options options)
	{
		// This is set on the caller's options, so both the bounds pass and the pixel pass use it.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_album + level - 1, options);
	}
    
	@Override
    public int getLevelCount()
	{
		return 100;
	}

	private Context mContext;

}
