/*
 * Holds one FX order record, either an open position or a settlement that closes one, with its
 * prices, sizes, timestamps, option, interest, commission and margin fields. The nType field picks
 * the mode, and equals, hashCode and toString each branch on it. An open order is identified by
 * nID alone; a close is identified by nID together with nSettleID. Any other nType makes equals
 * return false, hashCode return -1 and toString return an empty string.
 */
package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXOrderModel implements Serializable {

    public static final int OPEN = 0;
    public static final int CLOSE = 1;

    protected String sObjName;
    protected Long nID;
    protected Integer nSettleID;
    protected Integer nOpenOrder;
    protected Integer nSourceType;
    protected String sRefID;
    protected String sClientCode;
    protected String sAgentCode;

    protected Timestamp dtCreate;
    protected Timestamp dtExecute;
    protected Timestamp dtOutstanding;
    protected Date dtOpenTrade;
    protected Date dtCreateTrade;
    protected Date dtExecuteTrade;
    protected Date dtOutstandingTrade;
    protected Date dtOptionExpiry;
    protected Integer nUnitContractSize;
    protected Integer nOrderType;
    protected Integer nOrderStatusType;
    protected Integer nOrderSettleType;
    protected Integer nOrder;
    protected Integer nOrderSettleStatusType;
    protected Integer nTicket;
    protected Integer nMarketCode;
    protected Integer nSide;
    protected Integer nSettleSide;
    protected Integer nOpenSide;
    protected BigDecimal nSize;
    protected BigDecimal nOrgOrderSize;
    protected BigDecimal nOutstandingSize;
    protected BigDecimal numMinTrade;
    protected BigDecimal numMinTradeMultiple;
    protected BigDecimal numPayoutRate;
    protected BigDecimal numPrice;
    protected BigDecimal numOpenPrice;
    protected BigDecimal numSpotPrice;
    protected BigDecimal numPreRequotePrice;
    protected BigDecimal numInterest;
    protected BigDecimal numCommission;
    protected Integer nOptionType;
    protected Integer nOptionStatusType;
    protected Integer nOptionExpiryType;
    protected String sExpiryDesc;
    protected String sProductName;
    protected BigDecimal numPL;
    protected BigDecimal numFloatingPL;
    /**
     * A primitive int that defaults to 0, so a new instance counts as OPEN until nType is set to
     * CLOSE.
     */
    protected int nType;
    protected BigDecimal numDayMarginMBP;
    protected BigDecimal numDayHedgeMarginMBP;
    protected Integer nDecimal;
    protected Integer nAgentGroupType;
    protected BigDecimal numStrikeLevel;
    protected BigDecimal numPremium;

    @Override
    public boolean equals(Object o) {
        if (o instanceof FXOrderModel) {
            // -- Its Open Order
            if (this.nType == OPEN) {
                // Only this object's nType decides which fields are compared. The argument's mode
                // is not checked.
                return (((FXOrderModel) o).nID.equals(this.nID));
            } else if (this.nType == CLOSE) {
                // Both nID and nSettleID must be non-null on both objects.
                return (((FXOrderModel) o).nID.equals(this.nID) && ((FXOrderModel) o).nSettleID.equals(
                        this.nSettleID));
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        if (this.nType == OPEN) {
            // nSide 0 prints Buy and any other value prints Sell, with no space before it. For
            // example, nID 12, market 3, outstanding 100 and price 1.25 give "FXO:12 M:3Buy OS:100
            // $: 1.25".
            return "FXO:" + nID + " M:" + nMarketCode + ((nSide == 0) ? "Buy" : "Sell") + " OS:" + nOutstandingSize + " $: " + numPrice;
        } else if (this.nType == CLOSE) {
            return "FXOS:" + nID + "," + nSettleID + " M:" + nMarketCode + " B/S:" + nSide + " SS:" + nSize;
        }
        return "";
    }

    @Override
    public int hashCode() {
        if (this.nType == OPEN) {
            // Only the low 32 bits of the long ID are used.
            return this.nID.intValue();
        } else if (this.nType == CLOSE) {
            // Combines the IDs with a bitwise AND, not OR. For example, nID 5 and settle 1 give 5
            // & 65536 = 0.
            return (this.nID.intValue() & (this.nSettleID.intValue() << 16));
        }
        return -1;
    }

    /**
     * @return the sObjName
     */
    public String getObjName() {
        return sObjName;
    }

    /**
     * @return the nSize
     */
    public BigDecimal getnSize() {
        return nSize;
    }

}
