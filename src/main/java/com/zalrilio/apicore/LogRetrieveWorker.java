/*
 * Fetches historical trading, limit-order and consolidated order data from the server as result
 * sets. Each method builds a CommandBuilder, sends it through controlMgr.sendRequestReply, decodes
 * the reply with ModelHelper.getNResultSetResult and logs it only when debug is enabled. The three
 * string-based methods widen a caller's day range with fixed time suffixes. The
 * consolidated-history method instead takes Date values and shifts them by the local zone offset.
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

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class LogRetrieveWorker {
	/**
	 * Each suffix starts with a space. Dates D and E therefore give the range "D 00:00:00.000" to
	 * "E 23:59:59.999", covering both whole days. The date part is never parsed, and a null string
	 * becomes "null 00:00:00.000".
	 */
	public final static String TIME_START = " 00:00:00.000";
	public final static String TIME_END = " 23:59:59.999";
	
	public static NResultSet retrieveHistoricalTradingLog(ControlManager controlMgr, String sSessionID, boolean bAgent, String sDateFrom, String sDateTo) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
		CommandBuilder cmd = new CommandBuilder("GET_HISTORICAL_TRADING_LOG", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(sDateFrom + TIME_START);
		cmd.add(sDateTo + TIME_END);
		
		GMessage GMReply = controlMgr.sendRequestReply(cmd);		
		NResultSet rst = ModelHelper.getNResultSetResult(GMReply);
		
		if (controlMgr.isDebugEnabled()) controlMgr.onEventLog(0, "Get Historical Order " + rst);
		return rst;
	}
	
	public static NResultSet retrieveLimitOpenOrderHistory(ControlManager controlMgr, String sSessionID, boolean bAgent, String sDateFrom, String sDateTo) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
		CommandBuilder cmd = new CommandBuilder("GET_LIMIT_OPEN_HISTORY", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(sDateFrom + TIME_START);
		cmd.add(sDateTo + TIME_END);
		
		GMessage GMReply = controlMgr.sendRequestReply(cmd);		
		NResultSet rst = ModelHelper.getNResultSetResult(GMReply);
		
		if (controlMgr.isDebugEnabled()) controlMgr.onEventLog(0, "Get Limit Open Order Log" + rst);
		return rst;	
	}
	
	public static NResultSet retrieveLimitStopOrderHistory(ControlManager controlMgr, String sSessionID, boolean bAgent, String sDateFrom, String sDateTo) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
		CommandBuilder cmd = new CommandBuilder("GET_LIMIT_SETTLE_HISTORY", (byte) 2);
		cmd.add(sSessionID);
		cmd.add(bAgent);
		cmd.add(sDateFrom + TIME_START);
		cmd.add(sDateTo + TIME_END);
		
		GMessage GMReply = controlMgr.sendRequestReply(cmd);		
		NResultSet rst = ModelHelper.getNResultSetResult(GMReply);
		
		if (controlMgr.isDebugEnabled()) controlMgr.onEventLog(0, "Get Limit Stop Order Log" + rst);
		return rst;
	}
	
	/**
	 * The session ID comes from controlMgr and no agent flag is sent. A null Date throws
	 * NullPointerException at getTime().
	 */
	public static NResultSet retrieveConsolidateHistoricalOrder(ControlManager controlMgr, Date dtDateFrom, Date dtDateTo) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
		// ZONE_OFFSET is the default zone's raw offset from UTC in milliseconds and excludes
		// daylight saving, which Calendar holds in DST_OFFSET. It is read once, so both bounds get
		// the same shift.
		int localTimeZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
		CommandBuilder cmd = new CommandBuilder("GET_CONSOLIDATE_HISTORICAL_ORDER", (byte) 2);
		cmd.add(controlMgr.getSessionID());
		// Each bound moves by the offset. For a +8 hour zone, 28,800,000 ms is added, so epoch
		// millis 0 becomes 28,800,000. Zones west of UTC have a negative offset, which moves the
		// bound back.
		cmd.add(new Timestamp(dtDateFrom.getTime()+localTimeZoneOffset));
		cmd.add(new Timestamp(dtDateTo.getTime()+localTimeZoneOffset));
		
		GMessage GMReply = controlMgr.sendRequestReply(cmd);		
		NResultSet rst = ModelHelper.getNResultSetResult(GMReply);
		
		if (controlMgr.isDebugEnabled()) controlMgr.onEventLog(0, "Get Consolidate Historical Order Log" + rst);
		return rst;
	}
	
	/**
	 * Sends only the session ID read from controlMgr, with no date range or agent flag.
	 */
	public static NResultSet retrieveConsolidateOrder(ControlManager controlMgr) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
		CommandBuilder cmd = new CommandBuilder("GET_CONSOLIDATE_ORDER", (byte) 2);
		cmd.add(controlMgr.getSessionID());
		
		GMessage GMReply = controlMgr.sendRequestReply(cmd);		
		NResultSet rst = ModelHelper.getNResultSetResult(GMReply);
		
		if (controlMgr.isDebugEnabled()) controlMgr.onEventLog(0, "Get Consolidate Order Log" + rst);
		return rst;
	}	
}
