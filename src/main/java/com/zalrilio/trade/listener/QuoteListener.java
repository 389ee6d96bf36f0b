package com.zalrilio.trade.listener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Receives price updates and quote server status from QSManager.
 */
public interface QuoteListener {

	/**
	 * @param fullQuoteMap every product's latest price update, by product
	 * @param updatedQuoteList the price updates of this tick
	 * @param newQuoteList products seen for the first time, or null
	 */
	void onQuoteChange(Map fullQuoteMap, ArrayList updatedQuoteList, ArrayList newQuoteList);

	void onQuoteServerLost();

	void onQuoteServerResumed();
}
