/*
 * Computes a simple moving average of closes indexed by window start rather than by bar: entry i
 * averages bars i to i + interval - 1, so 12 bars with interval 10 give 3 entries, and a missing
 * bar in a window makes its entry null.
 */
package com.zalrilio.chart.ta;

import java.util.Vector;

public class Utility {

	public static Vector<Double> computeSMA(Vector<DataItem> dataset, int interval) {
		Vector<Double> resultSet = new Vector<Double>();

		for (int i = 0; i < dataset.size() - interval + 1; i++) {
			double smaValue = 0;
			boolean bValid = true;
			for (int j = 0; j < interval; j++) {
				if (dataset.get(i + j) == null) {
					bValid = false;
					break;
				}
				smaValue += dataset.get(i + j).m_close;
			}

			if (!bValid) {
				resultSet.add(null);
				continue;
			}

			smaValue /= interval;
			resultSet.add(smaValue);
		}

		return resultSet;
	}

}
