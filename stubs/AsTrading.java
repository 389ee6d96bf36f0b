// Stands in for the forex application server (AS): spot FX trading. Market open/settle/hedge
// settle filled at PriceEngine's bid/ask (a client's market orders above its dealerLots wait,
// pending, for the dealer, who fills them some seconds later), batches for multi-client orders,
// limit/stop/OCO open orders with if-done stop loss / take profit, limit/stop/OCO settle orders,
// the trigger engine run on every PriceEngine tick (limits, stops, validity expiry) and the
// order/position lists (#16 #17 #28 #29 #38-#46).
package stubs;

import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AsTrading {

    private final AppServer srv;
    private final AsData d;
    private final AsRecords r;

    /** A market order waiting for the dealer: the position it becomes, when, and its if-done orders. */
    private static final class Pending {
        AsData.Position p;
        long due;
        BigDecimal stopLoss, takeProfit;
        int validity;
    }

    private final List<Pending> dealer = new ArrayList<>();
    private static final long DEALER_MS = 8000;

    AsTrading(AppServer srv, AsData d, AsRecords r) {
        this.srv = srv;
        this.d = d;
        this.r = r;
    }

    // ------------------------------------------------------------------ helpers

    static AsData.Position position(AsData d, long id) {
        for (AsData.Position p : d.positions) if (p.id == id) return p;
        return null;
    }

    /** Order reply row: nResult is the per-order-type code, nReply the common one. */
    static AsRecords.Row reply(int result, int reply, String message) {
        return new AsRecords.Row().i("nResult", result).i("nReply", reply).s("sMessage", message);
    }

    static AppServer.Rep one(AsRecords.Row row) {
        NResultSet rs = new NResultSet();
        rs.add(row.get());
        return AppServer.Rep.set(rs);
    }

    private static boolean isMultiple(BigDecimal size, BigDecimal step) {
        return step.signum() == 0 || size.remainder(step).signum() == 0;
    }

    /** Price with more decimals than the product quotes, or off the minimum-change grid. */
    private static boolean odd(AsData.Product p, BigDecimal price) {
        if (price == null) return false;
        BigDecimal units = price.movePointRight(p.decimals);
        return units.stripTrailingZeros().scale() > 0 || units.remainder(BigDecimal.valueOf(p.minChange)).signum() != 0;
    }

    private BigDecimal points(AsData.Product p, int n) {
        return p.point().multiply(BigDecimal.valueOf(n));
    }

    /** Total outstanding lots of a client (spot). */
    private BigDecimal outstandingLots(String client) {
        BigDecimal s = BigDecimal.ZERO;
        for (AsData.Position p : d.openPositions(client)) if (p.opt == null) s = s.add(p.outstanding);
        return s;
    }

    /** Checks the trading rights of a session on a client; returns the reply code (0 = fine). */
    private int rights(AsData.Session s, String client) {
        if (client == null || !s.clients.contains(client) || s.otpPending) return 10;
        AsData.User c = d.client(client);
        if (c == null) return 10;
        if (!c.tradeAllowed) return 51;
        if (s.user.agent && !s.user.tradeAllowed) return 52;
        return 0;
    }

    private AsData.Position newPosition(String client, int mc, int side, BigDecimal size, BigDecimal price, int orderType,
                                        String refId, long tCreate) {
        AsData.Position p = new AsData.Position();
        p.id = d.nextPositionId++;
        p.order = d.nextOrder++;
        p.ticket = d.nextTicket++;
        p.client = client;
        p.agentCode = d.client(client).agentCode;
        p.mc = mc;
        p.side = side;
        p.size = size;
        p.outstanding = size;
        p.openPrice = price;
        p.orderType = orderType;
        p.refId = refId;
        p.tCreate = tCreate;
        p.tFill = System.currentTimeMillis();
        d.positions.add(p);
        return p;
    }

    /** Settles size lots of a position at price; books the P/L and trims its limit-settle orders. */
    AsData.Settle settle(AsData.Position p, BigDecimal size, BigDecimal price, int settleType, String refId) {
        long now = System.currentTimeMillis();
        AsData.Settle s = new AsData.Settle();
        s.settleId = d.nextSettleId++;
        s.order = d.nextOrder++;
        s.ticket = d.nextTicket++;
        s.openId = p.id;
        s.client = p.client;
        s.agentCode = p.agentCode;
        s.mc = p.mc;
        s.openSide = p.side;
        s.openOrder = p.order;
        s.tOpen = p.tFill;
        s.tCreate = now;
        s.tExec = now;
        s.size = size;
        s.orgSize = p.size;
        s.price = price;
        s.openPrice = p.openPrice;
        s.settleType = settleType;
        s.refId = refId;
        s.pl = d.pl(d.product(p.mc), p.side, size, p.openPrice, price);
        d.settles.add(s);
        p.outstanding = p.outstanding.subtract(size);
        if (p.outstanding.signum() == 0) p.tClosed = now;
        d.book(p.client, "PL", s.pl, "settle " + s.settleId);
        boolean limitChanged = false;
        for (AsData.LimitSettle l : d.limitSettles) {
            if (l.positionId != p.id || l.status != 1) continue;
            if (p.outstanding.signum() == 0) {
                l.status = 3;
                l.tUpdate = now;
                limitChanged = true;
            } else if (l.size.subtract(l.filled).compareTo(p.outstanding) > 0) {
                l.size = l.filled.add(p.outstanding);
                l.tUpdate = now;
                limitChanged = true;
            }
        }
        d.touch(p.client, "order", "settle", "account");
        if (limitChanged) d.touch(p.client, "limitSettle");
        return s;
    }

    /** Attaches a stop loss / take profit (one OCO limit-settle order) to a new position. */
    private void attachSLTP(AsData.Position p, BigDecimal stopLoss, BigDecimal takeProfit, int validity) {
        if (stopLoss == null && takeProfit == null) return;
        AsData.LimitSettle l = new AsData.LimitSettle();
        l.id = d.nextLimitStopId++;
        l.order = d.nextOrder++;
        l.ticket = d.nextTicket++;
        l.positionId = p.id;
        l.client = p.client;
        l.agentCode = p.agentCode;
        l.mc = p.mc;
        l.openSide = p.side;
        l.validity = validity;
        l.size = p.size;
        l.limit = takeProfit;
        l.stop = stopLoss;
        l.tCreate = l.tUpdate = System.currentTimeMillis();
        l.expiry = d.expiryOf(validity, l.tCreate);
        d.limitSettles.add(l);
        d.touch(p.client, "limitSettle");
    }

    /**
     * Stop loss / take profit against a reference price for a position of the given side (the limit
     * of a limit open; the market price the position closes at for a market open): 190/200 for a
     * buy (SL below, TP above), 170/180 for a sell; 0 when fine.
     */
    private int checkSLTP(AsData.Product pr, int side, BigDecimal entry, BigDecimal sl, BigDecimal tp) {
        if (odd(pr, sl) || odd(pr, tp)) return 100;
        BigDecimal gap = points(pr, pr.sltpVar);
        if (side == 0) {
            if (sl != null && sl.compareTo(entry.subtract(gap)) > 0) return 190;
            if (tp != null && tp.compareTo(entry.add(gap)) < 0) return 200;
        } else {
            if (sl != null && sl.compareTo(entry.add(gap)) < 0) return 170;
            if (tp != null && tp.compareTo(entry.subtract(gap)) > 0) return 180;
        }
        return 0;
    }

    // ------------------------------------------------------------------ #30 OPEN_MARKET_ORDER

    AppServer.Rep openMarketOrder(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String client = q.s(2);
        int mc = q.i(4), side = q.i(6);
        BigDecimal size = q.d(7), requested = q.d(8);
        int validity = q.i(9) == null ? 3 : q.i(9);
        BigDecimal takeProfit = q.d(10), stopLoss = q.d(11);
        String refId = q.s(12);
        Integer batchId = q.i(13);
        int priceDev = q.i(18) == null ? 0 : q.i(18);
        int code = rights(s, client);
        if (code != 0) return one(reply(code, code, code == 10 ? "Invalid Session" : "Not Allowed To Trade"));
        AsData.Product pr = d.product(mc);
        if (pr == null || !(pr.tradability == 1 || pr.tradability == 3)) return one(reply(11, 11, "Market Inactive"));
        if (side != 0 && side != 1 || size == null || size.signum() <= 0) return one(reply(20, 19, "Transaction Error"));
        if (size.compareTo(pr.minTrade) < 0) return one(reply(12, 12, "Size Below Minimum"));
        if (size.compareTo(pr.maxTrade) > 0) return one(reply(13, 13, "Size Exceeds Maximum"));
        if (!isMultiple(size, pr.tradeMultiple)) return one(reply(12, 14, "Invalid Multiple Lot Size"));
        if (outstandingLots(client).add(size).compareTo(d.maxOutstandingLots) > 0)
            return one(reply(17, 26, "Outstanding Size Limit Reached"));
        AsData.Batch batch = null;
        if (batchId != null) {
            batch = d.batches.get(batchId);
            if (batch == null || batch.mc != mc || batch.side != side || batch.done.contains(client)
                || batch.sizes.get(client) == null || batch.sizes.get(client).compareTo(size) != 0
                || System.currentTimeMillis() - batch.created > 60_000L)
                return one(reply(301, 301, "Invalid Batch Request"));
        }
        BigDecimal[] qt = d.quote(mc);
        BigDecimal market = side == 0 ? qt[1] : qt[0];
        BigDecimal price = batch != null && batch.price != null ? batch.price : market;
        if (requested != null && (batch == null || batch.price == null)) {
            // the named price is dealt while it is still a valid quote; otherwise the market price
            // is, if it is no worse than the named one by more than the allowed deviation
            BigDecimal adverse = side == 0 ? price.subtract(requested) : requested.subtract(price);
            if (adverse.signum() > 0 && d.recentlyQuoted(mc, side == 0 ? 1 : 0, requested)) price = requested;
            else if (adverse.compareTo(points(pr, priceDev)) > 0)
                return one(reply(201, 210, "Market Price Changed").d("numOrderPrice", price));
        }
        int sltp = checkSLTP(pr, side, side == 0 ? qt[0] : qt[1], stopLoss, takeProfit);
        if (sltp != 0) return one(reply(sltp, sltp, "Invalid Stop Loss / Take Profit").i("nLimitVariation", pr.sltpVar));
        BigDecimal nm = d.necessaryMargin(client, new int[] {mc, side}, size);
        if (d.effectiveMargin(client).compareTo(nm) < 0) return one(reply(19, 82, "Insufficient Effective Margin"));
        long now = System.currentTimeMillis();
        AsData.User c = d.client(client);
        if (batch == null && c.dealerLots != null && size.compareTo(c.dealerLots) > 0) {
            // too large to fill at once: the order waits for the dealer (a pending open order)
            Pending w = new Pending();
            w.p = newPosition(client, mc, side, size, price, 1, refId, now);
            d.positions.remove(w.p);
            w.p.requestedPrice = requested;
            w.due = now + DEALER_MS;
            w.stopLoss = stopLoss;
            w.takeProfit = takeProfit;
            w.validity = validity;
            dealer.add(w);
            d.touch(client, "order");
            return one(reply(1, 1, "Order Pending").i("nTicket", w.p.ticket).i("nLimitVariation", 0).b("bManual", Boolean.TRUE)
                .i("nOrder", w.p.order).d("numOrderPrice", price));
        }
        AsData.Position p = newPosition(client, mc, side, size, price, 1, refId, now);
        p.requestedPrice = requested;
        if (batch != null) {
            batch.price = price;
            batch.done.add(client);
        }
        attachSLTP(p, stopLoss, takeProfit, validity);
        d.touch(client, "order", "account");
        return one(reply(1, 1, "Success").i("nTicket", p.ticket).i("nLimitVariation", 0).b("bManual", Boolean.FALSE)
            .i("nOrder", p.order).d("numOrderPrice", price).l("nID", p.id));
    }

    // ------------------------------------------------------------------ #31 GET_MARKET_ORDER_BATCH

    AppServer.Rep marketOrderBatch(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        int mc = q.i(2), side = q.i(3);
        String[] codes = AppServer.list(q.s(5));
        String[] sizes = AppServer.list(q.s(6));
        AsData.Batch b = new AsData.Batch();
        b.id = d.nextBatchId++;
        b.mc = mc;
        b.side = side;
        b.created = System.currentTimeMillis();
        int result = codes.length == 0 || codes.length != sizes.length ? 301 : 1;
        for (int i = 0; result == 1 && i < codes.length; i++) {
            if (!s.clients.contains(codes[i])) result = 10;
            else b.sizes.put(codes[i], new BigDecimal(sizes[i]));
        }
        if (result == 1) d.batches.put(b.id, b);
        return one(new AsRecords.Row().i("nBatchID", result == 1 ? b.id : -1).i("nResult", result).i("nReply", result)
            .s("sMessage", result == 1 ? "Success" : "Invalid Batch Request"));
    }

    // ------------------------------------------------------------------ #32 SETTLE_MARKET_ORDER

    AppServer.Rep settleMarketOrder(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        long id = q.l(2);
        String client = q.s(3);
        BigDecimal size = q.d(8), requested = q.d(9);
        String refId = q.s(13);
        int priceDev = q.i(15) == null ? 0 : q.i(15);
        int code = rights(s, client);
        if (code != 0) return one(reply(code, code, code == 10 ? "Invalid Session" : "Not Allowed To Trade"));
        AsData.Position p = position(d, id);
        if (p == null || !p.client.equals(client) || p.opt != null) return one(reply(19, 22, "Order Not Found"));
        AsData.Product pr = d.product(p.mc);
        if (!(pr.tradability == 1 || pr.tradability == 3)) return one(reply(11, 11, "Market Inactive"));
        if (p.outstanding.signum() == 0) return one(reply(16, 15, "Order Fully Settled"));
        if (size == null || size.signum() <= 0) return one(reply(19, 19, "Transaction Error"));
        if (size.compareTo(p.outstanding) > 0) return one(reply(15, 15, "Size Exceeds Outstanding"));
        boolean all = size.compareTo(p.outstanding) == 0;
        if (!all && size.compareTo(pr.minTrade) < 0) return one(reply(12, 12, "Size Below Minimum"));
        if (!all && !isMultiple(size, pr.tradeMultiple)) return one(reply(12, 14, "Invalid Multiple Lot Size"));
        BigDecimal price = d.settlePrice(p);
        if (requested != null) {
            BigDecimal adverse = p.side == 0 ? requested.subtract(price) : price.subtract(requested);
            if (adverse.signum() > 0 && d.recentlyQuoted(p.mc, p.side == 0 ? 0 : 1, requested)) price = requested;
            else if (adverse.compareTo(points(pr, priceDev)) > 0)
                return one(reply(201, 210, "Market Price Changed").d("numSettlePrice", price));
        }
        AsData.Settle st = settle(p, size, price, 1, refId);
        return one(reply(1, 1, "Success").i("nTicket", st.ticket).i("nLimitVariation", 0).b("bManual", Boolean.FALSE)
            .i("nOrder", st.order).d("numSettlePrice", price).d("numPL", st.pl));
    }

    // ------------------------------------------------------------------ #33 COMBINE_HEDGE_SETTLE_MARKET_ORDER

    AppServer.Rep hedgeSettle(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String client = q.s(3);
        int mc = q.i(4);
        String[] ids = AppServer.list(q.s(7));
        String[] sizes = AppServer.list(q.s(8));
        int code = rights(s, client);
        if (code != 0) return one(reply(code, code, code == 10 ? "Invalid Session" : "Not Allowed To Trade"));
        AsData.Product pr = d.product(mc);
        if (pr == null || !(pr.tradability == 1 || pr.tradability == 3)) return one(reply(11, 11, "Market Inactive"));
        if (ids.length < 2 || ids.length != sizes.length) return one(reply(19, 19, "Transaction Error"));
        List<AsData.Position> legs = new ArrayList<>();
        List<BigDecimal> legSizes = new ArrayList<>();
        BigDecimal[] sideTotal = {BigDecimal.ZERO, BigDecimal.ZERO};
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            AsData.Position p = position(d, Long.parseLong(ids[i]));
            BigDecimal sz = new BigDecimal(sizes[i]);
            if (p == null || !p.client.equals(client) || p.mc != mc || p.opt != null || !seen.add(p.id))
                return one(reply(19, 22, "Order Not Found"));
            if (sz.signum() <= 0 || sz.compareTo(p.outstanding) > 0) return one(reply(15, 15, "Size Exceeds Outstanding"));
            legs.add(p);
            legSizes.add(sz);
            sideTotal[p.side] = sideTotal[p.side].add(sz);
        }
        // a hedge settlement closes equal buy and sell sizes against each other
        if (sideTotal[0].signum() == 0 || sideTotal[0].compareTo(sideTotal[1]) != 0)
            return one(reply(16, 19, "Buy and Sell Sizes Must Match"));
        BigDecimal price = d.quote(mc)[0];
        int firstOrder = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < legs.size(); i++) {
            AsData.Settle st = settle(legs.get(i), legSizes.get(i), price, 1, null);
            if (firstOrder == 0) firstOrder = st.order;
            total = total.add(st.pl);
        }
        return one(reply(1, 1, "Success").b("bManual", Boolean.FALSE).i("nOrder", firstOrder).d("numSettlePrice", price)
            .d("numPL", total));
    }

    // ------------------------------------------------------------------ #34 / #35 limit open

    private static int permBit(int validity) {
        return validity == 3 ? 8 : validity == 4 ? 16 : validity == 5 ? 32 : 0;
    }

    AppServer.Rep setLimitOpen(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        Long amendId = q.l(2);
        String client = q.s(3);
        int mc = q.i(5), side = q.i(6);
        BigDecimal size = q.d(7);
        int validity = q.i(8) == null ? 3 : q.i(8);
        BigDecimal limit = q.d(9), stop = q.d(10), stopLoss = q.d(11), takeProfit = q.d(12);
        int code = rights(s, client);
        if (code != 0) return one(reply(code, code, code == 10 ? "Invalid Session" : "Not Allowed To Trade"));
        AsData.Product pr = d.product(mc);
        if (pr == null || !(pr.tradability == 1 || pr.tradability == 3)) return one(reply(11, 11, "Market Inactive"));
        AsData.LimitOpen old = null;
        if (amendId != null) {
            for (AsData.LimitOpen l : d.limitOpens) if (l.id == amendId && l.client.equals(client)) old = l;
            if (old == null || old.status != 9) return one(reply(16, 22, "Invalid Limit Open Info"));
        }
        if ((side != 0 && side != 1) || size == null || size.signum() <= 0 || (limit == null && stop == null)
            || (pr.limitPerm & permBit(validity)) == 0)
            return one(reply(16, 19, "Invalid Limit Open Info"));
        if (size.compareTo(pr.minTrade) < 0) return one(reply(12, 12, "Size Below Minimum"));
        if (size.compareTo(pr.maxTrade) > 0) return one(reply(13, 13, "Size Exceeds Maximum"));
        if (!isMultiple(size, pr.tradeMultiple)) return one(reply(12, 14, "Invalid Multiple Lot Size"));
        if (odd(pr, limit) || odd(pr, stop)) return one(reply(100, 100, "Odd Price in Limit/Stop Price"));
        BigDecimal[] qt = d.quote(mc);
        BigDecimal market = side == 0 ? qt[1] : qt[0];
        if (side == 0) {
            if (limit != null && limit.compareTo(market.subtract(points(pr, pr.limitVar))) > 0)
                return one(reply(140, 140, "Limit Must Below Market").i("nLimitVariation", pr.limitVar));
            if (stop != null && stop.compareTo(market.add(points(pr, pr.stopVar))) < 0)
                return one(reply(150, 150, "Stop Must Above Market").i("nLimitVariation", pr.stopVar));
        } else {
            if (limit != null && limit.compareTo(market.add(points(pr, pr.limitVar))) < 0)
                return one(reply(120, 120, "Limit Must Above Market").i("nLimitVariation", pr.limitVar));
            if (stop != null && stop.compareTo(market.subtract(points(pr, pr.stopVar))) > 0)
                return one(reply(130, 130, "Stop Must Below Market").i("nLimitVariation", pr.stopVar));
        }
        for (BigDecimal entry : new BigDecimal[] {limit, stop}) {
            if (entry == null) continue;
            int sltp = checkSLTP(pr, side, entry, stopLoss, takeProfit);
            if (sltp != 0) return one(reply(sltp, sltp, "Invalid Stop Loss / Take Profit").i("nLimitVariation", pr.sltpVar));
        }
        BigDecimal pending = BigDecimal.ZERO;
        for (AsData.LimitOpen l : d.limitOpens)
            if (l.client.equals(client) && l.status == 9 && l != old) pending = pending.add(l.size.subtract(l.filled));
        if (outstandingLots(client).add(pending).add(size).compareTo(d.maxOutstandingLots) > 0)
            return one(reply(15, 28, "Outstanding Size Limit Reached"));
        BigDecimal nm = d.necessaryMargin(client, new int[] {mc, side}, size);
        if (d.effectiveMargin(client).compareTo(nm) < 0) return one(reply(20, 82, "Insufficient Effective Margin"));
        long now = System.currentTimeMillis();
        AsData.LimitOpen l = old;
        if (l == null) {
            l = new AsData.LimitOpen();
            l.id = d.nextLimitOpenId++;
            l.order = d.nextOrder++;
            l.ticket = d.nextTicket++;
            l.client = client;
            l.agentCode = d.client(client).agentCode;
            l.mc = mc;
            l.side = side;
            l.tCreate = now;
            d.limitOpens.add(l);
        } else {
            l.changeId++;
        }
        l.size = size;
        l.validity = validity;
        l.limit = limit;
        l.stop = stop;
        l.stopLoss = stopLoss;
        l.takeProfit = takeProfit;
        l.tUpdate = now;
        l.expiry = d.expiryOf(validity, now);
        d.touch(client, "limitOpen");
        return one(reply(1, 1, "Order Placed and Waiting to Fill").i("nTicket", l.ticket).i("nLimitVariation", 0)
            .i("nOrder", l.order).l("nLimitOpenID", l.id));
    }

    AppServer.Rep cancelLimitOpen(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        long id = q.l(2);
        String client = q.s(3);
        int code = rights(s, client);
        if (code != 0) return AppServer.Rep.integer(code);
        for (AsData.LimitOpen l : d.limitOpens) {
            if (l.id == id && l.client.equals(client)) {
                if (l.status != 9) return AppServer.Rep.integer(12);
                l.status = 4;
                l.tUpdate = System.currentTimeMillis();
                d.touch(client, "limitOpen");
                return AppServer.Rep.integer(1);
            }
        }
        return AppServer.Rep.integer(12);
    }

    // ------------------------------------------------------------------ #36 / #37 limit settle

    AppServer.Rep setLimitSettle(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        long posId = q.l(2);
        Integer amendId = q.i(3);
        String client = q.s(4);
        BigDecimal size = q.d(8);
        int validity = q.i(9) == null ? 3 : q.i(9);
        BigDecimal limit = q.d(10), stop = q.d(11);
        int code = rights(s, client);
        if (code != 0) return one(reply(code, code, code == 10 ? "Invalid Session" : "Not Allowed To Trade"));
        AsData.Position p = position(d, posId);
        if (p == null || !p.client.equals(client) || p.opt != null) return one(reply(18, 22, "Invalid Limit Settle Info"));
        AsData.Product pr = d.product(p.mc);
        if (!(pr.tradability == 1 || pr.tradability == 3)) return one(reply(11, 11, "Market Inactive"));
        if (p.outstanding.signum() == 0) return one(reply(12, 15, "Order Fully Settled"));
        AsData.LimitSettle old = null;
        if (amendId != null) {
            for (AsData.LimitSettle l : d.limitSettles) if (l.id == amendId && l.positionId == posId) old = l;
            if (old == null || old.status != 1) return one(reply(18, 27, "Invalid Limit Stop Status"));
        }
        if (size == null || size.signum() <= 0 || (limit == null && stop == null) || (pr.stopPerm & permBit(validity)) == 0)
            return one(reply(18, 19, "Invalid Limit Settle Info"));
        if (size.compareTo(p.outstanding) > 0) return one(reply(17, 15, "Size Exceeds Outstanding"));
        boolean all = size.compareTo(p.outstanding) == 0;
        if (!all && size.compareTo(pr.minTrade) < 0) return one(reply(13, 12, "Size Below Minimum"));
        if (!all && !isMultiple(size, pr.tradeMultiple)) return one(reply(13, 14, "Invalid Multiple Lot Size"));
        if (odd(pr, limit) || odd(pr, stop)) return one(reply(100, 100, "Odd Price in Limit/Stop Price"));
        BigDecimal[] qt = d.quote(p.mc);
        if (p.side == 0) {      // closing a buy: sells at the bid
            if (limit != null && limit.compareTo(qt[0].add(points(pr, pr.limitVar))) < 0)
                return one(reply(120, 120, "Limit Must Above Market").i("nLimitVariation", pr.limitVar));
            if (stop != null && stop.compareTo(qt[0].subtract(points(pr, pr.stopVar))) > 0)
                return one(reply(130, 130, "Stop Must Below Market").i("nLimitVariation", pr.stopVar));
        } else {                // closing a sell: buys at the ask
            if (limit != null && limit.compareTo(qt[1].subtract(points(pr, pr.limitVar))) > 0)
                return one(reply(140, 140, "Limit Must Below Market").i("nLimitVariation", pr.limitVar));
            if (stop != null && stop.compareTo(qt[1].add(points(pr, pr.stopVar))) < 0)
                return one(reply(150, 150, "Stop Must Above Market").i("nLimitVariation", pr.stopVar));
        }
        long now = System.currentTimeMillis();
        AsData.LimitSettle l = old;
        if (l == null) {
            l = new AsData.LimitSettle();
            l.id = d.nextLimitStopId++;
            l.order = d.nextOrder++;
            l.ticket = d.nextTicket++;
            l.positionId = p.id;
            l.client = client;
            l.agentCode = p.agentCode;
            l.mc = p.mc;
            l.openSide = p.side;
            l.tCreate = now;
            d.limitSettles.add(l);
        } else {
            l.changeId++;
        }
        l.size = size;
        l.validity = validity;
        l.limit = limit;
        l.stop = stop;
        l.tUpdate = now;
        l.expiry = d.expiryOf(validity, now);
        d.touch(client, "limitSettle");
        return one(reply(1, 1, "Order Placed and Waiting to Fill").i("nTicket", l.ticket).i("nLimitVariation", 0)
            .i("nOrder", l.order).i("nLimitStopID", l.id));
    }

    AppServer.Rep cancelLimitSettle(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        long posId = q.l(2);
        Integer id = q.i(3);
        String client = q.s(4);
        int code = rights(s, client);
        if (code != 0) return AppServer.Rep.integer(code);
        for (AsData.LimitSettle l : d.limitSettles) {
            if (id != null && l.id == id && l.positionId == posId && l.client.equals(client)) {
                if (l.status != 1) return AppServer.Rep.integer(12);
                l.status = 3;
                l.tUpdate = System.currentTimeMillis();
                d.touch(client, "limitSettle");
                return AppServer.Rep.integer(1);
            }
        }
        return AppServer.Rep.integer(12);
    }

    // ------------------------------------------------------------------ trigger engine (every tick)

    void onTick() {
        long now = System.currentTimeMillis();
        d.recordQuotes();
        for (Pending w : new ArrayList<>(dealer)) {
            if (now < w.due) continue;
            // the dealer fills the pending order at the market price of the moment
            BigDecimal[] qt = d.quote(w.p.mc);
            w.p.openPrice = w.p.side == 0 ? qt[1] : qt[0];
            w.p.tFill = now;
            d.positions.add(w.p);
            dealer.remove(w);
            attachSLTP(w.p, w.stopLoss, w.takeProfit, w.validity);
            d.touch(w.p.client, "order", "account");
        }
        for (AsData.LimitOpen l : new ArrayList<>(d.limitOpens)) {
            if (l.status != 9) continue;
            if (now >= l.expiry) {
                l.status = 4;
                l.tUpdate = now;
                d.touch(l.client, "limitOpen");
                continue;
            }
            BigDecimal[] qt = d.quote(l.mc);
            BigDecimal px = l.side == 0 ? qt[1] : qt[0];
            boolean hit = l.side == 0
                ? (l.limit != null && px.compareTo(l.limit) <= 0) || (l.stop != null && px.compareTo(l.stop) >= 0)
                : (l.limit != null && px.compareTo(l.limit) >= 0) || (l.stop != null && px.compareTo(l.stop) <= 0);
            if (!hit) continue;
            BigDecimal remain = l.size.subtract(l.filled);
            l.tReached = now;
            l.tUpdate = now;
            BigDecimal nm = d.necessaryMargin(l.client, new int[] {l.mc, l.side}, remain);
            if (d.effectiveMargin(l.client).compareTo(nm) < 0) {
                l.status = 320;
                d.touch(l.client, "limitOpen");
                continue;
            }
            AsData.Position p = newPosition(l.client, l.mc, l.side, remain, px, l.validity, null, l.tCreate);
            l.filled = l.size;
            l.fillPrice = px;
            l.positionId = p.id;
            l.status = 1;
            l.tDone = now;
            attachSLTP(p, l.stopLoss, l.takeProfit, l.validity);
            d.touch(l.client, "order", "limitOpen", "account");
        }
        for (AsData.LimitSettle l : new ArrayList<>(d.limitSettles)) {
            if (l.status != 1) continue;
            AsData.Position p = position(d, l.positionId);
            if (p == null || p.outstanding.signum() == 0 || now >= l.expiry) {
                l.status = 3;
                l.tUpdate = now;
                d.touch(l.client, "limitSettle");
                continue;
            }
            BigDecimal px = d.settlePrice(p);
            boolean hit = p.side == 0
                ? (l.limit != null && px.compareTo(l.limit) >= 0) || (l.stop != null && px.compareTo(l.stop) <= 0)
                : (l.limit != null && px.compareTo(l.limit) <= 0) || (l.stop != null && px.compareTo(l.stop) >= 0);
            if (!hit) continue;
            BigDecimal size = l.size.subtract(l.filled).min(p.outstanding);
            l.status = 2;          // before settle(), which trims the other active orders of the position
            l.filled = l.filled.add(size);
            l.fillPrice = px;
            l.tReached = now;
            l.tDone = now;
            l.tUpdate = now;
            settle(p, size, px, l.validity, null);
            d.touch(l.client, "limitSettle");
        }
    }

    // ------------------------------------------------------------------ lists

    private static final String DATE_TIME = "MM/dd/yyyy HH:mm:ss.SSS";

    /** Trade date (day start) of a "MM/dd/yyyy HH:mm:ss.SSS" / "MM/dd/yyyy" string; today when absent. */
    long day(String s) {
        if (s == null || s.trim().isEmpty() || s.startsWith("null")) return d.today();
        String v = s.trim();
        SimpleDateFormat f = new SimpleDateFormat(v.length() > 10 ? DATE_TIME : "MM/dd/yyyy");
        f.setTimeZone(d.tz);
        try {
            return d.dayStart(f.parse(v).getTime());
        } catch (ParseException e) {
            return d.today();
        }
    }

    /** Outstanding size of a position at time t (its size less the settlements before t). */
    BigDecimal outstandingAt(AsData.Position p, long t) {
        BigDecimal o = p.size;
        for (AsData.Settle s : d.settles) if (s.openId == p.id && s.tExec < t) o = o.subtract(s.size);
        return o;
    }

    /** The positions of a client open at the end of a trade date, as they stood then. */
    List<AsData.Position> openAt(String client, long day) {
        long end = day + AsData.DAY_MS;
        List<AsData.Position> l = new ArrayList<>();
        for (AsData.Position p : d.positions) {
            if (!p.client.equals(client) || p.tFill >= end) continue;
            if (end > System.currentTimeMillis()) {
                if (p.outstanding.signum() > 0) l.add(p);
                continue;
            }
            BigDecimal o = outstandingAt(p, end);
            if (o.signum() <= 0) continue;
            AsData.Position c = new AsData.Position();
            c.id = p.id; c.order = p.order; c.ticket = p.ticket; c.mc = p.mc; c.side = p.side; c.orderType = p.orderType;
            c.client = p.client; c.agentCode = p.agentCode; c.refId = p.refId; c.size = p.size; c.outstanding = o;
            c.openPrice = p.openPrice; c.requestedPrice = p.requestedPrice; c.tCreate = p.tCreate; c.tFill = p.tFill;
            c.opt = p.opt;
            l.add(c);
        }
        return l;
    }

    List<AsData.Settle> settledOn(String client, long day) {
        List<AsData.Settle> l = new ArrayList<>();
        for (AsData.Settle s : d.settles)
            if (s.client.equals(client) && s.tExec >= day && s.tExec < day + AsData.DAY_MS) l.add(s);
        return l;
    }

    /** Client of a list request: must be one of the session's clients. */
    private AsData.Session listSession(AppServer.Req q, int sidIdx, String client) {
        AsData.Session s = srv.session(q, sidIdx);
        if (client != null && !s.clients.contains(client) && !(s.user.agent && client.equals(s.user.code)))
            throw new AppServer.Failure("client " + client + " not in session");
        return s;
    }

    // #16
    AppServer.Rep accountOutstanding(AppServer.Req q) {
        String client = q.s(0);
        listSession(q, 4, client);
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Position p : openAt(client, day(q.s(2)))) rows.add(r.open(p));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #17
    AppServer.Rep accountSettled(AppServer.Req q) {
        String client = q.s(0);
        listSession(q, 4, client);
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Settle s : settledOn(client, day(q.s(2)))) rows.add(r.settle(s));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    /** Rows of the session's clients for the #22 lists and their explicit requests. */
    List<NRecord> outstandingRows(List<String> clients) {
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Position p : d.positions)
            if (clients.contains(p.client) && p.outstanding.signum() > 0) rows.add(r.open(p));
        return rows;
    }

    List<NRecord> dailyOpenRows(List<String> clients) {
        long today = d.today();
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Position p : d.positions) if (clients.contains(p.client) && p.tFill >= today) rows.add(r.open(p));
        return rows;
    }

    List<NRecord> dailySettleRows(List<String> clients) {
        long today = d.today();
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Settle s : d.settles) if (clients.contains(s.client) && s.tExec >= today) rows.add(r.settle(s));
        return rows;
    }

    List<NRecord> limitOpenRows(List<String> clients, Set<Integer> statuses) {
        List<NRecord> rows = new ArrayList<>();
        for (AsData.LimitOpen l : d.limitOpens)
            if (clients.contains(l.client) && (statuses == null ? l.status == 9 : statuses.contains(l.status)))
                rows.add(r.limitOpen(l));
        return rows;
    }

    List<NRecord> limitSettleRows(List<String> clients, Set<Integer> statuses) {
        List<NRecord> rows = new ArrayList<>();
        for (AsData.LimitSettle l : d.limitSettles)
            if (clients.contains(l.client) && (statuses == null ? l.status == 1 : statuses.contains(l.status)))
                rows.add(r.limitSettle(l));
        return rows;
    }

    // #28
    AppServer.Rep dailyOpenList(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        return AppServer.Rep.set(AsRecords.rs(dailyOpenRows(s.clients)));
    }

    // #29
    AppServer.Rep dailySettleList(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        return AppServer.Rep.set(AsRecords.rs(dailySettleRows(s.clients)));
    }

    // #38
    AppServer.Rep consolidateOrders(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        return AppServer.Rep.set(AsRecords.rs(consolidateRows(s.clients)));
    }

    List<NRecord> consolidateRows(List<String> clients) {
        long today = d.today();
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Position p : d.positions)
            if (clients.contains(p.client) && p.outstanding.signum() > 0) rows.add(r.consOpen(p));
        for (AsData.Settle st : d.settles)
            if (clients.contains(st.client) && st.tExec >= today) rows.add(r.consClose(st));
        for (Pending w : dealer) if (clients.contains(w.p.client)) rows.add(r.consPending(w.p));
        for (AsData.LimitOpen l : d.limitOpens)
            if (clients.contains(l.client) && l.status == 9) rows.add(r.consLimitOpen(l));
        for (AsData.LimitSettle l : d.limitSettles)
            if (clients.contains(l.client) && l.status == 1) rows.add(r.consLimitSettle(l));
        return rows;
    }

    // #39
    AppServer.Rep limitOpenList(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        return AppServer.Rep.set(AsRecords.rs(limitOpenRows(s.clients, null)));
    }

    // #40
    AppServer.Rep limitSettleList(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        Set<Integer> statuses = new HashSet<>();
        for (String x : AppServer.list(q.s(2))) statuses.add(Integer.valueOf(x));
        return AppServer.Rep.set(AsRecords.rs(limitSettleRows(s.clients, statuses.isEmpty() ? null : statuses)));
    }

    // #41: the app shifts both bounds by its raw zone offset; whole trade days from..to
    AppServer.Rep consolidateHistory(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        int raw = d.tz.getRawOffset();
        long from = d.dayStart(q.t(1).getTime() - raw);
        long to = d.dayStart(q.t(2).getTime() - raw) + AsData.DAY_MS;
        return AppServer.Rep.set(AsRecords.rs(historyRows(s.clients, from, to)));
    }

    List<NRecord> historyRows(List<String> clients, long from, long to) {
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Position p : d.positions) {
            if (clients.contains(p.client) && p.tFill >= from && p.tFill < to)
                rows.add(r.hist(r.consOpen(p), p.size, p.outstanding, p.opt));
        }
        for (AsData.Settle st : d.settles) {
            if (clients.contains(st.client) && st.tExec >= from && st.tExec < to)
                rows.add(r.hist(r.consClose(st), st.size, BigDecimal.ZERO, st.opt));
        }
        for (AsData.LimitOpen l : d.limitOpens) {
            if (clients.contains(l.client) && l.tCreate >= from && l.tCreate < to)
                rows.add(r.hist(r.consLimitOpen(l), l.filled, l.size.subtract(l.filled), null));
        }
        for (AsData.LimitSettle l : d.limitSettles) {
            if (clients.contains(l.client) && l.tCreate >= from && l.tCreate < to)
                rows.add(r.hist(r.consLimitSettle(l), l.filled, l.size.subtract(l.filled), null));
        }
        return rows;
    }

    // #42
    AppServer.Rep accountConsolidateOutstanding(AppServer.Req q) {
        String client = q.s(0);
        listSession(q, 4, client);
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Position p : openAt(client, day(q.s(2)))) rows.add(r.consOpen(p));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #43
    AppServer.Rep accountConsolidateSettled(AppServer.Req q) {
        String client = q.s(0);
        listSession(q, 4, client);
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Settle st : settledOn(client, day(q.s(2)))) rows.add(r.hist(r.consClose(st), st.size, BigDecimal.ZERO, st.opt));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #44
    AppServer.Rep tradingLog(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        long from = day(q.s(2)), to = day(q.s(3)) + AsData.DAY_MS;
        List<NRecord> rows = new ArrayList<>();
        for (AsData.Position p : d.positions)
            if (s.clients.contains(p.client) && p.tFill >= from && p.tFill < to) rows.add(r.histOpen(p));
        for (AsData.Settle st : d.settles)
            if (s.clients.contains(st.client) && st.tExec >= from && st.tExec < to) rows.add(r.histClose(st));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #45
    AppServer.Rep limitOpenHistory(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        long from = day(q.s(2)), to = day(q.s(3)) + AsData.DAY_MS;
        List<NRecord> rows = new ArrayList<>();
        for (AsData.LimitOpen l : d.limitOpens)
            if (s.clients.contains(l.client) && l.tCreate >= from && l.tCreate < to) rows.add(r.limitOpen(l));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #46
    AppServer.Rep limitSettleHistory(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        long from = day(q.s(2)), to = day(q.s(3)) + AsData.DAY_MS;
        List<NRecord> rows = new ArrayList<>();
        for (AsData.LimitSettle l : d.limitSettles)
            if (s.clients.contains(l.client) && l.tCreate >= from && l.tCreate < to) rows.add(r.limitSettle(l));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }
}
