/*
 * Holds one limit order record whose int nType tag is OPEN (0) or CLOSE (1). Identity follows the
 * tag: OPEN records are keyed by nLimitOpenID and CLOSE records by nLimitStopID, in both equals
 * and hashCode. The key for the record's type must be non-null before the record is hashed or
 * compared. toString gives a short label per type.
 */
package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXLimitOrderModel implements Serializable{
	
	public static final int OPEN  = 0;
	public static final int CLOSE = 1;
	
	
	protected int   nType;
	protected Long  nID;
    protected Long  nLimitOpenID;
    protected Integer nLimitStopID;
    
	protected String  sObjName;
    protected String  sClientCode;
    protected String  sAgentCode;
    protected Integer nOrderSettleType;
	protected Integer nSettleID;
    protected Integer nSide;
	protected Integer nOpenSide;
	protected Integer nSettleSide;
    protected Timestamp dtCreate;
	protected Date    dtCreateTrade;
    protected Timestamp dtOutstanding;
	protected Date    dtOutstandingTrade;
    protected Integer nOrder;
    protected Integer nTicket;
    protected Integer nOrderType;
    protected Integer nMarketCode;	
	protected String  sProductName;
    protected BigDecimal numPrice;
    protected BigDecimal  nSize;
    protected BigDecimal  nRemainSize;
    protected BigDecimal  nFilledSize;
    protected BigDecimal  nOrderSize;
    protected Integer nOrderStatusType;
    protected Integer nOrderSettleStatusType;
	protected Integer nChangeID;
	protected Integer nAgentGroupType;
	protected Timestamp dtActivated;
	protected Timestamp dtLimitReached; 
	protected Date    dtLimitReachedTrade; 
	protected Integer nDecimal;
	protected Timestamp dtExecute; 
	protected Date    dtExecuteTrade; 
	protected BigDecimal numLimitPrice;
	protected BigDecimal numTakeProfit;
	protected BigDecimal numStopLoss;
	protected BigDecimal numStopPrice;
	protected BigDecimal numUpperBarrier;
	protected BigDecimal numLowerBarrier;
    
    
    public boolean equals(final Object obj) {
        boolean eq = false;
        // A null argument fails instanceof and leaves false. The key is chosen by this object's
        // nType and read from both objects, so the argument's key for that type must be non-null.
        if (obj instanceof FXLimitOrderModel) {
    		if (this.nType == OPEN) {
        		eq = ((FXLimitOrderModel) obj).nLimitOpenID.equals(this.nLimitOpenID);
        	} else if (this.nType == CLOSE) { 
        		eq =  ((FXLimitOrderModel) obj).nLimitStopID.equals(this.nLimitStopID);
        	}
        }
        return eq; 
    }
    
    public String toString() {
    	String text = "";
    	// OPEN records print nLimitOpenID, while CLOSE records print nID rather than nLimitStopID.
    	// Any other nType prints an empty string.
    	if (nType == OPEN) {
    		text = "FXOLO:" + this.nLimitOpenID + " M:" + this.nMarketCode + " B/S:" + this.nSide + " OS:" + this.nSize;
    	} else if (nType == CLOSE) {
			text = "FXOLS:" + this.nID + " M:" + this.nMarketCode + " B/S:" + this.nSide + " OS:" + this.nSize;
    	} 
    	return text;
    }
    
    
    @Override
    public int hashCode() {
    		int hash = 0;
    		// OPEN records hash to the low 32 bits of nLimitOpenID, for example 12 gives 12. CLOSE
    		// records unbox nLimitStopID directly. Any other nType returns -1.
    		if (nType == OPEN) {
    			hash = this.nLimitOpenID.intValue();
    		} else if (nType == CLOSE) { 
    			hash =  this.nLimitStopID;
    		} else {
    			hash = -1;
    		}
    		return hash;
    }

	/**
	 * @return the objName
	 */
	public String getObjName() {
		return sObjName;
	}
}
