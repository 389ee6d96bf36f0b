/*
 * Computes a price oscillator: the gap between a short and a long simple moving average of the
 * data, as a percentage of the long average. compute(int) reads the long period from parameter 0
 * and the short one from parameter 1, merges the result into m_resultSet from startIdx on, and
 * pushes each value to the base class with its bar's datetime.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Date;
import java.util.Vector;

public class TAStudyPO extends TAStudy {

	private static final long serialVersionUID = 1L;
	/**
	 * Parameter 0 defaults to 14 and is used as the long period, parameter 1 defaults to 9 and is
	 * used as the short one; the static compute takes them in that order.
	 */
	private static final int m_interval1 = 14;
	private static final int m_interval2 = 9;

	public TAStudyPO() {
		this(new TAParameter[] {
				new TAParameter("PO LongInterval", TAParameter.Type.INTERVAL, m_interval1),
				new TAParameter("PO ShortInterval", TAParameter.Type.INTERVAL, m_interval2),
				new TAParameter("PO Color", TAParameter.Type.COLOR, Color.RED)});
	}
	public TAStudyPO(TAParameter[] param) {
		super(param);
	}
	@Override
	public String getName() {
		return "Price Oscillator - PO";
	}

	@Override
	public String getShortName() {
		return "PO";
	}

	@Override
	public void clear() {
		super.clear();
		if (m_resultSet != null)
			m_resultSet.clear();
		m_resultSet = null;
	}

	@Override
	public String getValue(int idx) {
		StringBuilder sReturn = new StringBuilder(getShortName());
		int interval1 = (m_param != null)? m_param[0].getInterval(): m_interval1;
		int interval2 = (m_param != null)? m_param[1].getInterval(): m_interval2;
		sReturn.append(": ").append(interval1).append(", ").append(interval2).append(": ");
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
		// Color parameter 2 is applied only when all three parameters exist.
		if (m_param != null && m_param.length >= 3)
			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[2].getColor());
		super.draw(canvas);
	}

	@Override
	public boolean isShowInExtraPanel() {
		return true;
	}
	@Override
	protected boolean isFixedDecimalPlaces() {
		return true;
	}

	@Override
	protected int getDecimalPlacesAdjustment() {
		return 4;
	}

	@Override
	public void compute(int startIdx) {
		setDecimalFormatPattern();
		setDecimalPlace(super.getPriceDecimalPlaces());
		int interval1 = (m_param != null)? m_param[0].getInterval(): m_interval1;
		int interval2 = (m_param != null)? m_param[1].getInterval(): m_interval2;
		TAResult taresult = compute(super.getDataSet(), interval1, interval2, startIdx);
		if (taresult != null && taresult.m_resultsets.length > 0) {
			Vector resultSet = taresult.m_resultsets[0];
			// With an existing series and 0 < startIdx <= its size, the tail from startIdx is
			// replaced by the fresh values; otherwise the new vector replaces the field.
			if (m_resultSet != null && startIdx > 0 && startIdx <= m_resultSet.size()) {
				while(m_resultSet.size() > startIdx) m_resultSet.removeElementAt(startIdx);
				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
			}
			else
				m_resultSet = resultSet;
		}
		long datetime;
		if (m_resultSet != null)
			for (int i=0; i < m_resultSet.size(); i++) {
				datetime = super.getDataSet().get(i).m_datetime;
				super.updateValue(i, m_resultSet.get(i), datetime);
			}
	}

	public static TAResult compute(final Vector<DataItem> dataset, int interval1, int interval2, int startIdx)
	{
		TAResult taresult = null;
		int datasize = dataset.size();
		if (datasize == 0) {
			taresult = null;
		} else {
			Vector resultSet = new Vector();
			resultSet.setSize(datasize);
			// The short average uses interval2 and the long one interval1, both computed from
			// startIdx.
			Vector smaSet = TAStudySMA.compute(dataset, interval2, startIdx).m_resultsets[0];
			Vector lmaSet = TAStudySMA.compute(dataset, interval1, startIdx).m_resultsets[0];
			// The loop begins at startIdx, so entries before it stay null in the new vector; a
			// short average of 102 and a long one of 100 give (102 - 100) / 100 * 100 = 2.
			for (int i=startIdx; i<lmaSet.size(); i++) {
				// A null in either average leaves the entry null.
				if (smaSet.elementAt(i) != null && lmaSet.elementAt(i) != null) {
					double value = (Double)smaSet.elementAt(i) - (Double)lmaSet.elementAt(i);
					resultSet.setElementAt(value/(Double)lmaSet.elementAt(i)*100, i);
				}
			}
		taresult = new TAResult();
		taresult.m_resultsets = new Vector[]{resultSet};
		}
		return taresult;
	}

}
