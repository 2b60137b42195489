/*
 * Info page variant that swallows menu item 1 and, once the base menu is shown, wires an optional
 * "checkMaps" text view to open the map update dialog in forced mode.
 */
package com.ixvatro.bayernnetz;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.bayernnetz.ui.BfRMapUpdateDialog;
import com.ixvatro.cycleCommon.template.InfoPage;

public class BfRInfoPage  extends InfoPage {
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    
	    // Consumed without action, so the base class never handles item 1 on this page.
	    case 1:
	    	return true;
	    default:
	    	return super.onMenuItemSelected(featureId, item);
	    }
	}
	
	
	protected void switchToMenu()
	{
		super.switchToMenu();
		
		// Looked up by name at run time; getIdentifier returns 0 when no such resource exists, so
		// the block below is skipped in that case.
		int id = getResources().getIdentifier("checkMaps", "id",
				getPackageName());
		
		if (id > 0) {
			TextView tv = (TextView) findViewById(id);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					BfRMapUpdateDialog dialog = new BfRMapUpdateDialog(BfRInfoPage.this, BfRInfoPage.this,
							new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface arg0) {
								}
							});

					dialog.showForced();
				}
			});
		}
	}
}
