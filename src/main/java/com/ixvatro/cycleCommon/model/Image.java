package com.ixvatro.cycleCommon.model;

/**
 * An image of a cycle path: file name relative to the images base url, captions and type
 * ("img", "logo", ...), ordered by index.
 */
public class Image {

	/**
	 * The id stays -1 when the no-argument constructor is used.
	 */
	private long id = -1;
	private String file;
	private String captionDE;
	private String captionEN;
	private String type;
	private int index;

	/**
	 * The thumbnail of an official cycle path, relative to the thumbnails base url.
	 */
	public static String thumbnailPath(long officialID) {
		// Example: officialID 42 gives "thumbs/42.jpg".
		return "thumbs/" + officialID + ".jpg";
	}

	public Image() {
	}

	/**
	 * @param caption the caption in the current locale; it is kept as both captions
	 */
	public Image(long id, String file, String caption, String type, int index) {
		this.id = id;
		this.file = file;
		// Both captions get the same text, so either getter returns it.
		this.captionDE = caption;
		this.captionEN = caption;
		this.type = type;
		this.index = index;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getCaptionDE() {
		return captionDE;
	}

	public void setCaptionDE(String captionDE) {
		this.captionDE = captionDE;
	}

	public String getCaptionEN() {
		return captionEN;
	}

	public void setCaptionEN(String captionEN) {
		this.captionEN = captionEN;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
