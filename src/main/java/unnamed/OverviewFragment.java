/*
 * Serves only as a host: once the base class has handled onActivityCreated, it shows a new
 * TicketsFragment in its place.
 */
package unnamed;

import android.os.Bundle;

/** Overview: the purchased tickets. */
public class OverviewFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "OverviewFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showFragment(new TicketsFragment());
	}
}
