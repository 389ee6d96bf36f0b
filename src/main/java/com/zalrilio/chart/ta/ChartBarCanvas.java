/*
 * Stores open-high-low-close bars on top of the inherited line chart and draws them as OHLC bars
 * on an Android Canvas. Each bar is a Double[4] in m_values, and its open time sits at the same
 * index in m_times. A null entry marks an empty slot: it keeps its time but is skipped when
 * scaling and drawing. Adding, updating and removing keep the inherited max/min current, either by
 * feeding in high and low or by rescanning the visible range when an extreme may have been lost.
 * draw paints the frame, Y labels and marker value, and drawChart paints the bars themselves.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

public class ChartBarCanvas extends ChartLineCanvas {
    protected ChartBarCanvas(){
        super();
    }

    /**
     * Value for chart bar is a 4 dimension value: open, high, low, close
     */
    protected synchronized void addValue(double open, double high, double low, double close, long openTime) {
        // Only high and low are fed to updateMaxMin; open and close are not checked against the
        // extremes.
        m_values.add(new Double[]{open, high, low, close});
        m_times.add(openTime);
        updateMaxMin(high);
        updateMaxMin(low);
    }

    protected ChartBarCanvas(boolean alGreen){
        // Passing true makes the down colour green as well, so rising and falling bars share one
        // colour unless setColor changes it later.
        if (alGreen) m_colorBarDown = Color.GREEN;
    }

    protected synchronized void addEmptyValue(long openTime) {
        // A null value reserves the time slot without touching the extremes, and scaling and
        // drawing skip it.
        m_values.add(null);
        m_times.add(openTime);
    }

    protected synchronized void updateValue(int offset, double open, double high, double low, double close, long openTime) {
        // An offset equal to the size appends, so the newest bar can be streamed through this one
        // method; any other offset must already exist or List.set throws.
        if(offset == m_values.size()) {
            m_values.add(new Double[]{open, high, low, close});
            m_times.add(openTime);
            updateMaxMin(high);
            updateMaxMin(low);
        }
        else {
            Double[] oldValue = m_values.set(offset, new Double[]{open, high, low, close});
            m_times.set(offset, openTime);
            // If the replaced bar reached the current max or min, that extreme may no longer
            // exist, so the visible range is rescanned; otherwise widening with the new high and
            // low is enough. Example: max 20 came from the old bar and the new high is 18; without
            // the rescan max would stay 20.
            if(oldValue != null && (oldValue[IDX_HIGH] >= getMaxValue() || oldValue[IDX_LOW] <= getMinValue()) ) {
                updateMaxMinByRange(getStartIndex(), getEndIndex());
            } else {
                updateMaxMin(high);
                updateMaxMin(low);
            }
        }
    }

    protected synchronized void updateEmptyValue(int offset, long openTime) {
        if(offset == m_values.size()) {
            m_values.add(null);
            m_times.add(openTime);
        }
        else {
            Double[] oldValue = m_values.set(offset, null);
            m_times.set(offset, openTime);
            // Clearing a slot can only lose an extreme, so a rescan is needed only when the old
            // bar touched max or min; a null old value changes nothing.
            if( oldValue != null && (oldValue[IDX_HIGH] >= getMaxValue() || oldValue[IDX_LOW] <= getMinValue()) ) {
                updateMaxMinByRange(getStartIndex(), getEndIndex());
            }
        }
    }

    @Override
    protected synchronized void removeValue(int offset) {
        Double[] removedValue = m_values.remove(offset);
        m_times.remove(offset);
        // Removing a bar that held the max or min forces a rescan of the visible range, by the
        // same rule as for updates.
        if(removedValue != null && (removedValue[IDX_HIGH] >= getMaxValue() || removedValue[IDX_LOW] <= getMinValue())) {
            updateMaxMinByRange(getStartIndex(), getEndIndex());
        }
    }

    public enum COLOR_TYPE {
        AXIS, GRID, LABEL, CHARTLINE, BAR_UP, BAR_DOWN
    }
    protected int m_colorBarUp = Color.GREEN;
    protected int m_colorBarDown = Color.RED;
    /**
     * The axis, grid, label and chart-line colours are inherited fields; BAR_UP and BAR_DOWN set
     * the colours drawChart picks by comparing close to open.
     */
    protected void setColor(COLOR_TYPE type, int color) {
        switch (type) {
            case AXIS: m_colorAxis = color; break;
            case GRID: m_colorGrid = color; break;
            case LABEL: m_colorLabel = color; break;
            case CHARTLINE: m_colorChartLine = color; break;
            case BAR_UP: m_colorBarUp = color; break;
            case BAR_DOWN: m_colorBarDown = color; break;
        }
    }

    @Override
    protected boolean setRangeIndex(int start, int end) {
        // The extremes are recomputed for the new range so the vertical scale fits only the
        // visible bars; the returned flag comes from the rescan, not from the parent call.
        super.setRangeIndex(start, end);
        return updateMaxMinByRange(start, end);
    }


    @Override
    protected boolean updateMaxMinByRange(int start, int end) {
        // -1 means open-ended: a start of -1 becomes 0 and an end of -1 the last index, so with 10
        // values (-1, -1) scans 0..9.
        if(start == -1) start = 0;
        if(end == -1) end = m_values.size() - 1;

        boolean result = true;
        // An inverted or out-of-bounds range, such as start 5 and end 12 with 10 values, returns
        // false and leaves the current extremes as they were.
        if(start > end || start >= m_values.size() || end >= m_values.size()) {
            result = false;
        } else {
            // Extremes are cleared before the scan so a narrower range can lower max and raise
            // min; null slots contribute nothing.
            clearMaxMin();
            for(int i = start; i < m_values.size() && i <= end; i++) {
                Double[] d = m_values.get(i);
                if(d == null) continue;
                updateMaxMin(d[IDX_HIGH]);     // high
                updateMaxMin(d[IDX_LOW]);     // low
            }
        }

        return result;
    }

    @Override
    protected synchronized void draw(Canvas canvas) {
        // Scaling uses the group extremes, with dmin at the bottom of the chart area and dmax at
        // its top: with height 200 and range 10..20, stepY is 20 and value 15 lands 100 pixels
        // above the bottom.
        double dmax = getGroupMaxValue();
        double dmin = getGroupMinValue();
        double diffY = dmax - dmin;
        double stepY = m_chartHeight / diffY;

        int startIndex = getStartIndex(), endIndex = getEndIndex();
        if(startIndex == -1) startIndex = 0;
        if(endIndex == -1) endIndex = m_values.size() - 1;
        Log.v("TAG", String.valueOf("startIdx:" + startIndex + ", endIdx:" + endIndex + ", m_values.size():"+m_values.size()) );
        // Nothing, not even the frame, is drawn when the range lies past the stored values.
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
            // Labels are limited to one per three label heights, and otherwise there is one per
            // step of the last shown decimal. Range 0.5 with 2 decimals gives round(50 - 0.5) = 50
            // steps, capped to 10 when the chart is 300 high with labels 10 high, so ypDiff is
            // 0.05.
            int maxNumY = m_chartHeight / (m_labelHeight * 3);
            int numY = (int) Math.round(diffY / Math.pow(10,-getDecimalPlace()) - 0.5);
            if(numY > maxNumY) numY = maxNumY;
            double ypDiff = diffY / numY;

            double label_y = dmin;
            // Y
            for(int i = 0; i <= numY; i++) {
                float y = (float) ((float) m_chartOffsetY + m_chartHeight - (label_y - dmin) * stepY);
                canvas.drawLine(x2, y, x2 + 5, y, m_paint);
                m_paint.setAntiAlias(true);
                // The label text is read back from the pixel row through getYValue, so it shows
                // the value that row represents; anti-aliasing is on only while the text is drawn.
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
        // Returns early on an empty list or when the range lies past the stored values.
        if(startIndex >= m_values.size() || endIndex >= m_values.size() || m_values.size() <= 0)
            return;

        double dmax = getGroupMaxValue();
        double dmin = getGroupMinValue();
        double diffY = dmax - dmin;
        double stepY = m_chartHeight / diffY;

        float diffX = (float) (endIndex - startIndex);
        // Each visible index gets an equal slot, and the count is end - start + 1: 100 visible
        // bars on 600 pixels give stepX 6.
        float stepX = m_chartWidth / (1 + diffX);

        float xl = -1;          // last drawn x
        // Slots wider than 3 pixels get the full bar with open and close ticks; narrower ones,
        // e.g. 300 bars on 600 pixels with stepX 2, get only a high-low line.
        boolean bBar = (stepX > 3);

        /**
         * how to draw a bar: a vertical line from high to low,
         * a tick on the left at open and a tick on the right at close
         */
        for(int i = startIndex, k = 0; i <= endIndex; i++, k++) {
            float x = m_chartOffsetX + (k * stepX);
            // A slot whose x does not move past the last drawn x is skipped, so at most one bar is
            // drawn per x position.
            if (x <= xl) continue;

            if(bBar) {      // enough space, draw detail
                Double[] d = m_values.get(i);
                if(d == null) continue;
                double o = d[IDX_OPEN], h = d[IDX_HIGH], l = d[IDX_LOW], c = d[IDX_CLOSE];
                float yo = (float) (m_chartOffsetY + m_chartHeight - (o - dmin) * stepY);
                float yh = (float) (m_chartOffsetY + m_chartHeight - (h - dmin) * stepY);
                float yl = (float) (m_chartOffsetY + m_chartHeight - (l - dmin) * stepY);
                float yc = (float) (m_chartOffsetY + m_chartHeight - (c - dmin) * stepY);

                float offX = stepX / 2;
                // A close equal to the open counts as up. The vertical line sits at mid-slot, the
                // open tick runs from the slot's left edge to the middle, and the close tick runs
                // from the middle to its right edge.
                m_paint.setColor( c >= o ? m_colorBarUp : m_colorBarDown);
                // The + 1 on the low end lengthens the line by a pixel, so a bar whose high equals
                // its low still leaves a mark.
                canvas.drawLine(x + offX, yh,  x + offX,  yl + 1, m_paint);
                canvas.drawLine(x, yo,  x + offX,  yo, m_paint);        // open
                canvas.drawLine(x + offX, yc,  x + stepX,  yc, m_paint); // close

                xl = x;
            } else {
                Double[] d = m_values.get(i);
                if(d == null) continue;
                double o = d[IDX_OPEN], h = d[IDX_HIGH], l = d[IDX_LOW], c = d[IDX_CLOSE];
                float yh = (float) (m_chartOffsetY + m_chartHeight - (h - dmin) * stepY);
                float yl = (float) (m_chartOffsetY + m_chartHeight - (l - dmin) * stepY);

                m_paint.setColor( c >= o ? m_colorBarUp : m_colorBarDown);
                canvas.drawLine(x, yh,  x,  yl + 1, m_paint);

                xl = x;
            }
        }
    }

}
