/*
 * A single no-argument callback, fired when the user closes the loading box.
 */
package com.dorvotra.powerapp.service.toast;

/**
 * 加载框被用户关闭时的回调
 */
public interface ToastCancelCallback {
	void onCloseToast();
}
