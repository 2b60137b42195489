package com.ixvatro.offline.calculation;

import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Stop;

/**
 * One leg of an offline journey: from a stop to a stop, with a line or (without one) on foot.
 */
public class KernelPartialRoute {
	public Stop origin = null;
	public Stop destination = null;
	/**
	 * null marks a leg on foot.
	 */
	public Line line = null;
}
