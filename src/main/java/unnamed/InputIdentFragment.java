package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.norlalin.htd.android.lib.R;

/**
 * Implements the input fragment for an identification value of the current
 * ticket.
 */
public class InputIdentFragment extends BaseFragment implements
		View.OnClickListener {
	private EditText identInput = null;
	private Button nextButton = null;

	/**
	 * Any non-empty text counts; no format check is done.
	 */
	private boolean hasInput() {
		return identInput.getText().length() > 0;
	}

	@Override
	protected String getLogTag() {
		return "InputIdent";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		identInput = (EditText) findView(R.id.inputIdent);
		nextButton = (Button) findView(R.id.btn_Weiter);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == nextButton.getId()) {
			// Jump to the next page when input is present
			if (hasInput()) {
				// Store current ticket data and switch to the next step
				ParityBlock block = TicketNavigator.getConnectionState();
				// Slot 10 holds the ident value; the same index is used for the hint in onResume.
				block.values[10] = identInput.getText().toString();
				block.enabled[10] = true;
				showFragment(Navigator.create(null, this));
			} else {
				// Show validation error message
				String msg = getActivity().getString(
						R.string.msg_FehlendeEingabe)
						+ identInput.getHint();
				String title = getActivity().getString(
						R.string.msg_FeldMussWert);
				showError(msg, title);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("InputIdent", "onCreateView()");
		return inflater.inflate(R.layout.frag_form_with_button, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle arguments = getArguments();
		String ticket = null;
		if (arguments != null) {
			// The current ticket is passed along to continue from a given
			// position.
			ticket = arguments.getString("currTicket");
		}
		// A ticket in the arguments is restored before the hint is read, since the hint depends on
		// the ticket's first code.
		if (ticket != null) {
			// Restore the current ticket
			TicketNavigator.getConnectionState().loadTicket(ticket);
		}
		TariffStore tariffStore = TariffStore.getInstance(getActivity());
		ParityBlock state = TicketNavigator.getConnectionState();
		// The hint comes from the tariff for the ticket's first code and field 10.
		identInput.setHint(tariffStore.getSubName(
				GlobalUtil.lowestBitIndex(state.bitMasks[0]), 10));
		Log.v("InputIdent", "onResume");
		setTitle(getString(R.string.menu_TicketErwerb));
	}
}
