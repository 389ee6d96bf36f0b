package com.zalrilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalrilio.account.Login;
import com.zalrilio.ui.util.TabGroupActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user and Android's host would: starts screens, waits, types and taps. */
public final class Driver {

	private Driver() {}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks and the stand-ins run meanwhile. */
	/** The trade managers the running app has had: a logout drops its manager, whose threads go on. */
	private static final java.util.Set<com.zalrilio.apicore.TradeManager> tradeManagers = new java.util.HashSet<>();

	public static void waitFor(String what, BooleanSupplier condition) {
		if (AppContext.getInstance() != null && AppContext.getInstance().getTradeMgr() != null)
			tradeManagers.add(AppContext.getInstance().getTradeMgr());
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			idle();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		throw new AssertionError("timed out waiting for " + what + (shown == null || !shown.isShowing() ? ""
				: "; dialog shown: " + (shown instanceof android.app.AlertDialog
						? shadowOf((android.app.AlertDialog) shown).getMessage() : shown)));
	}

	/** Waits for a message dialog (not a progress dialog) to show, and returns its message. */
	public static String dialogMessage() {
		waitFor("a message dialog", () -> {
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
		return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Waits for the screen that an activity starts with startActivity, and brings it up. */
	public static Activity next(Activity from) {
		Intent[] next = new Intent[1];
		waitFor("a screen started from " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return open(next[0]);
	}

	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the stand-ins and the app from its launcher screen, up to Login. An app started by an
	 * earlier test ends first, as its process would: its connections close, its threads stop, and
	 * its statics go (AppContext keeps the first instance it sees).
	 */
	public static Login startApp() {
		if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		if (AppContext.getInstance() != null && AppContext.getInstance() != RuntimeEnvironment.getApplication()) {
			endApp();
			// what the dead process had queued for its screens goes with it
			((org.robolectric.shadows.ShadowPausedMessageQueue) org.robolectric.shadow.api.Shadow.extract(
					Looper.getMainLooper().getQueue())).reset();
			ReflectionHelpers.setStaticField(AppContext.class, "instance", RuntimeEnvironment.getApplication());
			ReflectionHelpers.setStaticField(TabGroupActivity.class, "pausedActivityGroup", null);
			ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(TabGroupActivity.class, "tabGroupActivityMap").clear();
		}
		// screens an earlier app or login had started are not this start's
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		stubs.StubServers.startAll();
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		return (Login) next(main);
	}

	/** Ends the running app as its process would end: connections close and threads stop. */
	public static void endApp() {
		AppContext app = AppContext.getInstance();
		if (app.getTradeMgr() != null) tradeManagers.add(app.getTradeMgr());
		for (com.zalrilio.apicore.TradeManager tm : tradeManagers) {
			// Nothing of a dead process hears about its connections closing.
			com.zalrilio.apicore.ControlManager cm = tm.getControlManager();
			ReflectionHelpers.<java.util.List<?>>getField(cm, "clientUpdateListenerList").clear();
			if (cm.getQSManager() != null) ReflectionHelpers.<java.util.List<?>>getField(cm.getQSManager(), "quoteListenerList").clear();
			cm.close();
		}
		tradeManagers.clear();
		app.getFEControlMgr().stopPLCalculateManager();
		app.getFEControlMgr().stopTimerSecondThread();
		if (app.getMarketControlManager() != null) app.getMarketControlManager().close();
	}

	/** Forgets screens that earlier steps started and nobody brought up (e.g. an announcement). */
	public static void forgetStarted(Activity any) {
		idle();
		while (shadowOf(any).getNextStartedActivity() != null) {
			// dropped
		}
	}

	/**
	 * Waits, as a person typing would, until AppContext's logout thread has ended: the connection
	 * (ControlManager.conn) is one for the whole app, and that thread closes it.
	 */
	public static void awaitLogout() {
		waitFor("the logout", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(AppContext.class.getName() + "$")));
	}

	/** Logs in from the Login screen and returns the screen that follows. */
	public static Activity login(Login login, String id, String password) {
		awaitLogout();
		forgetStarted(login);
		((EditText) login.findViewById(R.id.etLoginID)).setText(id);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.btnLogin_onClick(login.findViewById(R.id.btnLogin));
		return next(login);
	}

	/** Switches TabMain to a tab and returns the screen on top of that tab's stack. */
	public static Activity tab(TabMain main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		return top((ActivityGroup) main.getLocalActivityManager().getActivity(tag));
	}

	/** Lays the screen out at 480x800 and saves it as a PNG. */
	public static void screenshot(Activity screen, String file) throws IOException {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static Activity top(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}
}
