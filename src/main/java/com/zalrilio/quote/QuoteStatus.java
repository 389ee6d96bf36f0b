package com.zalrilio.quote;

/**
 * What a quote screen's handler message carries; sent as the ordinal in Message.what.
 */
public enum QuoteStatus {
	UPDATE_CHANGE,
	STATUS_CHANGE,
	EMPTY
}
