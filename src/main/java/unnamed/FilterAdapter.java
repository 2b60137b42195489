/*
 * Shows objects by their String.valueOf text, each row with the same icon, and filters them by
 * typed text. The all list always holds the full set. The filter builds a list of matches from all
 * and swaps it in as shown, which getCount, getItem and getView read.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.List;

/** List of plain entries with one icon, filtered by the start of any word. */
public class FilterAdapter extends BaseAdapter implements Filterable {
	private final Context context;
	private final List all;
	private List shown;
	private final int icon;

	public FilterAdapter(Context context, List items, int icon) {
		this.context = context;
		// A null list becomes an empty one; any other list is kept as given, not copied.
		this.all = items == null ? new ArrayList() : items;
		this.shown = this.all;
		this.icon = icon;
	}

	public String getEntry(int i) {
		return String.valueOf(shown.get(i));
	}

	@Override
	public int getCount() { return shown.size(); }

	@Override
	public Object getItem(int i) { return shown.get(i); }

	@Override
	public long getItemId(int i) { return i; }

	@Override
	public View getView(int i, View v, ViewGroup parent) {
		if (v == null)
			v = LayoutInflater.from(context).inflate(R.layout.menu_row, parent, false);
		((TextView) v.findViewById(R.id.txt_title)).setText(getEntry(i));
		((ImageView) v.findViewById(R.id.img_user)).setImageResource(icon);
		return v;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence c) {
				// Matching ignores case. Null or empty text keeps every entry. Otherwise an entry
				// matches if it starts with the text or contains it right after a space: "ma"
				// matches "Main Station" and "Old Market" but not "Gemma".
				String p = c == null ? "" : c.toString().toLowerCase();
				List res = new ArrayList();
				for (Object o : all) {
					String s = String.valueOf(o).toLowerCase();
					if (p.length() == 0 || s.startsWith(p) || s.contains(" " + p))
						res.add(o);
				}
				FilterResults r = new FilterResults();
				r.values = res;
				r.count = res.size();
				return r;
			}

			@Override
			protected void publishResults(CharSequence c, FilterResults r) {
				// Runs on the UI thread, so shown is replaced there before the list is told to
				// redraw.
				shown = (List) r.values;
				notifyDataSetChanged();
			}
		};
	}
}
