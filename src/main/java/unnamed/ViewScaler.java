/*
 * Declares a single method, scaleText, which takes a TextView and two float limits.
 */
package unnamed;

import android.widget.TextView;

public interface ViewScaler {
	public void scaleText(TextView editTxt, float maxWidthForAspectRatio3,
			float maxHeightForAspectRatio3);
}
