// Stands in for the forex application server (AS): builds the reply records (FXLogin, FXClient,
// FXProduct, FXClientProductParam, FXOrderOpen, FXOrderSettle, FXLimitOpen, FXLimitSettle,
// FXOrderConsolidate(Historical), FXClientAccount(BackDate), FXClientInfo, FXBranchSetting, ...)
// from AsData, with the project's own msg.rec classes and the field names and types the app's
// model constructors read.
package stubs;

import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AsRecords {

    private final AsData d;

    AsRecords(AsData d) {
        this.d = d;
    }

    /** Typed, fluent NRecord writer; null values are written as typed nulls. */
    static final class Row {
        final NRecord rec = new NRecord();

        Row s(String tag, String v) { rec.add(tag, v); return this; }
        Row i(String tag, Integer v) { rec.add(tag, v); return this; }
        Row l(String tag, Long v) { rec.add(tag, v); return this; }
        Row d(String tag, BigDecimal v) { rec.add(tag, v); return this; }
        Row b(String tag, Boolean v) { rec.add(tag, v); return this; }
        Row ba(String tag, byte[] v) { rec.add(tag, v); return this; }
        /** Timestamp field; ms <= 0 writes null. */
        Row t(String tag, long ms) { rec.add(tag, ms > 0 ? new Timestamp(ms) : (Timestamp) null); return this; }
        Row tn(String tag, Timestamp v) { rec.add(tag, v); return this; }
        NRecord get() { return rec; }
    }

    static NResultSet rs(List<NRecord> rows) {
        NResultSet r = new NResultSet();
        for (NRecord rec : rows) r.add(rec);
        return r;
    }

    static byte[] gz(NResultSet rs) {
        try {
            return ModelHelper.nResultSetToCompressByte(rs);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (MessageException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gz(NRecord rec) {
        try {
            return ModelHelper.nRecordToCompressByte(rec);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (MessageException e) {
            throw new IllegalStateException(e);
        }
    }

    static NRecord withParams(NRecord rec, Map<String, String> params) {
        try {
            return ModelHelper.addParamMapToNRecord(params, rec);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (MessageException e) {
            throw new IllegalStateException(e);
        }
    }

    long trade(long t) { return t <= 0 ? 0 : d.dayStart(t); }

    // ------------------------------------------------------------------ login, clients, branch

    NRecord client(AsData.User c, boolean lite) {
        Row r = new Row().s("sObjName", "FXClient").s("sClientCode", c.code).i("nBranchCode", d.branchCode)
            .t("dtChgTimestamp", c.dtChg).b("bLite", lite);
        if (lite) return r.get();
        r.s("sAgentCode", c.agentCode).s("sLoginID", c.loginId).s("sFirstName", c.firstName).s("sLastName", c.lastName)
            .i("nClientStatusType", c.active ? 1 : 0).b("bAutoMargin", Boolean.FALSE).b("bFreeMargin", Boolean.FALSE)
            .s("sAgentPassword", "")
            .l("nChgDiscount", c.chgDiscount).l("nChgAccount", c.chgAccount).l("nChgProductParam", c.chgProductParam)
            .l("nChgOrder", c.chgOrder).l("nChgOrderSettle", c.chgOrderSettle).l("nChgLimitOpen", c.chgLimitOpen)
            .l("nChgLimitSettle", c.chgLimitSettle);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("sAccountType", c.accountType);
        params.put("nPAMMWeight", String.valueOf(c.pammWeight));
        return withParams(r.get(), params);
    }

    NResultSet clients(AsData.Session s) {
        NResultSet rs = new NResultSet();
        for (String code : s.clients) rs.add(client(d.client(code), false));
        return rs;
    }

    /** FXLogin; u == null or status > 2 gives a refusal that still carries every required tag. */
    NRecord login(int status, AsData.User u, AsData.Session s, Integer errorLoginType) {
        boolean ok = status == 1 || status == 2;
        Row r = new Row().s("sLoginID", u != null ? u.loginId : null).i("nLoginStatus", status)
            .s("sSessionID", ok ? s.sid : null).s("sUserCode", u != null && ok ? u.code : null)
            .i("nBranchCode", d.branchCode).s("sFirstName", u != null && ok ? u.firstName : null)
            .s("sLastName", u != null && ok ? u.lastName : null)
            .i("nSecurityStatus", u != null && ok ? d.securityStatus(u) : -2)
            .t("dtCurrentTrade", d.today()).l("serverGMT", (long) d.tz.getOffset(System.currentTimeMillis()))
            .s("serverTimeZone", d.tz.getID()).b("bAgent", u != null && u.agent)
            .s("sBranchCompanyName", d.branchCompany).s("sBranchCurrency", d.currency).i("nAgentGroupType", 0);
        if (errorLoginType != null) r.i("nErrorLoginType", errorLoginType);
        if (ok) {
            r.i("n2FAMode", u.otpSecret != null ? 1 : 0).s("sOTPSecret", u.otpSecret);
            r.ba("clientList", gz(clients(s)));
        }
        return r.get();
    }

    NRecord branchSetting() {
        Row r = new Row().s("sObjName", "FXBranchSetting").i("nBranchCode", d.branchCode).s("sBranchName", d.branchName)
            .i("nBranchCurrencyType", d.currencyType).i("nBranchType", 1).i("nMarketType", 1).s("sPhone", d.branchPhone)
            .s("sCurrentTradeDate", new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date(d.today())))
            .d("nOutstandingSizeLimit", d.maxOutstandingLots).d("nMinSize", new BigDecimal("0.1")).d("nMaxSize", new BigDecimal("50"))
            .i("nOCOLimit", 10).i("nPriceLimitVariationLimit", 10).i("nPriceStopVariationLimit", 10)
            .i("nPriceLimitOpenVariationLimit", 10).i("nSLTPVariationLimit", 10).i("nAutoRejectLimit", 0)
            .d("nAutoSizeLimit", new BigDecimal("50")).d("numAutoHedgeStrikePoint", BigDecimal.ZERO)
            .d("numAutoSettleStrikePoint", BigDecimal.ZERO).d("numAgentCommissionOpen", BigDecimal.ZERO)
            .d("numAgentCommissionSettle", BigDecimal.ZERO).b("bFXQuote", Boolean.TRUE)
            .i("nUndoTimeout", d.undoTimeout).i("nUndoLimit", d.undoLimit).b("bAutoAccept", Boolean.TRUE)
            .b("bOTMarginCall", Boolean.FALSE);
        for (String k : new String[] {"numFXDayEndStrikePoint", "numFXWeekendStrikePoint", "numCFDDayEndStrikePoint",
            "numCFDWeekendStrikePoint", "numCFDMarketCloseStrikePoint", "numFXMarketCloseStrikePoint"}) {
            r.d(k, BigDecimal.ZERO);
        }
        r.d("numUSDRate", BigDecimal.ONE);
        for (String[] k : new String[][] {{"numJPYRate", "USD/JPY"}, {"numCHFJPYRate", "CHF/JPY"}, {"numCADJPYRate", "CAD/JPY"},
            {"numEURGBPRate", "EUR/GBP"}, {"numUSDIDRRate", "USD/IDR"}, {"numAUDUSDRate", "AUD/USD"},
            {"numEURAUDRate", "EUR/AUD"}, {"numAUDJPYRate", "AUD/JPY"}}) {
            r.d(k[0], rateOf(k[1]));
        }
        r.l("nChgOverall", d.chgOverall);
        for (String[] k : new String[][] {{"numEURRate", "EUR/USD"}, {"numGBPRate", "GBP/USD"}, {"numEURJPYRate", "EUR/JPY"},
            {"numGBPJPYRate", "GBP/JPY"}, {"numUSDCNYRate", "USD/CNY"}, {"numUSDTWDRate", "USD/TWD"},
            {"numGBPTWDRate", "GBP/TWD"}, {"numEURTWDRate", "EUR/TWD"}, {"numTWDJPYRate", "TWD/JPY"},
            {"numUSDHKDRate", "USD/HKD"}, {"numGBPHKDRate", "GBP/HKD"}, {"numEURHKDRate", "EUR/HKD"},
            {"numHKDJPYRate", "HKD/JPY"}}) {
            r.d(k[0], rateOf(k[1]));
        }
        r.t("dtDate", d.today()).b("bRealtimeExchangeRate", Boolean.TRUE).b("bEnableStopLossTakeProfit", Boolean.TRUE);
        return withParams(r.get(), d.branchParams);
    }

    /** Mid price of the named product, or null when the stand-in does not quote it. */
    private BigDecimal rateOf(String name) {
        for (AsData.Product p : d.products.values()) {
            if (p.name.equals(name)) return d.mid(p.mc).setScale(p.decimals, java.math.RoundingMode.HALF_UP);
        }
        return null;
    }

    NRecord security(boolean agent) {
        int[] s = d.securityOf(agent);
        return new Row().i("nBranchCode", d.branchCode).s("sType", agent ? "Agent" : "Client").i("nLoginFailLock", s[0])
            .i("nPasswordAgeDay", s[1]).i("nPasswordRemindDay", s[2]).i("nPasswordMinLength", s[3])
            .i("nPasswordKeep", s[4]).i("nPasswordDisabled", s[5]).get();
    }

    // ------------------------------------------------------------------ products

    NRecord product(AsData.Product p) {
        return new Row().i("nMarketCode", p.mc).i("nContractSize", p.contractSize).i("nMarginType", p.marginType)
            .s("sForexProductDescription", p.name).d("numDayMargin", p.dayMargin).d("numDayHedgeMargin", p.hedgeMargin).get();
    }

    NRecord productParam(AsData.User c, AsData.Product p) {
        BigDecimal[] q = d.quote(p.mc);
        int spread = q[1].subtract(q[0]).movePointRight(p.decimals).intValue();
        String ccy = p.quote();
        return new Row().s("sObjName", "FXClientProductParam").s("sClientCode", c.code).i("nMarketCode", p.mc)
            .s("sDescription", p.name).s("sQSDescription", p.name).i("nMarketType", 1).i("nBidSide", 1).i("nAskSide", 1)
            .i("nDecimal", p.decimals).i("nPipette", p.pipette).i("nPriceSpread", spread).i("nOCOLimit", p.ocoLimit)
            .i("nOCOStop", p.ocoStop).i("nPriceLimitVariationLimit", p.limitVar).i("nPriceStopVariationLimit", p.stopVar)
            .i("nSLTPVariationLimit", p.sltpVar).i("nInterestDayCount", 365).i("nForexProductCode", p.mc)
            .i("nContractSize", p.contractSize).d("numBuyInterest", p.buyInterest).d("numSellInterest", p.sellInterest)
            .i("nDay", 1).d("numDayCommission", p.commission).d("numDayMargin", p.dayMargin)
            .d("numDayHedgeMargin", p.hedgeMargin).i("nInterestType", 0).i("nMarginType", p.marginType)
            .i("nCommissionType", 0).i("nMarginPctRoundUp", 0).d("numMarginPct", BigDecimal.ZERO)
            .d("numHedgeMarginPct", BigDecimal.ZERO).s("sCategory", "FX").s("sName", p.name).s("sSuffix", "")
            .i("nLimitOpenPerm", p.limitPerm).i("nLimitStopPerm", p.stopPerm).i("nMinChange", p.minChange)
            .i("nConversionType", 0).i("nCurrencyType", currencyCode(ccy)).i("nSort", p.mc)
            .d("numRescaleRatio", BigDecimal.ONE).s("sUnit", "Lot").d("numDiscountCommission", BigDecimal.ZERO)
            .i("nType", 1).s("sTypeName", "FX").s("sNameEn", p.name).s("sNameZhS", p.name).s("sNameZhTw", p.name)
            .i("nTradability", c.tradeAllowed ? p.tradability : 2).i("nVisibility", p.visibility)
            .i("nBOTradability", p.optionId > 0 ? 1 : 0).d("numMinTrade", p.minTrade).b("bMinTradeBySize", Boolean.FALSE)
            .d("numMinTradeMultiple", p.tradeMultiple).d("numMaxTrade", p.maxTrade).i("nOptionID", p.optionId)
            .i("nOptionType", p.optionType).i("nDecimalTrade", p.decimalTrade).s("sPayoutName", p.payoutName)
            .i("nCutTime", p.cutTime).d("numPremium", p.optionPremium).i("nOptionOpenTime", 0)
            .i("nOptionCloseTime", 2359).i("nMasterType", 1).t("dtClose", 0).s("sOptionList", AsOptions.optionList(p))
            .get();
    }

    /** ModelConst.BranchCurrency type of a currency name (codes.md), 0 when not a branch currency. */
    static int currencyCode(String ccy) {
        switch (ccy) {
            case "USD": return 1;
            case "JPY": return 2;
            case "EUR": return 3;
            case "GBP": return 4;
            case "CNY": return 5;
            case "TWD": return 6;
            case "HKD": return 7;
            case "IDR": return 8;
            default: return 0;
        }
    }

    // ------------------------------------------------------------------ orders

    /** FXOrderOpen row of a position. */
    NRecord open(AsData.Position p) {
        AsData.Product pr = d.product(p.mc);
        AsOptions.Opt o = p.opt;
        Row r = new Row().s("sObjName", "FXOrderOpen").i("nOrder", p.order).i("nTicket", p.ticket)
            .t("dtCreate", p.tCreate).t("dtCreateTrade", trade(p.tCreate)).t("dtOutstanding", p.tFill)
            .t("dtOutstandingTrade", trade(p.tFill)).s("sClientCode", p.client).i("nMarketCode", p.mc).i("nSide", p.side)
            .d("nSize", p.size).d("numPrice", p.openPrice).d("numPreRequotePrice", p.requestedPrice)
            .i("nOrderType", p.orderType).i("nOrderStatusType", p.status()).l("nID", p.id)
            .d("nOutstandingSize", p.outstanding).s("sAgentCode", p.agentCode).i("nAgentGroupType", 0)
            .d("numPremium", o == null ? null : o.premium).i("nOptionExpiryType", o == null ? null : o.expiryType)
            .t("dtOptionExpiry", o == null ? 0 : o.expiry).d("numPayoutRate", o == null ? null : o.payoutRate)
            .d("numStrikeLevel", o == null ? null : o.strikeLevel).d("numSpotPrice", o == null ? null : o.spot)
            .s("sExpiryDesc", o == null ? null : o.expiryDesc).i("nOptionStatusType", o == null ? null : o.status)
            .i("nOptionType", o == null ? null : o.optionType).s("sProductName", pr.name).s("sRefID", p.refId)
            .d("numDayHedgeMarginMBP", pr.hedgeMargin).d("numDayMarginMBP", pr.dayMargin).i("nDecimal", pr.decimals)
            .i("nUnitContractSize", pr.contractSize).d("nOrgOrderSize", p.size).d("numFloatingPL", d.floatingPL(p));
        return r.get();
    }

    /** FXOrderClose row (sObjName FXOrderSettle) of a settlement. */
    NRecord settle(AsData.Settle s) {
        AsData.Product pr = d.product(s.mc);
        AsOptions.Opt o = s.opt;
        return new Row().s("sObjName", "FXOrderSettle").l("nID", s.openId).i("nSettleID", s.settleId).i("nOrder", s.order)
            .i("nTicket", s.ticket).s("sClientCode", s.client).i("nMarketCode", s.mc).i("nSettleSide", 1 - s.openSide)
            .i("nOpenSide", s.openSide).d("nSize", s.size).d("numPrice", s.price).d("numPreRequotePrice", null)
            .i("nOrderSettleType", o != null ? 8 : s.settleType).i("nOrderSettleStatusType", 2).t("dtCreate", s.tCreate)
            .t("dtCreateTrade", trade(s.tCreate)).t("dtExecute", s.tExec).t("dtExecuteTrade", trade(s.tExec))
            .i("nOpenOrder", s.openOrder).d("numOpenPrice", s.openPrice).t("dtOpenTrade", trade(s.tOpen))
            .d("numPL", s.pl).d("numCommission", s.commission).s("sAgentCode", s.agentCode).i("nAgentGroupType", 0)
            .i("nSourceType", s.sourceType).d("numPremium", o == null ? null : o.premium)
            .d("numStrikeLevel", o == null ? null : o.strikeLevel).d("numPayoutRate", o == null ? null : o.payoutRate)
            .t("dtOptionExpiry", o == null ? 0 : o.expiry).d("numSpotPrice", o == null ? null : o.spot)
            .s("sExpiryDesc", o == null ? null : o.expiryDesc).i("nOptionStatusType", o == null ? null : o.status)
            .i("nOptionType", o == null ? null : o.optionType).s("sProductName", pr.name).s("sRefID", s.refId)
            .i("nDecimal", pr.decimals).d("nOrgOrderSize", s.orgSize).get();
    }

    NRecord limitOpen(AsData.LimitOpen l) {
        AsData.Product pr = d.product(l.mc);
        return new Row().s("sObjName", "FXLimitOpen").l("nLimitOpenID", l.id).l("nID", l.positionId > 0 ? l.positionId : null)
            .i("nOrder", l.order).i("nTicket", l.ticket).t("dtCreate", l.tCreate).t("dtCreateTrade", trade(l.tCreate))
            .t("dtOutstanding", l.tUpdate).t("dtOutstandingTrade", trade(l.tUpdate)).s("sClientCode", l.client)
            .i("nMarketCode", l.mc).i("nSide", l.side).d("nSize", l.size).d("nFilledSize", l.filled)
            .d("nRemainSize", l.size.subtract(l.filled)).i("nOrderType", l.validity).d("numLimitPrice", l.limit)
            .d("numStopPrice", l.stop).d("numStopLoss", l.stopLoss).d("numTakeProfit", l.takeProfit)
            .i("nOrderStatusType", l.status).t("dtLimitReached", l.tReached).t("dtLimitReachedTrade", trade(l.tReached))
            .d("numUpperBarrier", null).d("numLowerBarrier", null).t("dtActivated", l.tCreate).s("sProductName", pr.name)
            .i("nDecimal", pr.decimals).s("sAgentCode", l.agentCode).i("nAgentGroupType", 0).i("nChangeID", l.changeId)
            .get();
    }

    NRecord limitSettle(AsData.LimitSettle l) {
        AsData.Product pr = d.product(l.mc);
        AsData.Position p = AsTrading.position(d, l.positionId);
        return new Row().s("sObjName", "FXLimitSettle").l("nID", l.positionId).i("nLimitStopID", l.id).i("nOrder", l.order)
            .i("nTicket", l.ticket).t("dtCreate", l.tCreate).t("dtCreateTrade", trade(l.tCreate)).t("dtExecute", l.tDone)
            .t("dtExecuteTrade", trade(l.tDone)).s("sClientCode", l.client).i("nMarketCode", l.mc).i("nSide", 1 - l.openSide)
            .i("nOpenSide", l.openSide).i("nSettleSide", 1 - l.openSide).d("nSize", l.size).d("nFilledSize", l.filled)
            .d("nRemainSize", l.size.subtract(l.filled)).d("numLimitPrice", l.limit).d("numStopPrice", l.stop)
            .i("nOrderSettleStatusType", l.status).i("nOrderSettleType", l.validity).t("dtLimitReached", l.tReached)
            .t("dtLimitReachedTrade", trade(l.tReached)).d("numUpperBarrier", null).d("numLowerBarrier", null)
            .t("dtActivated", l.tCreate).s("sProductName", pr.name).i("nDecimal", pr.decimals)
            .d("numPrice", p == null ? null : p.openPrice).d("nOrderSize", p == null ? null : p.size)
            .t("dtOutstanding", p == null ? 0 : p.tFill).s("sAgentCode", l.agentCode).i("nAgentGroupType", 0)
            .i("nChangeID", l.changeId).get();
    }

    // ------------------------------------------------------------------ consolidated rows

    /**
     * Common part of FXOrderConsolidate / FXOrderConsolidateHistorical rows; every required tag
     * is written (null where it does not apply), in one order for every nType.
     */
    private Row cons(int type, long id, Integer settleId, Long limitOpenId, Integer limitStopId, String client,
                     String agentCode, int order, int ticket, long tCreate, long tProcessed, int orderType,
                     int statusType, int mc, int side, BigDecimal size, BigDecimal orgSize, BigDecimal outstanding,
                     BigDecimal price, BigDecimal limit, BigDecimal stop, BigDecimal tp, BigDecimal sl) {
        return new Row().s("sObjName", "FXOrderConsolidate").l("nID", id > 0 ? id : null).i("nSettleID", settleId)
            .l("nLimitOpenID", limitOpenId).i("nLimitStopID", limitStopId).i("nType", type).s("sClientCode", client)
            .i("nBranchCode", d.branchCode).s("sAgentCode", agentCode).i("nOrder", order).i("nTicket", ticket)
            .t("dtCreate", tCreate).t("dtCreateTrade", trade(tCreate)).t("dtProcessed", tProcessed)
            .t("dtProcessedTrade", trade(tProcessed)).i("nOrderType", orderType).i("nOrderStatusType", statusType)
            .i("nMarketCode", mc).i("nSide", side).d("nSize", size).d("nOrgOrderSize", orgSize)
            .d("nOutstandingSize", outstanding).d("numPrice", price).d("numLimitPrice", limit).d("numStopPrice", stop)
            .d("numTakeProfit", tp).d("numStopLoss", sl);
    }

    /** Live consolidated row (FXOrderConsolidate): nType 1 open, 2 close, 3 limit open, 4 limit close. */
    NRecord consOpen(AsData.Position p) {
        AsData.Product pr = d.product(p.mc);
        BigDecimal[] sltp = sltpOf(p);
        Row r = cons(1, p.id, null, null, null, p.client, p.agentCode, p.order, p.ticket, p.tCreate, p.tFill,
            p.orderType, p.status(), p.mc, p.side, p.outstanding, p.size, p.outstanding, p.openPrice, null, null,
            sltp[1], sltp[0]);
        BigDecimal market = p.opt == null ? d.settlePrice(p) : d.quote(p.mc)[p.side == 0 ? 0 : 1];
        r.d("numMarketPrice", market).d("numInterest", BigDecimal.ZERO).d("numCommission", BigDecimal.ZERO)
            .d("numFloatingPL", p.opt == null ? d.floatingPL(p) : AsOptions.floating(d, p)).d("numPL", null)
            .d("numOrderPL", null);
        tail(r, pr, p.tFill, p.order, p.openPrice, p.size, p.opt, p.opt != null ? AsOptions.floating(d, p) : null);
        return r.get();
    }

    /** Pending open row (nType 5, status 5 dealer pending) of a market order waiting for the dealer. */
    NRecord consPending(AsData.Position p) {
        AsData.Product pr = d.product(p.mc);
        Row r = cons(5, p.id, null, null, null, p.client, p.agentCode, p.order, p.ticket, p.tCreate, p.tCreate,
            p.orderType, 5, p.mc, p.side, p.size, p.size, p.size, p.openPrice, null, null, null, null);
        r.d("numMarketPrice", d.quote(p.mc)[p.side == 0 ? 1 : 0]).d("numInterest", BigDecimal.ZERO)
            .d("numCommission", BigDecimal.ZERO).d("numFloatingPL", BigDecimal.ZERO).d("numPL", null).d("numOrderPL", null);
        tail(r, pr, 0, null, null, null, null, null);
        return r.get();
    }

    NRecord consClose(AsData.Settle s) {
        AsData.Product pr = d.product(s.mc);
        Row r = cons(2, s.openId, s.settleId, null, null, s.client, s.agentCode, s.order, s.ticket, s.tCreate, s.tExec,
            s.opt != null ? 8 : s.settleType, 2, s.mc, 1 - s.openSide, s.size, s.orgSize, BigDecimal.ZERO, s.price,
            null, null, null, null);
        r.d("numMarketPrice", s.price).d("numInterest", BigDecimal.ZERO).d("numCommission", s.commission)
            .d("numFloatingPL", BigDecimal.ZERO).d("numPL", s.pl).d("numOrderPL", s.pl);
        tail(r, pr, s.tOpen, s.openOrder, s.openPrice, s.orgSize, s.opt, null);
        return r.get();
    }

    NRecord consLimitOpen(AsData.LimitOpen l) {
        AsData.Product pr = d.product(l.mc);
        BigDecimal[] q = d.quote(l.mc);
        Row r = cons(3, l.positionId, null, l.id, null, l.client, l.agentCode, l.order, l.ticket, l.tCreate, l.tUpdate,
            l.validity, l.status, l.mc, l.side, l.size.subtract(l.filled), l.size, l.size.subtract(l.filled),
            l.fillPrice, l.limit, l.stop, l.takeProfit, l.stopLoss);
        r.d("numMarketPrice", l.side == 0 ? q[1] : q[0]).d("numInterest", BigDecimal.ZERO)
            .d("numCommission", BigDecimal.ZERO).d("numFloatingPL", BigDecimal.ZERO).d("numPL", null).d("numOrderPL", null);
        tail(r, pr, 0, null, null, null, null, null);
        return r.get();
    }

    NRecord consLimitSettle(AsData.LimitSettle l) {
        AsData.Product pr = d.product(l.mc);
        AsData.Position p = AsTrading.position(d, l.positionId);
        BigDecimal[] q = d.quote(l.mc);
        Row r = cons(4, l.positionId, null, null, l.id, l.client, l.agentCode, l.order, l.ticket, l.tCreate, l.tUpdate,
            l.validity, l.status, l.mc, 1 - l.openSide, l.size.subtract(l.filled), l.size, l.size.subtract(l.filled),
            l.fillPrice, l.limit, l.stop, null, null);
        r.d("numMarketPrice", l.openSide == 0 ? q[0] : q[1]).d("numInterest", BigDecimal.ZERO)
            .d("numCommission", BigDecimal.ZERO).d("numFloatingPL", p == null ? BigDecimal.ZERO : d.floatingPL(p))
            .d("numPL", null).d("numOrderPL", null);
        tail(r, pr, p == null ? 0 : p.tFill, p == null ? null : p.order, p == null ? null : p.openPrice,
            p == null ? null : p.outstanding, null, null);
        return r.get();
    }

    private void tail(Row r, AsData.Product pr, long tOpen, Integer openOrder, BigDecimal openPrice, BigDecimal openSize,
                      AsOptions.Opt o, BigDecimal optFloating) {
        r.s("sProductName", pr.name).i("nDecimal", pr.decimals).t("dtOpenOutstandingTrade", trade(tOpen))
            .i("nOpenOrder", openOrder).d("numOpenPrice", openPrice).d("nOpenSize", openSize)
            .i("nUnitContractSize", pr.contractSize).d("numDayHedgeMarginMBP", pr.hedgeMargin)
            .d("numDayMarginMBP", pr.dayMargin);
        if (o != null) AsOptions.consFields(r, o);
        r.i("nSourceType", 6).s("sRemark", null);
    }

    /** {stop loss, take profit} of the active limit-settle orders on a position. */
    BigDecimal[] sltpOf(AsData.Position p) {
        BigDecimal sl = null, tp = null;
        for (AsData.LimitSettle l : d.limitSettles) {
            if (l.positionId == p.id && l.status == 1) {
                if (l.stop != null) sl = l.stop;
                if (l.limit != null) tp = l.limit;
            }
        }
        return new BigDecimal[] {sl, tp};
    }

    /**
     * Historical consolidated row (FXOrderConsolidateHistorical): a live row's fields minus the
     * live prices, plus filled/remain sizes and the option columns (null for spot).
     */
    NRecord hist(NRecord live, BigDecimal filled, BigDecimal remain, AsOptions.Opt o) {
        Row r = new Row();
        // the lot of an open or limit row is the order's own lot, not what is left of it now
        Object orgSize = null;
        boolean close = false;
        for (int i = 0; i < live.getFieldCount(); i++) {
            com.zalrilio.msg.rec.NField<?> f = live.getFieldByIndex(i);
            if (f.getTag().equals("nOrgOrderSize")) orgSize = f.getValue();
            if (f.getTag().equals("nType")) close = Integer.valueOf(2).equals(f.getValue());
        }
        for (int i = 0; i < live.getFieldCount(); i++) {
            com.zalrilio.msg.rec.NField<?> f = live.getFieldByIndex(i);
            String tag = f.getTag();
            if (tag.equals("numMarketPrice") || tag.equals("numInterest") || tag.equals("numFloatingPL")) continue;
            if (tag.equals("nSize") && !close) {
                r.d("nSize", (BigDecimal) orgSize);
                continue;
            }
            if (tag.equals("sObjName")) {
                r.s("sObjName", "FXOrderConsolidateHistorical");
                continue;
            }
            if (o == null && (tag.equals("nSourceType") || tag.equals("sRemark"))) continue;
            r.rec.add(f);
        }
        r.d("nFilledSize", filled).d("nRemainSize", remain);
        if (o == null) {
            r.d("numInvest", null).s("sPeriodDuration", null).i("nInvestID", null).i("nInvestSeq", null)
                .t("dtOptionExpiry", 0).d("numPayoutRate", null).d("numPayout", null).d("numHiTrigger", null)
                .d("numLoTrigger", null).i("nOptionStatusType", null).b("bRenewable", null).d("numStrikePrice", null)
                .i("nOptionType", null).l("nMergedWith", null).i("nStructID", null).i("nReturnRateDecimal", null)
                .t("dtOptionHit", 0).d("numOptionHitPrice", null).d("numOptPremium", null).d("numOptPremiumOpen", null)
                .i("nPeriodDuration", null).i("nPeriod", null).s("sDurationType", null).i("nDeliveryType", null)
                .i("nSourceType", 6).s("sRemark", null);
        } else {
            r.l("nMergedWith", null);
        }
        return r.get();
    }

    // ------------------------------------------------------------------ history (FXHistoricalOrder)

    NRecord histOpen(AsData.Position p) {
        AsData.Product pr = d.product(p.mc);
        AsOptions.Opt o = p.opt;
        return histCommon(new Row().i("nOpenClose", 0), p.tCreate, p.client, p.agentCode, pr, p.side, p.size, p.ticket,
            p.openPrice, p.order, p.order, p.id, o, p.orderType, p.status(), p.refId)
            .t("dtOutstanding", p.tFill).t("dtOutstandingTrade", trade(p.tFill)).get();
    }

    NRecord histClose(AsData.Settle s) {
        AsData.Product pr = d.product(s.mc);
        return histCommon(new Row().i("nOpenClose", 1), s.tCreate, s.client, s.agentCode, pr, s.openSide, s.size,
            s.ticket, s.openPrice, s.openOrder, s.order, s.openId, s.opt, s.opt != null ? 8 : s.settleType, 2, s.refId)
            .t("dtExecute", s.tExec).t("dtExecuteTrade", trade(s.tExec)).i("nSettleID", s.settleId)
            .d("numSettlePrice", s.price).i("nSettleOrder", s.order).d("numPL", s.pl).get();
    }

    private Row histCommon(Row r, long tCreate, String client, String agentCode, AsData.Product pr, int openSide,
                           BigDecimal size, int ticket, BigDecimal openPrice, int openOrder, int order, long id,
                           AsOptions.Opt o, int orderType, int status, String refId) {
        return r.t("dtCreate", tCreate).t("dtCreateTrade", trade(tCreate)).s("sClientCode", client)
            .s("sAgentCode", agentCode).s("sDescription", pr.name).i("nMarketCode", pr.mc).i("nOpenSide", openSide)
            .d("nSize", size).i("nTicket", ticket).d("numOpenPrice", openPrice).i("nOpenOrder", openOrder)
            .i("nOrder", order).l("nID", id).i("nDecimal", pr.decimals).i("nAgentGroupType", 0)
            .d("numPremium", o == null ? null : o.premium).t("dtOptionExpiry", o == null ? 0 : o.expiry)
            .d("numPayoutRate", o == null ? null : o.payoutRate).d("numStrikeLevel", o == null ? null : o.strikeLevel)
            .d("numSpotPrice", o == null ? null : o.spot).s("sExpiryDesc", o == null ? null : o.expiryDesc)
            .i("nOptionStatusType", o == null ? null : o.status).i("nOrderType", orderType)
            .i("nOrderStatusType", status).i("nSourceType", 6).s("sRefID", refId);
    }

    // ------------------------------------------------------------------ accounts

    /** Live account of today (FXClientAccount): numBalance is the current balance. */
    NRecord account(AsData.User c) {
        long from = d.today(), to = Long.MAX_VALUE;
        return new Row().s("sObjName", "FXClientAccount").s("sClientCode", c.code).t("dtDate", from)
            .d("numCommission", d.money(d.sum(c.code, "COMMISSION", from, to)))
            .d("numAgentCommission", d.money(BigDecimal.ZERO))
            .d("numInterest", d.money(d.sum(c.code, "INTEREST", from, to)))
            .d("numPL", d.money(d.sum(c.code, "PL", from, to))).d("numBalance", d.money(d.balance(c.code)))
            .d("numStorageAdjustment", d.money(BigDecimal.ZERO)).d("numBOE", d.money(BigDecimal.ZERO))
            .d("numMarginDeposit", d.money(d.sum(c.code, "DEPOSIT", from, to)))
            .d("numMarginWithdrawal", d.money(d.sum(c.code, "WITHDRAW", from, to).negate()))
            .d("numDividend", d.money(BigDecimal.ZERO)).d("numPerformanceFees", d.money(BigDecimal.ZERO))
            .i("nCalcDecimal", d.calcDecimal).d("numLockAmount", BigDecimal.ZERO)
            .d("numOptPremium", d.money(d.sum(c.code, "PREMIUM", from, to)))
            .d("numOptLongFloatingPL", AsOptions.longFloating(d, c.code)).d("numOptShortFloatingPL", BigDecimal.ZERO)
            .d("numOptShortBinaryPayout", BigDecimal.ZERO).d("numOptShortBinaryFloatingPL", BigDecimal.ZERO)
            .d("numOptNM", BigDecimal.ZERO).d("numOptFloatingLockAmount", BigDecimal.ZERO).d("numCredit", c.credit)
            .d("numSettlementLimit", BigDecimal.ZERO).get();
    }

    /** Account of a trade date (FXClientAccountBackDate): numBalance is that date's opening balance. */
    NRecord accountBackDate(AsData.User c, long day) {
        long from = day, to = day + AsData.DAY_MS;
        boolean today = day == d.today();
        BigDecimal nm = today ? d.necessaryMargin(c.code, null, null) : BigDecimal.ZERO;
        BigDecimal fpl = today ? d.floatingPL(c.code) : BigDecimal.ZERO;
        BigDecimal closing = d.balanceBefore(c.code, to);
        return new Row().s("sClientCode", c.code).t("dtRecordTrade", day).d("numAdjustment", d.money(BigDecimal.ZERO))
            .d("numPerformanceFees", d.money(BigDecimal.ZERO))
            .d("numCommission", d.money(d.sum(c.code, "COMMISSION", from, to)))
            .d("numAgentCommission", d.money(BigDecimal.ZERO))
            .d("numClientCommission", d.money(d.sum(c.code, "COMMISSION", from, to)))
            .d("numInterest", d.money(d.sum(c.code, "INTEREST", from, to)))
            .d("numPL", d.money(d.sum(c.code, "PL", from, to))).d("numBOE", d.money(BigDecimal.ZERO))
            .d("numBalance", d.money(d.balanceBefore(c.code, from))).d("numProjectedMargin", nm)
            .d("numFloatingPL", fpl).d("numEM", d.money(closing.add(fpl)))
            .d("numDeposit", d.money(d.sum(c.code, "DEPOSIT", from, to)))
            .d("numWithdrawal", d.money(d.sum(c.code, "WITHDRAW", from, to).negate()))
            .d("numNecessaryMargin", nm).s("sCurrencyDescription", d.currency).s("sFirstName", c.firstName)
            .s("sLastName", c.lastName).d("numDividend", d.money(BigDecimal.ZERO))
            .d("numPremium", d.money(BigDecimal.ZERO)).i("nCalcDecimal", d.calcDecimal).s("sBranchName", d.branchName)
            .d("numLockAmount", d.money(BigDecimal.ZERO)).d("numOptPremium", d.money(d.sum(c.code, "PREMIUM", from, to)))
            .d("numOptLongFloatingPL", today ? AsOptions.longFloating(d, c.code) : BigDecimal.ZERO)
            .d("numOptShortFloatingPL", BigDecimal.ZERO).d("numOptShortBinaryPayout", BigDecimal.ZERO)
            .d("numOptShortBinaryFloatingPL", BigDecimal.ZERO).d("numOptNM", BigDecimal.ZERO)
            .d("numOptFloatingLockAmount", BigDecimal.ZERO).d("numCredit", c.credit)
            .d("numSettlementLimit", BigDecimal.ZERO).get();
    }

    NRecord clientInfo(AsData.User c) {
        int status = 0;
        if (c.clientSession != null && c.clientSession.live()) status = 2;
        else if (c.agentSession != null && c.agentSession.live()) status = 1;
        return new Row().s("sClientCode", c.code).s("sAgentCode", c.agentCode)
            .d("numEffMargin", d.effectiveMargin(c.code)).d("numNecessaryMargin", d.necessaryMargin(c.code, null, null))
            .d("numFloatingPL", d.floatingPL(c.code)).d("numBalance", d.money(d.balance(c.code)))
            .i("nLoginStatus", status).i("nAgentGroupType", 0).get();
    }
}
