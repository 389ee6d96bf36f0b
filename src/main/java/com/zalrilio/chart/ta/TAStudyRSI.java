/*
 * Computes the relative strength index of closing prices and shows it in its own panel. The static
 * compute splits bar-to-bar close changes into gains and losses and seeds their averages with a
 * simple moving average. It then smooths those averages recursively and turns their ratio into a 0
 * to 100 value. Alongside each value it returns the smoothed gain and loss averages, which the
 * instance keeps in m_prevUpAvgSet and m_prevDownAvgSet in step with m_resultSet, and compute(int)
 * reads them at startIdx-1 so a later call resumes the recursion instead of reseeding.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyRSI extends TAStudy {
    private static final long serialVersionUID = 1L;

    private static final int m_interval = 14;

    /**
     * Smoothed gain and loss averages per bar index, kept the same length as m_resultSet and null
     * wherever the RSI is null.
     */
    private Vector<Double> m_prevUpAvgSet;
    private Vector<Double> m_prevDownAvgSet;

    public TAStudyRSI() {
        this(new TAParameter[] {
                new TAParameter("RSI Interval", TAParameter.Type.INTERVAL, m_interval),
                new TAParameter("RSI Color", TAParameter.Type.COLOR, Color.RED)});
    }

    public TAStudyRSI(TAParameter[] param) {
        super(param);
    }

    @Override
    public String getName() {
        return "Relative Strength Index - RSI";
    }

    @Override
    public String getShortName() {
        return "RSI";
    }

    @Override
    public void clear() {
        super.clear();

        if (m_resultSet != null)
            m_resultSet.clear();

        if (m_prevUpAvgSet != null)
            m_prevUpAvgSet.clear();

        if (m_prevDownAvgSet != null)
            m_prevDownAvgSet.clear();

        m_resultSet = null;
        m_prevUpAvgSet = null;
        m_prevDownAvgSet = null;
    }

    @Override
    public String getValue(int idx) {
        StringBuilder sReturn = new StringBuilder(getShortName());
        int i = (m_param != null ? m_param[0].getInterval() : m_interval);
        sReturn.append(": ").append(i).append(": ");

        if (m_resultSet != null && m_resultSet.size() > idx) {
            Double value = m_resultSet.get(idx);
            if (value != null) {
                sReturn.append(df.format(value));
            }
        }

        return sReturn.toString();
    }

    @Override
    protected synchronized void draw(Canvas canvas) {
        if (m_param != null && m_param.length >= 2)
            this.setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[1].getColor());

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
        this.setDecimalFormatPattern();
        this.setDecimalPlace(this.getPriceDecimalPlaces());

        // -1 marks no earlier average, which tells the static compute to seed from the simple
        // averages; a stored null at startIdx-1 also leaves it at -1.
        double prevUpAvg = -1;
        double prevDownAvg = -1;
        // Relies on m_prevUpAvgSet and m_prevDownAvgSet being non-null whenever m_resultSet is,
        // which holds because they are assigned and cleared together.
        if (m_resultSet != null && startIdx != 0 && m_resultSet.size() >= startIdx) {
            if (m_prevUpAvgSet.get(startIdx-1) != null)
                prevUpAvg = m_prevUpAvgSet.get(startIdx-1);

            if (m_prevDownAvgSet.get(startIdx-1) != null)
                prevDownAvg = m_prevDownAvgSet.get(startIdx-1);
        }

        int interval = (m_param != null ? m_param[0].getInterval() : m_interval);
        TAResult taresult = compute(getDataSet(), interval, startIdx, prevUpAvg, prevDownAvg);

        if (taresult != null && taresult.m_resultsets.length > 0) {
            Vector<Double> resultSet = taresult.m_resultsets[0];
            Vector<Double> prevUpAvgSet = taresult.m_resultsets[1];
            Vector<Double> prevDownAvgSet = taresult.m_resultsets[2];

            // All three vectors are cut back to startIdx and extended with the new tail from the
            // same index, so positions stay aligned across them.
            if (m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx) {
                while (m_resultSet.size() > startIdx) {
                    m_resultSet.removeElementAt(startIdx);
                }

                m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));

                while (m_prevUpAvgSet.size() > startIdx) {
                    m_prevUpAvgSet.removeElementAt(startIdx);
                }

                m_prevUpAvgSet.addAll(prevUpAvgSet.subList(startIdx, prevUpAvgSet.size()));

                while (m_prevDownAvgSet.size() > startIdx) {
                    m_prevDownAvgSet.removeElementAt(startIdx);
                }

                m_prevDownAvgSet.addAll(prevDownAvgSet.subList(startIdx, prevDownAvgSet.size()));
            } else {
                m_resultSet = resultSet;
                m_prevUpAvgSet = prevUpAvgSet;
                m_prevDownAvgSet = prevDownAvgSet;
            }
        }

        if (m_resultSet != null) {
            for (int i = 0; i < m_resultSet.size(); i++) {
                updateValue(i, m_resultSet.get(i), this.getDataSet().get(i).m_datetime);
            }
        }
    }

    public static TAResult compute(Vector<DataItem> dataset, int interval, int startIdx, double prevUpAvg, double prevDownAvg) {
        TAResult taresult = null;
        int datasize = dataset.size();

        if (datasize == 0)
            return null;

        Vector<Double> resultSet;

        Vector<Double> prevUpAvgSet = new Vector<Double>();
        prevUpAvgSet.setSize(datasize);

        Vector<Double> prevDownAvgSet = new Vector<Double>();
        prevDownAvgSet.setSize(datasize);

        Vector<DataItem> upSet = new Vector<DataItem>();
        Vector<DataItem> downSet = new Vector<DataItem>();
        Vector<Double> memaUpSet;
        Vector<Double> memaDownSet;
        DataItem bdi;
        DataItem bdinext;
        double value;

        double RS;
        double currUpAvg;
        double currDownAvg;

        resultSet = new Vector<Double>();
        resultSet.setSize(datasize);

        // With too few bars for one full interval and nothing to resume, three all-null sets of
        // the data size are returned.
        if (datasize < interval && (startIdx-interval) < 0) {
            taresult = new TAResult();
            taresult.m_resultsets = new Vector[] { resultSet, prevUpAvgSet, prevDownAvgSet };
        } else {
            int quickIdx;

            // Starts interval-1 bars before startIdx so that local index interval-1, the first one
            // the SMA is asked for, falls on startIdx; with interval 14 and startIdx 100, quickIdx
            // is 87 and local index 13 maps to bar 100. Local index j in upSet and downSet is bar
            // quickIdx+j, and result entries before quickIdx stay null, which the caller never
            // copies when resuming.
            if ((startIdx-interval) >= 0)
                quickIdx = (startIdx-interval)+1;
            else
                quickIdx = 0;

            for (int i = quickIdx; i < datasize; i++) {
                if (i >= 0) {
                    // Bar 0 has no earlier close, so it gets a null move and no RSI.
                    if (i == 0) {
                        upSet.addElement(null);
                        downSet.addElement(null);
                    } else {
                        bdi = dataset.elementAt(i - 1);
                        bdinext = dataset.elementAt(i);
                        if (bdi != null && bdinext != null) {
                            value = bdinext.m_close - bdi.m_close;
                            value = roundDouble(value);

                            // A rise goes to upSet and zero to downSet, a fall goes to downSet as
                            // a positive amount, and an unchanged close puts zero in both.
                            if (value > 0)
                                upSet.addElement(new DataItem(0, 0, 0, 0, value, 0));
                            else
                                upSet.addElement(new DataItem(0, 0, 0, 0, 0, 0));

                            if (value > 0)
                                downSet.addElement(new DataItem(0, 0, 0, 0, 0, 0));
                            else
                                downSet.addElement(new DataItem(0, 0, 0, 0, -value, 0));
                        } else {
                            upSet.addElement(null);
                            downSet.addElement(null);
                        }
                    }
                }
            }

            // Simple averages of gains and losses over interval bars; they seed the first RSI, and
            // a null from them marks a position that gets a null result.
            taresult = TAStudySMA.compute(upSet, interval, interval - 1);
            memaUpSet = taresult.m_resultsets[0];

            taresult = TAStudySMA.compute(downSet, interval, interval - 1);
            memaDownSet = taresult.m_resultsets[0];

            for (int j = 0; j <= memaUpSet.size() - 1; j++) {
                if (memaUpSet.elementAt(j) != null && memaDownSet.elementAt(j) != null &&
                        upSet.elementAt(j) != null && downSet.elementAt(j) != null) {
                    // Both being -1 means no prior average, so the first RSI uses the simple
                    // averages directly. After that each average is smoothed as ((n-1)*prev +
                    // current)/n; with n 14, a previous gain average of 1.0 and a gain of 2.4, the
                    // new average is (13+2.4)/14 = 1.1.
                    if (prevUpAvg == -1 && prevDownAvg == -1) {
                        RS = memaUpSet.elementAt(j) / memaDownSet.elementAt(j);

                        prevUpAvg = memaUpSet.elementAt(j);
                        prevDownAvg = memaDownSet.elementAt(j);
                    } else {
                        currUpAvg = ((interval - 1) * prevUpAvg + upSet.elementAt(j).m_close) / interval;
                        currDownAvg = ((interval - 1) * prevDownAvg + downSet.elementAt(j).m_close) / interval;
                        RS = currUpAvg / currDownAvg;

                        prevUpAvg = currUpAvg;
                        prevDownAvg = currDownAvg;
                    }

                    // With an average gain of 1.1 and loss of 0.55, RS is 2 and the value is
                    // 100-100/3 = 66.67. A zero loss average with a positive gain makes RS
                    // infinite and the value 100; both zero gives NaN.
                    value = 100 - (100 / (1 + RS));
                    resultSet.setElementAt(roundDouble(value), quickIdx + j);

                    // The averages stored here are what a later compute(int) reads back at
                    // startIdx-1.
                    prevUpAvgSet.setElementAt(prevUpAvg, quickIdx + j);
                    prevDownAvgSet.setElementAt(prevDownAvg, quickIdx + j);
                } else {
                    resultSet.setElementAt(null, quickIdx + j);

                    prevUpAvgSet.setElementAt(null, quickIdx + j);
                    prevDownAvgSet.setElementAt(null, quickIdx + j);
                }
            }

            taresult = new TAResult();
            taresult.m_resultsets = new Vector[] { resultSet, prevUpAvgSet, prevDownAvgSet };
        }

        return taresult;
    }
}
