/*
 * Shows an info screen that swaps the contents of one container between a menu of entries and a
 * detail view (imprint text, link list or partner list), recording which one is shown in
 * currentState so that Back returns to the menu. Menu entries open localized URLs from AppConfig
 * in a browser, compose a support email, or switch to a detail view, and optional entries are
 * wired only when their resource id exists. A hidden touch sequence on the version label sets
 * debugMode. onPrepareOptionsMenu reads debugMode to build a debug submenu, whose items
 * onMenuItemSelected dispatches to integrity checks and dumps on the application's DB helper.
 * debugMode also drives MDVLogger.LOG_LEVEL, which is 0 while it is on and 4 while it is off.
 */
package com.ixvatro.cycleCommon.template;

import java.util.Locale;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;

public class InfoPage extends CycleCommonActivity {
	
	/**
	 * STATE_DETAILS covers the imprint, links and partners views; onBackPressed checks it to go
	 * back to the menu instead of leaving the screen.
	 */
	private final static int STATE_MENU = 0;
	private final static int STATE_DETAILS = 1;
	
	/**
	 * Starts false for each new instance; the corner-touch sequence or
	 * CycleCommonApp.DEBUGGING_MODE_ENABLED turns it on, and the Disable Debug item turns it off.
	 */
	protected boolean debugMode = false;
	
	int currentState = STATE_MENU;
	
	/**
	 * Picks urls[0] unless the configuration locale's country is "de" (case-insensitive), in which
	 * case it picks urls[1], so the array needs one entry, or two for that country. Only the
	 * country is checked: de_DE gives urls[1], while de_AT gives urls[0].
	 */
	protected String getLocalizedUrl(String[] urls) {
		Locale l = getResources().getConfiguration().locale;
		String resultUrl = urls[0]; // default
		if (l.getCountry().equalsIgnoreCase("de")) { 
			resultUrl = urls[1];
		}
		return resultUrl;
	}
	
	/**
	 * From any detail view Back rebuilds the menu; only from the menu does the superclass handling
	 * run.
	 */
	@Override
	public void onBackPressed() {
		if (currentState == STATE_DETAILS)
			switchToMenu();
		else
			super.onBackPressed();
	}

	/**
	 * The info_page layout must be set before switchToMenu, because switchToMenu looks up
	 * R.id.container in it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_page);
		switchToMenu();
	}
	/**
	 * Handles the items built by onPrepareOptionsMenu, one action per id; every item, matched or
	 * not, is then also passed to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final CycleCommonApp app = (CycleCommonApp)getApplication();
		if (item.getItemId() == MENU_ITEM_DISABLE_DEBUG_MODE) { //disable debug mode
			debugMode = false;
			  // 4 is the same level the touch listener sets when debug mode is off.
			  MDVLogger.LOG_LEVEL = 4;
		} else if (item.getItemId() == MENU_ITEM_CHECK_DATABASE_INTEGRITY) { //check database
			// The dialog is built before the task so that onPreExecute can show it and
			// onPostExecute can replace its text with the result.
			final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
			builder.setMessage("Checking...");
			final CustomDialogDesigner dialog = builder.create();
			
			// AsyncTask runs the integrity check in doInBackground off the UI thread, while
			// onPreExecute and onPostExecute run on the UI thread and may touch the dialog.
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				
				@Override
				protected void onPreExecute() {
					dialog.show();
				}
				
				@Override
				protected Boolean doInBackground(Void... params) {
					return app.getDBHelper().checkDatabaseIntegrity();
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					// Comparing the Boolean with true unboxes it, so a null result from
					// checkDatabaseIntegrity would throw here.
					if (result == true)
						dialog.setMessage("OK!");
					else
						dialog.setMessage("Corrupted!");
				}
			};
			
			task.execute();
			
		} else if (item.getItemId() == MENU_ITEM_DUMP_DATABASE) { // Dump database
			// Unlike the integrity check, the dump calls below run directly on the UI thread.
			app.getDBHelper().dumpDatabase();
		} else if (item.getItemId() == MENU_ITEM_DUMP_PARTIAL_CYCLE_PATHS) { // Dump partial cycle paths
			app.getDBHelper().dumpPartialCyclePaths();
		} else if (item.getItemId() == MENU_ITEM_DUMP_CYCLE_PATHS) { //dump cycle paths
			app.getDBHelper().dumpCyclePaths();
		} else if (item.getItemId() == MENU_ITEM_DUMP_CYCLE_PATHS_ORDERING) { // dump cycle paths ordering
			app.getDBHelper().dumpCyclePathsOrdering();
		} else if (item.getItemId() == MENU_ITEM_DUMP_ODVS) { // dump odvs
			app.getDBHelper().dumpOdv();
		} else if (item.getItemId() == MENU_ITEM_DUMP_REGIONS) { // dump regions
			app.getDBHelper().dumpRegions();
		} else if (item.getItemId() == MENU_ITEM_DUMP_CYCLEPATH_REGIONS) { // cycle path regions
			app.getDBHelper().dumpCyclePathRegions();
		} else if (item.getItemId() == MENU_ITEM_DUMP_SIGHTS) { // sights
			app.getDBHelper().dumpSights();
		} else if (item.getItemId() == MENU_ITEM_DUMP_CYCLE_FRIENDLY_INNS) { // dump cycle friendly inns
			app.getDBHelper().dumpCycleFriendlyInns();
		} else if (item.getItemId() == MENU_ITEM_DUMP_IMAGES) { // dump images
			app.getDBHelper().dumpImages();
		} else if (item.getItemId() == MENU_ITEM_DUMP_CYCLE_PATH_POINTS) { // dump cycle path points
			app.getDBHelper().dumpCyclePathPoints();
		} else if (item.getItemId() == MENU_ITEM_DUMP_TURNINSTRUCTIONS) { // turn instructions
			app.getDBHelper().dumpTurnInstructions();
		} else if (item.getItemId() == MENU_ITEM_DUMP_LAST_TRIPS) { // last trips
			app.getDBHelper().dumpLastTrips();
		} 
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	////////////////////////////////////////////////////////////////////////////////
	//OPTIONS MENU HANDLING
	////////////////////////////////////////////////////////////////////////////////
	private final static int MENU_ITEM_DISABLE_DEBUG_MODE = 24;
	/**
	 * These ids are shared by onPrepareOptionsMenu, which creates the items, and
	 * onMenuItemSelected, which matches on them, so each must stay unique.
	 */
	private final static int MENU_ITEM_CHECK_DATABASE_INTEGRITY = 23;
	private final static int MENU_ITEM_DUMP_DATABASE = 10;
	private final static int MENU_ITEM_DUMP_PARTIAL_CYCLE_PATHS = 11;
	private final static int MENU_ITEM_DUMP_CYCLE_PATHS = 13;
	private final static int MENU_ITEM_DUMP_CYCLE_PATHS_ORDERING = 14;
	private final static int MENU_ITEM_DUMP_ODVS = 15;
	private final static int MENU_ITEM_DUMP_REGIONS = 16;
	private final static int MENU_ITEM_DUMP_CYCLEPATH_REGIONS = 17;
	private final static int MENU_ITEM_DUMP_SIGHTS = 18;
	private final static int MENU_ITEM_DUMP_CYCLE_FRIENDLY_INNS = 19;
	private final static int MENU_ITEM_DUMP_IMAGES = 20;
	private final static int MENU_ITEM_DUMP_CYCLE_PATH_POINTS = 21;
	private final static int MENU_ITEM_DUMP_TURNINSTRUCTIONS = 22;
	private final static int MENU_ITEM_DUMP_LAST_TRIPS = 25;

	
	/**
	 * Clears and rebuilds the menu at each preparation so that it follows the current debugMode.
	 * With debug off this method adds nothing; with it on, it adds a Disable Debug item and a
	 * DEBUG submenu of 14 entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (debugMode)
			menu.add(Menu.FIRST, MENU_ITEM_DISABLE_DEBUG_MODE, 0, "Disable Debug");
		if ((debugMode)) {
			SubMenu debug = menu.addSubMenu("DEBUG");
			debug.add(Menu.FIRST, MENU_ITEM_CHECK_DATABASE_INTEGRITY, 0, "Check database");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_DATABASE, 0, "Dump db");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_PARTIAL_CYCLE_PATHS, 0, "Dump partial cps");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_CYCLE_PATHS, 0, "Dump cycle paths");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_CYCLE_PATHS_ORDERING, 0, "Dump cp ordering");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_ODVS, 0, "Dump odvs");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_REGIONS, 0, "Dump regions");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_CYCLEPATH_REGIONS, 0, "Dump cycle path regions");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_SIGHTS, 0, "Dump sights");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_CYCLE_FRIENDLY_INNS, 0, "Dump cfis");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_IMAGES, 0, "Dump images");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_CYCLE_PATH_POINTS, 0, "Dump CPPoints");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_TURNINSTRUCTIONS, 0, "Dump TurnInstructions");
			debug.add(Menu.FIRST, MENU_ITEM_DUMP_LAST_TRIPS, 0, "Dump LastTrips");
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * A null url does nothing. A failure to parse the URL or to start the VIEW activity, such as
	 * no app handling it, is caught and printed, and the screen stays as it is.
	 */
	protected void openUrlInBrowser(String url) {
		if (url != null) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Wraps a SEND intent in a chooser so the user picks the mail app; the receiver is passed as a
	 * one-element array because EXTRA_EMAIL takes a String[].
	 */
	protected void sendEmail(String receiver, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { receiver });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	/**
	 * Clears the container, inflates the menu layout into it, and then attaches the click
	 * handlers. This runs on create and on every return from a detail view, so listeners are
	 * attached again to freshly inflated views each time.
	 */
	protected void switchToMenu() {
		currentState = STATE_MENU;
		LinearLayout ll = (LinearLayout)findViewById(R.id.container);
		ll.removeAllViews();
		LayoutInflater.from(this).inflate(R.layout.infopage_menu, ll);
		
		TextView feedBack = (TextView)findViewById(R.id.information_feedback);
		feedBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the configured header is null or empty, a subject is built instead: app "X"
				// at version "1.2" gives "[Support]X (Android) 1.2". The version stays "n/a" when
				// the package lookup fails.
				String appName = getResources().getString(R.string.app_name);
				String versionName = "n/a";
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				String subject = AppConfig.getInstance().HelpForm_SupportEmail_Header;
				if (subject == null || subject.length() == 0) {
					subject = "[Support]" + appName + " (Android) " + versionName;
				}
				sendEmail(AppConfig.getInstance().HelpForm_SupportEmail, subject,
						getString(R.string.feedback_body));
			}
		});
		// Optional entries are looked up by name, and getIdentifier returns 0 when this package
		// has no such id, so a menu layout without that view simply skips wiring it.
		int id_information_news = getResources().getIdentifier("information_news",
				"id", getPackageName());
		if (id_information_news > 0) {
		TextView news = (TextView)findViewById(id_information_news);
		news.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					String url = getLocalizedUrl(AppConfig.getInstance().InfoPage_NewsUrl);
					openUrlInBrowser(url);
			}
		});
		}
		int id_information_online_help = getResources().getIdentifier("information_online_help",
				"id", getPackageName());
		if (id_information_online_help > 0) {
		TextView ontHelp = (TextView)findViewById(R.id.information_online_help);
		ontHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getLocalizedUrl(AppConfig.getInstance().InfoPage_OnlineHelpUrl);
				openUrlInBrowser(url);
			}
		});
		}
		
		int id_information_bike_rail = getResources().getIdentifier("information_bike_rail",
				"id", getPackageName());
		if (id_information_bike_rail > 0) {
			TextView bikeRail = (TextView)findViewById(id_information_bike_rail);
			bikeRail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						String url = getLocalizedUrl(AppConfig.getInstance().InfoPage_BikeRailUrl);
						openUrlInBrowser(url);
				}
			});
			}
		
		// The links and partners entries only switch views here; their content is read from array
		// resources when the detail view is built.
		int id_links = getResources().getIdentifier("links", "id", getPackageName());
		if (id_links > 0) {
		TextView links = (TextView)findViewById(id_links);
		links.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchToLinks();
			}
		});
		}
		
		int id_partners = getResources().getIdentifier("partners", "id", getPackageName());
		if (id_partners > 0) {
		TextView partners = (TextView)findViewById(id_partners);
		partners.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchToPartners();
			}
		});
		}
		
		
		// Imprint, terms and privacy views are looked up without a guard, so the menu layout must
		// contain them.
		TextView imprint = (TextView)findViewById(R.id.information_imprint);
		imprint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the app defines an imprint_text string, the imprint is shown in-app;
				// otherwise the localized imprint URL opens in the browser.
				int id_imprint_text = getResources().getIdentifier("imprint_text",
						"string", getPackageName());
				if (id_imprint_text > 0) {
					switchToImprint();
				} else {
					String url = getLocalizedUrl(AppConfig.getInstance().InfoPage_ImprintUrl);
					openUrlInBrowser(url);
				}
			}
		});
		TextView terms = (TextView)findViewById(R.id.information_termsofuse);
		terms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					String url = getLocalizedUrl(AppConfig.getInstance().InfoPage_TermsOfUseUrl);
					openUrlInBrowser(url);
			}
		});
		

		TextView privacy = (TextView)findViewById(R.id.information_privacy);
		privacy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getLocalizedUrl(AppConfig.getInstance().InfoPage_PrivacyUrl);
				openUrlInBrowser(url);
			}
		});
		// The version label is optional, and the debug-mode touch listener is attached only when
		// the label exists.
		TextView appVersion = (TextView)findViewById(R.id.infopage_appversion);
		if (appVersion != null) {
			String versionName = null;
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (versionName != null) { // set only if available
				versionName = getString(R.string.app_version) + " " + versionName;
				appVersion.setText(versionName);
			}
		// touching the corners top-left, top-right, bottom-left in order enables debug mode
		appVersion.setOnTouchListener(new View.OnTouchListener() {
			
			// Progress through the corner sequence: 0 none, 1 top-left hit, 2 top-right hit, 3
			// complete. Any event that is not in the next expected corner resets it to 0.
			int level = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every MotionEvent the view receives is checked here, down, move and up alike, so
				// each event must land in the corner expected at that step.
				int x = (int)event.getX();
				int y = (int)event.getY();
				// Corners are 50-pixel squares in view coordinates. On a 300x100 view the steps
				// need x<50 and y<50, then x>250 and y<50, then x<50 and y>50.
				if (level == 0 && x < 50 && y < 50) {
					level++;
				} else if (level == 1 && x > (v.getWidth() - 50) && y < 50) {
					level++;
				} else if (level == 2 && x < 50 && y > (v.getHeight() - 50)) {
					level++;
				} else {
					level = 0;
				}

				
				// After level reaches 3, debugMode stays true even when later events reset level;
				// the debug submenu appears at the next menu preparation.
				if (level == 3) {
					InfoPage.this.debugMode = true;
				}
				  Log.d("InfoPage", ""+x+" " + y + " " + level + " " + debugMode);
				  // When the app-wide flag is set, any touch on the label turns debug mode on.
				  if (CycleCommonApp.DEBUGGING_MODE_ENABLED)
					  InfoPage.this.debugMode = true;
				if (debugMode)
					  MDVLogger.LOG_LEVEL = 0;
				else
				  MDVLogger.LOG_LEVEL = 4;
				
				// Returning false leaves the event unconsumed, so the view's normal touch handling
				// still runs.
				return false;
			}
		});
		}
}
	
	/**
	 * Replaces the menu with a scrollable TextView showing the imprint_text string. It is reached
	 * only after the imprint click handler has confirmed that string exists, since setText with id
	 * 0 would throw Resources.NotFoundException.
	 */
	private void switchToImprint() {
		currentState = STATE_DETAILS;
		LinearLayout ll = (LinearLayout)findViewById(R.id.container);
		ll.removeAllViews();
		ScrollView scrollView = new ScrollView(this);
		ll.addView(scrollView);
		TextView imprintView = new TextView(this);
		
		//set padding
		int padding = (int)getResources().getDimension(R.dimen.container_margin); 
		imprintView.setPadding(padding, padding, padding, padding);
		//set text
		int id_imprint_text = getResources().getIdentifier("imprint_text",
				"string", getPackageName());
		imprintView.setText(id_imprint_text);
		
		imprintView.setLinkTextColor(getResources().getColor(R.color.primaryForegroundColor));
		// LinkMovementMethod lets taps on the links added below open them; Linkify.ALL marks web,
		// email, phone and map addresses in the text.
		imprintView.setMovementMethod(LinkMovementMethod.getInstance());
		imprintView.setClickable(true);
		Linkify.addLinks(imprintView, Linkify.ALL);
		scrollView.addView(imprintView);
	}
	/**
	 * Lists infopage_links_entries, and a tap opens the URL at the same position in
	 * infopage_links_values, so both arrays must exist and match in length and order.
	 */
	private void switchToLinks() {
		currentState = STATE_DETAILS;
		LinearLayout ll = (LinearLayout)findViewById(R.id.container);
		ll.removeAllViews();
		int id_infopage_links_entries = getResources().getIdentifier("infopage_links_entries",
				"array", getPackageName());
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.custom_menu_entry, R.id.customMenuEntry, getResources().getStringArray(id_infopage_links_entries)));
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int id_infopage_links_values = getResources().getIdentifier("infopage_links_values", "array", getPackageName());
				String[] links = getResources().getStringArray(id_infopage_links_values);
				openUrlInBrowser(links[position].toString());
			}
		});
		ll.addView(listView);
	}
	/**
	 * Works like switchToLinks, using infopage_partners_entries for the labels and
	 * infopage_partners_values for the URLs opened by position. Icons are optional, and both
	 * string arrays must exist and line up.
	 */
	private void switchToPartners() {
		currentState = STATE_DETAILS;
		LinearLayout ll = (LinearLayout)findViewById(R.id.container);
		ll.removeAllViews();
		int id_infopage_positionpartners_entries = getResources().getIdentifier("infopage_partners_entries",
				"array", getPackageName());
		ListView listView = new ListView(this);
		
	    class PartnersAdapter extends ArrayAdapter<String> {

			public PartnersAdapter(Context context, int resource,
					int textViewResourceId, String[] objects) {
				super(context, resource, textViewResourceId, objects);
			}
	    	
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		View v = super.getView(position, convertView, parent);
	    		if (v instanceof TextView) {
	    			int id_infopage_partners_icons = getResources().getIdentifier("infopage_partners_icons", "array", getPackageName());
	    			if (id_infopage_partners_icons > 0) {
		    			TypedArray ta = getResources().obtainTypedArray(id_infopage_partners_icons);
		    			Drawable d = ta.getDrawable(position);
		    			TextView tv = (TextView)v;
		    			tv.setCompoundDrawablesWithIntrinsicBounds(d, null, getResources().getDrawable(R.drawable.arrow_right), null);
		    			ta.recycle();
	    			}
	    		}
	    		System.out.println("" + v.getClass() +  " pos: " + position);
	    		return v;
	    	}
	    };
		listView.setAdapter(new PartnersAdapter(this, R.layout.custom_menu_entry, R.id.customMenuEntry, getResources().getStringArray(id_infopage_positionpartners_entries)));
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				int id_infopage_positionpartners_values = getResources().getIdentifier("infopage_partners_values", "array", getPackageName());
				String[] links = getResources().getStringArray(id_infopage_positionpartners_values);
				openUrlInBrowser(links[position]);
			}
		});
		ll.addView(listView);
	}	
}
