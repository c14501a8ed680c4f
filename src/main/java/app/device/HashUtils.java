/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters, or null if the
 * runtime lacks MD5.
 */
package app.device;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String md5(String text) {
        String digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(text.getBytes());
            byte[] hash = digester.digest();
            digest = new BigInteger(1, hash).toString(16);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a prints 31 digits
            // and gets one 0 added.
            while (digest.length() < 32)
                digest = "0"+digest;
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
} // End HashUtils
