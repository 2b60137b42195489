package com.ixvatro.common.ui.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ixvatro.efa.content.MdvTabActivity;

/**
 * An activity class whose content can also be built inside a tab of an MdvTabActivity: the host
 * passes the root view to fill; the tab marks itself created when done.
 */
public abstract class TabableActivity extends Activity {

	private boolean created = false;

	public abstract void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState);

	protected void setCreated(boolean created) {
		this.created = created;
	}
}
