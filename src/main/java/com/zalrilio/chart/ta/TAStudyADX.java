/*
 * Computes the Average Directional Movement Index: three index-aligned series, ADX, +DI and -DI,
 * are built from a dataset of price bars and then drawn as three lines in their own panel. The
 * static compute derives directional movement and true range bar by bar. It smooths them with
 * TAStudyEMA and TAStudyATR, turns them into DI percentages, then DX, then an EMA of DX. The
 * instance compute reads the dataset and interval under m_lock, runs the static compute without
 * the lock, and merges the result back under the lock. removeValue and updateMaxMinByRange keep
 * the chart's max/min covering the two extra series as well as the main one.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Average Directional Movement Index
 * 
 * Step 1: Calculate the directional movement.
 * UH = HP - Prev HP, DH = Prev LP - LP.
 * If both are not positive or they are equal, +DM = -DM = 0;
 * otherwise the larger one is taken as +DM (UH) or -DM (DH) and the other is 0.
 * 
 * Step 2: Calculate the True Range (TR) and its exponential average (ATR).
 * 
 * Step 3: Calculate the directional indicators from the exponential averages of +DM and -DM:
 * +DI = (+DM / ATR) * 100, -DI = (-DM / ATR) * 100
 * 
 * Step 4: DX = ABS[((+DI) - (-DI)) / ((+DI) + (-DI))] * 100, ADX = EMA(DX)
 */

@SuppressWarnings("all")
public class TAStudyADX extends TAStudy {

	private static final long serialVersionUID = 1L;
	/**
	 * Default smoothing interval, used whenever no parameter array was supplied.
	 */
	private static final int m_interval = 14;
	/**
	 * m_resultSet2 holds +DI and m_resultSet3 holds -DI, while the inherited m_resultSet holds
	 * ADX; all three are indexed like the dataset.
	 */
	private Vector<Double> m_resultSet2;
	private Vector<Double> m_resultSet3;
	
	private int adxColor;
	private int postDMColor;
	private int negDMColor;

	
	public TAStudyADX() {
		// Parameter positions are fixed: 0 is the interval, 1 the ADX line colour, 2 the +DI
		// colour, 3 the -DI colour; other methods read them by index.
		this (new TAParameter[]{
				new TAParameter("ADX Interval", TAParameter.Type.INTERVAL, Integer.valueOf(m_interval)),
				new TAParameter("Average Directional Color", TAParameter.Type.COLOR, Integer.valueOf(Color.RED)),
				new TAParameter("Positive Directional Color", TAParameter.Type.COLOR, Integer.valueOf(Color.BLUE)),
				new TAParameter("Negative Directional Color", TAParameter.Type.COLOR, Integer.valueOf(Color.GREEN))				
			});
	}
	
	public TAStudyADX(TAParameter[] param) {
		super(param);
	}

	@Override
	public String getName() {
		return "Average Directional Movement Index - ADX";
	}

	@Override
	public String getShortName() {
		return "ADX";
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
		if (m_resultSet != null && m_resultSet.size() > idx) {
			Double value = m_resultSet.get(idx);
			if (value != null) {
				sReturn.append("AD:").append(df.format(value.doubleValue())).append(' ');
			}
		}		
		// The values printed under the +DM and -DM labels are the +DI and -DI percentages from
		// compute, not raw directional movement.
		if (m_resultSet2 != null && m_resultSet2.size() > idx) {
			Double value = m_resultSet2.get(idx);
			if (value != null) {
				sReturn.append("+DM:").append(df.format(value.doubleValue())).append(' ');
			}
		}
		if (m_resultSet3 != null && m_resultSet3.size() > idx) {
			Double value = m_resultSet3.get(idx);
			if (value != null) {
				sReturn.append("-DM:").append(df.format(value.doubleValue())).append(' ');
			}
		}
		
		return sReturn.toString();
	}
	
	/**
	 * The extra series must lose the same index as the main series so the three stay aligned.
	 */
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
		// A removed value at or past the current max or min may have defined that extreme, so the
		// range is rescanned over the visible indices.
		if ((dValue2 != null && (dValue2 >= getMaxValue() || dValue2 <= getMinValue()))
				|| (dValue3 != null && (dValue3 >= getMaxValue() || dValue3 <= getMinValue()))) {
			updateMaxMinByRange (getStartIndex(), getEndIndex());
		}
	}
	
	protected boolean updateMaxMinByRange (int startIdx, int endIdx) {
		boolean b = super.updateMaxMinByRange(startIdx, endIdx);
		// Each extra series widens the range found so far; the results are OR-ed, so true comes
		// back if any set reports true.
		b |= (m_resultSet2 != null)?updateMaxMinByRange (m_resultSet2, startIdx, endIdx, !b):false;
		b |= (m_resultSet3 != null)?updateMaxMinByRange (m_resultSet3, startIdx, endIdx, !b):false;
		return b;
	}

	
	protected synchronized void drawChart (Canvas canvas) {
		super.drawChart(canvas);
		
		if (m_resultSet2 != null) {
			// The +DI and -DI lines are drawn after the main ADX line, each in its parameter
			// colour or the default chart line colour.
			drawLineChart(canvas, m_resultSet2, (m_param != null && m_param.length >= 4)?m_param[2].getColor().intValue():m_colorChartLine);
		}
		if (m_resultSet3 != null) {
			drawLineChart(canvas, m_resultSet3,  (m_param != null && m_param.length >= 4)?m_param[3].getColor().intValue():m_colorChartLine);
		}

	}
	
	protected synchronized void draw (Canvas canvas) {
		if (m_param != null && m_param.length >= 4) {
			// Sets the main-line colour to the ADX colour before the superclass draws the main
			// series.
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
		return true;
	}

	@Override
	protected int getDecimalPlacesAdjustment() {
		return 3;
	}
	
	public void compute (int startIdx) {
		setDecimalFormatPattern ();
		setDecimalPlace(getPriceDecimalPlaces());
		
		int interval = m_interval;
		Vector<DataItem> dataSet;
		// Only the dataset reference and the interval are taken under the lock; the heavy
		// calculation afterwards works on that snapshot.
		synchronized (m_lock) {
			dataSet = getDataSet();
			
			if (m_param != null) {
				interval = m_param[0].getInterval().intValue();
			}
		}
			
		// the calculation itself runs without holding the lock
		TAResult taresult = compute (dataSet, interval, startIdx); 
	
		synchronized (m_lock) {
			if (taresult != null && taresult.m_resultsets.length > 2) {
				Vector<Double> resultSet = taresult.m_resultsets[0];
				// With existing results, only the tail from startIdx is replaced: size 100 and
				// startIdx 95 removes five entries and appends fresh values from index 95 on. A
				// startIdx of 0 or a shorter stored series replaces the whole series.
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
			
			if (m_resultSet != null) {
				// The loop stops at the shorter of the two vectors, so a result longer than the
				// dataset never reads a missing bar.
				for (int i = 0; i < m_resultSet.size() && i < dataSet.size(); i++) {
					// Each value is stamped with the time of the dataset item at the same index,
					// so only indices present in both dataSet and m_resultSet are updated.
					updateValue (i, m_resultSet.get(i), dataSet.get(i).m_datetime);
				}
			}
			
			// updateMaxMin runs on the extra series so the shared scale fits all three lines.
			if (m_resultSet2 != null) {
				updateMaxMin (m_resultSet2);
			}
			if (m_resultSet3 != null) {
				updateMaxMin (m_resultSet3);
			}
		}
		
	}

	
	public static TAResult compute (Vector<DataItem> dataset, int interval, int startIdx) {
		
		TAResult taresult = null;
		int datasize = dataset.size();
		if ( datasize == 0) {	
			return taresult;
		}
		
		Vector<Double> dataSetPostDM = new Vector<Double>();
		dataSetPostDM.setSize(datasize);
		Vector<Double> dataSetNegDM = new Vector<Double>();
		dataSetNegDM.setSize(datasize);
		Vector<Double> m_TrueRange = new Vector<Double>();
		m_TrueRange.setSize(datasize); 
		Vector<Double> resultSet1;
		Vector<Double> resultSet2;
		Vector<Double> resultSet3;
		Vector<Double> m_dirIndex = new Vector<Double>();
		DataItem yesterday;
		DataItem today;
		
		// Each bar is compared with the one before it, so index 0 gets no value and stays null
		// from setSize.
		for (int i = dataset.size() - 1; i > 0 ; i--) {
			yesterday = dataset.get(i - 1);
			today = dataset.get(i);
			
			double todayHigh,todayLow,yesterdayHigh,yesterdayLow, temp_a, temp_b, value;
			
			// A bar with a zero close, or a null bar on either side, counts as missing and yields
			// null DM and true range at that index.
			if (yesterday != null && yesterday.m_close != 0 && today != null && today.m_close != 0) {
				value = yesterday.m_close;
				
				todayHigh = today.m_high;
				todayLow = today.m_low;
				yesterdayHigh = yesterday.m_high;
				yesterdayLow = yesterday.m_low;
				
				temp_a = todayHigh - yesterdayHigh;
				temp_b = yesterdayLow - todayLow;
				
				// Example: high rises from 10 to 12 (UH 2) and low falls from 9 to 8 (DH 1), so
				// +DM is 2 and -DM is 0. Equal moves, or neither positive, give 0 to both.
				if ((temp_a <= 0 && temp_b <= 0) || temp_a == temp_b) {
					dataSetPostDM.set(i, 0.0);
					dataSetNegDM.set(i, 0.0);
				}
				else if (temp_a > temp_b) {
					dataSetPostDM.set(i, temp_a);
					dataSetNegDM.set(i, 0.0);
				}
				else if (temp_a < temp_b) {
					dataSetPostDM.set(i, 0.0);
					dataSetNegDM.set(i, temp_b);
				}
				
				// Example: high 12, low 8, previous close 13 gives max(4, -1, 5) = 5.
				double trueRange = Math.max(todayHigh - todayLow, Math.max((todayHigh - value),(value-todayLow)));
				m_TrueRange.set(i, trueRange);
			}
			else {
				dataSetPostDM.set(i, null);
				dataSetNegDM.set(i, null);
				m_TrueRange.set(i, null);				
			}
		}
		
		resultSet2 = TAStudyEMA.compute(dataSetPostDM, interval);
		resultSet3 = TAStudyEMA.compute (dataSetNegDM, interval);
		// The DI divisor is the EMA-smoothed average true range from TAStudyATR over the full
		// dataset, indexed like the smoothed DM series.
		m_TrueRange = TAStudyATR.compute(dataset, interval, 0, StudyMovingAverageMethod.EMA).m_resultsets[0];
		for (int i = 0; i < dataset.size(); i++) {
			// Indices up to and including interval are forced to null, so with interval 14 the
			// first DI appears at index 15. A missing or zero ATR also gives null, which avoids
			// dividing by zero.
			if (i > interval && resultSet2.get(i) != null && m_TrueRange.get(i) != null && m_TrueRange.get(i) > 0) {
				double value = 100*(resultSet2.get(i) / m_TrueRange.get(i));
				resultSet2.set(i, value);
			}
			else {
				resultSet2.set(i, null);
			}
			if (i > interval && resultSet3.get(i) != null && m_TrueRange.get(i) != null && m_TrueRange.get(i) > 0) {
				double value = 100*(resultSet3.get(i) / m_TrueRange.get(i));
				resultSet3.set(i, value);
			}
			else {
				resultSet3.set(i, null);
			}
		}
		
		for (int i = 0; i < dataset.size(); i++) {
			if (resultSet2.get(i) != null && m_TrueRange.get(i) != null) {
				// Indices where +DI is null get a null DX; the DI series are nulled there too so
				// all three series share gaps.
				double sumADIPosNeg = resultSet2.get(i) + resultSet3.get(i);
				if (sumADIPosNeg == 0) {
					m_dirIndex.add(0.0);
				}
				else {
					// Example: +DI 30 and -DI 10 give |30 - 10| / 40 * 100 = 50. When both DIs are
					// 0, DX is set to 0 rather than dividing by zero.
					m_dirIndex.add(100 * (Math.abs(resultSet2.get(i) - resultSet3.get(i)) / sumADIPosNeg));
				}
			}
			else {
				resultSet2.set(i, null);
				resultSet3.set(i, null);
				m_dirIndex.add(null);
			}
		}

		// ADX is the EMA of the DX series over the same interval.
		resultSet1 = TAStudyEMA.compute(m_dirIndex, interval);

		
		taresult = new TAResult();
		
		// Slot order is relied on by the instance compute: 0 is ADX, 1 is +DI, 2 is -DI.
		taresult.m_resultsets = new Vector[3];
		taresult.m_resultsets[0] = resultSet1;
		taresult.m_resultsets[1] = resultSet2;
		taresult.m_resultsets[2] = resultSet3;
		
		return taresult;

	}



}
