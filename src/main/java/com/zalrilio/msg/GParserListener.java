package com.zalrilio.msg;

/**
 * Receives the messages cut out of the stream by GParser.
 */
public interface GParserListener {

    /**
     * @return false to make the parser drop all buffered bytes
     */
    boolean onMessage(GMessage msg);

    void onParseError(MessageException ex);
}
