package com.zalrilio.trade;

/**
 * Order side; getType() is the code sent to the server (0 buy, 1 sell).
 */
public enum OrderSide {
	BUY(0, "Buy"),
	SELL(1, "Sell");

	private final int nType;
	private final String sDesc;

	private OrderSide(int nType, String sDesc) {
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
