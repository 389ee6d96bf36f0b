package com.zalrilio.market.exception;

/**
 * Thrown when a market text message (tag/value pairs) is malformed or misses a tag. The first two
 * arguments name the raw message and its parsed command map; every thrower passes null for both,
 * so only the reason is kept as the message.
 */
public class InvalidMessageFormatException extends Exception {

	public InvalidMessageFormatException(String rawMessage, java.util.Map cmd, String reason) {
		super(reason);
	}
}
