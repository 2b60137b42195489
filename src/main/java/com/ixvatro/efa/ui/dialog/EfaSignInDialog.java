/*
 * Builds a sign-in dialog in code for one EFA system key and writes its input to the app
 * preferences when the sign-in button is pressed. The stored user name is prefilled, while the
 * password field starts empty.
 */
package com.ixvatro.efa.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Asks for user name and password of an EFA system that needs basic HTTP authentication and stores
 * them in the app preferences under "&lt;efaKey&gt;.BasicAuthUser" and "&lt;efaKey&gt;.BasicAuthPassword".
 */
public class EfaSignInDialog extends Dialog {

	/**
	 * Suffixes appended to the key. Example: key "abc" gives "abc.BasicAuthUser" and
	 * "abc.BasicAuthPassword".
	 */
	public static final String PREF_USER = ".BasicAuthUser";
	public static final String PREF_PASSWORD = ".BasicAuthPassword";

	public EfaSignInDialog(Context context, final String efaKey) {
		super(context);
		setTitle(I18n.get("SignIn"));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(20, 10, 20, 10);

		final EditText user = new EditText(context);
		user.setSingleLine(true);
		user.setHint(I18n.get("Username"));
		user.setText(ProfileManager.getInstance().getAppPreference(efaKey + PREF_USER, ""));
		root.addView(user);

		final EditText password = new EditText(context);
		password.setSingleLine(true);
		password.setHint(I18n.get("Password"));
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		root.addView(password);

		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setText(I18n.get("Cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel closes the dialog without writing anything.
				cancel();
			}
		});
		// Width 0 with weight 1 makes both buttons share the row equally.
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button ok = new Button(context);
		ok.setText(I18n.get("SignIn"));
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The user name is trimmed and the password is stored exactly as typed. Both
				// replace any earlier values.
				ProfileManager.getInstance().setAppPreference(efaKey + PREF_USER, user.getText().toString().trim());
				ProfileManager.getInstance().setAppPreference(efaKey + PREF_PASSWORD, password.getText().toString());
				dismiss();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);

		setContentView(root);
	}
}
