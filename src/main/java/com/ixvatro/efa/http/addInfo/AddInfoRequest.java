/*
 * Fetches notes from the active EFA profile's XML_ADDINFO_REQUEST endpoint and collects them as
 * Note objects. start() builds the URL, marks the request active and passes itself to HttpRequest
 * as listener. onResponseReceived() then runs the SAX AddInfoResponseHandler into the shared notes
 * list and notifies the outer listener, while aborts and content updates are relayed to that
 * listener.
 */
package com.ixvatro.efa.http.addInfo;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;

public class AddInfoRequest extends HttpGetRequest implements IHttpListener {
	
	private final String coordOutputFormat = "WGS84[DD.ddddd]";
	
	private IHttpListener listener = null;
	/**
	 * The same list is handed to every handler and returned by getNotes(), so notes from several
	 * responses accumulate.
	 */
	private final ArrayList<Note> notes;
	private AddInfoResponseHandler handler;
	
	public AddInfoRequest(IHttpListener listener) {
		this.notes = new ArrayList<Note>();
		this.listener = listener;
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null) {
			handler.abort();
		}
	}
	
	@Override
	public String generateUrl() {
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		// The profile's AddInfo_BaseUrl is used when set; otherwise its general BaseUrl is used.
		String address = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).AddInfo_BaseUrl;
		if (address == null) {
			address = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
		}
		if (!address.endsWith("/")) {
			address = address + "/";
		}
		address = address + "XML_ADDINFO_REQUEST?";
		address = address + "language" + "=";
		address = address + I18n.usedLanguage;
		address = address + "&";

		Calendar cal = Calendar.getInstance();
		
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based: day 5 of month index 2 gives dd "05" and MM "03".
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String yyyy = "" + year;
		while (yyyy.length() < 4) {
			yyyy = "0" + yyyy;
		}
		String MM = "" + month;
		if (MM.length() < 2){
			MM = "0" + MM;
		}
		String dd = "" + day;
		if (dd.length() < 2){
			dd = "0" + dd;
		}

		// The current-day validity filter, in dd-MM-yyyy form, is sent only when the config
		// enables it.
		if (AppConfig.getInstance().AddInfoRequest_UseCurrentDateFilter) {
			address = address + "filterDateValid" + "=" + dd + "-" + MM + "-" + yyyy + "&";
		}
		address = address + "filterPublicationStatus" + "=" + "current" + "&";
		String params = generateAdditionalParameterString();
		if (params != null && params.length() > 0) {
			address = address + "&";
			address = address + params;
		};
		// Profile-specific extra parameters are appended last, with an "&" added only when they
		// don't already start with one.
		params = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).AddInfo_AdditionalParameters;
		if (params != null) {
			if (!params.startsWith("&")) {
				address = address + "&";
			}
			address = address + params;
		};
		return address;
	}

	public ArrayList<Note> getNotes() {
		return this.notes;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Copies the underlying status so a listener inspecting this request sees the real return
		// code.
		this.setReturnCode(request.getReturnCode());
		if (listener != null) {
			listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		if (listener != null) {
			listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (isActive()) {
			handler = new AddInfoResponseHandler(this.notes);
			// The live listener is passed straight through, so per-note updates reach it with a
			// null source.
			handler.setLiveListener(this.getLiveListener());
			long begin = System.currentTimeMillis();
			HttpRequest.parseXmlResponse(request.getInputStream(), handler);
			// An abort during parsing flags the handler, and then the listener is not told.
			if (handler.isActive()) {
				Log.v("AddInfoRequest", "Parsing took " + (System.currentTimeMillis() - begin) + "ms.");
				if (listener != null) {
					listener.onResponseReceived(this);
				}
			}
		}
	}

	public void start() {
		String request = this.generateUrl();
		setActive(true);
		HttpRequest.request(request, this);
	}
}
