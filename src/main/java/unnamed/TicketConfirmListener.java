/*
 * Logs that the server acknowledged a ticket confirmation request.
 */
package unnamed;

import android.util.Log;

class TicketConfirmListener implements DataListener {

	@Override
	public void onDataAvailable(String s) {
		Log.i("ProcessDataHandler", "Ticket confirmed");
	}
}
