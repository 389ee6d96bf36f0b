package com.zalrilio.ui.util;

/**
 * Application state change listener:<br>
 * <ul>
 * <li>The first activity is resumed, app is on top level
 * <li>The last activity is paused, app on background
 * <li>Activity is changed but app still on any level
 * </ul>
 */
public class AppStateListener {
	
	/**
	 * Empty defaults, so subclasses override only the callbacks they need.
	 */
	public void onAppResumed(boolean isSuspendedForLongTime) {
	}
	
	public void onAppSuspended() {
	}
}
