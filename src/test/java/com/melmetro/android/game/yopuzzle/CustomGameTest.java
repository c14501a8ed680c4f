/*
 * Drives the custom-game picker with real clicks on YoPuzzle, checks that its cut preview redraws
 * for each choice, and checks that the board the game finally cuts matches those choices.
 * openCustomGame builds a fresh activity after resetApp, and click asserts each button is visible,
 * clicks it, then idles the main looper so flippers and the preview update before the next read.
 * Changes to the preview are detected by comparing bitmap snapshots of the whole view; the
 * standalone preview test reads single pixels through drawn.
 */
package com.melmetro.android.game.yopuzzle;

import static com.melmetro.android.game.yopuzzle.TestApp.field;
import static com.melmetro.android.game.yopuzzle.TestApp.idle;
import static com.melmetro.android.game.yopuzzle.TestApp.resetApp;
import static com.melmetro.android.game.yopuzzle.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.data.PuzzleBoard;
import app.data.SavedGame;
import com.melmetro.android.game.yopuzzleBirds.R;
import ui.gallery.PuzzleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The custom game from the main screen (ChoiceGameView and its cut preview) to the board it cuts.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomGameTest {
	/**
	 * Stays null in previewDrawsTheConfiguredCut, which builds no activity, so tearDown checks for
	 * null.
	 */
	private ActivityController<YoPuzzle> controller;
	private YoPuzzle activity;

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private void click(int id) {
		View button = activity.findViewById(id);
		// A hidden button still takes performClick, so the visibility check catches clicks on the
		// wrong screen.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		idle();
	}

	/** Main screen, mode custom, custom game for the selected game type (jigsaw, the first). */
	private void openCustomGame() {
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
		click(R.id.RbCustomMode);
		click(R.id.BtnCustomGame);
	}

	private String label(int flipperId) {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(flipperId);
		return ((TextView) flipper.getCurrentView()).getText().toString();
	}

	private PuzzleView preview() {
		// The preview is the first child of puzzle_container, cast to the ui.gallery PuzzleView.
		return (PuzzleView) ((ViewGroup) activity.findViewById(R.id.puzzle_container)).getChildAt(0);
	}

	private static Bitmap snapshot(View view) {
		// Bitmap.createBitmap throws on a zero width or height, which is why the test checks the
		// preview's size before its first snapshot.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void customGameIsCutWithTheChosenSettings() throws Exception {
		openCustomGame();
		// The picker opens on 3 x 3; each next-click steps one size, so two clicks give 5 x 5.
		assertEquals("3 x 3 (9)", label(R.id.vf_pieces));
		assertTrue(preview().getWidth() > 0 && preview().getHeight() > 0);
		Bitmap cut3 = snapshot(preview());
		click(R.id.BtnPiecesNext);
		click(R.id.BtnPiecesNext);
		assertEquals("5 x 5 (25)", label(R.id.vf_pieces));
		Bitmap cut5 = snapshot(preview());
		// A different grid must change the preview's pixels.
		assertFalse(cut5.sameAs(cut3));
		click(R.id.BtnShapeNext);
		click(R.id.BtnShapeNext);
		// The shape list opens on the random entry (see the wrap test), so two next-clicks reach
		// "1".
		assertEquals("1", label(R.id.vf_shapes));
		assertFalse(snapshot(preview()).sameAs(cut5));
		click(R.id.BtnRotationNext);

		click(R.id.BtnPlayCustom);
		// the built-in album of the album chooser
		GridView albums = (GridView) activity.findViewById(R.id.gridview_default_albums);
		albums.performItemClick(null, 0, 0);
		// gameView is private to YoPuzzle and is read by reflection.
		GameView game = (GameView) field(activity, YoPuzzle.class, "gameView");
		// The game's board view shares the simple name PuzzleView with the preview class imported
		// above, so it is named in full.
		Class<?> type = com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView.class;
		// The board is cut once its PuzzleBoard has a pieces list.
		waitFor("board not cut", () -> type.isInstance(game.getChildAt(0))
				&& ((PuzzleBoard) field(game.getChildAt(0), type, "board")).pieces != null);
		PuzzleBoard board = (PuzzleBoard) field(game.getChildAt(0), type, "board");
		SavedGame cut = (SavedGame) field(game.getChildAt(0), type, "gameContext");
		assertEquals(6, cut.game);
		assertEquals(2, cut.gameMode);
		assertEquals(1, cut.shape);
		assertEquals(1, cut.rotation);
		assertEquals(1, cut.distortion);
		// The 5 x 5 choice gives 25 pieces.
		assertEquals(5, board.rows);
		assertEquals(5, board.cols);
		assertEquals(25, board.pieces.size());
	}

	/** Pixels of a straight 300 x 300 cut: lines lie on the piece borders only. */
	@Test
	public void previewDrawsTheConfiguredCut() {
		// Measured and laid out at exactly 300 x 300 so that piece borders fall on known pixels.
		PuzzleView view = new PuzzleView(RuntimeEnvironment.getApplication());
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 300);
		// In a straight 3 x 3 cut the borders lie at 100 and 200 px: (100, 50) is on a vertical
		// border and (150, 200) on a horizontal one, while (75, 40) and (125, 50) fall inside
		// pieces.
		view.configure(3, 3, 0, 0);
		Bitmap straight = snapshot(view);
		assertTrue(drawn(straight, 100, 50));
		assertTrue(drawn(straight, 150, 200));
		assertFalse(drawn(straight, 75, 40));
		assertFalse(drawn(straight, 125, 50));

		// With 4 x 4 the borders move to 75, 150 and 225 px, so (75, 40) is now on a line and
		// (100, 50) is not.
		view.configure(4, 4, 0, 0);
		Bitmap four = snapshot(view);
		assertTrue(drawn(four, 75, 40));
		assertFalse(drawn(four, 100, 50));

		// diamonds: the tip of the edge between the first two pieces lies 25 px off the border
		view.configure(3, 3, 3, 0);
		Bitmap diamonds = snapshot(view);
		// The tip may bulge to either side of the border at 100 px, so either 75 or 125 is
		// accepted.
		assertTrue(drawn(diamonds, 75, 50) || drawn(diamonds, 125, 50));
		assertFalse(drawn(diamonds, 100, 50));
	}

	private static boolean drawn(Bitmap bitmap, int x, int y) {
		// Looks along a plus of five pixels each way around (x, y) for any non-zero pixel, so a
		// line drawn a pixel or two off still counts; the snapshot starts fully transparent.
		for (int i = -2; i <= 2; i++)
			if (bitmap.getPixel(x + i, y) != 0 || bitmap.getPixel(x, y + i) != 0)
				return true;
		return false;
	}

	@Test
	public void piecesShapeAndRotationWrapAtBothEnds() throws Exception {
		openCustomGame();
		// Sizes wrap both ways within 3..30: previous from 3 x 3 gives 30 x 30, and next from
		// there gives 3 x 3 again.
		click(R.id.BtnPiecesPrev);
		assertEquals("30 x 30 (900)", label(R.id.vf_pieces));
		click(R.id.BtnPiecesNext);
		assertEquals("3 x 3 (9)", label(R.id.vf_pieces));

		String random = activity.getString(R.string.text_random_shape);
		assertEquals(random, label(R.id.vf_shapes));
		// Previous from the first entry, the random shape, wraps to the last, "40".
		click(R.id.BtnShapePrev);
		assertEquals("40", label(R.id.vf_shapes));
		click(R.id.BtnShapeNext);
		assertEquals(random, label(R.id.vf_shapes));

		ViewFlipper rotation = (ViewFlipper) activity.findViewById(R.id.VfRotation);
		click(R.id.BtnRotationNext);
		assertEquals(1, rotation.getDisplayedChild());
		click(R.id.BtnRotationPrev);
		assertEquals(0, rotation.getDisplayedChild());
		// The rotation flipper holds two children, so previous from 0 wraps to 1.
		click(R.id.BtnRotationPrev);
		assertEquals(1, rotation.getDisplayedChild());

		// A picker made for game type 0 wraps in the same 3..30 range
		View root = activity.getLayoutInflater().inflate(R.layout.custom_game, null);
		// The picker is built on a detached inflated layout; its buttons work without being
		// attached to the window.
		new ChoiceGameView(activity, root, null, 0);
		root.findViewById(R.id.BtnPiecesPrev).performClick();
		ViewFlipper pieces = (ViewFlipper) root.findViewById(R.id.vf_pieces);
		assertEquals("30 x 30 (900)", ((TextView) pieces.getCurrentView()).getText().toString());
	}
}
