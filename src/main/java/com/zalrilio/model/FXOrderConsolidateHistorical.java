/*
 * Builds a read-only consolidated order record, either from a message record's named tags or by
 * copying another consolidated order model, and exposes its values through short-named getters.
 * Both constructors only set the object name and assign fields inherited from the parent model.
 * Most getters return a field as it is, while the open and close price getters round to the
 * record's decimal count and the close getters depend on the record type. Some tags are optional
 * in the record constructor, so some fields may stay unassigned when the source omits them.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Holds no instance fields of its own; every value lives in the inherited model, and the two
 * constructors differ only in where they read it from.
 */
public class FXOrderConsolidateHistorical extends com.zalrilio.model.abstractmodel.FXConsolidateOrderModel
{
	/**
	 * Both constructors assign this to sObjName, so instances report the same name whichever
	 * source built them.
	 */
	public static final String OBJECT_NAME = "FXOrderConsolidateHistorical";

	/**
	 * Reads each field by tag name with a typed getter matching the field's type; tags read
	 * without a containsTag check are read unconditionally, while the guarded ones below may be
	 * absent without affecting the rest.
	 */
	public FXOrderConsolidateHistorical(NRecord rec) throws FieldNotFoundException, MessageException
	{
		sObjName = OBJECT_NAME;

		nID = rec.getLongValueByTag("nID");
		nSettleID = rec.getIntValueByTag("nSettleID");
		nLimitOpenID = rec.getLongValueByTag("nLimitOpenID");
		nLimitStopID = rec.getIntValueByTag("nLimitStopID");
		
		nType = rec.getIntValueByTag("nType");
		sClientCode = rec.getStringValueByTag("sClientCode");
		nBranchCode = rec.getIntValueByTag("nBranchCode");
		sAgentCode = rec.getStringValueByTag("sAgentCode");
		nOrder = rec.getIntValueByTag("nOrder");
		nTicket = rec.getIntValueByTag("nTicket");
		dtCreate = rec.getTimestampValueByTag("dtCreate");
		dtCreateTrade = rec.getDateValueByTag("dtCreateTrade");
		dtProcessed = rec.getTimestampValueByTag("dtProcessed");
		dtProcessedTrade = rec.getDateValueByTag("dtProcessedTrade");
		nOrderType = rec.getIntValueByTag("nOrderType");
		nOrderStatusType = rec.getIntValueByTag("nOrderStatusType");
		nMarketCode = rec.getIntValueByTag("nMarketCode");
		nSide = rec.getIntValueByTag("nSide");
		nUnitContractSize = rec.getIntValueByTag("nUnitContractSize");
		nSize = rec.getDecimalValueByTag("nSize");
		nOrgOrderSize = rec.getDecimalValueByTag("nOrgOrderSize");
		// This is the only optional tag whose field is set to null explicitly when the tag is
		// missing; the other guarded tags leave their field untouched.
		nOutstandingSize = rec.containsTag("nOutstandingSize") ? rec.getDecimalValueByTag("nOutstandingSize") : null;
		nFilledSize = rec.getDecimalValueByTag("nFilledSize");
		nRemainSize = rec.getDecimalValueByTag("nRemainSize");
		numPrice = rec.getDecimalValueByTag("numPrice");
		numLimitPrice = rec.getDecimalValueByTag("numLimitPrice");
		numStopPrice = rec.getDecimalValueByTag("numStopPrice");
		numTakeProfit = rec.getDecimalValueByTag("numTakeProfit");
		numStopLoss = rec.getDecimalValueByTag("numStopLoss");
		numCommission = rec.getDecimalValueByTag("numCommission");
		numPL = rec.getDecimalValueByTag("numPL");
		numOrderPL = rec.getDecimalValueByTag("numOrderPL");
		sProductName = rec.getStringValueByTag("sProductName");
		nDecimal = rec.getIntValueByTag("nDecimal");
		dtOpenOutstandingTrade = rec.getDateValueByTag("dtOpenOutstandingTrade");
		numOpenPrice = rec.getDecimalValueByTag("numOpenPrice");
		nOpenOrder = rec.getIntValueByTag("nOpenOrder");
		nOpenSize = rec.getDecimalValueByTag("nOpenSize");
		
		numInvest = rec.getDecimalValueByTag("numInvest");
		sPeriodDuration = rec.getStringValueByTag("sPeriodDuration");
		nInvestID = rec.getIntValueByTag("nInvestID");
		nInvestSeq = rec.getIntValueByTag("nInvestSeq");
		
		dtOptionExpiry = rec.getTimestampValueByTag("dtOptionExpiry");
		numPayoutRate = rec.getDecimalValueByTag("numPayoutRate");
		numPayout = rec.getDecimalValueByTag("numPayout");
		numHiTrigger = rec.getDecimalValueByTag("numHiTrigger");
		numLoTrigger = rec.getDecimalValueByTag("numLoTrigger");
		nOptionStatusType = rec.getIntValueByTag("nOptionStatusType");
		bRenewable = rec.getBooleanValueByTag("bRenewable");
		numStrikePrice = rec.getDecimalValueByTag("numStrikePrice");
		nOptionType = rec.getIntValueByTag("nOptionType");
		nMergedWith = rec.getLongValueByTag("nMergedWith");
		nStructID = rec.getIntValueByTag("nStructID");
		
		nReturnRateDecimal = rec.getIntValueByTag("nReturnRateDecimal");
		dtOptionHit = rec.getTimestampValueByTag("dtOptionHit");
		numOptionHitPrice = rec.getDecimalValueByTag("numOptionHitPrice");
		
		// All three tags must be present for any of them to be read; if one is missing, none of
		// the three fields is assigned here, so getPriceWhenExpired returns whatever
		// numExpirePrice already held.
		if (rec.containsTag("nStrategy") && rec.containsTag("nTimeSpanSecond") && rec.containsTag("numExpirePrice"))
		{
			nStrategy = rec.getIntValueByTag("nStrategy");
			nTimeSpanSecond = rec.getIntValueByTag("nTimeSpanSecond");
			numExpirePrice = rec.getDecimalValueByTag("numExpirePrice");	
		}
		
		
		numOptPremium = rec.getDecimalValueByTag("numOptPremium");
		numOptPremiumOpen = rec.getDecimalValueByTag("numOptPremiumOpen");
		nPeriodDuration = rec.getIntValueByTag("nPeriodDuration");
		nPeriod = rec.getIntValueByTag("nPeriod");
		sDurationType = rec.getStringValueByTag("sDurationType");
		nDeliveryType = rec.getIntValueByTag("nDeliveryType");
		
		// The margin pair follows the same all-or-nothing rule: a record carrying only one of the
		// two tags sets neither field.
		if (rec.containsTag("numDayMarginMBP") && rec.containsTag("numDayHedgeMarginMBP"))
		{
			numDayMarginMBP = rec.getDecimalValueByTag("numDayMarginMBP");
			numDayHedgeMarginMBP = rec.getDecimalValueByTag("numDayHedgeMarginMBP");
		}
		
		// Each of these four tags is checked on its own, so a missing one leaves only its own
		// field unassigned.
		if (rec.containsTag("sReference"))	sReference = rec.getStringValueByTag("sReference");
		if (rec.containsTag("nSourceType"))	nSourceType = rec.getIntValueByTag("nSourceType");
		if (rec.containsTag("sRemark")) sRemark = rec.getStringValueByTag("sRemark");
		if (rec.containsTag("dtOpenOutstanding")) dtOpenOutstanding = rec.getDateValueByTag("dtOpenOutstanding");
	}
	
	/**
	 * Copies values through the source's getters and assigns only the fields listed here. Values
	 * that the record constructor takes from tags such as sReference, sRemark or dtOpenOutstanding
	 * are not taken from the source.
	 */
	public FXOrderConsolidateHistorical(com.zalrilio.model.abstractmodel.FXConsolidateOrderModel order) throws FieldNotFoundException, MessageException
	{
		sObjName = OBJECT_NAME;

		nID = order.getnID();
		nSettleID = order.getnSettleID();
		nLimitOpenID = order.getnLimitOpenID();
		nLimitStopID = order.getnLimitStopID();

		
		nType = order.getnType(); 
		sClientCode = order.getsClientCode();
		nBranchCode = order.getnBranchCode();
		sAgentCode = order.getsAgentCode();
		nOrder = order.getnOrder();
		nTicket = order.getnTicket();
		dtCreate = order.getDtCreate();
		dtCreateTrade = order.getDtCreateTrade();
		dtProcessed = order.getDtProcessed();
		dtProcessedTrade = order.getDtProcessedTrade();
		nOrderType = order.getnOrderType();
		nOrderStatusType = order.getnOrderStatusType();
		nMarketCode = order.getnMarketCode();
		nSide = order.getnSide();
		nUnitContractSize = order.getnUnitContractSize();
		nSize = order.getnSize();
		nOrgOrderSize = order.getnOrgOrderSize();
		nOutstandingSize = order.getnOutstandingSize();
		numPrice = order.getNumPrice();
		numLimitPrice = order.getNumLimitPrice();
		numStopPrice = order.getNumStopPrice();
		numTakeProfit = order.getNumTakeProfit();
		numStopLoss = order.getNumStopLoss();
		numCommission = order.getNumCommission();
		numPL = order.getNumPL();
		numOrderPL = order.getNumOrderPL();
		sProductName = order.getsProductName();
		nDecimal = order.getnDecimal();

		numOpenPrice = order.getNumOpenPrice();
		nOpenOrder = order.getnOpenOrder();
		nOpenSize = order.getnOpenSize();
		
		numInvest = order.getNumInvest();
		sPeriodDuration = order.getsPeriodDuration();
		nInvestID = order.getnInvestID();
		nInvestSeq = order.getnInvestSeq();
		
		dtOptionExpiry = order.getDtOptionExpiry();		
		numPayoutRate = order.getNumPayoutRate();
		numPayout = order.getNumPayout();	
		numHiTrigger = order.getNumHiTrigger();
		numLoTrigger = order.getNumLoTrigger();
		nOptionStatusType = order.getnOptionStatusType();
		bRenewable = order.isbRenewable();
		numStrikePrice = order.getNumStrikePrice();
		nOptionType = order.getnOptionType();
		nStructID = order.getnStructID();
		
		nReturnRateDecimal = order.getnReturnRateDecimal();
		dtOptionHit = order.getDtOptionHit();		
		numOptionHitPrice = order.getNumOptionHitPrice();		
		// Copied unconditionally, unlike the record constructor, which reads these three only as a
		// complete group.
		nStrategy = order.getnStrategy();
		nTimeSpanSecond = order.getnTimeSpanSecond();
		numExpirePrice = order.getNumExpirePrice();
		
		numOptPremium = order.getNumOptPremium();
		numOptPremiumOpen = order.getNumOptPremiumOpen();
		nPeriodDuration = order.getnPeriodDuration();
		nPeriod = order.getnPeriod();
		sDurationType = order.getsDurationType();
		nDeliveryType = order.getnDeliveryType();
		
		numDayMarginMBP = order.getNumDayMarginMBP();
		numDayHedgeMarginMBP = order.getNumDayHedgeMarginMBP();
	}
	
	/**
	 * Returned as int; getClosePrice and getCloseOrder compare this same value against 1 to decide
	 * whether close data exists.
	 */
	public int getType()		{ return nType; }

	public String getClientCode()		{ return sClientCode; }
	
	public Integer getBranchCode()		{ return nBranchCode; }

	public String getAgentCode()		{ return sAgentCode; }
	
	public Integer getOrder()	{ return nOrder; }
	
	public Integer getTicket()	{ return nTicket; }

	public Long getID()		{ return nID; }

	public Integer getSettleID()	{ return nSettleID; }

	public Long getLimitOpenID()	{ return nLimitOpenID; }

	public Integer getLimitStopID()	{ return nLimitStopID; }

	public Timestamp getCreate()	{ return dtCreate; }
	
	public Date getCreateTrade()	{ return dtCreateTrade; }
	
	public Timestamp getProcessed()	{ return dtProcessed; }
	
	public Date getProcessedTrade()	{ return dtProcessedTrade; }
	
	public Integer getOrderType()			{ return nOrderType; }

	public Integer getOrderStatusType()		{ return nOrderStatusType; }

	public Integer getMarketCode()			{ return nMarketCode; }

	public Integer getSide()				{ return nSide; }

	public Integer getUnitContractSize()	{ return nUnitContractSize; }

	public BigDecimal getSize()					{ return nSize; }

	public BigDecimal getOrgOrderSize()			{ return nOrgOrderSize; }

	public BigDecimal getPrice()				{ return numPrice; }

	public BigDecimal getLimitPrice()			{ return numLimitPrice; }

	public BigDecimal getStopPrice()			{ return numStopPrice; }

	public BigDecimal getTakeProfit()			{ return numTakeProfit; }

	public BigDecimal getStopLoss()				{ return numStopLoss; }

	public BigDecimal getCommission()			{ return numCommission; }

	public BigDecimal getPL()					{ return numPL; }

	public String getProductName()				{ return sProductName; }

	public Integer getDecimal()					{ return nDecimal; }
	
	public Date getOpenOutstandingTrade()		{ return dtOpenOutstandingTrade; }
	
	/**
	 * Rounds half up to nDecimal places on each call and leaves the stored value unchanged; with
	 * numOpenPrice 1.23456 and nDecimal 4 it returns 1.2346.
	 */
	public BigDecimal getOpenPrice()			{ return numOpenPrice.setScale(nDecimal, BigDecimal.ROUND_HALF_UP); }
	
	// Records of type 1 carry no close price or close order.
	public BigDecimal getClosePrice()			{ return nType == 1 ? null : numPrice.setScale(nDecimal, BigDecimal.ROUND_HALF_UP); }

	/**
	 * The open order number comes from nOpenOrder, while the close order reuses the record's own
	 * nOrder, so the two getters report different fields.
	 */
	public Integer getOpenOrder()		{ return nOpenOrder; }

	/**
	 * For any type other than 1, the record's own order number is reported as the close order.
	 */
	public Integer getCloseOrder()	{ return nType == 1 ? null : nOrder; }
	
	public BigDecimal getOpenSize()	{ return nOpenSize; }
	
	public BigDecimal getInvest()		{ return numInvest; }

	/**
	 * Returns the text form held in sPeriodDuration, not the numeric nPeriodDuration.
	 */
	public String getPeriodDurationDesc()		{ return sPeriodDuration; }
	
	public int getInvestID()		{ return nInvestID; }

	public int getInvestSeq()		{ return nInvestSeq; }
	
	public BigDecimal getOptPremium()		{ return numOptPremium; }
	
	public Timestamp getOptionExpiry()		{ return dtOptionExpiry; }
	
	public BigDecimal getPayoutRate()		{ return numPayoutRate; }
	
	public BigDecimal getPayout()		{ return numPayout; }
	
	public BigDecimal getHiTrigger()	{ return numHiTrigger; }
	
	public BigDecimal getLoTrigger()	{ return numLoTrigger; }
	
	public int getOptionStatusType()		{ return nOptionStatusType; }
	
	public Boolean getRenewable()	{ return bRenewable; }
	
	public BigDecimal getStrikePrice()		{ return numStrikePrice; }

	public Integer getOptionType()	{ return nOptionType; }

	public Integer getStructID()	{ return nStructID; }
	
	public Integer getReturnRateDecimal()		{ return nReturnRateDecimal; }

	/**
	 * Returns numExpirePrice, which the record constructor fills only when the nStrategy,
	 * nTimeSpanSecond and numExpirePrice tags arrive together.
	 */
	public BigDecimal getPriceWhenExpired()		{ return numExpirePrice; }

	/**
	 * Overrides the inherited accessor so that it returns the dtOptionHit field directly.
	 */
	@Override
	public Timestamp getDtOptionHit()		{ return dtOptionHit; } 
	
	public BigDecimal getOptionHitPrice()		{ return numOptionHitPrice; }
	
	/**
	 * Close profit and loss is the order-level numOrderPL, which differs from numPL returned by
	 * getPL.
	 */
	public BigDecimal getClosePL()		{ return numOrderPL; }

	/**
	 * Gives the ticket number as text, or null when there is no ticket, so string conversion
	 * yields the ticket alone.
	 */
	@Override
	public String toString()	{ return nTicket == null ? null : nTicket.toString(); }

}
