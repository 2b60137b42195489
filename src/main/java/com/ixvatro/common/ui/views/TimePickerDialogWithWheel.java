package com.ixvatro.common.ui.views;

import android.content.Context;

import com.ixvatro.common.R;

/**
 * The date and time picker dialog with turning wheels (spinner mode) instead of calendar and clock.
 */
public class TimePickerDialogWithWheel extends TimePickerDialog {

	public TimePickerDialogWithWheel(Context context, Long timeInMilliSeconds, boolean isArrivalTime) {
		super(context, timeInMilliSeconds, isArrivalTime);
	}

	@Override
	protected int getContentViewResId() {
		return R.layout.date_time_dialog_wheel;
	}
}
