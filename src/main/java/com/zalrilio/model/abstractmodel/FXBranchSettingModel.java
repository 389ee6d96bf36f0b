package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 *  Model of FXBranchSetting Table
 */

public class FXBranchSettingModel implements Serializable
{
	/**
	 * Constant OBJECT_NAME  = "FXBranchSetting";
	 */
	public static final String OBJECT_NAME  = "FXBranchSetting";
	/**
	 * The sObjName is the name of this database table
	 */	
	protected String		sObjName;

	/**
	 * nBranchCode to get the value of Branch Code<br>
	 * PK
	 * Type: INT , Length: 11
	 */
	protected Integer nBranchCode;
	
	/**
	 * sBranchName to get the value of Branch Name
	 * Type: VARCHAR , Length: 50
	 */		
	protected String sBranchName;	
	
    /**
     * bAutoAccept
     * Type: TINYINT , Length: 1
     */	
	protected Boolean bAutoAccept;	
	
	/**
	 * nAutoRejectLimit
	 * Type: INT , Length: 11
	 */
	protected Integer nAutoRejectLimit;

	/**
	 * nAutoSizeLimit
	 * Type: DECIMAL , Length: 15
	 */
	protected BigDecimal nAutoSizeLimit;
	
	/**
	 * nOCOLimit
	 */
	protected Integer nOCOLimit;

	/**
	 * nMinSize to get the value of Minimum Size<br>
	 * Type: DECIMAL , Length: 15
	 */	
	protected BigDecimal nMinSize;

	/**
	 * nSLTPVariationLimit to get the value of SL/TP Variation Limit<br>
	 * Type: INT , Length: 11
	 */	
    protected Integer nSLTPVariationLimit;	
    
    /**
	 * nPriceLimitVariationLimit to get the value of Price Limit Variation Limit<br>
	 * Type: INT , Length: 11
	 */	
    protected Integer nPriceLimitVariationLimit;
    
    /**
     * Nullable wrapper like the other limits; null means no value was loaded.
     */
    protected Integer nPriceLimitOpenVariationLimit;
    
    protected Integer nPriceStopVariationLimit;
	
	/**
	 * nMarketType to get the value of Market Type<br>
	 * Type: INT , Length: 11
	 */	    	
    protected Integer nMarketType;	    

	/**
	 * nUndoLimit to get the value of Undo Limit<br>
	 * Type: INT , Length: 11
	 */	
	protected Integer     nUndoLimit;

	/**
	 * nUndoTimeout to get the value of Undo Timeout<br>
	 * Type: INT , Length: 11
	 */	
    protected Integer     nUndoTimeout;	

	/**
	 * dtDate to get the value of Date<br>
	 */	
    protected Date        dtDate;	
    
	/**
	 * sCurrentTradeDate to get the value of Current Trade Date<br>
	 */	
    protected String      sCurrentTradeDate;
    
	/**
	 * nChgOverall to get the value of total update count<br>
	 */	
    protected Long        nChgOverall;

    /**
     * num Interest rate: USD
     */
    protected BigDecimal numUSDRate;

    /**
     * num Interest rate: GBP
     */
    protected BigDecimal numGBPRate;
    
    /**
     * num Interest rate: EUR
     */
    protected BigDecimal numEURRate;
    
    /**
     * num Interest rate: HKD/USD
     */
    protected BigDecimal numUSDHKDRate;
    
    /**
     * num Interest rate: JPY
     */
    protected BigDecimal numJPYRate;	   

	protected BigDecimal nMaxSize;
	protected BigDecimal nOutstandingSizeLimit;
	/**
	 * Month-first pattern with two-digit month and day and four-digit year. Each instance owns its
	 * own formatter, so none is shared between instances.
	 */
	public SimpleDateFormat tradeDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * cross rates
	 */
	protected BigDecimal numAUDUSDRate;
	protected BigDecimal numAUDJPYRate;
	protected BigDecimal numGBPJPYRate;
	protected BigDecimal numEURJPYRate;
	protected BigDecimal numCHFJPYRate;
	protected BigDecimal numCADJPYRate;
	protected BigDecimal numTWDJPYRate;
	protected BigDecimal numGBPTWDRate;
	protected BigDecimal numUSDTWDRate;
	protected BigDecimal numEURAUDRate;
	protected BigDecimal numEURGBPRate;
	protected BigDecimal numUSDCNYRate;
	protected BigDecimal numEURHKDRate;	
	protected BigDecimal numGBPHKDRate;
	protected BigDecimal numHKDJPYRate;
	protected BigDecimal numEURTWDRate;
	protected BigDecimal numUSDIDRRate;	
	
	/**
	 * Agent commission is kept as separate open and settle values.
	 */
	protected BigDecimal numAgentCommissionOpen;
	protected BigDecimal numAgentCommissionSettle;
	protected BigDecimal numCFDMarketCloseStrikePoint;
	protected BigDecimal numCFDWeekendStrikePoint;
	protected BigDecimal numCFDDayEndStrikePoint;
	protected BigDecimal numAutoSettleStrikePoint;
	protected BigDecimal numAutoHedgeStrikePoint;
	protected BigDecimal numFXMarketCloseStrikePoint;
	protected BigDecimal numFXWeekendStrikePoint;
	protected BigDecimal numFXDayEndStrikePoint;
	
	/**
	 * Flags are Boolean wrappers, so null is possible alongside true and false.
	 */
	protected Boolean bFXQuote;
	protected Boolean bRealtimeExchangeRate;
	protected Integer nBranchType;
	protected Integer nBranchCurrencyType;	
	
	protected String sPhone;
	protected Boolean bEnableStopLossTakeProfit;
	protected Boolean bOTMarginCall;
	

	protected HashMap branchParameters;

    /**
     * Equality uses only nBranchCode. The other object's nBranchCode must be non-null.
     */
    public boolean equals(Object o) 
    {
        if (this == o)
        { 
            return true;
        }
        
        if (!(o instanceof FXBranchSettingModel))
        {
            return false;
        }
        
        FXBranchSettingModel model = (FXBranchSettingModel)o;
        
	    return model.nBranchCode.equals(this.nBranchCode);
    }

	/**
	 * Returns the branch name, which may be null even when equals and hashCode work.
	 */
	public String toString()
	{
		return sBranchName;
	}    

    /**
     * Auto-unboxes nBranchCode, so it throws NullPointerException when the code is unset. Equal
     * codes give equal hashes, as equals needs.
     */
    public int hashCode() 
    {
        return nBranchCode;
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
		return sObjName;
	}
	
	/**
	 * This function will return the total update count
	 * @return the nChgOverall
	 */
	public long    getChgOverall() 
	{
		return nChgOverall;
	}    	   
}
