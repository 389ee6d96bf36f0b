/*
 * Parses one pipe-delimited engine price row by field position into market code, bid, high, low,
 * timestamp, raw bid and sequence, and exposes them through getters, with getTimestamp serving the
 * QSDataItem interface.
 */
package com.zalrilio.quote;

public class EnginePriceUpdate implements QSDataItem {

  public static final int FIELD_MARKET_CODE = 0;
  public static final int FIELD_BID = 1;
  public static final int FIELD_HIGH_BID = 2;
  public static final int FIELD_LOW_BID = 3;
  public static final int FIELD_TIMESTAMP = 4;
  public static final int FIELD_RAW_BID = 5;
  public static final int FIELD_SEQUENCE = 6;

  private String sBid;
  private String sHigh;
  private String sLow;
  private String sRawBid;
  private int nMarketCode;
  private long timestamp;
  /**
   * Stays -1 when the row has fewer than seven fields.
   */
  private int nSequence = -1;

  public EnginePriceUpdate(String enginePriceDataRow) {
    setData(enginePriceDataRow);
  }

  private void setData(String enginePriceDataRow) {
    // The position picks the field and anything past the seventh is ignored; e.g. "7|1.25|||1000"
    // gives market 7, bid "1.25", empty high and low, timestamp 1000, null raw bid and sequence
    // -1.
    int fieldIdx = 0;
    // Limit -1 keeps empty fields, so each value stays in its own slot.
    for (String value : enginePriceDataRow.split("\\|", -1)) {
      switch (fieldIdx) {
        case FIELD_MARKET_CODE:
          // Market code, timestamp and sequence are parsed as numbers, so an empty or non-numeric
          // value there makes the constructor throw NumberFormatException.
          nMarketCode = Integer.parseInt(value);
          break;
        case FIELD_BID:
          sBid = value;
          break;
        case FIELD_HIGH_BID:
          sHigh = value;
          break;
        case FIELD_LOW_BID:
          sLow = value;
          break;
        case FIELD_TIMESTAMP:
          timestamp = Long.parseLong(value);
          break;
        case FIELD_RAW_BID:
          sRawBid = value;
          break;
        case FIELD_SEQUENCE:
          nSequence = Integer.parseInt(value);
          break;
      }
      fieldIdx++;
    }
  }

  public int getMarketCode() {
    return nMarketCode;
  }

  public String getRawBid() {
    return sRawBid;
  }

  public String getBid() {
    return sBid;
  }

  public String getHighBid() {
    return sHigh;
  }

  public String getLowBid() {
    return sLow;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  public int getSequence() {
    return nSequence;
  }
}
