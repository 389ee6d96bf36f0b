/*
 * Static helpers that round BigDecimal values and format them as plain, percentage or currency
 * strings. The percentage and currency formatters first truncate to the requested number of
 * decimals through roundHalfDown, then pad with zeros to exactly that many digits. toStringFormat
 * takes its rounding mode from the caller.
 */
package com.zalrilio.model;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalHelper {
	
	public static String toPercentageFormat( BigDecimal percentage, int nDecimal, boolean bNeedSeparator )
	{
		Locale currentLocale = Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( currentLocale );
		// The grouping separator is always a comma. The decimal separator is forced to '.' only
		// when separators are requested; otherwise it follows the default locale.
		otherSymbols.setGroupingSeparator(',');
		String pattern;
		if( bNeedSeparator )
		{
			pattern = "#,##0.##";
			otherSymbols.setDecimalSeparator('.');
		}
		else
		{
			pattern = "##0.##";
		}		
		DecimalFormat df = new DecimalFormat( pattern, otherSymbols );
		df.setMaximumFractionDigits( nDecimal );
	    df.setMinimumFractionDigits( nDecimal );
	    df.setNegativePrefix("-");
	    // For example, 12.349 at one decimal is cut to 12.3 and prints as 12.3%; with separators,
	    // 1234.5 prints as 1,234.5%.
	    return new StringBuilder( df.format( roundHalfDown( percentage, nDecimal ))).append('%').toString();
	}
	
	public static BigDecimal round( BigDecimal bd, int nDecimal)
	{
		return bd.setScale(nDecimal, BigDecimal.ROUND_HALF_UP );
	}
	
	public static BigDecimal roundHalfDown( BigDecimal bd, int nDecimal)
	{
		// Truncates toward zero with ROUND_DOWN: 2.569 at 2 decimals gives 2.56, and -2.569 gives
		// -2.56.
		return bd.setScale(nDecimal, BigDecimal.ROUND_DOWN );
	}

	public static String toStringFormat(BigDecimal value, int nDecimal, int roundingMode) {
		Locale currentLocale = Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(currentLocale);
		otherSymbols.setDecimalSeparator('.');
		String pattern;
		switch (nDecimal)
		{
			case 0: pattern = "0" ; break;
			case 1: pattern = "0.0"; break;
			case 2: pattern = "0.00"; break;
			case 3: pattern = "0.000"; break;
			case 4: pattern = "0.0000"; break;
			case 5: pattern = "0.00000"; break;
			case 6: pattern = "0.000000"; break;
			case 7: pattern = "0.0000000"; break;
			// Outside 0 to 7 the pattern falls back to two decimals, but the fraction-digit
			// settings below still apply nDecimal.
			default: pattern	= "0.00";
		}
		
		DecimalFormat df = new DecimalFormat(pattern, otherSymbols);
		df.setMaximumFractionDigits( nDecimal );
	    df.setMinimumFractionDigits( nDecimal );
	    df.setNegativePrefix("-");
		return df.format( value.setScale(nDecimal, roundingMode));
	}

	/**
	 * Modes 0 and 1 scale by 10^decimalPlace and round toward positive or negative infinity. For
	 * example, 12.345 at 2 places in mode 0 becomes 1234.5, rounds to 1235 and divides back to
	 * 12.35. A negative decimalPlace rounds to tens, hundreds and so on: 1234 at -2 in mode 1
	 * gives 12.34, then 12, then 1200. Any mode other than 0, 1 or 4 returns the number unchanged.
	 */
	public static BigDecimal roundDecimal(BigDecimal number, int decimalPlace, int roundingMode){
		BigDecimal result = number;
		if( decimalPlace >= 0 ){
			int multiply = (int) Math.pow(10, decimalPlace);
			switch(roundingMode){
			//UP
			case 0:
				result = number.multiply(new BigDecimal(multiply+"")).setScale(0, BigDecimal.ROUND_CEILING).divide(new BigDecimal(multiply+""));
				break;
			//DOWN
			case 1:
				result = number.multiply(new BigDecimal(multiply+"")).setScale(0, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(multiply+""));;
				break;
			//HALF_UP
			case 4:
				result = number.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
				break;
			}
		}
		else{
			int multiply = (int) Math.pow(10, -(decimalPlace));
			switch(roundingMode){
			//UP
			case 0:
				result = number.divide(new BigDecimal(multiply+"")).setScale(0, BigDecimal.ROUND_CEILING).multiply(new BigDecimal(multiply+""));
				break;
			//DOWN
			case 1:
				result = number.divide(new BigDecimal(multiply+"")).setScale(0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(multiply+""));;
				break;
			//HALF_UP
			case 4:
				result = number.divide(new BigDecimal(multiply+"")).setScale(0, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(multiply+""));
				break;
			}
		}
		return result;
	}
	
	public static String toCurrencyFormat( String symbol, BigDecimal bd, int nDecimal, boolean bNeedSeparator )
	{
		if( bd == null )
		{
			// A null amount prints as zero in the chosen currency.
			bd = new BigDecimal("0");
		}
		Locale currentLocale = Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( currentLocale );
		otherSymbols.setGroupingSeparator(',');
	    otherSymbols.setCurrencySymbol( symbol );
		String pattern;
		if( bNeedSeparator )
		{
			pattern = "\u00A4#,##0.##";
			otherSymbols.setDecimalSeparator('.');
		}
		else
		{
			pattern = "\u00A4##0.##";
		}		
		DecimalFormat df = new DecimalFormat( pattern, otherSymbols );
		df.setMaximumFractionDigits( nDecimal );
	    df.setMinimumFractionDigits( nDecimal );
	    // Negative amounts put the minus sign before the symbol: "$" with -1234.567, 2 decimals
	    // and separators gives -$1,234.56.
	    df.setNegativePrefix("-" + symbol);
		return df.format( roundHalfDown( bd, nDecimal ));
	}
	
	public static String toCurrencyFormat( String sCurrencySymbol, BigDecimal bd )
	{
		String symbol = sCurrencySymbol == null ? "$" : sCurrencySymbol;
		return toCurrencyFormat(symbol, bd, 2, true);
	}
}
