package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

/**
 * Login with mobile number and PIN; the number is written as "uid" before the request and cleared
 * again if the request reports an error.
 */
public class LoginFragment extends BaseFragment implements TextWatcher,
		View.OnClickListener, View.OnKeyListener, DataListener {
	private TextView mobileInput = null;
	private TextView pinInput = null;
	private Button registerButton = null;
	private Button loginButton = null;

	public LoginFragment() {
		super();
		mobileInput = null;
		pinInput = null;
		registerButton = null;
		loginButton = null;
	}

	/** Display extended info about switching the phone number */
	private void refreshExtInfo() {
		View info = findView(R.id.login_expl_ext);
		if (info == null)
			return;
		// assume info is not displayed by default
		info.setVisibility(View.GONE);
		// look for meta-data configuration
		MetaDataReader mdr = new MetaDataReader(getActivity());
		if (mdr.readBoolean("showExtRegisterInfo")) {
			// user wants to see the info
			info.setVisibility(View.VISIBLE);
		}
	}

	/** Get last mobile number stored by the registration screen */
	private String getStoredMsisdn() {
		SharedPreferences p = GlobalUtil.getPrefs(getActivity());
		return p.getString("TEMP_MSISDN", null);
	}

	/** Remove mobile number stored by the registration screen */
	private void clearStoredMsisdn() {
		SharedPreferences p = GlobalUtil.getPrefs(getActivity());
		SharedPreferences.Editor ed = p.edit();
		ed.remove("TEMP_MSISDN");
		ed.commit();
	}

	/** Build and start submit flow */
	private void submitLogin() {
		// Process activation request
		String msisdnStr = mobileInput.getText().toString();
		String pinStr = pinInput.getText().toString();
		// The uid is stored before the request runs; onDataAvailable clears it on error.
		TicketDatabase.getInstance(getActivity()).setConfigItem(
				"uid", msisdnStr);
		startProcess("generic.FreischaltenProzess", null,
				"nutzerFreischalten", pinStr);
	}

	protected String getLogTag() {
		return "Login";
	}

	public void  saveRegMobile(Context c, String s)
    {
        SharedPreferences prefs;
        prefs = GlobalUtil.getPrefs(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("REG_MOB",s);
        editor.commit();
    }
	
	/**
	 * Callback for proxy events. Handle the textual result of the background
	 * call.
	 */
	@Override
	public void onDataAvailable(String msg) {
		// Take the pending error text, if any
		String strErr = ProcessDataHandler.takePendingMessage();
		// A non-empty pending message means failure; this assumes takePendingMessage gives a
		// non-null string.
		if (strErr.length() != 0) {
			// Remove previous user id from the persistent table
			TicketDatabase.getInstance(getActivity()).setConfigItem(
					"uid", "");
			// Display the parse error in the GUI
			super.showError(strErr, strErr);
		} else {
			//Save the registration mobile nubmer.
			saveRegMobile(getActivity(),mobileInput.getText().toString());
			// Switch to the account screen
			((HTDActivity) getActivity()).showScreen(R.id.btn_Konto);
		}
		Log.i("Login", "onDataAvailable()");
	}

	protected void startProcess(String process, String initObj, String tag,
			String parset) {
		Dialog progress = HtdDialog.showWaitDialog(getActivity());
		String[] args = new String[] { initObj, tag, parset };
		new FetchTask(this, progress, process).execute(args);
	}

	/**
	 * Enable the login button once the mobile number and the PIN are long
	 * enough.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Needs at least 10 characters of mobile number and at least 4 PIN digits, checked again
		// after every edit of either field.
		if ((mobileInput.getText().length() > 9)
				&& (pinInput.getText().length() >= 4)) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Get the mobile phone number input control
		mobileInput = (TextView) findView(R.id.inputMob);
		mobileInput.setOnKeyListener(this);
		mobileInput.addTextChangedListener(this);
		// Get the PIN input control
		pinInput = (TextView) findView(R.id.inputPin);
		// Restrict password input to digits
		pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Masks the digits as they are typed, as a password.
		pinInput.setTransformationMethod(new PasswordTransformationMethod());
		pinInput.setOnKeyListener(this);
		// Monitor input completion whether the register/login button
		// can be used
		pinInput.addTextChangedListener(this);
		// Connect the control buttons
		registerButton = (Button) findView(R.id.btn_to_reg);
		loginButton = (Button) findView(R.id.btn_login);
		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		// Recall previous mobile input, if available
		String msisdn = getStoredMsisdn();
		if (StringUtils.isNotEmpty(msisdn)) {
			mobileInput.setText(msisdn);
			// Clear the stored value for the next login request
			clearStoredMsisdn();
		}
	}

	/**
	 * Handle control button actions.
	 */
	@Override
	public void onClick(View v) {
		Log.d("Login", "onClick()");
		if (v.getId() == registerButton.getId()) // Registration is
		// requested
		{
			Log.d("Login", "btnRegister");
			// Let the main screen open the registration screen
			((HTDActivity) getActivity()).showScreen(registerButton.getId());
		} else if (v.getId() == loginButton.getId()) {
			Log.d("Login", "btnLogin");
			// Login with the current mobile phone number and password
			submitLogin();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout
		Log.i("Login", "onCreateView()");
		return inflater.inflate(R.layout.screen_login, container, false);
	}

	/**
	 * Handle the return key: switch focus to the PIN input or submit the
	 * login. Every key-up event is consumed.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent evt) {
		// Handle editing actions
		if (evt.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (view == mobileInput) {
					// Set focus to the next field
					pinInput.requestFocus();
				} else if (view == pinInput) {
					// Enter on the PIN only submits when the button rules in afterTextChanged are
					// met.
					if (loginButton.isEnabled()) {
						submitLogin();
					}
				}
			}
			// Every key-up is consumed, whatever key it is; other actions go on to the default
			// handling.
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Check whether to show/hide the external info text
		refreshExtInfo();
		// Show the screen title
		setTitle(getString(R.string.menu_Login_Reg));
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
