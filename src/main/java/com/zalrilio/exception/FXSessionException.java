/*
 * Session failure that always reports it can be fixed by reconnecting, and records whether
 * authentication had not yet completed.
 */
package com.zalrilio.exception;

public class FXSessionException extends FXException {
	private boolean notYetAuth = false;

	public FXSessionException(String sMsg, boolean notYetAuth) {
		super(sMsg);
		this.notYetAuth = notYetAuth;
	}
	
	public FXSessionException(String sMsg, boolean notYetAuth, Throwable cause) {
		super(sMsg, cause);
		this.notYetAuth = notYetAuth;
	}

	@Override
	public boolean canResolveByReconnection() {
		return true;
	}
	
	public boolean isNotYetAuth() {
		return this.notYetAuth;
	}
}
