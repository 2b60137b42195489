package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A transport provider (operator) that disruption notes are grouped by.
 */
public class Provider implements Serializable {

	/**
	 * Kept exactly as passed in; nothing checks it for null or empty.
	 */
	private final String name;

	public Provider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
