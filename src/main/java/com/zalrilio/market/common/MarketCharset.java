package com.zalrilio.market.common;

import java.nio.charset.Charset;

/**
 * Charsets of the market text messages, chosen like msg.rec.TEncoding's defaults: UTF-8 for
 * strings and US-ASCII for numeric text. No tag has its own charset, so the tag is not consulted.
 */
public class MarketCharset {

	private static final Charset CS_STRING = Charset.forName("UTF-8");
	private static final Charset CS_NUMERIC = Charset.forName("US-ASCII");

	public static Charset get(boolean numeric, Integer tag) {
		return numeric ? CS_NUMERIC : CS_STRING;
	}
}
