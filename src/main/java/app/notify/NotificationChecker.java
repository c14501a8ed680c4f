/*
 * Reports whether the app may post notifications. On API level N and later it asks
 * NotificationManager, and from KitKat up to N it queries app ops by reflection. Below KitKat, or
 * when that query fails, it answers true. Instances come only from create and keep the context and
 * the notification manager fetched at construction.
 */
package app.notify;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NotificationChecker {

    private final Context context;
    private final NotificationManager notificationManager;

    private NotificationChecker(final Context context){
        this.context = context;
        this.notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationChecker create(final Context context){
        return new NotificationChecker(context);
    }

    public boolean areNotificationsEnabled(){
        final int sdk = Build.VERSION.SDK_INT;
        // NotificationManager.areNotificationsEnabled exists from N on and answers directly.
        if (sdk >= Build.VERSION_CODES.N)
        {
            return this.notificationManager.areNotificationsEnabled();
        }

        // Starts true so platforms below KitKat, and any failure in the reflective query, count as
        // enabled.
        boolean enabled = true;
        if(sdk >= Build.VERSION_CODES.KITKAT)
        {
            // Older platforms: ask AppOpsManager through reflection
            final AppOpsManager appOps = (AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE);
            final ApplicationInfo appInfo = context.getApplicationInfo();
            final String packageName = context.getApplicationContext().getPackageName();
            final int uid = appInfo.uid;
            try{
                // checkOpNoThrow and OP_POST_NOTIFICATION are not in the public SDK, so they are
                // looked up by name at run time.
                final Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                final Method checkOpNoThrowMethod =
                        appOpsClass
                                .getMethod("checkOpNoThrow", int.class, int.class, String.class);

                final Field opPostNotificationValue =
                        appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the object passed to get is ignored and the op code
                // comes from the class.
                final int notificationToOp =
                        (Integer) opPostNotificationValue.get(Integer.class);

                final int mode =
                        (Integer) checkOpNoThrowMethod
                                .invoke(appOps, notificationToOp, uid, packageName);

                // Any mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_ERRORED, counts
                // as disabled.
                enabled = mode == AppOpsManager.MODE_ALLOWED;
            }
            catch (ClassNotFoundException
                    | NoSuchMethodException
                    | NoSuchFieldException
                    | InvocationTargetException
                    | IllegalAccessException
                    | RuntimeException ignored){
                // reflection failed: treat notifications as enabled
            }
        }
        return enabled;
    }
}
