/*
 * Draws the same open-high-low-close data as candlesticks, reusing the storage, range and extreme
 * handling inherited from ChartBarCanvas and replacing only the two drawing steps. draw paints the
 * frame, Y labels, optional grid and marker value the same way the bar chart does, and drawChart
 * paints one candle per visible index. Candle colours live in their own fields, which the
 * inherited setColor does not set.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;

public class ChartCandleCanvas extends ChartBarCanvas {
    protected ChartCandleCanvas(){
        super();
    }

    /**
     * Read only by drawChart here; setColor changes the bar colours, so these keep their initial
     * values unless assigned directly.
     */
    protected int m_colorCandleUp = Color.GREEN;
    protected int m_colorCandleDown = Color.RED;

    @Override
    protected synchronized void draw(Canvas canvas) {
        // Same mapping as the bar chart: dmin at the bottom of the chart area, dmax at the top,
        // stepY pixels per unit.
        double dmax = getGroupMaxValue();
        double dmin = getGroupMinValue();
        double diffY = dmax - dmin;
        double stepY = m_chartHeight / diffY;

        int startIndex = getStartIndex(), endIndex = getEndIndex();
        if(startIndex == -1) startIndex = 0;
        if(endIndex == -1) endIndex = m_values.size() - 1;
        // An out-of-range start or end draws nothing at all, not even the frame.
        if(startIndex >= m_values.size() || endIndex >= m_values.size()) return;

        // offset
        final int x1 = m_offsetX, x2 = m_offsetX + m_width - m_chartYLabelW;
        final int y1 = m_offsetY, y2 = m_offsetY + m_height;
        // draw axis
        m_paint.setColor(m_colorAxis);
        canvas.drawLine(x1, y1, x1, y2 + 1, m_paint);
        canvas.drawLine(x2, y1, x2, y2 + 1, m_paint);
        canvas.drawLine(x1, y1, x2 + 1, y1, m_paint);
        canvas.drawLine(x1, y2, x2 + 1, y2, m_paint);

        // draw label
        if(m_values.size() > 0 && isEnableYLabel()) {
            m_paint.setColor(m_colorLabel);
            int maxNumY = m_chartHeight / (m_labelHeight * 3);
            // The label count is the range measured in steps of the last shown decimal, capped at
            // one label per three label heights; the labels then split the range evenly from dmin
            // upward.
            int numY = (int) Math.round(diffY / Math.pow(10,-getDecimalPlace()) - 0.5);
            if(numY > maxNumY) numY = maxNumY;
            double ypDiff = diffY / numY;

            double label_y = dmin;
            // Y
            for(int i = 0; i <= numY; i++) {
                float y = (float) ((float) m_chartOffsetY + m_chartHeight - (label_y - dmin) * stepY);
                canvas.drawLine(x2, y, x2 + 5, y, m_paint);
                m_paint.setAntiAlias(true);
                canvas.drawText(m_df.format(getYValue(y)), x2 + 7, y + (m_labelHeight / 2), m_paint);
                m_paint.setAntiAlias(false);

                if(isHorizontalGridShow()) {
                    m_paint.setColor(m_colorGrid);
                    canvas.drawLine(x1 + 1, y, x2, y, m_paint);
                    m_paint.setColor(m_colorLabel);
                }

                label_y += ypDiff;
            }
        }

        // draw display value
        if(m_displayYValue != null && m_displayYValue >= dmin && m_displayYValue <= dmax ) {
            drawYValue(canvas, x2, m_displayYValue);
        }
    }

    @Override
    protected synchronized void drawChart(Canvas canvas) {
        int startIndex = getStartIndex(), endIndex = getEndIndex();
        if(startIndex == -1) startIndex = 0;
        if(endIndex == -1) endIndex = m_values.size() - 1;
        if(startIndex >= m_values.size() || endIndex >= m_values.size() || m_values.size() <= 0)
            return;

        double dmax = getGroupMaxValue();
        double dmin = getGroupMinValue();
        double diffY = dmax - dmin;
        double stepY = m_chartHeight / diffY;

        float diffX = (float) (endIndex - startIndex);
        // Each visible index gets chartWidth / count pixels, and the candle body is drawn one
        // pixel narrower than its slot, leaving a gap between neighbours.
        float stepX = m_chartWidth / (1 + diffX);

        float xl = -1;          // last drawn x
        // Bodies need more than 4 pixels per slot. At 600 pixels that means fewer than 150 visible
        // candles; with more, each candle is a single high-low line.
        boolean bCandle = (stepX > 4);

        /**
         * how to draw candle stick
         *  high
         *   |
         *   |
         *  _______
         *  |     |
         *  |     |
         *  |_____|    open close
         *   |
         *   |
         *  low
         */
        for(int i = startIndex, k = 0; i <= endIndex; i++, k++) {
            float x = m_chartOffsetX + (k * stepX);
            if (x <= xl) continue;

            if(bCandle) {      // enough space, draw detail
                Double[] d = m_values.get(i);
                if(d == null) continue;
                double o = d[IDX_OPEN], h = d[IDX_HIGH], l = d[IDX_LOW], c = d[IDX_CLOSE];
                float yo = (float) (m_chartOffsetY + m_chartHeight - (o - dmin) * stepY);
                float yh = (float) (m_chartOffsetY + m_chartHeight - (h - dmin) * stepY);
                float yl = (float) (m_chartOffsetY + m_chartHeight - (l - dmin) * stepY);
                float yc = (float) (m_chartOffsetY + m_chartHeight - (c - dmin) * stepY);

                // offX centres the wick in the body width stepX - 1: with stepX 7 the body spans
                // x..x+6 and the wick sits at x+3.
                float offX = (stepX - 1) / 2;
                if(c >= o) {    // up
                    m_paint.setColor(m_colorCandleUp);
                    canvas.drawLine(x + offX, yh,  x + offX,  yl + 1, m_paint);
                    // For an up candle the close lies above the open on screen (yc < yo). A body
                    // less than one pixel tall is drawn as a horizontal line at the close, so it
                    // stays visible.
                    if(yo - yc < 1) {       // draw a line
                        canvas.drawLine(x, yc,  x + (stepX - 1),  yc, m_paint);
                    } else {        // draw a candle stick
                        // The + 1 makes the rectangle include the open row.
                        canvas.drawRect(x, yc,  x + (stepX - 1),  yo + 1, m_paint);
                    }
                } else {
                    m_paint.setColor(m_colorCandleDown);
                    // For a down candle the open lies above the close, so the body rectangle runs
                    // from yo to yc + 1.
                    canvas.drawLine(x + offX, yl,  x + offX,  yh, m_paint);
                    if(yc - yo < 1) {       // draw a line
                        canvas.drawLine(x, yc,  x + (stepX - 1),  yc, m_paint);
                    } else {        // draw a candle stick
                        canvas.drawRect(x, yo,  x + (stepX - 1),  yc + 1, m_paint);
                    }
                }

                xl = x;
            } else {
                Double[] d = m_values.get(i);
                if(d == null) continue;
                double o = d[IDX_OPEN], h = d[IDX_HIGH], l = d[IDX_LOW], c = d[IDX_CLOSE];
                float yh = (float) (m_chartOffsetY + m_chartHeight - (h - dmin) * stepY);
                float yl = (float) (m_chartOffsetY + m_chartHeight - (l - dmin) * stepY);

                // With narrow slots only a high-low line is drawn, in the up or down colour, and
                // equal open and close count as up.
                m_paint.setColor( c >= o ? m_colorCandleUp : m_colorCandleDown);
                canvas.drawLine(x, yh,  x,  yl + 1, m_paint);

                xl = x;
            }
        }
    }
}
