package com.zalrilio.market.common;

/**
 * A chart series as MarketClient hands it to its listeners; ChartDataForMS holds the data.
 * Rows of the arrays: 0 time, 1 open (the price for tick data), 2 high, 3 low, 4 close.
 */
public interface ChartData {

	String getQSCurr();

	String getDesc();

	void setDecimalPoint(int nDecimal);

	int getDecimalPoint();

	double[][] getRawData();

	/**
	 * idxTo is exclusive.
	 */
	double[][] getData(int idxFrom, int idxTo);

	int getRecordCount();

	int getInterval();

	ChartData getCopy();
}
