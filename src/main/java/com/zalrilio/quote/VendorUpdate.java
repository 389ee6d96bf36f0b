/*
 * Parses a '|'-delimited vendor status row (ID, description, status, in FIELD_ order) and records
 * when it was parsed.
 */
package com.zalrilio.quote;

import java.sql.Timestamp;
import java.util.StringTokenizer;

public class VendorUpdate implements QSDataItem {
	public static final int FIELD_VENDOR_ID = 0;
	public static final int FIELD_QS_DESCRIPTION= 1;
	public static final int FIELD_STATUS = 2;
	
	private int nVendorID;
	private String sVendorDescription;
	private String sStatus;
	private long changeTimestamp;
	
	public VendorUpdate(String aDataRow) {
		setData(aDataRow);
	}
	
	private void setData(String aDataRow) {
		int fieldIdx= 0;
		StringTokenizer st = new StringTokenizer(aDataRow, "|");
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			switch (fieldIdx) {
			case FIELD_VENDOR_ID:
				// A non-numeric first field throws NumberFormatException from the constructor;
				// tokens after the third are ignored.
				nVendorID = Integer.parseInt(value);
				break;
			case FIELD_QS_DESCRIPTION:
				sVendorDescription = value;
				break;
			case FIELD_STATUS:
				sStatus = value;
				break;
			}
			fieldIdx++;
		}
		// The change time is the local parse time, not a value from the row, so getChangeTime
		// reports when this object was built, in the default time zone.
		changeTimestamp= System.currentTimeMillis ();
	}
	
	public int getVendorID() {
		return (nVendorID);
	}
	
	public String getVendorDescription() {
		return (sVendorDescription);
	}
	
	public String getStatus() {
		return (sStatus);
	}
	
	public long getChangeTimestamp() {
		return (changeTimestamp);
	}

	public String getChangeTime() {
		Timestamp ts= new Timestamp( changeTimestamp );
		return( ts.toString().substring( 11,19 ));	// format is yyyy-mm-dd hh:mm:ss.f, this extracts only hh:mm:ss
	}
}
