/*
 * Stand-in for the pull-to-refresh library's WebView layout (com.lee.pullrefresh), written for
 * this project from its callers.
 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

    public PullToRefreshWebView(Context context) {
        super(context);
    }

    @Override
    protected WebView createRefreshableView(Context context) {
        return new WebView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        WebView webView = getRefreshableView();
        float contentHeight = webView.getContentHeight() * webView.getScale();
        return webView.getScrollY() + webView.getHeight() >= Math.floor(contentHeight);
    }
}
