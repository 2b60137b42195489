package unnamed;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * Makes the region (KVP) named by the connector the active one, loads its tariff if needed and
 * hands the connector back with the result.
 */
public class OrgSwitchTask implements ActivityTask {
	private final HTDHiddenActivity activity;
	private final ExternalConnector connector;

	public OrgSwitchTask(HTDHiddenActivity activity, ExternalConnector connector) {
		this.activity = activity;
		this.connector = connector;
	}

	public void switchToOrg() {
		int kvp = connector.getInitialKvp();
		// A region id of zero or below ends at once with an error, and no tariff is selected.
		if (kvp <= 0) {
			connector.setResult(ExternalConnector.RESULT_ERROR);
			activity.finishForResult(connector);
			return;
		}
		// Both the saved and the in-memory active region are set before the tariff is selected.
		GlobalUtil.setActiveKvp(activity, kvp);
		ActiveSelection.activeKvp = kvp;
		new TarifDownloader(activity, activity, this).selectTarif(kvp);
	}

	@Override
	public void continueTask() {
		TicketNavigator.setTicketStore(TariffStore.getInstance(activity));
		// the switch succeeded only when the region's tariff is stored (a refused download stores none)
		KvpInfo tarif = TicketDatabase.getInstance(activity).getTarif(connector.getInitialKvp());
		connector.setResult(tarif != null && tarif.getXmlData().length() > 0 ? ExternalConnector.RESULT_OK : ExternalConnector.RESULT_ERROR);
		activity.finishForResult(connector);
	}
}
