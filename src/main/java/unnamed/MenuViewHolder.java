/*
 * Caches one menu row's title and image views so MenuAdapter can reuse them; the adapter never
 * assigns icon.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class MenuViewHolder {

	final MenuAdapter adapter;

	public MenuViewHolder(MenuAdapter _adapter)
	{
		adapter = _adapter;
		userImage = null;
		icon = null;
		title = null;
	}

	public ImageView userImage;
	public ImageView icon;
	public TextView title;
	
	
}
