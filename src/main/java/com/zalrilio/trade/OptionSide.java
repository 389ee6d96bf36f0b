package com.zalrilio.trade;

/**
 * Option side; the codes repeat per option kind (call/put, touch, no-touch), so the kind is
 * chosen by the caller and getType() alone does not identify a constant.
 */
public enum OptionSide {
	CALL_OPTION(0, "Call Option"),
	PUT_OPTION(1, "Put Option"),
	UP_TOUCH(0, "Up-Touch"),
	DOWN_TOUCH(1, "Down-Touch"),
	NO_UP_TOUCH(0, "No Up-Touch"),
	NO_DOWN_TOUCH(1, "No Down-Touch");

	private final int nType;
	private final String sDesc;

	private OptionSide(int nType, String sDesc) {
		this.nType = nType;
		this.sDesc = sDesc;
	}

	public int getType() {
		return nType;
	}

	@Override
	public String toString() {
		return sDesc;
	}
}
