package com.zalrilio.chart.ta;

/**
 * One point of a band: the upper and lower value drawn as a filled range.
 */
public class FXRangeChartData {
	public double High;
	public double Low;
}
