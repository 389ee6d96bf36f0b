/*
 * Keeps one instrument's price series as parallel arrays ordered oldest to newest: timestamps and
 * open values for tick data (interval 0), plus high, low and close values for bars. A series is
 * built once, from a delimited string or from given arrays, and its length never changes
 * afterwards: the onQuoteRefresh methods either widen the last bar or drop the oldest entry to
 * append a new one, using the static next-time helpers to find bar boundaries. Intervals are
 * minutes, except 1440, 32767 and 31, which the code treats as daily, weekly and monthly bars.
 */
package com.zalrilio.market.common;

import com.zalrilio.quote.QuotePriceUpdate;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public class ChartDataForMS implements Cloneable, ChartData {

	private static Logger log = Logger.getLogger("ChartData");

	/**
	 * Reused by the bare-bid onQuoteRefresh to read week and month fields; it is created lazily in
	 * the default time zone.
	 */
	private Calendar caln;

	/**
	 * -1 means no decimal point was set, so getDecimalPoint falls back to a default based on the
	 * currency string.
	 */
	private int nDecimal = -1;

	private String sQSCurr;
	private String sCurr;
	private int nInterval;
	private String sIntervalDesc;

	/**
	 * Parallel arrays with one index per entry; high, low and close stay null unless the interval
	 * is positive.
	 */
	private double[] tsVals;
	private double[] openVals;
	private double[] highVals;
	private double[] lowVals;
	private double[] closeVals;

	public ChartDataForMS(
			String sQSCurr,
			String sCurr,
			int nInterval,
			String sIntervalDesc,
			String rawData) {

		this.sQSCurr = sQSCurr;
		this.sCurr = sCurr;
		this.nInterval = nInterval;
		this.sIntervalDesc = sIntervalDesc;

		// Records are separated by '^' and fields by ';', and the first field is a millisecond
		// timestamp read as a long.
		String[] strData1 = rawData.split("\\^");
		String strDateTime;

		tsVals = new double[strData1.length];
		openVals = new double[strData1.length];

		if (nInterval > 0) {

			highVals = new double[strData1.length];
			lowVals = new double[strData1.length];
			closeVals = new double[strData1.length];
		}

		// Records arrive newest first; store them oldest first
		for (int i = strData1.length, j = 0; i > 0; i--, j++) {

			// j walks the input forward while i - 1 fills the arrays backward, so with three
			// records input record 0 lands at index 2 and record 2 at index 0.
			String[] strData2 = strData1[j].split(";");

			strDateTime = strData2[0];

			tsVals[i - 1] = Long.parseLong(strDateTime);

			if (nInterval == 0) {

				// A record too short for its interval keeps its timestamp but leaves its prices at
				// 0.0.
				if (strData2.length < 2)
					continue;

				openVals[i - 1] = Double.parseDouble(strData2[1]);
			}
			else if (nInterval > 0) {

				if (strData2.length < 5)
					continue;

				openVals[i - 1] = Double.parseDouble(strData2[1]);

				highVals[i - 1] = Double.parseDouble(strData2[2]);

				lowVals[i - 1] = Double.parseDouble(strData2[3]);

				closeVals[i - 1] = Double.parseDouble(strData2[4]);
			}
		}
	}

	public ChartDataForMS(
			String sQSCurr,
			String sCurr,
			int nInterval,
			String sIntervalDesc,
			double[] tsVals,
			double[] openVals,
			double[] highVals,
			double[] lowVals,
			double[] closeVals) {

		this.sQSCurr = sQSCurr;
		this.sCurr = sCurr;
		this.nInterval = nInterval;
		this.sIntervalDesc = sIntervalDesc;
		this.tsVals = tsVals;
		this.openVals = openVals;
		this.highVals = highVals;
		this.lowVals = lowVals;
		this.closeVals = closeVals;
	}

	/**
	 * Returns the start time of the bar that an update at updateTime opens, or currentTime
	 * unchanged when the update still falls in the current bar; a currentTime of zero or less
	 * means the chart has no bar yet.
	 */
	public static long getNextTime(
			long currentTime,
			int nInterval,
			TimeZone timeZone,
			long currentTradeDate,
			long updateTime) {

		long next;
		long nextTime = currentTime;

		if (nInterval == 0) {

			if (currentTime <= 0)
				nextTime = updateTime; // The first update is always accepted

			return nextTime;
		}

		if (nInterval == 1440 || nInterval == 32767 || nInterval == 31) {

			if (currentTime <= 0) {

				// The first update starts at the beginning of its day, week or month

				// Get update time
				Calendar calTmp = Calendar.getInstance(timeZone);
				calTmp.setTimeInMillis(updateTime);

				Calendar cal = Calendar.getInstance(timeZone);
				// cal.set below does not touch milliseconds, so without this line the bar start
				// would carry the current clock's milliseconds.
				cal.set(Calendar.MILLISECOND, 0);

				switch (nInterval) {

					case 1440: // daily
						cal.set(
							calTmp.get(Calendar.YEAR),
							calTmp.get(Calendar.MONTH),
							calTmp.get(Calendar.DATE),
							0,
							0,
							0);
						nextTime = cal.getTimeInMillis();
						break;

					case 32767: // weekly
						// Midnight of the update's day; the add below then moves back DAY_OF_WEEK
						// - 1 days, so a Wednesday (4) goes back three days to Sunday.
						cal.set(
							calTmp.get(Calendar.YEAR),
							calTmp.get(Calendar.MONTH),
							calTmp.get(Calendar.DAY_OF_MONTH),
							0,
							0,
							0);

						// Move back to the first day of the week
						cal.add(Calendar.DAY_OF_MONTH, 1 - cal.get(Calendar.DAY_OF_WEEK));

						nextTime = cal.getTimeInMillis();
						break;

					case 31: // monthly
						cal.set(
							calTmp.get(Calendar.YEAR),
							calTmp.get(Calendar.MONTH),
							1,
							0,
							0,
							0);

						nextTime = cal.getTimeInMillis();
						break;
				}
			}
			else {

				// Update is accepted if it is the first one after trade date

				next = getNextTradeDate(currentTime, nInterval, timeZone);

				// Both the update time and the trade date must have reached the next period before
				// the bar start advances.
				if (updateTime >= next && currentTradeDate >= next)
					nextTime = next;
			}

			return nextTime;
		}

		long inc = nInterval * 60 * 1000;

		// Rounds down to an interval boundary and adds one interval: with 5 minutes (300,000 ms),
		// an update at 1,000,123 gives 900,000 + 300,000 = 1,200,000.
		if (currentTime <= 0) {

			// The first update is accepted if it belongs to
			// the time interval after current time

			nextTime = updateTime - (updateTime % inc) + inc;
			return nextTime;
		}

		// Update is accepted if it is the first one after
		// the time interval of the current interval of chart.

		next = currentTime + inc;

		// Strictly later: an update exactly one interval after currentTime does not yet advance
		// the bar.
		if (updateTime > next)
			nextTime = next;

		return nextTime;
	}

	/**
	 * Returns the first bar boundary after currentTime, and keeps currentTime only if that
	 * boundary is not later.
	 */
	public static long getNextTime(
			long currentTime,
			int nInterval,
			TimeZone timeZone) {

		long next;

		if (nInterval == 1440 || nInterval == 32767 || nInterval == 31) {

			// Update is accepted if it is the first one after trade date

			next = getNextTradeDate(currentTime, nInterval, timeZone);

			if (next > currentTime)
				currentTime = next;

			return currentTime;
		}

		// Update is accepted if it is the first one after
		// the time interval of current time.

		next = getNextTimeStamp(currentTime, nInterval);

		if (next > currentTime)
			currentTime = next;

		return currentTime;
	}

	/**
	 * For tick data the next stamp is one second later; otherwise the time is rounded down to an
	 * interval boundary and one interval is added, so 900,000 with 5-minute bars gives 1,200,000
	 * even though it already sits on a boundary.
	 */
	private static long getNextTimeStamp(long currentServerTimestamp, int nInterval) {

		long inc = nInterval * 60 * 1000;
		long now = currentServerTimestamp;

		if (nInterval == 0)
			now = now + 1 * 1000;
		else
			now = now - (now % inc) + inc;

		return now;
	}

	/**
	 * Adds one period to currentTradeDate: a day, seven days, or for monthly bars the length of
	 * the month that holds currentTradeDate, taken as 30 days when timeZone is null. For a March
	 * date that is 31 × 1440 minutes, or 2,678,400,000 ms; February gets 29 days when the year
	 * divides by 4.
	 */
	private static long getNextTradeDate(long currentTradeDate, int nInterval, TimeZone timeZone) {

		long lPeriod = 0;

		if (nInterval == 1440)
			// daily
			lPeriod = 1440;
		else if (nInterval == 32767)
			// weekly
			lPeriod = 10080;
		else if (nInterval == 31) {
			// monthly
			int nDay = 30;

			if (timeZone != null) {

				Calendar calendar = Calendar.getInstance(timeZone);
				calendar.setTimeInMillis(currentTradeDate);

				switch (calendar.get(Calendar.MONTH)) {

					case Calendar.JANUARY:
					case Calendar.MARCH:
					case Calendar.MAY:
					case Calendar.JULY:
					case Calendar.AUGUST:
					case Calendar.OCTOBER:
					case Calendar.DECEMBER:
						nDay = 31;
						break;
					case Calendar.FEBRUARY:
						if (calendar.get(Calendar.YEAR) % 4 == 0)
							nDay = 29;
						else
							nDay = 28;
						break;
				}
			}

			lPeriod = nDay * 1440L;
		}

		long inc = 60 * lPeriod * 1000;
		long now = currentTradeDate;

		return now + inc;
	}

	/**
	 * Passes a null time zone, so monthly bars use the fixed 30-day period.
	 */
	public boolean onQuoteRefresh(
			long currentServerTimestamp,
			long currentTradeDate,
			QuotePriceUpdate quote) {

		return onQuoteRefresh(
				currentServerTimestamp,
				null,
				currentTradeDate,
				quote);
	}

	/**
	 * Returns true when a new bar was appended and false when only the last bar changed; the bid
	 * arrives as text and is parsed first.
	 */
	public boolean onQuoteRefresh(
			long currentServerTimestamp,
			TimeZone timeZone,
			long currentTradeDate,
			QuotePriceUpdate quote) {

		double bid = Double.parseDouble(quote.getBid());

		if (isTick()) {

			addQuote(quote.getTimestamp(), bid);

			return true;
		}
		else {

			// For refreshing current closing value
			int idx = openVals.length - 1;
			long current = (long)tsVals[idx];

			long next;

			if (nInterval == 1440 || nInterval == 32767 || nInterval == 31) {

				// Update is accepted if it is the first one after trade date

				next = getNextTradeDate(current, nInterval, timeZone);

				if (quote.getTimestamp() >= next && currentTradeDate >= next) {

					// Add a new bar for the new date
					next = currentTradeDate;
					addQuote(next, bid, bid, bid, bid);
					return true;
				}
			}
			else if (nInterval == 240) {

				// The next bar starts one interval after the current bar

				next = current + nInterval * 60 * 1000;

				if (quote.getTimestamp() > next) {

					// Skips whole intervals that had no quotes: with current at 0 and 14,400,000
					// ms per bar, a quote at 30,000,000 gives 14,400,000 + 1 × 14,400,000 =
					// 28,800,000.
					next += (quote.getTimestamp() - next) / (nInterval * 60 * 1000) * (nInterval * 60 * 1000);

					// Add a new bar for the new interval
					addQuote(next, bid, bid, bid, bid);
					return true;
				}
			}
			else {

				// Update is accepted if it is the first one after
				// the time interval of the current interval of chart.

				next = getNextTimeStamp(current, nInterval);

				// The new bar starts at the quote time rounded down to the interval, so stretches
				// with no quotes get no bars.
				if (quote.getTimestamp() > next) {

					// Add a new bar for the new interval
					next = quote.getTimestamp() - (quote.getTimestamp() % (nInterval * 60 * 1000));
					addQuote(next, bid, bid, bid, bid);
					return true;
				}
			}

			// Update the existing bar (current interval)
			closeVals[idx] = bid;

			// Daily bars take their high and low from the quote itself; other bars widen their
			// range with each bid.
			if (nInterval == 1440) {
				this.highVals[idx] = Double.parseDouble(quote.getHighBid());
				this.lowVals[idx] = Double.parseDouble(quote.getLowBid());
			}
			else {

				if (highVals[idx] < bid)
					highVals[idx] = bid;

				if (lowVals[idx] > bid)
					lowVals[idx] = bid;
			}

			return false;
		}
	}

	/**
	 * Same bar logic driven by a bare bid and the server clock: daily bars roll when the trade
	 * date passes the last bar, and weekly or monthly bars roll when the week of year or month
	 * number of the server time differs from the last bar's, read in the default time zone.
	 */
	public boolean onQuoteRefresh(
			long currentServerTimestamp,
			long currentTradeDate,
			double bid) {

		if (isTick()) {

			// Add bid as a new bar
			addQuote(currentServerTimestamp, bid);
			return true;
		}
		else {

			// For refreshing current closing value
			int idx = openVals.length - 1;
			long current = (long)tsVals[idx];

			long next;
			if (nInterval == 1440) {

				if (currentTradeDate > current) {

					addQuote(currentTradeDate, bid, bid, bid, bid);
					return true;
				}
			}
			else if (nInterval == 32767) {

				if (caln == null)
					caln = Calendar.getInstance();

				caln.setTimeInMillis(currentServerTimestamp);
				int week1 = caln.get(Calendar.WEEK_OF_YEAR);

				caln.setTimeInMillis(current);
				int week2 = caln.get(Calendar.WEEK_OF_YEAR);

				if (week1 != week2) {

					addQuote(currentTradeDate, bid, bid, bid, bid);
					return true;
				}
			}
			else if (nInterval == 31) {

				if (caln == null)
					caln = Calendar.getInstance();

				caln.setTimeInMillis(currentServerTimestamp);
				int month1 = caln.get(Calendar.MONTH);

				caln.setTimeInMillis(current);
				int month2 = caln.get(Calendar.MONTH);

				if (month1 != month2) {

					addQuote(currentTradeDate, bid, bid, bid, bid);
					return true;
				}
			}
			else {

				next = getNextTimeStamp(
							current,
							nInterval);

				if (currentServerTimestamp > next) {

					next = currentServerTimestamp - (currentServerTimestamp % (nInterval * 60 * 1000));
					addQuote(next, bid, bid, bid, bid);
					return true;
				}
			}

			closeVals[idx] = bid;

			if (highVals[idx] < bid)
				highVals[idx] = bid;

			if (lowVals[idx] > bid)
				lowVals[idx] = bid;

			return false;
		}
	}

	/**
	 * Drops the oldest tick by shifting every entry one slot left, then writes the new tick last,
	 * so the array length stays fixed.
	 */
	private synchronized void addQuote(long timestamp, double bid) {

		int length = tsVals.length - 1;

		// arraycopy leaves the last slot untouched, so it still holds the previous last timestamp
		// when compared below; a tick at 990 after one at 1000 is stored as 1005.
		System.arraycopy(tsVals, 1, tsVals, 0, length);
		System.arraycopy(openVals, 1, openVals, 0, length);

		// Shift the timestamp if it is older than the previous last one
		long adjustedTs = tsVals[length] > timestamp ? (long)tsVals[length] + 5 : timestamp;

		tsVals[length] = adjustedTs;
		openVals[length] = bid;
	}

	/**
	 * Bar version of the shift-and-append; here the timestamp is written as given.
	 */
	private synchronized void addQuote(long timestamp, double open, double high, double low, double close) {

		int length = tsVals.length - 1;

		System.arraycopy(tsVals, 1, tsVals, 0, length);
		System.arraycopy(openVals, 1, openVals, 0, length);
		System.arraycopy(highVals, 1, highVals, 0, length);
		System.arraycopy(lowVals, 1, lowVals, 0, length);
		System.arraycopy(closeVals, 1, closeVals, 0, length);

		tsVals[length] = timestamp;
		openVals[length] = open;
		highVals[length] = high;
		lowVals[length] = low;
		closeVals[length] = close;
	}

	private synchronized void updateQuote(double open, double high, double low, double close) {

		int length = tsVals.length - 1;

		openVals[length] = open;
		highVals[length] = high;
		lowVals[length] = low;
		closeVals[length] = close;
	}

	/**
	 * Places a bar by timestamp into the ascending series: an exact match has its values replaced,
	 * and otherwise the bar goes just before the first later bar while the oldest bar is dropped.
	 * With no match, returns false and changes nothing when the timestamp precedes every bar, or
	 * when the first later bar is the last one or no later bar exists.
	 */
	public synchronized boolean updateQuote(double open, double high, double low, double close, long timestamp) {

		int i;
		boolean bSame = false;

		for (i = 0; i < tsVals.length; i++) {

			if (tsVals[i] == timestamp) {

				bSame = true;
				break;
			}

			if (tsVals[i] > timestamp)
				break;
		}

		if (!bSame && (i == 0 || i >= tsVals.length - 1)) // older than every bar, or updating the last bar or one before the last
			return false;

		if (bSame) {
			// Do nothing except replacing the value

			openVals[i] = open;
			highVals[i] = high;
			lowVals[i] = low;
			closeVals[i] = close;
		}
		else {

			// Example: [10, 20, 30, 40] with 25 stops at i = 2; entry 1 moves to 0 and 25 is
			// written at 1, giving [20, 25, 30, 40].
			System.arraycopy(tsVals, 1, tsVals, 0, i - 1);
			System.arraycopy(openVals, 1, openVals, 0, i - 1);
			System.arraycopy(highVals, 1, highVals, 0, i - 1);
			System.arraycopy(lowVals, 1, lowVals, 0, i - 1);
			System.arraycopy(closeVals, 1, closeVals, 0, i - 1);

			tsVals[i - 1] = timestamp;
			openVals[i - 1] = open;
			highVals[i - 1] = high;
			lowVals[i - 1] = low;
			closeVals[i - 1] = close;
		}

		return true;
	}

	public String getQSCurr() {

		return sQSCurr;
	}

	public String getCurr() {

		return sCurr;
	}

	public String getDesc() {

		return sCurr + " (" + sIntervalDesc + ", #" + tsVals.length + ")";
	}

	public void setDecimalPoint(int nDecimal) {

		this.nDecimal = nDecimal;
	}

	public int getDecimalPoint() {

		// An explicit value of zero or more wins; otherwise the result is 2 when the quote
		// currency string contains JPY and 4 when it does not.
		return nDecimal >= 0 ? nDecimal : sQSCurr.indexOf("JPY") < 0 ? 4 : 2;
	}

	/**
	 * Returns the live arrays, not copies, so writes by the caller change this series; there are
	 * two arrays for tick data and five otherwise.
	 */
	public double[][] getRawData() {

		double[][] retVals;

		if (nInterval == 0)
			retVals = new double[][] { tsVals, openVals };
		else
			retVals = new double[][] { tsVals, openVals, highVals, lowVals, closeVals };

		return retVals;
	}

	/**
	 * Selects from the first bar at or after tsStart up to, but not including, the first later bar
	 * past tsStop; the first selected bar is kept even if it lies past tsStop, and null comes back
	 * when every bar precedes tsStart.
	 */
	public double[][] getData(double tsStart, double tsStop) {

		int i;
		for (i = 0; i < tsVals.length; i++) {

			if (tsVals[i] < tsStart)
				continue;

			break;
		}

		if (i < tsVals.length) {

			int j;
			for (j = i + 1; j < tsVals.length; j++) {

				if (tsVals[j] > tsStop)
					break;
			}

			return getData(i, j);
		}

		return null;
	}

	/**
	 * Copies entries from idxFrom inclusive to idxTo exclusive into new arrays, in the same two-
	 * or five-array layout as getRawData.
	 */
	public double[][] getData(int idxFrom, int idxTo) {

		int count = idxTo - idxFrom;

		double[] newTsVals = new double[count];
		double[] newOpenVals = new double[count];

		System.arraycopy(tsVals, idxFrom, newTsVals, 0, count);
		System.arraycopy(openVals, idxFrom, newOpenVals, 0, count);

		double[] newHighVals = null;
		double[] newLowVals = null;
		double[] newCloseVals = null;

		if (nInterval > 0) {

			newHighVals = new double[count];
			newLowVals = new double[count];
			newCloseVals = new double[count];

			System.arraycopy(highVals, idxFrom, newHighVals, 0, count);
			System.arraycopy(lowVals, idxFrom, newLowVals, 0, count);
			System.arraycopy(closeVals, idxFrom, newCloseVals, 0, count);
		}

		double[][] retVals;

		if (nInterval == 0)
			retVals = new double[][] { newTsVals, newOpenVals };
		else
			retVals = new double[][] { newTsVals, newOpenVals, newHighVals, newLowVals, newCloseVals };

		return retVals;
	}

	public boolean isTick() {

		return nInterval == 0;
	}

	public int getRecordCount() {

		return tsVals == null ? 0 : tsVals.length;
	}

	public int getInterval() {

		return nInterval;
	}

	/**
	 * Delegates to getCopy rather than to Object.clone.
	 */
	public Object clone() {

		return getCopy();
	}

	/**
	 * The copy's decimal point starts at -1 and its calendar is unset, because only the
	 * constructor's values are passed on.
	 */
	public ChartData getCopy() {

		// Tick data has no high, low and close values
		ChartData copy = new ChartDataForMS(
			sQSCurr,
			sCurr,
			nInterval,
			sIntervalDesc,
			tsVals.clone(),
			openVals.clone(),
			highVals == null ? null : highVals.clone(),
			lowVals == null ? null : lowVals.clone(),
			closeVals == null ? null : closeVals.clone());

		return copy;
	}
}
