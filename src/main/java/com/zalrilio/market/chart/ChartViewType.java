/*
 * Identifies a chart view by ID, market code, interval and point, all fixed at construction. Views
 * compare three ways: same chart type (market code and interval), same view (ID only), or equality
 * of all four values.
 */
package com.zalrilio.market.chart;

public class ChartViewType {

	private int nID;
	private int nMarketCode;
	private int nInterval;
	private int nPoint;

	public ChartViewType(
			int nID,
			int nMarketCode,
			int nInterval,
			int nPoint) {

		this.nID = nID;
		this.nMarketCode = nMarketCode;
		this.nInterval = nInterval;
		this.nPoint = nPoint;
	}

	public int getID() {

		return nID;
	}

	public int getMarketCode() {

		return nMarketCode;
	}

	public int getInterval() {

		return nInterval;
	}

	public int getPoint() {

		return nPoint;
	}

	public boolean equalsChartType(ChartViewType chartViewType) {

		return chartViewType.getMarketCode() == nMarketCode && chartViewType.getInterval() == nInterval;
	}

	public boolean equalsView(ChartViewType chartViewType) {

		return chartViewType.getID() == nID;
	}

	public boolean equals(Object o) {

		return o instanceof ChartViewType ?
			((ChartViewType)o).getID() == nID &&
			((ChartViewType)o).getMarketCode() == nMarketCode &&
			((ChartViewType)o).getInterval() == nInterval &&
			((ChartViewType)o).getPoint() == nPoint :
			false;
	}

	/**
	 * Sum of the four values, so views that are equal always hash alike, though different views
	 * can share a sum.
	 */
	public int hashCode() {

		return getID() + getMarketCode() + getInterval() + getPoint();
	}
}
