/*
 * Pairs a length in seconds with a display name.
 */
package com.zalrilio.model;

public class FXBinTimeSpan {

	public static final String OBJECT_NAME = "FXBinTimeSpan";
	
	private int nTotalSeconds;
	private String sDisplayName;
			
	public FXBinTimeSpan(int nTotalSeconds, String sDisplayName )
	{
		this.nTotalSeconds = nTotalSeconds;
		this.sDisplayName = sDisplayName;
	}

	/**
	 * Compares seconds only and does not override Object.equals; a null argument throws
	 * NullPointerException.
	 */
	public boolean Equals( FXBinTimeSpan span )
	{
		return nTotalSeconds == span.nTotalSeconds;
	}
	
	public int getnTotalSeconds() {
		return nTotalSeconds;
	}

	public String getsDisplayName() {
		return sDisplayName;
	}
}
