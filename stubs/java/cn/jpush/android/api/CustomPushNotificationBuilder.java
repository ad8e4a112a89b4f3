/*
 * Stand-in for the push cloud SDK's notification builder (cn.jpush): holds the layout and ids the
 * app gives it.
 */
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {
    public final Context context;
    public final int layout;
    public final int icon;
    public final int titleId;
    public final int textId;
    public int layoutIconDrawable;
    public String developerArg0;

    public CustomPushNotificationBuilder(Context context, int layout, int icon, int titleId, int textId) {
        this.context = context;
        this.layout = layout;
        this.icon = icon;
        this.titleId = titleId;
        this.textId = textId;
    }
}
