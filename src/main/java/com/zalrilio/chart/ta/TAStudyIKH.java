/*
 * Computes the Ichimoku lines for the chart and shades the band between the two Senkou spans. The
 * static compute walks the data set once. It fills Tenkan and Kijun as high-low midpoints over
 * their windows, Chikou as the close shifted back, Senkou A as the Tenkan-Kijun average shifted
 * forward and Senkou B as a longer midpoint shifted forward. It adds a band entry wherever both
 * spans exist. The instance compute reads the data set and intervals under m_lock, runs the static
 * compute outside the lock, then stores Tenkan in the base result set and the other lists in the
 * fields here under the lock again. removeValue, updateMaxMinByRange and the draw methods cover
 * every list so they stay index-aligned with the data set.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyIKH extends TAStudy {

    private static final long serialVersionUID = 1L;
    /**
     * These are the defaults used when no parameters are set. Kijun's interval also sets how far
     * Chikou is shifted back and the Senkou spans forward.
     */
    private final static int m_interval1 = 9;	//TenKan
    private final static int m_interval2 = 26;	//Kijun/Senkou
    private final static int m_interval3 = 52;	//Senkou B
    
    private Vector<Double> m_resultSet2;    //Kijun
    private Vector<Double> m_resultSet3;    //Chikou
    private Vector<Double> m_resultSet4;    //Senkou A
    private Vector<Double> m_resultSet5;    //Senkou B
    
    /**
     * Each band entry holds Senkou A as High and Senkou B as Low, so High can be below Low. An
     * entry is null where either span is null.
     */
    private Vector<FXRangeChartData> m_resultSet6;	
	
	private int postDMColor;
	private int negDMColor ;
	private int adxColor;

    public TAStudyIKH ()
    {
        // Parameters are read by position. Indices 0 to 2 are the Tenkan, Kijun and Senkou B
        // intervals. Indices 3 to 8 are the colors of Tenkan, Kijun, Chikou, Senkou A, Senkou B
        // and the band. The draw methods read colors only when all nine parameters are present.
        this (new TAParameter[]{
                new TAParameter("Tenkan Average Interval",
                        TAParameter.Type.INTERVAL,
                        m_interval1),
                new TAParameter("Kijun-Senkou Interval",
                        TAParameter.Type.INTERVAL,
                        m_interval2),
                new TAParameter("Senkou Span B Average Interval",
                        TAParameter.Type.INTERVAL,
                        m_interval3),
                new TAParameter("Tenkan Sen Color",
                        TAParameter.Type.COLOR,
                        Color.argb(255, 255, 0, 0)),
                new TAParameter("Kijun Sen Color",
                        TAParameter.Type.COLOR,
                        Color.argb(255, 0, 0, 255)),
                new TAParameter("Chikou Sen Color",
                        TAParameter.Type.COLOR,
                        Color.argb(255, 0, 0, 255)),
                new TAParameter("Senkou Span A Color",
                        TAParameter.Type.COLOR,
                        Color.argb(255, 0, 0, 255)),
                new TAParameter("Senkou Span B Color",
                        TAParameter.Type.COLOR,
                        Color.argb(255, 0, 255, 0)),
                new TAParameter("Kumo Color",
                        TAParameter.Type.COLOR,
                        Color.argb(255, 0, 255, 0))
        });
    }

    public TAStudyIKH (TAParameter[] param)
    {
        super (param);
    }

    public String getName ()
    {
        return "Ichimoku Kinko Hyo - IKH";
    }
    public String getShortName() { return "IKH"; }

    public void clear ()
    {
        super.clear ();
        clearResultSet (m_resultSet);
        clearResultSet (m_resultSet2);
        clearResultSet (m_resultSet3);
        clearResultSet (m_resultSet4);
        clearResultSet (m_resultSet5);
        clearResultSet (m_resultSet6);
    }
    
    /**
     * Labels each non-null value by its line name after the three intervals; the band is not
     * listed.
     */
    public String getValue (int idx)
    {
        final StringBuilder sReturn = new StringBuilder(getShortName());
        final int interval1, interval2, interval3;
        if(m_param != null)	{
            interval1 = m_param[0].getInterval ();
        }else{
            interval1 = m_interval1;
        }
        if(m_param != null)	{
            interval2 = m_param[1].getInterval ();
        }else{
            interval2 = m_interval2;
        }
        if(m_param != null)	{
            interval3 = m_param[2].getInterval ();
        }else{
            interval3 = m_interval3;
        }
        sReturn.append(": ").append(interval1).append(", ").append(interval2);
        sReturn.append(", ").append(interval3).append(": ");
        Double value;
        if (m_resultSet != null) {
            if (m_resultSet.size () > idx) {
                value = m_resultSet.get (idx);
                if (value != null) {
                    sReturn.append("Tenkan:").append(df.format (value)).append(' ');
                }
            }
        }
        if (m_resultSet2 != null) {
            if (m_resultSet2.size () > idx) {
                value = m_resultSet2.get (idx);
                if (value != null) {
                    sReturn.append("Kijun:").append(df.format (value)).append(' ');
                }
            }
        }
        if (m_resultSet3 != null) {
            if (m_resultSet3.size () > idx) {
                value = m_resultSet3.get (idx);
                if (value != null) {
                    sReturn.append("Chikou:").append(df.format (value)).append(' ');
                }
            }
        }
        if (m_resultSet4 != null) {
            if (m_resultSet4.size () > idx) {
                value = m_resultSet4.get (idx);
                if (value != null) {
                    sReturn.append("Senkou Span A:").append(df.format (value)).append(' ');
                }
            }
        }
        if (m_resultSet5 != null) {
            if (m_resultSet5.size () > idx) {
                value = m_resultSet5.get (idx);
                if (value != null) {
                    sReturn.append("Senkou Span B:").append(df.format (value)).append(' ');
                }
            }
        }

        return sReturn.toString ();
    }

    /**
     * Drops the index from Kijun, Chikou, Senkou A, Senkou B and the band along with the base set. If any
     * removed value touched or passed the current max or min, the range is rebuilt over the
     * visible indices.
     */
    protected synchronized void removeValue (int index)
    {
        // Each removed value is kept so that one combined check can decide whether a rescan is
        // needed.
        Double value = null;
        super.removeValue (index);
        if (m_resultSet2 != null) {
            value = m_resultSet2.remove (index);
        }
        Double value2 = null;
        if (m_resultSet3 != null) {
        	value2 = m_resultSet3.remove (index);
        }
        Double value3 = null;
        if (m_resultSet4 != null) {
        	value3 = m_resultSet4.remove (index);
        }
        Double value4 = null;
        if (m_resultSet5 != null) {
        	value4 = m_resultSet5.remove (index);
        }
        // The band is trimmed to stay aligned, but its values take no part in the range check
        // below.
        if (m_resultSet6 != null) {
        	m_resultSet6.remove (index);
        }
        if ((value != null && (value >= getMaxValue () || value <= getMinValue ()))
                || (value2 != null && (value2 >= getMaxValue () || value2 <= getMinValue ()))
                || (value3 != null && (value3 >= getMaxValue () || value3 <= getMinValue ()))
                || (value4 != null && (value4 >= getMaxValue () || value4 <= getMinValue ()))) {
            updateMaxMinByRange (getStartIndex (), getEndIndex ());
        }
    }

    protected boolean updateMaxMinByRange (int startIdx, int endIdx)
    {
        // Each list after the base Tenkan scan is passed !update, which is true only while no
        // earlier scan reported a change. The result is true if any scan did.
        boolean update = false;
        update |= super.updateMaxMinByRange (startIdx, endIdx);
        if (m_resultSet2 != null) {
            update |= updateMaxMinByRange (m_resultSet2, startIdx, endIdx, !update);
        }
        if (m_resultSet3 != null) {
            update |= updateMaxMinByRange (m_resultSet3, startIdx, endIdx, !update);
        }
        if (m_resultSet4 != null) {
            update |= updateMaxMinByRange (m_resultSet4, startIdx, endIdx, !update);
        }
        if (m_resultSet5 != null) {
            update |= updateMaxMinByRange (m_resultSet5, startIdx, endIdx, !update);
        }
        return update;
    }

    protected synchronized void drawBackChart (Canvas canvas)
    {
        // The band uses the Kumo Color parameter at index 8 only when all nine parameters are
        // present.
        if (m_resultSet6 != null) {
            drawShadeChart (canvas, m_resultSet6, (m_param != null && m_param.length >= 9) ? m_param[8].getColor ()
                    : m_colorChartLine);
        }
    }
    protected synchronized void drawChart (Canvas canvas)
    {
        super.drawChart (canvas);
        if (m_resultSet2 != null) {
            // Kijun, Chikou, Senkou A and Senkou B take parameter colors 4 to 7. With fewer than
            // nine parameters, all four use the default chart-line color.
            drawLineChart (canvas, m_resultSet2, (m_param != null && m_param.length >= 9) ? m_param[4].getColor ()
                    : m_colorChartLine);
        }        
        if (m_resultSet3 != null) {
            drawLineChart (canvas, m_resultSet3, (m_param != null && m_param.length >= 9) ? m_param[5].getColor ()
                    : m_colorChartLine);
        }
        if (m_resultSet4 != null) {
            drawLineChart (canvas, m_resultSet4, (m_param != null && m_param.length >= 9) ? m_param[6].getColor ()
                    : m_colorChartLine);
        }
        if (m_resultSet5 != null) {
            drawLineChart (canvas, m_resultSet5, (m_param != null && m_param.length >= 9) ? m_param[7].getColor ()
                    : m_colorChartLine);
        }
    }
    
    protected synchronized void draw (Canvas canvas)
    {        
        if(m_param != null && m_param.length >= 9)	{
            // Tenkan's color, parameter 3, becomes the chart-line color before the base draw.
            setColor (ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[3].getColor ());
        } 
        super.draw (canvas);
    }
    
    public boolean isShowInExtraPanel ()
    {
        return false;
    }
    protected boolean isFixedDecimalPlaces ()
    {
        return false;
    }
    protected int getDecimalPlacesAdjustment ()
    {
        return 1;
    }

    public void compute (int startIdx)
    {
    	setDecimalFormatPattern();
    	setDecimalPlace(getPriceDecimalPlaces());
        final int interval1, interval2, interval3;
        final Vector<DataItem> dataSet;
        // Only the data set reference and the intervals are captured under m_lock. The full pass
        // runs outside it, and the results are stored under the lock again.
        synchronized (m_lock) {
            dataSet = getDataSet ();
            if(m_param != null)	{
                interval1 = m_param[0].getInterval ();
            }else{
                interval1 = m_interval1;
            }
            if(m_param != null)	{
                interval2 = m_param[1].getInterval ();
            }else{
                interval2 = m_interval2;
            }
            if(m_param != null)	{
                interval3 = m_param[2].getInterval ();
            }else{
                interval3 = m_interval3;
            }
        }
        final TAResult taresult=compute (dataSet, interval1, interval2, interval3, startIdx);
        synchronized (m_lock) {
            Vector<Double> resultSet;
            // Tenkan, Kijun and Senkou B are spliced: when a stored list reaches startIdx, entries
            // from startIdx on are replaced by the new tail and earlier ones are kept; otherwise
            // the list is replaced. Chikou, Senkou A and the band are always replaced whole. A
            // null result leaves every stored list unchanged.
            if (taresult != null && taresult.m_resultsets.length >= 5) {
                resultSet = taresult.m_resultsets[0];
                if (m_resultSet != null && startIdx > 0 && m_resultSet.size () >= startIdx) {
                    while (m_resultSet.size () > startIdx) {
                        m_resultSet.remove (startIdx);
                    }
                    m_resultSet.addAll (resultSet.subList (startIdx, resultSet.size ()));
                }else{
                    m_resultSet=resultSet;
                }
                resultSet = taresult.m_resultsets[1];
                if (m_resultSet2 != null && startIdx > 0 && m_resultSet2.size () >= startIdx) {
                    while (m_resultSet2.size () > startIdx) {
                        m_resultSet2.remove (startIdx);
                    }
                    m_resultSet2.addAll (resultSet.subList (startIdx, resultSet.size ()));
                }else{
                    m_resultSet2=resultSet;
                }
                resultSet = taresult.m_resultsets[2];
                m_resultSet3=resultSet;
                resultSet = taresult.m_resultsets[3];
                m_resultSet4=resultSet;
                resultSet = taresult.m_resultsets[4];
                if (m_resultSet5 != null && startIdx > 0 && m_resultSet5.size () >= startIdx) {
                    while (m_resultSet5.size () > startIdx) {
                        m_resultSet5.remove (startIdx);
                    }
                    m_resultSet5.addAll (resultSet.subList (startIdx, resultSet.size ()));
                }else{
                    m_resultSet5=resultSet;
                }
                Vector<FXRangeChartData> resultSetsRange= taresult.m_resultSetsRange[0];
                m_resultSet6 = resultSetsRange;
            }

            // Tenkan goes through updateValue with each bar's time; the other four lists only
            // widen the max/min range.
            if (m_resultSet != null) {
                for (int i = 0; i < m_resultSet.size (); i++) {
                    updateValue (i, m_resultSet.get (i),dataSet.get (i).m_datetime);
                }
            }
            if (m_resultSet2 != null) {
                updateMaxMin (m_resultSet2);
            }
            if (m_resultSet3 != null) {
                updateMaxMin (m_resultSet3);
            }
            if (m_resultSet4 != null) {
                updateMaxMin (m_resultSet4);
            }
            if (m_resultSet5 != null) {
                updateMaxMin (m_resultSet5);
            }
        }
    }

    
    /**
     * Returns null for an empty data set. Otherwise it returns five line lists and one band list,
     * each as long as the data set and null where a value is undefined.
     */
    public static TAResult compute (final Vector<DataItem> dataset, final int interval1, final int interval2, final int interval3, final int startIdx)
    {
    	final TAResult taresult;
        final int datasize = dataset.size ();
        if (datasize == 0) {
            taresult = null;
        } else {
        	Vector<Double> resultTenkan = new Vector<Double>();
        	// setSize pads the list with nulls, so the loop can set any index directly and
        	// untouched indices stay null.
        	resultTenkan.setSize(datasize);
        
        	Vector<Double> resultKijun = new Vector<Double>();
        	resultKijun.setSize(datasize);
        
        	Vector<Double> resultChikou = new Vector<Double>();
        	resultChikou.setSize(datasize);
        
        	Vector<Double> resultSenkouA = new Vector<Double>();
        	resultSenkouA.setSize(datasize);
        
        	Vector<Double> resultSenkouB = new Vector<Double>();
        	resultSenkouB.setSize(datasize);
        
        	Vector<FXRangeChartData> resultSenkouAB = new Vector<FXRangeChartData>();
        	for (int i = 0; i < datasize; i++){
            	resultSenkouAB.add(null);
        	}
        	
        	Double rValue1,rValue2;
        	
        	for (int i = 0; i < datasize; i++) {
        		// The midpoint needs current >= period, so with the defaults Tenkan is first
        		// non-null at index 9 and Kijun at 26.
        		rValue1 = GetAverageHighestHighAndLowestLowInPeriod(i, interval1, dataset);
            	resultTenkan.set(i, rValue1);
            		
            	rValue2 = GetAverageHighestHighAndLowestLowInPeriod(i, interval2, dataset);    
            	resultKijun.set(i, rValue2);
                
            	// Chikou at i is the close interval2 bars later, so the last interval2 entries
            	// stay null. For example, with 26, index 0 shows the close of bar 26.
            	if (i+interval2 >= datasize)
                    resultChikou.set(i, null);
                else resultChikou.set(i,dataset.get(i+interval2).m_close);

            	// Senkou A at i averages Tenkan and Kijun from interval2 bars earlier. Those were
            	// already set, because the loop runs upward and sets Tenkan and Kijun first. With
            	// the defaults, the first value is at 52, since Kijun first exists at 26. The
            	// shifted span stops at the last bar, so nothing is projected past the data.
            	if ((i-interval2 < 0) || resultTenkan.get(i - interval2) == null || resultKijun.get(i - interval2) == null)
                    resultSenkouA.set(i,null);
                else resultSenkouA.set(i,( resultTenkan.get(i - interval2) +resultKijun.get(i - interval2))/2);

            	// Senkou B at i is the midpoint over interval3 bars ending interval2 bars earlier.
            	// With 26 and 52, the first value is at 78, whose window ends at bar 52.
            	if (i - interval2 - interval3 < 0)
                    resultSenkouB.set(i,null);
                else resultSenkouB.set(i,GetAverageHighestHighAndLowestLowInPeriod(i - interval2, interval3, dataset));
            	
                // A band entry is created only where both spans exist; the order of High and Low
                // is not checked.
                if (resultSenkouA.get(i) != null && resultSenkouB.get(i) != null)
                {                	
                    FXRangeChartData range = new FXRangeChartData();
                    range.High = resultSenkouA.get(i);
                    range.Low = resultSenkouB.get(i);
                    resultSenkouAB.set(i, range);
                }
            }
            taresult=new TAResult();
            taresult.m_resultsets = new Vector [] {resultTenkan, resultKijun,resultChikou,resultSenkouA,resultSenkouB} ;
            taresult.m_resultSetsRange = new Vector[] { resultSenkouAB };
        }
        return taresult;
    }
    
    /**
     * Returns the midpoint of the highest high and lowest low over the period bars ending at
     * current, or null when current < period. For example, highs peaking at 120 and lows bottoming
     * at 100 give 110.
     */
    private static Double GetAverageHighestHighAndLowestLowInPeriod(int current, int period, Vector<DataItem> dataset)
    {
    	int j;
        double tenkanMaxHigh=Double.MIN_VALUE, tenkanMinLow=Double.MAX_VALUE;
        Double value = null;

        if (current >= period)
        {
            for (j = 0; j < period; j++)
            {
                tenkanMaxHigh = Math.max(tenkanMaxHigh, dataset.get(current - j).m_high);
                tenkanMinLow = Math.min(tenkanMinLow, dataset.get(current - j).m_low);
            }
            
            value = (tenkanMaxHigh + tenkanMinLow) / 2;
        }
        
        return value;
    }
    
}
