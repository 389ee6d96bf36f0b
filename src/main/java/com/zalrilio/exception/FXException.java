package com.zalrilio.exception;

/**
 * Base of the client's checked errors; each subclass says whether a reconnect can cure it.
 */
public abstract class FXException extends Exception {

	public FXException(String sMsg) {
		super(sMsg);
	}

	public FXException(String sMsg, Throwable cause) {
		super(sMsg, cause);
	}

	/**
	 * FXClientConnection.connect() asks this to decide whether to try the next address.
	 */
	public abstract boolean canResolveByReconnection();
}
