/*
 * A date-and-time variant of DateSlider that inflates the datetimeslider layout, sets
 * minuteInterval to 5 after the super constructor, and titles itself with the chosen day, month,
 * two-digit year, hour and rounded minute.
 */
package com.ixvatro.cycleCommon.ui.dateslider;

import android.content.Context;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.dateslider.labeler.TimeLabeler;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider{

	public DateTimeSlider(Context context,	OnDateSetListener callBack,	Calendar initialDate) {
		this(context, callBack, initialDate, null, null);
	}

	public DateTimeSlider(Context context, OnDateSetListener callBack, Calendar initialDate, Calendar minDate, Calendar maxDate) {
		super(context, R.layout.datetimeslider, callBack, initialDate, minDate, maxDate);
		minuteInterval = 5;
	}
	
    @Override
    protected void setTitle(){

        if(mTitleText != null){
			Calendar c = getTime();
			// Integer division rounds the minute down to a multiple of TimeLabeler.MINUTEINTERVAL;
			// with an interval of 5, minute 43 gives 43/5=8, then 8*5=40.
			int minutes = c.get(Calendar.MINUTE) / TimeLabeler.MINUTEINTERVAL * TimeLabeler.MINUTEINTERVAL;
            mTitleText.setText(getContext().getString(R.string.dateSliderTitle)+ String.format(" %te/%tm/%ty %tH:%02d", c, c, c, c, minutes));
		}    	
    }

}
