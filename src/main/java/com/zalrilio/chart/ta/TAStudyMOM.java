/*
 * Computes momentum as the change in closing price over a fixed number of bars and keeps it in
 * m_resultSet, aligned with the data set. compute(int) merges the fresh series from startIdx on
 * and pushes each value to the base class with its bar's datetime, while draw applies the color
 * parameter before the base class paints the line.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Date;
import java.util.Vector;

public class TAStudyMOM extends TAStudy {

	private static final long serialVersionUID = 1L;
	private static final int m_interval = 10;

	public TAStudyMOM() {
		this(new TAParameter[] {
				new TAParameter("MOM Interval", TAParameter.Type.INTERVAL, m_interval),
				new TAParameter("MOM Color", TAParameter.Type.COLOR, Color.RED)});
	}
	public TAStudyMOM(TAParameter[] param) {
		super(param);
	}
	@Override
	public String getName() {
		return "MOM";
	}

	@Override
	public String getShortName() {
		return "MOM";
	}

	@Override
	public void clear() {
		super.clear();
		if (m_resultSet != null) {
			m_resultSet.clear();
			m_resultSet = null;
		}
	}

	@Override
	public String getValue(int idx) {
		StringBuilder sReturn = new StringBuilder(getShortName());
		int interval = (m_param != null)? m_param[0].getInterval(): m_interval;
		sReturn.append(": ").append(interval).append(": ");
		if (m_resultSet != null && m_resultSet.size() > idx) {
			Double value = m_resultSet.get(idx);
			if (value != null) {
				sReturn = sReturn.append(df.format(value.doubleValue()));
			}
		}
		return sReturn.toString();
	}

	@Override
	protected synchronized void draw(Canvas canvas) {
		// Color parameter 1 is applied only when both parameters exist.
		if (m_param != null && m_param.length >= 2)
			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[1].getColor());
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
		return 0;
	}

	@Override
	public void compute(int startIdx) {
		setDecimalFormatPattern();
		setDecimalPlace(super.getPriceDecimalPlaces());
		int interval = (m_param != null)? m_param[0].getInterval(): m_interval;
		TAResult taresult = compute(super.getDataSet(), interval, startIdx);
		if (taresult != null && taresult.m_resultsets.length > 0) {
			Vector resultSet = taresult.m_resultsets[0];
			// With an existing series and 0 < startIdx <= its size, the tail from startIdx is
			// replaced by the fresh values; otherwise the new vector replaces the field.
			if (m_resultSet != null && startIdx > 0 && startIdx <= m_resultSet.size()) {
				while(m_resultSet.size() > startIdx) m_resultSet.remove(startIdx);
				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
			}
			else
				m_resultSet = resultSet;

		}

		// Each value is pushed with the datetime of the bar at the same index, which relies on the
		// result having the data set's length.
		if (m_resultSet != null)
			for (int i=0; i < m_resultSet.size(); i++)
				updateValue(i, m_resultSet.get(i), super.getDataSet().get(i).m_datetime);
	}

	public static TAResult compute(final Vector<DataItem> dataset, int interval, int startIdx)
	{
		TAResult taresult = null;
		int datasize = dataset.size();
		DataItem bdi;
		if (datasize != 0) {
			Vector resultSet = new Vector();
			resultSet.setSize(datasize);
			DataItem prev_bdi;
			// Pairs each bar with the one interval positions later; with interval 10, closes of
			// 100 at index 0 and 105 at index 10 store 5 at index 10. The first interval entries
			// stay null, and with no more than interval bars the loop never runs and every entry
			// is null.
			for (int i=0; i<datasize-interval; i++) {
				bdi = dataset.get(i);
				prev_bdi = dataset.get(i+interval);
				// A null bar at either end leaves the later index null.
				if (bdi != null && prev_bdi != null) {
					double value = roundDouble(prev_bdi.m_close - bdi.m_close);
					resultSet.set(i+interval, value);
				}
				else
					resultSet.set(i+interval, null);
			}

			taresult = new TAResult();
			taresult.m_resultsets = new Vector[]{resultSet};
		}
		return taresult;
	}

}
