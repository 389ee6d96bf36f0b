/*
 * Defines a fixed set of order close statuses, each pairing an integer code with display text. The
 * shared constants are built by the private constructor, so the instances declared here are the
 * only ones. Callers turn a stored code back into its constant with getCloseStatusType, which
 * tests each constant's code in turn. toString and getsDesc give the text, and hashCode and
 * getType give the code.
 */
package com.zalrilio.model;

public class FXOrderCloseStatusType {
	public final static FXOrderCloseStatusType ACTIVE 					= new FXOrderCloseStatusType(1, "Active");
	public final static FXOrderCloseStatusType DONE 					= new FXOrderCloseStatusType(2, "Done");
	public final static FXOrderCloseStatusType CANCELLED 				= new FXOrderCloseStatusType(3, "Cancelled");
	public final static FXOrderCloseStatusType DEALER_PENDING 			= new FXOrderCloseStatusType(4, "Dealer Pending");
	public final static FXOrderCloseStatusType REQUOTE 					= new FXOrderCloseStatusType(5, "Requote");
	public final static FXOrderCloseStatusType CLIENT_PENDING 			= new FXOrderCloseStatusType(6, "Client Pending");
	public final static FXOrderCloseStatusType REJECT 					= new FXOrderCloseStatusType(7, "Rejected");
	public final static FXOrderCloseStatusType CANCELLING 				= new FXOrderCloseStatusType(8, "Cancelling");
	public final static FXOrderCloseStatusType TIMEOUT 					= new FXOrderCloseStatusType(9, "Time Out");
	public final static FXOrderCloseStatusType UNDONE 					= new FXOrderCloseStatusType(10, "Undone");
	public final static FXOrderCloseStatusType PROCESSING 				= new FXOrderCloseStatusType(11, "Processing");
	
	/**
	 * Codes jump from 11 to 420 and 430. The lookup compares exact values, so the gap needs no
	 * filler constants.
	 */
	public final static FXOrderCloseStatusType INSUFFICIENT_EM_CANCELLED = new FXOrderCloseStatusType(420, "Insufficient EM, Cancelled");
	public final static FXOrderCloseStatusType DEALER_HOLD_PENDING_CONVERSION = new FXOrderCloseStatusType(430, "Dealer Hold, Pending Conversion");

	
	private String sDesc;
	private int nType;
	/**
	 * Private, so no instances can be created outside the constants above.
	 */
	private FXOrderCloseStatusType(int nType, String sDesc){
		this.nType = nType;
		this.sDesc = sDesc;
	}
	
	@Override
	public String toString(){
		return this.sDesc;
	}
	
	/**
	 * Returns the raw code, so constants with distinct codes hash distinctly. equals is inherited
	 * from Object, so two references are equal only when they are the same constant.
	 */
	@Override
	public int hashCode(){
		return nType;
	}
	
	public int getType(){
		return nType;
	}
	
	/**
	 * The ternary chain is tested top to bottom and the first match wins. A code such as 420 fails
	 * the eleven checks for codes 1 to 11 and returns INSUFFICIENT_EM_CANCELLED. An unlisted code
	 * such as 0 or 12 falls through to null, so callers must handle null.
	 */
	public static FXOrderCloseStatusType getCloseStatusType(int nType){
		return nType == ACTIVE.getType()				?ACTIVE:
			   nType == DONE.getType()		 			?DONE: 
			   nType == CANCELLED.getType()				?CANCELLED:
			   nType == DEALER_PENDING.getType()		?DEALER_PENDING:
			   nType == REQUOTE.getType()				?REQUOTE:
			   nType == CLIENT_PENDING.getType()		?CLIENT_PENDING:
			   nType == REJECT.getType()				?REJECT:
			   nType == CANCELLING.getType()			?CANCELLING:
			   nType == TIMEOUT.getType()				?TIMEOUT:
			   nType == UNDONE.getType()				?UNDONE:
			   nType == PROCESSING.getType()			?PROCESSING:
			   nType == INSUFFICIENT_EM_CANCELLED.getType() ?INSUFFICIENT_EM_CANCELLED:
			   nType == DEALER_HOLD_PENDING_CONVERSION.getType() ?DEALER_HOLD_PENDING_CONVERSION:null;
		
	}
	
	public String getsDesc() {
		return sDesc;
	}

}
