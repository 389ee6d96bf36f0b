package com.zalrilio.chart.ta;

import java.util.Vector;

/**
 * Provides the market data series, oldest first.
 */
public interface DataSource {
	Vector<DataItem> getDataSet();
}
