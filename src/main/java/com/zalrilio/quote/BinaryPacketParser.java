/*
 * Decodes a tagged binary quote message into a list of QuotePriceUpdate objects. Each field is a
 * one-byte tag followed by a fixed-size big-endian value, except the description, which carries
 * its own one-byte length, and the active and inactive tags, which carry nothing and close the
 * current record. parseQuoteUpdateList walks the bytes from a start offset, keeps the last value
 * seen for each field, checks every read with fits, and turns raw bytes into numbers and decimal
 * price strings through the byteArrayTo helpers and convertToPrice. Records finished before a
 * truncated field are still returned.
 */
package com.zalrilio.quote;

import java.util.ArrayList;

public class BinaryPacketParser {
  private static final boolean DUMP_OUTPUT = false;

  private static final int BINARY_ID_MARKET_CODE = 0x1;
  private static final int BINARY_ID_QS_DESCRIPTION = 0x2;
  private static final int BINARY_ID_DECIMAL = 0x3;
  private static final int BINARY_ID_BID = 0x4;
  private static final int BINARY_ID_ASK = 0x5;
  private static final int BINARY_ID_TIME = 0x6;
  private static final int BINARY_ID_HIGH = 0x7;
  private static final int BINARY_ID_LOW = 0x8;
  private static final int BINARY_ID_ACTIVE = 0x9;
  private static final int BINARY_ID_INACTIVE = 0xa;

  /**
   * Payload byte counts after each tag; the description has none here because its length is read
   * from the message.
   */
  private static final int nMarketSize = 2;
  private static final int nDecimalSize = 1;
  private static final int nBidSize = 3;
  private static final int nAskSize = 3;
  private static final int nTimeSize = 8;
  private static final int nIndicatorSize = 0;
  private static final int nHighSize = 3;
  private static final int nLowSize = 3;

  private void BinaryPacketParser() {}

  public static ArrayList parseQuoteUpdateList(
      byte[] message, int pointer, int messageSize) {
    ArrayList<QuotePriceUpdate> quoteList = new ArrayList<QuotePriceUpdate>();

    int nMarketCode = 0;
    String sQSDescription = null;
    int nDecimalValue = 0;
    int nBidValue = 0;
    int nAskValue = 0;
    long timestamp = 0;
    int nHighValue = 0;
    int nLowValue = 0;
    boolean ind = false;

    // Reads stop at the smaller bound, so a messageSize larger than the array cannot index past
    // its end.
    int limit = Math.min(messageSize, message.length);

    // Loop through message body
    boolean completeUpdate = false;
    // A negative start offset yields an empty list without reading anything.
    while (pointer >= 0 && pointer < limit) {

      // The tag is a signed byte, so values 0x80 and up become negative; a tag with no case is
      // passed over as one byte and parsing resumes at the next byte.
      int fieldID = message[pointer];
      pointer++;

      switch (fieldID) {

        case BINARY_ID_MARKET_CODE:
          if (!fits(pointer, nMarketSize, limit)) {
            return quoteList;
          }
          nMarketCode = (int) byteArrayToShort(message, pointer);
          pointer += nMarketSize;
          break;

        case BINARY_ID_QS_DESCRIPTION:
          if (!fits(pointer, 1, limit)) {
            return quoteList;
          }
          // The length byte is signed, so a value of 0x80 or more is negative, fits rejects it,
          // and parsing ends with the records so far.
          int nDescSize = message[pointer++];
          if (!fits(pointer, nDescSize, limit)) {
            return quoteList;
          }
          // Each byte becomes one char, and surrounding spaces are trimmed, so "ABC " with length
          // 4 becomes "ABC".
          sQSDescription = byteArrayToString(message, pointer, nDescSize).trim();
          pointer += nDescSize;
          break;

        case BINARY_ID_DECIMAL:
          if (!fits(pointer, nDecimalSize, limit)) {
            return quoteList;
          }
          // The number of digits convertToPrice places after the decimal point.
          nDecimalValue = message[pointer];
          pointer += nDecimalSize;
          break;

        case BINARY_ID_BID:
          if (!fits(pointer, nBidSize, limit)) {
            return quoteList;
          }
          nBidValue = byteArrayToInt(message, pointer);
          pointer += nBidSize;
          break;

        case BINARY_ID_ASK:
          if (!fits(pointer, nAskSize, limit)) {
            return quoteList;
          }
          nAskValue = byteArrayToInt(message, pointer);
          pointer += nAskSize;
          break;

        case BINARY_ID_TIME:
          if (!fits(pointer, nTimeSize, limit)) {
            return quoteList;
          }
          timestamp = byteArrayToLong(message, pointer);
          pointer += nTimeSize;
          break;

        case BINARY_ID_HIGH:
          if (!fits(pointer, nHighSize, limit)) {
            return quoteList;
          }
          nHighValue = byteArrayToInt(message, pointer);
          pointer += nHighSize;
          break;

        case BINARY_ID_LOW:
          if (!fits(pointer, nLowSize, limit)) {
            return quoteList;
          }
          nLowValue = byteArrayToInt(message, pointer);
          pointer += nLowSize;
          break;

        case BINARY_ID_ACTIVE:
          ind = true;
          completeUpdate = true;
          break;

        case BINARY_ID_INACTIVE:
          ind = false;
          completeUpdate = true;
          break;
      }

      // A record that ends without an ask is dropped, and the next record starts afresh.
      if (completeUpdate) {
        // High and low of zero become null, but a zero bid still becomes a price, e.g. "0.00" with
        // two decimals.
        if (nAskValue > 0) {
          // time to create the quote object
          QuotePriceUpdate quote =
              new QuotePriceUpdate(
                  sQSDescription,
                  nMarketCode,
                  convertToPrice(nBidValue, nDecimalValue),
                  convertToPrice(nAskValue, nDecimalValue),
                  timestamp,
                  (nHighValue > 0 ? convertToPrice(nHighValue, nDecimalValue) : null),
                  (nLowValue > 0 ? convertToPrice(nLowValue, nDecimalValue) : null),
                  (ind ? 'A' : 'I'));
          quoteList.add(quote);
        }
        // Description, decimal count and the active flag are not reset, so a record that omits
        // them reuses the previous record's values.
        nMarketCode = 0;
        nBidValue = 0;
        nAskValue = 0;
        timestamp = 0;
        nHighValue = 0;
        nLowValue = 0;
        completeUpdate = false;
      }
    }

    return quoteList;
  } // end parseQuoteUpdateList

  private static boolean fits(int offset, int size, int limit) {
    // Written as offset <= limit - size rather than offset + size <= limit so a large size cannot
    // overflow; e.g. offset 10, size 3, limit 12 gives 10 <= 9, false, since bytes 10 to 12 would
    // be needed.
    return size >= 0 && offset >= 0 && offset <= limit - size;
  }

  private static String byteArrayToString(byte[] b, int offset, int size) {
    StringBuilder sb = new StringBuilder(size);
    for (int i = 0; i < size; i++) {
      sb.append((char) b[offset + i]);
    }
    return sb.toString();
  }

  private static int byteArrayToInt(byte[] b, int offset) {
    // Three bytes, big-endian and unsigned: 0x01 0xE2 0x40 gives 0x01E240 = 123456, and the range
    // is 0 to 16777215, so decoded prices are never negative.
    return ((b[offset] & 0xFF) << 16) | ((b[offset + 1] & 0xFF) << 8) | (b[offset + 2] & 0xFF);
  }

  private static short byteArrayToShort(byte[] b, int offset) {
    // Two bytes, big-endian, cast to a signed short: 0xEF 0xF0 gives 0xEFF0 = 61424, which wraps
    // to -4112, so the caller gets a negative market code for a high first byte.
    return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
  }

  private static long byteArrayToLong(byte[] b, int offset) {
    // The first byte needs no mask because its sign bits shift out past bit 63; bytes 1 to 4 are
    // widened to long before shifting so byte 4 shifted by 24 cannot become a negative int that
    // sign-extends over the upper 32 bits; bytes 5 to 7 stay below bit 24 and remain non-negative
    // as ints.
    return ((long) b[offset] << 56)
        | ((long) (b[offset + 1] & 0xFF) << 48)
        | ((long) (b[offset + 2] & 0xFF) << 40)
        | ((long) (b[offset + 3] & 0xFF) << 32)
        | ((long) (b[offset + 4] & 0xFF) << 24)
        | ((b[offset + 5] & 0xFF) << 16)
        | ((b[offset + 6] & 0xFF) << 8)
        | (b[offset + 7] & 0xFF);
  }

  /**
   * Method for converting an integer price to a string value based on the decimal information
   * included into a quote.
   *
   * @param nValue Integer version of the price
   * @param nDecimal Total number of decimal places included into nValue.
   * @return String representation of nValue
   */
  private static String convertToPrice(int nValue, int nDecimal) {
    String s;

    if (nDecimal == 0) {
      s = Integer.toString(nValue);
    } else {
      StringBuffer buff = new StringBuffer(10);
      buff.append(nValue);
      // Pads with leading zeros until at least one digit sits before the point: 5 with 3 decimals
      // becomes "0005", then "0.005"; 123456 with 2 becomes "1234.56".
      while (buff.length() <= nDecimal) {
        buff.insert(0, '0');
      }
      buff.insert(buff.length() - nDecimal, '.');
      s = buff.toString();
    }

    return s;
  }

  /**
   * Prints each decoded value beside the value it is meant to equal, for checking the byte helpers
   * by eye.
   */
  public static void main(String args[]) {
    System.out.println(System.currentTimeMillis());
    System.out.println(byteArrayToLong(new byte[] {}, 0) + " , " + 72057594037927935L);
    System.out.println(byteArrayToLong(new byte[] {}, 0) + " , " + 1235446083783L);

    System.out.println(byteArrayToInt(new byte[] {}, 0) + " , " + 0xFFFFFF);
    System.out.println(byteArrayToInt(new byte[] {}, 0) + " , " + 0xFFEFF0);
    System.out.println(byteArrayToInt(new byte[] {}, 0) + " , " + 123456);
    System.out.println(byteArrayToInt(new byte[] {}, 0) + " , " + 9989);
    System.out.println(byteArrayToInt(new byte[] {}, 0) + " , " + 31456);

    System.out.println(byteArrayToShort(new byte[] {(byte) 0xFF, (byte) 0xFF}, 0) + " , " + -1);
    System.out.println(
        byteArrayToShort(new byte[] {(byte) 0xEF, (byte) 0xF0}, 0) + " , " + -4112);
    System.out.println(
        byteArrayToShort(new byte[] {(byte) 0xD2, (byte) 0x40}, 0) + " , " + -11712);
    System.out.println(byteArrayToShort(new byte[] {}, 0) + " , " + 9989);
    System.out.println(byteArrayToShort(new byte[] {}, 0) + " , " + 31456);
  }
}
