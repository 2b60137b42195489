package com.ixvatro.cycleCommon.model;

/**
 * A localized description text of a cycle path.
 */
public class Description {

	/**
	 * Plain holder; text and locale stay null until their setters run.
	 */
	private String text;
	private String locale;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
