/*
 * Shows a purchase form with e-mail, card number and phone fields, prefilled from the app's shared
 * preferences when the view is built. Pressing submit validates all three inputs and marks each
 * bad field with an error text. Only when every check passes does it save the values or remove any
 * saved ones, depending on the save checkbox, and then show a short toast. Prefilling and saving
 * use the same three preference keys, so saved values reappear the next time the form is created.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

public class DirectPurchaseDataFragment extends BaseFragment implements
		View.OnClickListener {

	private EditText	emailField			= null;
	private EditText	cardNumberField		= null;
	private EditText	phoneField			= null;
	private CheckBox	saveDataCheckBox	= null;
	private CheckBox	agbCheckBox			= null;
	private Button		submitButton		= null;

	@Override
	protected String getLogTag() {
		return "DirektKaufKKDatenFragment";
	}

	@Override
	public void onClick(final View v) {
		// One flag per field, in the order card, phone, e-mail. Each starts true so a skipped
		// check counts as passed, which is how an empty e-mail stays valid.
		final boolean[] gueltig = { true, true, true };

		if (v == submitButton) {
			gueltig[0] = LuhnChecker.isValid(cardNumberField.getText()
					.toString());
			cardNumberField
					.setError(gueltig[0] ?
							null : getResources().getString(
							R.string.lbl_info_KKNr));

			final String normalizedPhone = PhoneFormat.normalizePhone(phoneField
					.getText().toString());
			// The normalized form is written back into the field, so the user sees exactly the
			// value that is checked and later stored.
			phoneField.setText(normalizedPhone);
			// A valid phone number is 11 to 15 characters after normalizing and begins with 0. An
			// 11-character result starting with 0 passes; one of 10 characters, or one starting
			// with +, fails.
			gueltig[1] = (normalizedPhone.length() >= 11)
					&& (normalizedPhone.length() <= 15)
					&& (normalizedPhone.startsWith("0"));
			phoneField
					.setError(gueltig[1] ? null : getResources().getString(
							R.string.err_reg_mob));

			final String eMail = emailField.getText().toString();
			if (eMail.length() != 0)
				gueltig[2] = eMail.matches("^([0-9a-zA-Z]+[-._+&amp;])*[0-9a-zA-Z]"
						+ "+@([-0-9a-zA-Z]+[.])+[a-zA-Z]{2,6}$");
			emailField.setError(gueltig[2] ? null : getResources().getString(
					R.string.pay_quitt_per_email));

			if (gueltig[0] && gueltig[1] && gueltig[2]) {

				final SharedPreferences prefs = getActivity()
						.getSharedPreferences(GlobalUtil.prefsName,
								Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				// A ticked box saves the values just validated. An unticked box deletes any
				// earlier saved values, so unticking it and submitting clears them.
				if (saveDataCheckBox.isChecked()) {
					editor.putString("DIRPAY_EMAIL_ADRESS", eMail);
					editor.putString("DIRPAY_PHONE", normalizedPhone);
					editor.putString("DIRPAY_CREDITCARD_NUMBER", cardNumberField
							.getText().toString());
				} else {
					editor.remove("DIRPAY_EMAIL_ADRESS");
					editor.remove("DIRPAY_PHONE");
					editor.remove("DIRPAY_CREDITCARD_NUMBER");
				}
				editor.commit();

				Toast.makeText(getActivity(),
						"Now the 3D security check is done ...",
						Toast.LENGTH_SHORT).show();

			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.frag_cc_direkt, container,
				false);

		emailField = (EditText) view.findViewById(R.id.inputEMail);
		cardNumberField = (EditText) view.findViewById(R.id.inputKKNr);
		phoneField = (EditText) view.findViewById(R.id.inputMob);
		saveDataCheckBox = (CheckBox) view.findViewById(R.id.chk_SaveOnDevice);
		agbCheckBox = (CheckBox) view.findViewById(R.id.chk_agb);
		submitButton = (Button) view.findViewById(R.id.btn_Submit);
		submitButton.setOnClickListener(this);

		final SharedPreferences prefs = getActivity().getSharedPreferences(
				GlobalUtil.prefsName, Context.MODE_PRIVATE);
		final String storedNumber = prefs.getString("DIRPAY_CREDITCARD_NUMBER",
				"");
		final String storedEmail = prefs.getString("DIRPAY_EMAIL_ADRESS", "");
		final String storedPhone = prefs.getString("DIRPAY_PHONE", "");

		emailField.setText(storedEmail);
		cardNumberField.setText(storedNumber);
		phoneField.setText(storedPhone);

		// The save box starts ticked when any stored value is non-empty; for example, lengths 0 +
		// 11 + 0 give 11 > 0.
		saveDataCheckBox.setChecked((storedNumber.length() + storedEmail
				.length()) + storedPhone.length() > 0);

		return view;
	}

}
