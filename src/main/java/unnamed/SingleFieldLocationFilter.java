/*
 * Keeps each Place whose display name starts with the constraint, lowercasing both with the
 * default locale. publishResults swaps the new list into the adapter and notifies its observers.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

class SingleFieldLocationFilter extends Filter
{

	final SingleFieldLocationAdapter adapter;

	SingleFieldLocationFilter(SingleFieldLocationAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected FilterResults performFiltering(CharSequence constraint)
	{
		// Builds a new list on the filter's worker thread; publishResults hands it to the adapter.
		ArrayList filteredItems = new ArrayList();

		for (Place place : (List<Place>) adapter.allItems)
		{
			// Both sides are lowercased, so the constraint "Ma" keeps "Mainz" and "Marburg", since
			// each starts with "ma".
			String name = place.getDisplayName().toLowerCase();

			Log.d("OrtsaufloesungAdapterEinfeld", "compare: " + name + "-" + constraint);

			// A null constraint throws here.
			if (name.startsWith(constraint.toString().toLowerCase()))
			{
				filteredItems.add(place);
			}
		}

		FilterResults filterResults = new FilterResults();
		filterResults.count = filteredItems.size();
		filterResults.values = filteredItems;
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence contraint, FilterResults results)
	{
		// results.values is the ArrayList built in performFiltering, so this cast holds.
		adapter.filteredItems = (ArrayList) results.values;
		adapter.notifyDataSetChanged();
	}

}
