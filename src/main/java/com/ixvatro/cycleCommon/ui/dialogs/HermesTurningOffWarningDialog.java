package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;

/**
 * Asks whether the running companion mode shall be turned off; the given listener runs on yes,
 * no just closes the dialog.
 */
public class HermesTurningOffWarningDialog {

	/**
	 * Each call builds a new dialog. turnOffListener is attached only to the yes button.
	 */
	public Dialog create(Context context, DialogInterface.OnClickListener turnOffListener) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		builder.setTitle(R.string.companion_mode);
		builder.setMessage(R.string.hermes_turnoff_warning);
		builder.setPositiveButton(R.string.hermes_turnoff_yes, turnOffListener);
		builder.setNegativeButton(R.string.hermes_turnoff_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No only closes the dialog and changes nothing else.
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
