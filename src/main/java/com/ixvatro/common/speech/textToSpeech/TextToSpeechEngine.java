package com.ixvatro.common.speech.textToSpeech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks texts with the system's text to speech in the given language, or in the fallback
 * language when the first is not available.
 */
public class TextToSpeechEngine implements TextToSpeech.OnInitListener {

	private final TextToSpeech tts;
	private final String language;
	private final String fallbackLanguage;
	private boolean ready = false;
	private int utteranceId = 0;

	public TextToSpeechEngine(Context context, String language, String fallbackLanguage) {
		this.language = language;
		this.fallbackLanguage = fallbackLanguage;
		this.tts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			return;
		}
		int result = tts.setLanguage(new Locale(language));
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			result = tts.setLanguage(new Locale(fallbackLanguage));
		}
		ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	/**
	 * Queues the text behind the texts still being spoken.
	 * 
	 * @return false if the engine is not ready
	 */
	public boolean speak(String text) {
		if (!ready) {
			return false;
		}
		return tts.speak(text, TextToSpeech.QUEUE_ADD, null, "hermes" + (utteranceId++)) == TextToSpeech.SUCCESS;
	}

	public void shutdown() {
		ready = false;
		tts.shutdown();
	}
}
