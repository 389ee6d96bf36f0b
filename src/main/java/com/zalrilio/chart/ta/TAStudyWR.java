/*
 * Computes Williams %R over a window of bars and draws it in its own panel, with three fixed
 * decimal places. compute(int) takes the interval from the first parameter, or 10 when there are
 * no parameters. It runs the static compute over the data set and merges the new values into
 * m_resultSet from startIdx on. It then passes each slot to the base class with its bar time. The
 * second parameter supplies the line colour at draw time.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyWR extends TAStudy {
	private static final long	serialVersionUID = 1L;
	
	/**
	 * Default window length, used by the no-argument constructor and whenever m_param is null.
	 */
	private static final int m_interval = 10;
	
	public TAStudyWR(){
		this(new TAParameter[] {
				new TAParameter("W%R Interval", TAParameter.Type.INTERVAL, m_interval), 
				new TAParameter("W%R Color", TAParameter.Type.COLOR, Color.RED) 
				});
	}

	public TAStudyWR(TAParameter[] param) {
		super(param);
	}

	@Override
	public String getName() {
		return "Williams % R - W%R";
	}

	@Override
	public String getShortName() {
		return "W%R";
	}
	
	@Override
	public void clear(){
		super.clear();
		if(m_resultSet != null){
			m_resultSet.clear();
		}
		// With the set gone, the next compute replaces it whole instead of merging.
		m_resultSet = null;
	}
	
	@Override
	public String getValue(int idx) {
		StringBuilder sReturn = new StringBuilder( this.getShortName() );
		
		int i = m_interval;
		if(m_param != null){
			i = m_param[0].getInterval();
		}
		sReturn.append(": ").append(i).append(": ");

		// An index beyond the set, or an empty slot, gives only the label, e.g. "W%R: 10: ".
		if(m_resultSet != null && m_resultSet.size() > idx) {
			Double value = m_resultSet.get(idx);
			if(value != null){
				sReturn =sReturn.append(df.format(value)); 
			}
		}
		
		return sReturn.toString();
	}
	
	@Override
	protected synchronized void draw(Canvas canvas) {
		if (m_param != null && m_param.length >= 2) {
			this.setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[1].getColor());
		}

		super.draw(canvas);
	}
	
	@Override
	public boolean isShowInExtraPanel() {
		return true;
	}
	
	@Override
	protected boolean isFixedDecimalPlaces(){
		return true;
	}
	
	@Override
	protected int getDecimalPlacesAdjustment(){
		return 3;	// fixed point 3 decimal places
	}
	
	@Override
	public void compute(int startIdx){
		this.setDecimalFormatPattern();
		this.setDecimalPlace(this.getPriceDecimalPlaces());

		int interval = m_interval;
		if(m_param != null){
			interval = m_param[0].getInterval();
		}
		TAResult taresult = compute(this.getDataSet(), interval, startIdx);
		if(taresult != null && taresult.m_resultsets.length > 0){
			Vector<Double> resultSet = taresult.m_resultsets[0]; 
			// Incremental path: slots from startIdx on are dropped and refilled from the fresh
			// set; otherwise the fresh set replaces the old one.
			if(m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx){
				while(m_resultSet.size() > startIdx){
					m_resultSet.removeElementAt(startIdx);
				}
				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
			}else{
				m_resultSet = resultSet;
			}
		}
		if (m_resultSet != null) {
			for(int i=0; i < m_resultSet.size(); i++){
				DataItem bar = this.getDataSet().get(i);
				// A null bar keeps its slot, with no value and time 0.
				super.updateValue(i,  m_resultSet.get(i), bar == null ? 0 : bar.m_datetime);
			}
		}
	}

	// Compute the Williams %R Indicator
	public static TAResult compute(Vector<DataItem> dataset, int interval, int startIdx)
	{
		TAResult taresult = null;
	
		int	datasize = dataset.size();
		if( datasize == 0 ){
			return taresult;
		}
	
		Vector<Double>	resultSet = new Vector<Double>();
		resultSet.setSize(datasize);
	
		// With fewer bars than the interval, e.g. 5 bars and interval 10 giving idx -4, no result
		// is returned and compute(int) keeps its previous set.
		int idx = datasize - interval + 1;
		if (idx <= 0) {
			return taresult;
		}

		// Starts at the first bar with a full window behind it, or at startIdx if that is later;
		// earlier slots stay null.
		for (int i = Math.max(interval - 1, startIdx); i < datasize; i++) {
			
			DataItem bdi = dataset.elementAt(i);
			// A missing current bar leaves its slot null.
			if (bdi == null) {
				continue;
			}
	
			// The window starts from bar i's own low and high, and the loop folds in the interval
			// - 1 earlier bars.
			double minLow = bdi.m_low;
			double maxHigh = bdi.m_high;
			
			// Find the lowest Low and highest High for the period
			boolean bValid = true;
			for (int j = 1; j < interval; j++) {
				
				DataItem bdiNext = dataset.elementAt(i - j);
				// A missing bar inside the window leaves the slot null.
				if (bdiNext == null) {
					bValid = false;
					break;
				}
				
				if (minLow > bdiNext.m_low) {
					minLow = bdiNext.m_low;
				}
	
				if (maxHigh < bdiNext.m_high) {
					maxHigh = bdiNext.m_high;
				}
	
			}
	
			if (!bValid) {
				continue;
			}
			
			// A flat window would divide by zero, so its slot stays null.
			if (minLow == maxHigh) {
				continue;
			}
			
			// Compute %R for the period
			double value = maxHigh - dataset.elementAt(i).m_close;
	
			// %R = (highest high - close) / (highest high - lowest low) * -100, e.g. high 20, low
			// 10 and close 15 give -50; a close within the range gives -100 to 0.
			value = value / (maxHigh - minLow) * -100;
	
			resultSet.setElementAt(value, i);
		}
	
		taresult = new TAResult();
		taresult.m_resultsets = new Vector[1];
		taresult.m_resultsets[0] = resultSet;
	
		return taresult;
	}
}
