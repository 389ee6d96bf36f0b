/*
 * Pairs an integer type code with a display description; two instances are equal and share a hash
 * code whenever their codes match, whatever their descriptions say.
 */
package com.zalrilio.ui.util;

public class OrderProductType {

	private int nType;
	private String sDesc;
	
	public OrderProductType(int nType, String sDesc){
		super();
		this.nType = nType;
		this.sDesc = sDesc;
	}
	
	public int getnType() {
		return nType;
	}
	
	public String getsDesc() {
		return sDesc;
	}
	
	public boolean equals(Object object){
		boolean bSame = false;

		if (object != null && object instanceof OrderProductType) {
			if (this.nType == ((OrderProductType) object).nType) {
				bSame = true;
			} else {
				bSame = false;
			}
		}

		return bSame;
	}

	@Override
	public int hashCode() {
		return nType;
	}

	@Override
	public String toString() {
		// ArrayAdapter shows each item through toString, so a spinner filled by
		// UIHelper.initSpinner lists the descriptions.
		return sDesc;
	}
}
