/*
 * Runs in the background to turn each stored favourite document into a caption and a description
 * for display. doInBackground reads all favourites from TicketDatabase, builds a two-element
 * Vector per document and keys the map by the document id as text. It stores that map on the
 * ExternalConnector, sets result 1 and returns the same connector. When the connector's initial
 * kvp equals one fixed value, the texts are built from parsed ticket parameters by buildFavorite.
 * Otherwise the template's own display name and description are used.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class FavoritesTask extends AsyncTask<Void, Void, ExternalConnector> {

	private Context context = null;
	private ExternalConnector epc = null;

	public FavoritesTask(Context activityContext, ExternalConnector epc) {
		this.context = activityContext;
		this.epc = epc;
	}

	/**
	 * Returns caption and description in that order. The caption is built from parameter 2, then
	 * the product (parameter 5) unless it is one of two fixed names, then parameter 1, then a
	 * single-entry parameter 3.
	 */
	private Vector<String> buildFavorite(FormTemplate document) {
		Vector<String> result = new Vector<String>();
		ParityBlock formData = new ParityBlock();
		formData.loadTicket(document.getXmlData());
		Log.i("TicketFavoritenTask", "## " + document.getId() + ": ########");
		HashMap<Integer,String[]> params = formData.getParams();

		for(int idx = 0; idx < 12; ++idx) {
			if (params.containsKey(Integer.valueOf(idx))) {
				Log.d("TicketFavoritenTask", ((String[])params.get(Integer.valueOf(idx)))[0] + ": " + ((String[])params.get(Integer.valueOf(idx)))[1] + " (param " + idx + ")");
			}
		}

		Log.i("TicketFavoritenTask", "");
		StringBuilder caption = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		caption.append(((String[])params.get(Integer.valueOf(2)))[1]);
		if (this.hasField(params, 5)) {
			String produkt = ((String[])params.get(Integer.valueOf(5)))[1];
			if (produkt.compareTo("Orte mit Stadtlinienverkehr") != 0 && produkt.compareTo("Berlin-Brandenburg (VBB)") != 0) {
				caption.append(" ").append(produkt);
			}
		}

		if (this.hasField(params, 1)) {
			caption.append(" ").append(((String[])params.get(Integer.valueOf(1)))[1]);
		}

		String wengen = ((String[])params.get(Integer.valueOf(3)))[1];
		String clean = wengen.replace(";;", ";");

		// Repeats the replacement until a pass changes nothing, because one pass leaves runs
		// behind: ";;;A;;" becomes ";;A;", then ";A;", and after the trimming below "A".
		for(String altClean = wengen; clean.compareTo(altClean) != 0; clean = clean.replace(";;", ";")) {
			altClean = clean;
		}

		if (clean.startsWith(";")) {
			clean = clean.substring(1);
		}

		if (clean.endsWith(";")) {
			clean = clean.substring(0, clean.length() - 1);
		}

		// Several entries (a ';' still inside) or a '#' leave this part out of the caption.
		if (!clean.contains(";") && !clean.contains("#")) {
			String refined = clean.replaceAll("Person ", "");
			caption.append(" ").append(refined);
		}

		if (this.hasField(params, 7)) {
			desc.append(((String[])params.get(Integer.valueOf(7)))[1]);
		}

		// If parameter 7 is empty and 8 is set, the description begins with " - ".
		if (this.hasField(params, 8)) {
			desc.append(" - ").append(((String[])params.get(Integer.valueOf(8)))[1]);
		}

		result.add(caption.toString());
		result.add(desc.toString());
		return result;
	}

	/**
	 * True only if the key is present, its array isn't null, and element 1 is neither null nor
	 * empty.
	 */
	private boolean hasField(HashMap<Integer,String[]> params, int field) {
		return params.containsKey(Integer.valueOf(field)) && params.get(Integer.valueOf(field)) != null && !TextUtils.isEmpty(((String[])params.get(Integer.valueOf(field)))[1]);
	}

	@Override
	protected ExternalConnector doInBackground(Void... params) {
		Log.i("TicketFavoritenTask", "start backgroundTask: get favorites");
		HashMap<String, Vector<String>> favoritesMap = new HashMap();
		TicketDatabase database = TicketDatabase.getInstance(this.context);
		Collection<FormTemplate> favorites = database.getAllFavoriten();
		Iterator iterator = favorites.iterator();

		while(iterator.hasNext()) {
			FormTemplate template = (FormTemplate)iterator.next();
			Vector resultEntry;
			if (this.epc.getInitialKvp() == 6108) {
				resultEntry = this.buildFavorite(template);
			} else {
				resultEntry = new Vector();
				resultEntry.add(template.getDisplayName());
				resultEntry.add(template.getDescription());
			}

			// A repeated id overwrites the earlier entry.
			favoritesMap.put(String.valueOf(template.getId()), resultEntry);
		}

		this.epc.setFavoriten(favoritesMap);
		this.epc.setResult(1);
		return this.epc;
	}
}
