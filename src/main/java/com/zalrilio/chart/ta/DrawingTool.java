/*
 * Base for user-drawn tools on a parent iFXCanvas. setStart and setEnd store two anchor time/value
 * pairs, which stay null until set, and subclasses draw with their own Paint and color. Subclasses
 * decide selection from touch coordinates through setSelect, isSelected and clearSelect.
 */
package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class DrawingTool
{
	protected iFXCanvas m_parent;
	protected int m_colorTool = Color.WHITE;

	protected Long m_time1 = null;
	protected Long m_time2 = null;
	protected Double m_value1 = null;
	protected Double m_value2 = null;
	protected Double m_value3 = null;
	protected Double m_value4 = null;
	protected Paint m_paint = new Paint();

	abstract protected void draw(Canvas c);

	abstract protected boolean isSelected();

	abstract protected boolean setSelect(float x, float y);

	abstract protected boolean clearSelect();

	protected DrawingTool(iFXCanvas parent)
	{
		m_parent = parent;
	}

	protected void setStart(long a_time, double a_value)
	{
		m_time1 = a_time;
		m_value1 = a_value;
	}

	protected void setEnd(long a_time, double a_value)
	{
		m_time2 = a_time;
		m_value2 = a_value;
	}
}
