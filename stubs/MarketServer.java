// Stands in for the market server (MS): news headlines and stories, and chart history with live
// bars, for the app's market/MarketClient. It speaks GMessage frames (short form, or long form from
// 32768 bytes) with a header byte and CRC, carrying tagged records, through the project's own
// com.zalrilio.msg / msg.rec classes. News items come from stubs/news.txt and are released over
// time; chart bars are built from stubs.PriceEngine's prices (history before the server started is
// a seeded walk that ends at the first price). All state is in memory.
package stubs;

import com.zalrilio.market.common.MarketConst;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.GParser;
import com.zalrilio.msg.GParserListener;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;
import com.zalrilio.msg.rec.TEncoding;
import com.zalrilio.msg.rec.TRecord;
import com.zalrilio.msg.rec.TResultSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server is started once with start(), which loads the news file, seeds each market's first
 * tick and its first headlines under the server object's lock, and binds to the loopback address
 * before the price engine starts sending ticks. One daemon timer thread sends heartbeats, releases
 * news when it is due, and pushes chart bars. Each accepted socket gets its own reader thread,
 * which answers requests through Conn.send; that method is synchronized per connection, so timer
 * pushes and replies never interleave their frames. Most reads and writes of the news and bar maps
 * happen under the server's lock. stop() closes the timer, the listening socket and every
 * connection.
 */
public class MarketServer implements MarketConst {

    private static final Logger log = Logger.getLogger("MarketServer");

    /** The client drops the line after 60 s without data; a heartbeat goes out every 20 s. */
    private static final long HEARTBEAT_MS = 20000;
    /**
     * One new headline per language this often, unless the system property named below sets
     * another number of ms; it is read at every check, so a test may change it while running.
     */
    private static final long NEWS_RELEASE_MS = 60000;
    public static final String NEWS_RELEASE_MS_PROPERTY = "stubs.MarketServer.newsReleaseMs";
    private static final long NEWS_CHECK_MS = 250;
    /** Chart subscriptions get their changed newest bars this often. */
    private static final long CHART_PUBLISH_MS = 2000;
    /** Headlines of each language out when the server starts. */
    private static final int NEWS_AT_START = 3;
    private static final int MAX_POINTS = 2000;
    private static final int TICKS_KEPT = 2000;
    private static final int RESULT_FAILED = 2;
    private static final int ERROR_UNKNOWN_REQUEST = 1;
    private static final int ERROR_BAD_REQUEST = 2;
    private static final String CHARSET = "UTF-8";
    /** Chart intervals in minutes as the app sends them; 1440 daily, 32767 weekly, 31 monthly. */
    private static final int[] INTERVALS = {0, 1, 5, 15, 30, 60, 240, 1440, 32767, 31};

    private final int port;
    private final PriceEngine engine = PriceEngine.get();
    private final Map<Socket, Conn> conns = new ConcurrentHashMap<>();
    private volatile boolean running;
    private ServerSocket serverSocket;
    private ScheduledExecutorService timer;
    private long startTime;
    private long lastNewsRelease;

    // news, per data language (en, zh_t, zh_s, jp, kr)
    private final Map<String, List<String[]>> newsSource = new LinkedHashMap<>();
    private final Map<String, List<NewsEntry>> released = new HashMap<>();
    private final Map<String, Integer> nextSourceIdx = new HashMap<>();
    private final Map<String, NewsEntry> newsById = new HashMap<>();
    private int newsSeq;

    // prices, per market code
    private final Map<Integer, List<Bar>> minuteBars = new HashMap<>();
    private final Map<Integer, ArrayDeque<double[]>> ticks = new HashMap<>();
    private final Map<Integer, Double> anchor = new HashMap<>();
    private final Map<String, List<Bar>> history = new HashMap<>();

    public MarketServer(int port) {
        this.port = port;
    }

    public void start() {
        try {
            loadNews(HttpStub.dataFile("news.txt"));
            startTime = System.currentTimeMillis();
            synchronized (this) {
                for (int mc : engine.marketCodes()) {
                    double bid = engine.bid(mc).doubleValue();
                    anchor.put(mc, bid);
                    minuteBars.put(mc, new ArrayList<>());
                    ticks.put(mc, new ArrayDeque<>());
                    recordTick(mc, startTime, bid);
                }
                for (String lang : newsSource.keySet()) {
                    released.put(lang, new ArrayList<>());
                    nextSourceIdx.put(lang, 0);
                    int n = Math.min(NEWS_AT_START, newsSource.get(lang).size());
                    for (int i = 0; i < n; i++) {
                        // spread over the last hours, oldest first
                        releaseNews(lang, startTime - (n - i) * 40L * 60000L + 60000L);
                    }
                }
            }
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = true;
        engine.addTickListener(this::onTick);
        engine.start();

        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MarketServer-timer");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::sendHeartbeats, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
        lastNewsRelease = startTime;
        timer.scheduleAtFixedRate(this::releaseNewsWhenDue, NEWS_CHECK_MS, NEWS_CHECK_MS, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(this::publishCharts, CHART_PUBLISH_MS, CHART_PUBLISH_MS, TimeUnit.MILLISECONDS);

        Thread acceptor = new Thread(this::acceptLoop, "MarketServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log.info("Market server stand-in listening on 127.0.0.1:" + port);
    }

    public void stop() {
        running = false;
        if (timer != null) {
            timer.shutdownNow();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignore) {
        }
        for (Conn c : conns.values()) {
            c.close();
        }
        conns.clear();
    }

    // ------------------------------------------------------------------ connections

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                Conn c = new Conn(s);
                conns.put(s, c);
                Thread t = new Thread(c::readLoop, "MarketServer-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    private static final class NewsSub {
        final int requestID;
        final String code;      // as the client sent it; replies carry it back
        NewsSub(int requestID, String code) {
            this.requestID = requestID;
            this.code = code;
        }
    }

    private static final class ChartSub {
        final int requestID, marketCode, interval, points;
        long lastTime = -1;
        ChartSub(int requestID, int marketCode, int interval, int points) {
            this.requestID = requestID;
            this.marketCode = marketCode;
            this.interval = interval;
            this.points = points;
        }
    }

    private final class Conn implements GParserListener {
        final Socket socket;
        final OutputStream out;
        final InputStream in;
        /** key: requestID + "|" + data language */
        final Map<String, NewsSub> newsSubs = new ConcurrentHashMap<>();
        final Map<Integer, ChartSub> chartSubs = new ConcurrentHashMap<>();
        volatile boolean closed;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.in = socket.getInputStream();
        }

        void readLoop() {
            GParser parser = new GParser(1024, 1024, 2048, this, false);
            try {
                while (running && !closed) {
                    if (parser.transferToBuffer(in) < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        synchronized void send(byte header, TRecord rec) {
            if (closed) {
                return;
            }
            try {
                byte[] bytes = frame(header, rec);
                out.write(bytes, 0, bytes.length);
                out.flush();
            } catch (IOException | MessageException e) {
                close();
            }
        }

        void close() {
            if (!closed) {
                closed = true;
                newsSubs.clear();
                chartSubs.clear();
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
                conns.remove(socket);
            }
        }

        @Override
        public boolean onMessage(GMessage msg) {
            int requestID = -1;
            try {
                if (!msg.isWithHeader()) {
                    throw new MessageException("Message without header");
                }
                byte header = msg.getHeader();
                TRecord req = TRecord.readFrom(msg);
                // every request carries the caller's identity
                req.getValueByTag(TAG_SESSION_ID);
                req.getValueByTag(TAG_USER_TYPE);
                req.getValueByTag(TAG_LOGIN_ID);
                req.getValueByTag(TAG_BRANCH_CODE);
                if (header != REQ_INFO) {
                    requestID = (Integer) req.getValueByTag(TAG_REQUEST_ID);
                }
                switch (header) {
                    case REQ_INFO:
                        send(REPLY_CONNECTION_OK, new TRecord());
                        break;
                    case REQ_SUBSCRIBE_NEWS:
                        onSubscribeNews(this, requestID, req);
                        break;
                    case REQ_UNSUBSCRIBE_NEWS:
                        onUnsubscribeNews(this, requestID, req);
                        break;
                    case REQ_STORY:
                        onStory(this, requestID, req);
                        break;
                    case REQ_NEWS:
                        onRequestNews(this, requestID, req);
                        break;
                    case REQ_SUBSCRIBE_CHART:
                        onSubscribeChart(this, requestID, req);
                        break;
                    case REQ_UNSUBSCRIBE_CHART:
                        onUnsubscribeChart(this, requestID, req);
                        break;
                    case REQ_NOTIFY_DISCONNECTION:
                        // the client is about to close: forget what it subscribed
                        newsSubs.clear();
                        chartSubs.clear();
                        break;
                    default:
                        sendError(this, requestID, ERROR_UNKNOWN_REQUEST, "Unknown request " + header);
                }
            } catch (MessageException | ClassCastException e) {
                sendError(this, requestID, ERROR_BAD_REQUEST, "Bad request: " + e.getMessage());
            }
            return true;
        }

        @Override
        public void onParseError(MessageException ex) {
            log.info("parse error from client: " + ex.getMessage());
        }
    }

    private void sendError(Conn c, int requestID, int errorType, String errorMsg) {
        TRecord rec = new TRecord();
        rec.add(TAG_REQUEST_ID, requestID);
        rec.add(TAG_ERROR_TYPE, errorType);
        rec.add(TAG_ERROR_MSG, errorMsg);
        c.send(REPLY_ERROR, rec);
    }

    private void sendHeartbeats() {
        for (Conn c : conns.values()) {
            c.send(REPLY_HEARTBEAT, null);
        }
    }

    // ------------------------------------------------------------------ wire helpers

    /**
     * One reply frame: header and CRC, short form unless the size needs the long one (the client
     * reads the short form's size as a signed 16-bit number).
     */
    private static byte[] frame(byte header, TRecord rec) throws MessageException {
        byte[] payload = new byte[0];
        if (rec != null) {
            payload = payloadOf(scratch -> rec.writeTo(scratch));
        }
        boolean longMsg = payload.length + 7 >= 32768;
        GMessage msg = new GMessage(longMsg, false, true, true, payload.length + 16, 1024, payload.length + 16);
        msg.write(payload, 0, payload.length);
        msg.setHeader(header);
        msg.pack();
        return msg.toByteArray(false);
    }

    private interface PayloadWriter {
        void writeTo(GMessage scratch) throws MessageException;
    }

    private static byte[] payloadOf(PayloadWriter w) throws MessageException {
        GMessage scratch = new GMessage(true, false, false, false, 1024, 1024, 1024);
        w.writeTo(scratch);
        scratch.pack();
        return scratch.getPayload();
    }

    /** gzip of a serialized result set, as tags 1003 and 2005 carry it. */
    private static byte[] gzipResultSet(List<TRecord> records) throws MessageException {
        TResultSet rst = new TResultSet(new ArrayList<>(records));
        try {
            rst.createTagSet();
        } catch (MessageException e) {
            rst.setTagSet(null);
        }
        return gzip(payloadOf(scratch -> rst.writeTo(scratch, new TEncoding())));
    }

    private static byte[] gzip(byte[] bytes) throws MessageException {
        try {
            return new QuickByteBuffer(bytes, bytes.length, true).compress().toByteArray();
        } catch (IOException e) {
            throw new MessageException(e);
        }
    }

    // ------------------------------------------------------------------ news

    private static final class NewsEntry {
        String id, lang, headline, story;
        long created;
    }

    private void loadNews(File file) throws IOException {
        newsSource.clear();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", 3);
            if (f.length < 2) {
                continue;
            }
            String story = f.length > 2 ? f[2].replace("\\n", "\n") : "";
            newsSource.computeIfAbsent(f[0].trim(), k -> new ArrayList<>()).add(new String[] {f[1], story});
        }
    }

    /** The language of the news data for a code the client sends (MS code or UI code). */
    private static String dataLang(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "en": case "enfx":
                return "en";
            case "zh_t": case "zh_TW":
                return "zh_t";
            case "zh_s": case "zh_GB":
                return "zh_s";
            case "jp": case "ja": case "jpdj": case "jpsc": case "jpdjsc":
                return "jp";
            case "kr":
                return "kr";
            default:
                return null;
        }
    }

    /** Takes the language's next source item, fills in the prices and makes it a headline. */
    private synchronized NewsEntry releaseNews(String lang, long time) {
        List<String[]> source = newsSource.get(lang);
        int idx = nextSourceIdx.get(lang);
        nextSourceIdx.put(lang, (idx + 1) % source.size());
        NewsEntry e = new NewsEntry();
        e.id = lang + "-" + (++newsSeq);
        e.lang = lang;
        e.headline = fillPrices(source.get(idx)[0]);
        e.story = fillPrices(source.get(idx)[1]);
        e.created = time;
        released.get(lang).add(e);
        newsById.put(e.id, e);
        return e;
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(NAME|BID|OPEN|HIGH|LOW|PREV|CHG):(\\d+)\\}");

    private String fillPrices(String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int mc = Integer.parseInt(m.group(2));
            String v;
            if (!engine.marketCodes().contains(mc)) {
                v = m.group();
            } else {
                switch (m.group(1)) {
                    case "NAME": v = engine.name(mc); break;
                    case "BID": v = engine.bid(mc).toPlainString(); break;
                    case "OPEN": v = engine.open(mc).toPlainString(); break;
                    case "HIGH": v = engine.high(mc).toPlainString(); break;
                    case "LOW": v = engine.low(mc).toPlainString(); break;
                    case "PREV": v = engine.prevClose(mc).toPlainString(); break;
                    default:
                        BigDecimal chg = engine.bid(mc).subtract(engine.prevClose(mc));
                        v = (chg.signum() >= 0 ? "+" : "") + chg.toPlainString();
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private TRecord headlineRecord(NewsEntry e, boolean withCharsetAndZone) {
        TRecord r = new TRecord();
        r.add(TAG_NEWS_ID, e.id);
        r.add(TAG_NEWS_LASTUPDATE, new Timestamp(e.created));
        r.add(TAG_NEWS_CREATE, new Timestamp(e.created));
        r.add(TAG_NEWS_HEADLINE, e.headline);
        r.add(TAG_NEWS_WITH_STORY, !e.story.isEmpty());
        if (withCharsetAndZone) {
            r.add(TAG_NEWS_CHARSET, CHARSET);
            r.add(TAG_NEWS_TIMEZONE, 0);
        }
        return r;
    }

    /** Header 3 (full list) or 4 (new items); items newest first. */
    private void sendNews(Conn c, byte header, int requestID, String code, int result, List<NewsEntry> items)
            throws MessageException {
        TRecord rec = new TRecord();
        rec.add(TAG_REQUEST_ID, requestID);
        rec.add(TAG_NEWS_LANG, code);
        rec.add(TAG_NEWS_CHARSET, CHARSET);
        rec.add(TAG_RESULT_TYPE, result);
        if (result == RESULT_OK) {
            List<TRecord> recs = new ArrayList<>();
            for (NewsEntry e : items) {
                recs.add(headlineRecord(e, false));
            }
            rec.add(TAG_NEWS_DATA, gzipResultSet(recs));
        }
        c.send(header, rec);
    }

    private void onSubscribeNews(Conn c, int requestID, TRecord req) throws MessageException {
        String code = (String) req.getValueByTag(TAG_NEWS_LANG);
        int hourBefore = (Integer) req.getValueByTag(TAG_NEWS_HOUR_BEFORE);
        long timeFrom = (Long) req.getValueByTag(TAG_NEWS_TIME_FROM);
        String lang = dataLang(code);
        if (lang == null || !released.containsKey(lang)) {
            sendNews(c, REPLY_NEWS_SUBSCRIBE_ACK, requestID, code, RESULT_FAILED, null);
            return;
        }
        // items of the last hourBefore hours that are newer than timeFrom, newest first; the full
        // list is never empty (the client cannot show an empty one), so the newest item stays in
        List<NewsEntry> items = new ArrayList<>();
        long since = Math.max(timeFrom, System.currentTimeMillis() - hourBefore * 3600000L);
        synchronized (this) {
            List<NewsEntry> all = released.get(lang);
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).created > since || items.isEmpty()) {
                    items.add(all.get(i));
                }
            }
            c.newsSubs.put(requestID + "|" + lang, new NewsSub(requestID, code));
        }
        sendNews(c, REPLY_NEWS_SUBSCRIBE_ACK, requestID, code, RESULT_OK, items);
    }

    private void onUnsubscribeNews(Conn c, int requestID, TRecord req) throws MessageException {
        String code = (String) req.getValueByTag(TAG_NEWS_LANG);
        NewsSub removed = c.newsSubs.remove(requestID + "|" + dataLang(code));
        TRecord rec = new TRecord();
        rec.add(TAG_REQUEST_ID, requestID);
        rec.add(TAG_NEWS_LANG, code);
        rec.add(TAG_RESULT_TYPE, removed != null ? RESULT_OK : RESULT_FAILED);
        c.send(REPLY_NEWS_UNSUBSCRIBE_ACK, rec);
    }

    private void onStory(Conn c, int requestID, TRecord req) throws MessageException {
        req.getValueByTag(TAG_NEWS_LANG);
        String newsID = (String) req.getValueByTag(TAG_NEWS_ID);
        NewsEntry e;
        synchronized (this) {
            e = newsById.get(newsID);
        }
        TRecord rec = new TRecord();
        rec.add(TAG_REQUEST_ID, requestID);
        rec.add(TAG_STORY_NEWS_ID, newsID);
        rec.add(TAG_STORY_CHARSET, CHARSET);
        if (e == null || e.story.isEmpty()) {
            // unknown news ID, or a headline without story
            rec.add(TAG_RESULT_TYPE, RESULT_FAILED);
        } else {
            rec.add(TAG_RESULT_TYPE, RESULT_OK);
            rec.add(TAG_STORY_DATA, gzip(e.story.getBytes(StandardCharsets.UTF_8)));
        }
        c.send(REPLY_STORY, rec);
    }

    private void onRequestNews(Conn c, int requestID, TRecord req) throws MessageException {
        String code = (String) req.getValueByTag(TAG_NEWS_LANG);
        long from = (Long) req.getValueByTag(TAG_NEWS_TIME_FROM);
        long to = (Long) req.getValueByTag(TAG_NEWS_TIME_TO);
        String lang = dataLang(code);
        TRecord rec = new TRecord();
        rec.add(TAG_REQUEST_ID, requestID);
        rec.add(TAG_NEWS_LANG, code);
        if (lang == null || !released.containsKey(lang)) {
            rec.add(TAG_RESULT_TYPE, RESULT_FAILED);
        } else {
            List<TRecord> recs = new ArrayList<>();
            synchronized (this) {
                List<NewsEntry> all = released.get(lang);
                for (int i = all.size() - 1; i >= 0; i--) {
                    NewsEntry e = all.get(i);
                    if (e.created >= from && e.created <= to) {
                        recs.add(headlineRecord(e, true));
                    }
                }
            }
            rec.add(TAG_RESULT_TYPE, RESULT_OK);
            rec.add(TAG_NEWS_DATA, gzipResultSet(recs));
        }
        c.send(REPLY_NEWS, rec);
    }

    private void releaseNewsWhenDue() {
        long now = System.currentTimeMillis();
        if (now - lastNewsRelease >= Long.getLong(NEWS_RELEASE_MS_PROPERTY, NEWS_RELEASE_MS)) {
            lastNewsRelease = now;
            releaseAndPublishNews();
        }
    }

    /** Releases one new headline per language and pushes it to that language's subscribers. */
    private void releaseAndPublishNews() {
        long now = System.currentTimeMillis();
        for (String lang : newsSource.keySet()) {
            NewsEntry e = releaseNews(lang, now);
            List<NewsEntry> one = new ArrayList<>();
            one.add(e);
            for (Conn c : conns.values()) {
                for (NewsSub s : c.newsSubs.values()) {
                    if (lang.equals(dataLang(s.code))) {
                        try {
                            sendNews(c, REPLY_NEWS_PUBLISH, s.requestID, s.code, RESULT_OK, one);
                        } catch (MessageException ex) {
                            log.log(Level.WARNING, "news push failed", ex);
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ prices and bars

    private static final class Bar {
        long time;
        double open, high, low, close;
        Bar(long time, double open, double high, double low, double close) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
        }
    }

    private void onTick() {
        if (!running) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (int mc : engine.marketCodes()) {
                recordTick(mc, now, engine.bid(mc).doubleValue());
            }
        }
    }

    /** Keeps the last ticks and the one-minute bars since the start. Callers hold the lock. */
    private void recordTick(int mc, long time, double bid) {
        ArrayDeque<double[]> t = ticks.get(mc);
        t.addLast(new double[] {time, bid});
        if (t.size() > TICKS_KEPT) {
            t.removeFirst();
        }
        List<Bar> bars = minuteBars.get(mc);
        long start = time - time % 60000L;
        Bar last = bars.isEmpty() ? null : bars.get(bars.size() - 1);
        if (last == null || last.time != start) {
            bars.add(new Bar(start, bid, bid, bid, bid));
        } else {
            last.high = Math.max(last.high, bid);
            last.low = Math.min(last.low, bid);
            last.close = bid;
        }
    }

    private static boolean validInterval(int interval) {
        for (int i : INTERVALS) {
            if (i == interval) {
                return true;
            }
        }
        return false;
    }

    /** Length of a bar in minutes, for the size of the walk's steps. */
    private static int minutesOf(int interval) {
        return interval == 32767 ? 10080 : interval == 31 ? 43200 : interval;
    }

    /**
     * Start of the bar holding time: minute bars on multiples of the interval, daily bars at
     * midnight, weekly bars on the first day of the week (Sunday), monthly bars on day 1, in the
     * default time zone, as the client's ChartDataForMS counts them.
     */
    private static long barStart(long time, int interval) {
        if (interval != 1440 && interval != 32767 && interval != 31) {
            long inc = interval * 60000L;
            return time - time % inc;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (interval == 32767) {
            cal.add(Calendar.DAY_OF_MONTH, 1 - cal.get(Calendar.DAY_OF_WEEK));
        } else if (interval == 31) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    private static long previousBarStart(long start, int interval) {
        if (interval != 1440 && interval != 32767 && interval != 31) {
            return start - interval * 60000L;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);
        if (interval == 1440) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        } else if (interval == 32767) {
            cal.add(Calendar.DAY_OF_MONTH, -7);
        } else {
            cal.add(Calendar.MONTH, -1);
        }
        return barStart(cal.getTimeInMillis(), interval);
    }

    /**
     * Bars (or ticks, interval 0) from the prices seen since the start, oldest first, those
     * starting at or after from. Callers hold the lock.
     */
    private List<Bar> liveBars(int mc, int interval, long from) {
        List<Bar> out = new ArrayList<>();
        if (interval == 0) {
            for (double[] t : ticks.get(mc)) {
                if ((long) t[0] >= from) {
                    out.add(new Bar((long) t[0], t[1], t[1], t[1], t[1]));
                }
            }
            return out;
        }
        List<Bar> mins = minuteBars.get(mc);
        int i = mins.size();
        while (i > 0 && mins.get(i - 1).time >= from) {
            i--;
        }
        Bar cur = null;
        for (; i < mins.size(); i++) {
            Bar m = mins.get(i);
            long start = barStart(m.time, interval);
            if (cur == null || cur.time != start) {
                cur = new Bar(start, m.open, m.high, m.low, m.close);
                out.add(cur);
            } else {
                cur.high = Math.max(cur.high, m.high);
                cur.low = Math.min(cur.low, m.low);
                cur.close = m.close;
            }
        }
        return out;
    }

    /**
     * Bars before the server started, newest first: a seeded walk back from the first price, the
     * same every time for a product and interval. Callers hold the lock.
     */
    private List<Bar> historyBars(int mc, int interval, int count) {
        List<Bar> h = history.computeIfAbsent(mc + "/" + interval, k -> new ArrayList<>());
        if (h.size() >= count) {
            return h.subList(0, count);
        }
        Random rnd = new Random(mc * 100003L + interval);
        for (int i = 0; i < h.size(); i++) {
            // replay the draws of the bars already made, so extending gives the same bars
            rnd.nextGaussian();
            rnd.nextGaussian();
            rnd.nextGaussian();
        }
        double base = anchor.get(mc);
        double sigma = interval == 0 ? 0.00007 : 0.0008 * Math.pow(minutesOf(interval), 0.35);
        double scale = Math.pow(10, engine.decimals(mc));
        long firstLive = interval == 0 ? startTime : barStart(startTime, interval);
        long time = h.isEmpty() ? firstLive : h.get(h.size() - 1).time;
        double x = h.isEmpty() ? 0 : Math.log(h.get(h.size() - 1).open / base);
        while (h.size() < count) {
            time = interval == 0 ? time - 500 : previousBarStart(time, interval);
            double close = base * Math.exp(x);
            // walking back in time, drawn back towards the first price
            x = x * 0.98 + sigma * rnd.nextGaussian();
            double open = base * Math.exp(x);
            double high = Math.max(open, close) * Math.exp(Math.abs(rnd.nextGaussian()) * sigma / 2);
            double low = Math.min(open, close) * Math.exp(-Math.abs(rnd.nextGaussian()) * sigma / 2);
            if (interval == 0) {
                high = low = open;
            }
            h.add(new Bar(time, round(open, scale), round(high, scale), round(low, scale), round(close, scale)));
        }
        return h.subList(0, count);
    }

    private static double round(double v, double scale) {
        return Math.round(v * scale) / scale;
    }

    /** The newest points bars starting at or after from, newest first. */
    private synchronized List<Bar> chartBars(int mc, int interval, int points, long from) {
        List<Bar> live = liveBars(mc, interval, from);
        List<Bar> out = new ArrayList<>();
        for (int i = live.size() - 1; i >= 0 && out.size() < points; i--) {
            out.add(live.get(i));
        }
        if (out.size() < points) {
            for (Bar b : historyBars(mc, interval, points - out.size())) {
                if (b.time < from) {
                    break;
                }
                out.add(b);
            }
        }
        return out;
    }

    private TRecord barRecord(Bar b, int interval) {
        TRecord r = new TRecord();
        if (interval == 0) {
            r.add(TAG_TICK_TIME, b.time);
            r.add(TAG_TICK_PRICE, (float) b.close);
        } else {
            r.add(TAG_BAR_TIME, b.time);
            r.add(TAG_BAR_OPEN, (float) b.open);
            r.add(TAG_BAR_HIGH, (float) b.high);
            r.add(TAG_BAR_LOW, (float) b.low);
            r.add(TAG_BAR_CLOSE, (float) b.close);
        }
        return r;
    }

    /** Header 7 (subscribe reply) or 8 (new or changed bars); bars newest first. */
    private void sendChart(Conn c, byte header, ChartSub s, String qsCurr, int result, List<Bar> bars)
            throws MessageException {
        TRecord rec = new TRecord();
        rec.add(TAG_REQUEST_ID, s.requestID);
        rec.add(TAG_CHART_MARKET_CODE, s.marketCode);
        rec.add(TAG_CHART_QS_CURR, qsCurr);
        rec.add(TAG_CHART_INTERVAL, s.interval);
        rec.add(TAG_CHART_POINTS, s.points);
        rec.add(TAG_RESULT_TYPE, result);
        if (result == RESULT_OK) {
            List<TRecord> recs = new ArrayList<>();
            for (Bar b : bars) {
                recs.add(barRecord(b, s.interval));
            }
            rec.add(TAG_CHART_DATA, gzipResultSet(recs));
        }
        c.send(header, rec);
    }

    private void onSubscribeChart(Conn c, int requestID, TRecord req) throws MessageException {
        int mc = (Integer) req.getValueByTag(TAG_CHART_MARKET_CODE);
        int interval = (Integer) req.getValueByTag(TAG_CHART_INTERVAL);
        int points = (Integer) req.getValueByTag(TAG_CHART_POINTS);
        long timeFrom = (Long) req.getValueByTag(TAG_CHART_TIME_FROM);
        ChartSub s = new ChartSub(requestID, mc, interval, points);
        if (!engine.marketCodes().contains(mc) || !validInterval(interval) || points < 1 || points > MAX_POINTS) {
            sendChart(c, REPLY_CHART_SUBSCRIBE_ACK, s, engine.marketCodes().contains(mc) ? engine.name(mc) : "",
                    RESULT_FAILED, null);
            return;
        }
        // a resubscription (timeFrom = newest bar the client has) gets the bars from that one on
        long from = timeFrom > 0 ? (interval == 0 ? timeFrom : barStart(timeFrom, interval)) : Long.MIN_VALUE;
        List<Bar> bars;
        synchronized (this) {
            bars = chartBars(mc, interval, points, from);
            remember(s, bars);
            c.chartSubs.put(requestID, s);
        }
        sendChart(c, REPLY_CHART_SUBSCRIBE_ACK, s, engine.name(mc), RESULT_OK, bars);
    }

    private void onUnsubscribeChart(Conn c, int requestID, TRecord req) throws MessageException {
        int mc = (Integer) req.getValueByTag(TAG_CHART_MARKET_CODE);
        int interval = (Integer) req.getValueByTag(TAG_CHART_INTERVAL);
        int points = (Integer) req.getValueByTag(TAG_CHART_POINTS);
        ChartSub s = c.chartSubs.get(requestID);
        boolean found = s != null && s.marketCode == mc && s.interval == interval && s.points == points;
        if (found) {
            c.chartSubs.remove(requestID);
        }
        TRecord rec = new TRecord();
        rec.add(TAG_REQUEST_ID, requestID);
        rec.add(TAG_CHART_MARKET_CODE, mc);
        rec.add(TAG_CHART_INTERVAL, interval);
        rec.add(TAG_CHART_POINTS, points);
        rec.add(TAG_RESULT_TYPE, found ? RESULT_OK : RESULT_FAILED);
        c.send(REPLY_CHART_UNSUBSCRIBE_ACK, rec);
    }

    /** Notes the newest bar a subscriber has been sent. */
    private static void remember(ChartSub s, List<Bar> newestFirst) {
        if (!newestFirst.isEmpty()) {
            Bar b = newestFirst.get(0);
            s.lastTime = b.time;
        }
    }

    /**
     * Sends each chart subscriber, once a new bar has started, the bar that was last sent (with
     * its final values) and every bar after it. The bar in progress is not sent meanwhile: the
     * client moves it on with the quote stream, and takes a push that crosses its own resubscribe
     * as the new chart. Tick charts get no pushes: the client moves them on with the quote
     * server's ticks, whose times are the quote server's, and would insert a tick stamped here
     * between those as one more point.
     */
    private void publishCharts() {
        for (Conn c : conns.values()) {
            for (Iterator<ChartSub> it = c.chartSubs.values().iterator(); it.hasNext();) {
                ChartSub s = it.next();
                if (s.interval == 0) {
                    continue;
                }
                List<Bar> bars;
                synchronized (this) {
                    long from = s.interval == 0 ? s.lastTime + 1 : s.lastTime;
                    bars = chartBars(s.marketCode, s.interval, s.points, from);
                    if (bars.isEmpty()) {
                        continue;
                    }
                    if (bars.size() == 1 && bars.get(0).time == s.lastTime) {
                        continue;
                    }
                    remember(s, bars);
                }
                try {
                    sendChart(c, REPLY_CHART_PUBLISH, s, engine.name(s.marketCode), RESULT_OK, bars);
                } catch (MessageException ex) {
                    log.log(Level.WARNING, "chart push failed", ex);
                }
            }
        }
    }
}
