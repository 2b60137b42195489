/*
 * Cycle path tab screen that opens BfRInfoPage for menu item 1 and supplies its own download
 * button for the path popup's action bar. A click first calls addDefiningCharacterToVia, then
 * triggers the button's own action at once, or, when the path is already stored locally, only
 * after a yes in a confirmation dialog. The popup is dismissed in both cases.
 */
package com.ixvatro.bayernnetz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.TabbedCyclePathsActivity;
import com.ixvatro.cycleCommon.ui.DownloadSeparateButton;

public class BfRTabbedCyclePathActivity extends TabbedCyclePathsActivity {
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case 1:
	    	Intent infoIntent = new Intent(this.getApplicationContext(), BfRInfoPage.class);
		   	startActivity(infoIntent);
		   	// Must follow startActivity to replace the default transition for that launch.
		   	this.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
	    	return true;
	    default:
	    	return super.onMenuItemSelected(featureId, item);
	    }
	}
	
	
	@Override
	protected Button generateDownloadActionbarButton(final CyclePath selectedCyclePath, final CustomPopupWindow parent) {
		final DownloadSeparateButton downloadButton = new DownloadSeparateButton(this);
        downloadButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
        downloadButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
        
        
        downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDefiningCharacterToVia(selectedCyclePath);
				
				// Already stored locally: confirm before the button deletes it
				if (selectedCyclePath.getLocallyStored()==2
						|| selectedCyclePath.getLocallyStored()==1) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(BfRTabbedCyclePathActivity.this);
					builder
						.setMessage(R.string.delete_dialog_message)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								downloadButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
								downloadButton.clicked();
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
					// show() returns at once, so the popup below is dismissed while the dialog is
					// still open; the yes handler still reaches the button through the captured
					// final downloadButton.
					builder.create().show();
				}
				else {
					downloadButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
					downloadButton.clicked();
				}
				
				
				// parent is optional; a null parent is simply not dismissed.
				if (parent!=null) {
					parent.dismiss();
				}
				
			}
		});
        
        downloadButton.setSeparateDownload(true);
        
		return downloadButton;
	}
}
