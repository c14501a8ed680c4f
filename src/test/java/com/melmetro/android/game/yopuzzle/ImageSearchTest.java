package com.melmetro.android.game.yopuzzle;

import static com.melmetro.android.game.yopuzzle.TestApp.field;
import static com.melmetro.android.game.yopuzzle.TestApp.idle;
import static com.melmetro.android.game.yopuzzle.TestApp.resetApp;
import static com.melmetro.android.game.yopuzzle.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView;
import com.melmetro.android.game.yopuzzleBirds.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.ImageSearchStub;

/**
 * Image search (the search album of the album chooser), on the photo search stand-in: YoPuzzle's
 * search screen, its thumbnail grid, and the game on the picked picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {
	/** Hues of the stand-in's colours blue, purple, pink. */
	private static final float BLUE = 223, PURPLE = 281, PINK = 331;
	private ImageSearchStub stub;
	private ActivityController<YoPuzzle> controller;
	private YoPuzzle activity;
	private GridView grid;
	private ThumbnailAdapter thumbs;
	private GameView game;

	@Before
	public void setUp() throws Exception {
		resetApp();
		stub = new ImageSearchStub();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("search_url", stub.getSearchUrl()).putString("photo_url", stub.getPhotoUrl()).commit();
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
		game = (GameView) field(activity, YoPuzzle.class, "gameView");
		// Main screen (challenge mode) -> album chooser -> its search album (the fourth)
		activity.findViewById(R.id.BtnStartPlay).performClick();
		idle();
		GridView albums = activity.findViewById(R.id.gridview_default_albums);
		// Position and id 3 pick the fourth album, the search one; with another album order
		// grid_thumb stays hidden and the assert below fails.
		albums.performItemClick(null, 3, 3);
		idle();
		grid = activity.findViewById(R.id.grid_thumb);
		assertTrue(grid.isShown());
		thumbs = (ThumbnailAdapter) grid.getAdapter();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		stub.stop();
	}

	/** Waits till the loading footer has gone (it is the grid's last, null item while shown). */
	private void waitLoaded() throws Exception {
		// An empty adapter also counts as loaded, so a search with no results does not wait out
		// the timeout.
		waitFor("search done", () -> thumbs.getCount() == 0 || thumbs.getItem(thumbs.getCount() - 1) != null);
	}

	private void search(String word) {
		((EditText) activity.findViewById(R.id.ed_keyword)).setText(word);
		activity.findViewById(R.id.btn_search_image).performClick();
	}

	/** The hue (degrees, to 10) that most strongly coloured pixels have; the sky and grass are pale. */
	private static float hue(Bitmap b) {
		// 36 bins of 10 degrees each. A hue of 223 falls in bin 22 and returns 225, within the
		// 15-degree tolerance the tests allow.
		int[] bins = new int[36];
		float[] hsv = new float[3];
		// Every second pixel in each direction, a quarter of them, is enough to find the winning
		// bin.
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2) {
				Color.colorToHSV(b.getPixel(x, y), hsv);
				// Only pixels with saturation and value both above 0.6 count, which leaves out
				// pale, grey and dark areas.
				if (hsv[1] > 0.6f && hsv[2] > 0.6f)
					bins[(int) hsv[0] / 10 % 36]++;
			}
		// Ties keep the lower bin. A bitmap with no strong pixel returns 5.
		int best = 0;
		for (int i = 1; i < 36; i++)
			if (bins[i] > bins[best])
				best = i;
		return best * 10 + 5;
	}

	/** The picture the game's board shows once loaded (another than old). */
	private Bitmap played(Bitmap old) throws Exception {
		Bitmap[] shown = new Bitmap[1];
		// The bitmap is caught inside the condition, so the one returned is the one that passed.
		// The identity check against old keeps a later level from passing on the board that is
		// still shown.
		waitFor("picture played", () -> game.getChildAt(0) instanceof PuzzleView
				&& (shown[0] = ((PuzzleView) game.getChildAt(0)).getBitmap()) != null && shown[0] != old);
		return shown[0];
	}

	@Test
	public void searchFillsTheGridAndTheTappedPicturePlaysThenTheNextResult() throws Exception {
		search("bird");
		// The footer shows while the page loads
		assertEquals(1, thumbs.getCount());
		assertNull(thumbs.getItem(0));
		waitLoaded();
		// The stand-in has a bird in each of its 8 colours: red, orange, yellow, green, blue, purple, ...
		assertEquals(8, thumbs.getCount());
		for (int i = 0; i < 8; i++)
			assertEquals(160, ((ThumbnailAdapter.ThumbnailItem) thumbs.getItem(i)).bitmap.getWidth());
		// Item 4 is the fifth colour in the order above, blue.
		assertEquals(BLUE, hue(((ThumbnailAdapter.ThumbnailItem) thumbs.getItem(4)).bitmap), 15);

		grid.performItemClick(grid.getChildAt(4), 4, thumbs.getItemId(4));
		Bitmap blue = played(null);
		assertEquals(BLUE, hue(blue), 15);

		// Solved (the board's signal); the level-done panel's next level plays the next result
		game.onPuzzleSolved();
		// An ACTION_UP after the solved signal opens the level-done panel, as a last release on
		// the board would.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
		game.dispatchTouchEvent(up);
		idle();
		activity.findViewById(R.id.BtnNextLevel).performClick();
		// played(blue) waits for a bitmap other than the blue one, so this check cannot pass on
		// the old picture.
		assertEquals(PURPLE, hue(played(blue)), 15);
	}

	@Test
	public void blankWordDoesNothingAndNoResultsShowTheToast() throws Exception {
		search("  ");
		idle();
		// A blank word sends no request: there is no footer item and no toast.
		assertEquals(0, thumbs.getCount());
		assertNull(ShadowToast.getLatestToast());

		search("zebra");
		waitLoaded();
		assertEquals(0, thumbs.getCount());
		assertEquals(activity.getString(R.string.no_more_search_result), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		// 32 pictures are tagged nature (sun, tree, flower, mountain): a page of 30, then 2
		search("nature");
		waitLoaded();
		assertEquals(30, thumbs.getCount());
		// Selecting the last item scrolls the grid to its end, which asks for the next page.
		grid.setSelection(29);
		waitFor("second page", () -> thumbs.getCount() == 32 && thumbs.getItem(31) != null);
		// the second page is the pink and gray mountains
		assertEquals(PINK, hue(((ThumbnailAdapter.ThumbnailItem) thumbs.getItem(30)).bitmap), 15);
		// No third page
		grid.setSelection(31);
		idle();
		assertEquals(32, thumbs.getCount());
		assertNull(ShadowToast.getLatestToast());
	}
}
