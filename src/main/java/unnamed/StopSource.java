package unnamed;

import android.os.Bundle;

/** Stop search of the journey planner. */
public class StopSource extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "StopSource";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showFragment(AuskunftManager.getProvider(21));
	}
}
