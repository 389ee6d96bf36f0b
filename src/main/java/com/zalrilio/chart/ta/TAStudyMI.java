/*
 * Computes a mass-index style series from each bar's high-low range: a 9-period exponential
 * average of the range is divided by a 9-period exponential average of that average, and the
 * ratios are summed over the configured interval. compute(int) merges the new series into
 * m_resultSet from startIdx on and pushes every value into the base class with the matching bar's
 * datetime.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Date;
import java.util.Vector;

public class TAStudyMI extends TAStudy {

	private static final long serialVersionUID = 1L;
	private static final int m_interval = 25;

	public TAStudyMI() {
		this(new TAParameter[] {
				new TAParameter("MI Interval", TAParameter.Type.INTERVAL, m_interval),
				new TAParameter("MI Color", TAParameter.Type.COLOR, Color.RED)});
	}
	public TAStudyMI(TAParameter[] param) {
		super(param);
	}
	@Override
	public String getName() {
		return "Mass Index - MI";
	}

	@Override
	public String getShortName() {
		return "MI";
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
		return true;
	}

	@Override
	protected int getDecimalPlacesAdjustment() {
		return 3;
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

	public static TAResult compute(final Vector<DataItem> dataset, int interval, int startIdx)
	{
		TAResult taresult = null;
		int datasize = dataset.size();
		DataItem bdi;
		if (datasize == 0) {
			taresult = null;
		} else {
			Vector<Double> resultSet = new Vector<Double>();
			resultSet.setSize(datasize);
			Vector<Double> HL = new Vector<Double>();
			HL.setSize(datasize);
			// A null bar leaves its range entry null.
			for (int i=0; i<datasize; i++) {
				bdi = dataset.elementAt(i);
				if (bdi != null) {
					double value = bdi.m_high-bdi.m_low;
					HL.setElementAt(value, i);
				}
			}
			// The smoothing period is fixed at 9; only the summing window uses the interval
			// parameter.
			Vector<Double> emaHL = TAStudyEMA.compute(HL, 9);
			Vector<Double> ema_of_emaHL = TAStudyEMA.compute(emaHL, 9);
			// Starting at interval-1 keeps j-k from going below 0; with the default 25 the first
			// possible value is at index 24, and earlier entries stay null.
			for (int j=Math.max(interval-1,startIdx); j<datasize; j++) {
				double value = 0.0;
				boolean bValid = true;
				// A null in either average anywhere in the window leaves the bar null, and a zero
				// denominator skips that term instead of dividing; if every ratio is 1.0 over 25
				// bars the sum is 25.
				for (int k=0; k<interval; k++) {
					if (emaHL.elementAt(j-k) == null || ema_of_emaHL.elementAt(j-k) == null) {
						bValid = false;
						break;
					}
					if (ema_of_emaHL.elementAt(j-k) != 0)
						value += emaHL.elementAt(j-k)/ema_of_emaHL.elementAt(j-k);
				}
				// Only positive sums are stored, so a window whose terms were all skipped keeps
				// its null.
				if (bValid && value > 0)
					resultSet.setElementAt(value, j);
			}
			taresult = new TAResult();
			taresult.m_resultsets = new Vector[]{resultSet};
		}
		return taresult;
	}
}
