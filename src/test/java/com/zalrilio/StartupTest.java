/*
 * Starts Main against server answers switched by the stubs.HttpStub system properties, which the
 * After method clears: a normal start reaching Login, an unreachable server with and without a
 * saved ServerProperties.properties file, and a newer version on offer.
 */
package com.zalrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.zalrilio.account.Login;
import com.zalrilio.feapp.ui.RS;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main loads the server properties, checks the version and opens Login. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@After
	public void serverBackToNormal() {
		// Both properties are cleared even when a test fails, so the next test starts against a
		// normal server.
		System.clearProperty("stubs.HttpStub.unavailable");
		System.clearProperty("stubs.HttpStub.version_name");
	}

	@Test
	public void startUpOpensLoginWithTheServersChannels() {
		Login login = Driver.startApp();
		assertEquals("Demo", String.valueOf(((android.widget.Spinner) login.findViewById(R.id.spChannel)).getSelectedItem()));
	}

	@Test
	public void aServerThatCanNotBeReachedOffersRetryOrTheCachedCopy() {
		// The first normal start comes before the property is set, so a saved properties file
		// exists for the start just below.
		Driver.startApp();
		System.setProperty("stubs.HttpStub.unavailable", "1");
		Activity cached = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Login.class, Driver.next(cached).getClass());

		// With the saved copy deleted there is nothing to fall back on, so the start shows the
		// connection-failure dialog.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "ServerProperties.properties").delete();
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(RS.T("Connection Failure"), Driver.dialogMessage());
		// The property is cleared before the positive button is pressed, so the retry it triggers
		// reaches the server.
		System.clearProperty("stubs.HttpStub.unavailable");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class, Driver.next(main).getClass());
	}

	@Test
	public void aNewerVersionOnTheServerAsksForTheUpdate() {
		Driver.startApp();
		System.setProperty("stubs.HttpStub.version_name", "1.1");
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(RS.T("New_version_available"), Driver.dialogMessage());

		// The neutral button is the one pressed here; after it Main must be finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Driver.idle();
		assertTrue(main.isFinishing());
	}
}
