/*
 * Holds one vehicle or walking leg read from an XML node and can write it back as XML. parseNode
 * reads the type text, type code, line and direction from known child elements. A node named
 * "fussweg" is instead marked with type code -1 and a localized text. describe builds nested
 * elements from those fields through xmlElement, and the icon methods map the type code to
 * full-size and small drawables.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VehicleInfo extends BaseRequest
{
	/**
	 * Used as the outer element name in describe for non-walking legs and returned by
	 * getElementName.
	 */
	private static String category       = "fahrzeug";
	/**
	 * Changed only through setPosition and read only through getPosition; parsing and describe
	 * leave it alone.
	 */
	private int           position       = 0;
	private int           typeCode       = 0;
	private String        typeText       = "";
	private String        line           = "";
	private String        direction      = "";

	public VehicleInfo()
	{
	}

	public VehicleInfo(Node node)
	{
		parseNode(node);
	}

	/**
	 * Codes 1, 2 and 4 give "Linie " and 3 gives "S-Bahn ". Code 0, -1 and any other code give an
	 * empty string.
	 */
	public static String linePrefix(int type)
	{
		String prefix = "";
		switch (type)
		{
		case 0:
			prefix = "";
			break;
		case 1:
			prefix = "Linie ";
			break;
		case 2:
			prefix = "Linie ";
			break;
		case 3:
			prefix = "S-Bahn ";
			break;
		case 4:
			prefix = "Linie ";
			break;
		default:
			prefix = "";
			break;
		}
		return prefix;
	}

	public String getTypeText()
	{
		return typeText;
	}

	/**
	 * For type code -1 the outer element is fussweg with an empty body. Any other code gives a
	 * fahrzeug element wrapping type text, line, direction and type code, in that order.
	 */
	public String describe(boolean details)
	{
		String currentCategory = category;

		String inner = "";

		if (typeCode == -1)
		{
			// fussweg
			currentCategory = "fussweg";
		}
		else
		{
			inner += xmlElement("fahrzeugtypText", typeText);
			inner += xmlElement("linieText", line);
			inner += xmlElement("richtungText", direction);
			inner += xmlElement("fahrzeugtypCode", "" + typeCode);
		}

		return xmlElement(currentCategory, inner);
	}

	public void setPosition(int item)
	{
		position = item;
	}

	/**
	 * Fields whose elements are absent keep their current values. Child elements with other names
	 * are skipped, and if an element repeats, the last one wins. Both fahrzeugtypTxt and
	 * fahrzeugtypText set the type text.
	 */
	protected void parseNode(Node node)
	{
		NodeList nl = node.getChildNodes();

		if (node.getNodeName().compareTo("fussweg") == 0)
		{
			typeCode = -1;
			// The walking label comes from the static context held by TicketNavigator, so that
			// context must be available before a walking node is parsed.
			typeText = TicketNavigator.getContext().getString(
					de.norlalin.htd.android.lib.R.string.ausk_Fussweg);
			line = "";
			direction = "";
		}
		else
		{
			for (int i = 0; i < nl.getLength(); i++)
			{
				if (nl.item(i).getNodeName().compareTo("fahrzeugtypTxt") == 0
						|| nl.item(i).getNodeName().compareTo("fahrzeugtypText") == 0)
				{

					// Only the first child node is read; an element with no children gives an
					// empty string.
					typeText = nl.item(i).getChildNodes().item(0) == null ? ""
							: nl.item(i).getChildNodes().item(0).getNodeValue();
				}
				else if (nl.item(i).getNodeName()
						.compareTo("fahrzeugtypCode") == 0)
				{
					// A non-numeric value is caught and falls back to 0; an empty element has no
					// child text node and also gives 0.
					try
					{
						typeCode = nl.item(i).getChildNodes().item(0) == null ? 0
								: Integer.parseInt(nl.item(i)
								.getChildNodes()
								.item(0)
								.getNodeValue());
					}
					catch (NumberFormatException e)
					{
						typeCode = 0;
					}
				}
				else if (nl.item(i).getNodeName().compareTo("linieText") == 0)
				{
					line = nl.item(i).getChildNodes().item(0) == null ? ""
							: nl.item(i).getChildNodes().item(0).getNodeValue();
				}
				else if (nl.item(i).getNodeName().compareTo("richtungText") == 0)
				{
					direction = nl.item(i).getChildNodes().item(0) == null ? ""
							: nl.item(i).getChildNodes().item(0).getNodeValue();
				}

			}
		}
	}

	public int getTypeCode()
	{
		return typeCode;
	}

	public String getDirection()
	{
		return direction;
	}

	public String getLine()
	{
		return line;
	}

	/**
	 * Codes 1 to 4, 10, 11, 19, 50, 51 and -1 each have their own drawable. Any other code, 0
	 * included, falls back to fz_typ_00.
	 */
	public int getVehicleIcon()
	{
		int icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_00;
		switch (typeCode)
		{
		case 1:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_01;
			break;
		case 2:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_02;
			break;
		case 3:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_03;
			break;
		case 4:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_04;
			break;
		case 10:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_10;
			break;
		case 11:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_11;
			break;
		case 19:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_19;
			break;
		case 50:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_50;
			break;
		case 51:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_51;
			break;
		case -1:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_fussweg;
			break;
		default:
			icon = de.norlalin.htd.android.lib.R.drawable.fz_typ_00;
			break;
		}

		return icon;
	}

	/**
	 * Uses the same code mapping as getVehicleIcon, but returns the sfz_ drawables; unknown codes
	 * fall back to sfz_typ_00.
	 */
	public int getSVehicleIcon()
	{
		int icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_00;
		switch (typeCode)
		{
		case 1:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_01;
			break;
		case 2:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_02;
			break;
		case 3:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_03;
			break;
		case 4:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_04;
			break;
		case 10:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_10;
			break;
		case 11:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_11;
			break;
		case 19:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_19;
			break;
		case 50:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_50;
			break;
		case 51:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_51;
			break;
		case -1:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_fussweg;
			break;
		default:
			icon = de.norlalin.htd.android.lib.R.drawable.sfz_typ_00;
			break;
		}

		return icon;
	}

	/**
	 * Returns the category even for a walking leg, whose describe output is named fussweg instead.
	 */
	@Override
	public String getElementName()
	{
		return category;
	}

	public int getPosition()
	{
		return position;
	}

}
