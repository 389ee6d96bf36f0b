package com.zalrilio.chart.ta;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws a base line from start to stop plus three half-circle arcs centred on the stop point. Each
 * arc's radius is a level fraction of the base line's length.
 */
public
class DrawingToolArc extends DrawingToolLine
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
	 * DrawingToolArc dt = new DrawingToolArc( parent );
	 * </pre></div><p>
	 * @param parent iFXCanvas
	 */
	public
	DrawingToolArc( iFXCanvas parent )
	{
		super( parent );
	}

	protected
	enum LEVEL
	{
		ONE, TWO, THREE;
	}

	/**
	 * Get arc level value.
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
	 * Set arc level value.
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

		// The canvas is saved before clipping so that restore() removes the clip for the next
		// tool.
		canvas.save();
		m_paint.setColor( m_colorTool );

		float clipX1 = (float)m_parent.m_offsetX;
		float clipY1 = (float)m_parent.m_offsetY;
		// The clip leaves out the Y-label strip on the right edge of the chart.
		float clipX2 = (float)m_parent.m_offsetX + m_parent.m_width - m_parent.m_chartYLabelW;
		float clipY2 = (float)m_parent.m_offsetY + m_parent.m_height;
		canvas.clipRect( clipX1, clipY1, clipX2, clipY2 );

		// draw line
		canvas.drawLine( m_startX, m_startY, m_stopX, m_stopY, m_paint );

		// draw arc
		double x     = m_stopX - m_startX;
		double y     = m_stopY - m_startY;
		double d     = Math.abs(x);
		double h     = Math.abs(y);
		// The radius is the pixel length of the base line. For example, dx=30 and dy=40 give r=50,
		// and the default arcs then have radii of about 19.1, 25 and 30.9.
		double r     = Math.sqrt( (d * d) + (h * h) );
		double level1 = r * getLevel(LEVEL.ONE  );
		double level2 = r * getLevel(LEVEL.TWO  );
		double level3 = r * getLevel(LEVEL.THREE);

		m_paint.setStyle( Paint.Style.STROKE );
		// Angle 0 is at 3 o'clock and positive sweeps run clockwise on screen. When stop is at or
		// above start, +180 bends the arcs downward. Otherwise -180 bends them upward. Either way
		// the arcs bend toward the start point.
		int sweepAngle = m_stopY <= m_startY ? 180 : -180;
		// The bounding square's corners are truncated to whole pixels.
		canvas.drawArc( new RectF((int)(m_stopX-level1),(int)(m_stopY-level1),(int)(m_stopX+level1),(int)(m_stopY+level1)), 0, sweepAngle, false, m_paint );
		canvas.drawArc( new RectF((int)(m_stopX-level2),(int)(m_stopY-level2),(int)(m_stopX+level2),(int)(m_stopY+level2)), 0, sweepAngle, false, m_paint );
		canvas.drawArc( new RectF((int)(m_stopX-level3),(int)(m_stopY-level3),(int)(m_stopX+level3),(int)(m_stopY+level3)), 0, sweepAngle, false, m_paint );

		// draw small rectangle
		if (m_selectedArea != SELECTED_AREA.NONE)
		{
			// Each handle is a 6x6 square around an endpoint. The +1 on the side lines closes the
			// bottom corners.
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
