/*
 * Lets a user request a new PIN by answering a security question. When the activity is created,
 * the fragment requests the registration data in the background. When that result comes back
 * through onDataAvailable, the question ids and labels are copied into two parallel arrays, and
 * the question picker dialog shows those labels. onResume looks up the views and attaches the
 * listeners, and it fills in and locks the mobile field when a number is stored. Submitting sends
 * the mobile number, the chosen question and the answer as XML to a second process, and on success
 * any stored PIN is cleared and an info message is shown.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.Iterator;
import java.util.Map;

public class PinForgottenFragment extends BaseFragment implements
		View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener,
		DataListener, OnResultListener {
	private String mobile = "";
	private String pendingText = "";

	private TextView questionView = null;
	private EditText mobileInput = null;
	private EditText answerInput = null;
	private Button submitButton = null;

	/**
	 * Index i of questionIds and of questionLabels describes the same question, so a position in
	 * the picker maps straight to its id. Both arrays stay empty until the registration result
	 * arrives.
	 */
	private String[] questionIds = new String[0], questionLabels = new String[0];
	private HtdDialog questionDialog = null;

	/**
	 * Stays null until a question is picked in the dialog, and the submit path refuses to send
	 * while it is empty.
	 */
	private String selectedQuestion = null;

	/**
	 * Copies each map entry into the same index of keys and values, in the map's iteration order.
	 * The caller must size both arrays to the map size; a map of three questions needs two arrays
	 * of length three.
	 */
	private void fillQuestionArrays(Map<String, String> questions,
			String[] keys, String[] values) {
		Iterator<String> it = questions.keySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			keys[i] = it.next();
			values[i] = questions.get(keys[i]);
			i++;
		}
	}

	/**
	 * Requests the registration data for the KVP stored under ACTIVE_KVP, or 0 when none is
	 * stored. The answer comes back through onDataAvailable, with the process name as args.
	 */
	private void requestRegistration() {
		RegistrationRequest req = new RegistrationRequest();
		req.kvp = GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", 0);
		req.mode = 0;
		startProcess("web.RegisterProzess", req.toXml(true), null, null);
	}

	@Override
	protected String getLogTag() {
		return "PIN vergessen";
	}

	@Override
	public void onResult(Dialog dlg, int which, int value, String label) {
		if (dlg == questionDialog) {
			// which is the position in the picker, and it indexes questionIds directly because the
			// picker was built from questionLabels.
			selectedQuestion = questionIds[which];
			questionView.setText(label);
			answerInput.requestFocus();
		}
		dlg.dismiss();
	}

	@Override
	public void onDataAvailable(String args) {
		// A pending message means the process that just finished failed, whichever process it was,
		// so it is checked before the process name.
		String errMsg = ProcessDataHandler.takePendingMessage();
		Log.i("PIN vergessen", "onDataAvailable("
				+ args
				+ ") = "
				+ (TextUtils.isEmpty(errMsg) ? "OK" : errMsg));
		if (StringUtils.isNotEmpty(errMsg)) {
			super.showError(errMsg, errMsg);
		} else if (args.equals("web.RegisterProzess")) {
			KvpConfig config = ProcessDataHandler.getRegistrationResult();
			questionIds = new String[config.getQuestions().size()];
			questionLabels = new String[config.getQuestions().size()];
			fillQuestionArrays(config.getQuestions(), questionIds,
					questionLabels);
		} else {
			String hinweis = getString(R.string.info_pin_per_sms);
			SharedPreferences prefs = GlobalUtil.getPrefs(getActivity());
			// After a new PIN has been requested, a stored PIN is wiped, and the info text then
			// says so as well.
			if (prefs.getString("STORED_PIN", "").length() > 0) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("STORED_PIN", "");
				edit.commit();
				hinweis += " " + getString(R.string.msg_PinSpeichernBeenden);
			}
			showInfo(hinweis);
		}
	}

	/**
	 * key and msg2 become the second and third task parameters; this fragment always passes null
	 * for both.
	 */
	protected void startProcess(String prozess, String msg1, String key,
			String msg2) {
		Dialog dlg = HtdDialog.showWaitDialog(getActivity());
		new FetchTask(this, dlg, prozess, true).execute(msg1, key, msg2);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("PIN vergessen", "onActivityCreated()");
		requestRegistration();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("PIN vergessen", "onAttach()");
	}

	@Override
	public void onClick(View vw) {
		// A click on the question view opens the picker. Any other click, either the submit button
		// or a call from onKey, goes on to validation and sending.
		if (vw.getId() == R.id.tvFrage) {
			questionDialog = HtdDialog.showStringContextMenu(getActivity(), questionLabels,
					new int[questionLabels.length], getString(R.string.hint_reg_frage), this);
			questionDialog.show();
		} else if (TextUtils.isEmpty(selectedQuestion)) {
			showError(getString(R.string.err_Frage_waehlen), "");
		} else {
			// The mobile number and the answer are HTML-encoded so that characters such as < or &
			// cannot break the XML. The question id gets a BF_ prefix and is inserted without
			// encoding.
			String msg = "<getNewPIN>";
			msg += "<mob>"
					+ TextUtils.htmlEncode(mobileInput.getText().toString())
					+ "</mob>";
			msg += "<question>BF_" + selectedQuestion + "</question>";
			msg += "<answer>"
					+ TextUtils.htmlEncode(answerInput.getText().toString())
					+ "</answer>";
			msg += "</getNewPIN>";
			startProcess("web.RetrieveNewPinProzess", msg, null,
					null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("PIN vergessen", "onCreateView");
		return inflater
				.inflate(R.layout.frag_pin_vergessen, container, false);
	}

	@Override
	public void onFocusChange(View vw, boolean fOn) {
		Log.d("PIN vergessen", "onFocusChange: " + vw.getId() + " / " + fOn);
		// Opening the picker when the view gains focus lets keyboard navigation reach the question
		// without a tap.
		if (vw == questionView && fOn)
			onClick(vw);
	}

	@Override
	public boolean onKey(View vw, int key, KeyEvent evt) {
		boolean retVal = false;
		if (evt.getAction() == KeyEvent.ACTION_DOWN
				&& (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_SEARCH)) {
			// Enter or Search in the answer field submits, and in the mobile field it moves on to
			// the question picker. Returning true consumes the key.
			if (vw.getId() == answerInput.getId()) {
				onClick(submitButton);
				retVal = true;
			} else if (vw.getId() == mobileInput.getId()) {
				onClick(questionView);
				retVal = true;
			}
		}
		return retVal;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("PIN vergessen", "onResume");

		// The views are looked up on each resume, so these fields stay null until the fragment has
		// resumed once.
		SharedPreferences prefs = getActivity().getSharedPreferences(
				GlobalUtil.prefsName, Activity.MODE_PRIVATE);
		mobile = prefs.getString("REG_MOB", "");
		mobileInput = (EditText) findView(R.id.inputMob);
		if (mobile.length() != 0)
			mobileInput.setText(mobile);
		// The field is editable only when no REG_MOB number is stored; when one is stored, it is
		// shown and the field is locked.
		mobileInput.setEnabled(mobile.length() == 0);
		mobileInput.setOnKeyListener(this);
		answerInput = (EditText) findView(R.id.inputAntwort);
		answerInput.setOnKeyListener(this);
		questionView = (TextView) findView(R.id.tvFrage);
		questionView.setOnClickListener(this);
		questionView.setOnFocusChangeListener(this);
		submitButton = (Button) findView(R.id.btn_Submit);
		submitButton.setOnClickListener(this);
		setTitle(getString(R.string.title_PIN_vergessen));
	}

}
