/*
 * Exposes the trading API through one facade. Each public method hands a request to a static
 * worker (AccountWorker, MarketOrderWorker, LimitOrderWorker, LogRetrieveWorker, OptionWorker,
 * MiscellaneousWorker), passing the session ID, branch code and agent flag kept in a single
 * ControlManager. It then copies the first or every returned NRecord into model objects wrapped in
 * an FXResponse that carries a reply code, message, type-name string and payload. The login
 * methods fill the ControlManager with user, session, branch, product and order state and then
 * start quote streaming, so trading and history calls need a login that has already succeeded. Two
 * password flags set at login block several order and consolidate calls until the matching
 * password change returns 1. Account-type switching reads a client cluster view, may reconnect to
 * another server cluster, and replaces the quote endpoints kept here.
 */
package com.zalrilio.apicore;

import com.zalrilio.conn.ASConnectionState;
import com.zalrilio.conn.ASConnectionStateListener;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.model.FXClientAccountBackDate;
import com.zalrilio.model.FXClientInfo;
import com.zalrilio.model.FXGenOptionPRIPlanReturnRate;
import com.zalrilio.model.FXGenOptionPRIStructure;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGenOptionPricing;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.model.FXHistoricalOrder;
import com.zalrilio.model.FXLimitOrderOpen;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.model.FXLogin;
import com.zalrilio.model.FXOrderClose;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderConsolidateHistorical;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.FXProduct;
import com.zalrilio.model.FXUserInfo;
import com.zalrilio.model.ModelConst;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;
import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.trade.AccountWorkerReply;
import com.zalrilio.trade.DNTOptionOrderReply;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.GenOptionOrderReply;
import com.zalrilio.trade.LimitOrderReply;
import com.zalrilio.trade.LimitOrderWorkerReply;
import com.zalrilio.trade.MarketOrderReply;
import com.zalrilio.trade.OptionOrderReply;
import com.zalrilio.trade.listener.ClientUpdateListener;
import com.zalrilio.trade.listener.EventLogListener;
import com.zalrilio.trade.listener.QuoteListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Request manager is the core of the trading API, providing all major trading
 * and monitoring functionality and event listeners. It is reponsible to connect
 * and manage connection(s) to application server(s).
 */
@SuppressWarnings("unchecked")
public class RequestManager {

    /**
     * Set by the login methods when a non-agent login reports security status -4 or -1. Only a
     * changeServicePassword reply of 1 clears it. Combined with the security setting, it gates the
     * consolidated close, the consolidated limit settle, the gen option open and settle, and the
     * consolidate queries.
     */
    private boolean bAgentPassword = false;
    /**
     * Set by the login methods when security status is -3 or -1, for agents and clients alike.
     * Only a changePassword reply of 1 clears it. Because the gates read (getPasswordDisabled() ==
     * 0 && bAgentPassword) || bUserPassword, this flag blocks gated calls whatever the security
     * setting says.
     */
    private boolean bUserPassword = false;
    /**
     * Quote server hosts passed to restartQuote on every startQuoteUpdateListener call. Both
     * auto-switch paths overwrite this array and the two port arrays with the target server
     * cluster's QS values, so the next restart streams from the new cluster.
     */
    private String[] sQuoteIP;
    /**
     * Quote from-ports. They are replaced together with sQuoteIP and nQuoteToPort during a server
     * switch and passed as the first argument to restartQuote.
     */
    private int[] nQuoteFromPort;
    private int[] nQuoteToPort;
    /**
     * Holds every piece of session state: session ID, branch, user and login info, product and
     * order lists, client and server cluster maps, and the connections themselves. Every method
     * here reads it or writes to it, so it is the only state shared between calls apart from the
     * password flags and quote endpoints.
     */
    private ControlManager controlMgr;
    /**
     * Kept only so getsAnnounceHosts can return it. No other method here reads it.
     */
    private String[] sAnnounceHosts;

    /**
     * Constructs a <code>RequestManager</code> with the parameters.
     *
     * @param sAppIP Hostnames or IPs of the application servers.
     * @param nAppFromPort From-ports of the application servers.
     * @param nAppToPort To-ports of the application servers.
     * @param enableSSLs Boolean values indicating whether each application
     * server has SSL enabled.
     * @param sQuoteIP Hostnames or IPs of the quote servers.
     * @param nQuoteFromPort From-ports of the quote servers.
     * @param nQuoteToPort To-ports of the quote servers.
     * @param sAnnounceHosts Hostnames of the announcement servers.
     */
    public RequestManager(
            String[] sAppIP,
            int[] nAppFromPort,
            int[] nAppToPort,
            boolean[] enableSSLs,
            String[] sQuoteIP,
            int[] nQuoteFromPort,
            int[] nQuoteToPort,
            String[] sAnnounceHosts
    ) {
        // Quote endpoints are kept in this object rather than handed to the controller, because
        // startQuoteUpdateListener passes them in on each restart and the switch methods replace
        // them.
        this.sQuoteIP = sQuoteIP;
        this.nQuoteFromPort = nQuoteFromPort;
        this.nQuoteToPort = nQuoteToPort;
        // Only stores the app server endpoints and SSL flags. No connection is opened until
        // connectToAppServer is called.
        controlMgr = new ControlManager(
                sAppIP,
                nAppFromPort,
                nAppToPort,
                enableSSLs);
        // Stored as given. The same array reference is later handed back unchanged.
        this.sAnnounceHosts =  sAnnounceHosts;
    }

    /**
     * Get the control manager.
     *
     * @return Reference to the control manager.
     */
    public ControlManager getControlManager() {
        // Gives callers direct access to the shared controller, so anything they change there is
        // seen by every method of this class.
        return controlMgr;
    }

    /**
     * Connect to the application server.
     *
     * @throws FXConnectionException
     */
    public void connectToAppServer() throws FXConnectionException {
        try {
            // On failure the controller is told the app server connection ended, and then the same
            // exception is rethrown. Connection state listeners therefore see the termination, and
            // the caller still receives the original cause.
            controlMgr.connectToAppServer();
        } catch (FXConnectionException ex) {
            controlMgr.onASTerminated(ex);
            throw ex;
        }
    }

    /**
     * Login user account(s) to the app server. It will inform the relevant
     * listener of successful login.
     *
     * @param sLoginID Login ID
     * @param sPassword Password
     * @param bOverride Login override (if user/client have already logged into
     * the system using another session in other application). If login override
     * is false, if it is already found that user/client have already logged
     * into the system with another session, an error will be returned.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     * @throws Exception
     */
    public FXResponse loginUser(
            String sLoginID,
            String sPassword,
            boolean bOverride
    ) throws
            FXSessionException,
            FXConnectionException,
            FXProcessException,
            MessageException,
            Exception {
        try {
            // Preset rejection response. When the server returns a login, the message and reply
            // are overwritten below. For a login status above 2, however, the object type and
            // payload keep these preset String values while the message holds the server's text.
            FXResponse response = new FXResponse();
            response.setReply(-1);
            response.setMessage("Client Account Not Secure, Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Client Account Not Secure, Please Change Password First");
            
            // A null login goes to the else branch. That branch ends the connection and returns
            // null instead of a response, so callers must handle a null return.
            FXLogin login = AccountWorker.loginUser(controlMgr, sLoginID, sPassword, bOverride);
            if (login != null) {
                // The third argument is the error login type only for statuses 12 and 17, and -1
                // otherwise or when the type is null. For example, status 17 with a null error
                // type gives -1, and status 1 with any error type also gives -1.
                String sMessage = AccountWorkerReply.getUserLoginReplyMessage(
                        login.getLoginStatus(),
                        (login.getSecurityStatus() == null) ? -1 : login.getSecurityStatus(),
                        (login.getLoginStatus() == 12 || login.getLoginStatus() == 17) ? ((login.getErrorLoginType() == null) ? -1 : login.getErrorLoginType()) : -1);
                response.setMessage(sMessage);
                // The response reply is the raw login status, so callers compare it against the
                // same status codes that decide the branch below.
                response.setReply(login.getLoginStatus());

                // Any status above 2 ends the connection, but the response with the server's reply
                // message is still returned. Every status of 2 or lower takes the session setup
                // path.
                if (login.getLoginStatus() > 2) {
                    controlMgr.onASTerminated(null);
                } else {
                    // A pending password change is recorded here instead of failing the login, and
                    // later gated calls read these flags. A client with security status -1 gets
                    // both flags set.
                    if (!login.isAgent() && (login.getSecurityStatus() == -4 || 
                            login.getSecurityStatus() == -1)) {
                        bAgentPassword = true;
                    }

                    if (login.getSecurityStatus() == -3 || login.getSecurityStatus() == -1) {
                        bUserPassword = true;
                    }

                    // Session ID and branch code are stored before the agent branch runs.
                    // getAllClientInfoList and the list loaders send controlMgr's session ID and
                    // branch code with their requests, so reordering these steps would send stale
                    // or empty values.
                    response.setObjType("FXUserInfo");
                    FXUserInfo user = new FXUserInfo(login);
                    response.setResponseObject(user);
                    controlMgr.setUserInfo(user);
                    controlMgr.setSessionID(login.getSessionID());
                    controlMgr.setBranchCode(login.getBranchCode());
                    controlMgr.setBranchCurrency(login.getBranchCurrency());

                    // An agent first stores its client list, then loads product and order lists
                    // for each client whose login status is ACTIVATED_BY_AGENT. A client account
                    // loads only its own lists. Both paths call onASLoggedIn only after the lists
                    // are loaded, and then start the quote stream.
                    if (login.isAgent()) {
                        controlMgr.setClientList(login.getClientList());
                        ArrayList<FXClientInfo> clientList = (ArrayList<FXClientInfo>) getAllClientInfoList().getResponseObj();
                        for (FXClientInfo client : clientList) {
                            if (client.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT) {
                                // Product lists are keyed by client code and fetched for the
                                // server trade date, formatted with ControlManager.DATE_FORMATTER.
                                controlMgr.setProductList(ControlManager.DATE_FORMATTER.format(user.getServerTradeDate()), client.getClientCode());
                                controlMgr.setClientOrderList(client.getClientCode());
                            }
                        }
                        controlMgr.onASLoggedIn();
                        startQuoteUpdateListener();
                    } else {
                        // For a client login the product and order lists are keyed by the login's
                        // own user code rather than by any entry of the client list.
                        controlMgr.setProductList(ControlManager.DATE_FORMATTER.format(user.getServerTradeDate()), user.getUserCode());
                        controlMgr.setClientList(login.getClientList());
                        controlMgr.setClientOrderList(login.getUserCode());
                        controlMgr.onASLoggedIn();
                        startQuoteUpdateListener();
                    }
                }
            } else {
                controlMgr.onASTerminated(null);
                response = null;
            }
            return response;
        } catch (RuntimeException re) {
            controlMgr.onASTerminated(re);
            throw re;
        } catch (Exception ex) {
            controlMgr.onASTerminated(ex);
            throw ex;
        }
    }

    /**
     * Login user account(s) to the app server. It will inform the relevant
     * listener of successful login.
     *
     * @param sLoginID Login ID
     * @param sPassword Password
     * @param bOverride Login override (if user/client have already logged into
     * the system using another session in other application). If login override
     * is false, if it is already found that user/client have already logged
     * into the system with another session, an error will be returned.
     * @param sFrontEnd Login front-end name.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     * @throws Exception
     */
    public FXResponse loginUserByFrontEnd(
            String sLoginID,
            String sPassword,
            boolean bOverride,
            String sFrontEnd
    ) throws
            FXSessionException,
            FXConnectionException,
            FXProcessException,
            MessageException,
            Exception {
        try {
            // Same preset as in loginUser. When a login comes back it is overwritten, and on
            // acceptance the payload here becomes the FXLogin rather than an FXUserInfo.
            FXResponse response = new FXResponse();
            response.setReply(-1);
            response.setMessage("Client Account Not Secure, Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Client Account Not Secure, Please Change Password First");
            
            // The front-end name travels with the credentials. The checks that follow mirror
            // loginUser up to the point where the account cluster is examined.
            FXLogin login = AccountWorker.loginUserByFrontEnd(controlMgr, sLoginID, sPassword, bOverride, sFrontEnd);
            if (login != null) {
                
                String sMessage = AccountWorkerReply.getUserLoginReplyMessage(
                        login.getLoginStatus(),
                        (login.getSecurityStatus() == null) ? -1 : login.getSecurityStatus(),
                        (login.getLoginStatus() == 12 || login.getLoginStatus() == 17) ? ((login.getErrorLoginType() == null) ? -1 : login.getErrorLoginType()) : -1);
                response.setMessage(sMessage);
                response.setReply(login.getLoginStatus());

                // As in loginUser, a status above 2 ends the connection but returns the response
                // with the server message and status as reply.
                if (login.getLoginStatus() > 2) {
                    controlMgr.onASTerminated(null);
                } else {
                    if (!login.isAgent() && (login.getSecurityStatus() == -4 || login.getSecurityStatus() == -1)) {
                        bAgentPassword = true;
                    }

                    if (login.getSecurityStatus() == -3 || login.getSecurityStatus() == -1) {
                        bUserPassword = true;
                    }

                    // Unlike loginUser, the payload is the raw FXLogin. It is also stored with
                    // setLoginInfo because checkAndAutoSwitch may replace it, and the code below
                    // reads it back from the controller.
                    response.setObjType("FXLogin");
                    FXUserInfo user = new FXUserInfo(login);
                    response.setResponseObject(login);
                    controlMgr.setUserInfo(user);
                    controlMgr.setLoginInfo(login);
                    controlMgr.setSessionID(login.getSessionID());
                    controlMgr.setBranchCode(login.getBranchCode());
                    controlMgr.setBranchCurrency(login.getBranchCurrency());
                    // create client cluster view while first client logging
                    refreshClientClusterView();
                    // By this point refreshClientClusterView has recorded the current and last
                    // account types. checkAndAutoSwitch returns true when no switch is needed or
                    // the switch succeeded, and false when the switch login returned a status
                    // other than 1 or 2.
                    if (checkAndAutoSwitch()) {
                        // User info and login are read back from the controller because a
                        // successful switch replaced them along with the session. Without a switch
                        // they are the objects stored above. The message and reply are then
                        // rebuilt from whichever login is current.
                        user = controlMgr.getUserInfo();
                        login = controlMgr.getLoginInfo();
                        sMessage = AccountWorkerReply.getUserLoginReplyMessage(
                            login.getLoginStatus(),
                            (login.getSecurityStatus() == null) ? -1 : login.getSecurityStatus(),
                            (login.getLoginStatus() == 12 || login.getLoginStatus() == 17) ? ((login.getErrorLoginType() == null) ? -1 : login.getErrorLoginType()) : -1);
                        response.setMessage(sMessage);
                        response.setReply(login.getLoginStatus());
                        response.setResponseObject(login);

                        // From here the setup matches loginUser, but it works on the possibly
                        // switched login and user, so the lists are loaded for the account the
                        // session ended up on.
                        if (login.isAgent()) {
                            controlMgr.setClientList(login.getClientList());
                            ArrayList<FXClientInfo> clientList = (ArrayList<FXClientInfo>) getAllClientInfoList().getResponseObj();
                            for (FXClientInfo client : clientList) {
                                // Unlike loginUser, a client is loaded only if it is activated by
                                // an agent and its agent code equals this login's user code. A
                                // null agent code is skipped rather than compared.
                                if(client.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT && client.getAgentCode() != null && client.getAgentCode().equals(login.getUserCode())) {
                                    controlMgr.setProductList(ControlManager.DATE_FORMATTER.format(user.getServerTradeDate()), client.getClientCode());
                                    controlMgr.setClientOrderList(client.getClientCode());
                                }
                            }
                            controlMgr.onASLoggedIn();
                            startQuoteUpdateListener();
                        } else {
                            // For a client account, the product and order lists use the switched
                            // user's code and trade date.
                            controlMgr.setProductList(ControlManager.DATE_FORMATTER.format(user.getServerTradeDate()), user.getUserCode());
                            controlMgr.setClientList(login.getClientList());
                            controlMgr.setClientOrderList(login.getUserCode());
                            controlMgr.onASLoggedIn();
                            startQuoteUpdateListener();
                        }
                    } else {
                        // A failed switch ends the connection and returns null, the same result as
                        // a null login.
                        controlMgr.onASTerminated(null);
                        response = null;
                    }
                }
            } else {
                controlMgr.onASTerminated(null);
                response = null;
            }
            return response;
        } catch (RuntimeException re) {
            controlMgr.onASTerminated(re);
            throw re;
        } catch (Exception ex) {
            controlMgr.onASTerminated(ex);
            throw ex;
        } finally {
            // Login info is cleared on every exit, success or failure, so the FXLogin stored above
            // lives in the controller only while this call runs. On success the caller still holds
            // it through the response payload.
            controlMgr.setLoginInfo(null);
        }
    }

    /**
     * Change the account password.
     *
     * @param sCurrentPassword Current password
     * @param sNewPassword New password
     * @return Reply and message
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse changePassword(
            String sCurrentPassword,
            String sNewPassword
    ) throws
            FXSessionException,
            FXConnectionException,
            FXProcessException,
            MessageException {
        // The session ID and agent flag come from the controller, so this works only after a login
        // has stored them.
        FXResponse res = new FXResponse();

        int nReply = AccountWorker.setUserPassword(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                sCurrentPassword,
                sNewPassword);

        // The same reply code selects both the message and the String payload. The two always
        // carry identical text.
        res.setReply(nReply);
        res.setMessage(AccountWorkerReply.getUserPasswordSetMessage(nReply));
        res.setObjType("String");
        res.setResponseObject(AccountWorkerReply.getUserPasswordSetMessage(nReply));

        // Only reply 1 clears the user password flag. Any other code leaves the gated calls
        // blocked.
        if (res.getReply() == 1) {
            bUserPassword = false;
        }

        return res;
    }

    /**
     * Verify the OTP secret and OTP.
     *
     * @param sLoginID Account Login ID
     * @param sOTPSecret Account OTP Secret
     * @param sOTP OTP
     * @return Verification result and message
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse verifyOTP(
            String sLoginID,
            String sOTPSecret,
            String sOTP
    ) throws
            FXSessionException,
            FXConnectionException,
            FXProcessException,
            MessageException {
        FXResponse res = new FXResponse();

        // Only the first returned record is read. The reply comes from the nResult tag rather than
        // nReply as the order calls use, and the message from sMessage. No object type or payload
        // is set on this response.
        NResultSet rst = AccountWorker.verifyOTP(controlMgr,
                sLoginID,
                sOTPSecret,
                sOTP);

        rst.next();
        NRecord rec = rst.rec();
        
        String sMessage = rec.getStringValueByTag("sMessage");
        res.setReply(rec.getIntValueByTag("nResult"));
        res.setMessage(sMessage);

        return res;
    }

    /**
     * Change the service password.
     *
     * @param sCurrentPassword Current service password.
     * @param sNewPassword New service password.
     * @return Reply and message
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse changeServicePassword(
            String sCurrentPassword,
            String sNewPassword
    ) throws
            FXSessionException,
            FXConnectionException,
            FXProcessException,
            MessageException {
        FXResponse res = new FXResponse();

        // Calls setUserAgentPassword rather than setUserPassword and sends no agent flag. The
        // reply code selects the agent password message for both message and payload.
        int nReply = AccountWorker.setUserAgentPassword(
                controlMgr,
                controlMgr.getSessionID(),
                sCurrentPassword,
                sNewPassword);
        
        res.setReply(nReply);
        res.setMessage(AccountWorkerReply.getAgentPasswordSetMessage(nReply));
        res.setObjType("String");
        res.setResponseObject(AccountWorkerReply.getAgentPasswordSetMessage(nReply));

        // Reply 1 is the only value that clears bAgentPassword.
        if (res.getReply() == 1) {
            bAgentPassword = false;
        }

        return res;
    }

    /**
     * Logout user account(s) from the system.
     *
     * @return Logout reply
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse logoutUser() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response;
        try {
            response = new FXResponse();

            // The client update thread is stopped before the logout request is sent.
            controlMgr.stopClientUpdateThread();
            int nResult = AccountWorker.logoutUser(controlMgr);
            // After the logout request, the session ID, branch code and user info are reset to an
            // empty string, -1 and null before close() runs. The password flags are not touched
            // here.
            controlMgr.setSessionID("");
            controlMgr.setBranchCode(-1);
            controlMgr.setUserInfo(null);

            controlMgr.close();

            // The reply is the int from the logout request, and its message text becomes both
            // message and payload.
            response.setReply(nResult);
            response.setMessage(AccountWorkerReply.getLogoutMessage(nResult));
            response.setObjType("String");
            response.setResponseObject(AccountWorkerReply.getLogoutMessage(nResult));
        } finally {
            // Runs even when the logout request or close throws, so listeners hear of the logout
            // either way. In that case the exception propagates and no response is returned.
            controlMgr.onASLoggedOut();
        }
        return response;
    }

    /**
     * Get account balance values.
     *
     * @param sClientCode Client code
     * @param date date
     * @return Balance values
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getAccountBalance(String sClientCode, String date) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
       
        FXResponse response = new FXResponse();
        // The branch code is the one stored at login, and the date string is forwarded unchanged.
        // The reply is fixed at 1 and Success, so failures show up only as thrown exceptions.
        FXClientAccountBackDate rst = AccountWorker.getAccountBalance(controlMgr, sClientCode, controlMgr.getBranchCode(), date);
        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("FXClientAccountBackDate");
        response.setResponseObject(rst);
        return response;
    }

    /**
     * Get the open positions.
     *
     * @param sClientCode Client code
     * @param date date
     * @return ArrayList of open position
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getOpenPositionRecord(String sClientCode, String date) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        // Open positions for the client and date, with the same fixed success reply. The worker's
        // ArrayList is placed in the response as is.
        ArrayList<FXOrderOpen> orderList = AccountWorker.getAccountOutstandingOrder(controlMgr, sClientCode, controlMgr.getBranchCode(), date);
        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXOrderOpen>");
        response.setResponseObject(orderList);
        return response;
     }

    /**
     * Get the closed positions.
     *
     * @param sClientCode Client code
     * @param date date 
     * @return ArrayList of close position
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getLiquidationRecord(String sClientCode, String date) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        // Closed positions come from the account statement settle orders for the date, with the
        // same fixed success reply.
        ArrayList<FXOrderClose> orderList = AccountWorker.getAccountStatementSettleOrder(
                controlMgr, sClientCode, controlMgr.getBranchCode(), date);
        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXOrderClose>");
        response.setResponseObject(orderList);
        return response;
    }

    /**
     * Get the latest full quote map.
     *
     * @return Latest quote map (key = product name, value =
     * QuotePriceUpdate).
     */
    public HashMap<String, QuotePriceUpdate> getLastestQuoteMap() {
        // Delegates to the controller's quote map, keyed by product name. It only holds prices
        // once the quote stream has been started.
        return controlMgr.getFullQuoteMap();
    }

    /**
     * Open a market order with the parameters.
     *
     * @param sProductName Product name
     * @param nSize Size
     * @param nSide Side (see {@link ModelConst#Side})
     * @param sClientCode Client code
     * @param sRefID Reference ID
     * @param nBatchID Batch ID
     * @param numRequestPrice Request price
     * @param numLimitPrice Limit rate
     * @param numStopPrice Stop rate
     * @param nPriceDev Maximum deviation between the request and processed
     * price.
     * @param nPriceType Price type (see
     * {@link com.zalrilio.model.ModelConst#FXMarketOrderPriceType})
     * @param nLimitSettleType Limit settle type (see
     * {@link com.zalrilio.model.ModelConst#LimitSettleType})
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     */
    public FXResponse openMarketOrder(
            String sProductName,
            BigDecimal nSize,
            int nSide,
            String sClientCode,
            String sRefID,
            int nBatchID,
            BigDecimal numRequestPrice,
            BigDecimal numLimitPrice,
            BigDecimal numStopPrice,
            int nPriceDev,
            int nPriceType,
            int nLimitSettleType) throws 
                    FXSessionException, 
                    FXConnectionException, 
                    FXProcessException {
        FXResponse response = new FXResponse();
        // The product name is resolved through the product list loaded at login or client
        // activation. An unknown name throws FXProcessException before any request is sent.
        FXProduct product = controlMgr.getProduct(sProductName);
        if (product == null) {
            throw new FXProcessException("Product not found: " + sProductName, false);
        }
        // Only the product's market code is sent. The name itself never goes to the worker.
        int nMarketCode = product.getMarketCode();

        try {
            // The argument order differs from this method's parameters. Branch and market code go
            // before side and size, and the limit settle type sits between the request price and
            // the limit price.
            NResultSet rst = MarketOrderWorker.openMarketOrder(
                    controlMgr,
                    controlMgr.getSessionID(),
                    controlMgr.getIsAgent(),
                    sClientCode,
                    controlMgr.getBranchCode(),
                    nMarketCode,
                    nSide,
                    nSize,
                    numRequestPrice,
                    nLimitSettleType,
                    numLimitPrice,
                    numStopPrice,
                    sRefID,
                    nBatchID,
                    nPriceDev,
                    nPriceType);
            // One reply record is expected. Each reply field is copied only when its tag is
            // present, so absent tags become null in MarketOrderReply, while the response reply
            // reads nReply directly.
            rst.next();
            NRecord rec = rst.rec();
            String sMessage = rec.getStringValueByTag("sMessage");
            MarketOrderReply reply = new MarketOrderReply();
            reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
            reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
            reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
            reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
            reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
            reply.setManual((rec.containsTag("bManual")) ? rec.getBooleanValueByTag("bManual") : null);
            reply.setOrder((rec.containsTag("nOrder")) ? rec.getIntValueByTag("nOrder") : null);
            reply.setOrderPrice((rec.containsTag("numOrderPrice")) ? rec.getDecimalValueByTag("numOrderPrice") : null);
            // Only the open path copies sSettleExecutions and numOrderPrice. The close paths copy
            // numSettlePrice instead.
            reply.setSettleExecutions((rec.containsTag("sSettleExecutions")) ? rec.getStringValueByTag("sSettleExecutions") : null);
            response.setReply(rec.getIntValueByTag("nReply"));
            response.setMessage(sMessage);
            response.setObjType("MarketOrderReply");
            response.setResponseObject(reply);
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in open market order!", false, ex);
        }
    }

    /**
     * Settle open position (normal) with the parameters.
     *
     * @param openOrder Open order to be closed
     * @param nSize Size
     * @param numPrice Price
     * @param sRefID Reference ID
     * @param nPriceDev Maximum deviation between the request and processed
     * price.
     * @param nPriceType Price type (see
     * {@link com.zalrilio.model.ModelConst#FXMarketOrderPriceType})
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse closeMarketOrder(
            FXOrderOpen openOrder,
            BigDecimal nSize,
            BigDecimal numPrice,
            String sRefID,
            int nPriceDev,
            int nPriceType) throws    FXSessionException, 
                    FXConnectionException, 
                    FXProcessException, 
                    MessageException {
        FXResponse response = new FXResponse();

        // The open order supplies its ID, client code, market code and side. False and two nulls
        // are passed in the three slots between the price and the reference ID, the same values
        // the consolidated overload sends. No batch ID is sent.
        NResultSet rst = MarketOrderWorker.settleMarketOrder(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                openOrder.getID(),
                openOrder.getClientCode(),
                controlMgr.getBranchCode(),
                openOrder.getMarketCode(),
                openOrder.getSide(),
                nSize,
                numPrice,
                false,
                null,
                null,
                sRefID,
                nPriceDev,
                nPriceType);
        // Parsed like the open reply, except that numSettlePrice replaces numOrderPrice and
        // sSettleExecutions. A MessageException is not wrapped here and propagates as declared.
        rst.next();
        NRecord rec = rst.rec();
        String sMessage = rec.getStringValueByTag("sMessage");
        MarketOrderReply reply = new MarketOrderReply();
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
        reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
        reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
        reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
        reply.setManual((rec.containsTag("bManual")) ? rec.getBooleanValueByTag("bManual") : null);
        reply.setOrder((rec.containsTag("nOrder")) ? rec.getIntValueByTag("nOrder") : null);
        reply.setSettlePrice((rec.containsTag("numSettlePrice")) ? rec.getDecimalValueByTag("numSettlePrice") : null);
        // The response reply is read without a tag check, while the reply object's copy is
        // tag-guarded.
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setMessage(sMessage);
        response.setObjType("MarketOrderReply");
        response.setResponseObject(reply);
        return response;
    }

    /**
     * Settle open position (consolidated) with the parameters.
     *
     * @param consolidateOrder Consolidated order to be closed
     * @param nSize Size
     * @param numPrice Price
     * @param sRefID Reference ID
     * @param nPriceDev Maximum deviation between the request and processed
     * price.
     * @param nPriceType Price type (see
     * {@link com.zalrilio.model.ModelConst#FXMarketOrderPriceType})
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse closeMarketOrder(
            FXOrderConsolidate consolidateOrder,
            BigDecimal nSize,
            BigDecimal numPrice,
            String sRefID,
            int nPriceDev,
            int nPriceType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        
        FXResponse response = new FXResponse();

        // Because && binds before ||, this reads (getPasswordDisabled() == 0 && bAgentPassword) ||
        // bUserPassword. For example, disabled set to 1 with only bAgentPassword set lets the
        // close through, while bUserPassword alone blocks it. A blocked call returns reply -1
        // without contacting the server. The normal-position overload has no such check.
        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }

        // Consolidated positions expose their fields through getnID, getsClientCode and
        // getnMarketCode. The rest of the request matches the normal close, including false and
        // two nulls.
        NResultSet rst = MarketOrderWorker.settleMarketOrder(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                consolidateOrder.getnID(),
                consolidateOrder.getsClientCode(),
                controlMgr.getBranchCode(),
                consolidateOrder.getnMarketCode(),
                consolidateOrder.getSide(),
                nSize,
                numPrice,
                false,
                null,
                null,
                sRefID,
                nPriceDev,
                nPriceType);

        rst.next();
        NRecord rec = rst.rec();
        
        String sMessage = rec.getStringValueByTag("sMessage");
        
        // The reply mapping is identical to the normal close, so both overloads return the same
        // MarketOrderReply shape.
        MarketOrderReply reply = new MarketOrderReply();
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
        reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
        reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
        reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
        reply.setManual((rec.containsTag("bManual")) ? rec.getBooleanValueByTag("bManual") : null);
        reply.setOrder((rec.containsTag("nOrder")) ? rec.getIntValueByTag("nOrder") : null);
        reply.setSettlePrice((rec.containsTag("numSettlePrice")) ? rec.getDecimalValueByTag("numSettlePrice") : null);
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setMessage(sMessage);
        response.setObjType("MarketOrderReply");
        response.setResponseObject(reply);
        
        return response;
    }

    /**
     * This function is to pass hedge settle order parameters from your front-end application,
     * api will then forward the hedge settle request to the server for processing.
     *
     * @param sClientCode Client code
     * @param nMarketCode Market code
     * @param numSettleBidPrice Settle bid price
     * @param numSettleAskPrice Settle ask price
     * @param nIDs Order IDs to be settled
     * @param sSettleSizes Settle sizes of each order ID to be settled
     * @param sLimitStopCancels Limit stop cancels of each order ID to be settled
     * @param sAllLimitStopIDs All Limit stop IDs of each order ID to be settled
     * @param sAllReduceToSizes All Reduce to sizes of each order ID to be settled
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse hedgeSettleOrder(String sClientCode,
            int nMarketCode,
            BigDecimal numSettleBidPrice,
            BigDecimal numSettleAskPrice,
            String nIDs,
            String sSettleSizes,
            String sLimitStopCancels,
            String sAllLimitStopIDs,
            String sAllReduceToSizes) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
 
        // The branch code comes before the client code here, unlike most calls. The five strings
        // are forwarded unchanged, so keeping them consistent with nIDs is up to the caller.
        NResultSet rst = MarketOrderWorker.combineHedgeSettleOrder(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent(), controlMgr.getBranchCode(),
                sClientCode, nMarketCode, numSettleBidPrice, numSettleAskPrice, nIDs,
                sSettleSizes, sLimitStopCancels, sAllLimitStopIDs, sAllReduceToSizes);
        rst.next();
        NRecord rec = rst.rec();
        // The hedge reply copies fewer fields than a market close, with no ticket or limit
        // variation. Its message and reply are read without tag checks.
        MarketOrderReply reply = new MarketOrderReply();
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setManual((rec.containsTag("bManual")) ? rec.getBooleanValueByTag("bManual") : null);
        reply.setOrder((rec.containsTag("nOrder")) ? rec.getIntValueByTag("nOrder") : null);
        reply.setSettlePrice((rec.containsTag("numSettlePrice")) ? rec.getDecimalValueByTag("numSettlePrice") : null);
        reply.setMessage(rec.getStringValueByTag("sMessage"));
        reply.setReply(rec.getIntValueByTag("nReply"));

        response.setMessage(rec.getStringValueByTag("sMessage"));
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setObjType("MarketOrderReply");
        response.setResponseObject(reply);
        return response;
    }

    /**
     * Get open limit orders.
     *
     * @return Reply and object (ArrayList of FXLimitOrderOpen).
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getLimitOpenRecord() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        // No client code is passed, only the session and agent flag. The list is presized from
        // rst.size() and filled in cursor order, one FXLimitOrderOpen per record.
        NResultSet rst = LimitOrderWorker.getLimitOpenRecord(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent());
        ArrayList<FXLimitOrderOpen> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            FXLimitOrderOpen limitOrder = new FXLimitOrderOpen(rst.rec());
            listOrder.add(limitOrder);
        }

        // The reply is fixed at 1, so an empty list also reports Success.
        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXLimitOrderOpen>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Get open limit settle orders.
     *
     * @return Reply and object (ArrayList of FXLimitOrderSettle).
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getLimitSettleRecord() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        // Same pattern as the open limit query, one FXLimitOrderSettle per record.
        NResultSet rst = LimitOrderWorker.getLimitSettleRecord(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent());
        ArrayList<FXLimitOrderSettle> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            FXLimitOrderSettle limitOrder = new FXLimitOrderSettle(rst.rec());
            listOrder.add(limitOrder);
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXLimitOrderSettle>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Get the historical trading log.
     *
     * @param dtDateFrom Date from
     * @param dtDateTo Date to
     * @return Reply and object (ArrayList of FXHistoricalOrder).
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getTradingHistoryRecord(
            String dtDateFrom,
            String dtDateTo
    ) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        // Both dates are passed as strings unchanged. FXHistoricalOrder receives each record's
        // nOpenClose value alongside the record itself.
        NResultSet rst = LogRetrieveWorker.retrieveHistoricalTradingLog(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent(), dtDateFrom, dtDateTo);
        ArrayList<FXHistoricalOrder> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            NRecord rec = rst.rec();
            FXHistoricalOrder order = new FXHistoricalOrder(rec.getIntValueByTag("nOpenClose"), rec);
            listOrder.add(order);
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXHistoricalOrder>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Get the historical limit open log.
     *
     * @param dtDateFrom Date from
     * @param dtDateTo Date to
     * @return Reply and object (ArrayList of FXLimitOrderOpen).
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getLimitOpenLog(
            String dtDateFrom,
            String dtDateTo
    ) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        // Limit open history uses the same record-to-object mapping as getLimitOpenRecord, bounded
        // by the two date strings.
        NResultSet rst = LogRetrieveWorker.retrieveLimitOpenOrderHistory(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent(), dtDateFrom, dtDateTo);

        ArrayList<FXLimitOrderOpen> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            FXLimitOrderOpen limitOrder = new FXLimitOrderOpen(rst.rec());
            listOrder.add(limitOrder);
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXLimitOrderOpen>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Get the historical limit settle log.
     *
     * @param dtDateFrom Date from
     * @param dtDateTo Date to
     * @return Reply and object (ArrayList of FXLimitOrderSettle).
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getLimitSettleLog(
            String dtDateFrom,
            String dtDateTo
    ) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        // Limit settle history comes from the limit stop history request and is mapped to
        // FXLimitOrderSettle, as in getLimitSettleRecord.
        NResultSet rst = LogRetrieveWorker.retrieveLimitStopOrderHistory(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent(), dtDateFrom, dtDateTo);

        ArrayList<FXLimitOrderSettle> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            FXLimitOrderSettle limitOrder = new FXLimitOrderSettle(rst.rec());
            listOrder.add(limitOrder);
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXLimitOrderSettle>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Open a limit order.
     *
     * @param sClientCode Client code
     * @param sProductName Product name
     * @param nSide Side
     * @param nSize Size
     * @param nOrderType Order type
     * @param numLimitPrice Limit price
     * @param numStopPrice Stop price
     * @param numStopLoss Stop loss amount
     * @param numTakeProfit Take profit amount
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse setLimitOpen(
            String sClientCode,
            String sProductName,
            int nSide,
            BigDecimal nSize,
            int nOrderType,
            BigDecimal numLimitPrice,
            BigDecimal numStopPrice,
            BigDecimal numStopLoss,
            BigDecimal numTakeProfit) throws 
                    FXSessionException, 
                    FXConnectionException, 
                    FXProcessException, 
                    MessageException {
       
        FXResponse response = new FXResponse();
        
        // The market code is resolved from the product list loaded at login or client activation.
        int nMarketCode = controlMgr.getProduct(sProductName).getMarketCode();

        // The -1L in the ID slot is where amendLimitOpen passes the existing limit-open ID, so one
        // worker call serves both creating and amending. Stop loss and take profit are sent with
        // the order.
        NResultSet rst = LimitOrderWorker.setLimitOpenWithSLTPEx(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                -1L,
                sClientCode,
                controlMgr.getBranchCode(),
                nMarketCode,
                nSide,
                nSize,
                nOrderType,
                numLimitPrice,
                numStopPrice,
                numStopLoss,
                numTakeProfit);

        rst.next();
        NRecord rec = rst.rec();
        
        String sMessage = rec.getStringValueByTag("sMessage");
        
        // Limit replies copy only result, reply, message, ticket and limit variation, each guarded
        // by its tag.
        LimitOrderReply reply = new LimitOrderReply();
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
        reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
        reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
        reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
        
        // The response reply reads nReply without a tag check.
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setMessage(sMessage);
        response.setObjType("LimitOrderReply");
        response.setResponseObject(reply);
        
        return response;
    }

    /**
     * Edit a limit order.
     *
     * @param order Limit open order to be amended
     * @param nSize Size
     * @param nOrderType Order type
     * @param numLimitPrice Limit price
     * @param numStopPrice Stop price
     * @param numStopLoss Stop loss amount
     * @param numTakeProfit Take profit amount
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse amendLimitOpen(
            FXLimitOrderOpen order,
            BigDecimal nSize,
            int nOrderType,
            BigDecimal numLimitPrice,
            BigDecimal numStopPrice,
            BigDecimal numStopLoss,
            BigDecimal numTakeProfit) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
       
        // Client, market code and side are taken from the existing order, not from parameters.
        // Through this method only size, order type and the four prices can change.
        NResultSet rst = LimitOrderWorker.setLimitOpenWithSLTPEx(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                order.getLimitOpenID(),
                order.getClientCode(),
                controlMgr.getBranchCode(),
                order.getMarketCode(),
                order.getSide(),
                nSize,
                nOrderType,
                numLimitPrice,
                numStopPrice,
                numStopLoss,
                numTakeProfit);

        rst.next();
        NRecord rec = rst.rec();
        String sMessage = rec.getStringValueByTag("sMessage");
        LimitOrderReply reply = new LimitOrderReply();
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
        reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
        reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
        reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setMessage(sMessage);
        response.setObjType("LimitOrderReply");
        response.setResponseObject(reply);
        return response;
    }

    /**
     * Cancel a limit order.
     *
     * @param order Limit order to be cancelled
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse cancelLimitOpen(FXLimitOrderOpen order) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();

        // The result is a plain int, and LimitOrderWorkerReply turns it into the text used for
        // both message and payload.
        int nResult = LimitOrderWorker.cancelLimitOpen(controlMgr, controlMgr.getSessionID(), controlMgr.getIsAgent(), order.getLimitOpenID(), order.getClientCode(), controlMgr.getBranchCode());

        String sMessage = LimitOrderWorkerReply.getLimitOrderCancelReply(nResult);

        response.setReply(nResult);
        response.setMessage(sMessage);
        response.setObjType("String");
        response.setResponseObject(sMessage);
        return response;
    }

    /**
     * Open a limit settle order on a open position.
     *
     * @param order Open order to be settled
     * @param nSize Size
     * @param nOrderType Order type
     * @param numLimitPrice Limit price
     * @param numStopPrice Stop price
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse setLimitSettle(
            FXOrderOpen order,
            BigDecimal nSize,
            int nOrderType,
            BigDecimal numLimitPrice,
            BigDecimal numStopPrice) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();

        // The -1 in the limit-settle ID slot is where amendLimitSettle passes an existing
        // limit-settle ID. The open order's own ID, client, market code and side identify the
        // position being settled.
        NResultSet rst = LimitOrderWorker.setLimitSettleEx(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                order.getID(),
                -1,
                order.getClientCode(),
                controlMgr.getBranchCode(),
                order.getMarketCode(),
                order.getSide(),
                nSize,
                nOrderType,
                numLimitPrice,
                numStopPrice);

        rst.next();
        NRecord rec = rst.rec();
        
        String sMessage = rec.getStringValueByTag("sMessage");
        LimitOrderReply reply = new LimitOrderReply();
        
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
        reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
        reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
        reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
        
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setMessage(sMessage);
        response.setObjType("LimitOrderReply");
        response.setResponseObject(reply);
        
        return response;
    }

    /**
     * Open a limit settle order on a consolidated position.
     *
     * @param order Consolidated order to be settled
     * @param nSize Size
     * @param nOrderType Order type
     * @param numLimitPrice Limit price
     * @param numStopPrice Stop price
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse setLimitSettle(FXOrderConsolidate order,
            BigDecimal nSize,
            int nOrderType,
            BigDecimal numLimitPrice,
            BigDecimal numStopPrice) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();

        // Same gate as the consolidated close. Of the two setLimitSettle overloads, only this
        // consolidated one checks the password flags.
        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }

        // Identical request to the normal overload, except that the fields come from
        // FXOrderConsolidate's getID, getClientCode, getMarketCode and getSide.
        NResultSet rst = LimitOrderWorker.setLimitSettleEx(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                order.getID(),
                -1,
                order.getClientCode(),
                controlMgr.getBranchCode(),
                order.getMarketCode(),
                order.getSide(),
                nSize,
                nOrderType,
                numLimitPrice,
                numStopPrice);

        rst.next();
        NRecord rec = rst.rec();
        String sMessage = rec.getStringValueByTag("sMessage");
        LimitOrderReply reply = new LimitOrderReply();
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
        reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
        reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
        reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setMessage(sMessage);
        response.setObjType("LimitOrderReply");
        response.setResponseObject(reply);
        return response;
    }

    /**
     * Cancel a limit settle order.
     *
     * @param order Limit settle order to be cancelled
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse cancelLimitSettle(FXLimitOrderSettle order) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();

        // Both the position ID and the limit-settle ID are sent, whereas cancelLimitOpen sends
        // only the limit-open ID.
        int nResult = LimitOrderWorker.cancelLimitStop(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                order.getID(),
                order.getLimitSettleID(),
                order.getClientCode(),
                controlMgr.getBranchCode());

        // The same cancel-reply translation as cancelLimitOpen is used for both message and
        // payload.
        String sMessage = LimitOrderWorkerReply.getLimitOrderCancelReply(nResult);

        response.setReply(nResult);
        response.setMessage(sMessage);
        response.setObjType("String");
        response.setResponseObject(sMessage);
        return response;
    }

    /**
     * Edit a limit settle order.
     *
     * @param order Limit settle order to be amended
     * @param nSize Size
     * @param nOrderType Order type
     * @param numLimitPrice Limit price
     * @param numStopPrice Stop price
     * @return Reply and object.
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse amendLimitSettle(
            FXLimitOrderSettle order,
            BigDecimal nSize,
            int nOrderType,
            BigDecimal numLimitPrice,
            BigDecimal numStopPrice) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        
        // FXLimitOrderSettle carries a product name, so the market code is looked up through the
        // product list. The side sent is the position's open side.
        int nMarketCode = controlMgr.getProduct(order.getProductName()).getMarketCode();

        NResultSet rst = LimitOrderWorker.setLimitSettleEx(
                controlMgr,
                controlMgr.getSessionID(),
                controlMgr.getIsAgent(),
                order.getID(),
                order.getLimitSettleID(),
                order.getClientCode(),
                controlMgr.getBranchCode(),
                nMarketCode,
                order.getOpenSide(),
                nSize,
                nOrderType,
                numLimitPrice,
                numStopPrice);

        rst.next();
        NRecord rec = rst.rec();
        
        String sMessage = rec.getStringValueByTag("sMessage");
        LimitOrderReply reply = new LimitOrderReply();
        
        reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
        reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
        reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
        reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
        reply.setLimitVariation((rec.containsTag("nLimitVariation")) ? rec.getIntValueByTag("nLimitVariation") : null);
        
        response.setReply(rec.getIntValueByTag("nReply"));
        response.setMessage(sMessage);
        response.setObjType("LimitOrderReply");
        response.setResponseObject(reply);
        
        return response;
    }

    /**
     * Activate client under an agent logged in.
     *
     * @param sClientCode Client code
     * @param sPassword Client password
     * @return Reply and message (1 = Success)
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse activateClient(String sClientCode, String sPassword) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();

        // The agent's session and stored branch code are sent together with the client's code and
        // password.
        int nResult = AccountWorker.loginClientByAgent(controlMgr, controlMgr.getSessionID(), sClientCode, controlMgr.getBranchCode(), sPassword);

        // Only a reply of 1 loads the client's product list for the stored server trade date and
        // its order list, then calls authUser(false) on the controller. Trading for that client
        // therefore needs a successful activation first.
        if (nResult == 1) {
            controlMgr.setProductList(ControlManager.DATE_FORMATTER.format(controlMgr.getUserInfo().getServerTradeDate()), sClientCode);
            controlMgr.setClientOrderList(sClientCode);
            controlMgr.authUser(false);
        }

        response.setReply(nResult);
        // Message and payload carry the same text, chosen by the reply code.
        String sMessage = AccountWorkerReply.getLoginClientMessage(nResult);
        response.setMessage(sMessage);
        response.setObjType("String");
        response.setResponseObject(sMessage);
        return response;
    }

    /**
     * Logout client to stop trading.
     *
     * @param sClientCode Client code
     * @return Reply and message (1 = Success)
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse deactivateClient(String sClientCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        int nResult = AccountWorker.logoutClientByAgent(controlMgr, controlMgr.getSessionID(), sClientCode, controlMgr.getBranchCode());
        // Only on reply 1 are the client's product list and cached open and closed positions
        // removed. Any other reply leaves the cached data as it was.
        if (nResult == 1) {
            controlMgr.removeProductList(sClientCode);
            controlMgr.removeClientOpenedPositions(sClientCode);
            controlMgr.removeClientClosedPositions(sClientCode);
        }
        response.setReply(nResult);

        // The logout-client message is looked up twice from the same reply, once for the message
        // and once for the payload.
        response.setMessage(AccountWorkerReply.getLogoutClientMessage(nResult));
        response.setObjType("String");
        response.setResponseObject(AccountWorkerReply.getLogoutClientMessage(nResult));
        return response;
    }

    /**
     * Get the client code list that has been activated.
     *
     * @return Activated client list
     */
    public ArrayList<String> getActivatedClientList() {
        // Delegates to the controller without sending any request.
        return controlMgr.getActivatedClientList();
    }

    /**
     * Get the client info list of this agent.
     *
     * @return Client info list
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public FXResponse getAllClientInfoList() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        // Fetches the agent's clients with their effective margin, using only the session ID.
        NResultSet rst = AccountWorker.getClientListWithEffMarginByAgent(
                controlMgr,
                controlMgr.getSessionID());

        // Runs on every call, including the calls made during login and auto switch, so the
        // controller's AEPAMM list is refreshed whenever the client list is fetched.
        controlMgr.refreshAEPAMMList();

        // One FXClientInfo per record, in result order. With the fixed success reply, the login
        // methods cast getResponseObj() straight to ArrayList<FXClientInfo>.
        ArrayList<FXClientInfo> listClient = new ArrayList(rst.size());
        while (rst.next()) {
            NRecord rec = rst.rec();
            FXClientInfo client = new FXClientInfo(rec);
            listClient.add(client);
        }

        FXResponse response = new FXResponse();

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXClientInfo>");
        response.setResponseObject(listClient);
        return response;
    }

    /**
     * Refresh the product list when necessary.
     *
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException
     */
    public void authUser() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        // Always passes false to the controller's authUser.
        controlMgr.authUser(false);
    }

    /**
     * Get the the tradable product list of a client.
     *
     * @param sClientCode Client code to be retrieved
     * @return Tradable product list
     */
    public ArrayList<String> getClientTradableProductList(String sClientCode) {
        // Returns the list the controller holds for this client. Login and activateClient fill it,
        // and deactivateClient removes it.
        return controlMgr.getClientProductList(sClientCode);
    }

    /**
     * Start (or restart) quote update monitor.
     */
    public void startQuoteUpdateListener() {
        // The quote fields are read at call time, so after an auto switch has replaced them this
        // restarts the stream against the target cluster's quote servers. Note that the host array
        // is the last argument.
        controlMgr.restartQuote(nQuoteFromPort, nQuoteToPort,sQuoteIP);
    }

    /**
     * Start client update monitor.
     */
    public void startClientUpdateListener() {
        // Counterpart of stopClientUpdateThread, which logoutUser and loginUserByAutoSwitch call.
        // The auto switch restarts the thread itself before returning.
        controlMgr.startClientUpdateThread();
    }

    /**
     * Registers a quote listener with the controller. Quotes reach it only once the stream has
     * been started, which the login methods do.
     */
    public void addQuoteListener(QuoteListener listener) {
        controlMgr.addQuoteListener(listener);
    }

    /**
     * Unregisters a listener previously added through addQuoteListener.
     */
    public void removeQuoteListener(QuoteListener listener) {
        controlMgr.removeQuoteListener(listener);
    }

    /**
     * Add client update listener to monitor market positions, and account
     * balances.
     *
     * @param listener
     */
    public void addClientUpdateListener(ClientUpdateListener listener) {
        // Stored in the controller. Updates reach it through the client update thread started by
        // startClientUpdateListener.
        controlMgr.addClientUpdateListener(listener);
    }

    /**
     * Remove client update listener.
     *
     * @param listener
     */
    public void removeClientUpdateListener(ClientUpdateListener listener) {
        controlMgr.removeClientUpdateListener(listener);
    }

    /**
     * Set event log listener.
     *
     * @param listener
     */
    public void setEventLogListener(EventLogListener listener) {
        // Passed to the controller, which also receives the level-3 event log entries written
        // during an auto switch.
        controlMgr.setEventLogListener(listener);
    }

    /**
     * Behaviour when application server connection ends: auto-reconnect or exit
     * immediately.
     *
     * @param bAuto
     */
    public void setASAutoReconnect(boolean bAuto) {
        // Stored in the controller and applied there when the app server connection ends.
        controlMgr.setASAutoReconnect(bAuto);
    }

    /**
     * Behaviour when quote stream server connection ends: auto-reconnect or
     * exit immediately.
     *
     * @param bAuto
     */
    public void setQSAutoReconnect(boolean bAuto) {
        controlMgr.setQSAutoReconnect(bAuto);
    }

    /**
     *
     * @return Auto reconnect status
     */
    public boolean getASAutoReconnect() {
        // Reads back the value last passed to setASAutoReconnect, as held by the controller.
        return controlMgr.getASAutoReconnect();
    }

    /**
     *
     * @return Auto reconnect status for Quotes
     */
    public boolean getQSAutoReconnect() {
        return controlMgr.getQSAutoReconnect();
    }

    /**
     * Get today's total necessary margin of the selected user account.
     *
     * @param sClientCode
     * @return Today's total necessary margin
     */
    public BigDecimal getTodayTotalNecessaryMargin(String sClientCode) {
        // No worker request is made here. The value comes straight from the controller.
        return controlMgr.getTodayTotalNecessaryMargin(sClientCode);
    }

    /**
     *
     * @return Application server connection state
     */
    public ASConnectionState getASConnectionState() {
        // Reads the state manager's current state. onAppResumed uses it to decide whether to
        // restart quotes.
        return controlMgr.getASConnectionStateManager().getState();
    }

    /**
     * Add listener to the application server connection state manager.
     *
     * @param listener
     */
    public void addASConnectionStateListener(ASConnectionStateListener listener) {
        // Listeners are added to the state manager's listener manager, and
        // removeASConnectionStateListener takes them out of the same manager.
        controlMgr.getASConnectionStateManager().getListenerManager().add(listener);
    }

    /**
     * Remove listener from the application server connection state manager.
     *
     * @param listener
     */
    public void removeASConnectionStateListener(ASConnectionStateListener listener) {
        controlMgr.getASConnectionStateManager().getListenerManager().remove(listener);
    }

    /**
     * To be called when appplication is suspended.
     */
    public void onAppSuspended() {
        // Delegates to the controller. Pair it with onAppResumed.
        controlMgr.onASSuspended();
    }

    /**
     * To be called when appplication resumes from suspension.
     * @param isSuspendedForLongTime whether the app has been suspended for long time and needs reconnect.
     */
    public void onAppResumed(boolean isSuspendedForLongTime) {
        // The controller handles the resume first and the connection state is read afterwards, so
        // any reconnect the controller performs is reflected in the check below.
        controlMgr.onASResumed(isSuspendedForLongTime);
        // if the app has been logged out (i.e. connection state is not started while resuming), no need to start quote
        if (getASConnectionState() != ASConnectionState.NotStarted) {
            // refresh quote
            startQuoteUpdateListener();
        }
    }

    /**
     * Rebuilds the account-type map from the client cluster view. For each row, the last account
     * type is overwritten, so the final row's value wins, and the row flagged bCurrent sets the
     * current account type and server. Each account type not yet mapped gets a ClientCluster built
     * from the row's branch, agent login, client login and server name, and is appended to the
     * account type list. Types already mapped keep their existing entry.
     */
    public void refreshClientClusterView() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        NResultSet rst = AccountWorker.getClientClusterView(controlMgr);
        // i counts rows, so getRecord(i) reads the same row the cursor has just advanced to,
        // starting at 0.
        int i = 0;
        while (rst.next()) {
            NRecord nRecord = rst.getRecord(i);
            int nBranchCode = nRecord.getIntValueByTag("nBranchCode");
            String sClientLoginID  = nRecord.getStringValueByTag("sClientLoginID");
            String sClientCode = nRecord.getStringValueByTag("sClientCode");
            String sAgentLoginID = nRecord.getStringValueByTag("sAgentLoginID");
            String sAgentCode = nRecord.getStringValueByTag("sAgentCode");
            String sAccountType = nRecord.getStringValueByTag("sAccountType");
            String sServerName = nRecord.getStringValueByTag("sServerName");
            boolean bCurrent = nRecord.getBooleanValueByTag("bCurrent");
            String sLastAccountType = nRecord.getStringValueByTag("sLastAccountType");

            // Written on every row. With rows A, B and C, the stored last account type is C's.
            controlMgr.setLastAccountType(sLastAccountType);
            // If more than one row is flagged bCurrent, the last one sets the current type and
            // server.
            if(bCurrent) {
                controlMgr.setCurrentAccountType(sAccountType);
                controlMgr.setCurrentServer(sServerName);
            }

            // Rows with a null or empty account type still update the last and current values
            // above but add no cluster entry.
            if(sAccountType != null && !sAccountType.equals(""))  {
                ControlManager.ClientCluster cc = controlMgr.getClientClusterMap().get(sAccountType);
                // The list returned by getAccountTypeList is appended to only when the type is new
                // to the map, so each type is added to it once per map entry.
                ArrayList accountTypeList = controlMgr.getAccountTypeList();

                if(cc == null) {
                    // The cluster keeps the row's branch code, agent and client login IDs and
                    // server name. The auto-switch methods later read the login IDs and server
                    // name from it.
                    ControlManager.ClientCluster newCC = new ControlManager.ClientCluster(nBranchCode, sAgentLoginID, sClientLoginID, sServerName);
                    controlMgr.addClientClusterMap(sAccountType, newCC);
                    accountTypeList.add(sAccountType);
                }
            }
            i++;
        }
    }

    /**
     * Switches the session to the last used account type when it differs from the current one. If
     * the two types sit on different servers, it closes the app server connection, takes hosts,
     * ports and SSL flags from the target ServerCluster, stores the target's quote endpoints here
     * and reconnects. It then logs in by auto switch with the agent or client login ID of the last
     * account type. On status 1 or 2 it replaces user, login, session, branch and currency in the
     * controller, reloads security settings and rebuilds the cluster view.
     */
    public boolean checkAndAutoSwitch() throws FXProcessException, FXConnectionException, FXSessionException, IOException {
        // Starts true, so having nothing to switch (either type null, or both equal) counts as
        // success.
        boolean switched = true;
        try {
            String sCurrentAccountType = controlMgr.getCurrentAccountType();
            String sLastAccountType = controlMgr.getLastAccountType();
            if(sCurrentAccountType != null && sLastAccountType != null) {
                if(!sCurrentAccountType.equals(sLastAccountType)) {
                    // check and switch server
                    HashMap<String, ControlManager.ClientCluster> clientClusterMap = controlMgr.getClientClusterMap();
                    // Server names come from the cluster view. Both account types must be present
                    // in the map for the comparison.
                    String sCurrentServerName = clientClusterMap.get(sCurrentAccountType).getServerName();
                    String sTargetServerName = clientClusterMap.get(sLastAccountType).getServerName();
                    if(!sCurrentServerName.equals(sTargetServerName)) {
                        // The old app server connection is closed before the parameters are
                        // changed, and the session ID is kept for the switch login.
                        controlMgr.closeASConnection();
                        // The server cluster map is keyed by server name, and its value is cast to
                        // ServerCluster.
                        ControlManager.ServerCluster serverCluster = (ControlManager.ServerCluster) controlMgr.getServerClusterMap().get(sTargetServerName);
                        //AS
                        String[] hosts = serverCluster.getHosts();
                        int[] fromPorts = serverCluster.getFromPorts();
                        int[] toPorts = serverCluster.getToPorts();
                        boolean[] isSslEnabled = serverCluster.getSslEnabled();

                        //QS
                        String[] sQSHost = serverCluster.getQSHosts();
                        int[] nQSFromPort = serverCluster.getQSFromPorts();
                        int[] nQSToPort = serverCluster.getQSToPorts();

                        // Storing the target quote endpoints here is what makes the later
                        // startQuoteUpdateListener in the login methods stream from the new
                        // cluster.
                        sQuoteIP = sQSHost;
                        nQuoteFromPort = nQSFromPort;
                        nQuoteToPort = nQSToPort;

                        // Connection parameters are replaced before connectToAppServer so the new
                        // connection uses the target hosts. This call sets all four arrays at
                        // once.
                        controlMgr.setASConnectionParameters(hosts, fromPorts, toPorts, isSslEnabled);
                        controlMgr.connectToAppServer();
                    }

                    // The agent flag is read from controlMgr.user, the controller's user info from
                    // the original login, to choose which of the cluster's login IDs to use.
                    boolean bAgent =  controlMgr.user.getIsAgent();
                    ControlManager.ClientCluster cc = controlMgr.getClientClusterMap().get(sLastAccountType);
                    String sNewLoginID;
                    if(bAgent) {
                        sNewLoginID = cc.sAgentLoginID;
                    } else {
                        sNewLoginID = cc.sClientLoginID;
                    }

                    // The current session ID and the previous server name are sent with the new
                    // login ID, and 6 is passed as is.
                    FXLogin login = AccountWorker.loginUserByAutoSwitch(controlMgr,
                                                                        controlMgr.getSessionID(),
                                                                        sNewLoginID,
                                                                        controlMgr.user.getIsAgent(),
                                                                        sCurrentServerName,
                                                                        6);
                    if(login != null) {
                        FXUserInfo user = new FXUserInfo(login);
                        // Status 1 or 2 accepts the switch. Here the branch currency is converted
                        // with ModelConst.BranchCurrency.getByBranchCurrencyDesc, whereas the
                        // plain login paths pass login.getBranchCurrency() directly.
                        if (login.getLoginStatus() == 1 || login.getLoginStatus() == 2) {
                            controlMgr.setUserInfo(user);
                            controlMgr.setLoginInfo(login);
                            controlMgr.setSessionID(login.getSessionID());
                            controlMgr.setBranchCode(login.getBranchCode());
                            controlMgr.setBranchCurrency(ModelConst.BranchCurrency.getByBranchCurrencyDesc(login.getBranchCurrency()));
                            // Security settings are reloaded for the new branch, with the role
                            // named Agent or Client from the stored user info.
                            MiscellaneousWorker.refreshSecuritySetting(controlMgr,
                                                                       controlMgr.getBranchCode(),
                                                                       controlMgr.user.getIsAgent() ? "Agent" : "Client");
                            // Rebuilt so the current and last account types reflect the switched
                            // account.
                            refreshClientClusterView();
                        } else {
                            // Any other status leaves the controller's user, session and branch as
                            // they were and reports false to the caller.
                            switched = false;
                        }
                    }

                }
            }
        } catch (MessageException ex) {
            // Only MessageException is wrapped. Connection, session and IO exceptions from the
            // reconnect propagate as declared.
            throw new FXProcessException("Error when switching account", false, ex);
        }

        return switched;
    }


    /**
     * Switches a logged-in session to the given account type on request. It stops client updates
     * and the quote stream, reconnects to the target server cluster when the server differs, and
     * logs in by auto switch. On status 1 or 2 it re-activates the agent's clients, updates the
     * controller and reloads client, product and order lists, then restarts both update streams.
     */
    public FXResponse loginUserByAutoSwitch(String sAccountType) throws FXSessionException, FXConnectionException, FXProcessException, MessageException, IOException {
        // Same preset rejection as the login methods. It is returned unchanged when the
        // auto-switch login returns null.
        FXResponse response = new FXResponse();
        response.setReply(-1);
        response.setMessage("Client Account Not Secure, Please Change Password First");
        response.setObjType("String");
        response.setResponseObject("Client Account Not Secure, Please Change Password First");

        String sCurrentAccountType = controlMgr.getCurrentAccountType();

        // Both the current and the requested account type must be in the cluster map built by
        // refreshClientClusterView.
        String sCurrentServerName = controlMgr.getClientClusterMap().get(sCurrentAccountType).getServerName();
        String sTargetServerName = controlMgr.getClientClusterMap().get(sAccountType).getServerName();

        // Both streams are stopped before any reconnect. On a normal return they are restarted at
        // the end of the method, whatever the login outcome.
        controlMgr.stopClientUpdateThread();
        controlMgr.getQSManager().stopStreamConnector();
        // Here the agent flag comes from getUserInfo(), and the ClientCluster getters are used
        // rather than the fields that checkAndAutoSwitch reads.
        boolean bAgent =  controlMgr.getUserInfo().getIsAgent();
        ControlManager.ClientCluster cc = controlMgr.getClientClusterMap().get(sAccountType);
        String sNewLoginID;
        if(bAgent) {
            sNewLoginID = cc.getAgentLoginID();
        } else {
            sNewLoginID = cc.getClientLoginID();
        }

        // check and switch server
        if(!sCurrentServerName.equals(sTargetServerName)) {
            // As in checkAndAutoSwitch, the old connection is closed before the target cluster's
            // parameters are applied.
            controlMgr.closeASConnection();
            ControlManager.ServerCluster serverCluster = (ControlManager.ServerCluster)controlMgr.getServerClusterMap().get(sTargetServerName);

            //AS
            String[] hosts = serverCluster.getHosts();
            int[] fromPorts = serverCluster.getFromPorts();
            int[] toPorts = serverCluster.getToPorts();
            boolean[] sslEnabled = serverCluster.getSslEnabled();

            //MS
            serverCluster.getMSHosts();
            serverCluster.getMSFromPorts();
            serverCluster.getMSToPorts();

            //Announcement
            serverCluster.getAnnouncementHost();

            //QS
            String[] sQSHost = serverCluster.getQSHosts();
            int[] nQSFromPort = serverCluster.getQSFromPorts();
            int[] nQSToPort = serverCluster.getQSToPorts();

            // The new quote endpoints are stored here and used by the quote restart at the end of
            // this method.
            sQuoteIP = sQSHost;
            nQuoteFromPort = nQSFromPort;
            nQuoteToPort = nQSToPort;

            // The four connection parameters are set one at a time here rather than through
            // setASConnectionParameters, and all of them are set before connectToAppServer.
            controlMgr.setHosts(hosts);
            controlMgr.setFromPorts(fromPorts);
            controlMgr.setToPorts(toPorts);
            controlMgr.setSslEnabled(sslEnabled);
            controlMgr.connectToAppServer();
        }

        // bAgent from the old user info is sent together with the current session ID and the
        // previous server name.
        FXLogin login = AccountWorker.loginUserByAutoSwitch(controlMgr,
                                                            controlMgr.getSessionID(),
                                                            sNewLoginID,
                                                            bAgent,
                                                            sCurrentServerName,
                                                            6);
        if(login != null) {
            FXUserInfo user = new FXUserInfo(login);

            // Only status 1 or 2 changes controller state. Other statuses still receive a message
            // and reply below.
            if (login.getLoginStatus() == 1 || login.getLoginStatus() == 2) {
                ArrayList<String> activatedClientList = controlMgr.getActivatedClientList();
                // Runs only for an agent that had activated clients and got a session ID back. The
                // activated list read here dates from before the switch.
                if (login.isAgent() && !activatedClientList.isEmpty() && login.getSessionID() != null) {
                    // Client codes are joined with a trailing separator, so [C1, C2] becomes
                    // C1;C2;.
                    String sClientCodeOlds = "";
                    for (int i = 0; i < activatedClientList.size(); i++) {
                        sClientCodeOlds = sClientCodeOlds + activatedClientList.get(i) + ";";
                    }
                    // reply starts at 1, so an exception is logged once by the catch and not again
                    // by the check below. Any other reply is logged at level 3. Neither case stops
                    // the switch.
                    int reply = 1;
                    try {
                        // Uses the new session ID from the switch login, but the branch code still
                        // stored from before the switch, because setBranchCode runs afterwards.
                        reply = AccountWorker.loginClientUserByAutoSwitch(
                            controlMgr,
                            login.getSessionID(),
                            sClientCodeOlds,
                            controlMgr.getBranchCode());
                    } catch (Exception ex) {
                        controlMgr.onEventLog(3, "Err in login clients by auto switch in agent mode: " + ex);
                    }
                    if (reply != 1) {
                        controlMgr.onEventLog(3, "Err in login clients by auto switch in agent mode, reply = " + reply);
                    }
                }
                // The new user info, session, branch and currency are stored only after the client
                // re-activation attempt.
                controlMgr.setUserInfo(user);
                controlMgr.setSessionID(login.getSessionID());
                controlMgr.setBranchCode(login.getBranchCode());
                controlMgr.setBranchCurrency(login.getBranchCurrency());

                // rebuild client cluster view for the switched account
                refreshClientClusterView();
                if (login.isAgent()) {
                    controlMgr.setClientList(login.getClientList());
                    // All activated-by-agent clients are reloaded here, without the agent-code
                    // match that loginUserByFrontEnd applies.
                    ArrayList<FXClientInfo> clientList = (ArrayList<FXClientInfo>) getAllClientInfoList().getResponseObj();
                    for (FXClientInfo client : clientList) {
                        if (client.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT) {
                            controlMgr.setProductList(ControlManager.DATE_FORMATTER.format(user.getServerTradeDate()), client.getClientCode());
                            controlMgr.setClientOrderList(client.getClientCode());
                        }
                    }
                } else {
                    // For a client account, the product and order lists are keyed by the new
                    // user's code and trade date.
                    controlMgr.setProductList(ControlManager.DATE_FORMATTER.format(user.getServerTradeDate()), user.getUserCode());
                    controlMgr.setClientList(login.getClientList());
                    controlMgr.setClientOrderList(login.getUserCode());
                }
            }
            // Message and reply are built for any non-null login, accepted or not, and the payload
            // is an FXUserInfo even for a rejected status.
            String sMessage = AccountWorkerReply.getUserLoginReplyMessage(
                    login.getLoginStatus(),
                    (login.getSecurityStatus() == null) ? -1 : login.getSecurityStatus(),
                    (login.getLoginStatus() == 12 || login.getLoginStatus() == 17) ? ((login.getErrorLoginType() == null) ? -1 : login.getErrorLoginType()) : -1);
            response.setMessage(sMessage);
            response.setReply(login.getLoginStatus());

            response.setObjType("FXUserInfo");
            response.setResponseObject(user);
        }

        // Restarted on every normal return. The quote restart uses the quote fields, which were
        // replaced above only if the server changed.
        controlMgr.startClientUpdateThread();
        startQuoteUpdateListener();

        return response;
    }


    /**
     * Opens an option order. The agent flag comes from the caller instead of the controller, and
     * no session ID is passed here. The first record is mapped into OptionOrderReply with
     * tag-guarded fields, and a MessageException becomes an FXProcessException.
     */
    public FXResponse openOptionOrder(
            boolean bAgent,
            String sClientCode,
            int nOptionID,
            int nSide,
            BigDecimal nOrderSize,
            BigDecimal numOrderPrice,
            int nOptionExpiryType,
            BigDecimal numStrikeLevel,
            BigDecimal numPayoutRate,
            String sCutDate) throws 
                    FXSessionException, 
                    FXConnectionException, 
                    FXProcessException {
        FXResponse response = new FXResponse();
        try {
            NResultSet rst = MarketOrderWorker.openOptionOrder(
                         controlMgr, 
                         bAgent, 
                         sClientCode, 
                         nOptionID, 
                         nSide, 
                         nOrderSize, 
                         numOrderPrice, 
                         nOptionExpiryType, 
                         numStrikeLevel, 
                         numPayoutRate, 
                         sCutDate);

            rst.next();
            NRecord rec = rst.rec();

            OptionOrderReply reply = new OptionOrderReply();
            reply.setResult((rec.containsTag("nResult")) ? rec.getIntValueByTag("nResult") : null);
            reply.setReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
            reply.setMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
            reply.setTicket((rec.containsTag("nTicket")) ? rec.getIntValueByTag("nTicket") : null);
            reply.setManual((rec.containsTag("bManual")) ? rec.getBooleanValueByTag("bManual") : null);
            reply.setOrder((rec.containsTag("nOrder")) ? rec.getIntValueByTag("nOrder") : null);
            reply.setStrikePrice((rec.containsTag("numStrikePrice")) ? rec.getDecimalValueByTag("numStrikePrice") : null);
            reply.setStrikeLevel((rec.containsTag("numStrikeLevel")) ? rec.getDecimalValueByTag("numStrikeLevel") : null);

            // The response's own reply and message are read without tag checks, unlike the fields
            // on the reply object.
            response.setReply(rec.getIntValueByTag("nReply"));
            response.setMessage(rec.getStringValueByTag("sMessage"));
            response.setObjType("OptionOrderReply");
            response.setResponseObject(reply);
            
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in open option order!", false, ex);
        }
    }

    /**
     * Each record becomes an FXGenOptionPRIStructure. The reply is fixed at 1, and message-level
     * failures are rethrown as FXProcessException.
     */
    public FXResponse getOptionDNTPlanList(int nMarketCode) throws FXSessionException, FXConnectionException, FXProcessException {
        try {
            NResultSet rst = OptionWorker.getOptionDNTPlanList(controlMgr, nMarketCode);

            FXResponse response = new FXResponse();
            ArrayList<FXGenOptionPRIStructure> listOrder = new ArrayList(rst.size());
            while (rst.next()) {
                FXGenOptionPRIStructure returnRate = new FXGenOptionPRIStructure(rst.rec());
                listOrder.add(returnRate);
            }

            response.setReply(1);
            response.setMessage("Success");
            response.setObjType("ArrayList<FXGenOptionPRIStructure>");
            response.setResponseObject(listOrder);
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in get option DNT plan!", false, ex);
        }
    }

    /**
     * Return rates for one plan. The Integer plan ID is forwarded unchanged, null included.
     */
    public FXResponse getOptionDNTPlanReturnRateList(Integer nPlanID) throws FXSessionException, FXConnectionException, FXProcessException {
        try {
            NResultSet rst = OptionWorker.getOptionDNTPlanReturnRateList(controlMgr, nPlanID);

            FXResponse response = new FXResponse();
            ArrayList<FXGenOptionPRIPlanReturnRate> listOrder = new ArrayList(rst.size());
            while (rst.next()) {
                FXGenOptionPRIPlanReturnRate returnRate = new FXGenOptionPRIPlanReturnRate(rst.rec());
                listOrder.add(returnRate);
            }

            response.setReply(1);
            response.setMessage("Success");
            response.setObjType("ArrayList<FXGenOptionPRIPlanReturnRate>");
            response.setResponseObject(listOrder);
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in get option DNT plan return rate!", false, ex);
        }
    }

    /**
     * Plan returns by time span. Branch code is a parameter here rather than the stored branch
     * code, and the two Integer arguments are forwarded as given.
     */
    public FXResponse getOptionPlanReturnByTimeSpan(
            Integer nPlanID, 
            Integer nStrategy, 
            int nMarketCode, 
            int nOptionType,
            int nBranchCode) 
            throws 
                FXSessionException, 
                FXConnectionException, 
                FXProcessException {
        try {
            NResultSet rst = OptionWorker.getOptionPlanReturnByTimeSpan(
                    controlMgr, 
                    nPlanID,
                    nStrategy,
                    nMarketCode,
                    nOptionType,
                    nBranchCode);

            FXResponse response = new FXResponse();
            ArrayList<FXGenOptionSTBPlanReturnRate> listOrder = new ArrayList(rst.size());
            while (rst.next()) {
                FXGenOptionSTBPlanReturnRate returnRate = new FXGenOptionSTBPlanReturnRate(rst.rec());
                listOrder.add(returnRate);
            }

            response.setReply(1);
            response.setMessage("Success");
            response.setObjType("ArrayList<FXGenOptionSTBPlanReturnRate>");
            response.setResponseObject(listOrder);
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in get option plan return rate by time span!", false, ex);
        }
    }

    /**
     * Sends a general option order whose pricing inputs are all supplied by the caller, after the
     * same password gate as the consolidated calls. The first reply record is mapped to a DNT or a
     * generic reply object, depending on nOptionType as shown below.
     */
    public FXResponse openGenOptionOrder(
            Long nID,
            int nBranchCode,
            String sClientCode,
            boolean bAgent,
            int nMarketCode,
            int nOptionType,
            int nStrategy,
            int nSide,
            int nScenGroupID,
            Integer nDeliveryType,
            BigDecimal nOrderSize,
            Timestamp dtExDate,
            int nCutTime,
            Timestamp dtSpot,
            BigDecimal numStrike,
            BigDecimal numTrigger,
            BigDecimal numHiTrigger,
            BigDecimal numLoTrigger,
            BigDecimal numOptPremium,
            BigDecimal numSpotReference,
            BigDecimal numSettlementAmount,
            BigDecimal numOutVolity,
            BigDecimal numOutDelta,
            BigDecimal numOutGamma,
            BigDecimal numOutVega,
            BigDecimal numOutPhi,
            BigDecimal numOutRho,
            String sOutParams,
            String sRemark,
            Integer nBatchID,
            int nMaxDevRange,
            int nPlanID,
            BigDecimal numPayoutRate,
            Integer nUBSeq,
            Integer nLBSeq,
            BigDecimal numSpreadReference,
            Integer nCutTimeSecond,
            Integer nTimeSpanSecond,
            BigDecimal numOptPremiumRaw,
            BigDecimal numOptPrice,
            BigDecimal numMarkupPct1,
            BigDecimal numMarkupPct2,
            BigDecimal numMarkupPct3,
            BigDecimal numExchangeRate1,
            BigDecimal numExchangeRate2) throws 
                    FXSessionException, 
                    FXConnectionException, 
                    FXProcessException {
        FXResponse response = new FXResponse();

        // The gate is evaluated before any request. Blocked calls return reply -1, with the
        // change-password text as both message and payload.
        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }

        try {
            // Branch code, client code and agent flag come from the caller, not from the
            // controller. The other arguments are forwarded in declaration order.
            NResultSet rst = OptionWorker.openGenOptionOrder(
                    controlMgr,
                    nID,
                    nBranchCode,
                    sClientCode,
                    bAgent,
                    nMarketCode,
                    nOptionType,
                    nStrategy,
                    nSide,
                    nScenGroupID,
                    nDeliveryType,
                    nOrderSize,
                    dtExDate,
                    nCutTime,
                    dtSpot,
                    numStrike,
                    numTrigger,
                    numHiTrigger,
                    numLoTrigger,
                    numOptPremium,
                    numSpotReference,
                    numSettlementAmount,
                    numOutVolity,
                    numOutDelta,
                    numOutGamma,
                    numOutVega,
                    numOutPhi,
                    numOutRho,
                    sOutParams,
                    sRemark,
                    nBatchID,
                    nMaxDevRange,
                    nPlanID,
                    numPayoutRate,
                    nUBSeq,
                    nLBSeq,
                    numSpreadReference,
                    nCutTimeSecond,
                    nTimeSpanSecond,
                    numOptPremiumRaw,
                    numOptPrice,
                    numMarkupPct1,
                    numMarkupPct2,
                    numMarkupPct3,
                    numExchangeRate1,
                    numExchangeRate2);
                // Only the first record is read.
                rst.next();
                NRecord rec = rst.rec();

                // option type 11 is DNT; 12, 8 and 2 use the generic reply
                if (nOptionType == FXGenOptionPlan.N_PRI) {
                    // DNT replies additionally carry the high and low triggers and the renewable
                    // flag.
                    DNTOptionOrderReply reply = new DNTOptionOrderReply();
                    reply.setnReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
                    reply.setsMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
                    reply.setnOrder((rec.containsTag("nOrder")) ? rec.getIntValueByTag("nOrder") : null);
                    reply.setsClientCode((rec.containsTag("sClientCode")) ? rec.getStringValueByTag("sClientCode") : null);
                    reply.setnBranchCode((rec.containsTag("nBranchCode")) ? rec.getIntValueByTag("nBranchCode") : null);
                    reply.setsAgentCode((rec.containsTag("sAgentCode")) ? rec.getStringValueByTag("sAgentCode") : null);
                    reply.setnID((rec.containsTag("nID")) ? rec.getLongValueByTag("nID") : null);
                    reply.setDtProcessed((rec.containsTag("dtProcessed")) ? rec.getDateValueByTag("dtProcessed") : null);
                    reply.setDtProcessedTrade((rec.containsTag("dtProcessedTrade")) ? rec.getDateValueByTag("dtProcessedTrade") : null);
                    reply.setnMarketCode((rec.containsTag("nMarketCode")) ? rec.getIntValueByTag("nMarketCode") : null);
                    reply.setNumCommission((rec.containsTag("numCommission")) ? rec.getDecimalValueByTag("numCommission") : null);
                    reply.setsProductName((rec.containsTag("sProductName")) ? rec.getStringValueByTag("sProductName") : null);
                    reply.setnDecimal((rec.containsTag("nDecimal")) ? rec.getIntValueByTag("nDecimal") : null);
                    reply.setNumInvestmentAmount((rec.containsTag("numInvestmentAmount")) ? rec.getDecimalValueByTag("numInvestmentAmount") : null);
                    reply.setnStructID((rec.containsTag("nStructID")) ? rec.getIntValueByTag("nStructID") : null);
                    reply.setsPeriodDuration((rec.containsTag("sPeriodDuration")) ? rec.getStringValueByTag("sPeriodDuration") : null);
                    reply.setnInvestID((rec.containsTag("nInvestID")) ? rec.getIntValueByTag("nInvestID") : null);
                    reply.setnInvestSeq((rec.containsTag("nInvestSeq")) ? rec.getIntValueByTag("nInvestSeq") : null);
                    reply.setDtOptionExpiry((rec.containsTag("dtOptionExpiry")) ? rec.getDateValueByTag("dtOptionExpiry") : null);
                    reply.setNumPayoutRate((rec.containsTag("numPayoutRate")) ? rec.getDecimalValueByTag("numPayoutRate") : null);
                    reply.setNumPayout((rec.containsTag("numPayout")) ? rec.getDecimalValueByTag("numPayout") : null);
                    reply.setNumHiTrigger((rec.containsTag("numHiTrigger")) ? rec.getDecimalValueByTag("numHiTrigger") : null);
                    reply.setNumLoTrigger((rec.containsTag("numLoTrigger")) ? rec.getDecimalValueByTag("numLoTrigger") : null);
                    reply.setnOptionStatusType((rec.containsTag("nOptionStatusType")) ? rec.getIntValueByTag("nOptionStatusType") : null);
                    reply.setnRenewable((rec.containsTag("nRenewable")) ? rec.getIntValueByTag("nRenewable") : null);
                    reply.setnOptionType((rec.containsTag("nOptionType")) ? rec.getIntValueByTag("nOptionType") : null);
                    reply.setnReturnRateDecimal((rec.containsTag("nReturnRateDecimal")) ? rec.getIntValueByTag("nReturnRateDecimal") : null);

                    // Neither branch sets the response's own reply or message, so callers read
                    // nReply and sMessage from the reply object. For any other option type the
                    // response also comes back with no type or payload.
                    response.setObjType("DNTOptionOrderReply");
                    response.setResponseObject(reply);
                } else if (nOptionType == 12 || nOptionType == FXGenOptionPlan.N_BINARY || nOptionType == FXGenOptionPlan.N_VANILLA)   {
                    // Generic replies take the strike from the numStrikePrice tag and leave out
                    // the triggers and the renewable flag.
                    GenOptionOrderReply reply = new GenOptionOrderReply();
                    reply.setnReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
                    reply.setsMessage((rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null);
                    reply.setnOrder((rec.containsTag("nOrder")) ? rec.getIntValueByTag("nOrder") : null);
                    reply.setsClientCode((rec.containsTag("sClientCode")) ? rec.getStringValueByTag("sClientCode") : null);
                    reply.setnBranchCode((rec.containsTag("nBranchCode")) ? rec.getIntValueByTag("nBranchCode") : null);
                    reply.setsAgentCode((rec.containsTag("sAgentCode")) ? rec.getStringValueByTag("sAgentCode") : null);
                    reply.setnID((rec.containsTag("nID")) ? rec.getLongValueByTag("nID") : null);
                    reply.setDtProcessed((rec.containsTag("dtProcessed")) ? rec.getDateValueByTag("dtProcessed") : null);
                    reply.setDtProcessedTrade((rec.containsTag("dtProcessedTrade")) ? rec.getDateValueByTag("dtProcessedTrade") : null);
                    reply.setnMarketCode((rec.containsTag("nMarketCode")) ? rec.getIntValueByTag("nMarketCode") : null);
                    reply.setNumCommission((rec.containsTag("numCommission")) ? rec.getDecimalValueByTag("numCommission") : null);
                    reply.setsProductName((rec.containsTag("sProductName")) ? rec.getStringValueByTag("sProductName") : null);
                    reply.setnDecimal((rec.containsTag("nDecimal")) ? rec.getIntValueByTag("nDecimal") : null);
                    reply.setNumInvestmentAmount((rec.containsTag("numInvestmentAmount")) ? rec.getDecimalValueByTag("numInvestmentAmount") : null);
                    reply.setnStructID((rec.containsTag("nStructID")) ? rec.getIntValueByTag("nStructID") : null);
                    reply.setsPeriodDuration((rec.containsTag("sPeriodDuration")) ? rec.getStringValueByTag("sPeriodDuration") : null);
                    reply.setnInvestID((rec.containsTag("nInvestID")) ? rec.getIntValueByTag("nInvestID") : null);
                    reply.setnInvestSeq((rec.containsTag("nInvestSeq")) ? rec.getIntValueByTag("nInvestSeq") : null);
                    reply.setDtOptionExpiry((rec.containsTag("dtOptionExpiry")) ? rec.getDateValueByTag("dtOptionExpiry") : null);
                    reply.setNumPayoutRate((rec.containsTag("numPayoutRate")) ? rec.getDecimalValueByTag("numPayoutRate") : null);
                    reply.setNumPayout((rec.containsTag("numPayout")) ? rec.getDecimalValueByTag("numPayout") : null);
                    reply.setnOptionStatusType((rec.containsTag("nOptionStatusType")) ? rec.getIntValueByTag("nOptionStatusType") : null);
                    reply.setnOptionType((rec.containsTag("nOptionType")) ? rec.getIntValueByTag("nOptionType") : null);
                    reply.setnReturnRateDecimal((rec.containsTag("nReturnRateDecimal")) ? rec.getIntValueByTag("nReturnRateDecimal") : null);
                    reply.setNumStrike((rec.containsTag("numStrikePrice")) ? rec.getDecimalValueByTag("numStrikePrice") : null);

                    response.setObjType("GenOptionOrderReply");
                    response.setResponseObject(reply);
                }

            } catch (MessageException ex) {
                throw new FXProcessException("Message exception in open option order!", false, ex);
            }

        return response;
    }

    /**
     * Plans are filtered by market, option type and client, with one FXGenOptionPlan per record.
     */
    public FXResponse getOptionPlanList(int nMarketCode, int nOptionType, String sClientCode) throws FXSessionException, FXConnectionException, FXProcessException {
        try {
            NResultSet rst = OptionWorker.getOptionPlanList(controlMgr, nMarketCode, nOptionType, sClientCode);

            FXResponse response = new FXResponse();
            ArrayList<FXGenOptionPlan> listOrder = new ArrayList(rst.size());
            while (rst.next()) {
                FXGenOptionPlan genOptionPlan = new FXGenOptionPlan(rst.rec());
                listOrder.add(genOptionPlan);
            }

            response.setReply(1);
            response.setMessage("Success");
            response.setObjType("ArrayList<FXGenOptionPlan>");
            response.setResponseObject(listOrder);
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in get option plan list!", false, ex);
        }
    }

    /**
     * Requests a price for the given option inputs. bSettle is forwarded as is, and only the first
     * record is used.
     */
    public FXResponse getOptionPricing(int nBranchCode,
            int nMarketCode,
            int nOptionType,
            int nSide,
            int nStrategy,
            Date dtExpiryDate,
            BigDecimal numMarketBid,
            BigDecimal numMarketAsk,
            BigDecimal numStrike,
            BigDecimal numTrigger,
            BigDecimal numHiTrigger,
            BigDecimal numLoTrigger,            
            BigDecimal numAmount,
            int nCutTime,
            String sClientCode,
            int nPlanID, boolean bSettle) throws FXSessionException, FXConnectionException, FXProcessException {
        try {
            NResultSet rst = OptionWorker.getOptionPricing(controlMgr,
                    nBranchCode,
                    nMarketCode,
                    nOptionType,
                    nSide,
                    nStrategy,
                    dtExpiryDate,
                    numMarketBid,
                    numMarketAsk,
                    numStrike,
                    numTrigger,
                    numHiTrigger,
                    numLoTrigger,
                    numAmount,
                    nCutTime,
                    sClientCode,
                    nPlanID,
                    bSettle);

            FXResponse response = new FXResponse();
            FXGenOptionPricing genOptionPrice = null;
            // With no record the payload is null while the reply is still 1, so callers must check
            // the object rather than the reply.
            if (rst.next()) {
                genOptionPrice = new FXGenOptionPricing(rst.rec());
            }

            response.setReply(1);
            response.setMessage("Success");
            response.setObjType("FXGenOptionPricing");
            response.setResponseObject(genOptionPrice);
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in get option price!", false, ex);
        }
    }

    public FXResponse getOptionSettlePricing(int nBranchCode, String sClientCode, long nID, BigDecimal numSettleSize, BigDecimal numMarketBid, BigDecimal numMarketAsk) throws FXSessionException, FXConnectionException, FXProcessException {
        try {
            NResultSet rst = OptionWorker.getOptionSettlePricing(controlMgr, nBranchCode, sClientCode, nID, numSettleSize, numMarketBid, numMarketAsk);

            FXResponse response = new FXResponse();
            FXGenOptionPricing genOptionPrice = null;
            if (rst.next()) {
                // The extra true argument is the only difference from the mapping in
                // getOptionPricing.
                genOptionPrice = new FXGenOptionPricing(rst.rec(), true);
            }

            response.setReply(1);
            response.setMessage("Success");
            response.setObjType("FXGenOptionPricing");
            response.setResponseObject(genOptionPrice);
            return response;
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in get option settle price!", false, ex);
        }
    }

    /**
     * Settles a general option position after the password gate. The response's reply and message
     * come straight from the record. The reply object's message is replaced by a status string:
     * Processing or Success for reply 1, or the server message otherwise.
     */
    public FXResponse settleGenOptionOrder(
            int nBranchCode,
            String sClientCode,
            boolean bAgent,
            long nID,
            BigDecimal numSettleSize,
            BigDecimal numSettlePremium,
            BigDecimal numSettlePremiumRaw,
            BigDecimal numOptPrice,
            BigDecimal numMarkupPct1,
            BigDecimal numMarkupPct2,
            BigDecimal numMarkupPct3,
            BigDecimal numExchangeRate1,
            BigDecimal numExchangeRate2) throws FXSessionException, FXConnectionException, FXProcessException {
        FXResponse response = new FXResponse();

        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }

        try {
            NResultSet genOptionReply = OptionWorker.settleGenOptionOrder(
                    controlMgr,
                    nBranchCode,
                    sClientCode,
                    bAgent,
                    nID,
                    numSettleSize,
                    numSettlePremium,
                    numSettlePremiumRaw,
                    numOptPrice,
                    numMarkupPct1,
                    numMarkupPct2,
                    numMarkupPct3,
                    numExchangeRate1,
                    numExchangeRate2);
            genOptionReply.next();
            NRecord rec = genOptionReply.rec();

            // Unlike openGenOptionOrder, the response itself carries nReply and sMessage here.
            response.setReply(rec.getIntValueByTag("nReply"));
            response.setMessage(rec.getStringValueByTag("sMessage"));
            response.setObjType("GenOptionOrderReply");

            GenOptionOrderReply reply = new GenOptionOrderReply();
            reply.setnReply((rec.containsTag("nReply")) ? rec.getIntValueByTag("nReply") : null);
            String sStatus;
            // Processing versus Success depends on the sign of nOrder. A record with nTicket 42
            // and no nOrder gives nOrder -42 and status Processing, while a record with nOrder 900
            // gives Success.
            if (reply.getnReply() == 1) {
                Integer nOrder;
                if (rec.containsTag("nOrder")) {
                    nOrder = rec.getIntValueByTag("nOrder");
                } else {
                    // no order number yet: keep the negated ticket to mark it as still processing
                    nOrder = rec.getIntValueByTag("nTicket") * -1;
                }
                reply.setnOrder(nOrder);
                sStatus = (reply.getnOrder() != null && reply.getnOrder() < 0) ? "Processing" : "Success";
            } else {
                // For a reply other than 1, the status is the server message, or null if that tag
                // is absent, and nOrder stays unset.
                sStatus = (rec.containsTag("sMessage")) ? rec.getStringValueByTag("sMessage") : null;
            }
            reply.setsMessage(sStatus);

            response.setResponseObject(reply);
        } catch (MessageException ex) {
            throw new FXProcessException("Message exception in settle gen option order!", false, ex);
        }

        return response;
    }

    /**
     * Consolidated history between two Date values, behind the password gate, with one
     * FXOrderConsolidateHistorical per record. These dates are Date objects, whereas the older
     * history calls take strings.
     */
    public FXResponse getConsolidateHistoricalOrderList(Date dtDateFrom, Date dtDateTo) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }
        NResultSet rst = LogRetrieveWorker.retrieveConsolidateHistoricalOrder(controlMgr, dtDateFrom, dtDateTo);
        ArrayList<FXOrderConsolidateHistorical> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            NRecord rec = rst.rec();
            FXOrderConsolidateHistorical order = new FXOrderConsolidateHistorical(rec);
            listOrder.add(order);
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXOrderConsolidateHistorical>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Current consolidated orders for the session, gated the same way. No client or date filter is
     * passed.
     */
    public FXResponse getConsolidateOrderList() throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }
        NResultSet rst = LogRetrieveWorker.retrieveConsolidateOrder(controlMgr);
        ArrayList<FXOrderConsolidate> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            listOrder.add(new FXOrderConsolidate(rst.rec()));
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXOrderConsolidate>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Consolidated open positions for a client on a date, using the stored branch code.
     */
    public FXResponse getConsolidateOpenPositionRecord(String sClientCode, Date date) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }
        NResultSet rst = AccountWorker.getAccountConsolidateOutstandingOrder(controlMgr, sClientCode, controlMgr.getBranchCode(), date);
        ArrayList<FXOrderConsolidate> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            listOrder.add(new FXOrderConsolidate(rst.rec()));
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXOrderConsolidate>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Consolidated settled positions for a client on a date, mapped to the historical consolidate
     * type.
     */
    public FXResponse getConsolidateLiquidationRecord(String sClientCode, Date date) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        FXResponse response = new FXResponse();
        if (controlMgr.getSecuritySetting().getPasswordDisabled() == 0 && bAgentPassword || bUserPassword) {
            response.setReply(-1);
            response.setMessage("Please Change Password First");
            response.setObjType("String");
            response.setResponseObject("Please Change Password First");
            return response;
        }
        NResultSet rst = AccountWorker.getAccountStatementConsolidateSettleOrder(controlMgr, sClientCode, controlMgr.getBranchCode(), date);
        ArrayList<FXOrderConsolidateHistorical> listOrder = new ArrayList(rst.size());
        while (rst.next()) {
            listOrder.add(new FXOrderConsolidateHistorical(rst.rec()));
        }

        response.setReply(1);
        response.setMessage("Success");
        response.setObjType("ArrayList<FXOrderConsolidateHistorical>");
        response.setResponseObject(listOrder);
        return response;
    }

    /**
     * Returns the first record's nLoginOverrideStatus. It returns -1 when the worker returns null,
     * there are no rows, or the row lacks that tag. sClientCodes is forwarded as one string.
     */
    public int getUserSessionOverrideCheckByAgent(String sClientCodes) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        int nLoginOverrideStatus = -1;
        NResultSet fxRS = AccountWorker.getUserSessionOverrideCheckByAgent(controlMgr, sClientCodes, controlMgr.getBranchCode());
        if (fxRS != null) {
            if (fxRS.next()) {
                if (fxRS.rec().containsTag("nLoginOverrideStatus")) {
                    nLoginOverrideStatus = fxRS.rec().getIntValueByTag("nLoginOverrideStatus");
                }
            }
        }
        return nLoginOverrideStatus;
    }

    /**
     * Returns the same array reference given to the constructor, so a caller's changes to it are
     * visible through later calls.
     */
    public String[] getsAnnounceHosts() {
        return sAnnounceHosts;
    }
}
