/*
 * Turns HERMES service messages into notification-bar text. Closest-point results show a formatted
 * distance, and a missing position shows a no-GPS notice. POWER_SAVE_MODE_ON stores a sleep length
 * and its start time, then starts nextUpdateRunnable, which shows the minutes left and posts
 * itself again every 30 seconds. POWER_SAVE_MODE_OFF and TURNED_OFF cancel that runnable, so the
 * countdown runs only between those messages.
 */
package com.ixvatro.cycleCommon.template;

import android.os.Handler;

import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.RoutePoint;

import java.text.DecimalFormat;

public class CycleCommonHermesService extends HERMESService {

	DecimalFormat df = new DecimalFormat("#.#");
	Handler nextUpdateHandler = new Handler();
	private long sleep;
	private long startSleep = 0;
	
	private Runnable nextUpdateRunnable = new Runnable() {
		public void run() {

			long remainingTime = sleep
					- (System.currentTimeMillis() - startSleep);
			// The cast applies to remainingTime before dividing, and the +1 rounds a partial
			// minute up. For example, sleep 300000 with 90000 elapsed leaves 210000, giving 3 + 1
			// = 4 minutes.
			int remaining = (int) remainingTime / (1000 * 60) + 1;
			// This only triggers once more than a minute has passed beyond sleep; 30 s over gives
			// -30000/60000 = 0, plus 1, which shows 1.
			if (remaining < 0)
				remaining = 0;
			String text = getString(R.string.hermes_hud_updateinmins);
			if (remaining == 1) {
				text = text.replace("$TIME$", String.valueOf(remaining) + " "
						+ I18n.get("Minute"));
			} else {
				text = text.replace("$TIME$", String.valueOf(remaining) + " "
						+ I18n.get("Minutes"));
			}

			updateNotficationbar(text);
			// The runnable reschedules itself until removeCallbacks cancels it on power-save off
			// or turn-off.
			nextUpdateHandler.postDelayed(this, 1000 * 30);
		}
	};


	protected String formatDistance(long distance) {
		String retVal;
		// Values above 1000 are shown in kilometres with at most one decimal, so 2340 becomes "2.3
		// km". Exactly 1000 stays "1000 m".
		if (distance > 1000) {
			float kilometer = 0.001f * (float) distance;
			retVal = df.format(kilometer) + " km";
		} else
			retVal = "" + distance + " m";
		return retVal;
	}

	@Override
	protected int getIconResId() {
		return R.drawable.statusbar_hermes;
	}

	@Override
	public void onSomethingHappened(HermesListener.MessageHeaders msg, Object... data) {

		if (msg.equals(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED)) {
			if (data != null && data.length > 0) {
				TwoReturnValues<RoutePoint, Double> result = (TwoReturnValues<RoutePoint, Double>) data[0];
				// The Double distance is truncated to whole metres before formatting.
				int distance = (int) ((double) result.secondValue);
				String distanceString = formatDistance(distance);
				if (distanceString == null || distanceString.equals(""))
					distanceString = I18n.get("Unknown");
				String text = getString(R.string.hermes_hud_closestpoint)
						.replace("$DISTANCE$", distanceString);
				updateNotficationbar(text);
			}
		} else if (msg.equals(HermesListener.MessageHeaders.POWER_SAVE_MODE_ON)) {
			// data[0] is treated as milliseconds, because the runnable subtracts elapsed
			// currentTimeMillis from it. post runs the first update immediately.
			sleep = (Long) data[0];
			startSleep = System.currentTimeMillis();
			nextUpdateHandler.post(nextUpdateRunnable);
		} else if (msg.equals(HermesListener.MessageHeaders.POWER_SAVE_MODE_OFF)) {
			nextUpdateHandler.removeCallbacks(nextUpdateRunnable);
			sleep = -1;
			startSleep = -1;
		} else if (msg.equals(HermesListener.MessageHeaders.NO_CURRENT_POSITION)) {
			String text = getString(R.string.hermes_hud_nogps);
			updateNotficationbar(text);
		} else if (msg.equals(HermesListener.MessageHeaders.TURNED_OFF)) {
			nextUpdateHandler.removeCallbacks(nextUpdateRunnable);
		}
	}

}
