package unnamed;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;

/**
 * Stop input of the stop monitor; the chosen stop is shown in the stop monitor result.
 */
public class HsmInputFragment extends LocationInputFragment {

	@Override
	protected String getLogTag() {
		return "HsmInput";
	}

	@Override
	public void setupViews() {
		super.initFromHsmConfig(getString(R.string.title_Start));
	}

	@Override
	protected Fragment createResultFragment() {
		// The first start item becomes the start before provider 22 is fetched. There must be at
		// least one start item.
		AuskunftManager.setStart((Place) AuskunftManager.getStartItems().elementAt(0));
		return AuskunftManager.getProvider(22);
	}
}
