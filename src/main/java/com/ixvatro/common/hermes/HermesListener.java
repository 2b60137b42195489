package com.ixvatro.common.hermes;

/**
 * Receives the messages of a running {@link HermesControl}.
 */
public interface HermesListener {

	/**
	 * The kinds of messages; the data passed along with each is noted at the value.
	 */
	enum MessageHeaders {
		/** data[0]: the {@link HermesSettings} of the session */
		TURNED_ON,
		/** no data */
		TURNED_OFF,
		/** data[0]: TwoReturnValues of the closest RoutePoint and its distance in metres (Double) */
		CLOSEST_POINT_ON_ROUTE_CALCULATED,
		/** data[0]: the distance to the route in metres (Double) */
		STATUS_OFF_TRACK,
		/** no data */
		DESTINATION_REACHED,
		/** data[0]: the sleep time in ms (Long) */
		POWER_SAVE_MODE_ON,
		/** no data */
		POWER_SAVE_MODE_OFF,
		/** no data */
		NO_CURRENT_POSITION
	}

	void onSomethingHappened(MessageHeaders msg, Object... data);
}
