/*
 * Filters the adapter's full Place list in two prefix passes, lowercasing with the adapter's
 * locale. The first pass matches the locality against the first field's text, and the second
 * matches the point name against the second field's text. The constraint argument is not used.
 * publishResults replaces the adapter's filtered list and notifies its observers.
 */
package unnamed;

import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

class DoubleFieldLocationFilter extends Filter
{

	final DoubleFieldLocationAdapter adapter;

	DoubleFieldLocationFilter(DoubleFieldLocationAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint)
	{
		String name;

		ArrayList resultItems = new ArrayList();

		ArrayList tmpItems = new ArrayList();

		for (Place place : (List<Place>) adapter.allItems)
		{
			name = place.getLocality().toLowerCase(adapter.locale);

			Log.d("OrtsaufloesungAdapterZweifeld","compare: " + name
					+ "-" + adapter.firstField.getText().toString()
							.toLowerCase(adapter.locale));

			// An empty first field keeps every place, because every string starts with the empty
			// string.
			if (name.startsWith(adapter.firstField.getText().toString()
					.toLowerCase(adapter.locale)))
			{
				tmpItems.add(place);
			}
		}

		// Only places that passed the locality test reach this pass, so a result must match both
		// prefixes. For example, with "ber" and "haupt" typed, a place with locality "Berlin" and
		// point name "Hauptbahnhof" is kept.
		for (Place place : (ArrayList<Place>) tmpItems)
		{
			// As in getView, a null point name is allowed; it is treated as an empty name here.
			name = place.getPointName() == null ? ""
					: place.getPointName().toLowerCase(adapter.locale);

			Log.d("OrtsaufloesungAdapterZweifeld","compare: " + name
					+ "-" + adapter.secondField.getText().toString()
							.toLowerCase(adapter.locale));

			if (name.startsWith(adapter.secondField.getText().toString()
					.toLowerCase(adapter.locale)))
			{
				resultItems.add(place);
			}
		}

		FilterResults filterResults = new FilterResults();
		filterResults.count = resultItems.size();
		filterResults.values = resultItems;
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence contraint, FilterResults results)
	{
		// The adapter's list is replaced, not modified, so allItems stays intact for the next
		// pass.
		adapter.filteredItems = (ArrayList) results.values;
		adapter.notifyDataSetChanged();
	}

}
