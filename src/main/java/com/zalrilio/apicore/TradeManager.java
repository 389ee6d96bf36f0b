/*
 * Wraps one RequestManager behind a public trading API, and most methods pass their arguments to
 * the reqMgr method of the same name and return its result unchanged, so connection, session,
 * quote and listener state all sit in that one object. The wrapper adds work of its own in a few
 * places. It turns OrderSide, PriceType and LimitType values into int codes with getType(), and it
 * fans batch calls out into one reqMgr call per client, packing the answers into a single
 * FXResponse. It fills the long openGenOptionOrder argument list with fixed values for each option
 * kind, gets agent batch IDs through MiscellaneousWorker, and builds announcement addresses from
 * the first configured announce host.
 */
package com.zalrilio.apicore;

import com.zalrilio.conn.ASConnectionState;
import com.zalrilio.conn.ASConnectionStateListener;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXLimitOrderOpen;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.FXResultSet;
import com.zalrilio.msg.MessageException;
import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.trade.PriceType;
import com.zalrilio.trade.listener.ClientUpdateListener;
import com.zalrilio.trade.listener.EventLogListener;
import com.zalrilio.trade.listener.QuoteListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TradeManager {
	/**
	 * Every public method except getBatchID dereferences this field, so it must be non-null before
	 * any of them runs; it has package visibility and no setter here.
	 */
	RequestManager reqMgr;

	/**
	 * Leaves reqMgr null, so code in the same package has to assign it before the first delegating
	 * call, or that call throws NullPointerException.
	 */
	public TradeManager() {
	}

	/**
	 * Passes the eight arrays to RequestManager in the same order, without checking their lengths
	 * or contents, and creates the only reqMgr this instance ever uses.
	 */
	public TradeManager(String[] sAppIPs, int[] nAppFromPorts, int[] nAppToPorts, boolean[] enableSSLs, String[] sQuoteIPs, int[] nQuoteFromPorts, int[] nQuoteToPorts, String[] sAnnounceHosts) {
		reqMgr = new RequestManager(sAppIPs, nAppFromPorts, nAppToPorts, enableSSLs, sQuoteIPs, nQuoteFromPorts, nQuoteToPorts, sAnnounceHosts);
	}

	/**
	 * Adds nothing to reqMgr's connect; an FXConnectionException from it reaches the caller
	 * unchanged.
	 */
	public void connectToAppServer() throws FXConnectionException {
		reqMgr.connectToAppServer();
	}

	public FXResponse loginUser(String sLoginID, String sPassword, boolean bOverride) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, Exception {
		return reqMgr.loginUser(sLoginID, sPassword, bOverride);
	}

	/**
	 * Same as loginUser, with the extra sFrontEnd string forwarded as the last argument.
	 */
	public FXResponse loginUserByFrontEnd(String sLoginID, String sPassword, boolean bOverride, String sFrontEnd) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, Exception {
		return reqMgr.loginUserByFrontEnd(sLoginID, sPassword, bOverride, sFrontEnd);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse verifyOTP(String sLoginID, String sOTPSecret, String sOTP) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, Exception {
		return reqMgr.verifyOTP(sLoginID, sOTPSecret, sOTP);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse changePassword(String sCurrentPassword, String sNewPassword) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.changePassword(sCurrentPassword, sNewPassword);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse changeServicePassword(String sCurrentPassword, String sNewPassword) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.changeServicePassword(sCurrentPassword, sNewPassword);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse logoutUser() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.logoutUser();
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getAccountBalance(String sClientCode, String sCCY) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getAccountBalance(sClientCode, sCCY);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getOpenPositionRecord(String sClientCode, String sCCY) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getOpenPositionRecord(sClientCode, sCCY);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getLiquidationRecord(String sClientCode, String sCCY) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getLiquidationRecord(sClientCode, sCCY);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse openMarketOrder(String sProductName, BigDecimal nSize, OrderSide nSide, String sClientCode, String sRefID, BigDecimal numPrice, BigDecimal numLimitPrice, BigDecimal numStopPrice, int nPriceDev, PriceType nPriceType, LimitType nLimitSettleType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		// The -1 sits in the argument position where openMarketOrders passes its nBatchID, so a
		// single order is sent with batch ID -1, the same value getBatchID returns when no batch
		// applies.
		return reqMgr.openMarketOrder(sProductName, nSize, nSide.getType(), sClientCode, sRefID, -1, numPrice, numLimitPrice, numStopPrice, nPriceDev, nPriceType.getType(), nLimitSettleType.getType());
	}

	@SuppressWarnings("rawtypes")
	public FXResponse openMarketOrders(String sProductName, BigDecimal[] nSize, OrderSide nSide, String[] sClientCode, String sRefID, int nBatchID, BigDecimal numPrice, BigDecimal numLimitPrice, BigDecimal numStopPrice, int nPriceDev, PriceType nPriceType, LimitType nLimitSettleType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		// One response slot per client code, so nSize must have at least sClientCode.length
		// elements or the loop throws ArrayIndexOutOfBoundsException partway through.
		FXResponse[] fxResponse = new FXResponse[sClientCode.length];
		// Orders go out one at a time in array order with the shared price, side and type
		// settings. If one call throws, the orders already sent stay sent and their responses are
		// lost with the exception.
		for (int i = 0; i < sClientCode.length; i++)
			fxResponse[i] = reqMgr.openMarketOrder(sProductName, nSize[i], nSide.getType(), sClientCode[i], sRefID, nBatchID, numPrice, numLimitPrice, numStopPrice, nPriceDev, nPriceType.getType(), nLimitSettleType.getType());

		// The per-client responses are packed in input order as the response object of a fresh
		// FXResponse; an empty sClientCode array gives a zero-length array inside it.
		FXResponse response = new FXResponse();
		response.setResponseObject(fxResponse);
		return response;
	}

	/**
	 * Returns a server-issued batch ID only for an agent placing orders for more than one client.
	 * Every other case, and any IOException from the lookup, gives -1, which the caller can pass
	 * on to openMarketOrders as a no-batch ID.
	 */
	@SuppressWarnings("rawtypes")
	public int getBatchID(boolean bAgent, int nTotalOrderClient, BigDecimal numPrice, int nSide, ControlManager controlMgr, String[] sClientCodes, BigDecimal[] sizes, int nMarketCode) {
		@SuppressWarnings("rawtypes")
		ArrayList confirmation = new ArrayList();
		@SuppressWarnings("rawtypes")
		ArrayList confirmationObj = new ArrayList();
		confirmationObj.add("Account No.");
		confirmationObj.add("Open/Settle");
		confirmationObj.add("Reply");
		confirmationObj.add("Status");
		confirmationObj.add("Ticket No.");
		confirmationObj.add("Order No");
		confirmationObj.add("Price");
		confirmationObj.add("Size");
		confirmationObj.add("To Settle");
		confirmation.add(confirmationObj);
		int nBatchID;

		if (bAgent) {
			try {
				// A single client, or none, gets no batch: for example nTotalOrderClient of 1
				// returns -1 without contacting the server.
				if (nTotalOrderClient > 1) {
					nBatchID = sendMarketOrderBatchGet(confirmation, numPrice, nSide, controlMgr, sClientCodes, sizes, nMarketCode);
					return nBatchID;
				} else
					return -1;
			} catch (IOException e) {
				System.out.println("IOException in getBatchID");
				return -1;
			}
		} else
			return -1;
	}

	/**
	 * Asks the server for a batch ID covering all the given clients and sizes, and returns the
	 * integer from the nBatchID field of the first result row, or -1 when no row or no parsable
	 * value comes back. A connection failure is the only error passed up, as a bare IOException;
	 * any other failure is printed and ends in -1.
	 */
	@SuppressWarnings({ "rawtypes" })
	private int sendMarketOrderBatchGet(ArrayList confirmation, BigDecimal orderPrice, int nSide, ControlManager controlMgr, String[] sClientCodes, BigDecimal[] sizes, int nMarketCode) throws IOException {
		int i;
		MiscellaneousWorker miscellaneousWorker = new MiscellaneousWorker();
		FXResultSet fxRS = null;
		// Both lists begin with ";" and gain a trailing ";" per entry. For example, codes
		// {"A1","B2"} with sizes {1.5, 2} become ";A1;B2;" and ";1.5;2;".
		String sClientCodes_List = ";";
		String sSizes_List = ";";
		String sSize;
		// Loops over sClientCodes, so sizes needs at least that many elements; a null size is
		// written as the text "null".
		for (i = 0; i < sClientCodes.length; i++) {
			sClientCodes_List = sClientCodes_List.concat(sClientCodes[i]).concat(";");
			// Each size is written with BigDecimal.toString, so its scale carries through: 2.50 is
			// sent as "2.50".
			sSize = "" + sizes[i];
			sSizes_List = sSizes_List.concat(sSize).concat(";");
		}
		try {
			// The session ID and branch code come from the ControlManager passed in, not from
			// reqMgr, so it must be the manager of the current logged-in session.
			fxRS = miscellaneousWorker.getMarketOrderBatch(controlMgr.getSessionID(), controlMgr.getBranchCode(), nMarketCode, nSide, orderPrice, sClientCodes_List, sSizes_List, controlMgr);
			if (fxRS == null) {
				System.out.println("throw new FXConnectionException() in sendMarketOrderBatchGet");
				// A null result set is reported as -1 directly, without the IOException path, so
				// getBatchID returns -1 here as well.
				return -1;
			}
		} catch (FXConnectionException e) {
			System.out.println("FXConnectionException in sendMarketOrderBatchGet - miscellaneousWorker.getMarketOrderBatch");
			// The original exception is dropped; only the IOException type tells getBatchID that
			// the connection failed.
			throw new IOException();
		} catch (Exception e) {
			// Any other failure is only printed; fxRS stays null, so the code below returns -1.
			System.out.println("Exception in sendMarketOrderBatchGet - miscellaneousWorker.getMarketOrderBatch");
		}
		// i is reused from the loop counter as the return value, reset to -1 so that every failure
		// below falls back to "no batch".
		i = -1;
		if (fxRS != null && fxRS.next()) {
			try {
				// Goes through toString so that any field type whose text is an integer works; a
				// missing field (null, so a NullPointerException) or text like "7.0" is caught and
				// leaves -1.
				i = Integer.parseInt(fxRS.get("nBatchID").toString());
			} catch (Exception e) {
				System.out.println("Exception in sendMarketOrderBatchGet - Field nBatchID does not exists");
			}
		}

		return i;
	}

	@SuppressWarnings("rawtypes")
	public FXResponse closeMarketOrder(FXOrderOpen openOrder, BigDecimal nSize, BigDecimal numPrice, String sRefID, int nPriceDev, PriceType nPriceType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		// Settles against a single open order; the overload below takes a consolidated order, and
		// both turn nPriceType into its int code.
		return reqMgr.closeMarketOrder(openOrder, nSize, numPrice, sRefID, nPriceDev, nPriceType.getType());
	}

	@SuppressWarnings("rawtypes")
	public FXResponse closeMarketOrder(FXOrderConsolidate consolidateOrder, BigDecimal nSize, BigDecimal numPrice, String sRefID, int nPriceDev, PriceType nPriceType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.closeMarketOrder(consolidateOrder, nSize, numPrice, sRefID, nPriceDev, nPriceType.getType());
	}
	
	@SuppressWarnings("rawtypes")
	public FXResponse hedgeSettleOrder(String sClientCode, int nMarketCode, BigDecimal numSettleBidPrice, BigDecimal numSettleAskPrice, String nIDs, String sSettleSizes, String sLimitStopCancels, String sAllLimitStopIDs, String sAllReduceToSizes) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		// The ID, size and cancel lists are strings passed on as they are; their format is set by
		// reqMgr and the server, not checked here.
		return reqMgr.hedgeSettleOrder(sClientCode, nMarketCode, numSettleBidPrice, numSettleAskPrice, nIDs, sSettleSizes, sLimitStopCancels, sAllLimitStopIDs, sAllReduceToSizes);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getTradingHistoryRecord(String dtDateFrom, String dtDateTo) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getTradingHistoryRecord(dtDateFrom, dtDateTo);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getLimitOpenRecord() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getLimitOpenRecord();
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getLimitSettleRecord() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getLimitSettleRecord();
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getLimitOpenLog(String dtDateFrom, String dtDateTo) throws MessageException, FXProcessException, FXConnectionException, FXSessionException {
		return reqMgr.getLimitOpenLog(dtDateFrom, dtDateTo);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getLimitSettleLog(String dtDateFrom, String dtDateTo) throws MessageException, FXProcessException, FXConnectionException, FXSessionException {
		return reqMgr.getLimitSettleLog(dtDateFrom, dtDateTo);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse setLimitOpen(String sClientCode, String sProductName, OrderSide nSide, BigDecimal nSize, LimitType nOrderType, BigDecimal numLimitPrice, BigDecimal numStopPrice, BigDecimal numStopLoss, BigDecimal numTakeProfit) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		// Both OrderSide and LimitType are turned into int codes before forwarding; the other
		// price fields pass through as given, nulls included.
		return reqMgr.setLimitOpen(sClientCode, sProductName, nSide.getType(), nSize, nOrderType.getType(), numLimitPrice, numStopPrice, numStopLoss, numTakeProfit);
	}

	/**
	 * Same fan-out as openMarketOrders: one setLimitOpen per client in array order, with nSize
	 * indexed alongside sClientCode. An exception part way leaves the earlier limit orders in
	 * place and returns no array.
	 */
	@SuppressWarnings("rawtypes")
	public FXResponse setLimitOpens(String[] sClientCode, String sProductName, OrderSide nSide, BigDecimal[] nSize, LimitType nOrderType, BigDecimal numLimitPrice, BigDecimal numStopPrice, BigDecimal numStopLoss, BigDecimal numTakeProfit) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		FXResponse[] fxResponse = new FXResponse[sClientCode.length];
		for (int i = 0; i < sClientCode.length; i++)
			fxResponse[i] = reqMgr.setLimitOpen(sClientCode[i], sProductName, nSide.getType(), nSize[i], nOrderType.getType(), numLimitPrice, numStopPrice, numStopLoss, numTakeProfit);

		FXResponse response = new FXResponse();
		response.setResponseObject(fxResponse);
		return response;
	}

	@SuppressWarnings("rawtypes")
	public FXResponse amendLimitOpen(FXLimitOrderOpen order, BigDecimal nSize, LimitType nOrderType, BigDecimal numLimitPrice, BigDecimal numStopPrice, BigDecimal numStopLoss, BigDecimal numTakeProfit) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		// Changes the given order's size, type and prices in one call; only nOrderType is
		// converted here.
		return reqMgr.amendLimitOpen(order, nSize, nOrderType.getType(), numLimitPrice, numStopPrice, numStopLoss, numTakeProfit);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse cancelLimitOpen(FXLimitOrderOpen order) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.cancelLimitOpen(order);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse setLimitSettle(FXOrderOpen order, BigDecimal nSize, LimitType nOrderType, BigDecimal numLimitPrice, BigDecimal numStopPrice) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		// The two setLimitSettle overloads differ only in the order type they attach the limit to,
		// open or consolidated.
		return reqMgr.setLimitSettle(order, nSize, nOrderType.getType(), numLimitPrice, numStopPrice);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse setLimitSettle(FXOrderConsolidate order, BigDecimal nSize, LimitType nOrderType, BigDecimal numLimitPrice, BigDecimal numStopPrice) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.setLimitSettle(order, nSize, nOrderType.getType(), numLimitPrice, numStopPrice);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse cancelLimitSettle(FXLimitOrderSettle order) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.cancelLimitSettle(order);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse amendLimitSettle(FXLimitOrderSettle order, BigDecimal nSize, LimitType nOrderType, BigDecimal numLimitPrice, BigDecimal numStopPrice) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.amendLimitSettle(order, nSize, nOrderType.getType(), numLimitPrice, numStopPrice);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse activateClient(String sClientCode, String sPassword) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.activateClient(sClientCode, sPassword);
	}

	@SuppressWarnings("rawtypes")
	public FXResponse getAllClientInfoList() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getAllClientInfoList();
	}

	@SuppressWarnings("rawtypes")
	public FXResponse deactivateClient(String sClientCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.deactivateClient(sClientCode);
	}

	/**
	 * The returned collections come straight from reqMgr with no copy made in this class.
	 */
	public ArrayList<String> getClientTradableProductList(String sClientCode) {
		return reqMgr.getClientTradableProductList(sClientCode);
	}

	public Map<String, QuotePriceUpdate> getLastestQuoteMap() {
		return reqMgr.getLastestQuoteMap();
	}

	public List<String> getActivatedClientList() {
		return reqMgr.getActivatedClientList();
	}

	public void authUser() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		reqMgr.authUser();
	}

	/**
	 * Starts the client-update feed; listeners added with addClientUpdateListener are registered
	 * on the same reqMgr.
	 */
	public void startClientUpdateListener() {
		reqMgr.startClientUpdateListener();
	}

	/**
	 * Quote listeners added below attach to the same reqMgr whose quote feed this starts.
	 */
	public void startQuoteUpdateListener() {
		reqMgr.startQuoteUpdateListener();
	}

	public void addQuoteListener(QuoteListener listener) {
		reqMgr.addQuoteListener(listener);
	}

	public void removeQuoteListener(QuoteListener listener) {
		reqMgr.removeQuoteListener(listener);
	}

	/**
	 * Takes a single event-log listener, while quote, client-update and connection-state listeners
	 * each have add and remove pairs.
	 */
	public void setEventLogListener(EventLogListener listener) {
		reqMgr.setEventLogListener(listener);
	}

	public void addClientUpdateListener(ClientUpdateListener listener) {
		reqMgr.addClientUpdateListener(listener);
	}

	public void removeClientUpdateListener(ClientUpdateListener listener) {
		reqMgr.removeClientUpdateListener(listener);
	}

	/**
	 * AS and QS settings are separate flags: this one concerns the app-server connection and
	 * setQSAutoReconnect the quote connection.
	 */
	public void setASAutoReconnect(boolean bAuto) {
		reqMgr.setASAutoReconnect(bAuto);
	}

	public void setQSAutoReconnect(boolean bAuto) {
		reqMgr.setQSAutoReconnect(bAuto);
	}

	public boolean getASAutoReconnect() {
		return reqMgr.getASAutoReconnect();
	}

	public boolean getQSAutoReconnect() {
		return reqMgr.getQSAutoReconnect();
	}

	public BigDecimal getTodayTotalNecessaryMargin(String sClientCode) {
		return reqMgr.getTodayTotalNecessaryMargin(sClientCode);
	}

	public ASConnectionState getASConnectionState() {
		return reqMgr.getASConnectionState();
	}

	public void addASConnectionStateListener(ASConnectionStateListener listener) {
		reqMgr.addASConnectionStateListener(listener);
	}

	public void removeASConnectionStateListener(ASConnectionStateListener listener) {
		reqMgr.removeASConnectionStateListener(listener);
	}

	/**
	 * Suspend and resume notices are forwarded; the long-suspension flag is for reqMgr to use when
	 * it resumes.
	 */
	public void onAppSuspended() {
		reqMgr.onAppSuspended();
	}

	public void onAppResumed(boolean isSuspendedForLongTime) {
		reqMgr.onAppResumed(isSuspendedForLongTime);
	}

	/**
	 * The same ControlManager getAnnouncementHost reads its session ID and login ID from.
	 */
	public ControlManager getControlManager() {
		return reqMgr.getControlManager();
	}

	public FXResponse loginUserByAutoSwitch(String sAccountType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, IOException {
		return reqMgr.loginUserByAutoSwitch(sAccountType);
	}

	/**
	 * Unlike the market-order calls, option side and type arrive as plain int codes with no enum
	 * conversion.
	 */
	public FXResponse openOptionOrder(boolean bAgent, String sClientCode, int nOptionType, int nSide, BigDecimal nOrderSize, BigDecimal numOrderPrice, int nOptionExpiryDays, BigDecimal numAutoClose, BigDecimal numAutoCloseSpread, String sRemark) throws FXSessionException, FXConnectionException, FXProcessException {
		return reqMgr.openOptionOrder(bAgent, sClientCode, nOptionType, nSide, nOrderSize, numOrderPrice, nOptionExpiryDays, numAutoClose, numAutoCloseSpread, sRemark);
	}

	public FXResponse getOptionDNTPlanList(int nMarketCode) throws FXSessionException, FXConnectionException, FXProcessException {
		return reqMgr.getOptionDNTPlanList(nMarketCode);
	}

	public FXResponse getOptionDNTPlanReturnRateList(int nPlanID) throws FXSessionException, FXConnectionException, FXProcessException {
		return reqMgr.getOptionDNTPlanReturnRateList(nPlanID);
	}

	public FXResponse getOptionPlanReturnByTimeSpan(Integer nPlanID, Integer nStrategy, int nMarketCode, int nOptionType, int nSystemBranch) throws FXSessionException, FXConnectionException, FXProcessException {
		return reqMgr.getOptionPlanReturnByTimeSpan(nPlanID, nStrategy, nMarketCode, nOptionType, nSystemBranch);
	}

	public FXResponse openBinOrder(int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nStrategy, BigDecimal nOrderSize, int nHr, BigDecimal numUpperBarrier, int nPlanID, BigDecimal numReturnRate, BigDecimal numLowerBarrier, int nMinute, int nSecond, BigDecimal numRequestPrice, Timestamp dtFxiDate) throws FXSessionException, FXConnectionException, FXProcessException {
		// Sends a general option order with fixed option-type code 12, no order ID, and default
		// values in the strategy-side-count-delivery slots. numUpperBarrier fills two argument
		// positions, and every slot not named by a parameter is passed as null or 0.
		return reqMgr.openGenOptionOrder(null, nBranchCode, sClientCode, bAgent, nMarketCode, 12, nStrategy, 0, 1, 0, nOrderSize, dtFxiDate, nHr, null, numUpperBarrier, null, null, null, numRequestPrice, numUpperBarrier, null, null, null, null, null, null, null, null, null, null, 0, nPlanID, numReturnRate, null, null, numLowerBarrier, nMinute, nSecond, null, null, null, null, null, null, null);
	}

	public FXResponse openDNTOrder(Long nID, int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, BigDecimal nOrderSize, BigDecimal numUpperBarrier, BigDecimal numLowerBarrier, BigDecimal numRequestUpper, String sRemark, int nMaxDevRange, int nPlanID, BigDecimal numSpeadReturn, int nUBSeq, int nLBSeq, BigDecimal numRequestLower, Timestamp dtOptionExpiry, int nCutTime) throws FXSessionException, FXConnectionException, FXProcessException {
		// Uses plan kind FXGenOptionPlan.N_PRI with the caller's nID, puts the upper and lower
		// barriers and their requested levels in their own slots, and sends an empty string ahead
		// of the remark.
		return reqMgr.openGenOptionOrder(nID, nBranchCode, sClientCode, bAgent, nMarketCode, FXGenOptionPlan.N_PRI, 0, 0, 1, 0, nOrderSize, dtOptionExpiry, nCutTime, null, null, null, numUpperBarrier, numLowerBarrier, null, numRequestUpper, null, null, null, null, null, null, null, "", sRemark, null, nMaxDevRange, nPlanID, numSpeadReturn, nUBSeq, nLBSeq, numRequestLower, null, null, null, null, null, null, null, null, null);
	}

	public FXResponse getOptionPlanList(int nMarketCode, int nOptionType) throws FXSessionException, FXConnectionException, FXProcessException {
		// Passing null as the client code makes this the form without a client filter; the
		// overload below forwards a given client code.
		return reqMgr.getOptionPlanList(nMarketCode, nOptionType, null);
	}

	public FXResponse getOptionPlanList(int nMarketCode, int nOptionType, String sClientCode) throws FXSessionException, FXConnectionException, FXProcessException {
		return reqMgr.getOptionPlanList(nMarketCode, nOptionType, sClientCode);
	}

	public FXResponse getOptionPricing(int nBranchCode, int nMarketCode, int nOptionType, int nOrderSide, int nStrategy, Date dtOptionExpiryDate, BigDecimal numCurrentBid, BigDecimal numCurrentAsk, BigDecimal numStrikePrice, BigDecimal numTrigger, BigDecimal numHiTrigger, BigDecimal numLoTrigger, BigDecimal numOrderSize, int nOptionExpiryType, String sClientCode, int nPlanID, boolean bSettle) throws FXSessionException, FXConnectionException, FXProcessException {
		return reqMgr.getOptionPricing(nBranchCode, nMarketCode, nOptionType, nOrderSide, nStrategy, dtOptionExpiryDate, numCurrentBid, numCurrentAsk, numStrikePrice, numTrigger, numHiTrigger, numLoTrigger, numOrderSize, nOptionExpiryType, sClientCode, nPlanID, bSettle);
	}

	public FXResponse getOptionSettlePricing(FXOrderConsolidate oOrder, BigDecimal numOptionSize, BigDecimal priceAsk, BigDecimal priceBid) throws FXSessionException, FXConnectionException, FXProcessException {
		// Unpacks the branch code, client code and ID from the consolidated order, so a null
		// oOrder throws NullPointerException before reqMgr is called.
		return reqMgr.getOptionSettlePricing(oOrder.getnBranchCode(), oOrder.getsClientCode(), oOrder.getnID(), numOptionSize, priceAsk, priceBid);
	}

	public FXResponse settleGenOptionOrder(int nBranchCode, String sClientCode, boolean bAgent, long nItemID, BigDecimal numOptionSize, BigDecimal numMarkup, BigDecimal numRequestPrice, BigDecimal numOptPrice, BigDecimal numMarkdown, BigDecimal numLProfitCut, BigDecimal numSProfitCut, BigDecimal numDiscountPrice, BigDecimal numSQtyCut) throws FXSessionException, FXConnectionException, FXProcessException {
		return reqMgr.settleGenOptionOrder(nBranchCode, sClientCode, bAgent, nItemID, numOptionSize, numMarkup, numRequestPrice, numOptPrice, numMarkdown, numLProfitCut, numSProfitCut, numDiscountPrice, numSQtyCut);
	}

	public FXResponse openVanillaOrder(int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nStrategy, BigDecimal nOrderSize, BigDecimal numSpotReference, int nPlanID, BigDecimal numSpreadReference, int nDeliveryType, int nSide, BigDecimal numStrike, BigDecimal numPremium, BigDecimal numSettlementAmount, BigDecimal numDelta, BigDecimal numVega, BigDecimal numVol, Timestamp dtExpiryTrade, int nCutTime, BigDecimal numOptPremiumRaw, BigDecimal numOptPrice, BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, BigDecimal numMarkupPct3, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) throws FXSessionException, FXConnectionException, FXProcessException {
		// Vanilla orders use FXGenOptionPlan.N_VANILLA and pass nDeliveryType; the pricing, Greek,
		// markup and exchange-rate values go into the same trailing slots openBinaryOrder uses.
		return reqMgr.openGenOptionOrder(null, nBranchCode, sClientCode, bAgent, nMarketCode, FXGenOptionPlan.N_VANILLA, nStrategy, nSide, 1, nDeliveryType, nOrderSize, dtExpiryTrade, nCutTime, null, numStrike, null, null, null, numPremium, numSpotReference, numSettlementAmount, numVol, numDelta, null, numVega, null, null, null, null, null, 0, nPlanID, null, null, null, numSpreadReference, null, null, numOptPremiumRaw, numOptPrice, numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2);
	}

	public FXResponse openBinaryOrder(int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nStrategy, BigDecimal nOrderSize, BigDecimal numSpotReference, int nPlanID, BigDecimal numSpreadReference, int nSide, BigDecimal numStrike, BigDecimal numPremium, BigDecimal numSettlementAmount, BigDecimal numDelta, BigDecimal numVega, BigDecimal numVol, Timestamp dtExpiryTrade, int nCutTime, BigDecimal numPayoutRate, BigDecimal numOptPremiumRaw, BigDecimal numOptPrice, BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, BigDecimal numMarkupPct3, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) throws FXSessionException, FXConnectionException, FXProcessException {
		// Binary orders use FXGenOptionPlan.N_BINARY and pass null where vanilla passes the
		// delivery type, so that parameter must be a boxed type. numPayoutRate takes the slot that
		// openBinOrder fills with its return rate.
		return reqMgr.openGenOptionOrder(null, nBranchCode, sClientCode, bAgent, nMarketCode, FXGenOptionPlan.N_BINARY, nStrategy, nSide, 1, null, nOrderSize, dtExpiryTrade, nCutTime, null, numStrike, null, null, null, numPremium, numSpotReference, numSettlementAmount, numVol, numDelta, null, numVega, null, null, null, null, null, 0, nPlanID, numPayoutRate, null, null, numSpreadReference, null, null, numOptPremiumRaw, numOptPrice, numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2);
	}
	/**
	 * Takes Date values, while getTradingHistoryRecord and the limit logs take their date ranges
	 * as strings.
	 */
	public FXResponse getConsolidateHistoricalOrderList(Date dtDateFrom, Date dtDateTo) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getConsolidateHistoricalOrderList(dtDateFrom, dtDateTo);
	}
	public FXResponse getConsolidateOrderList() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getConsolidateOrderList();
	}
	@SuppressWarnings("rawtypes")
	public FXResponse getConsolidateOpenPositionRecord(String sClientCode, Date dtTrade) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getConsolidateOpenPositionRecord(sClientCode, dtTrade);
	}
	@SuppressWarnings("rawtypes")
	public FXResponse getConsolidateLiquidationRecord(String sClientCode, Date dtTrade) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getConsolidateLiquidationRecord(sClientCode, dtTrade);
	}
	/**
	 * The client codes travel as one string; reqMgr's int answer is returned as is.
	 */
	public int getUserSessionOverrideCheckByAgent(String sClientCodes) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		return reqMgr.getUserSessionOverrideCheckByAgent(sClientCodes);
	}
	/**
	 * Builds the announcement page address by appending the path, then the session ID, the
	 * platform, the current login ID, a fixed theme value and the last announcement ID as query
	 * parameters. The values are joined as given with no encoding, so each must already be valid
	 * in a query string.
	 */
	public String getAnnouncementHost(String sPlatform, String sLastAnnounceID) {
		ControlManager cm = reqMgr.getControlManager();
		// Only the first announce host is used, so an empty host array throws
		// ArrayIndexOutOfBoundsException. The host must end with a path separator because
		// "announcement/" is appended directly.
		String sAnnouncementHost = reqMgr.getsAnnounceHosts()[0] + "announcement/announcement.asp?SessionID=" + cm.getSessionID() + "&Platform=" + sPlatform + "&LoginID=" + cm.getUserInfo().getLoginID() + "&sTheme=Auton&sLastID=" + sLastAnnounceID;
		return sAnnouncementHost;
	}
	public String getBaseAnnouncementHost() {
		// Gives the same base address getAnnouncementHost builds on, without the page name or
		// query string.
		return reqMgr.getsAnnounceHosts()[0] + "announcement/";
	}
}
