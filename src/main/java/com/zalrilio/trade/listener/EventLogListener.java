package com.zalrilio.trade.listener;

/**
 * Receives the API's log events. ControlManager.onEventLog maps its levels 0 to 4 onto
 * debug, info, warn, error and fatal.
 */
public interface EventLogListener {

	void onDebug(String msg);

	void onInfo(String msg);

	void onWarn(String msg);

	void onError(String msg);

	void onFatal(String msg);

	void onDebug(String msg, Throwable error);

	void onInfo(String msg, Throwable error);

	void onWarn(String msg, Throwable error);

	void onError(String msg, Throwable error);

	void onFatal(String msg, Throwable error);

	boolean isDebugEnabled();
}
