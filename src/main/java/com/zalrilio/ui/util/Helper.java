package com.zalrilio.ui.util;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.zalrilio.model.FXBranchCurrency;
import com.zalrilio.model.FXCurrencyPair;
import com.zalrilio.trade.OptionSide;
import com.zalrilio.trade.OrderSide;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Helper {

	private static final String tag = Helper.class.getSimpleName();

	private static FXBranchCurrency baseCurr;	

	/** Greater equal to operator. */	
	public static final String GREATER_EQUAL_TO = ">=";

	/** Less equal to operator. */
	public static final String LESS_EQUAL_TO = "<=";

	public static final DecimalFormat PERCENTAGE_FORMAT = new DecimalFormat("###,###,##0%;(###,###,##0%)");

	public static final long precision = (long) Math.pow(10, 10);

	/** Cannot instanciate it. */
	private Helper() {
	}

	/**
	 * To format client date in formatted string.
	 * @param d
	 * @return formatted client date string
	 */
	public static String getFormatDate(Date d) {
		// All the format methods below return "N/A" for null rather than throwing.
		return (d == null) ? "N/A" : FEConst.clientDateFormat.format(d);
	}

	public static String getFormatDate(Date d, String sFormat) {
		return (d == null) ? "N/A" : DateFormat.format(sFormat, d).toString();
	}

	/**
	 * to format client date in formatted string and add time zone string.
	 * @param d
	 * @return formatted client date and time zone string
	 */
	public static String getFormatDateSTZ(Date d) {
		return (d == null) ? "N/A" : FEConst.clientDateFormatSTZ.format(d);
	}

	/**
	 * To format client date and time in formatted string.
	 * @param d
	 * @return formatted client date and time string.
	 */
	public static String getFormatDateAndTime(Date d) {
		return (d == null) ? "N/A" : FEConst.clientDateTimeFormat.format(d);
	}

	public static String getFormatTime(Time t) {
		return (t == null) ? "N/A" : FEConst.clientTimeFormat.format(new Date(t.getTime()));
	}

	/**
	 * To format server date in formatted string.
	 * @param d
	 * @return formatted server date string
	 */
	public static String getServerFormatDate(Date d) {
		return (d == null) ? "N/A" : FEConst.serverDateFormat.format(d);
	}

	/**
	 * To format server date in formatted string and add time zone string.
	 * @param d
	 * @return formatted server date and time zone string
	 */
	public static String getServerFormatDateSTZ(Date d) {
		return (d == null) ? "N/A" : FEConst.serverDateFormatSTZ.format(d);
	}

	/**
	 * Get calendar value from string.
	 * @param df
	 * @param sDate
	 * @return the calendar value from string.
	 */
	public static Calendar getCalendarFromString(SimpleDateFormat df, String sDate) {

		// If parsing fails, the current date and time is returned, never null.
		Calendar cal = Calendar.getInstance();

		try {
			cal.setTime(df.parse(sDate));
		} catch (Exception ex) {
			System.out.println("Error in getCalendarFromString" + ex);
		}
		return cal;
	}

	/**
	 * Moves t into the server offset, truncates to midnight in the device zone, then moves back.
	 * For example, with server +8h and client 0h, the result is the server day's start in client
	 * time.
	 */
	public static Calendar adjustCalendarDateZero(long t, long serverGMT, long clientGMT) {
		long serverTime = t + serverGMT - clientGMT;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(serverTime);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long adjustedTime = c.getTimeInMillis() - serverGMT + clientGMT;
		c.setTimeInMillis(adjustedTime);
		return c;
	}

	/**
	 * Same shift as adjustCalendarDateZero, but it sets the end of the server day, 23:59:59.999.
	 */
	public static Calendar adjustCalendarDateLastest(long t, long serverGMT, long clientGMT) {
		long serverTime = t + serverGMT - clientGMT;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(serverTime);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		long adjustedTime = c.getTimeInMillis() - serverGMT + clientGMT;
		c.setTimeInMillis(adjustedTime);
		return c;
	}

	/**
	 * Get the list of periods by week start day. The list indicates start date/time and end date/time
	 * 
	 * @param startDay start day
	 * 
	 * @return a list of calendar
	 */
	public static ArrayList<Calendar> getPeriodByStartDay(Date startDay) {

		ArrayList<Calendar> list = new ArrayList<Calendar>();

		Calendar today = Calendar.getInstance();

		Calendar calendar = new GregorianCalendar();
		Calendar day1 = new GregorianCalendar();
		Calendar day5 = new GregorianCalendar();

		calendar.setTime(startDay);

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// A future start day is clamped to the week containing today.
		if (calendar.after(today)) {
			list = getPeriodByStartDay(today.getTime());
		}
		else {
			if (dayOfWeek == Calendar.SUNDAY) {
				day1.setTimeInMillis(calendar.getTimeInMillis() + 1000*60*60*24);
			}

			if (dayOfWeek == Calendar.MONDAY) {
				day1.setTimeInMillis(calendar.getTimeInMillis());
			}

			if (dayOfWeek > Calendar.MONDAY) {
				// Calendar.MONDAY is 2, so Wednesday (4) steps back 2 days to Monday.
				day1.setTimeInMillis(calendar.getTimeInMillis() - (dayOfWeek-2)*24*60*60*1000);
			}

			// Monday plus 4 days is Friday. It is capped at now, so the current week ends today.
			day5.setTimeInMillis(day1.getTimeInMillis() + 1000*60*60*24*4);

			if (day5.after(today)) {
				day5.setTimeInMillis(today.getTimeInMillis());
			}

			day1.set(Calendar.HOUR_OF_DAY,0);
			day1.set(Calendar.MINUTE,0);
			day1.set(Calendar.SECOND,0);
			day1.set(Calendar.MILLISECOND,0);

			day5.set(Calendar.HOUR_OF_DAY,23);
			day5.set(Calendar.MINUTE,59);
			day5.set(Calendar.SECOND,59);
			day5.set(Calendar.MILLISECOND,999);


			list.add(day1);
			list.add(day5);
		}


		return list;
	}

	/**
	 * Get the list of periods by week end day. The list indicates start date/time and end date/time
	 * 
	 * @param endDay end day
	 * 
	 * @return a list of calendar
	 */
	public static ArrayList<Calendar> getPeriodByEndDay(Date endDay) {

		ArrayList<Calendar> list = new ArrayList<Calendar>();

		Calendar today = Calendar.getInstance();

		Calendar calendar = new GregorianCalendar();
		Calendar day1 = new GregorianCalendar();
		Calendar day5 = new GregorianCalendar();

		calendar.setTime(endDay);

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// A future end day is clamped to the week containing today.
		if (calendar.after(today)) {
			list = getPeriodByEndDay(today.getTime());
		}
		else {
			if (dayOfWeek == Calendar.SATURDAY) {
				day5.setTimeInMillis(calendar.getTimeInMillis() - 1000*60*60*24);
			}

			if (dayOfWeek == Calendar.FRIDAY) {
				day5.setTimeInMillis(calendar.getTimeInMillis());
			}

			if (dayOfWeek < Calendar.FRIDAY) {
				// Sunday (1) moves forward 5 days to Friday. Thursday (5) moves forward 1 day.
				day5.setTimeInMillis(calendar.getTimeInMillis() + (6-dayOfWeek)*24*60*60*1000);
			}

			// The start is always the Monday four days before the Friday. This is computed before
			// day5 is capped at now.
			day1.setTimeInMillis(day5.getTimeInMillis() - 1000*60*60*24*4);

			if (day5.after(today)) {
				day5.setTimeInMillis(today.getTimeInMillis());
			}

			day1.set(Calendar.HOUR_OF_DAY,0);
			day1.set(Calendar.MINUTE,0);
			day1.set(Calendar.SECOND,0);
			day1.set(Calendar.MILLISECOND,0);

			day5.set(Calendar.HOUR_OF_DAY,23);
			day5.set(Calendar.MINUTE,59);
			day5.set(Calendar.SECOND,59);
			day5.set(Calendar.MILLISECOND,999);

			list.add(day1);
			list.add(day5);
		}


		return list;
	}

	public static BigDecimal formatDecimal(BigDecimal bd, int nDecimal) {
		BigDecimal decimal = null;
		if (bd != null) {
			try {
				// Rounds half up, so 1.2345 at scale 3 gives 1.235. Any exception from setScale
				// yields null.
				decimal = bd.setScale(nDecimal, BigDecimal.ROUND_HALF_UP);
			}catch (Exception e) {

			}
		}

		return decimal;
	}

	public static BigDecimal formatDecimal(Object obj, int nDecimal) {
		if (!(obj instanceof BigDecimal)) {
			return null;
		}

		return formatDecimal((BigDecimal)obj, nDecimal);
	}

	public static BigDecimal formatDecimal(Object obj, FXCurrencyPair pair) {
		if (pair == null) {
			return null;
		}

		return formatDecimal(obj, pair.getDecimal().intValue());
	}

	public static BigDecimal formatDecimal(BigDecimal bd, FXCurrencyPair pair) {
		if (pair == null) {
			return null;
		}

		return formatDecimal(bd, pair.getDecimal().intValue());
	}

	public static BigDecimal formatDecimal(String str, FXCurrencyPair pair) {
		if (str == null || pair == null) {
			return null;
		}
		
		// A non-numeric string throws NumberFormatException here. Only null returns null.
		return formatDecimal(new BigDecimal(str), pair.getDecimal().intValue());
	}

	public static BigDecimal formatDecimal(String str, int nDecimal) {
		if (str == null) {
			return null;
		}

		return formatDecimal(new BigDecimal(str), nDecimal);
	}

	public static void setBigDecimalFormatCurrency(FXBranchCurrency baseCurr) {
		Helper.baseCurr = baseCurr;
	}

	/**
	 * Round the double value to the specified precision.
	 * @param d double value
	 * @return round the <code>double</code> value.
	 */

	public static double roundDouble(double d) {
		return roundDouble(d, precision);
	}

	/**
	 * Round the double value to the specified precision.
	 * @param d double value
	 * @return round the <code>double</code> value.
	 */
	public static double roundDouble(double d, long prec) {
		// Adding ±0.5 before the long cast rounds half away from zero. With prec 10, 1.25 gives
		// 1.3 and -1.25 gives -1.3. When |d*prec| exceeds Long.MAX_VALUE the cast saturates, which
		// at the default 10^10 is about 9.2e8.
		return (long) ((d >= 0 ? 0.5 : -0.5) + d * prec) / (double) prec;
	}

	public static String formatAmount(BigDecimal bd) {
		if (bd != null) {
			// setBigDecimalFormatCurrency must have been called first, or baseCurr is null.
			String symbol = baseCurr.getSymbol();
			// ROUND_DOWN truncates, so amounts are never rounded up.
			String str = bd.setScale(baseCurr.getCalcDecimal().intValue(), BigDecimal.ROUND_DOWN).toString();

			StringBuilder sbld = new StringBuilder(symbol.length() + str.length() + str.length() / 3 + 2);
			boolean neg = false;
			if (str.charAt(0) == '-') {
				str = str.substring(1);
				neg = true;
			}

			int dspos = str.indexOf('.');
			if (dspos < 0) {
				dspos = str.length();
			}
			
			// Walks the integer digits right to left and inserts a comma before each full group of
			// three. The sign was stripped above so it is not grouped.
			for (int i = dspos; i > 0;) {
				for (int k = 0; k < 3 && i > 0; k++) {
					sbld.insert(0, str.charAt(--i));
				}
				
				if (i == 0) {
					break;
				}
				
				sbld.insert(0, ',');
			}
			
			if (dspos < str.length()) {
				sbld.append('.');
				sbld.append(str.substring(dspos+1));
			}

			// The minus sign goes before the symbol. With symbol "$" and 2 decimals, -1234567.899
			// gives "-$1,234,567.89".
			if (neg) {
				sbld.insert(0, '-');
				sbld.insert(1, symbol);
			} else {
				sbld.insert(0, symbol);
			}
			return sbld.toString();
		}
		
		return "";
	}

	public static String getFormatPercentage(BigDecimal value) {
		// value must not be null. Negatives are shown in parentheses, so -0.256 gives "(26%)".
		return PERCENTAGE_FORMAT.format(value.doubleValue());
	}

	/**
	 * Returns null for a null value or a code matching neither side.
	 */
	public static String getOrderSideDesc(Integer value) {
		String s = null;
		if (value != null) {
			OrderSide side = null;

			if (value.intValue() == OrderSide.BUY.getType()) {
				side = OrderSide.BUY;
			} else if (value.intValue() == OrderSide.SELL.getType()) {
				side = OrderSide.SELL;
			}

			if (side != null) {
				s = side.toString();
			}
		}
		return s;
	}

	public static String getOptionOrderSideDesc(Integer value, String sDesc) {
		String s = null;
		if (value != null) {
			OptionSide side = null;

			// sDesc must not be null when value is set. Its prefix picks which pair of sides the
			// code is matched against.
			if (sDesc.startsWith("1T")) {
				if (value.intValue() == OptionSide.UP_TOUCH.getType()) {
					side = OptionSide.UP_TOUCH;
				} else if (value.intValue() == OptionSide.DOWN_TOUCH.getType()) {
					side = OptionSide.DOWN_TOUCH;
				}							
			} else if (sDesc.startsWith("XT")) {
				if (value.intValue() == OptionSide.NO_UP_TOUCH.getType()) {
					side = OptionSide.NO_UP_TOUCH;
				} else if (value.intValue() == OptionSide.NO_DOWN_TOUCH.getType()) {
					side = OptionSide.NO_DOWN_TOUCH;
				}
			} else {
				if (value.intValue() == OptionSide.CALL_OPTION.getType()) {
					side = OptionSide.CALL_OPTION;
				} else if (value.intValue() == OptionSide.PUT_OPTION.getType()) {
					side = OptionSide.PUT_OPTION;
				}
			}

			if (side != null) {
				s = side.toString();
			}
		}
		return s;
	}

	public static boolean isNullString(String str) {
		// The literal text "null", in any case, counts as empty.
		return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
	}
}
