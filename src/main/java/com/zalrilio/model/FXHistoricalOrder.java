/*
 * Holds one historical FX order read from an NRecord, either as its open side or as a settlement,
 * chosen by the type passed in. The constructor reads the fields both kinds share, then the OPEN-
 * or CLOSE-specific ones, and rejects any other type. Getters for settlement-only data return null
 * when the type is OPEN. Price getters round to the record's decimal count. Equality pairs nID
 * with nSettleID, and the hash uses nID alone.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXOrderModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class FXHistoricalOrder extends FXOrderModel {

	public static final String OPEN_OBJECT_NAME = "FXOrderModel";
	public static final String SETTLE_OBJECT_NAME = "FXOrderSettle";	

	/**
	 * Created empty in the constructor and returned as-is by getNotContainedColumnList; nothing in
	 * this class adds to it.
	 */
	private ArrayList listNotContainedColumn;
	/**
	 * Decimal count taken from the "nDecimal" tag. It is the scale used by getOpenPrice,
	 * getClosePrice, getStrikeLevel and getSpotPrice.
	 */
	private int nCalcDecimal;

	public FXHistoricalOrder(int nType, NRecord rec) throws FieldNotFoundException, MessageException {

		listNotContainedColumn = new ArrayList();
		this.nType = nType;

		dtCreate = rec.getTimestampValueByTag("dtCreate");
		dtCreateTrade = rec.getDateValueByTag("dtCreateTrade");
		sClientCode = rec.getStringValueByTag("sClientCode");
		sAgentCode = rec.getStringValueByTag("sAgentCode");
		sProductName = rec.getStringValueByTag("sDescription");
		nMarketCode = rec.getIntValueByTag("nMarketCode");
		// nOpenSide feeds nSide below. For CLOSE, 1 - side maps open side 0 to 1 and 1 to 0; OPEN
		// keeps the value unchanged; a null open side leaves nSide null.
		nOpenSide = rec.getIntValueByTag("nOpenSide");
		// a settle order takes the opposite side of the open order
		nSide = (nOpenSide == null) ? null : Integer.valueOf((nType == CLOSE) ? 1 - nOpenSide.intValue() 
                : nOpenSide.intValue());
		nSize = rec.getDecimalValueByTag("nSize");
		nTicket = rec.getIntValueByTag("nTicket");
		numOpenPrice = rec.getDecimalValueByTag("numOpenPrice");
		nOpenOrder = rec.getIntValueByTag("nOpenOrder");
		// When the open order number is missing or zero, the "nOrder" tag is used instead, so
		// getOpenOrder still returns a number.
		if (nOpenOrder==null || nOpenOrder.equals(0)){
			nOpenOrder = rec.getIntValueByTag("nOrder");
		}
		nID = rec.getLongValueByTag("nID");
		nCalcDecimal = rec.getIntValueByTag("nDecimal");
		nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");
		numPremium = rec.getDecimalValueByTag("numPremium");
		dtOptionExpiry = rec.getDateValueByTag("dtOptionExpiry");
		numPayoutRate = rec.getDecimalValueByTag("numPayoutRate");
		numStrikeLevel = rec.getDecimalValueByTag("numStrikeLevel"); 
		numSpotPrice = rec.getDecimalValueByTag("numSpotPrice");
		sExpiryDesc = rec.getStringValueByTag("sExpiryDesc");
		nOptionStatusType = rec.getIntValueByTag("nOptionStatusType");
		nOrderType = rec.getIntValueByTag("nOrderType");
		nOrderStatusType = rec.getIntValueByTag("nOrderStatusType");
		// The type branch runs after the shared fields are read. An unrecognised type throws
		// MessageException here, so nSourceType and sRefID below are not read for it.
		if (nType == OPEN) {
			initOpenOrder(rec);
		} else if (nType == CLOSE) {
			initSettleOrder(rec);
		} else {
			throw new MessageException("Unrecongronzied Type : " + nType);
		}

		nSourceType = rec.getIntValueByTag("nSourceType");
		sRefID = rec.getStringValueByTag("sRefID");
	}

	private void initOpenOrder(NRecord rec) throws FieldNotFoundException, MessageException {

		dtOutstanding = rec.getTimestampValueByTag("dtOutstanding");
		dtOpenTrade = rec.getDateValueByTag("dtOutstandingTrade");
	}

	/**
	 * Reads the settlement fields that getClose, getCloseTrade, getSettleID, getClosePrice,
	 * getCloseOrder and getPL return. Prices come from "numSettlePrice" and the order number from
	 * "nSettleOrder".
	 */
	private void initSettleOrder(NRecord rec) throws FieldNotFoundException, MessageException {

		dtExecute = rec.getTimestampValueByTag("dtExecute");
		dtExecuteTrade = rec.getDateValueByTag("dtExecuteTrade");
		nSettleID = rec.getIntValueByTag("nSettleID");
		numPrice = rec.getDecimalValueByTag("numSettlePrice");
		nOrder = rec.getIntValueByTag("nSettleOrder");
		numPL = rec.getDecimalValueByTag("numPL");
	}

	public Timestamp getCreate() {
		return dtCreate;
	}

	public Date getCreateTrade() {
		return dtCreateTrade;
	}

	public String getClientCode() {
		return sClientCode;
	}

	public String getAgentCode() {
		return sAgentCode;
	}

	public String getProductName() {
		return sProductName;
	}

	public Integer getSide() {
		return nSide;
	}

	public Integer getOpenSide() {
		return nOpenSide;
	}

	public BigDecimal getLot() {
		return nSize;
	}

	public Integer getTicket() {
		return nTicket;
	}
	
	public String getReference(){
		return sRefID;
	}

	public Integer getOpenOrder() {
		return nOpenOrder;
	}

	public Integer getCloseOrder() {
		// Settlement-only getters check nType rather than null fields, so an OPEN order always
		// reports null here.
		return (nType == OPEN) ? null : nOrder;
	}

	public Timestamp getOpen() {
		return dtOutstanding;
	}

	public Date getOpenTrade() {
		return dtOpenTrade;
	}

	public Timestamp getClose() {
		return (nType == OPEN) ? null : dtExecute;
	}

	public Date getCloseTrade() {
		return (nType == OPEN) ? null : dtExecuteTrade;
	}

	public Integer getMarketCode() {
		return nMarketCode;
	}

	public BigDecimal getOpenPrice() {
		// Rounds half up to nCalcDecimal places. For example, 1.23456 with 3 decimals gives 1.235.
		// A null price fails with a NullPointerException when setScale is called.
		return numOpenPrice.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal getClosePrice() {
		// numPrice is only filled by initSettleOrder, so the rounding is applied only for the
		// non-OPEN type.
		return (nType == OPEN) ? null : numPrice.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public Integer getOrderType() {
		return nOrderType;
	}

	public Integer getOrderStatusType() {
		return nOrderStatusType;
	}

	public Long getOpenID() {
		return nID;
	}

	public Integer getAgentGroupType() {
		return nAgentGroupType;
	}

	public BigDecimal getPremium() {
		return numPremium;
	}

	public Date getOptionExpiry() {
		return dtOptionExpiry;
	}

	public BigDecimal getPayoutRate() {
		return numPayoutRate;
	}

	public BigDecimal getStrikeLevel() {
		return numStrikeLevel.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal getSpotPrice() {
		return numSpotPrice.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public String getExpiryDesc() {
		return sExpiryDesc;
	}

	public Integer getOptionStatusType() {
		return nOptionStatusType;
	}

	public Integer getSourceType() {
		return nSourceType;
	}

	public Integer getSettleID() {
		return (nType == OPEN) ? null : nSettleID;
	}

	public BigDecimal getPL() {
		return (nType == OPEN) ? null : numPL;
	}

	public int getOpenClose() {
		return nType;
	}

	public String getObjName() {
		return sObjName;
	}

	public BigDecimal getOutstandingSize() {
		// This is the reverse of the settlement getters: a CLOSE record reports no outstanding
		// size, and an OPEN record reports its lot size.
		return (nType == CLOSE) ? null : nSize;
	}

	public ArrayList getNotContainedColumnList() {
		return listNotContainedColumn;
	}

	public boolean equals(Object obj) {
		// Two records are equal when their nID matches and their nSettleID values are both null or
		// are equal. Calling this on a record whose nID is null throws a NullPointerException.
		return (obj instanceof FXHistoricalOrder)? (((FXHistoricalOrder)obj).nID.equals(nID) && 
                (((FXHistoricalOrder)obj).nSettleID == null ? nSettleID == null : ((FXHistoricalOrder)obj).nSettleID.equals(nSettleID))) : false;
	}

	public String toString() {
		// Side 0 prints "Buy" and any other non-null side prints "Sell", with no space after the
		// market code. For example, CLOSE with nID 42, market 7, side 1 and price 1.2345 gives
		// "Type:Settle FXO:42 M:7Sell $: 1.2345". The price is shown unrounded, unlike
		// getClosePrice.
		return new StringBuilder("Type:").append(nType == OPEN?"Open":"Settle").
				append(" FXO:").append(nID).append(" M:").append(nMarketCode).append(nSide == null?"":nSide.intValue() == 0?"Buy":"Sell").
				append(nType == OPEN?"":" $: "+numPrice).
				toString();
	}

	public int hashCode() {
		// Uses only nID, so records that equals treats as equal always share a hash. Long ids are
		// truncated to their low 32 bits.
		return nID.intValue();
	}

}
