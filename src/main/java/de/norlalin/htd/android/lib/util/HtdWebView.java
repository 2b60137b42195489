package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** WebView of the library's web pages (used in layouts), with JavaScript switched on. */
public class HtdWebView extends WebView {
	public HtdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set at construction, so every instance from a layout runs page scripts.
		getSettings().setJavaScriptEnabled(true);
	}
}
