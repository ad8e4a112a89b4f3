/*
 * Bridges page JavaScript to native window operations. Each call carries a sid that getActivity
 * and the service manager resolve to the calling WindowActivity and its WebView. Most calls hand
 * the work to that activity, locking on the activity object for layout and script changes, and
 * report results by running PowerWindow callback scripts in the page. Progress dialogs are
 * recorded per sid in mMapToast and are shown or cancelled under mLockDialog; while one shows, the
 * activity's mCanntClose flag is set, and closeToast clears it or finishes a waiting close.
 * getFrameGoBack and checkFrameCanGoBack block on a private signal object until the activity
 * answers through onGetHisUrl or onGetWebViewCanGoBack, which store the answer in a shared field
 * before notifying.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshWebView;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.activity.callback.WebViewOperCallback;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.core.WindowManager;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;
import com.dorvotra.powerapp.utils.MyDatePickerDialog;
import com.dorvotra.powerapp.utils.MyProgressDialog;
import com.dorvotra.powerapp.utils.MyTimePickerDialog;

import java.util.concurrent.ConcurrentHashMap;

public class PowerWindow extends BaseService implements WebViewOperCallback
{
	/**
	 * Holds the progress dialog currently recorded for each sid. put replaces any earlier entry
	 * and closeToast removes it, so a lookup here tells whether a dialog for that sid is pending
	 * or showing.
	 */
	private ConcurrentHashMap<Integer, MyProgressDialog> mMapToast = new ConcurrentHashMap<Integer, MyProgressDialog>();
	
	/**
	 * Guards showing and cancelling of recorded dialogs, so a delayed show and a closeToast for
	 * the same sid cannot interleave.
	 */
	private Object mLockDialog = new Object();
	
	/**
	 * Result slot written by onGetWebViewCanGoBack and read by checkFrameCanGoBack after its wait
	 * returns; one slot serves every sid.
	 */
	private boolean mBcanWebViewGoBack = false;
	
	/**
	 * Result slot written by onGetHisUrl and returned by getFrameGoBack once its wait ends; one
	 * slot serves every sid.
	 */
	private String mGetHisUrl = "";
	
	/**打开窗口*/
	@JavascriptInterface
	public void open(final int sid, String inWindName, String url, int inAniID, int inFlag)
	{
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if(activity != null){
			// The new window is started from the caller's activity, so nothing happens when the
			// sid resolves to no activity; the url and the name travel as the winurl and winid
			// extras.
			Intent intent = new Intent(activity.getApplicationContext(),WindowActivity.class);
			intent.putExtra("winurl", url);
			intent.putExtra("winid", inWindName);
			activity.createActivity(intent,inAniID);
		}
	}
	
	/**显示Toast*/
	@JavascriptInterface
	public void toast(int sid,int inType, String inMsg, int inDuration)
	{	
		Activity activity = getActivity(sid);
		if (activity != null)
		{
			// Closing any dialog already recorded for this sid first keeps at most one per sid and
			// releases the mCanntClose flag it set, before a new one is made.
			if(mMapToast.containsKey(sid)){
				closeToast(sid);
			}
			toast(sid,activity,false,false,inType, inMsg, inDuration,null);
		}
	}
	
	/**
	 * inType 1 builds a progress dialog tracked by sid, and any other type uses a system Toast.
	 * cancelable, showDealy and callback only affect the dialog path, where an inDuration above 0
	 * schedules closeToast after that many milliseconds.
	 */
	public void toast(final int sid,Activity activity,boolean cancelable,boolean showDealy,int inType, String inMsg, int inDuration,ToastCancelCallback callback)
	{
		if(inType == 1)
		{  
			MyProgressDialog progressDialog = new MyProgressDialog(activity, inMsg, 
					PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.frame"),sid,callback);
			progressDialog.mActivity = (WindowActivity)activity;
			progressDialog.setMessage(inMsg);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(cancelable);
			progressDialog.setOwnerActivity(activity);
			// 记录对话框，以便之后按sid关闭
			mMapToast.put(sid, progressDialog);
			// The dialog is in the map before either show path runs, so the delayed show and
			// closeToast both find it through the map; a closeToast in between removes it, and the
			// delayed show then skips it.
			if (showDealy == false)
			{
				synchronized(mLockDialog)
				{
					// Holding mLockClose while checking mBClosed and setting mCanntClose keeps a
					// window close from slipping in between the check and the show. If the window
					// is already closed, the method returns without showing and without scheduling
					// the inDuration close.
					if(mMapToast.containsKey(sid)){
						MyProgressDialog p = mMapToast.get(sid);
						synchronized(((WindowActivity)activity).mLockClose){
							if(((WindowActivity)activity).mBClosed == false){
								((WindowActivity)activity).mCanntClose = true;
								p.show();//显示期间阻止关闭该窗口
							}
							else{
								return;
							}
						}
					}
				}
			}
			else
			{
				//延迟1秒后再显示对话框
				Handler handler = new Handler();
				// Shows after 1000 ms only if the entry is still recorded, so a dialog closed
				// within that second is never shown. This path does not set mCanntClose, and any
				// exception from show is swallowed.
				handler.postDelayed(new Runnable() {
					public void run() {
						synchronized(mLockDialog)
						{
							if(mMapToast.containsKey(sid)){
								MyProgressDialog m = mMapToast.get(sid);
								try {
									m.show();
								} catch (Exception e) {
								}
							}
						 }
					}
			    }, 1000);
			}
			
			// For example, inDuration 3000 cancels the dialog through closeToast three seconds
			// later, which also clears mCanntClose.
			if(inDuration > 0){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					public void run(){
						closeToast(sid);
					}
				},inDuration);
			}
		}
		else
		{
			Toast toast = Toast.makeText(activity.getApplicationContext(), inMsg, Toast.LENGTH_SHORT);
			// inDuration 4500 becomes showToast(toast, 4), because the integer division drops the
			// remaining 500 ms.
			if(inDuration <= 2000)
			{//android自带的toast只能显示一次2秒钟，如果toast显示超过2秒时，用线程方式单独重复执行
				toast.show();
			}
			else
			{
				showToast(toast, inDuration/1000);
			}
		}
	}
	
	/**显示toast后，要显示的秒数，单位＝秒*/
	private void showToast(final Toast toast,final int second) 
	{
        new Thread(new Runnable() 
        {
            int tempSecond = 0;
            public void run() 
            {
                while (tempSecond < second) 
                {
                    toast.show();
                    try 
                    {
                        //延迟1000毫秒，如果不延迟会不断执行。
                        Thread.sleep(1000);
                    } catch (InterruptedException e) 
                    {
                    	// An interrupted sleep is ignored, and the loop still counts that pass as
                    	// one second.
                    	;
                    }
                    ++tempSecond;
                }
                toast.cancel();
            }
 
        } ).start();
    }
	
	/**关闭toast*/
	@JavascriptInterface
	public void closeToast(final int sid)
	{
		// Under mLockDialog, cancels and removes the dialog for sid, then clears the owning
		// activity's mCanntClose so the window may close. If the activity's mCloseAfterToast flag
		// is set, the window is closed now with code 0. A sid with no recorded dialog does
		// nothing.
		synchronized(mLockDialog)
		{
			if(mMapToast.containsKey(sid)){
				MyProgressDialog m = mMapToast.get(sid);
				WindowActivity activity = m.mActivity;
				if(m != null){
					m.cancel();
					mMapToast.remove(sid);
				}
				synchronized(activity.mLockClose){
					activity.mCanntClose = false;//关闭弹出框后，可以关闭该页面
				}
				if(activity.mCloseAfterToast){
					activity.mCanntClose = false;//关闭弹出框后，可以关闭该页面
					activity.close(0);
				}
			}
		}
	}
	
	/**确认对话框*/
	@JavascriptInterface
	public void confirm(final int sid,String title,String message,String[] buttons)
	{
		final WindowActivity activity = (WindowActivity)getActivity(sid);
		if(activity != null){
			final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);     
	        builder.setMessage(message);
	        // Buttons map in order to positive, neutral and negative, and pressing one runs
	        // PowerWindow.cbConfirm in the calling page with index 0, 1 or 2. Labels past the
	        // third are ignored, and an empty array shows a dialog with no buttons.
	        if(buttons.length >= 1){
	        	builder.setPositiveButton(buttons[0],new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.execScript(webView, "javascript:PowerWindow.cbConfirm(0);");
					}
		        });
	        }
	        if(buttons.length >= 2){
	        	builder.setNeutralButton(buttons[1],new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.execScript(webView, "javascript:PowerWindow.cbConfirm(1);");
					}
		        });
	        }
	        if(buttons.length >= 3){
	        	builder.setNegativeButton(buttons[2],new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.execScript(webView, "javascript:PowerWindow.cbConfirm(2);");
					}
		        });
	        }
	        builder.create().show();
		}
	}
	
	/**打开日期选择框*/
	@JavascriptInterface
	public void openDatePicker(final int sid,final int year,final int month,final int day){
		
		final WindowActivity activity = (WindowActivity)getActivity(sid);
		final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		
		DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker dp, int myyear, int monthOfYear, int dayOfMonth) {
            	String sYear = Integer.toString(myyear);
            	// The picker's month is zero-based, so 1 is added. Single digits are zero-padded,
            	// so month index 2 and day 7 become "03" and "07", and the page receives a
            	// year-month-day string joined by dashes through cbOpenDatePicker.
            	String sMonth = Integer.toString(monthOfYear+1);
            	if(sMonth.length() == 1){
            		sMonth = "0" + sMonth;
            	}
            	String sDay = Integer.toString(dayOfMonth);
            	if(sDay.length() == 1){
            		sDay = "0" + sDay;
            	}
            	String sDate = sYear + "-" + sMonth + "-" + sDay;
				activity.execScript(webView, "javascript:PowerWindow.cbOpenDatePicker('" + sDate + "');");
            }
        };

		// Before Honeycomb the dialog is built without a theme argument; later versions pass
		// THEME_HOLO_LIGHT.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			MyDatePickerDialog datePickerDialog =  new MyDatePickerDialog(activity,
					listener, year, month, day);
			datePickerDialog.show();
		}
		else{
			new MyDatePickerDialog(activity,AlertDialog.THEME_HOLO_LIGHT,listener,year, month,day).show();
		}
		
	}
	
	
	/**打开时间选择框*/
	@JavascriptInterface
	public void openTimePicker(final int sid,final int hourOfDay,final int minute){
		
		final WindowActivity activity = (WindowActivity)getActivity(sid);
		final WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
		
		TimePickerDialog.OnTimeSetListener listener=new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int myhour, int minute) {
            	// Hour 9 and minute 5 are padded to "09:05" before being passed to
            	// cbOpenTimePicker.
            	String hour = Integer.toString(myhour);
            	if(hour.length() == 1){
            		hour = "0" + hour;
            	}
            	String min = Integer.toString(minute);
            	if(min.length() == 1){
            		min = "0" + min;
            	}
            	String sTime = hour + ":" + min;
				activity.execScript(webView, "javascript:PowerWindow.cbOpenTimePicker('" + sTime + "');");
            }
        };

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			MyTimePickerDialog timePickerDialog =  new MyTimePickerDialog(activity,
					listener, hourOfDay, minute, true);
			timePickerDialog.show();
		}
		else{
			new MyTimePickerDialog(activity,AlertDialog.THEME_HOLO_LIGHT,listener,hourOfDay,minute, true).show();
		}
	}
	
	
	/**创建弹出窗口*/
	@JavascriptInterface
	public void openPopover(int sid, final String inPopName,final String inDataType,final String inUrl,final String inData,
			final int inX, final int inY, final int inWidth, final int inHeight, final int inFontSize, final int inFlag){
		// Position and size arrive in dp. Dp2Px converts them, and x and y are offset by the
		// calling WebView's left and top, so the popover is placed relative to the calling page.
		// With density 2, inX 10 on a page at left 100 gives 20 plus 100, so 120 px.
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if (activity != null) {
			WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
			WindowActivity.UPos pos = activity.getWebViewPos(webView);
			Log.d("debug", "sizeerr: create popwnd, name: "+inPopName+",width:"+Dp2Px(activity.getApplicationContext(), inWidth)+", height: "+Dp2Px(activity.getApplicationContext(), inHeight) );
			synchronized(activity)
			{
		    	activity.createPopwnd(inPopName, inUrl, Dp2Px(activity.getApplicationContext(), inX)+pos.left, Dp2Px(activity.getApplicationContext(), inY)+pos.top, Dp2Px(activity.getApplicationContext(), inWidth), Dp2Px(activity.getApplicationContext(), inHeight));
			}
		}
	}
	
	/**调整某个网页的位置以及大小*/
	@JavascriptInterface
	public void setPopoverFrame(final int sid, final String inPopName,
			final int inX, final int inY, final int inWidth, final int inHeight){
		// Uses the same dp-to-pixel mapping as openPopover, applied to an existing popover by
		// name. The inner synchronized on the same activity is reentrant and adds no extra
		// waiting.
		final WindowActivity activity = (WindowActivity) getActivity(sid);
		if (activity != null) {
			synchronized(activity)
			{
				WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
				WindowActivity.UPos pos = activity.getWebViewPos(webView);
				Log.d("debug", "sizeerr: resize popwnd, name:"+inPopName+",width:"+Dp2Px(activity.getApplicationContext(), inWidth)+", height: "+Dp2Px(activity.getApplicationContext(), inHeight));
				synchronized(activity)
				{
					activity.resizePopWnd(inPopName, Dp2Px(activity.getApplicationContext(), inX)+pos.left, Dp2Px(activity.getApplicationContext(), inY)+pos.top, Dp2Px(activity.getApplicationContext(), inWidth), Dp2Px(activity.getApplicationContext(), inHeight));
				}
			}
		}
	}
	
	/**把该窗口置底*/
	@JavascriptInterface
	public void sendToBack(int sid){
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if (activity != null) {
			synchronized(activity)
			{
				activity.sendWebViewToBack(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid));
			}
		}
	}
	
	/**显示该窗口的层次置顶*/
	@JavascriptInterface
	public void bringToFront(int sid){
		WindowActivity activity = (WindowActivity) getActivity(sid);
		if (activity != null) {
			synchronized(activity)
			{
				//置顶后通知页面onResume
				activity.bringWebViewToFront(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid));
				activity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid), "javascript:window._PowerWindow.onResume()");
			}
		}
	}
	
	/**隐藏指定的窗口*/
	@JavascriptInterface
	public void hide(int sid){
		final WindowActivity activity = (WindowActivity) getActivity(sid);
		if (activity != null) {
			synchronized(activity)
			{
				activity.hideWebView(PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid));
			}
		}
	}
	
	/**关闭弹出窗口*/
	@JavascriptInterface
	public void closePopover(int sid, String frameID){
		final WindowActivity activity = (WindowActivity) getActivity(sid);
		if (activity != null) {
			synchronized(activity)
			{
				activity.closePopWnd(frameID);
			}
		}
	}
	
	/**关闭窗口*/
	@JavascriptInterface
	public void close(int sid, int nCode){
		final WindowActivity activity = (WindowActivity) getActivity(sid);
		// The window whose mWinID is "root" is never closed this way; other windows close with
		// nCode under the activity lock.
		if (activity != null && !"root".equals(activity.mWinID)) {
			synchronized(activity)
			{
				activity.close(nCode);
			}
		}
	}
	
	/**关闭所有的窗口*/
	@JavascriptInterface
	public void closeAll(int sid){
		// Ignores sid and delegates to WindowManager.closeAllWindow.
		WindowManager.getInstance().closeAllWindow();
	}
	
	@JavascriptInterface
	public void evaluateScript(int sid, String inWindowName, int inType,String inScript){
		// Looks the window up by name rather than by sid and runs the script in its frame named
		// "root"; an unknown name does nothing.
		WindowActivity activity = (WindowActivity) WindowManager.getInstance().getWindow(inWindowName);
		if(activity != null){
			activity.execScript("root", inScript);
		}
	}
	
	@JavascriptInterface
	public boolean isWindowOpened(int sid, String inWindowName){
		// True when WindowManager returns a window for the name.
		WindowActivity activity = (WindowActivity) WindowManager.getInstance().getWindow(inWindowName);
		return activity != null;
	}
	@JavascriptInterface
	public void evaluatePopoverScript(int sid, String inWindowName, String inPopName,String inScript){
		WindowActivity activity;
		// An empty window name targets the caller's own window found by sid; otherwise the named
		// window is used. setFrameUrl, frameGoBack, getFrameGoBack and checkFrameCanGoBack follow
		// the same rule.
		if("".equals(inWindowName)){
			activity = (WindowActivity) getActivity(sid);
		}else{
			activity = (WindowActivity) WindowManager.getInstance().getWindow(inWindowName);
		}
		if(activity != null){
			synchronized(activity)
			{
				activity.execScript(inPopName, inScript);
			}
		}
	}
	
	@JavascriptInterface
	public void setFrameUrl(int sid,String inWindowName,String inPopName,String url){
		WindowActivity activity;
		if("".equals(inWindowName)){
			activity = (WindowActivity) getActivity(sid);
		}else{
			activity = (WindowActivity) WindowManager.getInstance().getWindow(inWindowName);
		}
		if(activity != null){
			synchronized(activity)
			{
				activity.changeUrl(inPopName,url); 
			}
		}
	}
	
	@JavascriptInterface
	public void frameGoBack(int sid,String inWindowName,String imPopName,int steps){
		WindowActivity activity;
		if("".equals(inWindowName)){
			activity = (WindowActivity) getActivity(sid);
		}else{
			activity = (WindowActivity) WindowManager.getInstance().getWindow(inWindowName);
		}
		if(activity != null){
			// Unlike its neighbours, this call is made without the activity lock.
			activity.webViewGoBack(imPopName,steps);
		}
	}
	
	@JavascriptInterface
	public String getFrameGoBack(int sid,String inWindowName, String imPopName, int steps){
		WindowActivity activity;
		if("".equals(inWindowName)){
			activity = (WindowActivity) getActivity(sid);
		}else{
			activity = (WindowActivity) WindowManager.getInstance().getWindow(inWindowName);
		}
		// Returns an empty string when no window matches.
		if(activity == null){
			return "";
		}
		
		//要等到activity主线程给出结果
    	final Object signal = new Object();
    	// The signal monitor is taken before the request is made, so onGetHisUrl cannot notify
    	// until wait has released it, and the notify cannot be missed. The answer is read from
    	// mGetHisUrl after waking, and an interrupt returns an empty string.
    	synchronized (signal) {
			activity.getWebViewHisUrl(imPopName,steps,signal,this);
			try {
				signal.wait();
			} catch (InterruptedException e) {
				Log.e("PowerWindow", "wait for activity check webview can go back Exception:"+e.getMessage());
				return "";
			}
		}
		return mGetHisUrl;
	}
	
	@JavascriptInterface
	public boolean checkFrameCanGoBack(int sid,String inWindowName, String inPopName, int steps){
		WindowActivity activity;
		if("".equals(inWindowName)){
			activity = (WindowActivity) getActivity(sid);
		}else{
			activity = (WindowActivity) WindowManager.getInstance().getWindow(inWindowName);
		}
		if(activity != null){
			//要等到activity主线程给出结果
        	final Object signal = new Object();
        	// Uses the same handshake as getFrameGoBack: the request goes out while the signal is
        	// held, wait releases it for onGetWebViewCanGoBack, and the stored answer is read
        	// after waking. No matching window, or an interrupt, yields false.
        	synchronized (signal) {
				activity.checkWebViewCanGoBack(inPopName,steps,signal,this);
				try {
					signal.wait();
				} catch (InterruptedException e) {
					Log.e("PowerWindow", "wait for activity check webview can go back Exception:"+e.getMessage());
					return false;
				}
			}
			return mBcanWebViewGoBack;
		}
		return false;
		
	}
	
	 /**
	  * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 11 dp gives
	  * 16.5 + 0.5 = 17 px.
	  */
	 public  int Dp2Px(Context context, float dp) {  
	      final float scale = context.getResources().getDisplayMetrics().density;  
	      return (int) (dp * scale + 0.5f);  
     }  
 
    /**
     * Inverse of Dp2Px with the same rounding: at density 2, 45 px gives 22.5 + 0.5 = 23 dp.
     */
    public  int Px2Dp(Context context, float px) {  
	      final float scale = context.getResources().getDisplayMetrics().density;  
	      return (int) (px / scale + 0.5f);  
    }
    
    
    /**设置是否开启下拉刷新以及上拉加载*/
	@JavascriptInterface
    public void setEnablePullScreen(int sid,String type){
        WindowActivity activity = (WindowActivity) getActivity(sid);
        if(activity  != null){
            WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
            // The pull layout is found in the activity's map keyed by the calling WebView. Type
            // "1" enables pull-down refresh and "2" enables pull-up loading; other values enable
            // neither, yet the listener is still installed.
            PullToRefreshWebView pv = activity.getmMapWebView2PullLayout().get(webView);
            if("1".equals(type)){
            	pv.setPullRefreshEnabled(true);
            }
            if("2".equals(type)){
            	pv.setPullLoadEnabled(true);
            }
            // The listener keeps the sid and resolves the activity and WebView again each time it
            // fires, so a window that is gone is skipped. A pull down reports onPullScreen('1') to
            // the page and a pull up reports onPullScreen('2').
            PowerOnRefreshListener onRefreshListener = new PowerOnRefreshListener(){
                 public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView){
                    WindowActivity activity = (WindowActivity) PowerWindow.this.getActivity(getmSid());
                    if(activity != null){
                        WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(getmSid());
                        activity.execScript(webView, "javascript:window._PowerWindow.onPullScreen('1')");
                    }
                }
                
                public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView){
                    WindowActivity activity = (WindowActivity) PowerWindow.this.getActivity(getmSid());
                    if(activity != null){
                        WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(getmSid());
                        activity.execScript(webView, "javascript:window._PowerWindow.onPullScreen('2')");
                    }
                }
            };
            onRefreshListener.setmSid(sid);
            pv.setOnRefreshListener(onRefreshListener);
        }
    }
    

	/**重置状态*/
	@JavascriptInterface
    public void resetPullState(int sid,String type){
         WindowActivity activity = (WindowActivity) getActivity(sid);
         if (activity != null) {
             WebView  webView= PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
             synchronized(activity)
             {
                activity.resetPullLayout(webView,type);
             }
         }
    }

    @JavascriptInterface
    public void setReportKey(int sid, int inKeyCode, int inEnable)
    {
        WindowActivity activity = (WindowActivity)getActivity(sid);
        if (activity != null)
        {
            synchronized(activity)
            {
                activity.setReportKey(inKeyCode, inEnable);
            }
        }
    }
    
    @Override
	public void onGetWebViewCanGoBack(boolean bCan,Object signal){
		// The answer is stored before notify, so the thread woken in checkFrameCanGoBack reads the
		// new value. notify needs the signal monitor, which that thread releases when it waits.
		mBcanWebViewGoBack = bCan;
		synchronized (signal) {
			android.util.Log.i("", "debug 20150618: try notify"+signal);
			signal.notify();
			android.util.Log.i("", "debug 20150618: try notify ok"+signal);
		}
	}

	@Override
	public void onGetHisUrl(String url,Object signal) {
		// Same order as onGetWebViewCanGoBack: store the url first, then wake getFrameGoBack.
		mGetHisUrl = url;
		synchronized (signal) {
			signal.notify();
		}
	}
}
