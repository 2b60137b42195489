/*
 * Shows the trips stored under the global value "Trips" as selectable views and reports the chosen
 * ones to a TripSelectionListener. init runs from onStart, so the layout and trip views are built
 * each time the dialog starts. Submit passes the currently selected trips to the listener without
 * dismissing the dialog. Cancel notifies the listener and then cancels the dialog. Single-choice
 * mode is enforced in onSelectionChanged by deselecting the other views, and both the mode flag
 * and the listener are read at event time.
 */
package com.ixvatro.efa.sharing.trips;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.SelectableTripView;

import java.util.ArrayList;
import java.util.List;

public class TripChoiceDialog extends Dialog implements SelectableTripView.SelecetionListener {

	private boolean isMultipleChoice = true;
	private LinearLayout tripList;	
	private TripSelectionListener selectionListener = null;
	
	public interface TripSelectionListener {
		void onTripsSelected(List<Trip> tripList);
		void onTripSelectionCanceled();
	}
	
	public TripChoiceDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public TripChoiceDialog(Context context, int theme) {
		super(context, theme);
	}

	public TripChoiceDialog(Context context) {
		super(context);
	}

	/**
	 * Walks the list's children in order and keeps the trips of selected SelectableTripView
	 * children. The result is an empty list when nothing is selected. Requires init to have run,
	 * since tripList is only assigned there.
	 */
	protected List<Trip> getSelectedTrips() {
		List<Trip> result = new ArrayList<Trip>();
		for(int i=0;i<tripList.getChildCount();i++){
			View v = tripList.getChildAt(i);
			if (v instanceof SelectableTripView){
				SelectableTripView tv = (SelectableTripView) v;
				if (tv.isSelected()){
					result.add(tv.getTrip());
				}
			}
		}
		return result;
	}
	
	public TripSelectionListener getSelectionListener() {
		return selectionListener;
	}
	
	private void init() {
		setTitle(I18n.get("TripSelectionTitle"));
		
		View root = getLayoutInflater().inflate(R.layout.trip_choice_dialog, null);
		setContentView(root);
		
		Button select = (Button) findViewById(R.id.trip_choice_submit);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelectionListener() != null){
					// The dialog stays open after a submit, so closing it is left to the listener.
					getSelectionListener().onTripsSelected(getSelectedTrips());
				}
			}
		});
		Button cancel = (Button) findViewById(R.id.trip_choice_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelectionListener() != null){
					getSelectionListener().onTripSelectionCanceled();
				}
				cancel();
			}
		});

		tripList = (LinearLayout) findViewById(R.id.trip_list);
		// Requires the global value "Trips" to be present and to be an ArrayList of Trip.
		ArrayList<Trip> trips = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");
		for(Trip trip:trips){
			// Each view gets this dialog as its listener, so every selection change reaches
			// onSelectionChanged.
			SelectableTripView tv = new SelectableTripView(getContext(), R.style.EfaView);
			tv.setListener(this);
			tv.setTrip(trip);
			tripList.addView(tv);
		}
		tripList.postInvalidate();
	}
	
	public boolean isMultipleChoice() {
		return isMultipleChoice;
	}

	@Override
	public void onSelectionChanged(SelectableTripView tripView) {
		// Acts only when a view becomes selected in single-choice mode, and deselecting a view
		// leaves the others untouched. The cast assumes every child of the list is a
		// SelectableTripView.
		if (tripView.isSelected() && !isMultipleChoice){
			for(int i = 0;i<tripList.getChildCount();i++){
				View view =  tripList.getChildAt(i);
				if (view != tripView){
					((SelectableTripView)view).setSelected(false);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Because setContentView runs again on each start, reopening the dialog rebuilds the trip
		// views and drops the earlier selection.
		init();
	}
	
	public void setMultipleChoice(boolean isMutlipleChoice) {
		this.isMultipleChoice = isMutlipleChoice;
	}
	
	public void setSelectionListener(TripSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
}
