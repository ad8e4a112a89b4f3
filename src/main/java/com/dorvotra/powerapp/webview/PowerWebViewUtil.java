/*
 * Prepares a WebView for the app. It enables JavaScript and file access, keeps link clicks inside
 * the view and installs PowerWebChromeClient. It then binds the view and its activity through the
 * service manager and appends the resulting sid to the user agent. setHardwarePaint uses the
 * WebView stored by initWebView, so initWebView must run first.
 */
package com.dorvotra.powerapp.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvotra.powerapp.PowerApplication;

/**
 * 初始化窗口或弹出窗口的WebView，并把它与所属Activity绑定到各个service
 */
public class PowerWebViewUtil {
	private WebView mWebView = null;

	/**
	 * @return 绑定得到的sid；页面从navigator.userAgent末尾的"PowerApp/sid:N"读取自己的sid
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public int initWebView(Activity activity, WebView webView) {
		mWebView = webView;
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// 链接在本WebView内打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new PowerWebChromeClient(activity, webView));
		int sid = PowerApplication.getInstance().getServiceManagerInstance().bindWebView(activity, webView);
		// The user agent is changed only after bindWebView because the sid is known only then; sid
		// 3, for example, appends " PowerApp/sid:3".
		settings.setUserAgentString(settings.getUserAgentString() + " PowerApp/sid:" + sid);
		return sid;
	}

	public void setHardwarePaint(boolean bHardware) {
		mWebView.setLayerType(bHardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
	}
}
