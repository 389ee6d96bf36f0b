/*
 * Draws a single-series line chart and its overlays on an Android Canvas: a framed plot with Y
 * labels and grid, extra line series, a shaded high/low band, bars, dots and a highlighted Y
 * value. Each data point is a four-slot array in which only the close slot is meaningful, and a
 * time list is kept index-aligned with it. addValue, updateValue and removeValue keep the running
 * max/min current, rescanning the visible range when an old extreme may have been lost. setRect
 * must run before drawing because it measures the label height, and setChartRect then places the
 * plot area inside that rectangle. Every draw method maps a point at position i of the visible
 * range to x = chart left + stepX * i and y = chart bottom - stepY * (value - group min).
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.DecimalFormat;
import java.util.Vector;

public class ChartLineCanvas extends iFXCanvas
{
	/**
	 * Selects which of the four color fields setColor overwrites.
	 */
	public enum COLOR_TYPE
	{
		AXIS, GRID, LABEL, CHARTLINE
	};

	// store color property
	protected int m_colorAxis = Color.WHITE;
	protected int m_colorGrid = Color.rgb(80, 80, 80);
	protected int m_colorLabel = Color.WHITE;
	protected int m_colorChartLine = Color.GREEN;

	/**
	 * Pixel height of the digits "1234567890" at the current font size, set by resetTextMetrics.
	 * It sets the minimum spacing between Y labels, the baseline offset that centers label text on
	 * its tick, and the height of the highlight box.
	 */
	protected int m_labelHeight;
	protected boolean bShiftDown = false;
	protected double nShiftDownRate = 0;
	protected double nShiftUpRate = 1;

	final int SAME;
	final int UPPER;
	final int LOWER;
	final int ALL;

	/**
	 * Formats Y labels and the highlight label. It starts with no decimals and is rebuilt by
	 * setDecimalPlace.
	 */
	protected DecimalFormat m_df;

	protected ChartLineCanvas()
	{
		SAME = 0;
		UPPER = 1;
		LOWER = 2;
		ALL = 3;
		m_df = new DecimalFormat("####0"); // default
	}

	/*
	 * Reset text metrics when reset chart font size
	 */
	protected void resetTextMetrics()
	{
		// Measures digits only, so the height fits numeric labels. The text size is the Parameter
		// font size times scaledDensity, so it follows the system font scale. Bounds top is
		// negative above the baseline, hence the abs of bottom minus top.
		Rect bounds = new Rect();
		String txt = "1234567890";
		m_paint.setTextSize(Parameter.getFontSize()
				* m_res.getDisplayMetrics().scaledDensity);
		m_paint.getTextBounds(txt, 0, txt.length(), bounds);
		m_labelHeight = Math.abs(bounds.bottom - bounds.top);
	}

	/*
	 * Add a number to data list, number can be null
	 * if number is null, then a null will be add to m_values vector
	 * if number is not null, a Double[] object which contain value:
	 * open = -1, high = -1, low = -1, last = number will be add to m_values
	 * vector
	 */
	protected synchronized void addValue(Double number, long time)
	{
		// The open, high and low slots get -1 and only IDX_CLOSE is read here. A null entry keeps
		// a gap in the series and is skipped by max/min. A time is appended in both cases so
		// m_values and m_times stay the same length.
		if (number != null)
		{
			// This is a chart line, so only last value have data
			m_values.add(new Double[] { -1.0, -1.0, -1.0, number });
		} else
		{
			m_values.add(null);
		}

		m_times.add(time);
		if (number != null)
			updateMaxMin(number);

	}

	/*
	 * Update number to data list, so this method require index number, number
	 * can be null. if index == size of m_values, we just need add new value to
	 * the m_value vector
	 */
	protected synchronized void updateValue(int idx, Double number, long time)
	{
		// Appending at idx == size works like addValue. A larger idx reaches Vector.set, which
		// throws.
		if (idx == m_values.size())
		{
			if (number != null)
			{
				m_values.add(new Double[] { -1.0, -1.0, -1.0, number });
				updateMaxMin(number);
			} else
			{
				m_values.add(null);
			}
			m_times.add(time);

		} else
		{// ex: replace value at idx position with new number
			Double[] old;
			if (number != null)
			{
				old = m_values.set(idx, new Double[] { -1.0, -1.0, -1.0, number });
				// The new number can only widen max/min here. Narrowing after losing an old
				// extreme is left to the rescan below, which clears and recomputes, so it includes
				// this number when idx is in range.
				updateMaxMin(number);
			} else
			{
				old = m_values.set(idx, null);
			}
			m_times.set(idx, time);
			// A replaced value that held the max or min requires a rescan of the current range.
			if (old != null
					&& ((old[IDX_CLOSE] >= getMaxValue()) || (old[IDX_CLOSE] <= getMinValue())))
				updateMaxMinByRange(getStartIndex(), getEndIndex());
		}
	}

	protected synchronized void removeValue(int idx)
	{
		// Both lists shift later entries left by one, keeping them aligned. The >= and <= checks
		// also catch a value equal to the extreme, e.g. removing 10 when max is 10, since it may
		// have been the only 10.
		Double[] old = m_values.remove(idx);
		m_times.remove(idx);

		/*
		 * If the removed value was the current max or min, recompute max and
		 * min over the current range
		 */
		if (old != null)
		{
			if ((old[IDX_CLOSE] >= getMaxValue()) || (old[IDX_CLOSE] <= getMinValue()))
				updateMaxMinByRange(getStartIndex(), getEndIndex());
		}
	}

	/*
	 * Set color of something
	 */
	protected void setColor(COLOR_TYPE type, int color)
	{
		switch (type)
		{
		case AXIS:
			m_colorAxis = color;
			break;
		case GRID:
			m_colorGrid = color;
			break;
		case LABEL:
			m_colorLabel = color;
			break;
		case CHARTLINE:
			m_colorChartLine = color;
			break;
		default:
			break;
		}
	}

	/**
	 * Width of the label column on the right. draw subtracts it from m_width to place the right
	 * axis.
	 */
	protected void setYLabelBorder(int chartYLabelW)
	{
		m_chartYLabelW = chartYLabelW;
	}

	/**
	 * Null means no highlighted value. draw shows it only when it lies within the group min..max.
	 */
	protected Double m_displayYValue;
	protected int m_colorBGDisplayYValue;
	protected int m_colorFGDisplayYValue;

	/*
	 * Set the Y value to highlight and its colors
	 */
	protected void setDisplayYValue(Double displayYVlaue, int colorBG,
			int colorFG)
	{

		m_displayYValue = displayYVlaue;
		m_colorBGDisplayYValue = colorBG;
		m_colorFGDisplayYValue = colorFG;
	}

	/*
	 * Clear the highlighted Y value
	 */
	protected void clearDisplayYValue()
	{
		m_displayYValue = null;
		m_colorBGDisplayYValue = 0;
		m_colorFGDisplayYValue = 0;
	}

	/*
	 * Set everything Reset text metrics when reset size
	 */
	@Override
	protected void setRect(int offset_x, int offset_y, int width, int height)
	{
		// Text metrics are re-measured on every resize so m_labelHeight follows the current font
		// size.
		m_offsetX = offset_x;
		m_offsetY = offset_y;
		m_width = width;
		m_height = height;

		resetTextMetrics();
	}

	/*
	 * Set chart offset_x and offset_y, chart width and height do not touch
	 * border
	 */
	@Override
	protected void setChartRect(int offset_x, int offset_y, int chart_w,
			int chart_h)
	{
		// The extra 1 keeps the plot inside the frame line that draw paints at
		// m_offsetX/m_offsetY. E.g. m_offsetX 10 and offset_x 4 give a plot left edge of 15.
		m_chartOffsetX = m_offsetX + 1 + offset_x;
		m_chartOffsetY = m_offsetY + 1 + offset_y;
		m_chartWidth = chart_w;
		m_chartHeight = chart_h;
	}

	/*
	 * Set the range and recompute max and min for it
	 */
	@Override
	protected boolean setRangeIndex(int startIdx, int endIdx)
	{
		// The return value tells whether the range fit the data and max/min were recomputed.
		super.setRangeIndex(startIdx, endIdx);
		return updateMaxMinByRange(startIdx, endIdx);
	}

	/**
	 * -1 means an open end: start at 0 or end at the last element. For an empty list the end
	 * becomes -1, so 0 <= -1 fails and false is returned with max/min untouched. Otherwise max/min
	 * is cleared first, so values outside the range stop counting, and null entries are skipped.
	 */
	protected boolean updateMaxMinByRange(int startIdx, int endIdx)
	{
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = m_values.size() - 1;

		if (startIdx <= endIdx && startIdx < m_values.size()
				&& endIdx < m_values.size())
		{

			clearMaxMin();
			for (int i = startIdx; i < m_values.size() && i <= endIdx; i++)
			{
				Double[] value = m_values.get(i);
				if (value != null)
					updateMaxMin(value[IDX_CLOSE]);
			}
			return true;
		}
		return false;
	}

	/**
	 * Same scan over an external list. Passing clearmaxmin false adds the list into the current
	 * max/min instead of replacing it, so several series can be merged by calling this in turn.
	 */
	protected boolean updateMaxMinByRange(Vector<Double> values,
			int startIdx, int endIdx, boolean clearmaxmin)
	{
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = values.size() - 1;

		if (startIdx <= endIdx && startIdx < values.size()
				&& endIdx < values.size())
		{

			if (clearmaxmin)
				clearMaxMin();

			for (int i = startIdx; i < values.size() && i <= endIdx; i++)
			{
				Double value = values.get(i);
				if (value != null)
					updateMaxMin(value);
			}
			return true;
		}
		return false;

	}

	/*
	 * Set number of decimal places for show value on chart
	 */
	@Override
	protected void setDecimalPlace(int decimalPlace)
	{
		// Appends ".0" then one "0" per further place. E.g. 2 gives "####0.00", and 0 keeps
		// "####0".
		super.setDecimalPlace(decimalPlace);
		String format = "####0";
		for (int i = 0; i < decimalPlace; i++)
		{
			if (i == 0)
				format = format.concat(".0");
			else
				format = format.concat("0");
		}
		m_df = new DecimalFormat(format);
	}

	/**
	 * Frame, Y labels, grid and highlight use the group max/min, and stepY is pixels per value
	 * unit. E.g. a chart height of 100 with min 1.0 and max 2.0 gives stepY 100.
	 */
	@Override
	/*
	 * Draw bgChartAndY axis and label
	 */
	protected synchronized void draw(Canvas c)
	{

		// get the group chart max value and min value
		double dmax = getGroupMaxValue();
		double dmin = getGroupMinValue();
		double diffY = dmax - dmin;
		double stepY = m_chartHeight / diffY;

		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		// -1 start or end means the range is open on that side, as in updateMaxMinByRange.
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = m_values.size() - 1;

		// A range past the data ends drawing before anything, even the frame.
		if (startIdx >= m_values.size() || endIdx >= m_values.size())
			return;

		// ////// Draw bounding rectangle ////////////////////////////////////
		float numOfPoints = (endIdx - startIdx);
		float stepX = m_chartWidth / (1 + numOfPoints);

		// x2 is the right axis, just left of the label column. The +1 on each line end makes the
		// corner pixels fill in.
		int x1 = m_offsetX;
		int x2 = m_offsetX + m_width - m_chartYLabelW;
		int y1 = m_offsetY;
		int y2 = m_offsetY + m_height;

		m_paint.setColor(m_colorAxis);
		c.drawLine(x1, y1, x1, y2 + 1, m_paint); // left
		c.drawLine(x2, y1, x2, y2 + 1, m_paint); // right
		c.drawLine(x1, y1, x2 + 1, y1, m_paint); // top
		c.drawLine(x1, y2, x2 + 1, y2, m_paint); // bottom

		// //// Draw Y label & grid ///////////////////////////////////////////
		if (m_values.size() > 0 && isEnableYLabel())
		{
			m_paint.setColor(m_colorLabel);

			// maxNumY allows at most one label per three label heights. numY counts the smallest
			// displayable units (10^-decimals) in diffY, rounded down by the -0.5. E.g. diffY
			// 0.0375 with 2 decimals gives round(3.25) = 3 intervals. A height of 300 with labels
			// 10 px tall gives a cap of 10.
			int maxNumY = (m_chartHeight / (m_labelHeight * 3));
			int numY = (int) (Math.round(diffY
					/ Math.pow(10, -getDecimalPlace()) - 0.5));

			if (numY > maxNumY)
				numY = maxNumY;

			// The loop draws numY + 1 ticks from dmin up to dmax, ypDiff apart in value.
			double ypDiff = diffY / numY;
			double label_y = dmin;

			int labelY;

			for (int i = 0; i <= numY; i++)
			{
				// The text comes from getYValue of the integer pixel row, not from label_y
				// directly.
				labelY = (int) (m_chartOffsetY + m_chartHeight - stepY
						* (label_y - dmin));
				c.drawLine(x2, labelY, x2 + 5, labelY, m_paint);
				// Anti-aliasing is on only while text is drawn, so ticks and grid lines are drawn
				// without it.
				m_paint.setAntiAlias(true);
				c.drawText(m_df.format(getYValue(labelY)), x2 + 7, labelY
						+ (m_labelHeight / 2), m_paint);
				m_paint.setAntiAlias(false);

				if (isHorizontalGridShow())// Draw grid
				{
					// The grid color is set and then restored so the next tick and label use the
					// label color.
					m_paint.setColor(m_colorGrid);
					c.drawLine(x1 + 1, labelY, x2, labelY, m_paint);
					m_paint.setColor(m_colorLabel);
				}

				label_y = label_y + ypDiff;
			}
		}

		// The highlight is drawn last, so it sits above the grid and labels.
		if (m_displayYValue != null && m_displayYValue >= dmin
				&& m_displayYValue <= dmax)
			drawYValue(c, x2, m_displayYValue);

	}

	protected synchronized void drawBackChart(Canvas c)
	{
	}

	/*
	 * Draw chart line
	 */
	protected synchronized void drawChart(Canvas c)
	{
		// Each visible point gets its own stepX-wide column. E.g. width 200 and range 0..9 give 10
		// points, stepX 20 and x offsets 0, 20, ..., 180.
		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = m_values.size() - 1;

		if (startIdx >= m_values.size() || endIdx >= m_values.size())
			return;

		if (m_values.size() <= 0)
			return;

		// get the group chart max value and min value
		double dmax = getGroupMaxValue();
		double dmin = getGroupMinValue();

		double diffY = dmax - dmin;
		double stepY = m_chartHeight / diffY;

		float numOfPoints = (endIdx - startIdx + 1);
		float stepX = m_chartWidth / numOfPoints;

		m_paint.setColor(this.m_colorChartLine);
		m_paint.setAntiAlias(true);
		float oldX = -1;
		float oldY = -1;
		float x, y;
		Double[] value;
		int idx = 0;
		for (int k = startIdx; k <= endIdx; k++)
		{
			x = stepX * idx + m_chartOffsetX;

			// A point is only handled when its x lies right of the last handled x.
			if (x > oldX)
			{
				value = m_values.get(k);
				if (value != null)
				{
					// E.g. chart top 20, height 100, dmin 1.0, stepY 100: close 1.25 maps to y =
					// 20 + 100 - 25 = 95.
					y = (float) (m_chartOffsetY + m_chartHeight - stepY * ((double) value[IDX_CLOSE] - dmin));
					// The first non-null point only records its position. A null entry moves oldX
					// but not oldY, so the next segment starts at the null entry's x at the
					// previous value's height. Segment ends are drawn one pixel lower.
					if (oldX != -1 && oldY != -1)
						c.drawLine(oldX, oldY, x, y + 1, m_paint);
					oldY = y;
				}
				oldX = x;
			}

			idx++;

		}
		m_paint.setAntiAlias(false);

	}

	/*
	 * Draw chart line
	 */
	protected synchronized void drawLineChart(Canvas c, Vector<Double> values,
			int color)
	{
		double dmax = getGroupMaxValue();
		double dmin = getGroupMinValue();

		double diffY = dmax - dmin;
		double stepY = (double) m_chartHeight / diffY;

		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = values.size() - 1;

		if (startIdx >= values.size() || endIdx >= values.size())
			return;

		float numOfPoints = (endIdx - startIdx + 1);
		float stepX = (float) m_chartWidth / numOfPoints;

		if (values.size() <= 0)
			return;

		m_paint.setColor(color);
		m_paint.setAntiAlias(true);
		float oldX = -1;
		float oldY = -1;
		float x, y;
		Double value;
		int idx = 0;
		for (int k = startIdx; k <= endIdx; k++)
		{
			x = stepX * idx + m_chartOffsetX;
			if (x > oldX)
			{
				value = values.get(k);
				if (value != null)
				{
					y = (float) (m_chartOffsetY + m_chartHeight - stepY * (value - dmin));
					if (oldX != -1 && oldY != -1)
						c.drawLine(oldX, oldY, x, y + 1, m_paint);
					oldY = y;
				}
				oldX = x;
			}
			idx++;
		}

		m_paint.setAntiAlias(false);
	}

	/*
	 * Draw chart shade
	 */
	public void drawShadeChart(Canvas c,
			Vector<FXRangeChartData> values,int color)
	{
		if (values == null || values.isEmpty())
			return;

		double dmax = getGroupMaxValue();
		double dmin = getGroupMinValue();

		double diffY = dmax - dmin;
		double stepY = (double) m_chartHeight / diffY;

		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = values.size() - 1;

		if (startIdx >= values.size() || endIdx >= values.size())
			return;

		float numOfPoints = (endIdx - startIdx + 1);
		float stepX = (float) m_chartWidth / numOfPoints;

		if (values.size() <= 0)
			return;

		m_paint.setColor(color);
		m_paint.setAntiAlias(true);
		m_paint.setStyle(Paint.Style.FILL);
		float oldX = -1;
		float oldY = -1;
		float x, y;
		int idx = 0;
		Path path = new Path();
		path.reset();
		// startX is the first drawn point's x, where the backward pass stops.
		float startX = -1;
		// upper edge along the high values
		for (int k = startIdx; k <= endIdx; k++)
		{
			x = stepX * idx + m_chartOffsetX;
			if (x > oldX)
			{
				FXRangeChartData cur = values.get(k);
				if (cur != null)
				{
					y = (float) (m_chartOffsetY + m_chartHeight - stepY * (cur.High - dmin));
					if (oldX != -1 && oldY != -1)
						path.lineTo(x, y);
					else
					{
						path.moveTo(x, y);
						startX = x;
					}
					oldY = y;
				}
				oldX = x;
			}
			idx++;
		}

		// lower edge back along the low values
		for (int j = endIdx; j >= startIdx; j--)
		{
			// After the forward loop idx equals the point count, so decrementing first gives the
			// last column. oldX then equals that x, so x <= oldX holds on each step leftward.
			idx--;
			x = stepX * idx + m_chartOffsetX;
			if (x <= oldX)
			{
				FXRangeChartData cur2 = values.get(j);
				if (cur2 != null)
				{
					y = (float) (m_chartOffsetY + m_chartHeight - stepY * (cur2.Low - dmin));
					path.lineTo(x, y);
				}
				oldX = x;
			}

			// Filling treats the contour as closed, joining the last Low point back to the first
			// High point.
			if (x == startX)
			{
				break;
			}
		}

		c.drawPath(path, m_paint);
		m_paint.setAntiAlias(false);
	}

	/*
	 * Draw volume chart of chart line or candle stick
	 */
	protected synchronized void drawVolumeChart(Canvas c,
			Vector<Double> values, int color)
	{
		// Draws one bar per value from relativePt, the pixel row of value 0 (bottom - stepY * (0 -
		// dmin)), up or down to the value. A value on that row gets a line. barWidth leaves a
		// one-pixel gap, e.g. stepX 5 gives bars 4 wide, and never goes below 1.
		if (values == null || values.isEmpty())
			return;

		double dmax = getGroupMaxValue();
		double dmin = getGroupMinValue();

		double diffY = dmax - dmin;
		double stepY = (double) m_chartHeight / diffY;

		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = values.size() - 1;

		if (startIdx >= values.size() || endIdx >= values.size())
			return;

		float numOfPoints = endIdx - startIdx + 1;
		float stepX = (float) m_chartWidth / numOfPoints;

		m_paint.setColor(color);
		m_paint.setAntiAlias(true);
		float barWidth = Math.max(1, stepX - 1);
		float x, y;
		int idx = 0;
		float relativePt = (float) (m_chartOffsetY + m_chartHeight + (dmin *
				stepY));

		for (int k = startIdx; k <= endIdx; k++)
		{
			x = stepX * idx + m_chartOffsetX;

			if (values.get(k) != null)
			{
				Double value = values.get(k);
				if (value != null)
				{
					y = (float) (m_chartOffsetY + m_chartHeight -
							(stepY * (value - dmin)));
					if (y > relativePt)
						c.drawRect(x, relativePt, x + barWidth, y, m_paint);
					else if (y < relativePt)
						c.drawRect(x, y, x + barWidth, relativePt, m_paint);
					else
						c.drawLine(x, y, x + barWidth, y, m_paint);
				}
			}
			idx++;
		}

		m_paint.setAntiAlias(false);
	}

	/*
	 * Draw dot chart of chart line or candle sticks, using to chart volume
	 */
	protected synchronized void drawDotChart(Canvas c, Vector<Double> values,
			int color)
	{
		// Marks each non-null value with a 2 by 2 pixel square. Unlike the line methods there is
		// no x > oldX check, so every point in range is drawn.
		double dmax = getGroupMaxValue();
		double dmin = getGroupMinValue();

		double diffY = dmax - dmin;
		double stepY = (double) m_chartHeight / diffY;

		int startIdx = getStartIndex();
		int endIdx = getEndIndex();
		if (startIdx == -1)
		{
			startIdx = 0;
		}
		if (endIdx == -1)
			endIdx = values.size() - 1;

		if (startIdx >= values.size() || endIdx >= values.size())
			return;

		float numOfPoints = (endIdx - startIdx + 1);
		float stepX = (float) m_chartWidth / numOfPoints;

		if (values.size() <= 0)
			return;

		m_paint.setColor(color);
		m_paint.setAntiAlias(true);
		float x, y;
		Double value;
		int idx = 0;
		for (int k = startIdx; k <= endIdx; k++)
		{
			x = stepX * idx + m_chartOffsetX;

			value = values.get(k);
			if (value != null)
			{
				y = (float) (m_chartOffsetY + m_chartHeight - (stepY * (value - dmin)));
				c.drawRect(x, y - 1, x + 2, y + 1, m_paint);
			}
			idx++;
		}

		m_paint.setAntiAlias(false);
	}

	/*
	 * Draw critical value on chart, using to show the target value where user
	 * need
	 */
	public void drawYValue(Canvas c, int x, double yValue)
	{
		// getY converts the value to a pixel row. A 5-pixel tick is drawn in the background color,
		// then a rounded box starting at the tick end, 3 px taller than the text on each side and
		// labelWidth + 7 wide. The text goes at x + 7 in the foreground color, with its baseline
		// half a label height below the row. Not synchronized.
		int labelX = x;
		Float labelY = getY(yValue);

		String txtlabel = m_df.format(yValue);
		Rect bounds = new Rect();
		m_paint.getTextBounds(txtlabel, 0, txtlabel.length(), bounds);
		int labelWidth = Math.abs(bounds.right - bounds.left);

		m_paint.setAntiAlias(false);
		m_paint.setColor(m_colorBGDisplayYValue);
		c.drawLine(labelX, labelY, labelX + 5, labelY, m_paint);
		m_paint.setAntiAlias(true);

		RectF newRect = new RectF();
		newRect.set(labelX + 5,
				labelY.floatValue() - (m_labelHeight / 2) - 3, labelX + 5 + 7
						+ labelWidth, labelY.floatValue() + m_labelHeight / 2 + 3);

		c.drawRoundRect(newRect, 3, 3, m_paint);

		m_paint.setColor(m_colorFGDisplayYValue);
		c.drawText(txtlabel, labelX + 7, labelY + m_labelHeight / 2, m_paint);
		m_paint.setAntiAlias(false);
	}

}
