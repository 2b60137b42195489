/*
 * Offers month names as the choice for value 6 of the shared connection state, starting with the
 * current month and keeping two. A pick stores the chosen name and moves to the next fragment.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class VfdSelectFragment extends BaseSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * The displayed names in order, so a row index maps straight to the name stored on click.
     */
    private List vfdNames;

    @Override
    protected String getFragmentName() {
        return "SelectVfd";
    }

    @Override
    protected void populateData(Context context) {
        String monthName = null;
        rows = new ArrayList();
        Hashtable hashtable;
        Vector vector;
        Calendar calendar;
        int currentMonth;
        hashtable = DateUtil.getMonthNames(context);
        vector = new Vector();
        calendar = Calendar.getInstance();
        // Calendar field 2 is MONTH, which is zero-based and matches the string keys "0", "1" and
        // so on of the name table.
        currentMonth = calendar.get(2);
        // months ordered from the current one onwards; only the first two are offered
        for (int i = currentMonth; i < hashtable.size(); i++) {
            monthName = (String) hashtable.get(Integer.toString(i));
            vector.addElement(monthName);
        }

        // Wraps around to the months before the current one; with month 10 of 12 names, the order
        // is 10, 11, 0 and on to 9.
        for (int i = 0; i < currentMonth; i++) {
            monthName = (String) hashtable.get(Integer.toString(i));
            vector.addElement(monthName);
        }
        // Keeps the first two names; a table with fewer entries is padded with null.
        vector.setSize(2);
        vfdNames = vector;
        for (Iterator iterator = vfdNames.iterator(); iterator.hasNext(); ) {
            String s = (String) iterator.next();
            HashMap hashmap = new HashMap();
            hashmap.put("icon", new Integer(R.drawable.ic_eintrag));
            hashmap.put("title", s);
            rows.add(hashmap);
        }
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        // i is the row index into vfdNames, whose order matches the rows built in populateData.
        String s = (String) vfdNames.get(i);
        TicketNavigator.getConnectionState().setValue(6, s);
        showFragment(Navigator.create(null, this));
    }

    public VfdSelectFragment() {
        super(6);
    }
}
