package com.ixvatro.common.social;

/**
 * Checks the permits the mobile community server grants a user (a bit mask).
 */
public class SocialUtils {

	public enum Permit {
		FREETEXT(1);

		final int bit;

		Permit(int bit) {
			this.bit = bit;
		}
	}

	/** True if the permit's bit is set; unknown permits (negative) allow nothing. */
	public static boolean isAllowedTo(Permit permit, int permits) {
		return permits >= 0 && (permits & permit.bit) != 0;
	}
}
