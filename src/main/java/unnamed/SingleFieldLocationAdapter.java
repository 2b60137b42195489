/*
 * Backs a one-line list of Place rows, each showing a display name and an icon, filtered by one
 * typed prefix. The constructor copies the given items into two lists of its own. getCount,
 * getItem and getView read the filtered list, which SingleFieldLocationFilter replaces after each
 * filter pass. Rows reuse their views through a holder kept in each row's tag.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.List;

public class SingleFieldLocationAdapter extends ArrayAdapter implements
		Filterable
{
	private final Context context;

	/**
	 * Both lists are filled from items in the constructor. allItems is what every filter pass
	 * scans, and filteredItems is what the rows show.
	 */
	final List            allItems      = new ArrayList();
	List                  filteredItems = new ArrayList();

	public SingleFieldLocationAdapter(Context context, List items)
	{
		super(context, R.layout.htd_2zeilen_mit_icon, items);
		this.context = context;
		allItems.addAll(items);
		filteredItems.addAll(items);
	}

	public Place getFilteredItem(int position)
	{
		// A position at or past the filtered size returns null instead of throwing, but a negative
		// position still throws.
		return filteredItems.size() > position
				? (Place) filteredItems.get(position)
				: null;
	}

	public int getCount()
	{
		return filteredItems != null ? filteredItems.size() : 0;
	}

	@Override
	public Filter getFilter()
	{
		return new SingleFieldLocationFilter(this);
	}

	public Object getItem(int position)
	{
		return getFilteredItem(position);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.d("OrtsaufloesungAdapterEinfeld", "getView()");
		SingleFieldViewHolder holder = null;

		// Inflation and view lookup happen only for a new row; a recycled row reuses the holder
		// from its tag.
		if (convertView == null)
		{
			holder = new SingleFieldViewHolder(this);

			LayoutInflater vi = LayoutInflater.from(context);
			convertView = vi.inflate(de.norlalin.htd.android.lib.R.layout.htd_1zeile_mit_icon,
					null);

			holder.text = (TextView) convertView
					.findViewById(de.norlalin.htd.android.lib.R.id.text1);

			holder.icon = (ImageView) convertView
					.findViewById(de.norlalin.htd.android.lib.R.id.imageView1);
			convertView.setTag(holder);
		}
		else
		{
			holder = (SingleFieldViewHolder) convertView.getTag();
		}

		Place place = getFilteredItem(position);

		// When getFilteredItem returns null, a recycled row keeps showing its previous content.
		if (place != null)
		{
			holder.text.setText(place.getDisplayName());
			holder.icon.setImageResource(place.getIconResId());
		}

		return convertView;
	}

}
