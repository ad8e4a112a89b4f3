/*
 * On each minute tick, scans the running services for the push service's fully qualified class
 * name. If the service is missing, it starts it through the package-scoped action. PushService and
 * PushServiceKeeper register this receiver, so the check runs while either of them is alive.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBroadcastReceiver extends BroadcastReceiver {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("in TimeBroadcastReceiver onReceive");
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			boolean isServiceRunning = false;
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service the system will report. On newer
			// Android versions only the caller's own services are listed, which still covers this
			// check.
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.dorvotra.powerapp.sysservice.PushService"
						.equals(service.service.getClassName())) {
					isServiceRunning = true;
				}
			}
			if (!isServiceRunning) {
				logger.debug("in TimeBroadcastReceiver onReceive , try to start service");
				Intent mIntent = new Intent();
				mIntent.setAction(context.getPackageName() + ".PushService");
				mIntent.setPackage(context.getPackageName());
				context.startService(mIntent);
			}
		}
	}
}
