/*
 * Delivers server notifications by two routes. A worker thread polls an HTTP endpoint in an
 * endless loop, and a TCP connection through TcpCenter delivers events to onTcpEvent. start must
 * run first: it reads the app code and device ID used by the login packets, binds the receiver and
 * opens the connection, then spawns the poller. Both routes end in notifyMsg, which posts a
 * notification whose ID is the message type.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.net.TcpEvent;
import com.dorvotra.powerapp.net.TcpPack;
import com.dorvotra.powerapp.service.HttpData;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushServiceProc implements Runnable, TcpEvent {
	private PushService mPushService = null;
	private Thread mThread = null;

	private Logger logger = LoggerFactory.getLogger(PushService.class);
	/**
	 * Filled by start before the receiver is bound, so pushLogin sees the app code and device ID.
	 */
	private String imei = "";
	private String appCode="";

	public PushServiceProc(PushService ps) {
		mPushService = ps;
	}

	public void start() {
		appCode=mPushService.getString(PowerApplication.getInstance()
				.getRserviceInstance().getRID("R.string.app_code").intValue());
		PowerWidgetOne powerWidgetOne = (PowerWidgetOne) PowerApplication
				.getInstance().getServiceManagerInstance()
				.getService("pexWidgetOne");
		imei = powerWidgetOne.getDeviceIDin(mPushService);
		logger.debug("push imei=" + imei);

		// Bound before the connection is started, so this object is already the receiver when
		// online and data events arrive.
		TcpCenter.getInstance().bindReciver(this);

		String ip = mPushService.getString(PowerApplication.getInstance()
				.getRserviceInstance().getRID("R.string.push_ip").intValue());
		String sPort = mPushService.getString(PowerApplication.getInstance()
				.getRserviceInstance().getRID("R.string.push_port").intValue());

		// Integer.parseInt throws NumberFormatException if the push_port resource is not a number,
		// and that exception leaves start before the polling thread is created.
		TcpCenter.start(ip, Integer.parseInt(sPort));
		mThread = new Thread(this);
		mThread.start();
	}

	public void run() {

		String sPushUrl = mPushService.getString(PowerApplication.getInstance()
				.getRserviceInstance().getRID("R.string.push_url").intValue());
		String sAppCode = mPushService.getString(PowerApplication.getInstance()
				.getRserviceInstance().getRID("R.string.app_code").intValue());
		String sSleep = mPushService.getString(PowerApplication.getInstance()
				.getRserviceInstance().getRID("R.string.default_sleep")
				.intValue());

		// Seconds between polls. It is replaced by the server's delay after each successful reply
		// and also used as the wait after a failure.
		long nSleep = Long.parseLong(sSleep);
		HttpData httpData = new HttpData();
		httpData.headerJsonString = "{\"User-Agent\":\"PowerApp Mobile\",\"X-Requested-With\":\"XMLHttpRequest\",\"Content-Type\":\"application/x-www-form-urlencoded; charset=UTF-8\"}";

		// The post body is the same on every poll: appcode and the device ID.
		httpData.mapPostData.put("appcode", sAppCode);
		PowerWidgetOne powerWidgetOne = (PowerWidgetOne) PowerApplication
				.getInstance().getServiceManagerInstance()
				.getService("pexWidgetOne");
		String deviceID = powerWidgetOne.getDeviceIDin(mPushService);
		httpData.mapPostData.put("imei", deviceID);

		NetClient client = new NetClient();
		Gson gson = new Gson();
		// Loops forever. Only RuntimeExceptions are caught, such as a Gson parse error or a
		// NumberFormatException, and each is followed by a wait of the current nSleep, so a
		// failing server is not polled in a tight loop.
		while (true) {
			try {
				StringBuffer sbRet = new StringBuffer();
				client.doPost(sPushUrl, httpData.getMapHeader(),
						httpData.mapPostData, httpData.timeout, sbRet);
				// 返回数据AJAX_RET
				AJAX_RET ajxRet = gson
						.fromJson(sbRet.toString(), AJAX_RET.class);
				// Only retCode "1" counts as success; any other code goes straight to the wait
				// with the previous delay.
				if ("1".equals(ajxRet.getRetCode())) {
					// 返回数据NotifyRet
					NotifyRet notifyRet = gson.fromJson(ajxRet.getData(),
							NotifyRet.class);
					// The server sets the poll interval: a delay of 30 makes the next wait 30000
					// ms, and a delay of 0 makes the loop poll again at once.
					nSleep = notifyRet.getDelay();
					if (notifyRet.getMsglist() != null) {
						for (NotifyBean notifyBean : notifyRet.getMsglist()) {
							// When a record's count is above 1, a summary with the count and type
							// name replaces the message text; with a count of 3 it reads
							// "您收到了(3)条" plus the type name plus "消息". A count of 1 or less shows
							// the message body.
							if (notifyBean.getJsq() > 1) {
								notifyMsg(Integer.parseInt(notifyBean
										.getNotifytype()), notifyBean
										.getMsgtitle(), "您收到了("
										+ notifyBean.getJsq() + ")条"
										+ notifyBean.getTypename() + "消息",
										notifyBean.getMsgparam());
							} else {
								notifyMsg(Integer.parseInt(notifyBean
										.getNotifytype()), notifyBean
										.getMsgtitle(), notifyBean.getMsg(),
										notifyBean.getMsgparam());
							}
						}
					}
				}
				sleep(nSleep * 1000);
			} catch (RuntimeException r) {
				try {
					// An interrupt here ends the wait early and is swallowed, unlike the helper
					// sleep, which resumes.
					Thread.sleep(nSleep * 1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * typeID is both the PendingIntent request code and the notification ID. A new message of a
	 * given type therefore replaces the earlier one and updates the shared intent.
	 */
	private void notifyMsg(int typeID, String title, String msg, String param) {
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) mPushService
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Icon, layout and view IDs come from the RID map by name; a name init did not find
		// unboxes from null and throws NullPointerException.
		int icon = PowerApplication.getInstance().getRserviceInstance()
				.getRID("R.drawable.ic_launcher");
		long when = System.currentTimeMillis();
		Notification notification = new Notification();
		notification.icon = icon;
		notification.when = when;
		// 设置默认声音
		notification.defaults = Notification.DEFAULT_SOUND;
		// 点后后自动删除
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		RemoteViews rv;
		Intent openintent = null;
		// A tap opens a browser only when param is JSON whose cmd is BROWSE_WEB in any case and
		// whose param is an http or https URL with a host. Any other command, scheme or missing
		// host falls back to the splash screen.
		if(param!=null&&!"".equals(param)){
			// Malformed JSON and non-string values (ClassCastException) are swallowed by the
			// catch, leaving openintent null for the fallback.
			try{
				Gson gson = new Gson();
				Map m=gson.fromJson(param, Map.class);
				if(m.containsKey("cmd")){
					String cmd=(String) m.get("cmd");
					if("BROWSE_WEB".equalsIgnoreCase(cmd)){
						String url=(String) m.get("param");
						if(url!=null&&!"".equals(url)){
							Uri uri = Uri.parse(url);
							String scheme = uri.getScheme();
							if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
									&& uri.getHost() != null && !"".equals(uri.getHost())) {
								openintent = new Intent(Intent.ACTION_VIEW,uri);
								openintent.addCategory(Intent.CATEGORY_BROWSABLE);
							}
						}
					}
				}
			}catch(Exception e){}
		}
		
		if(openintent==null)openintent=new Intent(mPushService,
				SplashActivity.class);
		
		// The raw param is attached in both cases, so whichever activity opens receives it under
		// POWER_NOTIFY_MESSAGE_PARAM.
		openintent.putExtra("POWER_NOTIFY_MESSAGE_PARAM", param);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so the newest param of a type is the one delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(mPushService,
				typeID, openintent, PendingIntent.FLAG_UPDATE_CURRENT);

		rv = new RemoteViews(
				mPushService.getPackageName(),
				PowerApplication.getInstance().getRserviceInstance()
						.getRID("R.layout.powerapp_notifybar"));
		rv.setTextViewText(PowerApplication.getInstance().getRserviceInstance()
				.getRID("R.id.textViewTitle"), title);
		rv.setTextViewText(PowerApplication.getInstance().getRserviceInstance()
				.getRID("R.id.textViewInfo"), msg);

		notification.contentView = rv;

		notification.contentIntent = contentIntent;
		// 发出通知
		mNotificationManager.notify(typeID, notification);
	}

	/**
	 * Sleeps until at least ms have passed by wall clock, resuming after each interrupt. For 5000
	 * ms interrupted at 2000 ms, it sleeps again for about 3000 ms.
	 */
	private void sleep(long ms) {
		long start = new Date().getTime();
		long duration = ms;
		do {
			try {
				Thread.sleep(duration);
			} catch (InterruptedException e) {
			}
			duration = start + ms - new Date().getTime();
		} while (duration > 0);
	}

	/**
	 * Called through TcpEvent. An "online" event triggers login, and a "data" event carries one
	 * notification record as JSON; any other event type is only logged.
	 */
	public void onTcpEvent(String eventType, String param) {
		logger.debug("收到服务器下发推送数据包:" + param);
		if ("online".equals(eventType)) {
			pushLogin();
		} else if ("data".equals(eventType)) {
			onGetServerCmd(param);
		}
	}
	private void pushLogin() {
		logger.debug("in pushLogin");
		TcpPack pack = new TcpPack();
		pack.setAction("login");
		pack.setMethod("");
		// The user code joins the app code and device ID with a hyphen: app code A1 and device 123
		// give {"userCode":"A1-123"}.
		pack.setJsonParam("{\"userCode\":\"" + appCode + "-" + imei + "\"}");
		TcpCenter.getInstance().sendPack(pack);

		// After login, a second packet calls triggerPush on the pushService action for this app
		// code and device.
		TcpPack pack1 = new TcpPack();
		pack1.setAction("pushService");
		pack1.setMethod("triggerPush");
		pack1.setJsonParam("{\"appcode\":\"" + appCode + "\",\"imei\":\""
				+ imei + "\"}");
		TcpCenter.getInstance().sendPack(pack1);
	}
	/**
	 * Unlike the HTTP route, a pushed record is always shown with its message text, whatever its
	 * count. Bad JSON or a non-numeric notifytype throws out of this method to its caller.
	 */
	private void onGetServerCmd(String param) {

		Gson gson = new Gson();
		// 返回数据NotifyBean
		NotifyBean notifyBean = gson.fromJson(param, NotifyBean.class);
		notifyMsg(Integer.parseInt(notifyBean.getNotifytype()),
				notifyBean.getMsgtitle(), notifyBean.getMsg(),
				notifyBean.getMsgparam());

	}
}
