/*
 * Hosts the app's tab bar and keeps the custom button row, the selected tab and the stored start
 * tab in step. onCreate wires each button to switchTab, restores the last tab from the profile
 * preference "prefs_key_app_starttab" and registers an action bar controller with the application.
 * Tab requests arrive either as intent actions in onNewIntent or as share URIs read in onResume.
 * onResume uses forceSwitchTab, which re-selects a tab even when it is already shown. Between
 * onResume and onPause the screen listens to the application's Hermes messages and hides the tab
 * bar while Hermes is on.
 */
package com.ixvatro.cycleCommon.template;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.NoiseMaker;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.efa.content.CycleNavigationIntentManager;
import com.ixvatro.cycleCommon.ui.VirtualKeyboardAwareLinearLayout;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class MainScreen extends TabActivity implements HermesListener
{
	/**
	 * Not final, so a subclass or other package code can assign another class here for
	 * getMainScreenInstanceClass to return.
	 */
	protected static  Class mainScreenInstanceClass = MainScreen.class;
	public static Class getMainScreenInstanceClass()
	{
		return mainScreenInstanceClass;
	}	
	
	public List<Odv> mainControlList;
	private String newTab;
	/**
	 * The first back press at task root sets this flag and any tab change clears it. Leaving the
	 * app therefore takes two presses with no tab change in between.
	 */
	private boolean aboutToLeaveApp;
	private Button newTabButton;
	LinearLayout myButtonbar=null;
	
	private CycleNavigationIntentManager navigationIntentManager;

	public final static String CHANGE_CURRENT_TAB_TO_FAVORITE_ACTION = "com.ixvatro.cycleCommon.change_current_tab_action/favorites";
	public final static String CHANGE_CURRENT_TAB_TO_MAP_ACTION = "com.ixvatro.cycleCommon.change_current_tab_action/map";
	public final static String CHANGE_ROUTING_TAB_TO_MAP_ACTION = "com.ixvatro.cycleCommon.change_routing_tab_action/map";
	public final static String CHANGE_OFFICIAL_CYCLE_PATHS_TAB_TO_MAP_ACTION = "com.ixvatro.cycleCommon.change_officialCyclePaths_tab_action/map";

	public final static String CHANGE_CURRENT_TAB_TO_OFFICIAL_CYCLE_PATHS_ACTION = "com.ixvatro.cycleCommon.change_current_tab_action/officialCyclePaths";
	public final static String CHANGE_CURRENT_TAB_TO_ROUTING_ACTION = "com.ixvatro.cycleCommon.change_current_tab_action/routing";	

	/**
	 * Static elapsed-realtime stamps of the last onCreate and setupActionbar runs; both are 0
	 * until those have run.
	 */
	public static long createTimestamp=0;
	public static long setupActionbarTimestamp=0;
	
	public TabbedMyPlaceActivity oneMapActivity;
	public TabbedRoutingActivity routingActivity;
	public CycleCommonActivity comingActivity;
	
	public boolean isRouteSelected=false;
	
	public final static int MAP_STATE_CUSTOM_ROUTE=0;
	public final static int MAP_STATE_CYCLE_PATH=1;
	public final static int MAP_STATE_ORIGINAL_MAP=2;
	
	/**
	 * Starts at MAP_STATE_CUSTOM_ROUTE. TabbedMyPlaceActivity declares its own mapState field,
	 * which is separate from this one.
	 */
	public int mapState=MAP_STATE_CUSTOM_ROUTE;
	

	/**
	 * Works like switchTab, but when the tab is already current it selects "aroundMe" and then the
	 * tab again, so the tab change happens anew. The start-tab preference is written in both
	 * cases.
	 */
	protected void forceSwitchTab(String tab,Button b)
	{
    	if (!getTabHost().getCurrentTabTag().equals(tab))
    	{
    		getTabHost().setCurrentTabByTag(tab);    		
    		ProfileManager.getInstance(this).setAppPreference("prefs_key_app_starttab",tab);    		
    	}
    	else
    	{
    		getTabHost().setCurrentTabByTag("aroundMe");
    		getTabHost().setCurrentTabByTag(tab);
    		ProfileManager.getInstance(this).setAppPreference("prefs_key_app_starttab",tab);
    	}
    	
	    	updateBackgroundColor(b);
    	
	}
	
	@Override
	public void onBackPressed() {
		// At the task root the first press only vibrates and sets aboutToLeaveApp. The next press,
		// with no tab change in between, falls through to the normal back handling.
		if (isTaskRoot())
		{
			if(aboutToLeaveApp == false)
			{
				aboutToLeaveApp = true;
				NoiseMaker.warnVibrate(getApplicationContext());
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		createTimestamp=SystemClock.elapsedRealtime();
		
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.main_screen);
		
		navigationIntentManager = new CycleNavigationIntentManager();

    final TabHost tabHost = getTabHost();
    CycleCommonApp ctx = (CycleCommonApp)this.getApplication();
    // initTabbar has to fill the TabHost before any switchTab call below, because switchTab reads
    // the current tab tag.
    ctx.initTabbar(tabHost);
	    		
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) 
			{
				aboutToLeaveApp = false;
			}
		});
		

		final Button myPlaceButton=(Button) findViewById(R.id.tab_button_myplace);
    myPlaceButton.setOnClickListener(new OnClickListener() 
    {
      public void onClick(View view) 
      {
      	MainScreen.this.switchTab("aroundMe", myPlaceButton);
      }
  	});
    
		final Button officialCyclePathsButton=(Button) findViewById(R.id.tab_button_officialcyclepaths);
		officialCyclePathsButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view) 
			{
				MainScreen.this.switchTab("BfR", officialCyclePathsButton);
			}
		});
    
		final Button routingButton=(Button) findViewById(R.id.tab_button_routing);
    routingButton.setOnClickListener(new OnClickListener() 
    {
      public void onClick(View view) 
      {
      	MainScreen.this.switchTab("routing", routingButton);
      }
  	});
    		// Favorites    		    		    		
		final Button ownCyclePathsButton=(Button) findViewById(R.id.tab_button_owncyclepaths);
		ownCyclePathsButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view) 
			{
				MainScreen.this.switchTab("myBfR", ownCyclePathsButton);
			}
		});

		// The settings button is looked up by name so that layouts without one still work.
		// getIdentifier returns 0 when the id is absent, and the button is then skipped.
		int idSettings=getResources().getIdentifier("tab_button_settings","id",getPackageName());
		if (idSettings>0)
		{
			final Button settingsButton=(Button) findViewById(idSettings);
			settingsButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View view) 
				{
					MainScreen.this.switchTab("settings",settingsButton);
				}
			});
		}
		
		setupActionbar();
		
		// A stored tag that matches none of the four below, such as "settings", leaves whatever
		// tab the TabHost shows. With no stored value, the official cycle paths tab "BfR" is
		// shown.
		String startTab=ProfileManager.getInstance(this).getAppPreference("prefs_key_app_starttab", null);
		if (startTab!=null)
		{			
    	if (startTab.equalsIgnoreCase("aroundMe"))
    	{
    		switchTab("aroundMe", myPlaceButton);
    	}
    	else
    	if (startTab.equalsIgnoreCase("BfR"))
    	{
    		switchTab("BfR", officialCyclePathsButton);
    	}
    	else
    	if (startTab.equalsIgnoreCase("routing"))
    	{
    		switchTab("routing", routingButton);
    	}
    	else
    	if (startTab.equalsIgnoreCase("myBfR"))
    	{
    		switchTab("myBfR", ownCyclePathsButton);
    	}				
		}		
		else		
		{
			switchTab("BfR", officialCyclePathsButton);
			
		}

		mainControlList = new ArrayList<Odv>();		
		mainControlList.add(new Odv());
		mainControlList.add(new Odv());		

	}
	
  @Override
  protected void onNewIntent(Intent intent) 
  {
      super.onNewIntent(intent);
   
      boolean isRouteCalculating=false;
      
      // The Hermes state decides below whether the favorites action may open its own tab.
      if (getApplication() instanceof CycleCommonApp)
      {
      	isRouteCalculating=((CycleCommonApp)getApplication()).isHermesRunning();
      }
      
      // Replacing the activity intent lets onResume, which runs after onNewIntent, read the new
      // share URI and its SharingAlreadyUsed extra.
      if (navigationIntentManager!=null)
	  	{
	  		setIntent(intent);
	  	} 
  	       
       // Setting up the appropriate Tab
       String action = intent.getAction();
       if (action != null && CHANGE_CURRENT_TAB_TO_ROUTING_ACTION.equals(action))
       {
       	switchTab("routing",(Button) findViewById(R.id.tab_button_routing));
       }
       else
       if (action != null && CHANGE_CURRENT_TAB_TO_OFFICIAL_CYCLE_PATHS_ACTION.equals(action))
       {
       	switchTab("BfR",(Button) findViewById(R.id.tab_button_officialcyclepaths));
       }
       else
       if (action != null && CHANGE_CURRENT_TAB_TO_FAVORITE_ACTION.equals(action) && !isRouteCalculating)
       {
       	switchTab("myBfR",(Button) findViewById(R.id.tab_button_owncyclepaths));
       }
       else
       if (action != null && CHANGE_CURRENT_TAB_TO_FAVORITE_ACTION.equals(action) && isRouteCalculating)
       {
       	switchTab("routing",(Button) findViewById(R.id.tab_button_routing));
       }
       else             
       if (action != null && CHANGE_ROUTING_TAB_TO_MAP_ACTION.equals(action))
       {
       	switchTab("aroundMe",(Button) findViewById(R.id.tab_button_myplace));
       }       
		   else
       if (action != null && CHANGE_OFFICIAL_CYCLE_PATHS_TAB_TO_MAP_ACTION.equals(action))
       {
       	switchTab("aroundMe",(Button) findViewById(R.id.tab_button_myplace));
       }
       else             
       if (action != null && CHANGE_CURRENT_TAB_TO_MAP_ACTION.equals(action))
       {
       	switchTab("aroundMe",(Button) findViewById(R.id.tab_button_myplace));
       }

  }	
    	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (getApplication() instanceof CycleCommonApp)
		{
			CycleCommonApp ctx = (CycleCommonApp)getApplication();
          	// Paired with addHermesListener in onResume, so tab bar messages are handled only
          	// while the screen is in the foreground.
          	ctx.removeHermesListener(this);
		}
	}
	
	@Override
	protected void onResume()
	{
    super.onResume();

    InputMethodManager inputManager = (InputMethodManager)
            this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager!=null)
		{					            
			// hideSoftInputFromWindow needs the window token of the focused view; with no focused
			// view nothing is hidden.
			if (this.getCurrentFocus()!=null && this.getCurrentFocus().getWindowToken()!=null)
			{
				inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
		                                                InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

    
    if (getApplication() instanceof CycleCommonApp)
		{
			CycleCommonApp ctx = (CycleCommonApp)getApplication();
			ctx.addHermesListener(this);
		}

    if (navigationIntentManager!=null)
    {
	  	Uri data = getIntent().getData();
	  	// The intent is marked once a trip or cycle-path share has been handled, so a later resume
	  	// does not replay it.
	  	boolean alreadySharingUsed=getIntent().getBooleanExtra("SharingAlreadyUsed",false);
	  
	  	if (alreadySharingUsed==false) 
	  	{
	  		// handleURIParameters reports whether the URI is a share link. Host "trips" or a
	  		// pending "SharingURLToCall" value opens routing; host "cyclepath" or a
	  		// "SelectedCyclePathId" value opens the cycle paths tab.
	  		boolean isShareIntent=navigationIntentManager.handleURIParameters(data);
	  		if (isShareIntent==true)
	  		{
	  			if (data.getHost().equals("trips") || GlobalDataManager.getInstance().hasGlobalValue("SharingURLToCall"))
	  			{
	    		// forceSwitchTab is used so the routing tab is entered again even if it is already
	    		// current.
	    		forceSwitchTab("routing",(Button) findViewById(R.id.tab_button_routing));
	  			getIntent().putExtra("SharingAlreadyUsed", true);
	  			}
	  			else
	  			if (data.getHost().equals("cyclepath")  || GlobalDataManager.getInstance().hasGlobalValue("SelectedCyclePathId"))
	  			{
	  			getIntent().putExtra("SharingAlreadyUsed", true);
	    		forceSwitchTab("BfR",(Button) findViewById(R.id.tab_button_officialcyclepaths));	  					  			
	  			}
	  		}
	  	}	  					
    }
	}

	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) 
	{
		if (msg.equals(HermesListener.MessageHeaders.TURNED_ON))
		{
			// The views are touched only inside runOnUiThread, which runs on the UI thread
			// whichever thread delivers the message. TURNED_ON hides the tab bar and TURNED_OFF
			// shows it.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					LinearLayout root=(LinearLayout)findViewById(R.id.main_root);
					// This cast needs main_root in R.layout.main_screen to be a
					// VirtualKeyboardAwareLinearLayout.
					VirtualKeyboardAwareLinearLayout vkall=(VirtualKeyboardAwareLinearLayout)root;
					vkall.hideTabbar();					
				}
			});
		}	
		else
		if (msg.equals(HermesListener.MessageHeaders.TURNED_OFF))
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					LinearLayout root=(LinearLayout)findViewById(R.id.main_root);
					VirtualKeyboardAwareLinearLayout vkall=(VirtualKeyboardAwareLinearLayout)root;
					vkall.showTabbar();										
				}
			});
		}				
	}
	
	private void setupActionbar()
	{
		View parent=findViewById(R.id.main_root);

		// The controller works on views inside main_root, so it must be built after setContentView
		// in onCreate.
		ActionBarController actionBarController = new ActionBarController(parent,
				R.id.action_bar_icon, -1,  R.id.action_bar_action_container);		
		
		// values are in pixels
		actionBarController.setActionPadding(12, 5, 12, 5);
		actionBarController.setActionMargin(10);
	
		((CycleCommonApp)getApplication()).setActionBarController(actionBarController);
		setupActionbarTimestamp=SystemClock.elapsedRealtime();
	}			
	
	/**
	 * The preference is written only when the tab actually changes, but the button highlight is
	 * always refreshed. For example, after a restart where the restored tab is already current,
	 * only the highlight changes.
	 */
	protected void switchTab(String tab,Button b)
	{
    	if (!getTabHost().getCurrentTabTag().equals(tab))
    	{
    		getTabHost().setCurrentTabByTag(tab);    		
    		ProfileManager.getInstance(this).setAppPreference("prefs_key_app_starttab",tab);
    	}
	    	
	    	updateBackgroundColor(b);
	    	
	}
	
	protected void updateBackgroundColor(Button imageButton)
	{
  	LinearLayout buttonBar = (LinearLayout)findViewById(R.id.tab_buttons); 	  	  	  	  	
  	// Only direct Button children of tab_buttons are touched. The child identical to imageButton
  	// is selected and every other is deselected, so passing null deselects all of them.
  	for (int i = 0; i < buttonBar.getChildCount(); i++)
  	{
  		View childAtIndex = buttonBar.getChildAt(i);
  	
  		if (childAtIndex instanceof Button)
  		{
  			Button childImageButton = (Button)childAtIndex;
  			if (childImageButton != imageButton)
  			{
  				childImageButton.setSelected(false);
  			}
  			else
  			{
  				childImageButton.setSelected(true);
  			}
  		}
  	}		
	}
}
