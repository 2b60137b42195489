/*
 * Splash screen that returns 2500 as its duration to the base class and, after the base onCreate,
 * sets BayernnetzActivity as the activity to continue to.
 */
package com.ixvatro.bayernnetz;

import android.os.Bundle;

import com.ixvatro.cycleCommon.template.CycleCommonStartupScreen;

public class StartupScreen extends CycleCommonStartupScreen {

	@Override
	protected long getDuration() {
		return 2500;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setMainClass(BayernnetzActivity.class);
	}
}
