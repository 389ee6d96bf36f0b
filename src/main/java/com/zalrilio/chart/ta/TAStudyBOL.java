/*
 * Computes Bollinger Bands, a middle line plus upper and lower bands, and draws them over the main
 * chart rather than in an extra panel. The static compute takes the middle line from TAStudySMA.
 * For every full window it computes the population standard deviation of the closes around
 * Utility.computeSMA's mean and offsets it by the factor. The instance compute reads the interval
 * and factor from fixed parameter slots, merges the three series from startIdx under the object's
 * monitor, and widens the max/min for the two bands.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Bollinger Bands
 * 
 * ML (middle line) = "m" Day simple moving average of the price UL (upper line) = ML + ("Number of Standard Deviations" * "Standard Deviation") LL (lower line) = ML - ("Number of Standard Deviations" * "Standard Deviation")
 * 
 */
@SuppressWarnings("all")
public class TAStudyBOL extends TAStudy {

	private static final long serialVersionUID = 1L;
	private static final int m_interval = 10;
	/**
	 * Default number of standard deviations between the middle line and each band.
	 */
	private static final float m_factor = 2;
	private Vector<Double> m_resultSet2;
	private Vector<Double> m_resultSet3;

	
	public TAStudyBOL() {
		// Parameter positions are fixed: 0 interval, 1 upper colour, 2 middle colour, 3 lower
		// colour, 4 deviation factor.
		this (new TAParameter[]{
				new TAParameter("BOL Interval", TAParameter.Type.INTERVAL, Integer.valueOf(m_interval)),
				new TAParameter("UB Color", TAParameter.Type.COLOR, Integer.valueOf(Color.RED)),
				new TAParameter("MB Color", TAParameter.Type.COLOR, Integer.valueOf(Color.BLUE)),
				new TAParameter("LB Color", TAParameter.Type.COLOR, Integer.valueOf(Color.GREEN)),				
				new TAParameter("Number of Standard Deviations", TAParameter.Type.FACTOR, Float.valueOf(m_factor))
			});
	}
	
	public TAStudyBOL(TAParameter[] param) {
		super(param);
	}

	@Override
	public String getName() {
		return "Bollinger Bands - BOL";
	}

	@Override
	public String getShortName() {
		return "BOL";
	}
	
	@Override
	public void clear() {
		super.clear();
		clearResultSet (m_resultSet);
		clearResultSet (m_resultSet2);
		clearResultSet (m_resultSet3);
	}

	@Override
	public String getValue(int idx) {
		StringBuilder sReturn = new StringBuilder (getShortName());
		int i = (m_param != null)?m_param[0].getInterval().intValue():m_interval;
		sReturn.append(": ").append(i).append(": ");

		// Values are listed lower band, middle line, upper band, each followed by a space.
		if (m_resultSet3 != null && m_resultSet3.size() > idx) {
			Double value = m_resultSet3.get(idx);
			if (value != null) {
				sReturn.append(df.format(value.doubleValue())).append(' ');
			}
		}
		
		if (m_resultSet != null && m_resultSet.size() > idx) {
			Double value = m_resultSet.get(idx);
			if (value != null) {
				sReturn.append(df.format(value.doubleValue())).append(' ');
			}
		}		
		if (m_resultSet2 != null && m_resultSet2.size() > idx) {
			Double value = m_resultSet2.get(idx);
			if (value != null) {
				sReturn.append(df.format(value.doubleValue())).append(' ');
			}
		}
		
		return sReturn.toString();
	}
	
	protected synchronized void removeValue (int index) {
		super.removeValue (index);
		Double dValue2 = null;
		if (m_resultSet2 != null) {
			dValue2 = m_resultSet2.remove(index);
		}
		Double dValue3 = null;
		if (m_resultSet3!= null) {
			dValue3 = m_resultSet3.remove(index);
		}
		// If a removed band value sat at or past the current extreme, the max and min are
		// rescanned over the visible range.
		if ((dValue2 != null && (dValue2 >= getMaxValue() || dValue2 <= getMinValue()))
				|| (dValue3 != null && (dValue3 >= getMaxValue() || dValue3 <= getMinValue()))) {
			updateMaxMinByRange (getStartIndex(), getEndIndex());
		}
	}
	
	protected boolean updateMaxMinByRange (int startIdx, int endIdx) {
		boolean b = super.updateMaxMinByRange(startIdx, endIdx);
		b |= (m_resultSet2 != null)?updateMaxMinByRange (m_resultSet2, startIdx, endIdx, !b):false;
		b |= (m_resultSet3 != null)?updateMaxMinByRange (m_resultSet3, startIdx, endIdx, !b):false;
		return b;
	}

	
	protected synchronized void drawChart (Canvas canvas) {
		super.drawChart(canvas);
		
		if (m_resultSet2 != null) {
			// The upper band uses parameter 1 and the lower band parameter 3, each only when all
			// five parameters exist.
			drawLineChart(canvas, m_resultSet2, (m_param != null && m_param.length >= 5)?m_param[1].getColor().intValue():m_colorChartLine);
		}
		if (m_resultSet3 != null) {
			drawLineChart(canvas, m_resultSet3,  (m_param != null && m_param.length >= 5)?m_param[3].getColor().intValue():m_colorChartLine);
		}

	}
	
	protected synchronized void draw (Canvas canvas) {
		if (m_param != null && m_param.length >= 5) {
			// The middle line is the main series, so its colour comes from parameter 2.
			setColor (ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[2].getColor());
		}
		super.draw(canvas);
		
	}

	@Override
	public boolean isShowInExtraPanel () {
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
	public void compute (int startIdx) {
		setDecimalFormatPattern ();
		setDecimalPlace(getPriceDecimalPlaces());
		
		int interval = (m_param != null)?m_param[0].getInterval():m_interval;
		// The factor is read from slot 4 whenever any parameters exist, so a parameter array must
		// have all five entries.
		float factor = (m_param != null)?m_param[4].getFactor():m_factor;
		TAResult taresult = compute (getDataSet(), interval, factor, startIdx); 

		if (taresult != null && taresult.m_resultsets.length > 0) {
			// The merge runs on the same monitor as the synchronized draw methods, so drawing sees
			// either the old or the new series.
			synchronized (this) {
				Vector<Double> resultSet = taresult.m_resultsets[0];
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
				
				Vector<Double> resultSet2 = taresult.m_resultsets[1];
				if (m_resultSet2 != null && startIdx > 0 && m_resultSet2.size() >= startIdx) {
					// update m_resultSet2 from startIdx
					while (m_resultSet2.size() > startIdx) {
						m_resultSet2.remove(startIdx);
					}
					m_resultSet2.addAll(resultSet2.subList(startIdx, resultSet2.size()));
				}
				else {
					m_resultSet2 = resultSet2;
				}				
				
				Vector<Double> resultSet3 = taresult.m_resultsets[2];
				if (m_resultSet3 != null && startIdx > 0 && m_resultSet3.size() >= startIdx) {
					// update m_resultSet3 from startIdx
					while (m_resultSet3.size() > startIdx) {
						m_resultSet3.remove(startIdx);
					}
					m_resultSet3.addAll(resultSet3.subList(startIdx, resultSet3.size()));
				}
				else {
					m_resultSet3 = resultSet3;
				}
			}			
		}
		
		if (m_resultSet != null) {
			for (int i = 0; i < m_resultSet.size(); i++) {
				updateValue (i, m_resultSet.get(i), getDataSet().get(i).m_datetime);
			}
		}
		
		if (m_resultSet2 != null) {
			updateMaxMin (m_resultSet2);
		}
		if (m_resultSet3 != null) {
			updateMaxMin (m_resultSet3);
		}
		
	}
	
	public static TAResult compute (Vector<DataItem> dataset, int interval, float factor, int startIdx) {
		TAResult taresult = null;
		int datasize = dataset.size();
		// Returns null when there are fewer bars than the interval, because no full window exists.
		if (datasize == 0 || datasize- interval + 1 <= 0) {
			return taresult;
		}
		
		Vector<Double> resultSet1;
		Vector<Double> resultSet2 = new Vector<Double>();
		Vector<Double> resultSet3 = new Vector<Double>();
		
		resultSet2.setSize(datasize);
		resultSet3.setSize(datasize);

		// The middle line is the simple moving average of the dataset from TAStudySMA.
		resultSet1 = TAStudySMA.compute(dataset, interval, startIdx).m_resultsets[0];
		Vector<Double> smaDataSet = Utility.computeSMA(dataset, interval);
		double Avg = 0;

		for (int i = 0; i < interval - 1; i++) {
			resultSet2.set(i, null);
			resultSet3.set(i, null);
		}
		// Entry i of smaDataSet is treated as the mean of closes i to i+interval-1, and its bands
		// go at the window's last index. Example: with interval 3, entry 0 covers bars 0 to 2 and
		// fills index 2.
		for (int i = 0; i < smaDataSet.size(); i++) {
		
			if (smaDataSet.get(i) != null) {
				boolean bValid = true;
				double sd = 0;
				Avg = smaDataSet.get(i);
				for (int j = 0; j < interval; j++){
					// A null bar anywhere in the window leaves both bands null at that index.
					if (dataset.get(i + j) == null)
					{
						bValid = false;
						break;
					}
					else
					{
						double value = dataset.get(i + j).m_close;
						sd += (value - Avg) * (value - Avg);
					}
				}
				
				if (!bValid)
				{
					resultSet2.set(i + interval -1, null);
					resultSet3.set(i + interval -1, null);
				}
				else
				{
					// Population deviation, dividing by interval: closes 1, 2, 3 with mean 2 give
					// sqrt(2/3) ≈ 0.816, so a factor of 2 gives bands ≈ 3.63 and ≈ 0.37.
					sd = Math.sqrt(sd / interval);
					
					double ub = Avg + factor * sd;
					double lb = Avg - factor * sd;
					
					resultSet2.set(i + interval -1, ub);
					resultSet3.set(i + interval -1, lb);
				}
			}
			else {
				// A null mean also leaves both bands empty at that window's last index.
				resultSet2.set(i + interval -1, null);
				resultSet3.set(i + interval -1, null);
			}
		}
		
		taresult = new TAResult();
		
		taresult.m_resultsets = new Vector[3];
		taresult.m_resultsets[0] = resultSet1;
		taresult.m_resultsets[1] = resultSet2;
		taresult.m_resultsets[2] = resultSet3;

		return taresult;
	}
}
