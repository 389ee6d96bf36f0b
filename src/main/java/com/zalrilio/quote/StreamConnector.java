/*
 * A background thread stays connected to one quote server, requests a quote stream and turns the
 * text lines or binary frames received into listener callbacks. run() loops: buildSocket picks the
 * next host and a random port after a growing back-off, requestStreamStart asks for the stream,
 * and an inner loop reads and parses until an error or bad data, when killSocket drops the link
 * and the loop reconnects. Parsed quotes are cached under the connector's lock, which
 * changeSetting shares. Callbacks run on the reader thread or, in async mode, via a bounded queue
 * drained by an inner dispatcher thread.
 */
package com.zalrilio.quote;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * The thread itself is the reader: start() runs run(), and close() stops it together with the
 * dispatcher. Async mode and binary mode must be set before start(): setAsyncEvent refuses once
 * the thread is alive, and run() sizes the binary buffers from usingBinary when it begins.
 */
public class StreamConnector extends Thread  {
    
    /**
     * Text commands sent to the server; fields are separated by '|' and each request ends with
     * END_OF_REQUEST. The mobile-change command is what changeSetting sends on a live stream, and
     * the binary start variant is chosen when setBinary(true) was called.
     */
    private static final String REQUEST_QUOTE_STREAM_MOBILE_CHANGE  = "REQUEST_QUOTE_STREAM_MOBILE_CHANGE";
                                    
    private static final String REQUEST_QUOTE_STREAM_START          = "REQUEST_QUOTE_STREAM_START";
    private static final String REQUEST_QUOTE_STREAM_BINARY_START   = "REQUEST_QUOTE_STREAM_BINARY_START";

    private static final String REQUEST_QUOTE_STREAM_CHANGE         = "REQUEST_QUOTE_STREAM_CHANGE";

    private static final String REQUEST_QUOTE_STREAM_STOP           = "REQUEST_QUOTE_STREAM_STOP";
   
    /**
     * Start replies that mark a rejected request; requestStreamStart treats any reply beginning
     * with "Invalid" as failure, which covers both.
     */
    private static final String REPLY_INVALID_SESSION   = "Invalid_Session";
    private static final String REPLY_INVALID_REQUEST   = "Invalid_Request";

    private static final String END_OF_REQUEST          = "~";

    /**
     * A text line equal to this, ignoring case, is treated as a heartbeat rather than quote data.
     */
    private static final String REPLY_NO_DATA           = "noData";

    /**
     * First byte of a binary frame. A heartbeat frame is two bytes; a quote frame carries a
     * two-byte big-endian total length after this byte; an error-ack byte is followed by a
     * one-byte message length and the message, and ends the connection.
     */
    private static final byte BYTE_HEARTBEAT        = 0x01;
    private static final byte BYTE_QUOTE            = 0x02;
    
    private static final byte BYTE_ERROR_ACK        = 0x03;

    /**
     * Branch sent in start and change requests; -1 until the constructor stores the caller's
     * value.
     */
    private int targetBranch = -1;

    /**
     * Raw lists: listenerList holds StreamListener objects and feedListenerList holds
     * StreamFeedListener objects. addListener, removeListener and the dispatcher synchronize on
     * the list object itself.
     */
    private ArrayList listenerList = new ArrayList();
    private ArrayList feedListenerList = new ArrayList();

    /**
     * Created in run() only when async mode is on; publishNewEvent writes to it, and every caller
     * of publishNewEvent first checks enableAsyncEvent.
     */
    private SynLinkedList eventQueue;
    private AsyncEventDispatcher dispatcher;
    /**
     * Once the queue holds more than this many events, publishNewEvent drops the oldest quarter
     * before adding.
     */
    private static final int EVENT_QUEUE_MAX_SIZE = 100;
    
    /**
     * Set by close() or at the end of run(); volatile because both the connector thread and the
     * dispatcher thread poll it as their loop condition. isStop turns true only after run() has
     * finished its cleanup.
     */
    private volatile boolean wantStop = false;
    private boolean isStop = false;

    private Random rand = new Random();

    /**
     * Chooses between line-based text parsing and framed binary parsing for each connection made
     * by run().
     */
    private boolean usingBinary = false;

    /**
     * socketTimeout applies from connect until the first update arrives; notifyQSResume then
     * switches the live socket to socketTimeoutShort, so a silent server is detected after 5
     * seconds instead of 30 once streaming. A read timeout ends the inner read loop and leads to a
     * reconnect.
     */
    private int socketTimeout = SOCKET_TIMEOUT;          /* 30 seconds */
    private int socketTimeoutShort = SOCKET_TIMEOUT_SHORT;      /* 5 seconds */
    private static final int SOCKET_TIMEOUT = 30000;
    private static final int SOCKET_TIMEOUT_SHORT = 5000;

    /**
     * Number of connection attempts since the last successful update; buildSocket derives its
     * back-off from it and notifyQSResume resets it to 0.
     */
    private int retryCount = 0;

    /**
     * When true, sockets are closed with linger 0, which resets the connection and discards unsent
     * data instead of closing gracefully.
     */
    private boolean hardClose = true;

    /**
     * Binary read buffer starts at DEFAULT_SIZE bytes and is grown by INCREMNTAL_SIZE steps in
     * run() when free space runs low.
     */
    private int DEFAULT_SIZE = 2048;
    private int INCREMNTAL_SIZE = 512;
  
    private Socket socketConnection;
    private BufferedReader in;
    private BufferedWriter out;

    private InputStream binaryIn;

    private boolean connected = false;
    private boolean streamStarted = false;
    
    private boolean bAutoReconnect = true; // A switch to 'enable/disable' auto reconnect. Default is enable auto-reconnect.

    // QS Params
    private String[] qsHosts;
    /**
     * Parallel arrays indexed by hostIndex: entry i is a host and its inclusive port range
     * fromPorts[i]..toPorts[i]; the constructor requires equal, non-zero lengths.
     */
    private int[] fromPorts;
    private int[] toPorts;
    
    /**
     * Sent as the first field after the command in the start request.
     */
    private String clientType;                  /* Valid values {'C', 'A', 'D'} */
    private String sessionID;
    
    /**
     * Milliseconds between updates; sent as "TICK" in the start request when 0.
     */
    private long streamInterval = 1000;         /* 0 = TICK mode */
    private boolean streamPriceOnDayEnd;
    private boolean streamHighLow;
    private boolean streamTime;
    private boolean streamActive;
    
    /**
     * -1 unless a constructor or changeSetting supplies another value. productType is set by
     * addFeedListener or changeSetting and, when non-null, adds a FeedUpdate= field to requests.
     */
    private int quoteType = -1;
    private String productType;

    // Other fields
    private Map quotePriceUpdateMap = Collections.synchronizedMap(new LinkedHashMap(30));
    /**
     * Together with quotePriceUpdateMap, the latest quote per QS description kept in insertion
     * order, this list caches products seen in quotes and is searched linearly by QS description.
     * changeSetting empties both, and the list's emptiness at the start of a batch decides whether
     * new products are reported in newQuoteList.
     */
    private List streamProductTradingList = Collections.synchronizedList(new ArrayList(20));

    /**
     * Chooses between calling listeners on the reader thread and queuing AsyncEvent objects for
     * the dispatcher; fixed once the thread is alive.
     */
    private boolean enableAsyncEvent = true;

    /**
     * Index of the host last used; buildSocket increments it before use, so it starts one below
     * the first host to try.
     */
    private int hostIndex;

    /**
     * Extra product string appended to requests, stored trimmed, or null when empty.
     */
    private String extraProducts;

    /**
     * Base added to the per-attempt delay after the first attempt, and the cap on the total delay;
     * see buildSocket.
     */
    private static final long SOCKET_RETRY_INTERVAL = 3000; /* 3 seconds base retry interval */
    private static final long MAX_SOCKET_RETRY_INTERVAL = 20000; /* Max 20 seconds retry interval */

    /**
     * Event types carried by AsyncEvent.eventType and switched on by the dispatcher; the values
     * only need to be distinct.
     */
    private static final int EVENT_HEARTBEAT = 100;
    private static final int EVENT_QUOTE_DATA_CHANGE = 200;
    private static final int EVENT_QS_LOST = 300;
    private static final int EVENT_QS_RESUME = 400;
    private static final int EVENT_INVALID_CHANGE = 500;
    private static final int EVENT_PRODUCT_UPDATE = 600;
    private static final int EVENT_VENDOR_UPDATE = 700;
    private static final int EVENT_FEED_PRICE_UPDATE = 800;
    private static final int EVENT_STREAM_START_REPLY = 50;

    /**
     * Prefixes of text lines that carry feed product and vendor lists, vendor status only, and
     * feed prices; parseAndNotifyStringQuoteUpdate checks them before treating a line as plain
     * quotes.
     */
    public static final String PRODUCT_VENDOR_UPDATE = "FPV$";
    public static final String VENDOR_UPDATE_ONLY = "FV$";
    public static final String FEED_PRICE_UPDATE = "FU$";

    /**
     * Each shorter constructor delegates to the full one; those without stream flags pass false,
     * true, true, true, the only values it accepts, and -1 where no quoteType is given.
     */
    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts, 
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, false, true, true, true, -1, null, true);
    }

    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts, 
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, int quoteType) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, false, true, true, true, quoteType, null, true);
    }
    
    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts,
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, String extraProducts) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, false, true, true, true, -1, extraProducts, true);
    }
    
    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts,
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, int quoteType, String extraProducts) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, false, true, true, true, quoteType, extraProducts, true);
    }
    
    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts,
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, String extraProducts, boolean enableAsyncEvent) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, false, true, true, true, -1, extraProducts, enableAsyncEvent);
    }

    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts,
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, int quoteType, String extraProducts, boolean enableAsyncEvent) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, false, true, true, true, quoteType, extraProducts, enableAsyncEvent);
    }
    
    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts,
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, boolean streamPriceOnDayEnd, boolean streamHighLow, 
                            boolean streamTime, boolean streamActive, String streamExtraProducts) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, streamPriceOnDayEnd, streamHighLow, streamTime, streamActive, 
             -1, streamExtraProducts, true);
    }

    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts,
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, boolean streamPriceOnDayEnd, boolean streamHighLow, 
                            boolean streamTime, boolean streamActive, int quoteType, String streamExtraProducts) {
        this(listener, qsHosts, fromPorts, toPorts, connectFirstQS, clientType, sessionID, 
             targetBranch, streamInterval, streamPriceOnDayEnd, streamHighLow, streamTime, streamActive, 
             quoteType, streamExtraProducts, true);
    }

    /**
     * Validates every argument before storing any field, so an invalid argument throws
     * IllegalArgumentException and leaves no partly configured connector. The thread is not
     * started here.
     */
    public StreamConnector (StreamListener listener, String[] qsHosts, int[] fromPorts, int[] toPorts,
                            boolean connectFirstQS, String clientType, String sessionID, int targetBranch, 
                            long streamInterval, boolean streamPriceOnDayEnd, boolean streamHighLow, 
                            boolean streamTime, boolean streamActive, int quoteType, String streamExtraProducts, 
                            boolean enableAsyncEvent) {
        
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        
        if (qsHosts == null || qsHosts.length == 0) {
            throw new IllegalArgumentException("qsHosts is invalid");
        }
        
        if (fromPorts == null || fromPorts.length == 0) {
            throw new IllegalArgumentException("fromPorts is invalid");
        }
        
        if (toPorts == null || toPorts.length == 0) {
            throw new IllegalArgumentException("toPorts is invalid");
        }
        
        if (qsHosts.length != fromPorts.length || qsHosts.length != toPorts.length) {
            throw new IllegalArgumentException("Numberr of items in qsHosts, fromPorts, toPorts does not match");
        }
        
        if (!clientType.equals("C") && !clientType.equals("A") && !clientType.equals("D")) {
            throw new IllegalArgumentException("invalid clientType {'A', 'C', 'D'}");
        }
        
        if (sessionID == null || sessionID.length() == 0) {
            throw new IllegalArgumentException("sessionID is invalid");
        }
        
        if (streamInterval < 0) {
            throw new IllegalArgumentException("streamInterval >= 0");
        }

        // An interval of 0 selects TICK mode, where day-end pricing is refused and the high/low,
        // time and active flags are required.
        if (streamInterval == 0 && streamPriceOnDayEnd) {
            throw new IllegalArgumentException("streamPriceOnDayEnd must be false");
        }
        
        if (streamInterval == 0 && !streamHighLow) {
            throw new IllegalArgumentException("streamHighLow must be true for TICK mode");
        }

        if (streamInterval == 0 && !streamTime) {
            throw new IllegalArgumentException("streamTime must be true for TICK mode");
        }
        
        if (streamInterval == 0 && !streamActive) {
            throw new IllegalArgumentException("streamActive must be true for TICK mode");
        }
        
        // This check applies to every interval, so the four flags can currently take only the
        // values false, true, true, true.
        if (streamPriceOnDayEnd || !streamHighLow || !streamTime || !streamActive) {
            throw new IllegalArgumentException("Currently, streamPriceOnDayEnd = false, "
                                               + "streamHighLow = true, streamTime = true and "
                                               + "streamActive = true");
        }
        
        this.quoteType = quoteType;
        // Null or empty becomes null so requests omit the field.
        if (streamExtraProducts != null && streamExtraProducts.length() > 0) {
            this.extraProducts = streamExtraProducts.trim();
        } else {
            this.extraProducts = null;
        }
        
        listenerList.add(listener);
        
        // With 3 hosts and nextInt returning 2, hostIndex is 1, so the first connection goes to
        // host 2 and the next to host 0; nextInt returning 0 gives -1 and starts at host 0.
        if (connectFirstQS) {   // connect the first QS
            hostIndex = -1;
        } else {
            hostIndex = rand.nextInt(qsHosts.length) - 1;
        }
        
        this.qsHosts = qsHosts;
        this.fromPorts = fromPorts;
        this.toPorts = toPorts;
        
        this.clientType = clientType;
        this.sessionID = sessionID;
        
        this.targetBranch = targetBranch;
        this.streamInterval = streamInterval;
        this.streamPriceOnDayEnd = streamPriceOnDayEnd;
        this.streamHighLow = streamHighLow;
        this.streamTime = streamTime;
        this.streamActive = streamActive;
        
        this.enableAsyncEvent = enableAsyncEvent;
    }

    /**
     * run() creates the queue and dispatcher only at start, so the mode cannot change afterwards.
     */
    public void setAsyncEvent(boolean enable) {
        if (isAlive()) {
            throw new IllegalStateException("You can't change the async mode if the thread was started!");
        }
        this.enableAsyncEvent = enable;
    }

    public boolean isAsyncEvent() {
        return enableAsyncEvent;
    }

    /**
     * Affects only the next start request, sent after a reconnect; the current stream keeps its
     * session.
     */
    public void setSessionForReconnect(String sessionID) {
        this.sessionID = sessionID;
    }
    
    public void changeSetting(int targetBranch, String extraProducts) {
        changeSetting(targetBranch, this.quoteType, extraProducts, this.productType, this.streamInterval);
    }

    public void changeSetting(int targetBranch, int quoteType, String extraProducts) {
        changeSetting(targetBranch, quoteType, extraProducts, this.productType, this.streamInterval);
    }

    public void changeSetting(int targetBranch, String extraProducts, String productType) {
        changeSetting(targetBranch, this.quoteType, extraProducts, productType, this.streamInterval);
    }

    public void changeSetting(int targetBranch, String extraProducts, String productType, long streamInterval) {
        changeSetting(targetBranch, this.quoteType, extraProducts, productType, streamInterval);
    }
    
    /**
     * Purges the caches, stores the new settings and, if a stream is running, sends a
     * mobile-change request; otherwise waits one second and retries, giving up after the sixth
     * wait, about 6 seconds. Runs on the caller's thread using the writer the connector thread set
     * up. An IOException closes the socket, so the loop then waits for run() to reconnect; a
     * stream started later carries the stored settings in its start request.
     */
    public void changeSetting(int targetBranch, int quoteType, String extraProducts, String productType, long streamInterval) {
        synchronized (this) {
            /* Purge all cached quote and product information */
            quotePriceUpdateMap = Collections.synchronizedMap(new LinkedHashMap(30));
            // The map is replaced rather than cleared, so a map obtained earlier from
            // getQuotePriceUpdateMap or a past event keeps its old contents. The empty trading
            // list makes the next quote batch report no new products.
            streamProductTradingList.clear();
        }
        
        this.targetBranch = targetBranch;
        
        if (extraProducts != null && extraProducts.length() > 0) {
            this.extraProducts = extraProducts.trim();
        } else {
            this.extraProducts = null;
        }
        
        if (productType != null && productType.length() > 0) {
            this.productType = productType.trim();
        } else {
            this.productType = null;
        }
        
        this.quoteType = quoteType;
        this.streamInterval = streamInterval;
        
        boolean bSent = false;
        int tryTime = 0;
        while (!bSent) {
            try {
                if (connected && streamStarted) {
                    StringBuffer buff = new StringBuffer(500);
                    // Example: branch 5, quoteType -1, interval 1000 and extra products "X" give
                    // REQUEST_QUOTE_STREAM_MOBILE_CHANGE|5|-1|1000|X~.
                    buff.append(REQUEST_QUOTE_STREAM_MOBILE_CHANGE).append("|").append(targetBranch);
                    buff.append("|").append(this.quoteType);
                    buff.append("|").append(this.streamInterval);
                    if (this.extraProducts != null) {
                        buff.append("|").append(this.extraProducts);
                    }
                    if (this.productType != null) {
                        buff.append("|").append("FeedUpdate=").append(productType);
                    }
                    buff.append(END_OF_REQUEST);
                    out.write(buff.toString());
                    out.flush();
                    logInfo("changeSetting: " + buff);
                    
                    bSent = true;
                } else {
                    tryTime++;
                    Thread.sleep(1000);
                    if (tryTime > 5) {
                        logInfo("Retry 5 times already. ChangeSetting failed.");
                        bSent = true;
                    }
                }
            } catch (IOException e) {
                killSocket();
            } catch (InterruptedException e) {
            }
        }//end while
    }
    
    /**
     * Sends the start request built from the current settings and, in text mode, reads one reply
     * line before any quote lines. Returns false only when the text reply is missing or starts
     * with "Invalid", which makes run() stop for good; binary mode returns true without reading a
     * reply. Example for TICK mode with no extra products or product type:
     * REQUEST_QUOTE_STREAM_START|C|sess|5|TICK|N|Y|Y|Y|-1|~.
     */
    private boolean requestStreamStart() throws Exception {
        StringBuffer buff = new StringBuffer(100);
        buff.append(usingBinary ? REQUEST_QUOTE_STREAM_BINARY_START : REQUEST_QUOTE_STREAM_START).append("|");
        buff.append(clientType).append("|");
        buff.append(sessionID).append("|");
        buff.append(targetBranch).append("|");
        buff.append(streamInterval == 0 ? "TICK" : Long.toString(streamInterval)).append("|");
        buff.append(streamPriceOnDayEnd ? "Y" : "N").append("|");
        buff.append(streamHighLow ? "Y" : "N").append("|");
        buff.append(streamTime ? "Y" : "N").append("|");
        buff.append(streamActive ? "Y" : "N").append("|");
        buff.append(quoteType).append("|");
        if (extraProducts != null) {
            buff.append(extraProducts).append("|");
        }
        if (productType != null && !"null".equals(productType)) {
            buff.append("FeedUpdate=" + productType);
        }
        buff.append(END_OF_REQUEST);
        out.write(buff.toString());
        out.flush();
        logInfo("requestStreamStart: " + (usingBinary ? "Binary " : "String ") + clientType);
        
        if (!usingBinary) {
            boolean success = true;
            String rawData = null;

            // In string mode, read the stream start reply from QS first
            try {
                rawData = in.readLine();
                if (rawData == null || rawData.equals(REPLY_INVALID_SESSION) || 
                    rawData.equals(REPLY_INVALID_REQUEST) || rawData.startsWith("Invalid")) {
                    success = false;
                }
            } catch (Exception e){ // Print the exception and error info.
                e.printStackTrace();    
                throw e;
            }

            // Listeners learn the outcome before the reply line itself is parsed; the reply then
            // goes through the normal parser, so a noData or quote reply is handled like streamed
            // data.
            if (enableAsyncEvent) {
                publishNewEvent(new AsyncEvent(EVENT_STREAM_START_REPLY, Boolean.valueOf(success), null, null));
            } else {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onStreamStartReply(success);
                }
            }

            if (rawData != null) {
                parseAndNotifyStringQuoteUpdate(rawData);   // Parse and dispatch QS response
            }

            if (!success) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Routes one text line by its prefix: noData is a heartbeat, Invalid_Change an error, FPV$,
     * FV$ and FU$ feed data for feed listeners, and anything else a '^'-separated list of quotes
     * for stream listeners. Each branch either publishes one AsyncEvent or calls the matching
     * listeners directly.
     */
    private void parseAndNotifyStringQuoteUpdate(String rawQuotes) {
        if (rawQuotes.equalsIgnoreCase(REPLY_NO_DATA)) {
            notifyHeartBeat();
        } else if (rawQuotes.startsWith("Invalid_Change")) { 
            // Keeps the text from the first '|' on, separator included: "Invalid_Change|bad
            // branch" yields "|bad branch".
            String error = rawQuotes.substring(rawQuotes.indexOf('|'));
            if (enableAsyncEvent) {
                publishNewEvent(new AsyncEvent(EVENT_INVALID_CHANGE, error, null, null));
            } else {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onInvalidChange(error);
                }
            }    
        } else if (rawQuotes.startsWith(PRODUCT_VENDOR_UPDATE)) {
            ArrayList productUpdateList = new ArrayList();
            ArrayList vendorStatusList = new ArrayList();

            // Blocks are split on '&' and items on '^'; items of the first block are product
            // updates and items of every later block are vendor updates, and entries whose
            // description comes back null are dropped. Example: FPV$p1^p2&v1 gives two product
            // items and one vendor item.
            StringTokenizer stBlock = new StringTokenizer(rawQuotes.substring(PRODUCT_VENDOR_UPDATE.length()), "&");
            int j = 0;
            while (stBlock.hasMoreTokens()) {
                StringTokenizer st = new StringTokenizer(stBlock.nextToken(), "^");
                while (st.hasMoreTokens()) {
                    if (j == 0) {
                        ProductUpdate pu = new ProductUpdate(st.nextToken());
                        if (pu.getQSDescription() != null) productUpdateList.add(pu);
                    } else {
                        VendorUpdate vu = new VendorUpdate(st.nextToken());
                        if (vu.getVendorDescription() != null) vendorStatusList.add(vu);
                    }
                }
                j++;
            }

            if (enableAsyncEvent) {
                publishNewEvent(new AsyncEvent(EVENT_PRODUCT_UPDATE, productUpdateList, vendorStatusList, null));
            } else {
                for (int i = 0; i < feedListenerList.size(); i++) {
                    StreamFeedListener feedListener = (StreamFeedListener) feedListenerList.get(i);
                    feedListener.onFeedProductChange(productUpdateList, vendorStatusList);
                }
            }
        } else if (rawQuotes.startsWith(VENDOR_UPDATE_ONLY)) {
            ArrayList vendorStatusList = new ArrayList();

            StringTokenizer st = new StringTokenizer(rawQuotes.substring(VENDOR_UPDATE_ONLY.length()), "^");
            while (st.hasMoreTokens()) {
                VendorUpdate vu = new VendorUpdate(st.nextToken());
                if (vu.getVendorDescription() != null) vendorStatusList.add(vu);
            }

            if (enableAsyncEvent) {
                publishNewEvent(new AsyncEvent(EVENT_VENDOR_UPDATE, vendorStatusList, null, null));
            } else {
                for (int i = 0; i < feedListenerList.size(); i++) {
                    StreamFeedListener feedListener = (StreamFeedListener) feedListenerList.get(i);
                    feedListener.onFeedStatusChange(vendorStatusList);
                }
            }
        } else if (rawQuotes.startsWith(FEED_PRICE_UPDATE)) {
            String sTimestamp = "0";
            ArrayList feedPriceUpdates = new ArrayList();
            ArrayList enginePriceUpdates = new ArrayList();

            // Block 0 holds the timestamp, the last token winning if it has several, block 1 feed
            // prices and later blocks engine prices. The timestamp stays the string "0" when block
            // 0 is absent and is parsed with Long.parseLong only when delivered to feed listeners.
            StringTokenizer stBlock = new StringTokenizer(rawQuotes.substring(FEED_PRICE_UPDATE.length()), "&");
            int j = 0;
            while (stBlock.hasMoreTokens()) {
                StringTokenizer st = new StringTokenizer(stBlock.nextToken(), "^");
                while (st.hasMoreTokens()) {
                    if (j == 0) {
                        sTimestamp = st.nextToken();
                    } else if (j == 1) {
                        FeedPriceUpdate fpu = new FeedPriceUpdate(st.nextToken());
                        feedPriceUpdates.add(fpu);
                    } else {
                        EnginePriceUpdate epu = new EnginePriceUpdate(st.nextToken());
                        enginePriceUpdates.add(epu);
                    }
                }
                j++;
            }

            if (enableAsyncEvent) {
                publishNewEvent(new AsyncEvent(EVENT_FEED_PRICE_UPDATE, sTimestamp,
                                               feedPriceUpdates, enginePriceUpdates));
            } else {
                for (int i = 0; i < feedListenerList.size(); i++) {
                    StreamFeedListener feedListener = (StreamFeedListener) feedListenerList.get(i);
                    feedListener.onFeedQuoteChange(Long.parseLong(sTimestamp), feedPriceUpdates, enginePriceUpdates);
                }
            }
        } else {
            // Holding the connector's lock keeps changeSetting from swapping the map or clearing
            // the product list mid-batch; in direct mode listeners run inside this lock.
            synchronized (this) {
                ArrayList priceChangeList = new ArrayList(quotePriceUpdateMap.size());
                
                // Size before the batch: 0 means this is the first refresh since start or a purge,
                // so newly seen products are not reported separately. Example: an empty list and a
                // batch of 3 quotes adds 3 products with newQuoteList null; a later batch with one
                // unseen product reports a one-element newQuoteList.
                int ptInitSize = streamProductTradingList.size();
                ArrayList newQuoteList = null;
                
                StringTokenizer st = new StringTokenizer(rawQuotes, "^");
                while (st.hasMoreTokens()) {
                    String value = st.nextToken();
                    QuotePriceUpdate quote = new QuotePriceUpdate(value);
                    priceChangeList.add(quote);
                    // A quote whose ask is the string "0" still reaches listeners in
                    // priceChangeList but does not touch the cache or product list.
                    if (!quote.getAsk().equals("0")) { // only handle valid price
                        quotePriceUpdateMap.put(quote.getQSDescription(), quote);
                        
                        StreamProductTrading pt = null;
                        for (int j = 0; j < streamProductTradingList.size(); j++) {
                            StreamProductTrading check = (StreamProductTrading) streamProductTradingList.get(j);
                            if (check.getQSDescription().equals(quote.getQSDescription())) {
                                pt = check;
                                break;
                            }
                        }
                        
                        if (pt == null) { // newly added
                            pt = new StreamProductTrading(quote.getMarketCode(), quote.getQSDescription());
                            streamProductTradingList.add(pt);
                            
                            if (ptInitSize > 0) { // only insert a product after the first quote refresh
                                if (newQuoteList == null) {
                                    newQuoteList = new ArrayList();
                                }
                                newQuoteList.add(quote);
                            }
                        }
                        
                        pt.setCurrPrice(quote);
                    }
                }

                // The event carries the live synchronized map itself, so a listener also sees
                // updates made after the event was queued.
                if (enableAsyncEvent) {
                    publishNewEvent(new AsyncEvent(EVENT_QUOTE_DATA_CHANGE, quotePriceUpdateMap, 
                                                   priceChangeList, newQuoteList));
                } else {
                    for (int i = 0; i < listenerList.size(); i++) {
                        StreamListener listener = (StreamListener) listenerList.get(i);
                        listener.onQuoteDataChange(quotePriceUpdateMap, priceChangeList, newQuoteList);
                    }
                }
            }
        }
    }
    
    /**
     * Runs on the first update after each connect: clears the back-off count, shortens the read
     * timeout and tells listeners the server is back. A SocketException from setSoTimeout
     * propagates to run()'s read loop, which then reconnects.
     */
    private void notifyQSResume() throws SocketException {
        retryCount = 0;
        socketConnection.setSoTimeout(socketTimeoutShort);
        if (socketConnection.getSoTimeout() != socketTimeoutShort)
            logInfo("Failed to Shorten the Socket Timeout to " + socketTimeoutShort + 
                    ", Value Set " + socketConnection.getSoTimeout());
        else
            logInfo("Shorten the Socket Timeout to " + socketTimeoutShort);
    
        if (enableAsyncEvent) {
            publishNewEvent(new AsyncEvent(EVENT_QS_RESUME, null, null, null));
        } else {
            for (int i = 0; i < listenerList.size(); i++) {
                StreamListener listener = (StreamListener) listenerList.get(i);
                listener.onQuoteServerResumeSuccess();
            }
        }
    }
    
    /**
     * In async mode the loss goes through the same queue as quotes, so listeners receive it after
     * the data queued before it.
     */
    private void notifyQSLost() {
        if (enableAsyncEvent) {
            publishNewEvent(new AsyncEvent(EVENT_QS_LOST, null, null, null));
        } else {
            for (int i = 0; i < listenerList.size(); i++) {
                StreamListener listener = (StreamListener) listenerList.get(i);
                listener.onQuoteServerLost();
            }
        }
    }

    /**
     * Calls listeners on the current thread even in async mode; run() uses it when auto-reconnect
     * is off, just before leaving its loop.
     */
    private void forceNotifyQSLost() {
        for (int i = 0; i < listenerList.size(); i++) {
            StreamListener listener = (StreamListener) listenerList.get(i);
            listener.onQuoteServerLost();
        }
    }

    private void notifyHeartBeat() {
        if (enableAsyncEvent) {
            publishNewEvent(new AsyncEvent(EVENT_HEARTBEAT, null, null, null));
            return;
        }
        for (int i = 0; i < listenerList.size(); i++) {
            StreamListener listener = (StreamListener) listenerList.get(i);
            listener.onHeartBeat();
        }
    }

    /**
     * Consumes every complete frame at the front of readBuff and returns true, or resets the
     * buffer and returns false on an error ack, an unknown start byte, a length below 4 or a
     * failed check byte, which makes run() reconnect. A partial frame at the end stops the loop
     * and stays unparsed for the next read.
     */
    private boolean processBinaryQuoteUpdate(QuickByteBuffer readBuff) {
        byte[] buf = readBuff.toByteArrayShare();
        
        int pointer = 0;
        
        while (pointer < readBuff.size()) {
            // Heartbeat frames are two bytes: the type and one more byte that is not examined.
            if (buf[pointer] == BYTE_HEARTBEAT) {
                if (readBuff.size() - pointer < 2) {
                    break;
                }
                notifyHeartBeat();
                pointer += 2;
                continue;
            } else if (buf[pointer] != BYTE_QUOTE) {
                if (buf[pointer] == BYTE_ERROR_ACK) {
                    // The byte after the type is the message length; the message bytes follow and
                    // are logged as characters.
                    int ACKSize = buf[pointer + 1];
                    logInfo("ACK Message: " +
                            byteArrayToString(buf, pointer + 2, ACKSize));
                    
                    readBuff.reset();
                    return false;
                }
                
                logInfo("Invalid starting byte! " + buf[pointer]);
                
                readBuff.reset();
                return false;
            }
            
            // buf[pointer] == BYTE_QUOTE
            if (readBuff.size() - pointer < 4) {  //header size
                break;
            }

            // Total frame length, header and check byte included, big-endian: bytes 0x00 0x0A give
            // 10, that is 3 header bytes, 6 payload bytes and 1 check byte. A value with the top
            // bit set becomes a negative short and is rejected by the next check.
            int size = byteArrayToShort(buf[pointer+1], buf[pointer+2]);
            
            if (size < 4) {   // a frame holds at least its header and CRC
                logInfo("Invalid frame size! " + size);
                
                readBuff.reset();
                return false;
            }
            
            // Frame not fully received yet; it is left for the next read.
            if (pointer + size > readBuff.size()) {
                break;
            }
            
            // The check value is the XOR of the payload bytes, indexes 3 to size-2. Example:
            // payload 0x05 0x03 gives 0x06, and 6 % 11 = 6 must equal the last byte. Both sides
            // are signed bytes, so a negative XOR gives a negative remainder.
            byte crc = 0;
            
            for (int i = 3; i < size - 1; i++) {
                crc = (byte) (buf[pointer + i] ^ crc);
            }
            
            int readCRC = buf[pointer + size - 1];
            
            if (readCRC != (crc % 11)) {    // not byte! 
                logInfo("CRC check failed!");
                
                readBuff.reset();
                return false;
            }
            
            // Payload bounds: start just after the 3-byte header and end before the check byte.
            parseAndNotifyBinaryQuoteUpdate(readBuff.toByteArrayShare(), pointer + 3, pointer + size - 1);
            
            pointer += size;
        }
        
        // Hands readBuff the count of bytes used by whole frames; bytes after that point belong to
        // a partial frame not yet parsed.
        readBuff.shiftLeft(pointer);
        return true;
    }
    
    /**
     * Same cache and listener handling as the plain-quote text branch, except that no quote is
     * skipped for its ask, and a missing high or low bid is filled from the previous cached quote
     * for that description so the cache keeps it.
     */
    private void parseAndNotifyBinaryQuoteUpdate(byte[] processBuff, int pointer, int processBuffSize) {
        ArrayList priceChangeList = BinaryPacketParser.parseQuoteUpdateList(processBuff, pointer, processBuffSize);
        
        synchronized (this) {
            int ptInitSize = streamProductTradingList.size();
            ArrayList newQuoteList = null;
            
            for (int i = 0; i < priceChangeList.size(); i++) {
                QuotePriceUpdate quote = (QuotePriceUpdate) priceChangeList.get(i);
                
                if (quote.getHighBid() == null || quote.getLowBid() == null) {
                    QuotePriceUpdate oldQuote = (QuotePriceUpdate) quotePriceUpdateMap.get(quote.getQSDescription());
                    
                    if (quote.getHighBid() == null && oldQuote != null) quote.setHighBid(oldQuote.getHighBid());
                    if (quote.getLowBid() == null && oldQuote != null) quote.setLowBid(oldQuote.getLowBid());
                }
                
                quotePriceUpdateMap.put(quote.getQSDescription(), quote);
                
                StreamProductTrading pt = null;
                for (int j = 0; j < streamProductTradingList.size(); j++) {
                    StreamProductTrading check = (StreamProductTrading) streamProductTradingList.get(j);
                    if (check.getQSDescription().equals(quote.getQSDescription())) {
                        pt = check;
                        break;
                    }
                }
                
                if (pt == null) { // newly added
                    pt = new StreamProductTrading(quote.getMarketCode(), quote.getQSDescription());
                    streamProductTradingList.add(pt);
                    
                    if (ptInitSize > 0) { // only insert a product after the first quote refresh
                        if (newQuoteList == null) {
                            newQuoteList = new ArrayList();
                        }
                        newQuoteList.add(quote);
                    }
                }
                
                pt.setCurrPrice(quote);
            }
            
            if (enableAsyncEvent) {
                publishNewEvent(new AsyncEvent(EVENT_QUOTE_DATA_CHANGE, quotePriceUpdateMap, priceChangeList, newQuoteList));
            } else {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onQuoteDataChange(quotePriceUpdateMap, priceChangeList, newQuoteList);
                }
            }
        }
    }
    
    /**
     * Writes the stop command and marks the stream stopped; it reads no reply and leaves the
     * socket open.
     */
    private boolean requestStreamStop() throws IOException {
        StringBuffer buff = new StringBuffer(50);
        buff.append(REQUEST_QUOTE_STREAM_STOP).append(END_OF_REQUEST);
        out.write(buff.toString());
        out.flush();
        
        streamStarted = false;
        
        logInfo("requestStreamStop");
        
        return true;
    }
    
    /**
     * Picks the next host round robin and a random port in its range, waits out the back-off, then
     * connects and sets timeout, linger and both readers. retryCount rises in finally whether the
     * attempt worked or not, so the next delay grows until notifyQSResume clears it.
     */
    private void buildSocket() throws IOException, InterruptedException {
        try {
            connected = false;
            // With 3 hosts, index 2 wraps to 0, and a starting -1 becomes 0.
            hostIndex = ++hostIndex % qsHosts.length;

            String qsHost = qsHosts[hostIndex];
            // Inclusive range: fromPorts 9000 and toPorts 9003 give range 4 and a port from 9000
            // to 9003; equal ports give range 1 and that single port.
            int range = toPorts[hostIndex] - fromPorts[hostIndex] + 1;
            int port = fromPorts[hostIndex] + rand.nextInt(range);

            // Delay is retryCount seconds plus a 3-second base after the first attempt, capped at
            // 20 seconds: counts 0, 1, 2 and 17 give 0, 4000, 5000 and 20000 ms.
            long socketRetryInterval = (retryCount * 1000L) + (retryCount == 0 ? 0 : SOCKET_RETRY_INTERVAL);
            if (socketRetryInterval > MAX_SOCKET_RETRY_INTERVAL) {
                socketRetryInterval = MAX_SOCKET_RETRY_INTERVAL;
            }

            logInfo("Sleep for " + socketRetryInterval + " msec and try connecting to [" + 
                    hostIndex + "] " + qsHost + ":" + port);

            // Waiting on the connector's monitor lets resumeToBuildSocket cut the delay short with
            // notify(), and close() end it by interrupt, which throws InterruptedException out to
            // run().
            if (socketRetryInterval > 0) {
                synchronized (this) {
                    wait(socketRetryInterval);
                }
            }

            socketConnection = new Socket(qsHost, port);
            socketConnection.setSoTimeout(socketTimeout);

            if (socketConnection.getSoTimeout() != socketTimeout)
                logInfo("Failed to set the Socket Timeout to " + socketTimeout + ", Value Set " + socketConnection.getSoTimeout());

            /*
             * With hard close the linger timeout is zero, so that any pending
             * data is discarded and the connection is terminated immediately
             */
            logInfo("Existing SoLinger: " + socketConnection.getSoLinger());
            if (hardClose) {
                socketConnection.setSoLinger(true, 0);
                logInfo("Enable Hard Close SoLinger: " + socketConnection.getSoLinger());
            } else {
                socketConnection.setSoLinger(false, -1);
                logInfo("Enable Graceful Close SoLinger: " + socketConnection.getSoLinger());
            }

            // Both the raw stream and the BufferedReader wrap the same socket input; run() reads
            // only binaryIn in binary mode and only in in text mode, since the reader keeps its
            // own buffer.
            binaryIn = socketConnection.getInputStream();

            in = new BufferedReader(new InputStreamReader(socketConnection.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(socketConnection.getOutputStream()));

            // Set only after every step succeeded; run()'s catch uses it to tell a failed connect
            // from a failed start request.
            connected = true;
        } finally {
            retryCount++;
        }
    }
        
    /**
     * Wakes a connector thread waiting out its back-off in buildSocket so it connects at once; has
     * no effect when nothing is waiting.
     */
    public void resumeToBuildSocket() {
        synchronized (this) {
            notify();
        }
    }

    /**
     * Closes the streams and the socket, logging and ignoring any failure, and in finally clears
     * the references and flags so the next buildSocket starts fresh. Called from run() and from
     * the thread running changeSetting.
     */
    private void killSocket() {
        try {
            if (in != null) {
                in.close();
            }
            if (binaryIn != null) {
                binaryIn.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (Throwable e) {
            logInfo("Error kill socket, closing in/out stream!", e);
        } finally {
            in = null;
            binaryIn = null;
            out = null;
        }
       
        try {
            if (socketConnection != null) {
                socketConnection.close();
            }
        } catch (Throwable e) {
            logInfo("Error kill socket, closing socket!", e);
        } finally {
            socketConnection = null;
            connected = false;
            streamStarted = false;
        }
    }
   
    private void logInfo(Object msg, Throwable ex) {
        System.out.println(msg);
        if (ex != null) {
            ex.printStackTrace();
        }
    }
    
    private void logInfo(Object msg) {
        System.out.println(msg);
    }
    
    /**
     * Thread body: sets up async dispatch, then repeats connect, start and read until wantStop is
     * set, the server rejects the start request, or a loss happens with auto-reconnect off;
     * finally it stops the stream, closes the socket, clears listeners and stops the dispatcher.
     */
    public void run() {
        if (enableAsyncEvent) {
            eventQueue = new SynLinkedList();
            dispatcher = new AsyncEventDispatcher();
            dispatcher.start();
        }

        
        QuickByteBuffer readBuff = usingBinary ? new QuickByteBuffer(DEFAULT_SIZE) : null;
        QuickByteBuffer processBuff = usingBinary ? new QuickByteBuffer(DEFAULT_SIZE) : null;
        
        // Reset to true after every failed attempt or lost connection, so the first successful
        // update on a new connection fires notifyQSResume once.
        boolean notifyOnResume = true;
        isStop = false;
        
        while (!wantStop) {
            try {
                buildSocket();
                
                if (usingBinary) {
                    readBuff.reset();
                    processBuff.reset();
                }
                
                streamStarted = false;
                // A rejected start request ends run() entirely; no reconnect is tried.
                if (!requestStreamStart()) {
                    logInfo("Stopping the StreamConnector due to invalid request");
                    break;
                }
                streamStarted = true;
            } catch (Throwable ex) {
                // A failed connect or start request reports a loss and goes back to buildSocket,
                // whose delay has grown because retryCount was incremented.
                if (!connected) {
                    logInfo("Error connecting to socket", ex);
                } else {
                    logInfo("Error requesting stream start", ex);
                    killSocket();
                }

                notifyQSLost();
                notifyOnResume = true;
                continue;
            }
            
            while (!wantStop) {
                try {
                    if (!usingBinary) {
                        // A null line means the server closed the stream; it falls through to the
                        // reconnect steps below like a read error.
                        String rawData  = in.readLine();
                        if (rawData != null) {
                            parseAndNotifyStringQuoteUpdate(rawData);

                            if (notifyOnResume) {
                                notifyQSResume();
                                notifyOnResume = false;
                            }
                            continue;
                        }
                    } else {
                        // Example: capacity 2048 holding 1600 bytes leaves 448 free, so readBuff
                        // is asked for capacity 2560 before the read.
                        if (readBuff.capacity() - readBuff.size() <= INCREMNTAL_SIZE) {
                            readBuff.ensureCapacity(readBuff.capacity() + INCREMNTAL_SIZE);
                        }

                        // Reads straight into the buffer's shared array after the bytes already
                        // held, and setSize then records the new length; -1 at end of stream skips
                        // parsing and leads to a reconnect.
                        int readLen = binaryIn.read(readBuff.toByteArrayShare(), readBuff.size(),
                                                    readBuff.capacity() - readBuff.size());
                        if (readLen >= 0) {
                            readBuff.setSize(readBuff.size() + readLen);

                            if (processBinaryQuoteUpdate(readBuff)) {
                                if (notifyOnResume) {
                                    notifyQSResume();
                                    notifyOnResume = false;
                                }
                                continue;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    logInfo("Error reading streaming update, closing the connection ...", ex);
                }

                // Connection lost or invalid data: drop the socket and reconnect
                killSocket();
                // Reached on a read error, end of stream or bad binary data.
                notifyQSLost();
                notifyOnResume = true;
                break;
            }

            // With auto-reconnect off, the first loss ends run() after telling listeners directly.
            if (!bAutoReconnect){
                forceNotifyQSLost();    
                break;
            }
            
        }
        

        // The stop command is sent only while a socket is still up, such as after a rejected
        // start; a write failure is ignored because the socket is closed next anyway.
        try {
            if (connected) {
                requestStreamStop();
            }
        } catch (IOException e) {
            // Ignore
        }
        killSocket();
        listenerList.clear();
        feedListenerList.clear();
        // Setting wantStop here also ends the dispatcher loop when run() exits for a reason other
        // than close().
        wantStop = true;
        if (dispatcher != null) {
            dispatcher.interrupt();
        }
        isStop = true;
    }

    /**
     * Bounds the queue: with more than 100 queued events, up to 25 of the oldest are removed
     * first, so a slow listener loses old events rather than letting the queue grow.
     */
    private void publishNewEvent(AsyncEvent event) {
        if (eventQueue.size() > EVENT_QUEUE_MAX_SIZE) {
            try {
                int droppedOffEventCount = (EVENT_QUEUE_MAX_SIZE) * 25 / 100;
                logInfo("Event queue exceed its max. size: " + EVENT_QUEUE_MAX_SIZE + 
                        " drop off #events: " + droppedOffEventCount);
                for (int i = droppedOffEventCount; i > 0 && eventQueue.size() != 0; i--) {
                    eventQueue.removeFirst(1);
                }
            } catch (InterruptedException e) {
                logInfo("Clearing event queue clear with exception", e);
            }
        }
        
        eventQueue.addLast(event);
    }

    public boolean isConnected() {
        return connected;
    }
    
    public boolean isStreamStarted() {
        return streamStarted;
    }
    
    public Map getQuotePriceUpdateMap() {
        return quotePriceUpdateMap;
    }
    
    /**
     * Signals both threads to stop and waits up to 2 seconds for each, returning even if they are
     * still running. Interrupting the connector ends a back-off wait or sleep, but a blocking
     * socket read ends only at its timeout or when data arrives.
     */
    public void close() {
        System.out.println("Close the StreamConnector");
        
        try {
            this.wantStop = true;
            interrupt();
            
            if (dispatcher != null) {
                dispatcher.interrupt();
                
                try {
                    dispatcher.join(2 * 1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            try {
                join(2 * 1000);
            } catch (InterruptedException e) {
                // ignore
            }
        } catch (Throwable e) {
            logInfo("Error closing StreamConnector!", e);
        }
    }
    
    public boolean isStopped() {
        return isStop;
    }
    
    /**
     * A listener already present is ignored, so it is called once per event.
     */
    public void addListener(StreamListener listener) {
        synchronized (listenerList) {
            if (!listenerList.contains(listener)) {            
                listenerList.add(listener);
            }
        }
    }
    
    public boolean removeListener(StreamListener listener) {
        synchronized (listenerList) {
            return listenerList.remove(listener);
        }
    }
    
    public ArrayList getListenerList() {
        return listenerList;
    }
    
    public List getStreamProductTradingList() {
        return streamProductTradingList;
    }

    /**
     * The product type is stored only when the listener is new, and reaches the server with the
     * next start request or changeSetting, not immediately.
     */
    public void addFeedListener(StreamFeedListener feedListener, String productType) {
        synchronized (feedListenerList) {
            if (!feedListenerList.contains(feedListener)) {
                feedListenerList.add(feedListener);

                this.productType = productType;
            }
        }
    }

    /**
     * Clears the stored product type before removing, whether or not the listener is found.
     */
    public boolean removeFeedListener(StreamFeedListener feedListener) {
        this.productType = null;
        synchronized (feedListenerList) {
            return feedListenerList.remove(feedListener);
        }
    }

    public ArrayList getFeedListenerList() {
        return feedListenerList;
    }

    /**
     * Also applies to the live socket, replacing the short timeout set after the first update
     * until the next connection resumes.
     */
    public void setTimeout(int socketTimeout) throws IOException {
        this.socketTimeout = socketTimeout;
        if (connected && socketConnection != null) {
            socketConnection.setSoTimeout(socketTimeout);
            if (socketConnection.getSoTimeout() != socketTimeout) {
                logInfo("Failed to set the Socket Timeout to " + socketTimeout + 
                        ", Value Set " + socketConnection.getSoTimeout());
            }
        }
    }
    
    /**
     * The short timeout is raised to at least 5000 ms: 2000 becomes 5000 and 8000 stays. Only the
     * long timeout is applied to a live socket; the short one takes effect at the next resume.
     */
    public void setTimeout(int socketTimeoutShort, int socketTimeout) throws IOException {
        if (socketTimeoutShort < SOCKET_TIMEOUT_SHORT) // minimum 5 seconds
            this.socketTimeoutShort = SOCKET_TIMEOUT_SHORT;
        else
            this.socketTimeoutShort = socketTimeoutShort;
        
        this.socketTimeout = socketTimeout;
        if (connected && socketConnection != null) {
            socketConnection.setSoTimeout(socketTimeout);
        }
    }
    
    /**
     * Stores the choice for future sockets and applies it to the current socket too.
     */
    public void setHardClose(boolean hardClose) throws IOException {
        this.hardClose = hardClose;
        if (socketConnection != null) {
            /*
             * With hard close the linger timeout is zero, so that any pending
             * data is discarded and the connection is terminated immediately
             */
            logInfo("Existing SoLinger: " + socketConnection.getSoLinger());
            if (hardClose) {
                socketConnection.setSoLinger(true, 0);
                logInfo("Enable Hard Close SoLinger: " + socketConnection.getSoLinger());
            } else {
                socketConnection.setSoLinger(false, -1);
                logInfo("Enable Graceful Close SoLinger: " + socketConnection.getSoLinger());
            }
        }
    }
    
    public boolean isHardClose() {
        return hardClose;
    }
    
    /**
     * Read by requestStreamStart on each connection and by run() once at start to allocate the
     * binary buffers.
     */
    public void setBinary(boolean usingBinary) {
        this.usingBinary = usingBinary;
    }

    /**
     * Combines two bytes as big-endian unsigned halves: 0x01 and 0x2C give 300.
     */
    private static short byteArrayToShort(byte b1, byte b2) {
        return (short) (((b1 & 0xff) << 8) | (b2 & 0xff));
    }

    /**
     * Maps each byte to one char directly, without charset decoding.
     */
    private static String byteArrayToString(byte[] b, int offset, int size) {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            sb.append((char) b[offset + i]);
        }
        return sb.toString();
    }
    
    //set flag to enable/disable auto reconnect, default is enable if not set.
    public void setEnableAutoReconnect(boolean bEnable){
	// Read by run() after each lost connection.
	bAutoReconnect = bEnable;
    }
    
    public boolean getEnableAutoReconnect(){
	return bAutoReconnect;
    }
    
    
    /**
     * Asynchronous event dispatcher 
     */
    private class AsyncEventDispatcher extends Thread {
        
        /**
         * Each dispatch method holds the target list's lock while calling listeners, so
         * addListener or removeListener from another thread waits for the callbacks to finish.
         */
        private void dispatchStreamStartReply(AsyncEvent e) {
            synchronized (listenerList) {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onStreamStartReply(((Boolean) e.param1).booleanValue());
                }
            }
        }
        
        private void dispatchHeartBeat(AsyncEvent e) {
            synchronized (listenerList) {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onHeartBeat();
                }
            }
        }
        
        private void dispatchQuoteDataChange(AsyncEvent e) {
            synchronized (listenerList) {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onQuoteDataChange((Map) e.param1, (ArrayList) e.param2, (ArrayList) e.param3);
                }
            }
        }
        
        private void dispatchQuoteServerLost(AsyncEvent e) {
            synchronized (listenerList) {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onQuoteServerLost();
                }
            }
        }
        
        private void dispatchQuoteServerResume(AsyncEvent e) {
            synchronized (listenerList) {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onQuoteServerResumeSuccess();
                }
            }
        }
        
        private void dispatchInvalidChange(AsyncEvent e) {
            synchronized (listenerList) {
                for (int i = 0; i < listenerList.size(); i++) {
                    StreamListener listener = (StreamListener) listenerList.get(i);
                    listener.onInvalidChange((String) e.param1);
                }
            }
        }
        
        private void dispatchProductChange(AsyncEvent e) {
            synchronized(feedListenerList) { 
                for (int i = 0; i < feedListenerList.size(); i++) {
                    StreamFeedListener feedListener = (StreamFeedListener) feedListenerList.get(i);
                    feedListener.onFeedProductChange((ArrayList) e.param1, (ArrayList) e.param2);
                }
            }
        }
        
        private void dispatchVendorChange(AsyncEvent e) {
            synchronized(feedListenerList) { 
                for (int i = 0; i < feedListenerList.size(); i++) {
                    StreamFeedListener feedListener = (StreamFeedListener) feedListenerList.get(i);
                    feedListener.onFeedStatusChange((ArrayList) e.param1);
                }
            }
        }

        private void dispatchFeedQuoteChange(AsyncEvent e) {
            synchronized(feedListenerList) { 
                for (int i = 0; i < feedListenerList.size(); i++) {
                    StreamFeedListener feedListener = (StreamFeedListener) feedListenerList.get(i);
                    feedListener.onFeedQuoteChange(Long.parseLong((String) e.param1), 
                                                   (ArrayList) e.param2, (ArrayList) e.param3);
                }
            }
        }

        /**
         * Takes events in queue order and calls the matching listener method; exceptions from
         * listeners are logged and the loop goes on, and event types without a case are ignored.
         * The loop ends once wantStop is seen, which close() or the end of the connector's run()
         * sets.
         */
        public void run() {
            logInfo("Event Dispatcher was started");
            AsyncEvent event;
            while (!wantStop) {
                try {
                    event = (AsyncEvent) eventQueue.removeFirst();
                    switch (event.eventType) {
                    case (EVENT_STREAM_START_REPLY):
                        dispatchStreamStartReply(event);
                        break;
                    case (EVENT_HEARTBEAT):
                        dispatchHeartBeat(event);
                        break;
                    case (EVENT_QUOTE_DATA_CHANGE):
                        dispatchQuoteDataChange(event);
                        break;
                    case (EVENT_QS_LOST):
                        dispatchQuoteServerLost(event);
                        break;
                    case (EVENT_QS_RESUME):
                        dispatchQuoteServerResume(event);
                        break;
                    case (EVENT_INVALID_CHANGE):
                        dispatchInvalidChange(event);
                        break;
                    case (EVENT_PRODUCT_UPDATE):
                        dispatchProductChange(event);
                        break;
                    case (EVENT_VENDOR_UPDATE):
                        dispatchVendorChange(event);
                        break;
                    case (EVENT_FEED_PRICE_UPDATE):
                        dispatchFeedQuoteChange(event);
                        break;
                    }
                } catch (InterruptedException e) {
                    // interrupted by close(); loop re-checks wantStop
                } catch (Throwable e) {
                    logInfo("Error dispatching event ", e);
                }
            }
            logInfo("Event Dispatcher was stopped");
        }
    }

    /**
     * Holder passed from the reader thread to the dispatcher; the meaning of param1 to param3
     * depends on eventType, for quote changes the cache map, the batch and the new-products list.
     */
    private static class AsyncEvent {
        int eventType;
        Object param1;
        Object param2;
        Object param3;

        AsyncEvent(int eventType, Object param1, Object param2, Object param3) {
            this.eventType = eventType;
            this.param1 = param1;
            this.param2 = param2;
            this.param3 = param3;
        }
    }
}
