package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 *  Model of FXClientAccount Table
 */

public class FXClientAccountModel implements Serializable
{
	/**
	 * Constant OBJECT_NAME = "FXClientAccount"; 
	 */
	public static final String OBJECT_NAME = "FXClientAccount";  
	
	/**
	 * The sObjName is the name of this database table
	 */	
	protected String		sObjName;

	/**
	 * The sClientCode is the PK
	 */	
	protected String		sClientCode;

	/**
	 * sFirstName to get the value of First Name
	 */	
	protected String		sFirstName;	
	
	/**
	 * sLastName to get the value of Last Name
	 */	
	protected String		sLastName;	
	
	/**
	 * sBranchName to get the value of Branch Name
	 */	
	protected String		sBranchName;
	
	/**
	 * numCredit to get the value of Credit<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numCredit;	

	/**
	 * nCalcDecimal to get the Calc Decimal<br>
	 * Type: INT , Length: 11
	 */	
	protected int 			nCalcDecimal;

	/**
	 * numBOE to get the value of Buying Over Equity<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numBOE;

	/**
	 * numBalance to get the value of Balance<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numBalance;		

	/**
	 * numPreBalance to get the value of Previous Balance<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numPreBalance;		
	
	/**
	 * numDividend to get the value of Dividend<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numDividend;	
	
	/**
	 * numLockAmount to get the value of Lock Amount<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numLockAmount;	
	
	/**
	 * numPL to get the value of Profit And Loss<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numPL;	
	
	/**
	 * numEM to get the value of EM<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numEM;
	
	/**
	 * numOptNM to get the value of Option NM<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numOptNM;	

	/**
	 * numOptLongFloatingPL to get the value of Option Long Floating PL<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numOptLongFloatingPL;	

	/**
	 * numOptShortFloatingPL to get the value of Option Short Floating PL<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numOptShortFloatingPL;	

	/**
	 * numOptShortBinaryPayout to get the value of Option Short Binary Payout<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numOptShortBinaryPayout;	

	/**
	 * numOptShortBinaryFloatingPL to get the value of Option Short Binary Floating PL<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numOptShortBinaryFloatingPL;		

	/**
	 * numOptPremium to get the value of Option Premium<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numOptPremium;	

	/**
	 * numOptFloatingLockAmount to get the value of Option Floating Lock Amount<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numOptFloatingLockAmount;	
	
	/**
	 * numNM to get the value of NM<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numNM;
	
	/**
	 * numInterest to get the value of Interest<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal	numInterest;	
	
	/**
	 * numCommission to get the value of Commission<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numCommission;		
	
	/**
	 * numFloatingPL to get the value of Floating PL<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numFloatingPL;

	/**
	 * numPremium to get the value of Premium<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numPremium;

	/**
	 * numProjectedMargin to get the value of Projected Margin<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numProjectedMargin;	
	
	/**
	 * numSettlementLimit to get the value of Settlement Limit<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numSettlementLimit;		
	
	/**
	 * numAgentCommission to get the value of Agent Commission<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numAgentCommission;

	/**
	 * numClientCommission to get the value of  Client Commission<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numClientCommission;	
	
	/**
	 * numPerformanceFees to get the value of Performance Fees<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numPerformanceFees;	
	
	/**
	 * numStorageAdjustment to get the value of Storage Adjustment<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal    numStorageAdjustment;			
	
	/**
	 * sCurrDesc to get the value of Branch Currency Description<br>
	 */	
	protected String           sCurrDesc;

	/**
	 * numMarginDeposit to get the value of Margin Deposit<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal numMarginDeposit;

	/**
	 * numMarginWithdrawal to get the value of Margin Withdrawal<br>
	 * Type: DECIMAL , Length: 15,2
	 */	
	protected BigDecimal numMarginWithdrawal;	

	/**
	 * dtDate to get the value of Date<br>
	 */	
	protected Date      dtDate;
	
	/**
	 * Identity is sClientCode alone. No balance, P/L or margin field affects equality, so two
	 * snapshots of one account taken at different times, for example on different dtDate values,
	 * compare equal and collide in sets and as map keys. nCalcDecimal is a primitive int and reads
	 * 0 when unset. The BigDecimal fields read null when unset.
	 */
	public boolean equals(Object o) 
    {
        if (this == o)
        { 
            return true;
        }
        
        if (!(o instanceof FXClientAccountModel))
        {
            return false;
        }
        
        FXClientAccountModel model = (FXClientAccountModel)o;
        
	    // Calls equals on the other object's client code, so that code must be non-null. A null
	    // code on this side only makes the result false.
	    return model.sClientCode.equals(this.sClientCode);
    }	    

	/**
	 * Returns the client code, or null when unset.
	 */
	public String toString()
	{
		return sClientCode;
	}    

    /**
     * Consistent with equals because both use only sClientCode. Throws NullPointerException when
     * sClientCode is null, so set the code before adding the object to a hashed collection.
     */
    public int hashCode() 
    {
        return sClientCode.hashCode();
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
}
