/*
 * Turns fields of a consolidated order into display strings: the upper and lower triggers, the
 * option hit price and time, and the payout. Each getter returns null when the model value is
 * null. Numbers are rounded with DecimalHelper.roundHalfDown, using the order's nDecimal except
 * for the payout, which uses getnReturnRateDecimal from the superclass. The hit price and payout
 * then go through UIHelper currency formatting.
 */
package com.zalrilio.ui.util;

import com.zalrilio.AppContext;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class PRIOrderAPI extends OptionOrderAPI {

	public PRIOrderAPI(AppContext ac){
		super(ac);
	}
	
	/**
	 * Triggers use plain BigDecimal.toString rather than currency formatting, unlike the hit price
	 * and payout below.
	 */
	public String getsUpperNTL(FXConsolidateOrderModel openOrder) {
		return openOrder.getNumHiTrigger() != null ?
				DecimalHelper.roundHalfDown(openOrder.getNumHiTrigger(), openOrder.getnDecimal()).toString() : null;
	}
	
	public String getsLowerNTL(FXConsolidateOrderModel openOrder) {
		return openOrder.getNumLoTrigger() != null ?
				DecimalHelper.roundHalfDown(openOrder.getNumLoTrigger(), openOrder.getnDecimal()).toString() : null;
	}
	
	public String getsOptionHitPrice(FXConsolidateOrderModel openOrder) {
		BigDecimal numHitPrice = openOrder.getNumOptionHitPrice();
 		return numHitPrice != null ?
 				UIHelper.convertBigDecimalToCurrency(DecimalHelper.roundHalfDown(numHitPrice, openOrder.getnDecimal())) : null;
	}
	
	public String getsHitTime(FXConsolidateOrderModel openOrder) {
		Timestamp dtHitTime = openOrder.getDtOptionHit();
		// A missing hit time yields null rather than the "N/A" text that UIHelper date formatting
		// would give.
		return dtHitTime != null ? FEConst.clientDateTimeFormat.format(dtHitTime) : null;
	}
	
	public String getsProfitReceived(FXConsolidateOrderModel openOrder) {
		return openOrder.getNumPayout() != null ?
				UIHelper.convertBigDecimalToCurrency(DecimalHelper.roundHalfDown(openOrder.getNumPayout(),
						getnReturnRateDecimal(openOrder))) : null;
	}
}
