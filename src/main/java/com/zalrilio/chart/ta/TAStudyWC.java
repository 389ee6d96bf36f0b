/*
 * Computes a weighted close for each bar and draws it as a line on the price panel. The weight
 * comes from parameter 0 (default 2) and the color from parameter 1. The instance compute runs the
 * static calculation, merges its output into m_resultSet from startIdx onward, and passes every
 * value with its bar time to updateValue.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyWC extends TAStudy {

	//	default m_interval
	private final static int m_interval = 2;

	private final static long serialVersionUID = 1l;
	
	public TAStudyWC() {

		// Parameters are positional: index 0 is the weight, read as an interval by getValue and
		// compute, and index 1 is the line color read by draw.
		this(new TAParameter[] { 
				new TAParameter("WC Weight", TAParameter.Type.INTERVAL, m_interval),
				new TAParameter("WC Color", TAParameter.Type.COLOR, Color.RED) });
	}

	public TAStudyWC(TAParameter[] param) {

		super(param);
	}

	@Override
	public String getName() {

		return "Weighted Close - WC";
	}

	@Override
	public String getShortName() {

		return "WC";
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

			// The label shows the weight, so the text looks like "WC: 2: " followed by the
			// formatted value when one exists.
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

		// Without at least two parameters the color already set on the base class is kept.
		if (m_param != null && m_param.length >= 2) {
			
			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[1].getColor());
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
			
			// Keeps cached values before startIdx and replaces the tail with the new ones. With no
			// cache, startIdx 0, or a cache shorter than startIdx, the new vector is taken whole.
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
			
			// All values are pushed again on each compute, indexed against the data set, which
			// must be at least as long as m_resultSet.
			for (int i = 0; i < m_resultSet.size(); i++) {
				
				super.updateValue(i, m_resultSet.get(i), getDataSet().get(i).m_datetime);
			}
		}	
	}

	/**
	 * Each bar depends only on itself, so only indices from startIdx onward are filled and earlier
	 * slots stay null. The result is null only for an empty data set.
	 */
	public static TAResult compute(Vector<DataItem> dataset, int interval, 
			int startIdx) {

		int datasize = dataset.size();

		TAResult taresult;
		
		if (datasize == 0) {

			taresult = null;
		} else {

			//Weighted Close = (High + Low+ ((Close)*(Weight)))/(2+Weight)
			//Weight=2 means the weighted close price applies a 2x multiplier to the closing price.

			Vector<Double> resultSet = new Vector<Double>();

			resultSet.setSize(datasize);
			
			for (int i = startIdx; i < datasize; i++) {

				DataItem dataitem = dataset.elementAt(i);
					
				if (dataitem == null) {

					resultSet.setElementAt(null, i);
				} else {

					// For example, with high 12, low 8, close 11 and weight 2, the sum is 12 + 8 +
					// 22 = 42, and dividing by 4 gives 10.5. A weight of 0 gives the bar's
					// midpoint.
					double value = dataitem.m_high + dataitem.m_low + 
						dataitem.m_close * interval;
					
					// Unlike the SMA result, this quotient is stored without passing through
					// roundDouble.
					resultSet.setElementAt(value / (2.0 + interval), i);
				}					
			}

			taresult = new TAResult();

			taresult.m_resultsets = new Vector[] { resultSet };
		}

		return taresult;
	}
}
