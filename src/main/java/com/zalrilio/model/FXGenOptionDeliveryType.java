package com.zalrilio.model;

/**
 * A delivery type offered for a general option order: 0 Position Settle, 1 Cash.
 */
public class FXGenOptionDeliveryType {

	private int nID;
	private String sDesc;

	public FXGenOptionDeliveryType(int nID, String sDesc) {
		super();
		this.nID = nID;
		this.sDesc = sDesc;
	}

	public int getnID() {
		return this.nID;
	}

	/**
	 * Shows the description, as the spinner lists it.
	 */
	public String toString() {
		return this.sDesc;
	}

}
