package unnamed;

import android.os.Bundle;

/** Messages of the region: the disruption notices. */
public class NewsFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "NewsFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showFragment(new DisturbanceFragment());
	}
}
