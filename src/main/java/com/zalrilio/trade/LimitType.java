package com.zalrilio.trade;

/**
 * Limit order validity. getType() is the order type the workers take (1, 2, 3); LimitOrderWorker
 * and MarketOrderWorker turn it into the wire codes 3 (Daily), 4 (GTF) and 5 (GTC).
 */
public enum LimitType {
	DAILY(1),
	GTF(2),
	GTC(3);

	private final int nType;

	private LimitType(int nType) {
		this.nType = nType;
	}

	public int getType() {
		return nType;
	}
}
