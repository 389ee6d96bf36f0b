/*
 * Switches the logged-in user to another account type through the trade manager and, on success,
 * rebuilds the market data connection for the new session. The constructor sets IsAutoSwitching on
 * the parent TabMain, if there is one, and onPostExecute clears it, so the flag covers the whole
 * run. doInBackground calls loginUserByAutoSwitch; replies 1 or 2 replace the app's user and
 * reconnect the market server. When bShowDialog is set, a result dialog appears, and its OK button
 * re-initialises the front-end control manager and may start an announcement check, whatever the
 * outcome. The context is cast to Activity, and its parent to TabMain.
 */
package com.zalrilio.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.TabMain;
import com.zalrilio.apicore.ControlManager;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXUserInfo;
import com.zalrilio.news.CheckAndShowAnnouncementTask;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.ServerProperties;

/**
 * 
 * @desc talk with api to switch account
 */
public class SwitchAccountTask extends ASAsyncTask {
	private static final String tag = "SwitchAccountTask";
	private final Context context;
	private final AppContext ac;
	private final String sAccountType;
	private Throwable t;
	/**
	 * When false, no result dialog is shown, so ok_listener never runs and there is no
	 * re-initialisation and no announcement check.
	 */
	private final boolean bShowDialog;

	// dialog listener (OK)
	private DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// init front-end control manager
			ac.getFEControlMgr().init((Activity) context, null, true, false);

			// The announcement check only starts when the first announcement host is non-empty.
			if (ServerProperties.getInstance().getAnnouncementHosts()[0][0].length() > 0) {
				try {
					new CheckAndShowAnnouncementTask((Activity) context, ac).execute(true);
				} catch (Throwable t) {

					// display show error
					if (t != null) {
						Log.e(tag, "Error in CheckAndShowAnnouncementTask start.", t);
						new AlertDialog.Builder(context)
								.setMessage(RS.T("Retrieve Announcement Fail"))
								.setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
					}
				}
			}

		}
	};

	public SwitchAccountTask(Context context, AppContext ac, String sAccountType,
			boolean bShowDialog) {
		super();
		this.context = context;

		// flag the parent tab as auto switching
		if (((Activity) context).getParent() != null)
			((TabMain) ((Activity) context).getParent()).IsAutoSwitching = true;

		this.ac = ac;
		this.sAccountType = sAccountType;
		this.bShowDialog = bShowDialog;
	}

	@Override
	protected FXResponse doInBackground(Void... params) {
		FXResponse resp = null;
		try {
			resp = ac.getTradeMgr().loginUserByAutoSwitch(sAccountType);
			// Replies 1 and 2 both count as success. Only then is the app's user replaced by the
			// switched one and the market server reconnected, still on the background thread.
			if (resp != null && (resp.getReply() == 1 || resp.getReply() == 2)) {
				ac.setUser((FXUserInfo) resp.getResponseObj());
				reConnectMarketServer();
			}
		} catch (Throwable t) {
			this.t = t;
			Log.e(tag, "Error in switch account.", t);
		}

		return resp;
	}

	/**
	 * The order matters: the old market manager is suspended, initialised with the new hosts and
	 * session, then resumed. The session ID, branch code and login ID are read from the control
	 * manager after the auto-switch login.
	 */
	protected void reConnectMarketServer() {
		ServerProperties sp = AppContext.getServerProperties();
		TradeManager tradeMgr = ac.getTradeMgr();
		String sCurrentServer = tradeMgr.getControlManager().getCurrentServer();
		// The cluster is found by the current server's name and is used only in the cross-server
		// branch.
		ControlManager.ServerCluster serverCluster = (ControlManager.ServerCluster) tradeMgr.getControlManager().getServerClusterMap().get(sCurrentServer);
		// One index selects both the cross-server flag and this channel's host and port arrays.
		int channelIndex = sp.getSelectedChannelIndex();
		ac.getMarketControlManager().onAppSuspended();
		new MarketControlManager(ac.getResourceBundle());
		
		if (sp.isCrossServer()[channelIndex]) {
			// The 2 : 1 argument passes 2 for an agent user and 1 otherwise; the else branch makes
			// the same choice.
			ac.getMarketControlManager().init(serverCluster.getMSHosts(),
					serverCluster.getMSFromPorts(),
					serverCluster.getMSToPorts(),
					60000, sp.getDefaultLangCode(), sp.getNewsLangCodes(),
					tradeMgr.getControlManager().getSessionID(),
					tradeMgr.getControlManager().getBranchCode(),
					tradeMgr.getControlManager().getUserInfo().getIsAgent()? 2:1, 
					tradeMgr.getControlManager().getUserInfo().getLoginID());
		}else{
			ac.getMarketControlManager().init(sp.getMSHosts()[channelIndex], sp.getMSFromPorts()[channelIndex],sp.getMSToPorts()[channelIndex],
					60000, sp.getDefaultLangCode(), sp.getNewsLangCodes(),
					tradeMgr.getControlManager().getSessionID(),
					tradeMgr.getControlManager().getBranchCode(),
					tradeMgr.getControlManager().getUserInfo().getIsAgent()? 2:1, 
					tradeMgr.getControlManager().getUserInfo().getLoginID());
		
		}
		ac.getMarketControlManager().onAppResumed(false);
	
	}

	@Override
	protected void onPreExecute() {
		showProgressDialog(this.context, RS.T("Switch Account"), null, null);
	}

	@Override
	protected void onPostExecute(FXResponse res) {
		hideProgressDialog();
		// Cleared on every outcome, so the parent tab never stays marked as switching.
		if (((Activity) context).getParent() != null)
			((TabMain) ((Activity) context).getParent()).IsAutoSwitching = false;

		if (bShowDialog) {
			String message;
			// Uses the same success test as doInBackground: reply 1 or 2.
			if (res != null && (res.getReply() == 1
					|| res.getReply() == 2)) {
				message = RS.T("Success to switch account");
			} else
				message = RS.T("Error in switch account");

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(RS.T("Switch Account"));
			builder.setMessage(message);
			// Not cancelable, so the user must press OK, which triggers ok_listener.
			builder.setCancelable(false);
			builder.setPositiveButton(RS.T("OK"), ok_listener);
			builder.show();
		}
	}

}
