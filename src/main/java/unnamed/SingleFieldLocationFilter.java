package unnamed;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps places whose lowercased display name starts with the constraint.
 */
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
		// Replaces the adapter's list directly, on the filter's worker thread, before
		// publishResults runs.
		adapter.filteredItems = new ArrayList();

		for (Place2 place : (List<Place2>) adapter.allItems)
		{
			String name = place.getDisplayName().toLowerCase();

			Log.d("OrtsaufloesungAdapterEinfeld", "compare: " + name + "-" + constraint);

			// The constraint is not lowercased, so typed upper-case letters match nothing; a null
			// constraint throws here.
			if (name.startsWith(constraint.toString()))
			{
				adapter.filteredItems.add(place);
			}
		}

		FilterResults filterResults = new FilterResults();
		filterResults.count = adapter.filteredItems.size();
		filterResults.values = adapter.filteredItems;
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence contraint, FilterResults results)
	{
		adapter.notifyDataSetChanged();
	}

}
