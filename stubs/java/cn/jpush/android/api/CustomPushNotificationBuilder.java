/*
 * Stand-in for the push cloud SDK's notification builder (cn.jpush): the app builds one and hands
 * it to JPushInterface; with no push cloud behind it, nothing draws from it.
 */
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {
    public int layoutIconDrawable;
    public String developerArg0;

    public CustomPushNotificationBuilder(Context context, int layout, int icon, int titleId, int textId) {
    }
}
