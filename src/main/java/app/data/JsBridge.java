/*
 * Exposes settings access, device values and user-action callbacks to script in a WebView through
 * its @JavascriptInterface methods. The cfg_ methods forward to the GameSettings instance captured
 * at construction. Action methods check their arguments, pack album and puzzle settings into a
 * SaveSlot where needed, and post a numbered Message to the Handler given by setUIHandler. Each
 * method that posts a message returns without effect while that handler is null. The get_ methods
 * read static DisplayInfo fields or return constants.
 */
package app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.device.DisplayInfo;

public class JsBridge {

    private Context context;
    private Handler handler;
    private GameSettings config;

    public JsBridge(Context cx) {
        super();
        this.context = cx;
        handler = null;
        // The settings object is fetched once here, and every cfg_ call later uses this same
        // instance.
        config = GameSettings.current();
    }

    @JavascriptInterface
    public boolean cfg_get_bool(String key, boolean dv) {
        return config.readBoolean(key, dv);
    }

    @JavascriptInterface
    public int cfg_get_int(String key, int dv) {
        return config.readInt(key, dv);
    }

    @JavascriptInterface
    public long cfg_get_long(String key, long dv) {
        return config.readLong(key, dv);
    }

    @JavascriptInterface
    public String cfg_get_str(String key, String dv) {
        return config.readString(key, dv);
    }

    @JavascriptInterface
    public void cfg_set_bool(String key, boolean value) {
        config.putBoolean(key, value);
    }

    @JavascriptInterface
    public void cfg_set_int(String key, int value) {
        config.putInt(key, value);
    }

    @JavascriptInterface
    public void cfg_set_long(String key, long value) {
        config.putLong(key, value);
    }

    @JavascriptInterface
    public void cfg_set_str(String key, String value) {
        config.putString(key, value);
    }

    /**
     * Rejects game types outside 1..8, modes outside 0..2, and for mode 2 any rows or cols
     * below 1, before posting message 9 with slot index 1.
     */
    @JavascriptInterface
    public void challenge_master(String album_id, String album_title, int max_num, int game_type, int game_mode, int rows, int cols, int shape, int rotation, int style, int distortion) {
        Message dataMessage;
        AlbumInfo albumInfo;
        CustomSettings customSettings;
        SaveSlot slot;

        if (handler == null) {
            return;
        }
        // The handler and max_num checks come on top of the ranges described above, and failing
        // any check drops the call silently.
        if (max_num < 1) {
            return;
        }
        if (game_type <= 0 || game_type >= 9) {
            return;
        }
        if (game_mode <= -1 || game_mode >= 3) {
            return;
        }
        if (game_mode == 2) {
            if (rows < 1 || cols < 1) {
                return;
            }
        }
        customSettings = new CustomSettings(game_type, game_mode, rows, cols, shape, rotation, style, distortion);
        // The album count is max_num with source type 2. For modes 0 and 1, rows and cols pass
        // through without a check.
        albumInfo = new AlbumInfo(album_id, album_title, max_num, 2, null);
        slot = new SaveSlot();
        slot.customSettings = customSettings;
        slot.albumInfo = albumInfo;
        slot.slotIndex = 1;
        dataMessage = new Message();
        dataMessage.what = 9;
        dataMessage.obj = slot;
        handler.sendMessage(dataMessage);
    }

    @JavascriptInterface
    public String get_device_id() {
        return DisplayInfo.installationId;
    }

    @JavascriptInterface
    public int get_platform() {
        return 0;
    }

    @JavascriptInterface
    public String get_pkg_name() {
        return DisplayInfo.packageName;
    }

    @JavascriptInterface
    public int get_price() {
        return 0;
    }

    @JavascriptInterface
    public int get_ver_code() {
        return DisplayInfo.versionCode;
    }

    @JavascriptInterface
    public void on_signin() {
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(11);
    }

    @JavascriptInterface
    public void on_signout() {
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(12);
    }

    @JavascriptInterface
    public void review_game() {
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(7);
    }

    @JavascriptInterface
    public void selected_album(String id, String title, int nfiles) {
        int message;
        AlbumInfo albumInfo;
        SaveSlot slot;
        Message dataMessage;
        int sourceType;

        if (handler == null) {
            return;
        }
        if (id == null || id.length() == 0) {
            return;
        }
        if (title == null || title.length() == 0) {
            return;
        }
        // A numeric id is required here, and a non-numeric string makes parseInt throw
        // NumberFormatException instead of returning.
        int nId = Integer.parseInt(id);
        if (nId < -4) {
            return;
        }
        // Negative special ids -1 to -4 may have nfiles of 0, but real album ids need at least one
        // file. For example, "5" with 0 files is dropped, while "-3" with 0 files goes on.
        if (nId >= 0 && nfiles <= 0) {
            return;
        }
        // Message 4 is the default, and only ids -3 and -4 switch to messages 16 and 15. Every
        // non-negative id falls to the default branch with source type 2.
        message = 4;
        switch(nId) {
            case -1:
                sourceType = 0;
                break;
            case -2:
                sourceType = 1;
                break;
            case -3:
                message = 16;
                sourceType = 3;
                break;
            case -4:
                message = 15;
                sourceType = 4;
                break;
            default:
                sourceType = 2;
                break;
        }
        albumInfo = new AlbumInfo(id, title, nfiles, sourceType, null);
        slot = new SaveSlot();
        slot.albumInfo = albumInfo;
        slot.slotIndex = 0;
        dataMessage = new Message();
        dataMessage.what = message;
        dataMessage.obj = slot;
        handler.sendMessage(dataMessage);
    }

    @JavascriptInterface
    public void selected_bottle(String album_id, String album_title, int game_type, int rows, int cols, int shape, int rotation, int style, int distortion) {
        Message msg;
        AlbumInfo albumInfo;
        CustomSettings customSettings;
        SaveSlot slot;

        if (handler == null) {
            return;
        }
        // The game type is kept within 1..8 as in challenge_master, and the mode is always 2.
        if (game_type <= 0 || game_type >= 9) {
            return;
        }
        if (rows < 1 || cols < 1) {
            return;
        }
        customSettings = new CustomSettings(game_type, 2, rows, cols, shape, rotation, style, distortion);
        // Unlike the other paths, the album is filled field by field with no count and source type
        // 5. The id and title are not checked, so they may be null or empty.
        albumInfo = new AlbumInfo();
        albumInfo.albumId = album_id;
        albumInfo.albumTitle = album_title;
        albumInfo.sourceType = 5;
        slot = new SaveSlot();
        slot.customSettings = customSettings;
        slot.albumInfo = albumInfo;
        slot.slotIndex = 2;
        msg = new Message();
        msg.what = 10;
        msg.obj = slot;
        handler.sendMessage(msg);
    }

    /**
     * Not exposed to script; the image position travels in the slot's startLevel field.
     */
    public void selected_external_gallery(AlbumInfo albumInfo, int imagePosition) {
        Message msg;
        SaveSlot slot;
        if (handler == null) {
            return;
        }
        // The caller's AlbumInfo is changed in place rather than copied. The message uses the same
        // number 4 as selected_album but with source type 3, where selected_album's id -3 sends
        // 16.
        albumInfo.sourceType = 3; // gallery type
        slot = new SaveSlot();
        slot.albumInfo = albumInfo;
        slot.slotIndex = 0;
        slot.startLevel = imagePosition;
        msg = new Message();
        msg.what = 4;
        msg.obj = slot;
        handler.sendMessage(msg);
    }

    /**
     * Until this is called with a non-null handler, every action method is a no-op, and passing
     * null turns them off again.
     */
    public void setUIHandler(Handler h) {
        handler = h;
    }

    @JavascriptInterface
    public void share_game() {
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(19);
    }

    @JavascriptInterface
    public void show_iad(int type) {
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(82);
    }

    @JavascriptInterface
    public void show_rad(int type) {
        if (handler == null) {
            return;
        }
        handler.sendEmptyMessage(81);
    }

    @JavascriptInterface
    public void show_toast(String msg) {

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
