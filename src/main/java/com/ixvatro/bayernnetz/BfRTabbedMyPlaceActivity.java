/*
 * My-places tab screen whose only change to its base class is menu item 1, which launches
 * BfRInfoPage with a slide-up transition instead of the default; every other item id goes to the
 * base handler.
 */
package com.ixvatro.bayernnetz;

import android.content.Intent;
import android.view.MenuItem;

import com.ixvatro.cycleCommon.template.TabbedMyPlaceActivity;

public class BfRTabbedMyPlaceActivity extends TabbedMyPlaceActivity {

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
