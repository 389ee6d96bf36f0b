/*
 * Runs one trading session against an application server: it opens the request socket,
 * authenticates, sends requests through sendRequestReply, and keeps ASConnectionStateManager in
 * step with each success, failure, loss and retry. A daemon Timer schedules reconnect attempts
 * with a growing delay. A ClientUpdateThread polls on an interval while the state is
 * WaitingForRequest, stores what it gets in the client and order caches, and forwards it to
 * ClientUpdateListener objects. Price, open price, close exchange rate and matrix maps are
 * replaced whole under a read-write lock. Quote streaming is handed to a QSManager that
 * restartQuote creates.
 */
package com.zalrilio.apicore;

import com.zalrilio.conn.ASConnectionState;
import com.zalrilio.conn.ASConnectionStateManager;
import com.zalrilio.conn.client.FXClientConnection;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.model.CloseExRate;
import com.zalrilio.model.CommandBuilder;
import com.zalrilio.model.FXBranchCurrency;
import com.zalrilio.model.FXBranchSetting;
import com.zalrilio.model.FXClient;
import com.zalrilio.model.FXClientAccount;
import com.zalrilio.model.FXLimitOrderOpen;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.model.FXLogin;
import com.zalrilio.model.FXOrderClose;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.FXPAMM;
import com.zalrilio.model.FXProduct;
import com.zalrilio.model.FXSecuritySetting;
import com.zalrilio.model.FXUserInfo;
import com.zalrilio.model.MatrixPL;
import com.zalrilio.model.MatrixPLKey;
import com.zalrilio.model.MatrixRebase;
import com.zalrilio.model.MatrixRebaseKey;
import com.zalrilio.model.ModelConst;
import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.NEncoding;
import com.zalrilio.msg.rec.NField;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;
import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.trade.listener.ClientUpdateListener;
import com.zalrilio.trade.listener.EventLogListener;
import com.zalrilio.trade.listener.FEClientUpdateListener;
import com.zalrilio.trade.listener.QuoteListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The connection-event handlers and sendRequestReply are synchronized on this instance. A retry
 * fired by the Timer thread, a request from the update thread and a caller's request therefore run
 * one at a time.
 */
public class ControlManager {

    /**
     * Socket timeout, in milliseconds, passed to each new FXClientConnection.
     */
    protected static final int DEFAULT_SO_TIMEOUT = 20000;
    /**
     * Base delay in milliseconds, added to every reconnect delay except retry 0 in
     * scheduleToConnectAS. It is also the pause connectToAppServer takes after closing an existing
     * socket.
     */
    protected static final long RETRY_INTERVAL = 3000;
    /**
     * Upper bound on the reconnect delay. It is first reached at retry 17, since 17 × 1000 + 3000
     * = 20000.
     */
    protected static final long MAX_RETRY_INTERVAL = 20000;
    // the interval of checking if ClientUpdateThread stopped
    protected static final long THREAD_JOIN_INTERVAL = 2000; // msec
    // minimum interval of update clients and orders
    protected static final long MIN_CLIENT_UPDATE_INTERVAL = 3000; // msec
    // prefered interval of update clients and orders
    protected static final long PREFERED_CLIENT_UPDATE_INTERVAL = 10000; // msec
    // minimum interval of update orders
    protected static final long MIN_ORDER_POLLING_INTERVAL = MIN_CLIENT_UPDATE_INTERVAL * 20; // msec
    // prefered interval of update orders
    protected static final long PREFERED_ORDER_POLLING_INTERVAL = PREFERED_CLIENT_UPDATE_INTERVAL * 60;  // msec
    protected static final long MIN_NEWS_HEARTBEAT_POLLING_INTERVAL = 10000; // msec
    protected static final long PREFERED_NEWS_HEARTBEAT_POLLING_INTERVAL = 30000; // msec
    /**
     * Derived values: the minimum open/closing polling interval is 3000 × 10 = 30000 ms and the
     * preferred one is 10000 × 6 = 60000 ms. The order polling pair above works out to 60000 ms
     * and 600000 ms.
     */
    protected static final long MIN_OPEN_CLOSING_POLLING_INTERVAL = MIN_CLIENT_UPDATE_INTERVAL * 10; // msec
    protected static final long PREFERED_OPEN_CLOSING_POLLING_INTERVAL = PREFERED_CLIENT_UPDATE_INTERVAL * 6; // msec
    /**
     * Close exchange rate polling uses the same 30000 ms minimum and 60000 ms preferred values as
     * open/closing polling.
     */
    protected static final long MIN_CLOSE_EXCHANGE_RATE_POLLING_INTERVAL = MIN_CLIENT_UPDATE_INTERVAL * 10; // msec
    protected static final long PREFERED_CLOSE_EXCHANGE_RATE_POLLING_INTERVAL = PREFERED_CLIENT_UPDATE_INTERVAL * 6; // msec
    /**
     * Formats the user's server trade date as month/day/year before it is sent with the order
     * queries in setClientOrderList.
     */
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy");
    protected boolean bSkipPolling = false;
    /**
     * This field is static, so one socket is shared by every ControlManager in the process.
     * closeASConnection on any instance closes and clears it for all of them.
     */
    protected static FXClientConnection conn;
    /**
     * hosts, fromPorts, toPorts and sslEnabled are parallel arrays handed unchanged to
     * FXClientConnection. They are read only in reconnectToAppServer, so the setters take effect
     * on the next reconnect.
     */
    protected String[] hosts;
    protected int[] fromPorts, toPorts;
    protected boolean[] sslEnabled;
    protected FXLogin login;
    protected FXSecuritySetting securitySetting;
    protected FXBranchSetting branchSetting;
    protected FXBranchCurrency branchCurrency;
    protected FXUserInfo user;
    /**
     * The pending reconnect task, or null. The task clears this itself when it fires, and
     * cancelScheduleToConnectAS clears it when cancelling.
     */
    protected TimerTask asTimerTask;
    protected QSManager qsMgr;
    // polling datas
    protected long nClientUpdateInterval = MIN_CLIENT_UPDATE_INTERVAL;
    /**
     * The update thread compares these intervals against the last* timestamps below. Because those
     * timestamps start at 0, the first pass fires orderListChanged and priceRateUpdateMapChanged
     * at once.
     */
    protected long orderPollingInterval = MIN_ORDER_POLLING_INTERVAL;
    protected long newsHBPollingInterval = MIN_NEWS_HEARTBEAT_POLLING_INTERVAL;
    protected long openClosingPollingInterval = MIN_OPEN_CLOSING_POLLING_INTERVAL;
    protected long lastClientUpdate = 0;
    protected long lastOrderPolling = 0;
    protected long lastNewsHBPolling = 0;
    protected long lastOpenClosingPolling = 0;
    /**
     * Watermarks exposed through the getters and setters below. refreshPriceRateUpdateMap keeps
     * its own m_dt* watermarks and does not read these.
     */
    protected Timestamp dtLastCloseExRateUpdate = null;
    protected Timestamp dtLastClosingUpdate = null;
    protected Timestamp dtLastOpenUpdate = null;
    // auto reconnect status
    protected boolean bASAutoReconnect = true;
    // other config
    protected int nBranchCode;
    /**
     * Sent as the first argument of most commands. loginOverrided resets it to the empty string.
     */
    protected String sSessionID = "";
    // helper: product
    protected HashMap<String, FXProduct> mapProductMarketCode = new HashMap<String, FXProduct>(); // <productName, product>
    protected HashMap<String, ArrayList<FXProduct>> mapClientProductList = new HashMap<String, ArrayList<FXProduct>>(); // <clientcode, productlist>

    /**
     * Per-client caches filled by the update thread's change handlers and by setClientOrderList. A
     * client missing from a map makes the getters return null.
     */
    protected HashMap<String, ArrayList<FXOrderOpen>> mapClientOutstandingOrderList = new HashMap<String, ArrayList<FXOrderOpen>>(); // <clientcode, orderlist>
    protected HashMap<String, ArrayList<FXOrderConsolidate>> mapClientConsolidateOrderListMap = new HashMap<String, ArrayList<FXOrderConsolidate>>(); // <clientcode, orderlist>
    private HashMap<String, CloseExRate> m_closeExRateDictionary = new HashMap<String, CloseExRate>();//<stringMarketCode, CloseExRate>
    /**
     * Passed to MiscellaneousWorker.getCloseExRateUpdateMap on each poll, then replaced by the
     * dtLastUpdate that poll returns. It starts as null.
     */
    private Timestamp m_dtLastCloseExRateUpdate = null;
    /**
     * Keyed by branch currency, product currency and market code. refreshProductSetting replaces
     * the whole map.
     */
    private HashMap<MatrixPLKey, MatrixPL> m_matrixPLDictionary = new HashMap<MatrixPLKey, MatrixPL>(); //<MatrixPLKey, MatrixPL>
    private HashMap<MatrixRebaseKey, MatrixRebase> m_matrixRebaseMap = new HashMap<MatrixRebaseKey, MatrixRebase>(); //<MatrixRebaseKey, MatrixRebase>
    private Timestamp m_dtLastClosingUpdate = null;
    private Timestamp m_dtLastOpenUpdate = null;
    protected HashMap<String, ArrayList<FXOrderClose>> mapClientClosedOrderList = new HashMap<String, ArrayList<FXOrderClose>>(); // <clientcode, orderlist>

    // helper: client
    protected ArrayList<FXClient> clientList = new ArrayList<FXClient>();
    /**
     * Client codes, in the same order as clientList. setClientList rebuilds both lists together,
     * and the position setters loop over these codes.
     */
    protected ArrayList<String> activatedClientList = new ArrayList<String>();
    // listener: app receivers
    protected ArrayList<ClientUpdateListener> clientUpdateListenerList = new ArrayList<ClientUpdateListener>();
    /**
     * May be null. In that case onEventLog drops every message and isDebugEnabled reports false.
     */
    protected EventLogListener logListener;
    // thread
    protected ClientUpdateThread clientUpdateThread = null;
    // as connection management
    protected ASConnectionStateManager asStateMgr = new ASConnectionStateManager();
    // as retrying timer   
    protected Timer asTimer = new Timer(true);
    private String sCurrentAccountType;
    protected String sLastAccountType;
    /**
     * Must be set through setFEControlManagerInstance before the update thread receives a client
     * list, because the thread calls refreshLatestSetting on it.
     */
    private FEControlManagerInterface feControlMgr;
    // guards the price, open price, close exchange rate and matrix dictionaries
    private final ReadWriteLock m_priceLock = new ReentrantReadWriteLock();
    /**
     * Values are String arrays holding the closing price and then the previous closing price. Keys
     * are the market code as decimal text, for example "12" for market code 12.
     */
    private HashMap<String, Object> m_priceDictionary = new HashMap<String, Object>();//<marketCode, String[] {closing, prevClosing}>
    /**
     * Values are the open price as a single String, keyed the same way as the closing prices.
     */
    private HashMap<String, Object> m_openPriceDictionary = new HashMap<String, Object>();//<marketCode, open price>
    /**
     * Filled by addClientClusterMap and keyed by account type.
     */
    private HashMap<String, ClientCluster> clientClusterMap;// <String sAccountType, ClientCluster>
    private ArrayList accountTypeList;// String account type list
    /**
     * Filled by addServerClusterMap and keyed by server name.
     */
    private HashMap serverClusterMap;// <String sServerName, ServerCluster >
    private String sCurrentServer;
    /**
     * mmModeList holds only active entries with a true status, sorted by refreshAEPAMMList.
     * mmModeMap holds every returned entry, keyed by client code.
     */
    private ArrayList mmModeList;
    private HashMap mmModeMap;
    /**
     * The mode returned by GET_MMMODE_TYPE. The list data is reloaded only when this is above
     * zero.
     */
    private int mmMode;
    /**
     * Set when the last refreshAEPAMMList failed. The getters then retry the refresh once and
     * return null if it fails again.
     */
    private boolean isMmModeListErr;

    /**
     * Creates a new instance of ControlManager
     */
    public ControlManager(String[] hosts, int[] fromPorts, int[] toPorts, boolean[] sslEnabled) {
        // Only stores the endpoint arrays. No socket is opened until connectToAppServer is called.
        this.hosts = hosts;
        this.fromPorts = fromPorts;
        this.toPorts = toPorts;
        this.sslEnabled = sslEnabled;

        clientClusterMap = new HashMap();
        accountTypeList = new ArrayList();
        serverClusterMap = new HashMap();
        mmModeList = new ArrayList();
        mmModeMap = new HashMap();
        mmMode = 0;
    }
    /*
     * ///////////////////////////////// begin : connection management
     */
    /**
     * onASLoggedIn Event to change the as connection state to
     * authenticated(waitingForRequest) and start the client update thread (if
     * required).
     */
    public synchronized void onASLoggedIn() {
        // user must already be set, because it is handed to the authenticated state. The three
        // transitions run in this order so the state is WaitingForRequest before the update thread
        // starts polling.
        asStateMgr.enterLoggedIn();
        asStateMgr.enterAuthenticated(user);
        asStateMgr.enterWaitingForRequest(false);

        startClientUpdateThread();
    }

    /**
     * onASSuspended Event to change the as connection state to suspended (if
     * possible: be in NotStarted mode if nothing starts). Starting = when
     * performing UI login
     */
    public synchronized void onASSuspended() {
        // There is nothing to suspend before a login has started. Otherwise close() stops quotes,
        // the update thread, any pending retry and the socket before the state changes.
        if (asStateMgr.getState() != ASConnectionState.NotStarted) {
            close();

            asStateMgr.enterSuspended();
        }
    }

    /**
     * onASResumed event to change the as connection state to resumed.
     */
    public synchronized void onASResumed(boolean endingSession) {
        if (asStateMgr.getState() != ASConnectionState.NotStarted) {
            // An ending session goes straight to Terminated without reconnecting. Otherwise one
            // synchronous retry runs with count 1, and if it fails, that retry schedules the next
            // one itself.
            asStateMgr.enterResumed(endingSession);

            if (endingSession) {
                asStateMgr.enterTerminated(null);
            } else {
                onASRetryingToConnect(1);

                // The thread is restarted unless the state fell back to NotStarted during the
                // retry. After a failed retry the thread still starts, and it only sleeps until
                // the state returns to WaitingForRequest.
                if (asStateMgr.getState() != ASConnectionState.NotStarted) {
                    startClientUpdateThread();
                }
            }
        }
    }

    /**
     * onASRequestSucceeded event to change the as connection state to
     * waiting for request
     */
    protected synchronized void onASRequestSucceeded(boolean isSystemRequest) {
        if (asStateMgr.getState() != ASConnectionState.NotStarted) {
            // Passes through RequestSucceeded back to WaitingForRequest, then wakes the update
            // thread so it can poll without waiting out its interval.
            asStateMgr.enterRequestSucceeded(isSystemRequest);
            asStateMgr.enterWaitingForRequest(isSystemRequest);

            notifyClientUpdateThread();
        }
    }

    /**
     * onASRequestFailed event to change the as connection state to WaitingForRequest (if exception is process exception)
     * to ConnectionLost (if exception is not process exception but is not overriding) to Overrided(if it is an overriding exception)
     * @param ex Exception that might determines state 
     */
    protected synchronized void onASRequestFailed(Exception ex, boolean isSystemRequest) {
        if (asStateMgr.getState() != ASConnectionState.NotStarted) {
            // There are three outcomes. A process error returns to WaitingForRequest and keeps the
            // socket. A session error whose isNotYetAuth() is false ends the session as
            // overridden, with no reconnect. Any other failure closes the socket and starts the
            // retry cycle at count 0, which schedules the first retry after 1000 + 3000 = 4000 ms.
            asStateMgr.enterRequestFailed(ex, isSystemRequest);

            if (ex instanceof FXProcessException) {
                asStateMgr.enterWaitingForRequest(isSystemRequest);
            } else {
                if ( ex instanceof FXSessionException )
                {
                    FXSessionException se = (FXSessionException)ex;

                    if ( se.isNotYetAuth() == false )
                    {
                        onASOverrided( se );
                        return;
                    }
                }

                // close before onConnectionLost to make sure that only 1 AS socket
                closeASConnection();
                onASConnectionLost(0);
            }
        }
    }

    /**
     * onASConnectionLost event to change the as connection state to connectionlost
     * with retry incremental starting by 1 retry (increases by 1 sec).
     */
    protected synchronized void onASConnectionLost(int numOfRetriesDone) {
        // cancel if scheduled before
        cancelScheduleToConnectAS();

        // Cancelling first keeps at most one retry pending. A failed retry n calls this with n, so
        // the next one is scheduled as n + 1 and the delay grows each time until the cap.
        asStateMgr.enterConnectionLost(numOfRetriesDone);
        // schedule next try if auto retry
        if (bASAutoReconnect) {
            scheduleToConnectAS(numOfRetriesDone + 1);
        }
        else
        {
            onEventLog(3, "Connection to Application Server was lost and auto reconnect was disabled");
        }
    }

    /**
     * onASRetryingToConnect Event called by internal retry with the paramater
     * number of retries
     * @param numOfRetries How much the connection already retried
     */
    protected synchronized void onASRetryingToConnect(int numOfRetries) {
        // cancel (optional) and schedule next try
        cancelScheduleToConnectAS();

        // Runs on the Timer thread when scheduled, or on the caller's thread when called from
        // onASResumed or sendRequestReply. Either way it holds this instance's lock for the whole
        // reconnect and re-authentication.
        asStateMgr.enterRetryingToConnect(numOfRetries);
        try {
            // reconnecting
            reconnectToAppServer();

            // re-authentication
            authUser(false);

            // The state is checked again because authUser can move it itself, through
            // loginOverrided when the server reports an invalid session. Only an unchanged
            // RetryingToConnect state is promoted back to WaitingForRequest.
            if (asStateMgr.getState() == ASConnectionState.RetryingToConnect) {
                asStateMgr.enterAuthenticated(user);
                asStateMgr.enterWaitingForRequest(false);
            }
        } catch (Throwable e) {
            // Any Throwable, including runtime errors, counts as a failed attempt. The socket is
            // dropped and the next retry is scheduled using this attempt's count.
            closeASConnection();
            onASConnectionLost(numOfRetries);
        }
    }

    /**
     * onASOverride Event called by events when an overriding session happened
     * (thus cannot relogin rightaway and cannot reconnect)
     * @param se Current SessionException
     */
    protected synchronized void onASOverrided(FXSessionException se) {
        // An overridden session is ended rather than retried. onASTerminated closes everything and
        // records the exception, which may be null.
        asStateMgr.enterOverrided();
        onASTerminated(se);
    }

    protected synchronized void onASClientOverrided(String[] sClientList) 
    {
          // Records only the overridden client codes; the session and the socket stay up.
          asStateMgr.enterClientOverrided(sClientList);
    }

    /**
     * onASLoggedOut Event called when it logged out
     */
    public synchronized void onASLoggedOut() {
        // Logout enters LoggedOut, then closes everything and enters Terminated with no exception.
        asStateMgr.enterLoggedOut();
        onASTerminated(null);
    }

    /**
     * onASTerminated Event called when the session is terminated
     */
    public synchronized void onASTerminated(Exception ex) {
        // close() runs before the terminal transition, so the socket, the update thread and the
        // retry timer are already stopped when the state manager records Terminated.
        close();
        asStateMgr.enterTerminated(ex);
    }
    /*
     * //////////////////////////////// end : connection management
     */

    /*
     * ////////////////////////////////// begin : server connection
     */
    public synchronized void connectToAppServer() throws FXConnectionException {
        // if already started, then stop everything
        if (conn != null) {
            // Dropping the old socket and pausing RETRY_INTERVAL (3000 ms) gives threads using the
            // old connection time to finish. An interrupt during the pause is ignored.
            closeASConnection();

            try {
                Thread.sleep(RETRY_INTERVAL); // wait for any thread to shutdown

            } catch (Exception ex) {
            }
        }

        reconnectToAppServer();
    }

    protected void reconnectToAppServer() throws FXConnectionException {
        // Any old socket is closed first so only one exists. Resume listeners are notified only
        // after connect returns without throwing.
        closeASConnection();

        onEventLog(1, "Connecting to AppServer using timeout: " + DEFAULT_SO_TIMEOUT);

        conn = new FXClientConnection(this, hosts, fromPorts, toPorts, sslEnabled, DEFAULT_SO_TIMEOUT);
        conn.connect();

        notifyAppServerResume();
    }

    protected synchronized void scheduleToConnectAS(int numOfRetries) {
        // cancel if scheduled before
        cancelScheduleToConnectAS();

        // 1 sec per retry plus the base retry interval, capped at the max interval
        long socketRetryInterval = 1000L * numOfRetries + (numOfRetries == 0 ? 0 : RETRY_INTERVAL);
        // Worked values: retry 0 gives 0 ms and retry 1 gives 1000 + 3000 = 4000 ms. Retry 5 gives
        // 8000 ms and retry 17 gives 20000 ms. Retry 18 computes 21000 ms, which is capped to
        // 20000 ms.
        if (socketRetryInterval > MAX_RETRY_INTERVAL) {
            socketRetryInterval = MAX_RETRY_INTERVAL;
        }

        onEventLog(3, "Application Server Connection Lost - wait for " + socketRetryInterval + " msec before trying to reconnect...");

        asTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Clearing the field before retrying stops a later cancel from cancelling a task
                // that has already run. The retry then takes this instance's lock like any other
                // caller.
                asTimerTask = null; // remove

                // retry to connect
                onASRetryingToConnect(numOfRetries);
            }
        };

        asTimer.schedule(asTimerTask, socketRetryInterval);
    }

    protected synchronized void cancelScheduleToConnectAS() {
        if (asTimerTask != null) {
            asTimerTask.cancel();
            asTimerTask = null;
        }
    }

    /**
     * Used by sendRequestReply on I/O, message and null-pointer failures. The socket is dropped,
     * and listeners hear onAppServerLost before the state machine records the failure.
     */
    protected void onSendRequestReplyError() {
        closeASConnection();

        notifyAppServerLost();
    }

    /**
     * Idempotent: a second call finds conn null and does nothing. Several failure paths rely on
     * this when they close the socket before onASConnectionLost closes it again.
     */
    protected void closeASConnection() {
        if (conn != null) {
            conn.close();
            conn = null;
        }
    }

    /*
     * ///// begin: session
     */
    public void loginOverrided() throws FXSessionException {
        // -1 is the status passed to FE listeners when no login override status is known.
        loginOverrided(-1);
    }
    public void loginOverrided(int onUserSessionInvalid) throws FXSessionException {
        // The session ID is cleared first. close() stops everything, then onASOverrided moves the
        // state to Overrided and Terminated, calling close() again, which finds everything already
        // stopped.
        sSessionID = "";

        close();

        onASOverrided(null);

        // FEClientUpdateListener is tested first, so listeners of that type get the override
        // status and other listeners get the no-argument callback. Called from the update thread
        // when a poll reports an invalid session, and from authUser.
        for (int i=0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onUserSessionInvalid(onUserSessionInvalid);
            } else if (obj instanceof ClientUpdateListener) {
                ((ClientUpdateListener) obj).onUserSessionInvalid();
            }
        }
    }

    //Multiple Client session Logic
    public void clientLoginOverrided(String[] sClientCode) {
        // Only the state manager and the listeners are told. Unlike loginOverrided, nothing is
        // closed and the session ID is kept.
        onASClientOverrided(sClientCode);

        for (int i=0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onClientSessionInvalid(sClientCode);
            } else if (obj instanceof ClientUpdateListener) {
                ((ClientUpdateListener) obj).onClientSessionInvalid(sClientCode);
            }
        }
    }
    //END Multiple Client session Logic
    
    /*
     * ///// end: session
     */
    /*
     * //////////////////////////////// begin : other value/data
     */
    public void setProductList(String dtTrade, String sClientCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        // Fetches the client's products for the trade date and rebuilds that client's list in the
        // server's order, replacing any previous list.
        NResultSet rst = AccountWorker.getProductList(this, dtTrade, getSessionID(), sClientCode, getBranchCode());
        // construct product list
        ArrayList<FXProduct> listProduct = new ArrayList<FXProduct>(rst.size());
        FXProduct product;

        while (rst.next()) {
            product = new FXProduct(rst.rec());

            listProduct.add(product);
            // The containsKey check keeps the first product stored under a name. A product shared
            // by several clients is therefore looked up as the one loaded first.
            if (!mapProductMarketCode.containsKey(product.getProductName())) { // avoid duplicate
                mapProductMarketCode.put(product.getProductName(), product);
            }
        }

        mapClientProductList.put(sClientCode, listProduct);
    }

    /*
     call this when unsubscribing client
     */
    public void removeProductList(String sClientCode) {
        // Only the per-client list is dropped; the product stays in the by-name map that
        // getProduct reads.
        mapClientProductList.remove(sClientCode);
    }

    public FXProduct getProduct(String sProductName) {
        // Returns null for a name that no setProductList call has loaded.
        return mapProductMarketCode.get(sProductName);
    }

    public String getSessionID() {
        return sSessionID;
    }

    public void setSessionID(String sSessionID) {
        this.sSessionID = sSessionID;
    }

    public Boolean getIsAgent() {
        // Requires setUserInfo to have been called, because user is read without a null check.
        return user.getIsAgent();
    }

    public void setBranchCode(int nBranchCode) {
        this.nBranchCode = nBranchCode;
    }

    public int getBranchCode() {
        return nBranchCode;
    }

    public FXBranchSetting getBranchSetting() {
        return branchSetting;
    }

    public void setBranchSetting(FXBranchSetting branchSetting) {
        this.branchSetting = branchSetting;
        // Storing the setting also fires onBranchSettingChanged on every FE listener, so the
        // update thread's call here notifies them.
        branchSettingChanged();
    }

    public FXSecuritySetting getSecuritySetting() {
        return securitySetting;
    }

    public void setSecuritySetting(FXSecuritySetting securitySetting) {
        this.securitySetting = securitySetting;
    }

    // special method to enable Quote Tab feature
    public boolean getIsSupportQuoteTab() {
        // Always false here; being a public non-final method, a subclass can override it.
        return false;
    }

    public ArrayList<String> getActivatedClientList() {
        // Returns the live list, not a copy; setClientList clears and refills it.
        return activatedClientList;
    }

    public void resetActivatedClientList() {
        activatedClientList.clear();
    }

    public void setUserInfo(FXUserInfo user) {
        this.user = user;
    }

    public FXUserInfo getUserInfo() {
        return user;
    }

    public void setLoginInfo(FXLogin login) {
        this.login = login;
    }

    public FXLogin getLoginInfo() {
        return login;
    }

    public Timestamp getDtLastCloseExRateUpdate() {
        return dtLastCloseExRateUpdate;
    }

    public void setDtLastCloseExRateUpdate(Timestamp dtLastCloseExRateUpdate) {
        this.dtLastCloseExRateUpdate = dtLastCloseExRateUpdate;
    }

    public Timestamp getDtLastOpenUpdate() {
        return dtLastOpenUpdate;
    }

    public void setDtLastOpenUpdate(Timestamp dtLastOpenUpdate) {
        this.dtLastOpenUpdate = dtLastOpenUpdate;
    }

    public Timestamp getDtLastClosingUpdate() {
        return dtLastClosingUpdate;
    }

    public void setDtLastClosingUpdate(Timestamp dtLastClosingUpdate) {
        this.dtLastClosingUpdate = dtLastClosingUpdate;
    }

    /*
     * //////////////////////////////// end : other value/data
     */
    /*
     * //////////////////////////////// begin : data reading
     */
    public ArrayList<String> getClientProductList(String sClientCode) {
        // Returns null, not an empty list, when no product list has been loaded for the client.
        // Otherwise it returns the names in the order setProductList stored them.
        ArrayList<FXProduct> productList = mapClientProductList.get(sClientCode);
        ArrayList<String> nameList;
        int i;

        if (productList == null) {
            nameList = null;
        } else {
            nameList = new ArrayList<String>(productList.size());
            for (i = 0; i < productList.size(); i++) {
                nameList.add(productList.get(i).getProductName());
            }
        }

        return nameList;
    }

    public void startClientUpdateThread() {
        // A new thread replaces the old one when there is none, when it has ended, or when its run
        // loop has finished. Each new thread fires onInitClientUpdateThreadIntervals from its
        // constructor.
        if (clientUpdateThread == null
                || !clientUpdateThread.isAlive()
                || clientUpdateThread.isStopped()) {
            clientUpdateThread = new ClientUpdateThread(this);
            clientUpdateThread.start();
        }
    }

    public void stopClientUpdateThread() {
        // setStop only asks the loop to end and interrupts its wait. This method does not wait for
        // the thread to finish.
        if (clientUpdateThread != null
                && clientUpdateThread.isAlive()
                && !clientUpdateThread.isStopped()) {
            clientUpdateThread.setStop();
        }
    }

    public void close() {
        // Shuts down in order: quote streaming, the update thread, any pending reconnect, then the
        // socket. The state manager is left as it is, so callers change the state themselves
        // afterwards.
        if (qsMgr != null) {
            qsMgr.close();
        }

        stopClientUpdateThread();

        cancelScheduleToConnectAS();
        closeASConnection();
    }

    /*
     * //////////////////////////////// end : data reading
     */
    public synchronized void authUser(boolean isLogoutUser) throws FXSessionException, FXConnectionException, FXProcessException {
        // Called after every reconnect. The session ID, the user's agent flag and the login ID are
        // sent to identify the session.
        if (conn == null) {
            throw new FXConnectionException("Connection was null, might be shutdown in progress!", false);
        }

        // sending request
        CommandBuilder authCmd = new CommandBuilder("AUTH_USER_EX", (byte) 2);
        authCmd.add(sSessionID);
        authCmd.add(user.getIsAgent());
        authCmd.add(user.getLoginID());

        try {

            // A reply with header 2 carries a result set; any other header carries a single
            // untagged string.
            GMessage authReply = conn.writeAndRead(authCmd.getCommand());
            if (authReply.getHeader() == 2) {
                NResultSet rst = NResultSet.readFrom(authReply, new NEncoding());

                if (rst.next()) {
                    NRecord rec = rst.rec();
                    // A record with both the sReturn and nLoginOverrideStatus tags means the login
                    // was overridden. Otherwise the result set becomes the client list, which for
                    // agents raises onClientSessionInvalid for clients that disappeared.
                    if (!rec.containsTag("sReturn") || !rec.containsTag("nLoginOverrideStatus")) { // not overriden
                        setClientList(ModelHelper.nResultSetToClientList(rst));
                    }
                    else // overriden
                    {
                        // Only the exact text Invalid Session! triggers the override path, and
                        // never during logout. Other sReturn values are ignored and the method
                        // returns normally.
                        if ( ((String)rec.getValueByTag("sReturn")).equals("Invalid Session!") &&
                            !isLogoutUser ) // if logging out, whether it is overriden or invalid doesnt matter anymore
                        {
                            loginOverrided();
                        }
                    }
                }
            } else {
                String sAuthReply = (String) NField.readFromNoTag(authReply).getValue();
                // Of the string replies, only these two raise exceptions. Any other text returns
                // without updating the client list.
                if (sAuthReply.equals("Not Yet Authenticated!")) {
                    onEventLog(2, "Not Yet Authenticated!");
                    throw new FXSessionException("Not Yet Authenticated!", true);
                } else if (sAuthReply.equals("Error!")) {
                    onEventLog(2, "Error!");
                    throw new FXProcessException("Error!", true);
                }
            }

        } catch (NullPointerException ex) {
            // A null pointer here is reported as the connection being closed mid-request, and the
            // message records whether conn is null now. It is rethrown with false as the second
            // argument, while message and I/O failures below pass true.
            String errMsg = "Connection was null (" + (conn == null) + "), might be shutdown in progress!";
            onEventLog(3, errMsg, ex);

            throw new FXConnectionException(errMsg, false, ex);
        } catch (MessageException ex) {
            onEventLog(3, "Message Exception", ex);

            throw new FXConnectionException("Message Exception", true, ex);
        } catch (IOException ex) {
            onEventLog(3, "Network IO Exception", ex);

            throw new FXConnectionException("Network IO Exception", true, ex);
        }
    }

    /*
     * ////////////////////////////////// begin : registering new quote
     * connection
     */
    public void restartQuote(int[] nQuoteFromPort, int[] nQuoteToPort, String[] sQuoteIP) {
        // Listeners registered on the old quote manager are carried over to the new one, so
        // callers need not register again after a restart.
        ArrayList quoteListenerList = null;
        if (qsMgr != null) {
            quoteListenerList = qsMgr.getListenerList();

            qsMgr.close();
            qsMgr = null;
        }

        // Each host's ports are expanded into an inclusive range; for example, 5000 to 5002 gives
        // [5000, 5001, 5002]. Both port arrays need at least as many entries as sQuoteIP, and a
        // from port above its to port gives an empty list.
        ArrayList[] qsPorts = new ArrayList[sQuoteIP.length];
        ArrayList portList;
        for (int j = 0; j < sQuoteIP.length; j++) {
            portList = new ArrayList();
            for (int i = nQuoteFromPort[j]; i <= nQuoteToPort[j]; i++) {
                portList.add(i);
            }
            qsPorts[j] = portList;
        }

        qsMgr = new QSManager(this, qsPorts, sQuoteIP);

        qsMgr.startStreamConnector();

        if (quoteListenerList != null) {
            for (int i = 0; i < quoteListenerList.size(); i++) {
                qsMgr.addListener((QuoteListener) quoteListenerList.get(i));
            }
        }
    }

    public HashMap<String, QuotePriceUpdate> getFullQuoteMap() {
        // Requires restartQuote to have created the quote manager. The copy keeps the source map's
        // iteration order, and later changes to the source map do not reach the caller.
        return new LinkedHashMap<String, QuotePriceUpdate>(qsMgr.getFullQuotePriceUpdateMap()); // copy to keep the order
    }

    public QuotePriceUpdate getLatestQuote(String sDesc) { // assuming one id per product
        // Copies the full map, then looks up the description; a missing description returns null.
        return getFullQuoteMap().get(sDesc);
    }

    /*
     * /////////////////////////////////// end : registering new quote
     * connection
     */
    /*
     * /////////////////////////////////// begin : registering new listener
     */
    public void addClientUpdateListener(ClientUpdateListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice registers it
        // once.
        if (!clientUpdateListenerList.contains(listener)) {
            clientUpdateListenerList.add(listener);
        }
    }

    public void removeClientUpdateListener(ClientUpdateListener listener) {
        // Removes only the first equal entry; an unknown listener is ignored.
        int index = clientUpdateListenerList.indexOf(listener);
        if (index >= 0) {
            clientUpdateListenerList.remove(index);
        }
    }

    public void setEventLogListener(EventLogListener listener) {
        this.logListener = listener;
        // The state manager's listener manager gets the same log listener, so state transitions
        // are logged to the same place.
        asStateMgr.getListenerManager().setLogListener(listener);
    }

    public void addQuoteListener(QuoteListener listener) {
        // Both quote listener methods require the quote manager that restartQuote creates.
        qsMgr.addListener(listener);
    }

    public void removeQuoteListener(QuoteListener listener) {
        qsMgr.removeListener(listener);
    }

    public QSManager getQSManager() {
        return qsMgr;
    }

    /*
     * /////////////////////////////////// end : registering new listener
     */
    public void setClientList(ArrayList<FXClient> list) {
        // keep the previous activated clients to find the removed ones
        ArrayList<String> oldActivatedClientList = new ArrayList<String>(activatedClientList);

        // Both lists are rebuilt from the new list in its order. clientList keeps the FXClient
        // objects and activatedClientList keeps their codes at the same positions.
        clientList.clear();
        activatedClientList.clear();

        int i;
        for (i = 0; i < list.size(); i++) {
            clientList.add(list.get(i));
            activatedClientList.add(list.get(i).getClientCode());
        }

        // Only agents are told about removed clients. For example, old codes [A, B, C] and new
        // codes [A, C] give one onClientSessionInvalid call per listener with [B]. No call is made
        // when nothing was removed.
        if (user.getIsAgent()) { // raise event if client removed
            ArrayList<String> listDeactivatedClient = new ArrayList<String>();

            for (i = 0; i < oldActivatedClientList.size(); i++) {
                if (getClient(oldActivatedClientList.get(i).toString()) == null) {
                    listDeactivatedClient.add(oldActivatedClientList.get(i).toString());
                }
            }

            if (listDeactivatedClient.size() > 0) { // to change from clientlist to clientcodearray
                String[] clientArray = new String[listDeactivatedClient.size()];
                String[] clientArray1 = listDeactivatedClient.toArray(clientArray);

                for (i = 0; i < clientUpdateListenerList.size(); i++) {
                    clientUpdateListenerList.get(i).onClientSessionInvalid(clientArray1);
                }
            }
        }
    }

    /**
     * Linear search by code; sClientCode must not be null. Returns null when no client matches.
     */
    protected FXClient getClient(String sClientCode) {
        FXClient client = null;
        int i;
        FXClient tmpClient;

        for (i = 0; i < clientList.size(); i++) {
            tmpClient = clientList.get(i);

            if (sClientCode.equals(tmpClient.getClientCode())) {
                client = tmpClient;
                break;
            }
        }

        return client;
    }

    public ArrayList<FXClient> getClientList() {
        return this.clientList;
    }

    public ArrayList<FXOrderOpen> getTodayOpenedPositions(String sClientCode) {
        // Null until setClientOrderList or an update has stored a list for this client.
        return mapClientOutstandingOrderList.get(sClientCode);
    }

    public ArrayList<FXOrderClose> getTodayClosedPositions(String sClientCode) {
        return mapClientClosedOrderList.get(sClientCode);
    }

    public void setClientOrderList(String sClientCode) throws FXSessionException, FXConnectionException, FXProcessException, MessageException {
        // Both queries use the user's server trade date formatted as MM/dd/yyyy, and each result
        // replaces the client's cached list.
        ArrayList<FXOrderOpen> openOrderList = AccountWorker.getAccountOutstandingOrder(this, sClientCode, nBranchCode, DATE_FORMATTER.format(user.getServerTradeDate()));
        mapClientOutstandingOrderList.put(sClientCode, openOrderList);

        ArrayList<FXOrderClose> closeOrderList = AccountWorker.getAccountStatementSettleOrder(this, sClientCode, nBranchCode, DATE_FORMATTER.format(user.getServerTradeDate()));
        mapClientClosedOrderList.put(sClientCode, closeOrderList);
    }

    public void setClientOpenedPositions(ArrayList<FXOrderOpen> order) {
        int i;
        String sClientCode;
        // Only activated clients are refreshed. Each gets its own filtered list, empty when the
        // batch has no orders for it, and entries for other clients are left untouched.
        for (i = 0; i < activatedClientList.size(); i++) {
            sClientCode = activatedClientList.get(i);
            mapClientOutstandingOrderList.put(sClientCode, getOutstandingOrderListByClient(sClientCode, order));
        }
    }

    /**
     * Follows the same rule as setClientOpenedPositions, for the consolidated order map.
     */
    public void setClientOpenedConsolidatePositions(ArrayList<FXOrderConsolidate> order) {
        int i;
        String sClientCode;
        for (i = 0; i < activatedClientList.size(); i++) {
            sClientCode = activatedClientList.get(i);
            mapClientConsolidateOrderListMap.put(sClientCode, getConsolidateOrderListByClient(sClientCode, order));
        }
    }

    public void removeClientOpenedPositions(String sClientCode) {
        if (mapClientOutstandingOrderList.containsKey(sClientCode)) {
            mapClientOutstandingOrderList.remove(sClientCode);
        }
    }

    /**
     * Follows the same rule for settled orders, keyed by client code.
     */
    public void setClientClosedPositions(ArrayList<FXOrderClose> order) {
        int i;
        String sClientCode;
        for (i = 0; i < activatedClientList.size(); i++) {
            sClientCode = activatedClientList.get(i);
            mapClientClosedOrderList.put(sClientCode, getClosedOrderListByClient(sClientCode, order));
        }
    }

    public void removeClientClosedPositions(String sClientCode) {
        if (mapClientClosedOrderList.containsKey(sClientCode)) {
            mapClientClosedOrderList.remove(sClientCode);
        }
    }

    public BigDecimal getTodayTotalNecessaryMargin(String sClientCode) {
        // Any of the three lookups may be null when the client's products or orders were never
        // loaded; FXCalcWorker receives them as they are.
        return FXCalcWorker.getNecessaryMargin(sClientCode, mapClientProductList.get(sClientCode), mapClientOutstandingOrderList.get(sClientCode), branchCurrency);
    }

    /**
     * Package-private way to replace all four endpoint arrays together; the next reconnect uses
     * them.
     */
    void setASConnectionParameters(String[] hosts, int[] fromPorts, int[] toPorts, boolean[] isSslEnabled) {
        this.hosts = hosts;
        this.fromPorts = fromPorts;
        this.toPorts = toPorts;
        this.sslEnabled = isSslEnabled;
    }

    public void setBranchCurrency(String sCurrencyDescription) {
        // Looks up the currency by its description in ModelConst.BranchCurrency.
        branchCurrency = ModelConst.BranchCurrency.getByBranchCurrencyDesc(sCurrencyDescription);
    }

    public void setBranchCurrency(FXBranchCurrency newBranchCurrency) {
        branchCurrency = newBranchCurrency;
    }

    public FXBranchCurrency getBranchCurrency() {
        return this.branchCurrency;
    }

    /**
     * The three filters below keep the input order and call equals on each order's own client
     * code, so every order must have a non-null client code.
     */
    protected ArrayList<FXOrderConsolidate> getConsolidateOrderListByClient(String sClientCode, ArrayList<FXOrderConsolidate> order) {
        ArrayList<FXOrderConsolidate> clientOrderList = new ArrayList<FXOrderConsolidate>();
        int i;
        FXOrderConsolidate open;

        for (i = 0; i < order.size(); i++) {
            open = order.get(i);
            if (open.getsClientCode().equals(sClientCode)) {
                clientOrderList.add(open);
            }
        }

        return clientOrderList;
    }

    protected ArrayList<FXOrderOpen> getOutstandingOrderListByClient(String sClientCode, ArrayList<FXOrderOpen> order) {
        ArrayList<FXOrderOpen> clientOrderList = new ArrayList<FXOrderOpen>();
        int i;
        FXOrderOpen open;

        for (i = 0; i < order.size(); i++) {
            open = order.get(i);
            if (open.getClientCode().equals(sClientCode)) {
                clientOrderList.add(open);
            }
        }

        return clientOrderList;
    }

    protected ArrayList<FXOrderClose> getClosedOrderListByClient(String sClientCode, ArrayList<FXOrderClose> order) {
        ArrayList<FXOrderClose> clientOrderList = new ArrayList<FXOrderClose>();
        int i;
        FXOrderClose close;

        for (i = 0; i < order.size(); i++) {
            close = order.get(i);
            if (close.getClientCode().equals(sClientCode)) {
                clientOrderList.add(close);
            }
        }

        return clientOrderList;
    }

    public void openPositionChanged(ArrayList<FXOrderOpen> openPositionList) {
        // The cache is updated before the listeners run, so a listener calling
        // getTodayOpenedPositions already sees this batch.
        setClientOpenedPositions(openPositionList);

        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onOpenPositionChanged(openPositionList);
        }
    }

    public void openConsolidatePositionChanged(ArrayList<FXOrderConsolidate> openPositionList) {
        // Consolidated positions follow the same order: the cache first, then
        // onOrderConsolidateChanged.
        setClientOpenedConsolidatePositions(openPositionList);

        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onOrderConsolidateChanged(openPositionList);
        }
    }

    public void consolidateHistoricalChanged() {
        // Carries no data; only the event itself is forwarded.
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onOrderConsolidateHistChanged();
        }
    }

    public void closePositionChanged(ArrayList<FXOrderClose> closePositionList) {
        // Settled positions follow the same order: the cache first, then onClosedPositionChanged.
        setClientClosedPositions(closePositionList);

        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onClosedPositionChanged(closePositionList);
        }
    }

    public void limitOrderOpenChanged(ArrayList<FXLimitOrderOpen> limitOpenList) {
        // Limit orders, like the account changes below, go to listeners without being cached here.
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onLimitOpenChanged(limitOpenList);
        }
    }

    public void limitOrderCloseChanged(ArrayList<FXLimitOrderSettle> limitCloseList) {
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onLimitSettleChanged(limitCloseList);
        }
    }

    public void clientAccountChanged(ArrayList<FXClientAccount> clientAccountList) {
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onClientAccountChanged(clientAccountList);
        }
    }

    public void notifyAppServerLost() {
        // Called after onSendRequestReplyError has dropped the socket.
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onAppServerLost();
        }
    }

    public void notifyAppServerResume() {
        // Fired from reconnectToAppServer after each successful connect, including every automatic
        // retry.
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            clientUpdateListenerList.get(i).onAppServerResume();
        }
    }

    /*
     quote server resume is handled by qsMgr
     */
    public boolean bQuoteServerResume() {
        return qsMgr.bQuoteServerResume();
    }

    public void clientProductParamChanged(ArrayList clientProductParamList) {
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            // Only FEClientUpdateListener receives product parameter changes, and plain
            // ClientUpdateListener objects are skipped. The FE-only notifications below follow the
            // same pattern.
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onClientProductParamChanged(clientProductParamList);
            }
        }
    }

    public void dailyOrderChanged(ArrayList dailyOrderList) {
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onDailyOrderChanged(dailyOrderList);
            }
        }
    }

    public void serverTimeChanged(Date serverTime, long serverLocalTimeDiff) {
        // Recomputed on every server time update. It is the local zone's current offset from GMT
        // in milliseconds, including daylight saving, minus user.getServerGMT(), and
        // getServerLocalTimeZoneAdjust returns it.
        long localTimeSpanToGMT = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long serverTimeSpanToGMT = user.getServerGMT();
        serverLocalTimeZoneAdjust = localTimeSpanToGMT - serverTimeSpanToGMT;
        
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onServerTimeChanged(serverTime, serverLocalTimeDiff);
            }
        }
    }

    public void branchSettingChanged() {
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onBranchSettingChanged();
            }
        }
    }

    public void orderListChanged() {
        // Fired by the update thread when a poll returns any order list, and again on each order
        // polling interval.
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onOrderListChanged();
            }
        }
    }
    
    public void priceRateUpdateMapChanged() {
        // Fired by the update thread once openClosingPollingInterval has passed, 30000 ms by
        // default.
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onPriceRateUpdateMapChanged();
            }
        }
    }

    public void initClientUpdateThreadIntervals() {
        // Called from each ClientUpdateThread constructor, on the thread that creates it, before
        // the new thread starts.
        for (int i = 0; i < clientUpdateListenerList.size(); i++) {
            Object obj = clientUpdateListenerList.get(i);
            if (obj instanceof FEClientUpdateListener) {
                ((FEClientUpdateListener) obj).onInitClientUpdateThreadIntervals();
            }
        }
    }

    /*
     * ///////////////////////////////// begin : logging
     */
    public boolean isDebugEnabled() {
        return (logListener == null ? false : logListener.isDebugEnabled());
    }

    // levels: 0 debug, 1 info, 2 warn, 3 error, 4 fatal
    public void onEventLog(int nLevel, String sMsg) {
        if (logListener != null) {
            // Levels outside 0 to 4 match no case and are dropped silently.
            switch (nLevel) {
                case 0:
                    logListener.onDebug(sMsg);
                    break;
                case 1:
                    logListener.onInfo(sMsg);
                    break;
                case 2:
                    logListener.onWarn(sMsg);
                    break;
                case 3:
                    logListener.onError(sMsg);
                    break;
                case 4:
                    logListener.onFatal(sMsg);
                    break;
            }
        }
    }

    /**
     * Uses the same level mapping as above, with the Throwable passed through.
     */
    public void onEventLog(int nLevel, String sMsg, Throwable t) {
        if (logListener != null) {
            switch (nLevel) {
                case 0:
                    logListener.onDebug(sMsg, t);
                    break;
                case 1:
                    logListener.onInfo(sMsg, t);
                    break;
                case 2:
                    logListener.onWarn(sMsg, t);
                    break;
                case 3:
                    logListener.onError(sMsg, t);
                    break;
                case 4:
                    logListener.onFatal(sMsg, t);
                    break;
            }
        }
    }

    /*
     * //////////////////////////////// end : logging
     */
    /*
     * ///////////////////////// begin : configuration (special)
     */
    public void setASAutoReconnect(boolean bAuto) {
        bASAutoReconnect = bAuto;
        // Enabling also starts the update thread under the same conditions as
        // startClientUpdateThread. Disabling leaves an already scheduled retry in place.
        if (bAuto && (clientUpdateThread == null || !clientUpdateThread.isAlive() || clientUpdateThread.isStopped())) {
            clientUpdateThread = new ClientUpdateThread(this);
            clientUpdateThread.start();
        }
    }

    public void setQSAutoReconnect(boolean bAuto) {
        // Enabling restarts the stream connector so the new setting applies at once. Requires the
        // quote manager.
        qsMgr.setEnableAutoReconnect(bAuto);

        if (bAuto) {
            qsMgr.stopStreamConnector();
            qsMgr.startStreamConnector();
        }
    }

    public boolean getASAutoReconnect() {
        return bASAutoReconnect;
    }

    public boolean getQSAutoReconnect() {
        return qsMgr.getEnableAutoReconnect();
    }

    public ASConnectionStateManager getASConnectionStateManager() {
        return asStateMgr;
    }

    public boolean setClientPollingInterval(int nInterval) {
        boolean accepted;

        // Values below 3000 ms are rejected and leave the interval unchanged. For example, 2000
        // returns false, while 5000 is stored and used from the thread's next wait.
        if (nInterval >= MIN_CLIENT_UPDATE_INTERVAL) {
            nClientUpdateInterval = nInterval;
            accepted = true;
        } else {
            accepted = false;
        }

        return accepted;
    }

    public void notifyClientUpdateThread() {
        if (clientUpdateThread != null) {
            // notify needs the thread object's monitor, which is the same one the thread waits on
            // between passes, so this cuts the current wait short. With no thread waiting it has
            // no effect.
            synchronized (clientUpdateThread) {
                if (isDebugEnabled()) {
                    onEventLog(0, "Trigger to wake up ClientUpdateThread");
                }
                clientUpdateThread.notify();
            }
        }
    }

    /**
     * These single-array setters, like setASConnectionParameters, take effect only on the next
     * reconnect.
     */
    public void setHosts(String[] hosts) {
        this.hosts = hosts;
    }

    public void setFromPorts(int[] fromPorts) {
        this.fromPorts = fromPorts;
    }

    public void setToPorts(int[] toPorts) {
        this.toPorts = toPorts;
    }

    public void setSslEnabled(boolean[] sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    /*
     * /////////////////////////////// end : configuration (special)
     */
    /*
     * ////////////////////////////////// begin : client update thread
     */
    class ClientUpdateThread extends Thread {

        /**
         * wantStop asks the loop to end; stopped is set only after run has left the loop.
         */
        protected boolean wantStop = false;
        protected boolean stopped = false;
        /**
         * Cleared when run ends.
         */
        protected ControlManager controlMgr;

        public ClientUpdateThread(ControlManager controlMgr) {
            this.controlMgr = controlMgr;
            // Fires onInitClientUpdateThreadIntervals on every FE listener, from the thread that
            // creates this one.
            initClientUpdateThreadIntervals();
        }

        public boolean isStopped() {
            return stopped;
        }

        public void setStop() {
            this.wantStop = true;

            // Interrupting ends the wait between passes at once, so the loop re-checks wantStop
            // without sleeping out the interval.
            this.interrupt();
        }

        @Override
        public void run() {
            long localTime = 0, serverTime;
            ArrayList newClientList;
            Date dtServerTime;
            String isSessionValid = "";
            int nLoginOverrideStatus = -1;
            ArrayList clientAccountList;
            ArrayList clientProductParamList;
            ArrayList outstandingOrderList;
            ArrayList dailyOrderList;
            ArrayList limitOpenList;
            ArrayList limitSettleList;
            ArrayList dailyOrderSettleList;
            FXBranchSetting branchSetting;

            onEventLog(1, "ClientUpdateThread started");

            while (!wantStop) {
                try {
                    // Polling happens only while the connection is idle in WaitingForRequest. In
                    // any other state the pass just sleeps, so retries and outages pause polling
                    // without ending the thread.
                    if (asStateMgr.getState() == ASConnectionState.WaitingForRequest) {
                        HashMap clientUpdateMap = null;
                        try {
                            localTime = System.currentTimeMillis();

                            // The agent and non-agent branches make the same calls. A first poll
                            // uses true as the last argument. When that reply sets isClientUpdated
                            // to 1, a second poll with false runs and its map replaces the first.
                            if (user.getIsAgent()) {
                                if (wantStop) {
                                    break;
                                }

                                // updated is "0" for not-updated client list. "1" for yes
                                clientUpdateMap = MiscellaneousWorker.getClientUpdateMap(controlMgr, sSessionID, user.getIsAgent(), clientList, controlMgr.getBranchSetting() == null ? -1 : controlMgr.getBranchSetting().getChgOverall(), true);

                                if (clientUpdateMap != null
                                        && clientUpdateMap.get("isClientUpdated") != null
                                        && ((Integer) clientUpdateMap.get("isClientUpdated")).intValue() == 1) // client list is updated
                                {
                                    if (wantStop) {
                                        break;
                                    }

                                    clientUpdateMap = null;
                                    clientUpdateMap = MiscellaneousWorker.getClientUpdateMap(controlMgr, sSessionID, user.getIsAgent(), clientList, controlMgr.getBranchSetting() == null ? -1 : controlMgr.getBranchSetting().getChgOverall(), false);
                                }
                            } else {
                                if (wantStop) {
                                    break;
                                }

                                clientUpdateMap = MiscellaneousWorker.getClientUpdateMap(controlMgr, sSessionID, user.getIsAgent(), clientList, controlMgr.getBranchSetting() == null ? -1 : controlMgr.getBranchSetting().getChgOverall(), true);

                                if (clientUpdateMap != null
                                        && clientUpdateMap.get("isClientUpdated") != null
                                        && ((Integer) clientUpdateMap.get("isClientUpdated")).equals(1)) // client list is updated
                                {
                                    if (wantStop) {
                                        break;
                                    }

                                    clientUpdateMap = null;
                                    clientUpdateMap = MiscellaneousWorker.getClientUpdateMap(controlMgr, sSessionID, user.getIsAgent(), clientList, controlMgr.getBranchSetting() == null ? -1 : controlMgr.getBranchSetting().getChgOverall(), false);
                                }
                            }

                            // take the middle of the round trip as the local reference time
                            serverTime = System.currentTimeMillis();
                            // Example: a poll started at 1000 ms and finished at 1400 ms gives
                            // localTime 1200 ms. The server time is later compared against this
                            // midpoint.
                            localTime += (serverTime - localTime) / 2;
                        } catch (FXProcessException pe) {
                            // clientUpdateMap is null after a process error, because the second
                            // poll nulls it before running, so nothing is applied this pass. Other
                            // exceptions escape to the outer catch, which logs them and skips this
                            // pass's wait.
                            onEventLog(3, "Error Polling Update, Please contact system provider", pe);
                        }

                        // Updates are applied in a fixed order: client list, accounts, product
                        // parameters, one orderListChanged if any order key is present, the order
                        // lists, server time, session validity, and the branch setting last.
                        if (clientUpdateMap != null && !clientUpdateMap.isEmpty()) {
                            if (wantStop) {
                                break;
                            }

                            boolean isNoException = true;

                            try {
                                // handle updates
                                newClientList = (ArrayList) clientUpdateMap.get("clientList");
                                if (newClientList != null) {
                                    setClientList(newClientList);
                                    // Runs after setClientList, so the refreshed setting sees the
                                    // new client list.
                                    feControlMgr.refreshLatestSetting(false); // refresh suspended client
                                }

                                clientAccountList = (ArrayList) clientUpdateMap.get("clientAccountList");
                                if (clientAccountList != null) {
                                    clientAccountChanged(clientAccountList);
                                }

                                clientProductParamList = (ArrayList) clientUpdateMap.get("clientProductParamList");
                                if (clientProductParamList != null) {
                                    clientProductParamChanged(clientProductParamList);
                                }
                                // orderListChanged fires before the individual order lists are
                                // delivered, and it fires even when a key is present with a null
                                // value.
                                if (clientUpdateMap.containsKey("outstandingOrderList")
                                        || clientUpdateMap.containsKey("dailyOrderList")
                                        || clientUpdateMap.containsKey("limitOpenList")
                                        || clientUpdateMap.containsKey("limitSettleList")
                                        || clientUpdateMap.containsKey("dailyOrderSettleList")) {
                                    orderListChanged();
                                }

                                outstandingOrderList = (ArrayList) clientUpdateMap.get("outstandingOrderList");
                                if (outstandingOrderList != null) {
                                    openPositionChanged(outstandingOrderList);
                                }

                                dailyOrderList = (ArrayList) clientUpdateMap.get("dailyOrderList");
                                if (dailyOrderList != null) {
                                    dailyOrderChanged(dailyOrderList);
                                }
                                // dailyOrderSettleList feeds the closed position cache and
                                // onClosedPositionChanged.
                                dailyOrderSettleList = (ArrayList) clientUpdateMap.get("dailyOrderSettleList");
                                if (dailyOrderSettleList != null) {
                                    closePositionChanged(dailyOrderSettleList);
                                }

                                limitOpenList = (ArrayList) clientUpdateMap.get("limitOpenList");
                                if (limitOpenList != null) {
                                    limitOrderOpenChanged(limitOpenList);
                                }

                                limitSettleList = (ArrayList) clientUpdateMap.get("limitSettleList");
                                if (limitSettleList != null) {
                                    limitOrderCloseChanged(limitSettleList);
                                }

                                dtServerTime = (Date) clientUpdateMap.get("serverTime");
                                if (dtServerTime != null) {
                                    // The second argument is the server clock minus the round-trip
                                    // midpoint. For a server time of 5000 ms and a midpoint of
                                    // 1200 ms, it is 3800 ms.
                                    serverTimeChanged(dtServerTime, dtServerTime.getTime() - localTime);
                                }

                                isSessionValid = (String) clientUpdateMap.get("isSessionValid");
                                if (isSessionValid != null && isSessionValid.equals("0")) {// Session is invalid (either when agent is overriden or when the client is overriden)
                                    if (wantStop) {
                                        break;
                                    }

                                    // The status defaults to -1 when the key is missing or its
                                    // value is not an Integer. loginOverrided calls close(), which
                                    // asks this very thread to stop, so the loop ends after this
                                    // pass.
                                    nLoginOverrideStatus = -1;
                                    try {
                                        if ( clientUpdateMap.containsKey("nLoginOverrideStatus") )
                                        {
                                         nLoginOverrideStatus = (Integer)clientUpdateMap.get("nLoginOverrideStatus");
                                        
                                       }
                                    }
                                    catch ( Exception exLoginOverride ) {
                                       nLoginOverrideStatus = -1;
                                       onEventLog(3, "error in get login override status ", exLoginOverride);
                                 
                                    }
                                    loginOverrided(nLoginOverrideStatus);
                                }
                            } catch (Exception except) {
                                // A failure anywhere above skips the branch setting for this pass;
                                // the updates already applied stay applied.
                                isNoException = false;
                                onEventLog(3, "Error in getting clientUpdateMap info (except branchSetting), please contact system provider", except);
                            }

                            // Branch Setting (if available): applied after the other updates
                            if (isNoException)
                            {
                                try {
                                    // Applied last, inside its own catch, so a bad branch setting
                                    // does not undo the other updates.
                                    branchSetting = (FXBranchSetting) clientUpdateMap.get("branchSetting");
                                    if (branchSetting != null) {
                                        setBranchSetting(branchSetting);
                                    }
                                } catch (Exception branchSettingExcept) {
                                    onEventLog(3, "Error in getting clientUpdateMap info branchSetting", branchSettingExcept);
                                }
                            }
                        }

                        if (!wantStop) {
                            // This does not depend on the poll result. Once orderPollingInterval
                            // (60000 ms by default) has passed since the last time,
                            // orderListChanged fires anyway.
                            if (System.currentTimeMillis() - lastOrderPolling >= orderPollingInterval) {

                                lastOrderPolling = System.currentTimeMillis();

                                orderListChanged();
                            }

                            // Uses the same timing rule for priceRateUpdateMapChanged, with
                            // openClosingPollingInterval.
                            if (!wantStop && System.currentTimeMillis() - lastOpenClosingPolling >= openClosingPollingInterval) {

                                lastOpenClosingPolling = System.currentTimeMillis();
                                priceRateUpdateMapChanged();
                            }
                        }
                    }

                    // The wait releases this thread's monitor, so notifyClientUpdateThread can
                    // wake it early. An interrupt from setStop ends the wait, and the loop then
                    // re-checks wantStop.
                    synchronized (ClientUpdateThread.this) {
                        try {
                            if (isDebugEnabled()) {
                                onEventLog(0, "ClientUpdateThread is sleeping for " + nClientUpdateInterval + " msec ...");
                            }

                            ClientUpdateThread.this.wait(nClientUpdateInterval);

                            if (isDebugEnabled()) {
                                onEventLog(0, "ClientUpdateThread just woke up!");
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Throwable allEx) {
                    // Any Throwable is logged and the loop continues. When it comes from the
                    // polling part, the wait above is skipped and the next pass starts at once.
                    onEventLog(3, "Error ClientUpdateThread: ", allEx);
                }
            }

            // Set after the loop, so startClientUpdateThread treats this thread as replaceable
            // only once run has finished or the thread is dead.
            stopped = true;
            onEventLog(1, "ClientUpdateThread stopped");

            controlMgr = null;
        }
    }

    /*
     * ///////////////////////////////////// end : client update thread
     */
    public synchronized GMessage sendRequestReply(CommandBuilder cmd) throws FXSessionException, FXConnectionException, FXProcessException {
        try {
            // An encoding failure becomes a process error, which leaves the connection up.
            return sendRequestReply(cmd.getCommand(), false);
        } catch (MessageException ex) {
            throw new FXProcessException("Error encoding command", false, ex);
        }
    }

    public synchronized GMessage sendRequestReply(GMessage reqMsg) throws FXSessionException, FXConnectionException, FXProcessException {
        return sendRequestReply(reqMsg, false);
    }

    public synchronized GMessage sendRequestReply(GMessage reqMsg, boolean isLogoutUser) throws FXSessionException, FXConnectionException, FXProcessException {
        return sendRequestReply(reqMsg, isLogoutUser, false);
    }

    public synchronized GMessage sendRequestReply(GMessage reqMsg,
            boolean isLogoutUser, boolean isSystemRequest) throws FXSessionException, FXConnectionException, FXProcessException {
        // A logout does not try to reconnect. Any other request forces one synchronous retry, and
        // it fails unless the state is back at WaitingForRequest.
        if (asStateMgr.getState() == ASConnectionState.ConnectionLost) {
            if (isLogoutUser) {
                throw new FXConnectionException("Connection Lost", true);
            } else {
                // force to try reconnect, but will throw exception eventually if the connection fails
                onASRetryingToConnect(1);

                if (asStateMgr.getState() != ASConnectionState.WaitingForRequest) {
                    throw new FXConnectionException("Connection Failed", true);
                }
            }
        }

        // Before a session starts the state stays NotStarted, and the success and failure handlers
        // also leave it unchanged then.
        if (asStateMgr.getState() != ASConnectionState.NotStarted) {
            asStateMgr.enterSendingRequest(isSystemRequest);
        }

        // replying
        GMessage reply;
        String tempReply = "";
        try {
            // A null socket fails the request through onASRequestFailed. That handler treats it as
            // a lost connection and schedules a retry if auto reconnect is on.
            if (conn == null) {
                FXConnectionException ce = new FXConnectionException("Connection was null, might be shutdown in progress!", false);
                onASRequestFailed(ce, isSystemRequest);

                throw ce;
            } else {
                reply = conn.writeAndRead(reqMsg);
                // Header 5 is a status string. Any other header is returned to the caller as data,
                // with tempReply left empty.
                if ( reply.getHeader() == 5 )
                {
                    NField tempField = NField.readFromNoTag(reply);
                    tempReply = (String) tempField.getValue();
                }
            }
        } 
        catch (NullPointerException ex) {
            String errMsg = "Connection was null (" + (conn == null) + "), might be shutdown in progress!";
            this.onEventLog(3, errMsg, ex);

            // Each transport failure closes the socket, notifies listeners, marks the request
            // failed and rethrows it as FXConnectionException. The failure handler's own close
            // finds conn already null.
            onSendRequestReplyError();

            FXConnectionException ce = new FXConnectionException(errMsg, false, ex);
            onASRequestFailed(ce, isSystemRequest);

            throw ce;
        } catch (MessageException ex) {
            this.onEventLog(3, "Message Exception", ex);

            onSendRequestReplyError();

            FXConnectionException ce = new FXConnectionException("Message Exception", true, ex);
            onASRequestFailed(ce, isSystemRequest);

            throw ce;
        } catch (IOException ex) {
            this.onEventLog(3, "Network IO Exception", ex);

            onSendRequestReplyError();

            FXConnectionException ce = new FXConnectionException("Network IO Exception", true, ex);
            onASRequestFailed(ce, isSystemRequest);

            throw ce;
        }
        // Done! succeeds with a null reply, so callers that expect data must handle null.
        if (tempReply.equals("Done!")) {
            onASRequestSucceeded(isSystemRequest);

            return null;
        } else if (tempReply.equals("Not Yet Authenticated!")) {
            // Not Yet Authenticated! is a session error. Unless the exception reports
            // isNotYetAuth() as false, onASRequestFailed treats it as a lost connection and
            // reconnects.
            this.onEventLog(2, "Not Yet Authenticated!");

            FXSessionException se = new FXSessionException("Not Yet Authenticated!", true);
            onASRequestFailed(se, isSystemRequest);

            throw se;
        } else if (tempReply.equals("Error!")) {
            // Error! is a process error, so the state returns to WaitingForRequest and the socket
            // stays open.
            this.onEventLog(2, "Error!");

            FXProcessException pe = new FXProcessException("Error!", true);
            onASRequestFailed(pe, isSystemRequest);

            throw pe;
        } else {
            // Any other status text is treated as success, and the raw reply is returned.
            onASRequestSucceeded(isSystemRequest);

            return reply;
        }
    }

    public void refreshAEPAMMList()
    {
        try {
            // Only agents load the list. mmMode is reset to 0 first, so a failed or empty type
            // query leaves the lists as they were.
            if ( getUserInfo().getIsAgent() ) {
                mmMode = 0;
                CommandBuilder cmdPAMM = new CommandBuilder("GET_MMMODE_TYPE", (byte) 2);
                cmdPAMM.add(sSessionID);
                cmdPAMM.add(nBranchCode);
                cmdPAMM.add(user.getUserCode());
                cmdPAMM.add(0);
    
                GMessage replyPAMM = sendRequestReply(cmdPAMM);
                NResultSet fxRSPAMM = ModelHelper.getNResultSetResult(replyPAMM);
                if (fxRSPAMM != null && fxRSPAMM.next()) {
                    NRecord rec = fxRSPAMM.rec();
                    mmMode = rec.getIntValueByTag("nMMMode");
                }

                if ( mmMode > 0 ) {
                    CommandBuilder cmd = new CommandBuilder("GET_MMMODE", (byte) 2);
                    cmd.add(sSessionID);
                    cmd.add(0);
    
                    GMessage reply = sendRequestReply(cmd);
                    NResultSet fxRS = ModelHelper.getNResultSetResult(reply);
                    FXPAMM fxPAMM;
                    // Both collections are cleared only after the GET_MMMODE reply arrives, so a
                    // failed request keeps the previous lists.
                    mmModeList.clear(); // reset list
                    mmModeMap.clear();
                    while (fxRS != null && fxRS.next()) {
                        NRecord rec = fxRS.rec();
    
                        fxPAMM = new FXPAMM(
                                rec.getStringValueByTag("sClientCode"),
                                rec.getIntValueByTag("nParam").intValue(),
                                rec.getBooleanValueByTag("nStatus").booleanValue(),
                                rec.getIntValueByTag("nClientActive").intValue() == 1 ? true : false);
    
                        // The map holds every record. The list holds only records that are
                        // client-active (nClientActive of 1) and enabled by status.
                        mmModeMap.put(rec.getStringValueByTag("sClientCode"), fxPAMM);
    
                        if (fxPAMM.getBClientActive() && fxPAMM.getBStatus()) {
                            mmModeList.add(fxPAMM);
                        }
                    }
                }

                // sorting: coefficient descending, then client code ascending
                for (int i = 0; i < mmModeList.size(); i++) {
                    for (int j = i + 1; j < mmModeList.size(); j++) {
                        FXPAMM fxPamm = (FXPAMM) mmModeList.get( i );
                        // for sorting columns
                        int coeff = fxPamm.getNCoeff();
                        String clientCode = fxPamm.getSClientCode();
                        int coeffComp = ( ( FXPAMM )mmModeList.get( j ) ).getNCoeff();
                        String clientCodeComp = ( ( FXPAMM )mmModeList.get( j ) ).getSClientCode();

                        // Example: coefficients [2, 5] swap to [5, 2], and equal coefficients with
                        // codes B then A swap to A then B.
                        if ( (coeff<coeffComp) || (coeff==coeffComp && clientCode.compareTo(clientCodeComp)>0)) {
                            // Swaps positions i and j. Removing i shifts the element from j to j -
                            // 1, which is then removed and inserted at i, and the saved element is
                            // inserted back at j.
                            FXPAMM temp = ( FXPAMM )mmModeList.remove( i );
                            mmModeList.add( i, mmModeList.remove( j - 1 ) );
                            mmModeList.add( j, temp );
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
           // Any exception sets the error flag, so getmmModeList and getmmModeMap retry once and
           // return null. The message is logged without the exception.
           isMmModeListErr = true;
           onEventLog(3, "Error in refreshAEPAMMList");
           return;
        }
        isMmModeListErr = false;
    }

    
    public int setAEPAMMList( ArrayList mmModeListNew, ArrayList mmModeListUpdate ){
        int replyInt;
        try {
            replyInt = 0;
            if ( getUserInfo().getIsAgent() ) {
                
                // Each list is semicolon-terminated. For example, entries X1 (coefficient 3,
                // status true) and X2 (coefficient 0, status false) give X1;X2;, 3;0; and 1;0;.
                String sClientCodeList = "", sParamList = "", sStatusList = "";
                FXPAMM fxPAMM;
                for ( int i=0 ; i<mmModeListUpdate.size() ; i++ ) {
                    fxPAMM = ((FXPAMM)mmModeListUpdate.get( i ));
                    sClientCodeList += fxPAMM.getSClientCode() + ";";
                    sParamList += fxPAMM.getNCoeff() + ";";
                    sStatusList += (fxPAMM.getBStatus() ? 1 : 0 ) + ";";
                }
                    
                CommandBuilder cmd = new CommandBuilder("SET_MMMODE", (byte) 2);
                cmd.add(sSessionID);
                cmd.add( sClientCodeList );
                cmd.add( sParamList );
                cmd.add( sStatusList );

                GMessage reply = sendRequestReply(cmd);
                NResultSet fxRS = ModelHelper.getNResultSetResult(reply);
                if (fxRS != null && fxRS.next()) {
                    // The first field of the first record is parsed as an int; with no record the
                    // result stays 0.
                    replyInt = Integer.parseInt(fxRS.rec().getFieldByIndex(0).getValue().toString());
                }
                // A non-negative result replaces both caches with mmModeListNew, unfiltered and
                // unsorted, without reading back from the server.
                if ( replyInt>=0 ) {
                    mmModeList.clear(); // must refresh
                    // ArrayList.clone makes a shallow copy, so the list and the map share the
                    // FXPAMM objects with mmModeListNew.
                    mmModeList.addAll( ( ArrayList )mmModeListNew.clone() );
                    mmModeMap.clear();
                    // must refresh
                    for ( int i=0 ; i<mmModeListNew.size() ; i++ ) {
                        fxPAMM = ((FXPAMM)mmModeListNew.get( i ));
                        mmModeMap.put( fxPAMM.getSClientCode(), fxPAMM );
                    }
                }
            }
        }
        catch ( Exception ex ) {
            onEventLog(3, "Error in setAEPAMMList", ex );
            // Returns -1 on any exception, whatever the server replied. Non-agents get 0 without a
            // request being sent.
            replyInt = -1;
        }
        return replyInt;
    }

    /**
     * Local GMT offset minus server GMT offset, recomputed by serverTimeChanged. It is 0 before
     * the first server time update.
     */
    private long serverLocalTimeZoneAdjust;
    
    public long getServerLocalTimeZoneAdjust() {
        return serverLocalTimeZoneAdjust;
    }
    
    
    public void refreshPriceRateUpdateMap() {
        // The three polls run outside the lock, so network time is not spent holding it. A failed
        // poll is logged at debug level and leaves its dictionary unchanged.
        HashMap<String, Object> closingUpdateDictionary = null;
        HashMap<String, Object> openUpdateDictionary = null;
        HashMap<String, Object> closeExRateUpdateDictionary = null;

        try {
            closingUpdateDictionary = MiscellaneousWorker.getClosingPriceUpdateMap(this, nBranchCode, m_dtLastClosingUpdate);
        } catch (Exception ex) {
            onEventLog(0, "Error polling closing!", ex);
        }

        try {
            openUpdateDictionary = MiscellaneousWorker.getOpenPriceUpdateMap(this, nBranchCode, m_dtLastOpenUpdate);
        } catch (Exception ex) {
            onEventLog(0, "Error polling close exchange rate!", ex);
        }

        try {
            closeExRateUpdateDictionary = MiscellaneousWorker.getCloseExRateUpdateMap(this, nBranchCode, m_dtLastCloseExRateUpdate);
        } catch (Exception ex) {
            onEventLog(0, "Error polling close exchange rate!", ex);
        }

        m_priceLock.writeLock().lock();
        try {
            // A reply containing dtMaxUpdate is ignored entirely. Otherwise dtLastUpdate is taken
            // out so only market-code entries remain, and it becomes the watermark for the next
            // poll (null if absent). The remaining entries replace the whole dictionary.
            if (closingUpdateDictionary != null && !closingUpdateDictionary.containsKey("dtMaxUpdate")) {
                Timestamp dtLastUpdate = null;
                if (closingUpdateDictionary.containsKey("dtLastUpdate")) {
                    dtLastUpdate = (Timestamp) closingUpdateDictionary.get("dtLastUpdate");
                    closingUpdateDictionary.remove("dtLastUpdate");
                }
                m_dtLastClosingUpdate = dtLastUpdate;
                m_priceDictionary = new HashMap<String, Object>(closingUpdateDictionary);
            }

            if (openUpdateDictionary != null && !openUpdateDictionary.containsKey("dtMaxUpdate")) {
                Timestamp dtLastUpdate = null;
                if (openUpdateDictionary.containsKey("dtLastUpdate")) {
                    dtLastUpdate = (Timestamp) openUpdateDictionary.get("dtLastUpdate");
                    openUpdateDictionary.remove("dtLastUpdate");
                }
                m_dtLastOpenUpdate = dtLastUpdate;
                m_openPriceDictionary = new HashMap<String, Object>(openUpdateDictionary);
            }

            if (closeExRateUpdateDictionary != null && !closeExRateUpdateDictionary.containsKey("dtMaxUpdate")) {
                Timestamp dtLastUpdate = null;
                if (closeExRateUpdateDictionary.containsKey("dtLastUpdate")) {
                    dtLastUpdate = (Timestamp) closeExRateUpdateDictionary.get("dtLastUpdate");
                    closeExRateUpdateDictionary.remove("dtLastUpdate");
                }
                m_dtLastCloseExRateUpdate = dtLastUpdate;
                // Each value is cast to CloseExRate as it is copied into a new typed map. A value
                // of another type throws ClassCastException while the write lock is held, and the
                // finally block still releases the lock.
                m_closeExRateDictionary = new HashMap<String, CloseExRate>();
                for (String key : closeExRateUpdateDictionary.keySet()) {
                    m_closeExRateDictionary.put(key, (CloseExRate) closeExRateUpdateDictionary.get(key));
                }
            }
        } finally {
            m_priceLock.writeLock().unlock();
        }
    }

    public void refreshProductSetting() throws FXSessionException, FXConnectionException, FXProcessException, MessageException, IOException {
        // Up to four compressed blobs arrive by field index: 0 is the matrix PL, 1 the closing
        // prices, 2 the open prices and 3 the matrix rebase. A record with two fields updates only
        // the PL matrix and the closing prices.
        NRecord rec = MiscellaneousWorker.refreshProductSetting(this, sSessionID, user.getIsAgent(), nBranchCode);
        HashMap<MatrixPLKey, MatrixPL> matrixPLDictionary = null;
        int nFieldCount = rec.getFieldCount();
        if (nFieldCount > 0) {
            matrixPLDictionary = ModelHelper.compressByteToMatrixPLMap((byte[]) rec.getValueByIndex(0));
        }

        HashMap<String, Object> priceDictionary = null;
        if (nFieldCount > 1) {
            priceDictionary = ModelHelper.compressByteToPriceHashMap((byte[]) rec.getValueByIndex(1));
        }

        HashMap<String, Object> openPriceDictionary = null;
        if (nFieldCount > 2) {
            openPriceDictionary = ModelHelper.compressByteToPriceHashMap((byte[]) rec.getValueByIndex(2));
        }

        HashMap<MatrixRebaseKey, MatrixRebase> matrixRebaseMap = null;
        if (nFieldCount > 3) {
            matrixRebaseMap = ModelHelper.compressByteToMatrixRebaseMap((byte[]) rec.getValueByIndex(3));
        }

        // The blobs are decoded before the write lock is taken, so the lock is held only for the
        // swaps. A missing blob keeps the old map.
        m_priceLock.writeLock().lock();
        try {
            if (matrixPLDictionary != null) {
                m_matrixPLDictionary = new HashMap<MatrixPLKey, MatrixPL>(matrixPLDictionary);
            }
            if (priceDictionary != null) {
                m_priceDictionary = new HashMap<String, Object>(priceDictionary);
            }
            if (openPriceDictionary != null) {
                m_openPriceDictionary = new HashMap<String, Object>(openPriceDictionary);
            }
            if (matrixRebaseMap != null) {
                m_matrixRebaseMap = new HashMap<MatrixRebaseKey, MatrixRebase>(matrixRebaseMap);
            }
        } finally {
            m_priceLock.writeLock().unlock();
        }
    }

    public BigDecimal getPrevClosingPrice(int nMarketCode) {
        BigDecimal numPrevClose = null;
        
        try {
            if (m_priceDictionary != null) {
            // Keys are the market code as decimal text. entry[1] is the previous close, so an
            // array shorter than two gives null.
            String[] entry = (String[])m_priceDictionary.get(String.valueOf(nMarketCode));

            if (entry != null && entry.length>1) {            
                String sPrevClose = entry[1];
                if (sPrevClose != null) {
                    numPrevClose = new BigDecimal(sPrevClose);
                }
            }
            }            
        } catch (Throwable t) {
           // Any failure, such as a bad number or a value that is not a String array, is logged at
           // debug level and yields null.
           onEventLog(0, "Error in getPrevClosingPrice", t);
        }
        
        return numPrevClose;
    }

    public BigDecimal getTodayOpenPrice(int nMarketCode) {
        BigDecimal numTodayOpen = null;
        try {
            // The open price is stored as a single String. It is null when the market code has no
            // entry, and a parse failure is logged and yields null.
            Object sTodayOpen = m_openPriceDictionary.get("" + nMarketCode);
            if ( sTodayOpen != null && sTodayOpen != null ) {
                numTodayOpen = new BigDecimal((String) sTodayOpen);
            }
        } catch (Exception ex) {
            onEventLog( 3, "Error in getTodayClosingPrice", ex );
        }

        return numTodayOpen;
    }

     public BigDecimal getTodayClosingPrice(int nMarketCode) {
        BigDecimal numTodayClose = null;
        
        try {
            if (m_priceDictionary != null) {
                String sTodayClose = null;
                Object priceObject = m_priceDictionary.get("" + nMarketCode);
                if (priceObject != null) {
                    // entry[0] is today's closing price; a null slot gives null.
                    sTodayClose = ((String[]) priceObject)[0];
                }

                if (sTodayClose != null) {
                    numTodayClose = new BigDecimal(sTodayClose);
                }
            }

        } catch (Exception ex) {
            onEventLog( 3, "Error in getTodayClosingPrice", ex );
        }

        return numTodayClose;
    }

    public CloseExRate getCloseExRate(int nMarketCode) {

        try {
            String key = "" + nMarketCode;
            // Returns null when the market code was not in the last accepted poll.
            if (m_closeExRateDictionary != null && (m_closeExRateDictionary.containsKey(key))) {
                return m_closeExRateDictionary.get(key);
            }
        } catch (Exception ex) {
            onEventLog( 0, "Error in getCloseExRate", ex );
        }

        return null;
    }

    public MatrixRebase getMatrixRebase(int nBranchCurrency, int nProductCurrency, int nMarketCode) {
        MatrixRebase matrixRebase = null;
        MatrixRebaseKey matrixRebaseKey = new MatrixRebaseKey(nBranchCurrency, nProductCurrency, nMarketCode);

        // An empty map returns null at once; otherwise the key built from the three codes is
        // looked up.
        matrixRebase = m_matrixRebaseMap.size() == 0 ? null : m_matrixRebaseMap.get(matrixRebaseKey);

        return matrixRebase;
    }

    public MatrixPL getMatrixPL(int nBranchCurrency, int nProductCurrency, int nMarketCode) {
        MatrixPLKey matrixPLKey = new MatrixPLKey(nBranchCurrency, nProductCurrency, nMarketCode);
        MatrixPL pl = null;
        // Taken under the read lock, so the lookup cannot run while refreshProductSetting or
        // refreshPriceRateUpdateMap holds the write lock.
        m_priceLock.readLock().lock();
        try {
            if ( m_matrixPLDictionary.containsKey( matrixPLKey ) ) {
                pl = m_matrixPLDictionary.get( matrixPLKey );
            }
        } finally {
            m_priceLock.readLock().unlock();
        }

        return pl;
    }

    public void setFEControlManagerInstance(FEControlManagerInterface feControlMgr) {
        this.feControlMgr = feControlMgr;
    }

    /**
     * Endpoint set for one server, each group held as parallel arrays: application server hosts,
     * ports and SSL flags, then MS hosts and ports, announcement hosts, and QS hosts and ports.
     * Stored by server name through addServerClusterMap.
     */
    public static class ServerCluster {

        private String[] hosts;
        private int[] fromPorts;
        private int[] toPorts;
        private boolean[] sslEnabled;
        private String[] MSHosts;
        private int[] MSFromPorts;
        private int[] MSToPorts;
        private String[] sAnnouncementHost;
        private String[] QSHosts;
        private int[] QSFromPorts;
        private int[] QSToPorts;

        public ServerCluster(String[] hosts, int[] fromPorts, int[] toPorts, boolean[] sslEnabled,
                String[] MSHosts, int[] MSFromPorts, int[] MSToPorts, String[] sAnnouncementHost,
                String[] QSHosts, int[] QSFromPorts, int[] QSToPorts) {
            this.hosts = hosts;
            this.fromPorts = fromPorts;
            this.toPorts = toPorts;
            this.sslEnabled = sslEnabled;
            this.MSHosts = MSHosts;
            this.MSFromPorts = MSFromPorts;
            this.MSToPorts = MSToPorts;
            this.sAnnouncementHost = sAnnouncementHost;
            this.QSHosts = QSHosts;
            this.QSFromPorts = QSFromPorts;
            this.QSToPorts = QSToPorts;
        }

        public String[] getHosts() {
            return hosts;
        }

        public int[] getFromPorts() {
            return fromPorts;
        }

        public int[] getToPorts() {
            return toPorts;
        }
        
        public boolean[] getSslEnabled() {
            return sslEnabled;
        }
        
        public String[] getMSHosts() {
            return MSHosts;
        }

        public int[] getMSFromPorts() {
            return MSFromPorts;
        }

        public int[] getMSToPorts() {
            return MSToPorts;
        }

        public String[] getAnnouncementHost() {
            return sAnnouncementHost;
        }

        public String[] getQSHosts() {
            return QSHosts;
        }

        public int[] getQSFromPorts() {
            return QSFromPorts;
        }

        public int[] getQSToPorts() {
            return QSToPorts;
        }
    }

    /**
     * Login details for one account type: the branch code, the agent and client login IDs, and the
     * server name. Stored by account type through addClientClusterMap.
     */
    static class ClientCluster {

        String sServerName = "";
        int nBranchCode;
        String sAgentLoginID;
        String sClientLoginID;

        public ClientCluster(int nBranchCode, String sAgentLoginID, String sClientLoginID, String sServerName) {
            this.nBranchCode = nBranchCode;
            this.sAgentLoginID = sAgentLoginID;
            this.sClientLoginID = sClientLoginID;
            this.sServerName = sServerName;
        }

        public int getBranchCode() {
            return nBranchCode;
        }

        public String getAgentLoginID() {
            return sAgentLoginID;
        }

        public String getClientLoginID() {
            return sClientLoginID;
        }

        public String getServerName() {
            return sServerName;
        }
    }

    public String getCurrentAccountType() {
        return sCurrentAccountType;
    }

    public String getLastAccountType() {
        return sLastAccountType;
    }

    public HashMap<String, ClientCluster> getClientClusterMap() {
        return clientClusterMap;
    }

    public ArrayList getmmModeList() {
        // After a failed refresh, one more refresh is tried on read, and null is returned if it
        // fails again. Both getters return the live collections.
        if (isMmModeListErr) {
            refreshAEPAMMList();
        }
                
        return isMmModeListErr ? null : mmModeList;
    }

    public HashMap getmmModeMap() {
        if (isMmModeListErr) {
            refreshAEPAMMList();
        }
                
        return isMmModeListErr ? null : mmModeMap;
    }
    
    public int getmmMode() {
        return mmMode;
    }

    public ArrayList getAccountTypeList() {
        return accountTypeList;
    }

    public void addClientClusterMap(String sAccountType, ControlManager.ClientCluster cc) {
        clientClusterMap.put(sAccountType, cc);
    }

    public void setLastAccountType(String sLastAccountType) {
        this.sLastAccountType = sLastAccountType;
    }

    public void setCurrentAccountType(String sCurrentAccountType) {
        this.sCurrentAccountType = sCurrentAccountType;
    }

    public FXClientConnection getConnection() {
        // Returns the shared static socket, which is null before connecting and after any close.
        return conn;
    }

    public void addServerClusterMap(String sServerName, ControlManager.ServerCluster sc) {
        serverClusterMap.put(sServerName, sc);
    }

    public HashMap getServerClusterMap() {
        return this.serverClusterMap;
    }

    public void setCurrentServer(String sCurrentServer) {
        this.sCurrentServer = sCurrentServer;
    }

    public String getCurrentServer() {
        return sCurrentServer;
    }
}
