package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;

/**
 * Page to ask user's starting location.
 */
public class InputStartFragment extends LocationInputFragment {

	@Override
	protected String getLogTag() {
		return "InputStart";
	}

	@Override
	public void setupViews() {
		String label = getString(R.string.title_Start);
		super.initForTicketPurchase(label, 1, null);
	}

	@Override
	protected Fragment createResultFragment() {
		Bundle arguments = getArguments();
		String ticket = null;
		if (arguments != null) {
			// The current ticket is passed along to continue from a given
			// position.
			ticket = arguments.getString("currTicket");
		}
		// A passed ticket is loaded first so the start point is set on that ticket, not the
		// previous one.
		if (ticket != null) {
			// Restore the current ticket
			TicketNavigator.getConnectionState().loadTicket(ticket);
		}
		// Attach the selected starting point to the current ticket
		AuskunftManager.setStart((Place) AuskunftManager.getStartItems()
				.elementAt(0));
		TicketNavigator.getConnectionState().setStart(AuskunftManager.getStart());
		// Jump to the next step acc. to the default flow
		return Navigator.create(null, this);
	}
}
