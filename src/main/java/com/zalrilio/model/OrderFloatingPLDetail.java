package com.zalrilio.model;

import java.math.BigDecimal;

/**
 * Per-order result row holding market price, two exchange rates and floating P/L. BigDecimal
 * fields start null, and the two product codes start at -1.
 */
public class OrderFloatingPLDetail 
{
	public static final String OBJECT_NAME = "OrderFloatingPLDetail";
	
	private long nOrderID;
	private BigDecimal numMarketPrice;
	private BigDecimal numExchangeRate1; 
	private BigDecimal numExchangeRate2;
	private BigDecimal numFloatingPL;
	// market codes of the exchange rate products, -1 when not set
	private int nExchangeRateProduct1 = -1;  
	/**
	 * Stays -1 until setExchangeRateProduct is called with type 2.
	 */
	private int nExchangeRateProduct2 = -1;    
	/**
	 * @return the nOrderID
	 */
	public long getOrderID()
	{
		return nOrderID;
	}
	/**
	 * @return the numMarketPrice
	 */
	public BigDecimal getMarketPrice()
	{
		return numMarketPrice;
	}
	/**
	 * @return the numExchangeRate1
	 */
	public BigDecimal getExchangeRate1()
	{
		return numExchangeRate1;
	}
	/**
	 * @return the numExchangeRate2
	 */
	public BigDecimal getExchangeRate2()
	{
		return numExchangeRate2;
	}
	/**
	 * @return the numFloatingPL
	 */
	public BigDecimal getFloatingPL()
	{
		return numFloatingPL;
	}	
	public int getExchangeRateProduct1()
	{
		return nExchangeRateProduct1;
	}
	public int getExchangeRateProduct2()
	{
		return nExchangeRateProduct2;
	}
	
	/**
	 * @param nOrderID the nOrderID to set
	 */
	public void setOrderID(long nOrderID)
	{
		this.nOrderID = nOrderID;
	}
	/**
	 * @param numMarketPrice the numMarketPrice to set
	 */
	public void setMarketPrice(BigDecimal numMarketPrice)
	{
		this.numMarketPrice = numMarketPrice;
	}
	/**
	 * @param numExchangeRate1 the numExchangeRate1 to set
	 */
	public void setExchangeRate1(BigDecimal numExchangeRate1)
	{
		this.numExchangeRate1 = numExchangeRate1;
	}
	/**
	 * @param numExchangeRate2 the numExchangeRate2 to set
	 */
	public void setExchangeRate2(BigDecimal numExchangeRate2)
	{
		this.numExchangeRate2 = numExchangeRate2;
	}
	/**
	 * @param numFloatingPL the numFloatingPL to set
	 */
	public void setFloatingPL(BigDecimal numFloatingPL)
	{
		this.numFloatingPL = numFloatingPL;
	}
	
	/**
	 * nExchangeRateType picks the slot: 1 sets product 1, 2 sets product 2. Any other value
	 * changes nothing and raises no error.
	 */
	public void setExchangeRateProduct(int nExchangeRateType, int nMarketCode)
	{
		switch (nExchangeRateType)
		{
		case 1:
			nExchangeRateProduct1 = nMarketCode;
			break;
		case 2:
			nExchangeRateProduct2 = nMarketCode;
			break;
		}
	}		
}
