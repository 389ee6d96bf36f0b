/*
 * List-screen counterpart of the plain base activity. It has the same top-level registration in
 * onResume and onPause, the same logout menu and dialog, and the same translation and view
 * helpers. It adds a progress bar field, filled by view injection, and a toggle that swaps the bar
 * with the list's empty view while data loads. The field has no initializer, so it stays null
 * until a subclass calls injectViews.
 */
package com.zalrilio.ui.util;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.zalrilio.AppContext;
import com.zalrilio.R;

public abstract class BaseListActivity extends ListActivity {
	/**
	 * Same id value as in the other base screens. Each class resolves it in its own
	 * onCreateDialog.
	 */
	private static final int DIALOG_LOGOUT_PROMPT_ID = 1000;
	
	/** load msg panel used to indicate loading data from server */
	@InjectView(R.id.progressBar)
	protected ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIHelper.restartOnKill(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (this.getParent() == null) { //top level activity
			this.getAppContext().setActiveActivity(this);
			this.getAppContext().getAppStateMgr().onActivityResumed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.getParent() == null) { //top level activity
			this.getAppContext().getAppStateMgr().onActivityPaused();
			// Notifies the state manager before clearing the active activity, the reverse of
			// onResume's order.
			this.getAppContext().setActiveActivity(null);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		//disable search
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
	
	/**
	 * Show/hide progress bar. While the progress bar is shown, the empty view is hidden.
	 */
	protected void showProgressBar(boolean show) {
		// Requires an empty view set on the list and progressBar already injected, otherwise these
		// calls throw a NullPointerException. INVISIBLE keeps each view's layout space, so
		// toggling does not shift the screen.
		this.getListView().getEmptyView().setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		this.progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
