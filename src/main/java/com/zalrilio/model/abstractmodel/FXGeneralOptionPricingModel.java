/*
 * Holds the fields of one general option pricing result, in types that keep precision: BigDecimal
 * for the premium, Greeks, amounts and prices, and java.sql.Timestamp for the horizon and spot
 * dates.
 */
package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Fields of a general option pricing result, named as the record tags.
 */
public class FXGeneralOptionPricingModel implements Serializable {

	/**
	 * Fields are protected and only sObjName has a getter here, so subclasses read the rest
	 * directly.
	 */
	protected String sObjName;
	protected Integer nStrategy;
	protected String sStrategy;
	protected BigDecimal numOptPremium;
	protected BigDecimal numSettlement;
	protected Integer nScenGroupID;
	protected String sScenGroupName;
	protected String sFaceCcy;
	protected String sCtrFaceCcy;
	protected Timestamp dtHorDate;
	protected Timestamp dtSpotDate;
	protected BigDecimal numIndicativeLevel;
	protected BigDecimal numOutVolity;
	protected BigDecimal numOutDelta;
	protected BigDecimal numOutGamma;
	protected BigDecimal numOutVega;
	protected BigDecimal numOutPhi;
	protected BigDecimal numOutRho;
	protected BigDecimal numAmount;
	protected BigDecimal numSpotPrice;
	protected String sParams;
	protected Integer nDecimal;

	/**
	 * @return the objName
	 */
	public String getObjName() {
		return sObjName;
	}
}
