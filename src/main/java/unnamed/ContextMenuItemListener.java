/*
 * Forwards a click on a menu row to HtdDialog's static contextMenuCallback, passing the dialog,
 * the row position, the resource id stored at that position, and null.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class ContextMenuItemListener implements AdapterView.OnItemClickListener {

	private final int[] itemIds;
	private final HtdDialog dialog;

	ContextMenuItemListener(HtdDialog dialog, int[] pIds) {
		this.dialog = dialog;
		this.itemIds = pIds;
	}

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
    	HtdDialog.contextMenuCallback.onResult(dialog, position, itemIds[position], null);
    }

}
