/*
 * Draws a retracement tool: a diagonal line between two anchors given in chart time and value, and
 * one horizontal line per ratio in a six-entry table, each labelled with its ratio as a
 * percentage. The parent converts the anchors to pixels on every draw, so the tool follows the
 * chart. Ratios are read and replaced one slot at a time through the LEVEL enum. A flag fixed at
 * construction decides whether level lines stop at the rightmost anchor or run to the chart's
 * right edge.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Rect;

public class DrawingToolRetracement extends DrawingToolLine
{	
	/**
	 * When true, level lines and their labels reach the right edge of the chart area instead of
	 * ending at the rightmost anchor.
	 */
	private boolean m_bExtendToEnd;
	
	private static final double FIBONACCI_LEVEL1 = 0.0;
	private static final double FIBONACCI_LEVEL2 = 0.236;
	private static final double FIBONACCI_LEVEL3 = 0.382;
	private static final double FIBONACCI_LEVEL4 = 0.5;
	private static final double FIBONACCI_LEVEL5 = 0.618;
	private static final double FIBONACCI_LEVEL6 = 1.0;
	
	/**
	 * Names the slots of m_levels in declaration order, ONE for index 0 through SIX for index 5.
	 */
	protected enum LEVEL
	{
		ONE,
		TWO,
		THREE,
		FOUR,
		FIVE,
		SIX
	}
	/**
	 * Ratios of the anchors' vertical span, ascending from 0 to 1. Each instance gets its own
	 * array, so setLevel changes only this tool.
	 */
	private double[] m_levels = {FIBONACCI_LEVEL1, FIBONACCI_LEVEL2, FIBONACCI_LEVEL3,
	        					 	FIBONACCI_LEVEL4, FIBONACCI_LEVEL5, FIBONACCI_LEVEL6};
	
	public DrawingToolRetracement(iFXCanvas parent)
	{
		this(parent, false);
	}

	public DrawingToolRetracement(iFXCanvas parent, boolean bExtendToEnd)
	{
		super(parent);
		
		m_bExtendToEnd = bExtendToEnd;
	}
	
	public boolean isExtendToEnd()
	{
		return m_bExtendToEnd;
	}
	
	public double getLevel(LEVEL level)
	{
		double value = 0;
		switch (level)
		{
		case ONE:
		{
			value = m_levels[0];
			break;
		}
		case TWO:
		{
			value = m_levels[1];
			break;
		}
		case THREE:
		{
			value = m_levels[2];
			break;
		}
		case FOUR:
		{
			value = m_levels[3];
			break;
		}
		case FIVE:
		{
			value = m_levels[4];
			break;
		}
		case SIX:
		{
			value = m_levels[5];
			break;
		}
		}
		
		return value;
	}
	
	public void setLevel(LEVEL level, double value)
	{
		switch (level)
		{
		case ONE:
		{
			m_levels[0] = value;
			break;
		}
		case TWO:
		{
			m_levels[1] = value;
			break;
		}
		case THREE:
		{
			m_levels[2] = value;
			break;
		}
		case FOUR:
		{
			m_levels[3] = value;
			break;
		}
		case FIVE:
		{
			m_levels[4] = value;
			break;
		}
		case SIX:
		{
			m_levels[5] = value;
			break;
		}
		}
	}
	
	@Override
	protected void draw(Canvas c)
	{	
		// Nothing is drawn until both anchors have a time and a value. An x the parent cannot map
		// also skips drawing, and both checks return before save, so the canvas stack stays
		// balanced.
		if (m_time1 == null || m_time2 == null || m_value1 == null || m_value2 == null)
			return;
		
		m_startX = m_parent.getX(m_time1);
		m_startY = m_parent.getY(m_value1);
		m_stopX = m_parent.getX(m_time2);
		m_stopY = m_parent.getY(m_value2);
		
		if (m_startX == null || m_stopX == null)
			return;
		
		c.save();

		m_paint.setColor(m_colorTool);
		
		// The clip leaves out the y-label column on the right, so lines and labels cannot paint
		// over the price axis; restore at the end removes it.
		c.clipRect(m_parent.m_offsetX,
        			m_parent.m_offsetY,
        			m_parent.m_offsetX + m_parent.m_width - m_parent.m_chartYLabelW,
        			m_parent.m_offsetY + m_parent.m_height);
		
		c.drawLine(m_startX, m_startY, m_stopX, m_stopY, m_paint);
		
		// Screen y grows downward, and in both branches level 0 lands on the second anchor's y and
		// level 1 on the first's. With startY 100 and stopY 300, bDrawUp is true and diffy is 200,
		// so 0.236 maps to 300 - 47.2 = 252.8.
		boolean bDrawUp = true;
		if (m_stopY < m_startY)
			bDrawUp = false;
		
		float minx = Math.min(m_startX, m_stopX);
		float miny = Math.min(m_startY, m_stopY);
		float maxx = Math.max(m_startX, m_stopX);
		float maxy = Math.max(m_startY, m_stopY);
		float diffy = maxy - miny;

		Rect bounds = new Rect();
		
		for (int i = 0; i < m_levels.length; ++i)
		{
			double level;
			if (bDrawUp)
				level = m_levels[i];
			else
				level = m_levels[m_levels.length-i-1];
			
			float y;
			if (bDrawUp)
				y = (float)(maxy - level*diffy);
			else
				y = (float)(miny + level*diffy);
			
			c.drawLine(minx, y, maxx, y, m_paint);
			
			if (m_bExtendToEnd)
				c.drawLine(minx, y, m_parent.m_chartOffsetX + m_parent.m_chartWidth + 1, y, m_paint);
			else
				c.drawLine(minx, y, maxx, y, m_paint);
			
			String s;
			// (will get 0.0, 23.6, 38.2, ...)
	        if (((1000.0*level) % 10.0) == 0.0)
	        	s = String.valueOf(((int)Math.round(1000.0*level))/10);
	        else
	        	s = String.valueOf(Math.round(1000.0*level)/10.0);

			m_paint.getTextBounds(s, 0, s.length(), bounds);
			int nStrLen = bounds.right - bounds.left;
			
			// Labels are right-aligned to where the level line ends, using the measured text
			// width.
			float x;
			if (m_bExtendToEnd)
			{
				if (maxx >= minx)
					x = m_parent.m_chartOffsetX + m_parent.m_chartWidth + 1 - nStrLen;
				else
					x = maxx;
			}
			else
			{
				if (maxx >= minx)
					x = maxx - nStrLen;
				else
					x = maxx;
			}

			// The baseline sits one pixel above the level line so the text rests on it.
			c.drawText(s, x, y - 1, m_paint);
		}
		
		// A selected tool shows a small square, 3 pixels each way, around each anchor as a handle.
		if (m_selectedArea != SELECTED_AREA.NONE)
		{
			float hboxsize = 3;
			
			c.drawLine(m_startX-hboxsize, m_startY-hboxsize, m_startX+hboxsize, m_startY-hboxsize, m_paint);				
			c.drawLine(m_startX-hboxsize, m_startY+hboxsize, m_startX+hboxsize, m_startY+hboxsize, m_paint);
			c.drawLine(m_startX-hboxsize, m_startY-hboxsize, m_startX-hboxsize, m_startY+hboxsize+1, m_paint);				
			c.drawLine(m_startX+hboxsize, m_startY-hboxsize, m_startX+hboxsize, m_startY+hboxsize+1, m_paint);	

			c.drawLine(m_stopX-hboxsize, m_stopY-hboxsize, m_stopX+hboxsize, m_stopY-hboxsize, m_paint);				
			c.drawLine(m_stopX-hboxsize, m_stopY+hboxsize, m_stopX+hboxsize, m_stopY+hboxsize, m_paint);
			c.drawLine(m_stopX-hboxsize, m_stopY-hboxsize, m_stopX-hboxsize, m_stopY+hboxsize+1, m_paint);				
			c.drawLine(m_stopX+hboxsize, m_stopY-hboxsize, m_stopX+hboxsize, m_stopY+hboxsize+1, m_paint);					
		}

		c.restore();
	}	
}
