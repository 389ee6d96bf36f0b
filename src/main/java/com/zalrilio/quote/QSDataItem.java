package com.zalrilio.quote;

/**
 * A data row received from the quote server (price, product or vendor update).
 */
public interface QSDataItem {

	/**
	 * Time of the data in milliseconds; rows that carry no time of their own report 0.
	 */
	default long getTimestamp() {
		return 0L;
	}
}
