package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixvatro.common.i18n.I18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stop input with separate fields for place and name plus a search button; the search terms go to
 * the listener, which answers with setData, and a tap on a result is reported back.
 */
public class OdvInputSeparatedFieldsListview extends LinearLayout {

	public static final String FIELD_PLACE = "place";
	public static final String FIELD_NAME = "name";

	public interface OdvInputListViewListener {
		void onOdvInputListItemClicked(View view, String item, int position);

		void onOdvInputSearchButtonClicked(View view, Map<String, String> searchTerms);
	}

	private final EditText placeInput;
	private final EditText nameInput;
	private final List<String> items = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private OdvInputListViewListener listener;

	public OdvInputSeparatedFieldsListview(Context context) {
		super(context);
		setOrientation(VERTICAL);

		placeInput = new EditText(context);
		placeInput.setSingleLine(true);
		placeInput.setHint(I18n.get("Place"));
		addView(placeInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		nameInput = new EditText(context);
		nameInput.setSingleLine(true);
		nameInput.setHint(I18n.get("Name"));
		addView(nameInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Button search = new Button(context);
		search.setText(I18n.get("Search"));
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					Map<String, String> terms = new HashMap<String, String>();
					terms.put(FIELD_PLACE, placeInput.getText().toString().trim());
					terms.put(FIELD_NAME, nameInput.getText().toString().trim());
					listener.onOdvInputSearchButtonClicked(OdvInputSeparatedFieldsListview.this, terms);
				}
			}
		});
		addView(search, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ListView listView = new ListView(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onOdvInputListItemClicked(view, items.get(position), position);
				}
			}
		});
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setData(List<?> data) {
		items.clear();
		if (data != null) {
			for (Object o : data) {
				items.add(String.valueOf(o));
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void setListener(OdvInputListViewListener listener) {
		this.listener = listener;
	}
}
