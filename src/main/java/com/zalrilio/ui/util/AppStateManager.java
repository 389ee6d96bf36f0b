package com.zalrilio.ui.util;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Turns the top-level activities' resume/pause calls into app states for the AppStateListeners:
 * the app is suspended when no activity has resumed SUSPEND_DELAY ms after the last pause (so
 * moving from one activity to the next is no suspension), and resumed with the next activity
 * resume. The listeners are called on one background thread, in order, because they reconnect or
 * close server connections.
 */
public class AppStateManager {
	private static final String tag = "AppStateManager";

	/** Time without a resumed activity after which the app counts as suspended, in ms. */
	private static final long SUSPEND_DELAY = 2000;
	/** A suspension longer than this is reported as "suspended for long time", in ms. */
	private static final long LONG_SUSPEND_TIME = 30 * 60 * 1000;

	private final ListenerManager<AppStateListener> listenerManager = new ListenerManager<AppStateListener>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, tag);
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Counts pauses, so a suspend check started by an earlier pause can tell it is outdated. */
	private int nPauseCount = 0;
	private boolean bActivityResumed = false;
	private boolean bSuspended = false;
	private long suspendedTime;

	public AppStateManager() {
	}

	public ListenerManager<AppStateListener> getListenerManager() {
		return listenerManager;
	}

	public synchronized void onActivityResumed() {
		bActivityResumed = true;
		if (bSuspended) {
			bSuspended = false;
			final boolean isSuspendedForLongTime = System.currentTimeMillis() - suspendedTime > LONG_SUSPEND_TIME;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					for (AppStateListener listener : listenerManager.snapshot()) {
						try {
							listener.onAppResumed(isSuspendedForLongTime);
						} catch (Throwable t) {
							Log.e(tag, "onAppResumed", t);
						}
					}
				}
			});
		}
	}

	public synchronized void onActivityPaused() {
		bActivityResumed = false;
		final int nPause = ++nPauseCount;
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (AppStateManager.this) {
					// Another activity resumed, or paused again, in the meantime.
					if (bActivityResumed || bSuspended || nPause != nPauseCount)
						return;
					bSuspended = true;
					suspendedTime = System.currentTimeMillis();
				}
				for (AppStateListener listener : listenerManager.snapshot()) {
					try {
						listener.onAppSuspended();
					} catch (Throwable t) {
						Log.e(tag, "onAppSuspended", t);
					}
				}
			}
		}, SUSPEND_DELAY, TimeUnit.MILLISECONDS);
	}
}
