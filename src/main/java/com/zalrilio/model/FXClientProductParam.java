/*
 * Reads one client's parameters for a single product from an NRecord into inherited fields: market
 * codes and sides, price precision and order limits, interest, margin and commission settings,
 * localized names, trade size bounds, option settings and a close date. Every tag except nPipette
 * and nMonth is required, so the first missing one ends construction with FieldNotFoundException.
 * The product name gets a month appended when a real suffix is present. The getters return the
 * stored values unchanged, with no rounding or null fallback.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXClientProductParamModel;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;

public class FXClientProductParam extends FXClientProductParamModel{

	public FXClientProductParam(NRecord rec) throws FieldNotFoundException 
	{
		super();
		sObjName = "FXClientProductParam";
		
		sClientCode = rec.getStringValueByTag("sClientCode"); 
		nMarketCode = rec.getIntValueByTag("nMarketCode");
		sDescription = rec.getStringValueByTag("sDescription"); 
		sQSDescription = rec.getStringValueByTag("sQSDescription"); 
		nMarketType = rec.getIntValueByTag("nMarketType");
		nBidSide = rec.getIntValueByTag("nBidSide");
		nAskSide = rec.getIntValueByTag("nAskSide");

		nDecimal = rec.getIntValueByTag("nDecimal");
		// nPipette is optional: a record without the tag gets 0.
		nPipette = rec.containsTag("nPipette") ? rec.getIntValueByTag("nPipette") : 0;
		nPriceSpread = rec.getIntValueByTag("nPriceSpread");
		nOCOLimit = rec.getIntValueByTag("nOCOLimit");
		nOCOStop = rec.getIntValueByTag("nOCOStop");
		nPriceLimitVariationLimit = rec.getIntValueByTag("nPriceLimitVariationLimit");
		nPriceStopVariationLimit = rec.getIntValueByTag("nPriceStopVariationLimit");
		nSLTPVariationLimit = rec.getIntValueByTag("nSLTPVariationLimit");
		
		nInterestDayCount = rec.getIntValueByTag("nInterestDayCount");
		nForexProductCode = rec.getIntValueByTag("nForexProductCode");
		nContractSize = rec.getIntValueByTag("nContractSize");
		numBuyInterest = rec.getDecimalValueByTag("numBuyInterest");
		numSellInterest = rec.getDecimalValueByTag("numSellInterest");
		nDay = rec.getIntValueByTag("nDay");
		numDayCommission = rec.getDecimalValueByTag("numDayCommission");
		numDayMargin = rec.getDecimalValueByTag("numDayMargin");
		numDayHedgeMargin = rec.getDecimalValueByTag("numDayHedgeMargin");
		
		nInterestType = rec.getIntValueByTag("nInterestType");
		nMarginType = rec.getIntValueByTag("nMarginType");
		nCommissionType = rec.getIntValueByTag("nCommissionType");
		nMarginPctRoundUp = rec.getIntValueByTag("nMarginPctRoundUp");
		numMarginPct = rec.getDecimalValueByTag("numMarginPct");
		numHedgeMarginPct = rec.getDecimalValueByTag("numHedgeMarginPct");
		sCategory = rec.getStringValueByTag("sCategory");
		
		sName = rec.getStringValueByTag("sName");
		// sSuffix is read before the month branch because it decides whether nMonth is read at
		// all.
		sSuffix = rec.getStringValueByTag("sSuffix");
		
		// products with a suffix get the month appended to the name
		if (sSuffix.length() > 0 && !(sSuffix.equals("NA"))){
			// nMonth is read only in this branch. For an empty or NA suffix it is never read, so
			// getMonth returns whatever value the base class gives it.
			nMonth = rec.getIntValueByTag("nMonth");
			// Example: name ABC with suffix X and month 6 becomes ABC^6, while getSuffix still
			// returns the bare suffix.
			sName += "^" + nMonth;
		}
		
		nLimitOpenPerm = rec.getIntValueByTag("nLimitOpenPerm");
		nLimitStopPerm = rec.getIntValueByTag("nLimitStopPerm");
		
		nMinChange = rec.getIntValueByTag("nMinChange");
		nConversionType = rec.getIntValueByTag("nConversionType");
		nCurrencyType = rec.getIntValueByTag("nCurrencyType");
		nSort = rec.getIntValueByTag("nSort");
		numRescaleRatio = rec.getDecimalValueByTag("numRescaleRatio");
		sUnit = rec.getStringValueByTag("sUnit");
		numDiscountCommission = rec.getDecimalValueByTag("numDiscountCommission");
		
		nType = rec.getIntValueByTag("nType");
		sTypeName = rec.getStringValueByTag("sTypeName");
	
		sNameEn = rec.getStringValueByTag("sNameEn");
		sNameZhS = rec.getStringValueByTag("sNameZhS");
		sNameZhTw = rec.getStringValueByTag("sNameZhTw");
		nTradability = rec.getIntValueByTag("nTradability");
		nVisibility = rec.getIntValueByTag("nVisibility");
		nBOTradability = rec.getIntValueByTag("nBOTradability");
		
		numMinTrade = rec.getDecimalValueByTag("numMinTrade");
		// Read as a Boolean and returned by getMinTradeBySize as is.
		bMinTradeBySize = rec.getBooleanValueByTag("bMinTradeBySize");
		
		numMinTradeMultiple = rec.getDecimalValueByTag("numMinTradeMultiple");
		numMaxTrade = rec.getDecimalValueByTag("numMaxTrade");
		nOptionID = rec.getIntValueByTag("nOptionID");
		nOptionType = rec.getIntValueByTag("nOptionType");
		// nDecimalTrade is read separately from nDecimal, and each has its own getter.
		nDecimalTrade = rec.getIntValueByTag("nDecimalTrade");
		
		sPayoutName = rec.getStringValueByTag("sPayoutName");
		nCutTime = rec.getIntValueByTag("nCutTime");
		numPremium = rec.getDecimalValueByTag("numPremium");
		
		nOptionOpenTime = rec.getIntValueByTag("nOptionOpenTime");
		nOptionCloseTime = rec.getIntValueByTag("nOptionCloseTime");
		
		nMasterType = rec.getIntValueByTag("nMasterType");
		
		// Kept as a java.sql.Date and returned by getClose.
		dtClose = rec.getDateValueByTag("dtClose");
		
		sOptionList = rec.getStringValueByTag("sOptionList");
	}

	public String getClientCode(){
		return sClientCode;
	}
	
	public Integer getMarketCode(){	
		return nMarketCode;
    } 	
	
	public String getDescription(){
		return sDescription;
	}
	
	public String getQSDescription(){
		return sQSDescription;
	}
	
	public Integer getMarketType(){
		return nMarketType;
	}
	
	public Integer getBidSide(){
		return nBidSide;
	}
	
	public Integer getAskSide(){
		return nAskSide;
	}
	
	public Integer getDecimal(){
		return nDecimal;
	}
	
	public Integer getPipette(){
		// Returns 0 when the record had no nPipette tag.
		return nPipette;
	}
	
	public Integer getPriceSpread(){
		return nPriceSpread;
	}
	
	public Integer getOCOLimit(){
		return nOCOLimit;
	}
	
	public Integer getOCOStop(){
		return nOCOStop;
	}
	
	public Integer getPriceLimitVariationLimit(){
		return nPriceLimitVariationLimit;
	}
	
	public Integer getPriceStopVariationLimit(){
		return nPriceStopVariationLimit;
	}
	
	public Integer getSLTPVariationLimit(){
		return nSLTPVariationLimit;
	}
	
	public Integer getInterestDayCount(){ 
		return nInterestDayCount; 
	}

    public Integer getContractSize(){ 
    	return nContractSize; 
    }

    public BigDecimal getBuyInterest(){
    	return numBuyInterest; 
    }
    
    public BigDecimal getSellInterest(){
    	return numSellInterest; 
    }
    
    public Integer getDay(){ 
    	return nDay; 
    }
    
    public BigDecimal getDayCommission(){
    	return numDayCommission; 
    }
    
    public BigDecimal getDayMargin(){
    	return numDayMargin; 
    }
    
    public BigDecimal getDayHedgeMargin(){
    	return numDayHedgeMargin; 
    }
    
    public Integer getInterestType(){ 
    	return nInterestType; 
    }
    
    public Integer getMarginType(){ 
    	return nMarginType; 
    }
    public Integer getCommissionType(){ 
    	return nCommissionType; 
    }

    public Integer getMarginPctRoundUp(){ 
    	return nMarginPctRoundUp; 
    }

    public BigDecimal getMarginPct(){ 
    	// Returned exactly as read, with no rounding to a scale.
    	return numMarginPct; 
    }

    public BigDecimal getHedgeMarginPct(){ 
    	return numHedgeMarginPct; 
    }
    
    public String getCategory(){ 
    	return sCategory; 
    }

    public String getName(){ 
    	// Returns the name with any month already appended, so ABC^6 rather than ABC.
    	return sName; 
    }

    public String getSuffix(){ 
    	return sSuffix; 
    }

    public Integer getMonth(){ 
    	// Holds a value read from the record only when the suffix branch in the constructor ran.
    	return nMonth; 
    }

    public Integer getLimitOpenPerm(){ 
    	return nLimitOpenPerm; 
    }

    public Integer getLimitStopPerm(){ 
    	return nLimitStopPerm; 
    }

    public Integer getMinChange(){ 
    	return nMinChange; 
    }

    public Integer getConversionType(){ 
    	return nConversionType; 
    }

    public Integer getCurrencyType(){ 
    	return nCurrencyType; 
    }

    public Integer getSort(){ 
    	return nSort; 
    }

    public BigDecimal getRescaleRatio(){ 
    	return numRescaleRatio; 
    }

    public String getUnit(){ 
    	return sUnit; 
    }
    
    public BigDecimal getDiscountCommission(){ 
    	return numDiscountCommission; 
    }

    public Integer getType(){ 
    	return nType; 
    }

    public String getTypeName(){ 
    	return sTypeName; 
    }

    public String getNameEn(){
    	return sNameEn;
    }
    public String getNameZhS(){
    	return sNameZhS;
    }
    public String getNameZhTw(){
    	return sNameZhTw;
    }
    public Integer getTradability(){ 
    	return nTradability; 
    }

    public Integer getVisibility(){ 
    	return nVisibility; 
    }

    public Integer getBOTradability(){ 
    	return nBOTradability; 
    }
    
    public BigDecimal getMinTrade(){ 
    	return numMinTrade; 
    }
    
    public Boolean getMinTradeBySize(){ 
    	return bMinTradeBySize; 
    } 
    public BigDecimal getMinTradeMultiple(){ 
    	return numMinTradeMultiple; 
    }

    public BigDecimal getMaxTrade(){ 
    	return numMaxTrade; 
    }

    public Integer getOptionID(){
        return nOptionID;
    }
    
    public Integer getOptionType(){
        return nOptionType;
    }
    
    public Integer getDecimalTrade(){ 
    	return nDecimalTrade; 
    }
    
    public String getPayoutName(){
    return sPayoutName;
    }
    public Integer getCutTime(){
    return nCutTime;
    }

    public BigDecimal getPremium(){
    return numPremium;
    }
    
    public Integer getOptionOpenTime(){
        return nOptionOpenTime;
    }
    
    public Integer getOptionCloseTime(){
        return nOptionCloseTime;
    }
    
    public Integer getMasterType(){
        return nMasterType;
    }
    
    public Date getClose(){
        return dtClose;
    }
    
    /**
     * Returns the option list string as read; callers must use this capitalized name.
     */
    public String GetOptionList(){
        return sOptionList;
    }
}
