/*
 * Base for tab screens: each resume marks the activity as the application's active one and tells
 * the state manager. Each pause tells the manager first and then clears the active activity, so
 * the two calls stay paired.
 */
package com.zalrilio.ui.util;

import android.app.TabActivity;
import android.os.Bundle;

import com.zalrilio.AppContext;

public abstract class BaseTabActivity extends TabActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.restartOnKill(this);
	}

	protected void onResume() {
		super.onResume();
		getAppContext().setActiveActivity(this);
		getAppContext().getAppStateMgr().onActivityResumed();
	}

	protected void onPause() {
		super.onPause();
		getAppContext().getAppStateMgr().onActivityPaused();
		getAppContext().setActiveActivity(null);
	}

	public boolean onSearchRequested() {
		// System search is disabled
		return false;
	}

	protected AppContext getAppContext() {
		return (AppContext) this.getApplicationContext();
	}
	
	protected String t(String text) {
		return getAppContext().t(text);
	}
}
