/*
 * Builds an order record from an NRecord message by copying tagged values into state inherited
 * from FXConsolidateOrderModel, then exposes that state through getters. Core order, price,
 * profit-and-loss and opening-leg values are read with no presence check. Margin, option, source,
 * remark and open-outstanding values are read only when their tags exist. Otherwise those fields
 * keep whatever the superclass constructor left there. After construction, the only change a
 * caller can make is through setOrderType.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXOrderConsolidate extends FXConsolidateOrderModel{
	/**
	 * Copied into sObjName by the constructor, so instances report this type's name.
	 */
	public final static String OBJECT_NAME = "FXOrderConsolidate";

	public FXOrderConsolidate(NRecord rec) throws FieldNotFoundException, MessageException {
		super();
		
		// Set right after super(), so the inherited object name identifies this concrete type.
		sObjName = FXOrderConsolidate.OBJECT_NAME;
		
		// None of the reads from here through nUnitContractSize check containsTag first. The
		// record is expected to carry every one of these tags. Any FieldNotFoundException or
		// MessageException they raise propagates and leaves no object built.
		this.nID 					= rec.getLongValueByTag("nID");
		this.nSettleID				= rec.getIntValueByTag("nSettleID");
		// The ID fields are read with different widths: nID and nLimitOpenID as long, while
		// nSettleID and nLimitStopID are read as int.
		this.nLimitOpenID			= rec.getLongValueByTag("nLimitOpenID");
		this.nLimitStopID			= rec.getIntValueByTag("nLimitStopID");
		this.nType 					= rec.getIntValueByTag("nType");
		this.sClientCode 			= rec.getStringValueByTag("sClientCode");
		this.nBranchCode			= rec.getIntValueByTag("nBranchCode");
		this.sAgentCode 			= rec.getStringValueByTag("sAgentCode");
		this.nOrder					= rec.getIntValueByTag("nOrder");
		this.nTicket				= rec.getIntValueByTag("nTicket");
		this.dtCreate 				= rec.getTimestampValueByTag("dtCreate");
		this.dtCreateTrade	 		= rec.getDateValueByTag("dtCreateTrade");
		this.dtProcessed 			= rec.getTimestampValueByTag("dtProcessed");
		this.dtProcessedTrade 		= rec.getDateValueByTag("dtProcessedTrade");
		this.nOrderType 			= rec.getIntValueByTag("nOrderType");
		this.nOrderStatusType 		= rec.getIntValueByTag("nOrderStatusType");
		this.nMarketCode 			= rec.getIntValueByTag("nMarketCode");
		this.nSide 					= rec.getIntValueByTag("nSide");
		// Sizes are read as decimals despite their n prefix, and getSize, getOrgOrderSize and
		// getOutstandingSize return them as BigDecimal.
		this.nSize 					= rec.getDecimalValueByTag("nSize");
		this.nOrgOrderSize			= rec.getDecimalValueByTag("nOrgOrderSize");
		this.nOutstandingSize		= rec.getDecimalValueByTag("nOutstandingSize");
		this.numPrice 				= rec.getDecimalValueByTag("numPrice");
		this.numLimitPrice 			= rec.getDecimalValueByTag("numLimitPrice");
		this.numStopPrice 			= rec.getDecimalValueByTag("numStopPrice");
		this.numTakeProfit			= rec.getDecimalValueByTag("numTakeProfit");
		this.numStopLoss 			= rec.getDecimalValueByTag("numStopLoss");
		this.numMarketPrice			= rec.getDecimalValueByTag("numMarketPrice");
		this.numInterest			= rec.getDecimalValueByTag("numInterest");
		this.numCommission 			= rec.getDecimalValueByTag("numCommission");
		this.numFloatingPL 			= rec.getDecimalValueByTag("numFloatingPL");
		this.numPL 					= rec.getDecimalValueByTag("numPL");
		this.numOrderPL				= rec.getDecimalValueByTag("numOrderPL");
		this.sProductName 			= rec.getStringValueByTag("sProductName");
		this.nDecimal 				= rec.getIntValueByTag("nDecimal");

		// Opening-leg values of the order, returned later by getOpenOutstandingTrade,
		// getOpenOrder, getOpenPrice and getOpenSize.
		this.dtOpenOutstandingTrade	= rec.getDateValueByTag("dtOpenOutstandingTrade");
		this.nOpenOrder				= rec.getIntValueByTag("nOpenOrder");
		this.dtOpenProcessedTrade	= rec.getDateValueByTag("dtOpenOutstandingTrade");
		this.numOpenPrice			= rec.getDecimalValueByTag("numOpenPrice");
		this.nOpenSize				= rec.getDecimalValueByTag("nOpenSize");

		this.nUnitContractSize      = rec.getIntValueByTag("nUnitContractSize");

		// Both margin tags must be present. If only one is present, neither field is set.
		if(rec.containsTag("numDayHedgeMarginMBP") && rec.containsTag("numDayMarginMBP") ){
			this.numDayHedgeMarginMBP	= rec.getDecimalValueByTag("numDayHedgeMarginMBP");
			this.numDayMarginMBP		= rec.getDecimalValueByTag("numDayMarginMBP");
		}
		
		// nOptionType's presence gates the whole option block. Inside it, most tags are read
		// without their own check, so an option record must carry all of them.
		if(rec.containsTag("nOptionType")){							//--- Is option type already provide
			this.nInvestID  		   =  rec.getIntValueByTag("nInvestID");
			this.sPeriodDuration 	   =  rec.getStringValueByTag("sPeriodDuration");
			this.numInvest             =  rec.getDecimalValueByTag("numInvest");
			this.nInvestSeq  	       =  rec.getIntValueByTag("nInvestSeq");
			this.dtProcessedTrade      =  rec.getDateValueByTag("dtProcessedTrade");
			
			this.dtOptionExpiry		   =  rec.getTimestampValueByTag("dtOptionExpiry");
			this.numHiTrigger		   =  rec.getDecimalValueByTag("numHiTrigger");
			this.numLoTrigger		   =  rec.getDecimalValueByTag("numLoTrigger");
			this.numPayoutRate	  	   =  rec.getDecimalValueByTag("numPayoutRate");
			this.nOptionStatusType 	   =  rec.getIntValueByTag("nOptionStatusType");
			this.numPayout 	  	       =  rec.getDecimalValueByTag("numPayout");
			this.bRenewable			   =  rec.getBooleanValueByTag("bRenewable");
			this.nOptionType       	   =  rec.getIntValueByTag("nOptionType");
			
			this.nStructID			   =  rec.getIntValueByTag("nStructID");
			this.nReturnRateDecimal    =  rec.getIntValueByTag("nReturnRateDecimal"); 
			this.numStrikePrice 	   =  rec.getDecimalValueByTag("numStrikePrice");
			
			// The check looks only at dtOptionHit. numOptionHitPrice is then read on the
			// assumption that it travels with it.
			if(rec.containsTag("dtOptionHit")){
				this.dtOptionHit = rec.getTimestampValueByTag("dtOptionHit");
				this.numOptionHitPrice = rec.getDecimalValueByTag("numOptionHitPrice");
			}
			
			// This group is all or nothing: missing any one of the three tags skips all three
			// fields.
			if(rec.containsTag("nStrategy") && rec.containsTag("nTimeSpanSecond") && rec.containsTag("numExpirePrice")){
				this.nStrategy = rec.getIntValueByTag("nStrategy");
				this.nTimeSpanSecond = rec.getIntValueByTag("nTimeSpanSecond");
				this.numExpirePrice = rec.getDecimalValueByTag("numExpirePrice");
			}
			
			// This is another all-or-nothing group: all four tags must be present before any of
			// these fields is set.
			if(rec.containsTag("numOptPremiumOpen") && rec.containsTag("nPeriodDuration") 
					&& rec.containsTag("nPeriod") && rec.containsTag("sDurationType")){
				this.numOptPremiumOpen = rec.getDecimalValueByTag("numOptPremiumOpen");
				this.nPeriodDuration = rec.getIntValueByTag("nPeriodDuration");
				this.nPeriod = rec.getIntValueByTag("nPeriod");
				this.sDurationType = rec.getStringValueByTag("sDurationType");
			}
			
			// Read for every option record, whether or not the optional groups above matched.
			this.numOptPremium = rec.getDecimalValueByTag("numOptPremium");
			
			this.nDeliveryType = rec.getIntValueByTag("nDeliveryType");
		}
		
		// The remaining single fields are optional and are set only when their tag is present.
		if(rec.containsTag("nSourceType")){
			this.nSourceType = rec.getIntValueByTag("nSourceType");
		}
		
		if(rec.containsTag("sRemark")){
			this.sRemark = rec.getStringValueByTag("sRemark");
		}
		
		// This tag is distinct from dtOpenOutstandingTrade read earlier. This class has no getter
		// for the field it sets.
		if(rec.containsTag("dtOpenOutstanding")){
			this.dtOpenOutstanding = rec.getDateValueByTag("dtOpenOutstanding");
		}
		
		
	}


	/**
	 * Returns a primitive int, unlike most getters here, which return boxed or object types.
	 */
	public int getType(){
		return this.nType;
	}
	
	public String getClientCode(){
		return this.sClientCode;
	}
	
	public Integer getBranchCode(){
		return this.nBranchCode;
	}
	
	public String getAgentCode(){
		return this.sAgentCode;
	}
	
	public Integer getOrder(){
		return this.nOrder;
	}
	
	public Integer getTicket(){
		return  this.nTicket;
	}
	
	public Long getID() {
		return this.nID;
	}
	
	public Integer getSettleID(){
		return this.nSettleID;
	}
	
	public Long getLimitOpenID(){
		return nLimitOpenID;
	}
	
	public Integer getLimitStopID(){
		return this.nLimitStopID;
	}
	
	public Timestamp getCreate(){
		return dtCreate;
	}
	
	public Date getCreateTrade(){
		return dtCreateTrade;
	}
	
	public Timestamp getProcessed(){
		return this.dtProcessed;
	}
	
	public Date getProcessedTrade(){
		return this.dtProcessedTrade;
	}
	
	public Integer getOrderType(){
		return this.nOrderType;
	}
	
	public Integer getOrderStatusType(){
		return this.nOrderStatusType;
	}
	
	public Integer getMarketCode(){
		return this.nMarketCode;
	}
	public Integer getSide(){
		return this.nSide;
	}
	
	/**
	 * Value read unconditionally from the nUnitContractSize tag.
	 */
	public Integer getUnitContractSize(){
		return this.nUnitContractSize;
	}
	
	public BigDecimal getSize(){
		return this.nSize;
	}
	
	
	public BigDecimal getOrgOrderSize(){
		return this.nOrgOrderSize;
	}
	
	public BigDecimal getOutstandingSize(){
		return this.nOutstandingSize;
	}
	
	public BigDecimal getPrice(){
		return this.numPrice;
	}
	
	public BigDecimal getLimitPrice(){
		return this.numLimitPrice;
	}
	
	public BigDecimal getStopPrice(){
		return this.numStopPrice;
	}
	
	public BigDecimal getTakeProfit(){
		return this.numTakeProfit;
	}
	
	public BigDecimal getStopLoss(){
		return this.numStopLoss;
	}

	public BigDecimal getCommission(){
		return this.numCommission;
	}
	
	public BigDecimal getFloatingPL(){
		return this.numFloatingPL;
	}
	
	public String getProductName(){
		return this.sProductName;
	}
	
	public Integer getDecimal(){
		return this.nDecimal;
	}
	
	/**
	 * Holds the value read from the dtOpenOutstandingTrade tag, not the optional dtOpenOutstanding
	 * tag.
	 */
	public Date getOpenOutstandingTrade(){
		return this.dtOpenOutstandingTrade;
	}
	
	public BigDecimal getOpenPrice(){
		return this.numOpenPrice;
	}
	
	public Integer getOpenOrder(){
		return this.nOpenOrder;
	}
	
	public BigDecimal getOpenSize(){
		return this.nOpenSize;
	}
	
	/**
	 * The option getters from here through getTimeSpanSecond return values that the constructor
	 * sets only inside the nOptionType block. For records without that tag, these getters return
	 * whatever the superclass left.
	 */
	public BigDecimal getInvest(){
		return this.numInvest;
	}
	
	public String getPeriodDurationDesc(){
		return this.sPeriodDuration;
	}
	
	public Integer getInvestID(){
		return this.nInvestID;
	}
	
	public Integer getInvestSeq(){
		return this.nInvestSeq;
	}

	public Timestamp getOptionExpiry(){
		return this.dtOptionExpiry;
	}
	
	public BigDecimal getPayoutRate(){
		return this.numPayoutRate;
	}
	
	public BigDecimal getPayout(){
		return this.numPayout;
	}
	
	public BigDecimal getHiTrigger(){
		return this.numHiTrigger;
	}
	
	public BigDecimal getLoTrigger(){
		return this.numLoTrigger;
	}
	
	public Integer getOptionStatusType(){
		return this.nOptionStatusType;
	}
	
	public Boolean getRenewable(){
		return this.bRenewable;
	}
	
	public BigDecimal getStrikePrice(){
		return this.numStrikePrice;
	}

	/**
	 * Its tag's presence is what enabled the option block, so the value is set exactly when the
	 * option fields are.
	 */
	public Integer getOptionType(){
		return this.nOptionType;
	}
	
	public Integer getStructID(){
		return this.nStructID;
	}
	
	public Integer getReturnRateDecimal(){
		return this.nReturnRateDecimal;
	}
	
	/**
	 * Set only when nStrategy, nTimeSpanSecond and numExpirePrice were all present.
	 */
	public Integer getStrategy(){
		return this.nStrategy;
	}
	
	public Integer getTimeSpanSecond(){
		return this.nTimeSpanSecond;
	}
	
	/**
	 * The only setter here. It replaces nOrderType after construction without touching any other
	 * field, and getOrderType returns the new value.
	 */
	public void setOrderType(int nOrderType){
		this.nOrderType = nOrderType;
	}

}
