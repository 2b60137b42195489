/*
 * Sends JSON bodies to paths under the configured sales service URL and turns the answers into
 * success or failure. The static post and successfulAnswer methods are shared with the login
 * dialog. An instance builds the purchase body from its account and ticket type, posts it with
 * itself as listener and reports the outcome through VBSTicketingPurchaseListener.
 */
package com.ixvatro.efa.ticketing.vbswebticketing.requests;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders a ticket at the sales service (AppConfig.MobileTicketingServiceBaseUrl + "purchase") with
 * the user's account. The order counts as successful only when the service answers
 * {"success": true, ...}; its "redirectUrl" leads to the order's page.
 */
public class VBSTicketingPurchaseRequest implements IHttpListener {

	public interface VBSTicketingPurchaseListener {
		public void onSuccess(String redirectURL);

		public void onFailure(int httpStatus, String result);
	}

	private final String email;
	private final String password;
	private final String ticketType;
	private final VBSTicketingPurchaseListener listener;

	public VBSTicketingPurchaseRequest(String email, String password, String ticketType, VBSTicketingPurchaseListener listener) {
		this.email = email;
		this.password = password;
		this.ticketType = ticketType;
		this.listener = listener;
	}

	/**
	 * Posts the JSON body to the service path; the listener gets the request.
	 */
	public static void post(String path, JSONObject body, IHttpListener listener) {
		String baseUrl = AppConfig.getInstance().MobileTicketingServiceBaseUrl;
		try {
			// A missing base URL leaves just the path as the URL. The body is sent as UTF-8 bytes.
			HttpPostRequest.request((baseUrl == null ? "" : baseUrl) + path, body.toString().getBytes("UTF-8"), listener);
		} catch (java.io.UnsupportedEncodingException e) {
			// An encoding failure is reported as an abort with no request.
			listener.onAborted(null);
		}
	}

	/**
	 * @return the service's JSON answer if it reports success, else null
	 */
	public static JSONObject successfulAnswer(HttpRequest request) {
		try {
			JSONObject answer = new JSONObject(request.getResponseAsString());
			// A body that is not JSON, or that lacks success true, yields null.
			return answer.optBoolean("success", false) ? answer : null;
		} catch (Exception e) {
			return null;
		}
	}

	public void start() {
		JSONObject body = new JSONObject();
		try {
			body.put("email", email);
			body.put("password", password);
			body.put("ticketType", ticketType);
		} catch (JSONException e) {
			// A body that cannot be built fails with status 0, and nothing is sent.
			listener.onFailure(0, e.getMessage());
			return;
		}
		post("purchase", body, this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		JSONObject answer = successfulAnswer(request);
		if (answer != null) {
			listener.onSuccess(answer.optString("redirectUrl", null));
		} else {
			String result = null;
			try {
				result = request.getResponseAsString();
				// The failure text is the answer's "error" field, else the raw body. Example:
				// {"success":false,"error":"x"} gives "x", while an empty body falls back to the
				// message with the HTTP code.
				result = new JSONObject(result).optString("error", result);
			} catch (Exception e) {
			}
			if (result == null || result.length() == 0)
				result = "The sales service did not accept the order (HTTP " + request.getReturnCode() + ")";
			listener.onFailure(request.getReturnCode(), result);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
		// post passes a null request when encoding fails, and that case maps to the network error
		// code.
		listener.onFailure(request == null ? HttpRequest.ERROR_NETWORK : request.getReturnCode(), "The sales service could not be reached");
	}
}
