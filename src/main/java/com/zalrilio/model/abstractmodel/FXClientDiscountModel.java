package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * Model of FXClientDiscount Table 
 *
 */
public class FXClientDiscountModel implements Serializable
{
	/**
	 * Constant OBJECT_NAME = "FXClientDiscount";  
	 */
	public static final String OBJECT_NAME = "FXClientDiscount"; 
	
	/**
	 * The sObjName is the name of this database table
	 */	
	protected String		sObjName;
	
	/**
	 * The sClientCode is the PK
	 * Type: VARCHAR , Length: 50
	 */	
	protected String	sClientCode;
	
	/**
	 * The dtDateAdded is the PK
	 * Type: DATE , Length: 
	 */	
	protected Date        	dtDateAdded;
	
	/**
	 * numDTMarginDiscount to get the value of DT Margin Discount<br>
	 * Type: DECIMAL , Length: 5,2
	 */	
	protected BigDecimal    numDTMarginDiscount;

	/**
	 * The nProductGroupType is the PK
	 * Type: INT , Length: 11
	 */	
	protected Integer		nProductGroupType;	
	
	/**
	 * The nBuyPriceAdjust to get the value of Buy Price Adjust<br>
	 * Type: INT , Length: 11
	 */	
	protected Integer 		nBuyPriceAdjust;

	/**
	 * The nSellPriceAdjust to get the value of Sell Price Adjust<br>
	 * Type: INT , Length: 11
	 */	
    protected Integer 		nSellPriceAdjust;
    
    /**
     * Compares only sClientCode. Rows with the same client but a different date added or product
     * group type therefore compare equal, and a HashSet keeps just one of them.
     */
    public boolean equals(Object o) 
    {
        if (this == o)
        { 
            return true;
        }
        
        if (!(o instanceof FXClientDiscountModel))
        {
            return false;
        }
        
    	FXClientDiscountModel model = (FXClientDiscountModel)o;
        
	    return model.sClientCode.equals(this.sClientCode);
    }	    


	/**
	 * String.valueOf keeps a null client code from throwing. Null fields print as "null". Example:
	 * "C1 DateAdded: … Discount: 1.50 Adjust: 2/3".
	 */
	public String toString()
	{
		return new StringBuilder(String.valueOf(sClientCode))
			.append(" DateAdded: ").append(dtDateAdded)
			.append(" Discount: ").append(numDTMarginDiscount)
			.append(" Adjust: ").append(nBuyPriceAdjust).append("/").append(nSellPriceAdjust)
			.toString();
	}    

    /**
     * Hashes only sClientCode, matching equals. Throws if it is null.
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
