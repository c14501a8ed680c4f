/*
 * Runs the game's server jobs end to end under Robolectric, with YoPuzzle pointed at a local
 * GameServerStub and the album page's JavaScript bridge called the way the page's script would
 * call it. Each test builds the activity only after the "server_url" setting names the stub, so
 * every request the game makes reaches it. Loading and posting run off the main thread and report
 * back through the main looper, so tests poll with waitFor, which also runs those queued messages.
 * Stopping the stub or repointing the setting partway through a test turns later requests into
 * failures, which is how the retry and error paths are reached.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.GameView;
import com.melmetro.android.game.yopuzzle.YoPuzzle;
import com.melmetro.android.game.yopuzzle.PuzzleView.PuzzleView;
import com.melmetro.android.game.yopuzzleBirds.R;
import com.sun.net.httpserver.HttpServer;

import app.album.source.WebSource;
import app.device.FileUtils;
import app.device.InstallationId;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServerStub;

/** The game server's jobs, through YoPuzzle and the page bridge of its album page. */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {
    /**
     * The stub for the current test; albumFinishedSubmitsMasterName replaces it partway through,
     * and tearDown stops whichever one is current then.
     */
    private GameServerStub server;
    private ActivityController<YoPuzzle> controller;
    private YoPuzzle activity;

    @Before
    public void setUp() throws Exception {
        // Gives every media data source a 100 ms clip with no preparation delay, so the game's
        // sounds can be prepared and played by the shadow media player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        server = new GameServerStub();
        // Set before the activity is built so that the album page it loads comes from the stub, as
        // openAlbumPage checks against server.getUrl().
        GameSettings.getInstance(RuntimeEnvironment.getApplication()).putString("server_url", server.getUrl());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable right away.
        controller = Robolectric.buildActivity(YoPuzzle.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s in all), idling the main looper each round so
     * results posted by background work are handled; the final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Start play on the main screen opens the album page; its bridge is what the page calls. */
    private JsBridge openAlbumPage() {
        // The idle after the click lets the screen change and the album page's loadUrl run before
        // the WebView is read.
        activity.findViewById(R.id.BtnStartPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.web_albums);
        assertEquals(server.getUrl() + "/albums/hot", shadowOf(web).getLastLoadedUrl());
        // The bridge is the object registered under the name "yopuzzle"; the tests call its
        // methods directly in place of the page.
        return (JsBridge) shadowOf(web).getJavascriptInterface("yopuzzle");
    }

    private GameView gameView() {
        // Only a GameView that is the first child of the content frame counts; otherwise this
        // returns null and waitForBoard keeps polling.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return view instanceof GameView ? (GameView) view : null;
    }

    /** Waits until the level's picture is on the board. */
    private GameView waitForBoard() throws InterruptedException {
        // All three checks are needed: the game view must be on screen, hold a PuzzleView, and
        // that view must have a decoded bitmap.
        waitFor(() -> gameView() != null
                && gameView().getChildAt(0) instanceof PuzzleView
                && ((PuzzleView) gameView().getChildAt(0)).getBitmap() != null);
        return gameView();
    }

    /**
     * Changes the URL on the live settings, so requests made from now on go to the new address
     * without rebuilding the activity.
     */
    private void setServer(String url) {
        GameSettings.current().putString("server_url", url);
    }

    private static WebSource birds() {
        // A new WebSource on each call, built with the same album id and level count the tests
        // select, so what it reports comes from what the game's loader left behind rather than
        // from the loader's own object.
        return new WebSource(RuntimeEnvironment.getApplication(), new AlbumInfo("7", "Birds", 3, 2, null));
    }

    /**
     * A web album's first level plays from the server; the loader then fetches the rest so the
     * album can be played offline.
     */
    @Test
    public void webAlbumPlaysLevelOneFromServerCachesAndPreloads() throws Exception {
        openAlbumPage().selected_album("7", "Birds", 3);
        waitForBoard();
        assertTrue(birds().isLevelLoaded(1));
        // The loader goes on to the later levels, so the whole album ends up cached.
        waitFor(() -> birds().isComplete());
        // Three is the level count passed to selected_album.
        assertEquals(3, birds().getLoadedCount());

        // With the stub stopped, level 2 can only decode from the cache the loader filled.
        server.stop();
        assertNotNull(birds().loadLevel(2, new BitmapFactory.Options()));
    }

    /**
     * Finishing all three levels leads to the master-name panel; a name is checked locally before
     * it is sent, and a failed send can be retried.
     */
    @Test
    public void albumFinishedSubmitsMasterName() throws Exception {
        openAlbumPage().selected_album("7", "Birds", 3);
        GameView game = waitForBoard();
        for (int level = 1; level <= 3; level++) {
            // One solve per level of the three-level album, so the last call ends the album.
            game.onPuzzleSolved();
        }
        // The release after the last solve moves the game on to the panel holding the name field.
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        EditText name = activity.findViewById(R.id.EnterMasterName);
        View submit = activity.findViewById(R.id.BtnSubmit);
        ViewFlipper state = activity.findViewById(R.id.MasterFlipper);

        // A blank name gets the no-name toast and "Al" gets the invalid-name toast; the flipper
        // stays on its first child, so neither was sent.
        name.setText("  ");
        submit.performClick();
        assertEquals(activity.getString(R.string.text_no_name), ShadowToast.getTextOfLatestToast());
        name.setText("Al");
        submit.performClick();
        assertEquals(activity.getString(R.string.text_invalid_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, state.getDisplayedChild());

        // With the stub down the send fails: the flipper shows child 3 and the submit button stays
        // visible for a retry.
        server.stop();
        name.setText("Alice");
        submit.performClick();
        waitFor(() -> state.getDisplayedChild() == 3);
        assertEquals(View.VISIBLE, submit.getVisibility());

        // A fresh stub listens on its own port, so the setting must be pointed at it before the
        // retry.
        server = new GameServerStub();
        setServer(server.getUrl());
        submit.performClick();
        // Child 2 is shown once the send succeeds; the stub's first recorded score carries the
        // name and the album id.
        waitFor(() -> state.getDisplayedChild() == 2);
        Map<String, String> score = server.getScores().get(0);
        assertEquals("Alice", score.get("name"));
        assertEquals("7", score.get("album"));
        assertEquals("6", score.get("game"));
    }

    @Test
    public void driftBottleShowsServerMessage() throws Exception {
        // A drift bottle game; solving its board asks the server for the bottle's message, which
        // the flipper's child 1 shows.
        openAlbumPage().selected_bottle("b1", "Sea bottle", 1, 3, 3, 1, 0, 0, 0);
        waitForBoard().onPuzzleSolved();
        ViewFlipper state = activity.findViewById(R.id.MasterFlipper);
        waitFor(() -> state.getDisplayedChild() == 1);
        assertEquals("Hello from the sea!", ((TextView) activity.findViewById(R.id.TextBottleMsg)).getText().toString());
    }

    @Test
    public void challengeMasterPlaysAlbumWithItsSettings() throws Exception {
        // The save checked below shows that the four arguments after the level count become the
        // game type, mode, rows and cols.
        openAlbumPage().challenge_master("7", "Birds", 3, 1, 2, 3, 4, 1, 0, 0, 0);
        waitForBoard();
        // Pausing saves the game: it is the challenged album with the master's type, mode and grid.
        controller.pause();
        // Saves are the ".yo" files in the app's files directory; exactly one should exist after
        // the pause.
        File[] saves = activity.getFilesDir().listFiles((dir, n) -> n.endsWith(".yo"));
        assertEquals(1, saves.length);
        SavedGame saved = new SavedGame(activity);
        // load returns false when the file can't be read back.
        assertTrue(saved.load(saves[0].getPath()));
        assertEquals("7", saved.albumInfo.albumId);
        assertEquals(1, saved.game);
        assertEquals(2, saved.gameMode);
        assertEquals(3, saved.customSettings.rows);
        assertEquals(4, saved.customSettings.cols);
    }

    /**
     * The bridge's settings calls read and write the same store GameSettings loads, and its
     * app-info calls answer from the package manager.
     */
    @Test
    public void bridgeSettingsAndAppInfo() throws Exception {
        JsBridge bridge = openAlbumPage();
        bridge.cfg_set_bool("enable_music", false);
        bridge.cfg_set_int("tray_size_mode", 3);
        bridge.cfg_set_long("run_count", 41);
        bridge.cfg_set_str("master_name", "Zoe");
        // Each default passed here differs from the value just set, so a pass shows the stored
        // value was read.
        assertFalse(bridge.cfg_get_bool("enable_music", true));
        assertEquals(3, bridge.cfg_get_int("tray_size_mode", 0));
        assertEquals(41, bridge.cfg_get_long("run_count", 0));
        assertEquals("Zoe", bridge.cfg_get_str("master_name", null));
        GameSettings settings = GameSettings.current();
        // Rereading into the fields shows the bridge's writes reached the store GameSettings
        // itself uses.
        settings.loadSettings();
        assertFalse(settings.musicEnabled);
        assertEquals(3, settings.traySizeMode);
        assertEquals(41, settings.runCount);
        assertEquals("Zoe", settings.masterName);

        assertEquals(activity.getPackageName(), bridge.get_pkg_name());
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode,
                bridge.get_ver_code());
        bridge.show_toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    /** A new run: the process' cached id is gone and the activity is created again. */
    private JsBridge restart() throws Exception {
        // Clears InstallationId's static cachedId by reflection, so the next get_device_id has to
        // read the id from storage again as a new process would.
        Field cached = InstallationId.class.getDeclaredField("cachedId");
        cached.setAccessible(true);
        cached.set(null, null);
        // Replaces the activity field so openAlbumPage and later lookups use the new activity.
        activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
        return openAlbumPage();
    }

    @Test
    public void deviceIdKeptAcrossRuns() throws Exception {
        String id = restart().get_device_id();
        assertNotNull(id);
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString(".installation", null);
        // The value kept under ".installation" in the default preferences is not the id string
        // itself.
        assertNotEquals(id, stored);

        assertEquals(id, restart().get_device_id());
        // The id has to survive each loss in turn: first the preferences, then the preferences and
        // the files-dir ".installation" file; only when the public "YoPuzzle2/.installation" file
        // and the preferences are gone does a new id appear.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        assertEquals(id, restart().get_device_id());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        assertTrue(new File(activity.getFilesDir(), ".installation").delete());
        assertEquals(id, restart().get_device_id());
        assertTrue(new File(FileUtils.getPublicPath("YoPuzzle2/", ".installation")).delete());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        assertNotEquals(id, restart().get_device_id());
    }

    @Test
    public void savedGameRoundTripAndUndecodableFile() throws Exception {
        SavedGame game = new SavedGame(activity);
        // The loaded custom settings below show the CustomSettings arguments arrive as rows 5,
        // cols 6, shape 1, rotation 1, style 2 and distortion 3.
        game.start(4, 2, 0, new AlbumInfo("7", "Birds", 3, 2, null), new CustomSettings(4, 2, 5, 6, 1, 1, 2, 3));
        game.totalScore = 120;
        game.totalTime = 75;
        game.currentLevel = 2;
        game.levelTime = 33;
        game.background = 4;
        game.shape = 1;
        game.style = 2;
        game.rows = 5;
        game.cols = 6;
        game.distortion = 3;
        game.rotation = 1;
        JSONObject puzzle = new JSONObject().put("Shape", 1).put("Style", 2).put("Rows", 5).put("Cols", 6)
                .put("Distortion", 3).put("Rotation", 1).put("Cut", 0).put("Pieces", new JSONArray("[[0,1],[2,3]]"));
        // The test expects save to return 0.
        assertEquals(0, game.save(puzzle));
        String file = new String(Files.readAllBytes(new File(game.filePath).toPath()), StandardCharsets.UTF_8);
        // The saved bytes hold no plain copy of the album title, so the file is not stored as
        // readable text.
        assertFalse(file.contains("Birds"));

        SavedGame loaded = new SavedGame(activity);
        assertTrue(loaded.load(game.filePath));
        assertEquals(game.timeStamp, loaded.timeStamp);
        assertEquals("7", loaded.albumInfo.albumId);
        assertEquals("Birds", loaded.albumInfo.albumTitle);
        assertEquals(3, loaded.albumInfo.fileCount);
        assertEquals(2, loaded.albumInfo.sourceType);
        assertEquals(120, loaded.totalScore);
        assertEquals(75, loaded.totalTime);
        assertEquals(4, loaded.game);
        assertEquals(2, loaded.gameMode);
        assertEquals(2, loaded.currentLevel);
        assertEquals(33, loaded.levelTime);
        assertEquals(4, loaded.background);
        assertEquals(1, loaded.shape);
        assertEquals(2, loaded.style);
        assertEquals(5, loaded.rows);
        assertEquals(6, loaded.cols);
        assertEquals(3, loaded.distortion);
        assertEquals(1, loaded.rotation);
        assertEquals("[[0,1],[2,3]]", loaded.pieces.toString());
        // A loaded game is flagged needsInit.
        assertTrue(loaded.needsInit);
        CustomSettings custom = loaded.customSettings;
        assertEquals(5, custom.rows);
        assertEquals(6, custom.cols);
        assertEquals(1, custom.shape);
        assertEquals(1, custom.rotation);
        assertEquals(2, custom.style);
        assertEquals(3, custom.distortion);

        // Overwrites the save with the puzzle's plain JSON text; load then returns false because
        // that is not the saved file's format.
        try (FileOutputStream out = new FileOutputStream(game.filePath)) {
            out.write(puzzle.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(new SavedGame(activity).load(game.filePath));
    }

    @Test
    public void serverErrorsGiveFailureStates() throws Exception {
        // Port 0 takes any free port; every path answers 200 with a JSON body cut off after
        // "msg":, so the reply can't be parsed.
        HttpServer badJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badJson.createContext("/", ex -> {
            byte[] body = "{\"err\": 0, \"msg\": ".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        badJson.start();
        JsBridge bridge = openAlbumPage();
        // The bottle starts while the setting still names the working stub, so its board loads;
        // only the message request goes to the broken server.
        bridge.selected_bottle("b2", "Lake bottle", 3, 4, 4, 1, 0, 0, 0);
        GameView game = waitForBoard();
        String failed = activity.getString(R.string.dlg_dbottle_msg_failed);

        setServer("http://127.0.0.1:" + badJson.getAddress().getPort());
        game.onPuzzleSolved();
        // An unparsable reply gives the same failure toast as a failed request.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // stop(0) closes the broken server at once, so the next request finds nothing listening.
        badJson.stop(0);

        // The server is down: the bottle's message fails the same way, and a web album's level can't load.
        ShadowToast.reset();
        // The toast history was just reset, so this wait passes only on a new failure toast from
        // the refused connection.
        game.onPuzzleSolved();
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Album "12" was never cached, so with no server its first level can't load and
        // LoadErrorTips shows the load-error text.
        bridge.selected_album("12", "Flowers", 5);
        waitFor(() -> activity.getString(R.string.text_load_exception)
                .equals(((TextView) activity.findViewById(R.id.LoadErrorTips)).getText().toString()));
    }
}
