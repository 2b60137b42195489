package unnamed;

import android.os.Bundle;

/**
 * Builds the next screen of the ticket purchase from the list of parameters still to enter
 * ("nextParams", field numbers of GlobalUtil.fieldNames); none left opens the ready screen.
 */
public class Navigator {
	/**
	 * The list comes from args, else from "from", else from the stored state, else is empty. An
	 * empty list leads to the ready screen.
	 */
	public static BaseFragment create(Bundle args, BaseFragment from) {
		int[] params = args != null ? args.getIntArray("nextParams") : null;
		if (params == null && from != null)
			params = from.getNextParams();
		if (params == null)
			params = TicketNavigator.getConnectionState().getNextParams();
		if (params == null)
			params = new int[0];
		// the field shown by "from" is done; skip fields the state already holds
		int i = 0;
		// With params {2, 3, 5} and "from" showing field 3, i ends at 2. Any other "from" skips
		// the first field. A field that is not found restarts at 0.
		if (from instanceof BaseSelectFragment)
			while (i < params.length && params[i] != ((BaseSelectFragment) from).getSelectionType())
				i++;
		if (from != null && i < params.length)
			i++;
		else if (from != null)
			i = 0;
		// Only leading fields that hold a value are skipped. A filled field after an open one
		// stays in the list.
		while (i < params.length && TicketNavigator.getConnectionState().hasFlag(params[i]))
			i++;
		int[] rest = new int[params.length - i];
		System.arraycopy(params, i, rest, 0, rest.length);
		BaseFragment next = rest.length == 0 ? new ProductReadyFragment() : forParam(rest[0]);
		next.nextParams = rest;
		Bundle b = new Bundle();
		b.putIntArray("nextParams", rest);
		// A ticket given in args wins over the stored state's ticket.
		b.putString("currTicket", args != null && args.getString("currTicket") != null ? args.getString("currTicket")
				: TicketNavigator.getConnectionState().getCurrentTicket());
		next.setArguments(b);
		return next;
	}

	private static BaseFragment forParam(int param) {
		switch (param) {
		case 0: return new PvSelectFragment();
		case 1: return new SelectAreaFragment();
		case 2: return new TimeSelectFragment();
		case 3: return new UserSelectFragment();
		case 4: return new SelectComfFragment();
		case 5: return new QualSelectFragment();
		case 6: return new VfdSelectFragment();
		case 7: return new FromToZoneStartFragment();
		case 8: return new FromToZoneEndFragment();
		case 9: return new FromToZoneAnyFragment();
		case 10: return new InputIdentFragment();
		default: return new SelectErmittelnFragment();
		}
	}
}
