/*
 * Resets the host dialog's date and time pickers to the current date, hour and minute when the
 * reset view is clicked; no listener is told.
 */
package unnamed;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

class DateTimeResetListener implements View.OnClickListener {

    private final HtdDialog host;

    DateTimeResetListener(HtdDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        DatePicker datePick = (DatePicker) host.findViewById(R.id.datepick_htd1);
        TimePicker timePick = (TimePicker) host.findViewById(R.id.timepick_htd1);

        // Focus is cleared as in the confirm listener, so no picker field is still being edited
        // when its value is replaced.
        datePick.clearFocus();
        timePick.clearFocus();

        Calendar cal = Calendar.getInstance();

        datePick.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        timePick.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePick.setCurrentMinute(cal.get(Calendar.MINUTE));
    }

}
