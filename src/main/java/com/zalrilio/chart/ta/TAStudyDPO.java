/*
 * Computes the Detrended Price Oscillator: each bar's close minus a simple moving average taken
 * shift bars earlier, where shift is half the interval plus one. The instance compute reads the
 * interval from the first parameter, runs the static computation, splices the part from startIdx
 * onward into the cached m_resultSet and refreshes the chart cache for every cached index. The
 * second parameter sets the line colour before drawing.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyDPO extends TAStudy {
	private static final long serialVersionUID = 1L;

	// default value
	private static final int m_interval = 10;
	
    public TAStudyDPO() {
    	this(
    	    new TAParameter[] 
    	    	{
    	            new TAParameter("DPO Interval", TAParameter.Type.INTERVAL, m_interval),
    	            new TAParameter("DPO Color", TAParameter.Type.COLOR, Color.RED),    	            
    	        }
    	);
    }
    
    public TAStudyDPO(TAParameter[] param) {
    	super(param);
    }

    public String getName() {
        return "Detrended Price Oscillator - DPO";
    }
    
    public String getShortName() {
        return "DPO";
    }
    
    public void clear() {
    	super.clear();
    	if (m_resultSet!=null)
    		m_resultSet.clear();
    	m_resultSet = null;
    }    

    public String getValue(int idx) {
    	StringBuilder sReturn = new StringBuilder(getShortName());
    	int i = ((m_param!=null)?m_param[0].getInterval():m_interval);
    	sReturn.append(": ").append(i).append(": ");
		if (m_resultSet!=null && m_resultSet.size() > idx) {
			Double value = m_resultSet.get(idx);
			if (value!=null) {
				sReturn = sReturn.append(df.format(value));
			}
		}
		return sReturn.toString();
    }

	protected synchronized void draw(Canvas canvas) {
		if (m_param!=null && m_param.length>=2) // change to a new color
			setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[1].getColor());
		
		super.draw(canvas);
	}
	
	public boolean isShowInExtraPanel() {
		return true;
	}

	protected boolean isFixedDecimalPlaces() {
		return false;
	}

	protected int getDecimalPlacesAdjustment() {
		return 1;
	}

	public void compute(int startIdx) {
		setDecimalFormatPattern();
    	setDecimalPlace(getPriceDecimalPlaces());
		int interval;
		if (m_param!=null)
			interval = m_param[0].getInterval();
		else
			interval = m_interval;

		TAResult taresult = compute(getDataSet(), interval, startIdx);
		if (taresult!=null && taresult.m_resultsets.length>0) {
			Vector<Double> resultSet = taresult.m_resultsets[0];
			// The cache keeps its entries before startIdx and takes the new values from startIdx
			// on. When the cache is not long enough, the whole new result is used.
			if (m_resultSet!=null && startIdx>0 && m_resultSet.size() >= startIdx) {
				while (m_resultSet.size() > startIdx)
					m_resultSet.removeElementAt(startIdx);
				m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
			}
			else
				m_resultSet = resultSet;
		}			
		
		// update cache array
		if (m_resultSet!=null)
			for (int i=0; i<m_resultSet.size(); i++)
				super.updateValue(i, m_resultSet.get(i), getDataSet().get(i).m_datetime);

	}		
	
	/**
	 * Compute result array.
	 */  
	static public TAResult compute(Vector<DataItem> dataset, int interval, int startIdx) {
		TAResult taresult;
		int datasize = dataset.size();
		if (datasize==0) {
			taresult = null;
		}
		else {
			// Initialize result arrays
	        Vector<Double> resultSet = new Vector<Double>();
	        resultSet.setSize(datasize);

	        // With the default interval 10, shift = 10/2 + 1 = 6. The moving average starts shift
	        // bars before startIdx, clamped at 0, because each output reads the average at
	        // i-shift.
	        int shift = interval/2 + 1;
	        Vector<Double> smaDataSet = TAStudySMA.compute(dataset, interval, Math.max(startIdx-shift,0)).m_resultsets[0];
			
	        // Starting at shift keeps i-shift non-negative. For example, a close of 105 at bar 20
	        // and an average of 100 at bar 14 give 5. Bars with no data or no average stay null.
	        for (int i=Math.max(startIdx, shift); i<datasize; i++) {
	        	DataItem bdi = dataset.elementAt(i);
	        	if (bdi == null || smaDataSet.elementAt(i-shift)==null)
	        		continue;
	        	double value = dataset.elementAt(i).m_close - smaDataSet.elementAt(i-shift);
	        	resultSet.setElementAt(value, i);
	        }
	        
	        
			taresult = new TAResult();
	        taresult.m_resultsets = new Vector[] {resultSet};
		}
		return taresult;
	}	
	
}
