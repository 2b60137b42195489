package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/**
 * Reply of the community server to "showReports": the current reports; error code 0 means success.
 */
public class GetReportsResponse {

	private int errorCode = 0;
	/**
	 * Final and returned by reference; the parser fills it through getReportList.
	 */
	private final ArrayList<Report> reportList = new ArrayList<Report>();

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public ArrayList<Report> getReportList() {
		return reportList;
	}
}
