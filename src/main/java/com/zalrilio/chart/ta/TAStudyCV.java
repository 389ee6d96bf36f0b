/*
 * Computes Chaikin Volatility, the percentage change of an exponential moving average of each
 * bar's high-low range over the configured interval, and shows it in a separate panel. The
 * instance compute reads the interval from the first parameter and runs the static computation
 * over the whole data set. It then splices the results from startIdx onward into the cached
 * m_resultSet and writes every cached value to the chart cache. The second parameter supplies the
 * line colour, which is applied before each draw.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyCV extends TAStudy {
	private static final long serialVersionUID = 1L;

	// default value
	private static final int m_interval = 10;
	
    public TAStudyCV() {
    	this(
    	    new TAParameter[] 
    	    	{
    	            new TAParameter("CV Interval", TAParameter.Type.INTERVAL, m_interval),
    	            new TAParameter("CV Color", TAParameter.Type.COLOR, Color.RED),    	            
    	        }
    	);
    }
    
    public TAStudyCV(TAParameter[] param) {
    	super(param);
    }

    public String getName() {
        return "Chaikin Volatility - CV";
    }
    
    public String getShortName() {
        return "CV";
    }    
    
    public void clear() {
    	super.clear();
    	if (m_resultSet!=null)
    		m_resultSet.clear();
    	m_resultSet = null;
    }    

    public String getValue(int idx) {
    	StringBuilder sReturn = new StringBuilder(getShortName());
    	// The header takes the interval from the first parameter, or the default 10 when there are
    	// no parameters, e.g. "CV: 10: ", followed by the formatted value when idx has a non-null
    	// result.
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
		return true;
	}

	protected int getDecimalPlacesAdjustment() {
		return 3;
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
			// Splicing happens only when the cache reaches startIdx: entries from startIdx on are
			// dropped and replaced by the new tail. Otherwise the new full result replaces the
			// cache.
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
	        Vector<Double> HLAverage = new Vector<Double>(datasize);
	        HLAverage.setSize(datasize);

			// compute exponential moving average of (high-low)
	        int i;
			// Bars with no data stay null in the range series, so the EMA skips them.
			for (i=0; i<datasize; i++) {	      
				DataItem bdi = dataset.elementAt(i);
				if (bdi==null)
					continue;
				double value = bdi.m_high - bdi.m_low;
				HLAverage.setElementAt(value, i);
			} 
			HLAverage = TAStudyEMA.compute(HLAverage, interval);
			
			// compute CV
			for (i=Math.max(startIdx, interval); i<datasize; i++) {
				if (HLAverage.elementAt(i)==null || HLAverage.elementAt(i-interval)==null)
					continue;
				double value = HLAverage.elementAt(i) - HLAverage.elementAt(i-interval);
				// A zero earlier average gives 0 instead of dividing by zero. Otherwise, e.g. an
				// EMA of 2.2 now and 2.0 ten bars back gives (0.2 / 2.0) * 100 = 10.
				if (HLAverage.elementAt(i-interval)==0)
					resultSet.setElementAt(0d, i);
				else
					resultSet.setElementAt(value / HLAverage.elementAt(i-interval) * 100, i);
			} 				
			
			taresult = new TAResult();
	        taresult.m_resultsets = new Vector[] {resultSet};
		}
		return taresult;
	}	
	
}
