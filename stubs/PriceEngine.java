// Stand-in for the dealing back end's price feed: the prices that the quote server (QS), the
// application server (AS), the market server (MS) and the HTTP chart data stand-ins all share.
// A seeded random walk per product (fixed seed), bid/ask with a spread, day open/high/low,
// previous close, tick listeners and a timer thread (one tick per 500 ms once started).
// Readers that need several values of one instant (bid and ask together) lock the engine:
// synchronized (PriceEngine.get()) { ... } keeps a tick out meanwhile.
package stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PriceEngine {

    private static final long SEED = 20240601L;
    private static final long TICK_MS = 500L;

    private static PriceEngine instance;

    /** One product: its mid walks, bid/ask sit half a spread either side. */
    private static final class Product {
        final int marketCode;
        final String name;
        final int decimals;
        final double spread;   // in price units
        final double step;     // typical move per tick, in price units
        double mid;
        BigDecimal bid, ask, open, high, low, prevClose;

        Product(int marketCode, String name, int decimals, double mid, double spread, double step) {
            this.marketCode = marketCode;
            this.name = name;
            this.decimals = decimals;
            this.mid = mid;
            this.spread = spread;
            this.step = step;
        }

        BigDecimal round(double v) {
            return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP);
        }

        void quote() {
            bid = round(mid - spread / 2);
            ask = bid.add(round(spread));
        }
    }

    private final Map<Integer, Product> products = new LinkedHashMap<>();
    private final Random random = new Random(SEED);
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private long tickCount;
    private LocalDate day;     // trading day (UTC) that open/high/low belong to
    private Thread timer;

    private PriceEngine() {
        add(new Product(1, "USD/JPY", 3, 150.000, 0.020, 0.003));
        add(new Product(2, "EUR/USD", 5, 1.08000, 0.00020, 0.00002));
        add(new Product(3, "GBP/USD", 5, 1.27000, 0.00030, 0.000025));
        add(new Product(4, "AUD/USD", 5, 0.66000, 0.00020, 0.000015));
        day = LocalDate.now(ZoneOffset.UTC);
    }

    private void add(Product p) {
        // the previous day closed a little away from today's open
        p.prevClose = p.round(p.mid + (random.nextDouble() - 0.5) * p.step * 400);
        p.quote();
        p.open = p.bid;
        p.high = p.bid;
        p.low = p.bid;
        products.put(p.marketCode, p);
    }

    public static synchronized PriceEngine get() {
        if (instance == null) instance = new PriceEngine();
        return instance;
    }

    public List<Integer> marketCodes() {
        return Collections.unmodifiableList(new ArrayList<>(products.keySet()));
    }

    private Product product(int marketCode) {
        Product p = products.get(marketCode);
        if (p == null) throw new IllegalArgumentException("unknown market code " + marketCode);
        return p;
    }

    public String name(int marketCode) { return product(marketCode).name; }

    public int decimals(int marketCode) { return product(marketCode).decimals; }

    public synchronized BigDecimal bid(int marketCode) { return product(marketCode).bid; }

    public synchronized BigDecimal ask(int marketCode) { return product(marketCode).ask; }

    public synchronized BigDecimal open(int mc) { return product(mc).open; }

    public synchronized BigDecimal high(int mc) { return product(mc).high; }

    public synchronized BigDecimal low(int mc) { return product(mc).low; }

    public synchronized BigDecimal prevClose(int mc) { return product(mc).prevClose; }

    public synchronized long tickCount() { return tickCount; }

    /** Advances every product one step of the walk, then tells the listeners. */
    public void tick() {
        synchronized (this) {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            boolean newDay = !today.equals(day);
            day = today;
            for (Product p : products.values()) {
                if (newDay) {
                    // day end: the last bid closes the day, the next one opens the new day
                    p.prevClose = p.bid;
                    p.high = null;
                }
                p.mid += random.nextGaussian() * p.step;
                p.quote();
                if (p.high == null) {
                    p.open = p.bid;
                    p.high = p.bid;
                    p.low = p.bid;
                }
                if (p.bid.compareTo(p.high) > 0) p.high = p.bid;
                if (p.bid.compareTo(p.low) < 0) p.low = p.bid;
            }
            tickCount++;
        }
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void start() {
        if (timer != null) return;
        timer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                tick();
            }
        }, "PriceEngine-timer");
        timer.setDaemon(true);
        timer.start();
    }

    public synchronized void stop() {
        if (timer == null) return;
        timer.interrupt();
        timer = null;
    }

    public void addTickListener(Runnable r) { listeners.add(r); }
}
