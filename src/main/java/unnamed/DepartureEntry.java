package unnamed;

import java.util.Calendar;

import org.w3c.dom.Node;

/** One departure of the stop monitor: vehicle, planned and real time. */
public class DepartureEntry {
	private VehicleInfo vehicle = new VehicleInfo();
	private Calendar time = null;
	private boolean realtime = false;

	public DepartureEntry(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n.getNodeName();
			// datumZeit fills time only while none is set, but datumZeitIst always overwrites it
			// and sets realtime. The real time therefore wins in either order.
			if (name.equals("fahrzeug"))
				vehicle = new VehicleInfo(n);
			else if (name.equals("datumZeit") && time == null)
				time = DateUtil.parseXmlDate(XmlHelper.getNodeText(n));
			else if (name.equals("datumZeitIst")) {
				time = DateUtil.parseXmlDate(XmlHelper.getNodeText(n));
				realtime = true;
			}
		}
		// With neither time present, the current time is used, so time is never null.
		if (time == null)
			time = Calendar.getInstance();
	}

	public VehicleInfo getVehicle() { return vehicle; }
	public Calendar getTime() { return time; }
	public boolean isRealtime() { return realtime; }

	/** One minute before this departure, the start of a search for earlier trips. */
	public Calendar getEarlierTripTime() { return shifted(-1); }

	/** One minute after this departure, the start of a search for later trips. */
	public Calendar getLaterTripTime() { return shifted(1); }

	private Calendar shifted(int minutes) {
		// Cloned so the entry keeps its own time: for a 10:00 departure the shifts give 09:59 and
		// 10:01.
		Calendar c = (Calendar) time.clone();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}
}
