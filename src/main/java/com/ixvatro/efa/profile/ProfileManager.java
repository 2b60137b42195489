/*
 * Keeps the user's journey-planning profile: search settings in two SharedPreferences stores, app
 * state and a via history in two more, and favorite and recent places and trips through a
 * ProfileDBHelper. Saved settings live in efaPrefs, and init fills in missing defaults there. It
 * then copies them into currentEfaPrefs, the working copy from which the add…Parameter and
 * …ParameterString methods build query parameters. Working edits become permanent only through
 * commitCurrentPreferences, which copies them back, and resetCurrentPreferences discards them. One
 * shared instance is kept by getInstance(Context…), and the favorite and history methods need
 * dbHelper, which is set only when createDatabase is true or setDbHelper is called.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProfileManager {
	public static final String MY_PREFERENCES_NAME = "MyJPSettings"; 	//  Einstellungen des Nutzers bzw. Konfigurationseinstellungen aus dem Settings Screen (= Einstellungsbildschirm)
	public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings"; // aktuelle Einstellungen der Reiseparameter (Abfragen)
	public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences"; // für den aktuellen Status einer Applikation 
    public static final String HISTORY_LIST_VIA_PREFERENCES_NAME = "HistoryViaPreferences";
    /**
     * Key in appPrefs under which updateNotificationLines stores its JSON map and
     * getNotificationLines reads it back.
     */
    public static final String NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
    public static final String FAVORITE_LIST_PREFERENCE_KEY = "FavoriteListPreference";
    public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";
    
    
	private static int MAX_FAVORITE_ODVS = 10;				// max. Anzahl von Favoriten
	private static int MAX_FAVORITE_TRIPS = 10;
	private static int MAX_LAST_ODVS = 25;					// max. Anzahl von zuletzt besuchten Orten
	/**
	 * Cap passed to removeExcessiveLastTrips after each recent-trip insert or update.
	 */
	private static int MAX_LAST_TRIPS = 25;
	
	/**
	 * Set only by the two-argument getInstance, so the context and createDatabase flag of the
	 * first such call decide how the shared object is built.
	 */
	private static ProfileManager instance = null;
	
	/**
	 * Returns the shared instance if one exists; otherwise it builds a manager with no context and
	 * no database and does not store it, so each such call makes a new object whose preference
	 * fields are all null.
	 */
	public static ProfileManager getInstance() {
	    return (instance != null) ? instance : new ProfileManager(null, false);
	}
	
	/**
	 * Delegates with createDatabase true, so a first call through here also opens the profile
	 * database.
	 */
	public static ProfileManager getInstance(Context context) {
		return getInstance(context, true);
	}
	
	/**
	 * Once the instance exists, later calls ignore both arguments and return it unchanged.
	 */
	public static ProfileManager getInstance(Context context, boolean createDatabase) {
		if(instance == null) {
			instance = new ProfileManager(context, createDatabase);
		}
		return instance;
	}
	
	/**
	 * May be null when the object comes from getInstance(); getChangedSettingsText reads string
	 * resources through it.
	 */
	private final Context context;
	
	/**
	 * Stays null unless createDatabase was true or setDbHelper was called; every favorite and
	 * history method forwards to it.
	 */
	private ProfileDBHelper dbHelper = null;
	
	private SharedPreferences efaPrefs = null;			// Einstellungen des Nutzers
	private SharedPreferences historyViaPrefs = null;	// Via-Historie
	private SharedPreferences currentEfaPrefs = null;	// aktueller Suche
	private SharedPreferences appPrefs = null;			// aktueller Status der Applikation

	/**
	 * Assigned in init only when AppConfig has a GCM_SenderId.
	 */
	private GoogleCloudMessagingManager gcmManager;
	
	/**
	 * Opens the database named "profile" at version 3 when asked, then binds the four preference
	 * stores only when a context is given.
	 */
	public ProfileManager(Context context, boolean createDatabase) {
	    this.context = context;
	    if (createDatabase) {
	        dbHelper = new ProfileDBHelper(context, "profile", 3);
	        dbHelper.prepareDatabase();
	    }
	    if(context != null) {
	        efaPrefs = context.getSharedPreferences(MY_PREFERENCES_NAME, Context.MODE_PRIVATE);
	        currentEfaPrefs = context.getSharedPreferences(CURRENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
	        appPrefs = context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
	        historyViaPrefs = context.getSharedPreferences(HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE);
	    }
		// special migrations from old pref storages
		if(efaPrefs != null && efaPrefs.contains("Map.POICategoriesSelection.HiddenCategories")) {
		    // The value is copied into appPrefs before the key is removed from efaPrefs, so it is
		    // never lost. Once removed, the contains check fails and later constructions skip this
		    // block. A non-null efaPrefs implies a context, so appPrefs is set for
		    // setAppPreference.
		    String value = efaPrefs.getString("Map.POICategoriesSelection.HiddenCategories", "");
		    setAppPreference("Map.POICategoriesSelection.HiddenCategories", value);
		    efaPrefs.edit().remove("Map.POICategoriesSelection.HiddenCategories").commit();
		}
	}
	
	/**
	 * Adds fixed option flags, then every working setting as a string. A stored setting with the
	 * same key therefore overrides a fixed flag. useProxFootSearch is the only key not copied.
	 * Example: exclMOT_5 stored as int 1 arrives as "exclMOT_5"="1", and a boolean true arrives as
	 * "true".
	 */
	public void addDepartureParameter(HashMap<String, String> efaQueryParams) {
        efaQueryParams.put("itOptionsActive","1");
        efaQueryParams.put("ptOptionsActive","1");
        efaQueryParams.put("imparedOptionsActive","1");
        
        efaQueryParams.put("excludedMeans","checkbox");
        
        Map<String,?> keys = currentEfaPrefs.getAll();
        Iterator<String> iter = keys.keySet().iterator();
        while (iter.hasNext()) {
        	String key = iter.next();
        	String value = keys.get(key).toString();
        	if(!key.equals("useProxFootSearch"))
        		efaQueryParams.put(key, value);
        }
	}
	
    /**
     * Like addDepartureParameter, but includedMeans or excludedMeans is chosen by AppConfig, and
     * useProxFootSearch is copied too. Excluded keys are removed last, so a removal drops a fixed
     * flag or a user setting of that name. Example: {"routeType"} drops the user's route type. A
     * null array removes nothing.
     */
    public void addTripParameter(HashMap<String, String> efaQueryParams, String[] excludedParams) {

        efaQueryParams.put("itOptionsActive","1");
        efaQueryParams.put("ptOptionsActive","1");
        efaQueryParams.put("imparedOptionsActive","1");

        if (AppConfig.getInstance().Settings_UseIncludedMeans) {
            efaQueryParams.put("includedMeans","checkbox");
        }
        else {
            efaQueryParams.put("excludedMeans","checkbox");
        }
        
        Map<String,?> keys = currentEfaPrefs.getAll();
        Iterator<String> iter = keys.keySet().iterator();
        while (iter.hasNext()) {
        	String key = iter.next();
        	String value = keys.get(key).toString();
        	efaQueryParams.put(key, value);
        }
        
        // remove excluded params
        if(excludedParams != null) {
            for(String excludedKey : excludedParams) {
                efaQueryParams.remove(excludedKey);
            }
        }
    }
	
	public void clearFavorites() {
		dbHelper.clearFavoriteOdvs();
		dbHelper.clearFavoriteTrips();
	}
	
	public void clearHistory() {
		dbHelper.clearLastOdvs();
		dbHelper.clearLastTrips();
	}
	
	/**
	 * Replaces the saved settings with the working ones. efaPrefs is cleared first, so a key that
	 * exists only in efaPrefs is gone afterwards.
	 */
	public void commitCurrentPreferences() {
		copyPreferences(currentEfaPrefs, efaPrefs, false);
	}

	/**
	 * With merge false the target is cleared before copying. Only Boolean, Integer and String
	 * values are copied, so Long or Float values, which setEfaPreference can store, are not
	 * carried over. Each key is committed on its own.
	 */
	protected void copyPreferences(SharedPreferences fromPrefs, SharedPreferences toPrefs, boolean merge) { 
		if(merge == false) {
			toPrefs.edit().clear().commit();
		}
		Map<String,?> keys = fromPrefs.getAll();
		Iterator<String> iter = keys.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = keys.get(key);
			if (value instanceof Boolean) {
				toPrefs.edit().putBoolean(key, ((Boolean) value).booleanValue()).commit();
			} else if (value instanceof Integer) {
				toPrefs.edit().putInt(key, (Integer)value).commit();
			} else if (value instanceof String) {
				toPrefs.edit().putString(key, value.toString()).commit();
			}
		}
	}
	
	/**
	 * Reads the active system key from GlobalDataManager. An exception, including a failed String
	 * cast, a null value or a key missing from AppConfig.EfaConfigs all fall back to "Efa1".
	 * Example: a saved "Efa3" that is not configured yields "Efa1".
	 */
	public String getActiveEfaKey() {
        String serverKey = null;
        try {
            serverKey = (String) GlobalDataManager.getInstance().getGlobalValue("Efa.ActiveSystem.Key");
        } catch(Exception e) {  }

        serverKey = (serverKey != null && AppConfig.getInstance().EfaConfigs.containsKey(serverKey)) ? serverKey : "Efa1";
        return serverKey;
	}
	
	/**
	 * Returns whatever EfaConfigs maps the resolved key to, which is null if "Efa1" itself is not
	 * configured.
	 */
	public AppConfig.EfaConfig getActiveEfa() {
	    String key = this.getActiveEfaKey();
	    return AppConfig.getInstance().EfaConfigs.get(key);
	}

	/**
	 * Collects the working settings that differ from their defaults, for the summary in
	 * getChangedSettingsText. Each known key has its own test, and keys not named here never
	 * appear in the result. Example: trITMOTvalue100 stored as 20 with a default max walk time of
	 * 15 gives {"trITMOTvalue100"="20"}, while a stored 15 gives nothing.
	 */
	public HashMap<String, String> getChangedParameters() {
		HashMap<String, String> result = new HashMap<String, String>();
        Map<String,?> keys = currentEfaPrefs.getAll();
        Iterator<String> iter = keys.keySet().iterator();
        while (iter.hasNext()) {
        	String key = iter.next();
        	String value = keys.get(key).toString();
        	
        	if(key.startsWith("exclMOT_")) { // only excluded means of transport count as changed
        		if(!value.equals("0")) {
        			result.put(key, value);
        		}
        	} else if(key.equals("changeSpeed")) {
        		if(!value.equals("normal")) { // changed and different value
        			result.put(key, value);
        		}
        	} else if(key.equals("trITMOTvalue100")) {
        		// The int default is turned into a string with ""+ so it can match the toString of
        		// the stored int.
        		if(!value.equals(""+AppConfig.getInstance().Settings_DefaultMaxWalkTime)) {
        			result.put(key, value);
        		}
        	} else if(key.equals("trITMOTvalue101")) {
        		if(!value.equals(""+AppConfig.getInstance().Settings_DefaultMaxCycleTime)) {
        			result.put(key, value);
        		}
        	} else if(key.equals("routeType")) {
        		if(!value.equals(AppConfig.getInstance().Settings_DefaultRouteType)) {
        			result.put(key, value);
        		}
        	} else if(key.equals("lineRestriction")) {
        		if(!value.equals(""+AppConfig.getInstance().Settings_DefaultLineRestriction)) {
        			result.put(key, value);
        		}
        	} else if(key.equals("bikeTakeAlong")) {
        		// Rejecting both "0" and "false" covers a flag stored either as int 0 or as
        		// boolean false.
        		if(!value.equals("0") && !value.equals("false")) {
        			result.put(key, value);
        		}
        	} else if(key.equals("cycleType")) {
        		if(!value.equals(""+AppConfig.getInstance().Settings_DefaultCycleType)) {
        			result.put(key, value);
        		}
        	} else if(key.equals("noSolidStairs")) {
        		if(!value.equals("0") && !value.equals("false")) {
        			result.put(key, value);
        		}
        	} else if(key.equals("noEscalators")) {
        		if(!value.equals("0") && !value.equals("false")) {
        			result.put(key, value);
        		}
        	} else if(key.equals("noElevators")) {
        		if(!value.equals("0") && !value.equals("false")) {
        			result.put(key, value);
        		}
        	} else if(key.equals("wheelchair")) {
        		if(!value.equals("0") && !value.equals("false")) {
        			result.put(key, value);
        		}
        	}  else if(key.equals("useRealtime")) { // changed ONLY when the value has any other than the default.
                // The boolean default is compared in its "1"/"0" form, so the stored value matches
                // the default only when it is kept as int or string "1"/"0".
                String expectedUseRealtime = (AppConfig.getInstance().Settings_DefaultUseRealtime? "1" : "0");
        	    if (!value.equals(expectedUseRealtime)) {
                    result.put(key, value);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Builds a one-line summary: a label, then texts in a fixed order, each followed by ", ", with
     * the last separator cut off. The changes are read from the shared instance via the static
     * getInstance(), not from this object. Returns an empty string when nothing changed. Example:
     * wheelchair and routeType LEASTTIME changed give label, space, wheelchair text, ", ",
     * least-time text.
     */
    public String getChangedSettingsText() {
        String result = "";
        HashMap<String, String> changedSettings = this.getInstance().getChangedParameters();
        
        if(changedSettings.size() > 0) {
            result = context.getString(R.string.changed_settings_label) + " ";

            ArrayList<String> alreadyExcludedMots = new ArrayList<String>();
            // Checks ids 0 through 198. Distinct ids whose translated labels are equal are listed
            // once, tracked in alreadyExcludedMots.
            for(int i = 0; i < 199; i++) {
            	String excludedText = I18n.get("Settings_exclMOT_" + i);
            	if(changedSettings.containsKey("exclMOT_" + i) &&
            	   !alreadyExcludedMots.contains(excludedText)) { 
                   result += excludedText + ", ";
            	   alreadyExcludedMots.add(excludedText);
            	}
            }
            
            if(changedSettings.containsKey("wheelchair")) {
                result += context.getString(R.string.restriction_need_wheelchair_access) + ", ";
            }
            if(changedSettings.containsKey("noSolidStairs")) {
                result += context.getString(R.string.restriction_no_solid_stairs) + ", ";
            }
            if(changedSettings.containsKey("noEscalators")) {
                result += context.getString(R.string.restriction_no_escalators) + ", ";
            }
            if(changedSettings.containsKey("noElevators")) {
                result += context.getString(R.string.restriction_no_elevators) + ", ";
            }
            
            // Only the codes 100, 101 and 102 add text. Any other changed cycle type adds nothing
            // here but still makes the summary non-empty.
            if(changedSettings.containsKey("cycleType")) {
            	String cycleType = changedSettings.get("cycleType");
            	if(cycleType.equals("100")) {
            		result += context.getString(R.string.cycle_type_100) + ", ";
            	} else if(cycleType.equals("101")) {
            		result += context.getString(R.string.cycle_type_101) + ", ";
            	} else if(cycleType.equals("102")) {
            		result += context.getString(R.string.cycle_type_102) + ", ";
            	}
            }
            
            if(changedSettings.containsKey("bikeTakeAlong")) {
            	result += context.getString(R.string.bike_take_along) + ", ";
            }
            
            // Only the values 400, 401 and 403 add text; other changed values add nothing.
            if(changedSettings.containsKey("lineRestriction")) {
            	String restriction = changedSettings.get("lineRestriction");
            	if(restriction.equals("400")) {
            		result +=  context.getString(R.string.all_lines) + ", " ;
            	} else if(restriction.equals("401")) {
            		result +=  context.getString(R.string.all_lines_without_ice) + ", ";
            	} else if(restriction.equals("403")) {
            		result +=  context.getString(R.string.local_traffic_only) + ", ";
            	}
            }
            if(changedSettings.containsKey("routeType")) {
            	String routeType = changedSettings.get("routeType");
            	if(routeType.equals("LEASTTIME")) {
            		result += context.getString(R.string.least_time) + ", ";
            	} else if(routeType.equals("LEASTINTERCHANGE")) {
            		result += context.getString(R.string.least_interchange) + ", ";
            	} else if(routeType.equals("LEASTWALKING")) {
            		result += context.getString(R.string.least_walking) + ", ";
            	} else if(routeType.equals("LEASTCOST")) {
            		result += context.getString(R.string.least_cost) + ", ";
            	}
            	
            }
            if(changedSettings.containsKey("trITMOTvalue101")) {
            	String maxCycleTime = changedSettings.get("trITMOTvalue101");
            	result += context.getString(R.string.cycle_time_title) + " " + maxCycleTime + ", ";
            }
            if(changedSettings.containsKey("trITMOTvalue100")) {
            	String maxWalkTime = changedSettings.get("trITMOTvalue100");
            	result += context.getString(R.string.walk_time_title) + " " + maxWalkTime + ", ";
            }
            // "normal" never arrives here from getChangedParameters, because that method drops it
            // as unchanged.
            if(changedSettings.containsKey("changeSpeed")) {
                result += context.getString(R.string.walk_speed_title) + " ";
                
            	String walkType = changedSettings.get("changeSpeed");
            	if(walkType.equals("slow")) {
            		result += context.getString(R.string.slow) + ", ";
            	} else if(walkType.equals("normal")) {
            		result += context.getString(R.string.normal) + ", ";
            	} else if(walkType.equals("fast")) {
            		result += context.getString(R.string.fast) + ", ";
            	}
            }
            if(changedSettings.containsKey("useRealtime")) {
                // Any stored value other than "1" is shown as without realtime.
                boolean isOn = changedSettings.get("useRealtime").equals("1");
                result += (isOn ? I18n.get("ChangedSettings.WithRealtime") : I18n.get("ChangedSettings.WithoutRealtime")) + ", ";
            }
            
            // Cuts the final ", " left by the last appended item.
            if(result.length() > 0 && result.endsWith(", ")) {
                result = result.substring(0, result.length() - 2);
            }
        }
        
        return result;
    }
	
	public ProfileDBHelper getDbHelper() {
		return dbHelper;
	}
	
	/**
	 * Same content as addDepartureParameter but as a query string, and useProxFootSearch is
	 * included here. Keys and values are joined as they are, without URL encoding. Example: with
	 * only changeSpeed=normal stored, the result is
	 * "itOptionsActive=1&ptOptionsActive=1&imparedOptionsActive=1&excludedMeans=checkbox&changeSpeed=normal".
	 */
	public String getDepartureParameterString() {
		
		// Request Parameter auf Default-Werte und auf aktuelle Nutzernutzereinstellungen setzen 
		String efaQueryParams="";

		// Default Parameter
        efaQueryParams += "itOptionsActive=1&";
        efaQueryParams += "ptOptionsActive=1&";
        efaQueryParams += "imparedOptionsActive=1&";
        
        efaQueryParams += "excludedMeans=checkbox";
        
        // Parameter vom Nutzer
        Map<String,?> keys = currentEfaPrefs.getAll();
        Iterator<String> iter = keys.keySet().iterator();
        while (iter.hasNext()) {
        	String key = iter.next();
        	String value = keys.get(key).toString();
            // Each pair carries a leading "&" because the fixed part ends without one.
            efaQueryParams += "&" + key + "=" + value;
        }
        return efaQueryParams;

	}
	
	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		return dbHelper.getFavoriteOdvs();
	}
	
	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		return dbHelper.getFavoriteTrips();
	}
	
	public SharedPreferences getAppPreferences() {
		return appPrefs;
	}
	
	public ArrayList<Odv> getLastOdvs() {
		return dbHelper.getLastOdvs();
	}
	
	public ArrayList<Connection> getLastTrips() {
		return dbHelper.getLastTrips();
	}

	public String getMobileCommunityID() {
		// Null when no ID has been stored.
		return appPrefs.getString("MobileCommunityUserID", null);
	}
	
	/**
	 * Returns -1 when the value is missing or not an integer. Integer.parseInt(null) also throws
	 * NumberFormatException, so the missing case lands in the same catch.
	 */
	public int getMobileCommunityPermits() {
		String sstringperms = getAppPreference("MobileCommunityPermits");
		int ret = -1;
		try {
			ret = Integer.parseInt(sstringperms);
		} catch (NumberFormatException e) {
		}
		return ret;
	}
	
	public SharedPreferences getEfaPreferences() {
		return efaPrefs;
	}
	
	public SharedPreferences getHistoryPreferences() {
	    return historyViaPrefs;
	}
	
	public SharedPreferences getCurrentEfaPrefs() {
		return currentEfaPrefs;
	}
	
	public String getAppPreference(String key) {
		return appPrefs.getString(key, null);
	}
	
	public String getAppPreference(String key, String defaultValue) {
			return appPrefs.getString(key, defaultValue);
	}
	
	/**
	 * Unlike getDepartureParameterString, it always uses excludedMeans and puts "&" after every
	 * pair, so the result always ends with "&". Example: an empty working store gives
	 * "…excludedMeans=checkbox&".
	 */
	public String getTripParameterString() {
		
		String efaQueryParams="";
		
        efaQueryParams += "itOptionsActive=1&";
        efaQueryParams += "ptOptionsActive=1&";
        efaQueryParams += "imparedOptionsActive=1&";
        
        efaQueryParams += "excludedMeans=checkbox&";
        
        Map<String,?> keys = currentEfaPrefs.getAll();
        Iterator<String> iter = keys.keySet().iterator();
        while (iter.hasNext()) {
        	String key = iter.next();
        	String value = keys.get(key).toString();
            efaQueryParams += key + "=" + value + "&";
        }
        
        return efaQueryParams;
	}
	
	public boolean hasAppPreference(String key) {
		return appPrefs.contains(key);
	}
	
	/**
	 * Settings principles:
	 *  - "my_prefs" stores the settings of the user and gets the configured defaults here if not set yet
	 *  - "current_prefs" holds the current values used for efa search queries,
	 *     will be loaded with "my_prefs" at the end of init
	 */
	public void init() {
		
		// set my_preferences config defaults, if not initially set yet

		// default exclude motId Set values from DEFAULT
		String defaultExcludedMots = AppConfig.getInstance().Mot_DefaultExcluded;
		// Mot_DefaultExcluded is a comma-separated id list. Each id becomes exclMOT_<id> stored as
		// int 1, but only when the user has no value yet. Example: "5,7" writes exclMOT_5 and
		// exclMOT_7.
		if(defaultExcludedMots != null) {
			String[] mots = defaultExcludedMots.split(",");
			for(int i = 0; i < mots.length; i++) {
				String key = "exclMOT_" + mots[i];
				if (!efaPrefs.contains(key)) {
					efaPrefs.edit().putInt(key, 1).commit(); // efa uses "1" for excluded motId
				}
			}
		}

		// A negative configured default writes nothing, so the key stays absent.
		if (!efaPrefs.contains("trITMOTvalue100") && AppConfig.getInstance().Settings_DefaultMaxWalkTime >= 0) {
			efaPrefs.edit().putInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime).commit();
		}
		if (!efaPrefs.contains("lineRestriction") && AppConfig.getInstance().Settings_DefaultLineRestriction >= 0) {
			// Stored as a string, while the walk time is an int. getChangedParameters compares
			// both through toString, so either form works there.
			efaPrefs.edit().putString("lineRestriction", ""+AppConfig.getInstance().Settings_DefaultLineRestriction).commit();
		}
		if (!efaPrefs.contains("changeSpeed")) {
			efaPrefs.edit().putString("changeSpeed", "normal").commit();
		}
		if (!efaPrefs.contains("routeType") && AppConfig.getInstance().Settings_DefaultRouteType != null && AppConfig.getInstance().Settings_DefaultRouteType.length() > 0) {
			efaPrefs.edit().putString("routeType", AppConfig.getInstance().Settings_DefaultRouteType).commit();
		}
		
		// other preferences

		if (!appPrefs.contains("AppCache.Enabled")) {
			// Stored as the string "true", because appPrefs is accessed with getString.
			appPrefs.edit().putString("AppCache.Enabled", "true").commit();
		}
		if (!efaPrefs.contains("useProxFootSearch")) {
			efaPrefs.edit().putBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
		}

		if (AppConfig.getInstance().GCM_SenderId != null) {
			gcmManager = GoogleCloudMessagingManager.getInstance(this.context);
		}

		// Must run last, so that currentEfaPrefs, which is cleared first, starts from the defaults
		// just written.
		this.resetCurrentPreferences();
	}
	
	public boolean isFavoriteOdv(Odv odv) {
		return dbHelper.containsFavoriteOdv(odv);
	}
	
	public boolean isFavoriteTrip(Connection connection) {
		return dbHelper.containsFavoriteTrip(connection);
	}
	
	public boolean isLastTrip(Connection connection) {
		return dbHelper.isLastTrip(connection.getOrigin(), connection.getDestination());
	}
	
	/**
	 * Checks the working store, not the saved one. Only an int 1 under exclMOT_<id> excludes the
	 * means, so a missing key allows it. Example: exclMOT_5=1 makes isMOTAllowed(5) return false.
	 */
	public boolean isMOTAllowed(int motId) {
		boolean allowed = true; // if not explicitly deactivated --> allowed to search
		String key = "exclMOT_" + motId;
		boolean isDeactivatedForAllMots = (currentEfaPrefs.getInt(key, 0) == 1); // efa uses "1" for excluded motId
		
		if(isDeactivatedForAllMots) {
			allowed = false;
		}
		
		return allowed;
	}
	
	public void removeFavoriteOdv(Odv fav) {
		dbHelper.removeFavoriteOdv(fav);
	}
	
	public void removeFavoriteTrips(Connection connection) {
		dbHelper.removeFavoriteTrip(connection);
	}
	
	public void removeLastOdv(Odv odv) {
		dbHelper.removeLastOdv(odv);
	}
	
	public void removeLastTrips(Connection connection) {
		dbHelper.removeLastTrip(connection);
	}
	
	public void removeMobileCommunityID() {
		appPrefs.edit().remove("MobileCommunityUserID").commit();
	}
	
	public void removeEfaPreference(String key) {
		efaPrefs.edit().remove(key).commit();
	}
	
	public void removeAppPreference(String key) {
		appPrefs.edit().remove(key).commit();
	}
	
	/**
	 * Discards any working changes not yet committed with commitCurrentPreferences.
	 */
	public void resetCurrentPreferences() {
		// copy/restore all our configuration settings values
		copyPreferences(efaPrefs, currentEfaPrefs, false);
	}
	
    /**
     * getActiveEfaKey still falls back to "Efa1" when the saved key is not configured.
     */
    public void setActiveEfaKey(String serverKey) {
        GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key", serverKey);
    }
    
    public void setDbHelper(ProfileDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
    
    // sets the user ID used for Mobile Community
    public void setMobileCommunityID(String ID) {
        appPrefs.edit().putString("MobileCommunityUserID", ID).commit();
    }
    
    /**
     * Writes only when no value is stored or the stored string differs from value, so an equal
     * value leaves appPrefs untouched.
     */
    public void setMobileCommunityPermits(int value) {
    	String appPreference = getAppPreference("MobileCommunityPermits");
    	
    	if(appPreference != null && appPreference.equals(String.valueOf(value))) {
    		if(appPreference.equals(String.valueOf(value))) {
    			;
    		}
    	} else {
    		setAppPreference("MobileCommunityPermits", String.valueOf(value));
    	}
    }
    
    /**
     * Returns the result of commit, or false for values it does not store, such as null or a Set.
     * The type chosen here decides the getter needed later: a Long saved here must be read with
     * getLong and is not copied by copyPreferences.
     */
    public boolean setEfaPreference(String key, Object value) {
		if(value instanceof Boolean) {
			return efaPrefs.edit().putBoolean(key, (Boolean)value).commit();
		} else if(value instanceof String) {
			return efaPrefs.edit().putString(key, (String)value).commit();
		} else if(value instanceof Integer) {
			return efaPrefs.edit().putInt(key, (Integer)value).commit();
		} else if(value instanceof Long) {
			return efaPrefs.edit().putLong(key, (Long)value).commit();
		} else if(value instanceof Float) {
			return efaPrefs.edit().putFloat(key, (Float)value).commit();
		} // skip Set<String> as not supported
		return false;
	}
	
	public void setAppPreference(String key, String value) {
	    // Null keys are rejected before any write reaches the store.
	    if (key == null) {
	        throw new IllegalStateException("A null key will corrupt the preference file!");
		}
		appPrefs.edit().putString(key, value).commit(); 
	}
	
	public void updateFavoriteOdv(Odv origin, String label) {
		// Odvs tagged DONT_SAVE_IN_PROFILE are skipped without notice.
		if(!origin.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			dbHelper.insertOrUpdateFavoriteOdv(origin, label);
		}
	}
	
	public void updateFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {
		dbHelper.replaceFavoriteOdvs(odvs);
	}
	
	public void updateFavoriteTrip(Odv origin, Odv destination, String label) {
		dbHelper.insertOrUpdateFavoriteTrip(origin, destination, label);
	}
	
	public void updateFavoriteTrips(ArrayList<FavoriteConnection> trips) {
		dbHelper.replaceFavoriteTrips(trips);
	}
	
	public void updateLastOdv(Odv odv) {

		// Tagged places are skipped. After each insert, the helper trims the list to MAX_LAST_ODVS
		// entries.
		if(!odv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			dbHelper.insertOrUpdateLastOdv(odv);
			dbHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);
		}
	}
	
	/**
	 * A null origin is replaced by a copy of GlobalDataManager's current Odv. The trip is saved
	 * only if neither end has the DONT_SAVE_IN_PROFILE tag. For a current-position origin, the
	 * coordinates are set to 0,0 on origin.copy() rather than on the passed Odv, so the stored
	 * trip holds no location.
	 */
	public void updateLastTrip(Odv origin, Odv destination) {

		if(origin == null)
		{
			origin = GlobalDataManager.getInstance().getCurrentOdv().copy();
		}

		if (!origin.getTags().contains("DONT_SAVE_IN_PROFILE") && !destination.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
				origin = origin.copy();
				origin.setCoords(0, 0);
			}
			dbHelper.insertOrUpdateLastTrip(origin, destination);
			dbHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
		}
	}
	
	/**
	 * Follows the same origin handling as updateLastTrip but skips the tag check. Returns the row
	 * id from insertOrUpdateLastTrip after trimming to MAX_LAST_TRIPS.
	 */
	public long updateLastTripWithVias(Odv origin, Odv destination, List<Odv> vias) {
		
		if(origin == null)
		{
			origin = GlobalDataManager.getInstance().getCurrentOdv().copy();
		}

		if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			origin = origin.copy();
			origin.setCoords(0, 0);
		}
		long rowID = dbHelper.insertOrUpdateLastTrip(origin, destination);
		dbHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);

		return rowID;
}
	
	/**
	 * Saves a named favorite trip with no tag check and no count limit, zeroing the coordinates of
	 * a current-position origin on a copy.
	 */
	public void updateMyTrip(Odv origin, Odv destination, String name) {

		if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			origin = origin.copy();
			origin.setCoords(0, 0);
		}
		dbHelper.insertOrUpdateFavoriteTrip(origin, destination, name);
	}

	/**
	 *  Stores the user's notification lines, keyed by net, branch and line id
	 */
	public void updateNotificationLines(HashMap<Line, Boolean> result) {
		// Keys cannot be objects when dumping into a store
		SharedPreferences preferences = getAppPreferences();
		// Each Line becomes the key net + ":" + branch + id, with no separator between branch and
		// id. Example: net "a", branch "1", id "23" gives "a:123". getNotificationLines builds the
		// same key, so the two must stay in step.
		HashMap<String, Boolean> notificationLines = new HashMap<String, Boolean>();
		for (Line ln : result.keySet()) {
			String serviceId = ln.getNet() + ":" + ln.getBranch() + ln.getId();
			notificationLines.put(serviceId, result.get(ln));
		}
	    // The TypeToken keeps the generic map type, so Gson writes the map as a JSON object of
	    // string keys to booleans.
	    Type genericType = new TypeToken<HashMap<String, Boolean>>() {}.getType();
		Gson gson = new Gson();
		String myNot = gson.toJson(notificationLines, genericType);
		preferences.edit().putString(ProfileManager.NOTIFICATION_LINE_LIST_PREFERENCE_KEY, myNot).commit();
	}

	/**
	 * Retrieves the Line->IsIncluded map for the currently known lines
     */
	public HashMap<Line, Boolean> getNotificationLines() {
		// Returns null when nothing is stored or GlobalDataManager has no line list. Each
		// currently known line gets the stored flag for its key, or null if that key was never
		// stored. Stored entries for lines no longer known are dropped.
		HashMap<Line, Boolean> notificationLines = null;
		Gson gson = new Gson();
		Type genericType = new TypeToken<HashMap<String, Boolean>>() {}.getType();
		String hashMapString = getAppPreferences().getString(ProfileManager.NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
			if (!"".equals(hashMapString)) {
				HashMap<String, Boolean> data = gson.fromJson(hashMapString, genericType);
				java.util.ArrayList<Line> lines = GlobalDataManager.getInstance().getLines();
				if (lines != null) {
					notificationLines = new HashMap<Line, Boolean>();
					for (Line ln : lines) {
						String serviceId = ln.getNet() + ":" + ln.getBranch() + ln.getId();
						notificationLines.put(ln, data.get(serviceId));
					}
				}
			}
		return notificationLines;
	}
}
