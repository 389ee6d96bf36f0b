// Stand-in for the broker's web server (JDK com.sun.net.httpserver), on 127.0.0.1:
//   /ServerProperties.properties  the server-properties file (stubs/ServerProperties.properties)
//                                 that ui/util/ServerProperties.init() loads
//   /quoteonly                    the quote-only properties quote/QuoteOnly loads (quoteOnlyUrl),
//                                 made from the QS keys of channel 1 and PriceEngine's products
//   /notice/<channel>.xml         the pre-login announcement XML of news/Announcement
//                                 (urlAnnouncement_<n>), from stubs/announcements.xml
//   /announcement/announcement.asp the post-login announcement page with its AnnouncementID
//                                 header (news/CheckAndShowAnnouncementTask), from
//                                 stubs/client_announcements.xml
//   /chart/chart.aspx             the TA chart history of chart/ta/IFXTAChartAActivity
//                                 ("date;open;high;low;close" records joined with '^'), built
//                                 from PriceEngine (crosses such as EURJPY through USD)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves a few read-only HTTP endpoints on the loopback address from one JDK HttpServer, whose
 * daemon thread pool lets the JVM exit while it runs. start and stop are synchronized and do
 * nothing when already in that state. Each endpoint's Handler is wrapped by handler(), which
 * answers 405 to methods other than GET and HEAD, turns any exception into a 500, decodes the
 * query and writes the body unless the request is HEAD or the body is empty. Content is read from
 * files in stubsDir() on each request, except client_announcements.xml, which is reparsed only
 * when its modification time changes. Prices come from the shared PriceEngine, read under its
 * lock.
 */
public final class HttpStub {

    /** Branch code handed to the quote-only board (the QS serves every branch alike). */
    private static final int QUOTE_ONLY_BRANCH = 1;
    /** TA chart: interval code of a weekly bar (IFXTAChartAActivity's WEEKLY choice). */
    private static final int WEEKLY = 32767;
    /** TA chart: relative price move per 500 ms engine tick, scaled up to a bar's length. */
    private static final double TICK_VOLATILITY = 0.00002;

    private final int port;
    private final PriceEngine engine = PriceEngine.get();
    private HttpServer server;

    /** Post-login announcements, reloaded when the data file changes. */
    private long clientAnnouncementsModified = -1;
    private List<ClientAnnouncementItem> clientAnnouncements = new ArrayList<>();
    /** Newest announcement id per language code. */
    private final Map<String, Integer> newestAnnouncementID = new HashMap<>();

    public HttpStub(int port) {
        this.port = port;
    }

    public synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (IOException e) {
            throw new UncheckedIOException("HTTP stand-in cannot listen on port " + port, e);
        }
        server.createContext("/ServerProperties.properties", handler(this::serverProperties));
        server.createContext("/quoteonly", handler(this::quoteOnly));
        server.createContext("/notice/", handler(this::notice));
        server.createContext("/announcement/announcement.asp", handler(this::clientAnnouncement));
        server.createContext("/chart/chart.aspx", handler(this::taChart));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "HTTP-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        log("listening on 127.0.0.1:" + port);
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void log(String msg) {
        System.out.println("[HTTP] " + msg);
    }

    // ---------------------------------------------------------------- data files

    /** The stubs/ directory: -Dstubs.dir, else stubs/ in the working directory or above it. */
    static File stubsDir() {
        String configured = System.getProperty("stubs.dir");
        if (configured != null) return new File(configured);
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/ServerProperties.properties");
            if (candidate.isFile()) return candidate.getParentFile();
            candidate = new File(d, "main/stubs/ServerProperties.properties");
            if (candidate.isFile()) return candidate.getParentFile();
        }
        return new File(dir, "stubs");
    }

    static File dataFile(String name) {
        return new File(stubsDir(), name);
    }

    /** stubs/ServerProperties.properties, as the app reads it. */
    static Properties serverPropertiesFile() throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(dataFile("ServerProperties.properties").toPath())) {
            p.load(in);
        }
        return p;
    }

    // ---------------------------------------------------------------- plumbing

    private interface Handler {
        Response handle(HttpExchange ex, Map<String, String> query) throws Exception;
    }

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Response text(int status, String body) {
        return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private HttpHandler handler(Handler h) {
        return ex -> {
            Response r;
            try {
                if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                    r = text(405, "GET only");
                } else {
                    r = h.handle(ex, query(ex.getRequestURI().getRawQuery()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                r = text(500, String.valueOf(e));
            }
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
            ex.getResponseHeaders().set("Content-Type", r.contentType);
            for (Map.Entry<String, String> e : r.headers.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, head ? -1 : (r.body.length == 0 ? -1 : r.body.length));
            if (!head && r.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(r.body);
                }
            }
            ex.close();
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---------------------------------------------------------------- server properties

    /**
     * Settings of this stand-in, read on every request: -Dstubs.HttpStub.unavailable answers 503
     * (the web server is down); -Dstubs.HttpStub.version_name=X serves X as the current app version.
     */
    private Response serverProperties(HttpExchange ex, Map<String, String> q) throws IOException {
        if (System.getProperty("stubs.HttpStub.unavailable") != null)
            return new Response(503, "text/plain", "unavailable".getBytes(StandardCharsets.ISO_8859_1));
        byte[] body = Files.readAllBytes(dataFile("ServerProperties.properties").toPath());
        String version = System.getProperty("stubs.HttpStub.version_name");
        if (version != null)
            body = new String(body, StandardCharsets.ISO_8859_1).replaceFirst("(?m)^version_name=.*$", "version_name=" + version)
                    .getBytes(StandardCharsets.ISO_8859_1);
        return new Response(200, "text/plain; charset=ISO-8859-1", body);
    }

    // ---------------------------------------------------------------- quote-only properties

    /**
     * hostquoteserver / fromportsquoteserver / toportsquoteserver from QSHosts_1 and QSPorts_1
     * ("from-to" per host), branchcode, productlist (QS descriptions joined with '+') and
     * productpipette (digits after the pip, '+'-joined in the same order).
     */
    private Response quoteOnly(HttpExchange ex, Map<String, String> q) throws IOException {
        Properties sp = serverPropertiesFile();
        String[] hosts = sp.getProperty("QSHosts_1", "").split(",");
        String[] ranges = sp.getProperty("QSPorts_1", "").split(",");
        StringBuilder from = new StringBuilder(), to = new StringBuilder();
        for (int i = 0; i < hosts.length; i++) {
            String[] ft = ranges[i].split("-");
            if (i > 0) {
                from.append(',');
                to.append(',');
            }
            from.append(ft[0].trim());
            to.append(ft[1].trim());
        }
        StringBuilder products = new StringBuilder(), pipettes = new StringBuilder();
        for (int mc : engine.marketCodes()) {
            if (products.length() > 0) {
                products.append('+');
                pipettes.append('+');
            }
            products.append(engine.name(mc));
            // 3 decimals (JPY pairs) or 5: one pipette digit after the pip
            pipettes.append(engine.decimals(mc) % 2);
        }
        StringBuilder body = new StringBuilder();
        body.append("# quote-only board settings (stubs.HttpStub)\n");
        body.append("hostquoteserver=").append(String.join(",", hosts)).append('\n');
        body.append("fromportsquoteserver=").append(from).append('\n');
        body.append("toportsquoteserver=").append(to).append('\n');
        body.append("branchcode=").append(QUOTE_ONLY_BRANCH).append('\n');
        body.append("productlist=").append(products).append('\n');
        body.append("productpipette=").append(pipettes).append('\n');
        return new Response(200, "text/plain; charset=ISO-8859-1", body.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ---------------------------------------------------------------- pre-login announcements

    /** /notice/<channel>.xml: the notifications of that channel (or of all) not yet due. */
    private Response notice(HttpExchange ex, Map<String, String> q) throws Exception {
        String path = ex.getRequestURI().getPath();
        String name = path.substring("/notice/".length());
        if (!name.endsWith(".xml")) return text(404, "not found");
        String channel = name.substring(0, name.length() - 4);
        if (!channelNames().contains(channel)) return text(404, "unknown channel " + channel);

        Document doc = parse(dataFile("announcements.xml"));
        LocalDate today = LocalDate.now();
        NodeList list = doc.getElementsByTagName("notification");
        int kept = 0;
        for (int i = list.getLength() - 1; i >= 0; i--) {
            Element n = (Element) list.item(i);
            String forChannel = n.getAttribute("channel");
            boolean keep = forChannel.isEmpty() || forChannel.equals(channel);
            if (keep && isExpired(n, today)) keep = false;
            if (keep) {
                n.removeAttribute("channel");
                kept++;
            } else {
                n.getParentNode().removeChild(n);
            }
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, "content");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        log("notice " + channel + ": " + kept + " notifications");
        return new Response(200, "text/xml; charset=utf-8", out.toByteArray());
    }

    private static boolean isExpired(Element n, LocalDate today) {
        String due = childText(n, "dueDate");
        if (due == null || due.isEmpty()) return false;
        String pattern = childText(n, "dateFormat");
        SimpleDateFormat f = new SimpleDateFormat(pattern == null || pattern.isEmpty() ? "yyyy-MM-dd" : pattern, Locale.ENGLISH);
        try {
            LocalDate dueDay = Instant.ofEpochMilli(f.parse(due).getTime()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            return dueDay.isBefore(today);
        } catch (ParseException e) {
            return false;
        }
    }

    private List<String> channelNames() throws IOException {
        Properties sp = serverPropertiesFile();
        int n = Integer.parseInt(sp.getProperty("channelNumber", "1"));
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= n; i++) names.add(sp.getProperty("channelNames_" + i, ""));
        return names;
    }

    private static Document parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(f);
    }

    private static String childText(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    // ---------------------------------------------------------------- post-login announcements

    private static final class ClientAnnouncementItem {
        int id;
        String lang, date, platform, loginID, title, body;
    }

    /** Reloads stubs/client_announcements.xml when it changed and recomputes the newest ids. */
    private synchronized List<ClientAnnouncementItem> clientAnnouncements() throws Exception {
        File f = dataFile("client_announcements.xml");
        if (f.lastModified() != clientAnnouncementsModified) {
            Document doc = parse(f);
            NodeList list = doc.getElementsByTagName("announcement");
            List<ClientAnnouncementItem> items = new ArrayList<>();
            newestAnnouncementID.clear();
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                ClientAnnouncementItem a = new ClientAnnouncementItem();
                a.id = Integer.parseInt(e.getAttribute("id").trim());
                a.lang = e.getAttribute("lang");
                a.date = e.getAttribute("date");
                a.platform = e.getAttribute("platform");
                a.loginID = e.getAttribute("loginID");
                a.title = childText(e, "title");
                a.body = childText(e, "body");
                items.add(a);
                newestAnnouncementID.merge(a.lang, a.id, Math::max);
            }
            items.sort((x, y) -> Integer.compare(y.id, x.id));   // newest first
            clientAnnouncements = items;
            clientAnnouncementsModified = f.lastModified();
            log("client announcements loaded, newest per language " + newestAnnouncementID);
        }
        return clientAnnouncements;
    }

    /**
     * announcement.asp?SessionID&Platform&LoginID&sTheme&sLastID&lang&color. With sLastID empty
     * (opened from the menu) the page lists every announcement for the user; otherwise only those
     * newer than sLastID, and without the AnnouncementID header when there is none.
     */
    private Response clientAnnouncement(HttpExchange ex, Map<String, String> q) throws Exception {
        String session = q.getOrDefault("SessionID", "");
        String loginID = q.getOrDefault("LoginID", "");
        if (session.isEmpty() || loginID.isEmpty()) return text(400, "SessionID and LoginID are required");
        String platform = q.getOrDefault("Platform", "");
        String lang = q.getOrDefault("lang", "en");
        String sLastID = q.getOrDefault("sLastID", "").trim();
        int lastID;
        try {
            lastID = sLastID.isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(sLastID);
        } catch (NumberFormatException e) {
            lastID = Integer.MIN_VALUE;
        }

        List<ClientAnnouncementItem> all = clientAnnouncements();
        String useLang = lang;
        synchronized (this) {
            if (!newestAnnouncementID.containsKey(useLang)) useLang = "en";
        }
        List<ClientAnnouncementItem> forUser = new ArrayList<>();
        for (ClientAnnouncementItem a : all) {
            if (!a.lang.equals(useLang)) continue;
            if (!a.platform.isEmpty() && !a.platform.equalsIgnoreCase(platform)) continue;
            if (!a.loginID.isEmpty() && !a.loginID.equals(loginID)) continue;
            if (a.id <= lastID) continue;
            forUser.add(a);
        }

        StringBuilder html = new StringBuilder();
        html.append("<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Announcement</title>\n</head>\n<body>\n");
        if (forUser.isEmpty()) {
            html.append("<p>-</p>\n");
        }
        for (ClientAnnouncementItem a : forUser) {
            html.append("<h3>").append(escape(a.title)).append("</h3>\n");
            html.append("<div class=\"date\">").append(escape(a.date)).append("</div>\n");
            html.append("<div class=\"body\">").append(a.body).append("</div>\n<hr/>\n");
        }
        html.append("</body>\n</html>\n");
        Response r = new Response(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        // items are newest first
        if (!forUser.isEmpty()) r.headers.put("AnnouncementID", Integer.toString(forUser.get(0).id));
        return r;
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- TA chart history

    /**
     * chart.aspx?nInterval=<minutes, 32767 weekly>&nPoint=<bars>&bGetCurrentTradeDate=0
     * &bNewDateFormat=1&sQSDescription=<EURUSD or EUR/USD>. Bars newest first, each
     * "dd MMM yyyy hh:mm:ss a;open;high;low;close", joined with '^'. The newest bar closes at the
     * current bid; a daily bar of today carries PriceEngine's open/high/low and the one before
     * closes at the previous close; older bars are a walk back, seeded by product, interval and
     * bar time so that a bar keeps its shape between requests.
     */
    private Response taChart(HttpExchange ex, Map<String, String> q) {
        int interval, points;
        try {
            interval = Integer.parseInt(q.getOrDefault("nInterval", "1440"));
            points = Integer.parseInt(q.getOrDefault("nPoint", "100"));
        } catch (NumberFormatException e) {
            return text(400, "bad nInterval/nPoint");
        }
        String product = q.getOrDefault("sQSDescription", "").replace("/", "");
        int marketCode = codeOf(product);
        int[] legs = {marketCode};
        if (marketCode < 0 && product.length() == 6) {
            // a cross without a product of its own (EURJPY) is priced through USD: EUR/USD x USD/JPY
            legs = new int[] {codeOf(product.substring(0, 3) + "USD"), codeOf("USD" + product.substring(3))};
            marketCode = legs[0] < 0 || legs[1] < 0 ? -1 : legs[0] * 100 + legs[1];
        }
        if (marketCode < 0 || interval <= 0 || points <= 0) return text(200, "");
        points = Math.min(points, 5000);

        int decimals = engine.decimals(legs[legs.length - 1]);
        BigDecimal bid = BigDecimal.ONE, open = BigDecimal.ONE, high = BigDecimal.ONE, low = BigDecimal.ONE,
                prevClose = BigDecimal.ONE;
        synchronized (engine) {
            for (int leg : legs) {
                bid = bid.multiply(engine.bid(leg));
                open = open.multiply(engine.open(leg));
                high = high.multiply(engine.high(leg));
                low = low.multiply(engine.low(leg));
                prevClose = prevClose.multiply(engine.prevClose(leg));
            }
        }

        long now = System.currentTimeMillis();
        long[] starts = barStarts(interval, points, now);
        double periodTicks = (interval == WEEKLY ? 7 * 1440 : interval) * 120.0;
        double vol = TICK_VOLATILITY * Math.sqrt(periodTicks);

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.US);
        StringBuilder sb = new StringBuilder();
        double close = bid.doubleValue();
        for (int i = 0; i < starts.length; i++) {
            double o, h, l, c = close;
            if (interval == 1440 && i == 0) {
                o = open.doubleValue();
                h = high.doubleValue();
                l = low.doubleValue();
            } else {
                if (interval == 1440 && i == 1) c = prevClose.doubleValue();
                Random r = new Random(marketCode * 1_000_003L ^ interval * 7_919L ^ starts[i]);
                o = c * (1 - r.nextGaussian() * vol);
                h = Math.max(o, c) * (1 + Math.abs(r.nextGaussian()) * vol / 2);
                l = Math.min(o, c) * (1 - Math.abs(r.nextGaussian()) * vol / 2);
            }
            if (sb.length() > 0) sb.append('^');
            sb.append(sdf.format(new Date(starts[i]))).append(';')
              .append(fmt(o, decimals)).append(';')
              .append(fmt(h, decimals)).append(';')
              .append(fmt(l, decimals)).append(';')
              .append(fmt(c, decimals));
            close = o;     // the bar before this one closed where this one opened
        }
        return text(200, sb.toString());
    }

    /** Market code of a product named like EURUSD or EUR/USD, or -1. */
    private int codeOf(String product) {
        for (int mc : engine.marketCodes()) {
            if (engine.name(mc).replace("/", "").equalsIgnoreCase(product.replace("/", ""))) return mc;
        }
        return -1;
    }

    /** Bar start times, newest first: minute bars on multiples of the interval, days and weeks in UTC. */
    private static long[] barStarts(int interval, int points, long now) {
        long[] starts = new long[points];
        if (interval == WEEKLY || interval == 1440) {
            LocalDate d = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate();
            if (interval == WEEKLY) d = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            for (int i = 0; i < points; i++) {
                starts[i] = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                d = interval == WEEKLY ? d.minusWeeks(1) : d.minusDays(1);
            }
        } else {
            long period = interval * 60_000L;
            long current = now - Math.floorMod(now, period);
            for (int i = 0; i < points; i++) starts[i] = current - i * period;
        }
        return starts;
    }

    private static String fmt(double v, int decimals) {
        return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
