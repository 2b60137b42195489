package com.ixvatro.common.gpx.exception;

/**
 * Failure of a GPX import; the error code tells why.
 */
public class GPXException extends Exception {

	private static final long serialVersionUID = 1L;

	/** a track point lies outside the allowed bounding box */
	public static final int ERROR_OUT_OF_BOUNDS = 1;
	/** the file is no readable GPX or holds no track */
	public static final int ERROR_PARSING = 2;
	/** more track points than GPXFileParser.MAX_NUMBEROF_TRACKPOINTS */
	public static final int ERROR_TOO_MANY_TRACKPOINTS = 3;

	/**
	 * Set once; the shown code always passes one of the ERROR_ constants above.
	 */
	private final int errorCode;

	public GPXException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * The cause keeps the parser or number exception behind the failure.
	 */
	public GPXException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
