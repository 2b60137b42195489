/*
 * Replaces the elevation request for official paths with fixed image URLs, and takes the
 * statistics from the path's existing elevation data. The initDataViews override only delegates to
 * the parent.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.efa.http.elevation.ElevationData;

public class ElevationProfileImageDialog extends ElevationProfileDialog {

	public ElevationProfileImageDialog(CycleCommonActivity context,
			CyclePath selectedCyclePath) {
		super(context, selectedCyclePath);
	}


	@Override
	protected void initDataViews(Dialog dialog, ElevationData elevationData) {
		super.initDataViews(dialog, elevationData);
	}



	@Override
	protected void startElevationRequest(final Dialog dialog) {
		try {
			String imagesUrl = AppConfig.getInstance().CyclePaths_ElevationProfileImagesBaseUrl;
			// The profile image URL is the configured base plus the official ID and ".png"; for
			// example, ID 42 gives base + "42.png".
			String file = imagesUrl+selectedCyclePath.getOfficialID()+".png";
			ImageView imageView = (ImageView) dialog.findViewById(R.id.elevationProfile);
			loadImage(file, imageView);
			// The y-axis image is loaded only when its URL is configured.
			if (AppConfig.getInstance().CyclePaths_ElevationProfileYAxisURL != null) {
				file = AppConfig.getInstance().CyclePaths_ElevationProfileYAxisURL;
				imageView = (ImageView) dialog.findViewById(R.id.axeY);
				loadImage(file, imageView);
			}
			
			View view = dialog.findViewById(R.id.elevationProfile);
			view.post(new Runnable() {
				@Override
				public void run() {
					// Uses the elevation data the path already holds; if that is null,
					// initDataViews prints the exception and fills nothing after the length.
					initDataViews(dialog, selectedCyclePath.getElevationData());
				}
			});
			
		} catch (Exception e) {
			MDVLogger.e("ElevationProfileDialog", "Error during ElevationImageRequest", e);
		}
	}
	
	

}
