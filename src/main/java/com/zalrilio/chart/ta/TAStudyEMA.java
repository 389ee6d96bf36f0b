/*
 * Computes an exponential moving average of closing prices and draws it on the main chart rather
 * than in an extra panel; a static EMA over a plain series of values is also offered and is reused
 * by the CV study. The instance compute resumes from the cached value just before startIdx when
 * one exists, runs the static computation from there, splices the results into m_resultSet and
 * refreshes the chart cache for every index. A last value of -1 means no earlier average exists,
 * so the next value seeds the series.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyEMA extends TAStudy {
	private static final long serialVersionUID = 1L;

	// default value
	private static final int m_interval = 10;
	
    public TAStudyEMA() {
    	this(
    	    new TAParameter[] 
    	    	{
    	            new TAParameter("EMA Interval", TAParameter.Type.INTERVAL, m_interval),
    	            new TAParameter("EMA Color", TAParameter.Type.COLOR, Color.RED),    	            
    	        }
    	);
    }
    
    public TAStudyEMA(TAParameter[] param) {
    	super(param);
    }

    public String getName() {
        return "Exponential Moving Average - EMA";
    }
    
    public String getShortName() {
        return "EMA";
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
		return false;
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
		double lastValue = -1;
		// get last computed value for incremental calculation
		if (m_resultSet!=null && startIdx!=0 && m_resultSet.size() >= startIdx) {
			Double cached = m_resultSet.get(startIdx-1);
			if (cached!=null)
				lastValue = cached;
			else
				startIdx = 0;
		}
		
		int interval;
		if (m_param!=null)
			interval = m_param[0].getInterval();
		else
			interval = m_interval;

		TAResult taresult = compute(getDataSet(), interval, startIdx, lastValue);
		if (taresult!=null && taresult.m_resultsets.length>0) {
			Vector<Double> resultSet = taresult.m_resultsets[0];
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
	static public TAResult compute(Vector<DataItem> dataset, int interval, int startIdx, double lastValue) {
		TAResult taresult;
		int datasize = dataset.size();
		if (datasize==0) {
			taresult = null;
		}
		else {
			// Initialize result arrays
	        Vector<Double> resultSet = new Vector<Double>();
	        resultSet.setSize(datasize);
	        
	        // smoothing factor
			double sf = 2d / (interval+1);

			taresult = new TAResult();
			// When the interval is not shorter than the data, every entry is left null.
			if (interval>=datasize) {
		        taresult.m_resultsets = new Vector[] {resultSet};
		        return taresult;
			}
			
			for (int i=startIdx; i<datasize; i++) {
			  DataItem bdi = dataset.elementAt(i);
			  if (bdi==null) {
				  resultSet.setElementAt(null, i);
				  continue ;
			  }
			  
			  double value = bdi.m_close;
			  // Each step blends the close with the previous average; for example, a previous
			  // average of 100 and a close of 111 with factor 2/11 give 102. The first non-null
			  // bar takes its close unchanged, and null bars stay null without resetting the
			  // running value.
			  if (lastValue!=-1)
				  value = sf*value + (1-sf)*lastValue;
          		  value = roundDouble(value);
			  lastValue = value;
			  resultSet.setElementAt(value, i);
			} 		
			
	        taresult.m_resultsets = new Vector[] {resultSet};
		}
		return taresult;
	}	
	
	/**
	 * exponential moving average of a series of values
	 * 
	 * @param dataset
	 * @param interval
	 * @return moving value
	 */
	static public Vector<Double> compute(Vector<Double> dataset, int interval) {
		int datasize = dataset.size();
		Vector<Double> resultSet;
		if (datasize==0) {
			resultSet = null;
		}
		else {
			// Initialize result arrays
			resultSet = new Vector<Double>();
			resultSet.setSize(datasize);
	        
	        // smoothing factor
			Double lastValue = -1d;
			double sf = 2d / (interval+1);
			for (int i=0; i<datasize; i++) {
			  Double value = dataset.elementAt(i);
			  if (value==null) {
				  continue ;
			  }
			  
			  if (lastValue != -1)
				  value = value*sf + (1-sf)*lastValue;
          		  lastValue = value;
			  resultSet.setElementAt(value, i);
			} 		
		}
		return resultSet;
	}
}
