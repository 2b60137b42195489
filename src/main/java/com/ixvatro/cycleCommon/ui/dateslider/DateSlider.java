/*
 * Picks a date and time from three NumberPicker wheels. The constructor copies the initial time
 * and fixes firstDay, the local midnight that is index 0 of a 60-day wheel; onCreate fills the
 * wheels and calls showTime to set them from the held time. Each wheel change goes through
 * readTime, which rebuilds the time from firstDay plus the wheel values and calls showTime again,
 * so choices outside the bounds snap back and the title follows. The set button gives the listener
 * a copy of the time, so the dialog's own calendar is not shared.
 */
package com.ixvatro.cycleCommon.ui.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.dateslider.labeler.TimeLabeler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog with three wheels (day, hour, minute in steps of minuteInterval) for picking a date and
 * time between an optional minimum and maximum; the title shows the chosen time and "set" reports
 * it to the listener. The layout must hold the title text, the three number pickers and the buttons.
 */
public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private static final int DAYS_SHOWN = 60;

	/**
	 * Read in onCreate, showTime and readTime, so a subclass must set it before the dialog is
	 * created; it divides the minute, so it must be above zero.
	 */
	protected int minuteInterval = 1;
	protected TextView mTitleText;

	private final int layoutID;
	private final OnDateSetListener onDateSetListener;
	private final Calendar time;
	private final Calendar minDate;
	private final Calendar maxDate;
	private final Calendar firstDay;
	private NumberPicker dayPicker, hourPicker, minutePicker;

	public DateSlider(Context context, int layoutID, OnDateSetListener listener, Calendar initialDate, Calendar minDate,
			Calendar maxDate) {
		super(context);
		this.layoutID = layoutID;
		this.onDateSetListener = listener;
		this.time = Calendar.getInstance();
		// The value is copied, so later changes to the caller's calendar do not move the dialog's
		// time.
		this.time.setTimeInMillis(initialDate.getTimeInMillis());
		this.minDate = minDate;
		this.maxDate = maxDate;
		// The day wheel starts at the minimum date, else a week before the initial date.
		firstDay = Calendar.getInstance();
		firstDay.setTimeInMillis(minDate != null ? minDate.getTimeInMillis() : initialDate.getTimeInMillis());
		if (minDate == null)
			firstDay.add(Calendar.DAY_OF_MONTH, -7);
		// Cut to local midnight so wheel index i is exactly the start of day i after firstDay.
		firstDay.set(Calendar.HOUR_OF_DAY, 0);
		firstDay.set(Calendar.MINUTE, 0);
		firstDay.set(Calendar.SECOND, 0);
		firstDay.set(Calendar.MILLISECOND, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutID);
		mTitleText = (TextView) findViewById(R.id.dateSliderTitleText);
		dayPicker = (NumberPicker) findViewById(R.id.dateSliderDayPicker);
		hourPicker = (NumberPicker) findViewById(R.id.dateSliderHourPicker);
		minutePicker = (NumberPicker) findViewById(R.id.dateSliderMinutePicker);

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd.MM.", Locale.getDefault());
		String[] days = new String[DAYS_SHOWN];
		Calendar c = (Calendar) firstDay.clone();
		for (int i = 0; i < DAYS_SHOWN; i++) {
			days[i] = dayFormat.format(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		dayPicker.setMinValue(0);
		dayPicker.setMaxValue(DAYS_SHOWN - 1);
		dayPicker.setDisplayedValues(days);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		String[] minutes = TimeLabeler.getMinuteLabels(minuteInterval);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(minutes.length - 1);
		minutePicker.setDisplayedValues(minutes);

		showTime();
		NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				readTime();
			}
		};
		dayPicker.setOnValueChangedListener(changeListener);
		hourPicker.setOnValueChangedListener(changeListener);
		minutePicker.setOnValueChangedListener(changeListener);

		Button set = (Button) findViewById(R.id.dateSliderOkButton);
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onDateSetListener != null)
					onDateSetListener.onDateSet(DateSlider.this, getTime());
				dismiss();
			}
		});
		Button cancel = (Button) findViewById(R.id.dateSliderCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Sets the wheels from the held time, clamped to the bounds and the range of the day wheel.
	 */
	private void showTime() {
		if (minDate != null && time.before(minDate))
			time.setTimeInMillis(minDate.getTimeInMillis());
		if (maxDate != null && time.after(maxDate))
			time.setTimeInMillis(maxDate.getTimeInMillis());
		// Whole days between firstDay and the time, counted in local wall-clock time: adding each
		// calendar's zone and DST offsets keeps a DST change in between from making a day short by
		// an hour and rounding down. Example: firstDay at midnight and the time two days later at
		// 00:30 give two days and 30 minutes, divided by one day's milliseconds this is 2.
		int day = (int) ((time.getTimeInMillis() + time.get(Calendar.ZONE_OFFSET) + time.get(Calendar.DST_OFFSET)
				- firstDay.getTimeInMillis() - firstDay.get(Calendar.ZONE_OFFSET) - firstDay.get(Calendar.DST_OFFSET))
				/ (24L * 3600 * 1000));
		// A time outside the 60 days of the wheel puts the wheel on its first or last entry.
		dayPicker.setValue(Math.max(0, Math.min(DAYS_SHOWN - 1, day)));
		hourPicker.setValue(time.get(Calendar.HOUR_OF_DAY));
		// The minute is rounded down to the wheel step: with interval 5, minute 37 gives index 7,
		// labelled "35".
		minutePicker.setValue(Math.min(minutePicker.getMaxValue(), time.get(Calendar.MINUTE) / minuteInterval));
		setTitle();
	}

	private void readTime() {
		Calendar c = (Calendar) firstDay.clone();
		// Adding days keeps local midnight across DST changes, and seconds and milliseconds stay
		// zero from firstDay.
		c.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
		c.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		c.set(Calendar.MINUTE, minutePicker.getValue() * minuteInterval);
		time.setTimeInMillis(c.getTimeInMillis());
		// showTime re-applies the bounds, so a choice before minDate sets the time to minDate and
		// moves the wheels there; setValue does not fire the change listener, so this does not
		// loop.
		showTime();
	}

	public Calendar getTime() {
		// A copy is returned, so callers cannot change the dialog's held time through it.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time.getTimeInMillis());
		return c;
	}

	protected void setTitle() {
		if (mTitleText != null) {
			// %tc gives the full date and time with time zone in the default locale's form.
			mTitleText.setText(String.format("%tc", time));
		}
	}
}
