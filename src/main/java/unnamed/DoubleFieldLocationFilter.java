package unnamed;

import android.util.Log;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Ignores the constraint passed in and reads both EditTexts directly, so one filter run always
 * uses what is currently in both fields.
 */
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
		// First pass narrows by locality into tmpItems; the second pass keeps only those whose
		// point name also matches. An empty field matches everything.
		String name;

		adapter.filteredItems = new ArrayList();

		ArrayList tmpItems = new ArrayList();

		for (Place2 place : (List<Place2>) adapter.allItems)
		{
			name = place.getLocality().toLowerCase(adapter.locale);

			Log.d("OrtsaufloesungAdapterZweifeld","compare: " + name
					+ "-" + adapter.firstField.getText().toString()
							.toLowerCase(adapter.locale));

			if (name.startsWith(adapter.firstField.getText().toString()
					.toLowerCase(adapter.locale)))
			{
				tmpItems.add(place);
			}
		}

		for (Place2 place : (ArrayList<Place2>) tmpItems)
		{
			// Unlike getView, this does not check for null, so a place without a point name throws
			// during filtering.
			name = place.getPointName().toLowerCase(adapter.locale);

			Log.d("OrtsaufloesungAdapterZweifeld","compare: " + name
					+ "-" + adapter.secondField.getText().toString()
							.toLowerCase(adapter.locale));

			if (name.startsWith(adapter.secondField.getText().toString()
					.toLowerCase(adapter.locale)))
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
