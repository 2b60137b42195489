/*
 * When the HtdDialog's show-again option is off, stores DO_NOT_SHOW_VBA_SOFORT as true in shared
 * preferences; the dialog is dismissed in either case.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class VbaDontShowListener implements DialogInterface.OnClickListener {

    private final Context context;

    VbaDontShowListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The cast works only when this listener is attached to an HtdDialog; any other dialog
        // throws ClassCastException.
        HtdDialog htdDialog = (HtdDialog) dialogInterface;

        if (!htdDialog.isShowAgain()) {
            SharedPreferences settings = context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("DO_NOT_SHOW_VBA_SOFORT", true);
            editor.commit();
        }
        dialogInterface.dismiss();
    }
}
