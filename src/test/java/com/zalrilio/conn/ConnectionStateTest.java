/*
 * Works ASConnectionStateManager directly, with no Android runtime. One test enters Overrided,
 * then Terminated, and checks that listeners receive the state it ended from and that the manager
 * falls back to NotStarted. The other checks that an exception thrown by one listener goes to the
 * log listener's onError while the next listener is still called.
 */
package com.zalrilio.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrilio.trade.listener.EventLogListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The connection states ControlManager drives and the listeners that follow them. */
public class ConnectionStateTest {

	@Test
	public void terminationReportsTheStateItEndedInAndStartsOver() {
		ASConnectionStateManager states = new ASConnectionStateManager();
		// A one-element array lets the anonymous listener store a value the test can read.
		ASConnectionState[] ended = new ASConnectionState[1];
		states.getListenerManager().add(new ASConnectionStateListener() {
			@Override
			public void onTerminated(ASConnectionState previousState, Exception ex) {
				ended[0] = previousState;
			}
		});
		states.enterOverrided();
		assertEquals(ASConnectionState.Overrided, states.getState());
		// Terminated is passed its cause, and the listener is handed the state left, Overrided.
		states.enterTerminated(new Exception("session taken over"));
		assertEquals(ASConnectionState.Overrided, ended[0]);
		assertEquals(ASConnectionState.NotStarted, states.getState());
	}

	@Test
	public void aFailingListenerIsLoggedAndTheOthersStillHear() {
		ASConnectionStateManager states = new ASConnectionStateManager();
		List<String> logged = new ArrayList<>();
		// A dynamic proxy stands in for EventLogListener. It records onError's first argument and
		// returns false from boolean methods, null from the rest.
		states.getListenerManager().setLogListener((EventLogListener) Proxy.newProxyInstance(
				EventLogListener.class.getClassLoader(), new Class<?>[] { EventLogListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onError")) logged.add(String.valueOf(args[0]));
					return method.getReturnType() == boolean.class ? false : null;
				}));
		int[] lost = new int[1];
		states.getListenerManager().add(new ASConnectionStateListener() {
			@Override
			public void onConnectionLost(int numOfRetriesDone) {
				throw new IllegalStateException("listener fault");
			}
		});
		// Added after the failing listener, so it hears the call only if delivery carries on past
		// the exception.
		states.getListenerManager().add(new ASConnectionStateListener() {
			@Override
			public void onConnectionLost(int numOfRetriesDone) {
				lost[0] = numOfRetriesDone;
			}
		});
		states.enterConnectionLost(2);
		assertEquals(ASConnectionState.ConnectionLost, states.getState());
		assertEquals(2, lost[0]);
		// Exactly one error is logged, the first listener's fault.
		assertTrue(logged.size() == 1);
	}
}
