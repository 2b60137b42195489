/*
 * Builds a login dialog in code whose button posts the entered e-mail and password as JSON to the
 * sales service's "login" path. Only an answer with success true saves the credentials in the
 * settings and dismisses the dialog. A failure enables the button again and reports a message to
 * the listener. The dismiss listener tells the listener whether the login succeeded, whatever
 * closed the dialog.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.ticketing.vbswebticketing.requests.VBSTicketingPurchaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the account of the sales service and checks it there (path "login"); a confirmed login
 * is saved in the settings.
 */
public class VBSWebTicketingLoginDialog extends Dialog {

	public interface LoginDialogListener {
		public void onDialogClosed(boolean loginSuccessful);

		public void onError(String errorMessage);
	}

	public VBSWebTicketingLoginDialog(final Activity activity, final VBSWebTicketingSettings settings, final LoginDialogListener listener) {
		super(activity);
		setTitle(R.string.vbs_login_title);

		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 10, 10, 10);
		final EditText email = new EditText(activity);
		email.setHint(R.string.vbs_login_email);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The e-mail is prefilled from the settings; the password never is.
		email.setText(settings.getEmail());
		ll.addView(email);
		final EditText password = new EditText(activity);
		password.setHint(R.string.vbs_login_password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll.addView(password);
		final Button login = new Button(activity);
		login.setText(R.string.vbs_login_button);
		ll.addView(login);
		setContentView(ll);

		// A one-element array so the anonymous listeners can set the flag. It stays false when the
		// dialog is closed without a confirmed login.
		final boolean[] loggedIn = { false };
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				listener.onDialogClosed(loggedIn[0]);
			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String mail = email.getText().toString().trim();
				final String pass = password.getText().toString();
				JSONObject body = new JSONObject();
				try {
					body.put("email", mail);
					body.put("password", pass);
				} catch (JSONException e) {
					// If the body cannot be built, nothing is sent and the button stays enabled.
					return;
				}
				// Disabled while the request runs so the same login is not posted twice. failed()
				// enables it again.
				login.setEnabled(false);
				VBSTicketingPurchaseRequest.post("login", body, new IHttpListener() {
					public void onResponseReceived(HttpRequest request) {
						if (VBSTicketingPurchaseRequest.successfulAnswer(request) != null) {
							settings.setEmail(mail);
							settings.setPassword(pass);
							settings.save();
							loggedIn[0] = true;
							// Dismissing is posted to the UI thread because the answer arrives in
							// the HTTP callback.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									dismiss();
								}
							});
						} else {
							failed(activity.getString(R.string.vbs_login_failed));
						}
					}

					public void onContentUpdate(HttpRequest request) {
					}

					public void onAborted(HttpRequest request) {
						failed(activity.getString(R.string.vbs_login_unreachable));
					}

					private void failed(String message) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								login.setEnabled(true);
							}
						});
						// onError is called directly from the HTTP callback and is not posted to
						// the UI thread.
						listener.onError(message);
					}
				});
			}
		});
	}
}
