/*
 * Keeps a process-wide map from string window IDs to Activities, held by an eagerly created
 * singleton. addWindow, getWindow and removeWindow manage entries. closeAllWindow closes every
 * window except the one keyed "root" (ignoring case), then has ServiceManager drop its own
 * non-root activity entries as well.
 */
package com.dorvotra.powerapp.core;

import android.app.Activity;
import android.util.Log;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.util.concurrent.ConcurrentHashMap;

public class WindowManager {
	/**
	 * 单例
	 */
	private static WindowManager mInstance = new WindowManager();

	/**
	 * 窗口映射表
	 */
	private ConcurrentHashMap<String, Activity> mWndMap;

	/**
	 * 获得WindowManager实例
	 * 
	 * @return WindowManager实例
	 */
	public static WindowManager getInstance() {
		return mInstance;
	}

	private WindowManager() {
		mWndMap = new ConcurrentHashMap<>();
	}

	/**
	 * 添加一个新的窗口
	 * 
	 * @param wndID
	 *            窗口标识
	 * @param wnd
	 *            窗口对象
	 */
	public void addWindow(String wndID, Activity wnd) {
		// A duplicate ID only logs a warning; the new window replaces the old one.
		if (mWndMap.containsKey(wndID)) {
			Log.w("\u8b66\u544a", "DEBUG: \u91cd\u590d\u6dfb\u52a0\u76f8\u540c\u6807\u8bc6\u7684\u7a97\u53e3\uff0cID:" + wndID);
		}
		mWndMap.put(wndID, wnd);
	}

	/**
	 * 获取标识为wndID的窗口对象
	 * 
	 * @param wndID
	 *            窗口标识
	 * @return Activity
	 */
	public Activity getWindow(String wndID) {
		return mWndMap.get(wndID);
	}

	/**
	 * 移除标识为wndID的窗口对象
	 * 
	 * @param wndID
	 *            窗口标识
	 */
	public void removeWindow(String wndID) {
		mWndMap.remove(wndID);
	}

	/**
	 * 关闭除root外的所有窗口
	 */
	public void closeAllWindow() {
		for (String key : mWndMap.keySet()) {
			if (!"root".equalsIgnoreCase(key)) {
				// Every non-root entry is cast to WindowActivity; closing and removal both happen
				// while holding that activity's monitor.
				WindowActivity activity = (WindowActivity) mWndMap.get(key);
				synchronized (activity) {
					activity.close(0);
					mWndMap.remove(key);
				}
			}
		}
		// Keeps ServiceManager's sid map in step, since it tracks the same activities under
		// numeric sids rather than window IDs.
		PowerApplication.getInstance().getServiceManagerInstance()
				.removeAllActivity();
	}
}
