/*
 * Builds, in code, a horizontal bar of three views on a fixed background color: a hide button, a
 * reload text that stretches, and a close button. Each view takes its id from RService.getRID by
 * an R.id name string, so other code can find the views by those ids. This class sets no click
 * listeners, so that handling must be attached from outside.
 */
package com.dorvotra.powerapp.service.toast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.sysservice.RService;

/**
 * 页面加载框被关闭后显示的重新加载条：重新加载、隐藏本条、关闭窗口
 */
public class WebReloadView extends LinearLayout {

	public WebReloadView(Context context) {
		super(context);
		RService r = PowerApplication.getInstance().getRserviceInstance();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.parseColor("#FFF3CD"));

		ImageButton hide = new ImageButton(context);
		hide.setId(r.getRID("R.id.imageButton1"));
		hide.setImageResource(android.R.drawable.arrow_up_float);
		hide.setContentDescription("隐藏");
		addView(hide);

		TextView reload = new TextView(context);
		reload.setId(r.getRID("R.id.txt_reload"));
		reload.setText("页面未加载完成，点击重新加载");
		reload.setTextColor(Color.BLACK);
		reload.setGravity(Gravity.CENTER);
		// Zero width with weight 1 makes the text take all the space the two buttons leave.
		addView(reload, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		ImageButton close = new ImageButton(context);
		close.setId(r.getRID("R.id.imageButton2"));
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setContentDescription("关闭");
		addView(close);
	}
}
