/*
 * Shows the map tab. onCreate builds a CycleMap sized to the display, wraps it in a
 * CycleMapController and feeds it the current map configurations; onDestroy removes the config
 * listener again. On each resume the map may be resumed, and then either a GPX track handed over
 * in the global value "SelectedGPXTrack" is drawn or the map recentres on the current position.
 * While a track is shown, the action bar offers a "more" popup whose single entry closes the
 * track.
 */
package com.ixvatro.cycleCommon.template;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipItemClickListener;
import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.ui.CycleMap;

public class TabbedMyPlaceActivity extends CycleCommonActivity
{		
	/**
	 * Starts at MAP_STATE_ORIGINAL_MAP; this field is separate from MainScreen.mapState.
	 */
	public int mapState=MainScreen.MAP_STATE_ORIGINAL_MAP;
	
	private GPX shownGPXTrack;
	
	public TabbedMyPlaceActivity()
	{
		// Set in the constructor so the inherited listener is in place before onCreate. All three
		// tooltip events are accepted and ignored.
		mapOnTooltipClickedListener=new TooltipItemClickListener()
		{		
			@Override
			public void onTooltipOpened(Tooltip source) 
			{			
			}
			
			@Override
			public void onTooltipItemClicked(Tooltip source,TooltipItem item,int selectedIndex) 
			{
				
			}
			
			@Override
			public void onTooltipClicked(Tooltip source) 
			{
				
			}
		};
	}

	
	/** Map */
	protected CycleMap cycleMap=null;
	protected CycleMapController cycleMapController=null;
	public boolean isCalculatingOnMap=false;	
	
	// ---------------- map specific parts (begin) -------------------	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
  	super.onCreate(savedInstanceState);
  	setContentView(R.layout.tabbed_myplace_activity);    
 
  	View root=(View)findViewById(R.id.tabbed_myplace_activity_content);
    	    	           
      // The display size in pixels is handed to the map when it is created.
      int w=getWindowManager().getDefaultDisplay().getWidth();
      int h=getWindowManager().getDefaultDisplay().getHeight(); 
      
      cycleMap=new CycleMap(true,this);
      cycleMap.onCreate(getCycleCommonApp().getDBHelper(),getApplicationContext(),root,w,h);      
      cycleMapController=new CycleMapController(cycleMap,this,getApplicationContext(),getCycleCommonApp());
			cycleMapController.init(root);			
      
      // Configurations already loaded are applied now; later updates reach the map through the
      // listener registered next.
      if (CycleCommonApp.getMapConfig("map")!=null) cycleMap.mapConfigUpdated(CycleCommonApp.getMapConfig("map"),"map");
      if (CycleCommonApp.getMapConfig("sat")!=null) cycleMap.mapConfigUpdated(CycleCommonApp.getMapConfig("sat"),"sat");
      getCycleCommonApp().registerMapConfigListener(cycleMap);		      			              
     
      initMapContextMenu(cycleMap);      
	}
	@Override
	protected void onDestroy()
	{
		// Undoes registerMapConfigListener from onCreate, so the application stops notifying this
		// map.
		getCycleCommonApp().deRegisterMapConfigListener(cycleMap);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
  	super.onPause();
  	cycleMapController.onPause();
  	cycleMap.onPause();
  	// Location listeners are stopped while the tab is not in the foreground.
  	GlobalDataManager.getInstance().stopLocationListeners();
	}
		
	@Override
	protected void onResume()
	{
  	super.onResume();
  	
		// The map is resumed unless one-map mode is on and the state is custom route or cycle
		// path. With the default MAP_STATE_ORIGINAL_MAP it is always resumed.
		if (AppConfig.getInstance().Map_UseOneMap==false || (mapState!=MainScreen.MAP_STATE_CUSTOM_ROUTE 
				                                    && mapState!=MainScreen.MAP_STATE_CYCLE_PATH ))
		{
  		cycleMap.onResume(null);
		}
  	
	if (GlobalDataManager.getInstance().hasGlobalValue("SelectedGPXTrack")==true)
	{
		// The global value is removed after it is read, so the track is taken over only once.
		// shownGPXTrack keeps the track for later resumes.
		shownGPXTrack=(GPX)GlobalDataManager.getInstance().getGlobalValue("SelectedGPXTrack");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedGPXTrack");
	}
	  	
	if (shownGPXTrack!=null)
	{
		cycleMap.addGPXTrack(shownGPXTrack);
	}
	else	
	if (SystemClock.elapsedRealtime()-tooltipShownTimestamp>5*60*1000)  	
	{
		cycleMapController.centerOnCurrentPosition(Long.MAX_VALUE,false,true);  	
	}	
  updateActionbar();
	}	
		
	// -------------- map specific parts (end) -------------------
	
	// -------------- Actionbar (begin) ------------
	protected void updateActionbar()
	{
		// The bar is rebuilt from empty, so with no track shown it ends up with no actions.
		getActionBarController().clear();

		
		if (shownGPXTrack!=null)
		{
			final Button moreButton = new Button(getApplicationContext());
			moreButton.setText(R.string.more_button);
			moreButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
			if (AppConfig.getInstance().ActionBar_MoreActionHasIndicator==true)
			{
				moreButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.routing_panel_options_arrow_down, 0);
			}
			moreButton.setCompoundDrawablePadding(5);

			moreButton.setOnClickListener(new OnClickListener() 
			{

				public void onClick(View v)
				{
					

					// Popup rows are 33 dp high, converted to pixels for the current screen
					// density.
					int HEIGHT=(int)UIHelper.convertDpToPixel(33, getApplicationContext());
					LayoutParams itemParams=new LayoutParams(LayoutParams.MATCH_PARENT,HEIGHT);

					
					final CustomPopupWindow popupWindow = new CustomPopupWindow(moreButton);
								
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
			    
					LinearLayout container=new LinearLayout(getApplicationContext());
					container.setLayoutParams(params);
					container.setOrientation(LinearLayout.VERTICAL);
					container.setBackgroundResource(R.drawable.background_list);
					container.setPadding(5, 5, 5, 5);
			    
					popupWindow.setContentView(container);
			    
				    											
					Button deleteRouteButton=new Button(getApplicationContext());
					deleteRouteButton.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
					deleteRouteButton.setText(R.string.close_gpxtrack);
					
					deleteRouteButton.setOnClickListener(new OnClickListener() 
					{
						
						@Override
						public void onClick(View v) 
						{							
	            popupWindow.dismiss();												
	            // The field is cleared before updateActionbar runs, so the rebuilt bar no longer
	            // has the more button.
	            shownGPXTrack=null;
	            cycleMap.clearTrip();
	            updateActionbar();							
						}
					});
					
						

					deleteRouteButton.setBackgroundResource(R.drawable.list_item_background);
					deleteRouteButton.setLayoutParams(itemParams);
					deleteRouteButton.setPadding(10,0,10,0);
					deleteRouteButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
					
					LayoutParams itemParams2=new LayoutParams(LayoutParams.MATCH_PARENT,1);
					
					container.addView(deleteRouteButton);
								
					int containerHeight=(int)UIHelper.convertDpToPixel((float) 13, getApplicationContext());
					popupWindow.setMargins(5, containerHeight);
					popupWindow.showDropDown();						
				}
			});			    
			
			getActionBarController().addAction(moreButton, LayoutParams.WRAP_CONTENT, false);
			
		}				
	}
	// -------------- Actionbar (end) --------------	

}
