package unnamed;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;

/** Waits for the answer to a journey request handed over by another app and shows it. */
public class ExternalAuskunftFragment extends BaseFragment implements DataListener {
	private final ExternalConnector connector;

	/** For the system, which makes the fragment anew when the screen is recreated. */
	public ExternalAuskunftFragment() {
		this(null);
	}

	public ExternalAuskunftFragment(ExternalConnector connector) {
		this.connector = connector;
	}

	@Override
	protected String getLogTag() {
		return "ExternalAuskunft";
	}

	@Override
	public void onDataAvailable(String tag) {
		String err = ProcessDataHandler.takePendingMessage();
		if (getActivity() == null)
			return;
		if (StringUtils.isNotEmpty(err))
			showError(err, getString(R.string.msg_FehlerVerarb));
		else
			showFragment(AuskunftManager.buildResultFragment(tag.startsWith("ext.")));
	}
}
