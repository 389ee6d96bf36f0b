/*
 * Parses one product row of '|'-separated fields, keeping field 0 as the market code and field 1
 * as the description; further fields are ignored.
 */
package com.zalrilio.quote;

import java.util.StringTokenizer;

public class ProductUpdate implements QSDataItem {
	private int nMarketCode = -1;
	private String sQSDescription;
	
	public final static int FIELD_MARKET_CODE           = 0;
	public final static int FIELD_QS_DESCRIPTION        = 1;
	
	public ProductUpdate(String productDataRow) {
		setData(productDataRow);
	}

	private void setData(String productDataRow) {
		int fieldIdx = 0;
		// StringTokenizer skips empty tokens, so an empty field shifts later ones down; an empty
		// row leaves the market code at -1.
		StringTokenizer st = new StringTokenizer(productDataRow, "|");
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			switch (fieldIdx) {
			case FIELD_MARKET_CODE:
				// A non-numeric first field throws NumberFormatException out of the constructor.
				nMarketCode = Integer.parseInt(value);
				break;
			case FIELD_QS_DESCRIPTION:
				sQSDescription = value;
				break;
			default:
				break;
			}
			fieldIdx++;
		}
	}
	
	public int getMarketCode() {
		return nMarketCode;
	}
	
	public String getQSDescription() {
		return sQSDescription;
	}
}
