/*
 * Runnable that, when run, logs a debug line and loads the stored URL into the stored WebView.
 */
package com.dorvotra.powerapp.activity;

import android.util.Log;
import android.webkit.WebView;

public class PostLoadWebview implements Runnable {
	private WebView mWebView=null;
	private String mUrl="";
	public PostLoadWebview(WebView wv,String url){
		mWebView = wv;
		mUrl = url;
	}
	@Override
	public void run() {
		Log.d("debug","sizeerr: here load url");
		this.mWebView.loadUrl(mUrl);		
	}

}
