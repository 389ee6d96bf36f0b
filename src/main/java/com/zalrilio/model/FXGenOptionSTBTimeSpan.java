/*
 * Pairs a total-seconds value with the text shown for it. Equality, hashing and display all come
 * from these two fields.
 */
package com.zalrilio.model;

public class FXGenOptionSTBTimeSpan {

	private int nTotalSeconds;
	private String sDisplayName;

	public FXGenOptionSTBTimeSpan(int nTotalSeconds, String sDisplayName) {
		super();
		this.nTotalSeconds = nTotalSeconds;
		this.sDisplayName = sDisplayName;
	}

	/**
	 * The display name is ignored, so spans with equal seconds but different names count as equal
	 * and collapse to one entry in hash-based sets.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof FXGenOptionSTBTimeSpan) {
			return this.nTotalSeconds == ((FXGenOptionSTBTimeSpan) obj).nTotalSeconds;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return this.nTotalSeconds;
	}

	public int getnTotalSeconds() {
		return this.nTotalSeconds;
	}

	public String getsDisplayName() {
		return this.sDisplayName;
	}

	public String toString() {
		return this.sDisplayName;
	}

}
