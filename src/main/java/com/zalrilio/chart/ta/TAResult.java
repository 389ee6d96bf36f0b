package com.zalrilio.chart.ta;

import java.util.Vector;

/**
 * Output of a study's compute: one value series per line of the study, index-aligned with the
 * data set (null where the study has no value yet), and range series for filled bands.
 */
public class TAResult {
	public Vector<Double>[] m_resultsets;
	public Vector<FXRangeChartData>[] m_resultSetsRange;
}
