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
     * Compares sClientCode, dtDateAdded and nProductGroupType, the composite primary key.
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
        
	    return model.sClientCode.equals(this.sClientCode)
	    	&& (dtDateAdded == null ? model.dtDateAdded == null : dtDateAdded.equals(model.dtDateAdded))
	    	&& (nProductGroupType == null ? model.nProductGroupType == null : nProductGroupType.equals(model.nProductGroupType));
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
     * Hashes sClientCode, dtDateAdded and nProductGroupType, matching equals. Throws if sClientCode is null.
     */
    public int hashCode() 
    {
        int h = sClientCode.hashCode();
        h = 31 * h + (dtDateAdded == null ? 0 : dtDateAdded.hashCode());
        h = 31 * h + (nProductGroupType == null ? 0 : nProductGroupType.hashCode());
        return h;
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
