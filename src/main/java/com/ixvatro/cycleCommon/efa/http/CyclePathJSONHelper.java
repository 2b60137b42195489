/*
 * Converts server JSON into CyclePath model objects from two input layouts. fromJSON reads a
 * compact layout with short keys and fills title, id, length, elevation figures, descriptions,
 * sights, notes, images, inns and legs with their start and end points. fromNetPathJSON reads a
 * netpath response, parses its coordinate text into a Route that becomes the one partial trip,
 * adds optional turn instructions and maps named attributes to length, links and thumbnail. Both
 * methods are static and keep no state; a missing required key or malformed number surfaces as a
 * runtime exception.
 */
package com.ixvatro.cycleCommon.efa.http;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CycleFriendlyInnLink;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.CyclePathPoint;
import com.ixvatro.cycleCommon.model.Description;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.model.Link;
import com.ixvatro.cycleCommon.model.Note;
import com.ixvatro.cycleCommon.model.PartialCyclePath;
import com.ixvatro.cycleCommon.model.Sight;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;

public class CyclePathJSONHelper
{
	/**
	 * Keys read without a null check (n, id, l, ele with totalUpwardMeters, descs, ss, ns, ls,
	 * imgs, cfis, legs) must be present, or the first missing one throws; "id" must also be
	 * numeric text, since it goes through Long.valueOf.
	 */
	public static CyclePath fromJSON(JsonNode root)
	{
		CyclePath cp = new CyclePath();
		cp.setModifiedTimeStamp(System.currentTimeMillis());
		cp.setTitle(root.get("n").getTextValue());
		cp.setOfficialID(Long.valueOf(root.get("id").getTextValue()));
		cp.setLength(root.get("l").getTextValue());
		cp.setType(0);
		long officialID = cp.getOfficialID();
		String title = cp.getTitle();

		JsonNode elevation = root.get("ele");

		ElevationData elevationData = new ElevationData();
		
		// Elevation values arrive as text. When the config flag is on, a climb of exactly zero is
		// replaced by Double.MAX_VALUE, so "0" becomes the largest double while "12.5" stays 12.5.
		double totalUpward = Double.valueOf(elevation.get("totalUpwardMeters").getTextValue());
		if(AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation && totalUpward == 0d)
			totalUpward = Double.MAX_VALUE;
		
		
		elevationData.setTotalUpwardMeters(totalUpward);
		// The remaining elevation figures are optional; an absent key leaves that field of
		// ElevationData untouched.
		if (elevation.get("totalDownwardMeters") != null)
			elevationData.setTotalDownwardMeters(Double.valueOf(elevation
					.get("totalDownwardMeters").getTextValue()));
		if (elevation.get("maxHeightMeters") != null)
			elevationData.setMaxHeightMeters(Double.valueOf(elevation
					.get("maxHeightMeters").getTextValue()));
		if (elevation.get("minHeightMeters") != null)
			elevationData.setMinHeightMeters(Double.valueOf(elevation
					.get("minHeightMeters").getTextValue()));
		if (elevation.get("totalInclineMeters") != null)
			elevationData.setTotalInclineMeter(Double.valueOf(elevation
					.get("totalInclineMeters").getTextValue()));
		if (elevation.get("totalDeclineMeters") != null)
			elevationData.setTotalDeclineMeters(Double.valueOf(elevation
					.get("totalDeclineMeters").getTextValue()));
		cp.setElevationData(elevationData);
		// thumbnail support
		cp.setThumbUri(Image.thumbnailPath(officialID));

		ArrayNode descriptions = (ArrayNode) root.get("descs");
		for (int i = 0; i < descriptions.size(); i++)
		{
			JsonNode data = descriptions.get(i);
			Description desc = new Description();
			desc.setText(data.get("t").getTextValue());
			desc.setLocale(data.get("l").getTextValue());
			cp.getDescriptions().add(desc);
		}
		Set<Integer> regionIds = new HashSet<Integer>();
		ArrayNode regionsJSON = (ArrayNode) root.get("regs");
		// The region array is optional; without it the set just stays empty.
		if (regionsJSON != null)
		{
			for (int i = 0; i < regionsJSON.size(); i++)
			{
				JsonNode data = regionsJSON.get(i);
				int id = data.getIntValue();
				regionIds.add(id);
			}
		}

		ArrayNode sightsJSON = (ArrayNode) root.get("ss");
		for (int i = 0; i < sightsJSON.size(); i++)
		{
			JsonNode data = sightsJSON.get(i);
			Sight sight = new Sight();
			sight.setName(data.get("n").getTextValue());
			sight.setText(data.get("t").getTextValue());
			sight.setLocale(data.get("l").getTextValue());
			cp.getSights().add(sight);
		}
		ArrayNode notesJSON = (ArrayNode) root.get("ns");
		for (int i = 0; i < notesJSON.size(); i++)
		{
			JsonNode data = notesJSON.get(i);
			Note note = new Note();
			note.setText(data.get("t").getTextValue());
			note.setLocale(data.get("l").getTextValue());
			cp.getNotes().add(note);
		}

		// Entries under "ls" carry the same t and l pair and are stored as Note objects too,
		// appended after the ones from "ns".
		ArrayNode notesJSON1 = (ArrayNode) root.get("ls");
		for (int i = 0; i < notesJSON1.size(); i++)
		{
			JsonNode data = notesJSON1.get(i);
			Note note = new Note();
			note.setText(data.get("t").getTextValue());
			note.setLocale(data.get("l").getTextValue());
			cp.getNotes().add(note);
		}

		ArrayNode imagesJSON = (ArrayNode) root.get("imgs");
		for (int i = 0; i < imagesJSON.size(); i++)
		{
			JsonNode data = imagesJSON.get(i);
			Image image = new Image();
			image.setType(data.get("t").getTextValue());
			image.setFile(data.get("s").getTextValue());
			image.setIndex(data.get("p").getIntValue());
			ArrayNode captionsJSON = (ArrayNode) data.get("cs");
			for (int j = 0; j < captionsJSON.size(); j++)
			{
				JsonNode captionJSON = captionsJSON.get(j);
				// The caption locale is compared case-insensitively: "de" or "DE" fills the German
				// caption, every other locale fills the English one.
				if (captionJSON.get("l").getTextValue().equalsIgnoreCase("de"))
				{
					image.setCaptionDE(captionJSON.get("t").getTextValue());
				}
				else
				{
					image.setCaptionEN(captionJSON.get("t").getTextValue());
				}
			}
			cp.getImages().add(image);
		}

		ArrayNode innsJSON = (ArrayNode) root.get("cfis");
		for (int i = 0; i < innsJSON.size(); i++)
		{
			JsonNode data = innsJSON.get(i);
			CycleFriendlyInn cfi = new CycleFriendlyInn();
			cfi.setIndex(data.get("p").getIntValue());
			cfi.setName(data.get("n").getTextValue());
			cfi.setPhone(data.get("ph").getTextValue());
			cfi.setZip(data.get("pc").getTextValue());
			// A missing place is only logged and parsing goes on; email and links are optional as
			// well, while the other inn fields are required.
			if (data.has("pl"))
				cfi.setPlace(data.get("pl").getTextValue());
			else
			{
				MDVLogger.e("CyclePathJSONHelper",
						"WARNING: no place set for cfi: " + cfi.getName());
			}

			cfi.setStreet(data.get("s").getTextValue());
			cfi.setCoords(data.get("c").getTextValue());

			if (data.has("e"))
				cfi.setEmail(data.get("e").getTextValue());

			ArrayNode linksJSON = (ArrayNode) data.get("l");
			if (linksJSON != null)
			{
				for (int j = 0; j < linksJSON.size(); j++)
				{
					// Each link entry needs its t, u and ty keys.
					JsonNode linkJSON = linksJSON.get(j);
					String linkName = linkJSON.get("t").getTextValue();
					String url = linkJSON.get("u").getTextValue();
					String type = linkJSON.get("ty").getTextValue();
					CycleFriendlyInnLink cfiLink;
					cfiLink = new CycleFriendlyInnLink(linkName, url, type);
					cfi.addLink(cfiLink);
				}
			}
			cp.getCycleFriendlyInns().add(cfi);
		}

		ArrayNode legsJSON = (ArrayNode) root.get("legs");
		for (int i = 0; i < legsJSON.size(); i++)
		{
			JsonNode data = legsJSON.get(i);
			PartialCyclePath pcp = new PartialCyclePath();
			// Every leg built here gets the same fixed value 107.
			pcp.setMot(107);
			pcp.setCoordString(data.get("r").getTextValue());
			pcp.setName(data.get("n").getTextValue());
			JsonNode originJSON = data.get("o");
			CyclePathPoint origin = new CyclePathPoint();
			// The "l" URL of a point is optional; coordinates and name are required.
			if (originJSON.has("l"))
				origin.setUrl(originJSON.get("l").getTextValue());
			String coordString = originJSON.get("c").getTextValue();
			// Coordinates are a comma-separated pair: "11.58,48.14" gives 11.58 as the first and
			// 48.14 as the second value; text without a comma throws
			// ArrayIndexOutOfBoundsException.
			origin.setCoords(Double.valueOf(coordString.split(",")[0]),
					Double.valueOf(coordString.split(",")[1]));
			origin.setName(originJSON.get("n").getTextValue());
			pcp.setOrigin(origin);

			JsonNode destJSON = data.get("d");
			CyclePathPoint dest = new CyclePathPoint();
			if (destJSON.has("l"))
				dest.setUrl(destJSON.get("l").getTextValue());
			coordString = destJSON.get("c").getTextValue();
			dest.setCoords(Double.valueOf(coordString.split(",")[0]),
					Double.valueOf(coordString.split(",")[1]));
			dest.setName(destJSON.get("n").getTextValue());
			pcp.setDestination(dest);

			cp.getPartialTrips().add(pcp);
		}
		return cp;
	}

	/**
	 * from netpath format
	 * 
	 * @param root
	 *            The root of the JSON-object returned from server.
	 * @return The CyclePath
	 */
	public static CyclePath fromNetPathJSON(JsonNode root)
	{
		CyclePath retVal = new CyclePath();

		// Everything is nested under "netPathInfo"; name and the numeric-text id are required.
		JsonNode data = root.get("netPathInfo");
		retVal.setTitle(data.get("name").getTextValue());
		retVal.setOfficialID(Long.valueOf(data.get("id").getTextValue()));

		JsonNode pathCoord = data.get("pathCoord");

		String coords = pathCoord.get("path").getTextValue();

		Route route = new Route();
		long b = System.currentTimeMillis();
		// parseRoute fills the route from the coordinate text; the single partial trip then takes
		// its origin from the first and its destination from the last parsed point.
		Route.parseRoute(route, coords, 0);
		long l = b - System.currentTimeMillis();

		PartialCyclePath partialCyclePath = new PartialCyclePath();
		retVal.addPartialTrip(partialCyclePath);
		partialCyclePath.setRoute(route);
		CyclePathPoint origin = new CyclePathPoint();
		RoutePoint first = route.getPoint(0);
		origin.setCoords(first.x, first.y);
		partialCyclePath.setOrigin(origin);
		// This stores the path coordinates before coords is reused for turn instructions below;
		// moved after that loop it would store the last instruction's coordinates.
		partialCyclePath.setCoordString(coords);

		CyclePathPoint dest = new CyclePathPoint();
		RoutePoint last = route.getPoint(route.getNumRoutePoints() - 1);
		dest.setCoords(last.x, last.y);
		partialCyclePath.setDestination(dest);

		JsonNode pathDesc = data.get("pathDesc");
		// Turn instructions are optional; each needs name, dir, coords as an "x,y" pair and dis,
		// the numbers parsed as floats.
		if (pathDesc.has("turnInst"))
		{
			ArrayNode turnInstructions = (ArrayNode) pathDesc.get("turnInst");
			for (int i = 0; i < turnInstructions.size(); i++)
			{
				JsonNode jsonTurnInstruction = turnInstructions.get(i);
				TurnInstruction ti = new TurnInstruction();
				ti.setLocationName(jsonTurnInstruction.get("name")
						.getTextValue());
				ti.setAction(jsonTurnInstruction.get("dir").getTextValue());

				coords = jsonTurnInstruction.get("coords").getTextValue();
				ti.setX(Float.parseFloat(coords.split(",")[0]));
				ti.setY(Float.parseFloat(coords.split(",")[1]));

				ti.setDistance(Float.parseFloat(jsonTurnInstruction.get("dis")
						.getTextValue()));
				partialCyclePath.getTurnInstructions().add(ti);
			}
		}

		// One Link object serves both the link attribute and its caption attribute, so the caption
		// ends up on the stored link whichever of the two comes first.
		Link internetLink = new Link();

		ArrayNode attrsJsons = (ArrayNode) data.get("attrs");
		for (int i = 0; i < attrsJsons.size(); i++)
		{
			JsonNode attrJson = attrsJsons.get(i);
			String name = attrJson.get("name").getTextValue();
			String value = attrJson.get("value").getTextValue();
			// Attributes are matched by exact name and unknown names are ignored; this branch sets
			// the length text.
			if (name.equals("L\u00e4nge"))
				retVal.setLength(value);
			else if (name.equals("InternetLink"))
			{
				internetLink.setUri(value);
				retVal.getLinks().add(internetLink);
			}
			else if (name.equals("Textf\ufffdrInternetlink"))
			{
				internetLink.setCaption(value);
			}
			else if (name.equals("Internetlink_Orange_Seiten"))
			{
				// Each of these attributes adds its own Link without a caption.
				Link link = new Link();
				link.setUri(value);
				retVal.getLinks().add(link);
			}
			
			else if (name.equals("Bildpfad"))
			{
				// A regular image path is used only while no thumbnail is set, but the
				// high-resolution path always overwrites, so [Bildpfad=a, BildpfadHiRes=b] and
				// [BildpfadHiRes=b, Bildpfad=a] both end with b.
				if (retVal.getThumbUri() == null)
					retVal.setThumbUri(value);
			}
			else if (name.equals("BildpfadHiRes"))
			{
				retVal.setThumbUri(value);
			}
		}
		return retVal;
		
	}
	
}
