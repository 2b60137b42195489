/*
 * Serves only as a host: after the base setup in onActivityCreated, it shows the screen
 * AuskunftManager returns for number 21.
 */
package unnamed;

import android.os.Bundle;

/** Stop monitor: asks for the stop. */
public class HsmParamsFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "HsmParamsFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showFragment(AuskunftManager.getProvider(21));
	}
}
