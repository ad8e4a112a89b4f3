/*
 * A date picker dialog that adds nothing of its own: both constructors, with and without a theme,
 * pass their arguments straight to DatePickerDialog.
 */
package com.dorvotra.powerapp.utils;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日期选择框
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
		super(context, listener, year, month, day);
	}

	public MyDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
		super(context, theme, listener, year, month, day);
	}
}
