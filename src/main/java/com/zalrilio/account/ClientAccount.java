/*
 * Shows one client's account summary for a chosen trading date as a two-column label/value list,
 * with footer rows that open position screens and margin actions. onCreate hides rows according to
 * server properties, builds the adapter and the footers, and sets three calendars to the server
 * trade date. Agents must first pick a client from a header spinner; other users load their own
 * account at once. Each load runs AccountBalanceTask, whose result goes to setAccountValues, which
 * fills the rows by fixed index. When the shown date is the current trade date, updateMargin then
 * overwrites the margin rows with live figures from FEControlManager.
 */
package com.zalrilio.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientAccount;
import com.zalrilio.model.FXClientAccountBackDate;
import com.zalrilio.model.FXClientInfo;
import com.zalrilio.position.ClosePosition;
import com.zalrilio.position.OpenPosition;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.LocalizedDatePicker;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * List screen hosted inside a TabGroupActivity, which supplies the context for tasks and starts
 * the child screens.
 */
public class ClientAccount extends BaseListActivity {

	private static final String tag = "ClientAccount";
	
	/**
	 * Pattern used both for the date sent with the balance request and for the date extra passed
	 * to child screens.
	 */
	public static final String GET_ACCOUNT_BALANCE_FORMAT = "MM/dd/yyyy";
	private static final ServerProperties serverProperties = AppContext.getServerProperties();
	private static final int DIALOG_SELECT_DATE_ID = 0;
	/**
	 * Server trade date captured in onCreate; the date picker rejects later dates, and
	 * setAccountValues compares calAccount with it by year and day of year.
	 */
	private Calendar CALENDAR_TODAY;

	/**
	 * Server trade date in the server's time zone; isCurrentTradeDate compares calAccount against
	 * it.
	 */
	private Calendar tradeDate = null;
	/**
	 * Date the summary is shown for; it starts at the trade date and changes only when the date
	 * dialog's OK passes validation.
	 */
	private Calendar calAccount = null;
	/**
	 * Retry state for AccountBalanceTask: 0 lets the next failure retry once and drop to -1, a
	 * result sets 1, and onResume resets it to 0.
	 */
	private int nResumeSuccessful = 0;
	private static final String FIELD = "field";
	private static final String VALUE = "value";
	/**
	 * Row order is fixed; setAccountValues writes values by position in this same order, so adding
	 * or moving a name needs a matching updateListItem call at the same index.
	 */
	private static final String[] FIELDS = new String[] { "Account Name", "Trading Date",
										   "CurrencyBase", "Credit", "Previous Balance",
										   "Margin Deposit", "Margin Withdrawal",
										   "Profit/Loss", "Commission",
										   "Service Commission", "Interest",
										   "Dividend", "Performance Fees", "BOE",
										   "Adjustment", "Balance",
										   "Lock Amount", "Floating P/L",
										   "Floating Lock Amount",
										   "Effective Margin",
										   "Necessary Margin",
										   "Variation Margin", "Margin Percentage",
										   "Projected Margin (%)",
										   "Settlement Limit", };

	/**
	 * Shows calAccount, and its text is also copied into the Trading Date row.
	 */
	@InjectView(R.id.btnAccountDate)
	private Button btnAccountDate;

	/**
	 * Holds one map per FIELDS entry in the same order, for every row whether shown or hidden;
	 * updateListItem writes values here by index.
	 */
	private final ArrayList<Map<String, String>>		originalList		= new ArrayList<Map<String, String>>(FIELDS.length);
	/**
	 * Rows the adapter actually displays, a subset of the originalList maps in the order they were
	 * appended.
	 */
	private final ArrayList<Map<String, String>>		list;
	/**
	 * Visibility per row, keyed by the label RS.T returned for each FIELDS name; every label gets
	 * an entry in the constructor.
	 */
	private final HashMap<String, Boolean>	showMap;

	private SimpleAdapter adapter;
	private TabGroupActivity parent;
	private AppContext ac;

	/**
	 * Positions in originalList recorded by setAccountValues so that updateMargin can overwrite
	 * the same rows later.
	 */
	private int nPNMIndex, nEMIndex, nNMIndex, nVMIndex,
				nNMPctIndex, nFPLIndex, nFLAIndex;

	/**
	 * Client whose account is loaded; an empty string means none is chosen, and onResume then
	 * skips loading.
	 */
	private String sClientCode;
	private FEControlManager feControlMgr;
	/**
	 * Copied into a new list so the Forex removal below affects only this screen; more than one
	 * entry enables the Internal Transfer footer.
	 */
	private ArrayList<String> accountTypeList;

	/**
	 * Runs before onCreate, building every row with only its label and marking all rows visible.
	 */
	public ClientAccount() {
		for (String s : FIELDS) {
			Map<String, String> map = new HashMap<String, String>(2);
			map.put(FIELD, RS.T(s));
			originalList.add(map);
		}

		// The copy holds the same map objects as originalList, so a value put into an originalList
		// map also appears in list.
		list = new ArrayList<Map<String, String>>(originalList);

		this.showMap = new HashMap<String, Boolean>(FIELDS.length + 1);
		for (String s : FIELDS) {
			this.showMap.put(RS.T(s), true);
		}
	}

	/**
	 * Compares day, month and year of the two instants as the Date getters report them in the
	 * default time zone, ignoring time of day.
	 */
	private boolean isCurrentTradeDate() {
		Date accountDate = this.calAccount.getTime();
		Date currentTradeDate = this.tradeDate.getTime();

		return accountDate.getDate() == currentTradeDate.getDate()
				&& accountDate.getMonth() == currentTradeDate.getMonth()
				&& accountDate.getYear() == currentTradeDate.getYear();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_account);
		injectViews();
		// Starts empty so the onResume that follows onCreate loads nothing for an agent until a
		// client code is set.
		this.sClientCode = "";
		this.parent = (TabGroupActivity) getParent();
		this.ac = getApp();
		this.feControlMgr = ac.getFEControlMgr();

		this.accountTypeList = new ArrayList<String>(getApp().getTradeMgr().getControlManager().getAccountTypeList());
		if (serverProperties.isForexBranchHide()) {
			this.accountTypeList.remove("Forex");
		}

		// Rows are hidden by storing false under their label; the keys passed to t here must equal
		// the RS.T labels stored in the constructor, or the entry has no effect.
		if (!serverProperties.isShowPerformanceFees()) {
			this.showMap.put(t("Performance Fees"), false);
		}

		if (!serverProperties.isShowBOE()) {
			this.showMap.put(t("BOE"), false);
		}

		if (!serverProperties.isShowDividend()) {
			this.showMap.put(t("Dividend"), false);
		}		

		// Without detailed commission only one of the two commission rows stays visible, because
		// setAccountValues writes the same total into both.
		if (!serverProperties.isDetailedCommission()) {
			if (serverProperties.bServiceCommission()) {
				this.showMap.put(t("Commission"), false);
			} else {
				this.showMap.put(t("Service Commission"), false);
			}
		}

		if (!serverProperties.getIsPRIMode()) {
			this.showMap.put(t("Lock Amount"), false);
		}

		if (!serverProperties.getIsGenOptionMode()) {
			this.showMap.put(t("Floating Lock Amount"), false);
		}
		
		if (!serverProperties.getIsShowProjectedMargin()) {
			this.showMap.put(t("Projected Margin (%)"), false);
		}

		// Credit branches hide the margin rows and show Credit and Settlement Limit; other
		// branches do the reverse.
		if (serverProperties.getIsCreditBranch()) {
			this.showMap.put(t("Necessary Margin"), false);
			this.showMap.put(t("Variation Margin"), false);
			this.showMap.put(t("Margin Percentage"), false);
			this.showMap.put(t("Projected Margin (%)"), false);
		} else {
			this.showMap.put(t("Credit"), false);
			this.showMap.put(t("Settlement Limit"), false);
		}

		// Binds each row map's FIELD and VALUE entries to the two text views of the row layout.
		this.adapter = new SimpleAdapter(this, this.list,
						R.layout.field_value_itemrow,
						new String[] { FIELD, VALUE },
						new int[] { R.id.tvField, R.id.tvValue }) {
			@Override
			public void setViewText(TextView v, String text) {
				super.setViewText(v, text);
				v.setTextSize(14);
				// Only the value column is recolored: text such as "-12.50" gets the negative
				// color and "12.50" the label color, while empty text keeps its current color.
				if (v.getId() == R.id.tvValue && text.length() > 0) {
					if (text.charAt(0) == '-') {
						v.setTextColor(getResources().getColor(R.color.negativeCurrencyColor));
					} else {
						v.setTextColor(getResources().getColor(R.color.labelColor));
					}
				}
			}
		};

		View vSeparator = getLayoutInflater().inflate(
						android.R.layout.preference_category, null);
		vSeparator.setBackgroundColor(Color.TRANSPARENT); // this is a spacer

		// These footers pass the client code and calAccount to their screens under the given extra
		// names.
		View vOpenPositions = getFooterView(t("Open Positions"),
							OpenPosition.class, "com.zalrilio.openPositionDate");
		View vClosedPositions = getFooterView(t("Closed Positions"),
							ClosePosition.class, "com.zalrilio.closePositionDate");

		getListView().addFooterView(vSeparator);
		getListView().addFooterView(vOpenPositions, null, true);
		getListView().addFooterView(vClosedPositions, null, true);

		// Margin action footers appear only when margin control is enabled and the user is not an
		// agent.
		if (AppContext.getServerProperties().isShowMarginControl()
				&& !this.ac.getUserInfo().getIsAgent()) {
			View vSeparatorvInternalTransfer = getLayoutInflater().inflate(
								android.R.layout.preference_category, null);
			vSeparatorvInternalTransfer.setBackgroundColor(Color.TRANSPARENT); // this is a spacer
			View vSeparatorMarginInOut = getLayoutInflater().inflate(
								android.R.layout.preference_category, null);
			vSeparatorMarginInOut.setBackgroundColor(Color.TRANSPARENT); // this is a spacer
			View vInternalTransfer = null;
			View vMarginIn = null;
			View vMarginOut = null;
			boolean isPaymentEnable = serverProperties.isPaymentEnable();
			String sMarginInSite = serverProperties.getsMarginInSite();
			String sMarginOutSite = serverProperties.getsMarginOutSite();

			// Internal transfer needs write access and at least two account types left after the
			// Forex removal.
			if (!ServerProperties.getInstance().isReadOnly()
					&& this.accountTypeList.size() > 1) {
				vInternalTransfer = getFooterView(
							t("Internal Transfer"),
							InternalTransfer.class,
							"");
			}

			// A configured deposit template wins: each %name% placeholder is replaced with the
			// branch code, user code, session ID or language code; otherwise the payment site gets
			// branch and client code as query parameters.
			if (isPaymentEnable || sMarginInSite != null) {
				String url = null;
				if (sMarginInSite != null) {
					url = sMarginInSite.replace(
								"%nBranchCode%",
								String.valueOf(this.ac.getTradeMgr().getControlManager().getBranchCode())).replace(
										"%sClientCode%", this.ac.getUserInfo().getUserCode()).replace(
												"%sSessionID%", this.ac.getTradeMgr().getControlManager().getSessionID()).replace(
														"%sLang%", this.ac.getResourceBundle().getLangCode());
				}
				else {
					url = serverProperties.getPaymentSite()
							+ "?nBranchCode=" + this.ac.getTradeMgr().getControlManager().getBranchCode()
							+ "&sClientCode=" + this.ac.getUserInfo().getUserCode();
				}
				Intent iQuickMarginBegin = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
				vMarginIn = getFooterView(t("Margin Deposit"),
							iQuickMarginBegin);
			}

			// Withdrawal opens the external template URL when one is configured, and otherwise the
			// in-app WithdrawMargin screen.
			if (!ServerProperties.getInstance().isReadOnly()) {
				if (sMarginOutSite != null) {
					String url =  sMarginOutSite.replace(
							"%nBranchCode%",
							String.valueOf(this.ac.getTradeMgr().getControlManager().getBranchCode())).replace(
									"%sClientCode%", this.ac.getUserInfo().getUserCode()).replace(
											"%sSessionID%", this.ac.getTradeMgr().getControlManager().getSessionID()).replace(
													"%sLang%",  this.ac.getResourceBundle().getLangCode());
					Intent iQuickMarginBegin = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
					vMarginOut = getFooterView(t("Margin Withdrawal"),
							iQuickMarginBegin);					
				}
				else {
					vMarginOut = getFooterView(t("Margin Withdrawal"),
							WithdrawMargin.class,
							"");
				}
			}

			// Spacers are added only between groups that exist, giving the order spacer, internal
			// transfer, spacer, deposit, withdrawal.
			if (vInternalTransfer != null
					|| vMarginIn != null
					|| vMarginOut != null) {
				getListView().addFooterView(vSeparatorvInternalTransfer);
			}

			if (vInternalTransfer != null) {
				getListView().addFooterView(vInternalTransfer);
				if (vMarginIn != null || vMarginOut != null) {
					getListView().addFooterView(vSeparatorMarginInOut);
				}
			}

			if (vMarginIn != null) {
				getListView().addFooterView(vMarginIn);
			}

			// The withdrawal row is built whenever write access allows, but it is shown only with
			// a positive multiplier and when internal-transfer-only mode is off.
			if (vMarginOut != null && 
				serverProperties.getMarginOutMultiply() > 0 &&
				!serverProperties.isInternalTransferOnly()) {
				getListView().addFooterView(vMarginOut);
			}
		}

		// All three calendars use the server's time zone and start at the server trade date; they
		// are separate instances, so moving calAccount leaves the trade date and the picker limit
		// unchanged.
		TimeZone timeZone = TimeZone.getTimeZone(this.ac.getUserInfo().getServerTimeZone());
		this.tradeDate = Calendar.getInstance(timeZone);
		this.tradeDate.setTime(this.ac.getUserInfo().getServerTradeDate());

		this.CALENDAR_TODAY = Calendar.getInstance(timeZone);
		this.CALENDAR_TODAY.setTimeInMillis(this.tradeDate.getTimeInMillis());

		this.calAccount = Calendar.getInstance(timeZone);
		this.calAccount.setTimeInMillis(this.tradeDate.getTimeInMillis());

		this.btnAccountDate.setText(UIHelper.formatDateForDisplay(this.tradeDate));

		if (this.ac.getUserInfo().getIsAgent()) {
			// Agent path: the list adapter is set only after the client list arrives, with the
			// spinner added as a header first; a null result leaves the list without an adapter.
			new AllClientInfoListTask(this.parent, this.ac) {
				@Override
				protected void onPostExecute(FXResponse result) {
					super.onPostExecute(result);
					if (result != null) {
						Spinner spnClient = ClientAccount.this.initClientSpinner((List<FXClientInfo>) result.getResponseObj());
						spnClient.setPrompt(ClientAccount.this.t("Val_Select_Client"));
						ClientAccount.this.getListView().addHeaderView(spnClient);
						ClientAccount.this.setListAdapter(ClientAccount.this.adapter);
					}
				}
			}.execute();


		} else {
			// Non-agent path: the user's own code is the client, and the balance is loaded right
			// away.
			setListAdapter(this.adapter);

			this.sClientCode = this.ac.getUserInfo().getUserCode();
			getAccountBalance();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the periodic P/L refresh only in the case where onResume started it, that is,
		// while the current trade date is shown.
		if (isCurrentTradeDate()) {
			this.feControlMgr.stopRefreshPLCalc();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isCurrentTradeDate()) {
			this.feControlMgr.startRefreshPLCalc();
		}

		// Resetting the counter lets the first failure after a resume retry once before an error
		// dialog appears.
		if (!this.sClientCode.equals("")) {
			this.nResumeSuccessful = 0;
			getAccountBalance();
		}
	}

	/**
	 * Builds a spinner of client codes whose selection sets sClientCode and reloads the balance; a
	 * null list gives an empty spinner and leaves sClientCode unchanged.
	 */
	private Spinner initClientSpinner(List<FXClientInfo> clientInfoList) {
		Spinner spinner = (Spinner) this.parent.getLayoutInflater().inflate(R.layout.drop_down_spinner, null);

		if (clientInfoList != null) {
			String[] clientCodes = new String[clientInfoList.size()];
			for (int i = clientCodes.length - 1; i >= 0; i--) {
				clientCodes[i] = clientInfoList.get(i).getClientCode();
			}

			UIHelper.initSpinner(this, Arrays.asList(clientCodes), spinner);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					sClientCode = (String) parent.getSelectedItem();
					getAccountBalance();
				}

				public void onNothingSelected(AdapterView<?> parent) {
					sClientCode = "";
				}
			});

			// Sets the first code directly so a client is chosen even before any selection event
			// arrives.
			if (clientCodes.length > 0) {
				this.sClientCode = clientCodes[0];
			}
		}

		return spinner;
	}

	/**
	 * Footer row with an arrow that opens cls as a child of the tab group; the client code and
	 * calAccount are read at click time, so they match the current selection. An empty
	 * extraDataName stores the date under the empty key.
	 */
	private View getFooterView(CharSequence title, final Class<? extends Activity> cls, final String extraDataName) {
		View view = getLayoutInflater().inflate(R.layout.field_value_itemrow, null);
		((TextView)view.findViewById(R.id.tvField)).setText(title);
		((TextView)view.findViewById(R.id.tvValue)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow01, 0);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(parent, cls);
				intent.putExtra("com.zalrilio.sClientCode", sClientCode);
				intent.putExtra(extraDataName, DateFormat.format(GET_ACCOUNT_BALANCE_FORMAT, calAccount).toString());
				parent.startChildActivity(intent.getComponent().getClassName(), intent);
			}
		});
		return view;
	}

	/**
	 * Footer row that launches the given intent from this activity itself, outside the tab group's
	 * child stack.
	 */
	private View getFooterView(CharSequence title, final Intent intent) {
		View view = getLayoutInflater().inflate(R.layout.field_value_itemrow, null);
		((TextView)view.findViewById(R.id.tvField)).setText(title);
		((TextView)view.findViewById(R.id.tvValue)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow01, 0);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Each call starts a new task, which reads sClientCode and calAccount when it runs in the
	 * background.
	 */
	private void getAccountBalance() {
		new AccountBalanceTask(this.parent).execute();
	}

	/**
	 * Fills every row from a back-dated result, then applies live margin figures when the current
	 * trade date is shown.
	 */
	private void setAccountValues(FXClientAccountBackDate rst) {
		// For today, Interest is shown only when it is non-null and nonzero; for any earlier date
		// it is shown.
		if (calAccount.get(Calendar.YEAR) == CALENDAR_TODAY.get(Calendar.YEAR)
				&& calAccount.get(Calendar.DAY_OF_YEAR) == CALENDAR_TODAY
				.get(Calendar.DAY_OF_YEAR)) {
			if (rst.getInterest() != null
					&& BigDecimal.ZERO.compareTo(rst.getInterest()) != 0) {
				this.showMap.put(t("Interest"), true);
			} else {
				this.showMap.put(t("Interest"), false);
			}
		} else {
			this.showMap.put(t("Interest"), true);
		}

		// After clearing, each visible row is appended by updateListItem in FIELDS order, so the
		// display order follows FIELDS.
		list.clear();
		list.ensureCapacity(originalList.size());

		int i = 0;
		// The index i must advance in step with FIELDS; row 0 is Account Name and row 24 is
		// Settlement Limit.
		updateListItem(i++, rst.getFirstName() + " " + rst.getLastName());
		updateListItem(i++, btnAccountDate.getText());
		updateListItem(i++, rst.getBranchCurrency());
		updateListItem(i++, formatPrice(rst.getCredit()));
		updateListItem(i++, formatPrice(rst.getPreviousBalance()));
		updateListItem(i++, formatPrice(rst.getMarginDeposit()));
		updateListItem(i++, formatPrice(rst.getMarginWithdrawal()));
		updateListItem(i++, formatPrice(rst.getPL()));

		// Detailed mode splits commission, so a total of 100 with agent commission 30 shows 70 and
		// 30; otherwise both rows get the total and onCreate leaves one visible.
		if (serverProperties.isDetailedCommission()) {
			updateListItem(i++, formatPrice(rst.getCommission().subtract(rst.getAgentCommission())));
			updateListItem(i++, formatPrice(rst.getAgentCommission()));
		} else {
			updateListItem(i++, formatPrice(rst.getCommission()));
			updateListItem(i++, formatPrice(rst.getCommission()));
		}

		updateListItem(i++, formatPrice(rst.getInterest()));
		updateListItem(i++, formatPrice(rst.getDividend()));
		updateListItem(i++, formatPrice(rst.getPerformanceFees()));
		updateListItem(i++, formatPrice(rst.getBOE()));
		updateListItem(i++, formatPrice(rst.getStorageAdjustment()));
		updateListItem(i++, formatPrice(rst.getBalance()));
		updateListItem(i++, formatPrice(rst.getLockAmount()));
		// Row positions are recorded for updateMargin before each of these rows is written.
		this.nFPLIndex = i;
		updateListItem(i++, formatPrice(rst.getFloatingPL()));
		this.nFLAIndex = i;
		updateListItem(i++, formatPrice(rst.getFloatingLockAmount()));
		this.nEMIndex = i;
		BigDecimal numOptionFloatingLockAmount = rst.getLongOptionFloatingPL().add(rst.getShortBinaryPayoutFloatingPL());
		// Works out to Balance + FloatingPL − LockAmount + option amount, e.g. 1000 + 50 − 200 +
		// 30 = 880.
		BigDecimal numEM = rst.getBalance().add(rst.getFloatingPL().subtract(rst.getLockAmount().subtract(numOptionFloatingLockAmount)));
		updateListItem(i++, formatPrice(numEM));
		this.nNMIndex = i;
		updateListItem(i++, formatPrice(rst.getNecessaryMargin()));
		this.nVMIndex = i;
		updateListItem(i++, formatPrice(getVariationMargin(rst, numEM)));
		this.nNMPctIndex = i;
		updateListItem(i++, getCurrentMarginRate(rst, numEM));
		this.nPNMIndex = i;
		updateListItem(i++, getProjectedMargin(rst, numEM));
		updateListItem(i++, formatPrice(rst.getSettlementLimit()));

		// The live figures overwrite the back-dated margin rows only when the current trade date
		// is shown.
		if (isCurrentTradeDate()) {
			updateMargin();
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Recomputes floating P/L, necessary margin, floating lock, effective and variation margin and
	 * the two percentages from the live client data, writing each into the row recorded by
	 * setAccountValues; nothing is written when no client account is found.
	 */
	public void updateMargin() {
		if (this.sClientCode == null) return;

		FXClientAccount client = this.feControlMgr.getClientAccount(this.sClientCode);
		this.feControlMgr.getBranchCurrency();

		if (client != null) {
			BigDecimal numLockAmount = client.getLockAmount();

			BigDecimal numFPL = this.feControlMgr.getClientTotalFPL(this.sClientCode);
			if (numFPL == null) numFPL = new BigDecimal("0");
			updateListItem(this.nFPLIndex, formatPrice(numFPL));

			BigDecimal numPRE = this.feControlMgr.getOutstandingPremium(this.sClientCode);
			if (numPRE == null) numPRE = new BigDecimal("0");

			System.out.println("start - getNecessaryMargin");

			// Necessary margin combines the manager's figure with the client's option necessary
			// margin.
			BigDecimal numNM = this.feControlMgr.getNecessaryMargin(this.sClientCode).add(client.getOptionNM());
			if (numNM == null) numNM = new BigDecimal("0");
			updateListItem(this.nNMIndex, formatPrice(numNM));

			BigDecimal numBalance = client.getBalance();
			if (numBalance == null) numBalance = BigDecimal.ZERO;

			BigDecimal numFloatingLockAmount = this.feControlMgr.getClientTotalFloatingLockAmount(this.sClientCode);
			if (numFloatingLockAmount == null) numFloatingLockAmount = BigDecimal.ZERO;
			updateListItem(this.nFLAIndex, formatPrice(numFloatingLockAmount));

			// Effective margin here is balance + FPL − lock − floating lock, e.g. 1000 + 50 − 200
			// − 30 = 820.
			BigDecimal numEM = numBalance.add(numFPL).subtract(numLockAmount).subtract(numFloatingLockAmount);

			if (numEM == null) {
				System.out.println("EM is null");
			}

			updateListItem(this.nEMIndex, formatPrice(numEM));

			BigDecimal numVM = numEM.subtract(numNM);
			updateListItem(this.nVMIndex, formatPrice(numVM));

			BigDecimal numNMPct = null;
			// Percentage is (EM − premium) / (NM − premium) × 100, computed in double and rounded
			// down to a whole number: EM 820, premium 20 and NM 420 give 800 / 400 × 100 = 200.
			if (!serverProperties.getIsCreditBranch() && numNM.compareTo(BigDecimal.ZERO) != 0) {
				numNMPct = new BigDecimal((numEM.subtract(numPRE).doubleValue()) / (numNM.subtract(numPRE).doubleValue()) * 100);
				numNMPct = DecimalHelper.roundDecimal(numNMPct, 0, BigDecimal.ROUND_DOWN);
			}
			updateListItem(this.nNMPctIndex, numNMPct != null ? DecimalHelper.toPercentageFormat(numNMPct, 0, true) : RS.T("N/A"));

			// Credit branches get "0" in the projected row; otherwise the row holds projected NM
			// plus option NM, followed by its unrounded percentage in parentheses when the divisor
			// is nonzero.
			String sProjectedMargin = RS.T("N/A");
			if (!serverProperties.getIsCreditBranch()) {
				BigDecimal numProjectedNM = this.feControlMgr.getProjectedNecessaryMargin(this.sClientCode);
				numProjectedNM = numProjectedNM.add(client.getOptionNM());
				sProjectedMargin = formatPrice(numProjectedNM);

				BigDecimal numProjectedNMPct = null;
				if (numProjectedNM.subtract(numPRE).compareTo(BigDecimal.ZERO) != 0) {
					numProjectedNMPct = new BigDecimal((numEM.subtract(numPRE).doubleValue()) / (numProjectedNM.subtract(numPRE).doubleValue()) * 100);
				}

				if (numProjectedNMPct != null) {
					String sProjectedNMPct = DecimalHelper.toPercentageFormat(numProjectedNMPct, 0,	true);
					sProjectedMargin += " (" + sProjectedNMPct + ")";
				}

				updateListItem(this.nPNMIndex, sProjectedMargin);
			} else {
				updateListItem(this.nPNMIndex, "0");
			}
		}
	}

	/**
	 * Stores the value in the row at position; a visible row is updated in place when list already
	 * holds its label, or appended from originalList when it does not, while a hidden row keeps
	 * its value but is not shown.
	 */
	private void updateListItem(int position, Object value) {
		Map<String, String> map = this.originalList.get(position);
		map.put(VALUE, value.toString());
		this.originalList.set(position, map);

		if (this.showMap.get(map.get(FIELD)) == true) {
			for (int i = 0; i < this.list.size(); i++) {
				if (this.list.get(i).get(FIELD).equals(map.get(FIELD))) {
					this.list.get(i).put(VALUE, value.toString());
					return;
				}
			}
			this.list.add(this.originalList.get(position));
		}
	}

	/**
	 * Variation margin is effective margin minus the back-dated necessary margin, e.g. 880 − 420 =
	 * 460.
	 */
	private static BigDecimal getVariationMargin(FXClientAccountBackDate rst, BigDecimal numEM) {
		return numEM.subtract(rst.getNecessaryMargin());
	}

	/**
	 * Rate is (EM − premium) / (NM − premium) cut to two decimals, e.g. (880 − 20) / (420 − 20) =
	 * 2.15; RS.T("N/A") is returned when NM is null or equals the premium.
	 */
	private static String getCurrentMarginRate(FXClientAccountBackDate rst, BigDecimal numEM) {
		return (rst.getNecessaryMargin() != null && rst.getNecessaryMargin().subtract(rst.getPremium()).compareTo(BigDecimal.ZERO) != 0) ?
				formatPercentage(numEM.subtract(rst.getPremium()).divide(rst.getNecessaryMargin().subtract(rst.getPremium()), 2, BigDecimal.ROUND_DOWN)) : RS.T("N/A");
	}

	/**
	 * Builds "amount(percent)" from projected margin plus option NM; when projected margin is null
	 * or equals the premium, a pair of RS.T("N/A") texts is returned instead.
	 */
	private String getProjectedMargin(FXClientAccountBackDate rst, BigDecimal numEM) {
		String s = null;

		if (rst.getProjectedMargin() != null && rst.getProjectedMargin().subtract(rst.getPremium()).compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal numRealTimeNM = rst.getProjectedMargin();
			if (rst.getOptionNM() != null) {
				numRealTimeNM = numRealTimeNM.add(rst.getOptionNM());
			}

			BigDecimal numEffMarginWithoutPremium = numEM.subtract(rst.getPremium());
			BigDecimal numNMWithoutPremium = numRealTimeNM.subtract(rst.getPremium());

			// This divide keeps the scale of the dividend and rounds down, so a dividend with two
			// decimals gives a quotient with two decimals.
			BigDecimal numProjectedMarginPercentage = numEffMarginWithoutPremium.divide(numNMWithoutPremium, BigDecimal.ROUND_DOWN);
			String sProjectedMargin = formatPrice(numRealTimeNM);
			String sProjectedMarginPercentage = formatPercentage(numProjectedMarginPercentage);
			s = sProjectedMargin.concat("(").concat(sProjectedMarginPercentage).concat(")");
		}
		else {
			s = RS.T("N/A").concat("(").concat(RS.T("N/A")).concat(")");
		}

		return s;
	}

	private static String formatPrice(BigDecimal price) {
		return Helper.formatAmount(price);
	}

	private static String formatPercentage(BigDecimal percentage) {
		return Helper.PERCENTAGE_FORMAT.format(percentage.doubleValue());
	}

	/**
	 * The dialog is built once through onCreateDialog and reused; OK keeps it open with a toast
	 * for a date after the trade date, and otherwise sets calAccount, relabels the button and
	 * reloads.
	 */
	private Dialog createDatePickerDialog() {
		final Dialog dlg = new Dialog(getParent());
		dlg.setContentView(R.layout.localized_date_picker_dialog);
		dlg.setTitle(t("Date"));
		UIHelper.localizeViews(dlg.getWindow().getDecorView(),
						R.id.btnOK, R.id.btnCancel);
		final LocalizedDatePicker datePickerFrom = (LocalizedDatePicker) dlg
						.findViewById(R.id.datePickerFrom);
		Button btnOK = (Button) dlg.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (validateDateRange(datePickerFrom)) {
					case OK: {
						dlg.dismiss();
						// Only year, month and day change, and calAccount keeps its time of day.
						calAccount.set(datePickerFrom.getYear(),
								datePickerFrom.getMonth(),
								datePickerFrom.getDayOfMonth());
						btnAccountDate.setText(UIHelper.formatDateForDisplay(calAccount));
						getAccountBalance();
						}
						break;
					case EXCEEDS_TODAY:
						Toast.makeText(ClientAccount.this,
							/* L10N */
							t("Date exceeds today"),
							Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.cancel();
			}
		});

		return dlg;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case DIALOG_SELECT_DATE_ID:
				dlg = createDatePickerDialog();
				break;
			default:
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_SELECT_DATE_ID: {
				LocalizedDatePicker datePickerFrom = (LocalizedDatePicker) dialog
				.findViewById(R.id.datePickerFrom);
				// Each time the dialog is shown, the picker is reset to the date currently
				// displayed.
				datePickerFrom.updateDate(this.calAccount.get(Calendar.YEAR),
				this.calAccount.get(Calendar.MONTH),
				this.calAccount.get(Calendar.DAY_OF_MONTH));

				break;
			}
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	private enum DATE_RANGE_STATUS {
		OK, EXCEEDS_TODAY
	};

	/**
	 * Both dates are built at midnight from year, month and day only, so the trade date itself
	 * passes; with trade date the 5th, picking the 6th gives EXCEEDS_TODAY.
	 */
	private DATE_RANGE_STATUS validateDateRange(LocalizedDatePicker from) {
		Calendar calFrom = new GregorianCalendar(from.getYear(),
				from.getMonth(),
				from.getDayOfMonth());
		Calendar calCurrent = new GregorianCalendar(CALENDAR_TODAY
				.get(Calendar.YEAR), CALENDAR_TODAY.get(Calendar.MONTH),
				CALENDAR_TODAY.get(Calendar.DAY_OF_MONTH));
		return calFrom.compareTo(calCurrent) > 0
							? DATE_RANGE_STATUS.EXCEEDS_TODAY
							: DATE_RANGE_STATUS.OK;
	}

	/**
	 * Opens the date dialog, which onPrepareDialog first sets to calAccount.
	 */
	public void btnAccountDate_onClick(View view) {
		showDialog(DIALOG_SELECT_DATE_ID);
	}

	public void ibtnRefresh_onClick(View view) {
		getAccountBalance();
	}

	/**
	 * Fetches the balance off the UI thread; a failure is kept in error rather than thrown, so
	 * onPostExecute handles it on the UI thread.
	 */
	private class AccountBalanceTask extends ASAsyncTask {
		private final Context context;
		private Throwable error;

		public AccountBalanceTask(Context context) {
			this.context = context;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			// The date is formatted when the task runs, so a date picked after execute but before
			// this point is used.
			String sDate = DateFormat.format(GET_ACCOUNT_BALANCE_FORMAT, calAccount).toString();
			FXResponse result = null;

			try {
				result = ClientAccount.this.ac.getTradeMgr().getAccountBalance(sClientCode, sDate);
			} catch (Throwable e) {
				error = e;
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			// The progress dialog is skipped entirely when AppContext.isHorizon() is true, so it
			// is neither shown nor hidden.
			if (!AppContext.isHorizon()) {
				hideProgressDialog();
			}

		}

		@Override
		protected void onPreExecute() {
			if (!AppContext.isHorizon()) {
				showProgressDialog(context,	/* L10N */
					ClientAccount.this.t("Account Summary"), null,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the task and allows it to be
							// interrupted.
							AccountBalanceTask.this.cancel(true);
						}
					});
			}
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			if (!AppContext.isHorizon()) {
				hideProgressDialog();
			}

			// The first failure starts one silent retry and drops the counter to -1; if the retry
			// also fails, the error dialog is shown.
			if (this.error != null) {
				Log.e(tag, "Error in getAccountBalance", this.error);
				if (nResumeSuccessful == 0) {
					getAccountBalance();
					nResumeSuccessful--;
				} else {
					showErrorInDialog(this.error, this.context);
				}
			}

			// A result marks the load successful, so later failures show an error without
			// retrying.
			if (result != null) {
				setAccountValues((FXClientAccountBackDate) result.getResponseObj());
				nResumeSuccessful = 1;
			}
		}

		@Override
		public String getDisplayError(Throwable throwable) {
			// Connection and session failures map to "Network Failure" and process failures to
			// "Err_System_Busy"; any other error reads "Resuming Now" while no load has succeeded
			// since the last reset, and "Error" afterwards.
			return throwable instanceof FXConnectionException
							|| throwable instanceof FXSessionException
							? RS.T("Network Failure")
							: throwable instanceof FXProcessException
								? RS.T("Err_System_Busy")
								: nResumeSuccessful < 1 ? RS.T("Resuming Now") : RS.T("Error");
		}

		@Override
		public void showErrorInDialog(String message, Context context) {
			try {
				new AlertDialog.Builder(context)
					.setMessage(message)
					.setTitle(message.equals(RS.T("Resuming Now"))
									? RS.T("Reconnect")
									: RS.T("Error"))
					.setNeutralButton(RS.T("OK"), null).show();
			} catch (Throwable e) {
				Log.e(tag, "Failed to show error in a dialog", e);
			}
		}
	}
}
