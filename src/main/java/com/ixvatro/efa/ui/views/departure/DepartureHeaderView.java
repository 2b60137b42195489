/*
 * A header row for a departure list that holds a title label, a status image and a compass button
 * showing bearing and distance to a target stop. Most setters forward to the compass button and
 * skip the call when there is no button. setDistance formats a distance into the button's text,
 * either in miles or in the localized metric template.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.text.DecimalFormat;

public class DepartureHeaderView extends LinearLayout {

	private TextView label = null;
	private CompassButton mapButton = null;
	/**
	 * The handler is created on the thread that constructs the view, so work posted by setState
	 * runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	private int distance;
	protected boolean isMinimized;
	private ImageView statusIcon;

	public DepartureHeaderView(Context context) {
		super(context);
		init(R.layout.departure_list_header);
	}

	private void init(int layoutID) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutID, this);

		statusIcon = (ImageView) findViewById(R.id.status_image);
		label = (TextView) findViewById(R.id.departure_list_header_label);
		mapButton = (CompassButton) findViewById(R.id.departure_list_header_icon);

	}

	public int getDistance() {
		return distance;
	}

	public CompassButton getMapButton() {
		return mapButton;
	}

	public void setBearing(float bearing) {
		if (mapButton != null) {
			mapButton.setBearing(bearing);
		}
	}

	/**
	 * A negative distance clears the text; any other value is treated as meters and is also stored
	 * for getDistance.
	 */
	public void setDistance(final int dist) {
		distance = dist;
		if (dist < 0) {
			mapButton.setText("");
		} else {
			String lengthUnit = AppConfig.getInstance().I18n_LengthUnit;
			// For imperial display, 1609 m is 5278.9 ft, which divided by 5280 shows as 1.00mi;
			// anything under 0.01 mi is shown as 0.01.
			if (lengthUnit != null && lengthUnit.equals("ft")) {
				// meters -> feet -> miles
				double miles = ((dist * 3.2808399) / 5280.0);
				if (miles < 0.01) {
					miles = 0.01;
				}
				DecimalFormat df = new DecimalFormat("0.00");
				mapButton.setText(df.format(miles) + "mi");
			} else {
				// The template's <distance> and <lengthunit> placeholders are replaced, and under
				// 1000 m the raw meter count is used.
				String text = I18n.get("CompassButtonDistanceTemplate");
				if (dist < 1000) {
					text = text.replace("<distance>", String.valueOf(dist));
					text = text.replace("<lengthunit>", I18n.get("Meters"));
				} else {
					int km = dist / 1000;
					// One decimal is kept only below 10 km: 2350 m gives km 2, dkm 3 and the text
					// 2,3, while 12500 m gives just 12; the tenths are truncated, not rounded.
					int dkm = (dist - (km * 1000)) / 100;
					String distanceText = "" + km;
					if (km < 10) {
						distanceText += "," + dkm;
					}
					text = text.replace("<distance>", distanceText);
					text = text.replace("<lengthunit>", I18n.get("Kilometers"));
				}
				mapButton.setText(text);
			}
		}
	}

	public void setHeader(String text) {

		label.setText(text);
		postInvalidate();
	}

	public void setListener(View.OnClickListener listener) {
		if (mapButton != null)
			mapButton.setOnClickListener(listener);
		// The same listener handles taps on the whole header as well as on the compass button.
		setOnClickListener(listener);
	}

	public void setMapButton(CompassButton mapButton) {
		this.mapButton = mapButton;
	}

	public Odv getTarget() {
		return this.mapButton != null ? this.mapButton.getTarget() : null;
	}

	public void setTarget(Odv loc) {
		if (mapButton != null) {
			mapButton.setTarget(loc);
		}
	}

	public void setState(final boolean isClosed) {
		// Posting lets this be called from any thread; the image swap happens later on the
		// handler's thread.
		this.handler.post(new Runnable() {
			public void run() {
				if (isClosed) {
					statusIcon.setImageResource(R.drawable.minimized);
					postInvalidate();
				} else {
					statusIcon.setImageResource(R.drawable.maximized);
					postInvalidate();
				}
			}
		});
	}

	public ImageView getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(ImageView statusIcon) {
		this.statusIcon = statusIcon;
	}

	public void setOrigin(Odv origin) {
		if (this.mapButton != null) {
			this.mapButton.setCurrent(origin);
		}
	}

}
