/*
 * Caches one favorite row's views, stored as the row's tag, along with its FavoriteAdapter.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class FavoriteViewHolder {

	public FavoriteViewHolder(FavoriteAdapter favoriteadapter) {
		adapter = favoriteadapter;
	}

	public TextView title;
	public TextView validity;
	public TextView price;
	public ImageView icon;
	public TextView largeText;
	final FavoriteAdapter adapter;
}
