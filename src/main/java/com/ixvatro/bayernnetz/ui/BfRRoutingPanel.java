/*
 * Drives the route-entry form of a bicycle trip planner: an origin box, a destination box, via
 * rows added at runtime, and an options block. A place picked or cleared in any box goes into both
 * the routing controller and its routing history, and the change is reported to the panel
 * listener. Via rows are stacked in a RelativeLayout, each placed BELOW the one before it, and the
 * order is kept in viaContainerIDs. Two further lists, kept in the same order, map each row to its
 * via index. initUI must run first: it puts the origin and destination ids into that list and then
 * rebuilds the form from the history. A "current position" pick is resolved in the background
 * through a location listener and a StopFinderRequest, while a shared progress dialog is shown.
 */
package com.ixvatro.bayernnetz.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.bayernnetz.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.controllers.routing.OdvListAdapterWithFiltering;
import com.ixvatro.cycleCommon.controllers.routing.ViaStop;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.RoutingPanel;
import com.ixvatro.cycleCommon.ui.dateslider.DateSlider;
import com.ixvatro.cycleCommon.ui.dateslider.DateTimeSlider;
import com.ixvatro.cycleCommon.ui.dialogs.AverageSpeedDialog;
import com.ixvatro.cycleCommon.ui.dialogs.InterchangeDurationDialog;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BfRRoutingPanel extends RoutingPanel implements AutoCompleteTextViewWithIcon.TextBoxListener, View.OnFocusChangeListener {
		
	/**
	 * View ids in screen order: origin input first, then one entry per via row, then destination
	 * input last. Each row's layout rule points at the id before it. initUI adds the two fixed
	 * ids, so the list never has fewer than two entries once the panel is set up.
	 */
	List<Integer> viaContainerIDs=new ArrayList<Integer>();
	/**
	 * Ids of the via rows only, in the order they were added. New rows always go in just before
	 * the destination, so this is also their screen order. The position of an id here is the via
	 * index used for the routing history.
	 */
	List<Integer> usedContainerIDsForVias=new ArrayList<Integer>();
	/**
	 * Tags of the via text boxes, kept in step with usedContainerIDsForVias. Position i belongs to
	 * the same via as position i there. The index of a box's tag is the via index passed to the
	 * controller and the listener.
	 */
	List<String> viaTextBoxTags=new ArrayList<String>();
	/**
	 * Progress dialog shown while the current position is being found. Shared by the pick handler
	 * and the location and request callbacks, each of which dismisses it when it is non-null.
	 */
	private Dialog dialog;
	
	/**
	 * While this is non-null, dateTimeRunnable keeps posting itself again. Setting it to null
	 * after removing callbacks ends the chain.
	 */
	Handler dateTimeUpdateHandler=null;
	/**
	 * Writes the current local date and time into the date-time label and re-posts itself 10000 ms
	 * later. The chain stops when the label is missing or the handler has been set to null.
	 */
	Runnable dateTimeRunnable=new Runnable() {
		
		@Override
		public void run() {
			TextView dateTime=(TextView)findViewById(R.id.routing_activity_datetime_input);
			if(dateTime!=null){
				dateTime.setText(DateTimeHelper.getLocalizedDateTime(Calendar.getInstance().getTime(), ((CycleCommonApp)getContext().getApplicationContext()).getContextLocale(), true));
				if(dateTimeUpdateHandler!=null){
					dateTimeUpdateHandler.postDelayed(this, 10000);
				}
			}
			
		}
	};
	
	/**
	 * Prefix for the tag of each via row's delete button, followed by the row's container id. The
	 * visibility helpers find these buttons by this prefix alone.
	 */
	private static final String TAG_REMOVE_VIA_BUTTON="remove_via";
	
	public BfRRoutingPanel(Context context) {
		super(context);
	}
	
	public BfRRoutingPanel(Context context, AttributeSet attrs) {
		super(context,attrs);		
	}
	
	public BfRRoutingPanel(Context context, AttributeSet attrs, int defStyle){
	    super (context, attrs, defStyle);
    }
	
	private void activateNewTripButton() {
		Button newButton=(Button)findViewById(R.id.routing_activity_newtrip);
		newButton.setVisibility(View.VISIBLE);
	}
	
	// mot 107: bicycle, mot 102: carry bike
	protected void addViaStop(){
		addViaStop(new Odv(), 107,-1);
	}
	
	@Override
	public void addViaStop(Odv via,final int viaMot, long interchangeDuration) {
		addViaStop(via, viaMot, interchangeDuration, true);
	}
	
	/**
	 * Builds one via row and links it into the layout chain. The row holds, in this order, a
	 * hidden delete button, the place text box, an interchange-duration button and a MOT toggle.
	 * Rows are stacked under the previous row and the destination is moved under the new row. It
	 * reads the last two entries of viaContainerIDs, so it needs initUI to have run. Pass
	 * isReallyNewVia false when rebuilding from history, so the listener is not told about vias
	 * that are not new.
	 */
	public void addViaStop(Odv via,final int viaMot, long interchangeDuration, boolean isReallyNewVia) {
		// All delete buttons are hidden before the new one (also created hidden) is added. This
		// keeps every delete button in the same state, which getVisibilityOfRemoveViaButtons
		// relies on.
		setVisibilityOfRemoveViaButtons(View.GONE);
		
		final int containerID=UIHelper.findUnusedId(this);
		// The entry just before the destination is the view the new row must sit below. Example:
		// with [origin, destination] it is origin. With [origin, A, destination] it is A.
		int previous=viaContainerIDs.get(viaContainerIDs.size()-2);
		// Inserts just before the last entry, so the destination stays last. Example: [origin, A,
		// destination] becomes [origin, A, newRow, destination].
		viaContainerIDs.add(viaContainerIDs.size()-1,containerID);
		usedContainerIDsForVias.add(containerID);
		LinearLayout viaRow=new LinearLayout(getContext());
		viaRow.setOrientation(LinearLayout.HORIZONTAL);
		viaRow.setId(containerID);
		
		// The origin box's left margin is reused so via rows line up with it. Half of it is used
		// as spacing around the row buttons: a margin of 20 gives 10.
		RelativeLayout.LayoutParams srcInputParams=(RelativeLayout.LayoutParams)((AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input)).getLayoutParams();
		int leftMargin=srcInputParams.leftMargin;

		final ImageButton deleteVia=new ImageButton(getContext());
		deleteVia.setVisibility(View.GONE);
		deleteVia.setTag(TAG_REMOVE_VIA_BUTTON+containerID);
		deleteVia.setBackgroundResource(R.drawable.routing_panel_delete_via_button);
		// Removes this row. If only origin and destination are left, it also hides the delete
		// buttons and resets and hides the "remove via" label.
		deleteVia.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				removeViaStop(containerID);
				if(viaContainerIDs.size()==2){ //destination + origin -> keine via stops mehr vorhanden!
					setVisibilityOfRemoveViaButtons(View.GONE);
					TextView removeVia=(TextView)findViewById(R.id.routing_activity_remove_via);
					if(removeVia!=null){
						removeVia.setText(R.string.remove_via);
						removeVia.setVisibility(View.GONE);
					}
				}
			}
		});
		LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(0, 5, (int)(leftMargin/2),0);
		deleteVia.setLayoutParams(buttonParams);
		
		viaRow.addView(deleteVia);
		
		// The via text box sends its pick and text-change events back to this panel. Its tag is
		// how those events are mapped to a via index.
		final AutoCompleteTextViewWithIcon textView=new AutoCompleteTextViewWithIcon(getContext());
		textView.setSingleLine(true);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		textView.setTextColor(getResources().getColor(android.R.color.black));
		textView.setHint(R.string.routing_activity_via_input_hint);
        LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.weight=1f;
        textView.setLayoutParams(textParams);
        textView.setListener(this);
        // The tag number is the list size before the add, or the next number not in use after a
        // removal. For example, the third box added to an empty list gets "ViaTextBox2".
        int tagNumber=viaTextBoxTags.size();
        while(viaTextBoxTags.contains("ViaTextBox"+tagNumber)) tagNumber++;
        textView.setTag("ViaTextBox"+tagNumber);
        textView.setOnFocusChangeListener(this);
        viaTextBoxTags.add(textView.getTag().toString());
		viaRow.addView(textView);
		
		// The controller is given the new box together with the via place, MOT and interchange
		// duration, so it can register this via. This happens after the tag is set and the box is
		// in the row.
		routingController.initViaTextView(textView, via, viaMot, interchangeDuration,this);
		
		final ImageButton interchangeDurationButton=new ImageButton(getContext());
		interchangeDurationButton.setBackgroundResource(R.drawable.routing_panel_interchange_duration);
        // The via index is worked out on each click from the row's current position in
        // viaContainerIDs, minus one for the origin entry. This keeps it correct after earlier
        // rows are removed.
        interchangeDurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	InterchangeDurationDialog dlg=new InterchangeDurationDialog(getContext());
				dlg.setListener(listener);
				dlg.show(routingController,viaContainerIDs.indexOf(containerID)-1, routingController.getInterchangeDuration(viaContainerIDs.indexOf(containerID)-1),true);
            }
        });
		LinearLayout.LayoutParams interchangeDurationParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		interchangeDurationParams.setMargins((int)(leftMargin/2), 5, (int)(leftMargin/2),0);
		interchangeDurationButton.setLayoutParams(interchangeDurationParams);
		
		viaRow.addView(interchangeDurationButton);
				
		// Toggles this via between code 107 and code 102, swaps the icon, updates the controller,
		// and reports the via's current data to the listener. The listener index comes from the
		// box tag.
		final ImageButton motButton=new ImageButton(getContext());
		View originMotButton=findViewById(R.id.routing_activity_mot_selection);
		LinearLayout.LayoutParams motParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The right margin is copied from the origin's MOT button so the via toggles line up with
		// it.
		motParams.setMargins(0, 5, ((RelativeLayout.LayoutParams)originMotButton.getLayoutParams()).rightMargin,0);
		motButton.setLayoutParams(motParams);
		motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_bicycle);
		motButton.setOnClickListener(new View.OnClickListener() {
			int mot=107;
			@Override
			public void onClick(View v) {
				if(mot==107){
					motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_carrybike);
					mot=102;
				}else{
					motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_bicycle);
					mot=107;
				}
				
				routingController.updateMot(viaContainerIDs.indexOf(containerID)-1,mot,true);
				if(listener!=null){
					// The via index is looked up through the tag list on each click, so it still
					// matches after other rows have been removed.
					int index=viaTextBoxTags.indexOf(textView.getTag());
					listener.onViaOdvChanged(index, (Odv) routingController.getViaStops().get(index), routingController.getViaMot(index), routingController.getInterchangeDuration(index));
				}
            }
        });
		viaRow.addView(motButton);
		// Only the icon reflects a passed-in carry-bike code. A value other than 102 keeps the
		// bicycle icon.
		if(viaMot==102){
			motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_carrybike);
		}
		
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

		// Anchors the row under the previous entry and indents it by the origin box's left margin.
		params.addRule(RelativeLayout.BELOW,previous);
		params.setMargins(leftMargin,0,0,0);
		viaRow.setLayoutParams(params);
		
		RelativeLayout parent=(RelativeLayout)findViewById(R.id.routing_activity_routing_panel);
		parent.addView(viaRow);
		
		AutoCompleteTextViewWithIcon destinationInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input);
		RelativeLayout.LayoutParams destParams=(RelativeLayout.LayoutParams)destinationInput.getLayoutParams();
		// Moves the destination below the new row so the chain stays unbroken: origin, vias in
		// order, destination.
		destParams.addRule(RelativeLayout.BELOW,viaRow.getId());
		destinationInput.setLayoutParams(destParams);
		
		View removeVia=findViewById(R.id.routing_activity_remove_via);
		// The "remove via" label is shown as soon as at least one via exists.
		if(removeVia!=null && removeVia.getVisibility()!=View.VISIBLE){
			removeVia.setVisibility(View.VISIBLE);
		}
		// Only a via that is both new and not an empty Odv is reported to the listener. Empty
		// placeholders from the add button, and rows rebuilt from history, are not reported.
		if(listener!=null && !via.equals(new Odv()) && isReallyNewVia){
			listener.onViaOdvChanged(viaTextBoxTags.indexOf(textView.getTag()),via, routingController.getViaMot(viaTextBoxTags.indexOf(textView.getTag())),routingController.getInterchangeDuration(viaTextBoxTags.indexOf(textView.getTag())));
		}
		// The logged count leaves out the two fixed entries for origin and destination.
		MDVLogger.d("Sharing", "add via completed: viaContainerIDs="+(viaContainerIDs.size()-2));
		return;
	}
	
	/**
	 * Clears the base panel, then removes every via row. It loops over a copy of the id list
	 * because removeViaStop shrinks the list while the loop runs. Both via lists are cleared at
	 * the end.
	 */
	@Override
	public void clearPanel(){
		super.clearPanel();
		for(Integer id:new ArrayList<Integer>(usedContainerIDsForVias)){
			removeViaStop(id);
		}
		usedContainerIDsForVias.clear();
		viaTextBoxTags.clear();
		MDVLogger.d("Sharing", "clear routingpanel completed: viaContainerIDs.size="+viaContainerIDs.size());
	}
	
	/**
	 * Clears the box the pick was made in, in both the controller and the history, and empties its
	 * text. This is done through fillWithSelectedOdv with a null place.
	 */
	public void currentPositionPollingFailed(final View view){
		fillWithSelectedOdv(view, null, true);
	}
	
	/**
	 * Shows a cancellable progress dialog while the position is being found. Nothing happens when
	 * the context is not an Activity. Cancelling removes the location listener and clears the box.
	 */
	public void currentPositionPollingStarted(final View view, final GlobalDataManager.CurrentOdvListener odvListener){
		if(getContext() instanceof Activity){
			final CustomDialogDesigner.Builder builder=new CustomDialogDesigner.Builder(getContext());
			builder.setTitle(getContext().getString(R.string.determine_current_position));
			builder.setMessage(R.string.please_wait);
			builder.setCloseButtonText(R.string.cancel);
			builder.setShowProgress(true);
			builder.setOnCloseButtonListener(new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	               dialog.dismiss();
	               GlobalDataManager.getInstance().removeLocationListener(odvListener);
	               currentPositionPollingFailed(view);
	            }
	        });
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any dialog still open is dismissed before the field is overwritten, so only
					// one progress dialog is kept. This runs on the UI thread.
					if(dialog!=null){
						dialog.dismiss();
					}
					dialog=builder.create();
					dialog.show();
				}
			});
			
		}
	}
	
	private void deactivateNewTripButton() {
		Button newButton=(Button)findViewById(R.id.routing_activity_newtrip);
		newButton.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds the form from the routing history: origin and destination text, then one row per
	 * stored via.
	 */
	@Override
	protected void fillPanel() {
		//origin
		Odv origin=routingController.getRoutingHistory().getOrigin();
		AutoCompleteTextViewWithIcon originInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input);
		originInput.setOnFocusChangeListener(this);
		if(origin!=null){
			// The adapter is taken off while the text is set and then put back. This way the
			// programmatic text does not start the adapter's filtering.
			OdvListAdapterWithFiltering adapter=(OdvListAdapterWithFiltering)originInput.getAdapter();
			originInput.setAdapter((OdvListAdapterWithFiltering)null);
			originInput.setText(origin.getFullName());
			originInput.setAdapter(adapter);
		}
		originInput.setListener(this);
		
		//destination
		Odv dest=routingController.getRoutingHistory().getDestination();
		AutoCompleteTextViewWithIcon destInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input);
		destInput.setOnFocusChangeListener(this);
		if(dest!=null){
			OdvListAdapterWithFiltering adapter=(OdvListAdapterWithFiltering)destInput.getAdapter();
			destInput.setAdapter((OdvListAdapterWithFiltering)null);
			destInput.setText(dest.getFullName());
			destInput.setAdapter(adapter);
		}
		destInput.setListener(this);
		
		//vias
		for(ViaStop viaStop:routingController.getRoutingHistory().getVias()){
			// Rebuilds each via without a listener event. The stored duration is divided by 60000
			// (1000 ms × 60), so a history value of 300000 becomes 5.
			addViaStop(viaStop.stop, viaStop.mot,viaStop.interchangeDuration/(1000*60), false);
		}
	}
	
	/**
	 * Stores a picked place, or null to clear it, for whichever box view is. The work is posted to
	 * the UI thread and only happens when the context is an Activity. updateView also rewrites the
	 * box's text, which is needed when the pick did not come from typing in the box. A non-null
	 * place makes the new-trip button visible.
	 */
	private void fillWithSelectedOdv(final View view,final Odv odv, final boolean updateView){
		if(getContext() instanceof Activity){
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// The history gets the place object itself while the controller gets a copy,
					// so the two do not share one mutable Odv.
					if(view.getId()==R.id.routing_activity_origin_input){
						routingController.getRoutingHistory().setOrigin(odv);
						if(odv!=null){
							routingController.setOrigin(odv.copy());
						}else{
							routingController.setOrigin(odv);
						}
						
					}else if(view.getId()==R.id.routing_activity_destination_input){
						routingController.getRoutingHistory().setDestination(odv);
						if(odv!=null){
							routingController.setDestination(odv.copy());
						}else{
							routingController.setDestination(odv);
						}
					}else { 
						// Any other view is taken to be a via box. Its tag's position in
						// viaTextBoxTags is the via index, and -1 if the tag is not listed.
						Odv copy=null;
						if(odv!=null){
							copy=odv.copy();
						}
						routingController.setViaStop(viaTextBoxTags.indexOf(view.getTag()), copy,true);
						if(listener!=null){
							listener.onViaOdvChanged(viaTextBoxTags.indexOf(view.getTag()), copy, routingController.getViaMot(viaTextBoxTags.indexOf(view.getTag())), routingController.getInterchangeDuration(viaTextBoxTags.indexOf(view.getTag())));
						}
					}
					
					// Every pick goes into the recent-places provider, including null when a box
					// is cleared.
					routingController.addToRecentOdvsProvider(odv);
					// The ignore flag is set on the box just before setText, so it applies to this
					// programmatic change. A null place empties the box.
					if(updateView){
						((AutoCompleteTextViewWithIcon)view).setIgnoreNextTextChange(true);
						if(odv!=null){
							((AutoCompleteTextViewWithIcon)view).setText(odv.getFullName());
						}else{
							((AutoCompleteTextViewWithIcon)view).setText("");
						}
					}
					
					if(odv!=null){
						activateNewTripButton();
					}
				}
			});
			
		}
	}
	
	/**
	 * Returns the visibility of the first delete button found in any row, or -1 when no via row
	 * exists. One button is enough because all of them are always switched together.
	 */
	private int getVisibilityOfRemoveViaButtons() {
		RelativeLayout routingPanel=(RelativeLayout)findViewById(R.id.routing_activity_routing_panel);
		for(int i=0;i<routingPanel.getChildCount();i++){
			View view=routingPanel.getChildAt(i);
			if(view instanceof LinearLayout){
				LinearLayout row=(LinearLayout)view;
				for(int j=0;j<row.getChildCount();j++){
					View child=row.getChildAt(j);
					// Only children with a String tag are checked. Children without a tag are
					// skipped.
					if(child.getTag() instanceof String){
						if(((String) child.getTag()).startsWith(TAG_REMOVE_VIA_BUTTON)){
							return child.getVisibility();
						}else{
							continue;
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Wires the options block, but only when the options are expanded: departure date-time, the
	 * bayernnetz switch, average speed and avoid-climbs. Each option is stored as a String in the
	 * current profile's preferences, under the key given by its view's tag. Every change is
	 * reported to the listener.
	 */
	@Override
	protected void initRoutingPanelOptions() {
		super.initRoutingPanelOptions();
		
		if(optionsAreExpanded){
			final Calendar cal=Calendar.getInstance();
			// The slider and label start at the history's departure timestamp when it is positive.
			// Otherwise they use the current time.
			if(routingController.getRoutingHistory().getTimestamp()>0){
				cal.setTimeInMillis(routingController.getRoutingHistory().getTimestamp());
			}
			final TextView dateTime=(TextView) findViewById(R.id.routing_activity_datetime_input);
			dateTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DateTimeSlider dts=new DateTimeSlider(getContext(), new DateSlider.OnDateSetListener() {
						@Override
						public void onDateSet(DateSlider view, Calendar selectedDate) {
							// Picking a date stops the automatic label update, so the chosen time
							// is not overwritten on the next tick.
							if(dateTimeUpdateHandler!=null){
								dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
								dateTimeUpdateHandler=null;
							}
							dateTime.setText(DateTimeHelper.getLocalizedDateTime(selectedDate.getTime(), ((CycleCommonApp)getContext().getApplicationContext()).getContextLocale(), true));
							
							// The chosen time goes to the controller and the listener as
							// milliseconds, with false as the second argument.
							routingController.setDepartureTimestamp(selectedDate.getTimeInMillis(), false);
							if(listener!=null){
								listener.onDateTimeChanged(selectedDate.getTimeInMillis(), false);
							}
						}
					},cal);
					dts.show();
				}
			}); 
			dateTime.setText(DateTimeHelper.getLocalizedDateTime(cal.getTime(), ((CycleCommonApp)getContext().getApplicationContext()).getContextLocale(), true));
			
			final TextView useBayernnetz=(TextView) findViewById(R.id.routing_activity_use_bayernnetz);
			final String key=(String) useBayernnetz.getTag();
			useBayernnetz.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current state is read from the label text. The on text switches to off
					// and stores "false", and any other text switches to on and stores "true".
					if(useBayernnetz.getText().toString().equals(getContext().getString(R.string.use_bayernnetz_on))){
						useBayernnetz.setText(R.string.use_bayernnetz_off);
						useBayernnetz.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_bayernnetz_normal,0,0,0);
						ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString(key, "false").commit();
					}else{
						useBayernnetz.setText(R.string.use_bayernnetz_on);
						useBayernnetz.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_bayernnetz_pressed,0,0,0);
						ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString(key, "true").commit();
					}
					if(listener!=null){
						listener.onRoutingOptionsChanged(null);
					}
				}
			});
			// The default is "false". Boolean.valueOf is true only for "true" in any letter case,
			// so any other stored text shows the switch as off.
			String value=ProfileManager.getInstance().getCurrentEfaPrefs().getString(key, "false");
			boolean enabled=Boolean.valueOf(value);
			if(enabled){
				useBayernnetz.setText(R.string.use_bayernnetz_on);
				useBayernnetz.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_bayernnetz_pressed,0,0,0);
			}else{
				useBayernnetz.setText(R.string.use_bayernnetz_off);
				useBayernnetz.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_bayernnetz_normal,0,0,0);
			}
			
			// Opens a speed dialog. The chosen value is shown as "<prompt>: <value> km/h" and
			// stored as the raw string.
			final TextView averageSpeed=(TextView) findViewById(R.id.routing_activity_averagespeed);
			averageSpeed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AverageSpeedDialog speedDialog = new AverageSpeedDialog(getContext(),
							new AverageSpeedDialog.AverageSpeedDialogListener() {
								
								@Override
								public void onAverageSpeedSelected(Dialog dialog, String data) {
									averageSpeed.setText(getContext().
											getString(R.string.speed_spinner_prompt)
											+ ": " + data
											+ " km/h");
									ProfileManager.getInstance().getCurrentEfaPrefs()
										.edit().putString((String)averageSpeed.getTag(), data).commit();		
									if(listener!=null){
										listener.onRoutingOptionsChanged(null);
									}
								}
							});
					speedDialog.show();
				}
			}); 
			// A missing setting shows 16, for example "<prompt>: 16 km/h".
			String speed=ProfileManager.getInstance().getCurrentEfaPrefs().getString((String)averageSpeed.getTag(), "16");
			averageSpeed.setText(getContext().getString(R.string.speed_spinner_prompt) + ": " + speed + " km/h");
			final TextView avoidClimbs=(TextView) findViewById(R.id.routing_activity_avoid_climbs);
			avoidClimbs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The label and icon are paired the other way round from the bayernnetz
					// switch. The "on" text goes with the climb_normal icon and stores "true", and
					// the "off" text goes with the climb_pressed icon and stores "false".
					if(avoidClimbs.getText().toString().equals(getContext().getString(R.string.avoid_climbs_off))){
						avoidClimbs.setText(R.string.avoid_climbs_on);
						avoidClimbs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_climb_normal,0,0,0);
						ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString((String)avoidClimbs.getTag(), "true").commit();		
					}else{
						avoidClimbs.setText(R.string.avoid_climbs_off);
						avoidClimbs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_climb_pressed,0,0,0);
						ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString((String)avoidClimbs.getTag(), "false").commit();
					}
					if(listener!=null){
						listener.onRoutingOptionsChanged(null);
					}
				}
			});
			value=ProfileManager.getInstance().getCurrentEfaPrefs().getString((String)avoidClimbs.getTag(), "false");
			// enabled holds the opposite of the stored value. Stored "true" makes it false, which
			// shows the "on" text, matching what a click stores.
			enabled=!Boolean.valueOf(value);
			if(!enabled){
				avoidClimbs.setText(R.string.avoid_climbs_on);
				avoidClimbs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_climb_normal,0,0,0);
			}else{
				avoidClimbs.setText(R.string.avoid_climbs_off);
				avoidClimbs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.routing_panel_options_climb_pressed,0,0,0);
			}
			
		}
        
	}

	/**
	 * Sets up the whole panel once: options, button listeners, the origin MOT toggle and the via
	 * controls. Only after that does it put origin and destination into viaContainerIDs and call
	 * fillPanel. fillPanel's addViaStop calls need those two entries.
	 */
	@Override
	public void initUI() {
		initRoutingPanelOptions();
		
		Button calculateButton=(Button)findViewById(R.id.routing_activity_calculate); 
		calculateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCalculateButtonClicked(v);
			}
		});
		
		// The new-trip button asks for confirmation. Confirming resets the whole form and hides
		// the button again.
		final Button newButton=(Button) findViewById(R.id.routing_activity_newtrip);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialogDesigner.Builder areYouSureBuilder = new CustomDialogDesigner.Builder(getContext());
				areYouSureBuilder.setMessage(R.string.new_button_are_you_sure);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				int px=(int)getContext().getResources().getDimension(R.dimen.container_margin);
				params.setMargins(2 * px, 0, px, 0);
				TextView areYouSureDescription=new TextView(getContext());
				areYouSureDescription.setLayoutParams(params);
				areYouSureBuilder.setAdditionalContentView(areYouSureDescription);
				areYouSureBuilder.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface areYouSureDialog, int which) {
								areYouSureDialog.dismiss();
								resetPanel();
								newButton.setVisibility(View.GONE);
							}
						});
				areYouSureBuilder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								return;
							}
						});
				areYouSureBuilder.create().show();
			}
		});
		// The button is shown at start-up when the history already holds an origin, a destination,
		// or at least one via.
		if(getRoutingController().getRoutingHistory().getOrigin()!=null 
				|| getRoutingController().getRoutingHistory().getDestination()!=null 
				|| (getRoutingController().getRoutingHistory().getVias()!=null && 
					!getRoutingController().getRoutingHistory().getVias().isEmpty())){
			activateNewTripButton();
		}
		
		final ImageButton motButton=(ImageButton)findViewById(R.id.routing_activity_mot_selection);
		
		motButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Switches the origin MOT between 107 and 102, updates the icon and reports the
            	// new code to the listener.
            	if(originMot==107){
    				motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_carrybike);
    				originMot=102;
    			}else{
    				motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_bicycle);
    				originMot=107;
    			}
            	if(listener!=null){
					listener.onMotTypeChanged(originMot);
				}
            }
        });
		
		// The icon is synced with originMot at start-up. Any value other than 107 shows the
		// carry-bike icon.
		if(originMot==107){
			motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_bicycle);
		}else{
			motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_carrybike);
		}
		
		TextView addVia=(TextView) findViewById(R.id.routing_activity_add_via);
		addVia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				addViaStop();
			}
		});
		
		findViewById(R.id.routing_activity_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRoutingHistoryClicked();
			}
		});
		
		// Shows or hides all delete buttons together and switches the label between its two texts.
		// This does nothing while there are no vias (two entries only).
		final TextView removeVia=(TextView) findViewById(R.id.routing_activity_remove_via);
		removeVia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(viaContainerIDs.size()>2){ //mehr als origin + destination vorhanden
					if(getVisibilityOfRemoveViaButtons()==View.VISIBLE){
						setVisibilityOfRemoveViaButtons(View.GONE);
						removeVia.setText(R.string.remove_via);
					}else{
						setVisibilityOfRemoveViaButtons(View.VISIBLE);
						removeVia.setText(R.string.remove_via_finished);
					}
				}
			}
		});
		
		// The order matters: origin first and destination last, so that addViaStop can insert
		// before the last entry.
		viaContainerIDs.add(R.id.routing_activity_origin_input);
		viaContainerIDs.add(R.id.routing_activity_destination_input);
		
		
		fillPanel();
		
	}

	/**
	 * Before a calculation, via rows whose text is empty are removed.
	 */
	@Override
	public void onCalculateButtonClicked(View view) {
		removeEmptyViaStops();
	}
	
	/**
	 * Handles a place picked from a suggestion list. A normal pick is copied and stored right away
	 * without rewriting the box. A current-position pick starts location updates and shows the
	 * progress dialog. The resolved name is filled in later, with the box text rewritten. If
	 * location services are off, only a message is shown.
	 */
	@Override
	public void onClick(final Odv selectedOdv, final View view) {
		
		// The same Odv instance is filled in by the async callback for the current-position case.
		// At the end of this method it is still empty in that case, so the immediate store below
		// is skipped.
		final Odv odv=new Odv();
		
				
		if(selectedOdv!=null && selectedOdv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
			if(GlobalDataManager.getInstance().locationServicesEnabled()){
				GlobalDataManager.CurrentOdvListener listener=new GlobalDataManager.CurrentOdvListener(){
					@Override
					public void onNewCurrentOdv(final Odv current) {
						// The listener is removed after the first position, so only one lookup
						// request is made.
						GlobalDataManager.getInstance().removeLocationListener(this,false);
						
						// The position is turned into a named place by a stop-finder lookup on its
						// coordinates. The first match is used. No match, an abort, or stopped
						// location updates all clear the box and show a failure message.
						StopFinderRequest nameVerifier=new StopFinderRequest(current.getCoordX(), current.getCoordY(), current.getMapName(), true, new IHttpListener() {
							
							@Override
							public void onResponseReceived(HttpRequest request) {
								if(dialog!=null){
									dialog.dismiss();
								}
								if(((StopFinderRequest)request).getPossibleMatches().size()>0){
									odv.copyPropertiesOf((Odv)((StopFinderRequest)request).getPossibleMatches().get(0));
									fillWithSelectedOdv(view,odv,true);
								}else{
									MDVLogger.d("BfRRoutingPanel", "nameVerifier StopFinderRequest no odvs found");
									currentPositionPollingFailed(view);
									Toast.makeText(getContext(), getContext().getResources().getString(R.string.determine_current_position_failed), Toast.LENGTH_LONG).show();
								}
							}
							
							@Override
							public void onContentUpdate(HttpRequest request) {}
							
							@Override
							public void onAborted(HttpRequest request) {
								MDVLogger.d("BfRRoutingPanel", "nameVerifier StopFinderRequest aborted");
								if(dialog!=null){
									dialog.dismiss();
								}
								currentPositionPollingFailed(view);
								Toast.makeText(getContext(), getContext().getResources().getString(R.string.determine_current_position_failed), Toast.LENGTH_LONG).show();
							}
						});
						nameVerifier.start();	
					}
					
					@Override
					public void onUpdatesStopped() {
						MDVLogger.d("BfRRoutingPanel", "locationlistener updates stopped");
						if(dialog!=null){
							dialog.dismiss();
						}
						currentPositionPollingFailed(view);
						Toast.makeText(getContext(), getContext().getResources().getString(R.string.determine_current_position_failed), Toast.LENGTH_LONG).show();
					}
				};
				// The dialog is opened before location updates start, so it can be cancelled while
				// the updates run.
				currentPositionPollingStarted(view,listener);
				GlobalDataManager.getInstance().startLocationListeners(listener, 60000L);
			}else{
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_location_services), Toast.LENGTH_LONG).show();
			}
					
		}else{
			odv.copyPropertiesOf(selectedOdv);
		}
				
		// Only non-empty places are stored here. An empty Odv, as in the current-position case, is
		// left to the async path.
		if(!odv.equals(new Odv())){
			fillWithSelectedOdv(view,odv, false);
		}
		
		
	}
	
	/**
	 * Registered only on the place boxes, which is why the cast is done. When a box that already
	 * has text gets focus, the adapter's filter runs with an empty constraint.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		AutoCompleteTextView tv=(AutoCompleteTextView)v;
		if(hasFocus && !tv.getText().toString().equals("") && tv.getAdapter()!=null){
			((OdvListAdapterWithFiltering)tv.getAdapter()).getFilter().filter("");
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops the date-time update chain and detaches the focus listeners of the fixed boxes.
		// onResume attaches them again.
		if(dateTimeUpdateHandler!=null){
			dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
			dateTimeUpdateHandler=null;
		}
		AutoCompleteTextViewWithIcon originInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input);
		originInput.setOnFocusChangeListener(null);
		AutoCompleteTextViewWithIcon destInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input);
		destInput.setOnFocusChangeListener(null);
		
	}

	/**
	 * Re-attaches the focus listeners that onPause removed from the origin and destination boxes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		AutoCompleteTextViewWithIcon originInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input);
		originInput.setOnFocusChangeListener(this);
		AutoCompleteTextViewWithIcon destInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input);
		destInput.setOnFocusChangeListener(this);
		
	}

	/**
	 * Acts only when a box has been emptied. Origin and destination are cleared in the history and
	 * the controller. For a via, the stored place is dropped but the row stays. After either case,
	 * the new-trip button is hidden when nothing is left.
	 */
	@Override
	public void onTextChanged(AutoCompleteTextView source, String newContent) {
		if(newContent.equals("")){
			if(source.getId()==R.id.routing_activity_origin_input){
				routingController.getRoutingHistory().setOrigin(null);
				routingController.setOrigin(null);
				if(listener!=null){
					listener.onOriginChanged(null);
				}
			}else if(source.getId()==R.id.routing_activity_destination_input){
				routingController.getRoutingHistory().setDestination(null);
				routingController.setDestination(null);
				if(listener!=null){
					listener.onDestinationChanged(null);
				}
			}else{
				// The listener is called first because its arguments read the via's MOT and
				// interchange duration, which removeViaStopData then discards.
				if(listener!=null){
					listener.onViaOdvChanged(viaTextBoxTags.indexOf(source.getTag()),(Odv) null, routingController.getViaMot(viaTextBoxTags.indexOf(source.getTag())),routingController.getInterchangeDuration(viaTextBoxTags.indexOf(source.getTag())));
				}
				routingController.removeViaStopData(viaTextBoxTags.indexOf(source.getTag()),true);
			}
			
			//deactivate newbutton
		
			if(!(routingController.getRoutingHistory().getOrigin()!=null 
					|| routingController.getRoutingHistory().getDestination()!=null
					|| (routingController.getRoutingHistory().getVias()!=null && 
							!routingController.getRoutingHistory().getVias().isEmpty()))){
				deactivateNewTripButton();
			}
			
		}
		
	}

	/**
	 * Removes every via row whose text box is empty. It does nothing when the controller has no
	 * vias. The work is posted to the UI thread of uiActivity.
	 */
	protected void removeEmptyViaStops(){
		
		if(routingController.getNumberOfVias()>0){
			
			uiActivity.runOnUiThread(new Runnable() {
				public void run() {
					List<Integer> viasToRemove=new ArrayList<Integer>();
					int viaIndex=0;
					// Only LinearLayouts are via rows, so the origin and destination boxes are
					// skipped. viaIndex counts rows alone and therefore matches the controller's
					// via list.
					for(Integer id:viaContainerIDs){
						View v=findViewById(id);
						if(v instanceof LinearLayout){
							// Child 1 of a row is the text box, after the delete button at 0, as
							// built in addViaStop.
							TextView textview=(TextView)((LinearLayout)v).getChildAt(1);
							// Both halves share the empty-text test, and the Odv tests cancel out,
							// so the whole condition is true exactly when the text is empty or
							// null.
							if((textview.getText()==null || textview.getText().length()<=0 || 
									!((Odv)getRoutingController().getViaStops().get(viaIndex)).equals(new Odv()))
								&&
								(textview.getText()==null || textview.getText().toString().equals("") || 
									((Odv)getRoutingController().getViaStops().get(viaIndex)).equals(new Odv()))){
										viasToRemove.add(id);
							}
							viaIndex++;
						}
					}
					// Removal is done in a second loop because removeViaStop changes
					// viaContainerIDs, which the first loop iterates over.
					for(Integer id:viasToRemove){
						removeViaStop(id);
					}
				}
			});
		}
	}

	/**
	 * Unlinks one via row and drops its data. The view below it is re-anchored to the view above
	 * it. Then the row is removed from the layout, from all three lists, from the controller and
	 * from the history, and the listener gets the via index with null and -1 values. containerID
	 * must currently be a via row, since its neighbours are read by index.
	 */
	protected void removeViaStop(int containerID){
		// index counts the origin entry, so index-1 is the via position. viaindex is the same
		// position counted among vias only.
		int index=viaContainerIDs.indexOf(containerID);
		int viaindex=usedContainerIDsForVias.indexOf(containerID);
		// Example: in [origin, A, B, destination], removing A re-anchors B under origin. The list
		// then becomes [origin, B, destination].
		int previous=viaContainerIDs.get(index-1);
		int next=viaContainerIDs.get(index+1);
		View nextView=findViewById(next);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)nextView.getLayoutParams();
		params.addRule(RelativeLayout.BELOW,previous);
		nextView.setLayoutParams(params);
		View view=findViewById(containerID);
		RelativeLayout parent=(RelativeLayout)findViewById(R.id.routing_activity_routing_panel);
		parent.removeView(view);
		viaContainerIDs.remove(index);
		usedContainerIDsForVias.remove(viaindex);
		viaTextBoxTags.remove(viaindex);
		// The controller is given index-1 and the history viaindex. Both point to the same via,
		// because origin is at position 0 of viaContainerIDs.
		routingController.removeVia(index-1);
		routingController.getRoutingHistory().removeViaStop(viaindex);
		
		if(listener!=null){
			listener.onViaOdvChanged(viaindex,null,-1,-1);
		}
		// Hides the new-trip button once the history holds no origin, no destination and no vias.
		if(!(routingController.getRoutingHistory().getOrigin()!=null 
				|| routingController.getRoutingHistory().getDestination()!=null
				|| (routingController.getRoutingHistory().getVias()!=null && 
						!routingController.getRoutingHistory().getVias().isEmpty()))){
			deactivateNewTripButton();
		}
	}
	
	/**
	 * Empties the whole form without listener text events: it clears origin and destination,
	 * resets the origin MOT to 107, removes all via rows and resets interchange durations.
	 */
	private void resetPanel(){
		routingController.getRoutingHistory().setOrigin(null);
		routingController.setOrigin(null);
		AutoCompleteTextViewWithIcon originInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_origin_input);
		// The ignore flag is set before emptying the text, so the box can skip this programmatic
		// change.
		originInput.setIgnoreNextTextChange(true);
		originInput.setText("");
		originMot=107;
		((ImageButton)findViewById(R.id.routing_activity_mot_selection)).setBackgroundResource(R.drawable.routing_panel_motbutton_bicycle);
		if(listener!=null){
			listener.onMotTypeChanged(originMot);
		}
		routingController.getRoutingHistory().setDestination(null);
		routingController.setDestination(null);
		AutoCompleteTextViewWithIcon destInput=(AutoCompleteTextViewWithIcon)findViewById(R.id.routing_activity_destination_input);
		destInput.setIgnoreNextTextChange(true);
		destInput.setText("");
		// Rows are removed from last to first, because each removal shortens
		// usedContainerIDsForVias and would move the later ids.
		for(int i=usedContainerIDsForVias.size()-1;i>=0;i--){
			removeViaStop(usedContainerIDsForVias.get(i));
		}
		usedContainerIDsForVias.clear();
		viaTextBoxTags.clear();
		routingController.resetViaInterchangeDurations();
	}
	
	/**
	 * Updates the origin MOT and its icon. Values other than 107 and 102 leave the icon as it was.
	 */
	@Override
	public void setOriginMot(int originMot) {
		super.setOriginMot(originMot);
		ImageButton motButton=(ImageButton)findViewById(R.id.routing_activity_mot_selection);
		if(this.originMot==107){
			motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_bicycle);
		}else if(this.originMot==102){
			motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_carrybike);
		}
		
	}
	
	/**
	 * Sets the visibility of every via row's delete button, found by the tag prefix.
	 */
	private void setVisibilityOfRemoveViaButtons(int visibleState) {
		RelativeLayout routingPanel=(RelativeLayout)findViewById(R.id.routing_activity_routing_panel);
		for(int i=0;i<routingPanel.getChildCount();i++){
			View view=routingPanel.getChildAt(i);
			if(view instanceof LinearLayout){
				LinearLayout row=(LinearLayout)view;
				for(int j=0;j<row.getChildCount();j++){
					View child=row.getChildAt(j);
					if(child.getTag() instanceof String){
						if(((String) child.getTag()).startsWith(TAG_REMOVE_VIA_BUTTON)){
							child.setVisibility(visibleState);
						}else{
							continue;
						}
					}
				}
			}
		}
	}
}
