// Stand-in for the quote server (QS) that com.zalrilio.quote.StreamConnector talks to.
// Text mode (the main app, apicore/QSManager): requests end in '~'; after
// REQUEST_QUOTE_STREAM_START|<C/A/D>|<session>|<branch>|<interval ms or TICK>|N|Y|Y|Y|<quoteType>|~
// it answers with a snapshot line of all products, then every <interval> one line of the products
// whose prices changed ("desc|bid|ask|highBid|lowBid|HH:mm:ss|A|timestampMs|marketCode", records
// joined with '^'), or the heartbeat line "noData" when nothing changed.
// REQUEST_QUOTE_STREAM_MOBILE_CHANGE|<branch>|<quoteType>|<interval>~ resends a full snapshot and
// goes on at the new interval; REQUEST_QUOTE_STREAM_STOP~ ends the stream.
// Binary mode (the quote-only board, quote/QuoteOnly + BinaryPacketParser):
// REQUEST_QUOTE_STREAM_BINARY_START|...~ and then one frame per send, 02 <size BE short> <payload>
// <crc>, the payload holding every changed product, or the 2-byte heartbeat 01 00.
// Prices come from PriceEngine; the QS description of a product is PriceEngine.name().
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class QuoteServer {

    private static final String START = "REQUEST_QUOTE_STREAM_START";
    private static final String BINARY_START = "REQUEST_QUOTE_STREAM_BINARY_START";
    private static final String MOBILE_CHANGE = "REQUEST_QUOTE_STREAM_MOBILE_CHANGE";
    private static final String STOP = "REQUEST_QUOTE_STREAM_STOP";

    /** The client drops a stream that is silent for 5 s; a heartbeat goes out after 2 s. */
    private static final long HEARTBEAT_MS = 2000;
    /** Shortest interval served; TICK (0) follows the engine's ticks. */
    private static final long MIN_INTERVAL_MS = 100;

    private final int port;
    private final PriceEngine engine = PriceEngine.get();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private Thread acceptor;
    private boolean listening;

    public QuoteServer(int port) {
        this.port = port;
        // TICK-mode streams wait for the engine's next tick
        engine.addTickListener(() -> {
            for (Connection c : connections) c.onTick();
        });
    }

    public synchronized void start() {
        if (serverSocket != null) return;
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException("QS cannot listen on port " + port, e);
        }
        final ServerSocket ss = serverSocket;
        acceptor = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Connection c = new Connection(s);
                    connections.add(c);
                    c.reader.start();
                } catch (IOException e) {
                    if (!ss.isClosed()) log("accept failed: " + e);
                }
            }
        }, "QS-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + port);
    }

    public synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        serverSocket = null;
        for (Connection c : connections) c.close();
        connections.clear();
    }

    private static void log(String msg) {
        System.out.println("[QS] " + msg);
    }

    /** What was last sent for one product on one stream. */
    private static final class Sent {
        final BigDecimal bid, ask, high, low;

        Sent(BigDecimal bid, BigDecimal ask, BigDecimal high, BigDecimal low) {
            this.bid = bid;
            this.ask = ask;
            this.high = high;
            this.low = low;
        }

        boolean same(Sent o) {
            return o != null && bid.equals(o.bid) && ask.equals(o.ask) && high.equals(o.high) && low.equals(o.low);
        }
    }

    /** One product's prices read at one instant. */
    private static final class Price {
        final int marketCode;
        final String desc;
        final int decimals;
        final Sent values;
        final long timestamp;

        Price(int marketCode, String desc, int decimals, Sent values, long timestamp) {
            this.marketCode = marketCode;
            this.desc = desc;
            this.decimals = decimals;
            this.values = values;
            this.timestamp = timestamp;
        }
    }

    /** One client connection: a reader thread for requests and, once started, a streamer thread. */
    private final class Connection {
        final Socket socket;
        final Thread reader;
        Thread streamer;
        OutputStream out;

        // stream settings from the start / change requests
        boolean binary;
        boolean started;
        String clientType;
        String sessionID;
        int branch;
        int quoteType;
        long interval;              // 0 = TICK
        final Map<Integer, Sent> lastSent = new HashMap<>();
        long lastWrite;
        boolean promptLine;         // text mode: a second line right after the start reply
        long seenTick;
        volatile boolean closed;

        Connection(Socket socket) {
            this.socket = socket;
            this.reader = new Thread(this::readRequests, "QS-conn-" + socket.getPort());
            this.reader.setDaemon(true);
        }

        private void readRequests() {
            try {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                StringBuilder req = new StringBuilder();
                int b;
                while (!closed && (b = in.read()) != -1) {
                    if (b == '~') {
                        String r = req.toString().trim();
                        req.setLength(0);
                        if (r.length() > 0) handle(r);
                    } else {
                        req.append((char) b);
                    }
                }
            } catch (IOException e) {
                // the client resets its socket when it closes (SO_LINGER 0)
            } finally {
                close();
            }
        }

        private void handle(String request) throws IOException {
            String[] f = request.split("\\|", -1);
            String verb = f[0];
            if (verb.equals(START) || verb.equals(BINARY_START)) {
                start(verb.equals(BINARY_START), f);
            } else if (verb.equals(MOBILE_CHANGE)) {
                change(f);
            } else if (verb.equals(STOP)) {
                log("stream stop " + sessionID);
                close();
            } else {
                log("invalid request " + request);
                reject("Invalid_Request");
            }
        }

        /** START|clientType|session|branch|interval|dayEnd|highLow|time|active|quoteType|[extra|]... */
        private void start(boolean binaryMode, String[] f) throws IOException {
            synchronized (this) {
                binary = binaryMode;
            }
            if (started || f.length < 11) {
                reject("Invalid_Request");
                return;
            }
            String type = f[1];
            String session = f[2];
            long newInterval;
            int newBranch;
            int newQuoteType;
            try {
                newBranch = Integer.parseInt(f[3]);
                newInterval = "TICK".equals(f[4]) ? 0 : Long.parseLong(f[4]);
                newQuoteType = Integer.parseInt(f[9]);
            } catch (NumberFormatException e) {
                reject("Invalid_Request");
                return;
            }
            if (!(type.equals("C") || type.equals("A") || type.equals("D")) || newInterval < 0
                    || !"N".equals(f[5]) || !"Y".equals(f[6]) || !"Y".equals(f[7]) || !"Y".equals(f[8])) {
                reject("Invalid_Request");
                return;
            }
            if (session.isEmpty()) {
                reject("Invalid_Session");
                return;
            }
            synchronized (this) {
                clientType = type;
                sessionID = session;
                branch = newBranch;
                quoteType = newQuoteType;
                interval = newInterval;
                started = true;
                promptLine = !binary;
                lastSent.clear();
            }
            log((binary ? "binary" : "text") + " stream start " + type + " session=" + session
                    + " branch=" + newBranch + " interval=" + (newInterval == 0 ? "TICK" : newInterval));
            // the start reply (text) or the first frame (binary) is a full snapshot
            sendUpdate(true);
            streamer = new Thread(this::stream, "QS-stream-" + socket.getPort());
            streamer.setDaemon(true);
            streamer.start();
        }

        /** MOBILE_CHANGE|branch|quoteType|interval[|extra][|FeedUpdate=..] */
        private void change(String[] f) throws IOException {
            if (!started) {
                reject("Invalid_Request");
                return;
            }
            try {
                int newBranch = Integer.parseInt(f[1]);
                int newQuoteType = Integer.parseInt(f[2]);
                long newInterval = Long.parseLong(f[3]);
                if (newInterval < 0) throw new NumberFormatException("negative interval");
                synchronized (this) {
                    branch = newBranch;
                    quoteType = newQuoteType;
                    interval = newInterval;
                }
            } catch (RuntimeException e) {
                if (binary) reject("Invalid_Change");
                else write("Invalid_Change|" + String.join("|", f));
                return;
            }
            log("stream change session=" + sessionID + " branch=" + branch + " interval=" + interval);
            // the client purged its quote map before sending: give it everything again, then let
            // the streamer start over with the new interval
            sendUpdate(true);
            synchronized (this) {
                notifyAll();
            }
        }

        private void reject(String reply) throws IOException {
            if (binary) {
                // error ack: 03 <len> <text>; the client logs it and reconnects
                byte[] text = reply.getBytes(StandardCharsets.US_ASCII);
                byte[] frame = new byte[text.length + 2];
                frame[0] = 0x03;
                frame[1] = (byte) text.length;
                System.arraycopy(text, 0, frame, 2, text.length);
                writeBytes(frame);
            } else {
                write(reply);
            }
            close();
        }

        /** Sends at the stream's interval until the connection ends. */
        private void stream() {
            try {
                while (!closed) {
                    synchronized (this) {
                        if (interval == 0) {
                            // TICK mode: wait for a tick the stream has not seen yet
                            long deadline = System.currentTimeMillis() + HEARTBEAT_MS;
                            while (!closed && interval == 0 && seenTick == engine.tickCount()
                                    && System.currentTimeMillis() < deadline) {
                                wait(Math.max(1, deadline - System.currentTimeMillis()));
                            }
                        } else {
                            wait(Math.max(MIN_INTERVAL_MS, interval));
                        }
                    }
                    if (!closed) sendUpdate(false);
                }
            } catch (InterruptedException | IOException e) {
                close();
            }
        }

        synchronized void onTick() {
            if (started && interval == 0) notifyAll();
        }

        /**
         * Sends the products that changed since the last send (all of them when full), or a
         * heartbeat when nothing changed for a while.
         */
        private void sendUpdate(boolean full) throws IOException {
            List<Price> changed = new ArrayList<>();
            long now = System.currentTimeMillis();
            synchronized (engine) {
                seenTick = engine.tickCount();
                for (int mc : engine.marketCodes()) {
                    Sent values = new Sent(engine.bid(mc), engine.ask(mc), engine.high(mc), engine.low(mc));
                    changed.add(new Price(mc, engine.name(mc), engine.decimals(mc), values, now));
                }
            }
            synchronized (this) {
                if (!full) changed.removeIf(p -> p.values.same(lastSent.get(p.marketCode)));
                for (Price p : changed) lastSent.put(p.marketCode, p.values);
                if (changed.isEmpty()) {
                    if (!promptLine && now - lastWrite < HEARTBEAT_MS) return;
                    promptLine = false;
                    if (binary) writeBytes(new byte[] {0x01, 0x00});
                    else write("noData");
                    return;
                }
                if (!full) promptLine = false;
                if (binary) writeBytes(frame(changed));
                else write(textLine(changed));
            }
        }

        private synchronized void write(String line) throws IOException {
            writeBytes((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        }

        private synchronized void writeBytes(byte[] data) throws IOException {
            if (closed) return;
            out.write(data);
            out.flush();
            lastWrite = System.currentTimeMillis();
        }

        void close() {
            if (closed) return;
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            synchronized (this) {
                notifyAll();
            }
            connections.remove(this);
        }
    }

    // ---------------------------------------------------------------- text mode

    /** desc|bid|ask|highBid|lowBid|time|indicator|timestampMs|marketCode, joined with '^'. */
    static String textLine(List<Price> prices) {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        for (Price p : prices) {
            if (sb.length() > 0) sb.append('^');
            sb.append(p.desc).append('|')
              .append(p.values.bid.toPlainString()).append('|')
              .append(p.values.ask.toPlainString()).append('|')
              .append(p.values.high.toPlainString()).append('|')
              .append(p.values.low.toPlainString()).append('|')
              .append(time.format(new Date(p.timestamp))).append('|')
              .append('A').append('|')
              .append(p.timestamp).append('|')
              .append(p.marketCode);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- binary mode

    /**
     * 02, size (2 bytes BE, counting header, payload and CRC), payload, CRC. The payload holds per
     * product: 01 market code (2), 02 description (len + ISO-8859-1 bytes), 03 decimals (1),
     * 04 bid (3), 05 ask (3), 06 timestamp (8), 07 high bid (3), 08 low bid (3), 09 (active).
     * Prices are integers scaled by 10^decimals. CRC = (signed XOR of the payload) % 11.
     */
    static byte[] frame(List<Price> prices) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (Price p : prices) {
            payload.write(0x01);
            payload.write(p.marketCode >> 8);
            payload.write(p.marketCode);
            byte[] desc = p.desc.getBytes(StandardCharsets.ISO_8859_1);
            payload.write(0x02);
            payload.write(desc.length);
            payload.write(desc, 0, desc.length);
            payload.write(0x03);
            payload.write(p.decimals);
            writePrice(payload, 0x04, p.values.bid, p.decimals);
            writePrice(payload, 0x05, p.values.ask, p.decimals);
            payload.write(0x06);
            for (int shift = 56; shift >= 0; shift -= 8) payload.write((int) (p.timestamp >> shift));
            writePrice(payload, 0x07, p.values.high, p.decimals);
            writePrice(payload, 0x08, p.values.low, p.decimals);
            payload.write(0x09);
        }
        byte[] body = payload.toByteArray();
        int size = body.length + 4;
        if (size > Short.MAX_VALUE) throw new IllegalStateException("quote frame too long: " + size);
        byte crc = 0;
        for (byte b : body) crc ^= b;
        byte[] frame = new byte[size];
        frame[0] = 0x02;
        frame[1] = (byte) (size >> 8);
        frame[2] = (byte) size;
        System.arraycopy(body, 0, frame, 3, body.length);
        frame[size - 1] = (byte) (crc % 11);
        return frame;
    }

    private static void writePrice(ByteArrayOutputStream out, int fieldID, BigDecimal price, int decimals) {
        int v = price.movePointRight(decimals).intValueExact();
        if (v < 0 || v > 0xFFFFFF) throw new IllegalStateException("price does not fit 3 bytes: " + price);
        out.write(fieldID);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }
}
