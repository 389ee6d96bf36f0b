package com.zalrilio.trade;

import java.math.BigDecimal;

/**
 * Reply of a double-no-touch option order (option type 11), named after the record tags: the
 * general option order's properties plus the triggers and renewal. Every property is null when
 * the server did not send its tag; dtProcessed null means the order is still pending.
 */
public class DNTOptionOrderReply extends GenOptionOrderReply {

	private BigDecimal numHiTrigger;
	private BigDecimal numLoTrigger;
	private Integer nRenewable;

	public BigDecimal getNumHiTrigger() {
		return numHiTrigger;
	}

	public void setNumHiTrigger(BigDecimal numHiTrigger) {
		this.numHiTrigger = numHiTrigger;
	}

	public BigDecimal getNumLoTrigger() {
		return numLoTrigger;
	}

	public void setNumLoTrigger(BigDecimal numLoTrigger) {
		this.numLoTrigger = numLoTrigger;
	}

	public Integer getnRenewable() {
		return nRenewable;
	}

	public void setnRenewable(Integer nRenewable) {
		this.nRenewable = nRenewable;
	}
}
