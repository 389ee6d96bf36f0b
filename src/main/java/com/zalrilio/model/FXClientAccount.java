/*
 * Builds a client account snapshot from an NRecord, copying each tagged value into the inherited
 * fields in the constructor, with credit and settlement limit falling back to zero when absent.
 * The getters then return amounts rounded half-up to nCalcDecimal places, and the option, lock,
 * credit and settlement getters treat a null field as zero. Rounding happens on every read, and
 * the stored values keep their full precision.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXClientAccountModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * A library object to wrap account model object
 */
@SuppressWarnings ( { "serial" ,"unchecked" })
public class FXClientAccount extends FXClientAccountModel 
{

    // Reads each tag by name. A missing tag outside the credit block below throws
    // FieldNotFoundException out of the constructor, so no partly filled object is returned.
    public FXClientAccount (NRecord rec) 
    	throws FieldNotFoundException, MessageException  	
    {
        sObjName = "FXClientAccount" ;
        sClientCode =rec.getStringValueByTag("sClientCode");
        dtDate = rec.getDateValueByTag("dtDate");
        numCommission =rec.getDecimalValueByTag("numCommission");
        numAgentCommission =rec.getDecimalValueByTag("numAgentCommission");
        numInterest =rec.getDecimalValueByTag("numInterest");
        numPL =rec.getDecimalValueByTag("numPL");
        numBalance =rec.getDecimalValueByTag("numBalance");
        numStorageAdjustment =rec.getDecimalValueByTag("numStorageAdjustment");
        numBOE =rec.getDecimalValueByTag("numBOE");        
        numMarginDeposit =rec.getDecimalValueByTag("numMarginDeposit");
        numMarginWithdrawal =rec.getDecimalValueByTag("numMarginWithdrawal"); 
        numDividend =rec.getDecimalValueByTag("numDividend");
        numPerformanceFees =rec.getDecimalValueByTag("numPerformanceFees");         
        // This scale drives every getter in the class. For example, a numBalance of 12.345 with
        // nCalcDecimal 2 is returned as 12.35.
        nCalcDecimal = rec.getIntValueByTag("nCalcDecimal");        
        numLockAmount = rec.getDecimalValueByTag("numLockAmount");
        
        /* Option Account*/
        numOptPremium = rec.getDecimalValueByTag("numOptPremium");  
        numOptLongFloatingPL = rec.getDecimalValueByTag("numOptLongFloatingPL");
        numOptShortFloatingPL = rec.getDecimalValueByTag("numOptShortFloatingPL"); 
        numOptShortBinaryPayout = rec.getDecimalValueByTag("numOptShortBinaryPayout"); 
        numOptShortBinaryFloatingPL = rec.getDecimalValueByTag("numOptShortBinaryFloatingPL");
        numOptNM = rec.getDecimalValueByTag("numOptNM"); 
        numOptFloatingLockAmount = rec.getDecimalValueByTag("numOptFloatingLockAmount");        
        
        // credit and settlement limit may be absent from the record
        try
        {        	        
            // Both reads share one try block. If numCredit is found but numSettlementLimit is
            // missing, the catch still overwrites numCredit with zero, so the two values are
            // either both read or both zeroed.
            numCredit = rec.getDecimalValueByTag("numCredit");
            numSettlementLimit = rec.getDecimalValueByTag("numSettlementLimit");
        }
         catch (FieldNotFoundException e)
         {
        	  numCredit = BigDecimal.ZERO;        	  
        	  numSettlementLimit = BigDecimal.ZERO;        	  
         }        
    }

    //----------- Get properties values
    /**
     * Get client code
     */    
    public String getClientCode()
    {
        return sClientCode;
    }
    /**
     * Get the record trading date
     */    
    public Date getDate() 
    {
        return dtDate;
    }  
  
    /**
     * Get commission
     */    
    public BigDecimal getCommission()
    {
        // setScale returns a new BigDecimal and leaves numCommission unchanged. Half-up rounds
        // ties away from zero, so at nCalcDecimal 2 a value of 0.125 gives 0.13 and -0.125 gives
        // -0.13.
        return numCommission.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }   
    /**
     * Get interest
     */    
    public BigDecimal getInterest()
    {
        return numInterest.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }       
    /**
     * Get PL
     */    
    public BigDecimal getPL()
    {
        return numPL.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }  
    
    /**
     * Get balance
     */    
    public BigDecimal getBalance()
    {
        return numBalance.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }     
    
    /**
     * Get storage adjustment value
     */    
    public BigDecimal getStorageAdjustment()
    {
        return numStorageAdjustment.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }       
    
        /**
     * Get agent commission value
     */    
    public BigDecimal getAgentCommission()
    {
        return numAgentCommission.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }    
    /**
     * Get margin deposit value
     */    
    public BigDecimal getMarginDeposit()
    {
        return numMarginDeposit.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }        
    
    /**
     * Get margin withdrawal value
     */    
    public BigDecimal getMarginWithdrawal()
    {
        return numMarginWithdrawal.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }     
    
    /**
     * Get BOE
     */    
    public BigDecimal getBOE()
    {
        return numBOE.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }    
    /**
     * Get Dividend
     */    
    public BigDecimal getDividend()
    {
        return numDividend.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }        
    /**
     * Get Performance fees
     */    
    public BigDecimal getPerformanceFees()
    {
        return numPerformanceFees.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }      
    
    /**
     * Get lock amount
     */   
    public BigDecimal getLockAmount()
    {
    	// A null lock amount is replaced by zero before scaling, so an unset value comes back as
    	// 0.00 when nCalcDecimal is 2.
    	return (numLockAmount == null ? BigDecimal.ZERO: numLockAmount).setScale(nCalcDecimal,BigDecimal.ROUND_HALF_UP);
    }
    
     /**
     *---OPTION ACCOUNT-----
     * Get Option Premium
     */   
    public BigDecimal getOptionPremium()
    {
    	return (numOptPremium == null ? BigDecimal.ZERO : numOptPremium).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }
    /**
     * Get Option Floating PL
     */   
    public BigDecimal getOptionFloatingPL()
    {
    	// Each side is taken as zero when null, and rounding is applied only after the sum. At
    	// nCalcDecimal 2, long 0.005 plus short 0.005 gives 0.010, returned as 0.01. Adding the
    	// two rounded values instead would give 0.02.
    	BigDecimal numTotalOptionFPL =  (numOptLongFloatingPL == null ? BigDecimal.ZERO : numOptLongFloatingPL)
    			.add(numOptShortFloatingPL == null ? BigDecimal.ZERO : numOptShortFloatingPL);
    	return numTotalOptionFPL.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    	
    }    
    
    // Returns only the long side, which is the first term of the sum in getOptionFloatingPL,
    // rounded the same way.
    public BigDecimal getLongOptionFloatingPL()
    {
    	return 	(numOptLongFloatingPL == null ? BigDecimal.ZERO : numOptLongFloatingPL).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);	    		
    }    
    
    /**
     * Get Total Short Binary Payout
     */   
    public BigDecimal getShortBinaryPayout()
    {
    	return (numOptShortBinaryPayout == null ? BigDecimal.ZERO : numOptShortBinaryPayout).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }
    
        /**
     * Get Total Short Binary Payout and floating PL
     */   
    public BigDecimal getShortBinaryPayoutFloatingPL()
    {
    	// Adds the short binary payout and its floating PL with nulls taken as zero, then rounds
    	// the total once. For example, a payout of 5.004 and a floating PL of -1.001 sum to 4.003,
    	// returned as 4.00 at two places.
    	BigDecimal numTotalShortBinary =  (numOptShortBinaryPayout == null ? BigDecimal.ZERO : numOptShortBinaryPayout)
    			.add(numOptShortBinaryFloatingPL == null ? BigDecimal.ZERO : numOptShortBinaryFloatingPL );
    			
    	return numTotalShortBinary.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }    
    /**
     * Get Option NM
     */   
    public BigDecimal getOptionNM()
    {
    	// Like the other option getters, a null value is read as zero before rounding.
    	return (numOptNM== null ? BigDecimal.ZERO : numOptNM).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }    
    
    /**
     * Get Floating lock amount 
     */   
    public BigDecimal getFloatingLockAmount()
    {
    	return (numOptFloatingLockAmount == null ? BigDecimal.ZERO : numOptFloatingLockAmount).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }        
    
    /**
     * Get credit
     */   
    public BigDecimal getCredit() 
    {
    	// A credit tag that was missing at construction was already set to zero. The null check
    	// here also covers a null value coming from the record.
    	return (numCredit == null ? BigDecimal.ZERO : numCredit).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }
    
    /**
     * Get settlement limit
     */   
    public BigDecimal etSettlementLimit()
    {
    	// Uses the same zero fallback and half-up scaling as getCredit, and reads the settlement
    	// limit that is zeroed together with credit in the constructor.
    	return (numSettlementLimit == null ? BigDecimal.ZERO : numSettlementLimit).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
    }
    
}
