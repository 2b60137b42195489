package com.ixvatro.common.util;

/**
 * Average over the last n values added.
 */
public class RunningAverage {

	private final double[] values;
	private int count = 0;
	private int next = 0;
	private double sum = 0;

	public RunningAverage(int size) {
		values = new double[Math.max(1, size)];
	}

	public void addValue(double value) {
		if (count == values.length)
			sum -= values[next];
		else
			count++;
		values[next] = value;
		sum += value;
		next = (next + 1) % values.length;
	}

	/** The average of the stored values, 0 when none has been added. */
	public double get() {
		return count == 0 ? 0 : sum / count;
	}

	public void reset() {
		count = 0;
		next = 0;
		sum = 0;
	}
}
