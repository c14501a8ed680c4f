package app.data;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Client of the game's server (album level images, drift bottles, scores) and the plain text
 * encoding of stored data.
 */
public class SaveCipher {
    private static final String DEFAULT_SERVER = "https://puzzles.example/m3";
    /**
     * Created on the first getInstance call; there is no locking, so calls belong on one thread.
     */
    private static SaveCipher instance = null;
    /**
     * Shared by all instances; changed only by an accepted score.
     */
    private static String masterName = null;

    public static SaveCipher getInstance() {
        if (instance == null) {
            instance = new SaveCipher();
        }
        return instance;
    }

    /**
     * The configured server address; the default one until GameSettings has been created.
     */
    static String getServerUrl() {
        GameSettings settings = GameSettings.current();
        return settings == null ? DEFAULT_SERVER : settings.getServerUrl();
    }

    /**
     * Rewrites an address on the default server to the configured one.
     */
    static String toServerUrl(String url) {
        // Keeps the path after the default prefix: DEFAULT_SERVER + "/albums/a/1.png" becomes the
        // configured server + "/albums/a/1.png".
        if (url.startsWith(DEFAULT_SERVER)) {
            return getServerUrl() + url.substring(DEFAULT_SERVER.length());
        }
        return url;
    }

    /**
     * The image of an album level, or with a null level the image of the bottle so named.
     */
    public static String getImageUrl(String album, String level) {
        if (level == null) {
            return getServerUrl() + "/bottles/" + Uri.encode(album) + ".png";
        }
        // Only the album is URL-encoded; level goes in as it is, so it must already be safe in a
        // path.
        return getServerUrl() + "/albums/" + Uri.encode(album) + "/" + level + ".png";
    }

    /**
     * The name of the last score the server accepted, null before one.
     */
    public static String getMasterName() {
        return masterName;
    }

    /**
     * Asks for the message of a drift bottle; the answer text, or null when the server can't be
     * reached or refuses.
     */
    public String query(String request) {
        return send("GET", getServerUrl() + "/bottles/message?id=" + Uri.encode(request), null);
    }

    public boolean submitScore(String albumId, int game, int gameMode, int totalScore, int totalTime, String name, int rows, int cols, int shape, int rotate, int style, int distort) {
        // The free-text values album and name are URL-encoded; numbers go in as plain decimals.
        String form = "album=" + Uri.encode(albumId) + "&game=" + game + "&mode=" + gameMode
                + "&score=" + totalScore + "&time=" + totalTime + "&name=" + Uri.encode(name)
                + "&rows=" + rows + "&cols=" + cols + "&shape=" + shape + "&rotate=" + rotate
                + "&style=" + style + "&distort=" + distort;
        String answer = send("POST", getServerUrl() + "/scores", form);
        // Only a body reading "ok" after trimming counts, so a trailing newline is accepted.
        if (answer == null || !answer.trim().equals("ok")) {
            return false;
        }
        // Stored only after the server accepted the score.
        masterName = name;
        return true;
    }

    /**
     * Returns the body of a 200 answer, else null.
     */
    private static String send(String method, String address, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Up to 15 s for connecting and 15 s per read; the call blocks its thread that long,
            // so it belongs off the UI thread.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setRequestMethod(method);
            // A null form sends no body, as for the GET of query.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Any other status, including other 2xx codes, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            // The body is read as UTF-8 whatever charset the answer declares.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad addresses, timeouts and I/O errors all give null, the same as a refusal.
            return null;
        }
    }

    /**
     * Base64 of the UTF-8 text.
     */
    public static String encode(String text) {
        // Standard Base64 alphabet with padding.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses encode; null when the text is not Base64.
     */
    public static String decode(String text) {
        try {
            // Only malformed Base64 gives null; bytes that are not valid UTF-8 become replacement
            // characters instead.
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
