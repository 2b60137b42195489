package com.ixvatro.efa.social.disruptions.data;

/**
 * Reply of the community server; error code 0 means success.
 */
public class ReportAbuseResponse {

	/**
	 * Starts at 0 (success) until setErrorCode is called.
	 */
	private int errorCode = 0;
	private String errorMessage = null;

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
