/*
 * Selection fragment that passes 5 to its base constructor and reports the name "SelectQual".
 */
package unnamed;

import android.widget.AdapterView;

public class QualSelectFragment extends BaseSelectFragment implements AdapterView.OnItemClickListener {

    @Override
    protected String getFragmentName() {
        return "SelectQual";
    }

    public QualSelectFragment() {
        super(5);
    }
}
