/*
 * Defines a fixed set of open-order status constants, each pairing a numeric code with display
 * text, and resolves a code back to its shared constant. The private constructor keeps the set
 * closed, so lookups and reference equality both rely on these instances.
 */
package com.zalrilio.model;

public class FXOrderOpenStatusType 
{
	public static final FXOrderOpenStatusType OUTSTANDING = new FXOrderOpenStatusType(1, "Outstanding");
	public static final FXOrderOpenStatusType PARTIALLY_CLOSED = new FXOrderOpenStatusType(2, "Partially Closed");
	public static final FXOrderOpenStatusType FULLY_CLOSED = new FXOrderOpenStatusType(3, "Fully Closed");
	public static final FXOrderOpenStatusType CANCELLED = new FXOrderOpenStatusType(4, "Cancelled");
	public static final FXOrderOpenStatusType DEALER_PENDING = new FXOrderOpenStatusType(5, "Dealer Pending");
	public static final FXOrderOpenStatusType REQUOTE = new FXOrderOpenStatusType(6, "Requote");
	public static final FXOrderOpenStatusType CLIENT_PENDING = new FXOrderOpenStatusType(7, "Client Pending");
	public static final FXOrderOpenStatusType REJECTED = new FXOrderOpenStatusType(8, "Rejected");
	public static final FXOrderOpenStatusType OPENED = new FXOrderOpenStatusType(9, "Opened");
	public static final FXOrderOpenStatusType TIMEOUT = new FXOrderOpenStatusType(10, "Timeout");
	public static final FXOrderOpenStatusType PROCESSING = new FXOrderOpenStatusType(11, "Processing");
	/**
	 * Codes 12 through 319 have no constant; 320 is the only value outside the run from 1 to 11.
	 */
	public static final FXOrderOpenStatusType INSUFFICIENT_EM_CANCELLED= new FXOrderOpenStatusType(320, "Insufficient EM, Cancelled");
	
	private int nType;
	private String sDesc;

	private FXOrderOpenStatusType(int nType, String sDesc)
	{
		this.nType = nType;
		this.sDesc = sDesc;
	}
	

		
	@Override
	public String toString()		{ return sDesc; }
	/**
	 * The hash is the code itself; equality stays reference-based, which works because every
	 * lookup returns one of these shared instances.
	 */
	@Override
	public int hashCode()			{ return nType; }
	public int getType()			{ return nType; }
	/**
	 * Returns the matching constant or null for any unknown code; for example, 7 gives
	 * CLIENT_PENDING and 12 gives null.
	 */
	public static FXOrderOpenStatusType getOpenStatusType(int nType)
	{
		return nType == 1 ? OUTSTANDING :
			   nType == 2 ? PARTIALLY_CLOSED :
			   nType == 3 ? FULLY_CLOSED :
			   nType == 4 ? CANCELLED :
			   nType == 5 ? DEALER_PENDING :
			   nType == 6 ? REQUOTE :
			   nType == 7 ? CLIENT_PENDING :
			   nType == 8 ? REJECTED :
			   nType == 9 ? OPENED :
			   nType == 10 ? TIMEOUT :
			   nType == 11 ? PROCESSING :
			   nType == 320 ? INSUFFICIENT_EM_CANCELLED : null;
	}
	
	public String getsDesc()			{ return sDesc; }
}
