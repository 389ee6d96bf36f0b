// Stands in for the forex application server (AS): options. Payout-rate options on a product's
// option series (#53 #54: touch, no-touch, call/put with fixed premium per lot), and the general
// options: vanilla (2) and long-term binary (8) plans and pricing, PRI / double-no-touch (11) plans
// and return rates, short-term binary (12) return rates, opening (#57; also a PRI's renewal), settle
// pricing and early settlement (#61 #62), and expiry / barrier watching on every PriceEngine tick.
// Prices come from a plain model on PriceEngine's mid: driftless lognormal, fixed volatility per
// product (Black-Scholes with zero rates for vanilla, N(d2) for digitals, reflection for touches).
package stubs;

import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Option positions are created through open, which adds them to the position list held in AsData,
 * debits the premium and issues ids from AsData's shared counters, while investment ids come from
 * this instance's own counter. Every quote and open handler reprices from the current mid on each
 * call, and the open handlers refuse an order when the client's rate or premium has drifted past a
 * fixed tolerance. value prices open positions for floating P/L and settlement. Every settlement,
 * whether early, barrier or expiry, goes through close, which credits the premium share back,
 * books the P/L and sets the final status once nothing is outstanding. Barriers and expiries are
 * acted on only when onTick runs.
 */
final class AsOptions {

    static final double VOLATILITY = 0.10;                  // annual, every product
    static final double HOUSE_SHARE = 0.90;                 // share of the fair payout paid out
    static final long YEAR_MS = 365L * AsData.DAY_MS;
    static final int[] STB_SPANS = {60, 300, 900, 3600};     // short-term binary time spans (s)
    static final String STRIKE_PCTS = "-2;-1;-0.5;0;0.5;1;2";

    /** Option part of a position. */
    static final class Opt {
        int optionType;          // payout options 0 no-touch, 1 touch, 10 call/put; general 2, 8, 11, 12
        int side;                // payout options: the side; general: 0 buy / 1 sell
        int strategy;            // general: 0 call / 1 put
        int expiryType;          // payout options
        String expiryDesc;
        long expiry;
        BigDecimal premium;      // paid at open, branch currency (positive)
        BigDecimal payoutRate;   // payout options: multiple of the premium; binaries: percent; PRI: annual percent
        BigDecimal strikeLevel, strike, spot, hiTrigger, loTrigger, invest, payout, hitPrice, expirePrice;
        int status = 2;          // 2 effective, 3 hit, 4 exercised, 6 expired, 8 fully settled
        long tHit;
        int planId, structId, investId, investSeq = 1, period, periodDuration, deliveryType = 1, timeSpanSecond, returnRateDecimal = 2;
        String durationType = "";
        boolean renewable;       // PRI of a renewable product, not renewed yet
    }

    private final AppServer srv;
    private final AsData d;
    private final AsRecords r;
    private int nextInvestId = 1;

    AsOptions(AppServer srv, AsData d, AsRecords r) {
        this.srv = srv;
        this.d = d;
        this.r = r;
    }

    // ------------------------------------------------------------------ model

    static double cnd(double x) {
        double t = 1.0 / (1.0 + 0.2316419 * Math.abs(x));
        double y = 1.0 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI)
            * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return x >= 0 ? y : 1.0 - y;
    }

    static double years(long expiry) {
        return Math.max(expiry - System.currentTimeMillis(), 1000L) / (double) YEAR_MS;
    }

    /** Probability that the price ends above (call) / below (put) k. */
    static double digital(double s, double k, double t, boolean call) {
        double sd = VOLATILITY * Math.sqrt(t);
        double d2 = Math.log(s / k) / sd - sd / 2;
        return call ? cnd(d2) : cnd(-d2);
    }

    /** Probability of touching barrier h before t (driftless reflection). */
    static double touch(double s, double h, double t) {
        if (s == h) return 1.0;
        return Math.min(1.0, 2 * cnd(-Math.abs(Math.log(h / s)) / (VOLATILITY * Math.sqrt(t))));
    }

    /** {price per unit, delta, vega} of a vanilla option (zero rates). */
    static double[] vanilla(double s, double k, double t, boolean call) {
        double sd = VOLATILITY * Math.sqrt(t);
        double d1 = Math.log(s / k) / sd + sd / 2, d2 = d1 - sd;
        double price = call ? s * cnd(d1) - k * cnd(d2) : k * cnd(-d2) - s * cnd(-d1);
        double vega = s * Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI) * Math.sqrt(t) / 100;
        return new double[] {price, call ? cnd(d1) : cnd(d1) - 1, vega};
    }

    static BigDecimal dec(double v, int scale) {
        return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP);
    }

    double mid(int mc) { return d.mid(mc).doubleValue(); }

    /** Current value of an option position to its holder, branch currency. */
    BigDecimal value(AsData.Position p) {
        Opt o = p.opt;
        if (o.status != 2 && o.status != 3) return AsData.ZERO;
        AsData.Product pr = d.product(p.mc);
        double s = mid(p.mc), t = years(o.expiry);
        double v;
        switch (o.optionType) {
            case 0: case 1: case 10: {
                double pWin;
                if (o.optionType == 10) pWin = digital(s, o.strike.doubleValue(), t, o.side == 0);
                else if (o.optionType == 1) pWin = touch(s, o.strike.doubleValue(), t);
                else pWin = 1 - touch(s, o.strike.doubleValue(), t);
                v = pWin * o.premium.doubleValue() * o.payoutRate.doubleValue() * frac(p);
                break;
            }
            case 2: {
                double unit = vanilla(s, o.strike.doubleValue(), t, o.strategy == 0)[0];
                double q = unit * p.outstanding.doubleValue() * pr.contractSize;
                v = d.toBranch(pr, BigDecimal.valueOf(q), d.mid(p.mc)).doubleValue();
                break;
            }
            case 8: case 12:
                v = digital(s, o.strike.doubleValue(), t, o.strategy == 0) * o.payout.doubleValue() * frac(p);
                break;
            case 11: {
                double noTouch = o.status == 3 ? 0 : (1 - touch(s, o.hiTrigger.doubleValue(), t)) * (1 - touch(s, o.loTrigger.doubleValue(), t));
                v = o.invest.doubleValue() * frac(p) + noTouch * interest(o).doubleValue() * frac(p);
                break;
            }
            default:
                v = 0;
        }
        return d.money(BigDecimal.valueOf(v));
    }

    private static double frac(AsData.Position p) {
        return p.size.signum() == 0 ? 0 : p.outstanding.doubleValue() / p.size.doubleValue();
    }

    /** PRI interest earned when no barrier is touched: annual rate over the plan period. */
    private BigDecimal interest(Opt o) {
        int perYear = "D".equals(o.durationType) ? 365 : "W".equals(o.durationType) ? 52 : 12;
        return o.invest.multiply(o.payoutRate).divide(BigDecimal.valueOf(100)).multiply(BigDecimal.valueOf(o.periodDuration))
            .divide(BigDecimal.valueOf(perYear), d.calcDecimal, RoundingMode.HALF_DOWN);
    }

    static BigDecimal floating(AsData d, AsData.Position p) {
        AsOptions o = d.options;
        if (o == null || p.opt == null) return AsData.ZERO;
        return o.value(p).subtract(p.opt.premium.multiply(BigDecimal.valueOf(frac(p)))).setScale(d.calcDecimal, RoundingMode.HALF_UP);
    }

    /** Market value of a client's open (bought) options: the premium paid is already out of the balance. */
    static BigDecimal longFloating(AsData d, String client) {
        AsOptions o = d.options;
        BigDecimal v = AsData.ZERO;
        if (o == null) return v;
        for (AsData.Position p : d.openPositions(client)) if (p.opt != null) v = v.add(o.value(p));
        return d.money(v);
    }

    static String optionList(AsData.Product p) {
        return "2;8;11;12";
    }

    /** The option columns of a consolidated row (FXOrderConsolidate / ...Historical). */
    static void consFields(AsRecords.Row row, Opt o) {
        row.i("nInvestID", o.investId).s("sPeriodDuration", o.periodDuration + o.durationType).d("numInvest", o.invest)
            .i("nInvestSeq", o.investSeq).t("dtOptionExpiry", o.expiry).d("numHiTrigger", o.hiTrigger).d("numLoTrigger", o.loTrigger)
            .d("numPayoutRate", o.payoutRate).i("nOptionStatusType", o.status).d("numPayout", o.payout)
            .b("bRenewable", o.renewable && o.status < 4).i("nOptionType", o.optionType).i("nStructID", o.structId)
            .i("nReturnRateDecimal", o.returnRateDecimal).d("numStrikePrice", o.strike).t("dtOptionHit", o.tHit)
            .d("numOptionHitPrice", o.hitPrice).i("nStrategy", o.strategy).i("nTimeSpanSecond", o.timeSpanSecond)
            .d("numExpirePrice", o.expirePrice).d("numOptPremiumOpen", o.premium.negate())
            .i("nPeriodDuration", o.periodDuration).i("nPeriod", o.period).s("sDurationType", o.durationType)
            .d("numOptPremium", o.premium.negate()).i("nDeliveryType", o.deliveryType);
    }

    // ------------------------------------------------------------------ payout-rate options (#53 #54)

    private AsData.Product byOptionId(int optionId) {
        for (AsData.Product p : d.products.values()) if (p.optionId == optionId && optionId > 0) return p;
        return null;
    }

    /** Expiry of a payout-option tenor: 1 = 15 minutes, 2 = 1 hour, 3 = the day's cut time (else tomorrow's). */
    private long payoutExpiry(AsData.Product p, int type) {
        long now = System.currentTimeMillis();
        if (type == 1 || type == 2) {
            long t = now + (type == 1 ? 15 : 60) * 60_000L;
            return (t / 60_000L + 1) * 60_000L;
        }
        long cut = d.today() + (p.cutTime / 100) * 3_600_000L + (p.cutTime % 100) * 60_000L;
        return cut - now < 30 * 60_000L ? cut + AsData.DAY_MS : cut;
    }

    private static final String[] PAYOUT_TENORS = {null, "15 Minutes", "1 Hour", "End of Day"};

    /**
     * Strike levels (price units) offered for a side and tenor, in steps of the expected move
     * (volatility over the tenor, whole pips): touch / no-touch away from spot (up for side 0,
     * down for side 1), call/put around it.
     */
    private List<BigDecimal> levels(AsData.Product p, int side, int type) {
        double move = VOLATILITY * Math.sqrt(years(payoutExpiry(p, type))) * mid(p.mc);
        BigDecimal pip = p.point().multiply(BigDecimal.TEN);
        long step = Math.max(1L, Math.round(move / 2 / pip.doubleValue()));
        List<BigDecimal> l = new ArrayList<>();
        int[] steps = p.optionType == 10 ? new int[] {-1, 0, 1} : new int[] {1, 2, 3};
        for (int n : steps) {
            BigDecimal lv = pip.multiply(BigDecimal.valueOf(n * step));
            l.add(p.optionType == 10 || side == 0 ? lv : lv.negate());
        }
        return l;
    }

    /** Payout multiple of one cell: the house share of the inverse win probability, 2 decimals. */
    private BigDecimal payoutRate(AsData.Product p, int side, int type, BigDecimal level) {
        double s = mid(p.mc), k = s + level.doubleValue(), t = years(payoutExpiry(p, type));
        double pWin;
        if (p.optionType == 10) pWin = digital(s, k, t, side == 0);
        else if (p.optionType == 1) pWin = touch(s, k, t);
        else pWin = 1 - touch(s, k, t);
        double rate = Math.max(1.05, Math.min(20.0, HOUSE_SHARE / Math.max(pWin, 0.01)));
        return BigDecimal.valueOf(rate).setScale(2, RoundingMode.DOWN);
    }

    // #53 GET_PAYOUT_RATE [sid, optionID, lastUpdate, side]
    AppServer.Rep payoutRates(AppServer.Req q) {
        srv.session(q, 0);
        AsData.Product p = byOptionId(q.i(1));
        int side = q.i(3) == null ? 0 : q.i(3);
        List<NRecord> rows = new ArrayList<>();
        if (p != null) {
            for (int type = 1; type <= 3; type++) {
                long exp = payoutExpiry(p, type);
                Calendar c = Calendar.getInstance(d.tz);
                c.setTimeInMillis(exp);
                int cut = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
                for (BigDecimal lv : levels(p, side, type)) {
                    rows.add(new AsRecords.Row().d("numStrikeLevel", lv).s("sExpiryDesc", PAYOUT_TENORS[type])
                        .d("numPayoutRate", payoutRate(p, side, type, lv)).i("nOptionExpiryType", type).i("nDecimal", 2)
                        .t("dtLastUpdate", System.currentTimeMillis()).t("dtCut", d.dayStart(exp)).i("nCutTime", cut).get());
                }
            }
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #54 OPEN_OPTION_ORDER [sid, bAgent, client, branch, optionID, side, size, price, expiryType, strikeLevel, payoutRate, cut date]
    AppServer.Rep openPayoutOption(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String client = q.s(2);
        AsData.Product p = byOptionId(q.i(4));
        int side = q.i(5) == null ? 0 : q.i(5);
        BigDecimal size = q.d(6);
        int type = q.i(8) == null ? 0 : q.i(8);
        BigDecimal level = q.d(9), rate = q.d(10);
        if (client == null || !s.clients.contains(client) || s.otpPending) return reply(10, "Invalid Session");
        if (!d.client(client).tradeAllowed) return reply(51, "Client Is Not Allowed To Trade");
        if (p == null || type < 1 || type > 3 || level == null || rate == null) return reply(11, "Option Not Available");
        if (size == null || size.signum() <= 0 || size.stripTrailingZeros().scale() > 0) return reply(12, "Invalid Size");
        // a level on the wrong side of spot (touch / no-touch) or beyond the offered range is refused
        List<BigDecimal> offered = levels(p, side, type);
        BigDecimal widest = offered.get(offered.size() - 1).abs().multiply(BigDecimal.valueOf(3));
        if (p.optionType != 10 && level.signum() != (side == 0 ? 1 : -1) || level.abs().compareTo(widest) > 0)
            return reply(11, "Option Not Available");
        BigDecimal now = payoutRate(p, side, type, level);
        if (now.subtract(rate).abs().compareTo(new BigDecimal("0.05")) > 0)
            return replyRow(211, "Payout Rate Changed").d("numPayoutRate", now).one();
        BigDecimal premium = d.money(p.optionPremium.multiply(size));
        if (premium.compareTo(d.variationMargin(client)) > 0) return reply(84, "Insufficient Balance");
        BigDecimal[] qt = d.quote(p.mc);
        BigDecimal spot = side == 0 ? qt[1] : qt[0];
        Opt o = new Opt();
        o.optionType = p.optionType;
        o.side = side;
        o.expiryType = type;
        o.expiryDesc = PAYOUT_TENORS[type];
        o.expiry = payoutExpiry(p, type);
        o.premium = premium;
        o.payoutRate = rate;
        o.strikeLevel = level;
        o.spot = spot;
        o.strike = spot.add(level);
        o.invest = premium;
        o.payout = d.money(premium.multiply(rate));
        o.investId = nextInvestId++;
        AsData.Position pos = open(client, p, side, size, spot, o);
        return replyRow(1, "Success").i("nTicket", pos.ticket).i("nOrder", pos.order).d("numStrikePrice", o.strike)
            .d("numStrikeLevel", level).l("nID", pos.id).one();
    }

    private static final class OptReply {
        final AsRecords.Row row;

        OptReply(int code, String message) {
            row = new AsRecords.Row().i("nReply", code).i("nResult", code).s("sMessage", message).b("bManual", Boolean.FALSE);
        }

        OptReply i(String t, Integer v) { row.i(t, v); return this; }
        OptReply d(String t, BigDecimal v) { row.d(t, v); return this; }
        OptReply l(String t, Long v) { row.l(t, v); return this; }
        AppServer.Rep one() { return AsTrading.one(row); }
    }

    private OptReply replyRow(int code, String message) { return new OptReply(code, message); }

    private AppServer.Rep reply(int code, String message) { return replyRow(code, message).one(); }

    /** Books the premium and creates the option position (nOrderType 8). */
    private AsData.Position open(String client, AsData.Product p, int side, BigDecimal size, BigDecimal spot, Opt o) {
        long now = System.currentTimeMillis();
        AsData.Position pos = new AsData.Position();
        pos.id = d.nextPositionId++;
        pos.order = d.nextOrder++;
        pos.ticket = d.nextTicket++;
        pos.client = client;
        pos.agentCode = d.client(client).agentCode;
        pos.mc = p.mc;
        pos.side = side;
        pos.size = size;
        pos.outstanding = size;
        pos.openPrice = spot;
        pos.orderType = 8;
        pos.tCreate = now;
        pos.tFill = now;
        pos.opt = o;
        d.positions.add(pos);
        d.book(client, "PREMIUM", o.premium.negate(), "option " + pos.id);
        d.touch(client, "order", "account");
        return pos;
    }

    // ------------------------------------------------------------------ general options: plans and rates

    private static final String[][] TENORS = {{"1", "W", "7"}, {"1", "M", "30"}, {"3", "M", "91"}};

    private long planExpiryDay(int tenor) {
        Calendar c = Calendar.getInstance(d.tz);
        c.setTimeInMillis(d.today());
        int n = Integer.parseInt(TENORS[tenor][0]);
        if (TENORS[tenor][1].equals("W")) c.add(Calendar.DAY_OF_MONTH, 7 * n);
        else c.add(Calendar.MONTH, n);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private long withCut(long day, int cutTime) {
        return day + (cutTime / 100) * 3_600_000L + (cutTime % 100) * 60_000L;
    }

    /** Plan id: optionType * 1000 + market * 10 + tenor. */
    private static int planId(int optionType, int mc, int tenor) { return optionType * 1000 + mc * 10 + tenor; }

    // #55 GET_GEN_OPTION_PLAN [sid, market, optionType, client?]
    AppServer.Rep plans(AppServer.Req q) {
        srv.session(q, 0);
        int mc = q.i(1), type = q.i(2);
        AsData.Product p = d.product(mc);
        List<NRecord> rows = new ArrayList<>();
        if (p != null && (type == 2 || type == 8)) {
            for (int k = 0; k < TENORS.length; k++) {
                rows.add(new AsRecords.Row().i("nStructID", k + 1).i("nMarketCode", mc).i("nPlanID", planId(type, mc, k))
                    .s("sStructName", p.name + " " + (type == 2 ? "Vanilla" : "Binary") + " " + TENORS[k][0] + TENORS[k][1])
                    .i("nPeriodDuration", Integer.valueOf(TENORS[k][0])).s("sDurationType", TENORS[k][1])
                    .i("nPeriod", Integer.valueOf(TENORS[k][2])).i("nOptionType", type).t("dtOptionExpiryTrade", planExpiryDay(k))
                    .i("nCutTime", p.cutTime).s("sAvailableStrikePcts", STRIKE_PCTS).b("bAllowOpenBuy", Boolean.TRUE)
                    .b("bAllowOpenSell", Boolean.FALSE).i("nReturnRateDecimal", 2).i("nUnderlyingProduct", mc)
                    .i("nDeliveryType", 1).get());
            }
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #58 GET_GEN_OPTION_DNT_PLAN [sid, market]: PRI structures of 1 week and 1 month
    AppServer.Rep dntPlans(AppServer.Req q) {
        srv.session(q, 0);
        int mc = q.i(1);
        AsData.Product p = d.product(mc);
        List<NRecord> rows = new ArrayList<>();
        if (p != null) {
            for (int k = 0; k < 2; k++) {
                rows.add(new AsRecords.Row().i("nStructID", k + 1).i("nMarketCode", mc).i("nPlanID", planId(11, mc, k))
                    .s("sStructName", p.name + " PRI " + TENORS[k][0] + TENORS[k][1])
                    .i("nPeriodDuration", Integer.valueOf(TENORS[k][0])).s("sDurationType", TENORS[k][1])
                    .i("nPeriod", Integer.valueOf(TENORS[k][2])).t("dtOptionExpiryTrade", planExpiryDay(k))
                    .i("nCutTime", p.cutTime).get());
            }
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    /** Barrier offsets (in percent of spot) by sequence 1..3. */
    private static final double[] BARRIER_PCTS = {0.5, 1.0, 1.5};

    /** Annual PRI interest for a barrier pair: a base rate over the no-touch probability, capped. */
    private BigDecimal priRate(AsData.Product p, int tenor, int ubSeq, int lbSeq) {
        double s = mid(p.mc), t = years(withCut(planExpiryDay(tenor), p.cutTime));
        double up = s * (1 + BARRIER_PCTS[ubSeq - 1] / 100), lo = s * (1 - BARRIER_PCTS[lbSeq - 1] / 100);
        double noTouch = (1 - touch(s, up, t)) * (1 - touch(s, lo, t));
        double rate = Math.min(60.0, 2.0 / Math.max(noTouch, 0.03));
        return BigDecimal.valueOf(rate).setScale(2, RoundingMode.DOWN);
    }

    // #59 GET_GEN_OPTION_DNT_RETURN_RATE [sid, planID]
    AppServer.Rep dntReturnRates(AppServer.Req q) {
        srv.session(q, 0);
        int plan = q.i(1);
        int mc = (plan % 1000) / 10, tenor = plan % 10;
        AsData.Product p = d.product(mc);
        List<NRecord> rows = new ArrayList<>();
        if (p != null && plan / 1000 == 11 && tenor < 2) {
            double s = mid(mc);
            for (int ub = 1; ub <= 3; ub++) {
                for (int lb = 1; lb <= 3; lb++) {
                    rows.add(new AsRecords.Row().i("nPlanID", plan).d("numUBDelta", dec(s * BARRIER_PCTS[ub - 1] / 100, p.decimals))
                        .i("nUBSeq", ub).d("numLBDelta", dec(-s * BARRIER_PCTS[lb - 1] / 100, p.decimals)).i("nLBSeq", lb)
                        .d("numReturnRate", priRate(p, tenor, ub, lb)).i("nReturnRateDecimal", p.decimals - 1)
                        .t("dtReturnUpdate", System.currentTimeMillis()).get());
                }
            }
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    /** Short-term binary return rate (percent, stake included): at the money, so twice the house share. */
    private BigDecimal stbRate() {
        return BigDecimal.valueOf(100 * HOUSE_SHARE / 0.5).setScale(2, RoundingMode.DOWN);
    }

    // #60 GET_GEN_OPTION_RETURN_RATE [sid, planID?, strategy?, market, optionType 12, branch]
    AppServer.Rep stbReturnRates(AppServer.Req q) {
        srv.session(q, 0);
        Integer onlyPlan = q.i(1), onlyStrategy = q.i(2);
        int mc = q.i(3);
        List<NRecord> rows = new ArrayList<>();
        if (d.product(mc) != null) {
            for (int k = 0; k < STB_SPANS.length; k++) {
                int plan = planId(12, mc, k);
                if (onlyPlan != null && onlyPlan != plan) continue;
                for (int strategy = 0; strategy <= 1; strategy++) {
                    if (onlyStrategy != null && onlyStrategy != strategy) continue;
                    int sec = STB_SPANS[k];
                    rows.add(new AsRecords.Row().i("nPlanID", plan).i("nStrategy", strategy).i("nHour", sec / 3600)
                        .i("nMinute", sec % 3600 / 60).i("nSecond", sec % 60).i("nDisallowBeforeCutTimeSecond", 10)
                        .i("nReturnRateDecimal", 2).d("numReturnRate", stbRate()).i("nDisallowTime", 0).get());
                }
            }
            // the list ends with an end row (no plan, no tenor), which the ticket leaves out
            rows.add(new AsRecords.Row().i("nPlanID", 0).i("nStrategy", 0).i("nHour", 0).i("nMinute", 0).i("nSecond", 0)
                .i("nDisallowBeforeCutTimeSecond", 0).i("nReturnRateDecimal", 2).d("numReturnRate", AsData.ZERO).get());
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // ------------------------------------------------------------------ general options: pricing

    /** {unit price, premium (branch, positive), payout rate % (binary), settlement amount, delta, vega}. */
    private double[] price(AsData.Product p, int type, int strategy, double k, long expiry, BigDecimal amount) {
        double s = mid(p.mc), t = years(expiry);
        if (type == 2) {
            double[] v = vanilla(s, k, t, strategy == 0);
            double premQuote = v[0] * amount.doubleValue();
            double prem = d.toBranch(p, BigDecimal.valueOf(premQuote), d.mid(p.mc)).doubleValue();
            return new double[] {v[0], prem, 0, amount.doubleValue(), v[1], v[2]};
        }
        double pr = digital(s, k, t, strategy == 0);
        double rate = Math.max(101, Math.min(2000, 100 * HOUSE_SHARE / Math.max(pr, 0.01)));
        double sd = VOLATILITY * Math.sqrt(t);
        double d2 = Math.log(s / k) / sd - sd / 2;
        double delta = Math.exp(-d2 * d2 / 2) / Math.sqrt(2 * Math.PI) / (s * sd) * (strategy == 0 ? 1 : -1);
        return new double[] {pr, amount.doubleValue(), rate, amount.doubleValue() * rate / 100, delta, 0};
    }

    private AsRecords.Row pricingRow(AsData.Product p, int type, int strategy, long expiry, double[] v, int decimals) {
        BigDecimal ex1 = p.quote().equals(d.currency) ? BigDecimal.ONE : d.toBranch(p, BigDecimal.ONE, d.mid(p.mc)).setScale(8, RoundingMode.HALF_UP);
        return new AsRecords.Row().t("dtOptionExpiryTrade", d.dayStart(expiry)).i("nOptionType", type).i("nStrategy", strategy)
            .i("nCalcDecimal", decimals).d("numPrice", dec(v[0], 6)).d("numOptPremiumRaw", d.money(BigDecimal.valueOf(v[1])).negate())
            .d("numMarkupPct1", BigDecimal.ZERO).d("numMarkupPct2", BigDecimal.ZERO).d("numMarkupPct3", BigDecimal.ZERO)
            .d("numExchangeRate1", ex1).d("numExchangeRate2", BigDecimal.ONE);
    }

    // #56 GENERAL_OPTION_ORDER_PRICING [branch, market, type, side, strategy, expiry "dd MMM yyyy HH:mm", bid, ask, strike, hi, lo, amount, cut, client, plan, settle]
    AppServer.Rep pricing(AppServer.Req q) {
        int mc = q.i(1), type = q.i(2), strategy = q.i(4) == null ? 0 : q.i(4);
        AsData.Product p = d.product(mc);
        BigDecimal strike = q.d(8), amount = q.d(11);
        Integer plan = q.i(14);
        List<NRecord> rows = new ArrayList<>();
        if (p != null && (type == 2 || type == 8) && strike != null && strike.signum() > 0) {
            long expiry = expiryOf(q.s(5), plan, p);
            if (amount == null) amount = AsData.ZERO;
            double[] v = price(p, type, strategy, strike.doubleValue(), expiry, amount);
            rows.add(pricingRow(p, type, strategy, expiry, v, d.calcDecimal)
                .d("numOptPremium", d.money(BigDecimal.valueOf(v[1])).negate())
                .d("numFloatingPL", d.money(BigDecimal.valueOf(v[3])))
                .d("numPayoutRate", type == 8 ? dec(v[2], 2) : null).d("numSettlePrice", null)
                .d("numOutDelta", dec(v[4], 6)).d("numOutVega", dec(v[5], 6)).d("numOutVolity", dec(VOLATILITY * 100, 4)).get());
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    /** Expiry of a priced / ordered general option: the plan's expiry day at its cut time, else the given text. */
    private long expiryOf(String text, Integer plan, AsData.Product p) {
        if (plan != null && plan % 10 < TENORS.length && (plan / 1000 == 2 || plan / 1000 == 8))
            return withCut(planExpiryDay(plan % 10), p.cutTime);
        if (text != null) {
            SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
            f.setTimeZone(d.tz);
            try {
                return f.parse(text).getTime();
            } catch (ParseException ignored) {
            }
        }
        return System.currentTimeMillis() + 7 * AsData.DAY_MS;
    }

    // ------------------------------------------------------------------ general options: open (#57)

    AppServer.Rep openGeneral(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String client = q.s(3);
        int mc = q.i(5), type = q.i(6);
        int strategy = q.i(7) == null ? 0 : q.i(7), side = q.i(8) == null ? 0 : q.i(8);
        BigDecimal size = q.d(11);
        Timestamp exDate = q.t(12);
        int cutTime = q.i(13) == null ? 0 : q.i(13);
        BigDecimal strike = q.d(15), hi = q.d(17), lo = q.d(18), premium = q.d(19), spotRef = q.d(20), settlement = q.d(21);
        int plan = q.i(32) == null ? 0 : q.i(32);
        BigDecimal rate = q.d(33);
        Integer ubSeq = q.i(34), lbSeq = q.i(35), cutSecond = q.i(37), span = q.i(38);
        AsData.Product p = d.product(mc);
        if (client == null || !s.clients.contains(client) || s.otpPending) return gen(10, "Invalid Session", null, null);
        if (!d.client(client).tradeAllowed) return gen(51, "Client Is Not Allowed To Trade", null, null);
        if (p == null) return gen(11, "Market Inactive", null, null);
        // p1 names the PRI being renewed: the renewal is the next session of its investment
        AsData.Position renewed = q.l(1) == null ? null : optionPosition(client, q.l(1));
        if (q.l(1) != null && (renewed == null || !renewed.opt.renewable || renewed.mc != mc || type != 11))
            return gen(16, "Order Not Renewable", null, null);
        if (size == null || size.signum() <= 0) return gen(12, "Invalid Investment Amount", null, null);
        if (side != 0) return gen(35, "No open is allowed", null, null);
        Opt o = new Opt();
        o.optionType = type;
        o.strategy = strategy;
        o.planId = plan;
        o.investId = renewed != null ? renewed.opt.investId : nextInvestId++;
        o.investSeq = renewed != null ? renewed.opt.investSeq + 1 : 1;
        BigDecimal contract = BigDecimal.valueOf(p.contractSize);
        BigDecimal spot = BigDecimal.valueOf(mid(mc)).setScale(p.decimals, RoundingMode.HALF_UP);
        switch (type) {
            case 2:
            case 8: {
                if (strike == null || strike.signum() <= 0) return gen(16, "Invalid Strike", null, null);
                int tenor = plan % 10;
                if (plan / 1000 != type || (plan % 1000) / 10 != mc || tenor >= TENORS.length) return gen(16, "Invalid Plan", null, null);
                o.expiry = withCut(planExpiryDay(tenor), p.cutTime);
                o.periodDuration = Integer.parseInt(TENORS[tenor][0]);
                o.durationType = TENORS[tenor][1];
                o.period = Integer.parseInt(TENORS[tenor][2]);
                o.structId = tenor + 1;
                BigDecimal amount = size.multiply(contract);
                double[] v = price(p, type, strategy, strike.doubleValue(), o.expiry, amount);
                BigDecimal model = d.money(BigDecimal.valueOf(v[1]));
                if (type == 2) {
                    BigDecimal asked = premium == null ? model : premium.abs();
                    if (asked.subtract(model).abs().compareTo(model.multiply(new BigDecimal("0.05")).max(BigDecimal.ONE)) > 0)
                        return gen(210, "Market Price Changed", null, null);
                    o.premium = asked;
                    o.payout = AsData.ZERO;
                } else {
                    BigDecimal modelRate = dec(v[2], 2);
                    if (rate == null || rate.subtract(modelRate).abs().compareTo(new BigDecimal("5")) > 0)
                        return gen(211, "Payout Rate Changed", null, null);
                    o.premium = d.money(amount);
                    o.payoutRate = rate;
                    o.payout = d.money(amount.multiply(rate).divide(BigDecimal.valueOf(100)));
                }
                o.strike = strike;
                o.invest = o.premium;
                o.deliveryType = q.i(10) == null ? 1 : q.i(10);
                break;
            }
            case 11: {
                int tenor = plan % 10;
                if (plan / 1000 != 11 || (plan % 1000) / 10 != mc || tenor > 1 || hi == null || lo == null || ubSeq == null
                    || lbSeq == null || ubSeq < 1 || ubSeq > 3 || lbSeq < 1 || lbSeq > 3)
                    return gen(16, "Invalid Structure", null, null);
                BigDecimal[] qt = d.quote(mc);
                if (hi.compareTo(qt[1]) <= 0 || lo.compareTo(qt[0]) >= 0) return gen(19, "Price Reached", null, null);
                BigDecimal now = priRate(p, tenor, ubSeq, lbSeq);
                if (rate == null || rate.subtract(now).abs().compareTo(new BigDecimal("1")) > 0)
                    return gen(211, "Return Rate Changed", null, null);
                o.expiry = withCut(planExpiryDay(tenor), p.cutTime);
                o.periodDuration = Integer.parseInt(TENORS[tenor][0]);
                o.durationType = TENORS[tenor][1];
                o.period = Integer.parseInt(TENORS[tenor][2]);
                o.structId = tenor + 1;
                o.hiTrigger = hi;
                o.loTrigger = lo;
                o.payoutRate = rate;
                o.returnRateDecimal = p.decimals - 1; // as the #59 rows it was booked from
                o.invest = d.money(size.multiply(contract));
                o.premium = o.invest;
                o.payout = o.invest.add(interest(o));
                o.strike = spot;
                o.renewable = p.renewable;
                break;
            }
            case 12: {
                int k = plan % 10;
                if (plan / 1000 != 12 || (plan % 1000) / 10 != mc || k >= STB_SPANS.length) return gen(16, "Invalid Plan", null, null);
                if (rate == null || rate.compareTo(stbRate()) != 0) return gen(810, "Return Rate Changed", null, null);
                long base = exDate == null ? d.today() : d.dayStart(exDate.getTime());
                long expiry = base + (cutTime / 100) * 3_600_000L + (cutTime % 100) * 60_000L
                    + (cutSecond == null ? 0 : cutSecond) * 1000L;
                long wanted = System.currentTimeMillis() + STB_SPANS[k] * 1000L;
                if (Math.abs(expiry - wanted) > 120_000L) expiry = wanted;
                o.expiry = expiry;
                o.timeSpanSecond = span == null ? STB_SPANS[k] : span;
                o.strike = strike != null ? strike : spotRef != null ? spotRef : spot;
                o.invest = d.money(size.multiply(contract));
                o.premium = premium == null ? o.invest : premium.abs();
                o.payoutRate = rate;
                o.payout = d.money(o.premium.multiply(rate).divide(BigDecimal.valueOf(100)));
                o.durationType = "S";
                o.periodDuration = o.timeSpanSecond;
                break;
            }
            default:
                return gen(11, "Option Type Not Available", null, null);
        }
        if (o.premium.compareTo(d.variationMargin(client)) > 0) return gen(84, "Insufficient Balance", null, null);
        o.spot = spotRef != null ? spotRef : spot;
        if (renewed != null) renewed.opt.renewable = false;
        AsData.Position pos = open(client, p, 0, size, o.spot, o);
        return gen(1, "Success", pos, o);
    }

    /** GenOptionOrderReply / DNTOptionOrderReply row. */
    private AppServer.Rep gen(int code, String message, AsData.Position pos, Opt o) {
        AsRecords.Row row = new AsRecords.Row().i("nReply", code).s("sMessage", message);
        if (pos != null) {
            AsData.Product p = d.product(pos.mc);
            row.i("nOrder", pos.order).s("sClientCode", pos.client).i("nBranchCode", d.branchCode).s("sAgentCode", pos.agentCode)
                .l("nID", pos.id).t("dtProcessed", pos.tFill).t("dtProcessedTrade", d.dayStart(pos.tFill)).i("nMarketCode", pos.mc)
                .d("numCommission", AsData.ZERO).s("sProductName", p.name).i("nDecimal", p.decimals)
                .d("numInvestmentAmount", o.invest).i("nStructID", o.structId).s("sPeriodDuration", o.periodDuration + o.durationType)
                .i("nInvestID", o.investId).i("nInvestSeq", o.investSeq).t("dtOptionExpiry", o.expiry).d("numPayoutRate", o.payoutRate)
                .d("numPayout", o.payout).d("numHiTrigger", o.hiTrigger).d("numLoTrigger", o.loTrigger)
                .i("nOptionStatusType", o.status).i("nRenewable", o.renewable ? 1 : 0).i("nOptionType", o.optionType)
                .i("nReturnRateDecimal", o.returnRateDecimal).d("numStrikePrice", o.strike);
        }
        return AsTrading.one(row);
    }

    // ------------------------------------------------------------------ settle pricing and early settle (#61 #62)

    private AsData.Position optionPosition(String client, Long id) {
        AsData.Position p = id == null ? null : AsTrading.position(d, id);
        return p != null && p.opt != null && p.client.equals(client) && p.outstanding.signum() > 0 ? p : null;
    }

    /** Value to the holder of size lots (0 or null = all) of an option position. */
    private BigDecimal settleValue(AsData.Position p, BigDecimal size) {
        BigDecimal all = value(p);
        if (size == null || size.signum() <= 0 || size.compareTo(p.outstanding) >= 0) return all;
        return d.money(all.multiply(size).divide(p.outstanding, 10, RoundingMode.HALF_UP));
    }

    // #61 GENERAL_OPTION_ORDER_SETTLE_PRICING [branch, client, nID, size, bid, ask]
    AppServer.Rep settlePricing(AppServer.Req q) {
        AsData.Position p = optionPosition(q.s(1), q.l(2));
        List<NRecord> rows = new ArrayList<>();
        if (p != null && (p.opt.optionType == 2 || p.opt.optionType == 8)) {
            BigDecimal size = q.d(3);
            BigDecimal v = settleValue(p, size);
            AsData.Product pr = d.product(p.mc);
            double[] unit = {p.opt.optionType == 2
                ? vanilla(mid(p.mc), p.opt.strike.doubleValue(), years(p.opt.expiry), p.opt.strategy == 0)[0]
                : digital(mid(p.mc), p.opt.strike.doubleValue(), years(p.opt.expiry), p.opt.strategy == 0), v.doubleValue(), 0, 0, 0, 0};
            BigDecimal cost = p.opt.premium.multiply(size == null || size.signum() <= 0 ? BigDecimal.ONE
                : size.min(p.outstanding).divide(p.size, 10, RoundingMode.HALF_UP));
            rows.add(pricingRow(pr, p.opt.optionType, p.opt.strategy, p.opt.expiry, unit, d.calcDecimal)
                .d("numOptPremium", v).d("numSettlePrice", dec(unit[0], 6)).d("numFloatingPL", d.money(v.subtract(cost)))
                .d("numPayoutRate", p.opt.payoutRate).get());
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #62 GENERAL_OPTION_EARLY_SETTLE [sid, branch, client, agent 0/1, nID, size, premium, premiumRaw, optPrice, markups..., rates...]
    AppServer.Rep earlySettle(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String client = q.s(2);
        if (client == null || !s.clients.contains(client) || s.otpPending)
            return AsTrading.one(new AsRecords.Row().i("nReply", 10).s("sMessage", "Invalid Session"));
        AsData.Position p = optionPosition(client, q.l(4));
        if (p == null) return AsTrading.one(new AsRecords.Row().i("nReply", 22).s("sMessage", "Order Not Found"));
        BigDecimal size = q.d(5);
        if (size == null || size.signum() <= 0) size = p.outstanding;
        if (size.compareTo(p.outstanding) > 0)
            return AsTrading.one(new AsRecords.Row().i("nReply", 15).s("sMessage", "Size Exceeds Outstanding"));
        BigDecimal v = settleValue(p, size);
        BigDecimal asked = q.d(6);
        if (asked != null && asked.abs().subtract(v).abs().compareTo(v.multiply(new BigDecimal("0.05")).max(BigDecimal.ONE)) > 0)
            return AsTrading.one(new AsRecords.Row().i("nReply", 210).s("sMessage", "Market Price Changed"));
        AsData.Settle st = close(p, size, v, 8);
        return AsTrading.one(new AsRecords.Row().i("nReply", 1).s("sMessage", "Success").i("nOrder", st.order)
            .i("nTicket", st.ticket).d("numPL", st.pl));
    }

    /**
     * Closes size lots of an option position with the amount paid to the holder: the premium of
     * that part is reversed and the P/L (amount - premium) booked. status: 4 won, 6 lost, 8 sold.
     */
    private AsData.Settle close(AsData.Position p, BigDecimal size, BigDecimal amount, int status) {
        long now = System.currentTimeMillis();
        Opt o = p.opt;
        BigDecimal cost = d.money(o.premium.multiply(size).divide(p.size, 10, RoundingMode.HALF_UP));
        AsData.Settle st = new AsData.Settle();
        st.settleId = d.nextSettleId++;
        st.order = d.nextOrder++;
        st.ticket = d.nextTicket++;
        st.openId = p.id;
        st.client = p.client;
        st.agentCode = p.agentCode;
        st.mc = p.mc;
        st.openSide = p.side;
        st.openOrder = p.order;
        st.tOpen = p.tFill;
        st.tCreate = now;
        st.tExec = now;
        st.size = size;
        st.orgSize = p.size;
        st.price = BigDecimal.valueOf(mid(p.mc)).setScale(d.product(p.mc).decimals, RoundingMode.HALF_UP);
        st.openPrice = p.openPrice;
        st.settleType = 8;
        st.pl = d.money(amount.subtract(cost));
        st.opt = o;
        d.settles.add(st);
        p.outstanding = p.outstanding.subtract(size);
        if (p.outstanding.signum() == 0) {
            p.tClosed = now;
            o.status = status;
            o.expirePrice = st.price;
        }
        d.book(p.client, "PREMIUM", cost, "option " + p.id + " premium");
        d.book(p.client, "PL", st.pl, "option " + p.id + " settle " + st.settleId);
        d.touch(p.client, "order", "settle", "account");
        return st;
    }

    // ------------------------------------------------------------------ barriers and expiry (every tick)

    void onTick() {
        long now = System.currentTimeMillis();
        for (AsData.Position p : new ArrayList<>(d.positions)) {
            Opt o = p.opt;
            if (o == null || p.outstanding.signum() == 0) continue;
            BigDecimal[] qt = d.quote(p.mc);
            BigDecimal m = qt[0].add(qt[1]).divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
            // barriers during the life of the option
            if (o.status == 2) {
                boolean touched = false;
                if ((o.optionType == 0 || o.optionType == 1) && o.strike != null)
                    touched = o.strikeLevel.signum() >= 0 ? m.compareTo(o.strike) >= 0 : m.compareTo(o.strike) <= 0;
                if (o.optionType == 11) touched = qt[1].compareTo(o.hiTrigger) >= 0 || qt[0].compareTo(o.loTrigger) <= 0;
                if (touched) {
                    o.tHit = now;
                    o.hitPrice = m.setScale(d.product(p.mc).decimals, RoundingMode.HALF_UP);
                    if (o.optionType == 1) {
                        close(p, p.outstanding, o.payout, 4);           // one touch pays at once
                        continue;
                    } else if (o.optionType == 0) {
                        close(p, p.outstanding, AsData.ZERO, 6);        // no touch is lost
                        continue;
                    } else {
                        o.status = 3;                                   // PRI: interest lost, principal at expiry
                        d.touch(p.client, "order");
                    }
                }
            }
            if (now < o.expiry) continue;
            BigDecimal amount;
            boolean won;
            switch (o.optionType) {
                case 0:
                    won = true;
                    amount = o.payout;
                    break;
                case 1:
                    won = false;
                    amount = AsData.ZERO;
                    break;
                case 10:
                    won = o.side == 0 ? m.compareTo(o.strike) > 0 : m.compareTo(o.strike) < 0;
                    amount = won ? o.payout : AsData.ZERO;
                    break;
                case 2: {
                    AsData.Product pr = d.product(p.mc);
                    BigDecimal intrinsic = (o.strategy == 0 ? m.subtract(o.strike) : o.strike.subtract(m)).max(AsData.ZERO);
                    BigDecimal q = intrinsic.multiply(p.outstanding).multiply(BigDecimal.valueOf(pr.contractSize));
                    amount = d.money(d.toBranch(pr, q, m));
                    won = amount.signum() > 0;
                    break;
                }
                case 8:
                case 12:
                    won = o.strategy == 0 ? m.compareTo(o.strike) > 0 : m.compareTo(o.strike) < 0;
                    amount = won ? d.money(o.payout.multiply(BigDecimal.valueOf(frac(p)))) : AsData.ZERO;
                    break;
                case 11:
                    won = o.status == 2;
                    amount = d.money((won ? o.payout : o.invest).multiply(BigDecimal.valueOf(frac(p))));
                    break;
                default:
                    won = false;
                    amount = AsData.ZERO;
            }
            close(p, p.outstanding, amount, won ? 4 : 6);
        }
    }
}
