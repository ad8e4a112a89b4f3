/*
 * Launch screen that shows a full-screen splash image while a background thread handles startup.
 * That thread passes on any push-notification parameter, starts the push service, waits out the
 * minimum splash time on the first launch and checks the app's run directory. It then posts
 * MSG_SUCCESS to mHandler, which opens WindowActivity on the index page and finishes this
 * activity. The same handler builds and dismisses the wait dialog for createWaitDlg and
 * closeWaitDlg.
 */
package com.dorvotra.powerapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.service.PowerStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends Activity {
	private static final Logger log =LoggerFactory.getLogger(SplashActivity.class);
	private static final int SPLASH_MIN_TIME=2000;
	private static final int MSG_SUCCESS=0;
	private static final int MSG_CREATEWAITDLG=1;
	private static final int MSG_CLOSEWAITDLG =2;
	
	/**
	 * Static, so it lasts across splash instances in the same process: only the first launch waits
	 * out the splash time.
	 */
	private static boolean mBFirstTime=true;
	private RelativeLayout mLayout =null;
	private ImageView mImageView = null;
	private ProgressDialog mWaitDlg=null;
	
	/**
	 * Created on the main thread by the no-argument Handler constructor, so messages sent from the
	 * worker thread are handled on the UI thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			PowerApplication app =(PowerApplication)getApplication();
			switch(msg.what){
				case MSG_SUCCESS:
					Intent intent = new Intent(SplashActivity.this, WindowActivity.class);
					Integer nID =app.getRserviceInstance().getRID("R.string.index");
					
					String indexUrl="index.html";
					if (nID != null){
						indexUrl =SplashActivity.this.getString(nID);
						if (indexUrl==null || "".equals(indexUrl))
								indexUrl="index.html";
					}
					intent.putExtra("winurl",indexUrl);
					intent.putExtra("winid", "root");
					SplashActivity.this.startActivity(intent);
					
					mBFirstTime=false;
					SplashActivity.this.finish();
					// After finish(), whose own fade-out would otherwise drop this fade-in.
					SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					break;
				case MSG_CREATEWAITDLG:
					mWaitDlg=new ProgressDialog(SplashActivity.this);
					mWaitDlg.setMessage("首次运行初始化中...");
					mWaitDlg.setIndeterminate(true);
					mWaitDlg.setCancelable(false);
					mWaitDlg.show();
					break;
				case MSG_CLOSEWAITDLG:
					if (mWaitDlg != null){
						mWaitDlg.dismiss();
						mWaitDlg = null;
					}
					break;
			}
		}
	};
	
	@Override  
	protected void onPause() {
		super.onPause();
		// The push SDK is told of each pause and resume.
		JPushInterface.onPause(this);
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		log.debug("in splashactivity onCreate");
		PowerApplication app =(PowerApplication)getApplication();
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLayout = new RelativeLayout(this);
		
		setContentView(mLayout);
		mImageView = new ImageView(this);
		mImageView.setImageResource(app.getRserviceInstance().getRID("R.drawable.splash"));
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		RelativeLayout.LayoutParams lp1 =
				new RelativeLayout.LayoutParams(
				       RelativeLayout.LayoutParams.MATCH_PARENT,
				       RelativeLayout.LayoutParams.MATCH_PARENT);                    
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLayout.addView(this.mImageView,lp1);
		
		Thread thread = new Thread(mRunnable);
		thread.start();
	}
	

	
	private Runnable mRunnable = new Runnable(){
		@Override
		public void run() {
			int splashTime=SPLASH_MIN_TIME;
			PowerApplication app =(PowerApplication)getApplication();
			Integer nSleepID =app.getRserviceInstance().getRID("R.string.splash_sleep");
			// splash_sleep must hold a whole number of milliseconds; Integer.parseInt throws on
			// anything else.
			if (nSleepID != null){
				splashTime = Integer.parseInt(SplashActivity.this.getString(nSleepID));
			}
			log.debug("here is log");
			long nSec = System.currentTimeMillis();
			String notifyParam = SplashActivity.this.getIntent().getStringExtra("POWER_NOTIFY_MESSAGE_PARAM");
			if (notifyParam == null)
				notifyParam="";
			Log.d("debug","debugpushmsg: notifyparam:"+notifyParam);
			if (notifyParam!=null && !"".equals(notifyParam)){
				// When the service manager has a window activity, the parameter goes straight to
				// its script and the wait drops to zero; otherwise it is saved through pexStorage
				// under the same key.
				WindowActivity windowActivity = (WindowActivity)app.getServiceManagerInstance().getActivity(1);
				Log.d("debug","debugpushmsg: windowactivity:"+windowActivity);
				if (windowActivity != null){
					// 转义后放入 JS 单引号字符串
					String escapedParam = notifyParam.replace("\\", "\\\\").replace("'", "\\'")
							.replace("\n", "\\n").replace("\r", "\\r");
					windowActivity.execScript("root", "javascript:window._PowerWindow.onShellCommand('"+
				                escapedParam+"')");
					splashTime=0;
				}else{
					PowerStorage pst =(PowerStorage)app.getServiceManagerInstance().getService("pexStorage");
					pst.init(SplashActivity.this);
					pst.setItem(0, "POWER_NOTIFY_MESSAGE_PARAM", notifyParam);
				}
			}
			
			Intent mIntent = new Intent();
			// The push service is started by an action built from the package name and limited to
			// this package.
			mIntent.setAction(SplashActivity.this.getPackageName()+".PushService");
	    	mIntent.setPackage(SplashActivity.this.getPackageName());
	        startService(mIntent);
			
			if (mBFirstTime){			
				// Sleeps only the rest of the minimum time: with 2000 ms set and 300 ms already
				// spent, it sleeps 1700 ms.
				long nToSleep = splashTime-(System.currentTimeMillis()-nSec);
				if (nToSleep > 0){
					try {
						Thread.sleep (nToSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Runs on the worker thread before MSG_SUCCESS, so the run directory is checked before
			// WindowActivity starts.
			PowerAssetManager.checkAppRunDir(SplashActivity.this);
			mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
		}
	};
	
	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(0, android.R.anim.fade_out);
	}
	
	/**
	 * Can be called off the main thread: mHandler builds the dialog, which cannot be cancelled and
	 * shows a fixed message.
	 */
	public void createWaitDlg(String msg){
		 mHandler.obtainMessage(MSG_CREATEWAITDLG).sendToTarget();
	}
	
	public void closeWaitDlg(){
		mHandler.obtainMessage(MSG_CLOSEWAITDLG).sendToTarget();
	}
}
