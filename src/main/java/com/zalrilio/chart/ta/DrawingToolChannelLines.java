package com.zalrilio.chart.ta;

import android.graphics.Canvas;

/**
 * A channel: the main line plus a parallel line through a third touched point. The third point is
 * collected in the STATE3 stage.
 */
public
class DrawingToolChannelLines extends DrawingToolLine
{
	/**
	 * The parallel line shares its X positions with the main line. Its Y positions are kept as
	 * prices in m_value3/m_value4 so it follows Y rescaling.
	 */
	protected Float m_startX2 = null;
	protected Float m_startY2 = null;
	protected Float m_stopX2  = null;
	protected Float m_stopY2  = null;

	/**
	 * Constructor
	 * <p><div class="fragment"><pre>
	 * iFXCanvas parent = (iFXCanvas)findViewById(R.id.ChartCanvas);
	 * boolean bIsProjectedLine = true; // display projected line in entire chart area
	 * DrawingToolChannelLines dt = new DrawingToolChannelLines( parent, bIsProjectedLine );
	 * </pre></div><p>
	 * @param parent iFXCanvas
	 * @param bProjectedLine boolean
	 */
	public
	DrawingToolChannelLines( iFXCanvas parent, boolean bProjectedLine )
	{
		super( parent, bProjectedLine );
	}

	/**
	 * Constructor
	 * <p><div class="fragment"><pre>
	 * iFXCanvas parent = (iFXCanvas)findViewById(R.id.ChartCanvas);
	 * DrawingToolChannelLines dt = new DrawingToolChannelLines( parent );
	 * </pre></div><p>
	 * @param parent iFXCanvas
	 */
	public
	DrawingToolChannelLines( iFXCanvas parent )
	{
		this( parent, false/*display projected line in entire chart area*/    );
	}

	/**
	 * Set start/end position of drawing tool.
	 * Overrides: DrawingToolLine.setEndDraw() in class DrawingToolLine
	 * @param time long - timestamp
	 * @param value double - price
	 */
	@Override
	protected void
	setEndDraw( long time, double value )
	{
		if (m_toolState == TOOL_STATE.STATE3)
		{
			float pX       = m_parent.getX( time  );
			float pY       = m_parent.getY( value );
			// This is the slope of the main line in pixels, taken as zero when both points share
			// one X pixel.
			double angle    = (m_stopX - m_startX == 0) ? 0.0
			                : (m_stopY - m_startY) / (double)(m_stopX - m_startX);
			m_startX2       = m_startX;
			// Each end of the parallel line is shifted so the line passes through (pX, pY). For
			// example, slope 0.5, pX-startX=20 and pY=100 give startY2=90.
			m_startY2       = (float)(pY - (angle*(pX-m_startX)));
			m_stopX2        = m_stopX;
			m_stopY2        = (float)(pY - (angle*(pX-m_stopX )));
			m_value3        = m_parent.getYValue( m_startY2 );
			m_value4        = m_parent.getYValue( m_stopY2  );
		}
		else
		if (m_toolState == TOOL_STATE.COMPLETED)
		{
			// The pixel gap is taken before super moves an endpoint. The parallel end on the moved
			// side then keeps that same vertical distance.
			float dy = m_startY2 - m_startY;
			super.setEndDraw( time, value );

			// Only the parallel end on the dragged side is recomputed. The other end keeps its
			// price.
			if (m_selectedArea == SELECTED_AREA.START)
			{
				float py = m_parent.getY( m_value1 );
				m_startY2 = py + dy;
				m_value3  = m_parent.getYValue( m_startY2 );
			}
			else
			{
				// This branch also covers NONE, in the same way super moves the end point.
				float py = m_parent.getY( m_value2 );
				m_stopY2 = py + dy;
				m_value4 = m_parent.getYValue( m_stopY2 );
			}
		}
		else
		{
			super.setEndDraw( time, value );
		}
	}

	/**
	 * Set drawing tool state to COMPLETED.
	 * Overrides: DrawingToolLine.setCompletedDraw() in class DrawingToolLine
	 */
	@Override
	protected void
	setCompletedDraw()
	{
		// The first completion after STATE2 only advances to STATE3, so a third point is still
		// needed. Any later call marks the tool completed.
		if (m_toolState == TOOL_STATE.STATE2)
			m_toolState = TOOL_STATE.STATE3;
		else
			m_toolState = TOOL_STATE.COMPLETED;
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

		if (m_startX == null || m_stopX == null)
			return;

		canvas.save();
		m_paint.setColor( m_colorTool );

		float clipX1 = (float)m_parent.m_offsetX;
		float clipY1 = (float)m_parent.m_offsetY;
		float clipX2 = (float)m_parent.m_offsetX + m_parent.m_width - m_parent.m_chartYLabelW;
		float clipY2 = (float)m_parent.m_offsetY + m_parent.m_height;
		canvas.clipRect( clipX1, clipY1, clipX2, clipY2 );

		// draw line
		{
			float startX = m_startX;
			float startY = m_startY;
			float stopX = m_stopX;
			float stopY = m_stopY;
			if (isProjectedLine()) {
				float[][] p = getProjectedPoints( startX, startY, stopX, stopY );
				startX = p[0][0];
				startY = p[0][1];
				stopX = p[1][0];
				stopY = p[1][1];
			}
			 canvas.drawLine( startX, startY, stopX, stopY, m_paint );
		}

		// draw parallel line
		if (m_value3 != null && m_value4 != null)
		{
			// Y pixels are rebuilt from prices on every draw so the channel stays aligned after
			// scaling.
			m_startY2 = m_parent.getY( m_value3 );
			m_stopY2 = m_parent.getY( m_value4 );
			if (m_startY2 != null && m_stopY2 != null)
			{
				float startX = m_startX;
				float startY = m_startY2;
				float stopX = m_stopX;
				float stopY = m_stopY2;
				if (isProjectedLine()) {
					float[][] p = getProjectedPoints( startX, startY, stopX, stopY );
					startX = p[0][0];
					startY = p[0][1];
					stopX = p[1][0];
					stopY = p[1][1];
				}
				 canvas.drawLine( startX, startY, stopX, stopY, m_paint );
			}
		}

		// draw small rectangle
		if (m_selectedArea != SELECTED_AREA.NONE)
		{
			float px = 3;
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
