/*
 * Fetches the full client info list from the trade manager in the background behind a progress
 * dialog, then hides the dialog and shows any caught error.
 */
package com.zalrilio.account;

import android.content.Context;

import com.zalrilio.AppContext;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;

public class AllClientInfoListTask extends ASAsyncTask {

	private Context mContext;
	private AppContext ac; 
	private Throwable mThrowable;
	
	public AllClientInfoListTask(Context context, AppContext ac){
		super();
		this.mContext = context;
		this.ac = ac;
	}
	
	protected FXResponse doInBackground(Void... params) {
		FXResponse response = null;
		try {
			response = ac.getTradeMgr().getAllClientInfoList();
		} catch (Throwable t) {
			// The error is stored rather than thrown, so onPostExecute can report it on the UI
			// thread; the returned result stays null.
			mThrowable = t;
		}
		return response;
	}

	protected void onPreExecute() {
		showProgressDialog(mContext, null, null, null);
	}

	protected void onPostExecute(FXResponse result) {
		hideProgressDialog();
		if (mThrowable != null) {
			showErrorInDialog(mThrowable, this.mContext);
		}
	}
}
