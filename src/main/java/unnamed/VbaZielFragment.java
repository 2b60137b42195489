package unnamed;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;

/** Destination input of the journey planner; the chosen place becomes the query destination. */
public class VbaZielFragment extends LocationInputFragment {
	@Override
	protected String getLogTag() {
		return "VBAZiel";
	}

	@Override
	public void setupViews() {
		super.initFromVbaConfig(getString(R.string.title_Ziel), 2, AuskunftManager.getZiel());
	}

	@Override
	protected Fragment createResultFragment() {
		// Takes the first destination item, so the list must not be empty when a result is made.
		AuskunftManager.setZiel((Place) AuskunftManager.getZielItems().elementAt(0));
		// back to the parameter screen
		return AuskunftManager.getProvider(10);
	}
}
