/*
 * Base for chart layers that map a stored series to pixels. m_values and m_times hold the series,
 * and the index range and chart rectangle set the visible part. getX turns a time into an x
 * position from its index in that range, and getY and getYValue convert between values and y
 * positions using the group range. updateMaxMin widens the layer's own range and the group range,
 * which lives on the parent when one is set, so layers sharing a parent share one vertical scale.
 */
package com.zalrilio.chart.ta;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Vector;

public abstract class iFXCanvas {
	protected static final int IDX_OPEN = 0;
	protected static final int IDX_HIGH = 1;
	protected static final int IDX_LOW = 2;
	protected static final int IDX_CLOSE = 3;
	
	private boolean m_bShowYLabel = false;
	private boolean m_bShowGridV = false;	// show vertical grid which is perpendicular to x-axis
	private boolean m_bShowGridH = false;
	private int m_startIdx = -1;
	private int m_endIdx = -1;
	/**
	 * Extremes start at opposite sentinels so the first value replaces both; clearMaxMin restores
	 * them.
	 */
	private double m_max = -Double.MAX_VALUE;
	private double m_min = Double.MAX_VALUE;
	private double m_groupMax = -Double.MAX_VALUE;
	private double m_groupMin = Double.MAX_VALUE;
	private int m_decimalplace = 0;
	/**
	 * Field initializer: Parameter.getContext() must already return a context when any subclass is
	 * constructed.
	 */
	protected Resources m_res = Parameter.getContext().getResources();
	
	protected int m_chartYLabelW = 0;
	protected int m_offsetX = 0;
	protected int m_offsetY = 0;
	protected int m_width = 0;
	protected int m_height = 0;
	protected int m_chartOffsetX = 0;
	protected int m_chartOffsetY = 0;
	protected int m_chartWidth = 0;
	protected int m_chartHeight = 0;
	protected iFXCanvas m_parent = null;
	protected Paint m_paint = new Paint();
	protected ArrayList<Double[]> m_values = new ArrayList<Double[]>();
	protected ArrayList<Long> m_times = new ArrayList<Long>();
	
	abstract protected void draw(Canvas canvas);
	
	protected iFXCanvas() {}
	
	protected void setParent(iFXCanvas parent){
		m_parent = parent;
	}
	
	protected iFXCanvas removeParent(){
		iFXCanvas parent = m_parent;
		m_parent = null;
		return parent;
	}
	
	protected double getMaxValue(){
		return m_max;
	}
	
	protected double getMinValue(){
		return m_min;
	}
	
	protected double getGroupMaxValue(){
		// With a parent set, the parent's group range is used and this object's own m_groupMax is
		// ignored.
		return m_parent != null ? m_parent.getGroupMaxValue() : m_groupMax;
	}
	
	protected double getGroupMinValue(){
		return m_parent != null ? m_parent.getGroupMinValue() : m_groupMin;
	}
	
	protected void setEnableYLabel(boolean b){
		m_bShowYLabel = b;
	}
	
	protected boolean isEnableYLabel() {
		return m_bShowYLabel;
	}
	
	// show horizontal grid which is parallel to x-axis
	protected void setEnableHorizontalGrid(boolean b){
		m_bShowGridH = b;
	}
	
	protected boolean isHorizontalGridShow(){
		return m_bShowGridH;
	}
	
	protected void setEnableVerticalGrid(boolean b){
		m_bShowGridV = b;
	}
	
	protected boolean isVerticalGridShow(){
		return m_bShowGridV;
	}

	/**
	 * -1 for either bound means unset; getX then uses the first or last stored value. Always
	 * returns true.
	 */
	protected boolean setRangeIndex(int startIdx, int endIdx){
		m_startIdx = startIdx;
		m_endIdx = endIdx;
		return true;
	}
	
	protected int getStartIndex(){
		return m_startIdx;
	}
	
	protected int getEndIndex(){
		return m_endIdx;
	}
	
	protected void setDecimalPlace(int dp){
		m_decimalplace = dp;
	}
	
	protected int getDecimalPlace(){
		return m_decimalplace;
	}
	
	protected abstract void setRect(int left, int top, int right, int bottom);
	protected abstract void setChartRect(int left, int top, int right, int bottom);
	
	/**
	 * Strict bounds, and the rightmost m_chartYLabelW pixels of the area are excluded.
	 */
	protected boolean containsPoint(float x, float y){
		return x > m_offsetX && x < m_offsetX + m_width - m_chartYLabelW 
				&& y > m_offsetY && y < m_offsetY + m_height;
	}
	
	protected Float getX(long time){
		int startIdx = this.getStartIndex();
		int endIdx = this.getEndIndex();
		if(startIdx == -1){
			startIdx = 0;
		}
		if(endIdx == -1){
			endIdx = m_values.size() - 1;
		}
		if (startIdx < m_values.size() && endIdx < m_values.size()) {
			int idx = -1;
			// Linear search for an exact time; the first match wins, and an unknown time gives
			// null.
			for(int i=0; i < m_times.size(); i++){
				if(m_times.get(i) == time){
					idx = i;
					break;
				}
			}
			if(idx == -1){
				return null;
			}
			idx = idx - startIdx;
			float numOfPoints = endIdx - startIdx;
			// Points sit in numOfPoints + 1 equal steps, e.g. chartWidth 300 and range 0 to 9 give
			// steps of 30, so index 4 lands at m_offsetX + 121.
			float stepX = m_chartWidth / (1 + numOfPoints);
			float x = m_offsetX + 1 + idx * stepX;

			return x;
		}
		
		return null;
	}
	
	protected Float getY(double value){
		double dmax = this.getGroupMaxValue();
		double dmin = this.getGroupMinValue();
		double diffY = dmax - dmin;
		double stepY = m_chartHeight / diffY;
		// The group minimum maps to the chart bottom and the maximum to its top, e.g. range 0 to
		// 100, height 200 and chart offset 10 put value 25 at y 160.
		float y = (float) (m_chartOffsetY + m_chartHeight - (value - dmin) * stepY);
		
		return y;
	}
	
	protected Double getYValue(float y){
		y = y - m_chartOffsetY;
		double dmax = this.getGroupMaxValue();
		double dmin = this.getGroupMinValue();
		double diffY = dmax - dmin;
		double stepY = m_chartHeight / diffY;
		// Inverse of getY: y 160 in that example becomes 150, and (200 - 150) / 2 + 0 = 25.
		double value = (m_chartHeight - y) / stepY + dmin;
		
		return value;
	}
	
	protected void updateMaxMin(double value){
		if (value > m_max) {
			m_max = value;
		}
		if (value < m_min) {
			m_min = value;
		}
		// The group range is widened on the parent when there is one, otherwise on this object.
		if(m_parent != null){
			m_parent.updateGroupMaxMin(value);
		}else{
			this.updateGroupMaxMin(value);
		}	
	}
	
	protected void updateMaxMin(Vector<Double> resultSet){
		if (resultSet != null) {
			for (Double value : resultSet) {
				// Null slots are skipped, so gaps in a series do not affect the range.
				if(value != null){
					this.updateMaxMin(value);
				}
			}
		}		
	}
	
	protected void updateGroupMaxMin(double value){
		if (value > m_groupMax) {
			m_groupMax = value;
		}
		if (value < m_groupMin) {
			m_groupMin = value;
		}		
	}
	
	protected void clearMaxMin(){
		m_max = -Double.MAX_VALUE;
		m_min = Double.MAX_VALUE;
		m_groupMax = -Double.MAX_VALUE;
		m_groupMin = Double.MAX_VALUE;
	}
	
	/**
	 * Geometry, parent and index range are kept; only data and ranges are reset.
	 */
	protected void clear(){
		m_values.clear();
		m_times.clear();
		this.clearMaxMin();
	}
}
