/*
 * Computes a rolling standard deviation of closing prices around their simple moving average and
 * shows it in its own panel. compute(int) runs the static compute from startIdx and splices its
 * output into m_resultSet from that index. It then passes every value with its bar time to
 * updateValue. getValue labels the value with the interval, and draw takes the line color from the
 * second parameter.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

public class TAStudySD extends TAStudy {
    private static final long serialVersionUID = 1L;

    private static final int m_interval = 10;

    public TAStudySD() {
        this(new TAParameter[] {
                new TAParameter("SD Interval", TAParameter.Type.INTERVAL, m_interval),
                new TAParameter("SD Color", TAParameter.Type.COLOR, Color.RED)});
    }

    public TAStudySD(TAParameter[] param) {
        super(param);
    }

    @Override
    public String getName() {
        return "Standard Deviation - StdDev";
    }

    @Override
    public String getShortName() {
        return "SD";
    }

    @Override
    public void clear() {
        super.clear();

        if (m_resultSet != null)
            m_resultSet.clear();

        m_resultSet = null;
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
        return false;
    }

    @Override
    protected int getDecimalPlacesAdjustment() {
        return 1;
    }

    @Override
    public void compute(int startIdx) {
        this.setDecimalFormatPattern();
        this.setDecimalPlace(this.getPriceDecimalPlaces());

        int interval = (m_param != null ? m_param[0].getInterval() : m_interval);
        TAResult taresult = compute(getDataSet(), interval, startIdx);

        if (taresult != null && taresult.m_resultsets.length > 0) {
            Vector<Double> resultSet = taresult.m_resultsets[0];
            // Resuming keeps entries before startIdx and replaces the rest. Otherwise the new set
            // is taken whole, and positions before startIdx are null because the static compute
            // leaves them unset.
            if (m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx) {
                while (m_resultSet.size() > startIdx) {
                    m_resultSet.removeElementAt(startIdx);
                }

                m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
            } else {
                m_resultSet = resultSet;
            }
        }

        // Every index is pushed, so the data set must hold at least as many items as m_resultSet.
        if (m_resultSet != null) {
            for (int i = 0; i < m_resultSet.size(); i++) {
                super.updateValue(i, m_resultSet.get(i), this.getDataSet().get(i).m_datetime);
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

        // The SMA is started at the same startIdx; each non-null average becomes the mean for that
        // bar's window, and a null average yields a null deviation.
        TAResult tempResult = TAStudySMA.compute(dataset, interval, startIdx);
        Vector<Double> smaCloseSet = tempResult.m_resultsets[0];

        for (int j = startIdx; j < datasize; j++) {
            if (smaCloseSet.elementAt(j) != null) {
                double value = 0.0;
                double smaClose = smaCloseSet.elementAt(j);
                boolean bValid = true;
                // Sums squared deviations of the interval closes ending at j from the SMA; any
                // null bar in the window makes the result at j null.
                for (int k = 0; k < interval; k++) {
                    DataItem di = dataset.elementAt(j - k);
                    if (di == null) {
                        bValid = false;
                        break;
                    } else
                        value += Math.pow(di.m_close - smaClose, 2);
                }

                // Divides by interval, not interval-1, giving the population deviation; closes 2,
                // 4, 6 with mean 4 give (4+0+4)/3 = 2.667 and a result of 1.633.
                if (!bValid)
                    resultSet.setElementAt(null, j);
                else
                    resultSet.setElementAt(Math.sqrt(value / interval), j);
            } else
                resultSet.setElementAt(null, j);
        }

        taresult = new TAResult();
        taresult.m_resultsets = new Vector[] { resultSet };

        return taresult;
    }
}
