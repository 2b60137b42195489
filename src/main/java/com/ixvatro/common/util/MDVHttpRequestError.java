package com.ixvatro.common.util;

import android.content.Context;

import com.ixvatro.common.R;

/**
 * User-facing header and description of a failed HTTP request, chosen by its return code.
 * Without an application context both stay null.
 */
public class MDVHttpRequestError {

	private String header;
	private String description;

	public MDVHttpRequestError(int returnCode) {
		Context context = GlobalDataManager.getInstance().getContext();
		if (context == null) return;
		int descriptionId;
		if (returnCode == 404) {
			descriptionId = R.string.http_error_not_found_description;
		} else if (returnCode >= 500 && returnCode < 600) {
			descriptionId = R.string.http_error_server_description;
		} else if (returnCode >= 400) {
			descriptionId = R.string.http_error_request_description;
		} else {
			descriptionId = R.string.http_error_network_description;
		}
		header = context.getString(R.string.http_error_header);
		description = context.getString(descriptionId);
	}

	public String getHeader() {
		return header;
	}

	public String getDescription() {
		return description;
	}
}
