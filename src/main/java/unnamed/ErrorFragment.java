/*
 * Shows the processing error message in the waiting layout's text field and does nothing else.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

/** Shown when a function cannot be carried out. */
public class ErrorFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "ErrorFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The waiting layout is reused; only its text is replaced with the error message.
		View v = inflater.inflate(R.layout.frag_waiting, container, false);
		((TextView) v.findViewById(R.id.htd_frag_waiting_text)).setText(getString(R.string.msg_FehlerVerarb));
		return v;
	}
}
