/*
 * switchToOrg sends the connector's coordinate to the gis service with this object as listener,
 * and onDataAvailable turns the reply into the result; both the failed coordinate check and
 * onDataAvailable end with finishForResult.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * Asks the server which tariff area and level belong to the connector's position and hands back
 * the topsellers of the active tariff that match them.
 */
public class TopsellerFinder implements DataListener {
	private final HTDHiddenActivity activity;
	private final ExternalConnector connector;

	public TopsellerFinder(HTDHiddenActivity activity, ExternalConnector connector) {
		this.activity = activity;
		this.connector = connector;
	}

	public void switchToOrg() {
		double[] geo = connector.getGeoCoordinate();
		if (geo == null || geo.length < 2) {
			connector.setResult(ExternalConnector.RESULT_ERROR);
			activity.finishForResult(connector);
			return;
		}
		// Joins the two values with '#', so {50.1, 8.6} gives "50.1#8.6".
		String coord = geo[0] + "#" + geo[1];
		new FetchTask(this, null, "generic.GisServiceProcess").execute(
				GlobalUtil.buildXmlElement("gisService", GlobalUtil.buildXmlElement("koordinate", coord, null, null), null, null),
				"inf", null);
	}

	@Override
	public void onDataAvailable(String tag) {
		// A non-empty pending message counts as failure and sets ERROR without any topsellers.
		String err = ProcessDataHandler.takePendingMessage();
		HashMap<Integer, String> topSellers = new HashMap<Integer, String>();
		if (StringUtils.isNullOrEmpty(err)) {
			List<GisObject> areas = ProcessDataHandler.getAreaQualifications();
			List<Product> products = TicketNavigator.getTicketStore(activity).getTopsellerEntries();
			// A topseller matches only when its area and qualification masks each equal the single
			// bit of a returned area, so area 3 and qual 2 need masks 4 and 2; keys are 1-based
			// indexes, and no match still gives OK with an empty map.
			for (Product p : products)
				for (GisObject g : areas)
					if (p.getMasks()[1] == (1L << (int) (g.getArea() - 1)) && p.getMasks()[5] == (1L << (int) (g.getQual() - 1)))
						topSellers.put(p.getIndex() + 1, p.getName());
			connector.setTopsellers(topSellers);
			connector.setResult(ExternalConnector.RESULT_OK);
		} else {
			connector.setResult(ExternalConnector.RESULT_ERROR);
		}
		activity.finishForResult(connector);
	}
}
