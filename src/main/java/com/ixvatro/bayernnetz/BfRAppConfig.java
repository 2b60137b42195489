/*
 * Customizes the inherited app settings in the constructor. It fetches the "Efa1" routing backend
 * config from EfaConfigs and modifies that object directly, then assigns inherited fields for
 * cycle paths, info pages, news, the map and sharing. Almost every URL is built by appending a
 * path to the single baseURL string, so changing that one value moves nearly all endpoints
 * together; the support email is set on its own.
 */
package com.ixvatro.bayernnetz;

import com.ixvatro.common.util.AppConfig;

public class BfRAppConfig extends AppConfig {
    public BfRAppConfig() {
        String baseURL = "http://www.cycle-net.example";

        // The returned object is modified directly rather than replaced; if the lookup yields
        // null, the first assignment below throws a NullPointerException.
        EfaConfig e = EfaConfigs.get("Efa1");

        e.BaseUrl = baseURL + "/ultra/";
        // ISO_8859_1 is the Java name of the Latin-1 charset, used here for both URL and XML
        // encoding.
        e.URLEncoding = "ISO_8859_1";
        e.XMLEncoding = "ISO_8859_1";
        // Given as an already joined query fragment, key=value pairs separated by &.
        e.StopFinderRequest_AdditionalParameters = "r_relInf=50&w_relInf=80";
        e.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=RRPAndroid.Detail";
        e.RequiresSession = true;

        Actionbar_SupportsElevationProfile = true;
        Actionbar_SupportMapButtonOnRoutingPanel = true;
        CustomDialog_ShowTitleIcons = true;

        CyclePaths_BaseUrl = baseURL + "/radlapp/cyclepaths2";
        CyclePaths_ChangelogUrl = baseURL + "/radlapp/cyclepaths2/changelog2.json";
        CyclePaths_ImagesBaseUrl = baseURL + "/radlapp/images/";
        CyclePaths_ElevationProfileImagesBaseUrl = baseURL + "/radlapp/profile/PathElevationProfile.";
        CyclePaths_ElevationProfileYAxisURL = baseURL + "/radlapp/profile/scale.png";
        // Nine levels, 1 through 9.
        CyclePath_PersistentZoomLevels = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        CyclePaths_ThumbnailsBaseUrl = baseURL + "/radlapp/images/";
        ElevationProfile_InofficialBaseURL = baseURL;

        HelpForm_SupportEmail = "support@cycleapp.example";

        // Each info page array holds two URLs, the first ending in _en and the second in _de, in
        // the same order for every array below.
        InfoPage_OnlineHelpUrl = new String[]{baseURL + "/android_hilfe_en.html", baseURL + "/android_hilfe_de.html"};
        InfoPage_BikeRailUrl = new String[]{baseURL + "/app_rad_bahn_en.html", baseURL + "/app_rad_bahn_de.html"};
        InfoPage_ImprintUrl = new String[]{baseURL + "/android_impressum_en.html", baseURL + "/android_impressum_de.html"};
        InfoPage_NewsUrl = new String[]{baseURL + "/app_event_news_en.html", baseURL + "/app_event_news_de.html"};
        InfoPage_PrivacyUrl = new String[]{baseURL + "/android_datenschutz_en.html", baseURL + "/android_datenschutz_de.html"};
        InfoPage_TermsOfUseUrl = new String[]{baseURL + "/android_nutzungsbedingungen_en.html", baseURL + "/android_nutzungsbedingungen_de.html"};

        IsFairVersion = false;
        Map_UseZoomButtons = false;

        News_BaseUrl = baseURL + "/radlapp/news.json";

        Map_Name = "NAV4";
        Map_DefaultZoomlevelCenteredOdv = 8;
        Map_DefaultZoomlevelInterchange = 6;
        Map_FallbackX = -1.0;
        Map_FallbackY = -1.0;
        Map_InitX = 4440156;
        Map_InitY = 760087;
        Map_InitZoomlevel = 1;
        Map_Layer1_ConfigFile = baseURL + "/radlapp/conf/bfrMapConfig.xml";
        Map_Layer1_BaseUrl = baseURL +  "/maps7/app_map/";
        Map_Layer1_BaseUrl_Hdpi = baseURL + "/maps7/app_map2/";
        Map_Layer1_Extension = "png";
        Map_ModalTooltip = true;
        Map_Offline_RedirectUrl = baseURL + "/radlapp/maps/mapurl.txt";
        Map_Satellite_Layer1_ConfigFile = baseURL + "/radlapp/conf/bfrSatConfig.xml";
        Map_Satellite_Layer1_BaseUrl =  baseURL +  "/maps7/app_sat/";
        Map_Satellite_Layer1_Extension = "jpg";
        Map_Hybrid_Layer1_ConfigFile = baseURL + "/radlapp/conf/bfrHybridConfig.xml";
        Map_Hybrid_Layer1_BaseUrl =  baseURL +  "/maps7/app_hybrid/";
        Map_Hybrid_Layer1_Extension = "jpg";
        Map_ShowDeparturesForStops = false;
        Map_ShowTripStripeView = true;
        Map_ScaleLayerEnabled = true;
        // Android ARGB colour ints: the leading ff byte makes the colour fully opaque, and both
        // tiled layers use the same value.
        Map_TiledLayer_Hybrid_BackgroundColor = 0xff7f7f7f;
        Map_TiledLayer_Satellite_BackgroundColor = 0xff7f7f7f;
        Map_UseMotColors = false;
        Map_UseMotIcons = true;
        Map_RotateToBearing = true;
        Map_Surroundings_MinZoomlevel = 8;
        Map_Surroundings_POI_MinZoomlevel = 8;
        // Nine colon-separated class numbers in one string.
        Map_Surroundings_POIDrawClasses  = "22:51:42:53:50:72:47:71:77";

        OdvSuggest_SuppressCurrentLocationInLastOdvs = true;

        PartialTrip_UseHikePathNameFromAttributesForHikeSegments = true;

        Routing_RoutingDialog_UseVia = true;
        RoutingActivity_RoutingControllerType = "normal";
        Profile_LastTripsEnabled = true;

        // Ends in "url=" so the link to shorten is appended as the value of that query parameter.
        Sharing_UrlShortener_BaseUrl = baseURL + "/cgi-bin/shortit.pl?url=";
    }
}
