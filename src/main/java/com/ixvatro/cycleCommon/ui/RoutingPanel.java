/*
 * Shows origin and destination in two autocomplete inputs, keeps them in step with the routing
 * history held by the routing controller, and swaps an options area between a full and an empty
 * layout when the options text is clicked. setRoutingController must run before initUI,
 * clearPanel, fillPanel, setOrigin or setDestination, since each of them reads the controller's
 * routing history. The layout must also contain the input and options views that these methods
 * look up by id. initUI binds the options click first and then copies the history into the inputs.
 */
package com.ixvatro.cycleCommon.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.routing.OdvListAdapterWithFiltering;
import com.ixvatro.cycleCommon.controllers.routing.OdvSelectionHandler;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.efa.basic.Odv;

import java.util.List;

/**
 * This component is responsible for the part of the UI which allows user to select origin and destination.
 * The component contains an expandable part which holds the routing options. Origin destination
 * tab must be displayed always because it is the context of all other options and routing results.
 */
public class RoutingPanel extends RelativeLayout implements OdvSelectionHandler {
	
	protected RoutingPanelListener listener;
	@Deprecated
	protected RoutingOptions routingOptions;
	protected RoutingController routingController;
	/**
	 * Starts false and records whether the full options layout is currently inflated in the
	 * options container.
	 */
	protected boolean optionsAreExpanded;
	protected int originMot=107;
	protected Activity uiActivity;

	public RoutingPanel(Context context) {
		super(context);
		
	}

	public RoutingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public RoutingPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addViaStop(Odv via, int viaMot, long interchangeDuration) {
	}
	
	/**
	 * Clears origin and destination in both the routing history and the inputs, and leaves both
	 * inputs with no adapter attached; a later fillPanel then leaves the inputs empty because both
	 * history entries are null.
	 */
	public void clearPanel(){
		//clear routing history
		routingController.getRoutingHistory().setOrigin(null);
		AutoCompleteTextViewWithIcon originInput = ((AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input));
		originInput.setText("");
		originInput.setAdapter((OdvListAdapterWithFiltering)null);
		
		routingController.getRoutingHistory().setDestination(null);
		AutoCompleteTextViewWithIcon destInput = ((AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input));
		destInput.setText("");
		destInput.setAdapter((OdvListAdapterWithFiltering)null);
	}
	
	/**
	 * Binds the options click handler and then writes the stored origin and destination names into
	 * the inputs.
	 */
	public void initUI() {
		initRoutingPanelOptions();
		fillPanel();
	}
	
	/**
	 * Fill the content of the routing panel based on data from routing history.
	 */
	protected void fillPanel() {
		// fill origin data
		Odv origin = routingController.getRoutingHistory().getOrigin();
		AutoCompleteTextViewWithIcon originInput = ((AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input));
		// A null history entry leaves the input's current text untouched.
		if (origin != null) {
			// The current adapter is detached while the name is written and then put back, so the
			// text is set with no adapter attached and the input keeps its suggestion list
			// afterwards.
			OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) originInput.getAdapter();
			originInput.setAdapter((OdvListAdapterWithFiltering)null);
			originInput.setText(origin.getFullName());
			originInput.setAdapter(adapter);
		}
		// fill destination data
		Odv dest = routingController.getRoutingHistory().getDestination();
		AutoCompleteTextViewWithIcon destInput = ((AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input));
		if (dest != null) {
			OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) destInput.getAdapter();
			destInput.setAdapter((OdvListAdapterWithFiltering)null);
			destInput.setText(dest.getFullName());
			destInput.setAdapter(adapter);
		}
	}

	/**
	 * A null origin is ignored; otherwise the history is updated first, and then the input shows
	 * the origin's full name using the same detach, set text and reattach steps as fillPanel.
	 */
	public void setOrigin(Odv origin) {
		if(origin!=null){
			routingController.getRoutingHistory().setOrigin(origin);
			AutoCompleteTextViewWithIcon originInput = ((AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input));
			OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) originInput.getAdapter();
			originInput.setAdapter((OdvListAdapterWithFiltering)null);
			originInput.setText(origin.getFullName());
			originInput.setAdapter(adapter);
		}
	}

	/**
	 * Mirrors setOrigin for the destination: null is ignored, the history is written first, and
	 * then the input text is set with its adapter detached.
	 */
	public void setDestination(Odv destination) {
		if (destination!=null){
			routingController.getRoutingHistory().setDestination(destination);
			AutoCompleteTextViewWithIcon destInput = ((AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input));
			OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) destInput.getAdapter();
			destInput.setAdapter((OdvListAdapterWithFiltering)null);
			destInput.setText(destination.getFullName());
			destInput.setAdapter(adapter);
		}
	}

	public void setVias(List<Odv> vias) {
	}
	
	/**
	 * Each call replaces the container content, inflating the full options layout when collapsed
	 * and the empty one when expanded, and then flips the flag. Starting from false, the first
	 * click shows the options and sets the flag to true; the second click empties the container
	 * and sets it back to false.
	 */
	protected void toggleOptions(){
		LinearLayout optionsContainer = (LinearLayout) findViewById(R.id.routing_activity_options_container);
		optionsContainer.removeAllViews();
		if(optionsAreExpanded){
			View.inflate(getContext(), R.layout.tabbed_routing_panel_options_empty, optionsContainer);
		} else {
			View.inflate(getContext(), R.layout.tabbed_routing_panel_options, optionsContainer);
		}
		optionsAreExpanded = !optionsAreExpanded;
		// Binds the click handler again on whatever view now carries the options text id, which
		// can belong to the layout just inflated.
		initRoutingPanelOptions();
	}
	
	/**
	 * Needs a view with the options text id in the current hierarchy; clicking it calls
	 * toggleOptions.
	 */
	protected void initRoutingPanelOptions(){
		TextView options = (TextView) findViewById(R.id.routing_activity_options_textview);
		options.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleOptions();
			}
		});
	}
	
	public void onResume() {
	}
	
	public void onPause() {
	}

	public RoutingPanelListener getListener() {
		return listener;
	}

	public void setListener(RoutingPanelListener listener) {
		this.listener = listener;
	}
	
	public void setOriginMot(int originMot){
		this.originMot=originMot;
	}

	public RoutingController getRoutingController() {
		return routingController;
	}

	public void setRoutingController(RoutingController routingController) {
		this.routingController = routingController;
	}

	public void updateTimeDate(Long dateTimeInUMT, boolean arrival) {

	}

	/**
	 * Callback if user selected a date on this panel.
	 */
	public void userSelectedDate() {
	}

	/**
	 * Callback if user selected "Now" on this panel.
	 */
	public void userSelectedNow() {
	}

	/**
	 * Called when the calculate button is clicked.
	 */
	public void onCalculateButtonClicked(View activity) {
	}
	
	/**
	 * Callbacks that the panel's host receives, registered through setListener.
	 */
	public interface RoutingPanelListener {
		
		public void onDateTimeViewClicked(View source);
		
		public void onDateTimeChanged(long dateTimeInUTM, boolean departure);
		
		public void onViaOdvChanged(int position, Odv newSelectedOdv, int mot, long shiftMillis);
		
		public void onDestinationChanged(Odv newDestinationOdv);
		
		public void onOriginChanged(Odv newOriginOdv);
		
		public void onMotTypeChanged(int motType);
		
		public void onRoutingOptionsChanged(RoutingOptions routingOptions);

		public void onRoutingHistoryClicked();

		/**
		 * Callback when user clicked Calculate button from the routing panel.
		 * @param source the clicked view.
		 */
		public void onCalculateButtonClicked(View source);
	}

	/**
	 * OdvSelectionHandler callback; it has no effect in this class.
	 */
	@Override
	public void onClick(Odv odv, View v) {
		
	}
	
	/**
	 * Set the activity used as the default UI thread.
	 */
	public void setUIThreadActivity(Activity activity){
		uiActivity = activity;
	}
	
}
