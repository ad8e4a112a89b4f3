/*
 * Callbacks that return WebView query results, each with the signal object the waiting caller
 * holds.
 */
package com.dorvotra.powerapp.activity.callback;

/**
 * WebView在UI线程上的查询结果回调，signal为等待结果的调用线程所持有的对象
 */
public interface WebViewOperCallback {
	void onGetWebViewCanGoBack(boolean bCan, Object signal);

	void onGetHisUrl(String url, Object signal);
}
