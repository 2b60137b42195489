/*
 * Selection fragment that passes 3 to its base constructor and reports the name "SelectUser".
 */
package unnamed;

import android.widget.AdapterView;

public class UserSelectFragment extends BaseSelectFragment implements
		AdapterView.OnItemClickListener {

	@Override
	protected String getFragmentName() {
		return "SelectUser";
	}

	public UserSelectFragment() {
		super(3);
	}
}
