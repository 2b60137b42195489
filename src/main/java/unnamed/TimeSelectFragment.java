/*
 * Selection fragment that passes 2 to its base constructor and reports the name "SelectTime".
 */
package unnamed;

import android.widget.AdapterView;

public class TimeSelectFragment extends BaseSelectFragment implements
		AdapterView.OnItemClickListener {

	@Override
	protected String getFragmentName() {
		return "SelectTime";
	}

	public TimeSelectFragment() {
		super(2);
	}

}
