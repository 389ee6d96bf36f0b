/*
 * Turns one pricing NRecord into an option pricing result on the FXGeneralOptionPricingModel base.
 * It carries a strategy code and its text, premium and settlement values, a scenario group, two
 * face currencies, horizon and spot dates, an indicative level, the numOut measures, an amount, a
 * spot price, a parameter string and a decimal count. The constructor fills inherited fields by
 * tag, and each getter returns one field unchanged, with no code mapped to a lookup type.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXGeneralOptionPricingModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class FXGeneralOptionPricing extends FXGeneralOptionPricingModel {

	public static final String OBJECT_NAME = "FXGeneralOptionPricing";

	public FXGeneralOptionPricing(NRecord rec) throws FieldNotFoundException,
			MessageException {
		// Unlike the order classes, this constructor sets no nType; only the object name is
		// assigned besides the tag values.
		this.sObjName = OBJECT_NAME;

		// Each tag is read unconditionally, so a lookup that throws stops construction before any
		// object exists.
		nStrategy = rec.getIntValueByTag("nStrategy");
		sStrategy = rec.getStringValueByTag("sStrategy");
		numOptPremium = rec.getDecimalValueByTag("numOptPremium");
		numSettlement = rec.getDecimalValueByTag("numSettlement");

		nScenGroupID = rec.getIntValueByTag("nScenGroupID");
		sScenGroupName = rec.getStringValueByTag("sScenGroupName");

		this.sFaceCcy = rec.getStringValueByTag("sFaceCcy");
		this.sCtrFaceCcy = rec.getStringValueByTag("sCtrFaceCcy");

		dtHorDate = rec.getTimestampValueByTag("dtHorDate");
		dtSpotDate = rec.getTimestampValueByTag("dtSpotDate");

		numIndicativeLevel = rec.getDecimalValueByTag("numIndicativeLevel");
		numOutVolity = rec.getDecimalValueByTag("numOutVolity");
		numOutDelta = rec.getDecimalValueByTag("numOutDelta");
		numOutGamma = rec.getDecimalValueByTag("numOutGamma");
		numOutVega = rec.getDecimalValueByTag("numOutVega");
		numOutPhi = rec.getDecimalValueByTag("numOutPhi");
		numOutRho = rec.getDecimalValueByTag("numOutRho");

		numAmount = rec.getDecimalValueByTag("numAmount");
		
		numSpotPrice = rec.getDecimalValueByTag("numSpotPrice");

		// sParams is stored as one string; nothing here parses or splits it.
		sParams = rec.getStringValueByTag("sParams");
		nDecimal = rec.getIntValueByTag("nDecimal");
	}

	public Integer getStrategy() {
		return nStrategy;
	}

	/**
	 * The strategy text is read from its own tag rather than derived from nStrategy, so the two
	 * agree only as far as the record's values do.
	 */
	public String getStrategyDesc() {
		return sStrategy;
	}

	public BigDecimal getOptPremium() {
		return numOptPremium;
	}

	public BigDecimal getSettlement() {
		return numSettlement;
	}

	public Integer getScenGroupID() {
		return nScenGroupID;
	}

	public String getScenGroupName() {
		return sScenGroupName;
	}

	public String getFaceCcy() {
		return sFaceCcy;
	}

	public String getCtrFaceCcy() {
		return sCtrFaceCcy;
	}

	public Timestamp getHorDate() {
		return dtHorDate;
	}

	public Timestamp getSpotDate() {
		return dtSpotDate;
	}

	public BigDecimal getIndicativeLevel() {
		return numIndicativeLevel;
	}

	public BigDecimal getOutVolity() {
		return numOutVolity;
	}

	public BigDecimal getOutDelta() {
		return numOutDelta;
	}

	public BigDecimal getOutGamma() {
		return numOutGamma;
	}

	public BigDecimal getOutVega() {
		return numOutVega;
	}

	public BigDecimal getOutPhi() {
		return numOutPhi;
	}

	public BigDecimal getOutRho() {
		return numOutRho;
	}

	public BigDecimal getAmount() {
		return numAmount;
	}
	
	public BigDecimal getSpotPrice() {
		return numSpotPrice;
	}

	public String getParams() {
		return sParams;
	}

	public Integer getDecimal() {
		return nDecimal;
	}

}
