package com.zalrilio.chart.ta;

/**
 * Told when the items of a data source change from startIndex on.
 */
public interface DataNotifier {
	void onDataChanged(DataSource datasource, int startIndex);
}
