/*
 * Lists the clients that the current agent has logged in and lets the user log out the checked
 * ones. onCreate loads client info in the background within the parent tab group;
 * initLogoutClientForm keeps only clients activated by an agent whose agent code equals the user's
 * code, binds one checkbox row per client and tags each row with its code. Save collects the
 * checked codes and runs LogoutClientTask, which calls deactivateClient for each code off the UI
 * thread; setResult then updates each row found by its tag.
 */
package com.zalrilio.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.FXClientInfo;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.ListBinder;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.TabGroupActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogoutMultipleClient extends BaseActivity {
	public static final String tag = "LogoutMultipleClient";
	/**
	 * The single key is bound to chbClientCode, so the checkbox label shows the client code.
	 */
	private static final String[] FIELDS = new String[] { "ClientCode" };

	@InjectView(android.R.id.empty)
	private TextView tvEmpty;
	@InjectView(R.id.lytList)
	private LinearLayout lytList;
	@InjectView(R.id.btnSave)
	private Button btnSave;

	/**
	 * The hosting tab group, used as the Context for the load task, the logout task and their
	 * dialogs.
	 */
	private TabGroupActivity parent;
	private AppContext ac;

	private class LogoutClientTask extends ASAsyncTask {
		/**
		 * One entry per code in order, with null where the call threw.
		 */
		private List<FXResponse> mResponseList;
		/**
		 * If any call threw, onPostExecute shows that error and no row is updated.
		 */
		private Throwable mThrowable;
		private Context mContext;

		private List<String> mClientCodeList;

		public LogoutClientTask(Context context, List<String> clientCodeList) {
			this.mContext = context;
			this.mClientCodeList = clientCodeList;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			mResponseList = new ArrayList<FXResponse>(mClientCodeList.size());
			for (String sClientCode : mClientCodeList) {
				try {
					FXResponse response = getApp().getTradeMgr().deactivateClient(sClientCode);
					mResponseList.add(response);
				} catch (Throwable t) {
					mThrowable = t;
					mResponseList.add(null);
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(mContext, t("Logout Client"), null, null);
		}

		@Override
		protected void onPostExecute(final FXResponse result) {
			hideProgressDialog();

			if (mThrowable != null) {
				showErrorInDialog(mThrowable, mContext);
			} else {
				setResult(mClientCodeList, mResponseList);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logout_multiple_client);
		injectViews();
		localizeViews(R.id.btnSave, R.id.btnContinue, android.R.id.empty);

		parent = (TabGroupActivity) this.getParent();
		ac = getApp();

		new AllClientInfoListTask(parent, ac) {
			@Override
			protected void onPostExecute(final FXResponse result) {
				super.onPostExecute(result);

				if (result == null)
					return;

				initLogoutClientForm((List<FXClientInfo>) result.getResponseObj());
			}
		}.execute();
	}

	private void initLogoutClientForm(final List<FXClientInfo> clientInfoList) {
		if ((clientInfoList == null) || (clientInfoList.size() == 0)) {
			btnSave.setEnabled(false);
			return;
		}

		List<String> clientCodeList = new ArrayList<String>(clientInfoList.size());
		for (FXClientInfo clientInfo : clientInfoList) {
			// The null check on the agent code comes first so that equals is never called on null.
			if (clientInfo.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT 
					&& clientInfo.getAgentCode()!=null && clientInfo.getAgentCode().equals(ac.getUserInfo().getUserCode())) {
				clientCodeList.add(clientInfo.getClientCode());
			}
		}

		List<Map<String, String>> clientMap = new ArrayList<Map<String, String>>(clientCodeList.size());
		for (String sClientCode : clientCodeList) {
			Map<String, String> map = new HashMap<String, String>(FIELDS.length);
			map.put(FIELDS[0], sClientCode);

			clientMap.add(map);
		}

		// Child i is the row for clientCodeList.get(i); the loop below tags it with that code.
		new ListBinder(this, clientMap, R.layout.logout_multiple_client_itemrow, FIELDS, new int[] { R.id.chbClientCode }, lytList, tvEmpty);
		for (int i = 0; i < clientCodeList.size(); i++) {
			View v = lytList.getChildAt(i);

			v.setTag(clientCodeList.get(i));
		}
	}

	private List<String> getCheckedClientCodes() {
		List<String> checkedClientCodes = new ArrayList<String>(lytList.getChildCount());
		for (int i = 0; i < lytList.getChildCount(); i++) {
			View row = lytList.getChildAt(i);
			CheckBox chb = (CheckBox) row.findViewById(R.id.chbClientCode);
			// Only checked rows are sent; the tag set at form building gives the code.
			if (chb.isChecked()) 
				checkedClientCodes.add((String)row.getTag());
		}

		return checkedClientCodes;
	}

	private void setResult(List<String> clientCodeList, List<FXResponse> responseList) {
		for (int i = 0; i < clientCodeList.size(); i++) {
			String sClientCode = clientCodeList.get(i);
			FXResponse response = responseList.get(i);

			View row = lytList.findViewWithTag(sClientCode);
			CheckBox chbClientCode = (CheckBox) row.findViewById(R.id.chbClientCode);
			TextView tvStatus = (TextView) row.findViewById(R.id.tvStatus);
			if (response == null) {
				tvStatus.setText(t("Error"));
			} else {
				// A reply of 1 unchecks and disables the checkbox and greys its text, so the
				// client cannot be picked again on this screen.
				if (response.getReply() == 1) {
					chbClientCode.setChecked(false);
					chbClientCode.setEnabled(false);
					chbClientCode.setTextColor(getResources().getColor(R.color.quoteInactive));
				}
				// The status text is shown for every non-null reply, whether or not the logout
				// succeeded.
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText(StatusMessageConst.getLogoutClientByAgentDesc(ac.getResourceBundle(), response.getReply()));
			}
		}
	}

	public void btnSave_onClick(View v) {
		// With nothing checked the task still runs, shows and hides its progress dialog, sends no
		// calls and updates no rows.
		new LogoutClientTask(parent, getCheckedClientCodes()).execute();
	}

	public void btnContinue_onClick(View v) {
		finish();
	}
}
