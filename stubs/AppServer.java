// Stands in for the forex application server (AS): the TCP server the app's apicore
// (ControlManager / RequestManager / TradeManager) talks to. Frames are the project's own GMessage
// (long length + header + CRC), requests are TRecords built by model.CommandBuilder (tag 100 =
// command name, params from tag 0), replies are header 1 (int), 2 (NResultSet), 5 (text) or
// 6 (NRecord). One reply per request, nothing unsolicited. All state is in memory (AsData); prices
// come from PriceEngine. Split by area: AppServer (sockets, dispatch, sessions, login, passwords,
// OTP, polling, settings, price maps), AsTrading, AsAccounts, AsOptions, AsRecords, AsData.
//
// Users and accounts are read from stubs/as-users.properties at start:
//   login id   password   service pw  kind / client code
//   demo       demo1234   1234        client C1001, account type "Standard" (group with demo.p)
//   demo.p     demo1234   1234        client C1002, account type "Premium" (internal transfer / switch target)
//   otp        otp12345   1234        client C2001 with 2FA: TOTP secret JBSWY3DPEHPK3PXP (RFC 6238, SHA1, 30 s, 6 digits)
//   expired    expired1   1234        client C3001 whose password has expired: must change it (nSecurityStatus -3)
//   agent      agent123   -           agent A100, PAMM mode 1, clients below
//   c5001      c5001pw    1234        client C5001 of agent A100 (agent activates it with "c5001pw"), PAMM weight 5
//   c5002      c5002pw    1234        client C5002 of agent A100 (agent activates it with "c5002pw"), PAMM weight 3
package stubs;

import com.zalrilio.model.MatrixPL;
import com.zalrilio.model.MatrixPLKey;
import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NEncoding;
import com.zalrilio.msg.rec.NField;
import com.zalrilio.msg.rec.NIntField;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;
import com.zalrilio.msg.rec.NStringField;
import com.zalrilio.msg.rec.TRecord;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    private static final List<AppServer> RUNNING = new CopyOnWriteArrayList<>();
    private static boolean tickHooked;

    private final int port;
    private volatile boolean running;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    final AsData data = new AsData();
    final AsRecords records = new AsRecords(data);
    final AsTrading trading = new AsTrading(this, data, records);
    final AsAccounts accounts = new AsAccounts(this, data, records);
    final AsOptions options = new AsOptions(this, data, records);

    public AppServer(int port) {
        this.port = port;
        data.options = options;
    }

    public synchronized void start() {
        if (running) return;
        try {
            if (data.users.isEmpty()) data.load();
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (IOException e) {
            throw new IllegalStateException("AS stand-in cannot start on port " + port, e);
        }
        running = true;
        synchronized (AppServer.class) {
            if (!tickHooked) {
                tickHooked = true;
                PriceEngine.get().addTickListener(AppServer::tickAll);
            }
        }
        synchronized (data) {
            data.recordQuotes();
        }
        RUNNING.add(this);
        PriceEngine.get().start();
        acceptor = new Thread(this::acceptLoop, "AS-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() {
        running = false;
        RUNNING.remove(this);
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
    }

    private static void tickAll() {
        for (AppServer s : RUNNING) {
            synchronized (s.data) {
                try {
                    s.trading.onTick();
                    s.options.onTick();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ------------------------------------------------------------------ sockets and frames

    /** One client socket; remembers the session it logged in or re-authenticated with. */
    static final class Conn {
        AsData.Session session;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "AS-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket socket) {
        Conn conn = new Conn();
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (running) {
                GMessage request = readFrame(in);
                if (request == null) break;
                GMessage reply = handle(conn, request);
                out.write(reply.toByteArray(false));
                out.flush();
            }
        } catch (EOFException | SocketException e) {
            // client closed (the app closes with RST)
        } catch (IOException | MessageException e) {
            if (running) System.err.println("AS stand-in: dropped connection: " + e);
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads one GMessage frame as FXClientConnection writes it; null at end of stream. */
    static GMessage readFrame(InputStream in) throws IOException, MessageException {
        int flags = in.read();
        if (flags < 0) return null;
        boolean longMsg = (flags & 0x01) != 0;
        int lenBytes = longMsg ? 4 : 2;
        byte[] head = readFully(in, lenBytes);
        int total = longMsg ? QuickByteBuffer.byteArrayToInt(head, 0) : (QuickByteBuffer.byteArrayToShort(head, 0) & 0xffff);
        if (total < 1 + lenBytes || total > 64 * 1024 * 1024) throw new MessageException("bad frame length " + total);
        byte[] buf = new byte[total];
        buf[0] = (byte) flags;
        System.arraycopy(head, 0, buf, 1, lenBytes);
        byte[] rest = readFully(in, total - 1 - lenBytes);
        System.arraycopy(rest, 0, buf, 1 + lenBytes, rest.length);
        GMessage msg = new GMessage(1024, 1024, 1024);
        if (!msg.parse(buf, total)) throw new MessageException("incomplete frame");
        return msg;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int k = in.read(b, off, n - off);
            if (k < 0) throw new EOFException();
            off += k;
        }
        return b;
    }

    // ------------------------------------------------------------------ requests and replies

    /** A request: the command record and its parameters by tag (0, 1, 2, ...). */
    static final class Req {
        final String cmd;
        final TRecord rec;
        final Conn conn;

        Req(String cmd, TRecord rec, Conn conn) {
            this.cmd = cmd;
            this.rec = rec;
            this.conn = conn;
        }

        Object v(int tag) {
            try {
                return rec.containsTag(tag) ? rec.getObjectValueByTag(tag) : null;
            } catch (FieldNotFoundException e) {
                return null;
            }
        }

        String s(int tag) {
            Object o = v(tag);
            return o == null ? null : o.toString();
        }

        Integer i(int tag) {
            Object o = v(tag);
            if (o == null) return null;
            if (o instanceof Number) return ((Number) o).intValue();
            if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
            return Integer.valueOf(o.toString().trim());
        }

        Long l(int tag) {
            Object o = v(tag);
            if (o == null) return null;
            if (o instanceof Number) return ((Number) o).longValue();
            return Long.valueOf(o.toString().trim());
        }

        boolean b(int tag) {
            Object o = v(tag);
            if (o instanceof Boolean) return (Boolean) o;
            if (o instanceof Number) return ((Number) o).intValue() == 1;
            return o != null && Boolean.parseBoolean(o.toString());
        }

        BigDecimal d(int tag) {
            Object o = v(tag);
            if (o == null) return null;
            if (o instanceof BigDecimal) return (BigDecimal) o;
            return new BigDecimal(o.toString().trim());
        }

        Timestamp t(int tag) {
            Object o = v(tag);
            if (o instanceof Timestamp) return (Timestamp) o;
            if (o instanceof java.util.Date) return new Timestamp(((java.util.Date) o).getTime());
            return null;
        }

        byte[] ba(int tag) {
            Object o = v(tag);
            return o instanceof byte[] ? (byte[]) o : null;
        }
    }

    /** A reply frame: header 1 int, 2 result set, 5 text, 6 record. */
    static final class Rep {
        final byte header;
        final Object body;

        private Rep(int header, Object body) {
            this.header = (byte) header;
            this.body = body;
        }

        static Rep integer(int v) { return new Rep(1, v); }
        static Rep set(NResultSet rs) { return new Rep(2, rs); }
        static Rep text(String s) { return new Rep(5, s); }
        static Rep record(NRecord rec) { return new Rep(6, rec); }

        GMessage toMessage() throws MessageException {
            GMessage msg = new GMessage(true, false, true, true, 1024, 1024, 1024);
            msg.setHeader(header);
            NEncoding enc = new NEncoding();
            if (body instanceof Integer) new NIntField("", (Integer) body).writeTo(msg, enc, false);
            else if (body instanceof String) new NStringField("", (String) body).writeTo(msg, enc, false);
            else if (body instanceof NResultSet) ((NResultSet) body).writeTo(msg, enc);
            else ((NRecord) body).writeTo(msg, enc);
            msg.pack();
            return msg;
        }
    }

    /** The session id of a command is unknown, logged out or taken over. */
    static final class NotAuth extends RuntimeException {
        NotAuth() {
            super(null, null, false, false);
        }
    }

    /** A request the server cannot process: answered with "Error!". */
    static final class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    /** ";A;B;" / "A;B" -> {"A", "B"} (empty parts dropped). */
    static String[] list(String s) {
        if (s == null) return new String[0];
        List<String> l = new ArrayList<>();
        for (String p : s.split(";")) if (!p.trim().isEmpty()) l.add(p.trim());
        return l.toArray(new String[0]);
    }

    /**
     * The valid session named by parameter idx (or, for idx < 0 or an absent id, the socket's);
     * binds the socket to it. Throws NotAuth when there is none.
     */
    AsData.Session session(Req q, int idx) {
        String sid = idx >= 0 ? q.s(idx) : null;
        AsData.Session s = sid != null ? data.sessions.get(sid) : q.conn.session;
        if (s == null || !s.valid || s.loggedOut) throw new NotAuth();
        s.lastSeen = System.currentTimeMillis();
        q.conn.session = s;
        return s;
    }

    private GMessage handle(Conn conn, GMessage request) throws MessageException {
        Rep rep;
        String cmd = "?";
        try {
            if (request.getHeader() != 0) {
                rep = Rep.text("Error!");       // batches (header 1) are not used by the app
            } else {
                TRecord rec = TRecord.readFrom(request);
                cmd = rec.getStringValueByTag(100);
                Req q = new Req(cmd, rec, conn);
                synchronized (data) {
                    rep = dispatch(q);
                }
            }
        } catch (NotAuth e) {
            rep = Rep.text("Not Yet Authenticated!");
        } catch (Failure e) {
            System.err.println("AS stand-in: " + cmd + ": " + e.getMessage());
            rep = Rep.text("Error!");
        } catch (RuntimeException | MessageException e) {
            System.err.println("AS stand-in: " + cmd + " failed: " + e);
            e.printStackTrace();
            rep = Rep.text("Error!");
        }
        return rep.toMessage();
    }

    private Rep dispatch(Req q) throws MessageException {
        switch (q.cmd) {
            // session, login, security
            case "LOGIN_USER_BY_FRONT_END_EX2": return login(q, q.s(0), q.s(1), q.b(2));
            case "LOGIN_USER_EX2": return login(q, q.s(0), q.s(1), q.b(2));
            case "AUTH_USER_EX": return authUser(q);
            case "GET_USER_CLIENT_CLUSTER_VIEW_GET": return accounts.clusterView(q);
            case "LOGIN_USER_BY_AUTO_SWITCH": return loginByAutoSwitch(q);
            case "LOGIN_USER_CLIENT_BY_AUTO_SWITCH": return accounts.loginClientsBySwitch(q);
            case "GET_SECURITY_SETTING": return securitySetting(q);
            case "GET_LATEST_SETTING_LIST": return latestSetting(q);
            case "SET_USER_PASSWORD": return setPassword(q);
            case "SET_USER_AGENT_PASSWORD": return setServicePassword(q);
            case "VERIFY_OTP": return verifyOtp(q);
            case "LOGOUT_USER": return logout(q);
            case "GET_USER_SESSION_OVERRIDE_CHECK_BY_AGENT": return overrideCheck(q);
            case "GET_BRANCH_CURR_TYPE": return branchCurrencyType(q);
            // start-up data, polling, prices
            case "GET_FOREX_PRODUCT_LIST": return productList(q);
            case "GET_ACCOUNT_OUTSTANDING_ORDER": return trading.accountOutstanding(q);
            case "GET_ACCOUNT_STATEMENT_SETTLE_ORDER": return trading.accountSettled(q);
            case "GET_CLIENT_LIST_WITH_EFFECTIVE_MARGIN_BY_AGENT": return accounts.agentClients(q);
            case "GET_MMMODE_TYPE": return accounts.mmModeType(q);
            case "GET_MMMODE": return accounts.mmMode(q);
            case "SET_MMMODE": return accounts.setMmMode(q);
            case "GET_CLIENT_UPDATE_MAP_LT": return clientUpdate(q);
            case "GET_PRODUCT_SETTING_LIST": return productSetting(q);
            case "GET_LATEST_CLOSING_LIST": return closingPrices(q);
            case "GET_OPEN_PRICE": return openPrices(q);
            case "GET_LATEST_CLOSE_EXCHANGE_LIST": return closeExchange(q);
            case "GET_LATEST_DATA_LIST_EX": return latestData(q);
            case "GET_DAILY_OPEN_ORDER_LIST_EX": return trading.dailyOpenList(q);
            case "GET_DAILY_SETTLE_ORDER_LIST_EX": return trading.dailySettleList(q);
            // spot trading
            case "OPEN_MARKET_ORDER": return trading.openMarketOrder(q);
            case "GET_MARKET_ORDER_BATCH": return trading.marketOrderBatch(q);
            case "SETTLE_MARKET_ORDER": return trading.settleMarketOrder(q);
            case "COMBINE_HEDGE_SETTLE_MARKET_ORDER": return trading.hedgeSettle(q);
            case "SET_LIMIT_OPEN_ORDER_SLTP": return trading.setLimitOpen(q);
            case "CANCEL_LIMIT_OPEN_ORDER": return trading.cancelLimitOpen(q);
            case "SET_LIMIT_SETTLE_ORDER": return trading.setLimitSettle(q);
            case "CANCEL_LIMIT_SETTLE_ORDER": return trading.cancelLimitSettle(q);
            // lists
            case "GET_CONSOLIDATE_ORDER": return trading.consolidateOrders(q);
            case "GET_LIMIT_OPEN_ORDER": return trading.limitOpenList(q);
            case "GET_LIMIT_SETTLE_ORDER": return trading.limitSettleList(q);
            case "GET_CONSOLIDATE_HISTORICAL_ORDER": return trading.consolidateHistory(q);
            case "GET_ACCOUNT_CONSOLIDATE_OUTSTANDING_ORDER": return trading.accountConsolidateOutstanding(q);
            case "GET_ACCOUNT_STATEMENT_CONSOLIDATE_SETTLE_ORDER": return trading.accountConsolidateSettled(q);
            case "GET_HISTORICAL_TRADING_LOG": return trading.tradingLog(q);
            case "GET_LIMIT_OPEN_HISTORY": return trading.limitOpenHistory(q);
            case "GET_LIMIT_SETTLE_HISTORY": return trading.limitSettleHistory(q);
            // money, agents
            case "GET_ACCOUNT_BALANCE": return accounts.accountBalance(q);
            case "SET_CLIENT_FUND_INTERNAL_TRANSFER": return accounts.internalTransfer(q);
            case "SET_CLIENT_FUNDEX": return accounts.withdraw(q);
            case "LOGIN_CLIENT": return accounts.loginClient(q);
            case "LOGOUT_CLIENT": return accounts.logoutClient(q);
            case "SEND_EXCEPTION_LOG": return exceptionLog(q);
            // options
            case "GET_PAYOUT_RATE": return options.payoutRates(q);
            case "OPEN_OPTION_ORDER": return options.openPayoutOption(q);
            case "GET_GEN_OPTION_PLAN": return options.plans(q);
            case "GENERAL_OPTION_ORDER_PRICING": return options.pricing(q);
            case "OPEN_GENERAL_OPTION_ORDER": return options.openGeneral(q);
            case "GET_GEN_OPTION_DNT_PLAN": return options.dntPlans(q);
            case "GET_GEN_OPTION_DNT_RETURN_RATE": return options.dntReturnRates(q);
            case "GET_GEN_OPTION_RETURN_RATE": return options.stbReturnRates(q);
            case "GENERAL_OPTION_ORDER_SETTLE_PRICING": return options.settlePricing(q);
            case "GENERAL_OPTION_EARLY_SETTLE": return options.earlySettle(q);
            default:
                throw new Failure("unknown command " + q.cmd);
        }
    }

    // ------------------------------------------------------------------ login and sessions

    /**
     * LOGIN_USER_BY_FRONT_END_EX2 / LOGIN_USER_EX2: 1 agent, 2 client, 10 wrong id or password,
     * 11 inactive, 13 a live session exists (override needed), 15 locked after too many failures,
     * 17 the client is active under its agent (override needed).
     */
    private Rep login(Req q, String loginId, String password, boolean override) {
        AsData.User u = data.user(loginId);
        if (u == null) return Rep.record(records.login(10, null, null, null));
        if (u.locked) return Rep.record(records.login(15, u, null, null));
        if (password == null || !password.equals(u.password)) {
            int lock = data.securityOf(u.agent)[0];
            if (++u.failCount >= lock && lock > 0) u.locked = true;
            return Rep.record(records.login(10, u, null, null));
        }
        u.failCount = 0;
        if (!u.active) return Rep.record(records.login(11, u, null, null));
        List<AsData.Session> live = new ArrayList<>();
        for (AsData.Session s : data.sessions.values()) if (s.user == u && s.live()) live.add(s);
        if (!live.isEmpty() && !override) return Rep.record(records.login(13, u, null, null));
        if (u.isClient() && u.agentSession != null && !u.agentSession.live()) {
            u.agentSession.clients.remove(u.code);          // the agent's session has ended or gone idle
            u.agentSession = null;
        }
        if (u.isClient() && u.agentSession != null && u.agentSession.clients.contains(u.code)) {
            if (!override) return Rep.record(records.login(17, u, null, 0));
            u.agentSession.clients.remove(u.code);
            u.agentSession.synced.remove(u.code);
            u.agentSession = null;
            u.overrideStatus = 3;
        }
        for (AsData.Session s : live) invalidate(s, u.agent ? 0 : 3);
        AsData.Session s = newSession(u);
        q.conn.session = s;
        return Rep.record(records.login(u.agent ? 1 : 2, u, s, null));
    }

    private AsData.Session newSession(AsData.User u) {
        AsData.Session s = new AsData.Session();
        s.sid = data.newSessionId();
        s.user = u;
        s.otpPending = u.otpSecret != null;
        if (u.isClient()) {
            s.clients.add(u.code);
            u.clientSession = s;
        }
        data.sessions.put(s.sid, s);
        return s;
    }

    /** Ends a session taken over by another login; its agent activations are dropped. */
    private void invalidate(AsData.Session s, int overrideStatus) {
        s.valid = false;
        s.overrideStatus = overrideStatus;
        release(s);
    }

    private void release(AsData.Session s) {
        for (String code : s.clients) {
            AsData.User c = data.client(code);
            if (c == null) continue;
            if (c.agentSession == s) c.agentSession = null;
            if (c.clientSession == s) c.clientSession = null;
        }
        if (s.user.agent) s.clients.clear();
    }

    /** AUTH_USER_EX [sid, bAgent, loginID]: the client list, or "Invalid Session!" for an ended session. */
    private Rep authUser(Req q) {
        AsData.Session s = data.sessions.get(q.s(0));
        NResultSet rs = new NResultSet();
        if (s == null || !s.valid || s.loggedOut || (q.s(2) != null && !q.s(2).equalsIgnoreCase(s.user.loginId))) {
            rs.add(new AsRecords.Row().s("sReturn", "Invalid Session!")
                .i("nLoginOverrideStatus", s == null ? -1 : s.overrideStatus).get());
            return Rep.set(rs);
        }
        s.lastSeen = System.currentTimeMillis();
        q.conn.session = s;
        if (s.user.isClient()) s.user.clientSession = s;
        return Rep.set(records.clients(s));
    }

    /** LOGIN_USER_BY_AUTO_SWITCH [old sid, new login id, bAgent, server, 6]: moves the session to another account of the group. */
    private Rep loginByAutoSwitch(Req q) {
        AsData.Session old = data.sessions.get(q.s(0));
        AsData.User target = data.user(q.s(1));
        if (old == null || !old.valid || old.loggedOut) return Rep.record(records.login(10, target, null, null));
        if (target == null || target.agent != old.user.agent || !target.group.equals(old.user.group))
            return Rep.record(records.login(10, target, null, null));
        if (!target.active) return Rep.record(records.login(11, target, null, null));
        for (AsData.Session s : data.sessions.values()) if (s.user == target && s.live() && s != old) invalidate(s, 3);
        old.loggedOut = true;
        release(old);
        AsData.Session s = newSession(target);
        s.otpPending = old.otpPending && target.otpSecret != null;
        data.groupLastType.put(target.group, target.accountType);
        q.conn.session = s;
        return Rep.record(records.login(target.agent ? 1 : 2, target, s, null));
    }

    /** LOGOUT_USER [sid, bAgent]: 1 done, 2 unknown session. */
    private Rep logout(Req q) {
        AsData.Session s = data.sessions.get(q.s(0));
        if (s == null) return Rep.integer(2);
        s.loggedOut = true;
        release(s);
        if (q.conn.session == s) q.conn.session = null;
        return Rep.integer(1);
    }

    /** GET_USER_SESSION_OVERRIDE_CHECK_BY_AGENT [";C1;C2;", branch]: how the clients were taken over (3 by client login, -1 none). */
    private Rep overrideCheck(Req q) {
        int status = -1;
        for (String code : list(q.s(0))) {
            AsData.User c = data.client(code);
            if (c != null && c.overrideStatus > status) status = c.overrideStatus;
        }
        NResultSet rs = new NResultSet();
        rs.add(new AsRecords.Row().i("nLoginOverrideStatus", status).get());
        return Rep.set(rs);
    }

    private Rep branchCurrencyType(Req q) {
        NResultSet rs = new NResultSet();
        rs.add(new AsRecords.Row().i("nBranchCode", data.branchCode).i("nBranchCurrencyType", data.currencyType)
            .s("sCurrencyDescription", data.currency).get());
        return Rep.set(rs);
    }

    private Rep securitySetting(Req q) {
        NResultSet rs = new NResultSet();
        rs.add(records.security("Agent".equalsIgnoreCase(q.s(1))));
        return Rep.set(rs);
    }

    // ------------------------------------------------------------------ passwords and OTP

    /** SET_USER_PASSWORD [sid, bAgent, old, new]: 1 done, 10 wrong password, 11 too short, 12 reused. */
    private Rep setPassword(Req q) {
        AsData.Session s = session(q, 0);
        AsData.User u = s.user;
        String oldPw = q.s(2), newPw = q.s(3);
        if (oldPw == null || !oldPw.equals(u.password)) return Rep.integer(10);
        int[] sec = data.securityOf(u.agent);
        if (newPw == null || newPw.length() < sec[3]) return Rep.integer(11);
        int keep = Math.max(1, sec[4]);
        List<String> h = u.passwordHistory;
        if (h.subList(Math.max(0, h.size() - keep), h.size()).contains(newPw)) return Rep.integer(12);
        u.password = newPw;
        h.add(newPw);
        u.passwordChanged = System.currentTimeMillis();
        u.mustChangePassword = false;
        return Rep.integer(1);
    }

    /** SET_USER_AGENT_PASSWORD [sid, old, new] (service password): 1 done, 10 wrong, 11 length outside the branch limits. */
    private Rep setServicePassword(Req q) {
        AsData.Session s = session(q, 0);
        AsData.User u = s.user;
        String oldPin = q.s(1), newPin = q.s(2);
        if (oldPin == null || !oldPin.equals(u.pin)) return Rep.integer(10);
        int min = Integer.parseInt(data.branchParams.getOrDefault("nClientServicePasswordMinLength", "4"));
        int max = Integer.parseInt(data.branchParams.getOrDefault("nClientServicePasswordMaxLength", "6"));
        if (newPin == null || newPin.length() < min || newPin.length() > max) return Rep.integer(11);
        u.pin = newPin;
        u.mustChangePin = false;
        return Rep.integer(1);
    }

    /** VERIFY_OTP [loginID, secret, code]: RFC 6238 TOTP, one step of clock drift either way. */
    private Rep verifyOtp(Req q) {
        AsData.User u = data.user(q.s(0));
        String secret = q.s(1), code = q.s(2);
        boolean ok = u != null && u.otpSecret != null && u.otpSecret.equalsIgnoreCase(secret) && code != null
            && totpMatches(u.otpSecret, code.trim(), System.currentTimeMillis());
        if (ok) {
            for (AsData.Session s : data.sessions.values()) if (s.user == u) s.otpPending = false;
        }
        NResultSet rs = new NResultSet();
        rs.add(new AsRecords.Row().i("nResult", ok ? 1 : 0).s("sMessage", ok ? "Success" : "Invalid One-Time Password").get());
        return Rep.set(rs);
    }

    static boolean totpMatches(String base32Secret, String code, long now) {
        byte[] key = base32(base32Secret);
        long step = now / 30000L;
        for (long i = -1; i <= 1; i++) if (totp(key, step + i).equals(code)) return true;
        return false;
    }

    static String totp(byte[] key, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int o = h[h.length - 1] & 0x0f;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : s.toUpperCase().replace("=", "").replace(" ", "").toCharArray()) {
            int v = alphabet.indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("not base32: " + s);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ products, polling, settings

    /** GET_FOREX_PRODUCT_LIST [trade date, client, branch, sid]. */
    private Rep productList(Req q) {
        AsData.Session s = session(q, 3);
        String client = q.s(1);
        if (client == null || !s.clients.contains(client)) throw new Failure("client " + client + " not in session");
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Product p : data.products.values()) if (p.visibility != 0) rows.add(records.product(p));
        return Rep.set(AsRecords.rs(rows));
    }

    /**
     * GET_CLIENT_UPDATE_MAP_LT [sid, bAgent, client list (lite or full), nChgOverall]. Lite: tells
     * whether anything of the session's clients changed (isClientUpdated 1). Full: the client list
     * with the new counters plus every list whose counter differs from the one the app holds (all of
     * them for a client this session has not been sent yet). The branch setting whenever the app's
     * nChgOverall is not the server's.
     */
    private Rep clientUpdate(Req q) throws MessageException {
        AsRecords.Row out = new AsRecords.Row().t("serverTime", System.currentTimeMillis());
        AsData.Session s = data.sessions.get(q.s(0));
        if (s == null || !s.valid || s.loggedOut) {
            out.s("isSessionValid", "0").i("nLoginOverrideStatus", s == null ? -1 : s.overrideStatus);
            return Rep.record(out.get());
        }
        s.lastSeen = System.currentTimeMillis();
        q.conn.session = s;
        out.s("isSessionValid", "1");
        Long appChgOverall = q.l(3);
        if (appChgOverall == null || appChgOverall != data.chgOverall) out.ba("branchSetting", AsRecords.gz(records.branchSetting()));

        Map<String, NRecord> sent = new LinkedHashMap<>();
        boolean lite = true;
        try {
            NResultSet rs = ModelHelper.compressByteToNResultSet(q.ba(2));
            for (int i = 0; rs != null && i < rs.getRecordCount(); i++) {
                NRecord rec = rs.getRecord(i);
                sent.put(rec.getStringValueByTag("sClientCode"), rec);
                Boolean b = rec.getBooleanValueByTag("bLite");
                lite = b == null || b;
            }
        } catch (IOException e) {
            throw new Failure("bad client list: " + e);
        }
        boolean listChanged = !sent.keySet().equals(new HashSet<>(s.clients));
        Set<String> changed = new HashSet<>();       // list kinds to send
        for (String code : s.clients) {
            AsData.User c = data.client(code);
            NRecord rec = sent.get(code);
            if (c == null) continue;
            if (rec == null || !s.synced.contains(code)) {
                changed.addAll(List.of("account", "param", "order", "settle", "limitOpen", "limitSettle", "discount"));
                continue;
            }
            if (lite) {
                java.sql.Date dt = rec.getDateValueByTag("dtChgTimestamp");
                if (dt == null || dt.getTime() != c.dtChg) changed.add("any");
            } else {
                if (!eq(rec, "nChgAccount", c.chgAccount)) changed.add("account");
                if (!eq(rec, "nChgProductParam", c.chgProductParam)) changed.add("param");
                if (!eq(rec, "nChgOrder", c.chgOrder)) changed.add("order");
                if (!eq(rec, "nChgOrderSettle", c.chgOrderSettle)) changed.add("settle");
                if (!eq(rec, "nChgLimitOpen", c.chgLimitOpen)) changed.add("limitOpen");
                if (!eq(rec, "nChgLimitSettle", c.chgLimitSettle)) changed.add("limitSettle");
                if (!eq(rec, "nChgDiscount", c.chgDiscount)) changed.add("discount");
                java.sql.Date dt = rec.getDateValueByTag("dtChgTimestamp");
                if (dt == null || dt.getTime() != c.dtChg) changed.add("any");
            }
        }
        boolean updated = listChanged || !changed.isEmpty();
        out.i("isClientUpdated", updated ? 1 : 0);
        if (!updated || (lite && !sent.isEmpty())) return Rep.record(out.get());

        List<String> cl = s.clients;
        out.ba("clientList", AsRecords.gz(records.clients(s)));
        if (changed.contains("account")) {
            List<NRecord> rows = new ArrayList<>();
            for (String code : cl) rows.add(records.account(data.client(code)));
            out.ba("clientAccountList", AsRecords.gz(AsRecords.rs(rows)));
        }
        if (changed.contains("discount")) out.ba("clientDiscountList", AsRecords.gz(new NResultSet()));
        if (changed.contains("param")) out.ba("clientProductParamList", AsRecords.gz(AsRecords.rs(paramRows(s))));
        if (changed.contains("order")) {
            out.ba("outstandingOrderList", AsRecords.gz(AsRecords.rs(trading.outstandingRows(cl))));
            out.ba("dailyOrderList", AsRecords.gz(AsRecords.rs(trading.dailyOpenRows(cl))));
        }
        if (changed.contains("settle")) out.ba("dailyOrderSettleList", AsRecords.gz(AsRecords.rs(trading.dailySettleRows(cl))));
        if (changed.contains("limitOpen")) out.ba("limitOpenList", AsRecords.gz(AsRecords.rs(trading.limitOpenRows(cl, null))));
        if (changed.contains("limitSettle"))
            out.ba("limitSettleList", AsRecords.gz(AsRecords.rs(trading.limitSettleRows(cl, null))));
        s.synced.addAll(cl);
        return Rep.record(out.get());
    }

    private static boolean eq(NRecord rec, String tag, long v) throws FieldNotFoundException {
        if (!rec.containsTag(tag)) return false;
        Long x = rec.getLongValueByTag(tag);
        return x != null && x == v;
    }

    /** Product parameters of the session's clients, and an agent's own (its Quote tab reads them by its code). */
    List<NRecord> paramRows(AsData.Session s) {
        List<NRecord> rows = new ArrayList<>();
        List<String> codes = new ArrayList<>(s.clients);
        if (s.user.agent) codes.add(0, s.user.code);
        for (String code : codes) {
            AsData.User c = data.byCode.get(code);
            if (c == null) continue;
            for (AsData.Product p : data.products.values()) rows.add(records.productParam(c, p));
        }
        return rows;
    }

    /**
     * GET_LATEST_SETTING_LIST [sid, bAgent, branch]: NRecord of four compressed parts, in this
     * order (FEControlManager reads them by index): [0] branchSetting (NRecord),
     * [1] clientProductParamList, [2] clientAccountList, [3] clientList (NResultSets, rows with
     * sObjName as in #22).
     */
    private Rep latestSetting(Req q) {
        AsData.Session s = session(q, 0);
        List<NRecord> accountsRows = new ArrayList<>();
        for (String code : s.clients) accountsRows.add(records.account(data.client(code)));
        return Rep.record(new AsRecords.Row().ba("branchSetting", AsRecords.gz(records.branchSetting()))
            .ba("clientProductParamList", AsRecords.gz(AsRecords.rs(paramRows(s))))
            .ba("clientAccountList", AsRecords.gz(AsRecords.rs(accountsRows)))
            .ba("clientList", AsRecords.gz(records.clients(s))).get());
    }

    /**
     * GET_LATEST_DATA_LIST_EX [sid, bAgent]: NRecord of the five order lists of the session's
     * clients, compressed NResultSets named as in #22.
     */
    private Rep latestData(Req q) {
        AsData.Session s = session(q, 0);
        List<String> cl = s.clients;
        return Rep.record(new AsRecords.Row()
            .ba("outstandingOrderList", AsRecords.gz(AsRecords.rs(trading.outstandingRows(cl))))
            .ba("dailyOrderList", AsRecords.gz(AsRecords.rs(trading.dailyOpenRows(cl))))
            .ba("dailyOrderSettleList", AsRecords.gz(AsRecords.rs(trading.dailySettleRows(cl))))
            .ba("limitOpenList", AsRecords.gz(AsRecords.rs(trading.limitOpenRows(cl, null))))
            .ba("limitSettleList", AsRecords.gz(AsRecords.rs(trading.limitSettleRows(cl, null)))).get());
    }

    /** Time the day's closing / open prices last changed: start-up or the price engine's (UTC) day roll. */
    private long priceMapTime() {
        long utcDay = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return Math.max(data.startTime, utcDay);
    }

    private NRecord closingMap() {
        NRecord rec = new NRecord();
        for (AsData.Product p : data.products.values()) {
            rec.add(String.valueOf(p.mc), "null" + ModelHelper.SEPARATOR + data.pe.prevClose(p.mc).toPlainString());
        }
        return rec;
    }

    private NRecord openMap() {
        NRecord rec = new NRecord();
        for (AsData.Product p : data.products.values()) rec.add(String.valueOf(p.mc), data.pe.open(p.mc).toPlainString());
        return rec;
    }

    /** Price-map reply: the map plus dtLastUpdate, or only dtMaxUpdate when the app already has it. */
    private Rep priceMap(Req q, NRecord map) {
        long t = priceMapTime();
        Timestamp last = q.t(1);
        if (last != null && last.getTime() >= t) return Rep.record(new AsRecords.Row().tn("dtMaxUpdate", last).get());
        if (map == null) map = new NRecord();
        map.add("dtLastUpdate", new Timestamp(t));
        return Rep.record(map);
    }

    private Rep closingPrices(Req q) { return priceMap(q, closingMap()); }

    private Rep openPrices(Req q) { return priceMap(q, openMap()); }

    /** GET_LATEST_CLOSE_EXCHANGE_LIST: no close exchange rates (USD branch), only the update time. */
    private Rep closeExchange(Req q) { return priceMap(q, null); }

    /** GET_PRODUCT_SETTING_LIST: [0] MatrixPL map, [1] closing prices, [2] open prices, [3] MatrixRebase map, [4] close exchange rates. */
    private Rep productSetting(Req q) throws MessageException {
        session(q, 0);
        HashMap<MatrixPLKey, MatrixPL> matrix = new HashMap<>();
        int id = 1;
        for (AsData.Product p : data.products.values()) {
            int[] m = data.matrixOf(p);
            if (m == null) continue;
            matrix.put(new MatrixPLKey(data.currencyType, 0, p.mc), new MatrixPL(id++, data.currencyType, 0, p.mc, m[0], m[1], 0, 0));
        }
        try {
            return Rep.record(new AsRecords.Row().ba("matrixPL", ModelHelper.matrixPLMapToCompressByte(matrix))
                .ba("closingPrice", AsRecords.gz(closingMap())).ba("openPrice", AsRecords.gz(openMap()))
                .ba("matrixRebase", ModelHelper.matrixRebaseMapToCompressByte(new HashMap<>()))
                .ba("closeExRate", AsRecords.gz(new NRecord())).get());
        } catch (IOException e) {
            throw new Failure(e.toString());
        }
    }

    /** SEND_EXCEPTION_LOG [gzip'd ELInfo rows]: stored; nResult 1 lets the app clear its queue. */
    private Rep exceptionLog(Req q) {
        int n = 0;
        try {
            NResultSet rs = ModelHelper.compressByteToNResultSet(q.ba(0));
            for (int i = 0; rs != null && i < rs.getRecordCount(); i++) {
                NRecord rec = rs.getRecord(i);
                Map<String, Object> row = new LinkedHashMap<>();
                for (int f = 0; f < rec.getFieldCount(); f++) {
                    NField<?> field = rec.getFieldByIndex(f);
                    row.put(field.getTag(), field.getValue());
                }
                data.exceptionLog.add(Collections.unmodifiableMap(row));
                n++;
            }
        } catch (IOException | MessageException e) {
            return Rep.record(new AsRecords.Row().i("nResult", 0).get());
        }
        return Rep.record(new AsRecords.Row().i("nResult", 1).i("nCount", n).get());
    }
}
