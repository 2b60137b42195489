/*
 * Routing tab screen that opens BfRInfoPage with a slide-up transition for menu item 1, like the
 * other tabs, and builds its own download button for the path popup.
 */
package com.ixvatro.bayernnetz;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;
import com.ixvatro.cycleCommon.ui.DownloadSeparateButton;

public class BfRTabbedRoutingActivity extends TabbedRoutingActivity {

	@Override
	protected Button generateDownloadActionbarButton(final CyclePath selectedCyclePath, final CustomPopupWindow parent) {
		final DownloadSeparateButton downloadButton = new DownloadSeparateButton(this);
        // Bound once here and again inside the click handler, right before clicked().
        downloadButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
        
        downloadButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
        
        // Unlike the cycle path tab there is no confirmation: every click rebinds the button to
        // the selected path, triggers it at once and closes the popup if one was passed in.
        downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDefiningCharacterToVia(selectedCyclePath);
				downloadButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
		        downloadButton.clicked();
		        if (parent!=null) {
					parent.dismiss();
				}
			}
		});
        downloadButton.setSeparateDownload(true);
        
		return downloadButton;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case 1:
	    	Intent infoIntent = new Intent(this.getApplicationContext(), BfRInfoPage.class);
		   	startActivity(infoIntent);
		   	this.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
	    	return true;
	    default:
	    	return super.onMenuItemSelected(featureId, item);
	    }
	}
}
