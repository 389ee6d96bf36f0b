package com.zalrilio.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.account.Login;
import com.zalrilio.conn.ASConnectionState;
import com.zalrilio.conn.ASConnectionStateListener;
import com.zalrilio.feapp.ui.RS;

/**
 * This class handles state changes, e.g. request failed, reconnected successfully, etc.
 * <p>
 * <b>IMPORTANT:</b> The methods in this class are called from the thread of the source that causes it, that is,<br>
 * not on the UI thread. For this reason, if you modify user interface, you have, call it as shown below:<br>
 * <code>
 * Handler handler = new Handler();<br>
 * Runnable r = new Runnable() {<br>
 * &nbsp;&nbsp;public void run() {<br>
 * &nbsp;&nbsp;&nbsp;// modify user interface <br>
 * &nbsp;&nbsp;}<br>
 * }<br>
 * handler.post(r);<br>
 * </code>
 */
public class ASConnectionStateHandler extends ASConnectionStateListener {
	private static final String tag = ASConnectionStateHandler.class.getSimpleName();
	
	private AppContext context;
	private Handler handler;
	
	/**
	 * new Handler() binds to the looper of the constructing thread, so this must be created on the
	 * UI thread for posted runnables to run there.
	 */
	public ASConnectionStateHandler(AppContext context) {
		this.handler = new Handler();
		this.context = context;
	}
	
	@Override
	public void onRequestFailed(Exception error, boolean isSystemRequest) {
		// Only failures of user-started requests are logged. System requests are ignored.
		if (!isSystemRequest) {
			//depending on your requirement you, may want to prompt an error dialog
			Log.e(tag, "onRequestFailed - exception: " + error);
		}
	}
	
	@Override
	public void onConnectionLost(int numOfRetriesDone) {
		Log.e(tag, "onConnectionLost - numOfRetriesDone: " + numOfRetriesDone);
	}
	
	@Override
	public void onRetryingToConnect(int numOfRetries) {
		Log.e(tag, "onRetryingToConnect - numOfRetries: " + numOfRetries);
	}
	
	@Override
	public void onTerminated(final ASConnectionState prevState, final Exception error) {
		// Only the Overrided and Resumed previous states lead back to the login screen. Other
		// states do nothing.
		switch(prevState) {
			case Overrided:
			case Resumed: //session resumed but then terminated
				//get top activity and return to Login screen
				this.handler.post(new Runnable() {
					public void run() {
						Activity activity = context.getActiveActivity();
						
						// onPause clears the active activity, so this is null while the app is in
						// the background. In that case nothing happens.
						if (activity != null) {
							Intent intent = new Intent(activity, Login.class);
									         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									         // Tells the login screen whether the session was
									         // taken over rather than resumed.
									         intent.putExtra("overrided", prevState == ASConnectionState.Overrided);
							
							activity.finish();
							activity.startActivity(intent);
						}
					}
				});
				break;
		}
	}
	
	@Override
	public void onClientTerminated(String[] sClientCode) {
		
		String sBatchClientCode = "";
		// Codes are joined with ';' before each and one trailing ';', e.g. {"A","B"} gives
		// ";A;B;". An empty array gives an empty string.
		for(int i = 0; i < sClientCode.length; i++) {
			
			if(i == sClientCode.length-1)
				sBatchClientCode += ";" + sClientCode[i] + ";";
			else
				sBatchClientCode += ";" + sClientCode[i];
		}
		
		// Any exception from the check is logged.
		try {
			int nHasLoginOverrideByAgent = this.context.getTradeMgr().getUserSessionOverrideCheckByAgent(sBatchClientCode);
			// A negative result means no override by an agent.
			if(nHasLoginOverrideByAgent >= 0)
			{
				RS rs = context.getResourceBundle();
				String sLoginOverrideByAgentDesc = StatusMessageConst.getLoginOverrideByAgentDesc(rs, nHasLoginOverrideByAgent);

				AlertDialog adialog = new AlertDialog.Builder(this.context).setMessage(StatusMessageConst.getLoginOverrideByAgentDesc(rs, nHasLoginOverrideByAgent)).setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null).create();
			}

		}
		catch(Exception e){
			Log.e(tag, "onClientTerminated - exception: " + e);
		}
		
	
	}
}
