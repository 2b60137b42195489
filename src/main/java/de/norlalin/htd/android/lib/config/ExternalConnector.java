/*
 * Holds settings and results passed between an outside caller and this library as one
 * serializable, mutable object with plain getters and setters. Integer constants name function and
 * result codes, but nothing here checks the int fields against them. The only logic is lazy
 * creation of the favoriten map. Setters store arrays and maps by reference, so caller and holder
 * share the same instances. Unset fields default to empty strings, zero ints, doUpdate true, an
 * empty function array, and null coordinates and maps.
 */
package de.norlalin.htd.android.lib.config;

import java.io.Serializable;
import java.util.HashMap;

public final class ExternalConnector implements Serializable
{
	public final static String EXTERNAL_CONNECTOR_NAME = "EXTERNAL_CONNECTOR";
	public static final long EXTERNAL_CONNECTOR_VERSION = 1L;

    /**
     * Function codes are grouped with gaps (1–7, 10–11, 20–25, 30–31, then single values up to
     * 1000), so code that maps them must not use them as dense array indexes.
     */
    public static final int FUNKTION_TICKETKAUF = 1;
    public static final int FUNKTION_GEKAUFTETICKETS = 2;
    public static final int FUNKTION_FAVORITEN = 3;
    public static final int FUNKTION_REGIONSWAHL = 4;
    public static final int FUNKTION_KONTO_EINSTELLUNGEN = 5;
    public static final int FUNKTION_MITTEILUNGEN = 6;
    public static final int FUNKTION_HILFE = 7;
    public static final int FUNKTION_TOPSELLER = 10;
    public static final int FUNKTION_TICKET_SPEICHERN = 11;
    public static final int FUNKTION_AUSKUNFT = 20;
    public static final int FUNKTION_VERBINDUNGSAUSKUNFT = 21;
    public static final int FUNKTION_PREISSTUFENAUSKUNFT = 22;
    public static final int FUNKTION_HALTESTELLENMONITOR = 23;
    public static final int FUNKTION_LINIENNETZPLAENE = 24;
    public static final int FUNKTION_STOERUNGSMELDUNGEN = 25;
    public static final int FUNKTION_FAVORIT_KAUFEN = 30;
    public static final int FUNKTION_FAVORIT_LOESCHEN = 31;
    public static final int FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS = 40;
    public static final int FUNKTION_SYNCHRONISATION = 50;
    public static final int FUNKTION_TICKETFAVORITEN = 60;
    public static final int FUNKTION_TOPSELLER_SUCHEN = 70;
    public static final int FUNKTION_TOPSELLER_KAUFEN = 71;
    public static final int FUNKTION_DATEN_LOESCHEN = 80;
    public static final int FUNKTION_LOGIN = 99;
    public static final int FUNKTION_EXT_HOMESCREEN = 1000;


    /**
     * result starts at 0, which matches neither RESULT_OK nor RESULT_ERROR, so 0 can be read as
     * "no result set yet".
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 2;

    private int initialKvp = 0;
    private boolean doUpdate = true;
    /**
     * An empty array rather than null lets getAvailableFunctions be looped over safely until a
     * setter passes null.
     */
    private int[] availableFunctions = new int[0];
    private int startFunction = 0;
    private int favorit = 0;
    private int result = 0;
    /**
     * Stays null until set, and setGeoCoordinate accepts any length, so readers must check for
     * null and for the expected number of entries.
     */
    private double[] geoCoordinate = null;
    private int topseller = 0;
    private String auskunftRequest = "";
    private String auskunftRequestID = "";
    private String ticketkaufResponse = "";
    private boolean confirmTicket = false;
    private String msisdn = "";
    private String pin = "";
    								
    /**
     * Raw, untyped maps that start null; getFavoriten creates one on first access but
     * getTopsellers does not, so the two getters differ on a fresh object.
     */
    private HashMap favoriten = null;
    private HashMap topsellers = null;
  
    

    public String getAuskunftRequest()
    {
        return auskunftRequest;
    }

    public String getAuskunftRequestID()
    {
        return auskunftRequestID;
    }

    public int[] getAvailableFunctions()
    {
        // Returns the stored array itself, so writes to its elements change this object's state.
        return availableFunctions;
    }

    public int getFavorit()
    {
        return favorit;
    }

    public HashMap getFavoriten()
    {
    	// Lazy creation means the first call turns a null field into a new empty map that later
    	// calls return; a later setFavoriten(null) makes the next call create another one.
    	if (favoriten == null) {
    		favoriten = new HashMap();
    	}	
		return favoriten;
	}

    public double[] getGeoCoordinate()
    {
        return geoCoordinate;
    }

    public int getInitialKvp()
    {
        return initialKvp;
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    public String getPin()
    {
        return pin;
    }

    public int getResult()
    {
        return result;
    }

    public int getStartFunction()
    {
        return startFunction;
    }

    public String getTicketkaufResponse()
    {
        return ticketkaufResponse;
    }

    public int getTopseller()
    {
        return topseller;
    }
    
    public HashMap getTopsellers() 
    {
		// Can return null, because nothing creates this map on demand.
		return topsellers;
	}
    
    
    public boolean isConfirmTicket()
    {
        return confirmTicket;
    }

    public boolean isDoUpdate()
    {
        return doUpdate;
    }

    public void setAuskunftRequest(String auskunftRequest)
    {
        this.auskunftRequest = auskunftRequest;
    }

    public void setAuskunftRequestID(String auskunftRequestID)
    {
        this.auskunftRequestID = auskunftRequestID;
    }

    public void setAvailableFunctions(int[] availableFunctions)
    {
        // Keeps the caller's array without copying; passing null makes getAvailableFunctions
        // return null.
        this.availableFunctions = availableFunctions;
    }

    public void setConfirmTicket(boolean confirmTicket)
    {
        this.confirmTicket = confirmTicket;
    }

    public void setDoUpdate(boolean doUpdate)
    {
        this.doUpdate = doUpdate;
    }

    public void setFavorit(int favorit)
    {
        this.favorit = favorit;
    }

    public void setFavoriten(HashMap _favoriten)
    {
    	// Accepts null, which only resets the map until the next getFavoriten call replaces it
    	// with an empty one.
    	favoriten = _favoriten;	
		return;
	}


	public void setGeoCoordinate(double[] geoCoordinate)
    {
        this.geoCoordinate = geoCoordinate;
    }

    public void setInitialKvp(int initialKvp)
    {
        this.initialKvp = initialKvp;
    }

    public void setMsisdn(String msisdn)
    {
        this.msisdn = msisdn;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    public void setStartFunction(int startFunction)
    {
        this.startFunction = startFunction;
    }

    public void setTicketkaufResponse(String ticketkaufResponse)
    {
        this.ticketkaufResponse = ticketkaufResponse;
    }

    public void setTopseller(int topseller)
    {
        this.topseller = topseller;
    }

    public void setTopsellers(HashMap _topsellers)
    {
    	// Accepts null, and getTopsellers then returns null, unlike the favoriten pair.
    	topsellers = _topsellers;	
		return;
	}
	
	


}
