/*
 * Builds and shows a plain information dialog with a fixed title and message through the shared
 * dialog builder; it keeps no state beyond the context.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.content.Context;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;

public class HermesNotEnabledInformationDialog {

	private Context context;
	
	public HermesNotEnabledInformationDialog(Context context) {
		super();
		this.context = context;
	}
	
	public void show() {
		
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);
		builder.setTitle(R.string.information);
		builder.setMessage(R.string.hermes_disabled_hint);
		builder.create().show();
	}
}
