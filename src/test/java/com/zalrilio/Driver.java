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

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives the app as a user and Android's host would: starts screens, waits, types and taps. */
final class Driver {

	private Driver() {}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks and the stand-ins run meanwhile. */
	static void waitFor(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			idle();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits for the screen that an activity starts with startActivity, and brings it up. */
	static Activity next(Activity from) {
		Intent[] next = new Intent[1];
		waitFor("a screen started from " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return open(next[0]);
	}

	static Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the stand-ins and the app from its launcher screen, up to Login. */
	static Login startApp() {
		stubs.StubServers.startAll();
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		return (Login) next(main);
	}

	/** Logs in from the Login screen and returns the screen that follows. */
	static Activity login(Login login, String id, String password) {
		((EditText) login.findViewById(R.id.etLoginID)).setText(id);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.btnLogin_onClick(login.findViewById(R.id.btnLogin));
		return next(login);
	}

	/** Switches TabMain to a tab and returns the screen on top of that tab's stack. */
	static Activity tab(TabMain main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		return top((ActivityGroup) main.getLocalActivityManager().getActivity(tag));
	}

	/** Lays the screen out at 480x800 and saves it as a PNG. */
	static void screenshot(Activity screen, String file) throws IOException {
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

	static Activity top(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}
}
