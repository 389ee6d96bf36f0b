package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Vector;

/**
 * Parabolic stop and reverse, drawn as dots in the price panel. Parameter 0 is the colour, 1 the
 * acceleration step and 2 its maximum. draw and drawChart use the colour only when all three are
 * present.
 */
public class TAStudySAR extends TAStudy {
    private static final long serialVersionUID = 1L;

    /**
     * With these defaults the acceleration factor starts at 0.02 and rises by 0.02 with each new
     * extreme. It is capped at 0.2, which it reaches after nine new extremes.
     */
    private static final float m_factor1 = 0.02f;
    private static final float m_factor2 = 0.2f;

    /**
     * These are markers for the current trend direction. Only their equality tests matter.
     */
    private static final int LONG = 1;
    private static final int SHORT = 2;

    public TAStudySAR() {
        this(new TAParameter[] {
                new TAParameter("SAR Color", TAParameter.Type.COLOR, Color.RED),
                new TAParameter("Step", TAParameter.Type.FACTOR, m_factor1),
                new TAParameter("Max. Step", TAParameter.Type.FACTOR, m_factor2)});
    }

    public TAStudySAR(TAParameter[] param) {
        super(param);
    }

    @Override
    public String getName() {
        return "Parabolic - SAR";
    }

    @Override
    public String getShortName() {
        return "SAR";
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
        sReturn.append(": ");

        if (m_resultSet != null && m_resultSet.size() > idx) {
            Double value = m_resultSet.get(idx);
            if (value != null) {
                sReturn.append(df.format(value));
            }
        }

        return sReturn.toString();
    }

    @Override
    protected synchronized void drawChart(Canvas canvas) {
        if (m_resultSet != null) {
            this.drawDotChart(canvas, m_resultSet, (m_param != null && m_param.length >= 3 ? m_param[0].getColor() : m_colorChartLine));
        }
    }

    @Override
    protected synchronized void draw(Canvas canvas) {
        if (m_param != null && m_param.length >= 3)
            this.setColor(ChartLineCanvas.COLOR_TYPE.CHARTLINE, m_param[0].getColor());
        super.draw(canvas);
    }

    @Override
    public boolean isShowInExtraPanel() {
        return false;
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

        float step = (m_param != null ? m_param[1].getFactor() : m_factor1);
        float maxStep = (m_param != null ? m_param[2].getFactor() : m_factor2);

        TAResult taresult = compute(getDataSet(), step, maxStep, startIdx);

        if (taresult != null && taresult.m_resultsets.length > 0) {
            Vector<Double> resultSet = taresult.m_resultsets[0];
            if (m_resultSet != null && startIdx > 0 && m_resultSet.size() >= startIdx) {
                while (m_resultSet.size() > startIdx) {
                    m_resultSet.removeElementAt(startIdx);
                }

                m_resultSet.addAll(resultSet.subList(startIdx, resultSet.size()));
            } else {
                m_resultSet = resultSet;
            }
        }

        if (m_resultSet != null) {
            for (int i = 0; i < m_resultSet.size(); i++) {
                super.updateValue(i, m_resultSet.get(i), this.getDataSet().get(i).m_datetime);
            }
        }
    }

    /**
     * startIdx is not used here, so the whole series is recomputed and the caller keeps its own
     * prefix. Null bars are skipped: they get no value and do not update the previous high, low or
     * extreme.
     */
    public static TAResult compute(Vector<DataItem> dataset, double step, double maxStep, int startIdx) {
        TAResult taresult = null;

        int datasize = dataset.size();
        if (datasize == 0)
            return null;

        Vector<Double> resultSet;
        resultSet = new Vector<Double>();
        resultSet.setSize(datasize);

        // extreme point
        double sip = -1;

        // acceleration factor
        double af = -1;
        double prevSip = -1;

        // This holds the SAR for the following bar. For example, in an up trend with SAR 100,
        // extreme 110 and factor 0.02, the projection is 100 + 0.02*(110-100) = 100.2. The lowest
        // of that and the last two lows is then taken.
        double nextSar = -1;

        DataItem bdi;
        double prevHigh = -1;
        double prevLow = -1;
        double high;
        double low;

        // init trend to upward
        int position = LONG;

        // reset accel factor
        af = step;

        // no valid item seen yet
        boolean bFirst = true;

        double sar;

        for (int i = 0; i < datasize; i++) {
            bdi = dataset.elementAt(i);

            if (bdi != null) {
                // The first non-null bar only seeds the state and gets no value. It assumes an
                // upward trend, with its high as the extreme and its low as the next SAR.
                if (bFirst) {
                    bFirst = false;

                    prevHigh = bdi.m_high;
                    prevLow = bdi.m_low;

                    // write first SIP
                    sip = bdi.m_high;

                    // write first SAR
                    nextSar = bdi.m_low;

                    prevSip = sip;
                } else {
                    // The value shown for bar i is the SAR projected at the previous valid bar,
                    // and the reversal tests compare this bar's range against it.
                    sar = nextSar;
                    resultSet.setElementAt(sar, i);

                    high = bdi.m_high;
                    low = bdi.m_low;

                    if (position == LONG) {
                        // test for reversal
                        if (low < sar) {
                            // long to short
                            position = SHORT;
                            // On a reversal to short, this bar's low becomes the new extreme and
                            // the factor restarts at step.
                            sip = low;

                            // reset the acceleration factor
                            af = step;

                            // SAR is highest high of prior two periods
                            nextSar = Math.max(high, prevHigh);

                            // SAR is highest high between nextSar and last SIP
                            nextSar = Math.max(nextSar, (sip - prevSip) * af + prevSip);
                        } else {
                            // long position continues
                            position = LONG;

                            // has this period set a new trend extreme?
                            if (high > prevSip) {
                                // if so, set current SIP to new extreme
                                sip = high;

                                // increase acceleration factor
                                af = Math.min(af + step, maxStep);
                            } else {
                                // no new trend extreme so retain last SIP
                                sip = prevSip;
                            }

                            // SAR is lowest low of prior two periods
                            nextSar = Math.min(low, prevLow);

                            // SAR is lowest low between last SAR and last SIP
                            nextSar = Math.min(nextSar, (sip - sar) * af + sar);
                        }
                    } else if (position == SHORT) {
                        // test for reversal
                        if (high > sar) {
                            // short to long
                            position = LONG;
                            // On a reversal to long, this bar's high becomes the new extreme and
                            // the factor restarts at step.
                            sip = high;

                            // reset acceleration factor
                            af = step;

                            // SAR is lowest low of prior two periods
                            nextSar = Math.min(low, prevLow);

                            // SAR is lowest low between nextSar and last SIP
                            nextSar = Math.min(nextSar, (sip - prevSip) * af + prevSip);
                        } else {
                            // short position continues
                            position = SHORT;

                            // has this period set a new trend extreme?
                            if (low < prevSip) {
                                // if so, set current SIP to be this periods low
                                sip = low;

                                // increase the AF
                                af = Math.min(af + step, maxStep);
                            } else {
                                // no new trend extreme so retain last SIP
                                sip = prevSip;
                            }

                            // SAR is highest high of prior two periods
                            nextSar = Math.max(high, prevHigh);

                            // SAR is highest high between last SAR and last SIP
                            nextSar = Math.max(nextSar, (sip - sar) * af + sar);
                        }
                    }

                    // These are updated only after the branches so that every test above sees the
                    // previous bar's high, low and extreme.
                    prevSip = sip;
                    prevHigh = high;
                    prevLow = low;
                }
            }
        }

        taresult = new TAResult();
        taresult.m_resultsets = new Vector[] { resultSet };

        return taresult;
    }
}
