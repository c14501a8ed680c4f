/*
 * Holds the current saved game, its album source and the loaded GameSettings, and performs the
 * actions the game screen offers after a level. Score submission and message fetching run on new
 * background threads. Saving the image to the favorites or collections folders and setting the
 * wallpaper run on the calling thread. All results come back as handler messages, using GameView
 * constants or the raw codes 30 and 31.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.album.source.AlbumSource;
import app.data.AlbumInfo;
import app.data.CustomSettings;
import app.data.GameSettings;
import app.data.SaveCipher;
import app.data.SavedGame;
import app.device.DisplayInfo;
import app.device.FileUtils;
import app.device.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFlow {
	public SavedGame savedGame;
	public AlbumSource albumSource;
	public GameSettings settings;
	private final Context context;
	
	GameFlow(Context context, SavedGame game, AlbumSource albumSource) {
		this.savedGame = game;
		this.albumSource = albumSource;
		this.context = context;
		
		settings = new GameSettings(context);
		settings.loadSettings();
	}
	
	/**
	 * The name is stored in settings before the thread starts. The task reads savedGame when it
	 * runs, not when it is created.
	 */
	public void submitScore(final String playername, Handler handler) {
		settings.setMasterName(playername);

		new Thread(new ScoreSubmitTask(playername, handler)).start();
	}

	/**
	 * An album reporting no levels never counts as finished. With 10 levels, currentLevel 10 or
	 * more means finished.
	 */
	public boolean isAlbumFinished() {
		final int total = albumSource.getLevelCount();
		return  total > 0 ? savedGame.currentLevel >= total : false;
	}
	
	public void fetchErrorMessage(String albumId, Handler handler) {
		new Thread(new ErrorFetchTask(albumId, handler)).start();
	}
	
	public boolean isBottleGame() {
		return savedGame.slotIndex == 2;
	}
	
	/**
	 * Album id "-1" uses an md5 hash of the package name instead of the album title. currentLevel
	 * 5 under title "Birds" gives "Birds_4.jpg", so saving the same level again overwrites the
	 * file.
	 */
	private String buildFileName() {
		final AlbumInfo album = savedGame.albumInfo;
		String prefix = album.albumTitle;
		if (album.albumId.equals("-1")) {
			prefix = HashUtils.md5(DisplayInfo.packageName);
		}
		
		return prefix + "_" + (savedGame.currentLevel - 1) + ".jpg";
	}
	
	public void saveToFavorites(Bitmap bitmap, Handler handler) {
		if (!FileUtils.isStorageMounted()) {
			// MSG_EXPORT_EXCEPTION reports failure, MSG_EXPORT_COMPLETE success with the path in obj.
			handler.sendEmptyMessage(GameView.MSG_EXPORT_EXCEPTION);
			return;
		}
		
		// Unlike saveToCollections, this checks that the directory exists after the call and
		// reports failure otherwise.
		final File dir = FileUtils.getStorageDir("YoPuzzle2/favorites/", true);
		if (!dir.exists()) {
			handler.sendEmptyMessage(GameView.MSG_EXPORT_EXCEPTION);
			return;
		}
		
		final String name = buildFileName();
		final String path = dir.getAbsolutePath() + File.separator + name;		
		try {
			FileOutputStream out = new FileOutputStream(path);
			// The image is saved as JPEG at quality 90. Any exception while opening, writing or
			// closing is reported as MSG_EXPORT_EXCEPTION.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.d("GameController", e.getMessage());
			handler.sendEmptyMessage(GameView.MSG_EXPORT_EXCEPTION);
			return;
		}
		
		Message result = new Message();
		result.what = GameView.MSG_EXPORT_COMPLETE;
		result.obj = path;
		handler.sendMessage(result);		
		// Scanning after the success message makes the new file visible to media apps.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
	
	public void saveToCollections(Bitmap bitmap, Handler handler) {
		// A null bitmap returns without sending any message, so the caller gets no reply.
		if (null == bitmap)
			return;
		
		if (!FileUtils.isStorageMounted()) {
			// 31 reports failure; 30 reports success with the path in obj. A missing directory
			// shows up as an exception from the stream.
			handler.sendEmptyMessage(31);
			return;
		}
		
		final File dir = FileUtils.getStorageDir("YoPuzzle2/collections/", true);
		final String name = buildFileName();
		final String path = dir.getAbsolutePath() + File.separator + name;		
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			handler.sendEmptyMessage(31);
			return;
		}
		
		Message result = new Message();
		result.what = 30;
		result.obj = path;
		handler.sendMessage(result);		
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
	
	public void setWallpaper(Bitmap bitmap, Handler handler) {
		// A null bitmap is ignored silently; otherwise exactly one success or failure message is
		// sent.
		if (null == bitmap)
			return;

		WallpaperManager wman = WallpaperManager.getInstance(context);
		try {
			wman.setBitmap(bitmap);
		} catch (Exception ex) {
			handler.sendEmptyMessage(GameView.MSG_WALLPAPER_EXCEPTION);
			return;
		}
		
		handler.sendEmptyMessage(GameView.MSG_WALLPAPER_SUCCESS);
	}
	
	/**
	 * Static, so it reaches no GameFlow state. It makes up to 4 attempts and stops at the first
	 * response with a nonnegative err and a message.
	 */
	public final static class ErrorFetchTask implements Runnable {
		private final String request;
		private final Handler handler;
		
		ErrorFetchTask(String request, Handler handler) {
			this.request = request;
			this.handler = handler;
		}

		public void run() {
			Message message = null;
			final SaveCipher cipher = SaveCipher.getInstance();
			
			final int tries = 4;
			for (int t = 0; t < tries; t++) {
				final String response = cipher.query(request);
				// A null response, or one of 4 characters or fewer, is treated as empty and counts
				// as a used attempt.
				if (response == null || response.length() <= 4)
					continue;

				try {
					final JSONObject json = new JSONObject(response);
					// A missing err or msg key throws JSONException, and the catch below moves on
					// to the next attempt.
					int err = json.getInt("err");
					String msg = null;
					try {
						// The msg string is re-encoded to bytes with the default charset and
						// decoded back as UTF-8.
						msg = new String(json.getString("msg")
								.getBytes(), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Only a nonnegative err with a message is sent as MSG_GALLERY_MESSAGE; otherwise
					// after all tries MSG_DBOTTLE_FAIL is sent.
					if (err >= 0 && null != msg) {
						message = new Message();
						message.what = GameView.MSG_GALLERY_MESSAGE;
						message.arg1 = err;
						message.obj = msg;
						break;
					}
					
				} catch (JSONException ex) {
					continue;
				}
			}
			
			// With a null handler the result is dropped.
			if (null != message && null != handler)
				handler.sendMessage(message);
			else if (null == message && null != handler)
				handler.sendEmptyMessage(GameView.MSG_DBOTTLE_FAIL);
		}
	}
	
	final class ScoreSubmitTask implements Runnable {
		private final Handler handler;
		private final String name;
		private boolean cancelled;
		
		ScoreSubmitTask(String name, Handler handler) {
			this.name = name;
			this.handler = handler;
			cancelled = false;
		}

		public void run() {
			final SaveCipher cipher = SaveCipher.getInstance();
			boolean result = false;
			AlbumInfo album = savedGame.albumInfo;

			int rows = 0;
			int cols = 0;
			int shape = 0;
			int rotate = 0;
			int style = 0;
			int distort = 0;
			// Non-custom games submit zeros for all six grid options.
			CustomSettings custom = savedGame.customSettings;		
			if (null != custom) {
				rows = custom.rows;
				cols = custom.cols;
				shape = custom.shape;
				rotate = custom.rotation;
				style = custom.style;
				distort = custom.distortion;
			}
			
			// Up to 3 attempts, stopping at the first that submitScore reports as successful.
			for (int i = 0; i < 3; i++) {
				result = cipher.submitScore(album.albumId,
						savedGame.game,
						savedGame.gameMode, 
						savedGame.totalScore, 
						savedGame.totalTime, 
						name, 
						rows, cols, shape, rotate, style, distort);

				if (result)
					break;

			}
			
			// Nothing in this class sets cancelled, so the result is always reported:
			// MSG_MASTER_NAME_SUBMITTED on success, MSG_GALLERY_ERROR on failure.
			if (cancelled)
				return;
			
			if (result)
				handler.sendEmptyMessage(GameView.MSG_MASTER_NAME_SUBMITTED);
			else
				handler.sendEmptyMessage(GameView.MSG_GALLERY_ERROR);
		}
	}
}
