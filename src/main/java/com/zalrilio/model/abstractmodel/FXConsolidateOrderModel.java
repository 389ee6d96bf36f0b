/*
 * Carries one row of a consolidated order listing. The int tag nType, one of the
 * CONSOLIDATE_ORDER_TYPE_* codes, decides which ID fields identify the row and which status table
 * and labels apply. equals, hashCode and toString switch on nType to choose their keys, so those
 * key fields must be filled for the row's type before instances go into hash-based collections.
 * The is* predicates test nType and feed the derived getters getNumLot, getnTicketNo,
 * getsOrderStatusDesc, getsOrderTypeDesc and getDtProcessed(boolean). The remaining getters return
 * fields as stored.
 */
package com.zalrilio.model.abstractmodel;

import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXLimitOrderOpenStatusType;
import com.zalrilio.model.FXLimitOrderSettleStatusType;
import com.zalrilio.model.FXOrderCloseStatusType;
import com.zalrilio.model.FXOrderOpenStatusType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXConsolidateOrderModel implements Serializable{

	/**
	 * Codes 1 to 7 for nType. Code 7 (SLTP) has no short alias below and no branch in equals,
	 * hashCode or toString. Such rows therefore hash to 0 and compare equal only to the same
	 * instance.
	 */
	public static final int CONSOLIDATE_ORDER_TYPE_OPEN       = 1;
	public static final int CONSOLIDATE_ORDER_TYPE_CLOSE      = 2;
	public static final int CONSOLIDATE_ORDER_TYPE_LIMIT_OPEN = 3;
	public static final int CONSOLIDATE_ORDER_TYPE_LIMIT_CLOSE= 4;
	public static final int CONSOLIDATE_ORDER_TYPE_PENDING_OPEN= 5;
	public static final int CONSOLIDATE_ORDER_TYPE_PENDING_CLOSE= 6;
	public static final int CONSOLIDATE_ORDER_TYPE_SLTP_ORDER = 7;
	
	/**
	 * Short aliases of the type codes, used as the case labels of the switch statements below.
	 */
	public static final int OPEN       = CONSOLIDATE_ORDER_TYPE_OPEN;
	public static final int CLOSE      = CONSOLIDATE_ORDER_TYPE_CLOSE;
	public static final int LIMIT_OPEN = CONSOLIDATE_ORDER_TYPE_LIMIT_OPEN;
	public static final int LIMIT_CLOSE= CONSOLIDATE_ORDER_TYPE_LIMIT_CLOSE;
	public static final int PENDING_OPEN = CONSOLIDATE_ORDER_TYPE_PENDING_OPEN;
	public static final int PENDING_CLOSE= CONSOLIDATE_ORDER_TYPE_PENDING_CLOSE;

	/**
	 * Row type tag. Each is* predicate compares it with a single code, so exactly one of them
	 * holds for codes 1 to 7, and none holds for any other value.
	 */
	protected int  nType;
	/**
	 * Identity key in equals and hashCode. It stands alone for OPEN and PENDING_OPEN rows, is
	 * paired with nSettleID for CLOSE and PENDING_CLOSE rows, and is paired with nLimitStopID for
	 * LIMIT_CLOSE rows.
	 */
	protected Long nID;
    /**
     * Sole identity key of LIMIT_OPEN rows.
     */
    protected Long nLimitOpenID;
    protected Integer nLimitStopID;
	protected Integer nSettleID;
	protected Integer nBranchCode;
	protected 	String sObjName;
    protected String  sClientCode;
    protected String  sAgentCode;
    protected Integer nOpenOrder;
    protected Date    dtOpenProcessedTrade;
    protected BigDecimal     nOpenSize;
	protected BigDecimal numOpenPrice;
	protected BigDecimal numStopPrice;
    protected Date    dtOpenOutstanding;
    protected Date    dtOpenOutstandingTrade;
    protected Timestamp dtProcessed;
    protected Date    dtProcessedTrade;
    /**
     * Creation time, which getDtProcessed(boolean) returns in place of dtProcessed for SLTP rows
     * when its flag is set.
     */
    protected Timestamp  dtCreate;
    protected Date       dtCreateTrade;
    /**
     * Used as the ticket number by getnTicketNo for OPEN and CLOSE rows whose status is not the
     * rejected code.
     */
    protected Integer nOrder;
    /**
     * getnTicketNo negates this value for rejected OPEN or CLOSE rows and for limit, pending and
     * SLTP rows.
     */
    protected Integer nTicket;
    protected Integer nOrderType;
    /**
     * Status code whose meaning depends on nType; getsOrderStatusDesc decodes it through one of
     * four status tables.
     */
    protected Integer nOrderStatusType;
    protected Integer nMarketCode;
    protected Integer nSide;
    protected String  sProductName;
    protected Integer nUnitContractSize;
    protected BigDecimal  nSize;
    protected BigDecimal  nOrgOrderSize;
    protected BigDecimal  nOutstandingSize;
    protected BigDecimal  nFilledSize;
    protected BigDecimal  nRemainSize;
    protected BigDecimal numPrice;
    protected BigDecimal numLimitPrice;
    protected BigDecimal numTakeProfit;
    protected BigDecimal numStopLoss;
    protected BigDecimal numMarketPrice;
    protected BigDecimal numInterest;
    protected BigDecimal numCommission;
    protected BigDecimal numFloatingPL;
    protected BigDecimal numPL;
    protected BigDecimal numOrderPL;
    protected BigDecimal numDayMarginMBP;
    protected BigDecimal numDayHedgeMarginMBP;
	protected Integer nDecimal;	
    protected Long nMergedWith;
    protected String sReference;
	
    protected Integer nInvestID;
    protected String sPeriodDuration;
    protected BigDecimal numInvest;
    protected Integer nInvestSeq;
    protected Timestamp dtOptionExpiry;
    protected BigDecimal numHiTrigger;
    protected BigDecimal numLoTrigger;
    protected BigDecimal numPayoutRate;
    protected Integer nOptionStatusType;
    protected BigDecimal numPayout;
    protected Boolean bRenewable;
    /**
     * When this is null, isOption and isPRI return false. getsTenor and the option branch of
     * getNumLot call intValue on it, so it must be non-null there.
     */
    protected Integer nOptionType;
    protected Integer nStructID;
    protected Integer nReturnRateDecimal;
    protected Timestamp dtOptionHit;
    protected BigDecimal numOptionHitPrice;  
    protected Integer nStrategy;
    protected Integer nTimeSpanSecond;
    protected BigDecimal numStrikePrice;
    protected BigDecimal numExpirePrice;
    protected BigDecimal numOptPremiumOpen;
	protected Integer nPeriodDuration;
	protected Integer nPeriod;
	protected String sDurationType;
	protected Integer nDeliveryType; 
       
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FXConsolidateOrderModel)) {
            return false;
        }
        final FXConsolidateOrderModel model = (FXConsolidateOrderModel) obj;
        // Stays false for code 7 or any code outside 1 to 6, because no case matches. Keys are
        // read from both objects according to this object's nType. The argument's key fields for
        // that type must be non-null, or the equals call on them throws NullPointerException.
        boolean eq = false;
        switch ( nType )
		{
			case OPEN: // 1
			case PENDING_OPEN: // 5
				eq = (model.nID.equals(this.nID));
			    break;
			case CLOSE: // 2
		   	case PENDING_CLOSE: // 6
		   		eq = (model.nID.equals(this.nID) && model.nSettleID.equals(this.nSettleID));
		   		break;
			case LIMIT_OPEN: // 3
				eq = model.nLimitOpenID.equals(this.nLimitOpenID);
		       	break;
			case LIMIT_CLOSE: // 4
				eq = (model.nID.equals(this.nID) && model.nLimitStopID.equals(this.nLimitStopID));
				break;
		}
		return eq;
    }


     @Override
     public int hashCode() {
         // Uses the same keys per type as equals. Example: an OPEN row with nID 5 hashes to 31 + 5
         // = 36, and a CLOSE row with nID 5 and nSettleID 2 hashes to 36 * 31 + 2 = 1118. Code 7
         // and unknown codes keep the initial 0.
         int hash = 0;
         switch ( nType )
         {
     		case OPEN: // 1
     			hash = 31 + nID.hashCode();
     			break;
     		case CLOSE: // 2
     			hash = (31 + nID.hashCode()) * 31 + nSettleID.hashCode();
    		   	break;
    		case LIMIT_OPEN: // 3
    			hash = 31 + nLimitOpenID.hashCode();
    		   	break;
    		case LIMIT_CLOSE: // 4
    			hash = (31 + nID.hashCode()) * 31 + nLimitStopID.hashCode();
    			break;
     		case PENDING_OPEN: // 5
     			hash = 31 + nID.hashCode();
     			break;
     		case PENDING_CLOSE: // 6
     			hash = (31 + nID.hashCode()) * 31 + nSettleID.hashCode();
		   		break;
   		
         }
         return hash;
     }
    
    
    /**
     * True only for code 1; PENDING_OPEN rows do not count here.
     */
    public boolean isOutstandingOrder() {
    	return nType == CONSOLIDATE_ORDER_TYPE_OPEN;
    }
    
    public boolean isLimitOrder() {
    	return nType == CONSOLIDATE_ORDER_TYPE_LIMIT_OPEN;
    }
    
    public boolean isLimitSettle() {
    	return nType == CONSOLIDATE_ORDER_TYPE_LIMIT_CLOSE;
    }
    
    public boolean isClose() {
    	return nType == CONSOLIDATE_ORDER_TYPE_CLOSE;
    }
    
    public boolean isPendingOpen() {
    	return nType == CONSOLIDATE_ORDER_TYPE_PENDING_OPEN;
    }
    
    public boolean isPendingClose() {
    	return nType == CONSOLIDATE_ORDER_TYPE_PENDING_CLOSE;
    }
    
    public boolean isSLTPOrder() {
    	return nType == CONSOLIDATE_ORDER_TYPE_SLTP_ORDER;
    }
 
    /**
     * True only when nOptionType is set and nOrderType equals 8, independent of nType. nOrderType
     * must be non-null whenever nOptionType is set, since intValue is called on it.
     */
    public boolean isOption() {
    	return nOptionType != null && nOrderType.intValue() == 8;
    }

    public boolean isPRI() {
    	// Compares nOptionType with FXGenOptionPlan.N_PRI; getnumPayoutRate uses the result to
    	// decide whether to adjust the rate.
    	return nOptionType != null && nOptionType.intValue() == FXGenOptionPlan.N_PRI;
    }

    public BigDecimal getNumLot() {
    	// Non-option rows of type OPEN, LIMIT_OPEN, LIMIT_CLOSE or CLOSE get nSize, as do option
    	// rows whose nOptionType equals FXGenOptionPlan.N_VANILLA. Pending and SLTP non-option
    	// rows, and every other option row, get null.
    	BigDecimal numLot = null;
    	if (!isOption()) {
    		if (isOutstandingOrder() || isLimitOrder() || isLimitSettle() || isClose()) {
    			numLot = nSize;
    		}
    	} else {
    		if (nOptionType.intValue() == FXGenOptionPlan.N_VANILLA) numLot = nSize;
    	}
    	return numLot;
    }
    
    
    public Integer getnTicketNo() {
    	// OPEN and CLOSE rows return nOrder unless their status equals the rejected code of their
    	// own status table; in that case they return nTicket negated. Limit, pending and SLTP rows
    	// always return nTicket negated, so nTicket 42 gives -42. A null nTicket on those paths,
    	// or an unknown nType, leaves null. nOrderStatusType must be non-null for OPEN and CLOSE
    	// rows because it is unboxed.
    	Integer ticketNo = null;
    	if (isOutstandingOrder()) {
    		if (nOrderStatusType.intValue() != FXOrderOpenStatusType.REJECTED.getType()) {
    			ticketNo = this.nOrder;
    		} else {
    			if (nTicket != null) ticketNo = nTicket * -1;
    		}
    	} else if (isClose()) {
    		if (this.nOrderStatusType.intValue() != FXOrderCloseStatusType.REJECT.getType()) {
        		ticketNo = this.nOrder;
    		} else {
    			if (nTicket != null) ticketNo = this.nTicket * -1;
    		}
    	}
    	//Pending
    	else if (isLimitOrder() || isLimitSettle() || isPendingClose() || isSLTPOrder() || isPendingOpen()) {
    		if (nTicket != null) {
    			ticketNo = this.nTicket * -1;
    		}
    	}
    	return ticketNo;
    }
    
    public String getsOrderStatusDesc() {
    	// OPEN and SLTP rows use FXOrderOpenStatusType, CLOSE and PENDING_CLOSE rows use
    	// FXOrderCloseStatusType, and the two limit types use their own tables. PENDING_OPEN rows,
    	// other codes and lookups that return null fall through to null.
    	if (isOutstandingOrder() || isSLTPOrder()) {
    		FXOrderOpenStatusType openType = FXOrderOpenStatusType.getOpenStatusType(nOrderStatusType);
        	if (openType != null) {
        		return openType.getsDesc();
        	}
    	} else if (isClose() || isPendingClose()) {
    		FXOrderCloseStatusType closeType = FXOrderCloseStatusType.getCloseStatusType(nOrderStatusType);
        	if (closeType != null) {
        		return closeType.getsDesc();
        	}
    	} else if (isLimitOrder()) {
    		FXLimitOrderOpenStatusType limitOpenType = FXLimitOrderOpenStatusType.getLimitOpenStatusType(nOrderStatusType);
        	if (limitOpenType != null) {
        		return limitOpenType.getsDesc();
        	}
    	} else if (isLimitSettle()) {
    		FXLimitOrderSettleStatusType limitSettleType = FXLimitOrderSettleStatusType.getLimitSettleStatusType(nOrderStatusType);
        	if (limitSettleType != null) {
        		return limitSettleType.getsDesc();
        	}
    	} 
    	return null;
    }

    public Timestamp getDtProcessed(boolean serverProIsCombinedSLTPOrder) {
    	// With the flag set, SLTP rows report dtCreate. Any other row, or a false flag, returns
    	// dtProcessed, the same as the no-argument getter.
    	if (isSLTPOrder() && serverProIsCombinedSLTPOrder) {
    		return this.dtCreate;
    	}
    	return this.dtProcessed;
    }
    
    public String getsTimeSpanSecond() {
    	// For example, 30 becomes "30s"; null stays null.
    	return nTimeSpanSecond != null ? nTimeSpanSecond+"s" : null;
    }
    
    public String getsTenor() {
    	// Option type 12 shows the seconds span from getsTimeSpanSecond; any other type shows the
    	// stored sPeriodDuration text.
    	return nOptionType.intValue() == 12 ? getsTimeSpanSecond() : sPeriodDuration;
    }
    
    public String getsStrategy() {
    	// 0 maps to "Call", every other non-null value to "Put", and null to null.
    	return nStrategy != null ? nStrategy == 0 ? "Call" : "Put" : null;
    }
    
    public BigDecimal getnumPayoutRate() {
    	if (numPayoutRate == null) return null;
    	// PRI options keep the stored rate. All others have 100 subtracted, so a stored 185 yields
    	// 85.
    	return isPRI() ? numPayoutRate : numPayoutRate.subtract(new BigDecimal("100"));  
    }
    
    
    public String getsDelivery() {
    	String sDelivery = null;
    	// nDeliveryType is unboxed for the comparison, so it must be non-null. 1 gives "Cash", 0
    	// gives "Position", and any other value leaves null.
    	if (nDeliveryType == 1) {
    		sDelivery = "Cash";
    	} else if (nDeliveryType == 0) {
    		sDelivery = "Position";
    	}
    	return sDelivery;
    }
   

    public String getsOrderTypeDesc() {
    	// Both pending types read "Processing", and SLTP rows share "Open Position" with OPEN
    	// rows. An nType outside 1 to 7 gives an empty string.
    	return isOutstandingOrder() ? "Open Position" : isClose() ? "Closed Position" :
		   isLimitOrder() ? "Limit Open" : isLimitSettle() ? "Limit Settle" :
		   isPendingOpen() ? "Processing" : isPendingClose() ? "Processing" :
		   isSLTPOrder() ? "Open Position" : "";
    }
    
    public String toString() {
    	String text = "";
    	// PENDING_OPEN prints exactly like OPEN and PENDING_CLOSE exactly like CLOSE, so the text
    	// does not tell them apart. Code 7 and unknown codes print an empty string. A CLOSE row
    	// with nID 5 and nSettleID 2 starts with "FXOS:5,2".
    	switch (nType) {
    		case OPEN:
    			text = "FXO:" + this.nID + " M:" + this.nMarketCode + " B/S:" + this.nSide + " OS:" + this.nSize + " $:" + this.numPrice;
    			break;
    		case CLOSE:
    			text = "FXOS:" + this.nID + "," + this.nSettleID + " M:" + this.nMarketCode + " B/S:" + this.nSide + " SS:" + this.nSize;
    			break;
    		case LIMIT_OPEN:
    			text = "FXOLO:" + this.nLimitOpenID + " M:" + this.nMarketCode + " B/S:" + this.nSide + " OS:" + this.nSize;
    			break;
    		case LIMIT_CLOSE:
    			text = "FXOLS:" + this.nID + "," + this.nLimitStopID + " M:"  + this.nMarketCode + "B/S:" + this.nSide + " OS:" + this.nSize;
				break;
    		case PENDING_OPEN:
    			text = "FXO:" + this.nID + " M:" + this.nMarketCode + " B/S:" + this.nSide + " OS:" + this.nSize + " $:" + this.numPrice;
    			break;
    		case PENDING_CLOSE:
    			text = "FXOS:" + this.nID + "," + this.nSettleID + " M:" + this.nMarketCode + " B/S:" + this.nSide + " SS:" + this.nSize;
    			break;
    	}	
    	return text;
    }

	/**
	 * @return the nType
	 */
	public int getnType() {
		return nType;
	}


	/**
	 * @return the sClientCode
	 */
	public String getsClientCode() {
		return sClientCode;
	}

	/**
	 * @return the nBranchCode
	 */
	public int getnBranchCode() {
		// Unboxes the Integer field, so it throws NullPointerException when the field is null. The
		// later getters that return int or long from an Integer or Long field behave the same way.
		return nBranchCode;
	}

	/**
	 * @return the sAgentCode
	 */
	public String getsAgentCode() {
		return sAgentCode;
	}

	/**
	 * @return the nOrder
	 */
	public Integer getnOrder() {
		return nOrder;
	}

	/**
	 * @return the nTicket
	 */
	public Integer getnTicket() {
		return nTicket;
	}

	/**
	 * @return the nID
	 */
	public Long getnID() {
		return nID;
	}

	/**
	 * @return the nSettleID
	 */
	public int getnSettleID() {
		return nSettleID;
	}

	/**
	 * @return the nLimitOpenID
	 */
	public long getnLimitOpenID() {
		return nLimitOpenID;
	}

	/**
	 * @return the nLimitStopID
	 */
	public int getnLimitStopID() {
		return nLimitStopID;
	}

	/**
	 * @return the dtCreate
	 */
	public Timestamp getDtCreate() {
		return dtCreate;
	}

	/**
	 * @return the dtCreateTrade
	 */
	public Date getDtCreateTrade() {
		return dtCreateTrade;
	}

	/**
	 * @return the dtProcessed
	 */
	public Timestamp getDtProcessed() {
		return dtProcessed;
	}

	/**
	 * @return the dtProcessedTrade
	 */
	public Date getDtProcessedTrade() {
		return dtProcessedTrade;
	}

	/**
	 * @return the nOrderType
	 */
	public int getnOrderType() {
		return nOrderType;
	}

	/**
	 * @return the nOrderStatusType
	 */
	public int getnOrderStatusType() {
		return nOrderStatusType;
	}

	/**
	 * @return the nMarketCode
	 */
	public int getnMarketCode() {
		return nMarketCode;
	}

	/**
	 * @return the nSide
	 */
	public Integer getnSide() {
		return nSide;
	}

	/**
	 * @return the nUnitContractSize
	 */
	public int getnUnitContractSize() {
		return nUnitContractSize;
	}

	/**
	 * @return the nSize
	 */
	public BigDecimal getnSize() {
		return nSize;
	}

	/**
	 * @return the nOrgOrderSize
	 */
	public BigDecimal getnOrgOrderSize() {
		return nOrgOrderSize;
	}

	/**
	 * @return the nOutstandingSize
	 */
	public BigDecimal getnOutstandingSize() {
		return nOutstandingSize;
	}

	/**
	 * @return the nFilledSize
	 */
	public BigDecimal getnFilledSize() {
		return nFilledSize;
	}

	/**
	 * @return the nRemainSize
	 */
	public BigDecimal getnRemainSize() {
		return nRemainSize;
	}

	/**
	 * @return the numPrice
	 */
	public BigDecimal getNumPrice() {
		return numPrice;
	}

	/**
	 * @return the numLimitPrice
	 */
	public BigDecimal getNumLimitPrice() {
		return numLimitPrice;
	}

	/**
	 * @return the numStopPrice
	 */
	public BigDecimal getNumStopPrice() {
		return numStopPrice;
	}

	/**
	 * @return the numTakeProfit
	 */
	public BigDecimal getNumTakeProfit() {
		return numTakeProfit;
	}

	/**
	 * @return the numStopLoss
	 */
	public BigDecimal getNumStopLoss() {
		return numStopLoss;
	}

	/**
	 * @return the numMarketPrice
	 */
	public BigDecimal getNumMarketPrice() {
		return numMarketPrice;
	}

	/**
	 * @return the numInterest
	 */
	public BigDecimal getNumInterest() {
		return numInterest;
	}

	/**
	 * @return the numCommission
	 */
	public BigDecimal getNumCommission() {
		return numCommission;
	}

	/**
	 * @return the numFloatingPL
	 */
	public BigDecimal getNumFloatingPL() {
		return numFloatingPL;
	}

	/**
	 * @return the numPL
	 */
	public BigDecimal getNumPL() {
		return numPL;
	}

	/**
	 * @return the numOrderPL
	 */
	public BigDecimal getNumOrderPL() {
		return numOrderPL;
	}

	/**
	 * @return the sProductName
	 */
	public String getsProductName() {
		return sProductName;
	}

	/**
	 * @return the nDecimal
	 */
	public int getnDecimal() {
		return nDecimal;
	}

	/**
	 * @return the nOpenOrder
	 */
	public int getnOpenOrder() {
		return nOpenOrder;
	}

	/**
	 * @return the dtOpenProcessedTrade
	 */
	public Date getDtOpenProcessedTrade() {
		return dtOpenProcessedTrade;
	}

	/**
	 * @return the numOpenPrice
	 */
	public BigDecimal getNumOpenPrice() {
		return numOpenPrice;
	}

	/**
	 * @return the nOpenSize
	 */
	public BigDecimal getnOpenSize() {
		return nOpenSize;
	}

	/**
	 * @return the numDayMarginMBP
	 */
	public BigDecimal getNumDayMarginMBP() {
		return numDayMarginMBP;
	}

	/**
	 * @return the numDayHedgeMarginMBP
	 */
	public BigDecimal getNumDayHedgeMarginMBP() {
		return numDayHedgeMarginMBP;
	}

	/**
	 * @return the nInvestID
	 */
	public int getnInvestID() {
		return nInvestID;
	}

	/**
	 * @return the sPeriodDuration
	 */
	public String getsPeriodDuration() {
		return sPeriodDuration;
	}

	/**
	 * @return the numInvest
	 */
	public BigDecimal getNumInvest() {
		return numInvest;
	}

	/**
	 * @return the nInvestSeq
	 */
	public int getnInvestSeq() {
		return nInvestSeq;
	}

	/**
	 * @return the dtOptionExpiry
	 */
	public Timestamp getDtOptionExpiry() {
		return dtOptionExpiry;
	}

	/**
	 * @return the numHiTrigger
	 */
	public BigDecimal getNumHiTrigger() {
		return numHiTrigger;
	}

	/**
	 * @return the numLoTrigger
	 */
	public BigDecimal getNumLoTrigger() {
		return numLoTrigger;
	}

	/**
	 * @return the numPayoutRate
	 */
	public BigDecimal getNumPayoutRate() {
		return numPayoutRate;
	}

	/**
	 * @return the nOptionStatusType
	 */
	public Integer getnOptionStatusType() {
		return nOptionStatusType;
	}

	/**
	 * @return the numPayout
	 */
	public BigDecimal getNumPayout() {
		return numPayout;
	}

	/**
	 * @return the bRenewable
	 */
	public Boolean isbRenewable() {
		// Returns the wrapper as is, so callers may receive null.
		return bRenewable;
	}

	/**
	 * @return the nOptionType
	 */
	public Integer getnOptionType() {
		return nOptionType;
	}

	/**
	 * @return the nStructID
	 */
	public int getnStructID() {
		return nStructID;
	}

	/**
	 * @return the nReturnRateDecimal
	 */
	public Integer getnReturnRateDecimal() {
		return nReturnRateDecimal;
	}

	/**
	 * @return the dtOptionHit
	 */
	public Timestamp getDtOptionHit() {
		return dtOptionHit;
	}

	/**
	 * @return the numOptionHitPrice
	 */
	public BigDecimal getNumOptionHitPrice() {
		return numOptionHitPrice;
	}

	/**
	 * @return the nStrategy
	 */
	public Integer getnStrategy() {
		return nStrategy;
	}

	/**
	 * @return the nTimeSpanSecond
	 */
	public Integer getnTimeSpanSecond() {
		return nTimeSpanSecond;
	}

	/**
	 * @return the numStrikePrice
	 */
	public BigDecimal getNumStrikePrice() {
		return numStrikePrice;
	}

	/**
	 * @return the numExpirePrice
	 */
	public BigDecimal getNumExpirePrice() {
		return numExpirePrice;
	}

	/**
	 * @return the numOptPremiumOpen
	 */
	public BigDecimal getNumOptPremiumOpen() {
		return numOptPremiumOpen;
	}

	/**
	 * @return the nPeriodDuration
	 */
	public int getnPeriodDuration() {
		return nPeriodDuration;
	}

	/**
	 * @return the nPeriod
	 */
	public int getnPeriod() {
		return nPeriod;
	}

	/**
	 * @return the sDurationType
	 */
	public String getsDurationType() {
		return sDurationType;
	}

	/**
	 * @return the nDeliveryType
	 */
	public int getnDeliveryType() {
		return nDeliveryType;
	}
    public BigDecimal getNumOptPremium() {
		return numOptPremium;
	}
    /**
     * Unboxes nSourceType, which therefore must be non-null when this is called.
     */
    public int getnSourceType() {
		return nSourceType;
	}
    public String getsRemark() {
		return sRemark;
	}
    /**
     * These three fields are declared after the getters that read them, which Java permits for
     * instance fields.
     */
    protected BigDecimal numOptPremium;    		
    protected Integer nSourceType;
    protected String sRemark;

}
