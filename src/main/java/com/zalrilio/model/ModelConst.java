/*
 * Fixed tables of branch currencies and reference currency pairs, built once when each nested
 * class loads and shared as static constants. BranchCurrency can also be looked up by its
 * description through a private array, while CurrencyPair has no lookup and is reached only
 * through its named constants.
 */
package com.zalrilio.model;

/**
 * Constant groups shared by the API and the front end.
 */
public class ModelConst {

	/**
	 * Branch currencies; getBranchCurrencyType() is the server's nBranchCurrency code.
	 */
	public static class BranchCurrency {

		/**
		 * The first constructor argument is the branch currency code, running 1 for USD to 8 for
		 * IDR.
		 */
		public static final FXBranchCurrency USD = new FXBranchCurrency(1, "USD", "$", 2);
		public static final FXBranchCurrency JPY = new FXBranchCurrency(2, "JPY", "¥", 0);
		public static final FXBranchCurrency EUR = new FXBranchCurrency(3, "EUR", "€", 2);
		public static final FXBranchCurrency GBP = new FXBranchCurrency(4, "GBP", "£", 2);
		public static final FXBranchCurrency CNY = new FXBranchCurrency(5, "CNY", "¥", 2);
		public static final FXBranchCurrency TWD = new FXBranchCurrency(6, "TWD", "NT$", 0);
		public static final FXBranchCurrency HKD = new FXBranchCurrency(7, "HKD", "HK$", 2);
		public static final FXBranchCurrency IDR = new FXBranchCurrency(8, "IDR", "Rp", 0);

		/**
		 * The lookup below searches only this array, so a new constant must be added here as well
		 * or getByBranchCurrencyDesc will never return it.
		 */
		private static final FXBranchCurrency[] ALL = { USD, JPY, EUR, GBP, CNY, TWD, HKD, IDR };

		/**
		 * The currency whose description (e.g. "USD", the login's sBranchCurrency) matches, ignoring
		 * case; null when none does.
		 */
		public static FXBranchCurrency getByBranchCurrencyDesc(String sDesc) {
			// A linear scan over eight entries; the first match wins, which is unambiguous because
			// no two descriptions differ only by case.
			for (FXBranchCurrency currency : ALL) {
				// equalsIgnoreCase returns false for a null argument, so a null description falls
				// through to null; "usd" and "USD" both give USD.
				if (currency.getDescription().equalsIgnoreCase(sDesc)) {
					return currency;
				}
			}
			// Callers must handle null, because an unknown or missing branch currency is not
			// mapped to a default.
			return null;
		}
	}

	/**
	 * Reference currency pairs the margin and P/L conversions look up by market code. Bid prices are
	 * dealt on the sell side (1), ask prices on the buy side (0).
	 */
	public static class CurrencyPair {

		/**
		 * Market codes run 1 to 21 in declaration order; each pair repeats its "XXX/YYY" name as
		 * the last argument.
		 */
		public static final FXCurrencyPair USDJPY = new FXCurrencyPair(1, "USD/JPY", 0, 1, 0, 3, "USD/JPY");
		public static final FXCurrencyPair EURUSD = new FXCurrencyPair(2, "EUR/USD", 0, 1, 0, 5, "EUR/USD");
		public static final FXCurrencyPair GBPUSD = new FXCurrencyPair(3, "GBP/USD", 0, 1, 0, 5, "GBP/USD");
		public static final FXCurrencyPair AUDUSD = new FXCurrencyPair(4, "AUD/USD", 0, 1, 0, 5, "AUD/USD");
		public static final FXCurrencyPair EURJPY = new FXCurrencyPair(5, "EUR/JPY", 0, 1, 0, 3, "EUR/JPY");
		public static final FXCurrencyPair GBPJPY = new FXCurrencyPair(6, "GBP/JPY", 0, 1, 0, 3, "GBP/JPY");
		public static final FXCurrencyPair CHFJPY = new FXCurrencyPair(7, "CHF/JPY", 0, 1, 0, 3, "CHF/JPY");
		public static final FXCurrencyPair CADJPY = new FXCurrencyPair(8, "CAD/JPY", 0, 1, 0, 3, "CAD/JPY");
		public static final FXCurrencyPair EURGBP = new FXCurrencyPair(9, "EUR/GBP", 0, 1, 0, 5, "EUR/GBP");
		public static final FXCurrencyPair USDIDR = new FXCurrencyPair(10, "USD/IDR", 0, 1, 0, 0, "USD/IDR");
		public static final FXCurrencyPair EURAUD = new FXCurrencyPair(11, "EUR/AUD", 0, 1, 0, 5, "EUR/AUD");
		public static final FXCurrencyPair AUDJPY = new FXCurrencyPair(12, "AUD/JPY", 0, 1, 0, 3, "AUD/JPY");
		public static final FXCurrencyPair USDCNY = new FXCurrencyPair(13, "USD/CNY", 0, 1, 0, 4, "USD/CNY");
		public static final FXCurrencyPair USDTWD = new FXCurrencyPair(14, "USD/TWD", 0, 1, 0, 3, "USD/TWD");
		public static final FXCurrencyPair GBPTWD = new FXCurrencyPair(15, "GBP/TWD", 0, 1, 0, 3, "GBP/TWD");
		public static final FXCurrencyPair EURTWD = new FXCurrencyPair(16, "EUR/TWD", 0, 1, 0, 3, "EUR/TWD");
		public static final FXCurrencyPair TWDJPY = new FXCurrencyPair(17, "TWD/JPY", 0, 1, 0, 3, "TWD/JPY");
		public static final FXCurrencyPair USDHKD = new FXCurrencyPair(18, "USD/HKD", 0, 1, 0, 4, "USD/HKD");
		public static final FXCurrencyPair GBPHKD = new FXCurrencyPair(19, "GBP/HKD", 0, 1, 0, 4, "GBP/HKD");
		public static final FXCurrencyPair EURHKD = new FXCurrencyPair(20, "EUR/HKD", 0, 1, 0, 4, "EUR/HKD");
		public static final FXCurrencyPair HKDJPY = new FXCurrencyPair(21, "HKD/JPY", 0, 1, 0, 3, "HKD/JPY");
	}
}
