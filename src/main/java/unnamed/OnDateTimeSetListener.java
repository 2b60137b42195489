/*
 * Receives the dialog and the date and time picked in it.
 */
package unnamed;

import android.app.Dialog;

import java.util.Calendar;

public interface OnDateTimeSetListener {
	public void onDateTimeSet(Dialog htdDialog, Calendar calendar);
}
