/*
 * Lets the user pick an interchange duration for one via point from a grid of buttons tagged with
 * minute values. Each button is found by its tag, labelled in minutes (or in hours above 90), and
 * on click records its minutes and is highlighted by updateSelectedState. OK turns the minutes
 * into milliseconds and hands them to the routing controller for the via index. The cancel button
 * is relabelled to delete and sends 0. Either action notifies the listener given to setListener,
 * if there is one.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.RoutingPanel;

public class InterchangeDurationDialog {

	/**
	 * Each tag must match a button tag in the layout and also serves as that button's value in
	 * minutes.
	 */
	String[] tags = new String[] { "10", "20", "30", "45", "60", "90", "120", "180", "240" };
	
	private Context context;
	private RoutingPanel.RoutingPanelListener listener;
	
	/**
	 * -1 means nothing has been picked, and OK then changes nothing. It is not reset in show, so a
	 * reused instance keeps its earlier pick.
	 */
	int selectedDuration = -1;
	
	public InterchangeDurationDialog(Context context) {
		super();
		this.context = context;
	}
	
	public void show(final RoutingController routingController, final int viaIndex, final long selectedViaDuration)  {
		// Short form that passes false for updateHistory.
		show(routingController, viaIndex, selectedViaDuration, false);
	}
	
	public void show(final RoutingController routingController, final int viaIndex, final long selectedViaDuration, final boolean updateHistory)  {
		
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);
		builder.setTitle(R.string.interchange_duration);
		builder.setTitleDrawable(R.drawable.dialog_interchange_duration_title_icon);
		builder.setContentView(R.layout.dialog_interchange_duration);
		
		final Dialog dlg = builder.create();
		
		TextView headerHint = (TextView)dlg.findViewById(R.id.dialog_options_header_hint);
		if(headerHint!=null) {
        	headerHint.setVisibility(View.GONE);
        }   
		
		View headerSeperator = dlg.findViewById(R.id.dialog_options_header_hint_separator);
		if(headerSeperator!=null) {
			headerSeperator.setVisibility(View.GONE);
        }  
		
		for(final String tag : tags) {
		
			RelativeLayout layout = (RelativeLayout)dlg.findViewById(R.id.dialog_average_speed_content);
			// Without the content layout, show returns here, before any button is wired and
			// without ever showing the dialog.
			if(layout==null) return;
			
			Button b = (Button)layout.findViewWithTag(tag);
			
			if(b!=null) {
			
				String buttonTitle = "<big> <b>" + tag + "</b> </big> <br> <small> min. </small>";
				
				int iTag = Integer.parseInt(tag);
				
				// Example: tag "120" gives 120/60 = 2 and is labelled in hours, while "90" stays
				// "90 min.". Every tag above 90 divides by 60 exactly.
				if(iTag>90) {
					int hours = iTag/60;
					buttonTitle = "<big> <b>" + hours + "</b> </big> <br> <small> " + this.context.getResources().getString(R.string.hours) + " </small>";
				}
				
				b.setText(Html.fromHtml(buttonTitle));
			
				b.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						int tagToInt = Integer.parseInt(tag);
						selectedDuration = tagToInt;
						
						updateSelectedState(dlg, tag);
					}
				});
			}
		}
		
		// Converts the current duration from milliseconds to minutes to highlight its button; for
		// example, 1800000 / 60000 gives "30". A value that is not in tags highlights nothing.
		// selectedDuration is not set here, so OK without a click saves nothing.
		String defaultInterchangeDuration = String.valueOf((selectedViaDuration/60000));
		updateSelectedState(dlg, defaultInterchangeDuration);
		
		// cancel button
		final Button cancelButton = (Button)dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
		if(cancelButton!=null) {
			cancelButton.setText(this.context.getResources().getString(R.string.delete_interchangeduration));
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// 0 is passed straight through and means "no interchange duration"; with 0 the
					// unit does not matter.
					selectedDuration = 0; //Delete interchange duration
					
					routingController.updateInterchangeDuration(viaIndex, selectedDuration, updateHistory);
					
	            	if(listener!=null) listener.onRoutingOptionsChanged(null);
					 
					dlg.dismiss();
				}
			});
		}
		
		// ok button
		Button okButton = (Button)dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
		
		okButton.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
			
				dlg.dismiss();
				
				if(selectedDuration>-1) {
					
					// The long multiplier keeps the product in long; for example, 45 minutes gives
					// 2700000 ms.
					long selectedDurationMilis = selectedDuration*60000L;
					
					routingController.updateInterchangeDuration(viaIndex, selectedDurationMilis, updateHistory);
					
	            	if(listener!=null) listener.onRoutingOptionsChanged(null);
				}
            }
        });
        
		dlg.show();
	}
	
	/**
	 * Selects the button whose tag equals the given string and deselects all the others. Every
	 * entry in tags must have a matching button in the layout, because the lookup result is used
	 * directly.
	 */
	private void updateSelectedState(final Dialog dlg, final String tag) {
		
		for(String tagEntry : tags) {
			
			RelativeLayout layout = (RelativeLayout)dlg.findViewById(R.id.dialog_average_speed_content);
			if(layout==null) break;
			
			Button b = (Button)layout.findViewWithTag(tagEntry);
			
			if(tag.equals(tagEntry)) {
				b.setSelected(true);
			}
			else {
				b.setSelected(false);
			}
		}
	}
	
	public void setListener(RoutingPanel.RoutingPanelListener listener) {
		this.listener = listener;
	}
}
