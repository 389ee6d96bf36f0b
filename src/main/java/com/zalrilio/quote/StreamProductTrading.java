/*
 * Tracks one product, identified by market code, together with its latest and previous quotes.
 */
package com.zalrilio.quote;

public class StreamProductTrading {
	private int nMarketCode;
	private String sQSDescription;
	private QuotePriceUpdate currPrice = null;
	private QuotePriceUpdate prevPrice = null;
	public StreamProductTrading(int MarketCode, String QSDescription) {
		nMarketCode= MarketCode;
		sQSDescription= QSDescription;
	}
	
	/**
	 * Set the product latest price (synchronized to prevent concurrency issue)
	 * @param cp - the latest price of the product
	 */
	public synchronized void setCurrPrice( QuotePriceUpdate cp ){ 
		// The old current becomes prevPrice in the same locked step, so a reader never sees the
		// new current paired with a stale previous.
		prevPrice = currPrice;
		currPrice = cp; 
	}
	
	public synchronized QuotePriceUpdate getCurrPrice(){ return( currPrice ) ;}
	public synchronized QuotePriceUpdate getPrevPrice(){ return( prevPrice ) ;}
	
	
	@Override
	public boolean equals(Object theObject) {
		// Identity is the market code alone, matching hashCode, so description and prices are
		// ignored in sets and maps.
		return((theObject instanceof StreamProductTrading) && (((StreamProductTrading)theObject).nMarketCode == nMarketCode));
	}
	
	@Override
	public int hashCode() {
		return(nMarketCode);
	}
	
	public String toString() {
		return(sQSDescription);
	}
	
	public int getMarketCode() {
		return(nMarketCode);
	}
	
	public String getQSDescription() {
		return(sQSDescription);
	}
}
