/*
 * Defines a fixed set of option status values, each pairing an integer code with display text.
 * getOptionStatusType turns a stored code into one of these shared constants: codes 1 to 10 each
 * have a constant, and any other code gives UNKNOWN (-1). toString returns only the text, so
 * EXPIRING_WITH_HIT and EXPIRED_WITH_HIT print the same as EXPIRING and EXPIRED, and only getnType
 * tells them apart. equals is not overridden, so comparisons are by identity and only work for the
 * constants returned here.
 */
package com.zalrilio.model;

public class FXGeneralOptionStatusType {

	public static final FXGeneralOptionStatusType WAITING = new FXGeneralOptionStatusType(1, "Waiting");
	public static final FXGeneralOptionStatusType EFFECTIVE = new FXGeneralOptionStatusType(2, "Effective");
	public static final FXGeneralOptionStatusType HIT = new FXGeneralOptionStatusType(3, "Hit");
	public static final FXGeneralOptionStatusType EXERCISED = new FXGeneralOptionStatusType(4, "Exercised");
	public static final FXGeneralOptionStatusType EXPIRING = new FXGeneralOptionStatusType(5, "Expiring");
	public static final FXGeneralOptionStatusType EXPIRED = new FXGeneralOptionStatusType(6, "Expired");
	public static final FXGeneralOptionStatusType VOID = new FXGeneralOptionStatusType(7, "Void");
	public static final FXGeneralOptionStatusType FULLY_SETTLED = new FXGeneralOptionStatusType(8, "Fully Settled");

	/**
	 * These reuse the text "Expiring" and "Expired", so any display built from toString or
	 * getsDesc cannot separate them from codes 5 and 6.
	 */
	public static final FXGeneralOptionStatusType EXPIRING_WITH_HIT = new FXGeneralOptionStatusType(9, "Expiring");
	public static final FXGeneralOptionStatusType EXPIRED_WITH_HIT = new FXGeneralOptionStatusType(10, "Expired");
	/**
	 * Fallback for every code outside 1 to 10, including 0 and negative codes. Its own code of -1
	 * is not handled by a case, so -1 also maps back to UNKNOWN through the default branch.
	 */
	public static final FXGeneralOptionStatusType UNKNOWN = new FXGeneralOptionStatusType(-1, "Unknown");

	private int nType;
	private String sDesc;

	/**
	 * The constructor is public, so callers can build further instances, but those are never
	 * returned by getOptionStatusType and are never equal to the constants.
	 */
	public FXGeneralOptionStatusType(int nType, String sDesc) {

		this.nType = nType;
		this.sDesc = sDesc;
	}

	@Override
	public String toString() {

		return sDesc;
	}

	@Override
	public int hashCode() {

		// The code is the hash, so distinct constants hash apart, while equality stays by identity
		// because equals is inherited from Object.
		return nType;
	}

	public static FXGeneralOptionStatusType getOptionStatusType(int nType) {

		FXGeneralOptionStatusType result;

		// For example, 9 gives EXPIRING_WITH_HIT, whose toString is "Expiring", and 11 gives
		// UNKNOWN; this method never returns null.
		switch (nType) {
		case 1:
			result = FXGeneralOptionStatusType.WAITING;
			break;
		case 2:
			result = FXGeneralOptionStatusType.EFFECTIVE;
			break;
		case 3:
			result = FXGeneralOptionStatusType.HIT;
			break;
		case 4:
			result = FXGeneralOptionStatusType.EXERCISED;
			break;
		case 5:
			result = FXGeneralOptionStatusType.EXPIRING;
			break;
		case 6:
			result = FXGeneralOptionStatusType.EXPIRED;
			break;
		case 7:
			result = FXGeneralOptionStatusType.VOID;
			break;
		case 8:
			result = FXGeneralOptionStatusType.FULLY_SETTLED;
			break;
		case 9:
			result = FXGeneralOptionStatusType.EXPIRING_WITH_HIT;
			break;
		case 10:
			result = FXGeneralOptionStatusType.EXPIRED_WITH_HIT;
			break;
		default:
			result = FXGeneralOptionStatusType.UNKNOWN;
			break;
		}

		return result;
	}

	public int getnType() {
		return nType;
	}

	public String getsDesc() {
		return sDesc;
	}

}
