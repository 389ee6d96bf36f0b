package com.zalrilio.chart.ta;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

public abstract class TAStudy extends ChartLineCanvas implements Cloneable, Serializable {

	/**
	 * Results are rounded to 10 decimal places.
	 */
	private static final long prec = 10000000000L; //10 ^ 10
	private static final long serialVersionUID = 1L;

	public enum StudyMovingAverageMethod {
		SMA, EMA
	}

	private DataSource m_datasource;
	protected final DecimalFormat df = new DecimalFormat();
	protected final Object m_lock = new Object();
	protected Vector<Double> m_resultSet;
	protected TAParameter[] m_param;

	/**
	 * Constructor.
	 * @param param the parameters.
	 */
	public TAStudy(TAParameter[] param) {
		m_param = param;
	}

	public TAStudy() {
		this(null);
	}

	/**
	 * Sets the data source.
	 * @param datasource the data source that provides market data series.
	 */
	public void setDataSource(DataSource datasource) {
		m_datasource = datasource;
	}
	
	/**
	 * Returns a shallow copy, so later changes to the source vector do not alter the list. The
	 * DataItem objects are shared.
	 */
	public Vector<DataItem> getDataSet() {
		return (Vector<DataItem>)m_datasource.getDataSet().clone();
	}

	/**
	 * Get the study parameters.
	 * @return the study parameters.
	 */
	public TAParameter[] getParameters() {
		return m_param;
	}
	
	/**
	 * Sets the parameters of the current study.
	 *
	 * @param param array containing parameters.
	 */
	public void setParameters(TAParameter[] param) {
		m_param = param;
	}

	/**
	 * Get study name with parameter(s).
	 * @return the name of this study, including parameters when used.
	 */
	public abstract String getName();
	
	/**
	 * Get study short name with parameter(s).
	 * @return the short name of this study, including parameters when used.
	 */
	public abstract String getShortName();
	
	/**
	 * Computes results for entire dataset from start to end.
	 */
	public void computeAll() {
		compute(0);
	}

	/**
	 * Computes results starting from the i'th element.
	 */
	public abstract void compute(int i);

	@Override
	protected synchronized void removeValue(int i) {
		super.removeValue(i);
		if (m_resultSet != null)
			m_resultSet.remove(i);
	}

	/**
	 * Calculates the i'th element for display. 
	 * @param i The i'th element to print out.
	 * @return The string containing the printout data.
	 */
	public abstract String getValue(int i);
	
	/**
	 * Builds "0." followed by one zero per decimal place. For example, 3 places gives "0.000".
	 */
	protected void setDecimalFormatPattern() {
		final String sDecimalPlace = "0.";
		final int toatlDecimalPlace = getPriceDecimalPlaces();
		StringBuilder sb = new StringBuilder(sDecimalPlace.length() + toatlDecimalPlace);
		sb.append(sDecimalPlace);
		for (int i = 0; i < toatlDecimalPlace; i++) {
			sb.append('0');
		}
		df.applyPattern(sb.toString());
	}
	
	/**
	 * Adding or subtracting 0.5 before the long cast rounds half away from zero. Magnitudes above
	 * about 9.2e8 exceed the long range after scaling, and the cast clamps them.
	 */
	protected static double roundDouble(double i) {
		long i2 = 0;
		if (i >= 0) {
			i2 = (long) (i * prec + 0.5);
		} else {
			i2 = (long) (i * prec - 0.5);
		}
		i = ((double) i2) / prec;
		return i;
	}
		
	/**
	 * @return studies with panel on top in the same window with price chart or panel on bottom in a new window.
	 */
	public abstract boolean isShowInExtraPanel();
	
	
	/**
	 * @return fixed decimal places represent by result return from getDecimalPlacesAdjustment()
	 */
	protected abstract boolean isFixedDecimalPlaces();
	
	/**
	 * @return if decimal places of result of study does not fix to certain number, return the decimal places adjustment. 
	 * 	<p>e.g. price decimal place is determined to be 2, result of study is exceeded decimal place of price decimal place, 
	 * then return 2 (means decimal place of result is adjusted to 2 more decimal places than that determined by price's decimal place)
	 */
	protected abstract int getDecimalPlacesAdjustment();

	protected static void clearResultSet(Vector<?> rs) {
		if (rs != null) {
			rs.clear();
		}
	}

	/**
	 * Fixed studies use the adjustment alone. Otherwise getDecimalPlace is used. When it is
	 * negative, the count is taken from the first item with a positive close, as the digits after
	 * its decimal point. For example, 1.2345 gives 4, and an adjustment of 2 makes 6. If no item
	 * qualifies, the negative value is kept.
	 */
	protected int getPriceDecimalPlaces() {
		int priceDecimalPlace = 0;
		if (isFixedDecimalPlaces()) {
			priceDecimalPlace = getDecimalPlacesAdjustment();
		} else {
			int dp = getDecimalPlace();
			if (dp < 0) { //try to determine decimal place
				Vector<DataItem> datasource = m_datasource.getDataSet();
				for (DataItem item : datasource) {
					if ((item != null) && (item.m_close > 0)) {
						if (item.m_close == Math.floor(item.m_close)) {
							dp = 0;
						} else {
							String sp = String.valueOf(item.m_close);
							int i = sp.lastIndexOf('.');
							if (i == -1) {
								dp = 0;
							} else {
								dp = sp.substring(i + 1).length();
							}
						}
						break;
					}
				}
			}
			priceDecimalPlace = dp + getDecimalPlacesAdjustment();
		}
		return priceDecimalPlace;
	}
	
	@Override
	public TAStudy clone() throws CloneNotSupportedException {
		TAStudy theStudy = (TAStudy)super.clone();
		// Parameters are cloned one by one, so editing the copy's parameters leaves the original's
		// unchanged. All other fields, including the result set, are shared with the original.
		if ((m_param != null) && (m_param.length > 0)) {
			theStudy.m_param = new TAParameter[m_param.length];
			for (int i = 0; i < m_param.length; i++) {
				theStudy.m_param[i] = m_param[i].clone();
			}
		}
		return theStudy;
	}

}
