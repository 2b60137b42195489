package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.Gravity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Trip;

/**
 * A trip row with a check box in front; a tap anywhere toggles the selection and tells the
 * listener.
 */
public class SelectableTripView extends LinearLayout {

	public interface SelecetionListener {
		void onSelectionChanged(SelectableTripView tripView);
	}

	private final CheckBox checkBox;
	private final TripView tripView;
	private SelecetionListener listener;

	public SelectableTripView(Context context, int style) {
		// The style is applied by wrapping the context, so the check box and trip row built from
		// getContext() take it as well.
		super(new ContextThemeWrapper(context, style));
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		checkBox = new CheckBox(getContext());
		// Neither clickable nor focusable, so a tap on the box reaches this row, and the box
		// changes only through setSelected.
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		addView(checkBox);
		tripView = new TripView(getContext());
		// Zero width with weight 1 lets the trip row take all the width the check box leaves.
		addView(tripView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// The trip row would take the taps itself, so it forwards them to this view.
		OnClickListener toggle = new OnClickListener() {
			public void onClick(View v) {
				// The state flips before the listener runs, so isSelected() already gives the new
				// value there.
				setSelected(!isSelected());
				if (listener != null) {
					listener.onSelectionChanged(SelectableTripView.this);
				}
			}
		};
		setOnClickListener(toggle);
		tripView.setOnClickListener(toggle);
	}

	public Trip getTrip() {
		return tripView.getTrip();
	}

	public void setTrip(Trip trip) {
		tripView.setTrip(trip);
	}

	public void setListener(SelecetionListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// checkBox is still null if this runs from the superclass constructor.
		if (checkBox != null) {
			checkBox.setChecked(selected);
		}
	}
}
