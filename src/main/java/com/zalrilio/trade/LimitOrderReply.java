package com.zalrilio.trade;

/**
 * Reply of a limit order open, amend or settle, built by RequestManager from the first result row.
 * Every property is null when the server did not send its tag.
 */
public class LimitOrderReply {

	private Integer result;
	private Integer reply;
	private String message;
	private Integer ticket;
	private Integer limitVariation;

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
}
