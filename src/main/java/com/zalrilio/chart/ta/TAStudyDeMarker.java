/*
 * Computes the DeMarker indicator, which compares average upward moves of highs with average
 * downward moves of lows as a percentage. The instance compute reads the data set and interval
 * under m_lock, runs the static computation outside the lock with a simple moving average, and
 * then takes the lock again. Holding it, it splices the results from startIdx into m_resultSet and
 * writes every cached value to the chart cache. The static compute builds per-bar DeMax and DeMin
 * series, averages them with the chosen method and takes the ratio.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/*
 *	DeMarker Indicator - DeM
 *  {move up, move down}
 *  DeMax(i) = (H(i)-H(i-1))>0 ? (H(i)-H(i-1)) : 0
 *  DeMin(i) = (L(i-1)-L(i))>0 ? (L(i-1)-L(i)) : 0
 *  DeM(i) = MA{DeMax,n}{i} / (MA{DeMax,n}{i} + MA{DeMin,n}{i})*100 
 */

public class TAStudyDeMarker extends TAStudy {
	private static final long serialVersionUID = 1L;

	// default value
	private static final int m_interval = 14;
	
    public TAStudyDeMarker() {
    	this(
    	    new TAParameter[] 
    	    	{
    	            new TAParameter("Interval", TAParameter.Type.INTERVAL, m_interval),
    	            new TAParameter("Color", TAParameter.Type.COLOR, Color.argb(255, 255, 0, 0)),    	            
    	        }
    	);
    }
    
    public TAStudyDeMarker(TAParameter[] param) {
    	super(param);
    }

    public String getName() {
        return "DeMarker Indicator - DeM";
    }
    
    public String getShortName() {
        return "DeM";
    }
    
    public void clear() {
    	super.clear();
    	clearResultSet(m_resultSet);
    }    

    /**
	 * Returns value description in string
	 * @param idx index of result set
	 */  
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
		return true;
	}

	protected int getDecimalPlacesAdjustment() {
		return 0;
	}
	
	public void compute(int startIdx) {
		setDecimalFormatPattern();
    	setDecimalPlace(getPriceDecimalPlaces());

    	Vector<DataItem> dataSet;
    	int interval;
    	// Reading the data set and the parameters under the lock gives a consistent pair, while
    	// the heavier computation below runs without holding it.
    	synchronized (m_lock) {
    		dataSet = getDataSet();
    		if (m_param!=null)
    			interval = m_param[0].getInterval();
    		else
    			interval = m_interval;
    	}
    	
		// The instance study always uses the simple moving average; the EMA option is reached only
		// by calling the static method directly.
		TAResult taresult = compute(dataSet, interval, startIdx, StudyMovingAverageMethod.SMA);
		synchronized (m_lock) {
			if (taresult!=null && taresult.m_resultsets.length>0) {
				Vector<Double> resultSet = taresult.m_resultsets[0];
				if (m_resultSet!=null && startIdx>0 && m_resultSet.size() >= startIdx) {
					while (m_resultSet.size() > startIdx)
						m_resultSet.remove(startIdx);
					m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
				}
				else
					m_resultSet = resultSet;
			}			
			
			// update cache array
			if (m_resultSet!=null)
				for (int i=0; i<m_resultSet.size(); i++)
					updateValue(i, m_resultSet.get(i), dataSet.get(i).m_datetime);
		}
	}		

	
	
	
	/**
	 * {move up}
	 * DeMax(i) = (H(i)-H(i-1))>0 ? (H(i)-H(i-1)) : 0
	 * DeMin(i) = (L(i-1)-L(i))>0 ? (L(i-1)-L(i)) : 0
	 * DeM(i) = MA{DeMax,n}{i} / (MA{DeMax,n}{i} + MA{DeMin,n}{i})*100
	 */
	static public TAResult compute(Vector<DataItem> dataset, int interval, int startIdx, StudyMovingAverageMethod maMethod) {
		TAResult result;
		int datasize = dataset.size();
		if (datasize==0) {
			result = null;
		}
		else {
			// DeMax, DeMin
	        Vector<DataItem> DeMax = new Vector<DataItem>();
	        Vector<DataItem> DeMin = new Vector<DataItem>();
	        
			int i;
			// Index 0 has no previous bar, so both series start with a zero entry and stay aligned
			// index for index with the data set.
			if (datasize > 0) {
	        	DeMax.add(new DataItem(0, 0, 0, 0, 0, 0));
	        	DeMin.add(new DataItem(0, 0, 0, 0, 0, 0));
			}
			for (i=1; i<datasize; i++) {
				DataItem bdi_prev = dataset.get(i-1);
				DataItem bdi = dataset.get(i);
				// A missing bar on either side counts as no movement. For example, highs of 10
				// then 12 give a DeMax of 2, while lows of 8 then 9 give a DeMin of 0 because the
				// low rose.
				if (bdi_prev!=null && bdi!=null) {
					double tempDeMax = bdi.m_high - bdi_prev.m_high;
					if (tempDeMax<=0)
						tempDeMax = 0;
					DeMax.add(new DataItem(0, 0, 0, 0, tempDeMax, 0));
					
					double tempDeMin = bdi_prev.m_low - bdi.m_low;
					if (tempDeMin<=0)
						tempDeMin = 0;
					DeMin.add(new DataItem(0, 0, 0, 0, tempDeMin, 0));
				}
				else {
					DeMax.add(new DataItem(0, 0, 0, 0, 0, 0));
		        	DeMin.add(new DataItem(0, 0, 0, 0, 0, 0));		        	
				}
			}
			
			
	        Vector<Double> maDeMax;
	        Vector<Double> maDeMin;
	        // The EMA variant passes -1 as the last value, which the EMA code treats as having no
	        // earlier average, so it seeds from the first entry. Any method other than EMA falls
	        // back to SMA.
	        switch (maMethod) {
	        case EMA:
	        	maDeMax = TAStudyEMA.compute(DeMax, interval, 0, -1d).m_resultsets[0];
	        	maDeMin = TAStudyEMA.compute(DeMin, interval, 0, -1d).m_resultsets[0];
	        	break;
	        	
	        case SMA:
	    		maDeMax = TAStudySMA.compute(DeMax, interval, 0).m_resultsets[0];
	    		maDeMin = TAStudySMA.compute(DeMin, interval, 0).m_resultsets[0];
	    		break;
	    		
	        default:
	    		maDeMax = TAStudySMA.compute(DeMax, interval, 0).m_resultsets[0];
	    		maDeMin = TAStudySMA.compute(DeMin, interval, 0).m_resultsets[0];
	        }
			
			// DeM
	        Vector<Double> resultSet = new Vector<Double>();
			// The result has one entry per bar and ignores startIdx. Each entry is 100 * maDeMax /
			// (maDeMax + maDeMin), so 0.6 and 0.2 give 75. An entry is null when either average is
			// missing or the two sum to zero.
			for (i=0; i<dataset.size(); i++) {
				Double tempMaDeMax = maDeMax.get(i);
				Double tempMaDeMin = maDeMin.get(i);
				if (tempMaDeMin==null || tempMaDeMax==null)
					resultSet.add(null);
				else if (tempMaDeMax+tempMaDeMin == 0)
					resultSet.add(null);
				else
					resultSet.add(100 * (tempMaDeMax/(tempMaDeMax+tempMaDeMin)));
			}
			
			result = new TAResult();
			result.m_resultsets = new Vector[] {resultSet};
		}
		return result;
	}	
	
	
	
	
	
	
}
