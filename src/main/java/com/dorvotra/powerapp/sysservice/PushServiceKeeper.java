/*
 * Keeps a second sticky service alive beside the push service. It fills the resource-ID map and
 * listens for minute ticks, so the tick receiver can restart the push service. When destroyed, it
 * requests the push service again.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dorvotra.powerapp.PowerApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushServiceKeeper extends Service {
	/**
	 * Logs under the PushService logger name, so its lines appear mixed with the push service's
	 * output.
	 */
	private Logger logger = LoggerFactory.getLogger(PushService.class);

	private PushServiceProc mPushServiceProc = null;
	private TimeBroadcastReceiver mTimeReceiver = null;

	@Override
	public void onCreate() {
		logger.debug("in pushService keeper");
		PowerApplication.getInstance().getRserviceInstance().init(this.getPackageName());// 注册RID
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK); // 建立时间变换过滤器
		mTimeReceiver = new TimeBroadcastReceiver();
		registerReceiver(mTimeReceiver, filter);// 注册接收器
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("in pushServiceKeeper onStartCommand");
		// Does no work per start; the sticky return only asks the system to recreate this service
		// if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		logger.debug("service on destroy");
		// Unregisters the tick receiver registered in onCreate before asking for the push service
		// to be started again.
		unregisterReceiver(mTimeReceiver);
		Intent mIntent = new Intent();
		mIntent.setAction(this.getPackageName() + ".PushService");
		mIntent.setPackage(this.getPackageName());
		this.startService(mIntent);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
