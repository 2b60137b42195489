/*
 * Forwards a list item click to HtdDialog's static contextMenuCallback, passing the host, the
 * position as both type and button number, and the item text at that position.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class ItemClickHandler implements AdapterView.OnItemClickListener {

    private final HtdDialog host;
    private final String[] items;

    ItemClickHandler(HtdDialog host, String[] items) {
        this.host = host;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        HtdDialog.contextMenuCallback.onResult(host, position, position, items[position]);
    }
}
