package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXBranchSettingModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;

/**
 * A library object to wrap branch setting model object
 */
@SuppressWarnings ( { "serial" ,"unchecked" })
public class FXBranchSetting extends FXBranchSettingModel
{
    /**
     * Construct object using branch setting NRecord object
     */
    public FXBranchSetting(NRecord rec) throws FieldNotFoundException , MessageException , IOException
    {
                // Every field is read by tag with no fallback. Any exception from a getter, such
                // as FieldNotFoundException for an absent tag, stops construction, so a record for
                // this class must carry all of these tags.
                sObjName = "FXBranchSetting";
                nBranchCode = rec.getIntValueByTag("nBranchCode");
                sBranchName = rec.getStringValueByTag("sBranchName");
                nBranchCurrencyType = rec.getIntValueByTag("nBranchCurrencyType") ; 
                nBranchType = rec.getIntValueByTag("nBranchType") ; 
                nMarketType = rec.getIntValueByTag("nMarketType") ; 
                sPhone=rec.getStringValueByTag("sPhone");
                // The trade date is kept as the string from the record, unlike dtDate, which is
                // read as a date. No parsing or format check happens here.
                sCurrentTradeDate = rec.getStringValueByTag("sCurrentTradeDate");
                nOutstandingSizeLimit = rec.getDecimalValueByTag("nOutstandingSizeLimit");
                nMinSize = rec.getDecimalValueByTag("nMinSize");
                nMaxSize = rec.getDecimalValueByTag("nMaxSize");
                nOCOLimit = rec.getIntValueByTag("nOCOLimit");
                nPriceLimitVariationLimit = rec.getIntValueByTag("nPriceLimitVariationLimit");
                nPriceStopVariationLimit = rec.getIntValueByTag("nPriceStopVariationLimit");
                nPriceLimitOpenVariationLimit = rec.getIntValueByTag("nPriceLimitOpenVariationLimit");
                nSLTPVariationLimit = rec.getIntValueByTag("nSLTPVariationLimit");
                nAutoRejectLimit = rec.getIntValueByTag("nAutoRejectLimit");
                nAutoSizeLimit = rec.getDecimalValueByTag("nAutoSizeLimit");
                numAutoHedgeStrikePoint= rec.getDecimalValueByTag("numAutoHedgeStrikePoint");
                numAutoSettleStrikePoint= rec.getDecimalValueByTag("numAutoSettleStrikePoint");
                numAgentCommissionOpen = rec.getDecimalValueByTag("numAgentCommissionOpen");
                numAgentCommissionSettle = rec.getDecimalValueByTag("numAgentCommissionSettle");                                              
                bFXQuote = rec.getBooleanValueByTag("bFXQuote");
                nUndoTimeout = rec.getIntValueByTag("nUndoTimeout");
                nUndoLimit = rec.getIntValueByTag("nUndoLimit");               
                bAutoAccept = rec.getBooleanValueByTag("bAutoAccept");               
                bOTMarginCall = rec.getBooleanValueByTag("bOTMarginCall");
                numFXDayEndStrikePoint = rec.getDecimalValueByTag("numFXDayEndStrikePoint");                                
                numFXWeekendStrikePoint = rec.getDecimalValueByTag("numFXWeekendStrikePoint");                                
                numCFDDayEndStrikePoint = rec.getDecimalValueByTag("numCFDDayEndStrikePoint");
                numCFDWeekendStrikePoint = rec.getDecimalValueByTag("numCFDWeekendStrikePoint");
                numCFDMarketCloseStrikePoint = rec.getDecimalValueByTag("numCFDMarketCloseStrikePoint");
                numFXMarketCloseStrikePoint = rec.getDecimalValueByTag("numFXMarketCloseStrikePoint");                              
                numUSDRate = rec.getDecimalValueByTag("numUSDRate");
                numJPYRate = rec.getDecimalValueByTag("numJPYRate");
                numCHFJPYRate = rec.getDecimalValueByTag("numCHFJPYRate");
                numCADJPYRate = rec.getDecimalValueByTag("numCADJPYRate");
                numEURGBPRate = rec.getDecimalValueByTag("numEURGBPRate");
                numUSDIDRRate = rec.getDecimalValueByTag("numUSDIDRRate");
                numAUDUSDRate = rec.getDecimalValueByTag("numAUDUSDRate");
                numEURAUDRate = rec.getDecimalValueByTag("numEURAUDRate");
                numAUDJPYRate = rec.getDecimalValueByTag("numAUDJPYRate");
                nChgOverall = rec.getLongValueByTag("nChgOverall");                
                numEURRate = rec.getDecimalValueByTag("numEURRate");
                numGBPRate = rec.getDecimalValueByTag("numGBPRate");                                
                numEURJPYRate = rec.getDecimalValueByTag("numEURJPYRate");
                numGBPJPYRate = rec.getDecimalValueByTag("numGBPJPYRate");
                numUSDCNYRate = rec.getDecimalValueByTag("numUSDCNYRate");
                numUSDTWDRate = rec.getDecimalValueByTag("numUSDTWDRate");
                numGBPTWDRate = rec.getDecimalValueByTag("numGBPTWDRate");
                numEURTWDRate = rec.getDecimalValueByTag("numEURTWDRate");
                numTWDJPYRate = rec.getDecimalValueByTag("numTWDJPYRate");                                
                numUSDHKDRate = rec.getDecimalValueByTag("numUSDHKDRate");
                numGBPHKDRate = rec.getDecimalValueByTag("numGBPHKDRate");
                numEURHKDRate = rec.getDecimalValueByTag("numEURHKDRate");
                numHKDJPYRate = rec.getDecimalValueByTag("numHKDJPYRate");
                dtDate = rec.getDateValueByTag("dtDate");
                // This is kept as its own field. isRealtimeExchangeRate does not read it, so
                // changing this line alone does not change that method's result.
                bRealtimeExchangeRate = rec.getBooleanValueByTag("bRealtimeExchangeRate");
                // isEnableSLTP returns this value directly.
                bEnableStopLossTakeProfit = rec.getBooleanValueByTag("bEnableStopLossTakeProfit");
                                          
                // The parameter map is built from the same record and cast to a raw HashMap. If
                // the helper returns another Map type, the cast fails here with
                // ClassCastException. isMultiAgent and isRealtimeExchangeRate read their flags
                // from this map, not from typed fields.
                branchParameters = (HashMap) ModelHelper.getParamMapFromNRecord (rec);                
    }
    
    
    //----------- Get Model properties
    /**
     * Get branch currency type ID
     */ 
    public Integer getBranchCurrencyType()
    {
    	return nBranchCurrencyType;
    }
    /**
     * Get branch type
     */
    public Integer getBranchType()
    {
    	return nBranchType;
    }
    
    /**
     * Get market type
     */
    public Integer getMarketType()
    {
    	return nMarketType;
    }
    
    /**
     * Get branch Phone
     */
    public String getBranchPhone()
    {
        return sPhone;
    }
    
    /**
     * Get Current trading date.
     */
    public String getCurrentTradeDate()
    {
        return sCurrentTradeDate;
    } 

    /**
     * Get Outstanding size limit
     */
    public BigDecimal getOutstandingSizeLimit()
    {
        return nOutstandingSizeLimit;
    } 
    
    /**
     * Get Minimum order size
     */
    public BigDecimal getMinSize()
    {
        return nMinSize;
    } 
    /**
     * Get Maximum order size
     */
    public BigDecimal getMaxSize()
    {
        return nMaxSize;
    }     
    /**
     * Get One cancel other limit
     */
    public Integer getOCOLimit()
    {
        return nOCOLimit;
    } 
    

    /**
     * Get price limit variation limit
     */
    public Integer getPriceLimitVariationLimit()
    {
    	return nPriceLimitVariationLimit;
    }
    
    /**
     * Get price stop variation limit
     */
    public Integer getPriceStopVariationLimit()
    {
    	return nPriceStopVariationLimit;
    }

    /**
     * Get price limit open variation limit
     */
    public Integer getPriceLimitOpenVariationLimit()
    {
    	return nPriceLimitOpenVariationLimit;
    }

    /**
     * Get SLTP variation limit
     */
    public Integer getSLTPVariationLimit()
    {
    	return nSLTPVariationLimit;
    }    
    
    /**
     * Get Auto reject limit
     */
    public Integer getAutoRejectLimit()
    {
        return nAutoRejectLimit;
    } 
    /**
     * Get Auto accept size limit
     */
    public BigDecimal getAutoSizeLimit()
    {
       return nAutoSizeLimit;
    }  
   
      
    /**
     * Get Auto hedge strike point
     */
    public BigDecimal getAutoHedgeStrikePoint()
    {
        return numAutoHedgeStrikePoint;
    }      
    
    /**
     * Get Auto settle strike point
     */
    public BigDecimal getAutoSettleStrikePoint()
    {
        return numAutoSettleStrikePoint;
    }   
    
    /**
     * Get Agent commission open
     */
    public BigDecimal getAgentCommissionOpen()
    {
        return numAgentCommissionOpen;
    }       
    
    /**
     * Get Agent commission settle
     */
    public BigDecimal getAgentCommissionSettle()
    {
        return numAgentCommissionSettle;
    }           
   
    /**
     * Get FX Quote option
     */
    public Boolean getFXQuote()
    {
        return bFXQuote;
    }     
    
     /**
     * Get Undo request timeout
     */
     public Integer getUndoTimeout()
    {
        return nUndoTimeout;
    }  
     
      /**
     * Get Undo request max limit
     */
    public Integer getUndoLimit()
    {
        return nUndoLimit;
    }          
     
     /**
     * Get Auto-Accept Trades option
     */
    public Boolean getAutoAccept()
    {
        return bAutoAccept;
    }  
    
     
    /**
     * Get Margin Call option
     */
    public Boolean getOTMarginCall()
    {
        return bOTMarginCall;
    }   
     /**
     * Get FX Day End strike point
     */
    public BigDecimal getFXDayEndStrikePoint()
    {
        return numFXDayEndStrikePoint;
    }        
    
    /**
     * Get FX Weekend strike point
     */
    public BigDecimal getFXWeekendStrikePoint()
    {
        return numFXWeekendStrikePoint;
    }        
    /**
     * Get CFD Day End strike point
     */
    public BigDecimal getCFDDayEndStrikePoint()
    {
        return numCFDDayEndStrikePoint;
    }      
    /**
     * Get CFD Weekend strike point
     */
    public BigDecimal getCFDWeekendStrikePoint()
    {
        return numCFDWeekendStrikePoint;
    }      
   
    /**
     * Get CFD Market close strike point
     */
    public BigDecimal getCFDMarketCloseStrikePoint()
    {
    	return numCFDMarketCloseStrikePoint;
    }

    /**
     * Get FX Market close strike point
     */
    public BigDecimal getFXMarketCloseStrikePoint()
    {
    	return numFXMarketCloseStrikePoint;
    }
    
    /**
     * Get USD host rate
     */
    public BigDecimal getUSDRate()
    {
        return numUSDRate;
    }        
    /**
     * Get JPY host rate
     */
    public BigDecimal getJPYRate()
    {
        return numJPYRate;
    }            
    /**
     * Get CHFJPY host rate
     */
    public BigDecimal getCHFJPYRate()
    {
        return numCHFJPYRate;
    }     
    /**
     * Get CADJPY host rate
     */
    public BigDecimal getCADJPYRate()
    {
        return numCADJPYRate;
    }            
    /**
     * Get EUR host rate
     */
    public BigDecimal getEURRate()
    {
        return numEURRate;
    }            
    /**
     * Get GBP host rate
     */
    public BigDecimal getGBPRate()
    {
        return numGBPRate;
    }     
    /**
     * Get EURJPY host rate
     */
    public BigDecimal getEURJPYRate()
    {
        return numEURJPYRate;
    }            
    /**
     * Get GBPJPY host rate
     */
    public BigDecimal getGBPJPYRate()
    {
        return numGBPJPYRate;
    }   
    /**
     * Get EURGBP host rate
     */
    public BigDecimal getEURGBPRate()
    {
        return numEURGBPRate;
    }           
    /**
     * Get USDIDR host rate
     */
    public BigDecimal getUSDIDRRate()
    {
        return numUSDIDRRate;
    }            
    /**
     * Get AUDUSD host rate
     */
    public BigDecimal getAUDUSDRate()
    {
        return numAUDUSDRate;
    }             
    /**
     * Get EURAUD host rate
     */
    public BigDecimal getEURAUDRate()
    {
        return numEURAUDRate;
    }             
    /**
     * Get AUDJPY host rate
     */
    public BigDecimal getAUDJPYRate()
    {
        return numAUDJPYRate;
    }   
    
    /**
     * Get USDCNY host rate
     */
    public BigDecimal getUSDCNYRate()
    {
        return numUSDCNYRate;
    }       
    /**
     * Get USDTWD host rate
     */
    public BigDecimal getUSDTWDRate()
    {
        return numUSDTWDRate;
    }           
    /**
     * Get GBPTWD host rate
     */
    public BigDecimal getGBPTWDRate()
    {
        return numGBPTWDRate;
    }  
    /**
     * Get EURTWD host rate
     */
    public BigDecimal getEURTWDRate()
    {
        return numEURTWDRate;
    }           
    /**
     * Get TWDJPY host rate
     */
    public BigDecimal getTWDJPYRate()
    {
        return numTWDJPYRate;
    }       
    
    /**
     * Get USDHKD host rate
     */
    public BigDecimal getUSDHKDRate()
    {
        return numUSDHKDRate;
    }           
    /**
     * Get GBPHKD host rate
     */
    public BigDecimal getGBPHKDRate()
    {
        return numGBPHKDRate;
    }  
    /**
     * Get EURHKD host rate
     */
    public BigDecimal getEURHKDRate()
    {
        return numEURHKDRate;
    }           
    /**
     * Get HKDJPY host rate
     */
    public BigDecimal getHKDJPYRate()
    {
        return numHKDJPYRate;
    }       
    /**
     * Get Date
     */
    public Date getDate()
    {
       // Returns the stored java.sql.Date instance itself. Date is mutable, so a caller that calls
       // setTime on it changes this object's date.
       return dtDate;
    }    
          
    /**
     * Return parameters as a hashmap object.
     * @return branch parameters
     */
    public HashMap getBranchParameters()
    {
    	  // Returns the map held by this object itself, not a copy. Entries the caller adds or
    	  // removes change what isMultiAgent and isRealtimeExchangeRate return.
    	  return branchParameters;
    }    
    /**
     * MultiAgent field
     * @return  <b>True</b> if Multi Agent Active,<br> 
     *          <b>False</b> for otherwise
     */
    public boolean isMultiAgent()
    {
        // The same rule applies as in isRealtimeExchangeRate. Only the exact string "1" is true,
        // and a missing "nMultiAgent" key gives false. A value that is not a String throws
        // ClassCastException.
        String value = (String) branchParameters.get("nMultiAgent");
        return ((value==null)?false:(value.equals("1")));        	
    }
    /**
     * RealtimeExchangeRate option
     * @return  <b>True</b> if RealtimeExchangeRate Active,<br> 
     *          <b>False</b> for otherwise
     */
    public boolean isRealtimeExchangeRate()
    {
        // This flag comes from the "nRealtimeExchangeRate" entry of the parameter map, not from
        // bRealtimeExchangeRate read in the constructor, so the two can disagree. Only the exact
        // string "1" is true. A missing key gives false, and so do "true", "01" and " 1". A value
        // under the key that is not a String throws ClassCastException.
        String value = (String) branchParameters.get("nRealtimeExchangeRate");
        return ((value==null)?false:(value.equals("1")));        	
    }
    
     /**
     * Enable StopLoss and/or TakeProfit
     */
    public boolean isEnableSLTP()
    {
    	// Reads the typed field filled from "bEnableStopLossTakeProfit", not the parameter map
    	// used by the other two flag methods.
    	return bEnableStopLossTakeProfit;
    }      
    
} // end class
