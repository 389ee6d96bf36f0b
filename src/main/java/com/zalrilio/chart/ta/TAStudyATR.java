/*
 * Computes the Average True Range of a price dataset and shows it as a single line in its own
 * panel. The static compute builds one true range per bar from the bar's high and low and the
 * previous close. It wraps each range in a DataItem so the SMA or EMA study can average it, and
 * the method argument picks which one. The instance compute always uses SMA, merges the new series
 * into m_resultSet from startIdx, and stamps each value with its bar's time.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * ATR provides a way to measure volatility on a security
 * 
 * True Range (TR) for particular date is the greatest of the following: - The difference between the current high and current low. - The difference between the current high and previous close. - The difference between the current low and previous close.
 * 
 * ATR(n) is the n-period moving average (simple or exponential) of TR.
 */
@SuppressWarnings("all")
public class TAStudyATR extends TAStudy {

	private static final long serialVersionUID = 1L;
	/**
	 * Default averaging interval when no parameter array is present.
	 */
	private static final int m_interval = 10;

	
	public TAStudyATR() {
		// Parameter 0 is the interval and parameter 1 the line colour; draw reads the colour by
		// that position.
		this (new TAParameter[]{
				new TAParameter("ATR Interval", TAParameter.Type.INTERVAL, Integer.valueOf(m_interval)),
				new TAParameter("ATR Color", TAParameter.Type.COLOR, Integer.valueOf(Color.RED))
		});
	}
	
	public TAStudyATR(TAParameter[] param) {
		super(param);
	}

	@Override
	public String getName() {
		return "Average True Range - ATR";
	}

	@Override
	public String getShortName() {
		return "ATR";
	}
	
	@Override
	public void clear() {
		super.clear();
		clearResultSet (m_resultSet);
	}

	@Override
	public String getValue(int idx) {
		StringBuilder sReturn = new StringBuilder (getShortName());
		int i = (m_param != null)?m_param[0].getInterval().intValue():m_interval;
		sReturn.append(": ").append(i).append(": ");
		if (m_resultSet != null && m_resultSet.size() > idx) {
			Double value = m_resultSet.get(idx);
			if (value != null) {
				sReturn = sReturn.append(df.format(value.doubleValue()));
			}
		}
		
		return sReturn.toString();
	}
	
	protected synchronized void draw (Canvas canvas) {
		if (m_param != null && m_param.length >= 2) {
			setColor (ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[1].getColor());
		}
		super.draw(canvas);
		
	}

	@Override
	public boolean isShowInExtraPanel () {
		return true;
	}

	@Override
	protected boolean isFixedDecimalPlaces() {
		return false;
	}

	@Override
	protected int getDecimalPlacesAdjustment() {
		return 1;
	}
	
	@Override
	public void compute (int startIdx) {
		setDecimalFormatPattern ();
		setDecimalPlace(getPriceDecimalPlaces());
		
		// The chart's own ATR uses a simple average, while callers such as TAStudyADX ask for EMA
		// through the static method.
		int interval = (m_param != null)?m_param[0].getInterval():m_interval;
		TAResult taresult = compute (getDataSet(), interval, startIdx, StudyMovingAverageMethod.SMA); 

		if (taresult != null && taresult.m_resultsets.length > 0) {
			Vector<Double> resultSet = taresult.m_resultsets[0];
			// Same tail merge as the other studies: entries from startIdx on are dropped and
			// replaced by the fresh values, otherwise the whole series is replaced.
			if (m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx) {
				// update m_resultSet from startIdx
				while (m_resultSet.size() > startIdx) {
					m_resultSet.remove(startIdx);
				}
				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
			}
			else {
				m_resultSet = resultSet;
			}					
		}
		
		if (m_resultSet != null) {
			for (int i = 0; i < m_resultSet.size(); i++) {
				updateValue (i, m_resultSet.get(i), getDataSet().get(i).m_datetime);
			}
		}
		
	}
	
	public static TAResult compute (Vector<DataItem> dataset, int interval, int startIdx, StudyMovingAverageMethod maMethod) {
		TAResult result = null;
		int datasize = dataset.size();
		// A dataset no longer than the interval gives null: with interval 10, ten bars return no
		// result.
		if (datasize - interval <= 0) {
			return result;
		}
		
		Vector<DataItem> trueRangeSet = new Vector<DataItem>();
		if (datasize > 0) {
			// Slot 0 stays null because the first bar has no previous close, which keeps
			// trueRangeSet aligned with the dataset.
			trueRangeSet.add (null);
		}
		for (int i = 1; i < datasize; i++){
			DataItem bdi_next = dataset.get (i-1);
			DataItem bdi = dataset.get(i);
			if (bdi_next != null && bdi != null) {
				double value = bdi_next.m_close;
				double high = bdi.m_high;
				double low = bdi.m_low;
				
				// The absolute values make the order of the subtractions irrelevant. Example: high
				// 12, low 8, previous close 13 gives max(4, 1, 5) = 5.
				double tr1 = Math.abs (high - low);
				double tr2 = Math.abs (value - high);
				double tr3 = Math.abs (value - low);
				double tr = roundDouble(Math.max (Math.max (tr1, tr2), tr3));
				// The rounded range is passed as the fifth DataItem constructor argument with
				// every other field zero, so the averaging studies can consume it like a price
				// series.
				trueRangeSet.add(new DataItem (0L, 0.0, 0.0, 0.0, tr, 0.0));
			}
			else {
				trueRangeSet.add (null);
			}
		}
		
		// Any method other than EMA falls back to the simple moving average.
		switch (maMethod) {
		case EMA:
			result = TAStudyEMA.compute(trueRangeSet, interval, startIdx, -1.0);
			break;
		case SMA:
			result = TAStudySMA.compute (trueRangeSet, interval, startIdx);
			break;
		default:
			result = TAStudySMA.compute (trueRangeSet, interval, startIdx);
			break;
		}
			
		return result;
		
	}
}
