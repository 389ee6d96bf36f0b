// Stands in for the forex application server (AS): the server's in-memory data. Branch, security
// settings, users (clients and agents, read from stubs/as-users.properties), product parameters
// built on PriceEngine's products, sessions, the money ledger, positions, settlements, limit and
// option orders, and the change counters the client polls (#22). Nothing is persisted.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

final class AsData {

    static final BigDecimal ZERO = BigDecimal.ZERO;
    static final long DAY_MS = 24L * 3600L * 1000L;
    /** A session not seen for this long no longer blocks a new login of the same user. */
    static final long SESSION_IDLE_MS = 30L * 60L * 1000L;

    final PriceEngine pe = PriceEngine.get();
    final TimeZone tz = TimeZone.getDefault();
    private final SecureRandom random = new SecureRandom();

    // ---- branch
    int branchCode = 1;
    String branchName = "Stand-in Branch";
    String branchCompany = "Stand-in Forex Ltd.";
    String branchPhone = "+00 000 0000";
    String currency = "USD";
    int currencyType = 1;
    int calcDecimal = 2;
    long chgOverall = 1;
    String serverName = "AS1";
    final Map<String, String> branchParams = new LinkedHashMap<>();
    BigDecimal minWithdrawal = new BigDecimal("100");
    boolean withdrawalAllowed = true;
    BigDecimal maxOutstandingLots = new BigDecimal("200");
    int undoTimeout = 5, undoLimit = 3;

    /** "Client"/"Agent" -> {loginFailLock, passwordAgeDay, passwordRemindDay, passwordMinLength, passwordKeep, passwordDisabled} */
    final Map<String, int[]> security = new HashMap<>();

    // ---- people, products, sessions
    final Map<String, User> users = new LinkedHashMap<>();        // lower-case login id
    final Map<String, User> byCode = new LinkedHashMap<>();       // client / agent code
    final TreeMap<Integer, Product> products = new TreeMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** account group -> the account type the group last switched to (LOGIN_USER_BY_AUTO_SWITCH) */
    final Map<String, String> groupLastType = new HashMap<>();

    // ---- books
    final List<Move> moves = new ArrayList<>();
    final List<Position> positions = new ArrayList<>();
    final List<Settle> settles = new ArrayList<>();
    final List<LimitOpen> limitOpens = new ArrayList<>();
    final List<LimitSettle> limitSettles = new ArrayList<>();
    final Map<Integer, Batch> batches = new HashMap<>();
    final List<Map<String, Object>> exceptionLog = new ArrayList<>();

    long nextPositionId = 700001;
    int nextOrder = 300001;
    int nextTicket = 900001;
    int nextSettleId = 500001;
    long nextLimitOpenId = 800001;
    int nextLimitStopId = 600001;
    int nextBatchId = 1;
    long version = 1;
    final long startTime = System.currentTimeMillis();
    /** The option desk, for option values in account and position rows. */
    AsOptions options;

    // ------------------------------------------------------------------ model

    static final class User {
        String loginId, password, pin, code, firstName, lastName;
        boolean agent;
        String agentCode;                // a client's agent (null when none)
        String accountType, group;
        String otpSecret;                // base32, 2FA when set
        boolean mustChangePassword, mustChangePin;
        long passwordChanged;
        final List<String> passwordHistory = new ArrayList<>();
        int failCount;
        boolean locked, active = true, tradeAllowed = true;
        int mmMode;                      // agent: PAMM mode (0 off)
        int pammWeight;                  // client: PAMM coefficient
        boolean pammOn = true;
        BigDecimal credit = ZERO;
        BigDecimal dealerLots;           // market orders of more lots wait for the dealer (null: none do)
        // change counters sent in FXClient
        long chgDiscount, chgAccount, chgProductParam, chgOrder, chgOrderSettle, chgLimitOpen, chgLimitSettle;
        long dtChg;
        Session clientSession;           // client logged in by itself
        Session agentSession;            // client activated by its agent
        int overrideStatus = -1;         // how the client's last session was taken over (3 = by client login)

        boolean isClient() { return !agent; }
    }

    static final class Session {
        String sid;
        User user;
        final List<String> clients = new ArrayList<>();   // activated client codes
        boolean valid = true, loggedOut, otpPending;
        int overrideStatus = -1;
        long lastSeen = System.currentTimeMillis();
        final Set<String> synced = new HashSet<>();      // clients whose lists were sent by #22/#8

        boolean live() {
            return valid && !loggedOut && System.currentTimeMillis() - lastSeen < SESSION_IDLE_MS;
        }
    }

    static final class Product {
        int mc, decimals, contractSize = 100000, marginType = 0;
        String name;
        BigDecimal minTrade = new BigDecimal("0.1"), tradeMultiple = new BigDecimal("0.1"), maxTrade = new BigDecimal("50");
        int decimalTrade = 1;
        BigDecimal dayMargin = new BigDecimal("1000"), hedgeMargin = new BigDecimal("500");
        int tradability = 1, visibility = 1, minChange = 1, pipette = 1;
        int limitPerm = 8 | 16 | 32, stopPerm = 8 | 16 | 32;
        int limitVar = 10, stopVar = 10, sltpVar = 10, ocoLimit = 10, ocoStop = 10;
        BigDecimal buyInterest = ZERO, sellInterest = ZERO, commission = ZERO;
        // payout option series on this product (0 = none)
        int optionId, optionType;
        BigDecimal optionPremium = new BigDecimal("100");
        String payoutName;
        int cutTime = 1500;
        boolean renewable;               // its PRI (double-no-touch) options may be renewed

        BigDecimal point() { return BigDecimal.ONE.movePointLeft(decimals); }
        String base() { return name.substring(0, name.indexOf('/')); }
        String quote() { return name.substring(name.indexOf('/') + 1); }
    }

    /** One money movement of a client; the balance is the sum of its moves. */
    static final class Move {
        long t;
        String client, kind;             // DEPOSIT WITHDRAW PL COMMISSION INTEREST PREMIUM
        BigDecimal amount;               // signed
        String ref;
    }

    /** An open position (FXOrderOpen); option fields set for payout/general options. */
    static final class Position {
        long id;
        int order, ticket, mc, side, orderType = 1, sourceType = 6;
        String client, agentCode, refId;
        BigDecimal size, outstanding, openPrice, requestedPrice;
        long tCreate, tFill, tClosed;
        AsOptions.Opt opt;               // null for spot FX

        int status() {
            if (outstanding.signum() == 0) return 3;
            return outstanding.compareTo(size) < 0 ? 2 : 1;
        }
    }

    /** One settlement of (part of) a position (FXOrderClose, sObjName FXOrderSettle). */
    static final class Settle {
        int settleId, order, ticket, mc, openSide, openOrder, settleType = 1, sourceType = 6;
        long openId, tOpen, tCreate, tExec;
        String client, agentCode, refId;
        BigDecimal size, price, openPrice, pl, commission = ZERO, orgSize;
        AsOptions.Opt opt;
    }

    static final class LimitOpen {
        long id, positionId, tCreate, tUpdate, tDone, tReached, expiry;
        int order, ticket, mc, side, validity, status = 9, changeId;
        String client, agentCode;
        BigDecimal size, filled = ZERO, limit, stop, stopLoss, takeProfit, fillPrice;
    }

    static final class LimitSettle {
        int id, order, ticket, mc, openSide, validity, status = 1, changeId;
        long positionId, tCreate, tUpdate, tDone, tReached, expiry;
        String client, agentCode;
        BigDecimal size, filled = ZERO, limit, stop, fillPrice;
    }

    /** Multi-client market order batch (GET_MARKET_ORDER_BATCH): every order fills at one price. */
    static final class Batch {
        int id, mc, side;
        long created;
        final Map<String, BigDecimal> sizes = new LinkedHashMap<>();
        final Set<String> done = new HashSet<>();
        BigDecimal price;
    }

    // ------------------------------------------------------------------ loading

    void load() throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(openUsersFile(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        branchCode = intOf(p, "branch.code", branchCode);
        branchName = p.getProperty("branch.name", branchName);
        branchCompany = p.getProperty("branch.company", branchCompany);
        branchPhone = p.getProperty("branch.phone", branchPhone);
        currency = p.getProperty("branch.currency", currency);
        currencyType = intOf(p, "branch.currencyType", currencyType);
        calcDecimal = intOf(p, "branch.calcDecimal", calcDecimal);
        serverName = p.getProperty("branch.serverName", serverName);
        minWithdrawal = decOf(p, "branch.minWithdrawal", minWithdrawal);
        withdrawalAllowed = boolOf(p, "branch.withdrawalAllowed", withdrawalAllowed);
        maxOutstandingLots = decOf(p, "branch.maxOutstandingLots", maxOutstandingLots);
        for (String k : new TreeSet<>(p.stringPropertyNames())) {
            if (k.startsWith("branch.param.")) branchParams.put(k.substring(13), p.getProperty(k).trim());
        }
        for (String type : new String[] {"Client", "Agent"}) {
            security.put(type, new int[] {
                intOf(p, "security." + type + ".loginFailLock", 5),
                intOf(p, "security." + type + ".passwordAgeDay", 90),
                intOf(p, "security." + type + ".passwordRemindDay", 7),
                intOf(p, "security." + type + ".passwordMinLength", 6),
                intOf(p, "security." + type + ".passwordKeep", 3),
                intOf(p, "security." + type + ".passwordDisabled", 0)});
        }
        // products: PriceEngine's, with parameters from product.<marketCode>.*
        for (int mc : pe.marketCodes()) {
            Product pr = new Product();
            pr.mc = mc;
            pr.name = pe.name(mc);
            pr.decimals = pe.decimals(mc);
            String k = "product." + mc + ".";
            pr.contractSize = intOf(p, k + "contractSize", pr.contractSize);
            pr.minTrade = decOf(p, k + "minTrade", pr.minTrade);
            pr.tradeMultiple = decOf(p, k + "tradeMultiple", pr.tradeMultiple);
            pr.maxTrade = decOf(p, k + "maxTrade", pr.maxTrade);
            pr.decimalTrade = intOf(p, k + "decimalTrade", pr.decimalTrade);
            pr.dayMargin = decOf(p, k + "dayMargin", pr.dayMargin);
            pr.hedgeMargin = decOf(p, k + "hedgeMargin", pr.hedgeMargin);
            pr.tradability = intOf(p, k + "tradability", pr.tradability);
            pr.visibility = intOf(p, k + "visibility", pr.visibility);
            pr.minChange = intOf(p, k + "minChange", pr.minChange);
            pr.pipette = intOf(p, k + "pipette", pr.pipette);
            pr.limitPerm = intOf(p, k + "limitPerm", pr.limitPerm);
            pr.stopPerm = intOf(p, k + "stopPerm", pr.stopPerm);
            pr.limitVar = intOf(p, k + "limitVariation", pr.limitVar);
            pr.stopVar = intOf(p, k + "stopVariation", pr.stopVar);
            pr.sltpVar = intOf(p, k + "sltpVariation", pr.sltpVar);
            pr.ocoLimit = intOf(p, k + "ocoLimit", pr.ocoLimit);
            pr.ocoStop = intOf(p, k + "ocoStop", pr.ocoStop);
            pr.optionId = intOf(p, k + "optionId", 0);
            pr.optionType = intOf(p, k + "optionType", 0);
            pr.optionPremium = decOf(p, k + "optionPremium", pr.optionPremium);
            pr.payoutName = p.getProperty(k + "payoutName");
            pr.renewable = boolOf(p, k + "renewable", false);
            pr.cutTime = intOf(p, k + "cutTime", pr.cutTime);
            products.put(mc, pr);
        }
        // users: user.<loginId>.<field>
        Map<String, Map<String, String>> raw = new LinkedHashMap<>();
        for (String k : new TreeSet<>(p.stringPropertyNames())) {
            if (!k.startsWith("user.")) continue;
            int dot = k.lastIndexOf('.');
            String login = k.substring(5, dot);
            raw.computeIfAbsent(login, x -> new HashMap<>()).put(k.substring(dot + 1), p.getProperty(k).trim());
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Map<String, String>> e : raw.entrySet()) {
            Map<String, String> f = e.getValue();
            User u = new User();
            u.loginId = e.getKey();
            u.password = f.get("password");
            u.pin = f.getOrDefault("pin", "1234");
            u.agent = "agent".equalsIgnoreCase(f.get("type"));
            u.code = f.get("code");
            u.firstName = f.getOrDefault("firstName", u.loginId);
            u.lastName = f.getOrDefault("lastName", "");
            u.agentCode = f.get("agent");
            u.accountType = f.getOrDefault("accountType", "Standard");
            u.group = f.getOrDefault("group", u.code);
            u.otpSecret = f.get("otpSecret");
            u.mustChangePassword = Boolean.parseBoolean(f.getOrDefault("mustChangePassword", "false"));
            u.mustChangePin = Boolean.parseBoolean(f.getOrDefault("mustChangePin", "false"));
            u.passwordChanged = now - Long.parseLong(f.getOrDefault("passwordAgeDays", "0")) * DAY_MS;
            u.active = Boolean.parseBoolean(f.getOrDefault("active", "true"));
            u.tradeAllowed = Boolean.parseBoolean(f.getOrDefault("tradeAllowed", "true"));
            u.mmMode = Integer.parseInt(f.getOrDefault("mmMode", "0"));
            u.pammWeight = Integer.parseInt(f.getOrDefault("pammWeight", "1"));
            u.credit = new BigDecimal(f.getOrDefault("credit", "0"));
            u.dealerLots = f.containsKey("dealerLots") ? new BigDecimal(f.get("dealerLots")) : null;
            u.passwordHistory.add(u.password);
            u.dtChg = now;
            users.put(u.loginId.toLowerCase(), u);
            byCode.put(u.code, u);
            if (!u.agent) {
                Move m = new Move();
                m.t = 0;                                    // before any trade date: opening money
                m.client = u.code;
                m.kind = "DEPOSIT";
                m.amount = new BigDecimal(f.getOrDefault("balance", "0"));
                m.ref = "opening balance";
                moves.add(m);
            }
        }
    }

    private static InputStream openUsersFile() throws IOException {
        String name = "as-users.properties";
        String dir = System.getProperty("stubs.dir");
        if (dir != null && new File(dir, name).isFile()) return new FileInputStream(new File(dir, name));
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(new File(d, "stubs"), name);
            if (f.isFile()) return new FileInputStream(f);
        }
        InputStream in = AsData.class.getResourceAsStream("/stubs/" + name);
        if (in == null) in = AsData.class.getResourceAsStream(name);
        if (in == null) throw new IOException("stubs/" + name + " not found");
        return in;
    }

    private static int intOf(Properties p, String k, int def) {
        String v = p.getProperty(k);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    private static BigDecimal decOf(Properties p, String k, BigDecimal def) {
        String v = p.getProperty(k);
        return v == null ? def : new BigDecimal(v.trim());
    }

    private static boolean boolOf(Properties p, String k, boolean def) {
        String v = p.getProperty(k);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    // ------------------------------------------------------------------ lookups, ids, counters

    User user(String loginId) { return loginId == null ? null : users.get(loginId.toLowerCase()); }

    User client(String code) {
        User u = code == null ? null : byCode.get(code);
        return u != null && u.isClient() ? u : null;
    }

    Product product(int mc) { return products.get(mc); }

    List<User> clientsOf(User agent) {
        List<User> l = new ArrayList<>();
        for (User u : byCode.values()) if (u.isClient() && agent.code.equals(u.agentCode)) l.add(u);
        return l;
    }

    String newSessionId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("S");
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /** Marks the given parts of a client as changed: the counters the client compares in #22. */
    void touch(String clientCode, String... parts) {
        User c = client(clientCode);
        if (c == null) return;
        long v = ++version;
        for (String part : parts) {
            switch (part) {
                case "account": c.chgAccount = v; break;
                case "order": c.chgOrder = v; break;
                case "settle": c.chgOrderSettle = v; break;
                case "limitOpen": c.chgLimitOpen = v; break;
                case "limitSettle": c.chgLimitSettle = v; break;
                case "param": c.chgProductParam = v; break;
                case "discount": c.chgDiscount = v; break;
                default: throw new IllegalArgumentException(part);
            }
        }
        c.dtChg = Math.max(System.currentTimeMillis(), c.dtChg + 1);
    }

    // ------------------------------------------------------------------ time

    long dayStart(long t) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    long today() { return dayStart(System.currentTimeMillis()); }

    /** End of the validity of a limit order placed now: 3 daily, 4 good till Friday, 5 GTC. */
    long expiryOf(int validity, long now) {
        if (validity == 3) return dayStart(now) + DAY_MS;
        if (validity == 4) {
            Calendar c = Calendar.getInstance(tz);
            c.setTimeInMillis(dayStart(now));
            while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) c.add(Calendar.DAY_OF_MONTH, 1);
            return c.getTimeInMillis();
        }
        return Long.MAX_VALUE;
    }

    // ------------------------------------------------------------------ prices and money

    /** How long a quoted price stays dealable for an order that names it (ms). */
    static final long QUOTE_VALIDITY_MS = 5000;
    /** Recent quotes per market: {time, bid, ask}, newest last. */
    private final Map<Integer, java.util.ArrayDeque<Object[]>> recentQuotes = new HashMap<>();

    /** Remembers the current quotes (called on every tick) and forgets those past their validity. */
    void recordQuotes() {
        long now = System.currentTimeMillis();
        for (int mc : products.keySet()) {
            BigDecimal[] q = quote(mc);
            java.util.ArrayDeque<Object[]> dq = recentQuotes.computeIfAbsent(mc, k -> new java.util.ArrayDeque<>());
            dq.addLast(new Object[] {now, q[0], q[1]});
            while (!dq.isEmpty() && now - (Long) dq.peekFirst()[0] > QUOTE_VALIDITY_MS) dq.removeFirst();
        }
    }

    /** Whether price was quoted on the given side (0 bid, 1 ask) of a market within the validity window. */
    boolean recentlyQuoted(int mc, int quoteSide, BigDecimal price) {
        java.util.ArrayDeque<Object[]> dq = recentQuotes.get(mc);
        long now = System.currentTimeMillis();
        if (dq == null) return false;
        for (Object[] q : dq) {
            if (now - (Long) q[0] <= QUOTE_VALIDITY_MS && ((BigDecimal) q[1 + quoteSide]).compareTo(price) == 0) return true;
        }
        return false;
    }

    /** {bid, ask} read together. */
    BigDecimal[] quote(int mc) {
        synchronized (pe) {
            return new BigDecimal[] {pe.bid(mc), pe.ask(mc)};
        }
    }

    BigDecimal mid(int mc) {
        BigDecimal[] q = quote(mc);
        return q[0].add(q[1]).divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
    }

    BigDecimal money(BigDecimal v) { return v.setScale(calcDecimal, RoundingMode.HALF_UP); }

    /**
     * P/L of size lots bought (side 0) or sold (side 1) at open and settled at close, in the branch
     * currency: quote-currency P/L converted through the settle price (USD/xxx) or through another
     * product's price for crosses.
     */
    BigDecimal pl(Product p, int side, BigDecimal size, BigDecimal open, BigDecimal close) {
        BigDecimal diff = side == 0 ? close.subtract(open) : open.subtract(close);
        BigDecimal plQuote = diff.multiply(size).multiply(BigDecimal.valueOf(p.contractSize));
        return money(toBranch(p, plQuote, close));
    }

    BigDecimal toBranch(Product p, BigDecimal amountInQuote, BigDecimal settlePrice) {
        if (p.quote().equals(currency)) return amountInQuote;
        if (p.base().equals(currency)) return amountInQuote.divide(settlePrice, 10, RoundingMode.HALF_UP);
        for (Product o : products.values()) {
            if (o.base().equals(currency) && o.quote().equals(p.quote()))
                return amountInQuote.divide(mid(o.mc), 10, RoundingMode.HALF_UP);
            if (o.quote().equals(currency) && o.base().equals(p.quote()))
                return amountInQuote.multiply(mid(o.mc));
        }
        return amountInQuote;
    }

    /** MatrixPL row for a product: {operator1, currency1}; operator 2 divides, 1 multiplies, currency 0 = settle price. */
    int[] matrixOf(Product p) {
        if (p.quote().equals(currency)) return null;
        if (p.base().equals(currency)) return new int[] {2, 0};
        for (Product o : products.values()) {
            if (o.base().equals(currency) && o.quote().equals(p.quote())) return new int[] {2, o.mc};
            if (o.quote().equals(currency) && o.base().equals(p.quote())) return new int[] {1, o.mc};
        }
        return null;
    }

    BigDecimal floatingPL(Position pos) {
        if (pos.opt != null || pos.outstanding.signum() == 0) return ZERO;
        BigDecimal[] q = quote(pos.mc);
        return pl(product(pos.mc), pos.side, pos.outstanding, pos.openPrice, pos.side == 0 ? q[0] : q[1]);
    }

    /** Current market price a position would settle at. */
    BigDecimal settlePrice(Position pos) {
        BigDecimal[] q = quote(pos.mc);
        return pos.side == 0 ? q[0] : q[1];
    }

    List<Position> openPositions(String client) {
        List<Position> l = new ArrayList<>();
        for (Position p : positions) if (p.client.equals(client) && p.outstanding.signum() > 0) l.add(p);
        return l;
    }

    BigDecimal floatingPL(String client) {
        BigDecimal s = ZERO;
        for (Position p : openPositions(client)) s = s.add(floatingPL(p));
        return money(s);
    }

    /** Balance before time t (all moves with t' < t). */
    BigDecimal balanceBefore(String client, long t) {
        BigDecimal s = ZERO;
        for (Move m : moves) if (m.client.equals(client) && m.t < t) s = s.add(m.amount);
        return s;
    }

    BigDecimal balance(String client) { return balanceBefore(client, Long.MAX_VALUE); }

    /** Sum of the moves of one kind within [from, to). */
    BigDecimal sum(String client, String kind, long from, long to) {
        BigDecimal s = ZERO;
        for (Move m : moves) if (m.client.equals(client) && m.kind.equals(kind) && m.t >= from && m.t < to) s = s.add(m.amount);
        return s;
    }

    void book(String client, String kind, BigDecimal amount, String ref) {
        Move m = new Move();
        m.t = System.currentTimeMillis();
        m.client = client;
        m.kind = kind;
        m.amount = amount;
        m.ref = ref;
        moves.add(m);
    }

    /**
     * Necessary margin per product: the net size at the day margin plus twice the hedged size at
     * the hedge margin (the client's ProductMarginSummary rule). extra = {mc, side, size} of an
     * order about to open, or null.
     */
    BigDecimal necessaryMargin(String client, int[] extraMcSide, BigDecimal extraSize) {
        Map<Integer, BigDecimal[]> sizes = new TreeMap<>();
        for (Position p : openPositions(client)) {
            if (p.opt != null) continue;
            sizes.computeIfAbsent(p.mc, k -> new BigDecimal[] {ZERO, ZERO})[p.side] =
                sizes.get(p.mc)[p.side].add(p.outstanding);
        }
        if (extraMcSide != null) {
            BigDecimal[] s = sizes.computeIfAbsent(extraMcSide[0], k -> new BigDecimal[] {ZERO, ZERO});
            s[extraMcSide[1]] = s[extraMcSide[1]].add(extraSize);
        }
        BigDecimal nm = ZERO;
        for (Map.Entry<Integer, BigDecimal[]> e : sizes.entrySet()) {
            Product pr = product(e.getKey());
            BigDecimal buy = e.getValue()[0], sell = e.getValue()[1];
            BigDecimal hedged = buy.min(sell);
            BigDecimal net = buy.max(sell).subtract(hedged);
            nm = nm.add(pr.dayMargin.multiply(net)).add(pr.hedgeMargin.multiply(hedged).multiply(BigDecimal.valueOf(2)));
        }
        return money(nm);
    }

    /** Effective margin: balance + floating P/L + credit - option lock amounts. */
    BigDecimal effectiveMargin(String client) {
        User c = client(client);
        return money(balance(client).add(floatingPL(client)).add(c == null ? ZERO : c.credit));
    }

    BigDecimal variationMargin(String client) {
        return effectiveMargin(client).subtract(necessaryMargin(client, null, null));
    }

    // ------------------------------------------------------------------ security

    int[] securityOf(boolean agent) { return security.get(agent ? "Agent" : "Client"); }

    /**
     * nSecurityStatus of a login: -1 both passwords must change, -3 the password, -4 the service
     * password (an expired password counts as must change), N > 0 days left when within the
     * reminder period, -2 normal.
     */
    int securityStatus(User u) {
        int[] s = securityOf(u.agent);
        boolean pinNeeded = u.mustChangePin && !u.agent && s[5] == 0;
        long ageDays = (System.currentTimeMillis() - u.passwordChanged) / DAY_MS;
        boolean expired = s[1] > 0 && ageDays >= s[1];
        boolean pwdNeeded = u.mustChangePassword || expired;
        if (pwdNeeded && pinNeeded) return -1;
        if (pwdNeeded) return -3;
        if (pinNeeded) return -4;
        if (s[1] > 0 && s[2] > 0 && s[1] - ageDays <= s[2]) return (int) (s[1] - ageDays);
        return -2;
    }
}
