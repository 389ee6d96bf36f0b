/*
 * Turns an NRecord describing a settled order into an FXOrderModel, including option fields such
 * as premium, strike and expiry. Several values can arrive under either of two tag names; the
 * constructor prefers the first and falls back to the second, so records in either naming load
 * into the same fields. Getters return the fields directly, often under close-oriented names. The
 * two status getters are the exception, mapping stored codes to FXOrderCloseStatusType and
 * FXOptionOrderStatusType constants.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXOrderModel;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXOrderClose extends FXOrderModel 
{
    /**
     * Written into sObjName by the constructor. The string is not the class name, so match on this
     * constant rather than on the class name.
     */
    public static final String OBJECT_NAME = "FXOrderSettle";
    
    public FXOrderClose(NRecord rec) throws FieldNotFoundException
    {
        sObjName = OBJECT_NAME;
        nType = 1;
        
        // Prefers nID and falls back to nOpenID; the fallback tag is read only when the first is
        // absent. The same containsTag pattern below handles nOrder/nSettleOrder,
        // numPrice/numSettlePrice, nOpenOrder/nOSOrder, numOpenPrice/numOSPrice and
        // dtOpenTrade/dtOutstandingTrade.
        if (rec.containsTag("nID")) {
        	nID = rec.getLongValueByTag("nID");
		}else {
	        nID = rec.getLongValueByTag("nOpenID");
		}
        
        nSettleID = rec.getIntValueByTag("nSettleID");
        
        if (rec.containsTag("nOrder")) {
        	nOrder = rec.getIntValueByTag("nOrder");
		}else {
	        nOrder = rec.getIntValueByTag("nSettleOrder");
		}
        
        nTicket = rec.getIntValueByTag("nTicket");
        sClientCode = rec.getStringValueByTag("sClientCode");
        nMarketCode = rec.getIntValueByTag("nMarketCode");
        // nSide is filled from the nSettleSide tag, so getSide and getSettleSide return the same
        // value for objects built here.
        nSide = rec.getIntValueByTag("nSettleSide");
        nOpenSide = rec.getIntValueByTag("nOpenSide");
        nSettleSide = rec.getIntValueByTag("nSettleSide");
        nSize = rec.getDecimalValueByTag("nSize");

        if (rec.containsTag("numPrice")) {
        	numPrice = rec.getDecimalValueByTag("numPrice");
		}else {
	        numPrice = rec.getDecimalValueByTag("numSettlePrice");
		}

        numPreRequotePrice = rec.getDecimalValueByTag("numPreRequotePrice");
        nOrderSettleType = rec.getIntValueByTag("nOrderSettleType");
        nOrderSettleStatusType = rec.getIntValueByTag("nOrderSettleStatusType");
        dtCreate = rec.getTimestampValueByTag("dtCreate");
        dtCreateTrade = rec.getDateValueByTag("dtCreateTrade");
        dtExecute = rec.getTimestampValueByTag("dtExecute");
        dtExecuteTrade = rec.getDateValueByTag("dtExecuteTrade");

        if (rec.containsTag("nOpenOrder")) {
        	nOpenOrder = rec.getIntValueByTag("nOpenOrder");
		}else {
	        nOpenOrder = rec.getIntValueByTag("nOSOrder");
		}

        if (rec.containsTag("numOpenPrice")) {
        	numOpenPrice = rec.getDecimalValueByTag("numOpenPrice");
		}else {
	        numOpenPrice = rec.getDecimalValueByTag("numOSPrice");
		}

        if (rec.containsTag("dtOpenTrade")) {
        	dtOpenTrade = rec.getDateValueByTag("dtOpenTrade");
		}else {
	        dtOpenTrade = rec.getDateValueByTag("dtOutstandingTrade");
		}

        // The remaining tags, option fields included, have no fallback and are read
        // unconditionally.
        numPL = rec.getDecimalValueByTag("numPL");
        numCommission = rec.getDecimalValueByTag("numCommission");
        sAgentCode = rec.getStringValueByTag("sAgentCode");
        nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");
        nSourceType = rec.getIntValueByTag("nSourceType");
        numPremium = rec.getDecimalValueByTag("numPremium");
        numStrikeLevel = rec.getDecimalValueByTag("numStrikeLevel");
        numPayoutRate = rec.getDecimalValueByTag("numPayoutRate");
        dtOptionExpiry = rec.getDateValueByTag("dtOptionExpiry");
        numSpotPrice = rec.getDecimalValueByTag("numSpotPrice");
        sExpiryDesc = rec.getStringValueByTag("sExpiryDesc");
        nOptionStatusType = rec.getIntValueByTag("nOptionStatusType");
        nOptionType = rec.getIntValueByTag("nOptionType");
        sProductName = rec.getStringValueByTag("sProductName");
        sRefID = rec.getStringValueByTag("sRefID");
        nDecimal = rec.getIntValueByTag("nDecimal");
        nOrgOrderSize = rec.getDecimalValueByTag("nOrgOrderSize");
    }

    /**
     * Returns nSettleID. getID below returns nID, which may have come from nOpenID.
     */
    public Integer getCloseID()
    {
        return nSettleID;
    }

    public Integer getCloseOrder()
    {
        return nOrder;
    }

    public Integer getCloseTicket()
    {
        return nTicket;
    }

    public Timestamp getCreate()
    {
        return dtCreate;
    }

    public Date getCreateTrade()
    {
        return dtCreateTrade;
    }

    /**
     * The close time is the record's dtExecute, and getCloseTrade returns dtExecuteTrade.
     */
    public Timestamp getClose()
    {
        return dtExecute;
    }

    public Date getCloseTrade()
    {
        return dtExecuteTrade;
    }

    public BigDecimal getLot()
    {
        return nSize;
    }

    public BigDecimal getClosePrice()
    {
        return numPrice;
    }

    public BigDecimal getPreRequotePrice()
    {
        return numPreRequotePrice;
    }

    /**
     * Maps the stored settle type code through FXOrderType. The status getter that follows does
     * the same through FXOrderCloseStatusType.
     */
    public FXOrderType getCloseOrderType()
    {
        return FXOrderType.getOrderType(nOrderSettleType);
    }

    public FXOrderCloseStatusType getCloseOrderStatusType()
    {
        return FXOrderCloseStatusType.getCloseStatusType(nOrderSettleStatusType);
    }

    public Long getID()
    {
        return nID;
    }

    public String getClientCode()
    {
        return sClientCode;
    }

    public Integer getMarketCode()
    {
        return nMarketCode;
    }

    public Integer getSide()
    {
        return nSide;
    }

    public Integer getOpenSide()
    {
        return nOpenSide;
    }

    public Integer getSettleSide()
    {
        return nSettleSide;
    }

    public Integer getOpenOrder()
    {
        return nOpenOrder;
    }

    public BigDecimal getOpenPrice()
    {
        return numOpenPrice;
    }

    /**
     * The opening side's trade date, read from dtOpenTrade or else dtOutstandingTrade.
     */
    public Date getOpenDate()
    {
        return dtOpenTrade;
    }

    public BigDecimal getPL()
    {
        return numPL;
    }

    public BigDecimal getCommission()
    {
        return numCommission;
    }

    public String getAgentCode()
    {
        return sAgentCode;
    }

    public Integer getAgentGroupType()
    {
        return nAgentGroupType;
    }

    public Integer getCloseSourceType()
    {
        return nSourceType;
    }
    
    public BigDecimal getPremium()
    {
        return numPremium;
    }
    
    public BigDecimal getStrikeLevel()
    {
        return numStrikeLevel;
    }
    
    public BigDecimal getPayoutRate()
    {
        return numPayoutRate;
    }
    
    public Date getOptionExpiry()
    {
        return dtOptionExpiry;
    }
    
    public BigDecimal getSpotPrice()
    {
        return numSpotPrice;
    }
    
    public String getExpiryDesc()
    {
        return sExpiryDesc;
    }
    
    public Integer getOptionType()
    {
        return nOptionType;
    }
    
    /**
     * Looks up nOptionStatusType in FXOptionOrderStatusType; codes outside 1 to 7 give null.
     */
    public FXOptionOrderStatusType getOptionStatusType()
    {
        return FXOptionOrderStatusType.getOptionOrderStatusType(nOptionStatusType);
    }
    
    public String getProductName()
    {
        return sProductName;
    }
    
    public String getReferenceID()
    {
        return sRefID;
    }
    
    public Integer getDecimal()
    {
        return nDecimal;
    }
    
    /**
     * Returns nOrgOrderSize, which is read separately from the nSize that getLot returns.
     */
    public BigDecimal getOrgOrderSize()
    {
        return nOrgOrderSize;
    }
}
