/*
 * Stand-in for android.support.v4.app.ActivityCompat of the support library: the support-v4 r7
 * jar's ActivityCompat lacks checkSelfPermission and requestPermissions, which the app calls.
 * This class shadows r7's on the classpath, so it also keeps startActivities, which r7's
 * TaskStackBuilder calls. Every method hands on to the platform's Activity/Context.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityCompat {

    public static boolean startActivities(Activity activity, Intent[] intents) {
        activity.startActivities(intents);
        return true;
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This needs API 23, unlike the library, which also answers on older levels.
        activity.requestPermissions(permissions, requestCode);
    }
}
