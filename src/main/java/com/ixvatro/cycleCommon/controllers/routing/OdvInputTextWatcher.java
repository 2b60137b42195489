package com.ixvatro.cycleCommon.controllers.routing;

import android.text.Editable;
import android.text.TextWatcher;

import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;

/**
 * Opens the list of recent stops again when a focused stop input is emptied (e.g. by its clear
 * button), as a tap on the empty field does.
 */
public class OdvInputTextWatcher implements TextWatcher {

	private final AutoCompleteTextViewWithIcon input;

	public OdvInputTextWatcher(AutoCompleteTextViewWithIcon input) {
		this.input = input;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// An empty filter refreshes the dropdown the way a tap on the empty field does. The focus
		// check keeps a cleared, unfocused field from opening it.
		if (s.length() == 0 && input.hasFocus() && input.getAdapter() instanceof OdvListAdapterWithFiltering) {
			((OdvListAdapterWithFiltering) input.getAdapter()).getFilter().filter("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
