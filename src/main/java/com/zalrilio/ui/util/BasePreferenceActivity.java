/*
 * Base for settings screens built from preferences. It shares the other base screens' top-level
 * registration, logout menu, and translation and view helpers. onCreate restyles the list after
 * super has created it. initCategory builds section headings with a custom layout.
 * onPreferenceTreeClick lets a GESPreference either open a child screen in the parent tab group or
 * run a task on the UI thread.
 */
package com.zalrilio.ui.util;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zalrilio.AppContext;
import com.zalrilio.R;

/**
 * Base Preference Activity
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {
	private static final int DIALOG_LOGOUT_PROMPT_ID = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIHelper.restartOnKill(this);
		
		// Assumes the activity has a window. getWindowDecorView returns null otherwise, and this
		// call would throw.
		this.getWindowDecorView().setBackgroundResource(R.drawable.background);
		
		// A cache color hint of 0 (transparent) lets the background drawable show through while
		// the list scrolls.
		this.getListView().setCacheColorHint(0);
		this.getListView().setDivider(null);
		// Dividers are removed, and a gap sized by dp2px(4) is kept between rows instead. The
		// padding below uses dp2px(10) on all four sides.
		this.getListView().setDividerHeight((int) UIHelper.dp2px(4, this.getResources()));
		int padding = (int) UIHelper.dp2px(10, this.getResources());
		this.getListView().setPadding(padding, padding, padding, padding);
		this.getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Only a LinearLayout parent has its own background and padding cleared. This leaves the
		// list's padding set above as the only inset.
		if (this.getListView().getParent() instanceof LinearLayout) {
			((LinearLayout) this.getListView().getParent()).setBackgroundColor(0);
			((LinearLayout) this.getListView().getParent()).setPadding(0, 0, 0, 0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (this.getParent() == null) { //top level activity
			this.getAppContext().setActiveActivity(this);
			this.getAppContext().getAppStateMgr().onActivityResumed();
		}
		
		// Forces every visible row to be rebuilt on each resume, so titles or summaries changed
		// elsewhere appear.
		this.getListView().invalidateViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.getParent() == null) { //top level activity
			this.getAppContext().getAppStateMgr().onActivityPaused();
			this.getAppContext().setActiveActivity(null);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, R.id.miLogout, 0, t("Logout"));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		switch(item.getItemId()) {
			case R.id.miLogout:
				this.showDialog(DIALOG_LOGOUT_PROMPT_ID);
				isHandled = true;
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_LOGOUT_PROMPT_ID:
				dialog = UIHelper.createLogoutPromptDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private AppContext getAppContext() {
		return (AppContext) this.getApplicationContext();
	}
	
	protected AppContext getApp() {
		return this.getAppContext();
	}
	
	protected String t(String... texts) {
		return this.getAppContext().t(texts);
	}
	
	protected View getWindowDecorView() {
		return this.getWindow() == null ? null : this.getWindow().getDecorView();
	}
	
	protected void injectViews() {
		View decorView = this.getWindowDecorView();
		
		if (decorView != null) {
			UIHelper.injectViews(this, decorView);
		}
	}
	
	protected void localizeViews(int... viewIds) {
		View decorView = this.getWindowDecorView();
		
		if (decorView != null) {
			UIHelper.localizeViews(decorView, viewIds);
		}
	}
	
	protected PreferenceCategory initCategory(CharSequence title){
		PreferenceCategory category= new PreferenceCategory(this);
		// Every heading built here uses the custom category layout instead of the platform
		// default.
		category.setLayoutResource(R.layout.ges_preference_category);
		category.setTitle(title);
		return category;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean isHandled = false;
		// Other preference types are left unhandled and false is returned. The overridden
		// framework method is not called.
		if (preference instanceof GESPreference) {
			
			GESPreference pref = (GESPreference) preference;
			Intent intent = pref.getIntent();
			Runnable runnable = pref.getRunnable();
			
			// An intent takes precedence over a runnable. It is handed to the parent, which must
			// be a TabGroupActivity, and the intent must name a component. Otherwise the cast or
			// the getComponent lookup throws.
			if (intent != null) {
				((TabGroupActivity) this.getParent()).startChildActivity(intent.getComponent().getClassName(), intent);
				isHandled = true;
			}
			else if (runnable != null) {
				// runOnUiThread runs the task immediately when the click already arrives on the UI
				// thread.
				this.runOnUiThread(runnable);
				isHandled = true;
			}
		}
		
		return isHandled;
	}
	
}
