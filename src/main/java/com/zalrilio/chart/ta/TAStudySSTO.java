/*
 * Computes a slow stochastic oscillator shown in its own panel. %K Fast places each close within
 * the low/high range of the last interval1 bars. %K Slow is an interval2-period SMA of %K Fast,
 * and %D Slow is an interval3-period SMA of %K Slow. %K Slow lives in the inherited m_resultSet
 * and goes through updateValue and the base line drawing. %D Slow lives in m_resultSet2, which
 * this class draws as a second line and includes in the max/min scaling through removeValue,
 * updateMaxMinByRange and compute. Parameters are positional: three intervals, then the K and D
 * colors.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudySSTO extends TAStudy {

	// 	default m_interval1
	private final static int m_interval1 = 14;

	// 	default m_interval2
	private final static int m_interval2 = 3;

	// 	default m_interval3
	private final static int m_interval3 = 9;

	private final static long serialVersionUID = 1l;

	/**
	 * %D Slow values, index-aligned with the data set and with m_resultSet.
	 */
	private Vector<Double> m_resultSet2;

	public TAStudySSTO() {

		// The order matters: indices 0–2 are the intervals read by getValue and compute, index 3
		// is the K color used by draw, and index 4 is the D color used by drawChart.
		this(new TAParameter[] {
				new TAParameter("K Fast Interval", TAParameter.Type.INTERVAL, m_interval1), 
				new TAParameter("K Slow Interval", TAParameter.Type.INTERVAL, m_interval2), 
				new TAParameter("D Slow Interval", TAParameter.Type.INTERVAL, m_interval3),
				new TAParameter("SSTO K Color", TAParameter.Type.COLOR, Color.RED), 
				new TAParameter("SSTO D Color", TAParameter.Type.COLOR, Color.BLUE) });
	}

	public TAStudySSTO(TAParameter[] param) {

		super(param);
	}

	@Override
	public String getName() {

		return "Slow Stochastic Oscillator - SSTO";
	}

	@Override
	public String getShortName() {

		return "SSTO";
	}

	@Override
	public void clear() {

		super.clear();
		
		if (m_resultSet != null) {
			
			m_resultSet.clear();
			
			m_resultSet = null;
		}
		
		if (m_resultSet2 != null) {
			
			m_resultSet2.clear();
			
			m_resultSet2 = null;
		}
	}

	@Override
	public String getValue(int idx) {

		StringBuilder sReturn = new StringBuilder(getShortName());

		int interval1;

		if (m_param != null) {

			interval1 = m_param[0].getInterval();
		} else {

			interval1 = m_interval1;
		}

		int interval2;

		if (m_param != null) {

			interval2 = m_param[1].getInterval();
		} else {

			interval2 = m_interval2;
		}

		int i;

		if (m_param != null) {

			i = m_param[2].getInterval();
		} else {

			i = m_interval3;
		}

		sReturn.append(": ").append(interval1).append(", ").append(interval2);

		sReturn.append(", ").append(i).append(": ");

		// K is appended before D, each followed by a space, and a null value is simply left out.
		if (m_resultSet != null && m_resultSet.size() > idx) {

			Double value = m_resultSet.get(idx);

			if (value != null) {

				sReturn.append(df.format(value)).append(' ');
			}
		}

		if (m_resultSet2 != null && m_resultSet2.size() > idx) {

			Double value = m_resultSet2.get(idx);

			if (value != null) {

				sReturn.append(df.format(value)).append(' ');
			}
		}

		return sReturn.toString();
	}

	@Override
	protected synchronized void removeValue(int index) {
		
		super.removeValue(index);
		
		Double d;
		
		// Removing the same index from m_resultSet2 keeps it aligned with the base series after
		// the base removal.
		if (m_resultSet2 != null) {
			
			d = m_resultSet2.remove(index);
		} else {
			
			d = null;
		}
		
		// A removed D value at or beyond the current extreme may have been what set that bound, so
		// the visible range is scanned again.
		if (d != null && (d >= getMaxValue() || d <= getMinValue())) {
			
			// need to update max/min
			updateMaxMinByRange(getStartIndex(), getEndIndex());
		}
	}
	
	@Override
	protected boolean updateMaxMinByRange(int startIdx, int endIdx) {
		
		boolean changed = false;

		boolean updated = super.updateMaxMinByRange(startIdx, endIdx);
		
		if (m_resultSet2 != null) {
			
			// The last argument is true only when the base call reported no update, and the method
			// returns true if either series changed the range.
			changed = updateMaxMinByRange(m_resultSet2, startIdx, endIdx, 
					updated ? false : true);
		}
		
		return updated | changed;
	}

	@Override
	protected synchronized void drawChart(Canvas canvas) {

		super.drawChart(canvas);

		if (m_resultSet2 != null) {

			// With fewer than five parameters, D is drawn in m_colorChartLine, the same color as
			// K.
			drawLineChart(
					canvas, 
					m_resultSet2,
					(m_param == null || m_param.length < 5) ? m_colorChartLine : m_param[4]
							.getColor());
		}
	}

	@Override
	protected synchronized void draw(Canvas canvas) {

		if (m_param != null && m_param.length >= 5) {

			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[3]
					.getColor());
		}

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

		setDecimalPlace(getPriceDecimalPlaces());

		int interval1;

		if (m_param != null) {

			interval1 = m_param[0].getInterval();
		} else {

			interval1 = m_interval1;
		}

		int interval2;

		if (m_param != null) {

			interval2 = m_param[1].getInterval();
		} else {

			interval2 = m_interval2;
		}

		int interval3;

		if (m_param != null) {

			interval3 = m_param[2].getInterval();
		} else {

			interval3 = m_interval3;
		}

		TAResult taresult = compute(getDataSet(), interval1, interval2, interval3, startIdx);

		if (taresult != null && taresult.m_resultsets.length > 0) {

			Vector<Double> resultSet = taresult.m_resultsets[0];

			// Same incremental merge as the other studies: keep indices before startIdx and
			// replace the tail with freshly computed values.
			if (m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx) {

				while (m_resultSet.size() > startIdx) {

					m_resultSet.remove(startIdx);
				}

				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
			} else {

				m_resultSet = resultSet;				
			}
			
			// Index 1 exists because a non-null result from the static compute always holds both K
			// and D vectors.
			Vector<Double> resultSet2 = taresult.m_resultsets[1];

			if (m_resultSet2 != null && startIdx > 0 && m_resultSet2.size() >= startIdx) {

				while (m_resultSet2.size() > startIdx) {

					m_resultSet2.remove(startIdx);
				}

				m_resultSet2.addAll(resultSet2.subList(startIdx, resultSet2.size()));
			} else {

				m_resultSet2 = resultSet2;				
			}
		}

		if (m_resultSet != null) {

			for (int i = 0; i < m_resultSet.size(); i++) {

				// Only K goes through updateValue, while D is folded into the scale below so the
				// panel range covers both lines.
				updateValue(i, m_resultSet.get(i), getDataSet().get(i).m_datetime);
			}
		}

		if (m_resultSet2 != null) {

			updateMaxMin(m_resultSet2);
		}
	}

	/**
	 * Returns null for an empty data set, when interval2 exceeds interval1, or when there are
	 * fewer bars than interval1 (for example, 10 bars with interval1 14).
	 */
	public static TAResult compute(Vector<DataItem> dataset, int interval1, int interval2, 
			int interval3, int startIdx) {

		int datasize = dataset.size();

		TAResult taresult;

		if (datasize == 0) {

			taresult = null;
		} else {

			Vector<Double> kSlowSet = new Vector<Double>();

			if (interval2 > interval1) {

				taresult = null;
			}

			else if (datasize - interval1 + 1 <= 0) {

				taresult = null;
			} else {

				// %K Slow: interval2-period SMA of %K Fast
				// %D Slow: interval3-period SMA of %K Slow

				int i;

				// Padding interval1 - 1 leading nulls keeps kSlowSet indices equal to data set
				// indices.
				for (i = 0; i < interval1 - 1; i++) {

					kSlowSet.addElement(null);
				}

				// %K Fast is always rebuilt over the whole data set, whatever startIdx is.
				for (i = interval1 - 1; i < datasize; i++) {

					DataItem bdi = dataset.elementAt(i);

					if (bdi != null) {

						double u = bdi.m_low;
						double v = bdi.m_high;

						boolean bValid = true;

						// j starts at 1 because u and v are already seeded from bar i itself.
						for (int j = 1; j < interval1; j++) {

							DataItem bdiNext = dataset.elementAt(i - j);

							if (bdiNext == null) {

								bValid = false;

								break;
							}

							if (u > bdiNext.m_low) {

								u = bdiNext.m_low;
							}

							if (v < bdiNext.m_high) {

								v = bdiNext.m_high;
							}
						}

						if (!bValid) {

							kSlowSet.addElement(null);
						} else {

							// A flat range, where the low equals the high, gives the midpoint 50.
							if (u == v) {

								// avoid divide by zero
								kSlowSet.addElement(50.0);
							} else {

								// %K Fast = 100*(C-interval trough)/(interval peak-interval trough)
								// C stands for current closing price
								double value = dataset.elementAt(i).m_close - u;

								// For example, with low 10, high 20 and close 15, the value is 5 /
								// 10 × 100 = 50.0.
								kSlowSet.addElement(roundDouble(value / (v - u) * 100.0));
							}
						}
					}

					else {

						kSlowSet.addElement(null);
					}
				}

				// Each value is wrapped as the close of a dummy DataItem, because
				// TAStudySMA.compute averages m_close, and nulls stay null so any window touching
				// them yields null. The K Slow smoothing starts at startIdx - interval3 + 1
				// (clamped to 0) because each %D value from startIdx needs interval3 K Slow values
				// ending there. For example, startIdx 100 and interval3 9 recompute K Slow from
				// index 92.
				Vector<DataItem> kSlowItems = new Vector<DataItem>(kSlowSet.size());

				for (Double d : kSlowSet) {

					if (d == null) {

						kSlowItems.add(null);
					} else {

						kSlowItems.add(new DataItem(0, 0, 0, 0, d
								.doubleValue(), 0));
					}
				}

				// %K Slow from %K Fast
				Vector<Double> resultSet = TAStudySMA.compute(kSlowItems, interval2, 
						Math.max(0, startIdx - interval3 + 1)).m_resultsets[0];

				// %K Slow is wrapped the same way so its SMA can produce %D Slow.
				Vector<DataItem> smaItems = new Vector<DataItem>(resultSet.size());

				for (Double d : resultSet) {

					if (d == null) {

						smaItems.add(null);
					} else {

						smaItems.add(new DataItem(0, 0, 0, 0, d.doubleValue(),
								0));
					}
				}
				
				// %D Slow from %K Slow
				Vector<Double> resultSet2 = TAStudySMA.compute(smaItems, interval3, startIdx).m_resultsets[0];

				// The order [K, D] is what the instance compute expects at indices 0 and 1.
				taresult = new TAResult();

				taresult.m_resultsets = new Vector[] { resultSet, resultSet2 };
			}
		}

		return taresult;
	}
	
}
