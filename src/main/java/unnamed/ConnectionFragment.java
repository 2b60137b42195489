package unnamed;

import android.os.Bundle;

/** Journey planner with the settings of one tariff configuration. */
public class ConnectionFragment extends BaseFragment {
	private final VbaConfig config;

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
		// The configuration's id is set before the provider is fetched and shown.
		AuskunftManager.setPvNumber(config.getPvId());
		showFragment(AuskunftManager.getProvider(11));
	}
}
