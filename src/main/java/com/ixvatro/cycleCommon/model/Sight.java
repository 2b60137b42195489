/*
 * Holds one localized sight along a cycle path as a name and a text; the id stays -1 with the
 * no-argument constructor, and neither constructor sets the locale, which is set only through
 * setLocale.
 */
package com.ixvatro.cycleCommon.model;

/**
 * A localized sight along a cycle path: a name and a text.
 */
public class Sight {

	private long id = -1;
	private String name;
	private String text;
	private String locale;

	public Sight() {
	}

	public Sight(long id, String name, String text) {
		this.id = id;
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
