/*
 * Compares the device clock with one NTP request in the background and reports whether the two
 * agree closely enough.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;

public class SntpClientTask extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
        Log.i("SntpClientTask", "start backgroundTask: synchronize with sntp client");
        boolean retValue = true;

        SntpClient sntpClient = new SntpClient();
        // Waits at most 5000 ms; if no answer comes, the result stays true.
        if (sntpClient.requestTime("0.de.pool.ntp.org", 5000)) {
            Calendar ntpDate = Calendar.getInstance();
            // Both calendars hold the current time once the request has returned; ntpDate is then
            // overwritten with the server time.
            Calendar deviceDate = Calendar.getInstance();

            try {
                ntpDate.setTimeInMillis(sntpClient.getNtpTime());
                Log.i("SntpClientTask", "ntp " + ntpDate.getTimeInMillis());
                Log.i("SntpClientTask", "dev " + deviceDate.getTimeInMillis());
                Log.i("SntpClientTask", "diff " + Math.abs(ntpDate.getTimeInMillis() - deviceDate.getTimeInMillis()));

                //falls kleiner als 30 Sek. gehen wir davon aus, dass der Counter weiter laufen darf
                if(Math.abs(ntpDate.getTimeInMillis() - deviceDate.getTimeInMillis()) < 30000) {
                    retValue = true;
                } else {
                    retValue = false;
                }
            } catch (Exception e) {
                Log.e("SntpClientTask", "Unexpected error: ", e);
                retValue = false;
            }
        } else {
            Log.i("SntpClientTask", "TimeServer nicht erreichbar... Counter läuft trotzdem los!!!");
        }

        return Boolean.valueOf(retValue);
    }
}
