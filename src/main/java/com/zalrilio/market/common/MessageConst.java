package com.zalrilio.market.common;

/**
 * Constants of the market messages: the tags each message kind must carry, the chart intervals
 * and points, and the news language codes of the market server.
 */
public interface MessageConst {

	interface Request_Reply {
		String[] TAGS_KEY = {"REPLY_STATUS"};
	}

	interface Publish_News {
		String[] TAGS_KEY = {"NEWS_CHARSET", "NEWS_COMPRESSION", "NEWS_FULLUPDATE", "NEWS_COUNT"};
	}

	interface Reply_News {
		String[] TAGS_KEY = {"NEWS_LANG", "NEWS_COMPRESSION", "NEWS_COUNT"};
	}

	interface Reply_NewsStory {
		String[] TAGS_KEY = {"NEWSSTORY_CHARSET", "NEWSSTORY_COMPRESSION"};
	}

	interface News_Format {
		String[] TAGS_KEY = {"NEWS_ID", "NEWS_LASTUPDATE", "NEWS_CREATE", "NEWS_LANG", "NEWS_HEADLINE", "NEWS_TIMEZONE"};
	}

	/**
	 * Rows of {interval code, description}, the codes and captions of
	 * MarketControlManager.CHART_INTERVAL_VALUES / CHART_INTERVAL_DESC_VALUES.
	 */
	interface QuoteData_Interval {
		String[][] qsInterval = {
			{"0", "Tick Chart"},
			{"1", "1 min Chart"},
			{"5", "5 min Chart"},
			{"15", "15 min Chart"},
			{"30", "30 min Chart"},
			{"60", "Hourly Chart"},
			{"240", "4 Hourly Chart"},
			{"1440", "Daily Chart"},
			{"32767", "Weekly Chart"},
			{"31", "Monthly Chart"}};

		int[] qsPoint = {100, 200, 300};
	}

	/**
	 * The market server's news language codes (MarketControlManager.convertToMSLangCode).
	 */
	interface Language {
		String[] LANG_CODE = {"en", "enfx", "zh_t", "zh_s", "jp", "jpdj", "jpsc", "jpdjsc", "kr"};
	}
}
