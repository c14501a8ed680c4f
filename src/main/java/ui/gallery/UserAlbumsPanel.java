/*
 * Browses the device's image buckets in a grid, one level deep. The root list shows each bucket
 * with its first image; opening a bucket lists a back entry followed by all of its images. Only
 * one listing task runs at a time: loadAlbum and loadRootAlbums cancel the one in loadTask, detach
 * and clear the adapter, and start a new task that fills the list and reattaches the adapter when
 * it finishes. Tapping an image reports its bucket and position to the JsBridge listener.
 * Thumbnails are decoded in background tasks that share the ImageCache and find their views
 * through placeholder drawables.
 */
package ui.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.AlbumInfo;
import app.data.JsBridge;
import app.device.BitmapUtils;
import app.device.GalleryHelper;
import app.device.ImageCache;
import com.melmetro.android.game.yopuzzleBirds.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserAlbumsPanel
{
	private final View				root;
	private final Context			context;
	private final ContentResolver	resolver;
	private final TextView			albumName;
	private final GridView			grid;
	private final AlbumsAdapter		adapter;
	private final JsBridge			listener;
	private final ImageCache		bitmapCache;
	private final Resources			resources;
	
	/**
	 * The bucket currently open, or null for the root list; reload uses it to decide what to
	 * rebuild.
	 */
	private Album selectedAlbum;
	/**
	 * The running ScanAlbumsTask or LoadAlbumItemsTask, kept so that starting a new listing can
	 * cancel it.
	 */
	private AsyncTask loadTask = null;

	public UserAlbumsPanel(Context context, ImageCache cache, final View root, 
			JsBridge listener)
	{
		this.context = context;
		this.listener = listener;
		this.root = root;
		this.resolver = context.getContentResolver();
		this.albumName = (TextView) root.findViewById(R.id.tv_album_name);
		this.albumName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the album name scrolls the grid back to its first item.
				grid.smoothScrollToPosition(0);
			}
		});
		
		this.grid = (GridView) root.findViewById(R.id.user_gallery_grid);
		this.adapter = new AlbumsAdapter(context);

		this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Album album = (Album) parent.getAdapter().getItem(position);
				selectedAlbum = null;
				
				// kind marks the item: 0 is the back entry, 1 a bucket, 2 a single image.
				switch (album.kind)
				{
				case 0:
					// Back to albums root
					loadRootAlbums();
					break;
					
				case 1:
					// Switch to album
					selectedAlbum = album;
					loadAlbum(album.title, (AlbumInfo) album.source);
					break;

				case 2:
					// Level(s)
					AlbumInfo info = (AlbumInfo) album.source;
					// album.position is the value LoadAlbumItemsTask gave the item, so the first
					// image in a bucket reports 1.
					UserAlbumsPanel.this.listener.selected_external_gallery(info, album.position);
					break;
				}
			}
		});
		
		// Assigned before loadRootAlbums, because the listing and the thumbnails that getView
		// loads need the resources and the cache.
		this.resources = context.getResources();
		this.bitmapCache = cache;
		loadRootAlbums();
	}

	/**
	 * Only appends to the list without notifying; each listing task attaches the adapter when it
	 * finishes, and that is when the grid reads the full list.
	 */
	private void addItem(int position, String title, int kind, String path, Object src)
	{
		Album a = new Album();
		a.position = position;
		a.title = title;
		a.kind = kind;
		a.path = path;
		a.source = src;
		this.adapter.addAlbum(a);
	}

	/**
	 * Returns false when the view already waits on a task for the same path; otherwise any task
	 * for a different path is cancelled and true lets a new load start.
	 */
	private static boolean cancelPotentialLoad(String path, ImageView imageView)
	{
		AlbumThumbnailTask loadTask = getTask(imageView);

		if (loadTask != null)
		{
			String bitmapData = loadTask.path;
			if ((bitmapData == null) || (!bitmapData.equals(path)))
			{
				loadTask.cancel(true);
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	private void cancelLoad()
	{
		if (loadTask != null) 
			loadTask.cancel(true);
	}
	
	private static AlbumThumbnailTask getTask(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AlbumDrawable)
			{
				AlbumDrawable downloadedDrawable = (AlbumDrawable) drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * Back entries never reach here, because getView gives kind 0 a fixed icon.
	 */
	private void loadThumbnail(String path, ImageView imageView)
	{
		// Check in cache first
		Bitmap b = bitmapCache.get(path);

		if (b == null)
		{
			// Not found in cache, try create bitmap in background
			if (cancelPotentialLoad(path, imageView))
			{
				AlbumThumbnailTask task = new AlbumThumbnailTask(path, imageView);
				AlbumDrawable downloadedDrawable = new AlbumDrawable(
				    resources, bitmapCache.placeholder, task);
				imageView.setImageDrawable(downloadedDrawable);
				task.execute();
			}
		}
		else
		{
			// Got bitmap in cache, just show it
			imageView.setImageBitmap(b);
		}
	}
	
	private void loadAlbum(String title, AlbumInfo source)
	{
		// The old task is cancelled before the list is cleared, and the grid is detached so it
		// does not draw from the list while the new task refills it.
		cancelLoad();
		grid.setAdapter(null);
		adapter.clearAlbums();
		albumName.setText(title);

		loadTask = new LoadAlbumItemsTask();
		loadTask.execute(source);
	}

	private void loadRootAlbums()
	{
		cancelLoad();		
		grid.setAdapter(null);
		adapter.clearAlbums();
		albumName.setText(null);

		loadTask = new ScanAlbumsTask();
		loadTask.execute();
	}

	public void stop()
	{
		cancelLoad();
		adapter.clearAlbums();
	}
	
	public void reload()
	{
		if (selectedAlbum == null)
		{
			loadRootAlbums();
		}
		else
		{
			loadAlbum(selectedAlbum.title, (AlbumInfo) selectedAlbum.source);
		}
	}
	
	private static class Album
	{
		public int		position;
		public int		kind;
		public String	title;
		public String	path;
		public Object	source;
	}
	
	static class AlbumDrawable extends BitmapDrawable
	{
		private final WeakReference<AlbumThumbnailTask> taskRef;

		public AlbumDrawable(Resources res, Bitmap img, AlbumThumbnailTask task)
		{
			super(res, img);
			taskRef = new WeakReference<AlbumThumbnailTask>(task);
		}

		public AlbumThumbnailTask getTask()
		{
			return taskRef.get();
		}
	}
	
	class AlbumThumbnailTask extends AsyncTask<String, Void, Bitmap>
	{
		private String								path		= null;
		private final WeakReference<ImageView>	imageRef;

		public AlbumThumbnailTask(String path, ImageView imageView)
		{
			this.path = path;
			this.imageRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			// Passes 210 and 210 as the target size so grid thumbnails stay small; a second cache
			// lookup then keeps one bitmap per path.
			Bitmap b = BitmapUtils.decodeScaled(path, true, 210, 210);
			if (b != null)
			{
				// Check again to make sure not double insert cache
				Bitmap b2 = bitmapCache.get(path);
				if (b2 != null)
				{
					b.recycle();
					b = b2;
				}
				else
				{
					bitmapCache.put(path, b);
				}
			}

			return b;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			if (isCancelled())
			{
				// A cancelled task's bitmap is not shown, though it may already be in the cache
				// for a later bind.
				bitmap = null;
			}
			
			if (imageRef != null && bitmap != null)
			{
				ImageView imageView = imageRef.get();
				AlbumThumbnailTask task = getTask(imageView);
				if ((this == task) && imageView != null)
				{
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	private class AlbumsAdapter extends BaseAdapter
	{
		private final Context			context;
		private final LayoutInflater	inflater;
		private final ArrayList<Album>	albums;

		public AlbumsAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.albums = new ArrayList<Album>();
		}

		public void addAlbum(Album album)
		{
			this.albums.add(album);
		}

		public void clearAlbums()
		{
			albums.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return albums.size();
		}

		@Override
		public Object getItem(int position)
		{
			return albums.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View v;
			ViewHolder holder;

			if (view == null)
			{
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.user_albums_item, null, false);
				holder.icon = (ImageView) v.findViewById(R.id.album_icon);
				holder.title = (TextView) v.findViewById(R.id.album_title);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
				v = view;
			}

			Album album = albums.get(position);
			// Back entries always get the fixed back icon, so a recycled view never keeps an
			// earlier thumbnail for them.
			if (album.kind == 0)
			{
				holder.icon.setImageResource(R.drawable.ico_back);
			}
			else
			{
				loadThumbnail(album.path, holder.icon);
			}

			holder.title.setText(album.title);

			return v;
		}

		private class ViewHolder
		{
			ImageView	icon;
			TextView	title;
		}
	}

	class ScanAlbumsTask extends AsyncTask<Object, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(Object... params)
		{
			// Buckets are sorted by title, and any bucket without a first image path is skipped,
			// so count holds only the buckets actually added.
			ArrayList<AlbumInfo> list = GalleryHelper.getBuckets(resolver);
			int count = 0;
			
			if (list == null || list.size() == 0)
				return 0;
			if (isCancelled()) 
				return 0;

			Collections.sort(list, new Comparator<AlbumInfo>()
			{
				@Override
				public int compare(AlbumInfo a1, AlbumInfo a2)
				{
					return a1.albumTitle.compareTo(a2.albumTitle);
				}
			});
			
			if (isCancelled()) 
				return 0;
			
			for (AlbumInfo o : list)
			{
				String path = GalleryHelper.getFirstImagePath(resolver, o.albumId, 1);
				if (path == null) continue;
				if (isCancelled()) break;
				addItem(0, o.albumTitle, 1, path, o);
				++count;
			}

			return count;
		}

		@Override
		protected void onPostExecute(Integer count)
		{
			TextView tvNoGallery = (TextView) root.findViewById(R.id.tv_no_gallery);
			
			// The grid is attached only for a non-empty scan that was not cancelled; an empty
			// result shows the no-gallery text instead.
			if (count > 0)
			{
				if (!isCancelled())
				{
					if (tvNoGallery != null)
						tvNoGallery.setVisibility(View.GONE);
					grid.setAdapter(adapter);
				}
			}
			else
			{
				if (tvNoGallery != null)
					tvNoGallery.setVisibility(View.VISIBLE);
			}
		}

	}
	
	class LoadAlbumItemsTask extends AsyncTask<Object, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(Object... params)
		{
			String backText = resources.getString(R.string.text_back);
			
			// Back to parent
			addItem(0, backText, 0, null, null);

			AlbumInfo info = (AlbumInfo) params[0];
			ArrayList<String> list = GalleryHelper.queryImagePaths(
					resolver, info.albumId, 0, 0);

			// An empty bucket returns null, but onPostExecute still attaches the adapter, so the
			// grid shows only the back entry.
			if (list == null || list.size() == 0)
				return null;
			
			// The count is stored on the same AlbumInfo that each image item carries to the
			// listener when tapped.
			info.fileCount = list.size();
			int count = 1;
			for (String path : list)
			{
				if (isCancelled()) break;
				// The position of the image within the bucket is 1-based.
				addItem(count, null, 2, path, info);
				++count;
			}

			// Returns the number of images plus one: for 3 images, positions 1 to 3 are used and 4
			// is returned.
			return count;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (!isCancelled())
			{
				// The adapter is attached only when the task was not cancelled, because a newer
				// listing has already cleared the list and will attach it itself.
				grid.setAdapter(adapter);
			}
		}
	}
}
