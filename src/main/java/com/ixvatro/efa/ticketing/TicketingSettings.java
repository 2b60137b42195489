package com.ixvatro.efa.ticketing;

import android.content.SharedPreferences;

/**
 * Settings of a ticketing backend, kept in the given SharedPreferences.
 */
public abstract class TicketingSettings {

	protected SharedPreferences preferences;

	public TicketingSettings(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * Reads the values from preferences. save writes them back.
	 */
	public abstract void load();

	public abstract void save();
}
