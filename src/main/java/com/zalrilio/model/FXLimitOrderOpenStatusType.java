/*
 * Defines the status values an open limit order can have, as five constants with sparse codes and
 * display text. The private constructor means only these instances exist, so identity comparison
 * suffices. getLimitOpenStatusType maps a stored code back to its constant.
 */
package com.zalrilio.model;

public class FXLimitOrderOpenStatusType {

	public static final FXLimitOrderOpenStatusType DONE = new FXLimitOrderOpenStatusType(1, "Done");
	public static final FXLimitOrderOpenStatusType CANCELLED = new FXLimitOrderOpenStatusType(4, "Cancelled");
	public static final FXLimitOrderOpenStatusType EFFECTIVE = new FXLimitOrderOpenStatusType(9, "Effective");
	public static final FXLimitOrderOpenStatusType LP_PENDING = new FXLimitOrderOpenStatusType(151, "LP Pending");
	public static final FXLimitOrderOpenStatusType CANCELLED_INSUFF_EM = new FXLimitOrderOpenStatusType(320, "Insufficient EM, Cancelled");

	/**
	 * The numeric status code; getType exposes it and hashCode reuses it, so each constant's hash
	 * is its code.
	 */
	private int nType;
	private String sDesc;

	private FXLimitOrderOpenStatusType(int nType, String sDesc) {

		this.nType = nType;
		this.sDesc = sDesc;
	}

	public String toString() {

		return sDesc;
	}

	public int hashCode() {

		return nType;
	}

	public int getType() {

		return nType;
	}

	/**
	 * Only codes 1, 4, 9, 151 and 320 map to a constant. Every other code returns null.
	 */
	public static FXLimitOrderOpenStatusType getLimitOpenStatusType(int nType) {
		// The conditional chain tests codes in order. For example, 151 fails the first three tests
		// and gives LP_PENDING, while 2 falls through every test to null.
		return (nType == 1) ? DONE : (nType == 4) ? CANCELLED : (nType == 9) ? EFFECTIVE : (nType == 151) ? LP_PENDING : (nType == 320) ? CANCELLED_INSUFF_EM : null;		
	}
	
	public String getsDesc() {
		return sDesc;
	}

}
