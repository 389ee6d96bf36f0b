/*
 * Holds one product's quote as strings plus a timestamp and market code. It is built either from
 * explicit values or by parsing a '|'-delimited row whose field positions are the FIELD_
 * constants. Only the high and low bid can change after construction.
 */
package com.zalrilio.quote;

import java.util.StringTokenizer;

public class QuotePriceUpdate implements QSDataItem {
	public static final int FIELD_QS_DESCRIPTION = 0;
	public static final int FIELD_BID = 1;
	public static final int FIELD_ASK = 2;
	public static final int FIELD_HIGH_BID = 3;
	public static final int FIELD_LOW_BID = 4;
	public static final int FIELD_TIME = 5;
	public static final int FIELD_INDICATOR = 6;
	public static final int FIELD_TIMESTAMP = 7;
	public static final int FIELD_MARKET_CODE = 8;
	
	private String sQSDescription;
	private String sBid;
	private String sAsk;
	private String sHighBid;
	private String sLowBid;
	private String sIndicator= "";
	private long timestamp= 0;
	private int nMarketCode= -1;
	
	private String rawDataRow = "";
	
	
	/**
	 * Keeps the row as rawDataRow; fields the row lacks stay at their defaults (null strings,
	 * empty indicator, timestamp 0, market code -1).
	 */
	public QuotePriceUpdate(String aDataRow) {
		setData(aDataRow);
	}
	public QuotePriceUpdate(String QSDescription, int MarketCode, String BidValue, String AskValue, long longTimestamp, 
								String highBid, String lowBid, char Indicator) {
		sQSDescription= QSDescription;
		sBid= BidValue;
		sAsk= AskValue;
		sHighBid= highBid;
		sLowBid= lowBid;
		// The single indicator char is stored as a one-character string, matching the parsed form.
		sIndicator= String.valueOf( Indicator );
		timestamp= longTimestamp;
		nMarketCode= MarketCode;
	}
	
	private void setData(String aDataRow) {
		rawDataRow = aDataRow;
		// StringTokenizer merges adjacent '|' delimiters, so every field must be non-empty or
		// later fields shift to lower positions.
		StringTokenizer st = new StringTokenizer(aDataRow, "|");
		int fieldIdx= 0;
		while (st.hasMoreTokens()) {
			String value= st.nextToken();
			// Position 5 (FIELD_TIME) has no case, so its token is consumed but not stored; tokens
			// past position 8 are ignored.
			switch( fieldIdx ) {
			case FIELD_QS_DESCRIPTION:
				sQSDescription= value;
				break;
			case FIELD_BID:
				sBid= value;
				break;
			case FIELD_ASK:
				sAsk= value;
				break;
			case FIELD_HIGH_BID:
				sHighBid= value;
				break;
			case FIELD_LOW_BID:
				sLowBid= value;
				break;
			case FIELD_INDICATOR:
				sIndicator= value;
				break;
			case FIELD_TIMESTAMP:
				// A non-numeric timestamp or market code throws NumberFormatException out of the
				// constructor.
				timestamp= Long.parseLong(value);
				break;
			case FIELD_MARKET_CODE:
				nMarketCode= Integer.parseInt(value);
				break;
			}
			fieldIdx++;
		}
	}
	
	public String getQSDescription() {
		return (sQSDescription);
	}
	
	public String getBid() {
		return (sBid);
	}
	
	public String getAsk() {
		return (sAsk);
	}
	
	public String getHighBid() {
		return (sHighBid);
	}
	
	public String getLowBid() {
		return (sLowBid);
	}
	
	public String getIndicator() {
		return (sIndicator);
	}
	
	public long getTimestamp() {
		return (timestamp);
	}
	
	public int getMarketCode() {
		return (nMarketCode);
	}
	
	public String getRawData() {
		return rawDataRow;
	}
	
	public void setHighBid(String highBid) {
		sHighBid= highBid;
	}

	public void setLowBid(String lowBid) {
		sLowBid= lowBid;
	}
	
}
