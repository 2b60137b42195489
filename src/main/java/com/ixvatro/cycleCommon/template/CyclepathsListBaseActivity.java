/*
 * Abstract base for cycle-path list screens. switchToList swaps the list layout into the content
 * area. If searchBoxEnabled, it also wires the search box to filter the CyclePathCursorAdapter and
 * to clear on a touch near its right edge. It refreshes the fast-scroll sections and can hide the
 * update-status views. Subclasses set searchBoxEnabled and updateViewsEnabled before calling
 * switchToList and supply updateActionbar, which switchToList calls first. The shared TextWatcher
 * keeps the last filtered text in searchBoxText to skip empty-to-empty changes.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.ui.CustomFastScrollView;

public abstract class CyclepathsListBaseActivity extends CycleCommonActivity {

	/**
	 * Screen states held in currentState; only STATE_LIST is assigned in this class.
	 */
	protected static final int STATE_MENU = 0 ;  
	protected static final int STATE_LIST = 1 ;
	protected static final int STATE_MAPDOWNLOAD = 2 ;
	protected static final int STATE_GPX = 3 ;
	
	protected int currentState = STATE_MENU ;
	protected CyclePath selectedCyclePath; 
	protected EditText searchBox = null ;
	/**
	 * Both flags are read in switchToList, so they take effect only if set before it runs.
	 */
	protected boolean searchBoxEnabled = true ; 
	protected boolean updateViewsEnabled = true ; 
	protected int listType;
	
	/**
	 * A copy of the last text that was filtered; it is null until the first non-empty change.
	 */
	protected Editable searchBoxText ;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_routing_activity);   
		
	}
	
	protected void switchToList()	{
		
		// The state is set before updateActionbar so the subclass sees STATE_LIST.
		currentState = STATE_LIST;
		
		updateActionbar() ;
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.routing_activity_content);
		// Clearing first lets switchToList run again without stacking inflated layouts.
		layout1.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tabbed_cyclepaths, layout1);
        if(searchBoxEnabled)
        {
	        searchBox = (EditText) this.findViewById(R.id.cycle_paths_search_box);
	        searchBox.addTextChangedListener(filterTextWatcher);
	        searchBox.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean retVal = false ; 
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
				        //clear text
				        int right = v.getRight();
				        int touchX = (int)event.getX();
				        boolean hasText = searchBox.getText() != null && searchBox.getText().length() > 0;
				        // This counts as a clear tap when within 100 px of the right edge; right
				        // 600 with touch x 540 gives 60, which clears the box. Returning true
				        // consumes that touch.
				        boolean clearTouched = (right-touchX) < 100;
				        if (hasText && clearTouched)
				        {
				        	searchBox.setText("");
				        	retVal = true;				        	
				        }
					}
					return retVal;
				}
			});
		} else {
			// This local shadows the field, so the searchBox field is not assigned in this branch.
			View searchBox = this.findViewById(R.id.cycle_paths_search_box);
			searchBox.setVisibility(View.GONE);
		}
        CustomFastScrollView cfsv = (CustomFastScrollView) this.findViewById(R.id.cycle_paths_fast_scroll_view);
        if(searchBoxEnabled)
        {
        	cfsv.setSearchBox(searchBox);
        }
        cfsv.updateSections();
        if(!updateViewsEnabled)
        {
        	View updateViews = this.findViewById(R.id.cycle_paths_update_status_view);
			updateViews.setVisibility(View.GONE);
        }

	}
	
	protected TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable text) {
			
			// When the box was empty and is still empty, nothing is filtered and searchBoxText is
			// left unchanged.
			if((searchBoxText == null || searchBoxText.toString().equals("")) && text.toString().equals(""))
			{
				//Text box was empty and still is => avoid doing the filter logic  
				return ; 
			}
			
			// Holds a copy, so the next change is compared with this text.
			searchBoxText = Editable.Factory.getInstance().newEditable(text) ;
			

			// The adapter must be a CyclePathCursorAdapter. The filter reports its match count to
			// listener below.
			ListView list = (ListView) findViewById(R.id.list);
			((CyclePathCursorAdapter) list.getAdapter()).getFilter().filter(text,listener);
			
			// Show or hide the clear icon
	        if(searchBox.getText().length() > 0)
	        {
	        	// The clear icon sits on the right, matching the 100 px clear zone in the touch
	        	// listener.
	        	searchBox.setCompoundDrawablesWithIntrinsicBounds (R.drawable.search_field_lens, 0, R.drawable.textbox_clear, 0);
	        }
	        else 
	        {
	        	searchBox.setCompoundDrawablesWithIntrinsicBounds (R.drawable.search_field_lens, 0, 0, 0);
	        }
		  
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		  
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		  
		}
		
		Filter.FilterListener listener = new Filter.FilterListener() {
			  public void onFilterComplete(int count) {
			    // With matches, the no-data label is hidden and the fast-scroll sections are
			    // rebuilt for the filtered list. With none, the no-data message is shown instead.
			    if(count > 0)
			    {
			    	runOnUiThread(new Runnable() {
				    	  	@Override
				    	  	public void run() {
				    	  		TextView tv = (TextView) findViewById(R.id.cycle_paths_no_data) ;
				    	  		if(tv != null) 
				    	  			tv.setVisibility(View.GONE);
			
				    	  		CustomFastScrollView cfsv = (CustomFastScrollView) findViewById(R.id.cycle_paths_fast_scroll_view);
				    	  		if(cfsv != null)
				    	  			cfsv.updateSections();
				    	  		}
				    	});
			    }
			    else
			    {
			    	runOnUiThread(new Runnable() {
			    	  	@Override
			    	  	public void run() {
			    	  		TextView tv = (TextView) findViewById(R.id.cycle_paths_no_data) ; 
			    	  		tv.setText(R.string.cycle_paths_list_no_data);
			    	  		tv.setVisibility(View.VISIBLE);
			    	  	}
			    	});
			    }
			  }
		};


	};
	

	
	//Called from switchToList
	abstract void updateActionbar() ;
	
    
}
