/*
 * Drives the albums kept on the device, the level-done picture actions and the saved games through
 * YoPuzzle, with private fields reached by reflection and real touch events sent to the GameView.
 * Each test starts from resetApp with external storage mounted and an in-memory SQLite table
 * registered as the "media" content provider, which the gallery tests fill with rows. The solve
 * helpers read the PuzzleBoard's pieces and grid to decide where to touch, and then levelDone
 * sends a final release that opens the level-done panel. Saved games are checked through their
 * ".yo" files and thumbnails, the saved-games grid and its info dialog, and WallpaperShadow keeps
 * the bitmap given to WallpaperManager.setBitmap.
 */
package com.melmetro.android.game.yopuzzle;

import static com.melmetro.android.game.yopuzzle.TestApp.confirm;
import static com.melmetro.android.game.yopuzzle.TestApp.field;
import static com.melmetro.android.game.yopuzzle.TestApp.idle;
import static com.melmetro.android.game.yopuzzle.TestApp.resetApp;
import static com.melmetro.android.game.yopuzzle.TestApp.settledBoard;
import static com.melmetro.android.game.yopuzzle.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView;
import com.melmetro.android.game.yopuzzleBirds.R;

import app.album.source.AlbumSource;
import app.data.AlbumInfo;
import app.data.JsBridge;
import app.data.PuzzleBoard;
import app.data.SavedGame;
import app.data.Sprite;
import app.device.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The albums on the device's own storage (built-in, favorites, device gallery), the level-done
 * picture actions and the saved games, driven through YoPuzzle and the screens' views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalAlbumsTest.WallpaperShadow.class)
public class LocalAlbumsTest {
	/**
	 * All fields are rebuilt in setUp; handler, bridge and game are private fields of the activity
	 * read by reflection.
	 */
	private ActivityController<YoPuzzle> controller;
	private YoPuzzle activity;
	private Handler handler;
	private JsBridge bridge;
	private GameView game;

	/** The host's media store: the images table, answering the SQL of the query arguments it gets. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so that tests can insert rows and tearDown can close it; each onCreate replaces
		 * it with a new in-memory database.
		 */
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, _data TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
			// Answers the Bundle form of query: the first group column becomes GROUP BY, rows
			// always come in _id order, and offset and limit become SQLite's "offset,limit" text,
			// e.g. offset 20 and limit 10 give "20,10".
			String[] group = args.getStringArray(ContentResolver.QUERY_ARG_GROUP_COLUMNS);
			// The limit is used only when QUERY_ARG_LIMIT is present; the offset is then read with
			// getInt, which gives 0 when no offset was passed.
			String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT)
					? args.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT) : null;
			return db.query("images", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
					args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), group == null ? null : group[0], null, "_id", limit);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The selection-string form is not answered; a call to it throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The host's wallpaper (Robolectric 4.18's own shadow names an SDK 36 class and does not load on SDK 35). */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow {
		/**
		 * The bitmap from the last setBitmap call, kept so a test can check it after the wallpaper
		 * action.
		 */
		static Bitmap wallpaper;

		@Implementation
		protected void setBitmap(Bitmap bitmap) {
			wallpaper = bitmap;
		}
	}

	@Before
	public void setUp() throws Exception {
		resetApp();
		// Storage starts mounted; one test unmounts it only for a single save.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaProvider under "media", the media store's authority, so the app's gallery
		// queries reach the table above.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
		handler = (Handler) field(activity, YoPuzzle.class, "handler");
		bridge = (JsBridge) field(activity, YoPuzzle.class, "jsBridge");
		game = (GameView) field(activity, YoPuzzle.class, "gameView");
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		// Closes the in-memory database; the next test's provider creates a new one.
		MediaProvider.db.close();
	}

	/** The game type and mode chosen on the main screen, before the album. */
	private void choose(int type, int mode) {
		// Picks the game type and mode as the main screen would, then idles so the choice is
		// applied before an album is selected.
		TestApp.choose(handler, type, mode);
		idle();
	}

	private static PuzzleBoard board(PuzzleView view) throws Exception {
		return (PuzzleBoard) field(view, PuzzleView.class, "board");
	}

	/** Waits for a board (other than old) with its pieces cut and standing still. */
	private PuzzleView play(PuzzleView old) throws Exception {
		// The predicate rejects old, so after switching albums the wait lasts until a new board
		// view is settled.
		return settledBoard(game, "board ready", view -> view != old);
	}

	private void touch(int action, float x, float y) {
		// Down and event time are both now; the event is recycled after dispatch because obtain
		// takes it from a shared pool.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(Sprite s) {
		// A tap is a down and an up at the centre of the piece's bounds.
		touch(MotionEvent.ACTION_DOWN, s.boundsF.centerX(), s.boundsF.centerY());
		touch(MotionEvent.ACTION_UP, s.boundsF.centerX(), s.boundsF.centerY());
	}

	/** Solves a fill board (game 1) by dragging each loose piece onto its place, then opens the level-done panel. */
	private void solveFillBoard(PuzzleView view) throws Exception {
		PuzzleBoard b = board(view);
		int ox = (Integer) field(view, PuzzleView.class, "boardOffsetX");
		int oy = (Integer) field(view, PuzzleView.class, "boardOffsetY");
		// Up to five passes over a copy of the piece list, because a piece covered by others can't
		// be grabbed until they have been moved away.
		for (int n = 0; n < 5; n++)
			for (Sprite s : new ArrayList<>(b.pieces))
				grab: for (int x = (int) s.boundsF.left; x < s.boundsF.right; x += 4)
					for (int y = (int) s.boundsF.top; y < s.boundsF.bottom; y += 4)
						if (s.state != 2 && (x > 60 || y > 60) && b.findPieceAt(x, y, 1, true, 0) == s) {
							// Shifting by the board offset plus the pivot minus the piece's
							// position moves its pivot onto its place, e.g. ox 10, pivotX 40 and x
							// 200 give dx = -150.
							float dx = ox + s.pivotX - s.x, dy = oy + s.pivotY - s.y;
							touch(MotionEvent.ACTION_DOWN, x, y);
							touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
							touch(MotionEvent.ACTION_UP, x + dx, y + dy);
							break grab;
						}
		levelDone();
	}

	/** Solves a free-swap board (game 3) by tapping each place and the piece that belongs there. */
	private void solveSwapBoard(PuzzleView view) throws Exception {
		PuzzleBoard b = board(view);
		for (int r = 0; r < b.rows; r++)
			for (int c = 0; c < b.cols; c++)
				for (Sprite[] cells : b.grid)
					for (Sprite s : cells)
						if (s.row == r && s.column == c && s != b.grid[r][c]) {
							tap(b.grid[r][c]);
							tap(s);
						}
		levelDone();
	}

	/** A release after the last move opens the level-done panel. */
	private void levelDone() {
		idle();
		// The release lands at (1, 1), away from the board's pieces.
		touch(MotionEvent.ACTION_UP, 1, 1);
		idle();
		assertTrue(activity.findViewById(R.id.TextDoneMsg).isShown());
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	private void openSavedGames() {
		click(activity.getWindow().getDecorView(), R.id.BtnLoadGame);
	}

	/** Back key (pause menu), its main-menu button and the confirm. */
	private void quitGame() {
		// Back opens the pause menu, whose main-menu button asks for confirmation before leaving
		// the game.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		click(game, R.id.BtnMainMenu);
		confirm();
	}

	/** The path a "saved to" toast names. */
	private File toastedFile() {
		// The toast is the success text followed by the file's path, so cutting off the prefix
		// leaves the path.
		String text = ShadowToast.getTextOfLatestToast().toString();
		String prefix = activity.getString(R.string.msg_save_pic_success);
		assertTrue(text, text.startsWith(prefix));
		return new File(text.substring(prefix.length()));
	}

	private static int center(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void builtInAlbumHasAHundredLevelsEachItsOwnPicture() throws Exception {
		// Album id "-1" with 100 levels; createSource picks the source from the AlbumInfo.
		AlbumSource source = AlbumSource.createSource(activity, new AlbumInfo("-1", "Birds", 100, 0, null));
		assertEquals(100, source.getLevelCount());
		Bitmap first = source.loadLevel(1, new BitmapFactory.Options());
		Bitmap second = source.loadLevel(2, new BitmapFactory.Options());
		Bitmap last = source.loadLevel(100, new BitmapFactory.Options());
		assertFalse(first.sameAs(second));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Bitmap.sameAs also compares configs, so the match shows the built-in level is decoded as
		// RGB_565 and equals the last drawable's pixels.
		assertTrue(last.sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_album_100, options)));
	}

	@Test
	public void favoritesAreAddedOnLevelDoneAndPlayedAsAnAlbum() throws Exception {
		// Game type 1 is the fill board that solveFillBoard solves.
		choose(1, 1);
		// No favorites yet: the album shows the no-picture panel
		bridge.selected_album("-2", "Favorites", 0);
		// LoadErrorTips may not exist until its panel is inflated, hence the null check before
		// isShown.
		waitFor("no-picture panel", () -> activity.findViewById(R.id.LoadErrorTips) != null
				&& activity.findViewById(R.id.LoadErrorTips).isShown());
		TextView tips = activity.findViewById(R.id.LoadErrorTips);
		assertEquals(activity.getString(R.string.text_no_picture), tips.getText().toString());

		bridge.selected_album("-1", "Birds", 100);
		PuzzleView view = play(null);
		solveFillBoard(view);
		click(activity.getWindow().getDecorView(), R.id.BtnAddToFavorites);
		File favorite = toastedFile();
		assertEquals(FileUtils.getStorageDir("YoPuzzle2/favorites/", false), favorite.getParentFile());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap saved = BitmapFactory.decodeFile(favorite.getPath(), options);
		// The favorite keeps the played picture's full width.
		assertEquals(view.getBitmap().getWidth(), saved.getWidth());

		// The favorites album now plays that file (its JPEG pixels, not the built-in picture)
		bridge.selected_album("-2", "Favorites", 0);
		PuzzleView favorites = play(view);
		// The favorites board shows exactly the decoded file's pixels, so it plays the saved file
		// and not the built-in picture it came from.
		assertTrue(saved.sameAs(favorites.getBitmap()));
	}

	@Test
	public void levelDoneSavesThePictureSharesSetsWallpaperAndAddsToFavorites() throws Exception {
		// Game type 3 is the free-swap board that solveSwapBoard solves.
		choose(3, 1);
		bridge.selected_album("-1", "Birds", 100);
		PuzzleView view = play(null);
		solveSwapBoard(view);
		View panel = activity.getWindow().getDecorView();
		int width = view.getBitmap().getWidth();

		// Without mounted storage the save fails with its own toast
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(panel, R.id.BtnSavePuzzlePic);
		assertEquals(activity.getString(R.string.msg_save_pic_failed), ShadowToast.getTextOfLatestToast().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each action after Save picture still has the picture (the save recycles only its own copy)
		click(panel, R.id.BtnSavePuzzlePic);
		File saved = toastedFile();
		assertEquals(FileUtils.getStorageDir("YoPuzzle2/collections/", false), saved.getParentFile());
		assertEquals(width, BitmapFactory.decodeFile(saved.getPath()).getWidth());

		click(panel, R.id.BtnSharePuzzlePic);
		// Sharing starts a chooser wrapping a JPEG send intent whose stream is a content Uri under
		// the app's "<package>.provider" authority.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
		// Reading the Uri back through the content resolver gives the whole picture at its played
		// width.
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			assertEquals(width, BitmapFactory.decodeStream(in).getWidth());
		}

		click(panel, R.id.BtnSetWallpaper);
		// Setting the wallpaper asks for confirmation first.
		confirm();
		assertEquals(activity.getString(R.string.wallpaper_success), ShadowToast.getTextOfLatestToast().toString());
		// The bitmap handed to the wallpaper manager must not have been recycled.
		assertFalse(WallpaperShadow.wallpaper.isRecycled());

		click(panel, R.id.BtnAddToFavorites);
		File favorite = toastedFile();
		assertEquals(FileUtils.getStorageDir("YoPuzzle2/favorites/", false), favorite.getParentFile());
		assertEquals(width, BitmapFactory.decodeFile(favorite.getPath()).getWidth());
	}

	private File picture(File dir, String name, int color, int width, int height) throws Exception {
		// A solid-colour PNG of the given size; mkdirs creates the folder first when it is
		// missing.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private void media(String bucket, String title, File file) {
		// Column names match the images table; _data holds the file's full path.
		ContentValues row = new ContentValues();
		row.put("bucket_id", bucket);
		row.put("bucket_display_name", title);
		row.put("_data", file.getPath());
		MediaProvider.db.insert("images", null, row);
	}

	/** The grid's rows as title / first pixel of the shown picture, once every thumbnail is in. */
	private String[] rows(GridView grid, int count) throws Exception {
		String[] rows = new String[count];
		// Ready only when the grid has exactly count children and every icon holds a plain
		// BitmapDrawable (subclasses don't count); each row is then recorded as title, "|", and
		// the hex of pixel (5, 5), e.g. "Zoo|ffff0000" for a red picture.
		waitFor("gallery rows", () -> {
			if (grid.getAdapter() == null || grid.getChildCount() != count)
				return false;
			for (int i = 0; i < count; i++) {
				View row = grid.getChildAt(i);
				Drawable d = ((ImageView) row.findViewById(R.id.album_icon)).getDrawable();
				if (!(d instanceof BitmapDrawable) || d.getClass() != BitmapDrawable.class)
					return false;
				rows[i] = ((TextView) row.findViewById(R.id.album_title)).getText() + "|"
						+ Integer.toHexString(((BitmapDrawable) d).getBitmap().getPixel(5, 5));
			}
			return true;
		});
		return rows;
	}

	@Test
	public void deviceGalleryListsBucketsThenImagesAndPlaysThePick() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		media("2", "Zoo", picture(new File(pictures, "Zoo"), "z1.png", Color.RED, 64, 48));
		media("2", "Zoo", picture(new File(pictures, "Zoo"), "z2.png", Color.GREEN, 64, 48));
		// Beach's picture already has the thumbnail's size, 210 x 210
		media("1", "Beach", picture(new File(pictures, "Beach"), "b1.png", Color.BLUE, 210, 210));
		// This bucket lies in the app's own favorites folder.
		media("3", "favorites", picture(FileUtils.getStorageDir("YoPuzzle2/favorites/", true), "f.png", Color.YELLOW, 64, 48));
		choose(3, 1);
		bridge.selected_album("-3", "Gallery", 0);
		idle();
		GridView grid = activity.findViewById(R.id.user_gallery_grid);
		// Only two bucket rows appear, so the favorites bucket is left out; each bucket shows its
		// first picture, red for Zoo.
		assertEquals(Arrays.asList("Beach|ff0000ff", "Zoo|ffff0000"), Arrays.asList(rows(grid, 2)));

		// Opening Zoo lists a back row first, then its two pictures in insert order with empty
		// titles.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		String[] images = rows(grid, 3);
		assertTrue(images[0].startsWith(activity.getString(R.string.text_back)));
		assertEquals(Arrays.asList("|ffff0000", "|ff00ff00"), Arrays.asList(images).subList(1, 3));
		// The back row returns to the bucket list.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("Zoo|ffff0000", rows(grid, 2)[1]);

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		rows(grid, 3);
		// Picking Zoo's second, green picture plays it as level 2 of a two-picture album.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		PuzzleView view = play(null);
		assertEquals(Color.GREEN, center(view.getBitmap()));
		SavedGame played = (SavedGame) field(game, GameView.class, "gameData");
		assertEquals(2, played.currentLevel);
		assertEquals(2, played.albumInfo.fileCount);

		// No buckets at all
		MediaProvider.db.delete("images", null, null);
		bridge.selected_album("-3", "Gallery", 0);
		waitFor("no gallery text", () -> activity.findViewById(R.id.tv_no_gallery).isShown());
	}

	/** Identity of the piece at each place of the board. */
	private static String layout(PuzzleView view) throws Exception {
		// Each place contributes the home row and column of the piece lying there, e.g. "00 01 02
		// " for a solved first row of three.
		StringBuilder cells = new StringBuilder();
		for (Sprite[] row : board(view).grid)
			for (Sprite s : row)
				cells.append(s.row).append(s.column).append(' ');
		return cells.toString();
	}

	@Test
	public void savedGamesAreListedResumedDetailedAndDeleted() throws Exception {
		View list = (View) field(activity, YoPuzzle.class, "savedGamesView");
		// Before any save the list shows its empty text and the main-menu button.
		openSavedGames();
		assertTrue(list.findViewById(R.id.text_view).isShown());
		assertTrue(list.findViewById(R.id.BtnMainMenu).isShown());

		choose(3, 0);
		bridge.selected_album("-1", "Birds", 100);
		PuzzleView view = play(null);
		// Pausing saves the game and its thumbnail
		controller.pause();
		File[] saves = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".yo"));
		assertEquals(1, saves.length);
		File thumbnail = new File(saves[0].getPath() + "*.png");
		assertTrue(thumbnail.length() > 0);
		// Resuming lets the game go on before the board is changed.
		controller.resume();
		PuzzleBoard b = board(view);
		// Two taps swap the pieces at (0, 0) and (1, 1), so the layout differs from the one saved
		// at the pause.
		tap(b.grid[0][0]);
		tap(b.grid[1][1]);
		String quitLayout = layout(view);
		quitGame(); // saves it again

		openSavedGames();
		GridView grid = list.findViewById(R.id.gridview_saved_games);
		String row = rows(grid, 1)[0];
		assertFalse(list.findViewById(R.id.text_view).isShown());
		// Game type 3 is listed under R.array.game_type[2].
		assertTrue(row, row.contains(activity.getResources().getStringArray(R.array.game_type)[2]));
		assertTrue(row, row.contains("Birds"));
		assertTrue(row, row.contains(activity.getString(R.string.text_level) + "1"));
		Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.album_icon)).getDrawable()).getBitmap();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The row's icon equals the thumbnail file decoded as RGB_565.
		assertTrue(shown.sameAs(BitmapFactory.decodeFile(thumbnail.getPath(), options)));

		click(grid.getChildAt(0), R.id.btn_info);
		String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dlg_message)).getText().toString();
		// For the built-in album all 100 levels count as cached.
		assertTrue(details, details.contains(activity.getString(R.string.text_total) + "0"));
		assertTrue(details, details.contains(activity.getString(R.string.text_level) + "1 / 100"));
		assertTrue(details, details.contains(activity.getString(R.string.text_cache) + "100 / 100"));
		// The negative button closes the info dialog without acting.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

		// A tap resumes the game with its board as it was left
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		PuzzleView resumed = play(view);
		// Resuming restores the exact layout left at the quit, swapped pieces included.
		assertEquals(quitLayout, layout(resumed));

		quitGame();
		openSavedGames();
		rows(grid, 1);
		click(grid.getChildAt(0), R.id.btn_info);
		// The first confirm answers the info dialog and the second confirms the delete; both the
		// save and its thumbnail are removed and the grid empties.
		confirm();
		confirm();
		assertEquals(0, grid.getAdapter().getCount());
		assertFalse(saves[0].exists());
		assertFalse(thumbnail.exists());
		// Back leaves the list; reopening it shows the empty state again.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		openSavedGames();
		assertTrue(list.findViewById(R.id.text_view).isShown());
		assertTrue(list.findViewById(R.id.BtnMainMenu).isShown());
	}

	@Test
	public void aSaveThatFailsToLoadShowsNoOtherGameInTheRowItGets() throws Exception {
		choose(3, 0);
		bridge.selected_album("-1", "Birds", 100);
		play(null);
		quitGame(); // saves it
		// An empty ".yo" file beside the real save, which can't be loaded.
		assertTrue(new File(activity.getFilesDir(), "broken.yo").createNewFile());
		openSavedGames();
		GridView grid = activity.findViewById(R.id.gridview_saved_games);
		ListAdapter adapter = grid.getAdapter();
		// The order of the two rows is not fixed; the loaded save's row has a title, so bad is 1
		// when row 0 has one and 0 otherwise.
		int bad = ((TextView) adapter.getView(0, null, grid).findViewById(R.id.album_title)).length() > 0 ? 1 : 0;
		// Scrolling hands the row of the loaded save to the broken one
		View row = adapter.getView(bad, adapter.getView(1 - bad, null, grid), grid);
		assertEquals("", ((TextView) row.findViewById(R.id.album_title)).getText().toString());
		assertNull(((ImageView) row.findViewById(R.id.album_icon)).getDrawable());
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		click(row, R.id.btn_info);
		// Info on the broken row opens no dialog: the latest dialog is still the one from before.
		assertSame(shown, ShadowDialog.getLatestDialog());
		grid.performItemClick(row, bad, bad);
		idle();
		// Tapping the broken row starts no game; the saved-games grid stays on screen.
		assertTrue(grid.isShown());
	}
}
