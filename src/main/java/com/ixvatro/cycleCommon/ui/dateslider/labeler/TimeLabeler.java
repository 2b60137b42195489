package com.ixvatro.cycleCommon.ui.dateslider.labeler;

/**
 * Labels of the time wheel of the date slider: hours and minutes in steps of MINUTEINTERVAL.
 */
public class TimeLabeler {

	public static final int MINUTEINTERVAL = 5;

	/**
	 * Two-digit labels for the minutes 0, interval, 2*interval, ... below 60.
	 */
	public static String[] getMinuteLabels(int interval) {
		// Example: interval 5 gives 59 / 5 + 1 = 12 labels, "00" to "55". An interval of 0 throws
		// ArithmeticException.
		String[] labels = new String[(59 / interval) + 1];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = String.format("%02d", i * interval);
		}
		return labels;
	}
}
