/*
 * Supplies a random UUID per installation, cached once per process in a static field and stored in
 * three places: default shared preferences, a file in the app's private files directory and a file
 * in the public storage folder. Each copy holds the id passed through SaveCipher.encode and is
 * read back with SaveCipher.decode. getInstallationId checks those stores in turn and copies a
 * found id into stores that lack it, so losing any one store does not change the id.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.data.SaveCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    private static String cachedId;

    private static String readIdFile(File file) {
        String text = readFileText(file);
        if (text == null)
            return null;
        return SaveCipher.decode(text);
    }

    private static void deleteInstallationFiles(Context context) {
        File internalFile = getInternalIdFile(context);
        internalFile.delete();
        File externalFile = getExternalIdFile();
        externalFile.delete();
    }

    private static File getExternalIdFile() {
        String filePath = FileUtils.getPublicPath("YoPuzzle2/", ".installation");
        return new File(filePath);
    }

    private static File getInternalIdFile(Context context) {
        return new File(context.getFilesDir(), ".installation");
    }

    /**
     * Preferences are checked first and, when found, fill both files. A file hit refills only the
     * preferences. A fresh id goes only to the preferences, and the files get it on the next
     * process's first call. synchronized keeps concurrent first calls from generating two ids.
     */
    public synchronized static String getInstallationId(Context context) {
        if (cachedId != null)
            return cachedId;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        cachedId = readPrefId(defaultSharedPreferences);
        if (cachedId != null) {
            saveInternalId(context, cachedId);
            saveExternalId(cachedId);
            return cachedId;
        }

        cachedId = readInternalId(context);
        if (cachedId != null) {
            savePrefId(defaultSharedPreferences, cachedId);
            return cachedId;
        }

        cachedId = readExternalId();
        if (cachedId != null) {
            savePrefId(defaultSharedPreferences, cachedId);
            return cachedId;
        }

        // Leftover files that yielded no id are removed before a new id is created.
        deleteInstallationFiles(context);
        cachedId = UUID.randomUUID().toString();
        savePrefId(defaultSharedPreferences, cachedId);
        return cachedId;
    }

    private static String readInternalId(Context context) {
        File installation = getInternalIdFile(context);
        return readIdFile(installation);
    }

    private static String readExternalId() {
        File installation = getExternalIdFile();
        return readIdFile(installation);
    }

    private static String readPrefId(SharedPreferences prefs) {
        final String prefKey = ".installation";
        String text = prefs.getString(prefKey, null);
        if (text == null)
            return null;
        return SaveCipher.decode(text);
    }

    /**
     * Any failure, including a missing file, returns null, which the lookup treats as not found.
     */
    private static String readFileText(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[(int)f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }
        catch (Exception e) {
            return null;
        }
    }

    private static boolean writeFile(File file, String text) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(text.getBytes());
            out.close();
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }

    private static void saveInternalId(Context context, String id) {
        String text = SaveCipher.encode(id);
        File installation = getInternalIdFile(context);
        // An existing file is never overwritten, even if it holds a different id.
        if (!installation.exists())
            writeFile(installation, text);
    }

    private static void saveExternalId(String id) {
        String text = SaveCipher.encode(id);
        File installation = getExternalIdFile();
        if (!installation.exists())
            writeFile(installation, text);
    }

    private static void savePrefId(SharedPreferences prefs, String id) {
        final String prefKey = ".installation";
        String text = SaveCipher.encode(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, text);
        // commit writes synchronously, so the id is stored before getInstallationId returns.
        editor.commit();
    }
} // End InstallationId
