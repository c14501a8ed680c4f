package app.data;

/**
 * Save file encoding and the album pages' address on the configured game server.
 */
public class AccountHelper {

    /**
     * Base64 of the UTF-8 text; decrypt reverses it.
     */
    public static String encrypt(String text) {
        return SaveCipher.encode(text);
    }

    /**
     * Null when the text can't be decoded.
     */
    public static String decrypt(String text) {
        return SaveCipher.decode(text);
    }

    /**
     * Only addresses on the default server are rewritten; others come back unchanged.
     */
    public static String buildUrl(String url) {
        return SaveCipher.toServerUrl(url);
    }
}
