/*
 * Equality and hash code depend only on the currency type. Two instances with different
 * descriptions, symbols or decimals therefore count as equal and hash alike.
 */
package com.zalrilio.model;

/**
 * Product currency with its type, description, symbol and internal calculation decimal.
*/
public class FXProductCurrency
{
    public static final String OBJECT_NAME = "FXProductCurrency";
    /**
     * Starts as OBJECT_NAME and is returned by getObjName. It is protected, so subclasses can
     * replace it.
     */
    protected String           sObjName    = OBJECT_NAME;
    
	protected Integer nProductCurrencyType;
    protected String sDescription;
    protected String sSymbol;
    protected Integer nCalcDecimal;
    
    public FXProductCurrency(int nProductCurrencyType, String sDescription, String sSymbol, int nCalcDecimal)
    {
    	this.nProductCurrencyType = nProductCurrencyType;
        this.sDescription = sDescription;
        this.sSymbol = sSymbol;
        this.nCalcDecimal = nCalcDecimal;
    }
    
    public Integer getProductCurrencyType()
    {
    	return this.nProductCurrencyType;
    }
    
    public String getDescription()
    {
        return this.sDescription;
    }

    public String getSymbol()
    {
        return this.sSymbol;
    }
	
	public Integer getCalcDecimal()
	{
		return this.nCalcDecimal;
	}

	/**
	 * True when the calculation decimal is zero or negative. For example, 0 or −2 give true and 2
	 * gives false.
	 */
	public boolean needRoundCalcField()
	{
		return this.nCalcDecimal.intValue() <= 0;
	}
	
	public boolean equals(Object object)
	{
		if (this == object)
		{
			return true;
		}
		else if (object instanceof FXProductCurrency)
		{
			// Compares the boxed types with Integer.equals, so values compare by number rather
			// than by identity.
			return ((FXProductCurrency) object).nProductCurrencyType.equals(this.nProductCurrencyType);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the description as the display text.
	 */
    public String toString()
	{
		return this.sDescription;
	}

    /**
     * Returns the type as the hash, matching equals, so currencies of the same type fall into the
     * same hash bucket.
     */
    public int hashCode()
	{
		return this.nProductCurrencyType.intValue();
	}
    
    public String getObjName()
    {
    	return this.sObjName;
    }
}
