/*
 * Callbacks through which MarketClient reports its socket state, heartbeats, news headlines and
 * stories, and chart data. Successful replies hand over parsed items, while failures and acks pass
 * the request ID with an int code, so a listener matches each event to the request that caused it.
 */
package com.zalrilio.market;

import com.zalrilio.market.common.ChartData;
import com.zalrilio.market.common.NewsItem;
import com.zalrilio.market.common.NewsStoryItem;

import java.util.List;

/**
 * Receiver of MarketClient's connection, news and chart events. The resultType/resultCode
 * arguments carry the server's tag 800000 (1 is success), or 12/13 for a local send failure.
 */
public interface MarketListener {

	void onConnected(String host, int port);

	void onConnectionFailed();

	void onConnectionLost();

	void onHeartBeat();

	void onExceptionCaught(Exception ex);

	void onNewsUpdate(int requestID, String lang, boolean fullUpdate, List<NewsItem> headlineList);

	void onNewsSubscribeFailed(int requestID, String lang, int resultType);

	void onNewsUnsubscribeAck(int requestID, String lang, int resultType);

	void onNewsRequest(int requestID, String lang, List<NewsItem> requestedHeadlineList);

	void onNewsRequestFailed(int requestID, String lang, int resultType);

	void onStoryReply(int requestID, NewsStoryItem story);

	void onStoryRequestFailed(int requestID, String newsID, int resultCode);

	void onChartUpdate(int requestID, boolean fullUpdate, ChartData chartData);

	/**
	 * Chart failures and acks carry the market code, interval and point as well as the request ID.
	 */
	void onChartSubscribeFailed(int requestID, int marketCode, int interval, int point, int resultCode);

	void onChartUnsubscribeAck(int requestID, int marketCode, int interval, int point, int resultCode);
}
