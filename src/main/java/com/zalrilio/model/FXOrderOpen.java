/*
 * Builds an open-position view of an order from a message record's named tags and exposes it
 * through getters named for the open side. The constructor fixes the type to 0, fills inherited
 * fields, and reads two tags only when they are present. Most getters return a field unchanged
 * under another name. The order type and status getters turn stored codes into the lookup objects
 * of FXOrderType, FXOrderOpenStatusType and the option status type.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXOrderModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXOrderOpen extends FXOrderModel
{
	public static final String OBJECT_NAME = "FXOrderOpen";
	
	public FXOrderOpen(NRecord rec) throws FieldNotFoundException, MessageException
	{
		sObjName = OBJECT_NAME;
		// Fixed at 0 for every open order rather than read from the record, whereas the historical
		// model reads nType from its source.
		nType = 0;
		nOrder = rec.getIntValueByTag("nOrder");
		nTicket = rec.getIntValueByTag("nTicket");
		dtCreate = rec.getTimestampValueByTag("dtCreate");
		dtCreateTrade = rec.getDateValueByTag("dtCreateTrade");
		// The outstanding time and trade date are what getOpen and getOpenTrade return.
		dtOutstanding = rec.getTimestampValueByTag("dtOutstanding");
		dtOutstandingTrade = rec.getDateValueByTag("dtOutstandingTrade");
		sClientCode = rec.getStringValueByTag("sClientCode");
		nMarketCode = rec.getIntValueByTag("nMarketCode");
		nSide = rec.getIntValueByTag("nSide");
		nSize = rec.getDecimalValueByTag("nSize");
		numPrice = rec.getDecimalValueByTag("numPrice");
		numPreRequotePrice = rec.getDecimalValueByTag("numPreRequotePrice");
		nOrderType = rec.getIntValueByTag("nOrderType");
		nOrderStatusType = rec.getIntValueByTag("nOrderStatusType");
		nID = rec.getLongValueByTag("nID");
		nOutstandingSize = rec.getDecimalValueByTag("nOutstandingSize");
		sAgentCode = rec.getStringValueByTag("sAgentCode");

		nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");
		numPremium = rec.getDecimalValueByTag("numPremium");
		
		nOptionExpiryType = rec.getIntValueByTag("nOptionExpiryType");
		// Read as a java.sql.Date rather than the timestamp that the historical model uses for
		// option expiry.
		dtOptionExpiry = rec.getDateValueByTag("dtOptionExpiry");

		numPayoutRate = rec.getDecimalValueByTag("numPayoutRate");
		numStrikeLevel = rec.getDecimalValueByTag("numStrikeLevel");
		numSpotPrice = rec.getDecimalValueByTag("numSpotPrice");
		sExpiryDesc = rec.getStringValueByTag("sExpiryDesc");
		nOptionStatusType = rec.getIntValueByTag("nOptionStatusType");
		nOptionType = rec.getIntValueByTag("nOptionType");
		
		sProductName = rec.getStringValueByTag("sProductName");
		sRefID = rec.getStringValueByTag("sRefID");
		numDayHedgeMarginMBP = rec.getDecimalValueByTag("numDayHedgeMarginMBP");
		numDayMarginMBP = rec.getDecimalValueByTag("numDayMarginMBP");
		nDecimal = rec.getIntValueByTag("nDecimal");
		nUnitContractSize = rec.getIntValueByTag("nUnitContractSize");
		
		// Optional; when the tag is absent the field keeps its inherited starting value, and
		// getOrgOrderSize returns that value.
		if (rec.containsTag("nOrgOrderSize"))
			nOrgOrderSize = rec.getDecimalValueByTag("nOrgOrderSize");
		
		// Floating profit and loss follows the same rule and is returned by getFloatingPL.
		if (rec.containsTag("numFloatingPL"))
			numFloatingPL = rec.getDecimalValueByTag("numFloatingPL");
	}
	
	public Integer getOpenOrder()	{ return nOrder; }
	
	public Integer getOpenTicket()	{ return nTicket; }

	public Timestamp getCreate()	{ return dtCreate; }
	
	public Date getCreateTrade()	{ return dtCreateTrade; }
	
	public Timestamp getOpen()		{ return dtOutstanding; }
	
	public Date getOpenTrade()		{ return dtOutstandingTrade; }
	
	public String getClientCode()	{ return sClientCode; }
	
	public Integer getMarketCode()	{ return nMarketCode; }
	
	public Integer getSide()		{ return nSide; }
	
	/**
	 * The lot is the raw nSize, with no rounding and no scaling by unit contract size.
	 */
	public BigDecimal getLot()		{ return nSize; }
	
	/**
	 * Unlike the historical model's getOpenPrice, this returns the price without rounding it to
	 * nDecimal places.
	 */
	public BigDecimal getOpenPrice()			{ return numPrice; }
	
	public BigDecimal getOpenPreRequotePrice()	{ return numPreRequotePrice; }
	
	/**
	 * Maps the stored code through FXOrderType.getOrderType, so a code with no defined constant,
	 * such as 6, yields null.
	 */
	public FXOrderType getOpenOrderType()		{ return FXOrderType.getOrderType(nOrderType); }
	
	/**
	 * Likewise returns null for status codes outside the defined set, such as 12.
	 */
	public FXOrderOpenStatusType getOpenOrderStatusType()	{ return FXOrderOpenStatusType.getOpenStatusType(nOrderStatusType); }
	
	public Long getID()								{ return nID; }
	
	public BigDecimal getOutstandingLot()			{ return nOutstandingSize; }
	
	public String getAgentCode()					{ return sAgentCode; }
	
	public Integer getAgentGroupType()			{ return nAgentGroupType; }
	
	public BigDecimal getDayMarginMBP()		{ return numDayMarginMBP; }

	public BigDecimal getDayHedgeMarginMBP()		{ return numDayHedgeMarginMBP; }
	
	public BigDecimal getPremium()		{ return numPremium; }
	
	public Integer getOptionExpiryType()		{ return nOptionExpiryType; }
	
	public Date getOptionExpiry()		{ return dtOptionExpiry; } 

	public BigDecimal getPayoutRate()		{ return numPayoutRate; } 
	
	public BigDecimal getStrikeLevel()		{ return numStrikeLevel; } 
	
	public BigDecimal getSpotPrice()		{ return numSpotPrice; } 
	
	public String getExpiryDesc()			{ return sExpiryDesc; } 
	
	public Integer getOptionType()			{ return nOptionType; } 
	
	public FXOptionOrderStatusType getOptionStatusType()		{ return FXOptionOrderStatusType.getOptionOrderStatusType(nOptionStatusType); } 
	
	public String getProductName()			{ return sProductName;  }
	
	public String getReferenceID()			{ return sRefID; }
	
	public Integer getDecimal()			{ return nDecimal;  }
	
	public Integer getUnitContractSize()			{ return nUnitContractSize;  }
	
	public BigDecimal getOrgOrderSize()	{ return nOrgOrderSize;  }
	
	public BigDecimal getFloatingPL()	{ return numFloatingPL;  }
}
