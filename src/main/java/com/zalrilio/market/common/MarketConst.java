/*
 * Byte headers and int tags of the market server protocol, as interface constants, which are
 * implicitly public static final. Header values are reused across directions, so 1 is REQ_INFO
 * going out but REPLY_HEARTBEAT coming in; a header byte means something only together with its
 * direction.
 */
package com.zalrilio.market.common;

/**
 * Market server message headers and tags, as MarketClient writes and reads them.
 */
public interface MarketConst {

	// Request headers (client to server)
	byte REQ_INFO = 1;
	byte REQ_SUBSCRIBE_NEWS = 2;
	byte REQ_UNSUBSCRIBE_NEWS = 3;
	byte REQ_STORY = 4;
	byte REQ_NEWS = 5;
	byte REQ_SUBSCRIBE_CHART = 6;
	byte REQ_UNSUBSCRIBE_CHART = 7;
	byte REQ_NOTIFY_DISCONNECTION = 8;

	// Reply headers (server to client)
	byte REPLY_HEARTBEAT = 1;
	byte REPLY_CONNECTION_OK = 2;
	byte REPLY_NEWS_SUBSCRIBE_ACK = 3;
	byte REPLY_NEWS_PUBLISH = 4;
	byte REPLY_NEWS = 5;
	byte REPLY_STORY = 6;
	byte REPLY_CHART_SUBSCRIBE_ACK = 7;
	byte REPLY_CHART_PUBLISH = 8;
	byte REPLY_NEWS_UNSUBSCRIBE_ACK = 9;
	byte REPLY_CHART_UNSUBSCRIBE_ACK = 10;
	byte REPLY_ERROR = 99;

	// Common request tags
	int TAG_SESSION_ID = 1;
	/**
	 * Common tags are 1 to 5, news and story tags lie in the 1000s, and chart, bar and tick tags
	 * lie in the 2000s, so the ranges do not collide.
	 */
	int TAG_REQUEST_ID = 2;
	int TAG_USER_TYPE = 3;
	int TAG_BRANCH_CODE = 4;
	int TAG_LOGIN_ID = 5;

	// News tags
	int TAG_NEWS_LANG = 1000;
	int TAG_NEWS_ID = 1001;
	int TAG_NEWS_HOUR_BEFORE = 1002;
	int TAG_NEWS_DATA = 1003;
	int TAG_NEWS_LASTUPDATE = 1004;
	int TAG_NEWS_CREATE = 1005;
	int TAG_NEWS_HEADLINE = 1006;
	int TAG_NEWS_CHARSET = 1007;
	int TAG_NEWS_TIMEZONE = 1008;
	int TAG_NEWS_WITH_STORY = 1009;
	int TAG_NEWS_TIME_FROM = 1010;
	int TAG_NEWS_TIME_TO = 1011;
	int TAG_STORY_NEWS_ID = 1020;
	int TAG_STORY_CHARSET = 1021;
	int TAG_STORY_DATA = 1022;

	// Chart tags
	int TAG_CHART_MARKET_CODE = 2001;
	int TAG_CHART_QS_CURR = 2002;
	int TAG_CHART_INTERVAL = 2003;
	int TAG_CHART_POINTS = 2004;
	int TAG_CHART_DATA = 2005;
	int TAG_CHART_TIME_FROM = 2007;
	int TAG_BAR_TIME = 2020;
	int TAG_BAR_HIGH = 2021;
	int TAG_BAR_LOW = 2022;
	int TAG_BAR_OPEN = 2023;
	int TAG_BAR_CLOSE = 2024;
	int TAG_TICK_TIME = 2040;
	int TAG_TICK_PRICE = 2041;

	// Reply status
	int TAG_RESULT_TYPE = 800000;
	int RESULT_OK = 1;
	/**
	 * Error tags travel with REPLY_ERROR (99) and give the error type and its message text.
	 */
	int TAG_ERROR_TYPE = 990000;
	int TAG_ERROR_MSG = 990001;
}
