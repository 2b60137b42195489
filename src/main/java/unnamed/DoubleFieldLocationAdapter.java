/*
 * Backs a two-line list of Place rows, each showing a locality, a point name and an icon.
 * getCount, getItem and getView all read filteredItems, which the filter from getFilter replaces
 * after matching both EditText fields. Rows reuse inflated views through a view holder stored in
 * each row's tag.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class DoubleFieldLocationAdapter extends ArrayAdapter
{
	private final Context context;

	/**
	 * allItems and filteredItems start as the same list object passed in, not copies. The filter
	 * later swaps in a new filteredItems list, while allItems stays the source for every filter
	 * pass.
	 */
	final List            allItems;
	List                  filteredItems;
	EditText              firstField   = null;
	EditText              secondField  = null;
	Locale                locale = Locale.getDefault();

	public DoubleFieldLocationAdapter(Context context, List items,
			EditText firstField, EditText secondField)
	{
		super(context, de.norlalin.htd.android.lib.R.layout.htd_2zeilen_mit_icon, items);
		this.context = context;
		allItems = items;
		filteredItems = items;
		this.firstField = firstField;
		this.secondField = secondField;
	}

	/**
	 * The position must be below getCount(); there is no bounds check, so a larger position
	 * throws.
	 */
	public Place getFilteredItem(int position)
	{
		return (Place) filteredItems.get(position);
	}

	public int getCount()
	{
		// A null filtered list counts as zero rows.
		return filteredItems != null ? filteredItems.size() : 0;
	}

	@Override
	public Filter getFilter()
	{
		// Each call builds a new filter bound to this adapter. It reads the two fields' text at
		// filtering time rather than the constraint it is given.
		return new DoubleFieldLocationFilter(this);
	}

	public Object getItem(int position)
	{
		return getFilteredItem(position);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.d("OrtsaufloesungAdapterZweifeld", "getView()");
		DoubleFieldViewHolder holder = null;

		// Only a new row is inflated and has its three child views looked up; a recycled row gets
		// them back from the holder set as its tag below.
		if (convertView == null)
		{
			holder = new DoubleFieldViewHolder(this);

			LayoutInflater vi = LayoutInflater.from(context);
			convertView = vi.inflate(de.norlalin.htd.android.lib.R.layout.htd_2zeilen_mit_icon,
					null);

			holder.primaryText = (TextView) convertView
					.findViewById(de.norlalin.htd.android.lib.R.id.text1);
	
			holder.secondaryText = (TextView) convertView
					.findViewById(de.norlalin.htd.android.lib.R.id.text2);
			
			holder.icon = (ImageView) convertView
					.findViewById(de.norlalin.htd.android.lib.R.id.imageView1);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (DoubleFieldViewHolder) convertView.getTag();
		}

		Place place = getFilteredItem(position);

		holder.primaryText.setText(place.getLocality());
		// A null or empty point name shows "..." in the second line.
		holder.secondaryText.setText((place.getPointName()!=null) && !place.getPointName().isEmpty() ?
				place.getPointName() : "...");
		holder.icon.setImageResource(place.getIconResId());

		return convertView;
	}

}
