package com.ixvatro.offline;

/**
 * Failure of the offline journey planner, e.g. data that can't be read.
 */
public class MobileOfflineJPException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int ERROR_DATA_FORMAT_INVALID = 1;

	private final int errorCode;

	public MobileOfflineJPException(int errorCode) {
		// The code goes into the message as well, e.g. "offline journey planner error 1".
		super("offline journey planner error " + errorCode);
		this.errorCode = errorCode;
	}

	public MobileOfflineJPException(String message) {
		super(message);
		// Errors given by message have code 0, which no ERROR_ constant uses.
		this.errorCode = 0;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
