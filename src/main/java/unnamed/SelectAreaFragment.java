/*
 * Passes 1 to BaseSelectFragment and reports the name SelectArea; adds no other behaviour.
 */
package unnamed;

import android.widget.AdapterView;

public class SelectAreaFragment extends BaseSelectFragment implements AdapterView.OnItemClickListener{
	public SelectAreaFragment(){
		super(1);
	}
	@Override
	protected String getFragmentName() {
		return "SelectArea";
	}
}
