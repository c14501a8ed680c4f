/*
 * Lists saved games from the app's private files directory in a grid, loading each save file and
 * its thumbnail only when its row is first drawn. refresh rescans the directory into
 * SavedGamesAdapter, whose getView parses each SavedGame and starts a SaveThumbnailTask that
 * shares the panel's ImageCache with the UI thread. User actions become Handler messages: a row
 * tap sends the save with id 17, the main menu button sends id 5, and a confirmed delete sends the
 * save's file path with id 18. The dialog field lets at most one details or delete dialog be open
 * at a time.
 */
package ui.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.Dialogs;
import app.album.source.AlbumSource;
import app.data.SavedGame;
import app.device.BitmapUtils;
import app.device.ImageCache;
import com.melmetro.android.game.yopuzzleBirds.R;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SavedGamesPanel
{
	private final Context			context;
	private final Resources			resources;
	private final View				view;
	private final GridView			gridView;
	private final SavedGamesAdapter	adapter;
	private final ImageCache		bitmapCache;
	private final Handler			handler;
	/**
	 * Non-null while a details or delete dialog is showing; both show methods return early in that
	 * case, and each dialog's button listener sets it back to null.
	 */
	private Dialogs					dialog;

	public SavedGamesPanel(Context context, ImageCache cache, View view, Handler handler)
	{
		this.context = context;
		this.resources = context.getResources();
		this.handler = handler;
		this.view = view;
		this.bitmapCache = cache;
		this.gridView = (GridView) view.findViewById(R.id.gridview_saved_games);
		this.adapter = new SavedGamesAdapter(context);

		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SavedGameItem sg = (SavedGameItem) parent.getAdapter().getItem(position);
				// A row whose file failed to load keeps a null save, so tapping it does nothing.
				if (sg.save != null)
					postMessage(sg.save, 17);
			}
		});

		Button button = (Button) view.findViewById(R.id.BtnMainMenu);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				postMessage(null, 5);
			}
		});
	}

	/**
	 * One grid row: the directory scan sets only path, while title, thumbnailPath and save stay
	 * null until getView loads the file successfully.
	 */
	private static class SavedGameItem
	{
		public String		title;
		public String		path;
		public String		thumbnailPath;
		public SavedGame	save;
	}
	
	/**
	 * Placeholder drawable that ties an ImageView to the task filling it; the weak reference keeps
	 * the view's drawable from holding the task alive.
	 */
	static class ThumbnailDrawable extends BitmapDrawable
	{
		private final WeakReference<SaveThumbnailTask> taskRef;

		public ThumbnailDrawable(Resources res, Bitmap img, SaveThumbnailTask task)
		{
			super(res, img);
			taskRef = new WeakReference<SaveThumbnailTask>(task);
		}

		public SaveThumbnailTask getTask()
		{
			return taskRef.get();
		}
	}

	/**
	 * Returns false when the view already waits on a task for the same path, so no duplicate load
	 * starts; a task for another path, as when a recycled row now shows a different save, is
	 * cancelled and true is returned.
	 */
	private static boolean cancelPotentialLoad(String path, ImageView imageView)
	{
		SaveThumbnailTask loadTask = getTask(imageView);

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

	/**
	 * Finds the pending task through the view's current drawable; once a real bitmap has replaced
	 * the placeholder, or the task has been collected, this returns null.
	 */
	private static SaveThumbnailTask getTask(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ThumbnailDrawable)
			{
				ThumbnailDrawable downloadedDrawable = (ThumbnailDrawable) drawable;
				return downloadedDrawable.getTask();
			}
		}
		return null;
	}
	
	/**
	 * On a cache miss the placeholder is set before execute, so getTask can find the task both
	 * when the view is bound again and when the task finishes.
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
				SaveThumbnailTask task = new SaveThumbnailTask(path, imageView);
				ThumbnailDrawable downloadedDrawable = new ThumbnailDrawable(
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

	/**
	 * Puts obj and the id into a new Message; obj is null for the main menu button.
	 */
	private void postMessage(Object obj, int messageId)
	{
		Message message = new Message();
		message.obj = obj;
		message.what = messageId;
		handler.sendMessage(message);
	}

	private void showDeleteDialog(final SavedGameItem game)
	{
		if (dialog != null)
			return;

		Dialogs.DialogBuilder db = new Dialogs.DialogBuilder(context);
		db.setTitle(context.getString(R.string.app_name)).setMessage(context.getString(R.string.dlg_delete_msg))
				.setCancelable(false);
		db.setPositiveButton(android.R.string.yes);
		db.setNegativeButton(android.R.string.no);

		// The dialog field is cleared first so another dialog can open. On button code 2 the row
		// is dropped, the grid redrawn, the cached thumbnail evicted and the file path passed on
		// with id 18; the file itself is not touched here.
		db.setButtonListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SavedGamesPanel.this.dialog = null;
				if (which == 2)
				{
					adapter.removeSave(game);
					adapter.notifyDataSetChanged();
					bitmapCache.remove(game.thumbnailPath);
					postMessage(game.save.filePath, 18);
				}
			}
		});

		dialog = db.build(2, false);
		dialog.show();
	}

	private void showDetailsDialog(final SavedGameItem game)
	{
		if (dialog != null)
			return;
		
		// The album source is built only to read how many images are loaded and how many levels
		// the album has; both counts use the level count as the total.
		AlbumSource source = AlbumSource.createSource(context, game.save.albumInfo);
		int loadedCount = source.getLoadedCount();
		int imageCount = source.getLevelCount();
		
		String totalString = context.getString(R.string.text_total);
		int totalScore = game.save.totalScore;

		String timeString = context.getString(R.string.text_time);
		int totalTime = game.save.totalTime;

		String levelString = context.getString(R.string.text_level);
		int currentLevel = game.save.currentLevel;

		String cacheString = context.getString(R.string.text_cache);

		Dialogs.DialogBuilder db = new Dialogs.DialogBuilder(context);
		// For example, with currentLevel 3 and 10 levels the third line reads the level label
		// followed by "3 / 10", and with 4 loaded the last line ends in "4 / 10".
		db.setTitle(context.getString(R.string.app_name)).setMessage(
				totalString + totalScore + "\n" + 
		      timeString + totalTime + "\n" + 
				levelString + currentLevel + " / " + imageCount + "\n" + 
				cacheString + loadedCount + " / " + imageCount).setCancelable(true);
		db.setPositiveButton(R.string.btn_delete);
		db.setNegativeButton(R.string.btn_close);

		db.setButtonListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cleared before opening the delete dialog; otherwise showDeleteDialog's guard
				// would still see this dialog and return without showing anything.
				SavedGamesPanel.this.dialog = null;
				if (which == 2)
				{
					showDeleteDialog(game);
				}
			}
		});

		dialog = db.build(1, false);
		dialog.show();
	}
	
	public void clearAdapter()
	{
		if (adapter != null)
			adapter.clearSaves();
	}

	public void release()
	{
		clearAdapter();
	}

	/**
	 * The adapter is detached during the rescan and reattached afterwards; the empty-list text and
	 * the main menu button are shown only when no saves were found.
	 */
	public void refresh()
	{
		gridView.setAdapter(null);
		adapter.scanSaves();
		int count = adapter.getCount();

		TextView tv = (TextView) view.findViewById(R.id.text_view);
		tv.setVisibility(count > 0 ? View.GONE : View.VISIBLE);

		Button btnMainMenu = (Button) view.findViewById(R.id.BtnMainMenu);
		btnMainMenu.setVisibility(count > 0 ? View.GONE : View.VISIBLE);

		gridView.setAdapter(adapter);
	}

	private class SavedGamesAdapter extends BaseAdapter
	{
		private final Context					context;
		private final LayoutInflater			inflater;
		private final ArrayList<SavedGameItem>	saves;

		private final String				gameTypes[];
		private final String				gameModes[];
		private final String				gameLabel;
		private final String				themeLabel;
		private final String				levelLabel;
		private final String				modeLabel;
		/**
		 * Row backgrounds alternate by position: even rows use the first color and odd rows the
		 * second, so position 3 gives index 1.
		 */
		private final int[]					rowColors	= { 0xa0ffffff, 0x80ffffff };

		public SavedGamesAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater) context
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.saves = new ArrayList<SavedGameItem>();

			Resources res = context.getResources();
			this.gameTypes = res.getStringArray(R.array.game_type);
			this.gameModes = res.getStringArray(R.array.game_mode);
			this.gameLabel = res.getString(R.string.text_game);
			this.themeLabel = res.getString(R.string.text_theme);
			this.levelLabel = res.getString(R.string.text_level);
			this.modeLabel = res.getString(R.string.text_mode);
		}

		/**
		 * Adds any name ending in .yo as a row and always returns false, so the array returned by
		 * list stays empty and the filter is used only for this side effect.
		 */
		private boolean addSaveFile(File dir, String fileName)
		{
			if (fileName.endsWith(".yo"))
			{
				String fullPath = dir + File.separator + fileName;

				SavedGameItem save = new SavedGameItem();
				save.path = fullPath;
				this.saves.add(save);
			}
			return false;
		}
		
		private void removeSave(SavedGameItem save)
		{
			this.saves.remove(save);
		}
		
		public void clearSaves()
		{
			saves.clear();
			notifyDataSetChanged();
		}

		/**
		 * Clearing first stops repeated refreshes from duplicating rows; rows follow the order in
		 * which File.list visits names, which the platform does not promise to be sorted.
		 */
		public void scanSaves()
		{
			clearSaves();
			File dir = context.getFilesDir();

			dir.list(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String fileName)
				{
					return addSaveFile(dir, fileName);
				}
			});
		}

		@Override
		public int getCount()
		{
			return saves.size();
		}

		@Override
		public Object getItem(int position)
		{
			return saves.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder;

			if (view == null)
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.load_game_item, null, false);
				holder.icon = (ImageView) view.findViewById(R.id.album_icon);
				holder.title = (TextView) view.findViewById(R.id.album_title);
				holder.infoButton = (ImageButton) view.findViewById(R.id.btn_info);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// Each save file is parsed on the first getView for its row and kept in the item, so
			// later scrolls reuse it; a failed load leaves save null and is tried again on the
			// next bind.
			SavedGameItem game = saves.get(position);
			if (game.save == null)
			{
				SavedGame save = new SavedGame(context);

				// Load from saved game file
				if (save.load(game.path))
				{
					game.save = save;

					Time time = new Time();
					// save.game is used as a 1-based index and gameMode as a 0-based one: game 1
					// with mode 0 selects gameTypes[0] and gameModes[0].
					String type = gameTypes[save.game - 1];
					String mode = gameModes[save.gameMode];
					time.set(save.timeStamp);
					game.title = String.format("%s%s\n%s%s\n%s%s\n%s%d  %s", 
							gameLabel, type,
							modeLabel, mode,
							themeLabel, save.albumInfo.albumTitle,
							levelLabel, save.currentLevel,
							time.format3339(true));
					game.thumbnailPath = save.getThumbnailPattern();
				}
			}

			if (game.save != null)
			{
				holder.title.setText(game.title);
				// The item travels on the button's tag, so the click handler reads the row the
				// recycled view shows now, not the row it was created for.
				holder.infoButton.setTag(game);
				holder.infoButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						final SavedGameItem game = (SavedGameItem) view.getTag();
						showDetailsDialog(game);
					}
				});

				// Row background color
				view.setBackgroundColor(rowColors[position % rowColors.length]);

				// Load thumbnail
				loadThumbnail(game.thumbnailPath, holder.icon);
			}
			else
			{
				// Every field is reset so a recycled view cannot keep an earlier row's title, icon
				// or info action.
				holder.title.setText(null);
				holder.infoButton.setOnClickListener(null);
				holder.icon.setImageDrawable(null);
			}

			return view;
		}

		class ViewHolder
		{
			public ImageView	icon;
			public TextView		title;
			public ImageButton	infoButton;
		}
	}

	/**
	 * Decodes one save thumbnail off the UI thread; cancelPotentialLoad compares its path field,
	 * and the view is held weakly so the task does not keep it alive.
	 */
	class SaveThumbnailTask extends AsyncTask<String, Void, Bitmap>
	{
		private String					path			= null;
		private final WeakReference<ImageView>	imageRef;

		public SaveThumbnailTask(String path, ImageView imageView)
		{
			this.path = path;
			imageRef = new WeakReference<ImageView>(imageView);
		}

		protected Bitmap doInBackground(String... params)
		{
			Bitmap b = BitmapUtils.decodeFile(path, null);
			if (b != null)
			{
				// Rotate landscape thumbnails to portrait
				int width = b.getWidth();
				int height = b.getHeight();
				if (width > height)
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
					b.recycle();
					b = rotatedBitmap;
				}
			}

			if (b != null)
			{
				// Check again to make sure not double insert cache
				Bitmap b2 = bitmapCache.get(path);
				if (b2 != null)
				{
					// If another task cached this path first, the new copy is recycled and the
					// cached one is returned, so the cache keeps one bitmap per path.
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

		protected void onPostExecute(Bitmap bitmap)
		{
			if (isCancelled() || bitmap == null)
				return;

			if (imageRef != null)
			{
				ImageView imageView = imageRef.get();
				SaveThumbnailTask task = getTask(imageView);
				// The view may have been rebound to another path since this task began; the bitmap
				// is applied only if the view's drawable still points at this task.
				if ((this == task) && imageView != null)
				{
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
