/*
 * Maps quote display states to colours resolved once from app resources when the enum loads;
 * getQuoteColor reverses the lookup, returning the first constant with that colour or null.
 */
package com.zalrilio.quote;

import com.zalrilio.AppContext;
import com.zalrilio.R;

public enum QuoteColor {
	INACTIVE(R.color.quoteInactive), 
	PRICE_UP(R.color.quoteUp), 
	PRICE_DOWN(R.color.quoteDown), 
	TEXT(R.color.quoteUnchange),
	ROW(R.color.row),
	ALT_ROW(R.color.altRow);
	
	private final int color;
	
	private QuoteColor(int colorId) {
		color = AppContext.getInstance().getResources().getColor(colorId);
	}
	
	public int color() {
		return color;
	}
	
	public static QuoteColor getQuoteColor(int color) {
		for (QuoteColor quoteColor : values()) {
			if (quoteColor.color == color) return quoteColor;
		}
		return null;
	}
}
