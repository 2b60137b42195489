/*
 * Holds the two text views and the icon that the two-field adapter looks up once per inflated row
 * and then reads back from the row's tag when the row is reused.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class DoubleFieldViewHolder
{
	final DoubleFieldLocationAdapter adapter;
	public TextView                    primaryText;
	public TextView                    secondaryText;
	public ImageView                   icon;

	DoubleFieldViewHolder(DoubleFieldLocationAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}
}
