/*
 * Wraps external storage access: it resolves and creates a named folder, builds paths inside it,
 * hides it from media scanning, copies streams and reports the storage state. getPublicPath builds
 * on getStorageDir, whose location depends on the platform version.
 */
package app.device;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            // Closes the output stream, also on error, but not the input; the caller still owns in.
            out.close();
        }
    }

    /**
     * A .nomedia file tells the media scanner to skip the folder. An existing file is left as is,
     * and creation errors are only printed.
     */
    public static void createNoMediaFile(String targetFolder) {
        File noMedia = new File(targetFolder, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always asks getStorageDir to create the folder. With a null name, the folder path itself is
     * returned.
     */
    public static String getPublicPath(String folder, String imageName) {
        String path = "";
        File storageDir = getStorageDir(folder, true);
        if (imageName != null)
            path = storageDir.getAbsolutePath() + File.separator + imageName;
        else
            path = storageDir.getAbsolutePath();
        return path;
    }

    /**
     * From Android R the folder sits under the public Documents directory; before that it sits at
     * the storage root. A failed mkdirs is only logged, so the returned directory may not exist.
     */
    public static File getStorageDir(String folder, boolean createDir) {
        File storageDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            storageDir = new File(documentsDir, folder);
        }
        else {
            File externalStorage = Environment.getExternalStorageDirectory();
            storageDir = new File(externalStorage, folder);
        }
        if (createDir && !storageDir.exists()) {
            boolean isCreated = false;
            try {
                isCreated = storageDir.mkdirs();
            }
            catch (Exception e) {
                Log.d("FileHelper", e.getMessage());
            }
            if(!isCreated) {
                Log.d("FileHelper", "Couldn't create dir: "+storageDir.getAbsolutePath());
            }
        }
        return storageDir;
    }

    /**
     * Returns true for read-only media too, while isStorageMounted below accepts only the writable
     * mounted state.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;
        return false;
    }

    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }
} // End FileUtils
