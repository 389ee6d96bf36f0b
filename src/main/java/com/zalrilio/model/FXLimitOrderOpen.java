/*
 * Holds one open limit order by copying named tags from an NRecord into the fields of
 * FXLimitOrderModel, then exposing them through getters. The record constructor also sets sObjName
 * to "FXLimitOpen". The no-argument constructor sets nothing. Two getters convert stored codes:
 * the order type goes through FXOrderType, and the status goes through FXLimitOrderOpenStatusType,
 * which yields null for a null or unlisted code.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXLimitOrderModel;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXLimitOrderOpen extends FXLimitOrderModel {

	public static final String OBJECT_NAME = "FXLimitOpen";

	/**
	 * Leaves sObjName and every field unset, so all getters return whatever FXLimitOrderModel
	 * starts them with.
	 */
	public FXLimitOrderOpen() {
	}

	public FXLimitOrderOpen(NRecord rec) throws FieldNotFoundException {
		// The object name is set before any tag is read. Any FieldNotFoundException from a later
		// read then ends construction.
		sObjName = OBJECT_NAME;

		nLimitOpenID = rec.getLongValueByTag("nLimitOpenID");
		nID = rec.getLongValueByTag("nID");
		nOrder = rec.getIntValueByTag("nOrder");
		nTicket = rec.getIntValueByTag("nTicket");
		dtCreate = rec.getTimestampValueByTag("dtCreate");
		dtCreateTrade = rec.getDateValueByTag("dtCreateTrade");
		dtOutstanding = rec.getTimestampValueByTag("dtOutstanding");
		dtOutstandingTrade = rec.getDateValueByTag("dtOutstandingTrade");
		sClientCode = rec.getStringValueByTag("sClientCode");
		nMarketCode = rec.getIntValueByTag("nMarketCode");
		nSide = rec.getIntValueByTag("nSide");
		nSize = rec.getDecimalValueByTag("nSize");
		nFilledSize = rec.getDecimalValueByTag("nFilledSize");
		nRemainSize = rec.getDecimalValueByTag("nRemainSize");
		nOrderType = rec.getIntValueByTag("nOrderType");
		numLimitPrice = rec.getDecimalValueByTag("numLimitPrice");
		numStopPrice = rec.getDecimalValueByTag("numStopPrice");
		numStopLoss = rec.getDecimalValueByTag("numStopLoss");
		numTakeProfit = rec.getDecimalValueByTag("numTakeProfit");
		nOrderStatusType = rec.getIntValueByTag("nOrderStatusType");
		dtLimitReached = rec.getTimestampValueByTag("dtLimitReached");
		dtLimitReachedTrade = rec.getDateValueByTag("dtLimitReachedTrade");
		numUpperBarrier = rec.getDecimalValueByTag("numUpperBarrier");
		numLowerBarrier = rec.getDecimalValueByTag("numLowerBarrier");
		dtActivated = rec.getTimestampValueByTag("dtActivated");

		// The product name is read from the "sProductName" tag here, while FXHistoricalOrder reads
		// it from "sDescription".
		sProductName = rec.getStringValueByTag("sProductName");
		nDecimal = rec.getIntValueByTag("nDecimal");

		sAgentCode = rec.getStringValueByTag("sAgentCode");
		nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");

		nChangeID = rec.getIntValueByTag("nChangeID");
	}

	public Long getLimitOpenID() {
		return nLimitOpenID;
	}

	public Long getID() {
		return nID;
	}

	/**
	 * The open order number is the value of the "nOrder" tag, not a separate open-order field.
	 */
	public Integer getOpenOrder() {
		return nOrder;
	}

	public Integer getLimitOpenTicket() {
		return nTicket;
	}

	public Timestamp getCreate() {
		return dtCreate;
	}

	public Date getCreateTrade() {
		return dtCreateTrade;
	}

	public Timestamp getOpen() {
		return dtOutstanding;
	}

	public Date getOpenTrade() {
		return dtOutstandingTrade;
	}

	public String getClientCode() {
		return sClientCode;
	}

	public Integer getMarketCode() {
		return nMarketCode;
	}

	public Integer getSide() {
		return nSide;
	}

	public BigDecimal getLot() {
		return nSize;
	}

	public BigDecimal getFilled() {
		return nFilledSize;
	}

	public BigDecimal getRemain() {
		return nRemainSize;
	}

	public FXOrderType getLimitOrderType() {
		// No null check is made here, unlike the status getter below; the conversion of the code
		// is left wholly to FXOrderType.getOrderType.
		return FXOrderType.getOrderType(nOrderType);
	}

	public BigDecimal getLimitPrice() {
		return numLimitPrice;
	}

	public BigDecimal getStopPrice() {
		return numStopPrice;
	}

	public BigDecimal getStopLoss() {
		return numStopLoss;
	}

	public BigDecimal getTakeProfit() {
		return numTakeProfit;
	}

	public FXLimitOrderOpenStatusType getLimitOrderStatusType() {
		// A null status code gives null without a lookup. Otherwise the lookup itself returns null
		// for unlisted codes. For example, 9 gives EFFECTIVE and 2 gives null.
		return (nOrderStatusType == null) ? null : FXLimitOrderOpenStatusType
				.getLimitOpenStatusType(nOrderStatusType.intValue());
	}

	public Timestamp getLimitReached() {
		return dtLimitReached;
	}

	public Date getLimitReachedTrade() {
		return dtLimitReachedTrade;
	}

	public BigDecimal getUpperBarrier() {
		return numUpperBarrier;
	}

	public BigDecimal getLowerBarrier() {
		return numLowerBarrier;
	}

	public Timestamp getActivated() {
		return dtActivated;
	}

	public String getProductName() {
		return sProductName;
	}

	public Integer getDecimal() {
		return nDecimal;
	}

	public String getAgentCode() {
		return sAgentCode;
	}

	public Integer getAgentGroupType() {
		return nAgentGroupType;
	}

	public Integer getChangeID() {
		return nChangeID;
	}

}
