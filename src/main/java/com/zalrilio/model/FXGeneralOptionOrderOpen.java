/*
 * Turns one open-order NRecord into an option order object. The constructor copies each tagged
 * value into fields inherited from FXGeneralOptionOrderModel, and the getters hand them back, some
 * under other names. The order type, open status, option status and option type are stored as raw
 * int codes. Their getters map them to lookup types on every call. Other codes, such as source,
 * delivery type and agent group, are returned as plain Integers.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXGeneralOptionOrderModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXGeneralOptionOrderOpen extends FXGeneralOptionOrderModel {
	public static final String OBJECT_NAME = "FXGeneralOptionOrderOpen";

	public FXGeneralOptionOrderOpen(NRecord rec)
			throws FieldNotFoundException, MessageException {
		this.sObjName = OBJECT_NAME;
		// nType 0 marks an open order, while the settle class sets 1, which keeps the two
		// distinguishable through the shared base type.
		this.nType = 0;

		// Every tag is read without a containsTag check. If any lookup throws, construction stops
		// and no object is returned.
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
		// The ID is read as a long, unlike the int order and ticket numbers.
		nID = rec.getLongValueByTag("nID");

		numSpotPrice = rec.getDecimalValueByTag("numSpotPrice");
		nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");
		dtOptionExpiry = rec.getTimestampValueByTag("dtOptionExpiry");
		nCutTime = rec.getIntValueByTag("nCutTime");
		nOptionStatusType = rec.getIntValueByTag("nOptionStatusType");
		nOptionType = rec.getIntValueByTag("nOptionType");
		// nStrategy is read here but not in the settle constructor, so only open orders expose it
		// through getStrategy.
		nStrategy = rec.getIntValueByTag("nStrategy");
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
		nBatchID = rec.getIntValueByTag("nBatchID");

		// The outstanding timestamp and trade date are what getOpen and getOpenTrade return, not
		// dtCreate.
		dtOutstanding = rec.getTimestampValueByTag("dtOutstanding");
		dtOutstandingTrade = rec.getDateValueByTag("dtOutstandingTrade");
		nOrderType = rec.getIntValueByTag("nOrderType");
		nOrderStatusType = rec.getIntValueByTag("nOrderStatusType");
		// Kept apart from nSize: getLot returns nSize, and getOutstandingLot returns this value.
		nOutstandingSize = rec.getDecimalValueByTag("nOutstandingSize");
		numUnitCommission = rec.getDecimalValueByTag("numUnitCommission");
		numOpenCommission = rec.getDecimalValueByTag("numOpenCommission");

		nUnitContractSize = rec.getIntValueByTag("nUnitContractSize");

		numFloatingPL = rec.getDecimalValueByTag("numFloatingPL");

		sFaceCcy = rec.getStringValueByTag("sFaceCcy");

		nParentOrder = rec.getIntValueByTag("nParentOrder");
	}

	/**
	 * Returns this order's own number. In the settle class, getOpenOrder returns a different
	 * field, nOpenOrder, so the two getters do not mean the same thing.
	 */
	public Integer getOpenOrder() {
		return nOrder;
	}

	public Integer getOpenTicket() {
		return nTicket;
	}

	public Timestamp getCreate() {
		return dtCreate;
	}

	public Date getCreateTrade() {
		return dtCreateTrade;
	}

	/**
	 * The open time here means the outstanding timestamp.
	 */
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

	public Integer getBranchCode() {
		return nBranchCode;
	}

	public String getAgentCode() {
		return sAgentCode;
	}

	/**
	 * Converts the stored nOrderType code through FXOrderType on each call rather than keeping a
	 * converted object.
	 */
	public FXOrderType getOpenOrderType() {
		return FXOrderType.getOrderType(nOrderType);
	}

	/**
	 * The status code goes through the open-status lookup. The settle class uses a separate
	 * close-status lookup for its own status code.
	 */
	public FXOrderOpenStatusType getOpenOrderStatusType() {
		return FXOrderOpenStatusType.getOpenStatusType(nOrderStatusType);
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

	public BigDecimal getOutstandingLot() {
		return nOutstandingSize;
	}

	public BigDecimal getUnitCommission() {
		return numUnitCommission;
	}

	public BigDecimal getOpenCommission() {
		return numOpenCommission;
	}

	public Integer getBatchID() {
		return nBatchID;
	}

	public Integer getUnitContractSize() {
		return nUnitContractSize;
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

	public Integer getStrategy() {
		return nStrategy;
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

	/**
	 * Floating P/L is read only for open orders; the settle class has no such getter.
	 */
	public BigDecimal getFloatingPL() {
		return this.numFloatingPL;
	}

	public String getFaceCcy() {
		return sFaceCcy;
	}

	/**
	 * The parent order number is read only in this class. The settle constructor does not fill it.
	 */
	public Integer getParentOrder() {
		return nParentOrder;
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

}
