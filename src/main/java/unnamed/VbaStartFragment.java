/*
 * Start stop input screen: it opens prefilled from the current start, and on completion stores the
 * first entry of getStartItems as the start and returns to the parameter screen.
 */
package unnamed;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;

public class VbaStartFragment extends LocationInputFragment {

    @Override
    protected String getLogTag() {
        return "VBAStart";
    }

    @Override
    public void setupViews() {
        super.initFromVbaConfig(getString(R.string.title_Start),
                1, AuskunftManager.getStart());
    }

    @Override
    protected Fragment createResultFragment() {
        AuskunftManager.setStart((Place) AuskunftManager.getStartItems().elementAt(0));

        // back to the parameter screen
        return AuskunftManager.getProvider(10);
    }
}
