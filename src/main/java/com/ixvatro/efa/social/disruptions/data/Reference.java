package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/**
 * What a community report refers to: a type ("Stop", "Line", "Note") and its data, a JSON object
 * written as string with escaped quotes.
 */
public class Reference implements Serializable {

	/**
	 * Report compares this exactly to "Line" or "Note". It and data may be null.
	 */
	private final String type;
	private final String data;

	public Reference(String type, String data) {
		this.type = type;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
