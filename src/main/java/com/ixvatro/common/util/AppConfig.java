/*
 * Holds the app's configuration as one process-wide AppConfig whose settings are public mutable
 * fields, and pushes a few of them into static settings of Odv, Route and HttpRequest. init must
 * run before getInstance is used. It stores the instance, copies name pattern, separator, map type
 * and stateless-ID flag into Odv and Route, then applies the encodings and base URL of the
 * EfaConfig chosen by ProfileManager's active key to HttpRequest. Per-backend settings live in
 * EfaConfig objects keyed in EfaConfigs, and the constructor seeds one entry under "Efa1".
 * loadRemoteConfig fetches a second AppConfig through RemoteConfigRequest; when its response
 * arrives, only the backend entries whose keys the installed instance lacks are added.
 */
package com.ixvatro.common.util;

import android.graphics.Color;
import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.config.RemoteConfigRequest;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;
import com.ixvatro.efa.ui.views.trip.TripCustomizer;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements IHttpListener so the configuration object itself receives the remote configuration
 * response. The protected constructor means instances come from this class's own code or from
 * subclasses.
 */
public class AppConfig implements IHttpListener, Serializable  {

    /**
     * Stays null until init assigns it. As a static field it is not written out when an AppConfig
     * instance is serialized.
     */
    private static AppConfig INSTANCE = null;
    
	/**
	 * Returns the configuration installed by init. Calling it earlier throws IllegalStateException
	 * instead of returning null, so callers need no null check, but startup order matters.
	 */
	public static AppConfig getInstance() {    
        if (AppConfig.INSTANCE == null) {
            throw new IllegalStateException("No configuration has been set!");
        }

        return AppConfig.INSTANCE;
    }
	  
    /**
     * Assigns INSTANCE first because every later line reads through getInstance. Moving the
     * assignment down would apply the previously installed configuration, or throw on the first
     * run. Passing null stores null, and the next getInstance call then throws
     * IllegalStateException.
     */
    public static void init(AppConfig newAppConfig) {
    	AppConfig.INSTANCE = newAppConfig;
 	 
    	// Read once, so all three HttpRequest settings below come from the same EfaConfig entry.
    	String efaKey = ProfileManager.getInstance().getActiveEfaKey();
    	
    	// A null pattern keeps the value Odv already holds, and a configured one replaces it. The
    	// separator below follows the same rule.
    	if (AppConfig.getInstance().Odv_FullNamePattern != null) {
    		Odv.FULL_NAME_PATTERN = AppConfig.getInstance().Odv_FullNamePattern; 		
    	}
 		
 		if (AppConfig.getInstance().Odv_FullNameSeparator != null) {
 			Odv.FULL_NAME_SEPARATOR = AppConfig.getInstance().Odv_FullNameSeparator;
 		}
 		
 		// Copied unconditionally, unlike the pattern fields. A null Map_Name would therefore
 		// replace the map type in both Route and Odv, but the field defaults to "MVTT".
 		Route.DEFAULT_MAP_TYPE = AppConfig.getInstance().Map_Name; 
 		Odv.DEFAULT_MAP_TYPE   = AppConfig.getInstance().Map_Name;
 		Odv.IGNORE_STATELESS_ID= AppConfig.getInstance().Odv_DontUseStatelessID;
 		
 		// XMLEncoding has to spell an Xml.Encoding constant name exactly.
 		String enc = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
 		try{
	 		   // Enum valueOf throws IllegalArgumentException for an unknown name and
	 		   // NullPointerException for null, and both are caught. For example "UTF_8" yields
	 		   // Xml.Encoding.UTF_8, while "UTF-8" or an unset value falls back to ISO_8859_1.
	 		   HttpRequest.XML_ENCODING = Xml.Encoding.valueOf(enc);
 		}
 		catch(Exception x){
 			HttpRequest.XML_ENCODING = Xml.Encoding.ISO_8859_1;
 		}
 		
 		// A null URLEncoding leaves the charset name HttpRequest already holds. After switching to
 		// a profile without one, the previously applied charset stays in effect.
 		enc = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
 		if (enc!=null)
 			HttpRequest.URL_CHARSET_NAME = enc;
 		
 		// BaseUrl is copied even when null, replacing any earlier base URL.
 		HttpRequest.BASE_URL = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;	
    }
    
    /**
     * Re-applies the installed instance's values to the static settings, for example after its
     * fields were edited or ProfileManager's active key changed. Like getInstance, it throws
     * IllegalStateException if init never ran.
     */
    public static void reload() {
    	AppConfig.init(AppConfig.getInstance());
    }
    
    protected AppConfig(){
    	// make sure there is always identifier "Efa1" so no NPE
    	// will occur when accessing config values
    	EfaConfig efa1 = new EfaConfig();
    	// Only the label is set; every other EfaConfig value keeps its declared default, such as a
    	// null BaseUrl and UseRealtime true. The new EfaConfig is bound to this object as its
    	// enclosing instance.
    	efa1.Label = "Default EFA";
    	this.EfaConfigs.put("Efa1", efa1);
    }
    
    /**
     * Registers this object as the listener, so the fetched configuration comes back through
     * onResponseReceived. The request is started at once and nothing is returned here.
     */
    public void loadRemoteConfig(String url) {
    	RemoteConfigRequest http = new RemoteConfigRequest(url, this);
    	http.start();
    }
    
    /**
     * Aborts and partial content are ignored, so a failed remote fetch leaves the local
     * configuration unchanged.
     */
    @Override
    public void onAborted(HttpRequest request) {}
    
    @Override
    public void onContentUpdate(HttpRequest request) {}
    
    /**
     * Merges into the installed singleton rather than into this object, so init must have run
     * before the response arrives. Local entries win: if both sides define "Efa1", the local one
     * is kept, and only a remote-only key such as "Efa2" is added. No other remote field is
     * copied, and HttpRequest is not updated until init or reload runs again.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
    	// Responses from other request types that reach this listener are ignored.
    	if (request instanceof RemoteConfigRequest) {
    		RemoteConfigRequest configRequest = (RemoteConfigRequest) request;
    		AppConfig config = configRequest.getRemoteConfig();
    		// only add EFA configs that are not known locally yet
    		Iterator<String> keys = config.EfaConfigs.keySet().iterator();
    		while (keys.hasNext()) {
    			String key = keys.next();
    			EfaConfig efa = config.EfaConfigs.get(key);
    			if (!AppConfig.getInstance().EfaConfigs.containsKey(key)) {
    				AppConfig.getInstance().EfaConfigs.put(key, efa);
    			}
    		}
    	}
    }
    
    /**
     * Per-backend request settings, with URL and parameter strings defaulting to null. As a
     * non-static inner class, each instance holds a reference to its enclosing AppConfig and must
     * be created through one, as the constructor does. That reference is serialized with it.
     */
    public class EfaConfig implements Serializable
    {
    	public String Label = "";
    	/**
    	 * URLEncoding, XMLEncoding and BaseUrl are the fields init pushes into HttpRequest for the
    	 * active entry.
    	 */
    	public String URLEncoding = null;
    	public String XMLEncoding = null;
    	public String BaseUrl = null;
    	
    	public String DepartureRequest_BaseUrl = null;
        public String DepartureRequest_AdditionalParameters = null; 
        public int DepartureRequest_DefaultSubnet = 0;   
        public String DepartureRequest_StopIDConversion = null;
        public String DepartureRequest_StopIDConversion_NetFilter = null;
        public boolean DepartureRequest_DisablePOIs = false;
        /**
         * A fresh empty map for every EfaConfig, so instances never share subnet entries.
         */
        public Map<String, Integer> DepartureRequest_Subnets = new HashMap<String, Integer>();
        
        public String TripRequest_BaseUrl = null;
        public String TripRequestCommandElevationProfile_AdditionalParameters;
        public String TripRequest_AdditionalParameters = null;
        public boolean RequiresSession = false;
        public boolean requiresBasicHTTPAuthentication = false;
        public String DefaultEncoding = null;        
        public String DepartureRequest_TowardsText_Blacklist = null;
        
        public String EFAProfile_BaseUrl = null;        
        public boolean UseRealtime = true;
        
        public String StopFinderRequest_BaseUrl = null;
        public String StopFinderRequest_AdditionalParameters = null;
        public boolean StopFinderRequest_IncludeDoNotSearchForStopsParameter = true;
        public String TimeTableRequest_BaseUrl = null;
        
        public String TimeTableRequest_AdditionalParameters = null;
        public String VelocRequest_BaseUrl = null;        
        public String VelocRequest_AdditionalParameters = null;        
        
        public String AddInfo_BaseUrl = null;
        public String AddInfo_AdditionalParameters = null;
        
        public String ROPRequest_BaseUrl = null;
        public String ROPRequest_AdditionalParameters = null;
        public String CoordRequest_BaseUrl = null;
        public String CoordRequest_AdditionalParameters = null;
        public String ParkingObjectRequest_AdditionalParameters = null;
        
        public String LineStopsRequest_BaseUrl = null;
        public String LineStopsRequest_AdditionalParameters = null;
        public String LineFinderRequest_BaseUrl = null;
        public String LineFinderRequest_AdditionalParameters = null;
        
        public String ElevationRequest_BaseUrl = null;
        public String ElevationRequest_AdditionalParameters = null;
        
        /**
         * Adds a fixed set of key-to-number pairs to DepartureRequest_Subnets. put replaces the
         * value of a key already present and leaves all other keys untouched. Calling this twice
         * gives the same map, and entries under other keys survive.
         */
        public void addAllDEFASSubnetsForDepartureRequest(){
        	this.DepartureRequest_Subnets.put("aoe", 1700000);
            this.DepartureRequest_Subnets.put("apg", 3600000);
            this.DepartureRequest_Subnets.put("avg", 2600000);
            this.DepartureRequest_Subnets.put("avv", 2000000);
            this.DepartureRequest_Subnets.put("bam", 93100000);
            this.DepartureRequest_Subnets.put("bob", 80100000);
            this.DepartureRequest_Subnets.put("bod", 7700000);
            this.DepartureRequest_Subnets.put("brb", 80200000);
            this.DepartureRequest_Subnets.put("byt", 93000000);
            this.DepartureRequest_Subnets.put("cha", 4900000);
            this.DepartureRequest_Subnets.put("cob", 3500000);
            this.DepartureRequest_Subnets.put("cw", 7200000);
            this.DepartureRequest_Subnets.put("ddb", 80000000);
            this.DepartureRequest_Subnets.put("din", 9000000);
            this.DepartureRequest_Subnets.put("fds", 7300000);
            this.DepartureRequest_Subnets.put("fvo", 67300000);
            this.DepartureRequest_Subnets.put("gap", 1400000);
            this.DepartureRequest_Subnets.put("gfn",94300000);
            this.DepartureRequest_Subnets.put("goe", 5500000);
            this.DepartureRequest_Subnets.put("has", 3900000);
            this.DepartureRequest_Subnets.put("hn", 5300000);
            this.DepartureRequest_Subnets.put("hof", 3400000);
            this.DepartureRequest_Subnets.put("hol", 91200000);
            this.DepartureRequest_Subnets.put("hvg", 9100000);
            this.DepartureRequest_Subnets.put("inv", 1500000);
            this.DepartureRequest_Subnets.put("ivb", 60400000);
            this.DepartureRequest_Subnets.put("kra", 93600000);
            this.DepartureRequest_Subnets.put("ksg", 93300000);
            this.DepartureRequest_Subnets.put("ktn", 60900000);
            this.DepartureRequest_Subnets.put("ktz", 93700000);
            this.DepartureRequest_Subnets.put("kvv", 7000000);
            this.DepartureRequest_Subnets.put("lal", 4800000);
            this.DepartureRequest_Subnets.put("lfn",91100000);
            this.DepartureRequest_Subnets.put("lvg", 1200000);
            this.DepartureRequest_Subnets.put("mdv", 81000000);
            this.DepartureRequest_Subnets.put("mer", 2200000);
            this.DepartureRequest_Subnets.put("mul", 1800000);
            this.DepartureRequest_Subnets.put("mvv", 1000000);
            this.DepartureRequest_Subnets.put("nvb", 9900000);
            this.DepartureRequest_Subnets.put("oam", 9300000);
            this.DepartureRequest_Subnets.put("omp", 2500000);
            this.DepartureRequest_Subnets.put("ovf", 3100000);
            this.DepartureRequest_Subnets.put("pan", 4400000);
            this.DepartureRequest_Subnets.put("rab", 8100000);
            this.DepartureRequest_Subnets.put("rbo", 4100000);
            this.DepartureRequest_Subnets.put("rbs", 5100000);
            this.DepartureRequest_Subnets.put("ros", 1300000);
            this.DepartureRequest_Subnets.put("rva", 2100000);
            this.DepartureRequest_Subnets.put("rvf", 6900000);
            this.DepartureRequest_Subnets.put("rvl", 8400000);
            this.DepartureRequest_Subnets.put("rvo", 1100000);
            this.DepartureRequest_Subnets.put("rvs", 7100000);
            this.DepartureRequest_Subnets.put("rvv", 4000000);
            this.DepartureRequest_Subnets.put("sad", 4700000);
            this.DepartureRequest_Subnets.put("sbg", 7500000);
            this.DepartureRequest_Subnets.put("scw", 93200000);
            this.DepartureRequest_Subnets.put("slo", 63300000);
            this.DepartureRequest_Subnets.put("str", 4300000);
            this.DepartureRequest_Subnets.put("stv", 63200000);
            this.DepartureRequest_Subnets.put("svv", 60600000);
            this.DepartureRequest_Subnets.put("swg", 7600000);
            this.DepartureRequest_Subnets.put("swh", 5200000);
            this.DepartureRequest_Subnets.put("swl", 4600000);
            this.DepartureRequest_Subnets.put("swp", 4500000);
            this.DepartureRequest_Subnets.put("tgo", 7400000);
            this.DepartureRequest_Subnets.put("tub", 8000000);
            this.DepartureRequest_Subnets.put("tvv", 8900000);
            this.DepartureRequest_Subnets.put("vag", 7800000);
            this.DepartureRequest_Subnets.put("vgf", 8300000);
            this.DepartureRequest_Subnets.put("vgn", 3000000);
            this.DepartureRequest_Subnets.put("vhb", 8700000);
            this.DepartureRequest_Subnets.put("vor", 60200000);
            this.DepartureRequest_Subnets.put("vpe", 7900000);
            this.DepartureRequest_Subnets.put("vrn", 6000000);
            this.DepartureRequest_Subnets.put("vsb", 8600000);
            this.DepartureRequest_Subnets.put("vsh", 9400000);
            this.DepartureRequest_Subnets.put("vu" , 3800000);
            this.DepartureRequest_Subnets.put("vvr", 8800000);
            this.DepartureRequest_Subnets.put("vvs", 5000000);
            this.DepartureRequest_Subnets.put("vvt", 60100000);
            this.DepartureRequest_Subnets.put("vvv", 66200000);
            this.DepartureRequest_Subnets.put("wen", 94200000);
            this.DepartureRequest_Subnets.put("wtv", 8500000);
            this.DepartureRequest_Subnets.put("wvv", 3700000);
        } 
    }    
    
    /**
     * Both constructors set name and kvpId; the remaining fields each one fills differ. It is a
     * non-static inner class like EfaConfig, so it needs an enclosing AppConfig.
     */
    public class HandyTicketDETrafficNetworkConfig implements Serializable
    {
    	public String name;
    	public String kvpId;
    	public int iconResId;
    	public String supportEmail;
    	public String agbUrl;
    	public String version;
    	public String pv;
    	public String appId;
    	public String systemName;
    	
    	/**
    	 * Also fixes version to a constant string, while pv, appId and systemName stay null.
    	 */
    	public HandyTicketDETrafficNetworkConfig(String name, String kvpId, int iconResId, String supportEmail, String agbUrl) {
    		this.name = name;
    		this.kvpId = kvpId;
    		this.iconResId = iconResId;
    		this.supportEmail = supportEmail;
    		this.agbUrl = agbUrl;
    		this.version = "3.0.2";
    	}
    	
    	/**
    	 * Leaves iconResId at 0 and supportEmail, agbUrl and version at null.
    	 */
    	public HandyTicketDETrafficNetworkConfig(String name, String kvpId, String pv, String appId, String systemName) {
    		this.name = name;
    		this.kvpId = kvpId;
    		this.pv = pv;
    		this.appId = appId;
    		this.systemName = systemName;
    	}
    }
         
	/**
	 * Keyed by the identifier ProfileManager reports as active, which init looks up. The
	 * constructor guarantees an "Efa1" entry, and remote merging only adds keys.
	 */
	public Map<String,EfaConfig> EfaConfigs = new HashMap<String,EfaConfig>();
    public boolean IsFairVersion = false;
    public boolean CyclePathsActivity_HasDetailsPage = true;
    
    public String CyclePaths_BaseUrl = null;
    public boolean Map_UseInteractiveTurnInstructions = false;
    
    public String MobileTicketingServiceBaseUrl = null;
    public String HelpForm_Info_URL = null;
    public String HelpForm_SupportEmail = null;
    public String HelpForm_SupportEmail_Header = null;
    public String Feedback_SupportEmail = null;
    public String Feedback_SupportEmail_Header = null;
    public boolean HERMES_Support_Enabled = false;
    public boolean HERMES_LogFileIsEnabled = false;
    public HashMap<String,String> MessageOfTheDayUrl = new HashMap<String,String>();
    public boolean MessageOfTheDay_ShowCloseButton = true;
    public boolean MessageOfTheDay_FullScreen = false;
    public boolean MessageOfTheDay_TransparentBackground = false;
    public String News_BaseUrl = null;
    public String Sharing_UrlShortener_BaseUrl = null;
    public String Sharing_Uri_Scheme = null;
    public String RemoteConfig = null;
    
    public String HandyTicketDEBaseURL = null;
    public String MobileCommunity_Disruptions_BaseUrl = null;
    public String MobileCommunity_Disruptions_AllowedValues = null;
    
    public int Settings_DefaultMaxWalkTime = 10;
    /**
     * The C-style bracket placement gives the same type as int[]. The default is null rather than
     * an empty array, so readers must handle null.
     */
    public int CyclePath_PersistentZoomLevels[] = null;
    
    public boolean ElevationProfile_Enabled = true;
    public boolean ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP = false;
    public String ElevationProfile_InofficialBaseURL = null;
    public boolean HandyTicketDEConfigsAreExclusive = false;
    /**
     * Defaults to null, unlike EfaConfigs, which starts as an empty map.
     */
    public Map<String,HandyTicketDETrafficNetworkConfig> HandyTicketDETrafficNetworkConfigs = null;
    public Map<Integer,Integer> HandyTicketDE_ForceKVPForMot = null;
    
    public String Map_IT_LOS_BaseUrl = null;
    public String Map_IT_LOS_ValidityFile = null;
    
    public boolean HandyTicketDE_AllowTrafficNetworkChange = false;
    
    /**
     * Static, unlike the other settings: it is shared by all AppConfig instances, is not replaced
     * when init installs a new instance, and is not serialized.
     */
    public static boolean Ticket_OrderNonPurchasableTicketsToBottom = false;
    public String HandyTicketDELostPinUrl = null;
    public String HandyTicketDERegisterNewUserUrl = null;
    public String Mot_DefaultExcluded = null;
    public int Map_InitX = -1;
    public int Map_InitY = -1;
    public int Map_InitZoomlevel = 1;
    public double Map_FallbackX = -1;    
    public double Map_FallbackY = -1;    
    
    /**
     * init copies this into both Route.DEFAULT_MAP_TYPE and Odv.DEFAULT_MAP_TYPE, so a change
     * takes effect only after init or reload.
     */
    public String Map_Name = "MVTT";
    public String Map_Locale = "de";
    public String I18n_LengthUnit = "m";
    public String[] Ticket_List = null;
    public boolean Ticket_List_HideUnits = false;
    public String Ticket_TouchedZonesName = null;
    public String HandyTicketDEAuskunftServerBaseURL = null;
    public String HelpForm_OnlineHelpURL = null;
    
    public boolean CustomDialog_ShowTitleIcons = false;
    public boolean RBL_SuppressAutomaticLogoffNotification = false;
    public boolean Odv_ShowPoiLinksInDescription = false;
    public boolean Trips_SuppressDepArrChoice = false;
    public boolean Departures_AlwaysShowDeparturePointOnMap = true;
    public boolean Departures_ShowPlatform = false;
    public boolean Departures_ShowDepartureRouteOnMap = false;
    public boolean Departures_RoundUpRelativeTime = false;
    public boolean Departures_UseWordWrap = true;
    public boolean DateTime_AlwaysShowHours = false;
    public boolean Departures_HideRelativeTimes = false;
    public boolean Disruptions_HideNotificationIcon = false;
    public boolean TripEvents_ShowPlatform = false;
    public boolean TripEvents_UseWordWrap = true;
    public String[] TripEvents_SupressChildEventsForMOTs = null;
    public String Disruptions_ExternalURL = null;
    public boolean Disruptions_ShowReferenceLinks = false;
    public boolean RoutingActivity_RoutingResultPageEnabled = false;
    public String Routing_DateTimePickerDialogType = null;
    public boolean Routing_RoutingDialog_UseVia = false;
    public boolean Routing_RoutingDialog_DontUseIcons = false;
    public boolean Routing_RoutingDialog_ShowCoordinates = false;
    public int Map_DefaultZoomlevelInterchange = 5;
    public int Map_DefaultZoomlevelCenteredOdv = -1;
    public boolean Routing_Show_Vias_In_History = false;
    /**
     * Copied into Odv.IGNORE_STATELESS_ID by init on every call, null-free because it is a
     * primitive.
     */
    public boolean Odv_DontUseStatelessID = false;
    /**
     * Read by init, where null keeps Odv's existing FULL_NAME_PATTERN.
     */
    public String Odv_FullNamePattern = null;
    /**
     * Not applied by init, unlike Odv_FullNamePattern. The default combines the placeholders
     * <place>, <separator> and <name>.
     */
    public String Odv_FullNamePattern_RTL = "<place><separator><name>";
    public String Odv_FullNameSeparator = null;
    public boolean OdvSuggest_UseContacts = false;
    public boolean OdvSuggest_SuppressCurrentLocationInLastOdvs = false;
    public boolean SavedRoutes_NoDescription = false;
    public String SocialMedia_FacebookPage_ID = null;
    public String GoogleAnalytics_UA = null;
    public String GCM_SenderId = null;
    public String RoutingActivity_RoutingControllerType = null; 
    public boolean AutoCompleteTextView_ClearButton_Visible_OnFocus = false;
    public int[] TimetableRequest_SuppressDownloadForMots = null;
    public String Map_NetworkPlans[] = null;
    public boolean NetworkPlans_ShowTitle = false;
    public boolean AddInfoRequest_ForceUsingCodeAsMOT = false;
    public boolean DepartureRequest_ForceUsingTypeAsMOT = false;
    public boolean TripRequest_ForceUsingTypeAsMOT = false;
    public boolean Ticketing_UseVirtualTicketsOnAllPartialTrips  = false;
    
    public int Settings_DefaultMaxCycleTime = 10;
    public int Settings_DefaultLineRestriction = 400;
    public int Settings_DefaultCycleType = 100;
    public boolean Settings_DefaultUseProxFootSearch = true;
    public boolean Settings_DefaultUseRealtime = true;
    public boolean Settings_UseIncludedMeans = false;
    public String  Settings_DefaultRouteType = "LEASTTIME";
    
    /**
     * These lists start empty. The default selected index of 1 below addresses the second entry,
     * so a list needs at least two options before that index is in range.
     */
    public ArrayList<String> Settings_DifficultyOptions = new ArrayList<String>();
    public ArrayList<String> Settings_WalkSpeedOptions = new ArrayList<String>();
    public int WalkSpeed_DefaultSelectedIndex = 1;
    
    public ArrayList<String> Settings_DriveSpeedOptions = new ArrayList<String>();
    public int DriveSpeed_DefaultSelectedIndex = 1;
    
    public int IT_99_Speed = 4000;
    public int IT_100_Speed = 4000;
    public int IT_105_Speed = 45000;
    public int IT_106_Speed = 45000;
    public int IT_107_Speed = 14000;
    
    public boolean AddInfoRequest_UseCurrentDateFilter = true;
    public boolean Ticket_ShowOneClickWarningDialog = false;
    
    public String TripRequestPool_DefaultCyclePathType = null;
    
    /**
     * A plain serializable holder for a named pool entry. As a non-static inner class, each
     * instance needs an enclosing AppConfig.
     */
    public class TripRequestPoolCyclePathType implements Serializable{
    	public int NumberOfTrips;
    	public String Keys;
    	public String AdditionalParameters;
    	public String ExcludedParameters;
    }
    
    /**
     * The trip count field here is numberOfTrips, while TripRequestPoolCyclePathType spells it
     * NumberOfTrips. Code that reads both must use each spelling.
     */
    public class TripRequestPoolBatch implements Serializable
    {
    	public int numberOfTrips;
    	public String AdditionalParameters;
    }
    
    public TripRequestPoolBatch[] TripRequestPoolBatches = null;
    /**
     * A fresh empty map per instance, whereas TripRequestPoolBatches defaults to null.
     */
    public Map<String, TripRequestPoolCyclePathType> TripRequestPoolCyclePathTypes = new HashMap<String, TripRequestPoolCyclePathType>();
    public boolean TripRequest_StoreLastAndFirstTrips = true;
    
    /**
     * Each AppConfig creates its own customizer instances, so two configurations never share
     * customizer state.
     */
    public TripCustomizer Trips_Customizer = new TripCustomizer();
    public TripViewCustomizer TripView_Customizer = new TripViewCustomizer();
    public boolean PartialTrip_UseHikePathNameFromAttributesForHikeSegments = false;
    public boolean Odv_SuppressCategoryInDescription = false;
    public String[] InfoPage_BikeRailUrl = null;
    public String[] InfoPage_TermsOfUseUrl = null;
	public boolean TripSelection_Blocks_AutomaticallyProgressToNextTrip = false;
    public boolean CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;
    
    public boolean TripEvents_MarkClosestEvent = false;
    public boolean TripCalculation_UsePartialTripFareInformation = false;
    public boolean TripOverview_HideNotifications = false;
    /**
     * Defaults to a one-element array holding "LIST", so unlike most array settings here it is
     * never null unless reassigned.
     */
    public String[] TripOverview_ViewModes = {"LIST"};
    /**
     * "NOT_SET" is the default marker string rather than null.
     */
    public String  Ticket_ShortTripTicketID = "NOT_SET";
    
	public String[] TripEvents_ShowIconsForProperties = null;

    public String Map_OSM_Layer1_BaseUrl = null;
    public String Map_OSM_Layer1_ConfigFile = null;
    public String Map_OSM_Layer1_Extension = null;      

    public String Map_Hybrid_Layer1_BaseUrl = null;
    public String Map_Hybrid_Layer1_ConfigFile = null;
    public String Map_Hybrid_Layer1_Extension = null;
    /**
     * Color.LTGRAY is Android's light-gray ARGB int. The satellite and base tiled layers below use
     * the same default.
     */
    public int Map_TiledLayer_Hybrid_BackgroundColor = Color.LTGRAY;

    public String Map_Offline_BaseUrl = null;
    public String Map_Offline_RedirectUrl = null;

    public String Map_Satellite_Layer1_BaseUrl = null;
    public String Map_Satellite_Layer1_ConfigFile = null;
    public String Map_Satellite_Layer1_Extension = null;   
    public int Map_TiledLayer_Satellite_BackgroundColor = Color.LTGRAY;

    public String Map_Layer1_BaseUrl = null; // low res
    public String Map_Layer1_BaseUrl_Hdpi = null; // high res
    public String Map_Layer1_ConfigFile = null;
    /**
     * The only layer extension with a non-null default.
     */
    public String Map_Layer1_Extension = "png";  
    public int Map_TiledLayer_BackgroundColor = Color.LTGRAY;
    public String Map_Copyright = null;
    public String Map_MapTypes = null;
    
    public boolean Map_Indoor_Enabled = false;
    /**
     * The minimum starts at Integer.MAX_VALUE and the maximum at Integer.MIN_VALUE, so the default
     * range is empty: no zoom level z satisfies MAX_VALUE <= z <= MIN_VALUE.
     */
    public int Map_Indoor_MinZoomlevel = Integer.MAX_VALUE;
    public int Map_Indoor_MaxZoomlevel = Integer.MIN_VALUE;
    
    /**
     * Integer keys map to disclaimer text. It starts empty rather than null.
     */
    public HashMap<Integer,String> Realtime_MOTDisclaimer = new HashMap<Integer, String>();
    public boolean Realtime_MarkEarlyDepsAsDelay = false;
    public String  AVM_Hostname = null;
    public int     AVM_Port     = -1;
    
    public boolean AugmentedReality_Enabled = false;
    public boolean ConfirmExitDialog = true;
    
    /**
     * Defaults to null, not an empty map, so callers must check before iterating.
     */
    public HashMap<String,String[]> AdditionalScreens = null;
    
    public boolean LineStatusView_ShowNoteSize = true;
    public boolean TripEvents_UseWordWrapForGateNumbers = false;
    public int[] TripEvents_SuppressDirectionForMots = null;
    public int[] Departures_SuppressDirectionForMots = null;
    public boolean TripView_ShowCustomRealtimeIcon = false;
    
    public boolean TripCalculation_DoNotShowTripsBeforeCalcTime = false;
    public int TripCalculation_EndOfDayTime = 300;
    public boolean TripCalculation_OfflineTripsEnabled = false;
    public int TripCalculation_TripOverviewMotCharacterNum = 3;
    public boolean Ticket_SpecificNamingForTaxi = false;

    public boolean Ticket_ShowGenercPurchaseButton = true;
    
    public String[] InfoPage_ImprintUrl;
    public String[] InfoPage_OnlineHelpUrl;
    public String[] InfoPage_NewsUrl;
    public String[] InfoPage_PrivacyUrl;
    public boolean TimetableRequest_EnableDownload = false;
    public String TimetableRequest_Type = "TTB";
    
    public int Map_ParkingObject_MinZoomlevel = -1;
    public String Map_ParkingObject_Url = null;
    
    public String Ticket_UnitName = "Streifen";
    
    public String TripCalculation_PartialTripTripTicketKey = null;
    
    public String Ticketing_Backends[] = null;
    
    public int TripCalculation_NumberOfTrips = 4;
    public boolean TicketView_UnitsAsPrefix = false;
    public boolean TicketView_UnitNAmeBeforeUnits = false;
    public boolean TicketView_ShowShoppingCartIcon = false;
    public boolean DepartureRequest_UseTwoStepDepartures = true;
    /**
     * A fresh empty list per instance, so adding types never affects another configuration.
     */
    public List<String> DepartureRequest_IgnoreTwoStepDeparturesForTypes = new ArrayList<String>();
    public boolean Map_CenterOnPOIClick = false;
	
	public boolean TripOverview_SortITLast = false;

	public boolean Ticket_HideUnits = false;
	public boolean TripView_ShowTicketsUnitName = false;
	public boolean TicketingStuffLivesInATab = false;
	
	public String Ticket_CurrencyCode = "EUR";

	public boolean TripView_ShowTicketListHint = true;
	public boolean TripView_ShowShoppingCartIcon = false;
	
	public TicketingCustomizer Ticketing_Customizer = new TicketingCustomizer();
	
 	public String Map_GIS_BaseUrl = null;
	public String Map_GIS_Area_DrawClasses[] = null;
	public String Map_GIS_Line_DrawClasses[] = null;
	/**
	 * No int is below Integer.MIN_VALUE, so by default every zoom level meets this minimum.
	 */
	public int    Map_GIS_MinZoomlevel = Integer.MIN_VALUE;
	public String Map_GIS_ResponseType = "EFAGIS";
	public boolean Map_ShowStopList_OnClick = false;
	public boolean Map_SupressOriginDestinationIcons = false;
	public boolean Map_ModalTooltip = false;
	public boolean Map_UseOneMap = false;
	public boolean TripView_ShowTripKey = false;
	public boolean TripCalculation_OnwardTripEnabled = false;
	
	public String  Trips_DisplayType = null;
	
	public boolean TripView_ShowDurationWithJustNumbers = false;
	public boolean Map_Recalculate_onMap = false;
	
    public String  Map_Surroundings_POIHierarchies = null;
    public int     Map_Surroundings_MinZoomlevel = 5;
    
    public String  CyclePaths_ImagesBaseUrl = null;
    
    public String Map_Surroundings_CallABikePOIHierarchies = null;
        
	public boolean TripView_ShowTicketButton = false;
	
	public boolean Map_ScaleLayerEnabled = false;
	
	public boolean Map_RotateToBearing = false;
	
	public String CyclePaths_ElevationProfileYAxisURL = null;
	public String CyclePaths_ElevationProfileImagesBaseUrl = null;
    
	public int Map_Surroundings_POI_MinZoomlevel = -1;
	
	public String  Login_Mode = null;
    
    /**
     * A colon-separated list of numbers kept as a single string; splitting on ':' yields the
     * individual entries.
     */
    public String  Map_Surroundings_POIDrawClasses = "39:40:41:42:43:44:45:4:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:4:65:66:67:68:69:70:71:72:78:79:80";
    
    public String Ticket_SingleTicketIdentifier = null;
    
    public boolean Map_Departures_ShowOnMap_UseOdvIcon = false;
    
    public String CyclePaths_ThumbnailsBaseUrl = null;
    public String  CyclePaths_ChangelogUrl = null;
    
    public String[] Departures_ShowNotesForMots = null;
    
    public boolean Map_UseZoomButtons = true;
    public boolean Map_UseMotColors = true;
    public boolean Map_UseMotIcons = true;
    
    public boolean Actionbar_SupportMapButtonOnRoutingPanel = false;
    public boolean Actionbar_SupportsElevationProfile = false;
    public boolean Actionbar_SupportBackToRoutingPanelButton = true;
    public boolean Actionbar_ShowAdditionalScreenTitle = true;
    
    public boolean Layout_Allow_RTL = false;
    public boolean Layout_RTL = false;
    
    public boolean Map_ElevationProfileButton_ControlBar = false;
    
    public ArrayList<String> TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();
	
	public String  Offline_Datadir = null;
	
	/**
	 * Display-type strings default to "Standard", while Trips_DisplayType defaults to null.
	 */
	public String TripEvents_DisplayType = "Standard";
	public String TripEvents_IndoorImagesBaseURL = null;
	public boolean Map_TooltipShowInfoIcon = false;
	public boolean Map_ShowLetterBased_Points = false;
	public boolean Departures_SuppressDepArrChoice = false;
	
    public String  Departures_DisplayType = "Standard";

	public boolean Map_ShowTripStripeView = false;
	
	public boolean ShoppingCart_ShowsIcon = false;
	
	public boolean TripView_ShowDelayWithFontColorChange = false;
	/**
	 * Defaults to "CLIENT_GUESS" instead of null.
	 */
	public String OdvSuggest_SortedBy = "CLIENT_GUESS";
	
	public boolean Map_ShowDeparturesForStops = true;
	
	public String Map_Surroundings_GisPointDrawClasses = null;
	public String Map_Surroundings_GisPointExcludedLayers = null;
	
	public boolean Profile_LastTripsEnabled = false;
	public boolean ActionBar_MoreActionHasIndicator = true;
	
	public boolean Actionbar_EnableTitle = false;
	
	public boolean Departures_HowDoIGetThere_UseCoords = false;
	
	public boolean Departures_RemoveDeparturesWithNegativeTimes = false;
	
	public boolean TripSelection_PrivateBlocks = false;
	
	public String[] TripEvents_ForceShortLineNameForMOTs = null;
	
	public boolean Ticket_ShowNonPurchasableTickets = true;
	
	/**
	 * Null by default, like most contact and URL settings in this class.
	 */
	public String System_Phone = null;
}
