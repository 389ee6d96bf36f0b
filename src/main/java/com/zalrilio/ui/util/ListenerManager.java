package com.zalrilio.ui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener list of AppStateManager and FEControlManager. Events are sent to a snapshot, so a
 * listener may add or remove itself while being called.
 */
public class ListenerManager<T> {

	private final List<T> listeners = new ArrayList<T>();

	/**
	 * A listener already added is not added twice.
	 */
	public synchronized void add(T listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void remove(T listener) {
		listeners.remove(listener);
	}

	public synchronized List<T> snapshot() {
		return new ArrayList<T>(listeners);
	}
}
