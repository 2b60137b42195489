/*
 * Shows a date line and a departure or arrival time line from the date_time_action layout, both
 * filled by setDateTime from a millisecond timestamp. Date and time each switch to the localized
 * Today or Now when the timestamp formats to the same text as the current clock under the app's
 * format resources.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;

public class DateTimeActionBarView extends LinearLayout {

	private final TextView date;
	private final TextView time;
	
	public DateTimeActionBarView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent and then added as the only child, so both TextViews are found
		// inside root.
		LinearLayout root = (LinearLayout)inflater.inflate(R.layout.date_time_action, null);
				
		addView(root);
		
		date = (TextView) root.findViewById(R.id.date_time_action_date);
		time = (TextView) root.findViewById(R.id.date_time_action_time);

		postInvalidate();
	}
	
	public void setDateTime(long timestamp, boolean isArrivalTime) {
		String whenDate = DateTimeHelper.getDateString(timestamp, getContext().getString(R.string.dateformat), false);
		String now = DateTimeHelper.getDateString(System.currentTimeMillis(), getContext().getString(R.string.dateformat), false);
		// The check compares formatted text, so Today appears exactly when the timestamp and the
		// current clock give the same dateformat string.
		if(now.equals(whenDate)) {
			date.setText(I18n.get("Today"));
		} else {
			date.setText(whenDate);
		}

		String depArrTag;
		if(isArrivalTime) {
			depArrTag = I18n.get("Arrival") + ": ";
		} else {
			depArrTag = I18n.get("Departure") + ": ";
		}
		String whenTime = DateTimeHelper.getTimeString(timestamp, getContext().getString(R.string.timeformat));
		now = DateTimeHelper.getTimeString(System.currentTimeMillis(), getContext().getString(R.string.timeformat));
		// Now is shown only when the timestamp matches the current clock at the resolution the
		// timeformat string shows.
		if(now.equals(whenTime)) {
			time.setText(depArrTag + I18n.get("Now"));
		} else {
			// In right-to-left layout the tag, with its colon and space, follows the time; the Now
			// case above keeps the tag first either way.
			if (AppConfig.getInstance().Layout_RTL) {
				time.setText(whenTime + depArrTag);
			} else {
				time.setText(depArrTag + whenTime);
			}
		}
		
		postInvalidate();
	}		
}
