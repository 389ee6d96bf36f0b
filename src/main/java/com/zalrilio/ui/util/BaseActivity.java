/*
 * Base for plain screens. It ties each top-level activity into app-wide tracking and gives it a
 * shared logout menu. onResume and onPause register the activity with the application object and
 * notify the app state manager, but only when there is no parent activity, so screens hosted
 * inside a tab container are skipped. Pause notifies the manager before clearing the active
 * activity, the reverse of resume's order. Helpers translate text through the application, and
 * inject or localize views against the window's decor view.
 */
package com.zalrilio.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.zalrilio.AppContext;
import com.zalrilio.R;

public abstract class BaseActivity extends Activity {
	/**
	 * Dialog id for the logout prompt. showDialog passes it to onCreateDialog below, which builds
	 * the prompt.
	 */
	private static final int DIALOG_LOGOUT_PROMPT_ID = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Embedded in a tab, the screen shows TabMain's action bar, not one of its own.
		if (getParent() != null) requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		UIHelper.restartOnKill(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (getParent() == null) { //top level activity
			this.getAppContext().setActiveActivity(this);
			this.getAppContext().getAppStateMgr().onActivityResumed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (getParent() == null) { //top level activity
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
		// The menu is rebuilt on every preparation, so it holds exactly the logout item, whatever
		// was in it before.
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
				// With the framework's managed dialogs, this runs once per id, and the same dialog
				// is reused on later showDialog calls.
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
		// Returns null when the activity has no window, so injectViews and localizeViews skip
		// their work instead of failing.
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
	 * Show android alert popup with simple mesage in OK btn
	 * @param parent
	 * @param sTitle
	 * @param sMessage
	 * @param finishActiviyTab whether this activity is finished when OK is clicked
	 */
	public void showAlertMsg(final Activity parent, String sTitle, String sMessage, final boolean finishActiviyTab) {
		// The dialog cannot be cancelled, so the user must press the button. When finishActiviyTab
		// is true, this activity is finished, not the parent passed in.
		new AlertDialog.Builder(parent)
	       .setTitle(sTitle)
	       .setMessage(sMessage)
	       .setCancelable(false)
	       .setPositiveButton(this.t("OK-Close"), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   if (finishActiviyTab) {
	        		   BaseActivity.this.finish();
	        	   }
	           }
	       }).show();
	}
	
	/**
	 * Same non-cancellable dialog, but the caller supplies the button action. A null listener just
	 * closes the dialog.
	 */
	public void showAlertMsg(Activity parent, String sTitle, String sMsg, DialogInterface.OnClickListener onClickListener){
		new AlertDialog.Builder(parent)
	       .setTitle(sTitle)
	       .setMessage(sMsg)
	       .setCancelable(false)
	       .setPositiveButton(this.t("OK-Close"), onClickListener).show();
	}
}
