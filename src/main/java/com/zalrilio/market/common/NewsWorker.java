/*
 * Checks parsed news messages, held as tag-to-value HashMaps, and builds NewsItem objects from
 * packed news records. Each validate method first confirms that every tag in the matching
 * MessageConst tag list is present, then checks selected values through Utilities. The first
 * failing check throws InvalidMessageFormatException; otherwise the method returns true.
 * appendNewsItem splits one delimited record into such a map, runs the same presence check against
 * the News_Format tags and appends the resulting NewsItem to the caller's list.
 */
package com.zalrilio.market.common;

public class NewsWorker implements com.zalrilio.market.common.MessageConst {
    
    private java.util.logging.Logger log = java.util.logging.Logger.getLogger("NewsWorker");
    
    public NewsWorker() {
    }
    
    /**
     * Subscription, news-story request, contribution and unsubscription replies share the same
     * check: all Request_Reply tags must be present and REPLY_STATUS must be exactly "OK" or
     * "FAIL".
     */
    public static boolean validateSubscriptionReply(java.util.HashMap cmd) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        com.zalrilio.market.common.Utilities.validateMessageTagValue(cmd, com.zalrilio.market.common.MessageConst.Request_Reply.TAGS_KEY);
        com.zalrilio.market.common.Utilities.validateReplyStatus((String)cmd.get("REPLY_STATUS"));            
        return true;
    }
    
    public static boolean validateRequestNewsStoryReply(java.util.HashMap cmd) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        com.zalrilio.market.common.Utilities.validateMessageTagValue(cmd, com.zalrilio.market.common.MessageConst.Request_Reply.TAGS_KEY);
        com.zalrilio.market.common.Utilities.validateReplyStatus((String)cmd.get("REPLY_STATUS"));            
        return true;
    }    

    public static boolean validateNewsContributionReply(java.util.HashMap cmd) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        com.zalrilio.market.common.Utilities.validateMessageTagValue(cmd, com.zalrilio.market.common.MessageConst.Request_Reply.TAGS_KEY);
        com.zalrilio.market.common.Utilities.validateReplyStatus((String)cmd.get("REPLY_STATUS"));            
        return true;
    }

    public static boolean validateUnsubscriptionReply(java.util.HashMap cmd) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        com.zalrilio.market.common.Utilities.validateMessageTagValue(cmd, com.zalrilio.market.common.MessageConst.Request_Reply.TAGS_KEY);
        com.zalrilio.market.common.Utilities.validateReplyStatus((String)cmd.get("REPLY_STATUS"));            
        return true;
    }
    
    /**
     * Besides tag presence, NEWS_CHARSET must equal the name of MarketCharset.get(false, null) and
     * NEWS_COMPRESSION must be "0" or "1". NEWS_FULLUPDATE and NEWS_COUNT must parse as int, and
     * isNumeric rejects any value containing a dot, so "3.0" fails while "-3" passes.
     */
    public static boolean validateNewsPublication(java.util.HashMap cmd) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        com.zalrilio.market.common.Utilities.validateMessageTagValue(cmd, com.zalrilio.market.common.MessageConst.Publish_News.TAGS_KEY);
        com.zalrilio.market.common.Utilities.validateCharset((String)cmd.get("NEWS_CHARSET"));
        com.zalrilio.market.common.Utilities.validateCompressionCode((String)cmd.get("NEWS_COMPRESSION"));
        if (!(com.zalrilio.market.common.Utilities.isNumeric((String)cmd.get("NEWS_FULLUPDATE")))) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "NEWS_FULLUPDATE is not an integer");
        }
        if (!(com.zalrilio.market.common.Utilities.isNumeric((String)cmd.get("NEWS_COUNT")))) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "NEWS_COUNT is not an integer");
        }
        return true;
    }
    
    /**
     * Same as validateNewsPublication except that the Reply_News tags are required and
     * NEWS_FULLUPDATE is not checked.
     */
    public static boolean validateNewsReply(java.util.HashMap cmd) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        com.zalrilio.market.common.Utilities.validateMessageTagValue(cmd, com.zalrilio.market.common.MessageConst.Reply_News.TAGS_KEY);
        com.zalrilio.market.common.Utilities.validateCharset((String)cmd.get("NEWS_CHARSET"));
        com.zalrilio.market.common.Utilities.validateCompressionCode((String)cmd.get("NEWS_COMPRESSION"));
        if (!(com.zalrilio.market.common.Utilities.isNumeric((String)cmd.get("NEWS_COUNT")))) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "NEWS_COUNT is not an integer");
        }
        return true;
    }

    /**
     * Story replies carry their own NEWSSTORY_ prefixed charset and compression tags, which are
     * checked by the same rules as the news messages.
     */
    public static boolean validateNewsStoryReply(java.util.HashMap cmd) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        com.zalrilio.market.common.Utilities.validateMessageTagValue(cmd, com.zalrilio.market.common.MessageConst.Reply_NewsStory.TAGS_KEY);
        com.zalrilio.market.common.Utilities.validateCharset((String)cmd.get("NEWSSTORY_CHARSET"));
        com.zalrilio.market.common.Utilities.validateCompressionCode((String)cmd.get("NEWSSTORY_COMPRESSION"));
        return true;
    }
    
    public static void appendNewsItem(java.util.ArrayList newsList, String news, String charset) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        java.util.HashMap singleNewsCMD = new java.util.HashMap();
        //pairs are separated by \u001d, tag and value inside a pair by \u001e
        String[] keyValuePair = news.split(String.valueOf('\u001d'));
        for (int i=0; i < keyValuePair.length; i++) {
            //keyValuePair[i] should be column_description, delimiter, column_value
            if (keyValuePair[i].indexOf(String.valueOf('\u001e')) < 0){
                throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "DESC_DELIMITER not found");
        }
        String[] tagValue = keyValuePair[i].split(String.valueOf('\u001e'));
        if (tagValue.length < 2) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "tag value not found");
        }
            //tagValue[0] should be tag
            //tagValue[1] should be value
        singleNewsCMD.put(tagValue[0], tagValue[1]);
        }
        // Presence is checked only after all pairs are parsed, so a missing tag is reported only
        // when every pair was well formed.
        com.zalrilio.market.common.Utilities.validateMessageTagValue(singleNewsCMD, com.zalrilio.market.common.MessageConst.News_Format.TAGS_KEY);
        // The charset comes from the caller, not from the record. Timestamp.valueOf and
        // Integer.parseInt throw unchecked IllegalArgumentException or NumberFormatException on
        // malformed NEWS_LASTUPDATE, NEWS_CREATE or NEWS_TIMEZONE values, and these pass through
        // rather than becoming InvalidMessageFormatException.
        newsList.add(new NewsItem((String)singleNewsCMD.get("NEWS_ID"), java.sql.Timestamp.valueOf((String)singleNewsCMD.get("NEWS_LASTUPDATE")), java.sql.Timestamp.valueOf((String)singleNewsCMD.get("NEWS_CREATE")), (String)singleNewsCMD.get("NEWS_LANG"), (String)singleNewsCMD.get("NEWS_HEADLINE"), charset, Integer.parseInt((String)singleNewsCMD.get("NEWS_TIMEZONE"))));
    }
}
