/*
 * Derives order-entry values for one product from its FXClientProductParam and the server
 * properties: the max-deviation choices for a spinner and the deviation picked from it, the limit
 * order types and their validity, and suggested limit, stop, take-profit and stop-loss prices from
 * a live ProductQuote. Static helpers parse, check and fill price fields. The constructor loads
 * the product parameters and finds which server deviation range applies. getMaxDeviations may then
 * replace the From/To bounds that getPriceDeviation reads, so the list should be built before a
 * selection is decoded. A price of -1 marks an empty field throughout.
 */
package com.zalrilio.quote;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.UtilWorker;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class OrderParam {
	/**
	 * Product's minimum change as an integer; getMaxDeviations scales it by 10^-nDecimal for
	 * display, while getPriceDeviation returns unscaled multiples of it.
	 */
	private int nMinChange;
	private int nMarketCode;
	/**
	 * Index into the semicolon-separated server lists; stays 0 unless setDelayMaxDeviationProduct
	 * finds this market code.
	 */
	private int nDelayMaxDeviationProductIndex = 0;
	private int nDelayMaxDeviationFrom = 1;
	private int nDelayMaxDeviationTo = 10;
	private boolean isDelayMaxDeviationProduct = false;
	private FXClientProductParam param;
	private FEControlManager feControlMgr;
	private AppContext ac;
	
	public enum PriceField {
		LIMIT_PRICE, STOP_PRICE, TAKE_PROFIT, STOP_LOSS
	}

	public OrderParam(AppContext ac, String sClientCode, int nMarketCode) {
		this.ac = ac;
		feControlMgr = ac.getFEControlMgr();
		param = feControlMgr.getProductParam(sClientCode, nMarketCode);
		this.nMarketCode = nMarketCode;
		nMinChange = param.getMinChange();
		// Order matters: the default range is read while the index is still 0, before the product
		// scan can change it, so the default always comes from the first entry.
		setDefaultDelayMaxDeviation();
		setDelayMaxDeviationProduct();
	}
	
	private void setDefaultDelayMaxDeviation() {
		// Each entry is split on '-' into two integers, the From and To step counts.
		String[] sDelayMaxDeviationFromTo = AppContext.getServerProperties().getsDefaultDelayMaxDeviationFromTo().split(";");
		String[] sDelayMaxDeviationFromToSplit = sDelayMaxDeviationFromTo[nDelayMaxDeviationProductIndex].split("-");
		nDelayMaxDeviationFrom = Integer.parseInt(sDelayMaxDeviationFromToSplit[0]);
		nDelayMaxDeviationTo = Integer.parseInt(sDelayMaxDeviationFromToSplit[1]);
	}
	
	private void setDelayMaxDeviationProduct() {
		String[] sDelayMaxDeviationProduct = AppContext.getServerProperties().getsDelayMaxDeviationProduct().split(";");
		// Scanning starts at entry 1; a matching market code records its position, and
		// getMaxDeviations uses it to pick the same entry of the product-specific range list.
		for (int i = 1; i < sDelayMaxDeviationProduct.length; i++) {
			if (Integer.parseInt(sDelayMaxDeviationProduct[i]) == nMarketCode) {
				isDelayMaxDeviationProduct = true;
				nDelayMaxDeviationProductIndex = i;
				break;
			}
		}
	}

	public ArrayList<String> getMaxDeviations() {
		ArrayList<String> retval = new ArrayList<String>();
		int nDecimal = param.getDecimal();
		// When AppContext.isHorizon() or isTradesquare() is true, the pipette digits are removed
		// from the shown precision.
		if (AppContext.isHorizon())
			nDecimal = nDecimal - param.getPipette();
		else if (AppContext.isTradesquare()) 
			nDecimal = nDecimal - param.getPipette();
		// Builds a pattern such as "0.0000" for nDecimal 4.
		final StringBuilder sFormat = new StringBuilder(nDecimal > 0 ? "0." : "");
		for (int i = 0; i < nDecimal; i++) {
			sFormat.append('0');
		}
		DecimalFormat formatter = new DecimalFormat(sFormat.toString());
		
		if (isDelayMaxDeviationProduct) {
			// Overwrites the fields, so a later getPriceDeviation decodes positions against this
			// product-specific range.
			String[] sDelayMaxDeviationFromTo = AppContext.getServerProperties().getsDelayMaxDeviationFromTo().split(";");
			String[] sDelayMaxDeviationFromToSplit = sDelayMaxDeviationFromTo[nDelayMaxDeviationProductIndex].split("-");
			nDelayMaxDeviationFrom = Integer.parseInt(sDelayMaxDeviationFromToSplit[0]);
			nDelayMaxDeviationTo = Integer.parseInt(sDelayMaxDeviationFromToSplit[1]);
		}
		// Position 0 is always zero deviation and positions 1 and up hold From..To steps; e.g.
		// nMinChange 1, nDecimal 4 and range 1-10 give "0.0000", "0.0001" up to "0.0010".
		retval.add(formatter.format(0L));
		for (int i = nDelayMaxDeviationFrom; i <= nDelayMaxDeviationTo; i++) {
			retval.add(formatter.format(nMinChange * i * Math.pow(0.1, nDecimal)));
		}

		return retval;
	}
	
	public int getPriceDeviation(Spinner spn) {
		int n = spn.getSelectedItemPosition();
		// -1 is the spinner's no-selection position; it and the zero entry both mean no deviation.
		// Otherwise the result is in raw nMinChange units, e.g. From 1, position 3, nMinChange 1
		// gives 3.
		if (n == 0 || n == -1) {
			return 0;
		} else {
			// position 1 holds nDelayMaxDeviationFrom, see getMaxDeviations()
			return (n + nDelayMaxDeviationFrom - 1) * nMinChange;
		}
	}

	public ArrayList<String> getLimitOrderType(boolean isOpen) {
		// Uses the open permission for opening orders and the stop permission otherwise.
		return UtilWorker.getOrderType(
 (isOpen ? param.getLimitOpenPerm() : param.getLimitStopPerm()),
				ac.getResourceBundle());
	}
	
	public static LimitType getLimitType(AppContext ac, Spinner spn) {
		String selected = (String)spn.getSelectedItem();
		// Maps the selected label back to its numeric type through the resource bundle; only codes
		// 3, 4 and 5 have a LimitType, others give null.
		switch (UtilWorker.getOrderType(selected, ac.getResourceBundle())) {
		case 3:
			 return LimitType.DAILY;
		case 4:
			 return LimitType.GTF;
		case 5:
			 return LimitType.GTC;
		default:
			return null;
		}
	}
	

	/**
	 * Precondition: TAKE_PROFIT and STOP_LOSS dereference numLimitPrice outside the OCO branch, so
	 * it must be non-null there. Results are rounded half-up to the product's decimals.
	 */
	public BigDecimal getSuggestedPrice(PriceField priceType, boolean isOco, boolean isLimitOpen, int side, ProductQuote quote, BigDecimal numLimitPrice) {
		BigDecimal numLimitIntv;
		switch (priceType) {
		case LIMIT_PRICE:
			numLimitIntv = UtilWorker.getInterval(param.getDecimal(), isLimitOpen ? param.getPriceLimitVariationLimit() : param.getPriceStopVariationLimit());
			break;
		case STOP_PRICE:
			numLimitIntv = UtilWorker.getInterval(param.getDecimal(), isLimitOpen ? param.getPriceLimitVariationLimit() : param.getPriceStopVariationLimit());
			break;
		case TAKE_PROFIT:
		case STOP_LOSS:
			numLimitIntv = UtilWorker.getInterval(param.getDecimal(), param.getSLTPVariationLimit());
			break;
		default:
			// never get here...
			return null;
		}
		// != binds tighter than ^, so this is isLimitOpen XOR not-a-sell: an opening buy or a
		// closing sell works off the ask, and an opening sell or a closing buy works off the bid.
		boolean isBid = isLimitOpen ^ side != OrderSide.SELL.getType();
		// Null when the needed side of the quote has no price.
		if (isBid && quote.getBid() == null || !isBid && quote.getAsk() == null) return null;
		BigDecimal numPrice = new BigDecimal(isBid ? quote.getBid() : quote.getAsk());
		// OCO legs with a real limit price (neither null nor the -1 empty marker) take the further
		// of two candidates: the lower one on the bid side and the higher one on the ask side.
		// E.g. bid 1.2000, limit interval 0.0010, limit price 1.2050 and OCO interval 0.0020 give
		// 1.2030 against 1.1990, so 1.1990 is returned.
		if (isOco && priceType != PriceField.LIMIT_PRICE && numLimitPrice != null && numLimitPrice.compareTo(BigDecimal.ONE.negate()) != 0) {
			BigDecimal numOcoIntv = UtilWorker.getInterval(param.getDecimal(), isLimitOpen ? param.getOCOLimit() : param.getOCOStop());
			BigDecimal numOcoPrice;
			if (isBid) {
				numOcoPrice = numLimitPrice.subtract(numOcoIntv);
			} else {
				numOcoPrice = numLimitPrice.add(numOcoIntv);
			}
			BigDecimal numPriceLimit;
			if (isBid) {
				numPriceLimit = numPrice.subtract(numLimitIntv);
			} else {
				numPriceLimit = numPrice.add(numLimitIntv);
			}
			if (isBid && numOcoPrice.compareTo(numPriceLimit) >= 0 || !isBid && numOcoPrice.compareTo(numPriceLimit) <= 0) {
				return numPriceLimit.setScale(param.getDecimal(), BigDecimal.ROUND_HALF_UP);
			} else {
				return numOcoPrice.setScale(param.getDecimal(), BigDecimal.ROUND_HALF_UP);
			}
		}
		BigDecimal numDefaultPrice;
		switch (priceType) {
		case LIMIT_PRICE:
			// Limit sits one interval above the bid or below the ask, and stop the opposite way;
			// take-profit and stop-loss are offset from numLimitPrice instead of the market.
			numDefaultPrice = isBid ? numPrice.add(numLimitIntv) : numPrice.subtract(numLimitIntv);
			break;
		case STOP_PRICE:
			numDefaultPrice = isBid ? numPrice.subtract(numLimitIntv) : numPrice.add(numLimitIntv);
			break;
		case TAKE_PROFIT:
			numDefaultPrice = isBid ? numLimitPrice.subtract(numLimitIntv) : numLimitPrice.add(numLimitIntv);
			break;
		case STOP_LOSS:
			numDefaultPrice = isBid ? numLimitPrice.add(numLimitIntv) : numLimitPrice.subtract(numLimitIntv);
			break;
		default:
			// never get here...
			return null;
		}
		return numDefaultPrice.setScale(param.getDecimal(), BigDecimal.ROUND_HALF_UP);
	}
	

	public static BigDecimal parseBigDecimal(Context context, CharSequence cs, CharSequence errMsg) {
		// Three outcomes: -1 for an empty field, null after an optional toast for text that is not
		// a number, otherwise the parsed value.
		if (TextUtils.isEmpty(cs)) {
			return BigDecimal.ONE.negate();
		}
		try {
			return new BigDecimal(cs.toString());
		} catch (NumberFormatException e) {
			if (errMsg != null) {
				Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
			}
			return null;
		}
	}
	
	public static boolean checkPriceRestriction(Context context, BigDecimal num, Button btn, CharSequence errMsgAbove, CharSequence errMsgBelow) {
		// The button carries the bound in its tag and the comparison sign in its text.
		return checkPriceRestriction(context, num, (BigDecimal)btn.getTag(), btn.getText().toString(), errMsgAbove, errMsgBelow);
	}
	
	public static boolean checkPriceRestriction(Context context, BigDecimal numPrice, BigDecimal numRestriction, String sign, CharSequence errMsgAbove, CharSequence errMsgBelow) {
		// A null price or bound fails without a toast.
		if (numPrice == null || numRestriction == null) {
			 return false;
		}
		if (numPrice.compareTo(BigDecimal.ONE.negate()) == 0) {
			// This is no price case.
			return true;
		}
		// A sign text starting with ">=" requires price ≥ bound; any other text requires price ≤
		// bound, and equality passes both. E.g. ">= 1.2000" with price 1.1995 shows errMsgAbove
		// and returns false.
		boolean toBeGreaterThan = sign.startsWith(">=");
		int comp = numPrice.compareTo(numRestriction);
		if (toBeGreaterThan && comp < 0) {
			Toast.makeText(context, errMsgAbove, Toast.LENGTH_SHORT).show();
			return false;
		} else if (!toBeGreaterThan && comp > 0) {
			Toast.makeText(context, errMsgBelow, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}
	
	public static void setPriceFromTag(EditText et, View v) {
		BigDecimal tag = (BigDecimal)v.getTag();
		if (tag != null) {
			// Focuses the field and puts the caret after the copied price; nothing happens when
			// the view has no tag.
			et.requestFocus();
			et.setText(tag.toString());
			et.setSelection(et.getText().length());
		}
	}
	
	public FXClientProductParam getParam() {
		return param;
	}
}
