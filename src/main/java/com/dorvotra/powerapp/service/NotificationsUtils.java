/*
 * Reports whether the app may post notifications by asking NotificationManager.
 */
package com.dorvotra.powerapp.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * 通知权限查询
 */
public class NotificationsUtils {

	public static boolean isNotificationEnabled(Context context) {
		// Below API 24 (Android N) it answers true without asking, so callers never see false on
		// older systems.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return true;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return nm.areNotificationsEnabled();
	}
}
