/*
 * Holds one ticket permit, read either from a database row or from the child elements of an XML
 * item. Both paths store the description through setM_Beschreibung. That setter first parses two
 * section counts out of the description into m_Abschnitte. The remaining members are plain
 * accessors, and getPurchaseTime falls back to the validity start when no purchase time is stored.
 */
package unnamed;

import android.database.Cursor;

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Permit
{
	private int m_Id = 0;
	private int m_Kvp = 0;
	private int m_Pv = 0;
	private String m_TicketID = "";
	private String m_SicherheitsMerkmal = "";
	private String m_Beschreibung = "";
	private String m_FormattedPreis = "";
	private String m_Barcode = "";
	private String m_Kaufzeitpunkt = "";
	private String m_GueltigkeitsBeginn = "";
	private String m_GueltigkeitsEnde = "";
	private String m_EndeStorno = "";
	private String m_Favorit = "";
	private String m_TarifHinweis = "";
	/**
	 * Section counts: index 0 comes from a 21= entry of the description, index 1 from a 22= entry,
	 * and each defaults to 1.
	 */
	private int[] m_Abschnitte = { 1, 1 } ;
	
	public Permit(Cursor cur)
	{
		m_Id = cur.getInt(cur.getColumnIndex("id"));
		m_Kvp = cur.getInt(cur.getColumnIndex("id_kvp"));
		m_Pv = cur.getInt(cur.getColumnIndex("id_pv"));
		m_TicketID = cur.getString(cur.getColumnIndex("ticketId"));
		m_SicherheitsMerkmal = cur.getString(cur.getColumnIndex("sicherheitsMerkmal"));
		// Set through the setter, so the section counts are parsed from the stored description as
		// well.
		setM_Beschreibung(cur.getString(cur.getColumnIndex("beschreibung")));
		m_FormattedPreis = cur.getString(cur.getColumnIndex("preis"));
		m_Barcode = cur.getString(cur.getColumnIndex("barcode"));
		m_Kaufzeitpunkt = cur.getString(cur.getColumnIndex("kaufZeitpunkt"));
		m_GueltigkeitsBeginn = cur.getString(cur.getColumnIndex("gueltigBeginn"));
		m_GueltigkeitsEnde = cur.getString(cur.getColumnIndex("gueltigEnde"));
		m_EndeStorno = cur.getString(cur.getColumnIndex("stornoEnde"));
		m_Favorit = cur.getString(cur.getColumnIndex("favorit"));
		m_TarifHinweis = cur.getString(cur.getColumnIndex("tarifinfo"));
	}

	public Permit(Node itemNode)
	{
		NodeList nodes;
		
		nodes = itemNode.getChildNodes();
		
		// Fields whose elements are absent keep their defaults, so the row id stays 0.
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			
			String nodeName = n.getNodeName();
			
			// Element names are matched exactly and unknown ones are ignored. In the description,
			// #CR markers become | before the sections are parsed, while the # separators remain.
			// sekundaerKvp and pv go through Integer.parseInt, so non-numeric text throws out of
			// the constructor.
			if (nodeName.compareTo("sicherheitsMerkmal") == 0)
				m_SicherheitsMerkmal = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("beschreibung") == 0)
				setM_Beschreibung(XmlHelper.getNodeText(n).replaceAll("#CR", "|"));
			else if (nodeName.compareTo("formattedPreis") == 0)
				m_FormattedPreis = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("barcode") == 0)
				m_Barcode = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("berechtigungsDate") == 0)
				m_Kaufzeitpunkt = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("gueltigkeitsBeginn") == 0)
				m_GueltigkeitsBeginn = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("gueltigkeitsEnde") == 0)
				m_GueltigkeitsEnde = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("endeStorno") == 0)
				m_EndeStorno = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("ticketID") == 0)
				m_TicketID = XmlHelper.getNodeText(n);
			else if (nodeName.compareTo("sekundaerKvp") == 0)
				m_Kvp = Integer.parseInt(XmlHelper.getNodeText(n));
			else if (nodeName.compareTo("pv") == 0)
				m_Pv = Integer.parseInt(XmlHelper.getNodeText(n));
			else if (nodeName.compareTo("tarifinfo") == 0)
			{
				m_TarifHinweis = XmlHelper.getNodeText(n);
				// #br# markers in the tariff note become real line breaks.
				m_TarifHinweis = m_TarifHinweis.replace("#br#", "\n");
			}
		}
	}

	// reads the section counts from the "21=" and "22=" entries of the description
	private void parseSections(String description)
	{
		try
		{
			// Example: x#21=3#22=2 splits into x, 21=3 and 22=2, giving counts {3, 2}; an entry
			// 21=3=9 yields 3, since only the part after the first = is read.
			String[] lines = description.split("#");
			
			for(int i = 0; i < lines.length; i++)
			{
				if(lines[i].startsWith("21="))
				{
					String[] parts = lines[i].split("=");
					m_Abschnitte[0] = Integer.parseInt(parts[1]);
				}
				if(lines[i].startsWith("22="))
				{
					String[] parts = lines[i].split("=");
					m_Abschnitte[1] = Integer.parseInt(parts[1]);
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure, such as a null description, an entry 21= with no value or non-numeric
			// text, resets both counts to 1 and discards a count already parsed.
			m_Abschnitte = new int[] { 1 , 1 };
		}
	}
	
	public String getTicketId()
	{
		return m_TicketID;
	}

	public void setM_Beschreibung(String m_Beschreibung)
	{
		// Sections are parsed before the field is assigned; a description without 21= or 22=
		// leaves the previous counts in place.
		parseSections(m_Beschreibung);
		this.m_Beschreibung = m_Beschreibung;
	}

	public String getSecurityFeature()
	{
		return m_SicherheitsMerkmal;
	}

	public void setFavorite(String favorit)
	{
		m_Favorit = favorit;
	}

	public String getDescription()
	{
		return m_Beschreibung;
	}

	public String getPrice()
	{
		return m_FormattedPreis;
	}

	public String getBarcode()
	{
		return m_Barcode;
	}
	
	public String getPurchaseTime()
	{
		// A null or empty purchase time is replaced by the validity start, and that replacement is
		// stored in the field.
		if (m_Kaufzeitpunkt == null || m_Kaufzeitpunkt.length() == 0)
			m_Kaufzeitpunkt = m_GueltigkeitsBeginn;
		return m_Kaufzeitpunkt;
	}

	public String getValidFrom()
	{
		return m_GueltigkeitsBeginn;
	}

	public String getValidUntil()
	{
		return m_GueltigkeitsEnde;
	}

	public String getCancellationEnd()
	{
		return m_EndeStorno;
	}

	public String getFavorite()
	{
		return m_Favorit;
	}

	public int getId()
	{
		return m_Id;
	}
	
	public int getKvpId()
	{
		return m_Kvp;
	}
	
	public int getPvId()
	{
		return m_Pv;
	}

	public String getTariffInfo()
	{
		return m_TarifHinweis;
	}

	public int[] getSections()
	{
		// The internal array itself is returned, so a caller that changes it changes this permit's
		// counts.
		return m_Abschnitte;
	}

	@Override
	public String toString()
	{
		return "Berechtigung [m_Id=" + m_Id + ", m_Kvp=" + m_Kvp + ", m_Pv=" + m_Pv + ", m_TicketID=" + m_TicketID
				+ ", m_SicherheitsMerkmal=" + m_SicherheitsMerkmal + ", m_Beschreibung=" + m_Beschreibung
				+ ", m_FormattedPreis=" + m_FormattedPreis + ", m_Barcode=" + m_Barcode + ", m_Kaufzeitpunkt="
				+ m_Kaufzeitpunkt + ", m_GueltigkeitsBeginn=" + m_GueltigkeitsBeginn + ", m_GueltigkeitsEnde="
				+ m_GueltigkeitsEnde + ", m_EndeStorno=" + m_EndeStorno + ", m_Favorit=" + m_Favorit
				+ ", m_TarifHinweis=" + m_TarifHinweis + ", m_Abschnitte=" + Arrays.toString(m_Abschnitte) + "]";
	}
}
