/*
 * Once its activity exists, it replaces itself with the journey planner provider number 11 from
 * AuskunftManager.
 */
package unnamed;

import android.os.Bundle;

/** Timetable information: the journey planner input. */
public class AuskunftFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "AuskunftFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showFragment(AuskunftManager.getProvider(11));
	}
}
