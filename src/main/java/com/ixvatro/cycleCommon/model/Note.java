/*
 * Holds one localized note of a cycle path; the id stays -1 unless the two-argument constructor
 * sets it, and the locale is set only through setLocale.
 */
package com.ixvatro.cycleCommon.model;

/**
 * A localized note of a cycle path.
 */
public class Note {

	private long id = -1;
	private String text;
	private String locale;

	public Note() {
	}

	public Note(long id, String text) {
		this.id = id;
		this.text = text;
	}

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
