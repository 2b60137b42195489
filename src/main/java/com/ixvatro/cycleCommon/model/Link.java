package com.ixvatro.cycleCommon.model;

/**
 * An internet link of a cycle path with an optional caption.
 */
public class Link {

	/**
	 * Both fields stay null until set; the caption may stay null.
	 */
	private String uri;
	private String caption;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
