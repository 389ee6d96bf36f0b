package com.zalrilio.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.apicore.AccountWorker;
import com.zalrilio.apicore.ControlManager;
import com.zalrilio.apicore.FEControlManagerInterface;
import com.zalrilio.apicore.FXCalcWorker;
import com.zalrilio.apicore.MiscellaneousWorker;
import com.zalrilio.apicore.QSManager;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.model.CloseExRate;
import com.zalrilio.model.FXBranchCurrency;
import com.zalrilio.model.FXBranchSetting;
import com.zalrilio.model.FXClient;
import com.zalrilio.model.FXClientAccount;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXCurrencyPair;
import com.zalrilio.model.FXLimitOrderOpen;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;
import com.zalrilio.model.FXOrderConsolidateHistorical;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.MatrixPL;
import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.quote.IFETimerListener;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.listener.FEClientUpdateListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Front-end control manager: the screens' view of the trading session. It is a facade over the
 * ControlManager / TradeManager of AppContext, keeps the client product parameters, client
 * accounts and order lists the screens read, owns the floating P/L calculation (IFXOrderPLManager)
 * and a one-second timer, and receives the client updates of the ControlManager.<br>
 * The getters are called on the UI thread and never send requests; the lists are reloaded by
 * init/refreshAllOrderList (in a background task) and by the client update thread.
 */
public class FEControlManager implements FEControlManagerInterface, FEClientUpdateListener {
	private static final String tag = "FEControlManager";

	/**
	 * Receives the new product parameter list whenever it changes. It may be called off the UI
	 * thread.
	 */
	public interface ClientProductParamListener {
		void onClientProductParamChange(List<FXClientProductParam> productParamList);
	}

	/** product parameters; replaced (never changed in place) on every change */
	private volatile List<FXClientProductParam> productParamList = new ArrayList<FXClientProductParam>();
	private volatile Map<String, FXClientProductParam> mapProductParam = new HashMap<String, FXClientProductParam>(); // <clientCode_marketCode, param>
	private volatile Map<Integer, FXCurrencyPair> mapCurrencyPair = new HashMap<Integer, FXCurrencyPair>(); // <marketCode, pair>
	private volatile Map<String, FXClientAccount> mapClientAccount = new HashMap<String, FXClientAccount>(); // <clientCode, account>

	/** order lists; replaced on every reload */
	private volatile List<FXOrderConsolidate> openOrderConsolidateList = new ArrayList<FXOrderConsolidate>();
	private volatile List<FXOrderConsolidateHistorical> closeOrderConsolidateList = new ArrayList<FXOrderConsolidateHistorical>();
	private volatile List<FXLimitOrderOpen> limitOpenList = new ArrayList<FXLimitOrderOpen>();
	private volatile List<FXLimitOrderSettle> limitSettleList = new ArrayList<FXLimitOrderSettle>();

	/** listeners */
	private final ListenerManager<ClientProductParamListener> clientProductParamListenerManager = new ListenerManager<ClientProductParamListener>();
	private final List<OrderListener> orderListListenerList = new CopyOnWriteArrayList<OrderListener>();
	private final List<IFETimerListener> timerListenerList = new CopyOnWriteArrayList<IFETimerListener>();

	/** floating P/L */
	private IFXOrderPLManager plManager;
	private int nRefreshPLCalcCount = 0;

	/** time: server clock minus local clock, from the last client update (ms) */
	private volatile long nServerLocalTimeDiff;
	private volatile boolean bServerTimeReceived = false;
	private TimerSecondThread timerSecondThread;

	/** the session's TradeManager, kept from init: a manager that a logout leaves behind still answers for it */
	private volatile TradeManager tradeMgr;

	public FEControlManager() {
	}

	/*
	 * ///////////////////////////////// begin : start-up
	 */
	/**
	 * Called once the user is logged in (and again after an account switch). In a background task
	 * with a progress dialog it hooks this manager into the ControlManager (client updates and
	 * setFEControlManagerInstance), loads the security setting, the latest setting list (branch
	 * setting, product parameters, client accounts), the product setting and price maps and the
	 * order lists, starts the P/L calculation, the timer and the client update listener, and then
	 * starts next (nothing when next is null), finishing activity if bFinishActivity.<br>
	 * When the password must be changed first the callers pass the ChangePassword intent as next;
	 * the order lists are not loaded then, because the server refuses them until the password is
	 * changed (ChangePassword calls refreshAllOrderList afterwards).
	 */
	public void init(final Activity activity, final Intent next, final boolean bFinishActivity, final boolean forceChangePassword) {
		tradeMgr = AppContext.getInstance().getTradeMgr();
		new ASAsyncTask() {
			private Throwable t;

			@Override
			protected void onPreExecute() {
				showProgressDialog(activity, null, null, null);
			}

			@Override
			protected FXResponse doInBackground(Void... params) {
				try {
					TradeManager tradeMgr = getTradeMgr();
					ControlManager controlMgr = tradeMgr.getControlManager();

					controlMgr.setFEControlManagerInstance(FEControlManager.this);
					tradeMgr.addClientUpdateListener(FEControlManager.this);

					MiscellaneousWorker.refreshSecuritySetting(controlMgr, controlMgr.getBranchCode(), controlMgr.getIsAgent() ? "Agent" : "Client");
					loadLatestSetting(true);
					Helper.setBigDecimalFormatCurrency(controlMgr.getBranchCurrency());
					controlMgr.refreshProductSetting();
					controlMgr.refreshPriceRateUpdateMap();

					if (!forceChangePassword) {
						loadOrderLists();
					}

					startPLCalculateManager();
					startTimerSecondThread();
					tradeMgr.startClientUpdateListener();
				} catch (Throwable t) {
					this.t = t;
				}
				return null;
			}

			@Override
			protected void onPostExecute(FXResponse result) {
				hideProgressDialog();
				if (t != null) {
					Log.e(tag, "Error in init", t);
					showErrorInDialog(t, activity);
					return;
				}
				orderListChanged();
				startNextActivity(activity, next, bFinishActivity);
			}
		}.execute();
	}

	/**
	 * Reloads the latest setting list and all order lists in a background task with a progress
	 * dialog, tells the order list listeners, then starts next (finishing activity if
	 * bFinishActivity). Used after a forced password change and after agents activate clients.
	 */
	public void refreshAllOrderList(final Activity activity, final Intent next, final boolean bFinishActivity) {
		new ASAsyncTask() {
			private Throwable t;

			@Override
			protected void onPreExecute() {
				showProgressDialog(activity, null, null, null);
			}

			@Override
			protected FXResponse doInBackground(Void... params) {
				try {
					loadLatestSetting(false);
					loadOrderLists();
				} catch (Throwable t) {
					this.t = t;
				}
				return null;
			}

			@Override
			protected void onPostExecute(FXResponse result) {
				hideProgressDialog();
				if (t != null) {
					Log.e(tag, "Error in refreshAllOrderList", t);
					showErrorInDialog(t, activity);
					return;
				}
				orderListChanged();
				startNextActivity(activity, next, bFinishActivity);
			}
		}.execute();
	}

	private void startNextActivity(Activity activity, Intent next, boolean bFinishActivity) {
		if (next != null) {
			activity.startActivity(next);
			if (bFinishActivity) {
				activity.finish();
			}
		}
	}

	/**
	 * Reloads the latest setting list of the session; called by the client update thread when the
	 * client list changed (e.g. a client was suspended). Failures are only logged.
	 */
	@Override
	public void refreshLatestSetting(boolean bInit) {
		try {
			loadLatestSetting(bInit);
		} catch (Exception e) {
			getControlMgr().onEventLog(3, "Error in refreshLatestSetting", e);
		}
	}

	/**
	 * GET_LATEST_SETTING_LIST reply, read by index: [0] branch setting (compressed NRecord),
	 * [1] client product parameters and [2] client accounts (compressed NResultSets); the fourth
	 * item is not read. The branch setting is installed only when bInit; afterwards the client
	 * update thread keeps it current.
	 */
	private void loadLatestSetting(boolean bInit) throws Exception {
		ControlManager controlMgr = getControlMgr();
		NRecord rec = AccountWorker.refreshLatestSetting(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent(), controlMgr.getBranchCode());

		if (bInit) {
			controlMgr.setBranchSetting(new FXBranchSetting(ModelHelper.compressByteToNRecord((byte[]) rec.getValueByIndex(0))));
		}

		ArrayList productParams = ModelHelper.nResultSetToProductParamList(ModelHelper.compressByteToNResultSet((byte[]) rec.getValueByIndex(1)));
		ArrayList clientAccounts = ModelHelper.nResultSetToArrayList(ModelHelper.compressByteToNResultSet((byte[]) rec.getValueByIndex(2)));

		setClientAccounts(clientAccounts, true);
		setProductParams(productParams, true);
	}

	/**
	 * Consolidated orders, limit open / settle orders and today's closed positions of the
	 * activated clients. A list the server refuses (reply other than 1) is left empty.
	 */
	@SuppressWarnings("unchecked")
	private void loadOrderLists() throws Exception {
		TradeManager tradeMgr = getTradeMgr();
		ControlManager controlMgr = tradeMgr.getControlManager();
		FXResponse response;

		List<FXOrderConsolidate> newOpenOrderList = new ArrayList<FXOrderConsolidate>();
		response = tradeMgr.getConsolidateOrderList();
		if (response.getReply() == 1) {
			newOpenOrderList.addAll((List<FXOrderConsolidate>) response.getResponseObj());
		}

		List<FXLimitOrderOpen> newLimitOpenList = new ArrayList<FXLimitOrderOpen>();
		response = tradeMgr.getLimitOpenRecord();
		if (response.getReply() == 1) {
			newLimitOpenList.addAll((List<FXLimitOrderOpen>) response.getResponseObj());
		}

		List<FXLimitOrderSettle> newLimitSettleList = new ArrayList<FXLimitOrderSettle>();
		response = tradeMgr.getLimitSettleRecord();
		if (response.getReply() == 1) {
			newLimitSettleList.addAll((List<FXLimitOrderSettle>) response.getResponseObj());
		}

		List<FXOrderConsolidateHistorical> newCloseOrderList = new ArrayList<FXOrderConsolidateHistorical>();
		Date dtTrade = controlMgr.getUserInfo().getServerTradeDate();
		for (String sClientCode : new ArrayList<String>(controlMgr.getActivatedClientList())) {
			response = tradeMgr.getConsolidateLiquidationRecord(sClientCode, dtTrade);
			if (response.getReply() == 1) {
				newCloseOrderList.addAll((List<FXOrderConsolidateHistorical>) response.getResponseObj());
			}
		}

		openOrderConsolidateList = newOpenOrderList;
		limitOpenList = newLimitOpenList;
		limitSettleList = newLimitSettleList;
		closeOrderConsolidateList = newCloseOrderList;
	}

	/**
	 * With bReplace the list replaces all product parameters; otherwise it replaces those of the
	 * clients it contains. The listeners get the new list.
	 */
	private synchronized void setProductParams(List productParams, boolean bReplace) {
		List<FXClientProductParam> newList = new ArrayList<FXClientProductParam>();
		if (!bReplace) {
			Set<String> updatedClients = new HashSet<String>();
			for (Object obj : productParams) {
				updatedClients.add(((FXClientProductParam) obj).getClientCode());
			}
			for (FXClientProductParam param : productParamList) {
				if (!updatedClients.contains(param.getClientCode())) {
					newList.add(param);
				}
			}
		}
		for (Object obj : productParams) {
			newList.add((FXClientProductParam) obj);
		}

		Map<String, FXClientProductParam> newMap = new HashMap<String, FXClientProductParam>();
		Map<Integer, FXCurrencyPair> newPairs = new HashMap<Integer, FXCurrencyPair>();
		for (FXClientProductParam param : newList) {
			newMap.put(getProductParamKey(param.getClientCode(), param.getMarketCode()), param);
			if (!newPairs.containsKey(param.getMarketCode())) {
				newPairs.put(param.getMarketCode(), new FXCurrencyPair(param.getMarketCode(), param.getDescription(), param.getMarketType(),
						param.getBidSide(), param.getAskSide(), param.getDecimal(), param.getPipette(), param.getQSDescription()));
			}
		}

		mapProductParam = newMap;
		mapCurrencyPair = newPairs;
		productParamList = newList;

		for (ClientProductParamListener listener : clientProductParamListenerManager.snapshot()) {
			try {
				listener.onClientProductParamChange(newList);
			} catch (Throwable t) {
				Log.e(tag, "onClientProductParamChange", t);
			}
		}
	}

	/**
	 * With bReplace the list replaces all client accounts; otherwise only those it contains.
	 */
	private synchronized void setClientAccounts(List clientAccounts, boolean bReplace) {
		Map<String, FXClientAccount> newMap = bReplace ? new HashMap<String, FXClientAccount>() : new HashMap<String, FXClientAccount>(mapClientAccount);
		for (Object obj : clientAccounts) {
			if (obj instanceof FXClientAccount) {
				newMap.put(((FXClientAccount) obj).getClientCode(), (FXClientAccount) obj);
			}
		}
		mapClientAccount = newMap;
	}

	private static String getProductParamKey(String sClientCode, int nMarketCode) {
		return sClientCode + "_" + nMarketCode;
	}
	/*
	 * ///////////////////////////////// end : start-up
	 */

	/*
	 * ///////////////////////////////// begin : facade
	 */
	private TradeManager getTradeMgr() {
		return tradeMgr != null ? tradeMgr : AppContext.getInstance().getTradeMgr();
	}

	public ControlManager getControlMgr() {
		return getTradeMgr().getControlManager();
	}

	public QSManager getQSManager() {
		return getControlMgr().getQSManager();
	}

	public FXBranchSetting getBranchSetting() {
		return getControlMgr().getBranchSetting();
	}

	public FXBranchCurrency getBranchCurrency() {
		return getControlMgr().getBranchCurrency();
	}

	public List<FXClient> getClientList() {
		return getControlMgr().getClientList();
	}

	/**
	 * Null without a trade manager: the quote-only board builds its ProductQuotes before login.
	 */
	public BigDecimal getPrevClosingPrice(int nMarketCode) {
		if (getTradeMgr() == null) return null;
		return getControlMgr().getPrevClosingPrice(nMarketCode);
	}

	public CloseExRate getCloseExRate(int nMarketCode) {
		return getControlMgr().getCloseExRate(nMarketCode);
	}

	public MatrixPL getMatrixPL(int nBranchCurrency, int nProductCurrency, int nMarketCode) {
		return getControlMgr().getMatrixPL(nBranchCurrency, nProductCurrency, nMarketCode);
	}

	/**
	 * Stop loss / take profit orders are enabled by the branch setting.
	 */
	public boolean isSLTP() {
		FXBranchSetting branchSetting = getBranchSetting();
		return branchSetting != null && branchSetting.isEnableSLTP();
	}
	/*
	 * ///////////////////////////////// end : facade
	 */

	/*
	 * ///////////////////////////////// begin : product parameters and accounts
	 */
	/**
	 * The same list object is returned until the parameters change.
	 */
	public List<FXClientProductParam> getProductParamList() {
		return productParamList;
	}

	/**
	 * Returns null when the client has no parameter for the market.
	 */
	public FXClientProductParam getProductParam(String sClientCode, int nMarketCode) {
		return mapProductParam.get(getProductParamKey(sClientCode, nMarketCode));
	}

	public ListenerManager<ClientProductParamListener> getClientProductParamListenerManager() {
		return clientProductParamListenerManager;
	}

	/**
	 * Spot FX / CFD trading: every product except options (master type 3).
	 */
	public boolean isProductSupportFX(FXClientProductParam param) {
		return param != null && param.getMasterType() != null && !FXCalcWorker.isOption(param.getMasterType());
	}

	/**
	 * sOptionList holds the option types the product can be traded with, as numbers separated by
	 * any non-digit (e.g. "2;8;11;12"): 2 vanilla, 8 binary, 11 DNT/PRI, 12 short-term binary.
	 */
	public boolean isProductSupportOption(FXClientProductParam param, int nOptionType) {
		if (param == null || param.GetOptionList() == null) {
			return false;
		}
		for (String sType : param.GetOptionList().split("[^0-9]+")) {
			if (sType.length() > 0 && Integer.parseInt(sType) == nOptionType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Built from the product parameters; null for a market no parameter names.
	 */
	public FXCurrencyPair getFXCurrencyPair(int nMarketCode) {
		return mapCurrencyPair.get(nMarketCode);
	}

	public FXClientAccount getClientAccount(String sClientCode) {
		return mapClientAccount.get(sClientCode);
	}
	/*
	 * ///////////////////////////////// end : product parameters and accounts
	 */

	/*
	 * ///////////////////////////////// begin : order lists
	 */
	/**
	 * All consolidated orders of the session (open, pending, limit, SL/TP rows).
	 */
	public List<FXOrderConsolidate> getOpenOrderConsolidateList() {
		return openOrderConsolidateList;
	}

	/**
	 * The consolidated orders that are not options.
	 */
	public List<FXOrderConsolidate> getOpenOrderFXList() {
		return byOptionType(openOrderConsolidateList, false, -1);
	}

	/**
	 * The consolidated option orders of one option type, or of all types for -1.
	 */
	public List<FXOrderConsolidate> getOpenOrderGenOptionList(int nOptionType) {
		return byOptionType(openOrderConsolidateList, true, nOptionType);
	}

	/**
	 * The orders that are options (of one option type, or of all types for -1), or that are not.
	 */
	private static <T extends FXConsolidateOrderModel> List<T> byOptionType(List<T> orders, boolean option, int nOptionType) {
		List<T> list = new ArrayList<T>();
		for (T order : orders) {
			if (order.isOption() == option && (!option || nOptionType == -1 || order.getnOptionType().intValue() == nOptionType)) {
				list.add(order);
			}
		}
		return list;
	}

	/**
	 * Outstanding positions (FXOrderOpen) of the activated clients, as kept by the ControlManager.
	 */
	public List<FXOrderOpen> getOpenPositionRecord() {
		ControlManager controlMgr = getControlMgr();
		List<FXOrderOpen> list = new ArrayList<FXOrderOpen>();
		for (String sClientCode : new ArrayList<String>(controlMgr.getActivatedClientList())) {
			List<FXOrderOpen> clientList = controlMgr.getTodayOpenedPositions(sClientCode);
			if (clientList != null) {
				list.addAll(clientList);
			}
		}
		return list;
	}

	/**
	 * Returns null when no outstanding position has this ID.
	 */
	public FXOrderOpen getFXOrderOpenOrder(long nID) {
		for (FXOrderOpen order : getOpenPositionRecord()) {
			if (order.getID() != null && order.getID().longValue() == nID) {
				return order;
			}
		}
		return null;
	}

	/**
	 * Today's closed positions that are not options.
	 */
	public List<FXOrderConsolidateHistorical> getCloseConsolidateFXPositionRecord() {
		return byOptionType(closeOrderConsolidateList, false, -1);
	}

	/**
	 * Today's closed option positions of one option type, or of all types for -1.
	 */
	public List<FXOrderConsolidateHistorical> getCloseConsolidateOptionPositionRecord(int nOptionType) {
		return byOptionType(closeOrderConsolidateList, true, nOptionType);
	}

	public List<FXLimitOrderOpen> getLimitOpenList() {
		return limitOpenList;
	}

	public List<FXLimitOrderSettle> getLimitSettleList() {
		return limitSettleList;
	}

	/**
	 * Size of the pending (dealer) settle orders of a position; zero when there are none.
	 */
	public BigDecimal getMarketSettlePendingSize(long nID) {
		BigDecimal numSize = BigDecimal.ZERO;
		for (FXOrderConsolidate order : openOrderConsolidateList) {
			if (order.isPendingClose() && order.getnID() != null && order.getnID().longValue() == nID && order.getnSize() != null) {
				numSize = numSize.add(order.getnSize());
			}
		}
		return numSize;
	}

	public void addOrderListListener(OrderListener listener) {
		if (!orderListListenerList.contains(listener)) {
			orderListListenerList.add(listener);
		}
	}

	public void removeOrderListListener(OrderListener listener) {
		orderListListenerList.remove(listener);
	}

	public List<OrderListener> getOrderListListenerList() {
		return orderListListenerList;
	}

	/**
	 * Tells the order list listeners and recalculates the floating P/L of the new lists.
	 */
	private void orderListChanged() {
		for (OrderListener listener : orderListListenerList) {
			try {
				listener.onOrderListChange();
			} catch (Throwable t) {
				Log.e(tag, "onOrderListChange", t);
			}
		}
		IFXOrderPLManager mgr = plManager;
		if (mgr != null && isRefreshPLCalc()) {
			mgr.recalculateOrderPL(null, null);
		}
	}
	/*
	 * ///////////////////////////////// end : order lists
	 */

	/*
	 * ///////////////////////////////// begin : floating P/L and margin
	 */
	private synchronized void startPLCalculateManager() {
		if (plManager != null) {
			plManager.clearAllFloatingPL();
		}
		plManager = new IFXOrderPLManager(this);
	}

	/**
	 * Detaches the P/L calculation from the quotes (at logout).
	 */
	public synchronized void stopPLCalculateManager() {
		if (plManager != null) {
			plManager.clearAllFloatingPL();
			plManager = null;
		}
	}

	/**
	 * Screens showing floating P/L call start on resume and stop on pause; the P/L is recalculated
	 * on quote changes while at least one of them is shown.
	 */
	public void startRefreshPLCalc() {
		synchronized (this) {
			nRefreshPLCalcCount++;
		}
		IFXOrderPLManager mgr = plManager;
		if (mgr != null) {
			mgr.recalculateOrderPL(null, null);
		}
	}

	public synchronized void stopRefreshPLCalc() {
		if (nRefreshPLCalcCount > 0) {
			nRefreshPLCalcCount--;
		}
	}

	public synchronized boolean isRefreshPLCalc() {
		return nRefreshPLCalcCount > 0;
	}

	/**
	 * Returns null before the order's P/L has been calculated.
	 */
	public BigDecimal getOrderFloatingPL(long nID) {
		IFXOrderPLManager mgr = plManager;
		return mgr == null ? null : mgr.getFloatingPL(nID);
	}

	public BigDecimal getClientTotalFPL(String sClientCode) {
		IFXOrderPLManager mgr = plManager;
		return mgr == null ? null : mgr.getClientTotalFPL(sClientCode);
	}

	/**
	 * Floating amount of the client's options that is not available as margin: the floating P/L
	 * of the long options plus that of the short binaries.
	 */
	public BigDecimal getClientTotalFloatingLockAmount(String sClientCode) {
		IFXOrderPLManager mgr = plManager;
		if (mgr == null) {
			return null;
		}
		BigDecimal numLongOption = mgr.getClientTotalLongOptionFPL(sClientCode);
		BigDecimal numShortBinary = mgr.getClientTotalShortBinaryFPL(sClientCode);
		return (numLongOption == null ? BigDecimal.ZERO : numLongOption).add(numShortBinary == null ? BigDecimal.ZERO : numShortBinary);
	}

	/**
	 * Premium paid for the client's outstanding options.
	 */
	public BigDecimal getOutstandingPremium(String sClientCode) {
		BigDecimal numPremium = BigDecimal.ZERO;
		for (FXOrderConsolidate order : getOpenOrderGenOptionList(-1)) {
			if (order.isOutstandingOrder() && order.getsClientCode().equals(sClientCode) && order.getNumOptPremiumOpen() != null) {
				numPremium = numPremium.add(order.getNumOptPremiumOpen());
			}
		}
		return getBranchCurrency().round(numPremium);
	}

	/**
	 * Necessary margin of the client's spot positions (margin by product parameters).
	 */
	public BigDecimal getNecessaryMargin(String sClientCode) {
		return FXCalcWorker.getNecessaryMargin(sClientCode, productParamList, openOrderConsolidateList, getBranchCurrency(),
				false, getControlMgr(), getBranchSetting(), getQSManager().getStreamProductTradingList());
	}

	/**
	 * Necessary margin with the margin-by-price products repriced at the current quotes.
	 */
	public BigDecimal getProjectedNecessaryMargin(String sClientCode) {
		return FXCalcWorker.getNecessaryMargin(sClientCode, productParamList, openOrderConsolidateList, getBranchCurrency(),
				true, getControlMgr(), getBranchSetting(), getQSManager().getStreamProductTradingList());
	}
	/*
	 * ///////////////////////////////// end : floating P/L and margin
	 */

	/*
	 * ///////////////////////////////// begin : time
	 */
	/**
	 * Server clock minus local clock, from the last client update (0 before the first one).
	 */
	private long getServerLocalTimeDiff() {
		return bServerTimeReceived ? nServerLocalTimeDiff : 0;
	}

	/**
	 * Current time on the server's wall clock: the calendar's fields read the server's local time
	 * (ControlManager.getServerLocalTimeZoneAdjust is the local zone offset minus the server's).
	 */
	public Calendar getCurrentServerTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getCurrentLocalTime().getTime() - getControlMgr().getServerLocalTimeZoneAdjust());
		return cal;
	}

	/**
	 * Current time, corrected by the server clock; comparable with the server's timestamps.
	 */
	public Date getCurrentLocalTime() {
		return new Date(System.currentTimeMillis() + getServerLocalTimeDiff());
	}

	public void addTimerListener(IFETimerListener listener) {
		if (!timerListenerList.contains(listener)) {
			timerListenerList.add(listener);
		}
	}

	public void removeTimerListener(IFETimerListener listener) {
		timerListenerList.remove(listener);
	}

	private synchronized void startTimerSecondThread() {
		if (timerSecondThread == null || !timerSecondThread.isAlive()) {
			timerSecondThread = new TimerSecondThread();
			timerSecondThread.start();
		}
	}

	public synchronized void stopTimerSecondThread() {
		if (timerSecondThread != null) {
			timerSecondThread.setStop();
			timerSecondThread = null;
		}
	}

	/**
	 * Ticks once a second, at the start of each local second, to the timer listeners.
	 */
	private class TimerSecondThread extends Thread {
		private volatile boolean bStop = false;

		TimerSecondThread() {
			super("TimerSecondThread");
			setDaemon(true);
		}

		void setStop() {
			bStop = true;
			interrupt();
		}

		@Override
		public void run() {
			while (!bStop) {
				try {
					Thread.sleep(1000 - System.currentTimeMillis() % 1000);
				} catch (InterruptedException e) {
				}
				if (bStop) {
					break;
				}
				try {
					Date serverTime = getCurrentServerTime().getTime();
					Date localTime = getCurrentLocalTime();
					for (IFETimerListener listener : timerListenerList) {
						try {
							listener.OnTimerSecondUpdated(serverTime, localTime);
						} catch (Throwable t) {
							Log.e(tag, "OnTimerSecondUpdated", t);
						}
					}
				} catch (Throwable t) {
					Log.e(tag, "TimerSecondThread", t);
				}
			}
		}
	}
	/*
	 * ///////////////////////////////// end : time
	 */

	/*
	 * ///////////////////////////////// begin : client updates (client update thread)
	 */
	@Override
	public void onClientProductParamChanged(ArrayList productParams) {
		setProductParams(productParams, false);
	}

	@Override
	public void onClientAccountChanged(ArrayList clientAccounts) {
		setClientAccounts(clientAccounts, false);
	}

	/**
	 * Some order list changed (also sent periodically): reload the lists from the server.
	 */
	@Override
	public void onOrderListChanged() {
		try {
			loadOrderLists();
		} catch (Exception e) {
			getControlMgr().onEventLog(3, "Error in reloading the order lists", e);
			return;
		}
		orderListChanged();
	}

	/**
	 * The ControlManager has already stored the new positions per client.
	 */
	@Override
	public void onOpenPositionChanged(ArrayList openPositions) {
		orderListChanged();
	}

	@Override
	public void onOrderConsolidateChanged(ArrayList orderConsolidates) {
		openOrderConsolidateList = new ArrayList<FXOrderConsolidate>(orderConsolidates);
		orderListChanged();
	}

	@Override
	public void onOrderConsolidateHistChanged() {
		onOrderListChanged();
	}

	/**
	 * The closed, limit open and limit settle lists come with onOrderListChanged, which the
	 * ControlManager sends first in the same update; these lists need nothing more.
	 */
	@Override
	public void onClosedPositionChanged(ArrayList closedPositions) {
	}

	@Override
	public void onLimitOpenChanged(ArrayList limitOpens) {
	}

	@Override
	public void onLimitSettleChanged(ArrayList limitSettles) {
	}

	@Override
	public void onDailyOrderChanged(ArrayList dailyOrders) {
	}

	@Override
	public void onServerTimeChanged(Date serverTime, long serverLocalTimeDiff) {
		nServerLocalTimeDiff = serverLocalTimeDiff;
		bServerTimeReceived = true;
	}

	/**
	 * Exchange rates of the branch setting enter the floating P/L.
	 */
	@Override
	public void onBranchSettingChanged() {
		IFXOrderPLManager mgr = plManager;
		if (mgr != null && isRefreshPLCalc()) {
			mgr.recalculateOrderPL(null, null);
		}
	}

	/**
	 * Closing, open and close exchange rate prices.
	 */
	@Override
	public void onPriceRateUpdateMapChanged() {
		getControlMgr().refreshPriceRateUpdateMap();
	}

	/**
	 * The polling intervals stay as the ControlManager sets them.
	 */
	@Override
	public void onInitClientUpdateThreadIntervals() {
	}

	/**
	 * Lost / resumed connections and invalid sessions are handled by ASConnectionStateHandler and
	 * TabMain.
	 */
	@Override
	public void onAppServerLost() {
	}

	@Override
	public void onAppServerResume() {
	}

	@Override
	public void onUserSessionInvalid() {
	}

	@Override
	public void onUserSessionInvalid(int status) {
	}

	@Override
	public void onClientSessionInvalid(String[] sClientCode) {
	}
	/*
	 * ///////////////////////////////// end : client updates
	 */
}
