/*
 * Wraps the general-option commands of a remote server as static calls. Each method builds a
 * CommandBuilder from a command name and the byte 2, appends its arguments in a fixed order, and
 * sends it through ControlManager.sendRequestReply. It then unpacks the reply into an NResultSet
 * with ModelHelper, logs that result and returns it. No state is kept here: the session ID and the
 * transport both come from the ControlManager passed in, and any exception from sending or
 * unpacking reaches the caller unchanged.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static methods, so nothing is shared between calls. Whatever an instance of the
 * caller's ControlManager holds is the only context a call runs in.
 */
public class OptionWorker { 
    /**
     * Asks for the DNT plans of one market by sending the session ID and then the market code.
     */
    public static NResultSet getOptionDNTPlanList(ControlManager controlMgr, int nMarketCode) throws 
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("GET_GEN_OPTION_DNT_PLAN", (byte) 2);
        // The session ID leads the argument list here and in most commands below.
        cmd.add(controlMgr.getSessionID());
        cmd.add(nMarketCode);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        // This log line runs only when both the send and the unpacking have succeeded. The result
        // set enters the text through its string form.
        controlMgr.onEventLog(1, "Get Gen Option DNT Plan " + rst);
        return rst;
    }
    
    /**
     * Asks for the return rates of a single plan, keyed by nPlanID, with the session ID first.
     */
    public static NResultSet getOptionDNTPlanReturnRateList(ControlManager controlMgr, int nPlanID) throws 
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("GET_GEN_OPTION_DNT_RETURN_RATE", (byte) 2);
        cmd.add(controlMgr.getSessionID());
        cmd.add(nPlanID);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        controlMgr.onEventLog(1, "Get Gen Option DNT Plan Return Rate " + rst);
        return rst;
    }
    
    /**
     * nPlanID and nStrategy are boxed Integers, so callers can pass null for them, unlike the int
     * market, option type and branch codes. All five follow the session ID in the order of the
     * parameter list.
     */
    public static NResultSet getOptionPlanReturnByTimeSpan(ControlManager controlMgr, 
        Integer nPlanID, Integer nStrategy, 
        int nMarketCode, int nOptionType, int nBranchCode) throws 
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("GET_GEN_OPTION_RETURN_RATE", (byte) 2);
        cmd.add(controlMgr.getSessionID());
        cmd.add(nPlanID);
        cmd.add(nStrategy);
        cmd.add(nMarketCode);
        cmd.add(nOptionType);
        cmd.add(nBranchCode);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        controlMgr.onEventLog(1, "Get Gen Option Plan Return Rate " + rst);
        return rst;
    }
    
    /**
     * Opens a general option order. After the session ID it appends 45 values, one add call for
     * each parameter except controlMgr. Several of them are boxed types that a caller may leave
     * null.
     */
    public static NResultSet openGenOptionOrder(ControlManager controlMgr, Long nID, 
        int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nOptionType, 
        int nStrategy, int nSide, int nScenGroupID, Integer nDeliveryType, BigDecimal nOrderSize, 
        Timestamp dtExDate, int nCutTime, Timestamp dtSpot, BigDecimal numStrike, BigDecimal numTrigger,
        BigDecimal numHiTrigger, BigDecimal numLoTrigger, BigDecimal numOptPremium, BigDecimal numSpotReference,
        BigDecimal numSettlementAmount, BigDecimal numOutVolity, BigDecimal numOutDelta, BigDecimal numOutGamma,
        BigDecimal numOutVega, BigDecimal numOutPhi, BigDecimal numOutRho, String sOutParams, String sRemark,
        Integer nBatchID, int nMaxDevRange, int nPlanID, BigDecimal numPayoutRate, Integer nUBSeq,
        Integer nLBSeq, BigDecimal numSpreadReference, Integer nCutTimeSecond, Integer nTimeSpanSecond,
        BigDecimal numOptPremiumRaw, BigDecimal numOptPrice, 
        BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, BigDecimal numMarkupPct3,
        BigDecimal numExchangeRate, BigDecimal numExchangeRate2) throws 
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("OPEN_GENERAL_OPTION_ORDER", (byte) 2);
        cmd.add(controlMgr.getSessionID());
        cmd.add(nID);
        cmd.add(nBranchCode);
        cmd.add(sClientCode);
        // bAgent goes in as a boolean here. The early-settle command instead encodes the same flag
        // as an int.
        cmd.add(bAgent);
        cmd.add(nMarketCode);
        cmd.add(nOptionType);
        cmd.add(nStrategy);
        cmd.add(nSide);
        cmd.add(nScenGroupID);
        cmd.add(nDeliveryType);
        cmd.add(nOrderSize);
        cmd.add(dtExDate);
        cmd.add(nCutTime);
        cmd.add(dtSpot);
        cmd.add(numStrike);
        cmd.add(numTrigger);
        cmd.add(numHiTrigger);
        cmd.add(numLoTrigger);
        cmd.add(numOptPremium);
        cmd.add(numSpotReference);
        cmd.add(numSettlementAmount);
        cmd.add(numOutVolity);
        cmd.add(numOutDelta);
        cmd.add(numOutGamma);
        cmd.add(numOutVega);
        cmd.add(numOutPhi);
        cmd.add(numOutRho);
        cmd.add(sOutParams);
        cmd.add(sRemark);
        cmd.add(nBatchID);
        // nMaxDevRange and nPlanID are plain ints and cannot be null, while nBatchID beside them
        // is boxed.
        cmd.add(nMaxDevRange);
        cmd.add(nPlanID);
        cmd.add(numPayoutRate);
        cmd.add(nUBSeq);
        cmd.add(nLBSeq);
        cmd.add(numSpreadReference);
        cmd.add(nCutTimeSecond);
        cmd.add(nTimeSpanSecond);        
        cmd.add(numOptPremiumRaw);
        cmd.add(numOptPrice);
        cmd.add(numMarkupPct1);
        cmd.add(numMarkupPct2);
        // The add calls, not the parameter list, fix where each value lands. numMarkupPct3 is
        // appended after both exchange rates, although it sits before them in the signature.
        cmd.add(numExchangeRate);
        cmd.add(numExchangeRate2);
        cmd.add(numMarkupPct3);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        controlMgr.onEventLog(1, "Open Gen Option Order " + rst);
        return rst;
    }
    
    /**
     * Lists option plans for a market and option type. Optionally it narrows the list to one
     * client.
     */
    public static NResultSet getOptionPlanList(ControlManager controlMgr, int nMarketCode, 
        int nOptionType, String sClientCode) throws 
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("GET_GEN_OPTION_PLAN", (byte) 2);
        cmd.add(controlMgr.getSessionID());
        cmd.add(nMarketCode);
        cmd.add(nOptionType);
        // With a null client code only three values are sent: the session ID, nMarketCode and
        // nOptionType. A non-null code adds a fourth.
        if (sClientCode != null)
            cmd.add(sClientCode);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        controlMgr.onEventLog(1, "Get Option Plan List " + rst);
        return rst;
    }
    
    /**
     * Requests a price quote for a prospective order. The argument list begins with the branch
     * code rather than a session ID.
     */
    public static NResultSet getOptionPricing(ControlManager controlMgr, 
        int nBranchCode, int nMarketCode, int nOptionType, int nSide, 
        int nStrategy, Date dtExpiryDate, BigDecimal numMarketBid, BigDecimal numMarketAsk,
        BigDecimal numStrike, BigDecimal numTrigger, BigDecimal numHiTrigger, BigDecimal numLoTrigger,
        BigDecimal numAmount, int nCutTime, String sClientCode, 
        int nPlanID, boolean bSettle) throws
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("GENERAL_OPTION_ORDER_PRICING", (byte) 2);
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps the three-letter month abbreviation in English whatever the JVM's
        // default locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
        cmd.add(nBranchCode);
        cmd.add(nMarketCode);
        cmd.add(nOptionType);
        cmd.add(nSide);
        cmd.add(nStrategy);
        // The expiry travels as text in the pattern above: a two-digit day, a month abbreviation,
        // a four-digit year and 24-hour time. dtExpiryDate must therefore not be null.
        cmd.add(sdf.format(dtExpiryDate));
        cmd.add(numMarketBid);
        cmd.add(numMarketAsk);
        cmd.add(numStrike);
        cmd.add(numHiTrigger);
        cmd.add(numLoTrigger);
        // numAmount follows the two boundary triggers and precedes the cut time.
        cmd.add(numAmount);
        cmd.add(nCutTime);
        cmd.add(sClientCode);
        cmd.add(nPlanID);
        // The bSettle flag is the final value of this command.
        cmd.add(bSettle);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        controlMgr.onEventLog(1, "Get Option Pricing " + rst);
        return rst;
    }
    
    /**
     * Prices the settlement of an existing order nID for a given settle size against the current
     * market bid and ask. Like the pricing call, it sends no session ID.
     */
    public static NResultSet getOptionSettlePricing(ControlManager controlMgr, 
        int nBranchCode, String sClientCode, long nID, BigDecimal numSettleSize, 
        BigDecimal numMarketBid, BigDecimal numMarketAsk) throws
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("GENERAL_OPTION_ORDER_SETTLE_PRICING", (byte) 2);
        cmd.add(nBranchCode);
        cmd.add(sClientCode);
        cmd.add(nID);
        cmd.add(numSettleSize);
        cmd.add(numMarketBid);
        cmd.add(numMarketAsk);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        controlMgr.onEventLog(1, "Get Option Settle Pricing " + rst);
        return rst;
    }
    
    /**
     * Settles an existing order early. It sends the session ID, the branch and client, the agent
     * flag, the order ID, then the size, premiums, price, three markups and two exchange rates in
     * signature order.
     */
    public static NResultSet settleGenOptionOrder(ControlManager controlMgr, 
        int nBranchCode, String sClientCode, boolean bAgent, 
        long nID, BigDecimal numSettleSize, BigDecimal numSettlePremium, BigDecimal numSettlePremiumRaw,
        BigDecimal numOptPrice, BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, 
        BigDecimal numMarkupPct3, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) throws 
        FXSessionException, FXConnectionException, FXProcessException, MessageException {
        //** Construct command and add params
        CommandBuilder cmd = new CommandBuilder("GENERAL_OPTION_EARLY_SETTLE", (byte) 2);
        cmd.add(controlMgr.getSessionID());
        cmd.add(nBranchCode);
        cmd.add(sClientCode);
        // The agent flag is turned into an int here, so true is sent as 0x01 and false as 0x00.
        cmd.add((bAgent)? 0x01 : 0x00);
        cmd.add(nID);
        cmd.add(numSettleSize);
        cmd.add(numSettlePremium);
        cmd.add(numSettlePremiumRaw);
        cmd.add(numOptPrice);
        cmd.add(numMarkupPct1);
        cmd.add(numMarkupPct2);
        cmd.add(numMarkupPct3);
        cmd.add(numExchangeRate1);
        cmd.add(numExchangeRate2);
        //** Execute and get result
        GMessage reply = controlMgr.sendRequestReply(cmd);
        //** extract result from reply GMessage
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        // The settle result is logged only after a reply has been received and unpacked without
        // error.
        controlMgr.onEventLog(1, "Settle Gen Option Order " + rst);
        return rst;
    }
}
