/*
 * Holds process-wide screen, orientation, package and installation values in static fields that
 * initDisplayInfo fills from an Activity. Until that call runs, density is 0 so dpToPx returns 0,
 * orientation is undefined so both orientation checks are false, and the string fields are null.
 */
package app.device;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayInfo {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float density;

    public static String packageName = null;
    public static String versionName = null;
    public static int versionCode;
    public static String installationId = null;

    private static int orientation = Configuration.ORIENTATION_UNDEFINED;

    public static boolean isLollipopOrNewer() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }
    public static boolean isKitKatOrNewer() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; }
    public static boolean isLandscape() { return (orientation == Configuration.ORIENTATION_LANDSCAPE); }
    public static boolean isPortrait() { return (orientation == Configuration.ORIENTATION_PORTRAIT); }
    /**
     * Rounds to the nearest pixel; for example, 10 dp at density 2.75 gives 27.5, which becomes
     * 28.
     */
    public static int dpToPx(int dp) { return Math.round(dp * density); }

    public static void initDisplayInfo(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;
        Point outPoint = new Point();
        // include navigation bar
        display.getRealSize(outPoint);
        // These overwrite the window metrics values set above; only density is kept from
        // getMetrics.
        screenWidth = outPoint.x;
        screenHeight = outPoint.y;
        // Read only once here, so the orientation checks go stale after a rotation unless this
        // method runs again.
        orientation = activity.getResources().getConfiguration().orientation;

        packageName = activity.getPackageName();
        // These fallbacks remain if the package lookup throws, since the catch below ignores the
        // error.
        versionName = "";
        versionCode = -1;
        PackageManager packageManager = activity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }
        catch(Exception e) {
        }

        installationId = InstallationId.getInstallationId(activity);
    }
} // End DisplayInfo
