package com.zalrilio.chart.ta;

import android.graphics.Canvas;

/**
 * line drawing tool class.
 */
public
class DrawingToolLine extends DrawingTool
{
	protected
	enum SELECTED_AREA
	{
		NONE, START, STOP;
	}

	/**
	 * NONE becomes STATE1 in setStartDraw, then STATE2 on the first setEndDraw, then COMPLETED in
	 * setCompletedDraw. STATE3 is used by the channel tool.
	 */
	protected
	enum TOOL_STATE
	{
		NONE, STATE1, STATE2, STATE3, COMPLETED;
	}

	protected SELECTED_AREA  m_selectedArea = SELECTED_AREA.NONE;

	protected TOOL_STATE     m_toolState    = TOOL_STATE.NONE;

	/**
	 * Pixel positions are cached by draw() and stay null until the first draw. setSelect relies on
	 * them.
	 */
	protected Float          m_startX       = null;
	protected Float          m_startY       = null;
	protected Float          m_stopX        = null;
	protected Float          m_stopY        = null;

	private boolean m_bProjectedLine;

	/**
	 * Constructor
	 * <p><div class="fragment"><pre>
	 * iFXCanvas parent = (iFXCanvas)findViewById(R.id.ChartCanvas);
	 * boolean bIsProjectedLine = true; // display projected line in entire chart area
	 * DrawingToolLine dt = new DrawingToolLine( parent, bIsProjectedLine );
	 * </pre></div><p>
	 * @param parent iFXCanvas
	 * @param bProjectedLine boolean
	 */
	public
	DrawingToolLine( iFXCanvas parent, boolean bProjectedLine )
	{
		super( parent );
		m_bProjectedLine = bProjectedLine;
	}

	/**
	 * Constructor
	 * @param  parent iFXCanvas
	 */
	public
	DrawingToolLine( iFXCanvas parent )
	{
		this( parent, false/*display projected line in entire chart area*/    );
	}

	public boolean isProjectedLine() { return m_bProjectedLine; }

	/**
	 * Extend the line through A and B to the chart borders.
	 */
	protected float[][]
	getProjectedPoints( float aX, float aY, float bX, float bY )
	{
		// p[0] is point C, the extension beyond A. p[1] is point D, the extension beyond B.
		float[][] p = new float[2][2];
		// from A to C
		// from B to D
		float cX = 0, cY = 0, dX = 0, dY = 0;
		// C lies on the top or bottom border that the line reaches going from B through A. For a
		// horizontal line it stays at A's height.
		cY = aY == bY ? aY : bY > aY ? m_parent.m_offsetY : m_parent.m_offsetY + m_parent.m_height;
		if (aY == bY) {
			cX = bX > aX ? 0 : m_parent.m_chartOffsetX + m_parent.m_chartWidth;
		} else {
			// This is the X where line AB crosses y=cY, rounded to a pixel. For example, with
			// A(0,0), B(10,10), top 0 and height 100, C=(0,0) and D=(100,100).
			cX = (int) Math.round((double)((bY-cY)*aX-(aY-cY)*bX)/((bY-cY)-(aY-cY)));
		}
		dY = aY == bY ? aY : aY > bY ? m_parent.m_offsetY : m_parent.m_offsetY + m_parent.m_height;
		if (aY == bY) {
			dX = aX > bX ? 0 : m_parent.m_chartOffsetX + m_parent.m_chartWidth;
		} else {
			dX = (int) Math.round((double)((aY-dY)*bX-(bY-dY)*aX)/((aY-dY)-(bY-dY)));
		}
		p[0][0] = cX;
		p[0][1] = cY;
		p[1][0] = dX;
		p[1][1] = dY;
		return p;
	}

	/**
	 * Returns the distance from P to segment 1-2. The closest point is clamped to the segment, so
	 * points past an end measure to that endpoint.
	 */
	protected double
	pointToLineDistance( float x1, float y1
		, float x2, float y2
		, float pX, float pY )
	{
		float dx = x2 - x1;
		float dy = y2 - y1;
		double dd = 0.0;
		float x  = 0.0f;
		float y  = 0.0f;
		// A zero-length segment would divide by zero. Moving the end by (1,1) turns it into a
		// short diagonal segment.
		if (dx == 0.0f && dy == 0.0f) {
			x2 += 1.0f;
			y2 += 1.0f; // arbitrarily move (x2, y2) 
			dx = 1.0f;
			dy = 1.0f;
		}
		// u is P's projection along the segment, where 0 is point 1 and 1 is point 2. For example,
		// segment (0,0)-(10,0) and P(5,3) give u=0.5 and distance 3.
		double u = ((pX - x1) * dx + (pY - y1) * dy) / (dx * dx + dy * dy);
		if (u < 0) {
			// closest to (x1, y1)
			x = x1;
			y = y1;
		} else if (u > 1) {
			// closest to (x2, y2)
			x = x2;
			y = y2;
		} else {
			// closest is interior to the segment
			x = (float)(x1 + (dx * u));
			y = (float)(y1 + (dy * u));
		}
		dd = Math.sqrt(Math.pow(y - pY, 2f)+Math.pow(x - pX, 2f));
		return dd;
	}

	/**
	 * Set start position of drawing tool.
	 * @param time long - timestamp
	 * @param value double - price
	 */
	protected void
	setStartDraw( long time, double value )
	{
		super.setStart( time, value );
		m_toolState = TOOL_STATE.STATE1;
	}

	/**
	 * Set start/end position of drawing tool.
	 * @param time long - timestamp
	 * @param value double - price
	 */
	protected void
	setEndDraw( long time, double value )
	{
		// While dragging, the selected endpoint moves. NONE and STOP both move the end point.
		if (m_selectedArea == SELECTED_AREA.START)
			super.setStart( time, value );
		else
			super.setEnd( time, value );

		// Only STATE1 advances. Later drags leave the state unchanged.
		if (m_toolState == TOOL_STATE.STATE1)
			m_toolState = TOOL_STATE.STATE2;
	}

	/**
	 * Set drawing tool state to COMPLETED.
	 */
	protected void
	setCompletedDraw()
	{
		m_toolState = TOOL_STATE.COMPLETED;
	}

	/**
	 * Drawing tool is completed?
	 * @return boolean - true: completed / false: not completed
	 */
	protected boolean
	isCompletedDraw()
	{
		return m_toolState == TOOL_STATE.COMPLETED;
	}

	/**
	 * Set drawing tool selected status to touched position.
	 * @param x float - X position
	 * @param y float - Y position
	 * @return boolean -  true: selected others: none.
	 */
	@Override
	protected boolean
	setSelect( float x, float y )
	{
		// The selection is cleared first, so any miss leaves the tool deselected.
		m_selectedArea = SELECTED_AREA.NONE;
		// TA is not drawn?
		if (m_startX == null || m_stopX == null) return false;

		// Endpoint distances use the unprojected points and only decide which handle gets
		// selected.
		double startDistance = Math.sqrt( Math.pow( (double)(y-m_startY),2)
				                   + Math.pow( (double)(x-m_startX),2) );
		double stopDistance  = Math.sqrt( Math.pow( (double)(m_stopY-y),2)
				                   + Math.pow( (double)(m_stopX-x) ,2) );
		float aX = m_startX;
		float aY = m_startY;
		float bX = m_stopX;
		float bY = m_stopY;
		if (isProjectedLine()) {
			float[][] p = getProjectedPoints( aX, aY, bX, bY );
			aX = p[0][0];
			aY = p[0][1];
			bX = p[1][0];
			bY = p[1][1];
		}
		double d = pointToLineDistance( aX, aY, bX, bY, x, y );
		// The touch hits if it falls within 8 px of the drawn line, including its projected
		// extension.
		if (d < 8) {
			// A tie selects STOP.
			if (startDistance < stopDistance)
				m_selectedArea = SELECTED_AREA.START; // near start point.
			else
				m_selectedArea = SELECTED_AREA.STOP;  // near end point
			return true;
		} else return false;
	}

	/**
	 * deselect drawing tool.
	 * @return boolean - true: selected: others: none.
	 */
	@Override
	protected boolean
	clearSelect()
	{
		boolean b = m_selectedArea != SELECTED_AREA.NONE;
		m_selectedArea = SELECTED_AREA.NONE;
		return b;
	}

	/**
	 * Is drawing tool selected?
	 * @return boolean
	 */
	@Override
	protected boolean
	isSelected()
	{
		return m_selectedArea != SELECTED_AREA.NONE;
	}

	/**
	 * Draw drawing tool.
	 * Overrides: DrawingTool.draw() in class DrawingTool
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

		// The canvas is saved so the clip set below is undone by restore() at the end.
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
