package com.zalrilio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start, as Android's launcher would do it: starts the stand-in servers,
 * starts Main, lets it run until it opens the next screen, brings that screen up, prints its
 * class and saves a screenshot to target/launcher.png. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Activity screen = Driver.startApp();
		System.out.println("Started: " + screen.getClass().getName());
		Driver.screenshot(screen, "target/launcher.png");
	}
}
