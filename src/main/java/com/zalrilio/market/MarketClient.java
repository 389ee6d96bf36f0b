/*
 * Runs as its own thread to keep one socket connection to a market server, turn framed messages
 * from that server into news and chart callbacks on a listener, and send login, news and chart
 * requests as tagged records. run() loops: while not connected it sleeps a growing backoff and
 * calls connect(), which takes the next host and port from a shuffled list; once connected it
 * hands the input stream to the parser, which calls back onMessage on this same thread. onMessage
 * checks header and CRC, then dispatches on the header value to the handle methods, which decode
 * records and call the listener. connect, disconnect and sendMessage are synchronized and share
 * the socket and stream fields. The request methods throw IOException unless connected. close()
 * sets the stop flag and interrupts the thread; run then disconnects and marks itself stopped.
 */
package com.zalrilio.market;

import com.zalrilio.market.common.ChartData;
import com.zalrilio.market.common.ChartDataForMS;
import com.zalrilio.market.common.MarketConst;
import com.zalrilio.market.common.NewsItem;
import com.zalrilio.market.common.NewsStoryItem;
import com.zalrilio.market.common.Utilities;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.GParser;
import com.zalrilio.msg.GParserListener;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;
import com.zalrilio.msg.rec.TRecord;
import com.zalrilio.msg.rec.TResultSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a client to request/subscribe news and chart.
 * To use it:
 * 	- Create an instance of MarketClient with correct parameter.
 *  - Run it as a separate thread. Eg. <MarketClient instance>.start()
 */
public class MarketClient extends Thread implements MarketConst, GParserListener {

	private Logger log = Logger.getLogger("MarketClient");
	/**
	 * Set by close() from another thread, and by connect() when there are no hosts; run checks it
	 * at the top of each loop pass and again after the backoff sleep.
	 */
	private volatile boolean wantStop = false;
	/**
	 * Set to true only after run's final disconnect, so isStopped reports that the loop has ended
	 * and the socket is released.
	 */
	private boolean stopped = false;
	/**
	 * Holds one entry per host, each with a random port from its range, in shuffled order; connect
	 * consumes entries from the end, and the list is refilled when it runs empty and after every
	 * successful connect.
	 */
	private ArrayList<RetryHost> retryHostList = new ArrayList<RetryHost>();
	/**
	 * Upper bound for the backoff in run; with a reconnectInterval of 5000 the delay grows by 1000
	 * per failed attempt and hits this cap from the fifteenth retry on.
	 */
	private static final long MAX_SOCKET_RETRY_INTERVAL = 20000L;
	private Socket socket = null;
	private InputStream instream = null;
	private OutputStream outstream = null;
	/**
	 * Written only inside the synchronized connect and disconnect, but read without locking by the
	 * request methods on caller threads, hence volatile.
	 */
	private volatile boolean connected = false;
	/**
	 * True from construction until the first connect attempt finishes, then true only while
	 * connect is running.
	 */
	private boolean connecting = true;
	// Hosts and the first and last port of each host's port range.
	private String[] hosts;
	/**
	 * Indexed in parallel with hosts, so both arrays must be at least hosts.length long and
	 * portTo[i] must not be below portFrom[i]; otherwise randomizeHost throws.
	 */
	private int[] portFrom;
	private int[] portTo;
	// Socket values
    private int socketTimeout;
    private long reconnectInterval;
    // Login values
    private String sessionID;
    private int branchCode;
    private int userType;
    private String loginID;
    // Internal state Values
    private MarketListener listener;
    /**
     * Number of attempts since the last successful connect; each one adds a second to the next
     * backoff, and a successful connect resets it to zero.
     */
    private int retryCount;
    /**
     * Ensures onConnectionFailed fires once per run of failures, not once per pass through the
     * host list; a successful connect clears it.
     */
    private boolean notifiedConnectionFailed;
    /**
     * Created once in run and reused across reconnects.
     */
    private GParser parser;
    /**
     * Host and port of the latest attempt, used in log lines and passed to onConnected.
     */
    private String currentHost;
    private int currentPort;


	/**
	 * News/Chart Client Constructor
	 *
	 * @param hosts host array, one host per port range
	 * @param portFrom port number range, start index
	 * @param portTo port number range, end index
	 * @param socketTimeout Socket Timeout in milliseconds.
	 * @param reconnectInterval Reconnect retry interval in milliseconds
	 * @param sessionID session ID to backend.
	 * @param branchCode branchCode to market server
	 * @param userType userType to market server
	 * @param loginID loginID to market server
	 * @param listener receiver of connection, news and chart events
	 * @throws IllegalArgumentException if listener is null
	 */
	public MarketClient(String[] hosts, int[] portFrom,	int[] portTo,
						int socketTimeout, long reconnectInterval,
						String sessionID, int branchCode, int userType, String loginID,
						MarketListener listener) throws IllegalArgumentException {

		// The arrays are kept by reference, so a caller changing them later changes the hosts and
		// ranges used on the next refill.
		this.hosts = hosts;
		this.portFrom = portFrom;
		this.portTo = portTo;

    	this.socketTimeout = socketTimeout;
    	this.reconnectInterval = reconnectInterval;

    	this.sessionID = sessionID;
    	this.branchCode = branchCode;
		this.userType = userType;
		this.loginID = loginID;

    	// Checked after the other fields are assigned, but still before the thread can be started,
    	// so a client with no listener never runs.
    	if(listener == null) {
    		throw new IllegalArgumentException("listener cannot be null!");
    	}
    	this.listener = listener;
	}


	/**
	 * Picks a port uniformly from each host's inclusive range; for portFrom 7000 and portTo 7003,
	 * nextInt(4) gives 0 to 3, so the port is one of 7000 to 7003. The same time-seeded Random
	 * then shuffles the order, so each host is tried once per cycle in a random order.
	 */
	private void randomizeHost() {
		//Randomize all available hosts and ports
    	retryHostList.clear();
    	Random rand = new Random(System.currentTimeMillis());
    	for(int i = 0; i < hosts.length; i++) {

    		//Generate random port
    		int port = portFrom[i] + rand.nextInt((portTo[i] - portFrom[i]) + 1);
    		retryHostList.add(new RetryHost(hosts[i], port));

    	}
    	Collections.shuffle(retryHostList, rand);
    }


	@Override
	public void run() {

		//mark as running
		stopped = false;

		//Create randomized host and port list
		randomizeHost();

		//Initialize parser and attach listener
		parser = new GParser(1024, 1024, 2048, this, false);

		while (!wantStop) {
			try {
				if (!connected) {

					// Post-increment, so the first attempt waits exactly reconnectInterval, the
					// next one a second longer, and so on; the delay applies even before the very
					// first connection.
					long socketRetryInterval = reconnectInterval + (retryCount++ * 1000L);
					if (socketRetryInterval > MAX_SOCKET_RETRY_INTERVAL) {
						socketRetryInterval = MAX_SOCKET_RETRY_INTERVAL;
					}

					// An interrupt from close() ends the sleep early with InterruptedException,
					// which is ignored so the loop re-checks wantStop.
					sleep(socketRetryInterval);

					// Just in case it was stopped in the mean time
					if(!wantStop) {

						//Connect to host and port
						if (connect()) {
							// Resetting here means that after a later connection loss the first
							// reconnect waits only reconnectInterval again.
							retryCount = 0;
						} else {
							// connect has already logged the failure; going back to the loop top
							// applies the next, longer backoff.
							continue;
						}
					} else continue;

				}

				// A read that gets no data within socketTimeout ends with SocketTimeoutException,
				// an IOException, so a silent server causes a disconnect and reconnect; -1 is
				// treated as the peer closing the stream.
				int retval = parser.transferToBuffer(instream);
			    if(retval == -1) {
			    	disconnect();
			    }

			} catch (InterruptedException ignore) {
				//Ignore
			} catch (IOException e) {
				// Once a stop is requested, IO errors are neither logged nor acted on here; the
				// disconnect after the loop handles shutdown.
				if(!wantStop) {
					if(log.isLoggable(Level.SEVERE)) {
						log.log(Level.SEVERE, "Disconnect on IO exception", e);
					}
					disconnect();
				}
			} catch (Throwable e) {
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "Unhandled exception", e);
				}
				disconnect();
			}

		}
		// Runs on every exit path of the loop; disconnect does nothing when already disconnected.
		disconnect();
		this.stopped = true;
	}


	/**
	 * Called by the parser on the run thread. Returns true only for a valid message with a known
	 * header; failed checks and unknown headers drop the connection, and run reconnects after the
	 * backoff.
	 */
	public boolean onMessage(GMessage msg) {

		boolean result = false;

		//must has header
		if( !msg.isWithHeader() ) {
			log.info("Message doesn't have header, resetting connection!");
			disconnect();
		}

		//must has CRC
		else if( !msg.isWithCRC() ) {
			log.info("Message don't have CRC, but we expect it, resetting connection!");
			disconnect();
		}

		//CRC must be correct
		else if( !msg.checkCRC() ) {
			log.info("CRC incorrect, resetting connection!");
			disconnect();
		}

		else {

			// Decoding errors from the handlers are only logged: the connection is kept and the
			// result stays false. Runtime exceptions are not caught here.
			try {

				// ----------------------- COMMON MESSAGES -----------------------

				//heartbeat
				if( msg.getHeader() == 1 ) {
					listener.onHeartBeat();
					result = true;
				}

				//connection OK
				else if( msg.getHeader() == 2 ) {
					result = true;
				}

		        // ----------------------- NEWS MESSAGES -----------------------

				//subscribe news ACK (3) OR PUBLISHED NEWS (4)
				else if( msg.getHeader() == 3 ||
						 msg.getHeader() == 4 ) {
					//handle news
					handleNews(msg, (msg.getHeader() == 3));
					result = true;
				}

				//unsubscribe news ACK
				else if( msg.getHeader() == 9 ) {
					handleNewsUnsubscribeAck(msg);
					result = true;
				}

				//request news reply
				else if( msg.getHeader() == 5 ) {
					//handle request news
					handleRequestNews(msg);
					result = true;
				}

				//story reply
				else if( msg.getHeader() == 6 ) {
					handleNewsStory(msg);
					result = true;
				}

				// ----------------------- CHART MESSAGES -----------------------

				//subscribe chart ACK (7) OR PUBLISHED CHART (8)
				else if( msg.getHeader() == 7 ||
						 msg.getHeader() == 8 ) {
					//handle chart
					handleChartPublication(msg, (msg.getHeader() == 7));
					result = true;
				}

				//unsubscribe chart ACK
				else if( msg.getHeader() == 10 ) {
					handleChartUnsubscribeAck(msg);
					result = true;
				}

				// ----------------------- ERROR REPLY MESSAGES -----------------------

				//Error Reply
				else if( msg.getHeader() == 99 ) {
					//handle error reply
					handleErrorReply(msg);
					result = true;
				}

				else {
					//Fail event
					log.info("Invalid header "+(int) msg.getHeader());
					disconnect();
				}

			} catch (MessageException ex) {
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "Message exception" , ex);
				}
			} catch (IOException ex) {
				if(log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "IO exception" , ex);
				}
			}
		}

		return result;
	}


	private synchronized boolean connect() {

		boolean result = false;

		try {
			// An empty list means every entry has been tried since the last refill. The listener
			// is told once, then the list is refilled; with no hosts at all, the thread is stopped
			// instead of looping.
			if(retryHostList.isEmpty()) {
				if(!notifiedConnectionFailed) {
					listener.onConnectionFailed();
					notifiedConnectionFailed = true;
				}

				if(hosts.length == 0) {
					wantStop = true;
					return result;
				} else {
					randomizeHost();
				}
			}

			if(log.isLoggable(Level.INFO)) {
				log.info("Connecting to Market Server");
			}

			// Use last host and port in randomized list
			RetryHost retryHost = retryHostList.remove(retryHostList.size()-1);
			currentHost = retryHost.host;
			currentPort = retryHost.port;

			connecting = true;

			socket = new Socket(currentHost, currentPort);
			// Lingering with a zero timeout makes close() reset the connection at once and drop
			// any unsent data.
			socket.setSoLinger(true, 0);
			socket.setSoTimeout((socketTimeout));
			instream = socket.getInputStream();
			outstream = socket.getOutputStream();
			// Set only after both streams are obtained, so the request methods never see connected
			// with null streams from this path.
			connected = true;

			log.info("Connected market server " + currentHost + ":" + currentPort + " successfully");

			// Refilled so that after a later loss the next cycle again covers every host,
			// including the one just used.
			randomizeHost();

			notifiedConnectionFailed = false;
			// connected is already true here, so the listener may send requests from onConnected;
			// the synchronized send re-enters the lock held by this thread.
			listener.onConnected(currentHost, currentPort);

		} catch (ConnectException ce) {
			log.log(Level.INFO, "Fail to connect to market server at: "+ currentHost + ":" + currentPort + " " + ce);
			disconnect();
			return result;
		} catch (UnknownHostException uhe) {
			log.log(Level.SEVERE, "Fail to resolve host while connecting to market server at: "+ currentHost + ":" + currentPort, uhe);
			disconnect();
			return result;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Fail to connect to market server at: "+ currentHost + ":" + currentPort, e);
			// disconnect acts only when connected, so a socket that opened but failed in a later
			// setup step is closed here instead.
			if (!connected && socket != null) {
				try {
					socket.close();
				} catch (IOException ignore) { }
				socket = null;
				instream = null;
				outstream = null;
			}
			disconnect();
			return result;
		} finally {
			// Clears the flag on every path, including the early return when there are no hosts.
			connecting = false;
		}

		return true;
	}


	private synchronized void disconnect() {

		// Acting only when connected makes repeated calls harmless, such as one from onMessage
		// followed by one from run's IOException handler, and fires onConnectionLost once per
		// connection.
		if (connected) {

			// Cleared first, so request methods on other threads fail fast with IOException while
			// the socket is being torn down.
			connected = false;

			log.info("Disconnecting from market server");

			try {
				if (socket != null)
				socket.shutdownInput();
			} catch (IOException ioe1) {
				log.log(Level.INFO, "Fail to shutdown input!", ioe1);
			}

			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException ioe1) {
				log.log(Level.INFO, "Fail to close input stream!", ioe1);
			}finally {
			instream = null;
			}
			try {
				if ( outstream != null ) {
					outstream.close();
				}
			} catch (IOException ioe1) {
				log.log(Level.INFO, "Fail to close output stream!", ioe1);
			}finally {
			outstream = null;
			}

			try {
				if (socket != null) {
					socket.close();
				}
				// The listener is notified only after the socket has closed.
				listener.onConnectionLost();
			} catch (IOException ioe1) {
				log.log(Level.INFO, "Fail to close socket!", ioe1);
			}finally {
			socket = null;
			}


		}
	}


	private void printOutError(String serverMsg, String errorMsg) {
		log.severe("Message from server: " + serverMsg + " Error: " + errorMsg);
	}


	public void onParseError(MessageException ex) {
		printOutError("OnPaserError: ", ex.toString());
	}


	/**
	 * Synchronized with connect and disconnect, so a write cannot run while the streams are being
	 * replaced or closed.
	 */
	private synchronized void sendMessage(GMessage msg) throws IOException{
		if (outstream == null) {
			throw new IOException("Fail to send message - not connected!");
		}
		outstream.write(msg.toByteArray(true), 0, msg.getMessageSize());
	}


	/**
	 * Stop running thread
	 */
	public void close() {
		// The interrupt only cuts short the backoff sleep; a blocked socket read is not
		// interrupted, so a stop can take up to socketTimeout to be noticed.
		this.wantStop = true;
		this.interrupt();
	}


	/**
	 * Also false before the thread has started.
	 */
	public boolean isStopped() {
		return stopped;
	}


	public boolean isConnected() {
		return connected;
	}


	public boolean isConnecting() {
		return this.connecting;
	}


	/**
	 * Every request carries the same identity fields; tag 2 holds the request ID, the same tag the
	 * reply handlers read back as requestID.
	 */
	private TRecord createRecCmd(int requestID) {
		TRecord rec = new TRecord();
		rec.add(1, sessionID);
		rec.add(3, userType);
		rec.add(5, loginID);
		rec.add(4, branchCode);
		rec.add(2, requestID);
		return rec;
	}


	/**
	 * Sends the identity fields without a request ID, using header 1.
	 */
	public void sendInfo() throws IOException, MessageException {
		if(!connected) {
			throw new IOException("Fail to send Info - not connected!");
		}

		TRecord rec = new TRecord();
		rec.add(1, sessionID);
		rec.add(3, userType);
		rec.add(5, loginID);
		rec.add(4, branchCode);

		GMessage msg = new GMessage (false, false, true, true,
								128, 128, 128);

		setGMessageHeader(msg,(byte) 1);

		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * Set a GMessage header
	 * @param msg The GMessage want to set a header to.
	 * @param header The header value (as byte)
	 * @return RESULT GMessage that has header.
	 */
	private static GMessage setGMessageHeader(GMessage msg, byte header) {

		GMessage resultMsg;

		try {
			msg.setHeader(header);
			resultMsg = msg;
		} catch (MessageException me) {
			//as if it is impossible to get an MessageException from here
			//but just to be extra safe -> reset
			resultMsg = new GMessage (msg.isLongMsg(), msg.isCompressed(), msg.isWithCRC(), true,
									  128, 128, 128);
			resultMsg.fillByPayload(msg.toByteArray(false), 0);

			try {
				msg.setHeader(header);
			} catch (MessageException ignore) { }
		}

		return resultMsg;
	}


	/**
	 * News Methods
	 */

	public void subscribeNews(int requestID, String langCode, int hourBefore, long timeFrom)
		throws IOException, MessageException {

		// Defaults the last flag (tag 1012) to true.
		subscribeNews(requestID, langCode, hourBefore, timeFrom, true);
	}

	/**
	 * Tags 1000, 1002, 1010 and 1012 carry the language, hours back, start time and the flag. The
	 * acknowledgement and later publications come back through handleNews.
	 */
	public void subscribeNews(int requestID, String langCode, int hourBefore, long timeFrom, boolean bFIFO)
		throws IOException, MessageException {

		if(!connected) {
			throw new IOException("Fail to subscribeNews - not connected!");
		}

		TRecord rec = createRecCmd(requestID);
		rec.add(1000, langCode);
		rec.add(1002, hourBefore);
		rec.add(1010, timeFrom);
		rec.add(1012, bFIFO);

		GMessage msg = new GMessage (false, false, true, true,
									 128, 128, 128);

		setGMessageHeader(msg,(byte) 2);

		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * Sent with header 3; the acknowledgement arrives as header 9 and goes through
	 * handleNewsUnsubscribeAck.
	 */
	public void unsubscribeNews(int requestID, String langCode)
		throws IOException, MessageException {

		if(!connected) {
			throw new IOException("Fail to unsubscribeNews - not connected!");
		}

		TRecord rec = createRecCmd(requestID);
		rec.add(1000, langCode);

		GMessage msg = new GMessage (false, false, true, true,
									 128, 128, 128);

		setGMessageHeader(msg,(byte) 3);
		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * Sent with header 4; the story reply arrives as header 6 and is decoded by handleNewsStory.
	 */
	public void requestStory(int requestID, String langCode, String newsID)
		throws IOException, MessageException {

		if(!connected) {
			throw new IOException("Fail to requestStory - not connected!");
		}

		TRecord rec = createRecCmd(requestID);
		rec.add(1000, langCode);
		rec.add(1001, newsID);

		GMessage msg = new GMessage (false, false, true, true,
									 128, 128, 128);

		setGMessageHeader(msg,(byte) 4);
		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * Sent with header 5; the reply, also header 5, is decoded by handleRequestNews, which reads
	 * tag 1011 as the end of the time range.
	 */
	public void requestNews(int requestID, String langCode, long timeFrom, long timeTo)
		throws IOException, MessageException {

		if(!connected) {
			throw new IOException("Fail to subscribeNews - not connected!");
		}

		TRecord rec = createRecCmd(requestID);
		rec.add(1000, langCode);
		rec.add(1010, timeFrom);
		rec.add(1011, timeTo);

		GMessage msg = new GMessage (false, false, true, true,
									 128, 128, 128);

		setGMessageHeader(msg,(byte) 5);
		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * Chart Methods
	 */

	public void subscribeChart(int requestID, int marketCode, int interval, int points, long timeFrom)
		throws IOException, MessageException {

		if(!connected) {
			throw new IOException("Fail to subscribeChart - not connected!");
		}

		TRecord rec = createRecCmd(requestID);
		rec.add(2001, marketCode);
		rec.add(2003, interval);
		rec.add(2004, points);
		rec.add(2007, timeFrom);

		GMessage msg = new GMessage (false, false, true, true,
									 128, 128, 128);

		setGMessageHeader(msg,(byte) 6);

		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * Carries the same market, interval and point count as the subscription; the acknowledgement
	 * arrives as header 10.
	 */
	public void unsubscribeChart(int requestID, int marketCode, int interval, int points)
		throws IOException, MessageException {

		if(!connected) {
			throw new IOException("Fail to unsubscribeChart - not connected!");
		}

		TRecord rec = createRecCmd(requestID);
		rec.add(2001, marketCode);
		rec.add(2003, interval);
		rec.add(2004, points);

		GMessage msg = new GMessage(false, false, true, true,
									128, 128, 128);

		setGMessageHeader(msg,(byte) 7);

		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * Disconnection Subscription Method
	 */

	public void notifyDisconnection() throws IOException, MessageException {

		if(!connected) {
			throw new IOException("Fail to notifyDisconnection - not connected!");
		}

		// Uses -1 as the request ID, because this message has no caller-chosen ID.
		TRecord rec = createRecCmd(-1);

		GMessage msg = new GMessage(false, false, true, true,
				128, 128, 128);

		MarketClient.setGMessageHeader(msg,(byte) 8);

		rec.writeTo(msg);
		msg.pack();

		sendMessage(msg);
	}


	/**
	 * News Replies Handling.
	 *
	 */

	private void handleNews(GMessage msg, boolean full) throws MessageException, IOException {
		TRecord rec = TRecord.readFrom(msg);
		Integer requestID = (Integer) rec.getValueByTag(2);
		String langCode = (String) rec.getValueByTag(1000);
		String charset = (String) rec.getValueByTag(1007);
		Integer resultType = (Integer) rec.getValueByTag(800000);

		if (resultType.intValue() != 1) {
			listener.onNewsSubscribeFailed(requestID, langCode, resultType);
		} else {
			// Tag 1003 holds a compressed result set with one record per headline. The outer
			// record's charset is applied to every item, and the timezone is fixed at 0.
			byte[] bytes = (byte[]) rec.getValueByTag(1003);
			QuickByteBuffer compressed = new QuickByteBuffer(bytes, bytes.length, true);
			TResultSet rst = TResultSet.readFrom(compressed.decompress());

			// An empty result set is reported as a null list, not an empty one, so listeners must
			// accept null.
			if(rst.getRecordCount() != 0) {
				ArrayList<NewsItem> newsList = new ArrayList<NewsItem>(rst.getRecordCount());
				for(int i=0; i<rst.getRecordCount(); i++) {
					TRecord nrec = rst.getRecord(i);

					String newsID = (String) nrec.getValueByTag(1001);
					Timestamp lastUpdate = (Timestamp) nrec.getValueByTag(1004);
					Timestamp createTime = (Timestamp) nrec.getValueByTag(1005);
					String headline = (String) nrec.getValueByTag(1006);
					Integer timezone = 0;	// Always 0 for subscribed news.
					Boolean withStory = (Boolean) nrec.getValueByTag(1009);

					newsList.add(new NewsItem(newsID, lastUpdate, createTime, langCode,
							headline, charset, timezone, withStory));
				}

				listener.onNewsUpdate(requestID, langCode, full, newsList);
			} else {
				// Update with null
				listener.onNewsUpdate(requestID, langCode, full, null);
			}
		}
	}


	private void handleNewsUnsubscribeAck(GMessage msg) throws MessageException {
		TRecord rec = TRecord.readFrom(msg);
		Integer requestID = (Integer) rec.getValueByTag(2);
		String langCode = (String) rec.getValueByTag(1000);
		Integer resultType = (Integer) rec.getValueByTag(800000);
		listener.onNewsUnsubscribeAck(requestID, langCode, resultType);
	}


	/**
	 * On success, tag 1022 is decompressed and decoded with the charset from tag 1021, then
	 * trimmed. An unknown charset raises UnsupportedEncodingException, an IOException, which
	 * onMessage logs without calling the listener.
	 */
	private void handleNewsStory(GMessage msg) throws MessageException, IOException {
		TRecord rec = TRecord.readFrom(msg);
		Integer requestID = (Integer) rec.getValueByTag(2);
		String newsID = (String) rec.getValueByTag(1020);
		String charset = (String) rec.getValueByTag(1021);
		Integer resultType = (Integer) rec.getValueByTag(800000);

		if (resultType.intValue() != 1) {
			listener.onStoryRequestFailed(requestID, newsID, resultType);
		} else {
			byte[] bytes = (byte[]) rec.getValueByTag(1022);
			QuickByteBuffer compressed = new QuickByteBuffer(bytes, bytes.length, true);
			byte[] decompressedBytes = compressed.decompress().toByteArrayShare();

			// Decode with the given charset.
			String newsStory = new String(decompressedBytes, 0, decompressedBytes.length, charset).trim();

			listener.onStoryReply(requestID, new NewsStoryItem(newsID, newsStory, charset));
		}
	}


	/**
	 * Request News/Story Replies Handling.
	 *
	 */

	private void handleRequestNews(GMessage msg) throws MessageException, IOException {
		TRecord rec = TRecord.readFrom(msg);
		Integer requestID = (Integer) rec.getValueByTag(2);
		String langCode = (String) rec.getValueByTag(1000);
		Integer resultType = (Integer) rec.getValueByTag(800000);

		if (resultType.intValue() != 1) {
			listener.onNewsRequestFailed(requestID, langCode, resultType);
		} else {
			byte[] bytes = (byte[]) rec.getValueByTag(1003);
			QuickByteBuffer compressed = new QuickByteBuffer(bytes, bytes.length, true);
			TResultSet rst = TResultSet.readFrom(compressed.decompress());

			if(rst.getRecordCount() != 0) {
				ArrayList<NewsItem> newsList = new ArrayList<NewsItem>(rst.getRecordCount());
				for(int i=0; i<rst.getRecordCount(); i++) {
					TRecord nrec = rst.getRecord(i);
					String newsID = (String) nrec.getValueByTag(1001);
					Timestamp lastUpdate = (Timestamp) nrec.getValueByTag(1004);
					Timestamp createTime = (Timestamp) nrec.getValueByTag(1005);
					String headline = (String) nrec.getValueByTag(1006);
					String charset = (String) nrec.getValueByTag(1007);
					Integer timezone = (Integer) nrec.getValueByTag(1008);
					Boolean withStory = (Boolean) nrec.getValueByTag(1009);

					newsList.add(new NewsItem(newsID, lastUpdate, createTime, langCode,
							headline, charset, timezone, withStory));
				}

				listener.onNewsRequest(requestID, langCode, newsList);
			} else {
				listener.onNewsRequest(requestID, langCode, null);
			}
		}
	}


	/**
	 * Chart Replies Handling.
	 *
	 */

	private void handleChartPublication(GMessage msg, boolean full) throws MessageException, IOException {
		TRecord rec = TRecord.readFrom(msg);
		Integer requestID = (Integer) rec.getValueByTag(2);
		Integer marketCode = (Integer) rec.getValueByTag(2001);
		String currDesc = (String) rec.getValueByTag(2002);
		Integer interval = (Integer) rec.getValueByTag(2003);
		Integer point = (Integer) rec.getValueByTag(2004);
		Integer resultType = (Integer) rec.getValueByTag(800000);

		if (resultType.intValue() != 1) {
			listener.onChartSubscribeFailed(requestID, marketCode, interval, point, resultType);
		} else {
			byte[] bytes = (byte[]) rec.getValueByTag(2005);
			QuickByteBuffer compressed = new QuickByteBuffer(bytes, bytes.length, true);
			TResultSet rst = TResultSet.readFrom(compressed.decompress());
			ChartData chartData;

			// The result set is decompressed from tag 2005, and each record becomes one chart
			// point.
			int pointCount = rst.getRecordCount();
			if(pointCount != 0) {
				double[] tsList = new double[pointCount];
				double[] openList = new double[pointCount];
				double[] highList = new double[pointCount];
				double[] lowList = new double[pointCount];
				double[] closeList = new double[pointCount];

				// Records arrive newest first; fill the arrays oldest first.
				for(int i=0; i<tsList.length; i++) {
					// Reverse index: with 3 records, i=0 reads record 2 and i=2 reads record 0.
					TRecord nrec = rst.getRecord(pointCount - i - 1);
					// A positive interval means bars with open, high, low and close. Zero or below
					// means ticks, where only time and price (stored in openList) are filled and
					// high, low and close stay 0.0.
					if( interval > 0) {
						tsList[i] = ((Long)nrec.getValueByTag(2020)).doubleValue();
						openList[i] =((Float) nrec.getValueByTag(2023)).doubleValue();
						highList[i] = ((Float) nrec.getValueByTag(2021)).doubleValue();
						lowList[i] = ((Float) nrec.getValueByTag(2022)).doubleValue();
						closeList[i] = ((Float) nrec.getValueByTag(2024)).doubleValue();
					} else {
						// Tick data: only time and price
						tsList[i] = ((Long)nrec.getValueByTag(2040)).doubleValue();
						openList[i] =((Float) nrec.getValueByTag(2041)).doubleValue();
					}
				}
				// currDesc is passed for both descriptive fields, and timestamps are carried as
				// doubles.
				chartData = new ChartDataForMS(currDesc, currDesc, interval,
						Utilities.getQSIntervalDesc(String.valueOf(interval)),
						tsList, openList, highList, lowList, closeList);

				//notify listener
				listener.onChartUpdate(requestID, full, chartData);
			} else {
				// Update with null
				listener.onChartUpdate(requestID, full, null);
			}
		}

	}


	private void handleChartUnsubscribeAck(GMessage msg) throws MessageException {
		TRecord rec = TRecord.readFrom(msg);
		Integer requestID = (Integer) rec.getValueByTag(2);
		Integer marketCode = (Integer) rec.getValueByTag(2001);
		Integer interval = (Integer) rec.getValueByTag(2003);
		Integer point = (Integer) rec.getValueByTag(2004);
		Integer resultType = (Integer) rec.getValueByTag(800000);
		listener.onChartUnsubscribeAck(requestID, marketCode, interval, point, resultType);

	}


	/**
	 * Error replies are only logged; the listener is never told, so a request that failed this way
	 * gets no callback.
	 */
	private void handleErrorReply(GMessage msg) throws MessageException {
		TRecord rec = TRecord.readFrom(msg);
		Integer requestID = (Integer) rec.getValueByTag(2);
		Integer errorType = (Integer) rec.getValueByTag(990000);
		String errorMsg = (String) rec.getValueByTag(990001);

		log.info("Error reply found: ReqestID-" + requestID + ", errorType-" + errorType + ", errorMsg-" + errorMsg);
	}


	/**
	 * This is another class/struct which holds information about host and port
	 * pair, so that when trying to reconnect, it can get a new host.
	 */
	private class RetryHost {
		String host;
		int port;
		RetryHost(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

}
