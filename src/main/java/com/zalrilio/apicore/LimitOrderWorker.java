/*
 * Builds, sends and decodes requests that set, cancel and fetch limit-open and limit-settle
 * orders. Each method fills a CommandBuilder with positional fields, sends it through
 * controlMgr.sendRequestReply, decodes the reply with ModelHelper and logs the outcome through
 * controlMgr.onEventLog before returning it. No state is kept; the caller passes the session ID
 * and agent flag on every call. The set and cancel requests are logged on every successful call,
 * while the two fetch requests log only when controlMgr.isDebugEnabled() is true.
 */
package com.zalrilio.apicore;

import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.model.CommandBuilder;
import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.NResultSet;

import java.math.BigDecimal;

public class LimitOrderWorker {
	/**
	 * The add calls fix the position of each field, so reordering them changes the request. A null
	 * price argument throws NullPointerException at its compareTo before anything is sent.
	 */
	public static NResultSet setLimitOpenWithSLTPEx(ControlManager controlMgr, String sSessionID, boolean bAgent, long nLimitOpenID, String sClientCode, int nBranchCode, int nMarketCode, int nSide, BigDecimal nSize, int nOrderType, BigDecimal	numLimitPrice, BigDecimal numStopPrice, BigDecimal numStopLoss, BigDecimal numTakeProfit) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("SET_LIMIT_OPEN_ORDER_SLTP", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		// A negative ID is sent as a null field: -1 becomes null, while 0 is sent as 0. The
		// (Integer) cast picks which add overload receives the null.
		if (nLimitOpenID < 0)
		{
			cmd.add((Integer)null);
		}
		else
		{
			cmd.add(nLimitOpenID); // NLIMIT_OPEN_ID
		}
		cmd.add(sClientCode);
		cmd.add(nBranchCode);
		cmd.add(nMarketCode);
		cmd.add(nSide);
		cmd.add(nSize);
		// The caller's types 1, 2 and 3 map to codes 3, 4 and 5. Any other value, such as 0 or 7,
		// falls back to 3, the same as 1.
		switch (nOrderType)
		{
			case 1:
				cmd.add(3); //limit order
				break;
			case 2:
				cmd.add(4); //stop order
				break;
			case 3:
				cmd.add(5); //stop limit order
				break;
			default:
				cmd.add(3); //limit order
				break;
		}
		
		// A price of zero or less is sent as null, so a caller passes 0 to leave a price unset.
		// For example, a stop loss of 0 goes out as null, while 1.2345 is sent unchanged.
		cmd.add((numLimitPrice.compareTo(BigDecimal.ZERO) <= 0 ? null : numLimitPrice));
		cmd.add((numStopPrice.compareTo(BigDecimal.ZERO) <= 0 ? null : numStopPrice));
		cmd.add((numStopLoss.compareTo(BigDecimal.ZERO) <= 0 ? null : numStopLoss));
		cmd.add((numTakeProfit.compareTo(BigDecimal.ZERO) <= 0 ? null : numTakeProfit));
		// Any exception from the send or the decode propagates, so nothing is logged for a failed
		// request.
		GMessage reply = controlMgr.sendRequestReply(cmd);
		
		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		controlMgr.onEventLog(1, "Set Limit Open " + rst);
		return rst;
	}	
	
	/**
	 * The ID is sent as given; the negative-to-null substitution used by setLimitOpenWithSLTPEx is
	 * not applied here.
	 */
	public static int cancelLimitOpen(ControlManager controlMgr, String sSessionID, boolean bAgent, long nLimitOpenID, String sClientCode, int nBranchCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("CANCEL_LIMIT_OPEN_ORDER", (byte) 1);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(nLimitOpenID);
		cmd.add(sClientCode);
		cmd.add(nBranchCode);
		GMessage reply = controlMgr.sendRequestReply(cmd);
		int retval = ModelHelper.getIntResult(reply);
		controlMgr.onEventLog(1, "Cancel Limit Open " + retval);
		return retval;		
	}
	
	/**
	 * nID is always sent as given, and only nLimitStopID is nulled when negative. This request
	 * carries a limit price and a stop price but no stop-loss or take-profit fields.
	 */
	public static NResultSet setLimitSettleEx(ControlManager controlMgr, String sSessionID, boolean bAgent, long nID, int nLimitStopID, String sClientCode, int nBranchCode, int nMarketCode, int nSide, BigDecimal	nSize, int nOrderType, BigDecimal numLimitPrice, BigDecimal numStopPrice) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("SET_LIMIT_SETTLE_ORDER", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(nID);
		if (nLimitStopID < 0)
		{
			cmd.add((Integer)null);
		}
		else
		{
			cmd.add(nLimitStopID); // NLIMIT_STOP_ORDER_ID
		}
		cmd.add(sClientCode);
		cmd.add(nBranchCode);
		cmd.add(nMarketCode);
		cmd.add((nSide));
		cmd.add((nSize));
		switch (nOrderType)
		{
			case 1:
				cmd.add(3); //limit order
				break;
			case 2:
				cmd.add(4); //stop order
				break;
			case 3:
				cmd.add(5); //stop limit order
				break;
			default:
				cmd.add(3); //limit order
				break;
		}
		// signum() <= 0 is the same test as compareTo(BigDecimal.ZERO) <= 0 above, so zero or
		// negative prices go out as null.
		cmd.add(numLimitPrice.signum() <= 0 ? null : numLimitPrice);
		cmd.add(numStopPrice.signum() <= 0 ? null : numStopPrice);
		GMessage reply = controlMgr.sendRequestReply(cmd);
		
		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		controlMgr.onEventLog(1, "Set Limit Settle " + rst);
		return rst;
	}	
	
	/**
	 * Both IDs are sent unchanged, so a negative stop ID is not turned into null here as it is in
	 * setLimitSettleEx.
	 */
	public static int cancelLimitStop(ControlManager controlMgr, String sSessionID, boolean bAgent, long nID, int nLimitStopID, String sClientCode, int nBranchCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("CANCEL_LIMIT_SETTLE_ORDER", (byte) 1);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(nID);
		cmd.add(nLimitStopID);
		cmd.add(sClientCode);
		cmd.add(nBranchCode);
		GMessage reply = controlMgr.sendRequestReply(cmd);
		int retval = ModelHelper.getIntResult(reply);
		controlMgr.onEventLog(1, "Cancel Limit Settle " + retval);
		return retval;		
	}
	
	public static NResultSet getLimitOpenRecord(ControlManager controlMgr, String sSessionID, boolean bAgent) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("GET_LIMIT_OPEN_ORDER", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		GMessage reply = controlMgr.sendRequestReply(cmd);
		
		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		// The result-set string is built only inside this check, so nothing is formatted when
		// debug is off.
		if (controlMgr.isDebugEnabled())
			controlMgr.onEventLog(0, "Get Limit Open " + rst);
		return rst;
	}
	
	public static NResultSet getLimitSettleRecord(ControlManager controlMgr, String sSessionID, boolean bAgent) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("GET_LIMIT_SETTLE_ORDER", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		// This fixed literal is a third argument that getLimitOpenRecord does not send.
		cmd.add("1;8;430");
		GMessage reply = controlMgr.sendRequestReply(cmd);
		
		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		if (controlMgr.isDebugEnabled())
			controlMgr.onEventLog(0, "Get Limit Settle " + rst);
		return rst;
	}
}
