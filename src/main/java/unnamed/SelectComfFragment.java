/*
 * Passes 4 to BaseSelectFragment and reports the name SelectComf; adds no other behaviour.
 */
package unnamed;

import android.widget.AdapterView;

public class SelectComfFragment extends BaseSelectFragment implements AdapterView.OnItemClickListener {
	public SelectComfFragment(){
		super(4);
	}
	
	@Override
	protected String getFragmentName() {
		return "SelectComf";
	}
	
}
