package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import animation.PieceAnimator;
import app.data.CustomSettings;
import app.data.GameSettings;
import app.data.PuzzleBoard;
import app.data.SoundManager;
import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView;
import com.melmetro.android.game.yopuzzleBirds.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * What the tests share: a fresh app state, reading fields, running the main looper and waiting on it.
 */
public class TestApp {
	/** A condition waited for; it may read fields by reflection. */
	public interface Condition {
		boolean done() throws Exception;
	}

	/**
	 * Drops the GameSettings and SoundManager singletons (they would otherwise carry another test's context
	 * and settings into this one) and gives media players their info (MediaPlayer.create is null without it).
	 */
	public static void resetApp() throws Exception {
		for (Class<?> c : new Class<?>[] { GameSettings.class, SoundManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	public static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	public static void waitFor(String what, Condition done) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.done())
				return;
			Thread.sleep(10);
		}
		fail(what);
	}

	/** Waits for a board that is fresh, with its pieces cut and standing still. */
	public static PuzzleView settledBoard(GameView game, String what, Predicate<PuzzleView> fresh) throws Exception {
		PuzzleView[] view = new PuzzleView[1];
		waitFor(what, () -> {
			if (!(game.getChildAt(0) instanceof PuzzleView))
				return false;
			view[0] = (PuzzleView) game.getChildAt(0);
			return ((PuzzleBoard) field(view[0], PuzzleView.class, "board")).pieces != null && fresh.test(view[0])
					&& ((PieceAnimator) field(view[0], PuzzleView.class, "pieceAnimator")).isFinished();
		});
		return view[0];
	}

	/** The game type and mode chosen on the main screen (message 0), before the album. */
	public static void choose(Handler handler, int type, int mode) {
		CustomSettings choice = new CustomSettings();
		choice.variant = type;
		choice.theme = mode;
		handler.obtainMessage(0, choice).sendToTarget();
	}

	public static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		idle();
	}

	/** The music player last created, which must be in the state with one of the tracks. */
	public static ShadowMediaPlayer music(List<ShadowMediaPlayer> players, State state, Integer... tracks) {
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertTrue(Arrays.asList(tracks).contains(player.getSourceResId()));
		assertEquals(state, player.getState());
		return player;
	}
}
