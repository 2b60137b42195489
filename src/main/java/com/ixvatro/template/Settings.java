/*
 * Shows the app's settings screen as an Android PreferenceActivity and keeps its widgets in step
 * with values stored through ProfileManager, mostly in the current EFA preference store. onCreate
 * inflates the preference XML and looks each widget up by key. onResume fills the widgets through
 * the load methods. onPause clears the current EFA store, writes the widgets back through the
 * matching save methods, then commits the profile. Most change listeners only update a widget and
 * its summary, so those values reach the profile on pause; switching the EFA system, clearing
 * history and toggling the app cache act at once.
 */
package com.ixvatro.template;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Window;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.SecretLockPreference;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.dialog.EfaSignInDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Settings extends PreferenceActivity  {
    private ListPreference positioningMode;
    private ListPreference efaSystems;

    private CheckBoxPreference useProxFootSearch;
    private ListPreference walkSpeed;
    private ListPreference walkDuration;

    private ListPreference routeType;
    private ListPreference lineRestriction;
    private CheckBoxPreference useRealtime;

    private CheckBoxPreference bikeTakeAlong;

    private CheckBoxPreference preferFlatCyclePath;
    private CheckBoxPreference preferThemedCyclePath;
    private CheckBoxPreference preferMainCyclePath;
    private CheckBoxPreference preferLeastTrafficCyclePath;
    private CheckBoxPreference preferPavedCyclePath;
    private CheckBoxPreference preferSenicCyclePath;
    private EditTextPreference averageCyclingSpeed;
    private ListPreference cyclePathType;

    /**
     * Cycle path widgets that are enabled only while the path type is CUSTOM_ROUTE. onCreate fills
     * this list in a fixed order through addCusomCyclePathPreference.
     */
    private final List<Preference> customCyclePathOptions = new ArrayList<Preference>();

    private void addCusomCyclePathPreference(final Preference pref){
        // findPreference yields null for a key missing from the inflated XML; skipping nulls here
        // lets the enable loops in loadCycleOptions walk the list without checks.
        if(pref != null){
            customCyclePathOptions.add(pref);
        }
    }

    private ListPreference cycleType;
    private ListPreference cycleDuration;
    private CheckBoxPreference motTrainAll;
    private CheckBoxPreference motTrainNoSurcharge;
    private CheckBoxPreference motTrainOnlyRegional;
    private CheckBoxPreference motTrainNoICE;

    /**
     * Feeder boxes with keys trITDepMOT_100 to trITDepMOT_109, collected in loadMOTOptions;
     * saveMOTOptions turns a checked one into the trITDepMOT value.
     */
    private final ArrayList<CheckBoxPreference> feederOptions = new ArrayList<CheckBoxPreference>();

    private CheckBoxPreference appCache;
    private CheckBoxPreference useContacts;
    private CheckBoxPreference googleAnalytics;
    private EditTextPreference clearHistory;

    private PreferenceCategory miscGroup;
    /**
     * One category per ticketing system, created in onCreate only when ticketing is enabled. It
     * stays null otherwise, so the ticketing load and save steps then do nothing.
     */
    private List<PreferenceCategory> ticketingSystems;

    protected void enableDebugMenu(){

    }

    /**
     * onCreate calls this before any findPreference lookup, so an override must still add
     * preferences under the keys looked up there, or those widgets come back null.
     */
    protected void initUI() {
        addPreferencesFromResource(R.xml.settings);
    }

    /**
     * Fills the cycle widgets from the current EFA store; only the path type comes from an app
     * preference. Each block is skipped when its widget is missing from the XML.
     */
    protected void loadCycleOptions() {
        SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        if (bikeTakeAlong != null) {
            final boolean takeBike = prefs.getBoolean("bikeTakeAlong", false);
            bikeTakeAlong.setChecked(takeBike);
        }
        // The AppConfig default is turned into a string because a ListPreference holds string
        // values; the summary shows the matching entry label, not the raw value.
        if (cycleType != null) {
            final String type = prefs.getString("cycleType", "" + AppConfig
                    .getInstance().Settings_DefaultCycleType);
            cycleType.setValue(type);
            cycleType.setSummary(cycleType.getEntry());
            // Returning false stops the framework's own update, so the explicit setValue is what
            // changes the widget; saveCycleOptions copies the value into the profile on pause.
            cycleType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    cycleType.setValue((String) newValue);
                    cycleType.setSummary(cycleType.getEntry());
                    return false;
                }
            });
        }
        // Stored as an int under trITMOTvalue101 but held by the list as a string, so
        // saveCycleOptions parses it back; a stored 20 shows as "20" followed by the localized
        // word for minutes.
        if (cycleDuration != null) {
            final int duration = prefs.getInt("trITMOTvalue101", AppConfig
                    .getInstance().Settings_DefaultMaxCycleTime);
            cycleDuration.setValue(duration + "");
            cycleDuration.setSummary(duration + " " + I18n.get("Minutes"));
            cycleDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    cycleDuration.setValue((String) newValue);
                    cycleDuration.setSummary(newValue + " " + I18n.get("Minutes"));
                    return false;
                }
            });
        }
        if (cyclePathType != null) {
            // Read from the app preferences through getAppPreference, not from the EFA store; a
            // missing value falls back to EPIC_ROUTE.
            String type = ProfileManager.getInstance().getAppPreference("cyclePathType");
            if(type == null){
                type = "EPIC_ROUTE";
            }
            cyclePathType.setValue(type);
            cyclePathType.setSummary(cyclePathType.getEntry());
            cyclePathType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                                                  final Object newValue) {
                    String value = (String)newValue;
                    cyclePathType.setValue(value);
                    cyclePathType.setSummary(cyclePathType.getEntry());
                    // Re-checks each custom option against the new value: choosing CUSTOM_ROUTE,
                    // in any letter case, enables them all, and any other type disables them.
                    for(final Preference pref : Settings.this.customCyclePathOptions) {
                        pref.setEnabled(value.equalsIgnoreCase("CUSTOM_ROUTE"));
                    }
                    return false;
                }
            });
            // the detailed cycle path options only apply to custom routes
            for(final Preference pref : customCyclePathOptions ){
                pref.setEnabled( cyclePathType.getValue().equalsIgnoreCase("CUSTOM_ROUTE") );
            }
        }
        if (preferThemedCyclePath != null) {
            // Read under the literal key prefHikePath, the same key onCreate uses to find this
            // widget.
            final boolean themedRoute = prefs.getBoolean("prefHikePath", false);
            preferThemedCyclePath.setChecked(themedRoute);
        }
        if (preferMainCyclePath != null) {
            // These boxes take the store key from the widget itself and start unchecked when the
            // key is absent, which matches the save side writing only checked boxes.
            final boolean mainRoute = prefs.getBoolean(preferMainCyclePath.getKey(), false);
            preferMainCyclePath.setChecked(mainRoute);
        }
        if (preferLeastTrafficCyclePath != null) {
            final boolean leastTrafficRoute = prefs.getBoolean(preferLeastTrafficCyclePath.getKey(), false);
            preferLeastTrafficCyclePath.setChecked(leastTrafficRoute);
        }
        if (preferPavedCyclePath != null) {
            final boolean pavedRoute = prefs.getBoolean(preferPavedCyclePath.getKey(), false);
            preferPavedCyclePath.setChecked(pavedRoute);
        }
        if (preferSenicCyclePath != null) {
            final boolean senicRoute = prefs.getBoolean(preferSenicCyclePath.getKey(), false);
            preferSenicCyclePath.setChecked(senicRoute);
        }
        if (averageCyclingSpeed != null) {
            // The speed is kept as the entered string; with nothing stored the field shows 15 and
            // the summary "15 km/h".
            String speed = prefs.getString(averageCyclingSpeed.getKey(), "15");
            averageCyclingSpeed.setText(speed);
            averageCyclingSpeed.setSummary(speed + " km/h");
            averageCyclingSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String s = (String)newValue;
                    averageCyclingSpeed.setText(s);
                    averageCyclingSpeed.setSummary(s + " km/h");
                    return false;
                }
            });
        }
        if (preferFlatCyclePath != null) {
            // an elevation factor of "0" means flat paths are preferred
            String factor = prefs.getString(preferFlatCyclePath.getKey(), "100");
            // A missing value reads as "100", so the box starts unchecked.
            preferFlatCyclePath.setChecked(factor.equals("0"));
        }
    }

    /**
     * Shows the active EFA key in the system chooser; the chooser itself is only placed on screen
     * by the debug unlock in loadVersion.
     */
    protected void loadEFAOptions() {
        ProfileManager.getInstance().getCurrentEfaPrefs();
        if (efaSystems != null) {
            final String value = ProfileManager.getInstance().getActiveEfaKey();
            efaSystems.setValue(value);
            efaSystems.setSummary(efaSystems.getEntry());
            efaSystems.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    efaSystems.setValue((String) newValue);
                    efaSystems.setSummary(efaSystems.getEntry());
                    // The new system becomes active in ProfileManager right away, before the
                    // sign-in check below reads getActiveEfa, so the check applies to the newly
                    // chosen system.
                    ProfileManager.getInstance().setActiveEfaKey((String)newValue);

                    if(ProfileManager.getInstance().getActiveEfa().requiresBasicHTTPAuthentication){ // need sign-in ?
                        // The dialog is given the chosen key so sign-in applies to that system.
                        EfaSignInDialog signIn = new EfaSignInDialog(Settings.this, (String)newValue);
                        signIn.show();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Reads the route type, line restriction and real-time flag from the current EFA store, with
     * AppConfig defaults for the first two.
     */
    protected void loadJourneySearchOptions() {
        SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        if (routeType != null) {
            final String type = prefs.getString("routeType", AppConfig
                    .getInstance().Settings_DefaultRouteType);
            routeType.setValue(type);
            routeType.setSummary(routeType.getEntry());
            routeType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    routeType.setValue((String) newValue);
                    routeType.setSummary(routeType.getEntry());
                    return false;
                }
            });
        }
        // The line restriction list shows the same stored code that loadMOTOptions turns into the
        // train boxes.
        if (lineRestriction != null) {
            final String type = prefs.getString("lineRestriction", ""
                    + AppConfig.getInstance().Settings_DefaultLineRestriction);
            lineRestriction.setValue(type);
            lineRestriction.setSummary(lineRestriction.getEntry());
            lineRestriction.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    lineRestriction.setValue((String) newValue);
                    lineRestriction.setSummary(lineRestriction.getEntry());
                    return false;
                }
            });
        }
        // The default comes from the first EFA config that AppConfig's map yields. With no configs
        // at all the box keeps its state from the XML.
        if (useRealtime != null) {
            final Iterator<AppConfig.EfaConfig> efaConfigs = AppConfig.getInstance()
                    .EfaConfigs.values().iterator();
            if (efaConfigs.hasNext()) {
                // Stored as int 1 for on; any other int reads as off.
                final boolean z = prefs.getInt("useRealtime",
                        (efaConfigs.next().UseRealtime ? 1 : 0)) == 1;
                useRealtime.setChecked(z);
            }
        }
    }

    /**
     * App preferences hold these flags as strings; only the exact text "true" checks a box, and a
     * missing value leaves it unchecked.
     */
    protected void loadMiscPreferences() {
        if (googleAnalytics != null) {
            final String gaEnabled = ProfileManager.getInstance().getAppPreference("GoogleAnalytics.Enabled");
            if (gaEnabled == null){
                googleAnalytics.setChecked(false);
            }
            else {
                googleAnalytics.setChecked(gaEnabled.equals("true"));
            }
        }
        if (clearHistory != null) {
            // The custom dialog layout replaces the text field dialog; confirming it is what fires
            // the listener below.
            clearHistory.setDialogLayoutResource(R.layout.delet_history_dialog);
            clearHistory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    // History is cleared at once, not on pause, and a long toast confirms it.
                    // Returning true lets the framework accept the change.
                    ProfileManager.getInstance().clearHistory();
                    Settings.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(
                                    Settings.this.getApplicationContext(),
                                    I18n.get("HistoryCleared"), Toast.LENGTH_LONG)
                                    .show();
                        }

                    });
                    return true;
                }
            });
        }
        if (appCache != null) {
            final String cacheEnabled = ProfileManager.getInstance().getAppPreference("AppCache.Enabled");
            if (cacheEnabled == null){
                appCache.setChecked(false);
            }
            else {
                // When the cache is on, its size is measured in the background for the summary: a
                // registered map tile cache is measured through ExternalStorageManager as a whole,
                // otherwise a new MapTilesCache is registered and measured on its own.
                final boolean checked = cacheEnabled.equals("true");
                if(checked){
                    if(ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class)){
                        new CacheSizeTask().execute();
                    }
                    else{
                        MapTilesCache mtc = new MapTilesCache();
                        ExternalStorageManager.getInstance().initCache(mtc);
                        new CacheSizeTask().execute(mtc);
                    }
                }
                // The box reflects the stored flag even while the size task is still running.
                appCache.setChecked(checked);
            }
            appCache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                                                  final Object newValue) {
                    // A fresh MapTilesCache is built on each toggle but registered only when none
                    // is registered yet. mapCacheRegistered is captured before that, so the
                    // branches below act on the state before this toggle.
                    final MapTilesCache mtc = new MapTilesCache();
                    final boolean mapCacheRegistered = ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class);
                    if(!mapCacheRegistered){
                        ExternalStorageManager.getInstance().initCache(mtc);
                    }
                    // A CheckBoxPreference passes its new state as a Boolean, so the cast matches
                    // the value type.
                    final boolean value = (Boolean) newValue;
                    // Turning the cache off clears it at once: a previously registered cache is
                    // cleared through ExternalStorageManager, and storage is marked absent when
                    // clearing finishes, whatever its outcome.
                    if(!value){
                        if(mapCacheRegistered){
                            ExternalStorageManager.getInstance().clear(new IGenericProgressListener() {
                                @Override
                                public void onStarted() {

                                }

                                @Override
                                public void onProgress(long progress, long total) {

                                }

                                @Override
                                public void onFinished(final boolean successful, final String error) {
                                    ExternalStorageManager.getInstance().setExternalStoragePresent(false);
                                }
                            });
                        }
                        else{
                            // With no earlier registration, the just-created cache is
                            // force-cleaned on a background thread; afterwards storage is marked
                            // absent and its size is measured again for the summary.
                            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... params) {
                                    mtc.forceCleanCache();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(final Void result) {
                                    ExternalStorageManager.getInstance().setExternalStoragePresent(false);
                                    new CacheSizeTask().execute(mtc);
                                }
                            };
                            task.execute();
                        }
                    }
                    else{
                        // Turning the cache on marks external storage present and refreshes the
                        // size summary, measuring the whole manager or just the new cache by the
                        // same rule as on load.
                        ExternalStorageManager.getInstance().setExternalStoragePresent(true);
                        if(mapCacheRegistered){
                            new CacheSizeTask().execute();
                        }
                        else{
                            new CacheSizeTask().execute(mtc);
                        }
                    }
                    // The listener returns false, so the box is set here; AppCache.Enabled itself
                    // is written only in saveMiscPreferences.
                    appCache.setChecked(value);
                    return false;
                }
            });
        }
        if (useContacts != null) {
            // Same string flag rule as the analytics box, under UseContacts.Enabled.
            final String gaEnabled = ProfileManager.getInstance().getAppPreference("UseContacts.Enabled");
            if (gaEnabled == null){
                useContacts.setChecked(false);
            }
            else {
                useContacts.setChecked(gaEnabled.equals("true"));
            }
        }
    }

    /**
     * Stair, escalator, elevator and wheelchair boxes that exist in the XML; rebuilt by
     * loadMobilityRestrictions and walked by saveMobilityRestrictions.
     */
    private final ArrayList<CheckBoxPreference> mobilityRestrictions = new ArrayList<CheckBoxPreference>();

    protected void loadMobilityRestrictions() {
        // Clearing first keeps a repeated onResume from adding each box twice.
        mobilityRestrictions.clear();

        SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        final CheckBoxPreference noStairs = (CheckBoxPreference)findPreference("noSolidStairs");
        if(noStairs != null){
            mobilityRestrictions.add(noStairs);
            // A missing key reads as no restriction, which matches the save side removing the key
            // for an unchecked box.
            noStairs.setChecked(prefs.getBoolean(noStairs.getKey(), false));
            // The summary follows the state: the checked text while the restriction is active, the
            // plain text otherwise. The listener repeats this on each change.
            if(noStairs.isChecked()){
                noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);

            }
            else{
                noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
            }

            noStairs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    // The listener returns false, so the box is set here first; the summary test
                    // below then reads the new state.
                    noStairs.setChecked((Boolean) newValue);
                    if(noStairs.isChecked()){
                        noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);
                    }
                    else {
                        noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
                    }
                    return false;
                }
            });

        }

        // Same load, summary and listener pattern as the stairs box, for escalators.
        final CheckBoxPreference noEscalators = (CheckBoxPreference)findPreference("noEscalators");
        if(noEscalators!= null){
            mobilityRestrictions.add(noEscalators);
            noEscalators.setChecked(prefs.getBoolean(noEscalators.getKey(), false));
            if(noEscalators.isChecked()){
                noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
            }
            else{
                noEscalators.setSummary(R.string.restriction_no_escalators_summary);
            }
            noEscalators.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    noEscalators.setChecked((Boolean)newValue);
                    if(noEscalators.isChecked()){
                        noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
                    }
                    else{
                        noEscalators.setSummary(R.string.restriction_no_escalators_summary);
                    }
                    return false;
                }
            });


        }
        // Same pattern again, for elevators.
        final CheckBoxPreference noElevators = (CheckBoxPreference)findPreference("noElevators");
        if(noElevators!= null){
            mobilityRestrictions.add(noElevators);
            noElevators.setChecked(prefs.getBoolean(noElevators.getKey(), false));
            if(noElevators.isChecked()){
                noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
            }
            else{
                noElevators.setSummary(R.string.restriction_no_elevators_summary);
            }
            noElevators.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    noElevators.setChecked((Boolean)newValue);
                    if(noElevators.isChecked()){
                        noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
                    }
                    else{
                        noElevators.setSummary(R.string.restriction_no_elevators_summary);
                    }
                    return false;
                }
            });


        }
        // Same pattern again, for wheelchair access.
        final CheckBoxPreference wheelchair = (CheckBoxPreference)findPreference("wheelchair");
        if(wheelchair!= null){
            mobilityRestrictions.add(wheelchair);
            wheelchair.setChecked(prefs.getBoolean(wheelchair.getKey(), false));
            if(wheelchair.isChecked()){
                wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
            }
            else{
                wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary);
            }
            wheelchair.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    wheelchair.setChecked((Boolean)newValue);
                    if(wheelchair.isChecked()){
                        wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
                    }
                    else{
                        wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary);
                    }
                    return false;
                }
            });


        }


    }


    /**
     * Boxes with keys exclMOT_0 to exclMOT_109 that exist in the XML; saveMOTOptions maps each to
     * one or more exclusion keys.
     */
    private final ArrayList<CheckBoxPreference> motOptions = new ArrayList<CheckBoxPreference>();

    protected void loadMOTOptions() {
        // Rebuilt on each load so a resume does not add a box twice.
        motOptions.clear();
        SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        final String s = prefs.getString("lineRestriction", "" + AppConfig
                .getInstance().Settings_DefaultLineRestriction);
        // The train boxes are derived from the stored line restriction code, using the codes
        // saveMOTOptions writes for them: 400, 401, 403 and 402. A code that fails to parse falls
        // back to 400.
        int lineRestriction = 400;
        try {
            lineRestriction = Integer.parseInt(s);
        } catch (final Exception e) {

        }
        String key = "exclMOT_0_all";
        motTrainAll = (CheckBoxPreference)findPreference(key);
        if (motTrainAll != null) {
            // Checking "all" checks the three narrower train boxes as well; unchecking it leaves
            // them as they are.
            motTrainAll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean)newValue;
                    motTrainAll.setChecked(isChecked);

                    if(isChecked){
                        if (motTrainNoICE != null ) {
                            motTrainNoICE.setChecked(true);
                        }
                        if (motTrainOnlyRegional != null ) {
                            motTrainOnlyRegional.setChecked(true);
                        }
                        if(motTrainNoSurcharge != null){
                            motTrainNoSurcharge.setChecked(true);
                        }
                    }
                    return false;
                }
            });
            // Checked only when exclMOT_0 is not 1 and the code is exactly 400. getInt throws when
            // the key holds another type, and the box then falls back to checked.
            try {
                final boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1
                        || lineRestriction != 400);
                motTrainAll.setChecked(!isExcluded);
            } catch (final Exception e) {
                motTrainAll.setChecked(true);
            }
        }
        key = "exclMOT_0_noICE";
        motTrainNoICE = (CheckBoxPreference)findPreference(key);
        if (motTrainNoICE != null) {
            // Checking no-ICE also checks only-regional and no-surcharge; unchecking it unchecks
            // "all".
            motTrainNoICE.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean)newValue;
                    motTrainNoICE.setChecked(isChecked);
                    if(isChecked){
                        if  (motTrainOnlyRegional != null ) {
                            motTrainOnlyRegional.setChecked(true);
                        }
                        if(motTrainNoSurcharge != null){
                            motTrainNoSurcharge.setChecked(true);
                        }
                    }
                    else{
                        if (motTrainAll != null ) {
                            motTrainAll.setChecked(false);
                        }
                    }
                    return false;
                }
            });
            // Checked for codes 400 and 401; for example 403 exceeds 401 and leaves it unchecked.
            try {
                final boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1
                        || lineRestriction > 401);
                motTrainNoICE.setChecked(!isExcluded);
            } catch (final Exception e) {
                motTrainNoICE.setChecked(true);
            }
        }
        key = "exclMOT_0_onlyRegional";
        motTrainOnlyRegional = (CheckBoxPreference)findPreference(key);
        if (motTrainOnlyRegional != null) {
            // Checking only-regional also checks no-surcharge; unchecking it unchecks no-ICE and
            // "all".
            motTrainOnlyRegional.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean)newValue;
                    motTrainOnlyRegional.setChecked(isChecked);
                    if(isChecked){
                        if(motTrainNoSurcharge != null){
                            motTrainNoSurcharge.setChecked(true);
                        }
                    }
                    else{
                        if(motTrainNoICE != null ){
                            motTrainNoICE.setChecked(false);
                        }
                        if(motTrainAll != null ){
                            motTrainAll.setChecked(false);
                        }
                    }
                    return false;
                }
            });
            try {
                // Codes above 403 and the no-surcharge code 402 uncheck only-regional, so 401 and
                // 403 leave it checked.
                final boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1
                        || lineRestriction > 403 || lineRestriction == 402);
                motTrainOnlyRegional.setChecked(!isExcluded);
            } catch (final Exception e) {
                motTrainOnlyRegional.setChecked(true);
            }
        }
        key = "exclMOT_0_noSurcharge";
        motTrainNoSurcharge = (CheckBoxPreference)findPreference(key);
        if (motTrainNoSurcharge != null) {
            // Unchecking no-surcharge unchecks the other three train boxes; checking it changes no
            // other box.
            motTrainNoSurcharge.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean)newValue;
                    motTrainNoSurcharge.setChecked(isChecked);
                    if (!isChecked){
                        if(motTrainNoICE != null){
                            motTrainNoICE.setChecked(false);
                        }
                        if(motTrainAll != null){
                            motTrainAll.setChecked(false);
                        }
                        if(motTrainOnlyRegional !=  null ){
                            motTrainOnlyRegional.setChecked(false);
                        }
                    }
                    return false;
                }
            });
            try {
                // Checked for any code up to 403; a stored 402 therefore keeps this box on while
                // only-regional is off.
                final boolean isExcluded = (prefs.getInt("exclMOT_0", 0) == 1
                        || lineRestriction > 403);
                motTrainNoSurcharge.setChecked(!isExcluded);
            } catch (final Exception e) {
                motTrainNoSurcharge.setChecked(true);
            }
        }
        // Applies the same cascade as the listeners to the loaded state: a checked broader box
        // forces each narrower box on, from "all" down to no-surcharge.
        if (motTrainAll != null && motTrainAll.isChecked()) {
            motTrainNoICE.setChecked(true);
            motTrainOnlyRegional.setChecked(true);
            if(motTrainNoSurcharge != null){
                motTrainNoSurcharge.setChecked(true);
            }
        } else {
            if (motTrainNoICE != null && motTrainNoICE.isChecked()) {
                motTrainOnlyRegional.setChecked(true);
                if(motTrainNoSurcharge != null){
                    motTrainNoSurcharge.setChecked(true);
                }
            } else if(motTrainOnlyRegional != null && motTrainOnlyRegional.isChecked()){
                if(motTrainNoSurcharge != null){
                    motTrainNoSurcharge.setChecked(true);
                }
            }
        }
        // Keys 0 to 109 are probed and only boxes found in the XML are kept. A box shows as
        // included unless its stored flag is 1, and a flag of another type falls back to included.
        for (int i = 0; i < 110; ++i) {
            key = "exclMOT_" + i;
            final CheckBoxPreference cb = (CheckBoxPreference)findPreference(key);
            if (cb != null) {
                motOptions.add(cb);
                try {
                    final boolean isExcluded = prefs.getInt(key, 0) == 1;
                    cb.setChecked(!isExcluded);
                } catch (final Exception e) {
                    cb.setChecked(true);
                }
            }
        }
        // Only the box whose suffix equals the stored trITDepMOT string is checked, with "100" as
        // default; a stored "104" checks trITDepMOT_104 and leaves the rest unchecked.
        for (int i = 100; i < 110; ++i) {
            key = "trITDepMOT_" + i;
            final CheckBoxPreference cb = (CheckBoxPreference)findPreference(key);
            if (cb != null) {
                cb.setChecked(false);
                feederOptions.add(cb);
                try {
                        final String val = prefs.getString("trITDepMOT", "100");
                        if (val != null && val.equals(i + "")) {
                        cb.setChecked(true);
                    }
                } catch (final Exception e) {
                    cb.setChecked(false);
                }
            }
        }
    }

    protected void loadPositioningOptions() {
        // The positioning mode lives in the app-wide preferences, not the per-EFA store; a missing
        // value shows POSITIONING_LOW_POWER.
        SharedPreferences prefs = ProfileManager.getInstance(getApplicationContext()).getAppPreferences();

        if (positioningMode != null) {
            final String speed = prefs.getString("positioningMode", "POSITIONING_LOW_POWER");
            positioningMode.setValue(speed);
            positioningMode.setSummary(positioningMode.getEntry());
            positioningMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    positioningMode.setValue((String) newValue);
                    positioningMode.setSummary(positioningMode.getEntry());
                    return false;
                }
            });
        }
    }

    /**
     * TicketingManager fills the categories it created in onCreate; nothing happens when ticketing
     * is disabled.
     */
    private void loadTicketingOptions() {
        if(ticketingSystems != null) {
            TicketingManager.getInstance().loadSettings(ticketingSystems);
        }
    }

    /**
     * Walk speed defaults to "normal". The maximum walk time defaults to 10 minutes under
     * trITMOTvalue100, stored as an int but held as a string in the list.
     */
    protected void loadWalkOptions() {
        SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();

        if (walkSpeed != null) {
            final String speed = prefs.getString("changeSpeed", "normal");
            walkSpeed.setValue(speed);
            walkSpeed.setSummary(walkSpeed.getEntry());
            walkSpeed
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    walkSpeed.setValue((String) newValue);
                    walkSpeed.setSummary(walkSpeed.getEntry());
                    return false;
                }
            });
        }
        if (walkDuration != null) {
            final int duration = prefs.getInt("trITMOTvalue100", 10);
            walkDuration.setValue(duration + "");
            walkDuration.setSummary(duration + " " + I18n.get("Minutes"));
            walkDuration
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {
                    walkDuration.setValue((String) newValue);
                    walkDuration.setSummary(newValue + " " + I18n.get("Minutes"));
                    return false;
                }
            });
        }
        if (useProxFootSearch != null) {
            // The default for proximity foot search comes from AppConfig when nothing is stored.
            final boolean useProxFootSearch = prefs.getBoolean("useProxFootSearch"
                    , AppConfig.getInstance().Settings_DefaultUseProxFootSearch);
            // "this." is needed because the local boolean shadows the field of the same name.
            this.useProxFootSearch.setChecked(useProxFootSearch);
        }
    }

    private PreferenceCategory versionGroup;
    private SecretLockPreference debugSwitch;
    /**
     * Rebuilds the version category: its title becomes "v" plus the Version global value, or
     * "unknown", and the debug lock is added back as a child.
     */
    protected void loadVersion() {
        versionGroup.removeAll();
        if (versionGroup != null) {
            final String v = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
            if(v!= null){
                versionGroup.setTitle("v" + v);
            }
            else{
                versionGroup.setTitle("unknown");
            }
        }
        if(debugSwitch!=null){
            versionGroup.addPreference(debugSwitch);
            // Unlocking enables the EFA system chooser, fills it from AppConfig, shows it in the
            // version category, reloads its value through loadEFAOptions and stores
            // CLIENT_DEBUG_MODE as "true".
            debugSwitch.setListener(new SecretLockPreference.UnlockListener() {

                @Override
                public void onUnlocked() {
                    Settings.this.efaSystems.setEnabled(true);

                    // Both arrays are sized to the config count and filled in one pass, so entry i
                    // (the config's label) and value i (its map key) describe the same config, in
                    // the map's iteration order.
                    final String[] entries = new String[AppConfig.getInstance().EfaConfigs.size()];
                    final String[] entryValues = new String[AppConfig.getInstance().EfaConfigs.size()];
                    int i = 0;
                    for(final String key : AppConfig.getInstance().EfaConfigs.keySet()){
                        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(key);
                        entries[i] = efa.Label;
                        entryValues[i] = key;
                        i++;
                    }
                    efaSystems.setEntries(entries);
                    efaSystems.setEntryValues(entryValues);

                    versionGroup.addPreference(Settings.this.efaSystems);
                    Settings.this.loadEFAOptions();
                    GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before the content view exists, so this comes before
        // super.onCreate and initUI.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initUI();

        // Widgets are looked up by key after initUI; a key missing from the XML yields null, which
        // the load and save steps check before use.
        positioningMode = (ListPreference)findPreference("positioningMode");
        walkSpeed = (ListPreference)findPreference("changeSpeed");
        walkDuration = (ListPreference)findPreference("trITMOTvalue100");
        useProxFootSearch = (CheckBoxPreference)findPreference("useProxFootSearch");

        routeType = (ListPreference)findPreference("routeType");
        lineRestriction = (ListPreference)findPreference("lineRestriction");
        useRealtime = (CheckBoxPreference)findPreference("useRealtime");

        bikeTakeAlong = (CheckBoxPreference)findPreference("bikeTakeAlong");
        cyclePathType = (ListPreference)findPreference("cyclePathType");
        preferThemedCyclePath = (CheckBoxPreference)findPreference("prefHikePath");
        addCusomCyclePathPreference(preferThemedCyclePath);

        preferMainCyclePath = (CheckBoxPreference)findPreference("useSignedRoute");
        addCusomCyclePathPreference(preferMainCyclePath);

        preferLeastTrafficCyclePath = (CheckBoxPreference)findPreference("usePseudoRouting");
        addCusomCyclePathPreference(preferLeastTrafficCyclePath);

        preferPavedCyclePath = (CheckBoxPreference)findPreference("preferAsphaltTracks");
        addCusomCyclePathPreference(preferPavedCyclePath);

        preferSenicCyclePath = (CheckBoxPreference)findPreference("preferGreenTracks");
        addCusomCyclePathPreference(preferSenicCyclePath);

        averageCyclingSpeed = (EditTextPreference)findPreference("cycleSpeed");
        addCusomCyclePathPreference(averageCyclingSpeed);

        preferFlatCyclePath = (CheckBoxPreference)findPreference("elevFac");
        addCusomCyclePathPreference(preferFlatCyclePath);

        cycleType = (ListPreference)findPreference("cycleType");
        cycleDuration = (ListPreference)findPreference("trITMOTvalue101");
        versionGroup = (PreferenceCategory)findPreference("versionGroup");
        googleAnalytics = (CheckBoxPreference)findPreference("googleAnalytics");
        useContacts = (CheckBoxPreference)findPreference("useContacts");
        clearHistory = (EditTextPreference)findPreference("clearHistory");
        appCache = (CheckBoxPreference)findPreference("appCache");
        miscGroup = (PreferenceCategory)findPreference("miscGroup");
        efaSystems = (ListPreference) findPreference("efaKey");
        debugSwitch = (SecretLockPreference) findPreference("debugSwitch");

        if(TicketingManager.getInstance().isTicketingEnabled()){
            // TicketingManager adds its categories to this screen. setOrder then places them, so
            // three systems get orders 50, 51 and 52.
            ticketingSystems = TicketingManager.getInstance().createPreferenceCategories(this, getPreferenceScreen());
            if(ticketingSystems != null) {
                // place the ticketing categories before the misc and version groups
                for (int i = 0; i < ticketingSystems.size(); ++i) {
                    PreferenceCategory ticketingSystem = ticketingSystems.get(i);
                    ticketingSystem.setOrder(50 + i);
                }
                if(miscGroup!=null) {
                    miscGroup.setOrder(60);
                }
                versionGroup.setOrder(100);
            }
        }
        // Analytics start only when AppConfig supplies a non-empty tracking id.
        final String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
        if (analyticsUA != null && analyticsUA.length() > 0 ) {
            StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
        }
        // Styling drawables are looked up by name so an app may omit them; getIdentifier returns 0
        // when none exists, which skips the step. A divider, when present, is drawn 3 pixels high.
        int resID = this.getResources().getIdentifier("settings_listview_selector", "drawable", this.getPackageName());
        if(resID>0){
            this.getListView().setSelector(resID);
        }
        resID = this.getResources().getIdentifier("settings_listview_divider", "drawable", this.getPackageName());
        if(resID>0){
            this.getListView().setDivider(this.getResources().getDrawable(resID));
            this.getListView().setDividerHeight(3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analytics that onCreate may have started.
        StateManager.getInstance().stopGoogleAnalytics();
    }

    @Override
    protected void onPause() {

        // The current EFA store is wiped and then rebuilt from the widgets, so any key that no
        // save method writes is dropped on each pause, and a key that a save step does not put
        // back stays absent.
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        prefs.edit().clear().commit();

        // Order matters where keys overlap: saveMOTOptions writes lineRestriction, and
        // saveJourneySearchOptions, which runs later, writes it again from the line restriction
        // list when that list exists; the later commit's value stays.
        savePositioningOptions();
        saveMOTOptions();
        saveWalkOptions();
        saveMobilityRestrictions();
        saveJourneySearchOptions();
        saveCycleOptions();
        saveEFAOptions();
        saveMiscPreferences();
        saveTicketingOptions();

        ProfileManager.getInstance().commitCurrentPreferences();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume refills the widgets from the values written on the last pause. loadVersion
        // runs last and rebuilds the version category.
        super.onResume();
        loadPositioningOptions();
        loadMOTOptions();
        loadWalkOptions();
        loadMobilityRestrictions();
        loadJourneySearchOptions();
        loadCycleOptions();
        loadMiscPreferences();
        loadEFAOptions();
        loadTicketingOptions();
        loadVersion();

        StateManager.getInstance().changeToState("Settings");
    }

    /**
     * Writes each cycle value back under the key loadCycleOptions reads it from; the path type
     * goes back to the app preference.
     */
    protected void saveCycleOptions() {
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        if (bikeTakeAlong != null) {
            prefs.edit().putBoolean("bikeTakeAlong", bikeTakeAlong.isChecked())
            .commit();
        }
        if (cycleType != null) {
            prefs.edit().putString("cycleType", cycleType.getValue())
            .commit();
        }
        if (cycleDuration != null) {
            // The list holds minutes as a string such as "20"; it is parsed back to the int the
            // loader reads.
            final int duration = Integer.parseInt(cycleDuration.getValue());
            prefs.edit().putInt("trITMOTvalue101", duration)
            .commit();
        }
        if(cyclePathType != null){
            ProfileManager.getInstance().setAppPreference("cyclePathType", cyclePathType.getValue());
        }
        // Path preference boxes are written as true only when checked; an unchecked box puts
        // nothing into the store.
        if(preferThemedCyclePath != null){
            if(preferThemedCyclePath.isChecked()){
                prefs.edit().putBoolean(preferThemedCyclePath.getKey(), true).commit();
            }
            else{
                prefs.edit().remove(preferThemedCyclePath.getKey());
            }
        }
        if(preferMainCyclePath != null){
            if(preferMainCyclePath.isChecked()) {
                prefs.edit().putBoolean(preferMainCyclePath.getKey(), true).commit();
            }
            else {
                prefs.edit().remove(preferMainCyclePath.getKey());
            }
        }
        if(preferLeastTrafficCyclePath != null){
            if(preferLeastTrafficCyclePath.isChecked()) {
                prefs.edit().putBoolean(preferLeastTrafficCyclePath.getKey(), true).commit();
            }
            else {
                prefs.edit().remove(preferLeastTrafficCyclePath.getKey());
            }
        }
        if(preferPavedCyclePath != null){
            if(preferPavedCyclePath.isChecked()) {
                prefs.edit().putBoolean(preferPavedCyclePath.getKey(), true).commit();
            }
            else {
                prefs.edit().remove(preferPavedCyclePath.getKey());
            }
        }
        if(preferSenicCyclePath != null){
            if(preferSenicCyclePath.isChecked()) {
                prefs.edit().putBoolean(preferSenicCyclePath.getKey(), true).commit();
            }
            else {
                prefs.edit().remove(preferSenicCyclePath.getKey());
            }
        }
        if(averageCyclingSpeed != null){
            // The speed is saved as the raw entered text, without parsing.
            prefs.edit().putString(averageCyclingSpeed.getKey(), averageCyclingSpeed.getText()).commit();
        }
        if(preferFlatCyclePath != null){
            // A checked box writes elevation factor "0" and an unchecked one "100", matching the
            // loader's test for "0".
            if(preferFlatCyclePath.isChecked()){
                prefs.edit().putString(preferFlatCyclePath.getKey(), "0").commit();
            }
            else {
                prefs.edit().putString(preferFlatCyclePath.getKey(), "100").commit();
            }
        }

    }


    /**
     * Makes the chooser's key the active EFA; with the chooser absent the active key is left as it
     * is.
     */
    protected void saveEFAOptions() {
        ProfileManager.getInstance().getCurrentEfaPrefs();
        if(efaSystems !=null){
            ProfileManager.getInstance().setActiveEfaKey(efaSystems.getValue());
        }

    }

    protected void saveJourneySearchOptions() {
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        if (routeType != null) {
            prefs.edit().putString("routeType", routeType.getValue()).commit();
        }
        if (lineRestriction != null) {
            prefs.edit().putString("lineRestriction", lineRestriction.getValue())
            .commit();
        }
        // Real-time is stored as int 1 or 0, the form loadJourneySearchOptions reads.
        if (useRealtime != null) {
            if (useRealtime.isChecked() == true) {
                prefs.edit().putInt("useRealtime", 1).commit();
            } else {
                prefs.edit().putInt("useRealtime", 0).commit();
            }
        }
    }

    /**
     * Each box is written twice: as a boolean under its own key in the EFA store through one
     * shared editor, and as a "true" or "false" string app preference, which is what
     * loadMiscPreferences reads.
     */
    protected void saveMiscPreferences() {
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        final SharedPreferences.Editor editor = prefs.edit();
        if (googleAnalytics != null) {
            editor.putBoolean(googleAnalytics.getKey(), googleAnalytics.isChecked());
            if(googleAnalytics.isChecked()){
                // The analytics box sets Offline.Departures.Enabled to the same text as
                // GoogleAnalytics.Enabled.
                ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "true");
                ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "true");
            }
            else{
                ProfileManager.getInstance().setAppPreference("Offline.Departures.Enabled", "false");
                ProfileManager.getInstance().setAppPreference("GoogleAnalytics.Enabled", "false");
            }
        }
        if(appCache != null) {
            editor.putBoolean(appCache.getKey(), appCache.isChecked());
            if(appCache.isChecked()){
                ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "true");
            }
            else{
                ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "false");
            }
        }
        if(useContacts != null) {
            editor.putBoolean(useContacts.getKey(), useContacts.isChecked());
            if(useContacts.isChecked()){
                ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", "true");
            }
            else{
                ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", "false");
            }
        }
        // One commit covers all the booleans put above.
        editor.commit();
    }
    protected void saveMobilityRestrictions() {
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        final SharedPreferences.Editor editor = prefs.edit();
        // Checked boxes store true and unchecked ones drop their key, which the loader reads as
        // false.
        for(final CheckBoxPreference cb : mobilityRestrictions){
            if(cb.isChecked()){
                editor.putBoolean(cb.getKey(), cb.isChecked());
            }
            else{
                editor.remove(cb.getKey());
            }
        }
        editor.commit();

    }

    protected void saveMOTOptions() {
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        final SharedPreferences.Editor editor = prefs.edit();
        // The train block runs when any of the four train boxes exists. If none is checked,
        // exclMOT_0 is set to 1 and no lineRestriction is written. For example, only-regional plus
        // no-surcharge gives "403", since only-regional is tested before no-surcharge.
        if (motTrainAll != null || motTrainNoICE != null || motTrainOnlyRegional != null || motTrainNoSurcharge != null) {
            // the most permissive checked train option decides the line restriction
            if (motTrainAll != null && motTrainAll.isChecked()) {
                editor.remove("exclMOT_0");
                editor.putString("lineRestriction", "400");
            } else {
                if (motTrainNoICE != null && motTrainNoICE.isChecked()) {
                    editor.remove("exclMOT_0");
                    editor.putString("lineRestriction", "401");
                } else {
                    if (motTrainOnlyRegional != null
                            && motTrainOnlyRegional.isChecked()) {
                        editor.remove("exclMOT_0");
                        editor.putString("lineRestriction", "403");
                    } else {
                        if(motTrainNoSurcharge!=null && motTrainNoSurcharge.isChecked()){
                            editor.remove("exclMOT_0");
                            editor.putString("lineRestriction", "402");
                        }
                        else {
                            editor.putInt("exclMOT_0", 1);
                        }
                    }
                }
            }
        }
        for(final CheckBoxPreference cb : motOptions){
            // The localized text for each box's key is read as a list of preference keys joined by
            // ";". An unchecked box sets each listed key to 1, and a checked one removes them.
            final String[] mots = I18n.get(cb.getKey()).split(";");
            for(int i=0 ; i<mots.length ; ++i){
                if(!cb.isChecked()){
                    editor.putInt(mots[i], 1);
                }
                else{
                    editor.remove(mots[i]);
                }
            }
        }
        boolean feederChecked = false;
        for(final CheckBoxPreference cb : feederOptions){
            // Each key splits at "_" into name and value, so trITDepMOT_104 becomes trITDepMOT =
            // "104"; a key without exactly one underscore is skipped.
            final String[] cols = cb.getKey().split("_");
            if(cols.length == 2){
                // An unchecked box removes the key only while no earlier box was checked, so only a
                // checked box leaves a value; if several feeder boxes are checked the last one in
                // the list wins.
                if (cb.isChecked()) {
                    editor.putString(cols[0], cols[1]);
                    feederChecked = true;
                } else if (!feederChecked) {
                    editor.remove(cols[0]);
                }
            }
        }
        // Every change above, including train, exclusion and feeder values, lands in one commit.
        editor.commit();
    }

    protected void savePositioningOptions() {
        if (positioningMode != null) {
            // Written to the app-wide preferences, where loadPositioningOptions reads it.
            ProfileManager.getInstance().getAppPreferences().edit()
                    .putString("positioningMode", positioningMode.getValue())
                    .commit();
        }
    }

    protected void saveTicketingOptions(){
        if(ticketingSystems != null) {
            final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
            // TicketingManager writes the values of its categories into the current EFA store.
            TicketingManager.getInstance().saveSettings(ticketingSystems, prefs);
        }
    }

    protected void saveWalkOptions() {
        final SharedPreferences prefs = ProfileManager.getInstance().getCurrentEfaPrefs();
        if (walkSpeed != null) {
            prefs.edit().putString("changeSpeed", walkSpeed.getValue()).commit();
        }
        if (walkDuration != null) {
            // Parsed back to the int form stored under trITMOTvalue100.
            final int duration = Integer.parseInt(walkDuration.getValue());
            prefs.edit().putInt("trITMOTvalue100", duration).commit();
        }
        if (useProxFootSearch != null) {
            prefs.edit()
            .putBoolean("useProxFootSearch", useProxFootSearch.isChecked())
            .commit();
        }
    }

    // Computes the cache size in MB and shows it in the app cache summary
    private class CacheSizeTask extends AsyncTask<ICache, Void, Long> {
        @Override
        protected Long doInBackground(final ICache... params) {
            // With a cache argument, its size is turned into whole MB by integer division, so
            // 25,400,000 becomes 25. Without one, the storage manager's size(true) result is
            // returned unchanged.
            if (params != null && params.length != 0) {
                return params[0].size() / 1000000L;
            } else {
                return ExternalStorageManager.getInstance().size(true);
            }
        }

        @Override
        protected void onPostExecute(final Long result) {
            // onPostExecute runs on the UI thread, so the summary can be set here; it reads as the
            // base summary text followed by, for example, "(25 MB)".
            final String summary = Settings.this.getResources().getString(R.string.app_cache_summary) + " (" + result + " MB)";
            Settings.this.appCache.setSummary(summary);
        }
    }
}
