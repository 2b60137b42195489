/*
 * Shows status lines about route tracking and power saving as the text of a view that listens for
 * navigation events. onSomethingHappened turns each event into a localized message; drawText
 * stores it and posts the actual setText to the view's thread. During power save a
 * self-rescheduling Runnable shows the remaining minutes every 30 seconds, using sleep and
 * startSleep, until power save ends, tracking is turned off or the view is detached. Reattaching
 * restarts that countdown if the recorded period has not yet run out.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.RoutePoint;

import java.text.DecimalFormat;

public class HermesHUD extends TextView implements HermesListener {

	private String text;
	DecimalFormat df = new DecimalFormat("#.#");

	Handler nextUpdateHandler = new Handler();
	Paint paint = new Paint();
	private long sleep; // setze diese in milliseconds
	private long startSleep = 0;
	Runnable nextUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			// Remaining milliseconds of the power save period. Example: sleep 300000, 45000 ms
			// elapsed, gives 255000, then 255000 / 60000 + 1 = 5 minutes.
			long wouldHaveSlept = sleep - (System.currentTimeMillis() - startSleep);
			int minutes = (int)wouldHaveSlept / (60 * 1000) + 1;
			// Once the period has passed by more than two minutes the result would go negative, so
			// it is held at 0.
			if(minutes < 0) {
				minutes = 0;
			}
			String msg = getContext().getResources().getString(R.string.hermes_hud_updateinmins);
			if(minutes == 1) {
				msg = msg.replace("$TIME$", String.valueOf(minutes) + " " + I18n.get("Minute"));
			} else {
				msg = msg.replace("$TIME$", String.valueOf(minutes) + " " + I18n.get("Minutes"));
			}
			drawText(msg);
			// Re-posts itself every 30 seconds; it only stops through removeCallbacks.
			nextUpdateHandler.postDelayed(nextUpdateRunnable, 30000);
		}
	};

	public HermesHUD(Context context) {
		super(context);
		init();
	}

	public HermesHUD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HermesHUD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		// Events arriving while the view is detached are dropped, including the power save start.
		if(!attachedToWindow) {
			return;
		}
		try {
			if (msg.equals(MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED)) {
				// TODO check if the radius was set and if the current location
				// is far off the route
				@SuppressWarnings("unchecked")
				TwoReturnValues<RoutePoint, Double> result = (TwoReturnValues<RoutePoint, Double>) data[0];
				// The distance in data[0] is cut to whole meters before formatting.
				int distance = (int) result.secondValue.doubleValue();
				String distanceText = formatDistance(distance);
				if (distanceText == null || distanceText.equals("")) {
					distanceText = I18n.get("Unknown");
				}
				String msgText = getContext().getResources().getString(R.string.hermes_hud_closestpoint).replace("$DISTANCE$", distanceText);
				drawText(msgText);
			} else if (msg.equals(MessageHeaders.POWER_SAVE_MODE_ON)) {
				// start timer which updates every 30 seconds the remaining time
				// from data[0]
				sleep = (Long) data[0];
				startSleep = System.currentTimeMillis();
				nextUpdateHandler.post(nextUpdateRunnable);
			} else if (msg.equals(MessageHeaders.POWER_SAVE_MODE_OFF)) {
				// stop timer which updates every 30 seconds the remaining time
				nextUpdateHandler.removeCallbacks(nextUpdateRunnable);
				// The -1 values make the check in onAttachedToWindow skip restarting the
				// countdown.
				sleep = -1;
				startSleep = -1;
			} else if (msg.equals(MessageHeaders.NO_CURRENT_POSITION)) {
				String msgText = getContext().getResources().getString(R.string.hermes_hud_nogps);
				drawText(msgText);
			} else if(msg.equals(MessageHeaders.TURNED_OFF)) {
				drawText("");
				startSleep = -1;
				// The removal is posted to the view's queue, so it runs after any update Runnable
				// posted earlier.
				post(new Runnable() {
					@Override
					public void run() {
						nextUpdateHandler.removeCallbacks(nextUpdateRunnable);
					}
				});
			} else if(msg.equals(MessageHeaders.TURNED_ON)) {
				drawText("");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void init() {
		paint.setTextSize(15f);
		paint.setAntiAlias(true);
		paint.setColor(Color.CYAN);
	}

	private void drawText(String txt) {
		// The Runnable reads the field when it runs, so if two texts arrive before it runs, both
		// posts show the later one.
		text = txt;
		post(new Runnable() {
			@Override
			public void run() {
				setText(text);
			}
		});
	}

	/**
	 * Format the distance for display
	 * 
	 * @param distance
	 *            The distance to format in meters
	 * @return A string describing the distance
	 */
	protected String formatDistance(long distance) {
		String retVal = null;
		// Example: 1500 becomes "1.5 km", while exactly 1000 stays "1000 m".
		if (distance > 1000) {
			float distanceInKm = 0.001f * distance;
			retVal = df.format(distanceInKm) + " km";
		} else {
			retVal = String.valueOf(distance) + " m";
		}
		return retVal;
	}

	private boolean attachedToWindow = false;
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attachedToWindow = false;
		nextUpdateHandler.removeCallbacks(nextUpdateRunnable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		// Restarts the countdown only when a start time was recorded and the period has not yet
		// run out.
		if(startSleep > 0 && System.currentTimeMillis() - startSleep < sleep) {
			nextUpdateHandler.removeCallbacks(nextUpdateRunnable);
			nextUpdateHandler.post(nextUpdateRunnable);
		}
	}
}
