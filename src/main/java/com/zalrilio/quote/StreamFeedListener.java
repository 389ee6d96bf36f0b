package com.zalrilio.quote;

import java.util.ArrayList;

/**
 * Receives the raw feed events of a StreamConnector (registered with addFeedListener).
 */
public interface StreamFeedListener {

	/**
	 * @param productUpdateList ProductUpdate rows
	 * @param vendorStatusList VendorUpdate rows
	 */
	void onFeedProductChange(ArrayList productUpdateList, ArrayList vendorStatusList);

	/**
	 * @param vendorStatusList VendorUpdate rows
	 */
	void onFeedStatusChange(ArrayList vendorStatusList);

	/**
	 * @param timestamp the feed's timestamp
	 * @param feedPriceUpdates FeedPriceUpdate rows
	 * @param enginePriceUpdates EnginePriceUpdate rows
	 */
	void onFeedQuoteChange(long timestamp, ArrayList feedPriceUpdates, ArrayList enginePriceUpdates);
}
