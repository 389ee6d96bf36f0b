/*
 * Routes the trade library's event-log callbacks to the Android log under this class's simple
 * name. Only error and fatal messages, with or without a throwable, are written. Debug, info and
 * warn calls are dropped.
 */
package com.zalrilio.ui.util;

import android.util.Log;

import com.zalrilio.trade.listener.EventLogListener;

/**
 * An implementation of logger in Android
 */
public class AndroidAPILogger implements EventLogListener {
	private static final String tag = AndroidAPILogger.class.getSimpleName();
	
	@Override
	public void onDebug(String msg) {
	}
	
	@Override
	public void onInfo(String msg) {
	}
	
	@Override
	public void onWarn(String msg) {
	}
	
	@Override
	public void onError(String msg) {
		Log.e(tag, msg);
	}
	
	@Override
	public void onFatal(String msg) {
		Log.e(tag, msg);
	}
	
	@Override
	public void onDebug(String msg, Throwable error) {
	}
	
	@Override
	public void onInfo(String msg, Throwable error) {
	}
	
	@Override
	public void onWarn(String msg, Throwable error) {
	}
	
	@Override
	public void onError(String msg, Throwable error) {
		Log.e(tag, msg, error);
	}
	
	@Override
	public void onFatal(String msg, Throwable error) {
		Log.e(tag, msg, error);
	}
	
	/**
	 * Always false, which matches the empty onDebug bodies.
	 */
	@Override
	public boolean isDebugEnabled() {
		return false;
	}
}
