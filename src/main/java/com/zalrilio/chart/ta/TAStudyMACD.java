/*
 * Computes the MACD study from price data and keeps three parallel series aligned with the data
 * set: the MACD line (short exponential average minus long exponential average), the signal line
 * (an exponential average of the MACD line) and the histogram (MACD minus signal). compute(int)
 * calls the static compute, merges its three vectors into the fields from startIdx on, then pushes
 * the MACD line into the base class with each bar's datetime and widens the value range with the
 * other two series. draw and drawChart paint the MACD line through the base class, the signal as a
 * line and the histogram as bars, each with its own color parameter.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Date;
import java.util.Vector;

public class TAStudyMACD extends TAStudy {

	private static final long serialVersionUID = 1L;
	/**
	 * Default short, long and signal periods, used when no parameter array is set.
	 */
	private static final int m_interval1 = 12;
	private static final int m_interval2 = 26;
	private static final int m_interval3 = 9;
	/**
	 * Signal line and histogram; the MACD line itself lives in the inherited m_resultSet, and all
	 * three are indexed like the data set.
	 */
	private Vector<Double> m_resultSet2;
	private Vector<Double> m_resultSet3;

	/**
	 * Parameter order matters: indexes 0 to 2 are read as the short, long and signal periods, and
	 * 3 to 5 as histogram, MACD and signal colors, by compute, getValue, draw and drawChart.
	 */
	public TAStudyMACD() {
		this(new TAParameter[] {
				new TAParameter("MACD Short-Interval", TAParameter.Type.INTERVAL, m_interval1),
				new TAParameter("MACD Long-Interval", TAParameter.Type.INTERVAL, m_interval2),
				new TAParameter("MACD Signal-Interval", TAParameter.Type.INTERVAL, m_interval3),
				new TAParameter("Histogram Color", TAParameter.Type.COLOR, Color.GRAY),
				new TAParameter("MACD Color", TAParameter.Type.COLOR, Color.RED),
				new TAParameter("Signal Color", TAParameter.Type.COLOR, Color.BLUE)});
	}
	public TAStudyMACD(TAParameter[] param) {
		super(param);
	}
	@Override
	public String getName() {
		return "MACD";
	}

	@Override
	public String getShortName() {
		return "MACD";
	}

	@Override
	public void clear() {
		super.clear();
		clearResultSet(m_resultSet);
		clearResultSet(m_resultSet2);
		clearResultSet(m_resultSet3);
	}

	/**
	 * Builds a label such as "MACD: 12, 26, 9: 0.3 0.25 0.05 " from the periods and, where present
	 * at idx, the MACD, signal and histogram values, each followed by a space; null or
	 * out-of-range values are left out.
	 */
	@Override
	public String getValue(int idx) {
		StringBuilder sReturn = new StringBuilder(getShortName());
		int interval1 = (m_param != null)? m_param[0].getInterval(): m_interval1;
		int interval2 = (m_param != null)? m_param[1].getInterval(): m_interval2;
		int interval3 = (m_param != null)? m_param[2].getInterval(): m_interval3;
		sReturn.append(": ").append(interval1).append(", ").append(interval2);
		sReturn.append(", ").append(interval3).append(": ");
		Double value;
		if (m_resultSet != null && m_resultSet.size() > idx) {
			value = m_resultSet.get(idx);
			if (value != null) {
				sReturn.append(df.format(value.doubleValue())).append(' ');
			}
		}
		if (m_resultSet2 != null && m_resultSet2.size() > idx) {
			value = m_resultSet2.get(idx);
			if (value != null) {
				sReturn.append(df.format(value.doubleValue())).append(' ');
			}
		}
		if (m_resultSet3 != null && m_resultSet3.size() > idx) {
			value = m_resultSet3.get(idx);
			if (value != null) {
				sReturn.append(df.format(value.doubleValue())).append(' ');
			}
		}
		return sReturn.toString();
	}

	@Override
	protected synchronized void removeValue(int index) {
		Double removed1 = null;
		Double removed2 = null;
		super.removeValue(index);
		if (m_resultSet2 != null)
			removed1 = m_resultSet2.remove(index);
		if (m_resultSet3 != null)
			removed2 = m_resultSet3.remove(index);
		// A removed signal or histogram value at or beyond the current max or min may have been
		// the extreme, so the range is rebuilt over the current start and end indexes.
		if ((removed1 != null && (removed1 >= super.getMaxValue() || removed1 <= super.getMinValue())) ||
			(removed2 != null && (removed2 >= super.getMaxValue() || removed2 <= super.getMinValue()))) {
			updateMaxMinByRange(super.getStartIndex(), super.getEndIndex());
		}
	}
	@Override
	protected boolean updateMaxMinByRange(int startIdx, int endIdx) {
		// The MACD range comes from the base class; the signal and histogram sets are then folded
		// in, and the result is true if any of the three passes reported a change.
		boolean updated = super.updateMaxMinByRange(startIdx, endIdx);
		if (m_resultSet2 != null)
			updated |= updateMaxMinByRange(m_resultSet2, startIdx, endIdx, !updated);
		if (m_resultSet3 != null)
			updated |= updateMaxMinByRange(m_resultSet3, startIdx, endIdx, !updated);
		return updated;
	}
	@Override
	protected synchronized void drawChart(Canvas canvas) {
		super.drawChart(canvas);
		// The signal uses color parameter 5 and the histogram parameter 3 only when all six
		// parameters exist; otherwise both fall back to m_colorChartLine.
		if (m_resultSet2 != null)
			drawLineChart(canvas, m_resultSet2, m_param != null && m_param.length >= 6? m_param[5].getColor(): m_colorChartLine);
		if (m_resultSet3 != null)
			drawVolumeChart(canvas, m_resultSet3, m_param != null && m_param.length >= 6? m_param[3].getColor(): m_colorChartLine);
	}
	@Override
	protected synchronized void draw(Canvas canvas) {
		// Sets the MACD line color from parameter 4 before the base class draws, so it applies to
		// the inherited series.
		if (m_param != null && m_param.length >= 6)
			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[4].getColor());
		super.draw(canvas);
	}

	@Override
	public boolean isShowInExtraPanel() {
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
	public void compute(int startIdx) {
		setDecimalFormatPattern();
		setDecimalPlace(super.getPriceDecimalPlaces());
		int interval1 = (m_param != null)? m_param[0].getInterval(): m_interval1;
		int interval2 = (m_param != null)? m_param[1].getInterval(): m_interval2;
		int interval3 = (m_param != null)? m_param[2].getInterval(): m_interval3;
		TAResult taresult = compute(super.getDataSet(), interval1, interval2, interval3, startIdx);
		if (taresult != null && taresult.m_resultsets.length > 0) {
			Vector<Double> resultSet = taresult.m_resultsets[0];
			Vector<Double> resultSet2 = taresult.m_resultsets[1];
			Vector<Double> resultSet3 = taresult.m_resultsets[2];
			// Incremental update: with an existing series and 0 < startIdx <= its size, each of
			// the three series is cut back to startIdx and refilled from the fresh results,
			// keeping earlier values; otherwise the fresh vectors replace the fields outright.
			if (m_resultSet != null && startIdx > 0 && startIdx <= m_resultSet.size()) {
				while(m_resultSet.size() > startIdx) m_resultSet.remove(startIdx);
				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));

				while(m_resultSet2.size() > startIdx) m_resultSet2.remove(startIdx);
				m_resultSet2.addAll(resultSet2.subList(startIdx, resultSet2.size()));

				while(m_resultSet3.size() > startIdx) m_resultSet3.remove(startIdx);
				m_resultSet3.addAll(resultSet3.subList(startIdx, resultSet3.size()));
			}
			else {
				m_resultSet = resultSet;
				m_resultSet2 = resultSet2;
				m_resultSet3 = resultSet3;
			}
		}
		if (m_resultSet != null) {
			long datetime;
			// Every MACD value is pushed with the datetime of the bar at the same index, which
			// relies on the result vectors having the data set's length.
			for (int i=0; i < m_resultSet.size(); i++) {
				datetime = super.getDataSet().get(i).m_datetime;
				super.updateValue(i, m_resultSet.get(i), datetime);
			}
		}
		// Signal and histogram are not pushed as values, but they still widen the max/min so both
		// fit the panel.
		if (m_resultSet2 != null)
			super.updateMaxMin(m_resultSet2);
		if (m_resultSet3 != null)
			super.updateMaxMin(m_resultSet3);
	}

	public static TAResult compute(final Vector<DataItem> dataset, int interval1, int interval2, int interval3, int startIdx)
	{
		TAResult taresult = null;
		int datasize = dataset.size();
		if (datasize == 0) {
			taresult = null;
		} else {
			// Both output vectors are sized to the data set and start all null, so bars without a
			// value stay null.
			Vector<Double> resultSet = new Vector<Double>();
			resultSet.setSize(datasize);
			Vector<Double> resultSet3 = new Vector<Double>();
			resultSet3.setSize(datasize);

			Vector<Double> v1 = TAStudyEMA.compute(dataset, interval1, 0, -1.0).m_resultsets[0];
			Vector<Double> v2 = TAStudyEMA.compute(dataset, interval2, 0, -1.0).m_resultsets[0];
			// MACD line: for example a short average of 10.5 and a long one of 10.2 give 0.3 after
			// roundDouble; if either average is null the entry is null.
			for (int i=0; i<v1.size(); i++) {
				Double d1 = v1.get(i);
				Double d2 = v2.get(i);
				if (d1 != null && d2 != null) {
					double value = roundDouble(d1 - d2);
					resultSet.set(i, value);
				}
				else
					resultSet.set(i, null);
			}
			// Nulls become 0.0 so the signal average can run over the whole series; the leading
			// bars therefore feed zeros into the signal line.
			Vector<Double> tempResultSet = new Vector<Double>();
			for (Double d : resultSet)
				tempResultSet.add(d == null? 0.0: d);

			Vector<Double> resultSet2 = TAStudyEMA.compute(tempResultSet, interval3);
			// Histogram: MACD 0.3 minus signal 0.25 gives 0.05; it is null wherever the MACD line
			// or the signal is null.
			for (int i=0; i<resultSet2.size(); i++) {
				Double d1 = resultSet.get(i);
				Double d2 = resultSet2.get(i);
				if (d1 != null && d2 != null) {
					double value = roundDouble(d1 - d2);
					resultSet3.set(i, value);
				}
				else
					resultSet3.set(i, null);
			}

			taresult = new TAResult();
			taresult.m_resultsets = new Vector[]{resultSet, resultSet2, resultSet3};
		}
		return taresult;
	}

}
