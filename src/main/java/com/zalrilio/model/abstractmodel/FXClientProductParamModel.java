package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * Product parameters as seen for one client: display names, trading limits, margin, interest,
 * commission and option timing. Every numeric field is a wrapper type, so any of them may be null
 * when the source column was not loaded. Code that reads them as int or long must check for null
 * first.
 */
public class FXClientProductParamModel implements Serializable
{
	/**
	 * Fixed table name. sObjName is a separate per-instance field and is not set from this
	 * constant in the code shown.
	 */
	public static final String OBJECT_NAME       = "FXClientProductParam";  
	
	/**
	 * The sObjName is the name of this database table
	 */	
	protected String		sObjName;
	
	/**
	 * The sClientCode to get the value of Client Code<br>
	 * PK
	 * Type: VARCHAR , Length: 50
	 */		
	protected String		sClientCode;
	
	/**
	 * The nForexProductCode to get the value of Forex Product Code Code<br>
	 * PK
	 * Type: INT , Length: 11
	 */	
	protected Integer		nForexProductCode;

	/**
	 * The sDescription to get the value of Product Description<br>
	 * Type: VARCHAR , Length: 250
	 */	
	protected String		sDescription;

	/**
	 * The sSuffix to get the value of Suffix<br>
	 * Type: VARCHAR , Length: 10
	 */	
	protected String		sSuffix;
	
	/**
	 * The sPayoutName to get the value of Payout Name<br>
	 * Type: VARCHAR , Length: 10
	 */	
	protected String		sPayoutName;

	/**
	 * The sQSDescription to get the value of QS Product Description<br>
	 * Type: VARCHAR , Length: 250
	 */	
	protected String        sQSDescription;
	/**
	 * The nType to get the value of Type<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer 		nType;
  	
	/**
	 * The nOptionType to get the value of Option Type<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer 		nOptionType;	
	
	/**
	 * The nOptionID to get the value of Option ID<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer 		nOptionID;	
	
	/**
	 * The sOptionList to get the value of Option List<br>
	 * Type: VARCHAR , Length: 250
	 */		
	protected String		sOptionList;
	
	/**
	 * The nCurrencyType to get the value of Currency Type<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer 		nCurrencyType;	
	
	/**
	 * The sCategory to get the value of Category<br>
	 * Type: VARCHAR , Length: 250
	 */	
	protected String		sCategory;	

	/**
	 * The nMasterType to get the value of Master Type<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer 		nMasterType;		
	
	/**
	 * nInterestDayCount to get the value of Interest Day Count<br>
	 * Type: INT , Length: 1
	 */		
    protected Integer 		nInterestDayCount;
    
    /**
	 * nBOTradability to get the value of BO Tradability<br>
	 * Type: INT , Length: 1
	 */	
	protected Integer 		nBOTradability;	

	/**
	 * nTradability to get the value of Tradability<br>
	 * Type: INT , Length: 1
	 */		
    protected Integer 		nTradability;
    
    /**
	 * nCommissionType to get the value of Commission Type<br>
	 * Type: INT , Length: 11
	 */	    
    protected Integer 		nCommissionType;
	
	/**
	 * nPriceSpread to get the value of Price Spread<br>
	 * Type: INT , Length: 1
	 */	
	protected Integer 		nPriceSpread;	
	
	/**
	 * nBidSide to get the value of Bid Side<br>
	 * Type: INT , Length: 1
	 */		
	protected Integer 		nBidSide;
	
	/**
	 * nAskSide to get the value of Ask Side<br>
	 * Type: INT , Length: 1
	 */		
	protected Integer 		nAskSide;

	/**
	 * nMarketCode to get the value of Market Code<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer 		nMarketCode;
	
	/**
	 * nMarketType to get the value of Market Type<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer 		nMarketType;	

	/** 
	 * The nDecimalTrade to get the value of Decimal for Trade<br>
	 * Type: INT , Length: 11
	 */	
	protected Integer 		nDecimalTrade;	
	
	/**
	 * The nDecimal to get the value of Decimal for Display<br>
	 * Type: INT , Length: 11
	 */	
	protected Integer 		nDecimal;	
	
	/**
	 * nInterestType to get the value of Interest Type<br>
	 * Type: INT , Length: 1
	 */	
	protected Integer 		nInterestType;

	/**
	 * nContractSize to get the value of Contract Size <br>
	 * Type: INT , Length: 11
	 */	
	protected Integer 		nContractSize;
	
	/**
	 * sUnit to get the value of Unit <br>
	 * Type: VARCHAR , Length: 4
	 */	  
    protected String        sUnit;	

	/**
	 * nCutTime to get the value of Cut Time <br>
	 * Type: INT , Length: 11
	 */
    protected Integer 		nCutTime;
    
	/**
	 * nMonth to get the value of Month<br>
	 */	
	protected Integer 		nMonth;
	
	/**
	 * nDay to get the value of Day<br>
	 */	
	protected Integer 		nDay;	    

	/**
	 * numDayMargin to get the value of day Margin<br>
	 * Type: DECIMAL , Length: 11
	 */	
	protected BigDecimal	numDayMargin;
	/**
	 * numDayHedgeMargin to get the value of day Hedge Margin<br>
	 * Type: DECIMAL , Length: 11
	 */	
	protected BigDecimal	numDayHedgeMargin;	
	
	/**
	 * numMarginPct to get the value of margin pect<br>
	 * Type: DECIMAL , Length: 11
	 */	
	protected BigDecimal	numMarginPct;
	/**
	 * numHedgeMarginPct to get the value of hedge margin pect<br>
	 * Type: DECIMAL , Length: 11
	 */	
	protected BigDecimal	numHedgeMarginPct;	
	
	/**
	 * numBuyInterest to get the value of BuyInterest<br>
	 * Type: DECIMAL , Length: 11
	 */	
   protected BigDecimal	 numBuyInterest;

	/**
	 * numSellInterest to get the value of SellInterest<br>
	 * Type: DECIMAL , Length: 11
	 */	 
   protected BigDecimal	 numSellInterest;

	/**
	 * numDayCommission to get the value of Commission<br>
	 * Type: DECIMAL , Length: 11
	 */		 	   
   protected BigDecimal	 numDayCommission;			 	

	/**
	 * numDiscountCommission to get the value of Discount Commission<br>
	 * Type: DECIMAL , Length: 11
	 */		 	   
   protected BigDecimal	 numDiscountCommission;

	/**
	 * numRescaleRatio to get the value of Rescale Ratio<br>
	 * Type: DECIMAL , Length: 11
	 */	    
   protected BigDecimal	 numRescaleRatio;
   
	/**
	 * dtClose to get the value of Close Date<br>
	 */	   
   protected Date        dtClose;
   
	/**
	 * nSLTPVariationLimit to get the value of SL/TP Variation Limit<br>
	 * Type: INT , Length: 11
	 */	
    protected Integer nSLTPVariationLimit;
    
    /**
     * nPriceLimitVariationLimit to get the value of Price Limit Variation Limit
     * Type: INT, Length: 11
     */
    protected Integer nPriceLimitVariationLimit;
    
    /**
     * Same nullable Integer convention as the other variation limits.
     */
    protected Integer nPriceStopVariationLimit;

   /**
    * nOCOLimit to get the value of OCO Limit
    * Type: INT, Length: 11
    */
   protected Integer nOCOLimit;
   
   /**
    * nOCOStop to get the value of OCO Stop
    * Type: INT, Length: 11
    */
   protected Integer nOCOStop;	   

   /**
    * numMinTrade to get the value of minium trade size
    */
   protected BigDecimal	numMinTrade;
   
   /**
    * bMinTradeBySize to get the value of flag for minium trade size by size(true) just flow minium by multiple
    * Type: INT, Length: 1
    */
   protected Boolean	bMinTradeBySize;	   

   /**
    * numMaxTrade to get the value of maximum trade size
    */
   protected BigDecimal numMaxTrade;
   
   /**
    * numMinTradeMultiple to get the value of minium trade multiple
    */   
   protected BigDecimal numMinTradeMultiple;
	
	/**
	 * nMinChange to get the value of Minimum Price Change
	 * Type: INT, Length: 11
	 */
	protected Integer	nMinChange;
	
	/**
	 * nVisibility to get the value of Visibility status
	 * Type: INT, Lenght: 11
	 */
	protected Integer	nVisibility;
	
	/**
	 * numPremium to get the value of Premium Price
	 * Type: Decimal
	 */
	protected BigDecimal numPremium;
	
	/**
	 * nConversionType to get the value of Exchange rate setting
	 * Type: INT
	 */
	protected Integer	nConversionType;
	
	/**
	 * nLimitOpenPerm to get the value of limit open permit: 1 is long, 2 is short, 3 is both
	 * Type: INT
	 */
	protected Integer	nLimitOpenPerm;
	/**
	 * nLimitStopPerm to get the value of limit lock permit: 1 is long, 2 is short, 3 is both
	 * Type: INT
	 */
	protected Integer	nLimitStopPerm;
	
	/**
	 * nMarginType to get the value of Margin Type<br>
	 */	
	protected Integer	nMarginType;	

	/** 
	 * nMarginPctRoundUp to get the value of Margin Percentage Round Up<br>
	 */	
	protected Integer nMarginPctRoundUp;	
	
	/**
	 * nSort to get the value of Sort order<br>
	 */	
	protected Integer    nSort;	
	
	/**
	 * sName to get the value of Name
	 */
	protected String      sName;	
	
	/**
	 * nOptionOpenTime to get the value of Option Open Time
	 */
	protected Integer	  nOptionOpenTime;	

	/**
	 * nOptionCloseTime to get the value of Option Close Time
	 */
	protected Integer	  nOptionCloseTime;	
	
	/**
	 * sTypeName to get the value of Type Name
	 */
	protected String	  sTypeName;	

	/**
	 * sNameEn to get the value of English Name
	 */
	protected String	  sNameEn;	
	
	/**
	 * sNameZhTw to get the value of Traditional Chinese Name
	 */
	protected String	  sNameZhTw;	
	
	/**
	 * sNameZhS to get the value of Simplified Chinese Name
	 */
	protected String	  sNameZhS;	
	
	/**
	 * nPipette to get the value of Pipette
	 */
	protected Integer	nPipette;	
		
	/**
	 * Equality uses only nForexProductCode. sClientCode is ignored, so the same product for two
	 * different clients compares equal, and a set or map keyed on these objects keeps one entry
	 * per product. The other object's nForexProductCode must be non-null or this throws
	 * NullPointerException.
	 */
	public boolean equals(Object o) 
    {
        if (this == o)
        { 
            return true;
        }
        
        if (!(o instanceof FXClientProductParamModel))
        {
            return false;
        }
        
        FXClientProductParamModel model = (FXClientProductParamModel)o;
        
	    return model.nForexProductCode.equals(this.nForexProductCode);
    }	    

	/**
	 * String.valueOf lets a null client code print as "null" instead of throwing.
	 * StringBuilder.append also prints null wrappers as "null". Example with client "C1",
	 * description "X", contract size 100000, margins 1000 and 500, interest 0.5 and -0.3, day
	 * count 360: "C1 X Contract Size: 100000 Margin(Hedge): 1000(500) Buy/Sell Interest: 0.5/-0.3
	 * IDC: 360".
	 */
	public String toString()
	{
		return new StringBuilder(String.valueOf(sClientCode))
			.append(" ").append(sDescription)
			.append(" Contract Size: ").append(nContractSize)
			.append(" Margin(Hedge): ").append(numDayMargin).append("(").append(numDayHedgeMargin).append(")")
			.append(" Buy/Sell Interest: ").append(numBuyInterest).append("/").append(numSellInterest)
			.append(" IDC: ").append(nInterestDayCount)
			.toString();
	}    

    /**
     * Auto-unboxes nForexProductCode, so it throws when the code is null. It agrees with equals
     * because equal product codes give equal hashes.
     */
    public int hashCode() 
    {
        return nForexProductCode;
    }    
    
    /*
     * Getting Methods
     */
	/**
	 * This function will return the name of the object
	 * @return the sObjName
	 */
	public String getObjName() 
	{
		// Returns the instance field, not OBJECT_NAME, so it is null unless sObjName was set.
		return sObjName;
	}    
}
