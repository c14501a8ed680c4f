/*
 * Keeps app options in the default shared preferences and mirrors them in public fields.
 * getInstance creates one instance lazily and current hands it out afterwards. loadSettings must
 * run before the fields are read, since until then they hold Java defaults. Each setter commits
 * its preference first and then updates its field. The address getters read preferences on every
 * call, with built-in fallbacks.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GameSettings {
    /**
     * Null until getInstance first runs; current returns this field as is, so it gives null before
     * that.
     */
    private static GameSettings instance = null;
    private SharedPreferences preferences;
    public boolean ratedGame;

    public int screenMode;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean addToFavoritesEnabled;
    public boolean savePuzzlePicEnabled;
    public boolean setWallpaperEnabled;
    public boolean pieceSortEnabled;
    public boolean pieceShadowEnabled;
    public boolean pieceScaleEnabled;
    public boolean piecesTrayEnabled;
    public int traySizeMode;
    public boolean interstitialAdEnabled;
    public boolean rewardedAdEnabled;
    /**
     * Starts true and, unlike the other flags, is neither read from nor written to preferences by
     * this class.
     */
    public boolean defaultEnabled = true;
    public String masterName;
    public boolean badEnabled;
    /**
     * Launch counter as read by loadSettings; the stored value is already one higher, since
     * loadSettings writes runCount + 1 right after reading.
     */
    public long runCount;


    public GameSettings(Context context) {
        // The application context lets a short-lived Context be passed in, and this class keeps no
        // reference to the Context itself.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private void incrementRunCount() {
        // Stores the next count but leaves the field unchanged: on a first launch nothing is
        // stored, the field reads the default 1 and 2 is written.
        putLong("run_count", runCount + 1);
    }

    public static GameSettings current() {
        return instance;
    }

    public static GameSettings getInstance(Context context) {
        // Only the first call creates the instance; later calls ignore their context argument.
        if (instance == null) {
            instance = new GameSettings(context);
        }
        return instance;
    }

    public boolean readBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int readInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long readLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String readString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public String getUserName() {
        // Defaults to null rather than an empty string, so callers can tell a name that was never
        // stored.
        return preferences.getString("user_name", null);
    }

    /**
     * The game server's address (album pages, images, bottle messages, scores).
     */
    public String getServerUrl() {
        // A stored value under this key overrides the built-in address, and because each call
        // rereads preferences a change applies on the next call without reloading settings.
        return preferences.getString("server_url", "https://puzzles.example/m3");
    }

    /**
     * The photo search service's address, and its photo host's ({farm} takes the farm number).
     */
    public String getSearchUrl() {
        return preferences.getString("search_url", "https://api.flickr.com/services/rest/");
    }

    public String getPhotoUrl() {
        return preferences.getString("photo_url", "https://farm{farm}.staticflickr.com/");
    }

    public void loadSettings() {
        // These defaults decide a fresh install: sound, music, picture saving, wallpaper,
        // favorites and ads start on, while piece sorting, shadow, scaling and tray start off.
        soundEnabled = preferences.getBoolean("enable_sound", true);
        musicEnabled = preferences.getBoolean("enable_music", true);
        addToFavoritesEnabled = preferences.getBoolean("enable_add_to_favorites", true);
        savePuzzlePicEnabled = preferences.getBoolean("enable_save_puzzle_pic", true);
        setWallpaperEnabled = preferences.getBoolean("enable_set_wallpaper", true);
        pieceSortEnabled = preferences.getBoolean("enable_piece_sort", false);
        pieceShadowEnabled = preferences.getBoolean("enable_piece_shadow", false);
        pieceScaleEnabled = preferences.getBoolean("enable_piece_scale", false);
        piecesTrayEnabled = preferences.getBoolean("enable_pieces_tray", false);
        traySizeMode = preferences.getInt("tray_size_mode", 0);
        badEnabled = preferences.getBoolean("enable_bad", true);
        interstitialAdEnabled = preferences.getBoolean("enable_iad", true);
        rewardedAdEnabled = preferences.getBoolean("enable_rad", true);
        ratedGame = preferences.getBoolean("rated_game", false);
        masterName = preferences.getString("master_name", "");
        screenMode = preferences.getInt("screen_mode", 0);
        runCount = preferences.getLong("run_count", 1);

        // Each call bumps the stored count, so calling loadSettings twice in one launch counts two
        // runs.
        incrementRunCount();
    }

    public void setAddToFavoritesEnabled(boolean value) {
        // The preference is committed before the field changes; every setter here keeps that
        // write-then-assign order.
        putBoolean("enable_add_to_favorites", value);
        addToFavoritesEnabled = value;
    }

    public void setRatedGame(boolean value) {
        putBoolean("rated_game", value);
        ratedGame = value;
    }

    public void setSavePuzzlePicEnabled(boolean value) {
        putBoolean("enable_save_puzzle_pic", value);
        savePuzzlePicEnabled = value;
    }

    public void setSetWallpaperEnabled(boolean value) {
        putBoolean("enable_set_wallpaper", value);
        setWallpaperEnabled = value;
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit blocks until the write finishes, so the value is stored before the setter goes on
        // to update its field.
        editor.commit();
    }

    public void setMusicEnabled(boolean value) {
        putBoolean("enable_music", value);
        musicEnabled = value;
    }

    public void setPieceScaleEnabled(boolean value) {
        putBoolean("enable_piece_scale", value);
        pieceScaleEnabled = value;
    }

    public void setPieceShadowEnabled(boolean value) {
        putBoolean("enable_piece_shadow", value);
        pieceShadowEnabled = value;
    }

    public void setPieceSortEnabled(boolean value) {
        putBoolean("enable_piece_sort", value);
        pieceSortEnabled = value;
    }

    public void setPiecesTrayEnabled(boolean value) {
        putBoolean("enable_pieces_tray", value);
        piecesTrayEnabled = value;
    }

    public void setSoundEnabled(boolean value) {
        putBoolean("enable_sound", value);
        soundEnabled = value;
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor;

        editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor;

        editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void setMasterName(String value) {
        putString("master_name", value);
        masterName = value;
    }

    public void setScreenMode(int value) {
        putInt("screen_mode", value);
        screenMode = value;
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor;

        editor = preferences.edit();
        // Passing null here removes the key, so a later readString returns its default.
        editor.putString(key, value);
        editor.commit();
    }

    public void setTraySizeMode(int value) {
        putInt("tray_size_mode", value);
        traySizeMode = value;
    }

    public static boolean isValidTraySize(int value) {
        // Accepts 1 through 8 only; 0, the value loadSettings falls back to for tray_size_mode,
        // fails this check.
        return value > 0 && value < 9;
    }
}
