/*
 * Turns one settlement NRecord into an option order object on the same FXGeneralOptionOrderModel
 * base as the open-order class. It adds settlement data: settle ID, the linked open order,
 * execution and open times, prices, sides, EM, P/L and commissions. The constructor copies each
 * tag into an inherited field, and the getters return them. The settle type, settle status, option
 * status and option type go through lookup types. Several getters return the same field, so
 * changing one field affects more than one accessor.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXGeneralOptionOrderModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXGeneralOptionOrderSettle extends FXGeneralOptionOrderModel {
	public static final String OBJECT_NAME = "FXGeneralOptionOrderSettle";

	public FXGeneralOptionOrderSettle(NRecord rec)
			throws FieldNotFoundException, MessageException {
		this.sObjName = OBJECT_NAME;
		// nType 1 marks a settlement, against 0 in the open-order class.
		this.nType = 1;

		// Tags are read in sequence without containsTag checks. A lookup that throws aborts
		// construction.
		nOrder = rec.getIntValueByTag("nOrder");
		nTicket = rec.getIntValueByTag("nTicket");
		dtCreate = rec.getTimestampValueByTag("dtCreate");
		dtCreateTrade = rec.getDateValueByTag("dtCreateTrade");
		sClientCode = rec.getStringValueByTag("sClientCode");
		nMarketCode = rec.getIntValueByTag("nMarketCode");
		nSide = rec.getIntValueByTag("nSide");
		nSize = rec.getDecimalValueByTag("nSize");
		nBranchCode = rec.getIntValueByTag("nBranchCode");
		sAgentCode = rec.getStringValueByTag("sAgentCode");
		sRemark = rec.getStringValueByTag("sRemark");
		nSourceType = rec.getIntValueByTag("nSourceType");
		nID = rec.getLongValueByTag("nID");

		numSpotPrice = rec.getDecimalValueByTag("numSpotPrice");
		nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");
		dtOptionExpiry = rec.getTimestampValueByTag("dtOptionExpiry");
		nCutTime = rec.getIntValueByTag("nCutTime");
		nOptionStatusType = rec.getIntValueByTag("nOptionStatusType");
		nOptionType = rec.getIntValueByTag("nOptionType");

		// Unlike the open-order constructor, no nStrategy tag is read between the option-type and
		// strike fields.
		numStrikePrice = rec.getDecimalValueByTag("numStrikePrice");
		numTriggerPrice = rec.getDecimalValueByTag("numTriggerPrice");
		numHiTrigger = rec.getDecimalValueByTag("numHiTrigger");
		numLoTrigger = rec.getDecimalValueByTag("numLoTrigger");
		numPayout = rec.getDecimalValueByTag("numPayout");
		numDelta = rec.getDecimalValueByTag("numDelta");
		numVega = rec.getDecimalValueByTag("numVega");
		numOptPremium = rec.getDecimalValueByTag("numOptPremium");
		dtPremium = rec.getTimestampValueByTag("dtPremium");
		dtDelivery = rec.getTimestampValueByTag("dtDelivery");
		nDeliveryType = rec.getIntValueByTag("nDeliveryType");
		nDerivedOrder = rec.getIntValueByTag("nDerivedOrder");
		sProductName = rec.getStringValueByTag("sProductName");

		nDecimal = rec.getIntValueByTag("nDecimal");
		// Batch ID, unit contract size, outstanding fields, floating P/L, face currency and parent
		// order are not read for settlements. The settle-specific fields below take their place.
		nSettleID = rec.getIntValueByTag("nSettleID");
		// Order number of the linked open order, returned by getOpenOrder. The settlement's own
		// number stays in nOrder.
		nOpenOrder = rec.getIntValueByTag("nOpenOrder");
		dtExecute = rec.getTimestampValueByTag("dtExecute");
		dtExecuteTrade = rec.getDateValueByTag("dtExecuteTrade");
		numPrice = rec.getDecimalValueByTag("numPrice");
		numOpenPrice = rec.getDecimalValueByTag("numOpenPrice");
		nOrderSettleType = rec.getIntValueByTag("nOrderSettleType");
		nOrderSettleStatusType = rec.getIntValueByTag("nOrderSettleStatusType");
		nOptionSettleType = rec.getIntValueByTag("nOptionSettleType");
		nOpenSide = rec.getIntValueByTag("nOpenSide");
		nSettleSide = rec.getIntValueByTag("nSettleSide");
		numEM = rec.getDecimalValueByTag("numEM");
		numPL = rec.getDecimalValueByTag("numPL");
		numSettleCommission = rec.getDecimalValueByTag("numSettleCommission");
		numCommission = rec.getDecimalValueByTag("numCommission");

		// dtOpen and dtOpenTrade each back two getters: getOpen and getOpenDate, and getOpenTrade
		// and getOpenTradeDate.
		dtOpen = rec.getTimestampValueByTag("dtOpen");
		dtOpenTrade = rec.getDateValueByTag("dtOpenTrade");
	}

	/**
	 * Returns the settlement's own nOrder. The linked opening order comes from getOpenOrder.
	 */
	public Integer getSettleOrder() {
		return nOrder;
	}

	public Integer getSettleTicket() {
		return nTicket;
	}

	public Timestamp getCreate() {
		return dtCreate;
	}

	public Date getCreateTrade() {
		return dtCreateTrade;
	}

	public Timestamp getOpen() {
		return dtOpen;
	}

	public Date getOpenTrade() {
		return dtOpenTrade;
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

	public Integer getBranchCode() {
		return nBranchCode;
	}

	public String getAgentCode() {
		return sAgentCode;
	}

	/**
	 * Uses the same FXOrderType lookup as open orders, but fed from nOrderSettleType instead of
	 * nOrderType.
	 */
	public FXOrderType getCloseOrderType() {
		return FXOrderType.getOrderType(nOrderSettleType);
	}

	/**
	 * The settle status code goes through the close-status lookup, not the open-status one used by
	 * the open-order class.
	 */
	public FXOrderCloseStatusType getCloseOrderStatusType() {
		return FXOrderCloseStatusType.getCloseStatusType(nOrderSettleStatusType);
	}

	public String getRemark() {
		return sRemark;
	}

	public Integer getSourceType() {
		return nSourceType;
	}

	public Long getID() {
		return nID;
	}

	public BigDecimal getSpotPrice() {
		return numSpotPrice;
	}

	public Integer getAgentGroupType() {
		return nAgentGroupType;
	}

	public Timestamp getOptionExpiry() {
		return dtOptionExpiry;
	}

	public Integer getCutTime() {
		return nCutTime;
	}

	public FXOptionOrderStatusType getOptionStatusType() {
		return FXOptionOrderStatusType.getOptionOrderStatusType(nOptionStatusType);
	}

	public FXGeneralOptionType getOptionType() {
		return FXGeneralOptionType.getOptionType(nOptionType);
	}

	public BigDecimal getStrikePrice() {
		return numStrikePrice;
	}

	public BigDecimal getTriggerPrice() {
		return numTriggerPrice;
	}

	public BigDecimal getHiTrigger() {
		return numHiTrigger;
	}

	public BigDecimal getLoTrigger() {
		return numLoTrigger;
	}

	public BigDecimal getPayout() {
		return numPayout;
	}

	public BigDecimal getDelta() {
		return numDelta;
	}

	public BigDecimal getVega() {
		return numVega;
	}

	public BigDecimal getOptPremium() {
		return numOptPremium;
	}

	public Timestamp getPremium() {
		return dtPremium;
	}

	public Timestamp getDelivery() {
		return dtDelivery;
	}

	public Integer getDeliveryType() {
		return nDeliveryType;
	}

	public Integer getDerivedOrder() {
		return nDerivedOrder;
	}

	public String getProductName() {
		return sProductName;
	}

	public Integer getDecimal() {
		return nDecimal;
	}

	public Integer getSettleID() {
		return nSettleID;
	}

	public Integer getOpenOrder() {
		return nOpenOrder;
	}

	public Timestamp getExecute() {
		return dtExecute;
	}

	public Date getExecuteTrade() {
		return dtExecuteTrade;
	}

	/**
	 * The settle price comes from the plain numPrice tag. The opening price is held separately in
	 * numOpenPrice.
	 */
	public BigDecimal getSettlePrice() {
		return numPrice;
	}

	public BigDecimal getOpenPrice() {
		return numOpenPrice;
	}

	public Integer getOpenSide() {
		return nOpenSide;
	}

	public Integer getSettleSide() {
		return nSettleSide;
	}

	public BigDecimal getEM() {
		return numEM;
	}

	public BigDecimal getPL() {
		return numPL;
	}

	public BigDecimal getSettleCommission() {
		return numSettleCommission;
	}

	/**
	 * Returns numCommission, a separate tag from numSettleCommission. Nothing here adds the two.
	 */
	public BigDecimal getCommissione() {
		return numCommission;
	}

	public Timestamp getOpenDate() {
		return dtOpen;
	}

	public Date getOpenTradeDate() {
		return dtOpenTrade;
	}

	/**
	 * Returned as a raw Integer, unlike option status and option type, which are mapped to lookup
	 * types.
	 */
	public Integer getOptionSettleType() {
		return nOptionSettleType;
	}

}
