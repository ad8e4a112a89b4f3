/*
 * On any broadcast it receives, starts the service that this package registers for the action made
 * of the package name plus ".PushService".
 */
package com.dorvotra.powerapp.sysservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mIntent=new Intent();
		mIntent.setAction(context.getPackageName()+".PushService");
		// Limiting the implicit action intent to this package lets startService accept it on newer
		// Android versions, which reject implicit service intents.
		mIntent.setPackage(context.getPackageName());
		context.startService(mIntent);
	}
}
