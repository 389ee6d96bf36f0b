/*
 * Forces the trade connection to reconnect by calling onAppSuspended and then onAppResumed(false)
 * on the trade manager, off the UI thread. A progress dialog shows while the calls run, and any
 * exception thrown by either call is kept, logged and shown in an error dialog once the task ends.
 * The response returned is always null.
 */
package com.zalrilio.account;

import android.content.Context;
import android.util.Log;

import com.zalrilio.apicore.TradeManager;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;

public class ForceReconnectTask extends ASAsyncTask {

	private final static String tag = ForceReconnectTask.class.getSimpleName();

	private final Context context;
	private final TradeManager tradeMgr;
	private Throwable t;

	public ForceReconnectTask(Context context, TradeManager tradeMgr) {
		super();
		this.context = context;
		this.tradeMgr = tradeMgr;
	}

	@Override
	protected FXResponse doInBackground(Void... params) {
		FXResponse response = null;
		try {
			tradeMgr.onAppSuspended();
			// force to reconnect
			tradeMgr.onAppResumed(false);
		} catch (Throwable t) {
			// The resume call is skipped if the suspend call throws.
			this.t = t;
		}
		return response;
	}

	@Override
	protected void onPreExecute() {
		showProgressDialog(context, RS.T("Account"), null, null);
	}

	@Override
	protected void onPostExecute(FXResponse result) {
		hideProgressDialog();

		if (t != null) {
			Log.e(tag, "Error in ForceReconnectTask", t);
			showErrorInDialog(t, context);
		}
	}

}
