/*
 * Downloads a URL into a file, optionally a new temp file, and also offers a connectivity check
 * and a jump to the system settings screen. downloadToTempFile builds on downloadFile and turns
 * its boolean result into a file or null.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    public static boolean downloadFile(String uri, File file) {
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Connecting and each read give up after 15 seconds; a timeout lands in the catch and
            // yields false.
            connection.setConnectTimeout(15*1000);
            connection.setReadTimeout(15*1000);
            connection.setInstanceFollowRedirects(true);
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int bufferLength;
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
                fileOutputStream.flush();
            }
            finally {
                connection.disconnect();
            }

            // An error status makes getInputStream throw, so reaching this line means the body was
            // copied.
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static File downloadToTempFile(String uri, String prefix, String ext) {
        File temp = null;
        try {
            temp = File.createTempFile(prefix, ext);
            // A failed download can leave a partial temp file, so it is deleted and null is
            // returned. Null also comes back if the temp file cannot be created.
            if (!downloadFile(uri, temp)) {
                temp.delete();
                temp = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return temp;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network exists.
        return (networkInfo != null);
    }

    public static boolean openSettings(Context context) {
        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            context.startActivity(settingsIntent);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }
}
