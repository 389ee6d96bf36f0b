/*
 * Static helpers that each build a named server command with CommandBuilder, send it through the
 * supplied ControlManager's sendRequestReply, and turn the reply into an int code, a result set, a
 * single record or a model object such as FXLogin, FXOrderOpen, FXOrderClose or
 * FXClientAccountBackDate. The class keeps no state of its own; session id, branch code, agent
 * flag, user info and logging all come from the ControlManager passed in. Arguments are appended
 * positionally, so the order of cmd.add calls is the request layout and must not be reordered. The
 * login methods build with byte 6 and accept only a reply whose header is 6, while the void
 * authUser builds with byte 2 and branches on header 2.
 */
package com.zalrilio.apicore;

import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.model.CommandBuilder;
import com.zalrilio.model.FXClientAccountBackDate;
import com.zalrilio.model.FXLogin;
import com.zalrilio.model.FXOrderClose;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.NEncoding;
import com.zalrilio.msg.rec.NField;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccountWorker {

    /**
     * Suffix appended to a date string in SERVER_DATE_FORMAT to make a start-of-day timestamp; the
     * leading space separates the date from the time, so a "MM/dd/yyyy" value becomes "MM/dd/yyyy
     * 00:00:00.000".
     */
    public static final String TIME_START = " 00:00:00.000";
    /**
     * Same layout as TIME_START, leading space included, so it can be appended to a date string in
     * the same way.
     */
    public static final String TIME_END = " 23:59:59.099";
    /**
     * Pattern used by the two consolidate methods to format a Date before TIME_START is appended
     * to it.
     */
    public static final String SERVER_DATE_FORMAT = "MM/dd/yyyy";

    /**
     * Only builds the command and does not send it; the caller must pass it to sendRequestReply
     * and read the reply itself.
     */
    public static CommandBuilder getBranchCurrencyType(int nBranchCode) {

        CommandBuilder cmd = new CommandBuilder("GET_BRANCH_CURR_TYPE", (byte) 2);
        cmd.add(nBranchCode);

        return cmd;
    }

    /**
     * Sends client code, branch code, the date at start of day, a null string and true, in that
     * order, then builds one FXClientAccountBackDate from the first row of the reply.
     */
    public static FXClientAccountBackDate getAccountBalance(ControlManager controlMgr, String _client_code, int _branch_code, String _select_date)
            throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        
        CommandBuilder cmd = new CommandBuilder("GET_ACCOUNT_BALANCE", (byte) 2);
        cmd.add(_client_code);
        cmd.add(_branch_code);
        // The literal is identical to TIME_START, so the server receives the same timestamp layout
        // as the other date-based requests.
        cmd.add(_select_date + " 00:00:00.000");
        // The cast picks the String overload of add; a bare null would not tell the compiler which
        // overload to use.
        cmd.add((String) null);
        cmd.add(true);

        GMessage reply = controlMgr.sendRequestReply(cmd);
        NResultSet set = ModelHelper.getNResultSetResult(reply);
        // An empty result set is an error here rather than an empty balance; rows after the first
        // are ignored.
        if (!set.next()) {
            throw new FXProcessException("No account balance returned", true);
        }
        FXClientAccountBackDate act = new FXClientAccountBackDate(set.rec());

        // The object is logged at level 0 only when debug is on; the other methods follow the same
        // pattern for their level 0 logs.
        if (controlMgr.isDebugEnabled()) {
            controlMgr.onEventLog(0, "Get Account Balance: " + act);
        }
        return act;

    }

    /**
     * Request layout is client code, branch code, start-of-day timestamp, the constant 2 and the
     * manager's session id; every returned row becomes one FXOrderOpen.
     */
    public static ArrayList<FXOrderOpen> getAccountOutstandingOrder(ControlManager controlMgr,
            String _client_code, int _branch_code, String _as_at_time)
            throws FXSessionException, FXConnectionException, FXProcessException, MessageException {

        CommandBuilder cmd = new CommandBuilder("GET_ACCOUNT_OUTSTANDING_ORDER", (byte) 2);

        cmd.add(_client_code);
        cmd.add(_branch_code);
        cmd.add(_as_at_time + TIME_START);
        cmd.add(2);
        cmd.add(controlMgr.getSessionID());

        GMessage reply = controlMgr.sendRequestReply(cmd);

        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        if (controlMgr.isDebugEnabled()) {
            controlMgr.onEventLog(0, "Get Opened Positions: " + rst);
        }

        // Presized from rst.size(); with no rows the loop never runs and an empty list is
        // returned, never null.
        ArrayList<FXOrderOpen> listOrder = new ArrayList<>(rst.size());
        while (rst.next()) {
            FXOrderOpen order = new FXOrderOpen(rst.rec());
            listOrder.add(order);
        }

        return listOrder;
    }

    /**
     * Same five-argument layout as getAccountOutstandingOrder, but each row is built as an
     * FXOrderClose.
     */
    public static ArrayList<FXOrderClose> getAccountStatementSettleOrder(ControlManager controlMgr,
            String _client_code, int _branch_code, String _select_date)
            throws FXSessionException, FXConnectionException, FXProcessException, MessageException {

        CommandBuilder cmd = new CommandBuilder("GET_ACCOUNT_STATEMENT_SETTLE_ORDER", (byte) 2);

        cmd.add(_client_code);
        cmd.add(_branch_code);
        cmd.add(_select_date + TIME_START);
        cmd.add(2);
        cmd.add(controlMgr.getSessionID());

        GMessage reply = controlMgr.sendRequestReply(cmd);

        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        if (controlMgr.isDebugEnabled()) {
            controlMgr.onEventLog(0, "Get Closed Positions: " + rst);
        }

        ArrayList<FXOrderClose> listOrder = new ArrayList<>(rst.size());
        while (rst.next()) {
            FXOrderClose order = new FXOrderClose(rst.rec());
            listOrder.add(order);
        }

        return listOrder;
    }

    /**
     * Unlike the order queries, the session id comes from the caller and goes last, after client
     * and branch, with the trade date first; the raw result set is returned undecoded.
     */
    public static NResultSet getProductList( ControlManager controlMgr, String dtTrade, String sSessionID, String sClientCode, int nBranchCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_FOREX_PRODUCT_LIST", (byte) 2);
        cmd.add(dtTrade + TIME_START);
        
        cmd.add(sClientCode);
        cmd.add(nBranchCode);      
        cmd.add(sSessionID);
        
        GMessage reply = controlMgr.sendRequestReply(cmd);
        
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        
        if(controlMgr.isDebugEnabled()) {
            controlMgr.onEventLog(0, "Get Product List: " + rst);
        }
        
        return rst;
    }
    
    /**
     * Returns the server's int code unchanged; only that code is logged at level 1 on every call,
     * never the passwords.
     */
    public static int setUserPassword(ControlManager controlMgr, String sSessionID, boolean bAgent, String sPwd, String newPwd) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("SET_USER_PASSWORD", (byte) 1);
        cmd.add(sSessionID);
        cmd.add(bAgent);
        cmd.add(sPwd);
        cmd.add(newPwd);

        GMessage reply = controlMgr.sendRequestReply(cmd);
        int retval = ModelHelper.getIntResult(reply);

        controlMgr.onEventLog(1, "Set User Password. Return " + retval);

        return retval;
    }

    /**
     * Returns the raw result set, so the caller has to read the verification outcome from its
     * rows.
     */
    public static NResultSet verifyOTP(ControlManager controlMgr, String sLoginID, String sOTPSecret, String sOTP) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("VERIFY_OTP", (byte) 2);
        cmd.add(sLoginID);
        cmd.add(sOTPSecret);
        cmd.add(sOTP);

        GMessage reply = controlMgr.sendRequestReply(cmd);
        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        if (controlMgr.isDebugEnabled()) {
            controlMgr.onEventLog(0, "Verify OTP: " + rst);
        }
        
        return rst;
    }

    /**
     * Agent variant of setUserPassword: it has no agent flag in the request, so the layout is
     * session id, old password and new password.
     */
    public static int setUserAgentPassword(ControlManager controlMgr, String sSessionID, String sPwd, String newPwd) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("SET_USER_AGENT_PASSWORD", (byte) 1);
        cmd.add(sSessionID);
        cmd.add(sPwd);
        cmd.add(newPwd);

        GMessage reply = controlMgr.sendRequestReply(cmd);
        int retval = ModelHelper.getIntResult(reply);

        controlMgr.onEventLog(1, "Set Agent Password. Return " + retval);
        
        return retval;
    }

    /**
     * Sends login id, password, override flag, a fixed version string and the constant 3; a reply
     * header of 6 is decoded as an NRecord into an FXLogin, and any other header returns null
     * instead of throwing, so callers must check for null.
     */
    public static FXLogin loginUser(ControlManager controlMgr, String sLoginID, String sPassword, boolean bOverride) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, IOException { 

        CommandBuilder cmd = new CommandBuilder("LOGIN_USER_EX2", (byte) 6);
        cmd.add(sLoginID);
        cmd.add(sPassword);
        cmd.add(bOverride);
        cmd.add("1.1.0.0");
        cmd.add(3);

        GMessage reply = controlMgr.sendRequestReply(cmd);

        FXLogin login;
        if (reply.getHeader() == 6) {
            NRecord rec = NRecord.readFrom(reply, new NEncoding());
            login = new FXLogin(rec);
            controlMgr.onEventLog(1, "Login User:" + login);
        } 
        else {
            login = null;
        }   

        return login;
    }

    /**
     * Same header-6 decoding and null result as loginUser, but the layout differs: front-end name
     * and the constant 6 come before the version string, which is sent last here.
     */
    public static FXLogin loginUserByFrontEnd(ControlManager controlMgr, String sLoginID, String sPassword, boolean bOverride, String sFrontEnd) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, IOException {
       
        CommandBuilder cmd = new CommandBuilder("LOGIN_USER_BY_FRONT_END_EX2", (byte) 6);
        cmd.add(sLoginID);
        cmd.add(sPassword);
        cmd.add(bOverride);
        cmd.add(sFrontEnd);
        cmd.add(6);
        cmd.add("1.1.0.0");

        GMessage reply = controlMgr.sendRequestReply(cmd);
        
        FXLogin login;
        if (reply.getHeader() == 6) {
            NRecord rec = NRecord.readFrom(reply, new NEncoding());
            login = new FXLogin(rec);
            controlMgr.onEventLog(1, "Login User By FrontEnd:" + login);
        } 
        else {
            login = null;
        }

        return login;
    }

    /**
     * Logs the agent into a client account on the given session and returns the server's int code
     * unchanged.
     */
    public static int loginClientByAgent(ControlManager controlMgr, String sSessionID, String sClientCode, int nBranchCode, String sPassword) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("LOGIN_CLIENT", (byte) 1);
        cmd.add(sSessionID);
        cmd.add(sClientCode);
        cmd.add(nBranchCode);
        cmd.add(sPassword);

        GMessage reply = controlMgr.sendRequestReply(cmd);

        int retval = ModelHelper.getIntResult(reply);
        controlMgr.onEventLog(1, "Login Client:" + retval);

        return retval;
    }

    /**
     * Counterpart of loginClientByAgent with the same first three arguments and no password.
     */
    public static int logoutClientByAgent(ControlManager controlMgr, String sSessionID, String sClientCode, int nBranchCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("LOGOUT_CLIENT", (byte) 1);
        cmd.add(sSessionID);
        cmd.add(sClientCode);
        cmd.add(nBranchCode);

        GMessage reply = controlMgr.sendRequestReply(cmd);

        int retval = ModelHelper.getIntResult(reply);
        controlMgr.onEventLog(1, "Logout client: " + retval);

        return retval;
    }

    /**
     * Returns the raw result set; it is logged at level 0 only when debug is on.
     */
    public static NResultSet getClientListWithEffMarginByAgent(ControlManager controlMgr, String sSessionID) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_CLIENT_LIST_WITH_EFFECTIVE_MARGIN_BY_AGENT", (byte) 2);
        cmd.add(sSessionID);

        GMessage reply = controlMgr.sendRequestReply(cmd);

        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        if (controlMgr.isDebugEnabled()) {
            controlMgr.onEventLog(0, "Get Client List By Agent:" + rst);
        }
        return rst;
    }

    /**
     * Takes session id and agent flag from controlMgr instead of parameters, and sends the built
     * command with true as the second argument, where the other getCommand() callers pass false.
     */
    public static int logoutUser(ControlManager controlMgr) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("LOGOUT_USER", (byte) 1);
        cmd.add(controlMgr.getSessionID());
        cmd.add(controlMgr.getIsAgent());
        
        GMessage reply = controlMgr.sendRequestReply(cmd.getCommand(), true);
        int reval = ModelHelper.getIntResult(reply);

        controlMgr.onEventLog(1, "Logout: " + reval);

        return reval;
    }

    /**
     * Returns the auth result set as is; the void overload below sends the same command but
     * interprets the reply itself.
     */
    public static NResultSet authUser(ControlManager controlMgr, String sSessionID, boolean bAgent, String sLoginID) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder authCmd = new CommandBuilder("AUTH_USER_EX", (byte) 2);
        authCmd.add(sSessionID);
        authCmd.add(bAgent);
        authCmd.add(sLoginID);

        GMessage reply = controlMgr.sendRequestReply(authCmd.getCommand(), false);
        NResultSet rst = ModelHelper.getNResultSetResult(reply);

        controlMgr.onEventLog(1, "Auth User: " + rst);

        return rst;
    } 

    /**
     * With header 2 the reply is a result set: a first record carrying both sReturn and
     * nLoginOverrideStatus is treated as an override notice, and anything else replaces the
     * manager's client list. Any other header is read as one untagged string. isLogoutUser only
     * suppresses the loginOverrided callback.
     */
    public static void authUser(ControlManager controlMgr, String sSessionID, boolean bAgent, String sLoginID, boolean isLogoutUser) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, IOException {
        CommandBuilder authCmd = new CommandBuilder("AUTH_USER_EX", (byte) 2);
        authCmd.add(sSessionID);
        authCmd.add(bAgent);
        authCmd.add(sLoginID);

        GMessage authReply = controlMgr.sendRequestReply(authCmd.getCommand(), false);
        if (authReply.getHeader() == 2) {

            NResultSet rst = NResultSet.readFrom(authReply, new NEncoding());
            NRecord rec = rst.getRecord(0);

            // A login-override record means the session was taken over elsewhere
            if (rec.containsTag("sReturn") && rec.containsTag("nLoginOverrideStatus")) {
                // Only the exact text "Invalid Session!" triggers the override handling; an
                // override record with any other sReturn text is accepted without action and
                // leaves the client list unchanged.
                if (((String) rec.getValueByTag("sReturn")).equals("Invalid Session!")) {
                    if (!isLogoutUser) {
                        controlMgr.loginOverrided();
                    }
                }
            } 
            else {
                // The whole result set, not just the first record, is converted into the client
                // list stored on the manager.
                controlMgr.setClientList(ModelHelper.nResultSetToClientList(rst));
            }
        } 
        else {
            // The non-result-set reply is read as a single untagged field whose value is cast to
            // String.
            String sAuthReply = (String) NField.readFromNoTag(authReply).getValue();

            // "Done!" needs no action; a string other than the three checked here also falls
            // through without logging or throwing.
            if (sAuthReply.equals("Done!")) {
                ;
            } 
            else if (sAuthReply.equals("Not Yet Authenticated!")) { 
                controlMgr.onEventLog(2, "Not Yet Authenticated!");

                // Logged at level 2 before throwing, so the message appears in the event log even
                // if the caller catches the exception.
                throw new FXSessionException("Not Yet Authenticated!", true);
            } 
            else if (sAuthReply.equals("Error!")) {
                controlMgr.onEventLog(2, "Error!");

                throw new FXProcessException("Error!", true);
            }
        }
       
    }

    /**
     * Expects a record of exactly 4 fields. More fields are logged at level 2 and the record is
     * still returned; fewer are logged and then raise IllegalStateException, which is unchecked
     * and not in the throws list. With 5 fields the caller gets the record, with 3 it gets the
     * exception.
     */
    public static NRecord refreshLatestSetting(ControlManager controlMgr, String sSessionID, boolean bAgent, int nBranchCode) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_LATEST_SETTING_LIST", (byte) 6);
        cmd.add(sSessionID);
        cmd.add(bAgent);
        cmd.add(nBranchCode);

        GMessage reply = controlMgr.sendRequestReply(cmd);
        NRecord rec = ModelHelper.getNRecordResult(reply);

        int size = rec.getFieldCount();
        final int EXPECTED_SIZE = 4;

        if (size != EXPECTED_SIZE) {
            controlMgr.onEventLog(2, "Expected " + EXPECTED_SIZE + " items while getting latest setting, now: " + size);
            if (size < EXPECTED_SIZE) {
                throw new IllegalStateException("Expected " + EXPECTED_SIZE + " items while getting latest setting, now: " + size);
            }
        }

        return rec;
    }

    /**
     * All four arguments come from controlMgr: session id, branch code, the user code from
     * getUserInfo() and the agent flag.
     */
    public static NResultSet getClientClusterView(ControlManager controlMgr) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_USER_CLIENT_CLUSTER_VIEW_GET", (byte) 2);     
        cmd.add(controlMgr.getSessionID());
        cmd.add(controlMgr.getBranchCode());
        cmd.add(controlMgr.getUserInfo().getUserCode());
        cmd.add(controlMgr.getIsAgent());

        GMessage reply = controlMgr.sendRequestReply(cmd.getCommand(), false);       
        NResultSet rst = ModelHelper.getNResultSetResult(reply);       
        controlMgr.onEventLog(1, "Get Client Cluster View: " + rst);
        
        return rst;     
    }

    /**
     * Switches the session to a new login id; decodes a header-6 reply into an FXLogin exactly
     * like loginUser and returns null for any other header.
     */
    public static FXLogin loginUserByAutoSwitch(ControlManager controlMgr, String sSessionID, String sNewLoginID, boolean bAgent, String sServerName, int nSourceType) 
            throws FXSessionException, FXConnectionException, FXProcessException, MessageException, IOException { 
       
        CommandBuilder cmd = new CommandBuilder("LOGIN_USER_BY_AUTO_SWITCH", (byte) 6);     
        cmd.add(sSessionID);
        cmd.add(sNewLoginID);
        cmd.add(bAgent);
        cmd.add(sServerName);
        cmd.add(nSourceType);

        GMessage reply = controlMgr.sendRequestReply(cmd);
       
        FXLogin login;
        if (reply.getHeader() == 6) {
            NRecord rec = NRecord.readFrom(reply, new NEncoding());
            login = new FXLogin(rec);
            controlMgr.onEventLog(1, "Login User By Auto Switch:" + login);
        }
        else {
            login = null;
        }

        return login;
    }

    /**
     * Sends the client code and branch code from before the switch and returns the server's int
     * code unchanged.
     */
    public static int loginClientUserByAutoSwitch(ControlManager controlMgr, String sSessionID, String sClientCodeOlds, int nBranchCodeOld)
            throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        
        CommandBuilder cmd = new CommandBuilder("LOGIN_USER_CLIENT_BY_AUTO_SWITCH", (byte) 1);
        cmd.add(sSessionID);
        cmd.add(sClientCodeOlds);
        cmd.add(nBranchCodeOld);

        GMessage reply = controlMgr.sendRequestReply(cmd);
        int retval = ModelHelper.getIntResult(reply);

        controlMgr.onEventLog(1, "Login Client User By Auto Switch: " + retval);
        
        return retval;
    }
    
    /**
     * The Timestamp is passed to add directly rather than formatted as a date string plus
     * TIME_START.
     */
    public static NResultSet getOptionRate(ControlManager controlMgr, int nOptionID, Timestamp dtLastUpdate, int nSide) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_PAYOUT_RATE", (byte) 2);     
        cmd.add(controlMgr.getSessionID());
        cmd.add(nOptionID);
        cmd.add(dtLastUpdate);
        cmd.add(nSide);

        GMessage reply = controlMgr.sendRequestReply(cmd.getCommand(), false);       
        NResultSet rst = ModelHelper.getNResultSetResult(reply);       
        controlMgr.onEventLog(1, "Get Option Rate: " + rst);
        
        return rst;     
    }

    /**
     * The agent flag is sent as a boolean here, while withdraw encodes its flag as an int; the
     * amount is sent as a BigDecimal.
     */
    public static int clientFundInternalTransfer(ControlManager controlMgr, boolean bAgent, String sClientCode, int nBranchCode, String sLinkedAccountType, BigDecimal numTransfer) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        CommandBuilder cmd = new CommandBuilder("SET_CLIENT_FUND_INTERNAL_TRANSFER", (byte) 1);     
        cmd.add(controlMgr.getSessionID());
        cmd.add(bAgent);
        cmd.add(sClientCode);
        cmd.add(nBranchCode);
        cmd.add(sLinkedAccountType);
        cmd.add(numTransfer);

        GMessage reply = controlMgr.sendRequestReply(cmd);  
        int retval = ModelHelper.getIntResult(reply);

        controlMgr.onEventLog(1, "Client Fund Internal Transfer: " + retval);

        return retval;
    }

    //Withdraw
    public static int withdraw(ControlManager controlMgr, boolean bAgent, String sClientCode, BigDecimal numWithdraw, String sReference) throws IOException, FXException {
        
        // Branch code comes from controlMgr, not from a parameter. Errors from sending propagate
        // as IOException or FXException, but a reply that cannot be read as an int yields -1
        // instead of an exception.
        CommandBuilder cmd = new CommandBuilder("SET_CLIENT_FUNDEX", (byte) 1);     
        cmd.add(controlMgr.getSessionID());
        // The flag is encoded as an int, 1 for agent and 0 otherwise, not as the boolean the other
        // commands send.
        cmd.add(!bAgent ? 0 : 1);
        cmd.add(sClientCode);
        cmd.add(controlMgr.getBranchCode());
        cmd.add(numWithdraw);
        // A null reference is replaced by an empty string, so the request always carries a String
        // in the last position.
        cmd.add(sReference == null ? "" : sReference);
       
        GMessage reply = controlMgr.sendRequestReply(cmd);  
        int retval;

        // The MessageException is caught and printed, and -1 is returned in its place.
        try {
            retval = ModelHelper.getIntResult(reply);
        } 
        catch (MessageException e) {
            e.printStackTrace();
            retval = -1;
        }

        return retval;
    }

    /**
     * Takes a Date instead of a string; it is formatted as MM/dd/yyyy in the default time zone,
     * followed by TIME_START. A new formatter per call means no SimpleDateFormat is shared between
     * threads.
     */
    public static NResultSet getAccountConsolidateOutstandingOrder(ControlManager controlMgr, String sClientCode, int nBranchCode, Date sSelectDate) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_ACCOUNT_CONSOLIDATE_OUTSTANDING_ORDER", (byte) 2);
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DATE_FORMAT);

        cmd.add(sClientCode);
        cmd.add(nBranchCode);
        cmd.add(sdf.format(sSelectDate) + TIME_START);
        cmd.add(2);
        cmd.add(controlMgr.getSessionID());

        GMessage reply = controlMgr.sendRequestReply(cmd.getCommand(), false);

        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        // Unlike getAccountOutstandingOrder, the result set is logged at level 1 on every call and
        // returned raw, without building FXOrderOpen objects.
        controlMgr.onEventLog(1, String.format("Get Opened Positions: %s", rst));

        return rst;
    }

    /**
     * Same layout and date formatting as getAccountConsolidateOutstandingOrder, but for settled
     * orders; the raw result set is returned.
     */
    public static NResultSet getAccountStatementConsolidateSettleOrder(ControlManager controlMgr, String sClientCode, int nBranchCode, Date sSelectDate) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_ACCOUNT_STATEMENT_CONSOLIDATE_SETTLE_ORDER", (byte) 2);
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DATE_FORMAT);

        cmd.add(sClientCode);
        cmd.add(nBranchCode);
        cmd.add(sdf.format(sSelectDate) + TIME_START);
        cmd.add(2);
        cmd.add(controlMgr.getSessionID());

        GMessage reply = controlMgr.sendRequestReply(cmd.getCommand(), false);

        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        controlMgr.onEventLog(1, String.format("Get Closed Positions: %s", rst));

        return rst;
    }
    
    /**
     * Sends only the client codes and branch code, with no session id, and returns the raw result
     * set.
     */
    public static NResultSet getUserSessionOverrideCheckByAgent(ControlManager controlMgr, String sClientCodes, int nBranchCode) throws FXProcessException, FXConnectionException, FXSessionException, MessageException {
        CommandBuilder cmd = new CommandBuilder("GET_USER_SESSION_OVERRIDE_CHECK_BY_AGENT", (byte) 2);

        cmd.add(sClientCodes);
        cmd.add(nBranchCode);

        GMessage reply = controlMgr.sendRequestReply(cmd.getCommand(), false);

        NResultSet rst = ModelHelper.getNResultSetResult(reply);
        // The log line formats the reply message, not the decoded result set.
        controlMgr.onEventLog(1, String.format("Get user session override check by agent: %s", reply));
        
        return rst;
    } 
}
