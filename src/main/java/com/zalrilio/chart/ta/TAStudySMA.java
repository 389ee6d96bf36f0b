/*
 * Computes a simple moving average of closing prices and shows it as a line on the price panel.
 * The instance compute reads the interval from parameter 0, or the default when m_param is null.
 * It runs the static compute over the data set and merges the new values into m_resultSet from
 * startIdx onward. It then hands every value and its bar time to updateValue. The static compute
 * is also called by the stochastic study to smooth its own series.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudySMA extends TAStudy {

	//	default m_interval
	private final static int m_interval = 10;

	private final static long serialVersionUID = 1l;

	public TAStudySMA() {

		// Parameters are read by position: index 0 is the interval and index 1 is the line color,
		// both in getValue, compute and draw.
		this(new TAParameter[] { 
				new TAParameter("SMA Interval", TAParameter.Type.INTERVAL, m_interval), 
				new TAParameter("SMA Color", TAParameter.Type.COLOR, Color.RED) });
	}

	public TAStudySMA(TAParameter[] param) {

		super(param);

	}

	@Override
	public String getName() {

		return "Simple Moving Average - SMA";
	}

	@Override
	public String getShortName() {
		return "SMA";
	}

	@Override
	public void clear() {

		super.clear();

		if (m_resultSet != null) {

			m_resultSet.clear();
		}

		m_resultSet = null;
	}

	@Override
	public String getValue(int idx) {

		StringBuilder sReturn = new StringBuilder(getShortName());

		int i;

		if (m_param != null) {

			i = m_param[0].getInterval();
		} else {

			i = m_interval;
		}

		sReturn.append(": ").append(i).append(": ");

		if (m_resultSet != null && m_resultSet.size() > idx) {

			Double value = m_resultSet.get(idx);

			if (value != null) {

				sReturn = sReturn.append(df.format(value));
			}
		}

		return sReturn.toString();
	}

	@Override
	protected synchronized void draw(Canvas canvas) {

		// The length check means a single-element parameter array keeps the line color the base
		// class already has.
		if (m_param != null && m_param.length >= 2) {

			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[1]
					.getColor());
		}

		super.draw(canvas);
	}

	@Override
	public boolean isShowInExtraPanel() {

		return false;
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

		setDecimalPlace(getPriceDecimalPlaces());

		int interval;

		if (m_param != null) {

			interval = m_param[0].getInterval();
		} else {

			interval = m_interval;
		}

		TAResult taresult = compute(getDataSet(), interval, startIdx);

		if (taresult != null && taresult.m_resultsets.length > 0) {

			Vector<Double> resultSet = taresult.m_resultsets[0];

			// Incremental merge: entries before startIdx are kept, the rest are dropped, and fresh
			// values are appended from the new vector at the same indices. For example, with 50
			// cached values and startIdx 48, indices 48 and 49 are replaced. With no cache,
			// startIdx 0, or a cache shorter than startIdx, the whole vector is replaced.
			if (m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx) {

				while (m_resultSet.size() > startIdx) {

					m_resultSet.removeElementAt(startIdx);
				}

				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
			} else {

				m_resultSet = resultSet;
			}
		}

		if (m_resultSet != null) {

			// Every value is pushed again, not only the new ones, and getDataSet().get(i) relies
			// on the data set being at least as long as m_resultSet.
			for (int i = 0; i < m_resultSet.size(); i++) {

				super.updateValue(i, m_resultSet.get(i), getDataSet().get(i).m_datetime);
			}
		}
	}
	
	/**
	 * Result indices below startIdx and below interval - 1 stay null. For example, with interval 3
	 * and closes 10, 11, 12, index 2 gets 11.0. Any null item inside a window makes that slot
	 * null.
	 */
	public static TAResult compute(Vector<DataItem> dataset, int interval, int startIdx) {

		TAResult taresult = null;

		int datasize = dataset.size();

		if (datasize != 0) {

			Vector<Double> resultSet = new Vector<Double>();

			// setSize fills every slot with null, so the result keeps the data set's indices even
			// where nothing is computed.
			resultSet.setSize(datasize);

			for (int i = startIdx; i < datasize; i++) {

				if (i >= interval - 1) {

					double value = 0;

					boolean bValid = true;

					for (int j = 0; j < interval; j++) {

						DataItem dataitem = dataset.elementAt(i - j);

						if (dataitem == null) {

							bValid = false;

							break;
						}

						value += dataitem.m_close;
					}

					if (!bValid) {

						resultSet.setElementAt(null, i);
					} else {

						resultSet.setElementAt(roundDouble(value / interval), i);
					}
				}
			}

			taresult = new TAResult();

			taresult.m_resultsets = new Vector[]{resultSet};
		}

		// Null only for an empty data set, in which case the instance compute leaves m_resultSet
		// unchanged.
		return taresult;
	}
}
