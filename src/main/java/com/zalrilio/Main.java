/*
 * Starts the app: each time the activity resumes it runs AppContext.init on a background thread
 * and then chooses what comes next. doInBackground turns the outcome of init into a Boolean, and
 * onPostExecute, on the UI thread, shows the update dialog when the installed version is older
 * than the server's, opens the login activity when it is not, or shows a connection error dialog
 * whose Retry reruns the task. Versions are compared as dot-separated integers.
 */
package com.zalrilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.zalrilio.account.Login;
import com.zalrilio.ui.util.BaseActivity;

import java.util.Scanner;

public class Main extends BaseActivity  {
	
	private final static String tag = "Main"; 
	private final static int DIALOG_CONNECTION_ERROR_ID = 0;
	private final static int DIALOG_INVALID_VERSION_ID = 1;
	/**
	 * Static so getAppContext can serve the background task; reassigned on every onResume before
	 * init starts.
	 */
	private static AppContext ac;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);        
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		ac = (AppContext)getApplicationContext();
		initAppContext();
	}
	
	public static AppContext getAppContext(){
		return ac;
	}
	
	private void initAppContext(){
		new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean success;
					try {
						// Any Throwable, including an IOException from init, becomes false, which
						// leads to the retry dialog.
						getAppContext().init();
						success = true;
					} 
					catch(Throwable t) {
						success = false;
						Log.e(tag, "Init Error", t);
					}
					return success;
				}
				@Override
			    protected void onPostExecute(Boolean result) {
					if(result){
						if(!isValidVersion()){
							showDialog(DIALOG_INVALID_VERSION_ID);
						}else{
							Intent intent = new Intent(Main.this, Login.class);

							//prevent duplicate login screen
							Main.this.finish();
							
							// finish is called before startActivity, and the login activity still
							// starts afterwards.
							startActivity(intent);
						}
					} else {
						showDialog(DIALOG_CONNECTION_ERROR_ID);
					}
				}
			}.execute();
	}
	  
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_CONNECTION_ERROR_ID:
	        dialog = new AlertDialog.Builder(this).setMessage(t("Connection Failure"))
	            .setTitle(t("Error"))
	            .setPositiveButton(t("Retry"), 
	            	new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Retry runs the whole init again on a new task.
	                    	initAppContext();
	                    }
	                }
	            ).setNegativeButton(t("Cancel"),
	            	new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			Main.this.finish();
	            		}
	            	}
	            ).setOnCancelListener(
	            	new DialogInterface.OnCancelListener() {					
						@Override
						public void onCancel(DialogInterface dialog) {
							Main.this.finish();		
						}
					} 
	            ).create();
	        break;
	    case DIALOG_INVALID_VERSION_ID:
	        dialog = new AlertDialog.Builder(this)
				.setMessage(t("New_version_available"))
				.setCancelable(false)
				.setNeutralButton(t("OK"), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								// An empty APK URL from the server falls back to the store page
								// for this package; if no activity can open the URI, the activity
								// still finishes.
								if(AppContext.getServerProperties().getApkUrl().length() > 0) 
									i.setData(Uri.parse(AppContext.getServerProperties().getApkUrl()));
								else
									i.setData(Uri.parse("market://details?id="+ac.getPackageName()));
								try {
									startActivity(i);
								} catch (ActivityNotFoundException ex) {
									// no activity can handle the intent; ignore
								}
								Main.this.finish();
							}
						}
				)
				.create();
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Valid when the installed version is equal to or newer than the server's, e.g. 1.2.3 against
	 * 1.2 gives 1.
	 */
	private boolean isValidVersion(){
		String sCurrentVersionName = ac.getPlatformInfo().getVersionName();
		String sServerVersionName = AppContext.getServerProperties().getVersionName();
		
		int ret = versionComparator(sCurrentVersionName, sServerVersionName);
		
		return (ret >= 0);
	}
	
	/**
	 * Compares integer segments pairwise and returns at the first difference; if all shared
	 * segments match, the string with more integer segments counts as newer. E.g. 1.2 against 1.10
	 * returns -1 at 2 < 10, and 1.2 against 1.2 returns 0. A segment that is not an integer ends
	 * the scan for that string as if it stopped there.
	 */
	private int versionComparator(String sCurrentVersionName, String sServerVersionName){
		int ret = -1;
		
		Scanner sc1 = new Scanner(sCurrentVersionName);
		Scanner sc2 = new Scanner(sServerVersionName);

		sc1.useDelimiter("\\.");
		sc2.useDelimiter("\\.");
    
		while (sc1.hasNextInt() && sc2.hasNextInt()) {
			int v1 = sc1.nextInt();
			int v2 = sc2.nextInt();
			if (v1 < v2) {
				return ret;
			}
			else if (v1 > v2) {
				ret = 1;
				return ret;
			}
		}
    
		if (sc1.hasNextInt())
			ret = 1; // currentVersion > serverVersion
		else if (sc2.hasNextInt())
			ret = -1;  // currentVersion < serverVersion
		else
			ret = 0;  // currentVersion = serverVersion
	
		return ret;
	}
}
