/*
 * Binds FormTemplate items to favoriten_listitem rows, using FavoriteViewHolder so that a recycled
 * row skips the findViewById calls. Each template's display name is split on "#": the first part
 * is the name and the second, if any, is the validity line. The title adds the name of the KVP
 * entry that TicketDatabase finds for the template's KVP id. The template type picks the icon and
 * whether the three-line layout or the single large text is shown.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

public class FavoriteAdapter extends ArrayAdapter {

	public FavoriteAdapter(Context context, List entries, int textViewResourceId) {
		super(context, textViewResourceId, entries);
		this.context = context;
		// Reads "ACTIVE_KVP" from the prefsName preferences, or -1 when it is unset. getView does
		// not read it.
		activeKvp = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteViewHolder holder;
		// A holder is created only for a freshly inflated row; a recycled row carries its holder
		// as its tag.
		if (convertView == null) {
			holder = new FavoriteViewHolder(this);
			convertView = LayoutInflater.from(context).inflate(R.layout.favoriten_listitem, null);
			holder.title = (TextView) convertView.findViewById(R.id.text1);
			holder.validity = (TextView) convertView.findViewById(R.id.text1a);
			holder.price = (TextView) convertView.findViewById(R.id.text2);
			holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.largeText = (TextView) convertView.findViewById(R.id.text_large);
			convertView.setTag(holder);
		} else {
			holder = (FavoriteViewHolder) convertView.getTag();
		}
		FormTemplate template = (FormTemplate) getItem(position);
		KvpInfo kvpInfo = TicketDatabase.getInstance(getContext()).getTarif(template.getKvpId());
		// For example "Single#Today" gives the title "Single - <KVP name>", the validity "Today"
		// and the large text "Single". Without a "#" the validity is empty. getTarif must return
		// an entry for the template's KVP id.
		String parts[] = template.getDisplayName().split("#");
		holder.title.setText((new StringBuilder(String.valueOf(parts[0]))).append(" - ").append(kvpInfo.getName())
				.toString());
		holder.validity.setText(parts.length <= 1 ? "" : parts[1]);
		// For example "2,50#Adult" is shown as "2,50, Adult".
		holder.price.setText(template.getDescription().replaceAll("#", ", "));
		holder.largeText.setText(parts[0]);
		// Types 1 and 2 show the three text lines and type 4 shows only the large text. Any other
		// type leaves the icon and visibility that the reused row already had.
		switch (template.getType()) {
		case 1:
			holder.icon.setImageResource(R.drawable.ic_ticketkauf);
			holder.title.setVisibility(View.VISIBLE);
			holder.validity.setVisibility(View.VISIBLE);
			holder.price.setVisibility(View.VISIBLE);
			holder.largeText.setVisibility(View.GONE);
			break;
		case 2:
			holder.icon.setImageResource(R.drawable.ic_verbindungen);
			holder.title.setVisibility(View.VISIBLE);
			holder.validity.setVisibility(View.VISIBLE);
			holder.price.setVisibility(View.VISIBLE);
			holder.largeText.setVisibility(View.GONE);
			break;
		case 4:
			holder.icon.setImageResource(R.drawable.ic_haltestelle);
			holder.title.setVisibility(View.GONE);
			holder.validity.setVisibility(View.GONE);
			holder.price.setVisibility(View.GONE);
			holder.largeText.setVisibility(View.VISIBLE);
			break;
		}
		return convertView;
	}

	Context context;
	int activeKvp;
}
