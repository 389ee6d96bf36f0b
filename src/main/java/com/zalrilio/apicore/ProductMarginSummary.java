/*
 * Works out margin for one client's open positions per market code. Orders are fed in through the
 * two addOrderMarginSummary overloads, which keep running buy and sell size totals and per-market
 * order lists in shared maps. The margin getters then read those maps for one market code. The
 * hedged size is the smaller of the buy and sell totals. Hedged quantity is charged twice at the
 * higher hedge margin of each matched buy/sell pair. Any remaining one-sided quantity is charged
 * at day margin. The add calls must come before any getter for that market code, or the map
 * lookups return null.
 */
package com.zalrilio.apicore;

import com.zalrilio.model.FXBranchCurrency;
import com.zalrilio.model.FXBranchSetting;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.quote.StreamProductTrading;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ProductMarginSummary {

    /**
     * Market code to a two-element array indexed by side (BUY = 0, SELL = 1). Both overloads add
     * into this same array, so open-order lots and consolidated outstanding sizes are summed
     * together.
     */
    public HashMap<Integer, BigDecimal[]> mapProductOpenSizeSummary = new HashMap<>();
    public HashMap<Integer, ArrayList<FXOrderOpen>> mapProductOrderSummary = new HashMap<>();
    public HashMap<Integer, ArrayList<FXOrderConsolidate>> mapProductOrderConsolidateSummary = new HashMap<>();

    public final static int BUY = 0;
    public final static int SELL = 1;

    // for Order Open
    public void addOrderMarginSummary(FXOrderOpen order) {
        // The order's side is used directly as the array index, so any side other than 0 or 1
        // throws ArrayIndexOutOfBoundsException.
        int nMarketCode = order.getMarketCode();
        // Open Order Size Summary
        if (mapProductOpenSizeSummary.containsKey(nMarketCode)) {
            BigDecimal[] mapProductOpenSizeSummaryArray = mapProductOpenSizeSummary.get(nMarketCode);
            mapProductOpenSizeSummaryArray[order.getSide()] = mapProductOpenSizeSummaryArray[order.getSide()]
                    .add(order.getOutstandingLot());
        } else {
            // A new market code starts with both sides at zero, so the opposite side reads as ZERO
            // rather than null in the getters.
            BigDecimal[] buySell = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
            buySell[order.getSide()] = order.getOutstandingLot();
            mapProductOpenSizeSummary.put(nMarketCode, buySell);
        }

        // add order according to market code
        if (mapProductOrderSummary.containsKey(nMarketCode)) {
            mapProductOrderSummary.get(nMarketCode).add(order);
        } else {
            ArrayList<FXOrderOpen> list = new ArrayList<>();
            list.add(order);
            mapProductOrderSummary.put(nMarketCode, list);
        }
    }

    public void addOrderMarginSummary(FXOrderConsolidate order) {

        // Mirrors the open-order overload, but adds outstanding size and files the order under the
        // consolidated list instead.
        int nMarketCode = order.getMarketCode();
        // Open Order Size Summary
        if (mapProductOpenSizeSummary.containsKey(nMarketCode)) {
            BigDecimal[] mapProductOpenSizeSummaryArray = mapProductOpenSizeSummary.get(nMarketCode);
            mapProductOpenSizeSummaryArray[order.getSide()] = mapProductOpenSizeSummaryArray[order.getSide()]
                    .add(order.getOutstandingSize());
        } else {
            BigDecimal[] buySell = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
            buySell[order.getSide()] = order.getOutstandingSize();
            mapProductOpenSizeSummary.put(nMarketCode, buySell);
        }

        // add order according to market code
        if (mapProductOrderConsolidateSummary.containsKey(nMarketCode)) {
            mapProductOrderConsolidateSummary.get(nMarketCode).add(order);
        } else {
            ArrayList<FXOrderConsolidate> list = new ArrayList<>();
            list.add(order);
            mapProductOrderConsolidateSummary.put(nMarketCode, list);
        }
    }

    /**
     * Returns day margin on the net size plus twice the hedge margin on the hedged size. For
     * example, buy 5 and sell 3 give hedged 3 and net 2, so the result is 2*numDayMargin +
     * 6*numDayHedgeMargin. This throws NullPointerException if no order was added for the market
     * code.
     */
    public BigDecimal getProductMargin(int nMarketCode, BigDecimal numDayMargin, BigDecimal numDayHedgeMargin) {
        // Open Order Size Summary
        BigDecimal[] buySell = mapProductOpenSizeSummary.get(nMarketCode);
        BigDecimal nBuySize = buySell[0];
        BigDecimal nSellSize = buySell[1];

        BigDecimal nHedgedSize;
        // The hedged size is the smaller side; ties fall to the else branch and take the buy size.
        if (nBuySize.compareTo(nSellSize) == 1)
            nHedgedSize = nSellSize;
        else
            nHedgedSize = nBuySize;

        // After this step, nBuySize holds the larger of the two totals, so the subtraction below
        // yields the unmatched net size.
        if (nBuySize.compareTo(nSellSize) != 1)
            nBuySize = nSellSize;

        BigDecimal nNetSize = nBuySize.subtract(nHedgedSize);

        BigDecimal numNM = numDayMargin.multiply(nNetSize);
        BigDecimal numHedgeMargin = numDayHedgeMargin.multiply(nHedgedSize).multiply(new BigDecimal(2));

        return numNM.add(numHedgeMargin);
    }

    /**
     * Prices margin from live quotes through FXCalcWorker.getMarginByContractValue for one
     * contract unit. Element 1 of its result is used as the per-unit margin for hedged pairs, and
     * element 0 as the per-unit margin for unhedged size. This needs consolidated orders for the
     * market code; the order list is iterated without a null check.
     */
    public BigDecimal getOpenByPriceMargin(FXClientProductParam cpp, FXBranchCurrency baseCurr,
            FXBranchSetting branchSetting, List<StreamProductTrading> latestQuotes, ControlManager controlMgr) {

        BigDecimal numNM = new BigDecimal("0");
        int nMarketCode = cpp.getMarketCode();
        List<FXOrderConsolidate> orderList = mapProductOrderConsolidateSummary.get(nMarketCode);

        // Open Order Size Summary
        BigDecimal[] buySell = mapProductOpenSizeSummary.get(nMarketCode);
        BigDecimal nBuySize = buySell[0];
        BigDecimal nSellSize = buySell[1];

        BigDecimal nHedgedSize;
        if (nBuySize.compareTo(nSellSize) < 0)
            nHedgedSize = nBuySize;
        else
            nHedgedSize = nSellSize;

        if (nBuySize.compareTo(nSellSize) >= 0)
            nBuySize.subtract(nHedgedSize);
        else
            nSellSize.subtract(nHedgedSize);

        // With no hedged size, every order is charged day margin for its own side in the else
        // branch.
        if (nHedgedSize.compareTo(BigDecimal.ZERO) != 0) {
            // Each call builds fresh SimpleMBPOrder copies, so the size consumed while pairing
            // never changes the stored orders or later calls.
            List<SimpleMBPOrder> simpleMBPBuyList = sortAndBreakOrderList(orderList, BUY);
            List<SimpleMBPOrder> simpleMBPSellList = sortAndBreakOrderList(orderList, SELL);
            BigDecimal numCalculatedSize = new BigDecimal("0");

            for (int i = 0; i < simpleMBPBuyList.size(); i++) {
                SimpleMBPOrder buyOrder = simpleMBPBuyList.get(i);

                // Buys already used up are skipped. Each remaining buy is matched against the
                // sells in ascending hedge-margin order, taking the smaller remaining size each
                // time.
                if (buyOrder.numSizeLeft.compareTo(BigDecimal.ZERO) > 0) {
                    for (int j = 0; j < simpleMBPSellList.size(); j++) {
                        SimpleMBPOrder sellOrder = simpleMBPSellList.get(j);

                        // The quote-based margin is requested again for every buy/sell pair with
                        // the same arguments.
                        BigDecimal[] numBuyMarginArr = FXCalcWorker.getMarginByContractValue(nMarketCode,
                                new BigDecimal("1"), BUY, cpp, branchSetting, baseCurr, latestQuotes, false, controlMgr,
                                false);
                        BigDecimal decimal = numBuyMarginArr[0];

                        BigDecimal[] numSellMarginArr = FXCalcWorker.getMarginByContractValue(nMarketCode,
                                new BigDecimal("1"), SELL, cpp, branchSetting, baseCurr, latestQuotes, false,
                                controlMgr, false);
                        BigDecimal buyMargin = numBuyMarginArr[1];
                        BigDecimal sellMargin = numSellMarginArr[1];
                        BigDecimal sellMarginV = new BigDecimal("0");

                        BigDecimal marginSize;
                        // Worked case: buy left 3 against sell left 1 gives marginSize 1, leaving
                        // buy 2 and sell 0. Later sells with nothing left give marginSize 0 and
                        // add nothing.
                        if (buyOrder.numSizeLeft.compareTo(sellOrder.numSizeLeft) <= 0)
                            marginSize = buyOrder.numSizeLeft;
                        else
                            marginSize = sellOrder.numSizeLeft;

                        BigDecimal maxMargin;
                        if (buyMargin.compareTo(sellMargin) > 0)
                            maxMargin = buyMargin;
                        else
                            maxMargin = sellMargin;

                        // Hedged quantity is charged on both legs, hence the factor of two on the
                        // larger of the two margins.
                        numNM = numNM.add(maxMargin.multiply(marginSize).multiply(new BigDecimal("2")));
                        numCalculatedSize = numCalculatedSize.add(marginSize);

                        buyOrder.numSizeLeft = buyOrder.numSizeLeft.subtract(marginSize);
                        sellOrder.numSizeLeft = sellOrder.numSizeLeft.subtract(marginSize);

                        // When buyMargin is not above sellMargin, the exhaustion check is skipped.
                        // The loop moves on to the next sell, and any further pairs with this buy
                        // add zero once it is used up.
                        if (buyMargin.compareTo(sellMargin) <= 0)
                            continue;

                        if (buyOrder.numSizeLeft.compareTo(BigDecimal.ZERO) <= 0)
                            break;
                    }
                    // Pairing stops once the matched quantity covers the hedged size from the
                    // totals.
                    if (numCalculatedSize.compareTo(nHedgedSize) >= 0)
                        break;
                }
            }

            // calc rest of the floating value
            BigDecimal dayMargin;
            BigDecimal numTempNM3 = new BigDecimal("0");
            List<SimpleMBPOrder> restOrder;
            // The side with the larger total keeps unmatched quantity, so only that side's
            // leftovers are charged day margin. On equal totals the sell list is used.
            if (nBuySize.compareTo(nSellSize) > 0) {
                restOrder = simpleMBPBuyList;

                BigDecimal[] numMarginArr = FXCalcWorker.getMarginByContractValue(nMarketCode, new BigDecimal("1"),
                        BUY, cpp, branchSetting, baseCurr, latestQuotes, false, controlMgr, false);
                dayMargin = numMarginArr[0];
            } else {
                restOrder = simpleMBPSellList;

                BigDecimal[] numMarginArr = FXCalcWorker.getMarginByContractValue(nMarketCode, new BigDecimal("1"),
                        SELL, cpp, branchSetting, baseCurr, latestQuotes, false, controlMgr, false);
                dayMargin = numMarginArr[0];
            }
            for (int k = 0; k < restOrder.size(); k++) {

                if (restOrder.get(k).numSizeLeft.compareTo(BigDecimal.ZERO) > 0) {
                    numTempNM3 = dayMargin.multiply(restOrder.get(k).numSizeLeft);

                    if (numTempNM3 == null)
                        numTempNM3 = BigDecimal.ZERO;
                    numNM = numNM.add(numTempNM3);
                }
            }

        } else {
            // With no hedged size, the quote-based day margin for each order's own side is
            // multiplied by its outstanding size.
            for (FXOrderConsolidate ord : orderList) {

                BigDecimal numDayMargin = FXCalcWorker.getMarginByContractValue(nMarketCode, new BigDecimal("1"),
                        ord.getnSide(), cpp, branchSetting, baseCurr, latestQuotes, false, controlMgr, false)[0];

                BigDecimal numTempNM = numDayMargin.multiply(ord.getnOutstandingSize());

                if (numTempNM == null)
                    numTempNM = BigDecimal.ZERO;
                numNM = numNM.add(numTempNM);
            }
        }

        return numNM;
    }

    /**
     * Same pairing scheme as getOpenByPriceMargin, but the per-unit margins come from the product
     * parameters or from each order's stored MBP margins, depending on the margin type. Continuing
     * the worked case with buys [3] and sells [1, 4] at equal hedge margin 10: the pairs add 20
     * and then 40, and the leftover 2 on the second sell is charged day margin.
     */
    public BigDecimal getMBPMargin(FXClientProductParam cpp) {
        BigDecimal numNM = new BigDecimal("0");
        List<FXOrderConsolidate> orderList = mapProductOrderConsolidateSummary.get(cpp.getMarketCode());
        // Open Order Size Summary
        BigDecimal[] buySell = mapProductOpenSizeSummary.get(cpp.getMarketCode());
        BigDecimal nBuySize = buySell[0];
        BigDecimal nSellSize = buySell[1];

        BigDecimal nHedgedSize;
        if (nBuySize.compareTo(nSellSize) < 0)
            nHedgedSize = nBuySize;
        else
            nHedgedSize = nSellSize;

        if (nBuySize.compareTo(nSellSize) >= 0)
            nBuySize.subtract(nHedgedSize);
        else
            nSellSize.subtract(nHedgedSize);

        if (nHedgedSize.compareTo(BigDecimal.ZERO) != 0) {

            List<SimpleMBPOrder> simpleMBPBuyList = sortAndBreakOrderList(orderList, BUY);
            List<SimpleMBPOrder> simpleMBPSellList = sortAndBreakOrderList(orderList, SELL);
            BigDecimal numCalculatedSize = new BigDecimal("0");

            for (int i = 0; i < simpleMBPBuyList.size(); i++) {
                SimpleMBPOrder buyOrder = simpleMBPBuyList.get(i);

                if (buyOrder.numSizeLeft.compareTo(BigDecimal.ZERO) > 0) {
                    for (int j = 0; j < simpleMBPSellList.size(); j++) {
                        SimpleMBPOrder sellOrder = simpleMBPSellList.get(j);

                        // Margin types outside both groups leave these at zero, so hedged pairs
                        // then add nothing to the total.
                        BigDecimal buyMargin = new BigDecimal("0");
                        BigDecimal sellMargin = new BigDecimal("0");
                        // margin types 0, 1, 3, 4 use the product's hedge margin; 2, 5, 6, 7 use the per-order MBP margin
                        if (cpp.getMarginType().intValue() == 0
                                || cpp.getMarginType().intValue() == 1
                                || cpp.getMarginType().intValue() == 3
                                || cpp.getMarginType().intValue() == 4) {
                            buyMargin = cpp.getDayHedgeMargin();
                            sellMargin = cpp.getDayHedgeMargin();
                        } else if (cpp.getMarginType().intValue() == 2
                                || cpp.getMarginType().intValue() == 5
                                || cpp.getMarginType().intValue() == 6
                                || cpp.getMarginType().intValue() == 7) {
                            buyMargin = buyOrder.numDayHedgedMargin;
                            sellMargin = sellOrder.numDayHedgedMargin;
                        }

                        BigDecimal marginSize;
                        if (buyOrder.numSizeLeft.compareTo(sellOrder.numSizeLeft) <= 0)
                            marginSize = buyOrder.numSizeLeft;
                        else
                            marginSize = sellOrder.numSizeLeft;

                        BigDecimal maxMargin;
                        if (buyMargin.compareTo(sellMargin) > 0)
                            maxMargin = buyMargin;
                        else
                            maxMargin = sellMargin;

                        numNM = numNM.add(maxMargin.multiply(marginSize).multiply(new BigDecimal("2")));
                        numCalculatedSize = numCalculatedSize.add(marginSize);

                        buyOrder.numSizeLeft = buyOrder.numSizeLeft.subtract(marginSize);
                        sellOrder.numSizeLeft = sellOrder.numSizeLeft.subtract(marginSize);

                        // Same flow control as the quote-based pairing loop: the exhaustion break
                        // is only reached when buyMargin exceeds sellMargin.
                        if (buyMargin.compareTo(sellMargin) <= 0)
                            continue;

                        if (buyOrder.numSizeLeft.compareTo(BigDecimal.ZERO) <= 0)
                            break;
                    }
                    if (numCalculatedSize.compareTo(nHedgedSize) >= 0)
                        break;
                }

            }

            // calc rest of the floating value
            BigDecimal dayMargin;
            BigDecimal numTempNM3 = new BigDecimal("0");
            List<SimpleMBPOrder> restOrder;
            if (nBuySize.compareTo(nSellSize) > 0)
                restOrder = simpleMBPBuyList;
            else
                restOrder = simpleMBPSellList;

            for (int k = 0; k < restOrder.size(); k++) {
                if (restOrder.get(k).numSizeLeft.compareTo(BigDecimal.ZERO) > 0) {
                    // The leftover slice uses its own MBP day margin if present, otherwise the
                    // product-level day margin.
                    dayMargin = new BigDecimal("0");
                    if (restOrder.get(k).numDayMargin != null)
                        dayMargin = restOrder.get(k).numDayMargin;
                    else
                        dayMargin = cpp.getDayMargin();

                    numTempNM3 = dayMargin.multiply(restOrder.get(k).numSizeLeft);

                    if (numTempNM3 == null)
                        numTempNM3 = BigDecimal.ZERO;
                    numNM = numNM.add(numTempNM3);
                }
            }

        } else {
            for (FXOrderConsolidate ord : orderList) {

                BigDecimal numDayMargin = new BigDecimal("0");
                // Types 0, 1, 3 and 4 charge the product day margin. Types 2, 5, 6 and 7 charge
                // the order's MBP day margin, or zero when that is null. Any other type charges
                // zero.
                if (cpp.getMarginType().intValue() == 0
                        || cpp.getMarginType().intValue() == 1
                        || cpp.getMarginType().intValue() == 3
                        || cpp.getMarginType().intValue() == 4) {
                    numDayMargin = cpp.getDayMargin();
                } else if ((cpp.getMarginType().intValue() == 2
                        || cpp.getMarginType().intValue() == 5
                        || cpp.getMarginType().intValue() == 6
                        || cpp.getMarginType().intValue() == 7)) {
                    if (ord.getNumDayMarginMBP() != null)
                        numDayMargin = ord.getNumDayMarginMBP();
                }

                BigDecimal numTempNM = numDayMargin.multiply(ord.getnOutstandingSize());

                if (numTempNM == null)
                    numTempNM = BigDecimal.ZERO;
                numNM = numNM.add(numTempNM);
            }
        }

        return numNM;
    }

    /**
     * Prices open orders (not consolidated ones) by splitting every lot into 0.01 slices. Each
     * unpaired slice is paired with the next later unpaired slice of the opposite side in the
     * sorted list. A paired slice costs twice 0.01 at the higher of the two hedge margins, and
     * each unpaired slice costs its day margin on 0.01.
     */
    public BigDecimal getMBPMargin(int nMarketCode) {
        BigDecimal numNM = new BigDecimal("0");
        ArrayList<FXOrderOpen> orderList = mapProductOrderSummary.get(nMarketCode);
        // Open Order Size Summary
        BigDecimal[] buySell = mapProductOpenSizeSummary.get(nMarketCode);
        BigDecimal nBuySize = buySell[0];
        BigDecimal nSellSize = buySell[1];

        BigDecimal nHedgedSize;
        // The smaller side total is the hedged size; on a tie the buy size is taken.
        if (nBuySize.compareTo(nSellSize) == 1)
            nHedgedSize = nSellSize;
        else
            nHedgedSize = nBuySize;

        if (nHedgedSize.compareTo(BigDecimal.ZERO) != 0) {

            ArrayList<SimpleMBPOrder> simpleMBPList = sortAndBreakOrderList(orderList, nBuySize.add(nSellSize));
            BigDecimal decimalTwo = new BigDecimal(2);
            BigDecimal nCalculatedSize = new BigDecimal("0");
            BigDecimal numMinPossibleTrade = new BigDecimal("0.01");

            for (int i = 0; i < simpleMBPList.size(); i++) {

                SimpleMBPOrder order = simpleMBPList.get(i);
                // A slice already paired as the opposite leg of an earlier slice is skipped.
                if (order.bCalculated)
                    continue;
                int nSide = simpleMBPList.get(i).nSide;
                // Only slices after i are searched, so each pair is formed once, and bCalculated
                // marks both legs as used.
                for (int j = i + 1; j < simpleMBPList.size(); j++) {
                    SimpleMBPOrder oppOrder = simpleMBPList.get(j);
                    if ((oppOrder.nSide == nSide) || oppOrder.bCalculated)
                        continue;

                    numNM = numNM.add(getMaxMargin(order.numDayHedgedMargin, oppOrder.numDayHedgedMargin)
                            .multiply(decimalTwo.multiply(numMinPossibleTrade)));
                    nCalculatedSize = nCalculatedSize.add(numMinPossibleTrade);
                    order.bCalculated = true;
                    oppOrder.bCalculated = true;
                    break;
                }
                // Once the paired quantity, counted in 0.01 steps, reaches the hedged size, the
                // rest stays unpaired and is charged in the loop below.
                if (nCalculatedSize.compareTo(nHedgedSize) >= 0)
                    break;
            }

            for (int i = 0; i < simpleMBPList.size(); i++)
                if (!simpleMBPList.get(i).bCalculated) {
                    numNM = numNM.add(simpleMBPList.get(i).numDayMargin.multiply(numMinPossibleTrade));
                }

        } else {
            // Without any hedged size, each order is charged MBP day margin on its full lot.
            for (int i = 0; i < orderList.size(); i++) {
                numNM = numNM.add(orderList.get(i).getDayMarginMBP().multiply(orderList.get(i).getLot()));
            }
        }

        return numNM;
    }

    /**
     * Keeps only the orders whose getnSide() equals the requested side. The copies are ordered by
     * ascending hedge margin using the comparator below.
     */
    private List<SimpleMBPOrder> sortAndBreakOrderList(List<FXOrderConsolidate> list, int nSide) {
        List<SimpleMBPOrder> unitfylist = new ArrayList<SimpleMBPOrder>();
        for (FXOrderConsolidate order : list) {
            if (order.getnSide() == nSide)
                unitfylist.add(new SimpleMBPOrder(order, nSide));
        }
        Collections.sort(unitfylist, new SimpleMBPOrderComparator());
        return unitfylist;
    }

    /**
     * Sorts the caller's list in place with FXCalcWorker's margin comparator, so the order of the
     * stored list changes. It then emits one SimpleMBPOrder per 0.01 of lot.
     */
    private ArrayList<SimpleMBPOrder> sortAndBreakOrderList(ArrayList<FXOrderOpen> list, BigDecimal totalSize) {
        Collections.sort(list, FXCalcWorker.MarginComparator.mc);
        ArrayList<SimpleMBPOrder> unitfylist = new ArrayList<SimpleMBPOrder>();
        BigDecimal numMinPossibleTrade = new BigDecimal("0.01");
        for (int i = 0; i < list.size(); i++) {
            FXOrderOpen order = list.get(i);
            BigDecimal numOrderLot = order.getLot();
            // The slice count truncates: a lot of 0.05 gives 5 slices, while 0.015 gives 1.5,
            // which becomes 1. Dividing by 0.01 always terminates, so divide does not throw here.
            int nTimes = numOrderLot.divide(numMinPossibleTrade).intValue();
            for (int j = 0; j < nTimes; j++) {
                SimpleMBPOrder simpleOrder = new SimpleMBPOrder(order);
                unitfylist.add(simpleOrder);
            }
        }

        return unitfylist;
    }

    private BigDecimal getMaxMargin(BigDecimal num1, BigDecimal num2) {
        // On equal values the second argument is returned; either one gives the same number.
        return num1.compareTo(num2) <= 0 ? num2 : num1;
    }

    /**
     * Orders are ordered by numDayHedgedMargin in ascending order. A null margin sorts before
     * any other, and two null margins are equal.
     */
    class SimpleMBPOrderComparator implements Comparator<SimpleMBPOrder> {
        @Override
        public int compare(SimpleMBPOrder a, SimpleMBPOrder b) {
            // The default of -1 covers two cases: a has a null margin and b does not, or a's
            // margin is below b's.
            int i = -1;
            if (a.numDayHedgedMargin != null) {
                if (b.numDayHedgedMargin == null) {
                    i = 1;
                } else if (a.numDayHedgedMargin.compareTo(b.numDayHedgedMargin) > 0) {
                    i = 1;
                } else if (a.numDayHedgedMargin.compareTo(b.numDayHedgedMargin) >= 0) {
                    i = 0;
                }
            } else if (b.numDayHedgedMargin == null) {
                i = 0;
            }
            return i;
        }
    }

    /**
     * A working copy of an order used during pairing. numSizeLeft and bCalculated are changed
     * freely without touching the source order.
     */
    private class SimpleMBPOrder {

        public boolean bCalculated = false;
        public int nSide;
        public BigDecimal numDayMargin, numDayHedgedMargin, numSize, numSizeLeft;

        public SimpleMBPOrder(FXOrderConsolidate order, int nSide) {
            // The side is read from order.getSide(), not from the constructor argument.
            this.nSide = order.getSide();
            numDayMargin = order.getNumDayMarginMBP();
            numDayHedgedMargin = order.getNumDayHedgeMarginMBP();
            numSize = order.getnOutstandingSize();
            numSizeLeft = numSize;
        }

        /**
         * Used for the 0.01-slice path. Size fields are not set here, because that path tracks
         * each slice only with bCalculated.
         */
        public SimpleMBPOrder(FXOrderOpen order) {
            this.nSide = order.getSide();
            numDayMargin = order.getDayMarginMBP();
            numDayHedgedMargin = order.getDayHedgeMarginMBP();
        }
    }
}
