/*
 * A WebChromeClient that shows JavaScript alert and confirm calls as native dialogs and tracks
 * page loading for pages whose URL starts with "http". For those pages it adds a thin horizontal
 * progress bar on top of the WebView and opens a loading toast through the "pexWindow" service
 * while the page loads. It passes itself as that toast's cancel callback. When the user closes the
 * toast, onCloseToast places a reload banner over the top of the WebView. The banner's buttons are
 * handled in onClick to dismiss it, reload the current URL, or close the hosting activity. The
 * progress bar and the banner are created lazily and kept in fields. The banner field goes back to
 * null whenever the banner is removed, so a later close can rebuild it.
 */
package com.dorvotra.powerapp.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;
import com.dorvotra.powerapp.service.toast.WebReloadView;

/**
 * PowerWebChromeClient.
 */
public class PowerWebChromeClient extends WebChromeClient implements ToastCancelCallback, View.OnClickListener {
	/** 初始化Activity. */
	private Activity mActivity = null;

	/** 初始化WebView. */
	private WebView mWebView = null;
	
	/** progress. */
	private ProgressBar progressbar = null;
	
	/** 重新加载View. */
	private WebReloadView webReloadView = null;

	/** 构造函数.
	 * @param activity Activity
	 * @param webview webview
	 */
	public PowerWebChromeClient(final Activity activity,final WebView webview) {
		// The activity is cast to WindowActivity in onClick, so the close button on the reload
		// banner works only when a WindowActivity is passed.
		this.mActivity = activity;
		this.mWebView = webview;
	}

	
	/*
	 * (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
	 */
    public boolean onJsAlert(WebView view, String url, String message,
            final JsResult result) {
          // The dialog cannot be cancelled, so OK is the only way out, and it confirms the
          // JsResult. Returning true tells the WebView the alert is handled here, and the script
          // resumes on that confirm.
          new AlertDialog.Builder(this.mActivity).setTitle("信息提示")
          .setMessage(message)
        		.setCancelable(false)
        		.setIcon(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher"))
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).create().show();
        	return true;
        }
  
	/*
	 * (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsConfirm(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
	 */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
            final JsResult result) {
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        b.setIcon(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher"));
        // The message is used as the dialog title, and no separate body text is set.
        b.setTitle(message);
        b.setCancelable(false);
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result.confirm();
            }
        });
        // Cancel makes the page's confirm() call return false, and OK makes it return true.
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result.cancel();
            }
        });
        b.create().show();
        return true;
    }

	/*
	 * (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsPrompt(android.webkit.WebView, java.lang.String, java.lang.String, java.lang.String, android.webkit.JsPromptResult)
	 */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
            String defaultValue, JsPromptResult result) {
        // Prompts keep the default WebView handling.
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

	/*
	 * (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
	 */
    public void onProgressChanged(WebView webview, int progress) {
	    	String url = webview.getUrl();
	    	Log.d("DEBUG PROGRESS", "progress:" + progress + ",url:" + url);
	    	// "https" also passes this check, because only the first four characters are compared.
	    	// For example, "about:blank" gives "abou" and is skipped with no toast or bar.
	    	if (url != null && !"".equals(url)
	    			&& "http".equalsIgnoreCase(url.substring(0, 4))) {
	    		if (progress == 0) {
	    			// 启动
	    			PowerWindow pwin = (PowerWindow) PowerApplication.getInstance()
	    	                .getServiceManagerInstance().getService("pexWindow");
	    			// Toast id 0 is the id that is closed at progress 100. Passing this as the
	    			// callback routes a user close to onCloseToast.
	    			pwin.toast(0, mActivity, false, true, 1, "正在加载...", 0, this);
	    		} else if (progress == 100) {
	    			// 完成
	    			PowerWindow pwin = (PowerWindow) PowerApplication.getInstance()
	    	                .getServiceManagerInstance().getService("pexWindow");
	    			try {
		    			if (pwin != null) {
		    				pwin.closeToast(0);
		    			}
	    			} catch (Exception e) {
	    				
	    			}
	    		}
	    		// The bar is built once per client on the first qualifying event and then reused.
	    		// It is 6 pixels high, spans the full width, and is pinned top-left through
	    		// RelativeLayout rules.
	    		if (progressbar == null) {
	    			progressbar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
	    			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
	    		    		ViewGroup.LayoutParams.MATCH_PARENT, 6);
	    			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    			progressbar.setLayoutParams(lp1);
		            webview.addView(progressbar);
	    		}
	    		
	            // A later load turns a hidden bar visible again. For example, progress 40 after an
	            // earlier 100 shows the bar and sets it to 40, while 100 hides it.
	            if (progress == 100) {
	    			// 完成
	            	progressbar.setVisibility(View.GONE);
	    		} else {
	                if (progressbar.getVisibility() == View.GONE)
	                    progressbar.setVisibility(View.VISIBLE);
	                progressbar.setProgress(progress);
	            }
	    	}
	        super.onProgressChanged(webview, progress);
    }

	@Override
	public void onCloseToast() {
		// The null check keeps a single banner on screen, so further toast closes while it is
		// showing add nothing.
		if (webReloadView == null) {
			webReloadView = new WebReloadView(this.mActivity);
	    	// The banner is a full-width strip 120 pixels high, pinned to the top of the WebView.
	    	RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
	        		ViewGroup.LayoutParams.MATCH_PARENT, 120);
	    	lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	webReloadView.setLayoutParams(lp1);
	    	this.mWebView.addView(webReloadView);
	    	
			/** 添加关闭完成加载的点击事件. */
	        Integer buttonID = PowerApplication.getInstance().getRserviceInstance()
	                .getRID("R.id.imageButton1");
	        if (buttonID != null) {
	            // The two image buttons and the reload text all report to this object's onClick,
	            // which tells them apart by view id.
	            ImageButton backButton = (ImageButton) webReloadView.findViewById(buttonID);
	            backButton.setOnClickListener(this);
	        }
	        
	        /** 重新加载按钮监听. */
	        Integer txtID = PowerApplication.getInstance().getRserviceInstance()
	                .getRID("R.id.txt_reload");
	        if (txtID != null) {
	            TextView reload = (TextView) webReloadView.findViewById(txtID);
	            reload.setOnClickListener(this);
	        }
	        
	        /** 添加关闭事件. */
	        Integer imageButtonID = PowerApplication.getInstance().getRserviceInstance()
	                .getRID("R.id.imageButton2");
	        if (imageButtonID != null) {
	            ImageButton backButton = (ImageButton) webReloadView.findViewById(imageButtonID);
	            backButton.setOnClickListener(this);
	        }
      }
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click. imageButton1 only removes the banner, txt_reload
		// reloads and removes it, and imageButton2 closes the hosting activity with -1.
		if (v.getId() == PowerApplication.getInstance().getRserviceInstance()
                .getRID("R.id.imageButton1")) {
			this.mWebView.removeView(webReloadView);
			// Clearing the field lets the next onCloseToast create a fresh banner.
			webReloadView = null;
		} else if (v.getId() == PowerApplication.getInstance().getRserviceInstance()
                .getRID("R.id.txt_reload")){
			// The URL is read from the WebView itself, so the page that was loading is requested
			// again before the banner goes away.
			this.mWebView.loadUrl(this.mWebView.getUrl());
			this.mWebView.removeView(webReloadView);
			webReloadView = null;
		} else if (v.getId()==PowerApplication.getInstance().getRserviceInstance()
                .getRID("R.id.imageButton2")) {
			((WindowActivity)this.mActivity).close(-1);
		}
	}
	
}
