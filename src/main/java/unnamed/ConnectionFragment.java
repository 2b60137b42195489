package unnamed;

import android.os.Bundle;

/** Journey planner with the settings of one tariff configuration. */
public class ConnectionFragment extends BaseFragment {
	private final VbaConfig config;

	/** For the system, which makes the fragment anew when the screen is recreated. */
	public ConnectionFragment() {
		this(null);
	}

	public ConnectionFragment(VbaConfig config) {
		this.config = config;
	}

	@Override
	protected String getLogTag() {
		return "ConnectionFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// a recreated screen gets the journey planner it showed back from the saved state
		if (savedInstanceState != null)
			return;
		AuskunftManager.setPvNumber(config.getPvId());
		showFragment(AuskunftManager.getProvider(11));
	}
}
