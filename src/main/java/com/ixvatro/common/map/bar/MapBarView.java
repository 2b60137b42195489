package com.ixvatro.common.map.bar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar of the map: a GPS icon that centers the map on the current position, the text of the
 * current place, and the icons that maximize and minimize the map, shown as fits the map's status.
 */
public class MapBarView extends LinearLayout {

	public enum MapStatus {
		CLOSED, HALF, FULL
	}

	private final ImageView gpsStatusIcon;
	private final TextView text;
	private final ImageView maxIcon;
	private final ImageView minIcon;

	public MapBarView(Context context) {
		this(context, null);
	}

	public MapBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xEE333333);
		int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		gpsStatusIcon = icon(context, android.R.drawable.ic_menu_mylocation);
		text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setSingleLine(true);
		text.setPadding(pad, 0, pad, 0);
		maxIcon = icon(context, android.R.drawable.arrow_up_float);
		minIcon = icon(context, android.R.drawable.arrow_down_float);
		addView(gpsStatusIcon);
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(maxIcon);
		addView(minIcon);
		setStatus(MapStatus.CLOSED);
	}

	private static ImageView icon(Context context, int resId) {
		ImageView v = new ImageView(context);
		v.setImageResource(resId);
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		v.setPadding(pad, pad, pad, pad);
		return v;
	}

	/** a closed or half open map can be maximized, an open one minimized */
	public void setStatus(MapStatus status) {
		maxIcon.setVisibility(status == MapStatus.FULL ? View.GONE : View.VISIBLE);
		minIcon.setVisibility(status == MapStatus.CLOSED ? View.GONE : View.VISIBLE);
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	public View getGpsStatusIcon() {
		return gpsStatusIcon;
	}

	public View getMaxIcon() {
		return maxIcon;
	}

	public View getMinIcon() {
		return minIcon;
	}
}
