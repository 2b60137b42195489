package com.ixvatro.common.hermes;

import android.content.Context;
import android.os.Vibrator;

import com.ixvatro.common.R;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;

/**
 * Makes the HERMES messages heard: speaks them through the text to speech engine, or vibrates
 * when the session asks for vibration only (or no engine is there).
 */
public class NoiseMaker implements HermesListener {

	private static final long[] PATTERN_WARN = { 0, 200 };
	private static final long[] PATTERN_OFF_TRACK = { 0, 400, 200, 400 };
	private static final long[] PATTERN_DESTINATION = { 0, 800 };

	private final Context context;
	private final TextToSpeechEngine ttsEngine;
	private boolean speakWelcomeMessage = false;
	private int soundSettings = HermesSettings.SOUND_SETTINGS_SPEECH;

	public NoiseMaker(Context context, TextToSpeechEngine ttsEngine) {
		this.context = context;
		this.ttsEngine = ttsEngine;
	}

	public void setSpeakWelcomeMessage(boolean speakWelcomeMessage) {
		this.speakWelcomeMessage = speakWelcomeMessage;
	}

	/**
	 * A short vibration as a warning.
	 */
	public static void warnVibrate(Context context) {
		vibrate(context, PATTERN_WARN);
	}

	private static void vibrate(Context context, long[] pattern) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(pattern, -1);
		}
	}

	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		if (msg == MessageHeaders.TURNED_ON) {
			HermesSettings settings = (data != null && data.length > 0) ? (HermesSettings) data[0] : null;
			if (settings != null) {
				soundSettings = settings.soundSettings;
			}
			if (speakWelcomeMessage && (settings == null || settings.speakWelcomeMessage)) {
				say(R.string.hermes_speech_welcome, PATTERN_WARN);
			}
		} else if (msg == MessageHeaders.STATUS_OFF_TRACK) {
			say(R.string.hermes_speech_off_track, PATTERN_OFF_TRACK);
		} else if (msg == MessageHeaders.DESTINATION_REACHED) {
			say(R.string.hermes_speech_destination_reached, PATTERN_DESTINATION);
		} else if (msg == MessageHeaders.NO_CURRENT_POSITION) {
			say(R.string.hermes_speech_no_position, PATTERN_WARN);
		}
	}

	private void say(int textResId, long[] pattern) {
		boolean spoken = false;
		if (soundSettings == HermesSettings.SOUND_SETTINGS_SPEECH && ttsEngine != null) {
			spoken = ttsEngine.speak(context.getString(textResId));
		}
		if (!spoken) {
			vibrate(context, pattern);
		}
	}
}
