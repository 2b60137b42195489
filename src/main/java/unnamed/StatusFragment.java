/*
 * Serves only as a host: after the base class handles onActivityCreated, it shows a newly created
 * DisturbanceFragment in its place.
 */
package unnamed;

import android.os.Bundle;

/** Status of the network: the disruption notices. */
public class StatusFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "StatusFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showFragment(new DisturbanceFragment());
	}
}
