/*
 * Renders a menu list of Item and Group objects, recycling row views through a MenuViewHolder
 * stored as the view's tag. The active id is read once from shared preferences when the adapter is
 * built. Item rows get their title, a text style and an image depending on whether their id is
 * that active id and whether they have a label. Group rows show their name, a fixed image and a
 * trailing arrow drawable.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

public class MenuAdapter extends ArrayAdapter
{
	Context context;
	int activeKvp;	
		
	/**
	 * options goes to ArrayAdapter as its resource id. The preference is read only here, so a
	 * later change to ACTIVE_KVP is not shown until a new adapter is built. Its default of -1 can
	 * never match, because only ids >= 0 are compared.
	 */
	public MenuAdapter(Context context, List list, int options) {
		super(context, options , list);
		this.context = context; 
		SharedPreferences prefs = context.getSharedPreferences(GlobalUtil.prefsName, Activity.MODE_PRIVATE);
		activeKvp = prefs.getInt("ACTIVE_KVP",-1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MenuViewHolder holder;
		// New rows get a holder stored as tag; recycled rows reuse it, so the tag must always be a
		// MenuViewHolder.
		if (convertView == null) {
			holder = new MenuViewHolder(this);
			convertView = LayoutInflater.from(context).inflate(R.layout.menu_row,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.userImage = (ImageView) convertView.findViewById(R.id.img_user);			
		    holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			convertView.setTag(holder);
		}
		else
		{
			holder = (MenuViewHolder) convertView.getTag();
			// Clears the group arrow a recycled row may still carry from a Group item.
			holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		Object item = getItem(position);
		if (item instanceof Item)
		{
			Item hItem = (Item) item;
			holder.title.setText(hItem.getTitle());
			holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			try {
				int id = hItem.getId();
				// Rows with a negative id skip both the image and the style update, so a recycled
				// row keeps its old image; for example, a row that last showed the active id keeps
				// that image.
				if (id >= 0)
				{
					
					if (activeKvp == id) {
						holder.userImage.setImageResource(R.drawable.ic_region_fav);
						holder.title.setTextAppearance(getContext(), R.style.itemSelectedText);
					}
					else {
						holder.title.setTextAppearance(getContext(), R.style.itemText);
						if (hItem.hasLabel())
							holder.userImage.setImageResource(R.drawable.ic_region_yes);
						else
							holder.userImage.setImageResource(R.drawable.ic_region_no);
					}
				}
			}
			catch (NumberFormatException e)
			{
			}
		} else if (item instanceof Group)
		{
			Group hGroup = (Group) item;
			holder.title.setText(hGroup.getName());
			
			// Group rows reset the image explicitly so a recycled Item row's image does not carry
			// over.
			holder.userImage.setImageResource(R.drawable.ic_region_no);
	        holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);

		}

		return convertView;
	}
}
