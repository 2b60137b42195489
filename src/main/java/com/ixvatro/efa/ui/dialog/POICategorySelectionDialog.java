/*
 * Shows a checklist dialog in which each POI category is one row with its name, an icon and a
 * checkbox that reflects its visibility flag. Tapping a row flips that category's flag directly on
 * the shared POICategory object and swaps the checkbox image. The close button dismisses the
 * dialog and then notifies the listener once, so callers read the updated flags from their own
 * list after that callback.
 */
package com.ixvatro.efa.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ui.POICategory;

import java.util.ArrayList;
import java.util.List;

public class POICategorySelectionDialog {

	public interface OdvTypeSelectionChangedListener {
		void onOdvTypeSelectionChanged();
	}

	private Context context;
	private OdvTypeSelectionChangedListener listener;
	private List<TextView> listTextViews = new ArrayList<TextView>();
	private List<POICategory> poiCategories;
	

	public POICategorySelectionDialog(Context context, OdvTypeSelectionChangedListener listener, List<POICategory> poiCategories) {
		this.context = context;
		this.listener = listener;
		this.poiCategories = poiCategories;
	}


	public void show() {
		
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		builder.setTitle(I18n.get("Map.OdvTypeDialog.Title"));
		// The subtitle is looked up by resource name at runtime; getIdentifier returns 0 when the
		// app has no such string, and the subtitle is then left out.
		int resId = context.getResources().getIdentifier("poi_selection_subtitle", "string", context.getPackageName());
		if (resId > 0) {
			builder.setSubTitle(resId);
		}
		builder.setTitleDrawable(R.drawable.poi_selection_title);
		
		for (int i=0; i < poiCategories.size(); i++) {
			POICategory poiCategory = poiCategories.get(i);
			TextView textView = new TextView(context);
			textView.setText(poiCategory.getName());
			textView.setBackgroundColor(Color.TRANSPARENT);
			
			// The icon is found by name, so a category named Parking loads the image poi_parking.
			Drawable icon = new BitmapDrawable(ImageHelper.getBitmap(context, "poi_" + poiCategory.getName().toLowerCase()));
			if (icon == null) {
				MDVLogger.e("POICategorySelectionDialog", "Warning icon is null, shouldn't be, for index " + i);
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
			
			// The first checkbox image mirrors the current flag, and rows are added in list order,
			// which lets the click handler use the row position as a list index.
			if (poiCategory.isVisible())
				builder.addListItem(textView, R.drawable.check_box_on, true, true);
			else
				builder.addListItem(textView, R.drawable.check_box_off, true, true);
			listTextViews.add(textView);
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CustomDialogDesigner ccd = (CustomDialogDesigner)dialog;
				// which is the tapped row's position, so it indexes poiCategories directly.
				POICategory poiCategory = poiCategories.get(which);
				if (poiCategory.isVisible()) {
					ccd.updateListItem(which, R.drawable.check_box_off);
					
				} else {
					ccd.updateListItem(which, R.drawable.check_box_on);
				}
				// The flag is flipped only after the image update, because the image was chosen
				// from the old value.
				poiCategory.setVisible(!poiCategory.isVisible());
			}
		};
		builder.setOnClickListener(listener);
		
		// Set the close handler.
		DialogInterface.OnClickListener closeButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// This is qualified with the outer instance because the local variable named
					// listener in show() shadows the field.
					if (POICategorySelectionDialog.this.listener != null) {
					POICategorySelectionDialog.this.listener.onOdvTypeSelectionChanged();
				}
			}
		};
		builder.setOnCloseButtonListener(closeButtonListener);
		
		// Create and show the dialog box.
		builder.create().show();
	}
}
