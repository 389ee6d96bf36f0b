package com.zalrilio.chart.ta;

import android.graphics.Canvas;

/**
 * Draws a base line plus three fan lines from the start point to stop's X. Each fan line's Y is
 * moved back toward start by a level fraction of the vertical span.
 */
public
class DrawingToolFanLines extends DrawingToolLine
{
	// default fibonacci levels value
	final static private double  FIBONACCI_LEVEL1 = 0.382;
	final static private double  FIBONACCI_LEVEL2 = 0.500;
	final static private double  FIBONACCI_LEVEL3 = 0.618;

	// level value field
	private   double[]            m_levels = new double[] {FIBONACCI_LEVEL1,FIBONACCI_LEVEL2,FIBONACCI_LEVEL3};

	/**
	 * Constructor
	 * <p><div class="fragment"><pre>
	 * iFXCanvas parent = (iFXCanvas)findViewById(R.id.ChartCanvas);
	 * DrawingToolFanLines dt = new DrawingToolFanLines( parent );
	 * </pre></div><p>
	 * @param parent iFXCanvas
	 */
	public
	DrawingToolFanLines( iFXCanvas parent )
	{
		super( parent );
	}

	protected
	enum LEVEL
	{
		ONE, TWO, THREE;
	}

	/**
	 * Get fan level value.
	 * @param level LEVEL
	 * @return double
	 */
	public
	double getLevel( LEVEL level )
	{
		double d = 0;

		switch (level)
		{
			case ONE:
				d = m_levels[0];
				break;
			case TWO:
				d = m_levels[1];
				break;
			case THREE:
				d = m_levels[2];
				break;
		}
		return d;
	}

	/**
	 * Set fan level value.
	 * @param level LEVEL
	 * @param l double
	 */
	public
	void setLevel( LEVEL level, double l )
	{
		switch (level)
		{
			case ONE:
				m_levels[0] = l;
				break;
			case TWO:
				m_levels[1] = l;
				break;
			case THREE:
				m_levels[2] = l;
				break;
		}
	}

	/**
	 * Draw drawing tool.
	 * Overrides: DrawingToolLine.draw() in class DrawingToolLine
	 * @param canvas Canvas
	 */
	@Override
	protected void
	draw( Canvas canvas )
	{
		// convert time value to X pixel and value value to Y pixel.
		if (!(m_time1 != null && m_time2 != null && m_value1 != null && m_value2 != null)) return;
		m_startX = m_parent.getX( m_time1 );
		m_startY = m_parent.getY( m_value1 );
		m_stopX = m_parent.getX( m_time2 );
		m_stopY = m_parent.getY( m_value2 );
		if (m_startX == null || m_stopX == null) return;

		canvas.save();
		m_paint.setColor( m_colorTool );

		float clipX1 = (float)m_parent.m_offsetX;
		float clipY1 = (float)m_parent.m_offsetY;
		float clipX2 = (float)m_parent.m_offsetX + m_parent.m_width - m_parent.m_chartYLabelW;
		float clipY2 = (float)m_parent.m_offsetY + m_parent.m_height;
		// The clip leaves out the Y-label strip, and restore() at the end removes it.
		canvas.clipRect( clipX1, clipY1, clipX2, clipY2 );

		// draw line
		canvas.drawLine( m_startX, m_startY, m_stopX, m_stopY, m_paint );

		// draw fan lines
		float h = Math.abs(m_stopY - m_startY);
		// Each entry in m_levels adds one fan line, so setLevel values apply directly here.
		for (int i=0; i < m_levels.length; i++)
		{
			float y;
			// The offset is truncated to whole pixels before it is added.
			if (m_startY > m_stopY) y = m_stopY + (int)(h*m_levels[i]);
			else                    y = m_stopY - (int)(h*m_levels[i]);
			canvas.drawLine( m_startX, m_startY, m_stopX, y, m_paint );
		}

		// draw small rectangle
		if (m_selectedArea != SELECTED_AREA.NONE)
		{
			float px = 3f;
			float x1 = m_startX - px;
			float x2 = m_startX + px;
			float y1 = m_startY - px;
			float y2 = m_startY + px;

			// top
			canvas.drawLine( x1, y1, x2, y1, m_paint );
			// bottom
			canvas.drawLine( x1, y2, x2, y2, m_paint );
			// left
			canvas.drawLine( x1, y1, x1, y2 + 1, m_paint );
			// right
			canvas.drawLine( x2, y1, x2, y2 + 1, m_paint );

			x1 = m_stopX - px;
			x2 = m_stopX + px;
			y1 = m_stopY - px;
			y2 = m_stopY + px;

			// top
			canvas.drawLine( x1, y1, x2, y1, m_paint );
			// bottom
			canvas.drawLine( x1, y2, x2, y2, m_paint );
			// left
			canvas.drawLine( x1, y1, x1, y2 + 1, m_paint );
			// right
			canvas.drawLine( x2, y1, x2, y2 + 1, m_paint );
		}

		canvas.restore();
	}
}
