/*
 * Inflates a row layout and fills whichever of its views exist from a Departure, checking each
 * view found by id for null so a layout may omit some. Every setter stores its value and calls
 * refreshView, which recomputes the whole row. The display style is read from AppConfig on each
 * refresh. Rows of a trip course (departures with a parent) show the stop name and times of their
 * departure point instead of line data, and drive the vertical progress indicator with first, last
 * and progress values.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

/**
 * One row of a departure list: time (and delay, as Departures_DisplayType asks), line, direction
 * and platform, with a progress line on the left for rows of a shown trip course.
 */
public class DepartureView extends LinearLayout {

	/**
	 * Chosen from the Departures_DisplayType setting by getDisplayType.
	 */
	public enum DepartureDisplayType {
		STANDARD, DELAY_ONLY, DELAY_ONLY_COLORED, PLANNED_AND_REALTIME
	}

	private Departure departure;
	private boolean childEventsShown = false;
	private boolean firstTripEvent = false;
	private boolean lastTripEvent = false;
	private boolean showSeparator = true;
	/**
	 * Progress passed to the indicator; -1 means none is known.
	 */
	private int progress = -1;

	private TextView time, delay, line, towards, platform;
	private ImageView lineIcon;
	private View separator;
	private ProgressIndicatorVertical progressIndicator;

	public DepartureView(Context context) {
		this(context, R.layout.departure_view);
	}

	public DepartureView(Context context, int layoutID) {
		super(context);
		LayoutInflater.from(context).inflate(layoutID, this);
		time = (TextView) findViewById(R.id.departure_time);
		delay = (TextView) findViewById(R.id.departure_delay);
		line = (TextView) findViewById(R.id.departure_line);
		lineIcon = (ImageView) findViewById(R.id.departure_line_icon);
		towards = (TextView) findViewById(R.id.departure_towards);
		platform = (TextView) findViewById(R.id.departure_platform);
		separator = findViewById(R.id.separator);
		progressIndicator = (ProgressIndicatorVertical) findViewById(R.id.progress_indicator);
	}

	protected DepartureDisplayType getDisplayType() {
		String setting = AppConfig.getInstance().Departures_DisplayType;
		if ("DelayOnly".equals(setting))
			return DepartureDisplayType.DELAY_ONLY;
		if ("DelayOnlyWithColor".equals(setting))
			return DepartureDisplayType.DELAY_ONLY_COLORED;
		if ("PlannedAndRealtime".equals(setting))
			return DepartureDisplayType.PLANNED_AND_REALTIME;
		// A missing or unknown setting falls back to the standard display.
		return DepartureDisplayType.STANDARD;
	}

	protected void refreshView() {
		if (departure == null) {
			// Without a departure the views keep whatever they showed before.
			return;
		}
		String format = getContext().getString(R.string.timeformat);
		long planned = departure.getPlannedDepartureTime();
		// Departures that are not monitored use the planned time, so their delay is 0.
		long real = departure.isRealtimeMonitored() ? departure.getRealtimeDepartureTime() : planned;
		// Child rows (stops of a shown course) carry their times on the departure point.
		if (departure.getParentDeparture() != null) {
			planned = departure.getDeparturePoint().getPlannedTime();
			real = departure.getDeparturePoint().getRealTime();
		}
		// Whole minutes, truncated toward zero. Example: 150000 ms late gives 2, and 30000 ms
		// early gives 0, shown as "+0".
		int delayMinutes = (int) ((real - planned) / 60000);
		DepartureDisplayType type = getDisplayType();

		if (time != null) {
			// Standard shows only the real time. The other types show the planned time here and
			// put the real time or the delay beside it.
			time.setText(DateTimeHelper.getTimeString(type == DepartureDisplayType.STANDARD ? real : planned, format));
		}
		if (delay != null) {
			delay.setVisibility(View.GONE);
			if (departure.isRealtimeMonitored() && type != DepartureDisplayType.STANDARD) {
				delay.setVisibility(View.VISIBLE);
				if (type == DepartureDisplayType.PLANNED_AND_REALTIME) {
					delay.setText(DateTimeHelper.getTimeString(real, format));
				} else {
					delay.setText((delayMinutes >= 0 ? "+" : "") + delayMinutes);
				}
				// Late shows red, and on time or early shows green. DELAY_ONLY keeps the layout's
				// text colour.
				if (type != DepartureDisplayType.DELAY_ONLY) {
					delay.setTextColor(delayMinutes > 0 ? 0xffff0000 : 0xff00aa00);
				}
			}
		}
		boolean isChild = departure.getParentDeparture() != null;
		if (line != null) {
			// Child rows show the stop name here and clear the direction, the platform and the
			// line icon.
			line.setText(isChild ? departure.getDeparturePoint().getName() : departure.getLineName());
		}
		if (lineIcon != null) {
			Bitmap icon = isChild ? null : ImageHelper.getLineIcon(getContext(), departure.getLineName(),
					departure.getLine() != null ? departure.getLine().getNet() : null, departure.getMot());
			lineIcon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
			lineIcon.setImageBitmap(icon);
		}
		if (towards != null) {
			towards.setText(isChild ? null : departure.getTowardsText());
		}
		if (platform != null) {
			platform.setText(isChild ? null : departure.getPlatform());
		}
		if (separator != null) {
			separator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
		}
		if (progressIndicator != null) {
			// The indicator shows only while child events are shown for this row. The first and
			// last events omit the line above or below the dot.
			progressIndicator.setVisibility(childEventsShown ? View.VISIBLE : View.GONE);
			progressIndicator.setDrawLeadIn(!firstTripEvent);
			progressIndicator.setDrawLeadOut(!lastTripEvent);
			progressIndicator.setPercentageFilled(progress);
		}
	}

	public boolean areChildEventsShown() {
		return childEventsShown;
	}

	public void setChildEventsShown(boolean childEventsShown) {
		this.childEventsShown = childEventsShown;
		refreshView();
	}

	public Departure getDeparture() {
		return departure;
	}

	public void setDeparture(Departure departure) {
		this.departure = departure;
		refreshView();
	}

	public void setFirstTripEvent(boolean firstTripEvent) {
		this.firstTripEvent = firstTripEvent;
		refreshView();
	}

	public void setLastTripEvent(boolean lastTripEvent) {
		this.lastTripEvent = lastTripEvent;
		refreshView();
	}

	public void setProgressOfTripEvent(int progress) {
		this.progress = progress;
		refreshView();
	}

	public void setShowSeparator(boolean showSeparator) {
		this.showSeparator = showSeparator;
		refreshView();
	}
}
