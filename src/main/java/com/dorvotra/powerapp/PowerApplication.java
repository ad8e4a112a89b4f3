/*
 * Runs once when the process starts. It stores itself as the static instance, builds the RService
 * resource-name resolver and uses it to start ServiceManager with the service XML. It then starts
 * crash reporting, JPush with a custom notification layout, and an optional HTTP proxy.
 * getInstance returns null until onCreate has run.
 */
package com.dorvotra.powerapp;

import android.app.Application;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.dorvotra.powerapp.core.ServiceManager;
import com.dorvotra.powerapp.sysservice.RService;
import com.tencent.bugly.crashreport.CrashReport;

/**应用入口
 */
public class PowerApplication extends Application {

	private static final String TAG = "JPush";
	private static PowerApplication instance = null;

	/**自定义应用服务插入引用 */
	private RService rserviceInstance = null;
	/**自定义应用服务管理  */
	private ServiceManager serviceManagerInstance = null;

	public static PowerApplication getInstance() {
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is assigned before the services are set up, so getInstance already returns
		// this application while they start.
		instance = this;
		rserviceInstance = new RService();
		// RService needs the package name before any getRID lookup below.
		rserviceInstance.init(getPackageName());
		serviceManagerInstance = new ServiceManager();
		//初始化自定义应用服务
		serviceManagerInstance.init(rserviceInstance.getRID("R.xml.service"), this);

		// getRID can yield null, so a missing or empty buglyid string falls back to the fixed id
		// string.
		Integer buglyresid = rserviceInstance.getRID("R.string.buglyid");
		String buglyid;
		if(buglyresid==null){
			buglyid = "YOUR_BUGLY_APP_ID";
		}else{
			buglyid = getString(buglyresid);
			if(buglyid==null|| "".equals(buglyid)){
				buglyid = "YOUR_BUGLY_APP_ID";
			}
		}
		CrashReport.initCrashReport(getApplicationContext(), buglyid, false);
		//极光推送初始化
		JPushInterface.setDebugMode(true); 	// 设置开启日志
		JPushInterface.init(this);     		// 初始化 JPush
		//处理推送消息
		CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(this, rserviceInstance.getRID("R.layout.powerapp_notifybar")
				,rserviceInstance.getRID("R.drawable.ic_launcher"),rserviceInstance.getRID("R.id.textViewTitle"),rserviceInstance.getRID("R.id.textViewInfo"));
        builder.layoutIconDrawable = rserviceInstance.getRID("R.drawable.ic_launcher");
        builder.developerArg0 = "developerArg2";
		JPushInterface.setDefaultPushNotificationBuilder(builder);
		// 配置HTTP代理
		Integer httpProxyID = rserviceInstance.getRID("R.string.httpproxy");
		// The value must split into exactly two parts on ':'; for example "myproxy:8080" sets host
		// "myproxy" and port "8080". Any other shape leaves the JVM proxy properties untouched.
		if(httpProxyID!=null){
			String httpproxy = getString(httpProxyID);
			if(httpproxy!=null&&!"".equals(httpproxy)){
				String [] s = httpproxy.split(":");
				if(s.length==2){
					System.setProperty("http.proxyHost",s[0]);
					System.setProperty("http.proxyPort",s[1]);
				}
			}
		}
	}

	public RService getRserviceInstance() {
		return rserviceInstance;
	}

	public void setRserviceInstance(RService rserviceInstance) {
		this.rserviceInstance = rserviceInstance;
	}

	public ServiceManager getServiceManagerInstance() {
		return serviceManagerInstance;
	}

	public void setServiceManagerInstance(ServiceManager serviceManagerInstance) {
		this.serviceManagerInstance = serviceManagerInstance;
	}

}
