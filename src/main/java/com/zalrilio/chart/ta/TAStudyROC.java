/*
 * Computes the rate of change of closing prices over a fixed number of bars and shows it as a line
 * in its own panel. compute(int) calls the static compute for a full series of percentage changes,
 * splices that series into the stored m_resultSet from startIdx on, then passes every value with
 * its bar time to updateValue. getValue formats the stored value at an index with the interval in
 * its label, and draw takes the line color from the second parameter.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudyROC extends TAStudy {
    private static final long serialVersionUID = 1L;

    /**
     * Default look-back used when no parameters are set; the first parameter overrides it.
     */
    private static final int m_interval = 10;

    public TAStudyROC() {
        this(new TAParameter[] {
                new TAParameter("ROC Interval", TAParameter.Type.INTERVAL, m_interval),
                new TAParameter("ROC Color", TAParameter.Type.COLOR, Color.RED)});
    }

    public TAStudyROC(TAParameter[] param) {
        super(param);
    }

    @Override
    public String getName() {
        return "Rate of Change - ROC";
    }

    @Override
    public String getShortName() {
        return "ROC";
    }

    @Override
    public void clear() {
        super.clear();

        if (m_resultSet != null) {
            m_resultSet.clear();
            m_resultSet = null;
        }
    }

    @Override
    public String getValue(int idx) {
        StringBuilder sReturn = new StringBuilder(getShortName());
        // The label reads "ROC: 10: " followed by the formatted value, or stops after the interval
        // when idx is past the series or its value is null.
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
        return 4;
    }

    @Override
    public void compute(int startIdx) {
        this.setDecimalFormatPattern();
        this.setDecimalPlace(this.getPriceDecimalPlaces());

        int interval = (m_param != null ? m_param[0].getInterval() : m_interval);
        TAResult taresult = compute(getDataSet(), interval, startIdx);

        if (taresult != null && taresult.m_resultsets.length > 0) {
            Vector<Double> resultSet = taresult.m_resultsets[0];
            // Keeps entries before startIdx and replaces the rest with the new tail; a stored size
            // of 100 and startIdx 95 removes 95..99 and appends new 95 onward. With no stored
            // series, startIdx 0, or startIdx past the stored size, the new series replaces the
            // old one whole.
            if (m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx) {
                while (m_resultSet.size() > startIdx) {
                    m_resultSet.remove(startIdx);
                }

                m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
            } else {
                m_resultSet = resultSet;
            }
        }

        if (m_resultSet != null) {
            // Every index is pushed, not only those from startIdx, so the data set must hold at
            // least as many items as m_resultSet.
            for (int i = 0; i < m_resultSet.size(); i++) {
                updateValue(i, m_resultSet.get(i), this.getDataSet().get(i).m_datetime);
            }
        }
    }

    public static TAResult compute(Vector<DataItem> dataset, int interval, int startIdx) {
        TAResult taresult = null;
        int datasize = dataset.size();
        if (datasize == 0)
            return null;

        Vector<Double> resultSet = new Vector<Double>();
        resultSet.setSize(datasize);

        // Index i+interval is filled from the pair (i, i+interval), so the first interval entries
        // keep the null from setSize; with interval 10 and 25 items, i runs 0..14 and writes
        // 10..24. With no more items than the interval, every entry stays null, and the whole
        // series is rebuilt from index 0 on each call.
        for (int i = 0; i < (datasize-interval); i++) {
            DataItem bdi = dataset.get(i);
            DataItem prev_bdi = dataset.get(i+interval);
            double value;
            if (bdi != null && prev_bdi != null) {
                // The divisor is the close at i. For example, a close of 100 at i and 110
                // at i+10 gives (110-100)/100*100 = 10. A zero close there yields infinity or
                // NaN.
                value = ((prev_bdi.m_close-bdi.m_close)/bdi.m_close)*100;
                resultSet.set(i+interval, value);
            } else {
                resultSet.set(i+interval, null);
            }
        }

        taresult = new TAResult();
        taresult.m_resultsets = new Vector[] { resultSet };

        return taresult;
    }
}
