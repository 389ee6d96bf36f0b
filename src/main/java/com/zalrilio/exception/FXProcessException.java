/*
 * Failure while processing a request that reconnecting cannot fix, with a flag for server-side
 * errors that can still be changed after construction through its setter.
 */
package com.zalrilio.exception;

public class FXProcessException extends FXException {
	private boolean causeByServerSide;

	public FXProcessException(String sMsg, boolean causeByServerSide) {
		this(sMsg, causeByServerSide, null);		
	}
	
	public FXProcessException(String sMsg, boolean causeByServerSide, Throwable cause) {
		super(sMsg, cause);
		this.causeByServerSide = causeByServerSide;
	}
	
	@Override
	public boolean canResolveByReconnection() {
		return false;
	}
	
	public void setCauseByServerSide(boolean causeByServerSide) {
		this.causeByServerSide = causeByServerSide;
	}
	
	public boolean isServerSideError() {
		return this.causeByServerSide;
	}
}
