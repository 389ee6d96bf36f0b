/*
 * Shows the agent's clients as rows so that clients not yet logged in can be logged in by typing a
 * password, and, when PAMM settings apply, lets logged-in rows edit an allocation value and a
 * selection flag. onCreate loads client info in the background, then initLoginClientForm binds one
 * row per client, tags each row with its client code and sets its widgets through
 * manageExtraViewsForItemRow. Save starts LoginClientTask for rows with a password and, once any
 * allocation field has been shown, SetAEPAMMListTask as well. Both tasks find rows again through
 * their client-code tags, so the tag is the key shared by form building, input collection and
 * result display.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientInfo;
import com.zalrilio.model.FXPAMM;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.ListBinder;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoginMultipleClient extends BaseActivity {
	public static final String tag = "LoginMultipleClient";
	/**
	 * Column keys for ListBinder, paired by position with the view ids at binding: ClientCode goes
	 * to tvClientCode and Status goes to tvStatus.
	 */
	private static final String[] FIELDS = new String[] { "ClientCode", "Status" };
	/**
	 * Passed to showDialog in onBackPressed and matched again in onCreateDialog.
	 */
	private static final int DIALOG_EXIT_PROMPT_ID = 1001;

	@InjectView(android.R.id.empty)
	private TextView tvEmpty;
	@InjectView(R.id.lytList)
	private LinearLayout lytList;
	@InjectView(R.id.btnSave)
	private Button btnSave;
	@InjectView(R.id.lyPammText)
	private LinearLayout lyPammText;

	private AppContext ac;
	/**
	 * Set from the intent extra; it picks the Context that hosts dialogs and decides whether
	 * Continue and Back lead on to the main tabs or just finish.
	 */
	private boolean bFromLogin;
	private boolean isPAMM;
	// after login, based on current mmMode, allocation may be enabled.
	// Once it is enabled the allocation will be saved
	private boolean bEnabledAllocation;
	/**
	 * This activity when opened from login, otherwise the parent activity that hosts it.
	 */
	private Context mContext;

	/**
	 * LoginClient request return, doInBackGround is happen in worker thread doPostExecute is happen in main UI thread
	 */

	private class LoginClientTask extends ASAsyncTask {
		/**
		 * Holds one entry per map entry, in iteration order, with null for a call that threw;
		 * index i therefore belongs to the i-th key of mClientPasswordMap.
		 */
		private List<FXResponse> mResponseList;
		/**
		 * Only the last failure is kept; if any call threw, onPostExecute shows that error and
		 * skips setResult for every row, including rows whose calls succeeded.
		 */
		private Throwable mThrowable;
		private Context mContext;

		private Map<String, String> mClientPasswordMap;

		public LoginClientTask(Context context, Map<String, String> clientPasswordMap) {
			this.mContext = context;
			this.mClientPasswordMap = clientPasswordMap;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			// For an empty map nothing is sent, and setResult later receives two empty lists.
			mResponseList = new ArrayList<FXResponse>(mClientPasswordMap.size());
			for (Map.Entry<String, String> entry : mClientPasswordMap.entrySet()) {
				String sClientCode = entry.getKey();
				String sPassword = entry.getValue();
				try {
					FXResponse response = ac.getTradeMgr().activateClient(sClientCode, sPassword);
					mResponseList.add(response);
				} catch (Throwable t) {
					mThrowable = t;
					mResponseList.add(null);
				}
			}

			// Results travel in the fields rather than the return value.
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(mContext, t("Login Client"), null, null);
		}

		@Override
		protected void onPostExecute(final FXResponse result) {
			hideProgressDialog();

			if (mThrowable != null) {
				showErrorInDialog(mThrowable, mContext);
			} else {
				// The key list lines up with mResponseList because getClientPasswordMap builds a
				// LinkedHashMap, which iterates in insertion order.
				setResult(new ArrayList<String>(mClientPasswordMap.keySet()), mResponseList);
			}
		}
	}

	/**
	 * Compares each shown row's allocation and checkbox with the FXPAMM held for that client in
	 * the mode map, writes any differences into those objects, sends the full list with the
	 * changed subset through setAEPAMMList, and restores the changed fields when the result is
	 * below 1.
	 */
	private class SetAEPAMMListTask extends ASAsyncTask {
		private Throwable mThrowable;
		private Context mContext;
		/**
		 * Every row's FXPAMM in row order, shown or not, so onPostExecute can index it by child
		 * position.
		 */
		private ArrayList mmModeListNew;
		/**
		 * Counts shown allocation fields left blank; a blank keeps the current coefficient, and
		 * the field is refilled afterwards.
		 */
		private int nContainsEmptyString;
		// Row values read on the UI thread; a null allocation marks a row whose field is not shown.
		private List<String> mClientCodeList;
		private List<String> mAllocationList;
		private List<Boolean> mSelectedList;
		/**
		 * NOT_PAMM is the result when rows changed but isPAMM is false; NO_CHANGE remains when
		 * nothing changed or a call threw.
		 */
		public final int NOT_PAMM = -1;
		public final int NO_CHANGE = -2;
		private int actionPerformedPAMM = NO_CHANGE;

		public SetAEPAMMListTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			mmModeListNew = new ArrayList();
			ArrayList<FXPAMM> mmModeListUpdate = new ArrayList();
			ArrayList<Integer> oldCoeffList = new ArrayList<Integer>();
			ArrayList<Boolean> oldStatusList = new ArrayList<Boolean>();

			try {
				for (int i = 0; i < mClientCodeList.size(); i++) {
					boolean bUpdated = false;
					String sClientCode = mClientCodeList.get(i);
					FXPAMM fxPAMM = (FXPAMM) ac.getTradeMgr().getControlManager().getmmModeMap().get(sClientCode);

					if (mAllocationList.get(i) != null) {
						String sAllocation = mAllocationList.get(i);
						int nAllocation;
						boolean bSelected = mSelectedList.get(i);
						// Old values are captured before any change so that the rollback below can
						// put them back.
						int nOldCoeff = fxPAMM.getNCoeff();
						boolean bOldStatus = fxPAMM.getBStatus();
						if (sAllocation.equals(""))
							nContainsEmptyString++;
						else {
							// For example, "50" against a coefficient of 30 sets it to 50 and
							// marks the row updated. Non-numeric text makes parseInt throw, and
							// the catch below records the error while the rollback restores rows
							// already changed.
							nAllocation = Integer.parseInt(sAllocation);

							if (nAllocation != fxPAMM.getNCoeff()) {
								// The FXPAMM taken from the mode map is changed directly before the
								// server is called, and restored if the update is not accepted.
								fxPAMM.setNCoeff(nAllocation);
								bUpdated = true;
							}
						}
						if (bSelected != fxPAMM.getBStatus()) {
							fxPAMM.setBStauts(bSelected);
							bUpdated = true;
						}
						if (bUpdated) {
							mmModeListUpdate.add(fxPAMM);
							oldCoeffList.add(nOldCoeff);
							oldStatusList.add(bOldStatus);
						}
					}

					mmModeListNew.add(fxPAMM);
				}
				// The server is called only if at least one row changed.
				if (mmModeListUpdate.size() > 0)
					actionPerformedPAMM = isPAMM ? ac.getTradeMgr().getControlManager().setAEPAMMList(mmModeListNew, mmModeListUpdate) : NOT_PAMM;
			} catch (Throwable t) {
				mThrowable = t;
			}
			// put the previous values back when the update was not accepted
			if (actionPerformedPAMM < 1) {
				for (int j = 0; j < mmModeListUpdate.size(); j++) {
					mmModeListUpdate.get(j).setNCoeff(oldCoeffList.get(j));
					mmModeListUpdate.get(j).setBStauts(oldStatusList.get(j));
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Row views are copied into lists here, in onPreExecute, so doInBackground works only
			// on those lists.
			mClientCodeList = new ArrayList<String>();
			mAllocationList = new ArrayList<String>();
			mSelectedList = new ArrayList<Boolean>();
			for (int i = 0; i < lytList.getChildCount(); i++) {
				View v = lytList.getChildAt(i);
				EditText etAllocation = (EditText) v.findViewById(R.id.etAllocation);
				CheckBox chbSelected = (CheckBox) v.findViewById(R.id.chbSelected);
				mClientCodeList.add((String) v.getTag());
				// isShown is true only when the field and all of its ancestors are visible, so
				// hidden fields give null.
				mAllocationList.add(etAllocation.isShown() ? etAllocation.getText().toString() : null);
				mSelectedList.add(chbSelected.isChecked());
			}
			showProgressDialog(mContext, t("Save"), null, null);
		}

		@Override
		protected void onPostExecute(final FXResponse result) {
			// refill empty allocation fields with the current allocation values
			for (int i = 0; nContainsEmptyString > 0 && i < lytList.getChildCount(); i++) {
				EditText etAllocation = (EditText) lytList.getChildAt(i).findViewById(R.id.etAllocation);
				if (etAllocation.isShown() && etAllocation.getText().toString().equals("")) {
					// The value comes from the FXPAMM at the same child index, which after a
					// rollback holds the restored coefficient.
					etAllocation.setText(String.valueOf(((FXPAMM) mmModeListNew.get(i)).getNCoeff()));
					nContainsEmptyString--;
				}
			}
			hideProgressDialog();
			String msg;
			// Any result other than NO_CHANGE or >= 1 leaves msg empty, so no dialog is shown. A
			// failed save shows only the error dialog below.
			if (mThrowable != null)
				msg = "";
			else if (actionPerformedPAMM == NO_CHANGE)
				msg = RS.T("No Change");
			else if (actionPerformedPAMM >= 1)
				msg = RS.T("Success");
			else
				msg = "";

			// Only "No Change" and "Success" produce a dialog.
			if (!msg.equals("")) {
				// display the PAMM save result
				try {
					new AlertDialog.Builder(mContext).setMessage(msg).setTitle(RS.T("PAMM") + " - " + RS.T("Reply")).setNeutralButton(RS.T("OK"), null).show();
				} catch (Throwable t) {
					Log.e(tag, "Failed to show Msg_No_Action in a dialog", t);
				}
			}
			if (mThrowable != null) {
				showErrorInDialog(mThrowable, mContext);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops before a layout is set or any data is loaded when the app reports that it is not
		// initialized.
		if (!getApp().isInitialized()) return;

		setContentView(R.layout.login_multiple_client);
		injectViews();
		localizeViews(R.id.btnSave, R.id.btnContinue, android.R.id.empty);

		bFromLogin = getIntent().getBooleanExtra("com.zalrilio.bFromLogin", false);
		mContext = bFromLogin ? this : getParent();
		ac = getApp();

		// Subclassed so the form is built after the superclass's own handling; a null result means
		// the load gave nothing and the form stays empty.
		new AllClientInfoListTask(mContext, ac) {
			@Override
			protected void onPostExecute(final FXResponse result) {
				super.onPostExecute(result);

				if (result == null)
					return;

				initLoginClientForm((List<FXClientInfo>) result.getResponseObj());
			}
		}.execute();
	}

	private void initLoginClientForm(final List<FXClientInfo> clientInfoList) {
		// With no clients, Save is disabled and no rows exist, so bEnabledAllocation stays false.
		if ((clientInfoList == null) || (clientInfoList.size() == 0)) {
			btnSave.setEnabled(false);
			return;
		}

		List<Map<String, String>> clientMap = new ArrayList<Map<String, String>>(clientInfoList.size());
		for (FXClientInfo info : clientInfoList) {
			Map<String, String> map = new HashMap<String, String>(FIELDS.length);
			map.put(FIELDS[0], info.getClientCode());
			map.put(FIELDS[1], StatusMessageConst.getLoginClientByAgentDesc(ac.getResourceBundle(), info, ac.getUserInfo().getUserCode()));
			clientMap.add(map);
		}

		// The loop below treats child i of lytList as the row for clientInfoList.get(i).
		new ListBinder(this, clientMap, R.layout.login_multiple_client_itemrow, FIELDS, new int[] { R.id.tvClientCode, R.id.tvStatus }, lytList, tvEmpty);

		// Computed after the rows are bound and before the loop, because
		// manageExtraViewsForItemRow reads isPAMM.
		isPAMM = AppContext.getServerProperties().isShowPAMMSetting() && ac.getUserInfo().getIsAgent() && (ac.getTradeMgr().getControlManager().getmmMode() > 0);

		boolean bAnyLogin = false;
		for (int i = 0; i < clientInfoList.size(); i++) {
			View v = lytList.getChildAt(i);
			FXClientInfo info = clientInfoList.get(i);

			boolean bLoggedIn;
			// A row counts as logged in only for status ACTIVATED_BY_AGENT.
			if (info.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT)
				bLoggedIn = true;
			else
				bLoggedIn = false;

			manageExtraViewsForItemRow(v, bLoggedIn, info.getClientCode());
			// The client-code tag is what getClientPasswordMap, SetAEPAMMListTask and setResult
			// use to identify the row.
			v.setTag(info.getClientCode());
			if (bLoggedIn)
				bAnyLogin = true;
		}
		lyPammText.setVisibility(isPAMM && bAnyLogin ? View.VISIBLE : View.GONE);
	}

	private Map<String, String> getClientPasswordMap() {
		// Insertion order keeps row order, which LoginClientTask relies on to pair responses with
		// codes; rows with an empty password are left out.
		Map<String, String> map = new LinkedHashMap<String, String>(lytList.getChildCount());
		for (int i = 0; i < lytList.getChildCount(); i++) {
			View v = lytList.getChildAt(i);
			EditText etPassword = (EditText) v.findViewById(R.id.etPassword);
			String sClientCode = (String) v.getTag();
			String sPassword = etPassword.getText().toString();

			if (sPassword.length() > 0)
				map.put(sClientCode, sPassword);
		}

		return map;
	}

	/**
	 * Pairs entry i of both lists and finds the row by its tag.
	 */
	private void setResult(List<String> clientCodeList, List<FXResponse> responseList) {
		for (int i = 0; i < clientCodeList.size(); i++) {
			String sClientCode = clientCodeList.get(i);
			FXResponse response = responseList.get(i);

			View row = lytList.findViewWithTag(sClientCode);
			TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);
			EditText etPassword = (EditText) row.findViewById(R.id.etPassword);
			// The password is cleared whatever the outcome.
			etPassword.setText(null);
			if (response == null) {
				tvStatus.setText(t("Error"));
			} else {
				tvStatus.setText(StatusMessageConst.getLoginClientByAgentDesc(ac.getResourceBundle(), response.getReply()));
				// A reply of 1 counts as success and switches the row to the logged-in layout,
				// which in PAMM mode also enables allocation saving.
				if (response.getReply() == 1) {
					manageExtraViewsForItemRow(row, true, sClientCode);
				}
			}
		}
	}

	/**
	 * if logged in, hide the login field (password).
	 * 
	 * if isPAMM is true, a logged-in row shows the extra fields (allocation, selection)
	 * and the second client code field instead of the status and client code fields;
	 * otherwise the extra fields are hidden.
	 * 
	 * @param v
	 * @param bLogin
	 * @param sClientCode
	 */
	private void manageExtraViewsForItemRow(View v, boolean bLogin, String sClientCode) {
		EditText etPassword = (EditText) v.findViewById(R.id.etPassword);
		EditText etAllocation = (EditText) v.findViewById(R.id.etAllocation);
		CheckBox chbSelected = (CheckBox) v.findViewById(R.id.chbSelected);
		TextView tvStatus = (TextView) v.findViewById(R.id.tvStatus);
		TextView tvClientCode = (TextView) v.findViewById(R.id.tvClientCode);
		TextView tvClientCode2 = (TextView) v.findViewById(R.id.tvClientCode2);

		etPassword.setVisibility(bLogin ? View.INVISIBLE : View.VISIBLE);
		// Visibility is first set from isPAMM alone; the block below then limits the extra fields
		// to logged-in rows.
		etAllocation.setVisibility(isPAMM ? View.VISIBLE : View.GONE);
		chbSelected.setVisibility(isPAMM ? View.VISIBLE : View.GONE);

		if (isPAMM) {
			etAllocation.setVisibility(bLogin ? View.VISIBLE : View.GONE);
			chbSelected.setVisibility(bLogin ? View.VISIBLE : View.GONE);
			tvStatus.setVisibility(bLogin ? View.GONE : View.VISIBLE);
			tvClientCode.setVisibility(bLogin ? View.GONE : View.VISIBLE);
			tvClientCode2.setVisibility(bLogin ? View.VISIBLE : View.GONE);

			if (bLogin) { // login and pammMode show allocation and selection
				// Never reset to false, so once any row has shown allocation fields, every later
				// Save also runs SetAEPAMMListTask.
				bEnabledAllocation = true;

				// get clientcode copy to tvClientCode2
				tvClientCode2.setText(tvClientCode.getText());
				// The row's allocation and checkbox start from the FXPAMM stored under this client
				// code.
				FXPAMM fxpamm = (FXPAMM) ac.getTradeMgr().getControlManager().getmmModeMap().get(sClientCode);
				etAllocation.setText(String.valueOf(fxpamm.getNCoeff()));
				chbSelected.setChecked(fxpamm.getBStatus());
			}
		}
	}

	public void btnSave_onClick(View v) {
		UIHelper.hideInputMethod(this);

		// The login task and the allocation task are started one after the other as separate
		// tasks.
		new LoginClientTask(mContext, getClientPasswordMap()).execute();
		if (bEnabledAllocation) new SetAEPAMMListTask(mContext).execute(); // for allocation only

	}

	public void btnContinue_onClick(View v) {
		UIHelper.hideInputMethod(this);

		// Opened from login, Continue refreshes orders and moves on to the main tabs; otherwise it
		// just closes this screen.
		if (bFromLogin)
			ac.getFEControlMgr().refreshAllOrderList(this, new Intent(this, TabMain.class), true);
		else finish();
	}

	@Override
	public void onBackPressed() {
		// On the login path, Back asks for confirmation to exit instead of closing.
		if (bFromLogin)
			showDialog(DIALOG_EXIT_PROMPT_ID);
		else finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_EXIT_PROMPT_ID:
			dialog = UIHelper.createExitPromptDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

}
