package com.zalrilio.quote;

import java.util.ArrayList;
import java.util.Map;

/**
 * Receives the events of a StreamConnector's quote server session.
 */
public interface StreamListener {

	void onStreamStartReply(boolean sessionFreeze);

	void onHeartBeat();

	/**
	 * @param priceUpdateMap latest QuotePriceUpdate of every product, by product
	 * @param priceUpdateList the QuotePriceUpdates that changed
	 * @param newQuoteList products seen for the first time, or null
	 */
	void onQuoteDataChange(Map priceUpdateMap, ArrayList priceUpdateList, ArrayList newQuoteList);

	void onInvalidChange(String xrateQuote);

	void onQuoteServerLost();

	void onQuoteServerResumeSuccess();
}
