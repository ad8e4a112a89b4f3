/*
 * Stand-in for the push cloud SDK (cn.jpush), a service this project can't reach: it keeps the
 * debug mode and the alias (in the "jpush" preferences) and logs what the app hands it.
 * No message comes from it; the app's own PushService carries the pushes.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPushStandIn";
    private static boolean sDebug = false;

    public interface TagAliasCallback {
        void gotResult(int code, String alias);
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        if (sDebug) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    public static void onResume(Context context) {
        if (sDebug) {
            Log.d(TAG, "onResume " + context.getClass().getSimpleName());
        }
    }

    public static void onPause(Context context) {
        if (sDebug) {
            Log.d(TAG, "onPause " + context.getClass().getSimpleName());
        }
    }

    public static void setDefaultPushNotificationBuilder(CustomPushNotificationBuilder builder) {
        if (sDebug) {
            Log.d(TAG, "notification builder " + builder.developerArg0);
        }
    }

    /** A null alias clears it. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        context.getSharedPreferences("jpush", 0).edit().putString("alias", alias).commit();
        Log.d(TAG, "alias: " + alias);
        if (callback != null) {
            callback.gotResult(0, alias);
        }
    }
}
