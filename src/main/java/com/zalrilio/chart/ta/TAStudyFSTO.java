/*
 * Computes and draws a fast stochastic oscillator as two lines. K places each close within the
 * high-low range of the last K Interval bars, on a 0 to 100 scale. D is a simple moving average of
 * K over D Interval bars. The instance compute reads the intervals and calls the static compute.
 * It splices the returned K list into the base result set and the D list into m_resultSet2, then
 * feeds K into the base value store and D into the max/min range. removeValue, updateMaxMinByRange
 * and the draw methods handle D alongside the base handling of K, so both lists stay index-aligned
 * with the data set.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyFSTO extends TAStudy {

    private static final long serialVersionUID = 1L;
    /**
     * These are the default windows used when no parameters are set: 14 bars for K and 9 for D.
     * The static compute rejects a D window longer than the K window.
     */
    private final static int m_interval1 = 14;
    private final static int m_interval2 = 9;

    /**
     * It is indexed like the data set, with null where D is undefined. The field itself is null
     * until the first successful compute and again after clear.
     */
    private Vector<Double> m_resultSet2;    //Fast D

    public TAStudyFSTO ()
    {
        // Other methods read parameters by position: 0 and 1 are the K and D intervals, and 2 and
        // 3 are the K and D colors.
        this (new TAParameter[]{
                new TAParameter("K Interval",
                        TAParameter.Type.INTERVAL,
                        m_interval1),
                new TAParameter("D Interval",
                        TAParameter.Type.INTERVAL,
                        m_interval2),
                new TAParameter("K Color",
                        TAParameter.Type.COLOR,
                        Color.RED),
                new TAParameter("D Color",
                        TAParameter.Type.COLOR,
                        Color.BLUE)
        });
    }

    public TAStudyFSTO (TAParameter[] param)
    {
        super (param);
    }

    public String getName ()
    {
        return "Fast Stochastic Oscillator - FSTO";
    }
    public String getShortName() { return "FSTO"; }

    public void clear ()
    {
        super.clear ();
        if (m_resultSet != null) {
            m_resultSet.clear ();
            m_resultSet = null;
        }
        if (m_resultSet2 != null) {
            m_resultSet2.clear ();
            m_resultSet2 = null;
        }
    }
    
    /**
     * Appends K and then D after the intervals, skipping any value that is null or past the end of
     * its list.
     */
    public String getValue (int idx)
    {
        final StringBuilder sReturn = new StringBuilder(getShortName());
        final int interval1, interval2;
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
        sReturn.append(": ").append(interval1).append(", ").append(interval2).append(": ");
        Double value;
        if (m_resultSet != null) {
            if (m_resultSet.size () > idx) {
                value = m_resultSet.get (idx);
                if (value != null) {
                    sReturn.append(df.format (value)).append(' ');
                }
            }
        }
        if (m_resultSet2 != null) {
            if (m_resultSet2.size () > idx) {
                value = m_resultSet2.get (idx);
                if (value != null) {
                    sReturn.append(df.format (value)).append(' ');
                }
            }
        }

        return sReturn.toString ();
    }

    /**
     * After the base class handles K, the same index is removed from D. If that D value sat at or
     * beyond the current max or min, the visible range is rescanned.
     */
    protected synchronized void removeValue (int index)
    {
        Double value;
        super.removeValue (index);
        if (m_resultSet2 != null) {
            value = m_resultSet2.remove (index);
        } else {
            value = null;
        }
        if (value != null) {
            if (value >= getMaxValue () || value <= getMinValue ()) {
                updateMaxMinByRange (getStartIndex (), getEndIndex ());
            }
        }
    }

    protected boolean updateMaxMinByRange (int startIdx, int endIdx)
    {
        // The last argument is true only when the base scan reported no change. The result is true
        // if either scan changed the range.
        boolean update=super.updateMaxMinByRange (startIdx, endIdx);
        if (m_resultSet2 != null) {
            update |= updateMaxMinByRange (m_resultSet2, startIdx, endIdx, !update);
        }
        return update;
    }

    protected synchronized void drawChart (Canvas canvas)
    {
        super.drawChart (canvas);
        if (m_resultSet2 != null) {
            // D takes the D Color parameter only when all four parameters are present; otherwise
            // it uses the default chart-line color.
            drawLineChart (canvas, m_resultSet2, (m_param != null && m_param.length >= 4) ? m_param[3].getColor ()
                    : m_colorChartLine);
        }
    }

    protected synchronized void draw (Canvas canvas)
    {
        // The K Color parameter becomes the chart-line color before the base draw runs.
        if(m_param != null && m_param.length >= 4)	{
            setColor (ChartLineCanvas.COLOR_TYPE.CHARTLINE,m_param[2].getColor ());
        } 
        super.draw (canvas);
    }
    
    public boolean isShowInExtraPanel ()
    {
        return true;
    }
    protected boolean isFixedDecimalPlaces ()
    {
        return true;
    }
    protected int getDecimalPlacesAdjustment ()
    {
        return 3;
    }

    public void compute (int startIdx)
    {
        setDecimalFormatPattern();
        setDecimalPlace(getPriceDecimalPlaces());
        final int interval1, interval2;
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
        TAResult taresult=compute (getDataSet (), interval1, interval2, startIdx);
        if (taresult != null && taresult.m_resultsets.length > 0) {
            Vector<Double> resultSet = taresult.m_resultsets[0];
            // When the list exists and reaches startIdx, entries from startIdx on are replaced by
            // the new tail and earlier values are kept. A start of 0 or a shorter list replaces
            // the whole list. A null result keeps the old lists.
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
                m_resultSet2 = resultSet;
            }
        }
        // Each K value goes into the base store with its bar's time, while D only widens the
        // max/min range.
        if (m_resultSet != null) {
            for (int i = 0; i < m_resultSet.size (); i++) {
                updateValue (i, m_resultSet.get (i),getDataSet ().get (i).m_datetime);
            }
        }
        if (m_resultSet2 != null) {
            updateMaxMin (m_resultSet2);
        }
    }


    /**
     * Returns null for an empty data set, for a D window longer than the K window, or for fewer
     * bars than the K window. Otherwise it returns K then D, each as long as the data set.
     */
    public static TAResult compute (final Vector<DataItem> dataset, final int interval1, final int interval2, final int startIdx)
    {
        final Vector<Double> resultSet;
        final TAResult taresult;
        final int datasize = dataset.size ();
        DataItem bdi, bdiNext;
        double value, lowest, highest;
        boolean valid;
        
        if (datasize == 0) {
            taresult=null;
        } else {
            resultSet = new Vector<Double> ();
            if (interval2 > interval1) {
                taresult=null;
            } else if (datasize - interval1 + 1 <= 0) {
                taresult=null;
            } else {
                // The leading entries stay null for two reasons. The first interval1 - 1 bars lack
                // a full window, and an incremental call needs K only from startIdx - interval2 +
                // 1 so that D at startIdx has all its inputs. For example, 14, 9 and startIdx 100
                // give max(13, 92) = 92 nulls.
                int i, j, skipCount = Math.max (interval1 - 1, startIdx - interval2 + 1);
                for (i = 0; i < skipCount; i++) {
                    resultSet.addElement (null);
                }
                for (i = skipCount; i < datasize; i++) {
                    bdi = dataset.elementAt (i);
                    if (bdi == null) {
                        resultSet.addElement (null);
                    } else {
                        lowest = bdi.m_low;
                        highest = bdi.m_high;
                        valid = true;
                        // Any null bar among the previous interval1 - 1 bars makes K null here.
                        for (j = 1; j < interval1; j++) {
                            bdiNext = dataset.elementAt (i - j);
                            if (bdiNext == null) {
                                valid = false;
                                break;
                            }
                            if (lowest > bdiNext.m_low) {
                                lowest = bdiNext.m_low;
                            }
                            if (highest < bdiNext.m_high) {
                                highest = bdiNext.m_high;
                            }
                        }
                        if (!valid) {
                            resultSet.addElement (null);
                        } else if (lowest == highest) {
                            resultSet.addElement (50d);
                        } else {
                            // For example, a lowest of 100, a highest of 110 and a close of 104
                            // give 4 / 10 * 100 = 40.
                            value = dataset.elementAt (i).m_close - lowest;
                            resultSet.addElement (value / (highest - lowest) * 100d);
                        }
                    }
                }
                // D line: simple moving average of the K values, fed in as closing prices
                final Vector<DataItem> dataItems = new Vector<DataItem> (resultSet.size ());
                for (final Double d : resultSet) {
                    if (d == null) {
                        dataItems.add (null);
                    } else {
                        dataItems.add (new DataItem (0, 0, 0, 0, d, 0));
                    }
                }
                // Null K values stay null, so the average sees the same gaps. Only the first list
                // of the moving-average result is used as D.
                final Vector<Double> resultSet2 = TAStudySMA.compute (dataItems, interval2, startIdx).m_resultsets[0];
                taresult=new TAResult ();
                taresult.m_resultsets = new Vector [] {resultSet, resultSet2};
            }
        }
        return taresult;
    }
}
