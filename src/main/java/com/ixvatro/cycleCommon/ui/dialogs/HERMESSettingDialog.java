/*
 * Shows a settings dialog where the user picks one of three battery-consumption levels and turns a
 * keep-screen-on option and a warning option on or off, each preloaded from the profile
 * preferences. The three choices live in fields that the click listeners update. Pressing OK
 * (relabelled "start") saves all three back to the preferences, turns the level into an update
 * interval, and starts the feature through the app for the given trip. It then calls the dismiss
 * listener. Cancel only closes the dialog: nothing is saved and the listener is not called.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESSettingDialog {

	Context context;
	
	/**
	 * Stays null until show runs; after that it holds "low", "average" or "high" (or the stored
	 * preference text) and is written back unchanged on OK.
	 */
	String selectedBatteryConsumption = null;
	/**
	 * Kept as the strings "true"/"false" because that is how the preference is stored and read.
	 */
	String warningEnabled = "true";
	String keepScreenOnEnabled = "true";
	
	public HERMESSettingDialog(Context context) {
		super();
		this.context = context;
	}

	public void show(final CycleCommonApp app, final DialogInterface.OnDismissListener onDismissListener, final Trip selectedTrip) {
		
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);
		builder.setTitle(R.string.companion_mode);
		builder.setTitleDrawable(R.drawable.dialog_hermessettings_title_icon);
		builder.setContentView(R.layout.dialog_hermes_settings);
		
		final Dialog dlg = builder.create();
		
		TextView headerHint = (TextView)dlg.findViewById(R.id.dialog_options_header_hint);
		if(headerHint!=null) {
        	String m1 = context.getString(R.string.dialog_options_header_hint_caption);
        	String m2 = context.getString(R.string.dialog_hermes_settings_header_hint);
        	headerHint.setText(Html.fromHtml("<b>" + m1 + "</b> " + m2));
        }   
		
		// Ids are resolved by name at runtime, and getIdentifier returns 0 for a missing name, so
		// a layout without these rows can still be used.
		int id1 = context.getResources().getIdentifier("dialog_hermes_settings_low_battery_consumption", "id", context.getPackageName());
		int id2 = context.getResources().getIdentifier("dialog_hermes_settings_average_battery_consumption", "id", context.getPackageName());
		int id3 = context.getResources().getIdentifier("dialog_hermes_settings_high_battery_consumption", "id", context.getPackageName());
		
		// All three ids must resolve, otherwise the level falls back to "high", which becomes an
		// update rate of 0 on OK.
		if(id1>0 && id2>0 && id3>0) {

			final CheckedTextView low = (CheckedTextView)dlg.findViewById(id1);
			final CheckedTextView average = (CheckedTextView)dlg.findViewById(id2);
			final CheckedTextView high = (CheckedTextView)dlg.findViewById(id3);
			
			// Each of the three listeners records its level and checks only its own view, so
			// exactly one row is checked, like a radio group.
			low.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					selectedBatteryConsumption = "low";
					low.setChecked(true);
					average.setChecked(false);
					high.setChecked(false);
				}
			});

			average.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					selectedBatteryConsumption = "average";
					low.setChecked(false);
					average.setChecked(true);
					high.setChecked(false);
				}
			});
			
			high.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					selectedBatteryConsumption = "high";
					low.setChecked(false);
					average.setChecked(false);
					high.setChecked(true);
				}
			});
			
			// Defaults to "average" when nothing is stored, and is compared case-insensitively. A
			// stored value matching none of the three leaves no row checked, but it is still saved
			// back as is.
			selectedBatteryConsumption = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_update_interval", "average");
			
			if("LOW".equalsIgnoreCase(selectedBatteryConsumption)) {
				low.setChecked(true);
				average.setChecked(false);
				high.setChecked(false);
			}
			else if("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption)) {
				low.setChecked(false);
				average.setChecked(true);
				high.setChecked(false);
			}
			else if("HIGH".equalsIgnoreCase(selectedBatteryConsumption)) {
				low.setChecked(false);
				average.setChecked(false);
				high.setChecked(true);
			}
		}
		else {
			selectedBatteryConsumption = "high";
		}
		
		// The keep-screen-on row is optional. Without it the field keeps its current value ("true"
		// on a new instance) and that value is still saved on OK.
		int keepScreenOnCaptionId = context.getResources().getIdentifier("dialog_hermes_settings_keepScreenOn_title", "id", context.getPackageName());
		
		if(keepScreenOnCaptionId>0) {
			
			final CheckedTextView keepScreenOnCaption = (CheckedTextView)dlg.findViewById(keepScreenOnCaptionId);
			final TextView keepScreenOnContent = (TextView)dlg.findViewById(context.getResources().getIdentifier("dialog_hermes_settings_keepScreenOn_content", "id", context.getPackageName()));
		
			keepScreenOnEnabled = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_automatic_keepscreenonoption_enabled", "true");
			
			keepScreenOnCaption.setChecked("TRUE".equalsIgnoreCase(keepScreenOnEnabled));
			
			// The caption and the content text share this listener, so tapping either one toggles
			// the checkbox; the field then mirrors the new checked state.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {

					keepScreenOnCaption.toggle();
	    			keepScreenOnEnabled = keepScreenOnCaption.isChecked() ? "true" : "false";
				}
	    	};
	    	
	    	keepScreenOnCaption.setOnClickListener(onClickListener);
	    	keepScreenOnContent.setOnClickListener(onClickListener);
		}
		
		// Unlike the rows above, these views are looked up by fixed id, so the layout must contain
		// them.
		final CheckedTextView warningCaption = (CheckedTextView)dlg.findViewById(R.id.dialog_hermes_settings_warn_title);
		final TextView warningContent = (TextView)dlg.findViewById(R.id.dialog_hermes_settings_warn_content);
		
		warningEnabled = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_automatic_warning_enabled", "true");
		
		warningCaption.setChecked("TRUE".equalsIgnoreCase(warningEnabled));
		
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				warningCaption.toggle();
				warningEnabled = warningCaption.isChecked() ? "true" : "false";
			}
    	};
    	
		warningCaption.setOnClickListener(onClickListener);
		warningContent.setOnClickListener(onClickListener);
		
		// cancel button
		final Button cancelButton = (Button)dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
	    cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// ok button
		final Button okButton = (Button)dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
		okButton.setText(R.string.start);
		okButton.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
			
				// The dialog is closed first; the preferences are then saved from the fields as
				// they stand.
				dlg.dismiss();
				
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_warning_enabled", warningEnabled);
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_keepscreenonoption_enabled", keepScreenOnEnabled);
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_update_interval", selectedBatteryConsumption);
				
				// Example: "low" gives 15*60000 = 900000 ms, "average" gives 300000 ms, and "high"
				// or any unmatched value leaves 0.
				long updateRate = 0;
				
				if("LOW".equalsIgnoreCase(selectedBatteryConsumption)) updateRate = 15*60000; //15 min.
				else if("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption)) updateRate = 5*60000; //5 min.
				else if("HIGH".equalsIgnoreCase(selectedBatteryConsumption)) updateRate = 0; //Any
				
				// The warning string becomes a boolean by case-insensitive comparison with "TRUE".
				app.turnHermesOn(updateRate,
                		100,
                		"TRUE".equalsIgnoreCase(warningEnabled) ? true : false,
                		selectedTrip);
				
				// Called by hand because the listener is never attached to the dialog, so it fires
				// only on the OK path.
				if(onDismissListener!=null) onDismissListener.onDismiss(dlg);
            }
        });
        
		dlg.show();
	}
}
