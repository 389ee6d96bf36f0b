/*
 * Connects UI listeners for news headlines, news stories and charts to a single MarketClient
 * connection, and routes the client's callbacks back to them. Listeners register through
 * addNewsListener or addChartListener and get a request ID from a shared counter. Each
 * MarketListener callback looks up its listener by that ID and forwards the event to it. News
 * headlines are cached per language code, replayed to new subscribers and dropped when the client
 * is rebuilt or closed. init must run before any listener is added, because building the client
 * reads the fields it sets.
 */
package com.zalrilio.ui.util;

import com.zalrilio.feapp.ui.RS;
import com.zalrilio.market.MarketClient;
import com.zalrilio.market.MarketListener;
import com.zalrilio.market.common.ChartData;
import com.zalrilio.market.common.MessageConst;
import com.zalrilio.market.common.NewsItem;
import com.zalrilio.market.common.NewsStoryItem;
import com.zalrilio.msg.MessageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class MarketControlManager implements MarketListener, MessageConst {

    /**
     * Passed to the MarketClient constructor as its reconnect interval.
     */
    private static final long RECONNECT_INTERVAL = 3000;
    private static Logger log = Logger.getLogger("MarketControlManager");
    private static boolean bTurnOnCache = false;
    /**
     * Index-aligned with CHART_INTERVAL_DESC_VALUES: both arrays hold 10 entries, and entry i of
     * one describes entry i of the other.
     */
    public static final int[] CHART_INTERVAL_VALUES = {0,
        1, 5, 15, 30,
        60, 240, 1440, 32767,
        31};
    public static final String[] CHART_INTERVAL_DESC_VALUES = {"Tick Chart",
        "1 min Chart", "5 min Chart", "15 min Chart", "30 min Chart",
        "Hourly Chart", "4 Hourly Chart", "Daily Chart", "Weekly Chart",
        "Monthly Chart"};
    /**
     * Shorter index-aligned pair of 8 entries each, with no "4 Hourly" or "Monthly" entry.
     */
    public static final int[] CHART_INTERVAL_VALUES_OLD = {0,
        1, 5, 15, 30,
        60, 1440, 32767};
    public static final String[] CHART_INTERVAL_DESC_VALUES_OLD = {"Tick Chart",
        "1 min Chart", "5 min Chart", "15 min Chart", "30 min Chart",
        "Hourly Chart", "Daily Chart", "Weekly Chart"};
    public static final int[] POINT_VALUES = {100, 200, 300};
    public static final String[] CHART_TYPE_DESC_VALUES = {"Line", "OHLC Bar",
        "Candle Stick"};
    private int[] fromPorts_MS;
    private String[] hosts_MS;
    private HashMap<String, String> langToNewsLangMap;
    private String languageCode;
    private MarketClient marketClient;
    private int nBranchCode;
    private int nSoTimeout;
    private int nUserType;
    private HashMap<String, String> newsLangHTMLMap;
    private String sLoginID;
    private String sSessionID;
    private int[] toPorts_MS;
    private boolean m_closed = false;
    /**
     * Starts at 1, so the first registered listener gets request ID 1. News and chart listeners
     * share this counter, so an ID is never reused across the two maps.
     */
    private AtomicInteger requestIDPool = new AtomicInteger(1);
    private RS rs;
    /**
     * Cached headlines keyed by the language reported on each NewsItem, and read back in
     * subscribeNews with the converted code. Every access synchronizes on the map itself.
     */
    private HashMap<String, List<NewsItem>> newsHeadlinesList;
    private HashMap<String, NewsStoryItem> storyList;
    /**
     * Maps request ID to listener. Callbacks usually look up the listener while holding a lock on
     * this map.
     */
    private HashMap<Integer, MarketControlManagerListener> newsClientListenerMap;
    private HashMap<Integer, MarketControlManagerListener> chartClientListenerMap;

    /**
     * Only creates the empty caches and listener maps; init must follow before a client can be
     * built.
     */
    public MarketControlManager(RS rs) {
        this.rs = rs;

        newsHeadlinesList = new HashMap();

        storyList = new HashMap();

        newsClientListenerMap = new HashMap();
        chartClientListenerMap = new HashMap();
    }

    /**
     * Stores the connection parameters for buildMarketClient. It then builds two tables:
     * newsLangHTMLMap, from news language code to the RS HTML resource, and langToNewsLangMap,
     * from UI language to news language code.
     */
    public void init(String[] hosts_MS, int[] fromPorts_MS, int[] toPorts_MS, int nSoTimeout, String languageCode, String newsLanguageCodes, String sessionID, int branchCode, int userType, String loginID) {
        this.hosts_MS = hosts_MS;
        this.fromPorts_MS = fromPorts_MS;
        this.toPorts_MS = toPorts_MS;
        this.nSoTimeout = nSoTimeout;
        sSessionID = sessionID;
        nBranchCode = branchCode;
        nUserType = userType;
        this.languageCode = languageCode;
        sLoginID = loginID;

        newsLangHTMLMap = new HashMap();
        langToNewsLangMap = new HashMap();
        newsLangHTMLMap.put("en", rs.getHTMLEnglish());
        newsLangHTMLMap.put("enfx", rs.getHTMLEnglish());
        newsLangHTMLMap.put("zh_TW", rs.getHTMLChineseTraditional());
        newsLangHTMLMap.put("zh_GB", rs.getHTMLChinseSimplified());
        newsLangHTMLMap.put("ja", rs.getHTMLJapanese());
        newsLangHTMLMap.put("jpdj", rs.getHTMLJapanese());
        newsLangHTMLMap.put("jpsc", rs.getHTMLJapanese());
        newsLangHTMLMap.put("jpdjsc", rs.getHTMLJapanese());
        newsLangHTMLMap.put("kr", rs.getHTMLKorean());

        langToNewsLangMap.put("en", "en"); //default English
        langToNewsLangMap.put("zh_TW", "zh_TW"); //default  Chinese Traditional
        langToNewsLangMap.put("zh_GB", "zh_GB"); //default Chinese Simplified
        langToNewsLangMap.put("ja", "ja"); //default Japanese
        langToNewsLangMap.put("kr", "kr"); // default to Korean

        // substitute the default news language with the variants listed in newsLanguageCodes
        if (newsLanguageCodes != null && newsLanguageCodes.length() > 0 && newsLanguageCodes.trim().length() > 0) {
            // Commas on both ends make each code match only as a whole token. For "jpdjsc", the
            // string ",jpdjsc," does not contain ",jpdj,", so only the third branch fires. For
            // "enfx,jpsc", "en" maps to "enfx" and "ja" to "jpsc". If more than one Japanese
            // variant is listed, jpdj wins over jpsc, and jpsc wins over jpdjsc.
            String s = "," + newsLanguageCodes + ",";
            if (s.indexOf(",enfx,") >= 0) {
                langToNewsLangMap.put("en", "enfx");
            }
            if (s.indexOf(",jpdj,") >= 0) {
                langToNewsLangMap.put("ja", "jpdj");
            } else if (s.indexOf(",jpsc,") >= 0) {
                langToNewsLangMap.put("ja", "jpsc");
            } else if (s.indexOf(",jpdjsc,") >= 0) {
                langToNewsLangMap.put("ja", "jpdjsc");
            }
        }
    }

    /**
     * Passes this object as the MarketListener, so every server event arrives at the on* methods
     * below. Thread-state and argument errors are swallowed, so callers learn of a failure only
     * through isConnected.
     */
    private void buildMarketClient() {
        try {
            marketClient = new MarketClient(hosts_MS, fromPorts_MS, toPorts_MS, nSoTimeout, RECONNECT_INTERVAL, sSessionID, nBranchCode, nUserType, sLoginID, this);
            marketClient.start();
        } catch (IllegalThreadStateException ite) {
        } catch (IllegalArgumentException iae) {
        }
    }

    /**
     * Does nothing after close. It drops the old client and every cached headline before
     * connecting again, so headlines from the previous connection are not replayed to subscribers
     * of the new one.
     */
    private void rebuildMarketClient() {
        if (!isClosed()) {
            if (marketClient != null) {
                marketClient.close();
            }
            if (newsHeadlinesList != null) {
                synchronized (newsHeadlinesList) {
                    for (List list : newsHeadlinesList.values()) {
                        list.clear();
                    }
                    newsHeadlinesList.clear();
                }
            }
            if (storyList != null) {
                storyList.clear();
            }
            buildMarketClient();
        }
    }

    /**
     * True only when a client exists and reports its own connection as up.
     */
    public boolean isConnected() {
        return (marketClient != null) && marketClient.isConnected();
    }

    public boolean isClosed() {
        return m_closed;
    }

    /**
     * Sets m_closed first, and nothing resets it, so rebuildMarketClient and onConnectionFailed
     * stay inert for the rest of this object's life. Every error is swallowed so shutdown always
     * runs to the end.
     */
    public void close() {
        try {
            m_closed = true;

            if (marketClient != null) {
                marketClient.notifyDisconnection();
                marketClient.close();
                marketClient = null;
            }

            if (newsHeadlinesList != null) {
                synchronized (newsHeadlinesList) {
                    for (List list : newsHeadlinesList.values()) {
                        if (list != null) {
                            list.clear();
                        }
                    }
                    newsHeadlinesList.clear();
                }
            }
            if (storyList != null) {
                storyList.clear();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Skipped while disconnected; send errors are ignored.
     */
    public void sendInfo() {
        if (isConnected()) {
            try {
                marketClient.sendInfo();
            } catch (MessageException ex) {
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Resubscribes every registered news and chart listener, so subscriptions survive a reconnect.
     * sendInfo is sent only when neither map holds a listener.
     */
    @Override
    public void onConnected(String host, int port) {
        boolean res = false;

        synchronized (newsClientListenerMap) {
            for (Iterator it = newsClientListenerMap.values().iterator(); it.hasNext();) {
                MarketControlManagerListener cml = (MarketControlManagerListener) it.next();
                subscribeNews(cml);
                res = true;
            }
        }

        synchronized (chartClientListenerMap) {
            for (Iterator it = chartClientListenerMap.values().iterator(); it.hasNext();) {
                MarketControlManagerListener cml = (MarketControlManagerListener) it.next();
                subscribeChart(cml);
                res = true;
            }
        }

        if (!res) {
            sendInfo();
        }
    }

    /**
     * Forwards the failure to all listeners, but only while not closed and still not connected.
     * This keeps a late failure report from firing after a successful reconnect or after shutdown.
     */
    @Override
    public void onConnectionFailed() {
        if (!isClosed() && (marketClient == null || !marketClient.isConnected())) {
            synchronized (newsClientListenerMap) {
                for (Iterator it = newsClientListenerMap.values().iterator(); it.hasNext();) {
                    MarketControlManagerListener cml = (MarketControlManagerListener) it.next();
                    cml.onConnectionFailed();
                }
            }

            synchronized (chartClientListenerMap) {
                for (Iterator it = chartClientListenerMap.values().iterator(); it.hasNext();) {
                    MarketControlManagerListener cml = (MarketControlManagerListener) it.next();
                    cml.onConnectionFailed();
                }
            }
        }
    }

    /**
     * Unlike close, leaves m_closed and the caches untouched, so a later rebuildMarketClient can
     * reconnect.
     */
    private void closeMarketClient() {
        try {
            if (marketClient != null) {
                marketClient.close();
                marketClient = null;
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onConnectionLost() {
        if (!isClosed() && (marketClient == null || !marketClient.isConnected())) {
        }
    }

    @Override
    public void onHeartBeat() {
    }

    @Override
    public void onExceptionCaught(Exception ex) {
    }

    /**
     * Copies the cached list under the lock and calls the listener outside it. The listener
     * therefore never holds the live cache and never runs inside the lock. The cache is replayed
     * as a full, latest update before the server subscription is sent. The subscription always
     * asks for 30 items from time 0. A MessageException is reported with result 13 and an
     * IOException with 12, both through onNewsSubscribeFailed.
     */
    public void subscribeNews(MarketControlManagerListener cml) {
        // convert to MS News lang code for caching
        String MSLang = convertToMSLangCode(cml.getNewsLangCode());

        List<NewsItem> fullList;
        synchronized (newsHeadlinesList) {
            fullList = newsHeadlinesList.get(MSLang);
            if (fullList != null) {
                fullList = new ArrayList(fullList);
            }
        }
        long lastNewsTime = 0;
        if (fullList != null && fullList.size() > 0) {
            cml.onNewsHeadlines(true, true, fullList);
        }

        if (isConnected()) {
            try {
                marketClient.subscribeNews(cml.getRequestID(), MSLang, 30, lastNewsTime, false);
            } catch (MessageException ex) {
                onNewsSubscribeFailed(cml.getRequestID(), MSLang, 13);
            } catch (IOException ex) {
                onNewsSubscribeFailed(cml.getRequestID(), MSLang, 12);
            }
        }
    }

    /**
     * Converts both bounds to epoch milliseconds. Unlike subscribeNews, it sends sLangCode without
     * conversion. It does nothing while disconnected, and send errors reach the caller.
     */
    public void requestNews(MarketControlManagerListener cml, String sLangCode, Calendar calTimeFrom, Calendar calTimeTo) throws Exception {
        long lTimeFrom = calTimeFrom.getTimeInMillis();
        long lTimeTo = calTimeTo.getTimeInMillis();
        if (isConnected()) {
            marketClient.requestNews(cml.getRequestID(), sLangCode, lTimeFrom, lTimeTo);
        }
    }

    /**
     * Converts the listener's language the same way subscribeNews does, so the server sees the
     * code that was subscribed.
     */
    public void unsubscribeNews(MarketControlManagerListener cml) {
        if (isConnected()) {
            try {
                marketClient.unsubscribeNews(cml.getRequestID(), convertToMSLangCode(cml.getNewsLangCode()));
            } catch (MessageException ex) {
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Serves the story from storyList when present. Otherwise it asks the server, and a send
     * failure reaches the listener as a translated "Network Failure". While disconnected, neither
     * path runs and the listener hears nothing.
     */
    public void requestNewsStory(MarketControlManagerListener cml, String sLangCode, String sNewsID) {
        NewsStoryItem story = storyList.get(sNewsID);
        if (story != null) {
            cml.onNewsStory(story);
        } else { // story not in cache request from server
            if (isConnected()) {
                try {
                    marketClient.requestStory(cml.getRequestID(), sLangCode, sNewsID);
                } catch (MessageException ex) {
                    newsClientListenerMap.get(cml.getRequestID()).onNewsStoryFail(rs.t("Network Failure"));
                } catch (IOException ex) {
                    newsClientListenerMap.get(cml.getRequestID()).onNewsStoryFail(rs.t("Network Failure"));
                }
            }
        }
    }

    /**
     * Ignores an update that has neither headlines nor the full-update flag. A full update with a
     * null list leaves the cache unchanged but still notifies the listener with that null list.
     */
    @Override
    public void onNewsUpdate(int requestID, String sMSlang, boolean fullUpdate, List<NewsItem> headlineList) {
        if (headlineList != null || fullUpdate) {

            boolean latestNews = fullUpdate;

            HashMap<String, List<NewsItem>> updateNews = new HashMap();
            if (headlineList != null) {
                // If the first item compares greater than the last, the list is reversed in place,
                // so the first compares no greater than the last. The caller's list is changed,
                // and the reversed order is what the listener receives.
                if (headlineList.size() > 1) {
                    NewsItem firstNewsItem = headlineList.get(0);
                    NewsItem lastNewsItem = headlineList.get(headlineList.size() - 1);
                    if (firstNewsItem.compareTo(lastNewsItem) > 0) { //descending order already
                        Collections.reverse(headlineList);
                    }
                }

                // Groups the incoming items by the language each item reports, because one update
                // may carry several languages.
                for (NewsItem newsItem : headlineList) {
                    List<NewsItem> list = updateNews.get(newsItem.getLang());
                    if (list == null) { // not exist in map, create new list
                        list = new ArrayList();
                    }
                    list.add(newsItem);
                    updateNews.put(newsItem.getLang(), list);
                }
            }

            synchronized (newsHeadlinesList) {
                for (Map.Entry<String, List<NewsItem>> entry : updateNews.entrySet()) {
                    String sLangCode = entry.getKey();

                    List<NewsItem> fulllist = newsHeadlinesList.get(sLangCode);
                    if (fulllist == null) {
                        fulllist = Collections.synchronizedList(new ArrayList());
                    }
                    // A full update replaces the cached list; an incremental one merges into it.
                    if (fullUpdate) {
                        fulllist.clear();
                    }

                    List<NewsItem> updatelist = entry.getValue();
                    if (updatelist != null) {
                        // An incremental batch whose first item compares no greater than the
                        // cached first item is prepended; otherwise it is appended. For a cache
                        // [B, C] and an update [A] where A.compareTo(B) <= 0, the result is [A, B,
                        // C]. latestNews is not reset between languages, so once set it stays set
                        // for later entries and for the listener callback.
                        if (!fullUpdate && fulllist.size() > 0 && updatelist.size() > 0) {
                            NewsItem newsItem = updatelist.get(0);
                            NewsItem cachedItem = fulllist.get(0);
                            if (newsItem.compareTo(cachedItem) <= 0) {
                                latestNews = true;
                            }
                        }

                        if (latestNews) {
                            fulllist.addAll(0, updatelist);
                        } else {
                            fulllist.addAll(updatelist);
                        }
                    }

                    newsHeadlinesList.put(sLangCode, fulllist);
                }
            }

            // Notifies only the listener that owns this request ID, and only if the update's
            // language matches the listener's current converted language. An update for a language
            // the listener has switched away from is therefore dropped. The listener gets the
            // incoming batch, not the merged cache.
            synchronized (newsClientListenerMap) {
                MarketControlManagerListener cml = newsClientListenerMap.get(requestID);
                if (cml != null) {
                    String currentMSLang = convertToMSLangCode(cml.getNewsLangCode());
                    if (sMSlang.equals(currentMSLang)) {
                        cml.onNewsHeadlines(fullUpdate, latestNews, headlineList);
                    }
                }
            }

        }
    }

    /**
     * This and the callbacks below look up the listener by request ID and drop events for IDs that
     * are no longer registered.
     */
    @Override
    public void onNewsSubscribeFailed(int requestID, String lang, int resultType) {
        synchronized (newsClientListenerMap) {
            MarketControlManagerListener cml = newsClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onSubscribeFail();
            }
        }
    }

    @Override
    public void onNewsUnsubscribeAck(int requestID, String lang, int resultType
    ) {
        synchronized (newsClientListenerMap) {
            MarketControlManagerListener cml = newsClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onNewsUnsubscribeAck();
            }
        }
    }

    @Override
    public void onNewsRequest(int requestID, String lang, List<NewsItem> requestedHeadlineList) {
        if (newsClientListenerMap.size() > 0) {
        }

        synchronized (newsClientListenerMap) {
            MarketControlManagerListener cml = newsClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onNewsRequest(requestedHeadlineList);
            }
        }
    }

    @Override
    public void onNewsRequestFailed(int requestID, String lang, int resultType
    ) {
        synchronized (newsClientListenerMap) {
            MarketControlManagerListener cml = newsClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onNewsRequestFailed();
            }
        }
    }

    @Override
    public void onStoryReply(int requestID, NewsStoryItem story) {
        synchronized (newsClientListenerMap) {
            MarketControlManagerListener cml = newsClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onNewsStory(story);
            }
        }
    }

    /**
     * Reports an empty message, unlike the "Network Failure" text used when the story request
     * itself cannot be sent.
     */
    @Override
    public void onStoryRequestFailed(int requestID, String newsID, int resultCode
    ) {
        synchronized (newsClientListenerMap) {
            MarketControlManagerListener cml = newsClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onNewsStoryFail("");
            }
        }
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns the live map, which is null until init runs.
     */
    public HashMap<String, String> getLangToNewsLangMap() {
        return langToNewsLangMap;
    }

    public HashMap<String, String> getNewsLangHTMLMap() {
        return newsLangHTMLMap;
    }

    /**
     * Passes the listener's own market code, interval, point and last chart time, so a
     * resubscription after a reconnect can start from the listener's last chart time.
     */
    public void subscribeChart(MarketControlManagerListener cml) {
        if (isConnected()) {
            try {
                marketClient.subscribeChart(cml.getRequestID(), cml.getMarketCode(), cml.getInterval(), cml.getPoint(), cml.getLastChartTime());
            } catch (MessageException ex) {
                onChartSubscribeFailed(cml.getRequestID(), cml.getMarketCode(), cml.getInterval(), cml.getPoint(), 13);
            } catch (IOException ex) {
                onChartSubscribeFailed(cml.getRequestID(), cml.getMarketCode(), cml.getInterval(), cml.getPoint(), 12);
            }
        }
    }

    /**
     * Every exception is swallowed.
     */
    public void unsubscribeChart(MarketControlManagerListener cml) {
        if (isConnected()) {
            try {
                marketClient.unsubscribeChart(cml.getRequestID(), cml.getMarketCode(), cml.getInterval(), cml.getPoint());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops an update that has no data and no full-update flag.
     */
    @Override
    public void onChartUpdate(int requestID, boolean fullUpdate, ChartData chartData) {
        if (chartData != null || fullUpdate) {
            synchronized (chartClientListenerMap) {
                MarketControlManagerListener cml = chartClientListenerMap.get(requestID);
                if (cml != null) {
                    cml.onChartDataPublication(fullUpdate, chartData);
                }
            }
        }
    }

    @Override
    public void onChartSubscribeFailed(int requestID, int marketCode, int interval, int point, int resultCode) {
        synchronized (chartClientListenerMap) {
            MarketControlManagerListener cml = chartClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onSubscribeChartFail();
            }
        }
    }

    @Override
    public void onChartUnsubscribeAck(int requestID, int marketCode, int interval, int point, int resultCode) {
        synchronized (chartClientListenerMap) {
            MarketControlManagerListener cml = chartClientListenerMap.get(requestID);
            if (cml != null) {
                cml.onUnsubscribeChartAck();
            }
        }
    }

    /**
     * Reconnects first when disconnected, which also clears the headline cache. A listener already
     * present (by equals) is not added again and keeps its old ID; the method then returns false.
     * Adding does not subscribe: the caller must call subscribeChart, unless onConnected
     * resubscribes the listener after it is in the map.
     */
    public boolean addChartListener(MarketControlManagerListener cml) {
        boolean res = false;

        if (!isConnected()) {
            rebuildMarketClient();
        }

        synchronized (chartClientListenerMap) {
            if (!chartClientListenerMap.containsValue(cml)) {

                int requestID = genRequestID();

                chartClientListenerMap.put(requestID, cml); // chartClientListenerMap <requestID, cml>
                cml.setRequestID(requestID);

                res = true;
            }
        }
        return res;
    }

    public boolean addNewsListener(MarketControlManagerListener cml) {
        boolean res = false;

        if (!isConnected()) {
            rebuildMarketClient();
        }

        synchronized (newsClientListenerMap) {
            if (!newsClientListenerMap.containsValue(cml)) {

                int requestID = genRequestID();

                newsClientListenerMap.put(requestID, cml); // newsClientListenerMap <requestID, cml>
                cml.setRequestID(requestID);

                res = true;
            }
        }
        return res;
    }

    /**
     * Removes the listener locally without unsubscribing it on the server. Once neither map holds
     * a listener, the client is closed. The size checks run outside both locks.
     */
    public void removeChartListener(MarketControlManagerListener cml) {
        synchronized (chartClientListenerMap) {
            chartClientListenerMap.remove(cml.getRequestID());
        }

        if (newsClientListenerMap.size() == 0 && chartClientListenerMap.size() == 0) {
            closeMarketClient();
        }
    }

    public void removeNewsListener(MarketControlManagerListener cml) {
        synchronized (newsClientListenerMap) {
            newsClientListenerMap.remove(cml.getRequestID());
        }

        if (newsClientListenerMap.size() == 0 && chartClientListenerMap.size() == 0) {
            closeMarketClient();
        }
    }

    /**
     * Re-registers the listener under a fresh request ID. Late callbacks carrying the old ID then
     * find no listener and are dropped.
     */
    public void removeAndAddChartListener(MarketControlManagerListener cml) {
        synchronized (chartClientListenerMap) {
            chartClientListenerMap.remove(cml.getRequestID());
        }
        addChartListener(cml);
    }

    /**
     * getAndIncrement keeps IDs unique when listeners are added from several threads.
     */
    private int genRequestID() {
        return requestIDPool.getAndIncrement();
    }

    /**
     * Closes only the client. Listeners stay registered and m_closed stays false, so onAppResumed
     * can reconnect.
     */
    public void onAppSuspended() {
        closeMarketClient();
    }

    /**
     * Reconnects only when the session is not ending, at least one listener remains and the client
     * is not already connected.
     */
    public void onAppResumed(boolean endingSession) {
        if (!endingSession && (newsClientListenerMap.size() > 0 || chartClientListenerMap.size() > 0)) {

            if (!isConnected()) {
                rebuildMarketClient();
            }
        }
    }

    /**
     * Maps a news language code to the server's code. For example, "zh_TW" becomes "zh_t", "ja"
     * becomes "jp", and any code not listed, such as "fr", becomes "en". A null code throws
     * NullPointerException.
     */
    private String convertToMSLangCode(String sNewsLangCode) {
        return sNewsLangCode.equals("zh_TW") ? "zh_t" : sNewsLangCode.equals("zh_GB") ? "zh_s" : sNewsLangCode.equals("ja") ? "jp" : sNewsLangCode.equals("jpdjsc") ? "jpdjsc" : sNewsLangCode.equals("jpdj") ? "jpdj" : sNewsLangCode.equals("jpsc") ? "jpsc" : sNewsLangCode.equals("kr") ? "kr" : sNewsLangCode.equals("enfx") ? "enfx" : "en";
    }
}
