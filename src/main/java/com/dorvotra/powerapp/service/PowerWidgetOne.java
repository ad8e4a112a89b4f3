/*
 * Exposes assorted device actions to web pages: notification and settings checks, app exit and
 * restart, storage paths, unzipping, package install, a stable device ID, dialing, SMS, URL
 * opening and push alias registration. Each method finds the calling activity from sid, then
 * either returns a string or number to the page or starts an Intent. The device ID is cached in
 * PowerStorage under USER_DEVICE_ID so later calls return the same value.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.service.utils.AndroidFileUtils;
import com.dorvotra.powerapp.utils.ZipUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class PowerWidgetOne  extends BaseService {

	@JavascriptInterface
	public String isPushEnabled(int sid){
		return NotificationsUtils.isNotificationEnabled(getActivity(sid)) ? "1" : "0";
	}
	
	@JavascriptInterface
	public String openSysSetting(int sid){
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		getActivity(sid).startActivity(intent);
		return "1";
	}
	
	@JavascriptInterface
	public String getPlatform(int sid){
		return "1";
	}
	
	@JavascriptInterface
	public void exit(int sid){
		// Every tracked activity is finished before System.exit ends the process.
		List<Activity> list = PowerApplication.getInstance().getServiceManagerInstance().getAllActivity();
		
		for (Activity activity : list) {
	        activity.finish();
	    }
		
		System.exit(0);
	}
	
	@JavascriptInterface
	public String getBasePath(int sid,String appName){
		//获取当前目录
		File fSdcard	= Environment.getExternalStorageDirectory();
		// mkdir creates only one level, so the parent folder is made before the app folder. The
		// result ends with a separator, for example <external storage>/dorvotra/demo/ for appName
		// demo.
		File tmpDir		= new File(fSdcard,"dorvotra");
		tmpDir.mkdir();
		File projectDir	= new File(tmpDir,appName);
		projectDir.mkdir();
		
		return new StringBuilder()
					.append(projectDir.toString())
					.append(File.separator)
					.toString();
		
	}
	
	@JavascriptInterface
	public String getAppBasePath(int sid){
		// Run mode 0 gives an empty base path; any other mode returns the asset manager's run
		// directory.
		if(AppDefine.getmRunMode() == 0){
			return "";
		}else{
			return PowerAssetManager.getRunDir(this.getActivity(sid));
		}
	}

	@JavascriptInterface
	public int unzip(int sid,String zipFile) {
		// Returns 1 on success and 0 on any exception, which is only logged.
		try {
			ZipUtils.decompress(zipFile);
			return 1;
		} catch (Exception e) {
			Log.e("unzip error", "解压缩：" + zipFile + " 失败：" + e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public void reboot(int sid){
		Intent intent = getActivity(sid).getPackageManager().getLaunchIntentForPackage(getActivity(sid).getPackageName()); 
		// The app's own launch intent is started with CLEAR_TOP, which finishes the activities
		// above an existing instance of its launcher activity.
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity(sid).startActivity(intent);
	}

	
	@JavascriptInterface
	public void installApp(int sid,String path){
		Intent intent = AndroidFileUtils.openFile(path);
		
		WindowActivity activity = (WindowActivity)getActivity(sid);
		activity.startActivity(intent);
	}	
	
	@JavascriptInterface
	public String getDeviceID(int sid) {
		WindowActivity activity=(WindowActivity)getActivity(sid);
		return getDeviceIDin(activity);
	}
	
	
	public  String getDeviceIDin(Context context) {
		String deviceID="";
		PowerStorage powerStorage=(PowerStorage)PowerApplication.getInstance().getServiceManagerInstance().getService("pexStorage");
	   //从内置存储查询deviceid
			deviceID=powerStorage.getItemEx(context, "USER_DEVICE_ID");
			// A stored value that is null, empty, only spaces or only zeros, such as "000", is
			// treated as missing and replaced.
			if(deviceID==null||deviceID.matches(" *") ||deviceID.matches("[0]+"))
			{
				//查询手机deviceid
			    TelephonyManager tm = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
			    try {
			    	//获取设备id
			        deviceID = tm.getDeviceId();
			        if(deviceID==null) throw new Exception();
			        deviceID=deviceID.trim();
			        if("".equals(deviceID)||deviceID.matches("[0]+")) throw new Exception();
					} catch (Exception e) {
							 UUID uuid = UUID.randomUUID();
							 deviceID=uuid.toString();				       
					}
			    powerStorage.setItemEx(context, "USER_DEVICE_ID", deviceID);
			}
		
		 return deviceID;
	}
	
	  @JavascriptInterface
	  public void dial(int sid,String phoneNumber) {
	     	Uri uri = Uri.parse("tel:" + phoneNumber);
	        // ACTION_DIAL only opens the dialer with the number filled in and does not place the
	        // call.
	        Intent it = new Intent(Intent.ACTION_DIAL, uri);
	        getActivity(sid).startActivity(it);
	    }

	  @JavascriptInterface
	  public void sendSms(int sid,String phoneNumber, String text) {
			// An empty number opens the SMS composer with only the body filled in; otherwise the
			// smsto: URI sets the recipient.
			if("".equals(phoneNumber)){
				Intent it = new Intent(Intent.ACTION_VIEW);	  
				it.putExtra("sms_body", text);
				it.setType("vnd.android-dir/mms-sms");  
				getActivity(sid).startActivity(it);
			}else{
			    Uri uri = Uri.parse("smsto:" + phoneNumber);
		        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		        it.putExtra("sms_body", text);
		        getActivity(sid).startActivity(it);
			}  
	    }
	  
	  
	  @JavascriptInterface
	  public void openUrl(int sid,String url){
		  Intent intent = new Intent();
		  intent.setAction("android.intent.action.VIEW");  
		  Uri content_url = Uri.parse(url);  
		  intent.setData(content_url);  
		  getActivity(sid).startActivity(intent);
	  }
	  
	
	@JavascriptInterface
	public void regPushUser( int activityid, String userCode ){
		WindowActivity activity = (WindowActivity)getActivity(activityid);
	    // The push alias ties this device to userCode; unRegPushUser passes a null alias to drop
	    // it.
	    JPushInterface.setAlias(activity ,userCode, null);
	}

	@JavascriptInterface
	public void unRegPushUser( int activityid ){
		WindowActivity activity = (WindowActivity)getActivity(activityid);
	    JPushInterface.setAlias(activity ,null, null);
	}
	  
}
