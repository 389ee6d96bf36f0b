/*
 * Defines the order type constants, each a numeric code with display text, and maps a code back to
 * its shared instance.
 */
package com.zalrilio.model;

public class FXOrderType 
{
	public static final FXOrderType MARKET_AUTO = new FXOrderType(1, "Auto Accept");
	public static final FXOrderType DEALER_ACCEPT = new FXOrderType(2, "Dealer Accept");
	public static final FXOrderType LIMIT_DAILY = new FXOrderType(3, "Limit Daily");
	public static final FXOrderType LIMIT_GTF = new FXOrderType(4, "Limit Good Till Friday");
	public static final FXOrderType LIMIT_GTC = new FXOrderType(5, "Limit Good Till Cancel");
	/**
	 * Code 6 has no constant, so getOrderType returns null for it.
	 */
	public static final FXOrderType LIMIT_TIME_ORDER = new FXOrderType(7, "Limit Time Order");
	public static final FXOrderType OPTION = new FXOrderType(8, "Option Order");
	
	private int nType;
	private String sDesc;

	private FXOrderType(int nType, String sDesc)
	{
		this.nType = nType;
		this.sDesc = sDesc;
	}
	

		
	@Override
	public String toString()		{ return sDesc; }
	/**
	 * The hash equals the code, and instances are compared by identity.
	 */
	@Override
	public int hashCode()			{ return nType; }
	public int getType()			{ return nType; }
	/**
	 * Returns the matching constant or null for an unknown code; 5 gives LIMIT_GTC, while 0 or 6
	 * gives null.
	 */
	public static FXOrderType getOrderType(int nType)
	{
		return nType == 1 ? MARKET_AUTO :
			   nType == 2 ? DEALER_ACCEPT :
			   nType == 3 ? LIMIT_DAILY :
			   nType == 4 ? LIMIT_GTF :
			   nType == 5 ? LIMIT_GTC :
			   nType == 7 ? LIMIT_TIME_ORDER :
			   nType == 8 ? OPTION : null;
	}
}
