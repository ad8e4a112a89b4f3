/*
 * Hosts one app window: a full-screen root WebView wrapped in a pull-to-refresh layout, an overlay
 * layout holding positioned popup WebViews, and, for the window whose id is "root", a splash image
 * removed after two seconds. Each public operation packs its arguments into a Map, adds it to
 * mTaskQueue and sends a message carrying a MSG_ code to mUIHandler; the handler polls one map per
 * message and runs the matching underscore method on the UI thread. Popups are tracked by id in
 * mMapId2PopWnd, with their pull layout, layout params and position kept in side maps keyed by
 * WebView. Lifecycle and key events are forwarded to page script through the root WebView, and
 * activity results are routed to the camera and video services.
 */
package com.dorvotra.powerapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lee.pullrefresh.ui.PullToRefreshWebView;
import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.callback.WebViewOperCallback;
import com.dorvotra.powerapp.core.WindowManager;
import com.dorvotra.powerapp.service.PowerCamera;
import com.dorvotra.powerapp.service.PowerVideo;
import com.dorvotra.powerapp.service.PowerVpn;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.webview.PowerWebViewUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动文件，这个Activity担负着所有UI界面的管理
 */
public class WindowActivity extends Activity 
{
	/**
	 * Message codes for mUIHandler, each dispatched to one underscore method in handleMessage; a
	 * new code needs both a sender that queues exactly one map and a case there.
	 */
	private static final int MSG_CREATEPOPWND = 1;
	private static final int MSG_RESIZEPOPWND = 2;
	private static final int MSG_CREATEACTIVITY = 3;
	private static final int MSG_EXECSCRIPT = 4;
	private static final int MSG_BRINGWEBVIEW = 5;
	private static final int MSG_HIDEWEBVIEW = 6;
	private static final int MSG_RESETPULLSTATE = 7;
	private static final int MSG_CLOSEVIEW = 8;
	private static final int MSG_VPNLOGIN = 9;
	private static final int MSG_VPNLOGOUT = 10;
	private static final int MSG_CHANGEURL = 11;
	private static final int MSG_CHECKWEBVIEWCANGOBACK = 12;
	private static final int MSG_WEBVIEWCGOBACK = 13;
	private static final int MSG_WEBVIEWGETHISURL = 14;
	private static final int MSG_SENDWEBVIEWBACK = 15;
	/**
	 * Set from the launching intent's "winid" extra and used as this window's key in
	 * WindowManager; the value "root" enables the splash image and the double-press back exit.
	 */
	public String mWinID = "";
	/**
	 * These URL sets and the flag are static, so the first instance fills them from string
	 * resources and every later WindowActivity in the process reuses them unchanged.
	 */
	private static Map<String, String> mHardwareViewMap = null;
	private static Map<String, String> mSoftinput_resizeMap = null;	
	private static boolean mAllUrlIsSoftInputResize = false;
	private static Map<String, String> mTransparentMap = null;	
	/**
	 * Root WebView of this window; lifecycle callbacks, reported keys and the first page load all
	 * go through it.
	 */
	private WebView mWebView;
	private int mRootSid;
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * Maps popup id to WebView; the root WebView is stored under "root", so id-based calls such as
	 * execScript, changeUrl and the history methods can target it too.
	 */
	private Map<String, WebView> mMapId2PopWnd = new HashMap<String, WebView>();
	/**
	 * Only popups get an entry here, so resizing "root" finds no params and only logs an error.
	 */
	private Map<WebView, RelativeLayout.LayoutParams> mWebViewLayoutParam = new HashMap<WebView, RelativeLayout.LayoutParams>();
	/**
	 * Replaced in onCreate by a subclass whose handleMessage does the dispatch; the dispatching
	 * handler is created on the UI thread, so queued work runs there.
	 */
	Handler mUIHandler = new Handler();
	private Map<Integer, Integer> mMapKeyReport = new HashMap<Integer, Integer>();
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Argument maps waiting for the UI thread. handleMessage polls one map for every message
	 * regardless of its code, so each sent message must be paired with exactly one added map;
	 * senders add and send inside synchronized(mTaskQueue) so two threads cannot interleave and
	 * hand a message another caller's map.
	 */
	private ConcurrentLinkedQueue<Map> mTaskQueue = new ConcurrentLinkedQueue<Map>();
	
	/**
	 * Links each WebView, root included, to the pull-to-refresh layout wrapping it; layout
	 * changes, visibility and z-order are applied to that wrapper, not to the WebView.
	 */
	private Map<WebView, PullToRefreshWebView> mMapWebView2PullLayout = new HashMap<WebView, PullToRefreshWebView>();
	private RelativeLayout mLayout = null;
	private RelativeLayout mRelativeLayout = null;
	private ImageView mImageView = null;
	/**
	 * Counts onResume calls so the first one, right after onCreate, does not notify the page.
	 */
	private int mResumeJsq = 0;
	
	/**
	 * A ConcurrentHashMap, so getWebViewPos can read positions while the UI thread writes them
	 * during create, resize and close.
	 */
	private ConcurrentHashMap<WebView, UPos> mMapWebViewPos = new ConcurrentHashMap<WebView, UPos>();
	/**
	 * Top and left margins of a WebView within its layout: the root is (0, 0), a popup takes its y
	 * and x values.
	 */
	public class UPos {
		public int top;
		public int left;
		public UPos(int t, int l) {
			top = t;
			left = l;
		}
	}
	
	/**
	 * close sets mBClosed while holding mLockClose; when mCanntClose is true, close sets
	 * mCloseAfterToast instead of finishing.
	 */
	public Object mLockClose = new Object();
	public boolean mBClosed = false;
	public boolean mCanntClose = false;
	public boolean mCloseAfterToast = false;

	/* 自定义的方式 上提刷新和下拉刷新界面 */
	private PullToRefreshWebView mRootPullToRefreshWebView = null;

	/**
	 * Builds the view tree in order root pull layout, then popup overlay, then splash, so each
	 * later view draws above the earlier ones; page loading and margin cleanup are deferred with
	 * delayed posts.
	 */
	@Override
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which the framework requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 设置状态栏颜色
		Integer nID = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.titleBackColor");
		// A missing resource id or an empty color string leaves the status bar unchanged; a
		// non-empty value must be a format Color.parseColor accepts or it throws here.
		if(nID != null) {
			String sColor = getString(nID);
			if(!"".equals(sColor)) {
				StatusBarCompat.compat(this, Color.parseColor(sColor));
			}
			
		}	
		
		// The URL sets have to be filled before indexUrl is checked against them below.
		initHardwareViewRes();
		initSoftinput_resize();
		initTransparent();
		
		/* 获得启动参数 */
		Intent intent = getIntent();
		
		// Without a "winid" extra the activity finishes and none of the view setup below runs.
		if(intent.getStringExtra("winid") == null) {
			Log.e("创建窗口错误", "没有正确的传入winid，无法创建窗口");
			finish();
		} else {
			mWinID = intent.getStringExtra("winid");
			// This is the app's own window registry, not the platform WindowManager used later for
			// soft input mode.
			WindowManager.getInstance().addWindow(mWinID, this);
			Log.d("", "注册窗口，id:" + intent.getStringExtra("winid"));
			
			setmLayout(new RelativeLayout(this));
			setContentView(getmLayout());
			
			/* 根窗口 自定义的方式 上提刷新和下拉刷新界面 */
			mRootPullToRefreshWebView = new PullToRefreshWebView(this);
			mWebView = mRootPullToRefreshWebView.getRefreshableView();
			getmMapWebView2PullLayout().put(mWebView, mRootPullToRefreshWebView);		
			mMapId2PopWnd.put("root", mWebView);
			mMapWebViewPos.put(mWebView, new UPos(0, 0));
			
			// The root starts with a 1-pixel bottom margin; the post at 2000 ms below sets it back
			// to 0 using this same params object.
			final RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.setMargins(0,  0, 0, 1);
			//最后一月象素加入横线是最底部切开一个象素
			getmLayout().addView(mRootPullToRefreshWebView, lp1);
			// Added after the root layout, so popups placed in it draw above the root page.
			mRelativeLayout = new RelativeLayout(this);
			getmLayout().addView(mRelativeLayout);
			
			PowerWebViewUtil util = new PowerWebViewUtil();
			// The root WebView must be set up before the hardware and background settings below
			// are applied to it.
			mRootSid = util.initWebView(this, mWebView);
			
			final String indexUrl = intent.getStringExtra("winurl");
			/* 启用硬件加速 */
			if(mHardwareViewMap.containsKey(indexUrl)) {
				util.setHardwarePaint(true);
			}
			// The root window matches the full indexUrl, query string included, while popups strip
			// the query before matching.
			if(mTransparentMap.containsKey(indexUrl)) {
				mWebView.setBackgroundColor(Color.TRANSPARENT);
			}
			// Listed URLs, or every URL when the resource was "*", get ADJUST_UNSPECIFIED; all
			// others pan the window above the soft keyboard.
			if(mSoftinput_resizeMap.containsKey(indexUrl) ||
					mAllUrlIsSoftInputResize) {
				getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
			} else {
				getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
			/* 加载首页，打开程序 */
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Any URL starting with "http" in any case, https included, loads as given;
					// anything else is treated as relative, e.g. "index.html" becomes
					// AppDefine.BASE_PATH + "index.html". indexUrl needs at least four characters
					// or substring throws.
					if("http".equalsIgnoreCase(indexUrl.substring(0, 4))) {
						mWebView.loadUrl(indexUrl);
					}
					else {
						mWebView.loadUrl(AppDefine.BASE_PATH + indexUrl);
					}
				}
			}, 200);
			/** 延迟2秒后去掉根窗口底部1像素的边距 */	
			new Handler().postDelayed(new Runnable() {
				public void run() {
					lp1.setMargins(0,  0, 0, 0);
					getmLayout().updateViewLayout(mRootPullToRefreshWebView, lp1);
				}
			}, 2000);
			mUIHandler = new Handler () {
				public void handleMessage(Message msg) {
					// One map is taken per message, even for codes whose handler ignores it, which
					// keeps queue order aligned with message order.
					Map m = mTaskQueue.poll();
					switch(msg.what) {
						case MSG_CREATEPOPWND:
							_createPopwnd(m);
							break;
						case MSG_RESIZEPOPWND:
							_resizePopWnd(m);
							break;
						case MSG_CREATEACTIVITY:
							_createActivity(m);
							break;
						case MSG_EXECSCRIPT:
							_execScript(m);
							break;
						case MSG_BRINGWEBVIEW:
							_bringWebViewToFront(m);
							break;
						case MSG_HIDEWEBVIEW:
							_hideWebView(m);
							break;
						case MSG_RESETPULLSTATE:
							_resetPullLayout(m);
							break;
						case MSG_CLOSEVIEW:
							_closePopWnd(m);
							break;
						case MSG_VPNLOGIN:
							_vpnLogin();
							break;		
						case MSG_VPNLOGOUT:
							_vpnLogout();
							break;							
						case MSG_CHANGEURL:
							_changeUrl(m);
							break;								
						case MSG_CHECKWEBVIEWCANGOBACK:
							_checkWebViewCanGoBack(m);
							break;								
						case MSG_WEBVIEWCGOBACK:
							_webViewGoBack(m);
							break;		
						case MSG_WEBVIEWGETHISURL:
							_getWebViewHisUrl(m);
							break;
						case MSG_SENDWEBVIEWBACK:
							_sendWebViewToBack(m);
							break;							
						default:
							break;
					}
					super.handleMessage(msg);
				}
				
			};
	
			try
			{
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			/** Splash 增加启动页面 */
			if("root".equalsIgnoreCase(mWinID))
			{
				// The splash is added last, so it covers both the root and the popup layer until
				// the post below removes it after 2000 ms.
				mImageView = new ImageView(this);
				mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				mImageView.setImageResource(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.splash"));
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);			
				mLayout.addView(mImageView, lp2);
				// 延迟2秒 hide元素
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mLayout.removeView(mImageView);
					}
				}, 2000);
			}
		}
		
	}
	
	/**
	 * Fills the hardware-painting URL set on first use only; a missing or empty resource leaves
	 * the set empty.
	 */
	private void initHardwareViewRes() {
		if(mHardwareViewMap == null) {
			mHardwareViewMap = new HashMap<String, String>();
			Integer nID = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.hardwaregui");
			if(nID != null) {
				String sParam = getString(nID);
				
				if("".equals(sParam)) {
				} else {
					// Entries are separated by ';', e.g. "a.html;b.html" yields the keys "a.html"
					// and "b.html"; keys must match a URL exactly.
					String[] sUrls = sParam.split(";");
					for(String url : sUrls) {
						mHardwareViewMap.put(url, url);
					}
				}
			}
		}		
	}

	private void initSoftinput_resize(){
		if(mSoftinput_resizeMap == null) {
			mSoftinput_resizeMap = new HashMap<String, String>();
			Integer nID = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.softinput_resize");
			if(nID != null) {
				String sParam = getString(nID);
				
				if("".equals(sParam)) {
				} else {
					// "*" marks every URL for resize mode through the flag and leaves the set
					// empty; any other value is split like the other sets.
					if("*".equals(sParam)) {
						mAllUrlIsSoftInputResize = true;
					} else {
						String[] sUrls = sParam.split(";");
						for(String url : sUrls) {
							mSoftinput_resizeMap.put(url, url);
						}
					}
				}
			}			
		}
	}

	private void initTransparent()
	{
		if(mTransparentMap == null) {
			mTransparentMap = new HashMap<String, String>();
			Integer nID = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.transparent");
			if(nID != null) {
				String sParam = getString(nID);
				
				if("".equals(sParam)) {
				} else {
					String[] sUrls = sParam.split(";");
					for(String url : sUrls) {
						mTransparentMap.put(url, url);
					}
				}
			}			
		}		
	}
	
	@Override
	protected void onResume()
	{
		// Skipped on the first resume; later ones, e.g. returning from a child activity, register
		// this instance under mWinID again and call the page's onResume hook. Exceptions are
		// swallowed.
		if(mResumeJsq > 0) {
			try {
				WindowManager.getInstance().addWindow(mWinID, this);
				mWebView.loadUrl("javascript:window._PowerWindow.onResume()");
			} catch(Exception ex) {}
		}
		mResumeJsq++;
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		try {
			mWebView.loadUrl("javascript:window._PowerWindow.onPause()");
		} catch(Exception ex) {}
		super.onPause();
	}
	
	public final static int RESULT_PHOTO_GRAPH = 1;
	public final static int RESULT_GET_VIDEO = 2;
	public final static int RESULT_IMG_CUT = 3;
	public final static int RESULT_OPEN_ALBUM = 4;
	public final static int RESULT_QR_SCAN = 5;
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,final Intent data){	
		// Request codes come from the RESULT_ constants. Photo and video results are passed on
		// only on RESULT_OK, while crop, album and QR results go to the camera service whatever
		// the result code.
		if(requestCode == RESULT_PHOTO_GRAPH){
			if(resultCode == Activity.RESULT_OK){
				PowerCamera powerCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
				try{
					powerCamera.onActivityResult();
				}catch(Exception ex){
					logger.error("执行powerCamera.onActivityResult异常，powerCamera=" + powerCamera);
				}
			}
		}
		else if(requestCode == RESULT_GET_VIDEO ){
	    	if(resultCode == Activity.RESULT_OK){
	    		PowerVideo powerVideo = (PowerVideo) PowerApplication.getInstance().getServiceManagerInstance().getService("pexVideo");
	    		powerVideo.onActivityResult(data);
	    	}
	    }
		else if(requestCode == RESULT_IMG_CUT ){
			PowerCamera powerCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
			powerCamera.onActivityCutResult();
	    } else if (requestCode == RESULT_OPEN_ALBUM) {
	    	PowerCamera powerCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
			powerCamera.onActivityOpenAlbum(data);
	    } else if(requestCode == RESULT_QR_SCAN) {
	    	PowerCamera powerCamera = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
			powerCamera.onActivityQrScan(data);
	    }
		super.onActivityResult(requestCode, resultCode, data);		
	}
	
	/**
	 * @param x absolutely x
	 * @param y absolutely y
	 */
	public void createPopwnd(String id, String url, int x, int y, int w, int h)
	{
		// Coordinates are boxed as Integer in the map and unboxed by cast in _createPopwnd.
		Message msg = new Message();
		msg.what = MSG_CREATEPOPWND;
        Map mapParam = new HashMap();
        mapParam.put("id", id);
        mapParam.put("url", url);
        mapParam.put("x", x);
        mapParam.put("y", y);
        mapParam.put("w", w);
        mapParam.put("h", h);
        
        synchronized(mTaskQueue) {
            mTaskQueue.add(mapParam);
            mUIHandler.sendMessage(msg);
        }
       
        return;
	}
	
	private void _createPopwnd(Map m) {
		final PullToRefreshWebView pullToRefreshWebView = new PullToRefreshWebView(this);
		final WebView webView = pullToRefreshWebView.getRefreshableView();
		getmMapWebView2PullLayout().put(webView, pullToRefreshWebView);
		// The MATCH_PARENT sizes are placeholders; width and height are overwritten from w and h
		// right below, and x and y become left and top margins.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = (Integer)m.get("x");
		param.topMargin = (Integer)m.get("y");
		param.width = (Integer)m.get("w");
		param.height = (Integer)m.get("h");
		mRelativeLayout.addView(pullToRefreshWebView, param);
		// A second popup with the same id replaces the map entry, but the earlier view stays in
		// the layout and in the side maps.
		mMapId2PopWnd.put((String)m.get("id"), webView);
		mWebViewLayoutParam.put(webView, param);
		mMapWebViewPos.put(webView, new UPos(param.topMargin, param.leftMargin));
		
		PowerWebViewUtil util = new PowerWebViewUtil();
		util.initWebView(this, webView);
		
		String indexUrl = (String)m.get("url");
		
		// Only the part before the first '?' is matched, e.g. "page.html?id=1" checks "page.html";
		// a URL beginning with '?' is left whole because the index must be greater than 0.
		String subUrl = indexUrl;
		if(subUrl.indexOf("?") > 0) {
			subUrl = subUrl.substring(0, subUrl.indexOf("?"));
		}
		if(mHardwareViewMap.containsKey(subUrl)) {
			util.setHardwarePaint(true);
		}
		if(mTransparentMap.containsKey(subUrl)) {
			webView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// Popups not listed as transparent get a fixed opaque background color.
			webView.setBackgroundColor(Color.parseColor("#7bb0e8"));
		}
		// Same rule as the root load: URLs starting with "http" are kept, others get
		// AppDefine.BASE_PATH prefixed, and fewer than four characters makes substring throw.
		if("http".equalsIgnoreCase(indexUrl.substring(0, 4))) {
				
		}
		else {
			indexUrl = AppDefine.BASE_PATH + indexUrl;
		}
		PostLoadWebview p = new PostLoadWebview(webView, indexUrl);
		// The load is posted with a 100 ms delay instead of running inline.
		new Handler().postDelayed(p, 100);			
	}
	
	public void resizePopWnd(String id, int x, int y, int w, int h)
	{
		Message msg = new Message();
		msg.what = MSG_RESIZEPOPWND;
        Map mapParam = new HashMap();
        mapParam.put("id", id);
        mapParam.put("x", x);
        mapParam.put("y", y);
        mapParam.put("w", w);
        mapParam.put("h", h);          
        Log.d("debug", "debug break: 1, resizePopWnd");
        synchronized(mTaskQueue) {
            mTaskQueue.add(mapParam);
            mUIHandler.sendMessage(msg);
        }
        Log.d("debug", "debug break: 2, resizePopWnd");
        return;
	}	
	
	private void _resizePopWnd(Map m) {
		// The params object stored at creation is edited in place and reapplied to the wrapper,
		// and the stored position is refreshed to match.
		WebView webView = mMapId2PopWnd.get(m.get("id"));
		PullToRefreshWebView pv = getmMapWebView2PullLayout().get(webView);
		RelativeLayout.LayoutParams param = mWebViewLayoutParam.get(webView);
		if(param == null) {
			Log.e("error", "无法根据webview找到param, id:" + m.get("id"));
		} else {
			param.leftMargin = (Integer)m.get("x");
			param.topMargin = (Integer)m.get("y");
			param.width = (Integer)m.get("w");
			param.height = (Integer)m.get("h");		
			mMapWebViewPos.put(webView, new UPos(param.topMargin, param.leftMargin));
			mRelativeLayout.updateViewLayout(pv, param);
		}
	}
	
	public void createActivity(Intent intent, int inAniID)
	{
		Message msg = new Message();
		msg.what = MSG_CREATEACTIVITY;
        Map mapParam = new HashMap();
        mapParam.put("intent", intent);
        mapParam.put("aniid", inAniID);               
        synchronized(mTaskQueue) {
            mTaskQueue.add(mapParam);
            mUIHandler.sendMessage(msg);
        }
        return;		
	}	
	/**
	 * Aniid chooses the enter animation: 0 and 1 slide in from the right, 3 from the top, 5 fades;
	 * other values keep the default transition.
	 */
	private void _createActivity(Map m) {
		Intent intent = (Intent)m.get("intent");
		int inAniID = (Integer)m.get("aniid");
		startActivity(intent);
	
		// 动画
		switch(inAniID) {
			case 0:	overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_right"), 0); break;
			case 1:	overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_right"), 0);	break;
			case 3:	overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_top"), 0); break;	
			case 5	:overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); break;
			default:	break;
		}	

	}
	
	public void bringWebViewToFront(WebView webView) {
		Message msg = new Message();
		msg.what = MSG_BRINGWEBVIEW;
        Map mapParam = new HashMap();
        mapParam.put("bringwebview", webView);
        synchronized(mTaskQueue) {
            mTaskQueue.add(mapParam);
            mUIHandler.sendMessage(msg);
        }		
		return;
	}
	
	private void _bringWebViewToFront(Map m) {
		WebView webView = (WebView)m.get("bringwebview");
		PullToRefreshWebView pv = getmMapWebView2PullLayout().get(webView);
		// Makes a view hidden by _hideWebView visible again and raises it above its siblings in
		// the popup layer.
		pv.setVisibility(View.VISIBLE);
		mRelativeLayout.bringChildToFront(pv);
	}

	public void sendWebViewToBack(WebView webView) {
		Message msg = new Message();
		msg.what = MSG_SENDWEBVIEWBACK;
        Map mapParam = new HashMap();
        mapParam.put("backwebview", webView);
        synchronized(mTaskQueue) {
            mTaskQueue.add(mapParam);
            mUIHandler.sendMessage(msg);
        }
	}

	private void _sendWebViewToBack(Map m) {
		WebView webView = (WebView)m.get("backwebview");
		PullToRefreshWebView pv = getmMapWebView2PullLayout().get(webView);
		// Only popups live in mRelativeLayout; the root wrapper's parent is mLayout, so it returns
		// here unchanged.
		if (pv.getParent() != mRelativeLayout) return;
		mRelativeLayout.removeView(pv);
		// Re-adding at index 0 with the stored params places the popup below all other popups.
		mRelativeLayout.addView(pv, 0, mWebViewLayoutParam.get(webView));
	}

	public void hideWebView(WebView webView) {
		Message msg = new Message();
		msg.what = MSG_HIDEWEBVIEW;
        Map mapParam = new HashMap();
        mapParam.put("hidewebview", webView);
        synchronized(mTaskQueue) {
            mTaskQueue.add(mapParam);
            mUIHandler.sendMessage(msg);
        }
		return;
	}	
	
	private void _hideWebView(Map m) {
		WebView webView = (WebView)m.get("hidewebview");
		PullToRefreshWebView pv = getmMapWebView2PullLayout().get(webView);
		// INVISIBLE keeps the view's space and all map entries, so _bringWebViewToFront can
		// restore it.
		pv.setVisibility(View.INVISIBLE);
	}
	
	public void closePopWnd(String id)
	{
		Message msg = new Message();
		msg.what = MSG_CLOSEVIEW;
        Map mapParam = new HashMap();
        mapParam.put("viewid", id);
        synchronized(mTaskQueue) {
            mTaskQueue.add(mapParam);
            mUIHandler.sendMessage(msg);
        }		
		return;
	}
	
	/**
	 * The view is removed from the layout first; a failure there is printed, and the id,
	 * pull-layout, position and layout entries are removed either way. The WebView is then
	 * unregistered from the services and destroyed.
	 */
	private void _closePopWnd(Map m) {
		String id = (String)m.get("viewid");
		WebView webView = mMapId2PopWnd.get(id);
		PullToRefreshWebView pv = getmMapWebView2PullLayout().get(webView);
		try {	      		
    		mRelativeLayout.removeView(pv);  
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
		getmMapWebView2PullLayout().remove(webView);
		mMapId2PopWnd.remove(id);
		mMapWebViewPos.remove(webView);
		mWebViewLayoutParam.remove(webView);
		PowerApplication.getInstance().getServiceManagerInstance().removeWebView(webView);
		if (webView != null) {
			webView.destroy();
		}
	}
	
	public void execScript(String popWndID, String script)
	{
		Log.d("debug", "debugpushmsg: in execScript");
		Message msg = new Message();
		msg.what = MSG_EXECSCRIPT;
        Map map = new HashMap();
        map.put("script", script);
        // With an unknown id only an error is logged and nothing is queued, so no message is sent
        // without its map.
        WebView webView = mMapId2PopWnd.get(popWndID);
        if(webView == null) {
        	Log.e("error", "debug: execScript执行时遇到的webview为null");
        } else {
        	map.put("scriptWebView", webView);
        	synchronized(mTaskQueue) {
                mTaskQueue.add(map);
                mUIHandler.sendMessage(msg);
            }
        }
	}
	
	public void execScript(WebView webView, String script) 
	{
		Message msg = new Message();
		msg.what = MSG_EXECSCRIPT;
        Map map = new HashMap();
        map.put("script", script);
        map.put("scriptWebView", webView);
        synchronized(mTaskQueue) {
            mTaskQueue.add(map);
            mUIHandler.sendMessage(msg);
        }
        return;
	}	
	
        /**
         * The script is run by loading it as a "javascript:" URL in the target WebView; exceptions
         * are swallowed.
         */
        private void _execScript(Map m) {
		String script = (String)m.get("script");
		WebView webView = (WebView)m.get("scriptWebView");
		Log.v("debug", "debugnotify: execScript:" + script);
                try {
                    webView.loadUrl("javascript:" + script);
                } catch(Exception ex) {}
        }
        
        public void changeUrl(String popWndID, String url) {
        	Message msg = new Message();
        	msg.what = MSG_CHANGEURL;
            Map map = new HashMap();
            map.put("url", url);
            WebView webView = mMapId2PopWnd.get(popWndID);
            if(webView == null) {
            	Log.e("error", "debug: changeUrl执行时遇到的webview为null");
            } else {
            	map.put("webView", webView);
            	synchronized(mTaskQueue) {
                    mTaskQueue.add(map);
                    mUIHandler.sendMessage(msg);
                }
            }
     
        }
        
        private void _changeUrl(Map m) {
        	String url = (String)m.get("url");
        	WebView webView = (WebView)m.get("webView");
        	try {
        		// Uses the same absolute-versus-relative URL rule as page creation; a URL shorter
        		// than four characters throws inside this try and is only logged.
        		if("http".equalsIgnoreCase(url.substring(0, 4))) {
        		//指定URL本来就是完整URL
	        	} else {
	        	//指定URL是相对路径
	        		url = AppDefine.BASE_PATH + url;
	        	}
        		webView.loadUrl(url);
        	} catch (Exception e) {
	        	Log.e("WebViewLoadUrl Error", e.getMessage());
	        }
        }
        
        public void checkWebViewCanGoBack(String popWndID, int steps, Object signal, WebViewOperCallback callback) {
        	Message msg = new Message();
        	msg.what = MSG_CHECKWEBVIEWCANGOBACK;
            Map map = new HashMap();
            map.put("steps", steps);
            map.put("signal", signal);
            map.put("callback", callback);
            WebView webView = mMapId2PopWnd.get(popWndID);
            if(webView == null) {
            	Log.e("error", "debug: changeUrl执行时遇到的webview为null");
            } else {
            	map.put("webView", webView);
            	synchronized(mTaskQueue) {
                    mTaskQueue.add(map);
                    mUIHandler.sendMessage(msg);
                }
            }
        }
        
        private void _checkWebViewCanGoBack(Map m) {
        	int steps = (Integer)m.get("steps");
        	WebView webView = (WebView)m.get("webView");
        	Object signal = m.get("signal");
        	WebViewOperCallback callback = (WebViewOperCallback)m.get("callback");
        	// The caller-supplied signal is passed back unchanged with the answer, so the callback
        	// can tell which request it answers; steps is signed, negative for back.
        	callback.onGetWebViewCanGoBack(webView.canGoBackOrForward(steps), signal);
        }
        
        public void webViewGoBack(String popWndID, int steps) {
        	Message msg = new Message();
        	msg.what = MSG_WEBVIEWCGOBACK;
        	Map map = new HashMap();
        	map.put("steps", steps);
            WebView webView = mMapId2PopWnd.get(popWndID);
            if(webView == null) {
            	Log.e("error", "debug: changeUrl执行时遇到的webview为null");
            } else {
            	map.put("webView", webView);
            	synchronized(mTaskQueue) {
            		mTaskQueue.add(map);
            		mUIHandler.sendMessage(msg);
            	}
            }        	
        }
        
        private void _webViewGoBack(Map m) {
        	int steps = (Integer)m.get("steps");
        	WebView webView = (WebView)m.get("webView");
        	// The navigation is done with LOAD_CACHE_ONLY and the previous cache mode is restored
        	// right after goBackOrForward returns.
        	int oldMod = webView.getSettings().getCacheMode();
        	webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        	// steps is a signed count of entries: -2 goes back two, 1 goes forward one.
        	webView.goBackOrForward(steps);
        	webView.getSettings().setCacheMode(oldMod);
        }
        
        public void getWebViewHisUrl(String popWndID, int steps, Object signal, WebViewOperCallback callback) {
        	Message msg = new Message();
        	msg.what = MSG_WEBVIEWGETHISURL;
        	Map map = new HashMap();
        	map.put("steps", steps);
        	map.put("signal", signal);
        	map.put("callback", callback);
        	WebView webView = mMapId2PopWnd.get(popWndID);
        	if(webView == null) {
        		Log.e("error", "debug: changeUrl执行时遇到的webview为null");
        	} else {
        		map.put("webView", webView);
        		synchronized(mTaskQueue) {
        			mTaskQueue.add(map);
        			mUIHandler.sendMessage(msg);
        		}
        		
        	}
        }
        
        private void _getWebViewHisUrl(Map m) {
        	int steps = (Integer)m.get("steps");
        	WebView webView = (WebView)m.get("webView");
        	try {
	        	// The target entry is current index plus steps, e.g. current 3 with steps -2 reads
	        	// entry 1. Any exception during the lookup or before the callback is swallowed,
	        	// and the callback is then not called.
	        	int nIndex = webView.copyBackForwardList().getCurrentIndex();
	        	WebHistoryItem item = webView.copyBackForwardList().getItemAtIndex(nIndex + steps);
	        	Log.i("", "here item url is : " + item.getUrl());
	        	Object signal = m.get("signal");
	        	WebViewOperCallback callback = (WebViewOperCallback)m.get("callback");
	        	callback.onGetHisUrl(item.getUrl(), signal);
        	} catch(Exception ex) {}
        }
        
        public void vpnLogin() {
        	Message msg = new Message();
			msg.what = MSG_VPNLOGIN;
	        Map map = new HashMap();
	        synchronized(mTaskQueue) {
	            // An empty map is still queued, since handleMessage polls one map for every
	            // message.
	            mTaskQueue.add(map);
	            mUIHandler.sendMessage(msg);
	        }
        }
        
        private void _vpnLogin() {
        	PowerVpn vpnService = (PowerVpn) PowerApplication.getInstance().getServiceManagerInstance().getService("pexVpn");
    		vpnService.loginByActivity(this);
        }
        
        public void vpnLogout() {
        	Message msg = new Message();
			msg.what = MSG_VPNLOGOUT;
	        Map map = new HashMap();
	        synchronized(mTaskQueue) {
	            mTaskQueue.add(map);
	            mUIHandler.sendMessage(msg);
	        }
        }
        
        private void _vpnLogout() {
        	PowerVpn vpnService = (PowerVpn) PowerApplication.getInstance().getServiceManagerInstance().getService("pexVpn");
        	vpnService.doVpnLogout();
        }
        
        public UPos getWebViewPos(WebView webView) {
        	// Returns null for a WebView this window is not tracking, e.g. one already closed.
        	return mMapWebViewPos.get(webView);
        }

		public void resetPullLayout(WebView webView, String type) {
        	Message msg = new Message();
        	msg.what = MSG_RESETPULLSTATE;
	        Map map = new HashMap();
	        map.put("webView", webView);
	        map.put("type", type);
	        synchronized(mTaskQueue){
	        	mTaskQueue.add(map);
	        	mUIHandler.sendMessage(msg);
	        }
		}
		
		private void _resetPullLayout(Map m) {
			try { 
				WebView webView = (WebView) m.get("webView");
				PullToRefreshWebView pv = mMapWebView2PullLayout.get(webView);
				// Ends both the pull-up and pull-down refresh states; an unknown WebView or any
				// failure is ignored.
				pv.onPullUpRefreshComplete();
				pv.onPullDownRefreshComplete();
			} catch(Exception ex) {}
		}
		
		public void close(int nCode) {
			// Setting mBClosed under mLockClose lets other code check the flag while holding the
			// same lock.
			synchronized(mLockClose) {
				mBClosed = true;
			}
			if(mCanntClose == false) {
				finish();
			} else {
				mCloseAfterToast = true;
			}
		}
		
		public WebView getWebView(String popWndID) {
			
			return mMapId2PopWnd.get(popWndID);
		}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		Log.d("调试", "debug: onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    public RelativeLayout getmLayout() {
    	return mLayout;
    }

    public void setmLayout(RelativeLayout mLayout) {
    	this.mLayout = mLayout;
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the registry entry only if it still points at this instance, since another
		// activity may have registered under the same id later.
		if (WindowManager.getInstance().getWindow(mWinID) == this)
			WindowManager.getInstance().removeWindow(mWinID);
		PowerApplication.getInstance().getServiceManagerInstance().removeActivity(this);
		// Each entry, the root included, is hidden, unregistered from the services and destroyed
		// inside its own try, so one failure does not stop the rest. The map is cleared afterwards.
		Iterator<String> it = mMapId2PopWnd.keySet().iterator(); 
		// The root WebView is among the entries, so it is destroyed here too.
		String sKey = "";
		while(it.hasNext()) {
			try {
				sKey = it.next();
				WebView w = mMapId2PopWnd.get(sKey);
				w.setVisibility(View.GONE);
				/* 注销所有的service引用的webview */
				PowerApplication.getInstance().getServiceManagerInstance().removeWebView(w);
				w.removeAllViews();
				w.destroy();
			} catch(Exception eex) {}
		}
		mMapId2PopWnd.clear();
	}
	
	@Override
	public void finish() {
		super.finish();
        overridePendingTransition(0,PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.out_right"));
	}
	
	
	private long m_lastClickTime = 0;

	@Override
	public boolean onKeyDown(int keyCode,  KeyEvent event) {
		boolean bHandled = false;
		
		// Back maps to virtual key 0 and Menu to 1. When the page registered that key through
		// setReportKey, the root page is notified and the method returns false without calling
		// super.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			int nVirtualKey = -1;
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				nVirtualKey = 0;
			}
			if(keyCode == KeyEvent.KEYCODE_MENU) {
				nVirtualKey = 1;
			}
			
			if(mMapKeyReport.containsKey(nVirtualKey)) {
				//js上报了前端拦截，webview发送通知，并且不做后继处理。
				String script = "javascript:window._PowerWindow.onKeyPressed(" + nVirtualKey + ")";
				mWebView.loadUrl(script);
				return bHandled;
			}
		}
		
		if(keyCode == KeyEvent.KEYCODE_BACK ){ 
			if("root".equals(mWinID)) {
				//当前窗口为根窗口，返回键退出程序。
				if(m_lastClickTime != 0 && System.currentTimeMillis() - m_lastClickTime <= 2000) {
					PowerWidgetOne ps = (PowerWidgetOne)PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne");
					ps.exit(0);
					this.finish();
				} else {
					PowerWindow pWin = (PowerWindow)PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
					if(pWin != null) {
						try {
							pWin.toast(1, 0, "再按一次返回退出系统", 2000);
						} catch(Exception ex) {
						}
					}
					
					m_lastClickTime = System.currentTimeMillis();
				}
			} else {
				//当前窗口非根窗口，由系统默认处理。
				bHandled = super.onKeyDown(keyCode, event);
			}
		} else {
			bHandled = super.onKeyDown(keyCode, event);
		}
		
		return bHandled;
	}
	
	
	public Map<WebView, PullToRefreshWebView> getmMapWebView2PullLayout() {
		return mMapWebView2PullLayout;
	}
	
	/**
	 * Keys are the virtual codes used in onKeyDown (0 back, 1 menu); nEnabled 1 starts reporting
	 * and any other value stops it.
	 */
	public void setReportKey(int nKeyCode, int nEnabled) {
		if(nEnabled == 1) {
			mMapKeyReport.put(nKeyCode, 1);
		} else {
			mMapKeyReport.remove(nKeyCode);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	
    /**
     * The positive button exits through the widget service and then finishes this activity; other
     * buttons do nothing.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
		@Override 
		public void onClick(DialogInterface dialog, int which) { 
			switch (which){ 
				// 确定按钮时,退出应用程序 
				case DialogInterface.BUTTON_POSITIVE: 
					PowerWidgetOne ps = (PowerWidgetOne)PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne");
					ps.exit(0);
					finish();
					break; 
				default : 
			break; 
			} 
		} 
	};     
}
