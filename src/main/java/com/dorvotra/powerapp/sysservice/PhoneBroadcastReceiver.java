/*
 * Logs, then starts the service registered for this package's ".PushService" action on every
 * broadcast it is given, the same start request the boot receiver makes.
 */
package com.dorvotra.powerapp.sysservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
	private Logger logger = LoggerFactory.getLogger(getClass());  
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("haha, here ,i am back");
		Intent mIntent=new Intent();
		mIntent.setAction(context.getPackageName()+".PushService");
		// Scoping the intent to this package keeps the action-based intent acceptable to
		// startService on newer Android versions.
		mIntent.setPackage(context.getPackageName());
		context.startService(mIntent);
	}
}
