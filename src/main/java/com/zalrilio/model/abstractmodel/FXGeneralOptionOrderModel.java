/*
 * Holds one option order record whose int nType tag is OPEN (0) or CLOSE (1). Identity follows
 * nType: OPEN records are keyed by nID in equals and hashCode. CLOSE records are equal only to the
 * same instance and share the hash -1. toString prints a summary only for OPEN records, and the
 * remaining fields are plain data with no logic here.
 */
package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXGeneralOptionOrderModel implements Serializable{

    public static final int OPEN  = 0;
    public static final int CLOSE = 1;
    
	/**
	 * OPEN (0) or CLOSE (1); equals, hashCode and toString branch on it.
	 */
	protected int nType;
    protected Long    nID;
	protected String sObjName;
    protected Integer nBranchCode;
    protected String  sAgentCode;
    protected String  sClientCode;
    protected Integer nAgentGroupType;
    protected Integer nParentOrder;
    protected Integer nDerivedOrder;
    protected Integer nOpenOrder;
    protected Integer nOpenSide;
    protected Integer nSettleID;
    protected Integer nSettleSide;
    protected Timestamp dtCreate;
    protected Date    dtCreateTrade;
    protected Timestamp dtPremium;
    protected Timestamp dtExecute; 
    protected Date    dtExecuteTrade; 
    protected Timestamp dtOptionExpiry;
    protected Timestamp dtDelivery;
    protected Integer nBatchID;
    protected Integer nSourceType;
    protected Integer nCutTime;
    protected Integer nDeliveryType;
    protected BigDecimal numOptPremium;
    protected BigDecimal numHiTrigger;
    protected BigDecimal numLoTrigger;
    protected BigDecimal numPayout;
    protected BigDecimal numOpenPrice;
    protected Timestamp dtOpen;
    protected Date    dtOpenTrade;
    protected BigDecimal numFloatingPL;
    protected BigDecimal numPL;
    protected Timestamp dtOutstanding;
    protected Date    dtOutstandingTrade;
    protected Integer nOrder;
    protected Integer nTicket;
    protected Integer nOrderType;
    protected Integer nOrderStatusType;
    protected Integer nOrderSettleStatusType;
    protected Integer nOrderSettleType;
    protected Integer nOptionSettleType;
    protected Integer nOptionStatusType;
    protected Integer nOptionType;
    protected Integer nStrategy;
    protected String  sProductName;
    protected Integer nMarketCode;
    protected Integer nDecimal;
    protected Integer nSide;
    protected Integer nUnitContractSize;
    protected BigDecimal  nSize;
    protected BigDecimal  nOutstandingSize;
    protected BigDecimal numStrikePrice;
    protected BigDecimal numSpotPrice;
    protected String sFaceCcy;
    protected BigDecimal numUnitCommission;
    protected BigDecimal numOpenCommission;
    protected BigDecimal numSettleCommission;
    protected BigDecimal numCommission;
    protected BigDecimal numDelta;
    protected BigDecimal numVega;
    protected BigDecimal numEM;
    protected BigDecimal numPrice;
    protected BigDecimal numTriggerPrice;
    protected String  sRemark;
    
    
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FXGeneralOptionOrderModel)) {
            return false;
        }
        final FXGeneralOptionOrderModel model = (FXGeneralOptionOrderModel) obj;
        // Only this object's nType is checked. An OPEN record is equal to another instance when
        // their nID values match, and the argument's nID must be non-null. A CLOSE record matches
        // only itself through the identity check above.
        return (this.nType == OPEN) ? model.nID.equals(this.nID) : false;
       
    }
    @Override
    public String toString() {
    		// nSide is unboxed for the comparison, so it must be non-null on OPEN records. 0
    		// prints "Buy" and any other value "Sell". CLOSE records print an empty string.
    		return (nType == OPEN ? ("FXO:" + this.nID + 
    		" M:" + this.nMarketCode + (nSide == 0 ? "Buy" : "Sell") + " OS:" +
    		this.nOutstandingSize + " $: ") : "");
   
  }

    
    @Override
    public int hashCode() {
    		// For OPEN records, intValue keeps only the low 32 bits of the Long nID, so nID 7
    		// hashes to 7. CLOSE records all share -1, which agrees with equals, where they match
    		// only themselves.
    		int hash = this.nType == OPEN ? this.nID.intValue() : -1;
    		return hash;
    }

	/**
	 * @return the objName
	 */
	public String getObjName() {
		return sObjName;
	}
	
}
