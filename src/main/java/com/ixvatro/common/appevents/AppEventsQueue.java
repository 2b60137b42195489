package com.ixvatro.common.appevents;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide event bus. Events may be posted from any thread; subscribers that touch views
 * move to the UI thread themselves.
 */
public class AppEventsQueue extends Bus {

	private static AppEventsQueue instance;

	private AppEventsQueue() {
		// ANY turns off Otto's thread check, so posting and registering work from any thread.
		super(ThreadEnforcer.ANY);
	}

	public static synchronized AppEventsQueue getInstance() {
		if (instance == null)
			instance = new AppEventsQueue();
		return instance;
	}
}
