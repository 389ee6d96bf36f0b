/*
 * Holds one news headline with its timestamps, language, charset, time zone value and optional
 * story text. Items are equal when their IDs match, and they sort with the newest lastUpdate
 * first, breaking ties by ID in descending order. The headline can be returned as bytes in its own
 * charset or put into a TRecord.
 */
package com.zalrilio.market.common;

import com.zalrilio.msg.rec.TRecord;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

public class NewsItem implements Comparable {

	private String newsID;
	private Timestamp lastUpdate;
	private Timestamp create;
	private String lang;
	private String headline;
	private String charset;
	private int timezone;
	private boolean bWithStory;
	private String story;

	public NewsItem(
		String newsID,
		Timestamp lastUpdate,
		Timestamp create,
		String lang,
		String headline,
		String story,
		String charset,
		int timezone,
		boolean bWithStory) {

		this.newsID = newsID;
		this.lastUpdate = lastUpdate;
		this.create = create;
		this.lang = lang;
		this.headline = headline;
		this.story = story;
		this.charset = charset;
		this.timezone = timezone;
		this.bWithStory = bWithStory;
	}

	/**
	 * Leaves story null; the next constructor also leaves bWithStory false.
	 */
	public NewsItem(
		String newsID,
		Timestamp lastUpdate,
		Timestamp create,
		String lang,
		String headline,
		String charset,
		int timezone,
		boolean bWithStory) {

		this.newsID = newsID;
		this.lastUpdate = lastUpdate;
		this.create = create;
		this.lang = lang;
		this.headline = headline;
		this.charset = charset;
		this.timezone = timezone;
		this.bWithStory = bWithStory;
	}

	public NewsItem(
		String newsID,
		Timestamp lastUpdate,
		Timestamp create,
		String lang,
		String headline,
		String charset,
		int timezone) {

		this.newsID = newsID;
		this.lastUpdate = lastUpdate;
		this.create = create;
		this.lang = lang;
		this.headline = headline;
		this.charset = charset;
		this.timezone = timezone;
	}

	public boolean equals(Object o) {

		return o instanceof NewsItem ?
			((NewsItem)o).newsID.equals(newsID) :
			false;
	}

	public int hashCode() {

		return newsID.hashCode();
	}

	/**
	 * Compares in ascending order, then flips the sign and reduces it to 1 or -1: an item updated
	 * earlier than item2 gives a negative result, which is returned as 1, so it sorts after the
	 * newer item.
	 */
	public int compareTo(Object o) {

		NewsItem item2 = (NewsItem)o;

		int ret = lastUpdate.compareTo(item2.lastUpdate);

		if (ret == 0)
			ret = newsID.compareTo(item2.newsID);

		if (ret != 0)
			ret = ret < 0 ? 1 : -1;

		return ret;
	}

	public String getNewsID() {

		return newsID;
	}

	public Timestamp getLastUpdate() {

		return lastUpdate;
	}

	public Timestamp getCreate() {

		return create;
	}

	public String getLang() {

		return lang;
	}

	public String getHeadline() {

		return headline;
	}

	/**
	 * Encodes the headline with the item's charset, and falls back to the platform default when
	 * that charset name is not supported.
	 */
	public byte[] getDecodedHeadline() {

		byte[] bytes;

		try {

			bytes = headline.getBytes(charset);

		}
		catch (UnsupportedEncodingException e) {

			// Use default charset
			bytes = headline.getBytes();
		}

		return bytes;
	}

	public String getStory() {

		return story;
	}

	public String getCharset() {

		return charset;
	}

	public int getTimezone() {

		return timezone;
	}

	public boolean containsStory() {

		return bWithStory;
	}
	
	/**
	 * Adds the ID, both timestamps, the headline and the story flag, each paired with a number
	 * from 1001 to 1009; the language, charset, time zone and story text are left out.
	 */
	public TRecord toHeadlineTRecord() {
		
		TRecord rec = new TRecord();
		
		rec.add(1001, newsID);
		rec.add(1004, lastUpdate);
		rec.add(1005, create);
		rec.add(1006, headline);
		rec.add(1009, bWithStory);
		
		return rec;
	}
}
