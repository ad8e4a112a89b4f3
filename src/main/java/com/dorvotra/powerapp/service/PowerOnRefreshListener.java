/*
 * Base for pull-to-refresh listeners on a WebView that also carries an int page sid, set and read
 * through setmSid and getmSid; subclasses implement the listener's callbacks.
 */
package com.dorvotra.powerapp.service;

import android.webkit.WebView;

import com.lee.pullrefresh.ui.PullToRefreshBase;

/**
 * 带有页面sid的下拉刷新、上拉加载监听
 */
public abstract class PowerOnRefreshListener implements PullToRefreshBase.OnRefreshListener<WebView> {
	private int mSid;

	public int getmSid() {
		return mSid;
	}

	public void setmSid(int mSid) {
		this.mSid = mSid;
	}
}
