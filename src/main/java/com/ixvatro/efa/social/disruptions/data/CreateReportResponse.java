package com.ixvatro.efa.social.disruptions.data;

/**
 * Reply of the community server; error code 0 means success.
 */
public class CreateReportResponse {

	/**
	 * Starts at 0, so a reply without a code reads as success.
	 */
	private int errorCode = 0;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
