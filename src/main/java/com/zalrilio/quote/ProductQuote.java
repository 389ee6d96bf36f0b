/*
 * Holds the latest quote for one market code and derives its display values: bid and ask tick
 * colours, change from the previous close, and decimals and pipettes from the currency pair. The
 * update constructor copies a first QuotePriceUpdate with neutral colours. Later updates go
 * through setProductQuote, which compares each new price with the one remembered from the previous
 * call. Objects equal and hash by market code, and they cross Parcel boundaries through
 * writeToParcel and readFromParcel, which must keep the same field order.
 */
package com.zalrilio.quote;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zalrilio.Main;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXCurrencyPair;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;

import java.math.BigDecimal;

public class ProductQuote implements Parcelable {
	/**
	 * An unchanged price keeps its up or down colour until two updates are more than this far
	 * apart in timestamp units; then it reverts to TEXT.
	 */
	private static final long QUOTE_TIMEOUT = 2000L;
	private String sQSDescription;
	private String sBid;
	private String sAsk;
	private String sHighBid;
	private String sLowBid;
	private String sIndicator;
	private QuoteColor bidColor;
	private QuoteColor askColor;
	private long nTimestamp;
	private int nMarketCode;
	/**
	 * Last parsed bid and ask as Float.floatToIntBits values, kept across updates whose new price
	 * fails to parse.
	 */
	private int nLastBid;
	private int nLastAsk;
	/**
	 * Timestamp of the previous setProductQuote; 0 means none yet, which makes the next call
	 * colour both sides TEXT.
	 */
	private long nLastTimestamp;
	private QuoteColor lastBidColor = QuoteColor.TEXT;
	private QuoteColor lastAskColor = QuoteColor.TEXT;
	private String sPrevClose;
	
	private FEControlManager FEControlMgr;
	
	public static final String tag = "ProductQuote";

	public ProductQuote() {
		FEControlMgr = Main.getAppContext().getFEControlMgr();
	}

	private ProductQuote(Parcel in) {
		FEControlMgr = Main.getAppContext().getFEControlMgr();
		readFromParcel(in);
	}

	public ProductQuote(QuotePriceUpdate update) {
		FEControlMgr = Main.getAppContext().getFEControlMgr();
		if (update != null) {
			sQSDescription = update.getQSDescription();
			sBid = update.getBid();
			sAsk = update.getAsk();
			sHighBid = update.getHighBid();
			sLowBid = update.getLowBid();
			sIndicator = update.getIndicator();
			nTimestamp = update.getTimestamp();
			nMarketCode = update.getMarketCode();
			final FXCurrencyPair pair = FEControlMgr.getFXCurrencyPair(nMarketCode);
			BigDecimal numPrevClose = Helper.formatDecimal(FEControlMgr.getPrevClosingPrice(nMarketCode), pair);
			if (numPrevClose != null)
				sPrevClose = numPrevClose.toString();
			// The last prices and last timestamp are not set here, so the first setProductQuote
			// has no comparison base.
			bidColor = QuoteColor.TEXT;
			askColor = QuoteColor.TEXT;
			// A market code with no currency pair gets 0 decimals and 0 pipettes.
			nDecimal = pair == null ? 0 : pair.getDecimal();
			nPipette = pair == null ? 0 : pair.getPipette();
		}
	}
	
	void setProductQuote(QuotePriceUpdate update) {
		if (update != null) {
			sQSDescription = update.getQSDescription();
			sBid = update.getBid();
			sAsk = update.getAsk();
			sHighBid = update.getHighBid();
			sLowBid = update.getLowBid();
			sIndicator = update.getIndicator();
			nTimestamp = update.getTimestamp();
			nMarketCode = update.getMarketCode();
			final FXCurrencyPair pair = FEControlMgr.getFXCurrencyPair(nMarketCode);
			BigDecimal numPrevClose = Helper.formatDecimal(FEControlMgr.getPrevClosingPrice(nMarketCode), pair);
			if (numPrevClose != null)
				sPrevClose = numPrevClose.toString();
			// Colours are computed against the previous values before these are overwritten below;
			// reversing the order would compare each price with itself.
			bidColor = getPriceColor(nLastBid, getFloatIntBitsFromString(sBid), lastBidColor);
			askColor = getPriceColor(nLastAsk, getFloatIntBitsFromString(sAsk), lastAskColor);
			nLastBid = getLastPrice(sBid, nLastBid);
			nLastAsk = getLastPrice(sAsk, nLastAsk);
			lastBidColor = bidColor;
			lastAskColor = askColor;
			nLastTimestamp = nTimestamp;
			nDecimal = pair == null ? 0 : pair.getDecimal();
			nPipette = pair == null ? 0 : pair.getPipette();
		}
	}
	
	/**
	 * E.g. last bits from 1.2000 and new bits from 1.2001 give PRICE_UP; an equal price within
	 * QUOTE_TIMEOUT of the last update keeps nLastPriceColor.
	 */
	private QuoteColor getPriceColor(int nLastPrice, int nNewPrice, QuoteColor nLastPriceColor) {
		if (nLastTimestamp == 0L || nNewPrice == -1) { // no previous or no new price
			nLastPriceColor = QuoteColor.TEXT;
		} else if (nNewPrice > nLastPrice) {
			nLastPriceColor = QuoteColor.PRICE_UP;
		} else if (nNewPrice < nLastPrice) {
			nLastPriceColor = QuoteColor.PRICE_DOWN;
		} else if (nTimestamp - nLastTimestamp > QUOTE_TIMEOUT) {
			nLastPriceColor = QuoteColor.TEXT;
		}
		return nLastPriceColor;
	}
	
	/**
	 * For non-negative floats the int bits order like the values, so comparing ints ranks prices.
	 * Null or unparseable text gives -1, which floatToIntBits never returns because it maps every
	 * NaN to one value.
	 */
	private int getFloatIntBitsFromString(String s) {
		int retval = -1;
		if (!Helper.isNullString(s)) {
			try {
				retval = Float.floatToIntBits(Float.parseFloat(s));
			} catch (NumberFormatException e) {
				Log.e(tag, String.format("getFloatIntBitsFromString: %s, %s", sQSDescription, s), e);
			}
		}
		return retval;
	}
	
	private int getLastPrice(String price, int lastPrice) {
		if (!Helper.isNullString(price)) {
			int newPrice = getFloatIntBitsFromString(price);
			// An unparseable price leaves the remembered one in place.
			lastPrice = (newPrice == -1) ? lastPrice : newPrice;
		}
		return lastPrice;
	}
	
	public String getQSDescription() {
		return sQSDescription;
	}
	
	public String getBid() {
		return sBid;
	}
	
	public String getAsk() {
		return sAsk;
	}
	
	public String getHighBid() {
		return sHighBid;
	}
	
	public String getLowBid() {
		return sLowBid;
	}
	
	public String getIndicator() {
		return sIndicator;
	}
	
	public long getTimestamp() {
		return nTimestamp;
	}
	
	public int getMarketCode() {
		return nMarketCode;
	}
	
	public String getPrevClose() {
		return (sPrevClose == null) ? RS.T("N/A") : sPrevClose;
	}
	
	private BigDecimal getPipsChangeValue() {
		// Bid minus previous close, or null when either is missing or the bid is the text "null".
		return TextUtils.isEmpty(sPrevClose) || TextUtils.isEmpty(sBid) || "null".equalsIgnoreCase(sBid) ?
				null : new BigDecimal(sBid).subtract(new BigDecimal(sPrevClose));
	}
	
	public String getPipsChange() {
		final BigDecimal pips = getPipsChangeValue();
		// Non-negative changes get a '+'; e.g. bid 1.2345 against a close of 1.2300 gives
		// "+0.0045".
		return pips == null ? RS.T("N/A") : 
			new StringBuilder((pips.compareTo(BigDecimal.ZERO) > -1) ? "+" : "").append(pips.toString()).toString();
	}
	
	public QuoteColor getPipsChangeColor() {
		if (getPipsChangeValue() == null) {
			return QuoteColor.TEXT;
		}
		// BigDecimal.compareTo returns only -1, 0 or 1, so the default case is an unchanged price.
		switch (getPipsChangeValue().compareTo(BigDecimal.ZERO)) {
		case -1:
			return QuoteColor.PRICE_DOWN;
		case 1:
			return QuoteColor.PRICE_UP;
		default:
			return QuoteColor.TEXT;
		}
	}
	
	public QuoteColor getBidColor() {
		return bidColor;
	}
	
	public QuoteColor getAskColor() {
		return askColor;
	}
	
	private int nDecimal;
	
	private int nPipette;
	
	public int getDecimal() {
		return nDecimal;
	}
	
	
	public int getPipette(){
		return nPipette;
	}
	
	public void setPipette(int nPipette){
		this.nPipette = nPipette;
	}
	
	@Override
	public boolean equals(Object o) {
		// Matches a QuotePriceUpdate or a ProductQuote by market code alone, consistent with
		// hashCode.
		if (o instanceof QuotePriceUpdate) {
			return nMarketCode == ((QuotePriceUpdate)o).getMarketCode();
		} else if (o instanceof ProductQuote) {
			return nMarketCode == ((ProductQuote)o).nMarketCode;
		}
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		return nMarketCode;
	}
	
	@Override
	public String toString() {
		return sQSDescription;
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sQSDescription);
		dest.writeString(sBid);
		dest.writeString(sAsk);
		dest.writeString(sHighBid);
		dest.writeString(sLowBid);
		dest.writeString(sIndicator);
		dest.writeLong(nTimestamp);
		dest.writeInt(nMarketCode);
		dest.writeInt(nLastBid);
		dest.writeInt(nLastAsk);
		// Colours travel as their int and are mapped back by QuoteColor.getQuoteColor.
		dest.writeInt(lastBidColor.color());
		dest.writeInt(lastAskColor.color());
		dest.writeLong(nLastTimestamp);
		dest.writeInt(nDecimal);
		dest.writeInt(nPipette);
	}
	
	public void readFromParcel(Parcel from) {
		// Reads in exactly the order writeToParcel writes; any added field must go in the same
		// place in both.
		sQSDescription = from.readString();
		sBid = from.readString();
		sAsk = from.readString();
		sHighBid = from.readString();
		sLowBid = from.readString();
		sIndicator = from.readString();
		nTimestamp = from.readLong();
		nMarketCode = from.readInt();
		nLastBid = from.readInt();
		nLastAsk = from.readInt();
		lastBidColor = QuoteColor.getQuoteColor(from.readInt());
		lastAskColor = QuoteColor.getQuoteColor(from.readInt());
		nLastTimestamp = from.readLong();
		nDecimal = from.readInt();
		nPipette = from.readInt();
	}
	
	public static final Parcelable.Creator<ProductQuote> CREATOR = new Parcelable.Creator<ProductQuote>() {
		public ProductQuote createFromParcel(Parcel in) {
			return new ProductQuote(in);
		}
		
		public ProductQuote[] newArray(int size) {
			return new ProductQuote[size];
		}
	};
}
