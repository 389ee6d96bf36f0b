package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyWAD extends TAStudy {

	private final static long serialVersionUID = 1l;

	public TAStudyWAD() {

		this(new TAParameter[] { 
				new TAParameter("WAD Color",
						TAParameter.Type.COLOR, Color.RED) });
	}

	public TAStudyWAD(TAParameter[] param) {

		super(param);
	}

	@Override
	public String getName() {

		return "Williams Accumulation Distribution - WAD";
	}

	@Override
	public String getShortName() {

		return "WAD";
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

		sReturn.append(": ");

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

		if (m_param != null && m_param.length >= 1) {
			
			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[0]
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
		
		return false;
	}
	
	@Override
	protected int getDecimalPlacesAdjustment() {
		
		return 0;
	}

	@Override
	public void compute(int startIdx) {

		setDecimalFormatPattern();
		
		setDecimalPlace(getPriceDecimalPlaces());
		
		// WAD is a running sum, so resuming needs the total just before startIdx. If that total is
		// missing or null, everything is recomputed from index 0.
		if (startIdx <= 0 || m_resultSet == null || m_resultSet.size() < startIdx || 
				m_resultSet.get(startIdx - 1) == null) {

			startIdx = 0;
		}

		// A full recompute starts the sum at 0. Otherwise it continues from the cached total at
		// startIdx-1.
		TAResult taresult = compute(getDataSet(), startIdx,
				startIdx == 0 ? 0 : m_resultSet.get(startIdx - 1));
		
		if (taresult != null && taresult.m_resultsets.length > 0) {

			Vector<Double> resultSet = taresult.m_resultsets[0];
			
			// Cached totals before startIdx are kept and the tail is replaced. Otherwise the whole
			// set is replaced.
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
			
			for (int i = 0; i < m_resultSet.size(); i++) {
				
				super.updateValue(i, m_resultSet.get(i), getDataSet().get(i).m_datetime);
			}
		}	
	}

	/**
	 * Index 0 always stays null because it has no previous close. prevWAD is the running total
	 * carried into the first computed index.
	 */
	public static TAResult compute(Vector<DataItem> dataset, int startIdx, double prevWAD) {

		int datasize = dataset.size();

		TAResult taresult;

		if (datasize == 0) {

			taresult = null;
		} else {

			//formula:
			//For each period, calculate a TRH value and a TRL value as follows:
			//If yesterday's close is higher than today's high then today's TRH value is yesterday's close.
			//Otherwise today's TRH value is today's high.
			//If yesterday's close is lower than today's low then today's TRL value is yesterday's close.
			//Otherwise today's TRL value is today's low.
			//Use the following rules to calculate a value for each period: 
			//If today's close is higher than yesterday's close then today's WAD value today's close minus today's TRL value.
			//If today's close is lower than yesterday's close then today's WAD value today's close minus today's TRH value.
			//If today's close is the same as yesterday's close then today's WAD value is 0.
			//Perform a cumulative summation of each period WAD value to create the resulting WAD.

			Vector<Double> resultSet = new Vector<Double>();

			resultSet.setSize(datasize);

			for (int i = Math.max(1, startIdx); i < datasize; i++) {

				DataItem di_prev = dataset.elementAt(i - 1);
				DataItem di = dataset.elementAt(i);

				// A null in either item makes this slot null and leaves prevWAD unchanged. The sum
				// then continues from the last valid total after the gap.
				if (di_prev == null || di == null) {

					resultSet.setElementAt(null, i);
				} else {

					double yesterdayClose = di_prev.m_close;
					double todayClose = di.m_close;
					double todayHigh = di.m_high;
					double todayLow = di.m_low;
					
					// Example: yesterday's close 10, today's high 12, low 11, close 11.5. TRH is
					// 12 and TRL is 10. Close rose, so the day adds 11.5-10 = 1.5.
					double TRH = yesterdayClose > todayHigh ? yesterdayClose : todayHigh;

					double TRL = yesterdayClose < todayLow ? yesterdayClose : todayLow;

					double todayAD;

					if (todayClose > yesterdayClose) {

						todayAD = todayClose - TRL;
					} else if (todayClose < yesterdayClose) {

						todayAD = todayClose - TRH;
					} else {

						todayAD = 0;
					}
					
					double value = todayAD + prevWAD;
					
					resultSet.setElementAt(value, i);
					
					// Carries the total forward so the next index adds to it.
					prevWAD = value;
				}
			}

			taresult = new TAResult();

			taresult.m_resultsets = new Vector[] { resultSet };
		}

		return taresult;
	}
}
