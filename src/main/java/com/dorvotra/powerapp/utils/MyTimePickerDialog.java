/*
 * A time picker dialog that adds nothing of its own: both constructors, with and without a theme,
 * pass the hour, the minute and the 24-hour flag straight to TimePickerDialog.
 */
package com.dorvotra.powerapp.utils;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * 时间选择框
 */
public class MyTimePickerDialog extends TimePickerDialog {

	public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
	}

	public MyTimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, theme, listener, hourOfDay, minute, is24HourView);
	}
}
