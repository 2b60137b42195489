package com.ixvatro.common.hermes;

/**
 * Settings of one HERMES session, handed to the listeners with the TURNED_ON message.
 */
public class HermesSettings {

	public static final int SOUND_SETTINGS_SPEECH = 1;
	public static final int SOUND_SETTINGS_VIBRATE = 2;

	/** distance in metres beyond which the position counts as off the route */
	public long maxDeviationFromRoute = 100;
	public boolean speakWelcomeMessage = false;
	public int soundSettings = SOUND_SETTINGS_SPEECH;
}
