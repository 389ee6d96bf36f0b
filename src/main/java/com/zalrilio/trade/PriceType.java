package com.zalrilio.trade;

/**
 * Market order price type; WITH_VAR lets the server fill within the given price deviation.
 */
public enum PriceType {
	PROVIDED_PRICE(0),
	PROVIDED_PRICE_WITH_VAR(1);

	private final int nType;

	private PriceType(int nType) {
		this.nType = nType;
	}

	public int getType() {
		return nType;
	}
}
