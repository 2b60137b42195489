package com.ixvatro.common.ui.views;

import android.content.Context;
import android.preference.PreferenceCategory;

/**
 * Preference category that carries an extra string, e.g. the name of the ticketing backend it
 * belongs to.
 */
public class MDVPreferenceCategory extends PreferenceCategory {

	private String mdvExtra;

	public MDVPreferenceCategory(Context context) {
		super(context);
	}

	public void setMdvExtra(String mdvExtra) {
		this.mdvExtra = mdvExtra;
	}
}
