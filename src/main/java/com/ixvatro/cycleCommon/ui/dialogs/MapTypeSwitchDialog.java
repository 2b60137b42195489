/*
 * Shows a list dialog offering three map types, each with an icon. Choosing one switches the map
 * given to the constructor and stores the chosen type in the profile preferences, so the choice is
 * kept.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.efa.profile.ProfileManager;

public class MapTypeSwitchDialog {

	Context context;
	private CycleMap cycleMap;
	
	/**
	 * Only the context and the map are kept; the dialog needs nothing more when an item is chosen.
	 */
	public MapTypeSwitchDialog(final Context context, final CycleMap cycleMap, final CycleMapController cycleMapController) {
		this.context = context;
		this.cycleMap = cycleMap;
	}
	
	public void show() {
	
		// a listener for callbacks when the user selects a list option
		final DialogInterface.OnClickListener mapTypeListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				
				String mapType = "";
				
				// The list position follows the order in which the items are added below: 0 is
				// "map", 1 is "sat", and any other position is "hyb".
				if(which==0) {
					mapType = "map";
				}
				else if(which==1) {
					mapType = "sat";
				}
				else {
					mapType = "hyb";
				}
				
				dialog.dismiss();
				// The second argument is passed as true here; the type is then stored under the
				// same preference key that holds the map type.
				cycleMap.setMapType(mapType, true);

				// persist new map type in profile
				ProfileManager.getInstance().setEfaPreference("prefs_key_map_type", mapType);
			}
		};
		
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
    	builder.setTitleDrawable(R.drawable.cycle_mapcontrol_maptype);
    	builder.setTitle(R.string.switch_mapview_dialog_title);
    	
		TextView mapText = new TextView(context);
		mapText.setText(R.string.mapview);
		// The icon is resolved by name, so a missing drawable yields 0 instead of a compile-time
		// reference.
		int mapIcon = context.getResources().getIdentifier("cycle_mapcontrol_maptype_map", "drawable", context.getPackageName());
    	builder.addListItem(mapText, mapIcon, true, true);
    	
		TextView satText = new TextView(context);
		satText.setText(R.string.satelliteview);
		mapIcon = context.getResources().getIdentifier("cycle_mapcontrol_maptype_sat", "drawable", context.getPackageName());
    	builder.addListItem(satText, mapIcon, true, true);
    	
		TextView hybText = new TextView(context);
		hybText.setText(R.string.hybridview);
		mapIcon = context.getResources().getIdentifier("cycle_mapcontrol_maptype_hyb", "drawable", context.getPackageName());
    	builder.addListItem(hybText, mapIcon, true, true);
    	
		// The builder reports the position of the tapped item, which the listener above turns into
		// a map type.
		builder.setOnClickListener(mapTypeListener);
		Dialog dialog = builder.create();
		dialog.show();
	}
}
