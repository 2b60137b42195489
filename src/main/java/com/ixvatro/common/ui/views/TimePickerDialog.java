/*
 * Lets the user pick a date and a time in the date_time_dialog layout and reports the choice
 * through TimePickerDialogListener. Every constructor calls one of the two init methods, which set
 * the content view before looking up checkboxes, pickers and buttons by id. The pickers start at
 * the passed time, or at DateTimeHelper.now() when it is null. Set merges the picker fields into
 * that starting time and passes the result with the arrival box state; Now only signals the
 * listener. The listener is read at click time, so setListener may follow construction.
 */
package com.ixvatro.common.ui.views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;

import java.util.Calendar;

public class TimePickerDialog extends Dialog {
	
	/**
	 * Cancel calls neither method; Set calls the first with the merged time, Now calls the second
	 * with no value.
	 */
	public interface TimePickerDialogListener {
		void onTimePickerDialogTimeSelected(Long timeInMilliseconds, boolean isArrivalTime);
		void onTimePickerDialogNowSelected();
	}
	
	/**
	 * While null, every button only dismisses the dialog.
	 */
	TimePickerDialogListener listener;
	
	public TimePickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, Long timeInMilliSeconds) {
		super(context, cancelable, cancelListener);
		init(timeInMilliSeconds);
	}
	
	public TimePickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, Long timeInMilliSeconds, boolean isArrivalTime) {
		super(context, cancelable, cancelListener);
		init(timeInMilliSeconds, isArrivalTime);
	}
	
	public TimePickerDialog(Context context, Long timeInMilliSeconds) {
		super(context);
		init(timeInMilliSeconds);
	}
	
	public TimePickerDialog(Context context, Long timeInMilliSeconds, boolean isArrivalTime) {
		super(context);
		init(timeInMilliSeconds, isArrivalTime);
	}

	public TimePickerDialog(Context context, Long timeInMilliSeconds, boolean isArrivalTime, int theme) {
		super(context, theme);
		init(timeInMilliSeconds, isArrivalTime);
	}

	public TimePickerDialog(Context context, Long timeInMilliSeconds, int theme) {
		super(context, theme);
		init(timeInMilliSeconds);
	}
	
	/**
	 * Subclasses may return another layout, but it must hold every id looked up by the init
	 * methods.
	 */
	protected int getContentViewResId() {
		return R.layout.date_time_dialog;
	}
	
	public TimePickerDialogListener getListener() {
		return listener;
	}

	protected View.OnClickListener getOkButtonClickListener(final Long timeInMilliSeconds) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TimePicker tp = (TimePicker) findViewById(R.id.time_picker);
				DatePicker dp = (DatePicker) findViewById(R.id.date_picker);
				CheckBox arrCheckbox = (CheckBox) findViewById(R.id.arrival_checkbox);

				tp.requestFocus(View.FOCUS_DOWN);
				dp.requestFocus(View.FOCUS_DOWN);
				
				int hour = tp.getCurrentHour();
				int minute = tp.getCurrentMinute();
				int year = dp.getYear();
				int month = dp.getMonth();
				int day = dp.getDayOfMonth();
				
				// Starting from the given time keeps its seconds and milliseconds, which the
				// pickers do not set: 10:15:42 with 11:30 picked gives 11:30:42. With null, the
				// current seconds are kept instead.
				final Calendar cal = Calendar.getInstance();
				if(null != timeInMilliSeconds) {
					cal.setTimeInMillis(timeInMilliSeconds);
				}
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.YEAR, year);
				// Calendar and DatePicker both count months from zero, so the value needs no
				// shift.
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, day);
				if(listener != null) { 
					listener.onTimePickerDialogTimeSelected(cal.getTimeInMillis(), arrCheckbox.isChecked());
				}
				
				try {
					dismiss();
				} catch(Exception e) {
					// failures while dismissing are ignored
				}
			}
		};
	}

	public void init(Long timeInMilliSeconds) {

		setTitle(I18n.get("PleaseChooseTime"));
		
		setContentView(getContentViewResId());

		// Without the choice the departure box is checked and both boxes hidden, so the user
		// cannot switch to arrival.
		initCheckBoxes(false);
		setDepArrVisible(false);
		initDatePickerViews(timeInMilliSeconds);
		
		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setText(I18n.get("Set"));
		okButton.setOnClickListener(getOkButtonClickListener(timeInMilliSeconds));
        
        initCancelButton();
        
        initNowButton();
	}
	
	public void init(Long timeInMilliSeconds, boolean isArrivalTime) {

		setTitle(I18n.get("PleaseChooseTime"));
		
		setContentView(getContentViewResId());

		initCheckBoxes(isArrivalTime);
		setDepArrVisible(true);
		initDatePickerViews(timeInMilliSeconds);
		
		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setText(I18n.get("Set"));
		okButton.setOnClickListener(getOkButtonClickListener(timeInMilliSeconds));
        
        initCancelButton();
        
        initNowButton();
	}
	
	private void initCancelButton() {
		Button cancel = (Button) findViewById(R.id.cancel_button);
        cancel.setText(I18n.get("Cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					dismiss();
				} catch(Exception e) {
					// failures while dismissing are ignored
				}			}
		});
	}

	protected void initCheckBoxes(boolean isArrivalSelected) {
        final CheckBox departureCheckbox = (CheckBox) findViewById(R.id.departure_checkbox);
        departureCheckbox.setText(I18n.get("Departure"));
        final CheckBox arrivalCheckbox = (CheckBox) findViewById(R.id.arrival_checkbox);
        arrivalCheckbox.setText(I18n.get("Arrival"));
        
        // The boxes exclude each other only one way: checking one clears the other, but clearing
        // one checks nothing, so both can end unchecked and Set then reports false.
        departureCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					arrivalCheckbox.setChecked(false);
				}
			}
		});
        
        arrivalCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					departureCheckbox.setChecked(false);
				}
			}
		});
        
        // Runs after both listeners are attached, so the initial check also clears the other box.
        if(isArrivalSelected) {
        	arrivalCheckbox.setChecked(true);
        } else {
        	departureCheckbox.setChecked(true);
        }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initDatePickerViews(Long currentTimeInMilliSeconds) {
		TimePicker tp = (TimePicker) findViewById(R.id.time_picker);
		
		String timeformat = getContext().getResources().getString(R.string.timeformat);
		// 'a' is the AM/PM letter of date format patterns: "HH:mm" gives a 24-hour picker, "h:mm
		// a" keeps the picker's default; only a null resource falls back to the system setting.
		if((null == timeformat && DateFormat.is24HourFormat(getContext())) 
				||
				(null != timeformat && !timeformat.contains("a"))) {
			tp.setIs24HourView(true);
		} 
		
		DatePicker dp = (DatePicker) findViewById(R.id.date_picker);
		// setCalendarViewShown exists from Honeycomb on; the check keeps older releases from
		// calling it, while @TargetApi only silences lint.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			dp.setCalendarViewShown(false);
		}
		
		Calendar cal = Calendar.getInstance();
		if(null != currentTimeInMilliSeconds) {
			cal.setTimeInMillis(currentTimeInMilliSeconds);
		} else {
			cal.setTimeInMillis(DateTimeHelper.now()); // now!
		}
		dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		// setCurrentHour takes 0 to 23 whether or not the 24-hour view is on.
		tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(cal.get(Calendar.MINUTE));
		
	}
	
	private void initNowButton() {
        final Button now = (Button) findViewById(R.id.now_button); 
        now.setText(I18n.get("Now"));
        
        try {

            now.setOnClickListener(new View.OnClickListener() {
            	
    			@Override
    			public void onClick(View view) {
    				
    				// The dialog is dismissed before the listener hears of it, and the callback
    				// carries no time value.
    				try {
    					dismiss();
    				} catch(Exception e) {
    					// failures while dismissing are ignored
    				}
    				
    				if(listener != null) {
    					listener.onTimePickerDialogNowSelected();
    				}
    			}
    		});
        } catch(Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * GONE removes the boxes from the layout instead of leaving blank space; their checked state
	 * is untouched, so Set still reports it.
	 */
	public void setDepArrVisible(boolean isVisible) {
        CheckBox dep = (CheckBox) findViewById(R.id.departure_checkbox);
        CheckBox arr = (CheckBox) findViewById(R.id.arrival_checkbox);
        if(isVisible) {
        	dep.setVisibility(View.VISIBLE);
        	arr.setVisibility(View.VISIBLE);
        } else {
        	dep.setVisibility(View.GONE);
        	arr.setVisibility(View.GONE);
        }
	}
	
	public void setListener(TimePickerDialogListener listener) {
		this.listener = listener;
	}
}
