/*
 * Parses text into a BigDecimal and returns null when either parse rejects it; a null argument
 * throws NullPointerException from Double.parseDouble.
 */
package com.zalrilio.ui.util;

import java.math.BigDecimal;

public class StringHelper {

	public static BigDecimal convertStringToBigDecimal(String sDecimalValue) {
		BigDecimal decimal = null;
		
		try {
			Double.parseDouble(sDecimalValue);
			decimal = new BigDecimal(sDecimalValue);
		} catch (NumberFormatException e) {
		}
		
		return decimal;
	}
	
}
