/*
 * Builds and sends requests that open market orders, settle them singly or as a combined hedge
 * batch, and open option orders. Each public method fills a CommandBuilder with positional fields,
 * sends it through controlMgr.sendRequestReply, decodes a result set with ModelHelper and logs it
 * through controlMgr.onEventLog before returning. openMarketOrder delegates field building to a
 * private helper, while the other methods build their requests inline. No state is kept, and
 * openOptionOrder is the only method that reads the session ID and branch code from controlMgr
 * instead of taking them as arguments.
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

public class MarketOrderWorker {
	
	/**
	 * This method only sends and logs; every field decision is made in
	 * createCommandOpenMarketOrder.
	 */
	public static NResultSet openMarketOrder(ControlManager controlMgr, String sSessionID, boolean bAgent, String sClientCode, int nBranchCode, int nMarketCode, int nSide, BigDecimal	nOrderSize, BigDecimal numOrderPrice, int nLimitSettleType, BigDecimal numLimitPrice, BigDecimal	numStopPrice, String sReference, int nBatchID, int nPriceDev, int nPriceType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException
	{		
		CommandBuilder cmd = createCommandOpenMarketOrder(sSessionID, bAgent, sClientCode, nBranchCode, nMarketCode, nSide, nOrderSize, numOrderPrice, nLimitSettleType, numLimitPrice, numStopPrice, sReference, nBatchID, nPriceDev, nPriceType);
		GMessage reply = controlMgr.sendRequestReply(cmd);
		
		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		controlMgr.onEventLog(1, "Open Market Order " + rst);
		return rst;	
	}
	
	/**
	 * The add calls fix the position of each field, including the constant true and the typed
	 * nulls, so they must stay in this order. A null price argument throws NullPointerException at
	 * signum().
	 */
	private static CommandBuilder createCommandOpenMarketOrder(String sSessionID, boolean bAgent, String sClientCode, int nBranchCode, int nMarketCode, int nSide, BigDecimal	nOrderSize, BigDecimal numOrderPrice, int nLimitSettleType, BigDecimal numLimitPrice, BigDecimal	numStopPrice, String sReference, int nBatchID, int nPriceDev, int nPriceType) throws MessageException
	{
		CommandBuilder cmd = new CommandBuilder("OPEN_MARKET_ORDER", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(sClientCode);
		cmd.add(nBranchCode);
		cmd.add(nMarketCode);
		// A constant true fills this slot on every call, as it does after the market code in
		// settleMarketOrder.
		cmd.add(true);
		cmd.add(nSide);
		cmd.add((nOrderSize));
		// An order price of zero or less is sent as null. For example, 0 goes out as null, while
		// 1.1050 is sent unchanged.
		cmd.add(numOrderPrice.signum() <= 0 ? null : (numOrderPrice));
		// Settle types 1, 2 and 3 map to codes 3, 4 and 5. Any other value, including 0, is sent
		// as 3.
		switch (nLimitSettleType)				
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
		cmd.add(numLimitPrice.signum() <= 0 ? null : numLimitPrice);
		cmd.add(numStopPrice.signum() <= 0 ? null : numStopPrice);
		cmd.add(sReference);
		// Only exactly -1 becomes null; other negatives, such as -2, are sent as they are.
		if (nBatchID == -1)
		{
			cmd.add((Integer)null);
		}		
		else
		{
			cmd.add(nBatchID);			
		}				
		// These four typed nulls fill the slots between the batch ID and the price deviation. The
		// casts choose the add overload for each null.
		cmd.add((String)null);
		cmd.add((BigDecimal)null);
		cmd.add((BigDecimal)null);
		cmd.add((String)null);
		cmd.add(nPriceDev);
		cmd.add(nPriceType);
		return cmd;
	}
	
	public static NResultSet settleMarketOrder(ControlManager controlMgr, String sSessionID, boolean	bAgent, long nID, String sClientCode, int nBranchCode, int nMarketCode, int nSide, BigDecimal nSettleSize, BigDecimal numSettlePrice, boolean bLimitStopCancel, String sLimitStopIDs, String sReduceToSizes, String sRefID, int nPriceDev, int nPriceType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("SETTLE_MARKET_ORDER", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(nID);
		cmd.add(sClientCode);
		cmd.add(nBranchCode);
		cmd.add(nMarketCode);
		cmd.add(true);
		cmd.add((nSide));
		cmd.add((nSettleSize));
		// A settle price of zero or less is sent as null, while nSettleSize is sent as given.
		if (numSettlePrice.signum() <= 0) {
			cmd.add((BigDecimal)null);
		} else {
			cmd.add((numSettlePrice));
		}
		cmd.add(bLimitStopCancel);
		cmd.add(sLimitStopIDs);
		cmd.add(sReduceToSizes);
		cmd.add(sRefID);
		cmd.add((String)null);
		cmd.add(nPriceDev);
		cmd.add(nPriceType);
		GMessage reply = controlMgr.sendRequestReply(cmd);
		
		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		controlMgr.onEventLog(1, "Close Market Order " + rst);
		return rst;	
	}
	
	/**
	 * Field order differs from the other requests: branch code comes before client code. Bid and
	 * ask prices are sent unchanged, with no null mapping for zero or negative values. The IDs,
	 * sizes and cancel flags are each sent as a single string.
	 */
	public static NResultSet combineHedgeSettleOrder(ControlManager controlMgr, String sSessionID, boolean bAgent,
			int nBranchCode, String sClientCode, int nMarketCode, BigDecimal numSettleBidPrice, BigDecimal	numSettleAskPrice, String  nIDs, String  sSettleSizes, String  sLimitStopCancels, String  sAllLimitStopIDs, String  sAllReduceToSizes) throws FXProcessException, FXConnectionException, FXSessionException, MessageException
	{
		CommandBuilder cmd = new CommandBuilder("COMBINE_HEDGE_SETTLE_MARKET_ORDER", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);		
		cmd.add(nBranchCode);
		cmd.add(sClientCode);
		cmd.add(nMarketCode);
		cmd.add(numSettleBidPrice);
		cmd.add(numSettleAskPrice);
		cmd.add(nIDs);
		cmd.add(sSettleSizes);
		cmd.add(sLimitStopCancels);
		cmd.add(sAllLimitStopIDs);
		cmd.add(sAllReduceToSizes);
		GMessage reply = controlMgr.sendRequestReply(cmd);

		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		controlMgr.onEventLog(1, "Combine Hedge Settle Market Order " + rst);
		return rst;	
	}	
	
	/**
	 * Every price, the strike level, the payout rate and the cut date string are sent unchanged.
	 */
	public static NResultSet openOptionOrder(ControlManager controlMgr, boolean bAgent, String sClientCode, int nOptionID,int nSide, BigDecimal nOrderSize, BigDecimal numOrderPrice, int nOptionExpiryType, BigDecimal numStrikeLevel, BigDecimal numPayoutRate, String sCutDate) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("OPEN_OPTION_ORDER", (byte) 2);
		cmd.add(controlMgr.getSessionID());
		cmd.add(bAgent);
		cmd.add(sClientCode);
		cmd.add(controlMgr.getBranchCode());
		cmd.add(nOptionID);
		cmd.add(nSide);
		cmd.add(nOrderSize);
		cmd.add(numOrderPrice);
		cmd.add(nOptionExpiryType);
		cmd.add(numStrikeLevel);
		cmd.add(numPayoutRate);
		cmd.add(sCutDate);
		GMessage reply = controlMgr.sendRequestReply(cmd);
		
		NResultSet rst = ModelHelper.getNResultSetResult(reply);
		controlMgr.onEventLog(1, "Open Option Order " + rst);
		return rst;		
	}	
}
