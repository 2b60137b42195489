/*
 * Shows a quick-actions list for a place: a description row, an optional phone row, an optional
 * link row, then "as via" and "as destination" rows. Because the optional rows shift the positions
 * of the rows after them, show records those positions in phoneIndex and viaIndex while building
 * the list. The click listener uses them to dial, open the link, or tag the place and pass it on
 * through odvSelected. odvSelected stores the place in the global data manager and starts the main
 * screen with a routing action.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CycleFriendlyInnLink;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.Odv;

public class OdvInnInstanceQuickActionsDialog {

	int defaultTextSize = 17;
	int defaultTextColor = android.graphics.Color.BLACK;
	
	// list positions of the optional phone and link entries and of the via entry
	int phoneIndex = -1;
	int linkIndex = -1;
	/**
	 * Starts at 1, just after the description row at position 0, and goes up by one for each
	 * optional row. These fields are not reset in show, so the positions assume one show per
	 * instance.
	 */
	int viaIndex = 1;
	
	Context context;
	
	public OdvInnInstanceQuickActionsDialog(final Context context) {
		super();
		this.context = context;
	}
	
	public void show(final Odv odv) {
		
		// Despite its name, this holds a color value, not a resource id, and is used to colour the
		// link row.
		int textColorId = context.getResources().getColor(R.color.textcolor_link);
		
		// a listener for callbacks when the user selects a list option
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				
				boolean phoneSelected = false;
				
				// The phone row, when present, is always at position 1.
				if(phoneIndex>-1 && which==1) { //phone clicked
					phoneSelected = true;
				}
				else {
					phoneSelected = false;
				}
				
				boolean linkSelected = false;
				
				// The link row is at position 1 without a phone row and at position 2 with one.
				if((phoneIndex==-1 && which==1) || (phoneIndex>-1 && which==2)) { //link clicked
					linkSelected = true;
				}
				else {
					linkSelected = false;
				}
				
				if(phoneSelected) {
					
					try {
						// ACTION_DIAL with a "tel:" URI opens the dialer with the number filled
						// in; any failure, such as a missing attribute, is only logged.
						Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (String)odv.getAttributes().get("POI_PHONE")));
						context.startActivity(i);
					}
					catch(Exception e) {
						MDVLogger.e("OdvInnInstanceQuickActionsDialog", e.getMessage(), e);
					}
				}
				else if(linkSelected) {
					
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(TextHelper.rectifyLink((String)odv.getAttributes().get("POI_LINK"))));
				        context.startActivity(i);
					}
					catch(Exception e) {
						MDVLogger.e("OdvInnInstanceQuickActionsDialog", e.getMessage(), e);
					}
				}
				else if(which==viaIndex)  {
					odv.addTag("TAG_VIA");
					odvSelected(odv);
				}
				else if(which==viaIndex+1) {
					odv.addTag("TAG_DESTINATION");
					odvSelected(odv);
				}
			}
		};
		
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);
		builder.setTitle(odv.getName());
		
		TextView descTxt = new TextView(this.context.getApplicationContext());
		descTxt.setText(odv.getDescription());
		
		// The first-level hierarchy attribute picks the icon when present; otherwise the generic
		// address icon is used.
		if(odv.getAttributes()!=null && odv.getAttributes().containsKey("POI_HIERARCHY_1")) {
			
			builder.addListItem(descTxt, CycleFriendlyInnLink.drawableResIdOfType((String)odv.getAttributes().get("POI_HIERARCHY_1")), false, false);
		}
		else {
			builder.addListItem(descTxt, R.drawable.address, false, false);
		}
		
		if(odv.getAttributes()!=null && odv.getAttributes().containsKey("POI_PHONE")) {
			
			phoneIndex = 1;
			// The phone row pushes the via and destination rows down by one position.
			viaIndex++;
			
			TextView phoneTxt = new TextView(this.context.getApplicationContext());
			phoneTxt.setText((CharSequence)odv.getAttributes().get("POI_PHONE"));
			phoneTxt.setTextSize(defaultTextSize);
			phoneTxt.setTextColor(defaultTextColor);
			
			builder.addListItem(phoneTxt, R.drawable.inn_phone, false, true);
		}
		
		if(odv.getAttributes()!=null && odv.getAttributes().containsKey("POI_LINK")) {
			
			// The link row also pushes the via and destination rows down by one position.
			viaIndex++;
			
			if(phoneIndex==-1) linkIndex = 1;
			else linkIndex = 2;
			
			TextView linkTxt = new TextView(this.context.getApplicationContext());
			linkTxt.setTextSize(defaultTextSize);
			linkTxt.setTextColor(textColorId);
			linkTxt.setText(odv.getName());
			
			builder.addListItem(linkTxt, R.drawable.inn_www, false, true);
		}
		
		TextView viaTxt = new TextView(this.context.getApplicationContext());
		String tmpVia = context.getResources().getText(R.string.as_via).toString() + "...";
		viaTxt.setText(tmpVia);
		viaTxt.setTextSize(defaultTextSize);
		viaTxt.setTextColor(defaultTextColor);
		builder.addListItem(viaTxt, R.drawable.inn_map, false, true);
		
		descTxt = new TextView(this.context.getApplicationContext());
		String tmp = context.getResources().getText(R.string.as_destination).toString() + "...";
		descTxt.setText(tmp);
		descTxt.setTextSize(defaultTextSize);
		descTxt.setTextColor(defaultTextColor);
		builder.addListItem(descTxt, R.drawable.inn_map, false, true);
		
		builder.setOnClickListener(listener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Stores the tagged place and then opens the main screen with the routing action. Storing
	 * comes first so the value is already in place when the activity starts, and failures are
	 * logged, not thrown.
	 */
	private void odvSelected(final Odv odv) {

		try {
		
			GlobalDataManager.getInstance().saveGlobalValue("SelectedOdvFromMap", odv);
			
			Intent i = new Intent(this.context, MainScreen.getMainScreenInstanceClass());
			i.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");
			context.startActivity(i);
			
		}
		catch(Exception e) {
			MDVLogger.e("OdvInnInstanceQuickActionsDialog", e.getMessage(), e);
		}
	}
}
