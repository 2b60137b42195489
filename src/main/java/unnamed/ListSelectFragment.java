/*
 * Adds item-click listening to SelectErmittelnFragment without declaring members.
 */
package unnamed;

import android.widget.AdapterView;

public class ListSelectFragment extends SelectErmittelnFragment implements
        AdapterView.OnItemClickListener {
}
