/*
 * Plain mutable holder for one option order reply: each property is a nullable wrapper that its
 * setter stores and its getter returns unchanged, with no checks or copying. Unboxing an unset
 * Integer or Boolean property into a primitive throws a NullPointerException.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;

/**
 * Reply of an option order open, built by RequestManager from the first result row.
 * Every property is null when the server did not send its tag.
 */
public class OptionOrderReply {

	private Integer result;
	private Integer reply;
	private String message;
	private Integer ticket;
	/**
	 * Boolean, so it can be true, false, or unset (null).
	 */
	private Boolean manual;
	private Integer order;
	/**
	 * Strike values are BigDecimal so their decimal digits are kept exactly; nothing here links
	 * price and level.
	 */
	private BigDecimal strikePrice;
	private BigDecimal strikeLevel;

	public Integer getResult() {
		return result;
	}

	public void setResult(Integer result) {
		this.result = result;
	}

	public Integer getReply() {
		return reply;
	}

	public void setReply(Integer reply) {
		this.reply = reply;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getTicket() {
		return ticket;
	}

	public void setTicket(Integer ticket) {
		this.ticket = ticket;
	}

	public Boolean getManual() {
		return manual;
	}

	public void setManual(Boolean manual) {
		this.manual = manual;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public BigDecimal getStrikePrice() {
		return strikePrice;
	}

	public void setStrikePrice(BigDecimal strikePrice) {
		this.strikePrice = strikePrice;
	}

	public BigDecimal getStrikeLevel() {
		return strikeLevel;
	}

	public void setStrikeLevel(BigDecimal strikeLevel) {
		this.strikeLevel = strikeLevel;
	}
}
