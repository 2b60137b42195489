/*
 * Stand-in for the ticket library's portal (TicketNavigator's portalUrl, ".../portals/dataportal"):
 * ticket sales and sign-in, timetable info, stop monitor and disruption notices (from the EFA stand-in's stops.csv, lines.csv, notes.csv). Reads the library's request (length-prefixed app version, '#', base64 of
 * an mserviceRequest with one or more <process act=...>) and answers each process from the small data
 * set in stubs/server/data/portal and the EFA stand-in's stops. Activation, login and purchase are
 * refused / left unpaid unless a test sets them.
 */
package com.ixvatro.standin;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class StandInPortal implements StandInServer.Route {

	@Override
	public StandInServer.Answer answer(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		if (!path.endsWith("/portals/dataportal"))
			return null;
		String text = new String(body, StandardCharsets.UTF_8);
		String xml = new String(Base64.getMimeDecoder().decode(text.substring(text.indexOf('#') + 1)), StandardCharsets.UTF_8);
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return error("Anfrage nicht lesbar");
		}
		StringBuilder out = new StringBuilder();
		for (Node p = doc.getElementsByTagName("processes").item(0).getFirstChild(); p != null; p = p.getNextSibling()) {
			Element proc = (Element) p;
			Element data = (Element) proc.getElementsByTagName("data").item(0);
			Element first = data == null ? null : firstElement(data);
			String act = proc.getAttribute("act");
			String answer;
			try {
				answer = process(act, first, proc, doc);
			} catch (Refused r) {
				return error(r.getMessage());
			}
			if (answer == null)
				return error("Prozess nicht verfügbar: " + act);
			out.append("<process id=\"").append(proc.getAttribute("id")).append("\">").append(answer).append("</process>");
		}
		return xml("<mserviceResponse><processes>" + out + "</processes></mserviceResponse>");
	}

	/** Phone number -> PIN of the users a test has registered; everyone else is refused. */
	public static final Map<String, String> users = new ConcurrentHashMap<>();
	/** Phone numbers whose purchases a test lets the portal accept as paid; all others stay unpaid. */
	public static final Set<String> paying = ConcurrentHashMap.newKeySet();

	private static final String VERSION = "1.0.0";

	/** The answer step of one process, null when the portal refuses it. */
	private String process(String act, Element data, Element proc, Document doc) throws IOException {
		String uid = text(proc, "alias");
		String pin = new String(Base64.getMimeDecoder().decode(text(proc, "scode")), StandardCharsets.UTF_8);
		boolean known = pin.length() > 0 ? pin.equals(users.get(uid)) : users.containsKey(uid);
		String name = data == null ? "" : data.getTagName();
		switch (act) {
		case "generic.ListOrganisationProzess":
			return organisations(text(data, "search"));
		case "generic.DownloadProzess":
			return download(name, data);
		case "generic.TarifVersionProzess":
			// no region chosen yet (or unknown): no version to report
			return region(data.getAttribute("kvpId")) == null ? "<tarifVersionResponse/>"
					: "<tarifVersionResponse kvp=\"" + data.getAttribute("kvpId") + "\" version=\"" + VERSION + "\"/>";
		case "web.ManageNewsProcess":
			return "<manageNewsProzessResponse/>";
		case "generic.SyncTicketStoreProzess":
			return "<syncTicketResponse/>";
		case "generic.GisServiceProcess":
			return "<gis/>";
		case "generic.PreisAuskunftProzess":
			return price(data);
		case "generic.FreischaltenProzess":
			// activation with phone number (alias) and PIN
			if (!known)
				throw new Refused("Freischaltung abgelehnt: Rufnummer oder PIN unbekannt.");
			return "<nutzerFreischalten><freischaltCode>" + esc(uid) + "</freischaltCode></nutzerFreischalten>";
		case "generic.TicketErwerbsProzess":
			// a known user's purchase stays unpaid unless the test lets this user pay
			if (!known)
				throw new Refused("Kauf abgelehnt: nicht angemeldet.");
			if (!paying.contains(uid))
				throw new Refused("Zahlung nicht erfolgt: das Ticket wurde nicht ausgestellt.");
			// the region: the tariff version process the library sends along
			Node version = doc.getElementsByTagName("getVersion").item(0);
			return permit(data, version == null ? "0" : ((Element) version).getAttribute("kvpId"));
		case "generic.TicketBestaetigungProzess":
			return "<ticketBestaetigung/>";
		case "generic.GetKontostandProzess":
			if (!known)
				throw new Refused("Nicht angemeldet.");
			return "<getKontostandProzessResponse>0,00 EUR</getKontostandProzessResponse>";
		case "generic.ChangePinProzess":
			// scode: the old PIN, data: <changePin><pin>new PIN, base64</pin></changePin>
			if (!known || pin.length() == 0)
				throw new Refused("PIN-Änderung abgelehnt: alte PIN falsch.");
			users.put(uid, new String(Base64.getMimeDecoder().decode(text(data, "pin")), StandardCharsets.UTF_8));
			return "<changePinProzessResponse/>";
		case "web.RetrieveNewPinProzess":
			// 0: a new PIN is sent to the phone, 1: number and data do not match
			return "<retrievePinProzessResponse>" + (users.containsKey(text(data, "mob")) ? "0" : "1") + "</retrievePinProzessResponse>";
		case "generic.AuskunftProzess":
			// a place search names only the start; a journey query also the destination (nachTyp)
			return "<auskunftProzessResponse>" + (text(proc, "nachTyp").length() == 0 ? places(proc) : trips(proc)) + "</auskunftProzessResponse>";
		case "generic.HaltestellenMonitorProzess":
			return "<hstmonProzessResponse><abfahrtsmonitor>" + places(proc) + departures(proc) + "</abfahrtsmonitor></hstmonProzessResponse>";
		case "web.RegisterProzess":
			// mode 0 asks for the registration form (security questions); a registration itself is refused
			if (text(data, "mode").equals("0"))
				return "<registerProzessResponse><mode>0</mode><kontrollFragen><F1 displayName=\"Name des ersten Haustiers\"/>"
						+ "<F2 displayName=\"Geburtsort der Mutter\"/></kontrollFragen></registerProzessResponse>";
			return "<registerProzessResponse><mode>10</mode><err>Registrierung ist hier nicht möglich.</err></registerProzessResponse>";
		default:
			return null;
		}
	}

	static class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	private static String[] region(String kvp) throws IOException {
		for (String[] r : rows("portal/regions.csv"))
			if (r[0].equals(kvp))
				return r;
		return null;
	}

	private static String organisations(String search) throws IOException {
		StringBuilder b = new StringBuilder("<listOrganisation>");
		for (String[] r : rows("portal/regions.csv"))
			if (search.length() == 0 || search.equals("*") || r[1].toLowerCase().contains(search.toLowerCase()))
				b.append("<org id=\"").append(r[0]).append("\" name=\"").append(esc(r[1])).append("\" urlregister=\"\" listsToShowIn=\"")
						.append(esc(r[2])).append("\"/>");
		return b.append("</listOrganisation>").toString();
	}

	private static String download(String name, Element data) throws IOException {
		String[] region = region(data.getAttribute("kvpId"));
		switch (name) {
		case "downloadStyleInfo":
			return "<stylingInfo/>";
		case "downloadTemplate":
			// the page a bought ticket is shown in (placeholders ##...## filled in by the library)
			byte[] html = Files.readAllBytes(new File(StandInServer.DATA, "portal/ticket_template.html").toPath());
			return region == null ? null : "<download><template pv=\"0\" kvp=\"" + region[0] + "\">" + Base64.getEncoder().encodeToString(html) + "</template></download>";
		case "downloadLogo":
			return region == null ? null : "<download><blob>" + png(Integer.parseInt(data.getAttribute("width")), Integer.parseInt(data.getAttribute("height")))
					+ "</blob></download>";
		case "downloadStoerungsmeldung":
			return region == null ? null : "<download>" + notices(region) + "</download>";
		case "downloadTarife":
		case "downloadTopseller":
			if (region == null)
				return null;
			Tariff t = new Tariff(region);
			return "<download><blob>" + esc(name.equals("downloadTarife") ? t.encode() : t.topsellers()) + "</blob></download>";
		default:
			return null;
		}
	}

	/** Price of the chosen fields: base price of the ticket times the factors of area and traveller. */
	private static String price(Element fbe) throws IOException {
		List<String[]> tariff = rows("portal/tariff.csv");
		long cent = Math.round(rule(tariff, 0, text(fbe, "ts")) * rule(tariff, 1, text(fbe, "area")) / 100.0
				* rule(tariff, 3, text(fbe, "users")) / 100.0);
		if (cent <= 0)
			return null;
		return "<preisAuskunftProzessResponse><preis>" + String.format(java.util.Locale.GERMANY, "%.2f", cent / 100.0)
				+ "</preis><waehrung>EUR</waehrung><tarifHinweis>Gilt für eine Fahrt in der gewählten Preisstufe.</tarifHinweis></preisAuskunftProzessResponse>";
	}

	/** The ticket of a paid purchase: the chosen fields, their price, valid from now for a day. */
	private static String permit(Element fbe, String kvp) throws IOException {
		List<String[]> tariff = rows("portal/tariff.csv");
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
		String end = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
		String id = "T" + System.currentTimeMillis();
		// security feature lines: control code, ID card (type, number, agency), "codeword ticket id", signature
		String what = name(tariff, 0, text(fbe, "ts")) + ", " + name(tariff, 1, text(fbe, "area")) + ", " + name(tariff, 3, text(fbe, "users"));
		String price = price(fbe).replaceAll(".*<preis>(.*)</preis>.*", "$1");
		return "<ticketErwerbsProzessResponse><auftragsNr>" + id.substring(1) + "</auftragsNr><auftragsDatum>" + now + "</auftragsDatum><berechtigung><ticketID>"
				+ id + "</ticketID><beschreibung>" + esc(what) + "</beschreibung><formattedPreis>" + price + " EUR</formattedPreis><berechtigungsDate>" + now
				+ "</berechtigungsDate><gueltigkeitsBeginn>" + now + "</gueltigkeitsBeginn><gueltigkeitsEnde>" + end + "</gueltigkeitsEnde><sekundaerKvp>" + kvp
				+ "</sekundaerKvp><pv>1</pv><sicherheitsMerkmal>" + Math.abs(id.hashCode() % 1000) + "\nA" + id.substring(id.length() - 6) + "B\nHANDY " + id + "\n"
				+ Integer.toHexString(id.hashCode()) + "</sicherheitsMerkmal><barcode>" + png(60, 60) + "</barcode><tarifinfo>Gültig bis " + end.substring(11, 16) + " Uhr des Folgetags.</tarifinfo></berechtigung></ticketErwerbsProzessResponse>";
	}

	/** The region's disruption notices: those of notes.csv valid today that concern one of its stops. */
	private static String notices(String[] region) throws IOException {
		String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		List<String> ids = new ArrayList<>();
		for (String[] st : rows("efa/stops.csv"))
			if (Arrays.asList(region[3].split("/")).contains(st[2]))
				ids.add(st[0]);
		StringBuilder b = new StringBuilder();
		for (String[] n : rows("efa/notes.csv"))
			if (n[3].compareTo(today) <= 0 && n[4].compareTo(today) >= 0 && !java.util.Collections.disjoint(ids, Arrays.asList(n[2].split(" "))))
				b.append("<message kvp=\"").append(region[0]).append("\" timeStamp=\"").append(n[3].replaceAll("(....)(..)(..)", "$1-$2-$3T00:00:00"))
						.append("\">").append(esc(n[6] + ": " + n[7])).append("</message>");
		return b.toString();
	}

	/** Stops of stops.csv with the given id, else those whose "place name" holds every word of the text. */
	private static List<String[]> stops(String text, String id) throws IOException {
		List<String[]> hits = new ArrayList<>();
		for (String[] st : rows("efa/stops.csv")) {
			boolean all = text.trim().length() > 0;
			for (String w : text.trim().toLowerCase().split("[ ,]+"))
				all &= (st[2] + " " + st[1]).toLowerCase().contains(w);
			if (id.length() > 0 ? st[0].equals(id) : all)
				hits.add(st);
		}
		if (hits.isEmpty())
			throw new Refused("Keine Haltestelle gefunden: " + text.trim());
		return hits;
	}

	private static List<String[]> from(Element proc) throws IOException {
		return stops(text(proc, "ortHstVon") + " " + text(proc, "ortVon").replace("0#0#0", "") + " " + text(proc, "hstVon"), text(proc, "idVon"));
	}

	/** The start candidates: one "ort" per stop found. */
	private static String places(Element proc) throws IOException {
		StringBuilder b = new StringBuilder("<start>");
		for (String[] st : from(proc))
			b.append("<ort><ortText>").append(esc(st[2])).append("</ortText><item><haltestelleText>").append(esc(st[1]))
					.append("</haltestelleText><haltestelleId>").append(st[0]).append("</haltestelleId></item></ort>");
		return b.append("</start>").toString();
	}

	/** Requested time in minutes after midnight of the requested day (datum dd.MM.yyyy, zeit HH:mm). */
	private static java.util.Calendar day(Element proc) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		try {
			c.setTime(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").parse(text(proc, "datum") + " " + text(proc, "zeit")));
		} catch (java.text.ParseException e) {
			// no time given: now
		}
		return c;
	}

	/** Trips of lines.csv passing stop "a" (towards "b" if given) from minute "min": {departure minute, line, stops to go, direction}. */
	private static List<Object[]> trips(String a, String b, int min) throws IOException {
		List<Object[]> out = new ArrayList<>();
		for (String[] l : rows("efa/lines.csv")) {
			List<String> at = Arrays.asList(l[5].split(","));
			int k = at.indexOf(a), n = at.size(), step = Integer.parseInt(l[9]);
			for (int dir = 1; k >= 0 && dir >= -1; dir -= 2) {
				int to = b == null ? (dir > 0 ? n - 1 : 0) : at.indexOf(b);
				if (to < 0 || Integer.signum(to - k) != dir)
					continue;
				// today's trips, then tomorrow's (minutes past 24 h)
				for (int d = 0; d <= 1440; d += 1440)
				for (int t = minutes(l[6]); t <= minutes(l[7]); t += Integer.parseInt(l[8])) {
					int dep = d + t + (dir > 0 ? k : n - 1 - k) * step;
					if (dep >= min)
						out.add(new Object[] { dep, l, Math.abs(to - k), at.get(dir > 0 ? n - 1 : 0) });
				}
			}
		}
		out.sort((x, y) -> (Integer) x[0] - (Integer) y[0]);
		return out.subList(0, Math.min(5, out.size()));
	}

	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	private static String time(java.util.Calendar day, int minutes) {
		java.util.Calendar c = (java.util.Calendar) day.clone();
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, minutes);
		c.set(java.util.Calendar.SECOND, 0);
		return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getTime());
	}

	private static String vehicle(String[] line, String towards) throws IOException {
		String[] end = stops("", towards).get(0);
		return "<fahrzeug><fahrzeugtypCode>" + line[3] + "</fahrzeugtypCode><fahrzeugtypTxt>" + esc(line[2].split(" ")[0]) + "</fahrzeugtypTxt><linieText>"
				+ esc(line[2]) + "</linieText><richtungText>" + esc(end[2] + " " + end[1]) + "</richtungText></fahrzeug>";
	}

	/** The next departures at the first stop found, with the real time where the line has realtime data. */
	private static String departures(Element proc) throws IOException {
		java.util.Calendar day = day(proc);
		StringBuilder b = new StringBuilder();
		for (Object[] t : trips(from(proc).get(0)[0], null, day.get(java.util.Calendar.HOUR_OF_DAY) * 60 + day.get(java.util.Calendar.MINUTE))) {
			String[] l = (String[]) t[1];
			int dep = (Integer) t[0], delay = Integer.parseInt(l[10]);
			b.append("<abfahrt>").append(vehicle(l, (String) t[3])).append("<datumZeit>").append(time(day, dep)).append("</datumZeit>")
					.append(delay < 0 ? "" : "<datumZeitIst>" + time(day, dep + delay) + "</datumZeitIst>").append("</abfahrt>");
		}
		return b.toString();
	}

	/** Direct trips from the start to the destination, one part each. */
	private static String trips(Element proc) throws IOException {
		java.util.Calendar day = day(proc);
		String[] a = from(proc).get(0);
		String[] z = stops(text(proc, "ortHstNach") + " " + text(proc, "ortNach") + " " + text(proc, "hstNach"), text(proc, "idNach")).get(0);
		StringBuilder b = new StringBuilder("<verbindungen>");
		for (Object[] t : trips(a[0], z[0], day.get(java.util.Calendar.HOUR_OF_DAY) * 60 + day.get(java.util.Calendar.MINUTE))) {
			String[] l = (String[]) t[1];
			int dep = (Integer) t[0], arr = dep + (Integer) t[2] * Integer.parseInt(l[9]);
			b.append("<verbindung><titel>").append(time(day, dep).substring(11, 16)).append(" - ").append(time(day, arr).substring(11, 16)).append(" | ")
					.append(esc(l[2])).append("</titel><teilstrecken><teilstrecke><von><haltestelleText>").append(esc(a[2] + " " + a[1]))
					.append("</haltestelleText><datumZeit>").append(time(day, dep)).append("</datumZeit></von><nach><haltestelleText>").append(esc(z[2] + " " + z[1]))
					.append("</haltestelleText><datumZeit>").append(time(day, arr)).append("</datumZeit></nach>").append(vehicle(l, (String) t[3]))
					.append("</teilstrecke></teilstrecken></verbindung>");
		}
		if (b.length() == 14)
			throw new Refused("Keine direkte Verbindung gefunden.");
		return b.append("</verbindungen>").toString();
	}

	/** A plain one-colour PNG, base64. */
	private static String png(int w, int h) throws IOException {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private static String name(List<String[]> tariff, int type, String nr) {
		int n = nr.length() == 0 ? 0 : Integer.parseInt(nr.trim());
		for (String[] r : tariff)
			if (Integer.parseInt(r[0]) == type && --n == 0)
				return r[1];
		return "";
	}

	/** Price rule of entry "nr" (1-based) of a product type; 0 when there is none. */
	private static double rule(List<String[]> tariff, int type, String nr) {
		int n = nr.length() == 0 ? 0 : Integer.parseInt(nr.trim());
		for (String[] r : tariff)
			if (Integer.parseInt(r[0]) == type && --n == 0)
				return r.length > 2 && r[2].length() > 0 ? Double.parseDouble(r[2]) : 0;
		return 0;
	}

	/** The tariff text stream the library reads (fixed-width decimal numbers, length-prefixed strings). */
	static class Tariff {
		final List<List<String>> names = new ArrayList<>();
		final int[] widths = new int[6];
		final String[] region;

		Tariff(String[] region) throws IOException {
			this.region = region;
			for (int k = 0; k < 6; k++)
				names.add(new ArrayList<>());
			for (String[] r : rows("portal/tariff.csv"))
				names.get(Integer.parseInt(r[0])).add(r[1]);
			for (int k = 0; k < 6; k++)
				widths[k] = Long.toString(all(k)).length();
		}

		long all(int k) {
			return (1L << names.get(k).size()) - 1;
		}

		String masks(int except) {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < 6; k++)
				if (k != except)
					b.append(num(all(k), widths[k]));
			return b.toString();
		}

		String encode() throws IOException {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < 6; k++)
				b.append(num(names.get(k).size(), 2)).append(num(widths[k], 2));
			b.append("0000").append(str("Tarif " + region[1])).append(str(VERSION));
			for (int k = 0; k < 6; k++)
				for (String n : names.get(k))
					switch (k) {
					case 0: b.append(str(n)).append(str(n)).append(num(names.get(0).indexOf(n) + 1, 5)).append(masks(0)).append("00");
						for (int j = 0; j < 3; j++)
							b.append(str("")).append("00").append(str(""));
						b.append("00").append(str(n)); break;
					case 1: b.append(str(n)).append(masks(1)).append("00010000").append(str("")).append(str("")); break;
					case 2: b.append(str(n)).append(masks(2)).append("01"); break;
					case 3: b.append(str(n)).append(str(n)).append(masks(3)); break;
					case 4: b.append(str(n)).append("0").append(masks(4)); break;
					default: b.append(str(n)).append(masks(5));
					}
			b.append(topsellers());
			List<String> stations = new ArrayList<>();
			for (String[] s : rows("efa/stops.csv"))
				if (Arrays.asList(region[3].split("/")).contains(s[2]))
					stations.add(s[2] + ", " + s[1]);
			b.append(num(stations.size(), 2));
			for (String s : stations)
				b.append(str(s));
			b.append(num(0, 5)).append(str("Preise laut Tarif " + region[1])).append("00")
					// journey planner and stop monitor settings: one-field input, pv 1
					.append("01").append(num(1, 5)).append(num(1, 5)).append(str("Ort, Haltestelle")).append(str("")).append(str("Adresse")).append(str("POI"))
					.append(str("Haltestelle")).append("01").append(num(1, 5)).append(num(1, 5)).append(str("Haltestelle")).append(str("")).append("1").append(str(region[1])).append(str(""))
					.append(str(stations.isEmpty() ? "" : stations.get(0)));
			return b.toString();
		}

		String topsellers() throws IOException {
			List<String[]> ts = rows("portal/topsellers.csv");
			StringBuilder b = new StringBuilder(num(ts.size(), 2));
			for (String[] t : ts) {
				String[] preset = t[1].split(",");
				for (int k = 0; k < 6; k++) {
					int e = Integer.parseInt(preset[k]);
					b.append(num(e == 0 ? 0 : 1L << (e - 1), widths[k]));
				}
				String[] params = t[2].split("/");
				b.append(num(params.length, 2));
				for (String p : params)
					b.append(num(Integer.parseInt(p), 2));
				b.append(str(t[0]));
			}
			return b.toString();
		}

		static String num(long v, int digits) {
			return String.format("%0" + digits + "d", v);
		}

		static String str(String s) {
			return num(s.length(), 2) + s;
		}
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(StandInServer.DATA, file).toPath(), StandardCharsets.UTF_8))
			if (line.length() > 0 && !line.startsWith("#"))
				rows.add(line.split(";", -1));
		return rows;
	}

	/** Text of the first element "name" at or below n, "" when none. */
	static String text(Node n, String name) {
		if (n == null)
			return "";
		if (n.getNodeName().equals(name))
			return n.getTextContent();
		org.w3c.dom.NodeList l = ((Element) n).getElementsByTagName(name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static Element firstElement(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return (Element) c;
		return null;
	}

	private static StandInServer.Answer error(String message) {
		return xml("<mserviceResponse error=\"1\"><error>" + esc(message) + "</error></mserviceResponse>");
	}

	private static StandInServer.Answer xml(String text) {
		return StandInServer.Answer.text("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
