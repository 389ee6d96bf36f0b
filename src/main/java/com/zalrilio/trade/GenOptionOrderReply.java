/*
 * A plain bean filled from an option order reply record, one setter per tag, and read back by the
 * caller. It keeps no invariants between fields and does no validation or copying, so what a
 * setter is given is exactly what its getter returns. DNTOptionOrderReply extends it with its
 * trigger fields, so every property here also belongs to a double-no-touch reply.
 */
package com.zalrilio.trade;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * Reply of a general option order (option types 12, 8 and 2), named after the record tags.
 * Every property is null when the server did not send its tag; dtProcessed null means the order
 * is still pending.
 */
public class GenOptionOrderReply {

	/**
	 * All numbers are boxed, so an absent tag stays null; unboxing a null into an int or long
	 * throws NullPointerException, so callers must check first.
	 */
	private Integer nReply;
	private String sMessage;
	private Integer nOrder;
	private String sClientCode;
	private Integer nBranchCode;
	private String sAgentCode;
	/**
	 * nID is the only Long here, while all other integer fields are Integer.
	 */
	private Long nID;
	/**
	 * The three dates are java.sql.Date, a subclass of java.util.Date, so they can be passed
	 * wherever a java.util.Date is expected.
	 */
	private Date dtProcessed;
	private Date dtProcessedTrade;
	private Integer nMarketCode;
	/**
	 * Money, rate and price fields are BigDecimal, so they keep the server's exact decimal value;
	 * nDecimal and nReturnRateDecimal are kept as separate fields.
	 */
	private BigDecimal numCommission;
	private String sProductName;
	private Integer nDecimal;
	private BigDecimal numInvestmentAmount;
	private Integer nStructID;
	private String sPeriodDuration;
	private Integer nInvestID;
	private Integer nInvestSeq;
	private Date dtOptionExpiry;
	private BigDecimal numPayoutRate;
	private BigDecimal numPayout;
	private Integer nOptionStatusType;
	private Integer nOptionType;
	private Integer nReturnRateDecimal;
	private BigDecimal numStrike;

	public Integer getnReply() {
		return nReply;
	}

	public void setnReply(Integer nReply) {
		this.nReply = nReply;
	}

	public String getsMessage() {
		return sMessage;
	}

	public void setsMessage(String sMessage) {
		this.sMessage = sMessage;
	}

	public Integer getnOrder() {
		return nOrder;
	}

	public void setnOrder(Integer nOrder) {
		this.nOrder = nOrder;
	}

	public String getsClientCode() {
		return sClientCode;
	}

	public void setsClientCode(String sClientCode) {
		this.sClientCode = sClientCode;
	}

	public Integer getnBranchCode() {
		return nBranchCode;
	}

	public void setnBranchCode(Integer nBranchCode) {
		this.nBranchCode = nBranchCode;
	}

	public String getsAgentCode() {
		return sAgentCode;
	}

	public void setsAgentCode(String sAgentCode) {
		this.sAgentCode = sAgentCode;
	}

	public Long getnID() {
		return nID;
	}

	public void setnID(Long nID) {
		this.nID = nID;
	}

	/**
	 * Returns the same Date object that was set, so a caller that mutates it changes this reply
	 * too.
	 */
	public Date getDtProcessed() {
		return dtProcessed;
	}

	/**
	 * The reference is stored as given, without a copy; null marks the order as pending.
	 */
	public void setDtProcessed(Date dtProcessed) {
		this.dtProcessed = dtProcessed;
	}

	public Date getDtProcessedTrade() {
		return dtProcessedTrade;
	}

	public void setDtProcessedTrade(Date dtProcessedTrade) {
		this.dtProcessedTrade = dtProcessedTrade;
	}

	public Integer getnMarketCode() {
		return nMarketCode;
	}

	public void setnMarketCode(Integer nMarketCode) {
		this.nMarketCode = nMarketCode;
	}

	public BigDecimal getNumCommission() {
		return numCommission;
	}

	public void setNumCommission(BigDecimal numCommission) {
		this.numCommission = numCommission;
	}

	public String getsProductName() {
		return sProductName;
	}

	public void setsProductName(String sProductName) {
		this.sProductName = sProductName;
	}

	public Integer getnDecimal() {
		return nDecimal;
	}

	public void setnDecimal(Integer nDecimal) {
		this.nDecimal = nDecimal;
	}

	public BigDecimal getNumInvestmentAmount() {
		return numInvestmentAmount;
	}

	public void setNumInvestmentAmount(BigDecimal numInvestmentAmount) {
		this.numInvestmentAmount = numInvestmentAmount;
	}

	public Integer getnStructID() {
		return nStructID;
	}

	public void setnStructID(Integer nStructID) {
		this.nStructID = nStructID;
	}

	public String getsPeriodDuration() {
		return sPeriodDuration;
	}

	public void setsPeriodDuration(String sPeriodDuration) {
		this.sPeriodDuration = sPeriodDuration;
	}

	public Integer getnInvestID() {
		return nInvestID;
	}

	public void setnInvestID(Integer nInvestID) {
		this.nInvestID = nInvestID;
	}

	public Integer getnInvestSeq() {
		return nInvestSeq;
	}

	public void setnInvestSeq(Integer nInvestSeq) {
		this.nInvestSeq = nInvestSeq;
	}

	public Date getDtOptionExpiry() {
		return dtOptionExpiry;
	}

	/**
	 * Stored by reference like the other dates, so later changes to the passed Date show up here.
	 */
	public void setDtOptionExpiry(Date dtOptionExpiry) {
		this.dtOptionExpiry = dtOptionExpiry;
	}

	public BigDecimal getNumPayoutRate() {
		return numPayoutRate;
	}

	public void setNumPayoutRate(BigDecimal numPayoutRate) {
		this.numPayoutRate = numPayoutRate;
	}

	public BigDecimal getNumPayout() {
		return numPayout;
	}

	public void setNumPayout(BigDecimal numPayout) {
		this.numPayout = numPayout;
	}

	public Integer getnOptionStatusType() {
		return nOptionStatusType;
	}

	public void setnOptionStatusType(Integer nOptionStatusType) {
		this.nOptionStatusType = nOptionStatusType;
	}

	public Integer getnOptionType() {
		return nOptionType;
	}

	/**
	 * The type selects the kind of option, such as 12, 8 or 2 for this class and 11 for
	 * DNTOptionOrderReply; the bean itself accepts any value.
	 */
	public void setnOptionType(Integer nOptionType) {
		this.nOptionType = nOptionType;
	}

	public Integer getnReturnRateDecimal() {
		return nReturnRateDecimal;
	}

	public void setnReturnRateDecimal(Integer nReturnRateDecimal) {
		this.nReturnRateDecimal = nReturnRateDecimal;
	}

	public BigDecimal getNumStrike() {
		return numStrike;
	}

	/**
	 * Like every setter here, a null clears the strike, which a reader cannot tell apart from a
	 * tag the server never sent.
	 */
	public void setNumStrike(BigDecimal numStrike) {
		this.numStrike = numStrike;
	}
}
