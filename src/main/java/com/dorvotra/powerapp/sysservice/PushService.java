/*
 * Runs the push client as a sticky Android service. Creation fills the resource-ID map and listens
 * for minute ticks. The first start command launches the worker and the keeper service, and
 * destruction asks for the push service to be started again.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dorvotra.powerapp.PowerApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushService extends Service {
	private Logger logger = LoggerFactory.getLogger(PushService.class);

	private PushServiceProc mPushServiceProc = null;
	private TimeBroadcastReceiver mTimeReceiver = null;

	@Override
	public void onCreate() {
		logger.debug("in pushService");
		// The RID map must be filled before PushServiceProc.start runs, because that method looks
		// up its string resources by name through it.
		PowerApplication.getInstance().getRserviceInstance().init(this.getPackageName());// 注册RID
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK); // 建立时间变换过滤器
		mTimeReceiver = new TimeBroadcastReceiver();
		registerReceiver(mTimeReceiver, filter);// 注册接收器
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("in pushService onStartCommand");
		// Stops a second worker thread and TCP connection from being started when onStartCommand
		// is called again on the same instance.
		if (mPushServiceProc == null) {
			logger.debug("create pushserviceproc");
			mPushServiceProc = new PushServiceProc(this);
			mPushServiceProc.start();
			startService(new Intent(this, PushServiceKeeper.class));
		}
		// START_STICKY asks the system to recreate the service after it is killed; the intent,
		// possibly null then, is not read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		logger.debug("service on destroy");
		unregisterReceiver(mTimeReceiver);
		Intent mIntent = new Intent();
		mIntent.setAction(this.getPackageName() + ".PushService");
		mIntent.setPackage(this.getPackageName());
		startService(mIntent);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
