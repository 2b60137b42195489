package unnamed;

import android.os.Bundle;

/** Start of the ticket purchase: the topsellers of the active region, or the region list when none is active. */
public class RegionTariffFragment extends BaseFragment {
	@Override
	protected String getLogTag() {
		return "RegionTariffFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The connection state is set before the child fragment is chosen.
		TicketNavigator.setConnectionState(new ParityBlock());
		// An empty topseller list means no region is active, so the region list is shown instead.
		showFragment(TariffStore.getInstance(getActivity()).getTopsellers().isEmpty() ? new RegionListFragment() : new TopSellerFragment(TariffStore.getInstance(getActivity()).getTopsellers()));
	}
}
