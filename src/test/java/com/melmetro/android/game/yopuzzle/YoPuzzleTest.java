package com.melmetro.android.game.yopuzzle;

import static com.melmetro.android.game.yopuzzle.TestApp.field;
import static com.melmetro.android.game.yopuzzle.TestApp.idle;
import static com.melmetro.android.game.yopuzzle.TestApp.music;
import static com.melmetro.android.game.yopuzzle.TestApp.resetApp;
import static com.melmetro.android.game.yopuzzle.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.data.JsBridge;
import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleGameView;
import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView;
import com.melmetro.android.game.yopuzzleBirds.R;
import ui.gallery.GameMenuScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: YoPuzzle opens the main screen and routes each message of its handler, reached
 * through the screens' own buttons and the album page's bridge where they exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = YoPuzzleTest.DebuggingShadow.class)
public class YoPuzzleTest {
	/** The host's WebView, which also records whether remote debugging of web pages was turned on. */
	@Implements(WebView.class)
	public static class DebuggingShadow extends ShadowWebView {
		static boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ActivityController<YoPuzzle> controller;
	private YoPuzzle activity;

	@Before
	public void setUp() throws Exception {
		resetApp();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	/** Messages no screen of the start sends by a button go in as their senders post them. */
	private void send(int what, int arg1, Object obj) throws Exception {
		((Handler) field(activity, YoPuzzle.class, "handler")).obtainMessage(what, arg1, 0, obj).sendToTarget();
		idle();
	}

	private void click(int id) {
		View button = activity.findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		idle();
	}

	private void back() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
	}

	/** The screen set as the activity's content. */
	private View screen() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private boolean onMainScreen() {
		return activity.findViewById(R.id.game_gallery) != null;
	}

	private String title() {
		return ((TextView) ((TextSwitcher) activity.findViewById(R.id.game_title)).getCurrentView()).getText().toString();
	}

	private WebView page() {
		return (WebView) activity.findViewById(R.id.web_albums);
	}

	private GridView albums() {
		return (GridView) activity.findViewById(R.id.gridview_default_albums);
	}

	private JsBridge bridge() {
		return (JsBridge) shadowOf(page()).getJavascriptInterface("yopuzzle");
	}

	private void menuMusic() {
		music(players, State.STARTED, R.raw.music_menu_1, R.raw.music_menu_2);
	}

	/** Runs the looper until the game shows a board other than the old one, built and playing. */
	private PuzzleView board(PuzzleView old) throws Exception {
		idle();
		GameView game = (GameView) screen();
		PuzzleView[] board = new PuzzleView[1];
		waitFor("board not built", () -> game.getChildAt(0) instanceof PuzzleView && game.getChildAt(0) != old
				&& (board[0] = (PuzzleView) game.getChildAt(0)).serializeState().getJSONArray("Pieces").length() > 0);
		return board[0];
	}

	/** Challenge mode, the first game type (jigsaw), the built-in album of the album grid. */
	private PuzzleView startGame() throws Exception {
		click(R.id.BtnStartPlay);
		albums().performItemClick(null, 0, 0);
		return board(null);
	}

	@Test
	public void startOpensTheMainScreenWithItsEightGameTypes() {
		assertTrue(onMainScreen());
		Gallery gallery = (Gallery) activity.findViewById(R.id.game_gallery);
		assertEquals(8, gallery.getAdapter().getCount());
		String[] names = activity.getResources().getStringArray(R.array.game_type);
		// (BtnGameNext flings the gallery, which never settles under the paused looper's clock)
		for (int i = 7; i >= 0; i--) {
			gallery.setSelection(i);
			idle();
			assertEquals(names[GameMenuScreen.levelIds[i] - 1], title());
		}
		assertTrue(((RadioButton) activity.findViewById(R.id.RbChallengeMode)).isChecked());
		assertEquals(View.GONE, activity.findViewById(R.id.BtnCustomGame).getVisibility());
		menuMusic();
	}

	@Test
	public void tourAndCustomScreenOpenFromTheMainScreenAndLeadBack() {
		// The jigsaw tour has 4 pictures: the tap after the last leaves it (message 5)
		click(R.id.BtnTour);
		View pictures = activity.findViewById(R.id.game_help_imgswitcher);
		for (int i = 0; i < 3; i++) {
			pictures.performClick();
			idle();
			assertSame(pictures, screen());
		}
		pictures.performClick();
		idle();
		assertTrue(onMainScreen());

		// Custom mode swaps the start button for the custom game button
		click(R.id.RbCustomMode);
		assertEquals(View.GONE, activity.findViewById(R.id.BtnStartPlay).getVisibility());
		click(R.id.BtnCustomGame);
		assertNotNull(activity.findViewById(R.id.BtnPlayCustom));
		back();
		assertTrue(onMainScreen());

		// Back on the main screen leaves the app
		click(R.id.BtnGameBack);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void albumChooserOpensThePageOfEachChoice() throws Exception {
		click(R.id.BtnStartPlay);
		assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("/albums/hot"));
		// A build that is not debuggable keeps its pages closed to a remote debugger
		assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		assertFalse(DebuggingShadow.debugging);
		assertEquals(View.VISIBLE, albums().getVisibility());
		// built-in, favorites, device gallery and search
		assertEquals(4, albums().getAdapter().getCount());

		// Signed in: the account page (choice 2) in the same screen, without the album grid
		View chooser = screen();
		bridge().on_signin();
		idle();
		assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("/account/info"));
		assertEquals(View.GONE, albums().getVisibility());
		assertSame(chooser, screen());
		// Signed out: the page is loaded again
		page().loadUrl("about:blank");
		bridge().on_signout();
		idle();
		assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("/account/info"));

		// Kid mode (choice 21) loads no page and keeps the grid without the search album
		back();
		assertTrue(onMainScreen());
		click(R.id.RbKidMode);
		click(R.id.BtnStartPlay);
		assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("/account/info"));
		assertEquals(View.GONE, page().getVisibility());
		assertEquals(View.VISIBLE, albums().getVisibility());
		assertEquals(3, albums().getAdapter().getCount());
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.LoadWebFlipper);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		assertEquals(2, flipper.getDisplayedChild());
	}

	@Test
	public void albumGridOpensDeviceGalleryAndSearchScreens() {
		click(R.id.BtnStartPlay);
		View chooser = screen();
		albums().performItemClick(null, 2, 2);
		idle();
		assertNotNull(activity.findViewById(R.id.user_gallery_grid));
		back();
		assertSame(chooser, screen());
		albums().performItemClick(null, 3, 3);
		idle();
		assertNotNull(activity.findViewById(R.id.ed_keyword));
		back();
		assertSame(chooser, screen());
	}

	@Test
	public void pageOpensStoreAndShareWhileAdsShowNothing() throws Exception {
		click(R.id.BtnStartPlay);
		View chooser = screen();
		bridge().review_game();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("?id=" + activity.getPackageName()));

		bridge().share_game();
		idle();
		Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooserIntent.getAction());
		Intent share = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("?id=" + activity.getPackageName()));

		// ads (80 from the level-done panel, 81 and 82 from the page)
		send(80, 0, null);
		bridge().show_rad(0);
		bridge().show_iad(0);
		idle();
		assertSame(chooser, screen());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void albumPickStartsAGameOnTheBuiltInAlbum() throws Exception {
		PuzzleView board = startGame();
		assertTrue(board instanceof PuzzleGameView);
		// Level 1 of the album's 100 in challenge mode is 3 x 3 (a level count of 0 would make it
		// 8 x 8, an unprepared level 0 x 0)
		JSONObject layout = board.serializeState();
		assertEquals(3, layout.getInt("Rows"));
		assertEquals(3, layout.getInt("Cols"));
		music(players, State.STARTED, R.raw.music_bg_1, R.raw.music_bg_2, R.raw.music_bg_3, R.raw.music_bg_4, R.raw.music_bg_5);

		// Back goes to the game (its menu), whose "more" opens the album chooser's zone page (message 3)
		back();
		assertSame(board.getParent(), screen());
		click(R.id.BtnMoreGame);
		assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("/zone/home"));
		assertEquals(View.GONE, albums().getVisibility());

		// Message 1 with arg1 0 (after quitting a game): the main screen, with nothing to go back to
		send(1, 0, null);
		assertTrue(onMainScreen());
		menuMusic();
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseSavesTheRunningGameWhichGoesOnAfterARestart() throws Exception {
		startGame();
		controller.pause();
		File[] saves = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".yo"));
		assertEquals(1, saves.length);
		File save = saves[0];
		File thumbnail = new File(save.getPath() + "*.png");
		assertTrue(thumbnail.exists());
		ShadowMediaPlayer player = music(players, State.PAUSED, R.raw.music_bg_1, R.raw.music_bg_2,
				R.raw.music_bg_3, R.raw.music_bg_4, R.raw.music_bg_5);
		controller.resume();
		assertEquals(State.STARTED, player.getState());

		// The app starts again; the main screen lists the save
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
		click(R.id.BtnLoadGame);
		GridView list = (GridView) activity.findViewById(R.id.gridview_saved_games);
		assertEquals(1, list.getAdapter().getCount());
		// the thumbnail, once loaded, comes from the shared image cache
		Bitmap[] cached = new Bitmap[1];
		waitFor("thumbnail not cached", () -> {
			if (list.getChildCount() > 0) {
				Drawable d = ((ImageView) list.getChildAt(0).findViewById(R.id.album_icon)).getDrawable();
				if (d != null && d.getClass() == BitmapDrawable.class)
					cached[0] = ((BitmapDrawable) d).getBitmap();
			}
			return cached[0] != null;
		});
		assertNotNull(cached[0]);
		// A new thumbnail was saved (message 21): the cached one is dropped (and so recycled)
		send(21, 0, thumbnail.getPath());
		assertTrue(cached[0].isRecycled());

		// Resumed, its menu's "more" albums start a game of the saved type and mode
		list.performItemClick(null, 0, 0);
		PuzzleView resumed = board(null);
		back();
		click(R.id.BtnMoreGame);
		albums().performItemClick(null, 0, 0);
		PuzzleView board = board(resumed);
		assertTrue(board instanceof PuzzleGameView);
		assertEquals(3, board.serializeState().getInt("Rows"));

		// Deleting a save (message 18) removes its file and thumbnail
		send(18, 0, save.getPath());
		assertFalse(save.exists());
		assertFalse(thumbnail.exists());
	}
}
