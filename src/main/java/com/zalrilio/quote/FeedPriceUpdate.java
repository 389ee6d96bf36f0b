/*
 * Parses one pipe-delimited quote feed record into typed fields when the object is built, and
 * exposes them through getters. Each value is stored by its position in the record, using the
 * FIELD_* constants as indices. Missing trailing fields keep their defaults, and fields past index
 * 10 are ignored. getSmallPrice and getTime derive display strings on first use and cache them in
 * sSmallPrice and time. A malformed vendor, market or timestamp value makes the constructor throw
 * NumberFormatException.
 */
package com.zalrilio.quote;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class FeedPriceUpdate implements QSDataItem {
	/**
	 * Zero-based positions of each value in the pipe-separated record, used as the switch cases in
	 * setData.
	 */
	public static final int FIELD_VENDOR_ID = 0;
	public static final int FIELD_MARKET_CODE = 1;
	public static final int FIELD_PRICE = 2;
	public static final int FIELD_TIMESTAMP = 3;
	public static final int FIELD_PRICE_TYPE = 4;
	public static final int FIELD_UNALIGNED_MID = 5;
	public static final int FIELD_UNALIGNED_EMA_MID = 6;
	public static final int FIELD_UNALIGNED_BID = 7;
	public static final int FIELD_UNALIGNED_ASK = 8;
	public static final int FIELD_UNALIGNED_LAST = 9;
	public static final int FIELD_MID_ALIGN = 10;

	private int nVendorID;
	private int nMarketCode;
	private String sPrice;
	/**
	 * Cache filled by getSmallPrice; it stays null when the price matches none of that method's
	 * decimal layouts.
	 */
	private String sSmallPrice;
	private long timestamp;
	private String time;
	/**
	 * Starts as "" so getPriceType returns an empty string, not null, for records that have only
	 * four fields.
	 */
	private String priceType = "";
	private String unalignedMid;
	private String unalignedEmaMid;
	private String unalignedBid;
	private String unalignedAsk;
	private String unalignedLast;	
	private String midAlign;
	
	public FeedPriceUpdate(String data){
		setData(data);
	}

	/**
	 * Data format is like :
	 * VENDOR_ID(int)|MARKET_CODE(int)|PRICE(string)|TIME(long)[|PRICE_TYPE]
	 */
	private void setData(String data){
		int fieldIdx = 0;
	     // Limit -1 keeps empty fields, so "a||b" yields three fields and each value stays in
	     // its own slot.
		for (String value : data.split("\\|", -1)){
			// An index above FIELD_MID_ALIGN matches no case, so extra fields are skipped while
			// fieldIdx still advances.
			switch (fieldIdx){
			case FIELD_VENDOR_ID:
				// An empty or non-numeric value throws NumberFormatException out of the
				// constructor.
				nVendorID = Integer.parseInt(value);
				break;
			case FIELD_MARKET_CODE:
				nMarketCode = Integer.parseInt(value);
				break;
			case FIELD_PRICE:
				sPrice = value.substring(0, value.length());
				// Clears the cached short price so getSmallPrice derives it again from the new
				// sPrice.
				sSmallPrice = null;
				break;
			case FIELD_TIMESTAMP:
				timestamp = Long.parseLong(value);
				// Clears the cached formatted time so getTime formats the new timestamp.
				time = null;
				break;
			case FIELD_PRICE_TYPE:
				priceType = value;
				break;
			case FIELD_UNALIGNED_MID:
				unalignedMid = value;
				break;
			case FIELD_UNALIGNED_EMA_MID:
				unalignedEmaMid = value;
				break;
			case FIELD_UNALIGNED_BID:
				unalignedBid = value;
				break;
			case FIELD_UNALIGNED_ASK:
				unalignedAsk = value;
				break;
			case FIELD_UNALIGNED_LAST:
				unalignedLast = value;
				break;
			case FIELD_MID_ALIGN:
				midAlign = value;
				break;
			}

			fieldIdx ++;
		}
	}

	public int getVendorID(){
		return nVendorID;
	}

	public int getMarketCode(){
		return nMarketCode;
	}

	public String getPrice(){
		return sPrice;
	}

	public String getPriceType(){
		return priceType;
	}

	/**
	 * Picks the trailing digits of the price based on where the last dot sits. For example,
	 * "12345" gives "45", "123.5" gives "3.5", "1.23" gives "23", "1.234" gives "34" and "1.2345"
	 * gives "45". "123.0000" gives "23", the two digits before the dot.
	 */
	public String getSmallPrice(){
		if (sSmallPrice == null){
			if (sPrice.lastIndexOf(".") == -1) {
				sSmallPrice = sPrice.substring(sPrice.length() - 2, sPrice.length());
			} else if (sPrice.lastIndexOf(".") == sPrice.length() - 2){
				sSmallPrice = sPrice.substring(sPrice.length() - 3, sPrice.length());
			}else if (sPrice.lastIndexOf(".") == sPrice.length() - 3){
				sSmallPrice = sPrice.substring(sPrice.length() - 2, sPrice.length());
			}else if (sPrice.lastIndexOf(".") == sPrice.length() - 4){
				sSmallPrice = sPrice.substring(sPrice.length() - 2, sPrice.length());
			}else if (sPrice.lastIndexOf(".") == sPrice.length() - 5 && sPrice.endsWith("0000") && sPrice.length() > 6){
				sSmallPrice = sPrice.substring(sPrice.length() - 7, sPrice.length() - 5);
			}else if (sPrice.lastIndexOf(".") == sPrice.length() - 5){
				sSmallPrice = sPrice.substring(sPrice.length() - 2, sPrice.length());
			}
		}
		return sSmallPrice;
	}
	
	public long getTimestamp(){
		return timestamp;
	}

	/**
	 * The first call formats and caches the result, so later calls return that string even if they
	 * pass a different format.
	 */
	public String getTime(SimpleDateFormat sdFormat){
		if (time != null) return time;
		time  = sdFormat.format(new Timestamp(timestamp));
		return time;
	}

	public String getUnalignedMid() {
		return unalignedMid;
	}

	public String getUnalignedEmaMid() {
		return unalignedEmaMid;
	}

	public String getUnalignedBid() {
		return unalignedBid;
	}

	public String getUnalignedAsk() {
		return unalignedAsk;
	}

	public String getUnalignedLast() {
		return unalignedLast;
	}
	
	public String getMidAlign() {
		return midAlign;
	}
}
