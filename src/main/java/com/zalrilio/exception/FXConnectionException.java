/*
 * Network failure that carries whether trying another address or reconnecting may succeed;
 * FXClientConnection.connect() rethrows it at once when that flag is false.
 */
package com.zalrilio.exception;

/*
 * Used when connection fails, caused by network problems
 */
public class FXConnectionException extends FXException {
	/**
	 * Both constructors overwrite this default.
	 */
	private boolean resolveByReconnect = true;
	
	public FXConnectionException(String sMsg, boolean resolveByReconnect) {
		super(sMsg);
		this.resolveByReconnect = resolveByReconnect;
	}
	
	public FXConnectionException(String sMsg, boolean resolveByReconnect, Throwable cause) {
		super(sMsg, cause);
		this.resolveByReconnect = resolveByReconnect;
	}
	
	@Override
	public boolean canResolveByReconnection() {
		return this.resolveByReconnect;
	}
}
