/*
 * Computes a weighted moving average of closing prices and draws it as a line on the main price
 * panel. compute(int) takes the interval from the first parameter, or 10 when there are no
 * parameters. It runs the static compute over the whole data set and merges the result into
 * m_resultSet from startIdx on. It then passes every slot, with its bar time, to the base class
 * through updateValue, which getValue and draw then rely on.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyWMA extends TAStudy {
	private static final long	serialVersionUID = 1L;
	
	/**
	 * Default window length, used by the no-argument constructor and whenever m_param is null.
	 */
	private static final int m_interval = 10;
	
	public TAStudyWMA(){
		this(new TAParameter[] {
				new TAParameter("WMA Interval", TAParameter.Type.INTERVAL, m_interval), 
				new TAParameter("WMA Color", TAParameter.Type.COLOR, Color.RED) 
				});
	}

	public TAStudyWMA(TAParameter[] param) {
		super(param);
	}

	@Override
	public String getName() {
		return "Weighted Moving Average - WMA";
	}

	@Override
	public String getShortName() {
		return "WMA";
	}
	
	@Override
	public void clear(){
		super.clear();
		if(m_resultSet != null){
			m_resultSet.clear();
		}
		// With the set gone, the next compute replaces it whole instead of merging into it.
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

		// An index beyond the computed set, or a slot with no value, yields only the label, e.g.
		// "WMA: 10: ".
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
		return false;
	}
	
	@Override
	protected boolean isFixedDecimalPlaces(){
		return false;
	}
	
	@Override
	protected int getDecimalPlacesAdjustment(){
		return 1;	// show in decimal place, + 1 show in fixed point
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
			// set, e.g. size 100 and startIdx 98 drops slots 98 and 99 and appends new slots 98
			// onward; otherwise the fresh set replaces the old one.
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
				super.updateValue(i,  m_resultSet.get(i), this.getDataSet().get(i).m_datetime);
			}
		}
	}

	// Compute weighted moving average
	public static TAResult compute(Vector<DataItem> dataset, int interval, int startIdx)
	{
		TAResult taresult = null;
	
		int datasize = dataset.size();
		if (datasize == 0) {
			return taresult;
		}
	
		Vector<Double>	resultSet = new Vector<Double>();
		// Every slot starts null, and slots before interval - 1 or before startIdx stay null.
		resultSet.setSize(datasize);
		
		// Sum of the weights 1 to interval, e.g. 6 for interval 3.
		double sumInterval = 0;
		for (int i = 1; i <= interval; i++) {
			sumInterval += i;
		}
	
		for (int i = startIdx; i < datasize; i++) {
	
			if (i >= interval - 1) {
	
				// Compute the weighted moving average
				double value = 0;
				boolean bValid = true;
				// Bar i gets weight interval and the oldest bar gets 1: closes 10, 11, 12 with
				// interval 3 give (12*3 + 11*2 + 10*1) / 6 = 11.33.
				for (int j=0; j<interval; j++) {
					
					DataItem dataitem = dataset.elementAt(i - j);
					// A missing bar anywhere in the window leaves this slot null.
					if (dataitem == null) {
						bValid = false;
						break;
					}
	
					value += dataitem.m_close * (interval - j);
				}
	
				if (!bValid) {
					resultSet.setElementAt(null, i);
					continue;
				}
	
				value /= sumInterval;
	
				resultSet.setElementAt(value, i);
			}
		}
	
		taresult = new TAResult();
		taresult.m_resultsets = new Vector[1];
		taresult.m_resultsets[0] = resultSet;
	
		return taresult;
	}

}
