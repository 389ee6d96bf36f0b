/*
 * Turns an FXConsolidateOrderModel into localized display strings for an order: status, processed
 * and expiry times, payout rate, invested amount, premium, ticket number, side, strike and tenor.
 * Each getter reads fields from the model and passes text through RS.T. Amounts and strikes are
 * rounded half-down to the order's nDecimal. Most getters return null when their source field is
 * null. The FEControlManager taken from the AppContext at construction supplies the clock for the
 * status check.
 */
package com.zalrilio.ui.util;

import com.zalrilio.AppContext;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGeneralOptionStatusType;
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class OptionOrderAPI {
    protected AppContext ac;
    protected FEControlManager feControlMgr;

    public OptionOrderAPI(AppContext ac) {
        this.ac = ac;
        this.feControlMgr = ac.getFEControlMgr();
    }

    /**
     * Returns null when the option type is null or the status lookup returns null. For option type
     * 12, "Processing" replaces the status text when the status is EFFECTIVE and the current local
     * time is past expiry, or when the outstanding size is positive and the status is not
     * EFFECTIVE.
     */
    public String getsOptionStatusDesc(FXConsolidateOrderModel openOrder) {
        String s = null;
        if (openOrder.getnOptionType() != null) {
            FXGeneralOptionStatusType statusType = FXGeneralOptionStatusType.getOptionStatusType(openOrder.getnOptionStatusType());
            if (statusType != null) {
                if (openOrder.getnOptionType().intValue() == 12) {
                    if (statusType.getnType() == FXGeneralOptionStatusType.EFFECTIVE.getnType() &&
                            feControlMgr.getCurrentLocalTime().compareTo(openOrder.getDtOptionExpiry()) > 0) {
                        s = RS.T("Processing");
                    } else if (openOrder.getnOutstandingSize() != null &&
                            openOrder.getnOutstandingSize().compareTo(new BigDecimal("0")) > 0 &&
                            statusType.getnType() != FXGeneralOptionStatusType.EFFECTIVE.getnType()) { //Order Size must > 0 and Status != Effective
                        s = RS.T("Processing");
                    } else {
                        s = RS.T(statusType.getsDesc());
                    }
                } else {
                    s = RS.T(statusType.getsDesc());
                }
            }
        }
        return s;
    }

    public String getsDtProcessed(FXConsolidateOrderModel openOrder) {
        Timestamp ts = openOrder.getDtProcessed(AppContext.getServerProperties().isCombinedSLTPOrder());
        String s = null;
        if (ts != null) {
            s = FEConst.clientDateTimeFormat.format(ts);
        }
        return s;
    }

    public String getsDtOptionExpiry(FXConsolidateOrderModel openOrder) {
        Timestamp ts = openOrder.getDtOptionExpiry();
        String s = null;
        if (ts != null) {
            s = FEConst.clientDateTimeFormat.format(ts);
        }
        return s;
    }

    public String getsTargetReturn(FXConsolidateOrderModel openOrder) {
        String s = null;
        if (openOrder.getnumPayoutRate() != null) {
            // The percentage uses the decimal count from getnReturnRateDecimal.
            s = DecimalHelper.toPercentageFormat(openOrder.getnumPayoutRate(), getnReturnRateDecimal(openOrder), true);
        }
        return s;
    }

    /**
     * Falls back to 2 decimals when the order carries no return-rate decimal.
     */
    public int getnReturnRateDecimal(FXConsolidateOrderModel openOrder) {
        int nReturnRateDecimal;
        if (openOrder.getnReturnRateDecimal() == null) {
            nReturnRateDecimal = 2;
        } else {
            nReturnRateDecimal = openOrder.getnReturnRateDecimal().intValue();
        }
        return nReturnRateDecimal;
    }

    public String getsInvestAmount(FXConsolidateOrderModel openOrder) {
        String s = null;
        if (openOrder.getNumInvest() != null) {
            s = UIHelper.convertBigDecimalToCurrency(DecimalHelper.roundHalfDown(openOrder.getNumInvest(), openOrder.getnDecimal()));
        }
        return s;
    }

    public String getsOptPremium(FXConsolidateOrderModel openOrder) {
        BigDecimal numOptPremium = openOrder.getNumOptPremium();
        String s = null;
        if (numOptPremium != null) {
            s = UIHelper.convertBigDecimalToCurrency(DecimalHelper.roundHalfDown(numOptPremium, openOrder.getnDecimal()));
        }
        return s;
    }

    public String getsOrderNumber(FXConsolidateOrderModel openOrder) {
        Integer nOrderCode = openOrder.getnTicketNo();
        // A null ticket number shows as the translated "N/A" instead of null.
        return nOrderCode == null ? RS.T("N/A") : Integer.toString(nOrderCode.intValue());
    }

    /**
     * Adds an "Open" or "Settle" prefix for non-options, for binary options, and for vanilla
     * options whose order type is ORDER_TYPE_OPTION; other options show the side alone. Example:
     * an outstanding non-option order with side 1 yields "Open Sell" in translation. Any side
     * other than 1 reads as Buy.
     */
    public String getsBuySell(FXConsolidateOrderModel openOrder) {
        StringBuilder result = new StringBuilder();

        if (!openOrder.isOption() || (openOrder.getnOptionType() != null &&
            ((openOrder.getnOrderType() == FEConst.ORDER_TYPE_OPTION && openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA) || openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_BINARY))) {
            if (openOrder.isOutstandingOrder() || openOrder.isSLTPOrder() || openOrder.isPendingOpen()) {
                result.append(RS.T("Open") + " ");
            } else {
                result.append(RS.T("Settle") + " ");
            }
        }

        if (openOrder.getnSide().intValue() == 1) { // sell
            result.append(RS.T("Sell"));
        } else { // buy
            result.append(RS.T("Buy"));
        }
        return result.toString();
    }

    public String getsStrike(FXConsolidateOrderModel openOrder) {
        String s = null;
        BigDecimal numStrikePrice = openOrder.getNumStrikePrice();

        if (numStrikePrice != null) {
            s = DecimalHelper.roundHalfDown(numStrikePrice, openOrder.getnDecimal()).toString();
        }

        return s;
    }

    /**
     * Expects a non-null option type, because intValue is called on it. Type 12 shows seconds,
     * such as "30s"; other types use the period duration.
     */
    public String getsTenor(FXConsolidateOrderModel openOrder) {
        String result = "";

        if (openOrder.getnOptionType().intValue() == 12) {
            result = getsTimeSpanSecond(openOrder);
        } else {
            result = getsPeriodDuration(openOrder);
        }

        return result;
    }

    public String getsTimeSpanSecond(FXConsolidateOrderModel openOrder) {
        return openOrder.getnTimeSpanSecond() == null ? null : openOrder.getnTimeSpanSecond() + "s";
    }

    /**
     * PRI options add the period count: duration 3, type "M" and period 2 give "3MX2". Other
     * options give "3M", and non-options give null.
     */
    public String getsPeriodDuration(FXConsolidateOrderModel openOrder) {
        if (openOrder.isOption()) {
            if (openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_PRI) {
                return String.format("%d%sX%d", Integer.valueOf(openOrder.getnPeriodDuration()), openOrder.getsDurationType(), Integer.valueOf(openOrder.getnPeriod()));
            } else {
                return String.format("%d%s", Integer.valueOf(openOrder.getnPeriodDuration()), openOrder.getsDurationType());
            }
        } else {
            return null;
        }
    }
}
