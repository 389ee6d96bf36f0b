/*
 * Tracks the application server connection state and tells listeners of each change. Callers drive
 * it by calling one enter method per event; each sets the volatile state first and then calls the
 * matching callback on a copy of the registered listeners, so a listener that asks getState sees
 * the new state. A listener that throws is reported to the log listener and the loop goes on to
 * the next one. enterTerminated is the only method that does not leave the state it set, ending at
 * NotStarted.
 */
package com.zalrilio.conn;

import com.zalrilio.model.FXUserInfo;
import com.zalrilio.trade.listener.EventLogListener;
import java.util.ArrayList;

/**
 * Holds the application server connection state. Each enter method sets the state and tells every
 * registered ASConnectionStateListener; enterTerminated reports the state it left and then returns
 * to NotStarted.
 */
public class ASConnectionStateManager {

	/**
	 * Volatile so that getState on any thread sees the value last written by an enter method; the
	 * field itself is the only state this class keeps.
	 */
	private volatile ASConnectionState state = ASConnectionState.NotStarted;
	/**
	 * Final and created once, so listeners registered through getListenerManager stay registered
	 * across every state change, including a termination.
	 */
	private final ListenerManager listenerManager = new ListenerManager();

	public ASConnectionState getState() {
		return state;
	}

	public ListenerManager getListenerManager() {
		return listenerManager;
	}

	public void enterLoggedIn() {
		state = ASConnectionState.LoggedIn;
		// Iterating a snapshot means a listener added during this loop hears only later events,
		// and one removed during it still gets this one.
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onLoggedIn();
			} catch (Throwable t) {
				// Catching Throwable rather than Exception keeps one failing listener, even with
				// an Error, from stopping the listeners after it.
				listenerManager.logError("onLoggedIn", t);
			}
		}
	}

	public void enterAuthenticated(FXUserInfo userInfo) {
		state = ASConnectionState.Authenticated;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onAuthenticated(userInfo);
			} catch (Throwable t) {
				listenerManager.logError("onAuthenticated", t);
			}
		}
	}

	public void enterWaitingForRequest(boolean bReqRetrAfterSysReq) {
		state = ASConnectionState.WaitingForRequest;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onWaitingForRequest(bReqRetrAfterSysReq);
			} catch (Throwable t) {
				listenerManager.logError("onWaitingForRequest", t);
			}
		}
	}

	public void enterSendingRequest(boolean bSysReq) {
		state = ASConnectionState.SendingRequest;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onSendingRequest(bSysReq);
			} catch (Throwable t) {
				listenerManager.logError("onSendingRequest", t);
			}
		}
	}

	public void enterRequestSucceeded(boolean bSysReq) {
		state = ASConnectionState.RequestSucceeded;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onRequestSucceeded(bSysReq);
			} catch (Throwable t) {
				listenerManager.logError("onRequestSucceeded", t);
			}
		}
	}

	public void enterRequestFailed(Exception ex, boolean bSysReq) {
		state = ASConnectionState.RequestFailed;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onRequestFailed(ex, bSysReq);
			} catch (Throwable t) {
				listenerManager.logError("onRequestFailed", t);
			}
		}
	}

	public void enterSuspended() {
		state = ASConnectionState.Suspended;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onSuspended();
			} catch (Throwable t) {
				listenerManager.logError("onSuspended", t);
			}
		}
	}

	public void enterResumed(boolean bLogoutFlag) {
		state = ASConnectionState.Resumed;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onResumed(bLogoutFlag);
			} catch (Throwable t) {
				listenerManager.logError("onResumed", t);
			}
		}
	}

	public void enterConnectionLost(int numOfRetriesDone) {
		state = ASConnectionState.ConnectionLost;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onConnectionLost(numOfRetriesDone);
			} catch (Throwable t) {
				listenerManager.logError("onConnectionLost", t);
			}
		}
	}

	public void enterRetryingToConnect(int nRetryCnt) {
		state = ASConnectionState.RetryingToConnect;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onRetryingToConnect(nRetryCnt);
			} catch (Throwable t) {
				listenerManager.logError("onRetryingToConnect", t);
			}
		}
	}

	public void enterOverrided() {
		state = ASConnectionState.Overrided;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onOverrided();
			} catch (Throwable t) {
				listenerManager.logError("onOverrided", t);
			}
		}
	}

	public void enterClientOverrided(String[] sClientCode) {
		// The state is ClientOverrided, but listeners hear of it through onClientTerminated, so a
		// listener must implement that callback to react.
		state = ASConnectionState.ClientOverrided;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onClientTerminated(sClientCode);
			} catch (Throwable t) {
				listenerManager.logError("onClientTerminated", t);
			}
		}
	}

	public void enterLoggedOut() {
		state = ASConnectionState.LoggedOut;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onLoggedOut();
			} catch (Throwable t) {
				listenerManager.logError("onLoggedOut", t);
			}
		}
	}

	/**
	 * Listeners get the state left behind (e.g. Overrided, Resumed); afterwards the state is
	 * NotStarted again.
	 */
	public void enterTerminated(Exception ex) {
		// Read before the overwrite so listeners learn which state was left, for example
		// ConnectionLost rather than Terminated.
		ASConnectionState previousState = state;
		// While the callbacks run, getState returns Terminated; only after the loop does it become
		// NotStarted.
		state = ASConnectionState.Terminated;
		for (ASConnectionStateListener l : listenerManager.snapshot()) {
			try {
				l.onTerminated(previousState, ex);
			} catch (Throwable t) {
				listenerManager.logError("onTerminated", t);
			}
		}
		// Resetting here lets a later enterLoggedIn start from the same state as a fresh manager.
		state = ASConnectionState.NotStarted;
	}

	/**
	 * The registered state listeners, plus the log listener that hears of their failures.
	 */
	public static class ListenerManager {
		private final ArrayList<ASConnectionStateListener> listeners = new ArrayList<ASConnectionStateListener>();
		private volatile EventLogListener logListener;

		public synchronized void add(ASConnectionStateListener listener) {
			// Null is ignored and a listener already present, by equals, is not added twice, so it
			// is never called twice for one event.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public synchronized void remove(ASConnectionStateListener listener) {
			// Removing a listener that was never added leaves the list unchanged.
			listeners.remove(listener);
		}

		public void setLogListener(EventLogListener logListener) {
			this.logListener = logListener;
		}

		/**
		 * A copy, so listeners may add or remove themselves while being called.
		 */
		synchronized ArrayList<ASConnectionStateListener> snapshot() {
			return new ArrayList<ASConnectionStateListener>(listeners);
		}

		void logError(String event, Throwable t) {
			// Reading the volatile field once into a local means a concurrent setLogListener(null)
			// cannot slip in between the null check and the call; with no log listener the error
			// is dropped.
			EventLogListener log = logListener;
			if (log != null) {
				log.onError("Error in ASConnectionStateListener#" + event, t);
			}
		}
	}
}
