/*
 * Splash activity that targets MainScreen, stretches the startup image to fill the screen on
 * white, and shows current news as HTML. initNews asks the NewsManager for news and then calls
 * onFinished itself, so any news the manager already holds appears straight away.
 * switchToMainScreen carries the launching intent's data on to the main screen.
 */
package com.ixvatro.cycleCommon.template;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.NewsManager;
import com.ixvatro.cycleCommon.model.News;
import com.ixvatro.template.StartupScreen;

public class CycleCommonStartupScreen extends StartupScreen implements IGenericProgressListener {

	NewsManager newsManager = new NewsManager(this) ;  
	
	protected void onCreate(Bundle savedInstanceState) {
		// switchToMainScreen later starts the class in mainClass.
		setMainClass(MainScreen.class);
		super.onCreate(savedInstanceState);
		
		// Fullscreen
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ImageView iv = (ImageView) findViewById(R.id.startup_image);
        iv.setLayoutParams(params);
        iv.setBackgroundColor(Color.WHITE);
        initNews();
	}
	

	@Override
	protected void switchToMainScreen() {
		Intent intent = new Intent(this.getApplicationContext(), mainClass);
		
		//Preserve intent
		intent.setData(getIntent().getData());
		startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
		
	}
	
	private void initNews() {
		newsManager.requestNews();
		// This is reported as successful right after the request, so onFinished shows whatever
		// getNews returns at this moment.
		onFinished(true,  null);
    }


	@Override
	protected long getDuration() {
		// Duration in milliseconds returned to the base StartupScreen.
		return 5000;
	}

	@Override
	public void onProgress(long totalProgress, long newProgress) {
		
	}

	@Override
	public void onStarted() {
		
	}

	@Override
	public synchronized void onFinished(boolean successful, String error) {
		if(successful)
		{
			final News n = newsManager.getNews();
			if(n != null)
			{
				// The view changes are posted to the UI thread, since onFinished is synchronized
				// and may be entered from other threads.
				runOnUiThread(new Runnable() {
					  @Override
					  public void run() {
						  // Any failure while finding the view or converting the HTML is logged,
						  // and the splash continues without news.
						  try
						  {
							TextView tv = (TextView) findViewById(R.id.startupDynamicText) ; 
							tv.setVisibility(View.VISIBLE);
							String html = n.toHtml() ;
							tv.setText(Html.fromHtml(html)) ;
						  }
						  catch(Exception e)
						  {
							  Log.e("CycleCommonStartupScreen", e.getLocalizedMessage(), e);
						  }
					  }
					});
			}
		}
	}
}
