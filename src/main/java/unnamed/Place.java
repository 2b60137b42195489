/*
 * Models a point with a locality, point name, number, external id, type code and optional
 * coordinates. It can be built from a database row, another place, given values or a current
 * device location, or filled from XML data or a search-result element. toParamString turns it back
 * into XML parameters. The type code picks the icon through iconResForType and takes part in
 * isSamePlace and isLocalityType, and save stores the place through the TicketDatabase singleton.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;

import de.norlalin.htd.android.lib.R;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("DefaultLocale")
public class Place extends BaseRequest
{
	private String locality = "";
	private String pointName = "";
	private String number = "";
	/**
	 * Type code set by the constructors and parsers; iconResForType maps 0 to 6 to icons and any
	 * other value to 0.
	 */
	private int pointType = 0;
	private int pvId = 0;
	/**
	 * Database row id; -1 unless read from a row or passed in.
	 */
	private long id = -1;
	private int iconResId = R.drawable.fz_typ_00;
	private Location loc = null;
	private String externalId = "";
	private int usage = 0;
	private String note = "";
	
	public Place()
	{
	}
	
	public Place(Cursor cur)
	{
		id = cur.getLong(cur.getColumnIndex("id"));
		pvId = cur.getInt(cur.getColumnIndex("id_pv"));
		locality = cur.getString(cur.getColumnIndex("ort"));
		pointName = cur.getString(cur.getColumnIndex("point"));
		pointType = cur.getInt(cur.getColumnIndex("ptyp"));
		externalId = cur.getString(cur.getColumnIndex("extid"));
		number = cur.getString(cur.getColumnIndex("nr"));
		// The icon is derived from the stored type rather than read from a column.
		iconResId = iconResForType(pointType);
		usage = cur.getInt(cur.getColumnIndex("usage"));
	}
	
	public Place(Place place)
	{
		pvId = place.getPvId();
		locality = place.getLocality();
		pointName = place.getPointName();
		pointType = place.getPointType();
		id = place.getRowId();
		iconResId = place.getIconResId();
		number = place.getNumber();
		externalId = place.getExternalId();
		usage = place.getUsage();
		// The Location object is shared between the two places, not copied.
		loc = place.getLocation();
		note = place.getNote();
	}
	
	public Place(int pvId, String locality, String pointName, long id, int pointType, String nrUniversal, String extId, int usage)
	{
		super();
		this.pvId = pvId;
		this.locality = locality;
		this.pointName = pointName;
		this.pointType = pointType;
		this.id = id;
		// The icon set here ignores pointType, but getIconResId recomputes it from the type on
		// each call.
		iconResId = R.drawable.fz_typ_00;
		this.number = nrUniversal;
		this.externalId = extId;
		this.usage = usage;
	}
	
	public Place(Location actualLocation, int pvid)
	{
		loc = actualLocation;
		this.pvId = pvid;
		locality = "";
		pointName = TicketNavigator.getContext().getString(R.string.aktueller_Ort);
		// A current-position place gets type 3, which isLocalityType tests for, usage 2 and a name
		// from the aktueller_Ort string resource.
		pointType = 3;
		iconResId = R.drawable.ic_koordinaten;
		number = "";
		usage = 2;
	}
	
	public String getLocality()
	{
		return locality;
	}

	public void setPointType(int pointType)
	{
		this.pointType = pointType;
	}

	public void setLocation(Location location)
	{
		loc = location;
	}
	
	public void setLocality(String ort)
	{
		locality = ort;
	}

	public String toParamString(boolean setter)
	{
		// Elements are appended in a fixed order: ort, point, typ, id only when an external id
		// exists, pv, nr, then a loc element nesting long, lat and alt when a location is set.
		String addition = "";
		addition += xmlElement("ort", locality);
		addition += xmlElement("point", pointName);
		addition += xmlElement("typ", pointType + "");
		if (externalId != null && externalId.length() > 0)
			addition += xmlElement("id", externalId + "");
		addition += xmlElement("pv", pvId + "");
		addition += xmlElement("nr", number);
		if (loc != null)
		{
			String locString = "";
			locString += xmlElement("long", loc.getLongitude()+"");
			locString += xmlElement("lat", loc.getLatitude()+"");
			locString += xmlElement("alt", loc.getAltitude()+"");
			addition += xmlElement("loc", locString);
		}
		return addition;
	}
	
	public void parseFromXml(Node info)
	{
		// Only children whose names match overwrite fields, so other fields keep their values; an
		// element with no text yields an empty string.
		NodeList list = info.getChildNodes();
		for(int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if (n.getNodeName().compareTo("ort") == 0)
				locality = n.getFirstChild() == null ? "" : n.getFirstChild().getNodeValue();
			else if (n.getNodeName().compareTo("point") == 0)
				pointName = n.getFirstChild() == null ? "" : n.getFirstChild().getNodeValue();
			else if (n.getNodeName().compareTo("nr") == 0)
				number = n.getFirstChild() == null ? "" : n.getFirstChild().getNodeValue();
			else if (n.getNodeName().compareTo("id") == 0)
				externalId = n.getFirstChild() == null ? "" : n.getFirstChild().getNodeValue();
			else if (n.getNodeName().compareTo("typ") == 0)
			{
				try
				{
					pointType = Integer.parseInt(n.getFirstChild().getNodeValue());
				}
				catch (NumberFormatException e)
				{
					// Non-numeric type or pv text falls back to 0.
					pointType = 0;
				}
			}
			else if (n.getNodeName().compareTo("pv") == 0)
			{
				try
				{
					pvId = Integer.parseInt(n.getFirstChild().getNodeValue());
				}
				catch (NumberFormatException e)
				{
					pvId = 0;
				}
			}
			else if (n.getNodeName().compareTo("loc") == 0)
			{
				// A fresh Location is filled from the long, lat and alt children; if any of them
				// fails to parse, the whole location is dropped to null.
				loc = new Location("favorit");
				try {
					for (int j = 0; j < n.getChildNodes().getLength(); j++)
					{
						Node locN = n.getChildNodes().item(j);
						if (locN.getNodeName().compareTo("long") == 0)
							loc.setLongitude(Double.parseDouble(locN.getFirstChild().getNodeValue()));
						else if (locN.getNodeName().compareTo("lat") == 0)
							loc.setLatitude(Double.parseDouble(locN.getFirstChild().getNodeValue()));
						else if (locN.getNodeName().compareTo("alt") == 0)
							loc.setAltitude(Double.parseDouble(locN.getFirstChild().getNodeValue()));
					}
				} catch (Exception e) {
					loc = null;
				}
			}
		}
	}
	
	public boolean isSamePlace(Place otherPlace)
	{
		// Only pv id, type, locality and point name are compared; number, external id and
		// coordinates are ignored.
		return pvId == otherPlace.getPvId() && pointType == otherPlace.getPointType() && locality.compareTo(otherPlace.getLocality()) == 0 && pointName.compareTo(otherPlace.getPointName()) == 0; 
	}
	
	public String getPointName()
	{
		return pointName;
	}

	public void parseFromSearchResult(Node listitem)
	{
		// Each child is checked by name: a suffix Text sets the point name, a suffix Id sets the
		// external id, and nr reads the text of its first grandchild element.
		for(int i = 0; i < listitem.getChildNodes().getLength(); i++)
		{
			Node n = listitem.getChildNodes().item(i);
			if(n.getNodeName().endsWith("Text"))
			{
				pointName = n.getChildNodes().item(0).getNodeValue();
			}
			else if(n.getNodeName().endsWith("Id"))
			{
				externalId = n.getChildNodes().item(0).getNodeValue();
			}
			else if (n.getNodeName().compareTo("nr") == 0)
			{
				number = n.getChildNodes().getLength() == 0 ? "" : n.getChildNodes().item(0).getFirstChild().getNodeValue();
			}
			// Independently of that, the type comes from the lower-cased child name, with
			// haltestelle tested before poi, adresse and strassehausnummer. Because every child is
			// checked, the last matching child wins, and a haltestelleText child both sets the
			// name and sets type 4.
			if(n.getNodeName().toLowerCase().contains("haltestelle"))
			{
				pointType = 4;
			}
			else if(n.getNodeName().toLowerCase().contains("poi"))
			{
				pointType = 2;
			}
			else if(n.getNodeName().toLowerCase().contains("adresse"))
			{
				pointType = 1;
			}
			else if(n.getNodeName().toLowerCase().contains("strassehausnummer"))
			{
				pointType = 1;
			}
			if(n.getNodeName().compareTo("koordinaten") == 0)
			{
				// x gives the longitude and y the latitude; altitude is not set here.
				loc = new Location("network");
				NodeList koordList = n.getChildNodes();
				for(int j = 0; j < koordList.getLength(); j++)
				{
					if(koordList.item(j).getNodeName().compareTo("x") == 0)
					{
						loc.setLongitude(Double.parseDouble(koordList.item(j).getFirstChild().getNodeValue()));
					}
					else if(koordList.item(j).getNodeName().compareTo("y") == 0)
					{
						loc.setLatitude(Double.parseDouble(koordList.item(j).getFirstChild().getNodeValue()));
					}
				}
			}
		}
	}

	public void setPointName(String pointName)
	{
		this.pointName = pointName;
	}

	public void setPvId(int pV)
	{
		this.pvId = pV;
	}

	public int getPointType()
	{
		return(pointType);
	}

	public int getPvId()
	{
		return(pvId);
	}

	public void setNumber(String nr)
	{
		this.number = nr;
	}

	public long getRowId()
	{
		return id;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public String getExternalId()
	{
		return externalId;
	}

	@Override
	public String getElementName()
	{
		return "";
	}

	public Location getLocation()
	{
		return loc;
	}

	public int getUsage()
	{
		return usage;
	}

	public int getIconResId()
	{
		// Recomputed on each call, so a later setPointType or a constructor that set a fixed icon
		// is brought back in line with the type.
		iconResId = iconResForType(pointType);
		return iconResId;
	}
	
	public static int iconResForType(int pointType)
	{
		int iconResId = 0;
		switch (pointType)
		{
		// icon listeneintrag
		case 0:
			iconResId = R.drawable.ic_eintrag;
			break;
			// icon adresse
		case 1:
			iconResId = R.drawable.ic_adresse;
			break;
			// icon poi
		case 2:
			iconResId = R.drawable.ic_poi;
			break;
			// icon orten
		case 3:
			iconResId = R.drawable.ic_orten;
			break;
			// icon haltestelle
		case 4:
			iconResId = R.drawable.ic_haltestelle;
			break;
			// icon ort
		case 5:
			iconResId = R.drawable.ic_ort;
			break;
		// icon beliebig
		case 6:
			iconResId = R.drawable.ic_any;
			break;
		}
		return iconResId;
	}

	public String getDisplayName()
	{
		String name = pointName;
		// The locality is prefixed unless the name already starts with it: locality Bonn with name
		// Hbf gives Bonn Hbf, while Bonn Hbf stays unchanged; an empty locality leaves the name as
		// it is.
		if (!name.startsWith(locality))
		{
			name = locality + " " + name;
		}
		return name;
	}

	public void save()
	{
		TicketDatabase ticketDb = TicketDatabase.getInstance(TicketNavigator.getContext());
		ticketDb.storePoint(this);
	}

	public String getNumber()
	{
		return number;
	}

	public boolean isEmpty()
	{
		// A place counts as empty only when it has no location and both locality and point name
		// are null or empty.
		boolean empty = loc == null;
		empty = locality == null || locality.length() == 0 ? empty : false;
		empty = pointName == null || pointName.length() == 0 ? empty : false;
		return empty;
	}

	public Place copy()
	{
		// Copies every field, then clears the location in the copy only; the original keeps its
		// own.
		Place copy = new Place(this);
		copy.setLocation(null);
		return copy;
	}

	public String getNote()
	{
		return note;
	}

	public boolean isLocalityType()
	{
		return pointType == 3;
	}

	public static int pointTypeFromName(String name)
	{
		// Prefixes are matched case-sensitively, unlike the lower-cased checks in
		// parseFromSearchResult; hst also counts as a stop, and unmatched names give 0.
		if(name.startsWith("haltestelle") || name.startsWith("hst"))
		{
			return 4;
		}
		else if(name.startsWith("adresse"))
		{
			return 1;
		}
		else if(name.startsWith("poi"))
		{
			return 2;
		}
		return 0;
	}
	
	@Override
	public String toString()
	{
		// Usage, note and icon are left out of this text.
		StringBuffer buff = new StringBuffer();
		buff.append("Ort: " + locality);
		buff.append(", Point: " + pointName);
		buff.append(", NrUniversal: " + number);
		buff.append(", Typ: " + pointType);
		buff.append(", PV: " + pvId);
		buff.append(", Id: " + id);
		buff.append(", Location: " + loc);
		buff.append(", ExtId: " + externalId);
		return buff.toString();
	}
}
