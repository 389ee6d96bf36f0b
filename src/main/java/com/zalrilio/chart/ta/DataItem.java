/*
 * Holds one price bar: time, open, high, low, close and volume. The timestamp is split once into
 * calendar fields in the default time zone of Calendar.getInstance(), with the month stored as 1
 * to 12. All fields are public, and changing m_datetime later does not update the split fields.
 */
package com.zalrilio.chart.ta;

import java.util.Calendar;

public class DataItem
{
	public int m_year = 0;
	public int m_month = 0;
	public int m_day = 0;
	public int m_hour = 0;
	public int m_minutes = 0;
	public int m_second = 0;
	public int m_milisecond = 0;
	public double m_open = 0.0;
	public double m_high = 0.0;
	public double m_low = 0.0;
	public double m_close = 0.0;
	public double m_volume = 0.0;
	public long m_datetime;

	public DataItem(long atime, double aopen, double ahigh, double alow,
			double aclose, double avolume)
	{
		m_datetime = atime;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(atime);
		m_year = calendar.get(Calendar.YEAR);
		m_month = calendar.get(Calendar.MONTH) + 1;
		m_day = calendar.get(Calendar.DAY_OF_MONTH);
		m_hour = calendar.get(Calendar.HOUR_OF_DAY);
		m_minutes = calendar.get(Calendar.MINUTE);
		m_second = calendar.get(Calendar.SECOND);
		m_milisecond = calendar.get(Calendar.MILLISECOND);

		m_open = aopen;
		m_high = ahigh;
		m_low = alow;
		m_close = aclose;
		m_volume = avolume;
	}

}
