package com.ixvatro.common.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of texts with a search box above it that filters the list while typing; a tap on an entry
 * reports its text and its index in the data given to setData.
 */
public class SearchableListView extends LinearLayout {

	public interface SearchableListViewListener {
		void onListItemClicked(String item, int index);
	}

	private final EditText searchBox;
	private final ListView listView;
	private final List<String> items = new ArrayList<String>();
	private final List<String> shownItems = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private SearchableListViewListener listener;

	public SearchableListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		searchBox = new EditText(context);
		searchBox.setSingleLine(true);
		addView(searchBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		listView = new ListView(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, shownItems);
		listView.setAdapter(adapter);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		searchBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					String item = shownItems.get(position);
					listener.onListItemClicked(item, items.indexOf(item));
				}
			}
		});
	}

	protected void filter(String text) {
		String needle = text.trim().toLowerCase();
		shownItems.clear();
		for (String item : items) {
			if (needle.length() == 0 || item.toLowerCase().contains(needle)) {
				shownItems.add(item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void hideSearchBox() {
		searchBox.setVisibility(View.GONE);
	}

	public void setData(List<?> data) {
		items.clear();
		if (data != null) {
			for (Object o : data) {
				items.add(String.valueOf(o));
			}
		}
		filter(searchBox.getText().toString());
	}

	public void setListener(SearchableListViewListener listener) {
		this.listener = listener;
	}
}
