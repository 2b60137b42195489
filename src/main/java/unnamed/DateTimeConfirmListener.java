/*
 * Builds a Calendar from the host dialog's date and time pickers when the confirm view is clicked,
 * and hands the host and that Calendar to the OnDateTimeSetListener given at construction.
 */
package unnamed;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

class DateTimeConfirmListener implements View.OnClickListener {

    private final HtdDialog host;
    private final OnDateTimeSetListener callback;

    DateTimeConfirmListener(HtdDialog host, OnDateTimeSetListener callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        DatePicker datePick = (DatePicker) host.findViewById(R.id.datepick_htd1);
        TimePicker timePick = (TimePicker) host.findViewById(R.id.timepick_htd1);

        // Clearing focus first makes a value still being typed into a picker's field take effect
        // before it is read.
        datePick.clearFocus();
        timePick.clearFocus();

        // Starts from the current instant, so only date, hour and minute are replaced; seconds and
        // milliseconds stay those of the click.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, datePick.getDayOfMonth());
        cal.set(Calendar.MONTH, datePick.getMonth());
        cal.set(Calendar.YEAR, datePick.getYear());
        cal.set(Calendar.HOUR_OF_DAY, timePick.getCurrentHour());
        cal.set(Calendar.MINUTE, timePick.getCurrentMinute());

        callback.onDateTimeSet(host, cal);
    }

}
