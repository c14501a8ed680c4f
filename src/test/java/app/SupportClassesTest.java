/*
 * Robolectric tests of app support classes: notification status, null checks, the line-buffered
 * log writer, and sound and music control as the launcher activity sets it up. setUp records a
 * shadow of every MediaPlayer created, so the music tests can check which track started and what
 * state it is in. Sound effects are checked through the shadow of the SoundManager's private
 * SoundPool.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.melmetro.android.game.yopuzzle.TestApp.field;
import static com.melmetro.android.game.yopuzzle.TestApp.music;
import static com.melmetro.android.game.yopuzzle.TestApp.resetApp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.Log;

import app.data.SoundManager;
import app.notify.NotificationChecker;
import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzleBirds.R;
import util.Checks;
import util.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * NotificationChecker, util.Checks, util.LogWriter and SoundManager as the app holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest {
	/**
	 * Filled by the create listener in creation order, so its size counts the players made during
	 * a test.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		resetApp();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private static ShadowSoundPool effects(SoundManager sound) throws Exception {
		// Reads the private soundPool field by name, so renaming that field breaks these tests.
		return shadowOf((SoundPool) field(sound, SoundManager.class, "soundPool"));
	}

	@Test
	public void notificationsFollowThePlatform() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(manager).setNotificationsEnabled(true);
		assertTrue(NotificationChecker.create(app).areNotificationsEnabled());
		shadowOf(manager).setNotificationsEnabled(false);
		assertFalse(NotificationChecker.create(app).areNotificationsEnabled());
	}

	@Test
	public void requireNonNullPassesOrThrowsWithMessage() {
		Object o = new Object();
		assertSame(o, Checks.requireNonNull(o, "unused"));
		// A null message must give an exception whose message is the string "null", as
		// String.valueOf gives.
		String[] messages = { "no album", null };
		for (String message : messages) {
			try {
				Checks.requireNonNull(null, message);
				fail();
			} catch (NullPointerException e) {
				assertEquals(String.valueOf(message), e.getMessage());
			}
		}
	}

	@Test
	public void logWriterLogsCompletedLines() throws Exception {
		LogWriter writer = new LogWriter("puzzle");
		// Only completed lines are logged: "first" is logged at once, the blank line between the
		// two newlines not at all, and "sec" waits for more text.
		writer.write("first\n\nsec");
		// "ond" completes "second"; "rest" stays buffered because no newline follows it.
		writer.write("ond\nrest");
		assertEquals(Arrays.asList("first", "second"), logged("puzzle"));
		// flush logs the buffered "rest"; close then logs "tail", and the second close adds
		// nothing.
		writer.flush();
		writer.write("tail");
		writer.close();
		writer.close();
		assertEquals(Arrays.asList("first", "second", "rest", "tail"), logged("puzzle"));
	}

	private static List<String> logged(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			assertEquals(Log.DEBUG, item.type);
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void startSettingsTurnSoundAndMusicOffAndOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("enable_sound", false).putBoolean("enable_music", false).commit();
		ActivityController<YoPuzzle> off = Robolectric.buildActivity(YoPuzzle.class).setup();
		SoundManager sound = SoundManager.getInstance(app);
		SoundManager.playSoundEffect(2);
		// Effect 2 is the click sound; with sound off it must not reach the pool, and with music
		// off no player is made and the music type stays 0.
		assertFalse(effects(sound).wasResourcePlayed(R.raw.sound_click));
		assertTrue(players.isEmpty());
		assertEquals(0, sound.getMusicType());
		off.pause().stop().destroy();

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("enable_sound", true).putBoolean("enable_music", true).commit();
		ActivityController<YoPuzzle> on = Robolectric.buildActivity(YoPuzzle.class).setup();
		// The second activity gets the same SoundManager instance, so its flags are switched back
		// on rather than rebuilt.
		assertSame(sound, SoundManager.getInstance(app));
		// Plays recorded earlier are cleared so that only the click after setup counts.
		effects(sound).clearPlayed();
		SoundManager.playSoundEffect(2);
		assertTrue(effects(sound).wasResourcePlayed(R.raw.sound_click));
		// The menu music is one of two tracks, so either is accepted for the started player.
		music(players, State.STARTED, R.raw.music_menu_1, R.raw.music_menu_2);
		assertEquals(1, sound.getMusicType());
		on.pause().stop().destroy();
	}

	@Test
	public void musicPicksATrackStopsPausesAndResumes() {
		SoundManager sound = SoundManager.getInstance(RuntimeEnvironment.getApplication());
		sound.setMusicEnabled(true);
		sound.playMusic(1);
		ShadowMediaPlayer menu = music(players, State.STARTED, R.raw.music_menu_1, R.raw.music_menu_2);
		sound.playMusic(2);
		// Switching type ends the menu player before one of the five background tracks starts.
		assertEquals(State.END, menu.getState());
		ShadowMediaPlayer background = music(players, State.STARTED, R.raw.music_bg_1, R.raw.music_bg_2, R.raw.music_bg_3,
				R.raw.music_bg_4, R.raw.music_bg_5);
		assertEquals(2, sound.getMusicType());
		sound.pauseMusic();
		assertEquals(State.PAUSED, background.getState());
		sound.resumeMusic();
		assertEquals(State.STARTED, background.getState());
		sound.stopMusic();
		assertEquals(State.END, background.getState());
		assertEquals(0, sound.getMusicType());
		// an unknown type plays nothing
		sound.playMusic(3);
		// An unknown type makes no player, so the count stays at the menu and background ones.
		assertEquals(2, players.size());
	}
}
