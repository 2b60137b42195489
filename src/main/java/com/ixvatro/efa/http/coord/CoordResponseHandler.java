/*
 * Parses the coordinate response XML into Odv objects that are appended to a list shared with the
 * caller. startElement resets the text buffer and opens a new Odv at each pi element, and
 * characters accumulates text. endElement stores the collected text in the Odv field that matches
 * the closing element. At the closing pi, it derives the description and icon, adds the Odv to the
 * list and notifies both listeners. Once abort() clears active, every callback does nothing, so
 * the rest of the document is ignored.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CoordResponseHandler extends DefaultHandler
{
	private boolean active = true;
	private LiveUpdateListener liveListener = null;
	/**
	 * This is null before the first pi element, so leaf elements outside any pi are skipped.
	 */
	private Odv currentOdv;
	/**
	 * Holds the last mapName value seen; each Odv gets this value when its c element closes.
	 */
	private String mapName = null;
	/**
	 * Holds the text collected since the latest start tag.
	 */
	private String innerText;
	private Object currentElement;
	/**
	 * Holds the key from the last n element; the next v element stores its value under this key.
	 */
	private String currentAttribute;
	private final ArrayList<Odv> possibleMatches;
	private final LiveUpdateListener listener;
	private final Context context;

	public CoordResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, Context context)
	{
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.context = context;
	}

	public void abort()
	{
		this.active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (active)
		{

			super.characters(ch, start, length);
			// Text can arrive in several chunks, so each chunk is appended.
			innerText = innerText + new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (active)
		{

			Log.d("Xml Parsing", "Finished Xml parsing for COORD");
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if (active)
		{

			super.endElement(uri, localName, qName);
			currentElement = localName;

			// mapName is captured before the null check, so it is read even outside any pi.
			if (currentElement.equals("mapName"))
			{
				mapName = innerText;
			}

			if (currentOdv == null)
			{
				return;
			}

			if (currentElement.equals("de"))
			{
				if (innerText != null)
				{
					// Replaces every literal $XINT$ token with "(x)".
					innerText = innerText.replaceAll("\\$XINT\\$", "(x)");
				}
				currentOdv.setName(innerText);
			}
			else if (currentElement.equals("ty"))
			{
				// The type is lower-cased because fillOdvInformation compares it with "poi",
				// "stop" and "call_a_bike".
				currentOdv.setType(innerText.toLowerCase());
			}
			else if (currentElement.equals("id"))
			{
				currentOdv.setID(innerText);
			}
			else if (currentElement.equals("locality"))
			{
				currentOdv.setPlaceName(innerText);
			}
			else if (currentElement.equals("omc"))
			{
				// Non-numeric text throws a NumberFormatException, which escapes this handler and
				// ends the parse.
				currentOdv.setPlaceID(Integer.parseInt(innerText));
			}
			else if (currentElement.equals("c"))
			{
				// The c element holds "x,y"; for example, "100.5,200" gives x 100.5 and y 200.
				String[] coords = innerText.split(",");
				double x = Double.parseDouble(coords[0]);
				double y = Double.parseDouble(coords[1]);
				currentOdv.setCoords(x, y);
				currentOdv.setMapName(mapName);
			}
			else if (currentElement.equals("n"))
			{
				currentAttribute = innerText;
			}
			else if (currentElement.equals("v"))
			{
				// several hierarchy keys are joined with "-.-"
				if(currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY") && currentOdv.getAttributes() != null && currentOdv.getAttributes().containsKey(currentAttribute))
				{
					String hierarchies  = currentOdv.getAttributes().get(currentAttribute);
					hierarchies += "-.-" + innerText;
					currentOdv.getAttributes().put(currentAttribute, hierarchies);
				}
				else
				{
					currentOdv.getAttributes().put(currentAttribute, innerText);
				}
			}
			else if (currentElement.equals("addname"))
			{
				currentOdv.setAdditionalName(innerText);
			}

			// The closing pi finishes the Odv; all its leaf elements have already been stored by
			// then.
			if (localName.equals("pi"))
			{
				fillOdvInformation(currentOdv);

				possibleMatches.add(currentOdv);

				if (listener != null)
				{
					listener.onContentUpdate(null, this);
				}

				if (getLiveListener() != null)
				{
					// The live listener receives the finished Odv itself.
					liveListener.onContentUpdate(null, currentOdv);
				}
			}
		}
	}

	/**
	 * For poi types, builds the description from the deepest hierarchy category and the address,
	 * and picks an icon. For stops, it sets the major means of transport. For call_a_bike, it
	 * composes the name and the bike counts.
	 */
	protected void fillOdvInformation(Odv odv)
	{
		if (currentOdv.getType().startsWith("poi"))
		{
			String desc = "";

			String cat = null;
			int level = -1;

			if (currentOdv.getAttributes() != null)
			{
				for (Map.Entry<String, String> entry : currentOdv.getAttributes().entrySet())
				{
					if (entry.getKey().startsWith("POI_HIERARCHY_"))
					{
						// The level number is the suffix after the last underscore;
						// POI_HIERARCHY_2 gives 2, while POI_HIERARCHY_KEY fails to parse and is
						// skipped.
						int idx = entry.getKey().lastIndexOf("_");
						String levelString = entry.getKey().substring(idx + 1, entry.getKey().length());

						try
						{
							int levelInt = Integer.parseInt(levelString);

							if (levelInt > level)
							{
								level = levelInt;
							}
						}
						catch (NumberFormatException nfe)
						{
						}
					}
				}

				if (level > -1)
				{
					// cat is the value at the highest level, followed by a newline.
					cat = currentOdv.getAttributes().get("POI_HIERARCHY_" + String.valueOf(level)) + "\n";
				}
			}


			boolean hasHierarchyIcon = false;

			// Walks from the deepest level down to 0 and turns each name into a drawable name. For
			// example, "Bus Stop" becomes poi_bus_stop. The first level with a bitmap wins.
			while(level >= 0)
			{
				if(currentOdv.getAttributes().containsKey("POI_HIERARCHY_" + level))
				{
					String myCat = currentOdv.getAttributes().get("POI_HIERARCHY_" + level);
					myCat = myCat.toLowerCase().replaceAll(" ", "_");
					myCat = myCat.replaceAll("/", "");
					myCat = myCat.replaceAll("ü", "ue");
					myCat = myCat.replaceAll("ä", "ae");
					myCat = myCat.replaceAll("ö", "oe");
					myCat = myCat.replaceAll("__", "_");
					myCat = myCat.replaceAll("&", "_");

					Bitmap icon = ImageHelper.getBitmap(context, "poi_" + myCat);

					if(icon != null)
					{
						currentOdv.setIcon(icon);
						hasHierarchyIcon = true;
						break;
					}
				}

				level--;
			}

			// Each key in POI_HIERARCHY_KEY is tried next, and a match replaces any icon found in
			// the level walk.
			if(currentOdv.getAttributes().containsKey("POI_HIERARCHY_KEY") )
			{
				String[] hierarchies = currentOdv.getAttributes().get("POI_HIERARCHY_KEY").split("-.-");

				for( String hierarchy : hierarchies)
				{
					Bitmap icon = ImageHelper.getBitmap(context, "poi_" + hierarchy.toLowerCase());

					if(icon  != null)
					{
						currentOdv.setIcon(icon);
						hasHierarchyIcon = true;
						break;
					}
				}
			}

			if (cat != null && !AppConfig.getInstance().Odv_SuppressCategoryInDescription)
			{
				desc += cat;
			}

			if (currentOdv.getAttributes().containsKey("POI_ADDRESS"))
			{

				desc += currentOdv.getAttributes().get("POI_ADDRESS");
			}

			// The draw-class icon is only a fallback, used when no hierarchy icon was found.
			if (currentOdv.getAttributes().containsKey("POI_DRAW_CLASS") && context != null && ! hasHierarchyIcon)
			{
				String drawClass = currentOdv.getAttributes().get("POI_DRAW_CLASS").toLowerCase();

				Bitmap icon = ImageHelper.getBitmap(context, "poi_" + drawClass);

				if (icon != null)
				{
					currentOdv.setIcon(icon);
				}
			}

			if (currentOdv.getAttributes().containsKey("POI_LINK") && AppConfig.getInstance().Odv_ShowPoiLinksInDescription)
			{
				String del = "";

				// The newline is added only when it separates the link text from earlier text.
				if (desc.length() > 0)
				{
					del = "\n";
				}

				desc = desc + del + I18n.get("AdditionalInformation");
			}

			odv.setDescription(desc);
		}
		else if (currentOdv.getType().equals("stop"))
		{
			if (currentOdv.getAttributes().containsKey("STOP_MAJOR_MEANS"))
			{
				try
				{
					int mot = Integer.parseInt(currentOdv.getAttributes().get("STOP_MAJOR_MEANS"));
					currentOdv.setMajorMot(mot);
				}
				catch (NumberFormatException nfe)
				{
					nfe.printStackTrace();
				}
			}
		}
		else if(currentOdv.getType().equals("call_a_bike"))
		{
			// The name becomes "name/additionalName".
			currentOdv.setName(currentOdv.getName() + "/" + currentOdv.getAdditionalName());

			String desc = I18n.get("CallABike.AvailableBikes") + " " + currentOdv.getAttributes().get("CAB_AVAILABLE_BIKES") + "\n";
			desc += I18n.get("CallABike.FreeSlots") + " " + currentOdv.getAttributes().get("CAB_FREE_SLOTS");

			currentOdv.setDescription(desc);
		}
	}

	protected LiveUpdateListener getLiveListener()
	{
		return liveListener;
	}

	public boolean isActive()
	{
		return active;
	}

	protected void setLiveListener(LiveUpdateListener liveListener)
	{
		this.liveListener = liveListener;
	}

	@Override
	public void startDocument() throws SAXException
	{
		if (active)
		{

			super.startDocument();
			// The shared list is cleared, so each parse replaces the previous matches.
			possibleMatches.clear();
			Log.d("Xml Parsing", "Starting Xml parsing for COORD");
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
							 Attributes attributes) throws SAXException
	{
		if (active)
		{

			super.startElement(uri, localName, name, attributes);
			// Resetting here keeps text from earlier siblings out of this element's value.
			innerText = "";
			currentElement = localName;

			if (currentElement.equals("pi"))
			{
				currentOdv = new Odv();
			}
		}
	}

}
