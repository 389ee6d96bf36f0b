/*
 * Computes margin figures for a client's open positions, the margin or contract value of a
 * position priced from the latest quotes, the markets where a client holds both buy and sell
 * orders, and the exchange rates used to convert values into the branch currency. Every method is
 * static and the outer class has no fields, so calls share no state beyond what callers pass in.
 * getMarginByContractValue prices the order from a quote and calls getMargin twice, once for
 * margin and once for hedge margin. getMargin scales size by contract size and price, then
 * converts through a rebase matrix, a PL matrix or a fixed per-currency rule, with
 * doMatrixCalculation and getExchangeRate supplying each step's rate. The two getNecessaryMargin
 * overloads gather a client's orders into a ProductMarginSummary and add up its per-market
 * margins, while the hedge methods group orders by client and market to find opposing sides.
 */
package com.zalrilio.apicore;

import com.zalrilio.model.CloseExRate;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXBranchCurrency;
import com.zalrilio.model.FXBranchSetting;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.FXProduct;
import com.zalrilio.model.MatrixPL;
import com.zalrilio.model.MatrixRebase;
import com.zalrilio.model.ModelConst;
import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.quote.StreamProductTrading;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FXCalcWorker {
	
	/**
	 * Adds up one margin per client product that has a matching order. Only orders of sClientCode
	 * go into the summary, but each product takes its margin from the first order in orderList
	 * with the same market code. Returns an unscaled zero when the summary records no open size;
	 * otherwise the sum is scaled to the base currency's calculation decimals, half up.
	 */
	public static final BigDecimal getNecessaryMargin(String sClientCode, ArrayList<FXProduct> clientProductList, ArrayList<FXOrderOpen> orderList, FXBranchCurrency baseCurr) {
		ProductMarginSummary marginSummary = new ProductMarginSummary();
		
		// reset value
		marginSummary.mapProductOpenSizeSummary.clear();
		marginSummary.mapProductOrderSummary.clear();
		
		// add margin to the sub total
		for (int i = 0; i < orderList.size(); i++) {
			FXOrderOpen ord = orderList.get(i);
			// A null client code on any order makes this equals call throw NullPointerException.
			if (ord.getClientCode().equals(sClientCode)) {
				marginSummary.addOrderMarginSummary(ord);
			}
		}
		
		BigDecimal numNM = new BigDecimal("0");
		// No open size for the client means no margin, so zero is returned without the currency
		// scale.
		if (marginSummary.mapProductOpenSizeSummary.isEmpty()) {
			return numNM;
		} else {
			// Holds the IDs of orders already used for some product, compared with equals, so an
			// order feeds at most one product.
			ArrayList openPositionedProducts = new ArrayList();
			boolean nmAlreadyCalcForProdFlag = false;
			for (int i= 0; i < clientProductList.size(); i++) {
				FXProduct product = clientProductList.get(i);
				// This loop runs over the whole orderList, not only this client's orders, and
				// matches on market code alone.
				for(int j=0; j<orderList.size(); j++) {
					if (orderList.get(j).getMarketCode().intValue() == product.getMarketCode()) {
						for(int w=0; w<openPositionedProducts.size();w++){
							if(openPositionedProducts.get(w).equals(orderList.get(j).getID())){
								nmAlreadyCalcForProdFlag = true;
								break;
							}
						}
						// margin is counted only once per product
						if(!nmAlreadyCalcForProdFlag){
							// Margin types 2 and 5 take the summary's market-wide figure, and only
							// when it holds open size for that market. Other types pass the
							// product's day margin and day hedge margin.
							if(product.getMarginType() == 2 || product.getMarginType() == 5){
								if (marginSummary.mapProductOpenSizeSummary.containsKey(product.getMarketCode())) {
									numNM = numNM.add(marginSummary.getMBPMargin(product.getMarketCode()));
								}
							}else{
								numNM = numNM.add(marginSummary.getProductMargin(orderList.get(j).getMarketCode().intValue(), product.getDayMargin(), product.getDayHedgeMargin()));
							}
							// The flag stays true for the rest of this product's orders, so at
							// most one order per product adds margin. For example, two products on
							// market 7 with one order A: the first adds margin and records A, and
							// the second finds A recorded and adds nothing.
							nmAlreadyCalcForProdFlag = true;
							openPositionedProducts.add(orderList.get(j).getID());
						}
					}
				}
				// Cleared so the next product starts unmarked; already recorded order IDs still
				// block reuse through the list check.
				nmAlreadyCalcForProdFlag = false;
			}
			return numNM.setScale(baseCurr.getCalcDecimal(), BigDecimal.ROUND_HALF_UP);
		}
	}
	
	// [0] = margin, [1] = hedge margin
	public static BigDecimal[] getMarginByContractValue(int nMarketCode, BigDecimal numSize, int nSide, FXClientProductParam param, 
				FXBranchSetting branchSetting, FXBranchCurrency branchCurr, List<StreamProductTrading> latestQuotes, boolean bReturnContractValue, ControlManager controlMgr, boolean isNumPriceRequired) {
		// Returns null when param is null. Otherwise returns a two-element array whose entries
		// stay null unless both margins come out positive. This happens, for example, when no
		// quote matches nMarketCode, both prices stay zero and getMargin returns zero.
		if (param == null) {
			return null;
		}
		
		BigDecimal[] numMarginArr = new BigDecimal[2];
		BigDecimal numAsk = new BigDecimal("0"), numBid = new BigDecimal("0");
		BigDecimal numOrderPrice = new BigDecimal("0");
		
		// Uses the first quote for nMarketCode. numAsk receives the quote's bid and numBid its
		// ask, so side 0 is priced at the quote's ask and any other side at its bid.
		for (int i = 0 ; i < latestQuotes.size() ; i++) {
			StreamProductTrading trading = latestQuotes.get(i);
			if (trading.getMarketCode() != nMarketCode) {
				continue;
			} else {
			QuotePriceUpdate update = trading.getCurrPrice();
			numAsk = new BigDecimal(update.getBid());
			numBid = new BigDecimal(update.getAsk());
			if (nSide == 0) {
				numOrderPrice = numBid;
			} else {
				numOrderPrice = numAsk;
			}
			break;
			}
		}
		
		// -1 rates mean no preset rate. getMargin then looks up the rate where a conversion
		// applies.
		BigDecimal numMargin = getMargin(nMarketCode, numSize, numOrderPrice, param, branchSetting, branchCurr, 
				latestQuotes, branchCurr.getCalcDecimal(), new BigDecimal("-1"), new BigDecimal("-1"), true, true, controlMgr, isNumPriceRequired);
		// The hedge figure is always priced at the quote's ask, held in numBid, whatever the side.
		BigDecimal numHedgeMargin = getMargin(nMarketCode, numSize, numBid, param, branchSetting, branchCurr, 
				latestQuotes, branchCurr.getCalcDecimal(), new BigDecimal("-1"), new BigDecimal("-1"), true, true, controlMgr, isNumPriceRequired);
		
		int nRoundingMode = BigDecimal.ROUND_UP;
		{
			// Rounding comes from the branch parameter nTypeMarginRoundUp, read as an integer
			// string. -1 rounds down, 1 rounds up, and 0, any other value or a missing entry
			// rounds half up, so the initial ROUND_UP never survives. A value that is not an
			// integer string makes parseInt throw NumberFormatException.
			Object nTypeMarginRoundUp = branchSetting.getBranchParameters().get("nTypeMarginRoundUp");
			if (nTypeMarginRoundUp == null) {
				nRoundingMode = BigDecimal.ROUND_HALF_UP;
			} else {
				switch (Integer.parseInt((String)nTypeMarginRoundUp)) {
				case -1 :	nRoundingMode = BigDecimal.ROUND_DOWN;		break;
				case 0 :	nRoundingMode = BigDecimal.ROUND_HALF_UP;	break;
				case 1 :	nRoundingMode = BigDecimal.ROUND_UP;		break;
				default :	nRoundingMode = BigDecimal.ROUND_HALF_UP;	break;
				}
			}
		}
		// Both margins must be positive; otherwise the array comes back with its null entries.
		if (numMargin.compareTo(BigDecimal.ZERO) > 0 && numHedgeMargin.compareTo(BigDecimal.ZERO) > 0) {
			if (bReturnContractValue == true) {
				numMarginArr[0] = DecimalHelper.roundDecimal(numMargin, branchCurr.getCalcDecimal(), nRoundingMode);
				numMarginArr[1] = DecimalHelper.roundDecimal(numHedgeMargin, branchCurr.getCalcDecimal() , nRoundingMode);
			} else {
				// The percentage round-up setting becomes a negative scale, so a setting of 2
				// reaches roundDecimal as -2.
				int nScale = -param.getMarginPctRoundUp().intValue();
				BigDecimal numHundred = new BigDecimal("100");
				// Dividing by 100 always terminates, so the plain divide cannot throw
				// ArithmeticException. For example, a value of 250000 at a 4 percent margin gives
				// 10000 before rounding.
				numMarginArr[0] = DecimalHelper.roundDecimal(numMargin.multiply(param.getMarginPct()).divide(numHundred), nScale , nRoundingMode);
				numMarginArr[1] = DecimalHelper.roundDecimal(numHedgeMargin.multiply(param.getHedgeMarginPct()).divide(numHundred), nScale , nRoundingMode);
			}
		}
		return numMarginArr;
	}

	/**
	 * Converts a position size into a value in the branch currency. Size is multiplied by contract
	 * size, then by price (skipped on the rebase path when isNumPriceRequired is false), then
	 * passed through the matrix steps or a per-currency rule and rounded half up to nPLScale.
	 * Returns zero when price is not positive, when param, branchSetting or baseCurr is null, or
	 * for options. numExchangeRate1 and numExchangeRate2 are used only when above zero; otherwise
	 * rates are looked up.
	 */
	public static BigDecimal getMargin(int nMarketCode, BigDecimal numSize, BigDecimal numPrice, FXClientProductParam param, FXBranchSetting branchSetting, FXBranchCurrency baseCurr,
									List<StreamProductTrading> latestQuotes, int nPLScale, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2, boolean isMarginPctOpenPrice, boolean bUseRebase, ControlManager controlMgr, boolean isNumPriceRequired) {
		if (numPrice.compareTo(BigDecimal.ZERO) > 0 && param != null && branchSetting != null && baseCurr != null) {
			// From here the arithmetic runs in double, so values carry binary rounding until the
			// final BigDecimal conversion.
			double value = numSize.multiply(new BigDecimal(param.getContractSize().toString())).doubleValue();
			int nConversionType = 0;
			int nCurrencyType = 3;
			int nMasterType = 1;
			
			// param is non-null here, so this test always holds and the parameter's own values
			// replace the defaults above.
			if (param instanceof FXClientProductParam) {
				nConversionType = param.getConversionType();
				nCurrencyType = param.getCurrencyType();
				nMasterType = param.getMasterType();
			}
			// Master type 3 returns zero whether or not rebase is requested.
			if (isOption(nMasterType)) {
				if (bUseRebase == true) {
					return BigDecimal.ZERO;
				} else {
					return BigDecimal.ZERO;
				}
			} else {
				// non option
				if (baseCurr.equals(ModelConst.BranchCurrency.IDR) && isCFD(nMasterType) == false) {
					// In an IDR branch, a non-CFD value is first multiplied by the USD/IDR rate,
					// using the preset if positive and a lookup otherwise. The matrix or fallback
					// steps below still apply after this.
					value = value * (numExchangeRate1.compareTo(BigDecimal.ZERO) > 0 ? numExchangeRate1.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDIDR.getMarketCode().intValue(), null).doubleValue());
				}
			}
			// margin calculation by rebasing matrix
			MatrixRebase matrixRebase = controlMgr.getMatrixRebase(baseCurr.getBranchCurrencyType(), 
					nConversionType == 1 ? nCurrencyType : (isCFD(nMasterType) ? 3 : 0),
					nConversionType == 1 ? 0 : (isCFD(nMasterType) ? 0 : nMarketCode));
			// Both matrices use the same key: the branch currency type; then the currency type
			// when conversion type is 1, else 3 for CFDs and 0 for others; then 0 for conversion
			// type 1 or CFDs, else the market code. A non-CFD product with conversion type 0 on
			// market 12 thus looks up (type, 0, 12), and a CFD looks up (type, 3, 0).
			MatrixPL matrixPL = controlMgr.getMatrixPL(baseCurr.getBranchCurrencyType(), 
					nConversionType == 1 ? nCurrencyType : (isCFD(nMasterType) ? 3 : 0),  
					nConversionType == 1 ? 0 : (isCFD(nMasterType) ? 0 : nMarketCode));
			
			// The rebase matrix wins over the PL matrix only when bUseRebase is set and a rebase
			// entry exists; otherwise the PL entry, or failing that the fallback rule, is used.
			if (bUseRebase == true && matrixRebase != null) {
					if(isNumPriceRequired) {
						value = value * numPrice.doubleValue();
					}
					// The second step runs only after a first step. An operator of zero or below
					// leaves the value unconverted.
					if(matrixRebase.getOperator1() > 0){
						CloseExRate closeExTemp = controlMgr.getCloseExRate(nMarketCode);
						CloseExRate closeEx = null;
						// Only a close rate of type 2 is passed on, so getExchangeRate can use it
						// for the matching pair.
						if(closeExTemp != null && closeExTemp.getType() == 2){
							closeEx = closeExTemp;
						}
						// A negative preset rate is passed as -1.0 and zero passes as 0.0.
						// doMatrixCalculation looks up the rate in both cases, since it uses a
						// preset only when it is above zero.
						value = doMatrixCalculation(value, numPrice.doubleValue(), matrixRebase.getOperator1(), matrixRebase.getCurrency1(), branchSetting, baseCurr, latestQuotes, closeEx, (numExchangeRate1.compareTo(BigDecimal.ZERO) < 0 ? -1.0 : numExchangeRate1.doubleValue()));
						if(matrixRebase.getOperator2() > 0){
							value = doMatrixCalculation(value, numPrice.doubleValue(), matrixRebase.getOperator2(), matrixRebase.getCurrency2(), branchSetting, baseCurr, latestQuotes, closeEx, (numExchangeRate2.compareTo(BigDecimal.ZERO) < 0 ? -1.0 : numExchangeRate2.doubleValue()));
						}
					}
			} else if (matrixPL != null) {
				// matrix PL calculation
				value = value * numPrice.doubleValue();
				// The PL path always includes price and never passes a close rate.
				if(matrixPL.getOperator1() > 0){
					// A negative preset rate becomes -1.0 on this path, so doMatrixCalculation
					// looks up the rate.
					value = doMatrixCalculation(value, numPrice.doubleValue(), matrixPL.getOperator1(), matrixPL.getCurrency1(), branchSetting, baseCurr, latestQuotes, null, (numExchangeRate1.compareTo(BigDecimal.ZERO) < 0 ? -1.0 : numExchangeRate1.doubleValue()));
					if(matrixPL.getOperator2() > 0){
						value = doMatrixCalculation(value, numPrice.doubleValue(), matrixPL.getOperator2(), matrixPL.getCurrency2(), branchSetting, baseCurr, latestQuotes, null, (numExchangeRate2.compareTo(BigDecimal.ZERO) < 0 ? -1.0 : numExchangeRate2.doubleValue()));
					}
				}
			} else {
				// Without a matrix entry, only JPY, EUR, GBP, CNY, TWD and HKD branches convert;
				// any other base currency keeps the price-multiplied value.
				value = value * numPrice.doubleValue();
				if (baseCurr.equals(ModelConst.BranchCurrency.JPY)) {
					value = value * (numExchangeRate1.compareTo(BigDecimal.ZERO) > 0 ? numExchangeRate1.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDJPY.getMarketCode().intValue(), null).doubleValue());
				} else if (baseCurr.equals(ModelConst.BranchCurrency.EUR)) {
					// EUR and GBP branches divide by their USD pair and the others multiply. Size
					// 1, contract 100000 and price 1.1 give 110000, which an EUR branch at rate
					// 1.1 turns into 100000.
					value = value / (numExchangeRate1.compareTo(BigDecimal.ZERO) > 0 ? numExchangeRate1.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, ModelConst.CurrencyPair.EURUSD.getMarketCode().intValue(), null).doubleValue());
				} else if (baseCurr.equals(ModelConst.BranchCurrency.GBP)) {
					value = value / (numExchangeRate1.compareTo(BigDecimal.ZERO) > 0 ? numExchangeRate1.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, ModelConst.CurrencyPair.GBPUSD.getMarketCode().intValue(), null).doubleValue());
				}
				else if (baseCurr.equals(ModelConst.BranchCurrency.CNY)) {
					value = value * (numExchangeRate1.compareTo(BigDecimal.ZERO) > 0 ? numExchangeRate1.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDCNY.getMarketCode().intValue(), null).doubleValue());
				}
				else if (baseCurr.equals(ModelConst.BranchCurrency.TWD)) {
					value = value * (numExchangeRate1.compareTo(BigDecimal.ZERO) > 0 ? numExchangeRate1.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDTWD.getMarketCode().intValue(), null).doubleValue());
				}
				else if (baseCurr.equals(ModelConst.BranchCurrency.HKD)) {
					value = value * (numExchangeRate1.compareTo(BigDecimal.ZERO) > 0 ? numExchangeRate1.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDHKD.getMarketCode().intValue(), null).doubleValue());
				}
			}

			// new BigDecimal(double) keeps the double's exact binary value, which is then rounded
			// to nPLScale half up.
			return DecimalHelper.roundDecimal(new BigDecimal(value),nPLScale, BigDecimal.ROUND_HALF_UP);
		}
		return BigDecimal.ZERO;
	}
	
	// getting matched client buy/sell orders and hedgeable markets
	public static final HashMap<String, List<Integer>> getHedgeSettleMap(List<FXOrderOpen> orderList) {
		// Maps each client code to the market codes where that client has orders on both sides.
		// Clients with no such market are left out, and a null list gives an empty map.
		HashMap<String, List<FXOrderOpen>> clientOrderMap = new HashMap<>();
		HashMap<String, List<Integer>> clientHedgeMap = new HashMap<>();
		
		if (orderList == null) {
			return clientHedgeMap;
		}
		
		// get orders for each client
		Iterator<FXOrderOpen> iteratorOrd = orderList.iterator();
		while (iteratorOrd.hasNext()) {
			FXOrderOpen ord = iteratorOrd.next();
			// Orders are grouped by client code in list order; a null client code becomes the
			// HashMap's null key.
			List<FXOrderOpen> clientOrderList = clientOrderMap.get(ord.getClientCode());
			if (clientOrderList == null) {
				List<FXOrderOpen> list = new ArrayList<FXOrderOpen>();
				list.add(ord);
				clientOrderMap.put(ord.getClientCode(), list);
			} else {
				clientOrderList.add(ord);
			}
		}
		
		Map.Entry<String, List<FXOrderOpen>> entry = null;
		List<FXOrderOpen> clientOrderList = null;
		Iterator<Map.Entry<String, List<FXOrderOpen>>> iterator = clientOrderMap.entrySet().iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			clientOrderList = entry.getValue();
			List<Integer> canHedgeList = new ArrayList<Integer>();
			HashMap<Integer, Integer> currencyMap = new HashMap<Integer, Integer>();
			Iterator<FXOrderOpen> iteratorOrd1 = clientOrderList.iterator();
			while (iteratorOrd1.hasNext()) {
				FXOrderOpen ord = iteratorOrd1.next();
				// currencyMap keeps the first side seen per market, counting a null market code as
				// 0. When an opposite side turns up, the market is added and marked 2, so each
				// market appears at most once per client. For example, buy, buy, sell on market 5
				// adds 5 at the sell, and later orders on 5 are ignored.
				Integer nSide = currencyMap.get(ord.getMarketCode() == null ? 0 : ord.getMarketCode());
				if (nSide == null) {
					currencyMap.put((ord.getMarketCode() == null ? 0 : ord.getMarketCode()), ord.getSide());
				} else {
					if (nSide.intValue() == 2 || nSide.equals(ord.getSide())) {
						// ignore this order
					} else {
						canHedgeList.add((ord.getMarketCode() == null ? 0 : ord.getMarketCode()));
						currencyMap.put((ord.getMarketCode() == null ? 0 : ord.getMarketCode()), 2);
					}
				}
			}
			if (canHedgeList.size() > 0) {
				clientHedgeMap.put(entry.getKey(), canHedgeList);
			}
		}
		
		return clientHedgeMap;
	}
	
	// getting matched client buy/sell consolidated orders and hedgeable markets
	public static final HashMap<String, List<Integer>> getHedgeSettleConsolidateMap(List<FXOrderConsolidate> orderList) {
		// Applies the same grouping and side matching as getHedgeSettleMap, over consolidated
		// orders.
		HashMap<String, List<FXOrderConsolidate>> clientOrderMap = new HashMap<>();
		HashMap<String, List<Integer>> clientHedgeMap = new HashMap<>();
		
		if (orderList == null) {
			return clientHedgeMap;
		}
		
		// get orders for each client
		Iterator<FXOrderConsolidate> iteratorOrd = orderList.iterator();
		while (iteratorOrd.hasNext()) {
			FXOrderConsolidate ord = iteratorOrd.next();
			List<FXOrderConsolidate> clientOrderList = clientOrderMap.get(ord.getClientCode());
			if (clientOrderList == null) {
				List<FXOrderConsolidate> list = new ArrayList<FXOrderConsolidate>();
				list.add(ord);
				clientOrderMap.put(ord.getClientCode(), list);
			} else {
				clientOrderList.add(ord);
			}
		}
		
		Map.Entry<String, List<FXOrderConsolidate>> entry = null;
		List<FXOrderConsolidate> clientOrderList = null;
		Iterator<Map.Entry<String, List<FXOrderConsolidate>>> iterator = clientOrderMap.entrySet().iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			clientOrderList = entry.getValue();
			List<Integer> canHedgeList = new ArrayList<Integer>();
			HashMap<Integer, Integer> currencyMap = new HashMap<Integer, Integer>();
			Iterator<FXOrderConsolidate> iteratorOrd1 = clientOrderList.iterator();
			while (iteratorOrd1.hasNext()) {
				FXOrderConsolidate ord = iteratorOrd1.next();
				Integer nSide = currencyMap.get(ord.getMarketCode() == null ? 0 : ord.getMarketCode());
				if (nSide == null) {
					currencyMap.put((ord.getMarketCode() == null ? 0 : ord.getMarketCode()), ord.getSide());
				} else {
					if (nSide.intValue() == 2 || nSide.equals(ord.getSide())) {
						// ignore this order
					} else {
						canHedgeList.add((ord.getMarketCode() == null ? 0 : ord.getMarketCode()));
						currencyMap.put((ord.getMarketCode() == null ? 0 : ord.getMarketCode()), 2);
					}
				}
			}
			if (canHedgeList.size() > 0) {
				clientHedgeMap.put(entry.getKey(), canHedgeList);
			}
		}
		
		return clientHedgeMap;
	}
	
	// smaller of the client's total buy and total sell lots in the market
	public static final BigDecimal getHedgeSize(String sClientCode, int nMarketCode, List<FXOrderOpen> orderList) {
		// Sums the outstanding lots of the client's orders on nMarketCode, counting side 0 as buy
		// and any other side as sell, and returns the smaller sum. Buys of 3 and 2 against a sell
		// of 4 give min(5, 4) = 4. With no matching orders the result is zero, and a null
		// orderList throws.
		BigDecimal nBuy = new BigDecimal("0");
		BigDecimal nSell = new BigDecimal("0");
		BigDecimal nMinSize = new BigDecimal("0");
		
		Iterator<FXOrderOpen> iterator = orderList.iterator();
		while (iterator.hasNext()) {
			FXOrderOpen order = iterator.next();
			if (order.getClientCode().equals(sClientCode)) {
				if (order.getMarketCode().equals(nMarketCode)) {
					if (order.getSide().equals(0)) {
						nBuy = nBuy.add(order.getOutstandingLot());
					} else {
						nSell = nSell.add(order.getOutstandingLot());
					}
				}
			}
		}
		
		if (nBuy.compareTo(nSell) <= 0) {
			nMinSize = nBuy;
		} else {
			nMinSize = nSell;
		}
		return nMinSize;
	}
	
	/**
	 * Applies one matrix step: operator 1 multiplies by the rate, 2 divides, and any other
	 * operator returns numPL unchanged. For example, 110000 with operator 2 and rate 1.1 gives
	 * 100000.
	 */
	private static Double doMatrixCalculation(Double numPL, Double numSettlePrice, int nOperator, int nCurrency, FXBranchSetting branchSetting, FXBranchCurrency baseCurr, 
			List<StreamProductTrading> latestQuotes, CloseExRate closeEx, Double numExchangeRate) {
		// currency 0 uses the settle price, otherwise the given or looked-up exchange rate
		double exchangeRate = (nCurrency == 0 ? numSettlePrice.doubleValue() : (numExchangeRate.doubleValue() > 0 ? numExchangeRate.doubleValue() : getExchangeRate(branchSetting, baseCurr, latestQuotes, nCurrency, closeEx).doubleValue()));
		if (nOperator == 1) {
			numPL = numPL * exchangeRate;
		} else if (nOperator== 2) {
			// Division in double does not throw, so a zero rate yields infinity or NaN instead.
			numPL = numPL / exchangeRate;
		}
		return numPL;
	}
	
	/**
	 * Runs the same lookup with no close rate, so only live quotes and branch presets apply.
	 */
	public static BigDecimal getExchangeRate(FXBranchSetting branchSetting, FXBranchCurrency baseCurr, List<StreamProductTrading> latestQuotes, int nMarketCode) {
		return FXCalcWorker.getExchangeRate(branchSetting, baseCurr, latestQuotes, nMarketCode, null);
	}
	
	/**
	 * Picks a rate for nMarketCode. A type 2 close rate for this pair comes first. Otherwise, with
	 * real-time rates on, the bid of the first matching quote is used if it is non-empty; failing
	 * that, the branch preset for the pair. Returns null for a pair no branch matches, and the
	 * callers in this class that call doubleValue() on the result then throw NullPointerException.
	 */
	public static BigDecimal getExchangeRate(FXBranchSetting branchSetting, FXBranchCurrency baseCurr, List<StreamProductTrading> latestQuotes, int nMarketCode, CloseExRate closeEx) {
		BigDecimal exchangeRate = null;
		FXBranchSetting _branchSetting = null;
		if (closeEx != null && closeEx.getType() == 2 && closeEx.getMarketCodeExRate() == nMarketCode){
			exchangeRate = closeEx.getExchangeRate();
		} else {
			if(branchSetting.isRealtimeExchangeRate()) {
				// retrieve quote price if real time exchange parameter is set
				QuotePriceUpdate update = null;
				Iterator<StreamProductTrading> iterator = latestQuotes.iterator();
				while (iterator.hasNext()) {
					StreamProductTrading trading = iterator.next();
					// The loop stops at the first matching quote. A null or empty bid there falls
					// through to the presets instead of checking later quotes.
					if (trading.getMarketCode() == nMarketCode) {
						update = trading.getCurrPrice();
					}
					if (update != null) {
						if(update.getBid()!=null && update.getBid().length()>0) {
							return new BigDecimal(update.getBid());
						}
						break;
					}
				}
			}
			// This holds whenever branchSetting is non-null, so _branchSetting is the same object.
			// A null branchSetting would already have thrown at isRealtimeExchangeRate.
			if (branchSetting instanceof FXBranchSetting) {
				_branchSetting = branchSetting;
			}
			
			if (nMarketCode == ModelConst.CurrencyPair.USDJPY.getMarketCode().intValue()) {
				// For the USD/JPY pair, a JPY branch gets the USD rate and any other branch gets
				// the JPY rate.
				exchangeRate = baseCurr.equals(ModelConst.BranchCurrency.JPY) ? branchSetting.getUSDRate() : branchSetting.getJPYRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.CHFJPY.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getCHFJPYRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.CADJPY.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getCADJPYRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.EURUSD.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getEURRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.GBPUSD.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getGBPRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.EURJPY.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getEURJPYRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.GBPJPY.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getGBPJPYRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.EURGBP.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getEURGBPRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.USDIDR.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getUSDIDRRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.AUDUSD.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getAUDUSDRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.EURAUD.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getEURAUDRate();
			} else if (nMarketCode == ModelConst.CurrencyPair.AUDJPY.getMarketCode().intValue()) {
				exchangeRate = branchSetting.getAUDJPYRate();
			}
			else if (nMarketCode == ModelConst.CurrencyPair.USDCNY.getMarketCode().intValue()) {
				// The pairs from here on return directly from the setting. An exception from the
				// getter is swallowed and the method ends by returning null.
				try {
					if(_branchSetting != null) {
						return _branchSetting.getUSDCNYRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.USDTWD.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getUSDTWDRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.GBPTWD.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getGBPTWDRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.EURTWD.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getEURTWDRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.TWDJPY.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getTWDJPYRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.USDHKD.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getUSDHKDRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.GBPHKD.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getGBPHKDRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.EURHKD.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getEURHKDRate();
					}
				}catch(Exception e){}
			}
			else if (nMarketCode == ModelConst.CurrencyPair.HKDJPY.getMarketCode().intValue()) {
				try {
					if(_branchSetting != null) {
						return _branchSetting.getHKDJPYRate();
					}
				}catch(Exception e){}
			}
		}
		
		return exchangeRate;
	}
	
	/**
	 * Master types 1 and 2 count as CFDs. getMargin uses this to skip the IDR step and to choose
	 * the matrix keys.
	 */
	public static boolean isCFD(int nMasterType) {
		return (nMasterType == 1 || nMasterType == 2);
	}
	
	/**
	 * Only master type 3 counts as an option; getMargin returns zero for it.
	 */
	public static boolean isOption(int nMasterType) {
		return (nMasterType == 3);
	}
	
	/**
	 * True for outstanding or SLTP orders that are not options. These are the orders the
	 * consolidated getNecessaryMargin adds to its summary.
	 */
	public static boolean shouldCalcNM(FXOrderConsolidate order) {
		boolean isOutstandingOrder = (order.isOutstandingOrder() || order.isSLTPOrder()) ? true : false;
		boolean isForex = !order.isOption() ? true : false;
		return (isOutstandingOrder && isForex) ? true : false;
	}
	
	/**
	 * Requires an outstanding or SLTP option order on side 1 whose option type equals
	 * FXGenOptionPlan.N_VANILLA; a null option type gives false.
	 */
	public static boolean shouldCalcOptionNM(FXOrderConsolidate order) {
		boolean isOutstandingOrder = (order.isOutstandingOrder() || order.isSLTPOrder()) ? true : false;
		boolean isOption = order.isOption() ? true : false;
		boolean isShort = order.getnSide().equals(1) ? true : false;
		boolean isHaveNM = (order.getnOptionType() != null && order.getnOptionType().equals(FXGenOptionPlan.N_VANILLA)) ? true : false;
		return (isOutstandingOrder && isOption && isShort && isHaveNM) ? true : false;
	}
	
	/**
	 * Adds up margin for the client's non-option outstanding or SLTP orders, market by market,
	 * using each client product with the same client and market code. With isProjectedMargin set,
	 * margin type 2 is priced at the current quotes; every other case takes the summary's market
	 * margin. Returns zero when the client has no open size; otherwise returns the sum rounded by
	 * baseCurr.
	 */
	public static BigDecimal getNecessaryMargin(String sClientCode, List<FXClientProductParam> clientProductList, List<FXOrderConsolidate> orderList, FXBranchCurrency baseCurr, 
			boolean isProjectedMargin, ControlManager controlMgr, FXBranchSetting branchSetting, List<StreamProductTrading> quotes) {
		ProductMarginSummary marginSummary = new ProductMarginSummary();
		List<FXOrderConsolidate> shortNMoptionList = new ArrayList<FXOrderConsolidate>();
		BigDecimal numNM = new BigDecimal("0");
		BigDecimal numSpotNM = new BigDecimal("0");
		
		// add margin to the sub total
		Iterator<FXOrderConsolidate> iterator = orderList.iterator();
		while (iterator.hasNext()) {
			FXOrderConsolidate ord = iterator.next();
			if (shouldCalcOptionNM(ord)) {
				shortNMoptionList.add(ord);
			}
			if (ord.getsClientCode().equals(sClientCode)) {
				if (shouldCalcNM(ord)) {
					marginSummary.addOrderMarginSummary(ord);
				}
			}
		}
		
		// spot positions
		if (marginSummary.mapProductOpenSizeSummary.size() == 0) {
			// client doesn't have spot open position
			numSpotNM = BigDecimal.ZERO;
		} else {
			Integer nMarketCode;
			FXClientProductParam product;
			// Keys come from the consolidated summary map, but a market adds margin only if the
			// open size map also holds it.
			Iterator<Integer> iteratorKey = marginSummary.mapProductOrderConsolidateSummary.keySet().iterator();
			while (iteratorKey.hasNext()) {
				nMarketCode = iteratorKey.next();
				// populate product
				Iterator<FXClientProductParam> iteratorProd = clientProductList.iterator();
				while (iteratorProd.hasNext()) {
					product = iteratorProd.next();

					// There is no break after a match, so each product matching both client and
					// market adds its own margin.
					if (product.getClientCode().equals(sClientCode) && product.getMarketCode().equals(nMarketCode)) {
						// A failure in either margin call is swallowed, which drops that product's
						// margin from the total instead of aborting the sum.
						try {
							if (isProjectedMargin == true && product.getMarginType().equals(2) == true) {
								// need to recalculate margin based on current price
								if (marginSummary.mapProductOpenSizeSummary.containsKey(nMarketCode)) {
									numNM = numNM.add(marginSummary.getOpenByPriceMargin(product, baseCurr, branchSetting, quotes, controlMgr));
								}
							} else {
								// only count client products with an open position
								if (marginSummary.mapProductOpenSizeSummary.containsKey(nMarketCode)) {
									numNM = numNM.add(marginSummary.getMBPMargin(product));
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}
			// Rounding follows baseCurr's own round method rather than the fixed calculation scale
			// used by the other overload.
			numSpotNM = baseCurr.round(numNM);
			iterator = orderList.iterator();
			while (iterator.hasNext()) {
				FXOrderConsolidate ord = iterator.next();
				if (ord.getsClientCode().equals(sClientCode)) {
					if (shouldCalcNM(ord)) {
						marginSummary.addOrderMarginSummary(ord);
					}
				}
			}
		}
		
		return numSpotNM;
	}
	
	/**
	 * A raw Comparator that orders Object[] rows by the Timestamp at index 3; any pair that is not
	 * two arrays compares equal. Index 3 must hold a Timestamp, or the cast throws
	 * ClassCastException. mc is a shared instance, which works because the comparator keeps no
	 * state.
	 */
	static class MarginComparator implements Comparator {
		static MarginComparator mc = new MarginComparator();
		public final int compare(Object o1, Object o2) {
			if (o1 instanceof Object[] && o2 instanceof Object[]) {
				// Comparing o2 to o1 reverses the natural order, so later timestamps sort first.
				return ((Timestamp)((Object[])o2)[3]).compareTo((Timestamp)((Object[])o1)[3]);
			} else {
				return 0;
			}
		}
	}
}
