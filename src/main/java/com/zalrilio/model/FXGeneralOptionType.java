/*
 * Defines the option product kinds as seven fixed constants with codes 2 to 8, each with display
 * text. The private constructor means these are the only instances, so identity comparison is
 * enough. getOptionType maps a stored code back to its constant and returns null for every other
 * code.
 */
package com.zalrilio.model;

public class FXGeneralOptionType {

	public static final FXGeneralOptionType VANILLA = new FXGeneralOptionType(2, "Vanilla");
	public static final FXGeneralOptionType BARRIER_KO = new FXGeneralOptionType(3, "Barrier KO");
	public static final FXGeneralOptionType BARRIER_KI = new FXGeneralOptionType(4, "Barrier KI");
	public static final FXGeneralOptionType BARRIER_KIKO = new FXGeneralOptionType(5, "Barrier KIKO");
	public static final FXGeneralOptionType ONE_TOUCH = new FXGeneralOptionType(6, "One Touch Option");
	public static final FXGeneralOptionType NO_TOUCH = new FXGeneralOptionType(7, "No Touch Option");
	public static final FXGeneralOptionType BINARY = new FXGeneralOptionType(8, "Binary");

	/**
	 * The numeric code stored with the type; getType exposes it and hashCode reuses it.
	 */
	private int nType;
	private String sDesc;

	private FXGeneralOptionType(int nType, String sDesc) {

		this.nType = nType;
		this.sDesc = sDesc;
	}

	@Override
	public String toString() {

		return sDesc;
	}

	@Override
	public int hashCode() {

		return nType;
	}

	public int getType() {

		return nType;
	}

	public static FXGeneralOptionType getOptionType(int nType) {
		// The result starts as null and stays null unless a branch matches. Code 1, 0, 9 and
		// negative codes all return null, so callers must check before calling toString.
		FXGeneralOptionType result = null;
		// Each branch tests one exact code; for example, 5 gives BARRIER_KIKO, whose text is
		// "Barrier KIKO".
		if (nType == 2) {
			result = FXGeneralOptionType.VANILLA;
		}
		else if (nType == 3) {
			result = FXGeneralOptionType.BARRIER_KO;	
		}
		else if (nType == 4) {
			result = FXGeneralOptionType.BARRIER_KI;
		}
		else if (nType == 5) {
			result = FXGeneralOptionType.BARRIER_KIKO;
		}
		else if (nType == 6) {
			result = FXGeneralOptionType.ONE_TOUCH;
		}
		else if (nType == 7) {
			result = FXGeneralOptionType.NO_TOUCH;
		}
		else if (nType == 8) {
			result = FXGeneralOptionType.BINARY;
		}
		return result;
	}

	public String getsDesc() {
		return sDesc;
	}

}
