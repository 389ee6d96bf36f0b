/*
 * Plain mutable holder for one market order reply: each property is a nullable wrapper that its
 * setter stores and its getter returns unchanged, with no checks, copying or link between
 * properties. Callers that unbox an Integer or Boolean getter into a primitive get a
 * NullPointerException when that property was never set.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;

/**
 * Reply of a market order open or settle, built by RequestManager from the first result row.
 * Every property is null when the server did not send its tag.
 */
public class MarketOrderReply {

	private Integer result;
	private Integer reply;
	private String message;
	private Integer ticket;
	private Integer limitVariation;
	/**
	 * Boolean rather than boolean, so there are three states: true, false, or unset (null).
	 */
	private Boolean manual;
	private Integer order;
	/**
	 * Prices are BigDecimal so their decimal digits are kept exactly, with no binary rounding.
	 */
	private BigDecimal orderPrice;
	/**
	 * Kept as the raw String; nothing here parses or splits it.
	 */
	private String settleExecutions;
	private BigDecimal settlePrice;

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

	public Integer getLimitVariation() {
		return limitVariation;
	}

	public void setLimitVariation(Integer limitVariation) {
		this.limitVariation = limitVariation;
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

	public BigDecimal getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(BigDecimal orderPrice) {
		this.orderPrice = orderPrice;
	}

	public String getSettleExecutions() {
		return settleExecutions;
	}

	public void setSettleExecutions(String settleExecutions) {
		this.settleExecutions = settleExecutions;
	}

	public BigDecimal getSettlePrice() {
		return settlePrice;
	}

	public void setSettlePrice(BigDecimal settlePrice) {
		this.settlePrice = settlePrice;
	}
}
