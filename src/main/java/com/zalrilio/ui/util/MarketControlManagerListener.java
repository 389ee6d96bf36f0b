package com.zalrilio.ui.util;

import com.zalrilio.market.common.ChartData;
import com.zalrilio.market.common.NewsItem;
import com.zalrilio.market.common.NewsStoryItem;

import java.util.List;

/**
 * A news or chart screen registered with MarketControlManager. The manager gives it a request ID,
 * reads its subscription parameters and forwards the market server's replies to it.
 */
public interface MarketControlManagerListener {

    int getRequestID();

    void setRequestID(int requestID);

    void onConnectionFailed();

    // News

    /**
     * The UI news language code, such as "en" or "zh_TW".
     */
    String getNewsLangCode();

    void onNewsHeadlines(boolean fullUpdate, boolean latestNews, List<NewsItem> headlineList);

    void onNewsStory(NewsStoryItem story);

    void onNewsStoryFail(String error);

    void onSubscribeFail();

    void onNewsUnsubscribeAck();

    void onNewsRequest(List<NewsItem> reqHeadlineList);

    void onNewsRequestFailed();

    // Chart

    int getMarketCode();

    int getInterval();

    int getPoint();

    long getLastChartTime();

    void onChartDataPublication(boolean fullUpdate, ChartData chartData);

    void onUnsubscribeChartAck();

    void onSubscribeChartFail();
}
