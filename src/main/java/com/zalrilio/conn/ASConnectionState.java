package com.zalrilio.conn;

/**
 * States of the application server connection, one per ASConnectionStateManager.enter method.
 */
public enum ASConnectionState {
	NotStarted,
	LoggedIn,
	Authenticated,
	WaitingForRequest,
	SendingRequest,
	RequestSucceeded,
	RequestFailed,
	Suspended,
	Resumed,
	ConnectionLost,
	RetryingToConnect,
	Overrided,
	ClientOverrided,
	LoggedOut,
	Terminated
}
