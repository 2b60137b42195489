/*
 * Selection fragment that passes 0 to its base constructor and reports the name "SelectPv".
 */
package unnamed;

import android.widget.AdapterView;

public class PvSelectFragment extends BaseSelectFragment implements AdapterView.OnItemClickListener {

    @Override
    protected String getFragmentName() {
        return "SelectPv";
    }

    public PvSelectFragment() {
        super(0);
    }
}
