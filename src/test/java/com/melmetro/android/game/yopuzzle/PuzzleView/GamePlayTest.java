/*
 * Robolectric tests that start YoPuzzle, choose a game type and mode through the activity's
 * private handler, and hand it the built-in album so a board gets built. Each board is then driven
 * only by touch events sent to the GameView, and checked by its move count, solved state and the
 * level-done panel. The helpers share the controller, activity, game and view fields, so start
 * must run first, and settle must run after every rebuild so that view refers to the live board.
 * search is a breadth-first solver that supplies move lists for the slide and wrap games.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import static com.melmetro.android.game.yopuzzle.TestApp.choose;
import static com.melmetro.android.game.yopuzzle.TestApp.confirm;
import static com.melmetro.android.game.yopuzzle.TestApp.field;
import static com.melmetro.android.game.yopuzzle.TestApp.idle;
import static com.melmetro.android.game.yopuzzle.TestApp.resetApp;
import static com.melmetro.android.game.yopuzzle.TestApp.settledBoard;
import static com.melmetro.android.game.yopuzzle.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import animation.EffectLayer;
import app.data.AlbumInfo;
import app.data.GameSettings;
import app.data.SaveSlot;
import app.data.SavedGame;
import app.data.Sprite;
import app.widget.CardStackView;
import com.melmetro.android.game.yopuzzle.GameView;
import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzleBirds.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Each game type started from YoPuzzle on the built-in album and solved through its board's own
 * touch handling; the in-game menu; the rules the boards rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
	/**
	 * Stays null when a test fails before start, which is why tearDown checks it.
	 */
	private ActivityController<YoPuzzle> controller;
	private YoPuzzle activity;
	private GameView game;
	/**
	 * Replaced by settle whenever a new board appears; a reference kept across a rebuild points at
	 * the old board.
	 */
	private PuzzleView view;

	@Before
	public void setUp() throws Exception {
		resetApp();
	}

	@After
	public void tearDown() {
		// Pausing before stop and destroy lets the activity run its normal shutdown path between
		// tests.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Starts a game type in a mode (0 challenge, 1 kid) on the built-in album, as the menus do. */
	private void start(int type, int mode) throws Exception {
		// setup() takes the activity through create, start and resume, so the handler and game
		// view exist before any message is sent.
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
		Handler handler = (Handler) field(activity, YoPuzzle.class, "handler");
		choose(handler, type, mode);
		SaveSlot slot = new SaveSlot();
		slot.albumInfo = new AlbumInfo("-1", "Birds", 100, 0, null);
		// Message 4 carries the album the way the menus hand it over; the board is built from it
		// asynchronously.
		handler.obtainMessage(4, slot).sendToTarget();
		game = (GameView) field(activity, YoPuzzle.class, "gameView");
		// A null old list accepts the first board whose pieces list is non-null.
		settle(null);
	}

	/** Runs the looper until a board other than the old one is built and its pieces stand still. */
	private void settle(List<Sprite> old) throws Exception {
		// The predicate compares list identity, so a rebuilt board passes even if it holds equal
		// pieces.
		view = settledBoard(game, "board not ready", next -> next.board.pieces != old);
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are both now, and meta state is 0; the event is recycled once
		// dispatch returns.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A down and an up at the same point, with no move between them, reach the boards as a
		// tap.
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void tap(Sprite s) {
		tap(s.boundsF.centerX(), s.boundsF.centerY());
	}

	/** Drags a loose piece (or group) by dx, dy, grabbing it where no other piece or the menu button lies. */
	private boolean drag(Sprite piece, float dx, float dy) {
		// A negative gx marks that no grab point was found.
		float gx = -1, gy = -1, best = Float.MAX_VALUE;
		// The box spans the piece and every child, so a joined group can be grabbed by any of its
		// members.
		android.graphics.RectF box = new android.graphics.RectF(piece.boundsF);
		for (int i = 0; i < piece.childCount(); i++)
			box.union(piece.getChild(i).boundsF);
		// The box is scanned on a 4-pixel grid.
		for (int x = (int) box.left; x < box.right; x += 4)
			for (int y = (int) box.top; y < box.bottom; y += 4) {
				// Of all the qualifying points, the one nearest the piece's x, y by Manhattan
				// distance is kept.
				float d = Math.abs(x - piece.x) + Math.abs(y - piece.y);
				// The 60-pixel top-left square is skipped, and the hit test must return this very
				// piece, so points covered by another piece are rejected.
				if ((x > 60 || y > 60) && d < best && view.board.findPieceAt(x, y, 1, true, 0) == piece) {
					best = d;
					gx = x;
					gy = y;
				}
			}
		// Returns false when every point is covered or cornered; the solving loops ignore this and
		// try again on a later round.
		if (gx < 0)
			return false;
		// The drop point is the grab point plus dx, dy, so the piece moves by exactly that offset.
		touch(MotionEvent.ACTION_DOWN, gx, gy);
		touch(MotionEvent.ACTION_MOVE, gx + dx, gy + dy);
		touch(MotionEvent.ACTION_UP, gx + dx, gy + dy);
		return true;
	}

	/**
	 * row and column give a piece's home cell, while grid holds pieces by where they are now;
	 * returns null if no piece has that home.
	 */
	private Sprite piece(int row, int column) {
		for (Sprite[] cells : view.board.grid)
			for (Sprite s : cells)
				if (s.row == row && s.column == column)
					return s;
		return null;
	}

	/** Swaps each piece into its own cell by tapping the two. */
	private void swapIntoPlace() {
		// Cells are visited in row-major order, so the piece displaced by each swap lands in a
		// later cell and the cells already done stay correct.
		for (int r = 0; r < view.board.rows; r++)
			for (int c = 0; c < view.board.cols; c++)
				if (view.board.grid[r][c] != piece(r, c)) {
					tap(view.board.grid[r][c]);
					tap(piece(r, c));
				}
	}

	/** Identity (row * cols + column) of the piece in each cell. */
	private int[] layout() {
		int cols = view.board.cols;
		int[] cells = new int[view.board.rows * cols];
		for (int i = 0; i < cells.length; i++) {
			Sprite s = view.board.grid[i / cols][i % cols];
			// Example with 2 columns: a piece whose home is row 1, column 0 sitting in cell 0
			// gives cells[0] = 2; the board is solved when cells[i] == i everywhere.
			cells[i] = s.row * cols + s.column;
		}
		return cells;
	}

	/** Shortest list of moves (0..count-1) that puts every piece into its own cell. */
	private static List<Integer> search(int[] start, int count, BiFunction<int[], Integer, int[]> move) {
		// Layouts are keyed by Arrays.toString because int arrays compare by identity; each key
		// maps to the moves that first reached it.
		Map<String, List<Integer>> seen = new HashMap<>();
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		seen.put(Arrays.toString(start), new ArrayList<>());
		queue.add(start);
		// A layout is recorded when it is queued, so each one is expanded once, and the first
		// sorted layout taken off the queue has the shortest path.
		while (!queue.isEmpty()) {
			int[] cells = queue.poll();
			List<Integer> path = seen.get(Arrays.toString(cells));
			boolean sorted = true;
			for (int i = 0; i < cells.length; i++)
				sorted &= cells[i] == i;
			if (sorted)
				return path;
			for (int m = 0; m < count; m++) {
				int[] next = move.apply(cells, m);
				// The move function returns null for an illegal move, and that move is skipped.
				if (next != null && !seen.containsKey(Arrays.toString(next))) {
					List<Integer> p = new ArrayList<>(path);
					p.add(m);
					seen.put(Arrays.toString(next), p);
					queue.add(next);
				}
			}
		}
		// Reached only when every reachable layout has been tried and none is sorted.
		throw new AssertionError("no solution");
	}

	/** The loose pieces lie inside the view less the 48dp bands kept for the info bar. */
	private void assertInFillArea() {
		// 48dp is converted to pixels and rounded; for example, a density of 1.5 gives 72.
		int band = Math.round(48 * activity.getResources().getDisplayMetrics().density);
		Rect area = new Rect(0, band, view.getWidth(), view.getHeight() - band);
		for (Sprite s : view.board.pieces)
			assertTrue(area.contains((int) s.left, (int) s.top, (int) s.right, (int) s.bottom));
	}

	/** After solving: a release shows the level-done panel with a positive score. */
	private void assertLevelDone() {
		idle();
		// The release at 1, 1 lies in the corner that drag never uses.
		touch(MotionEvent.ACTION_UP, 1, 1);
		idle();
		TextView text = activity.findViewById(R.id.TextDoneMsg);
		assertNotNull(text);
		assertTrue(text.isShown());
		String prefix = activity.getString(R.string.text_score);
		String shown = text.getText().toString();
		assertTrue(shown, shown.startsWith(prefix));
		// The number between the score prefix and the first newline is trimmed and parsed; with no
		// newline, substring throws and the test fails.
		assertTrue(shown, Integer.parseInt(shown.substring(prefix.length(), shown.indexOf('\n')).trim()) > 0);
	}

	@Test
	public void fillGameSnapsDropsWithinTheTileSizeAndIsSolved() throws Exception {
		// Type 1 in kid mode.
		start(1, 1);
		assertTrue(view instanceof DragPuzzleView);
		assertInFillArea();
		int tile = view.gameContext.tileSize;
		// The last piece lies on top of the others
		Sprite first = view.board.pieces.get(view.board.pieces.size() - 1);
		// tx, ty move the piece onto its home spot. Example with a tile of 100: the first drop
		// lands 106 px right of home and stays loose, and the second moves back 56, leaving 50 px
		// off, which is within a tile, so it snaps exactly onto the board edge.
		float tx = view.boardOffsetX + first.pivotX - first.x;
		float ty = view.boardOffsetY + first.pivotY - first.y;
		assertTrue(drag(first, tx + tile + 6, ty));
		assertFalse(first.state == 2);
		assertTrue(drag(first, -6 - tile / 2, 0));
		assertEquals(2, first.state);
		assertEquals(view.boardOffsetX, first.x - first.pivotX, 0.01f);
		// Each drop counts as a move, whether it snaps or not.
		assertEquals(2, view.get_moves());
		// drag may fail for a covered piece, so the check only needs more than one placed piece
		// and fewer than all of them.
		for (Sprite s : new ArrayList<>(view.board.pieces).subList(0, 3))
			drag(s, view.boardOffsetX + s.pivotX - s.x, view.boardOffsetY + s.pivotY - s.y);
		List<String> placed = new ArrayList<>();
		for (Sprite s : view.board.pieces)
			if (s.state == 2)
				placed.add(s.row + "," + s.column);
		assertTrue(placed.size() > 1 && placed.size() < view.board.pieces.size());

		// Quit and resume from the saved games: the placed pieces are back in their places, the others loose
		List<Sprite> old = view.board.pieces;
		// Quitting writes the save that the load screen lists next.
		quitToMenu();
		click(R.id.BtnLoadGame);
		GridView saves = activity.findViewById(R.id.gridview_saved_games);
		waitFor("saved game listed", () -> saves.getChildCount() == 1);
		saves.performItemClick(saves.getChildAt(0), 0, 0);
		settle(old);
		controller.pause().resume(); // a pause saves, and leaves the live board as it was
		for (Sprite s : view.board.pieces) {
			assertTrue(s.visible);
			assertEquals(placed.contains(s.row + "," + s.column) ? 2 : 0, s.state);
			if (s.state == 2)
				assertEquals(view.boardOffsetX, s.x - s.pivotX, 0.01f);
		}
		// A loose piece hidden under others is grabbed on a later round
		for (int n = 0; n < 5; n++)
			for (Sprite s : new ArrayList<>(view.board.pieces))
				if (s.state != 2)
					drag(s, view.boardOffsetX + s.pivotX - s.x, view.boardOffsetY + s.pivotY - s.y);
		assertLevelDone();
	}

	@Test
	public void shuffleGameSlidesOnlyIntoTheEmptyCellAndIsSolved() throws Exception {
		// Type 2 builds a 2x2 board whose hidden piece stands for the empty cell.
		start(2, 1);
		assertTrue(view instanceof BirdPuzzleBoard);
		Sprite empty = null;
		for (Sprite s : view.board.pieces)
			if (!s.visible)
				empty = s;
		assertNotNull(empty);
		assertFalse(view.board.isSolved());
		// On 2x2 the diagonal tile does not touch the empty cell
		int er = empty.currentRow, ec = empty.currentColumn;
		// 1 - er, 1 - ec is the cell diagonal to the empty one; tapping it must change neither the
		// layout nor the move count.
		Sprite far = view.board.grid[1 - er][1 - ec];
		int[] before = layout();
		tap(far);
		assertEquals(0, view.get_moves());
		assertTrue(Arrays.equals(before, layout()));
		// The hidden piece's identity uses layout's encoding for 2 columns.
		final int hidden = empty.row * 2 + empty.column;
		final int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
		// Each move slides the neighbour in direction m into the empty cell. Example: with the
		// empty cell at k = 3 (1,1), move 0 gives r = 0, c = 1, so the tile in cell 1 moves to
		// cell 3.
		List<Integer> moves = search(before, 4, (cells, m) -> {
			int k = 0;
			while (cells[k] != hidden)
				k++;
			int r = k / 2 + steps[m][0], c = k % 2 + steps[m][1];
			if (r < 0 || r > 1 || c < 0 || c > 1)
				return null;
			int[] next = cells.clone();
			next[k] = cells[r * 2 + c];
			next[r * 2 + c] = hidden;
			return next;
		});
		for (int m : moves)
			tap(view.board.grid[empty.currentRow + steps[m][0]][empty.currentColumn + steps[m][1]]);
		assertEquals(moves.size(), view.get_moves());
		assertTrue(empty.visible);
		assertLevelDone();
	}

	@Test
	public void freeSwapGameIsSolvedAndNextLevelBuildsItsLayout() throws Exception {
		// Type 3 lays the tiles edge to edge from the board offset, checked with exact float
		// equality.
		start(3, 1);
		assertTrue(view instanceof ShufflePuzzleView);
		for (int r = 0; r < view.board.rows; r++)
			for (int c = 0; c < view.board.cols; c++) {
				Sprite s = view.board.grid[r][c];
				assertEquals(view.boardOffsetX + c * s.width, s.left, 0f);
				assertEquals(view.boardOffsetY + r * s.height, s.top, 0f);
			}
		swapIntoPlace();
		assertTrue(view.board.isSolved());
		assertLevelDone();
		// effects is private and read by reflection; it should report nothing after the level ends
		// and something once the next level starts.
		EffectLayer effects = (EffectLayer) field(view, PuzzleView.class, "effects");
		assertEquals(0, effects.update(16));
		List<Sprite> old = view.board.pieces;
		activity.findViewById(R.id.BtnNextLevel).performClick();
		settle(old);
		assertTrue(effects.update(16) > 0);
		assertEquals(2, view.gameContext.currentLevel);
		assertEquals(view.gameContext.rows, view.board.rows);
		assertEquals(view.gameContext.cols, view.board.cols);
		assertFalse(view.board.isSolved());
		assertEquals(0, view.get_moves());
	}

	@Test
	public void clockShowsTheElapsedTimeInAHalfHourZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone with a half-hour offset would show up in the minutes if the clock formatted the
		// elapsed time as a local time of day.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			start(3, 1);
			// Advances the main looper by three seconds, running every callback that falls due in
			// that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			String shown = (String) field(view, PuzzleView.class, "timeValue");
			assertTrue(shown, shown.startsWith("00:0"));
		} finally {
			// The default zone is restored so that later tests are not affected.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void adjacentSwapGameRefusesFarSwapsAndIsSolved() throws Exception {
		// Type 4 refuses the diagonal pair below, so neither the layout nor the move count
		// changes.
		start(4, 1);
		assertTrue(view instanceof HighlightPuzzleView);
		int[] before = layout();
		tap(view.board.grid[0][0]);
		tap(view.board.grid[1][1]);
		assertEquals(0, view.get_moves());
		assertTrue(Arrays.equals(before, layout()));
		// Cells are filled in row-major order: the wanted piece goes sideways within its row, then
		// up. Each swap touches only cells at or after the current one, which are still unfilled.
		for (int r = 0; r < view.board.rows; r++)
			for (int c = 0; c < view.board.cols; c++) {
				Sprite want = piece(r, c);
				while (want.currentColumn != c) {
					tap(want);
					tap(view.board.grid[want.currentRow][want.currentColumn + (want.currentColumn > c ? -1 : 1)]);
				}
				while (want.currentRow != r) {
					tap(want);
					tap(view.board.grid[want.currentRow - 1][c]);
				}
			}
		assertTrue(view.board.isSolved());
		assertLevelDone();
	}

	@Test
	public void turnGameTurnsByTapAndIsSolved() throws Exception {
		// Type 5 gives the first piece a turn of 90, 180 or 270, never 0.
		start(5, 1);
		assertTrue(view instanceof ScrambledPuzzleBoard);
		Sprite first = view.board.pieces.get(0);
		int angle = first.rotation;
		assertTrue(angle == 90 || angle == 180 || angle == 270);
		tap(first);
		// Each tap adds 90 modulo 360; for example, 270 becomes 0.
		assertEquals((angle + 90) % 360, first.rotation);
		assertEquals(1, view.get_moves());
		// Quitting saves the game; opened again, every piece comes back turned as it was
		int[] angles = new int[view.board.pieces.size()];
		for (Sprite s : view.board.pieces)
			angles[s.row * view.board.cols + s.column] = s.rotation;
		List<Sprite> old = view.board.pieces;
		quitToMenu();
		// The save is a .yo file in the files directory; saves[0] presumes that quitting wrote at
		// least one.
		File[] saves = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".yo"));
		SavedGame saved = new SavedGame(activity);
		assertTrue(saved.load(saves[0].getPath()));
		((Handler) field(activity, YoPuzzle.class, "handler")).obtainMessage(17, saved).sendToTarget();
		settle(old);
		for (Sprite s : view.board.pieces)
			assertEquals(angles[s.row * view.board.cols + s.column], s.rotation);
		// At most three taps per piece bring each turn back to 0.
		for (Sprite s : view.board.pieces)
			while (s.rotation != 0)
				tap(s);
		assertLevelDone();
	}

	@Test
	public void jigsawGameJoinsPiecesIntoOne() throws Exception {
		// Type 6 merges pieces that join, so the list shrinks.
		start(6, 1);
		assertTrue(view instanceof PuzzleGameView);
		assertInFillArea();
		// Up to 20 rounds; the contains check skips pieces absorbed earlier in the same round.
		for (int n = 0; n < 20 && view.board.pieces.size() > 1; n++)
			for (Sprite s : new ArrayList<>(view.board.pieces))
				if (view.board.pieces.contains(s))
					drag(s, view.boardOffsetX + s.pivotX - s.x, view.boardOffsetY + s.pivotY - s.y);
		assertEquals(1, view.board.pieces.size());
		assertLevelDone();
	}

	@Test
	public void scaleGameSwapsAnyTwoTilesAndIsSolved() throws Exception {
		// Type 7 lets any two tiles swap, so swapIntoPlace solves it.
		start(7, 1);
		assertTrue(view instanceof IrregularShufflePuzzleView);
		swapIntoPlace();
		assertTrue(view.board.isSolved());
		assertLevelDone();
	}

	/** Drags a row (m 0..3: row m/2 left or right) or column (m 4..7) by more than half a tile. */
	private void slide(int m) {
		// Moves 0 to 3 take row m/2 by its first tile; moves 4 to 7 take column (m - 4)/2 by its
		// top tile. Even moves go left or up.
		Sprite s = m < 4 ? view.board.grid[m / 2][0] : view.board.grid[0][(m - 4) / 2];
		float x = s.left + s.width / 2f, y = s.top + s.height / 2f;
		// 0.6 of a tile is past the half-tile mark. Example: m = 5 moves column 0 down by 0.6 of
		// the tile height.
		float d = (m % 2 == 0 ? -0.6f : 0.6f) * (m < 4 ? s.width : s.height);
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, m < 4 ? x + d : x, m < 4 ? y : y + d);
		touch(MotionEvent.ACTION_UP, m < 4 ? x + d : x, m < 4 ? y : y + d);
	}

	@Test
	public void rubikGameWrapsSlidesAndIsSolved() throws Exception {
		// Type 8 is treated as 2x2 here, which is the only size slide and the search below can
		// address.
		start(8, 1);
		assertTrue(view instanceof SlidePuzzleView);
		Sprite head = view.board.grid[0][0];
		Sprite second = view.board.grid[0][1];
		slide(0);
		assertEquals(1, view.get_moves());
		// Sliding the row left wraps its first tile round to the end
		assertEquals(second, view.board.grid[0][0]);
		assertEquals(head, view.board.grid[0][1]);
		// The first slide may already solve the board.
		if (!view.board.isSolved()) {
			List<Integer> moves = search(layout(), 8, (cells, m) -> {
				int[] next = cells.clone();
				// On a line two tiles long, a slide either way swaps its two cells. Example: m = 6
				// is column 1, so cells 1 and 3 swap.
				int a = m < 4 ? m / 2 * 2 : (m - 4) / 2, b = m < 4 ? a + 1 : a + 2;
				next[a] = cells[b];
				next[b] = cells[a];
				return next;
			});
			for (int m : moves)
				slide(m);
		}
		assertLevelDone();
	}

	private void back() {
		// Calls onKeyDown directly, and idle then runs the work it posts.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private boolean menuShown() {
		// The restart button being shown stands for the in-game menu being open.
		View button = activity.findViewById(R.id.BtnRestart);
		return button != null && button.isShown();
	}

	/**
	 * The back key opens the menu, then main menu and confirm lead to the start screen.
	 */
	private void quitToMenu() {
		back();
		click(R.id.BtnMainMenu);
		confirm();
		assertTrue(activity.findViewById(R.id.BtnStartPlay).isShown());
	}

	@Test
	public void inGameMenuButtonsWorkFromTheBackKey() throws Exception {
		// Type 6 in challenge mode; the back key toggles the menu open and shut.
		start(6, 0);
		back();
		assertTrue(menuShown());
		back();
		assertFalse(menuShown());

		back();
		// Five clicks step the background through 1, 2, 3, 4, 0, and the menu stays open after
		// each.
		for (int i = 1; i <= 5; i++) {
			click(R.id.BtnBackground);
			assertEquals(i % 5, view.gameContext.background);
		}
		assertTrue(menuShown());

		// Arrange brings a piece dragged off the fill area back into it
		back();
		Sprite moved = view.board.pieces.get(view.board.pieces.size() - 1);
		// Dragging up by the piece's top pushes it into the top band that the info bar keeps.
		assertTrue(drag(moved, 0, -moved.top));
		assertTrue(moved.top < 48 * activity.getResources().getDisplayMetrics().density);
		back();
		click(R.id.BtnArrange);
		settle(null);
		assertInFillArea();

		back();
		// Show edge hides the inner piece and keeps the edge pieces, and closes the menu.
		click(R.id.BtnShowEdge);
		assertFalse(piece(1, 1).visible);
		assertTrue(piece(0, 1).visible);
		assertFalse(menuShown());

		back();
		click(R.id.BtnPreview);
		ImageView picture = null;
		// The preview is the ImageView among the GameView's children; it must show the board's own
		// bitmap and hide when clicked.
		for (int i = 0; i < game.getChildCount(); i++)
			if (game.getChildAt(i) instanceof ImageView)
				picture = (ImageView) game.getChildAt(i);
		assertTrue(picture.isShown());
		assertEquals(view.getBitmap(), ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap());
		picture.performClick();
		idle();
		assertFalse(picture.isShown());

		// The back key reaches a shown dialog, which closes and resumes the game
		back();
		click(R.id.BtnJigsawSettings);
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			ShadowUiAutomation.injectInputEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(menuShown());

		back();
		click(R.id.BtnJigsawSettings);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.cb_pieces_tray)).setChecked(true);
		((Spinner) dialog.findViewById(R.id.sp_tray_size_modes)).setSelection(2);
		confirm();
		// The confirmed settings are expected to be in GameSettings at once.
		assertTrue(GameSettings.current().piecesTrayEnabled);
		assertEquals(2, GameSettings.current().traySizeMode);
		// With the tray on, loose single pieces are at depth 1 and groups at depth 0.
		for (Sprite s : view.board.pieces)
			assertEquals(s.hasChildren() ? 0 : 1, s.depth);
		// In the tray scrolled by two cards, a piece dropped on a card's first half goes before it
		int left = (Integer) field(view.tray, CardStackView.class, "left"), y = (Integer) field(view.tray, CardStackView.class, "top") + 9;
		int right = (Integer) field(view.tray, CardStackView.class, "right") - 9;
		// step is a card plus a margin on each side; the touches stay 9 px inside the tray's
		// edges.
		int step = (Integer) field(view.tray, CardStackView.class, "cardSize") + 2 * (Integer) field(view.tray, CardStackView.class, "cardMargin");
		List<?> cards = (List<?>) field(view.tray, CardStackView.class, "cards");
		// Dragging from the right edge two steps left scrolls the tray by two cards.
		touch(MotionEvent.ACTION_DOWN, right, y);
		touch(MotionEvent.ACTION_MOVE, right - 2 * step, y);
		touch(MotionEvent.ACTION_UP, right - 2 * step, y);
		Object out = cards.get(2);
		// The card is pulled three steps down, out of the tray, then dropped 9 px into the next
		// card's first half; the card that was third should end up fourth.
		touch(MotionEvent.ACTION_DOWN, left + step / 2, y);
		touch(MotionEvent.ACTION_MOVE, left + step / 2, y + 3 * step);
		touch(MotionEvent.ACTION_MOVE, left + step + 9, y);
		touch(MotionEvent.ACTION_UP, left + step + 9, y);
		assertEquals(3, cards.indexOf(out));

		int moves = view.get_moves();
		assertTrue(moves > 0);
		List<Sprite> old = view.board.pieces;
		back();
		click(R.id.BtnRestart);
		// Restart needs confirming, and the new board starts with no moves.
		confirm();
		settle(old);
		assertEquals(0, view.get_moves());

		quitToMenu();
		File[] saves = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".yo"));
		// Quitting leaves exactly one save file behind.
		assertEquals(1, saves.length);
	}
}
