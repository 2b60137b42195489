/*
 * Builds and shows a list dialog in which each POI category row has its name, an icon taken by
 * index from a typed-array resource, and a checkbox drawable showing whether the category is
 * visible. Tapping a row swaps the checkbox and flips the visible flag on the POICategory object
 * from the list given to the constructor. The map picks up these changes only when the close
 * button calls controller.updateShownCategories. Each call to show builds a new dialog.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.util.POICategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to select and deselect the categories shown on the map
 *
 */
public class POICategorySelectionDialog {

	Context context;
	private CycleMapController controller;
	private List<POICategory> poiCategories;
	/**
	 * Filled with each row's TextView, in category order, while show builds the list.
	 */
	List<TextView> listTextViews = new ArrayList<TextView>();


	/**
	 * Constructor
	 * @param context the context
	 * @param controller the map controller
	 * @param poiCategories list of all POI categories
	 */
	public POICategorySelectionDialog(final Context context, final CycleMapController controller, final List<POICategory> poiCategories) {
		this.context = context;
		this.controller = controller;
		this.poiCategories = poiCategories;
	}


	/**
	 * Shows the dialog
	 */
	public void show() {

		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);

		builder.setTitle(R.string.poi_selection_title);

		// The subtitle is optional: getIdentifier returns 0 when the app has no such string, and
		// then no subtitle is set.
		int resID =  context.getResources().getIdentifier("poi_selection_subtitle", "string", context.getPackageName());
		if(resID>0) {
			builder.setSubTitle(resID);
		}

		builder.setTitleDrawable(R.drawable.poi_selection_title);

		//add icons for POI
		TypedArray icons = context.getResources().obtainTypedArray(R.array.map_poi_selection_icons);

		// Icons are matched to categories by index, so there must be exactly one icon per
		// category; for example, 5 icons for 6 categories throws before any row is built.
		if(icons.length()!=poiCategories.size()) {
			throw new IllegalStateException("icons.size != poiCategories"+icons.length()+"!="+poiCategories.size());
		}

		Drawable icon;
		for(int i=0; i<poiCategories.size(); i++) {
			POICategory poiCategory= poiCategories.get(i);
			TextView textView = new TextView(context);
			textView.setText(poiCategory.getName());

			icon = icons.getDrawable(i);
			if(icon==null) MDVLogger.e("POICategorySelectionDialog","Warning icon is null, shouldn't be, for index "+i);
			else {
				// setCompoundDrawables draws using the drawable's bounds, so they are set to its
				// intrinsic size; a null icon is only logged, and that row has no icon.
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight() );
				textView.setCompoundDrawables(icon, null, null, null);
			}
            // The initial checkbox reflects the category's current visibility.
            if (poiCategory.isVisible()) {
                builder.addListItem(textView, R.drawable.check_box_on, true, true);
            } else {
                builder.addListItem(textView, R.drawable.check_box_off, true, true);
            }
            listTextViews.add(textView);
		}
		// Releases the TypedArray after every drawable has been read from it.
		icons.recycle();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Treats the dialog passed to the click as a CustomDialogDesigner so that it can
                // update the row's drawable.
                CustomDialogDesigner ccd = (CustomDialogDesigner)dialog;

                // which is used as the category index, which matches because rows were added in
                // list order; tapping the third row toggles poiCategories.get(2).
                POICategory poiCategory = poiCategories.get(which);
                // The drawable is chosen from the state before the flip: a visible category gets
                // check_box_off and then becomes not visible.
                if (poiCategory.isVisible()) {
                    ccd.updateListItem(which, R.drawable.check_box_off);
                } else {
                    ccd.updateListItem(which, R.drawable.check_box_on);
                }
                poiCategory.setVisible(!poiCategory.isVisible());
            }
        };


        builder.setOnClickListener(listener);

        DialogInterface.OnClickListener closeButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed and then the map is refreshed from the toggled flags;
                // tapping rows alone does not change the map.
                controller.updateShownCategories();
            }
        };

        builder.setOnCloseButtonListener(closeButtonListener);

        Dialog dialog = builder.create();
        dialog.show();
    }
}
