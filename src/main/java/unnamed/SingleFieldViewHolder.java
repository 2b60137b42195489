/*
 * Holds the text view and icon that the one-field adapter finds once per inflated row and then
 * reads back from the row's tag.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class SingleFieldViewHolder
{
	final SingleFieldLocationAdapter adapter;
	public TextView                    text;
	public ImageView                   icon;

	SingleFieldViewHolder(SingleFieldLocationAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}
}
