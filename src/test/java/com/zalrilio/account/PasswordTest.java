/*
 * Drives the change-password, change-pin, forced-change and one-time-password screens through
 * Robolectric and checks the alerts they show and the screens they lead to. Each test gets the
 * post-login Intent from AccountTest.loginIntent, whose target class tells which screen follows
 * login, and builds that activity or TabMain from it. Inputs go in through fill and type. submit
 * notes the latest alert before tapping Submit, so that reply waits for a newer one. message reads
 * that alert and dismisses it before the next submit.
 */
package com.zalrilio.account;

import static com.zalrilio.account.AccountTest.drv;
import static com.zalrilio.account.AccountTest.loginIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrilio.R;
import com.zalrilio.TabMain;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Change password and service pin, the forced change after login, the one-time password after login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasswordTest {

	@Test
	public void changedPasswordWorksOnTheNextLoginAndTheOldOneDoesNot() throws Exception {
		// Building TabMain straight from the login Intent skips the Login screen; setup() takes it
		// through resume so the tabs exist.
		TabMain main = Robolectric.buildActivity(TabMain.class, loginIntent("pwd", "pwd12345")).setup().get();
		Activity change = AccountTest.row((PreferenceActivity) drv("tab", main, "tabAccount"), "Change Password");
		assertEquals(ChangePassword.class, change.getClass());
		// in the tab only TabMain's action bar shows
		assertFalse(change.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
		// Both sections are ticked, so one submit changes password and pin, and the dialog lists
		// each result on its own line.
		fill(change, R.id.chbPassword, "pwd12345", "newPwd789", "newPwd789");
		fill(change, R.id.chbPin, "1234", "5678", "5678");
		AlertDialog done = submit(change);
		assertEquals("Password changed successfully\nService pin Changed Successfully", shadowOf(done).getMessage().toString());
		// The neutral button is what finishes the screen, checked once drv has run its idle step.
		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		drv("idle");
		assertTrue(change.isFinishing());

		// The old password is refused on a fresh login while the new one leads straight to
		// TabMain, so the change took effect for later logins.
		assertEquals("Invalid Login", refusedLogin("pwd", "pwd12345"));
		assertEquals(TabMain.class.getName(), loginIntent("pwd", "newPwd789").getComponent().getClassName());
	}

	@Test
	public void securitySettingRulesAndAWrongCurrentPasswordAreRefused() throws Exception {
		TabMain main = Robolectric.buildActivity(TabMain.class, loginIntent("demo", "demo1234")).setup().get();
		Activity change = AccountTest.row((PreferenceActivity) drv("tab", main, "tabAccount"), "Change Password");

		// A five-character password fails the minimum of six; every case reuses the same screen
		// because message dismisses each error.
		fill(change, R.id.chbPassword, "demo1234", "abc12", "abc12");
		assertEquals("The minimum length of the passwords is 6. Please enter again.", message(submit(change)));
		fill(change, R.id.chbPassword, "demo1234", "abcdef12", "abcdef13");
		assertEquals("New password doesn't match for confirmation.", message(submit(change)));
		fill(change, R.id.chbPassword, "wrong123", "abcdef12", "abcdef12");
		// before is taken here rather than in submit because this case also checks the progress
		// dialog that sits between the tap and the reply.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		change.findViewById(R.id.btnSubmit).performClick();
		// the tap returns at once, with the progress dialog up while the server answers
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		// reply passes over the progress dialog and waits for the answer to the wrong current
		// password.
		assertEquals("Invalid Password", message(reply(before)));
		((CheckBox) change.findViewById(R.id.chbPassword)).performClick();

		// The password box was unticked just above, so only the pin section is checked: "12" is
		// too short, and "12ab" is long enough but not all digits.
		fill(change, R.id.chbPin, "1234", "12", "12");
		assertEquals("The minimum length of the service pin is 4. Please enter again.", message(submit(change)));
		fill(change, R.id.chbPin, "1234", "12ab", "12ab");
		assertEquals("The Service Pin must be numerical digit (0-9)", message(submit(change)));
		// None of these refusals closes the screen.
		assertFalse(change.isFinishing());
	}

	@Test
	public void expiredPasswordMustBeChangedRightAfterLogin() throws Exception {
		// An expired password sends login to ChangePassword instead of TabMain.
		Intent next = loginIntent("pwexp", "pwexp123");
		assertEquals(ChangePassword.class.getName(), next.getComponent().getClassName());
		Activity change = Robolectric.buildActivity(ChangePassword.class, next).setup().get();
		// Shown outside the tab host, the screen keeps its own action bar.
		assertTrue(change.getActionBar().isShowing());
		TextView why = change.findViewById(R.id.tvNeedChangePassword);
		assertEquals(View.VISIBLE, why.getVisibility());
		assertEquals("First time login or password reset. You need to change the password.", why.getText().toString());
		CheckBox password = change.findViewById(R.id.chbPassword);
		// The password box is ticked and disabled so the change cannot be skipped, and the pin
		// section is hidden.
		assertTrue(password.isChecked());
		assertFalse(password.isEnabled());
		assertEquals(View.GONE, change.findViewById(R.id.lytPin).getVisibility());

		type(change, R.id.etCurrentPassword, "pwexp123");
		type(change, R.id.etNewPassword, "renewed99");
		type(change, R.id.etReEnterPassword, "renewed99");
		AlertDialog done = submit(change);
		assertEquals("Password changed successfully", message(done));
		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Once the forced change is confirmed, the screen moves on to TabMain as a normal login
		// would.
		assertEquals(TabMain.class, ((Activity) drv("next", change)).getClass());

		assertEquals(TabMain.class.getName(), loginIntent("pwexp", "renewed99").getComponent().getClassName());
	}

	@Test
	public void oneTimePasswordFromTheShownSecretPassesAndAWrongOneFails() throws Exception {
		Intent next = loginIntent("otp", "otp12345");
		assertEquals(OneTimePassword.class.getName(), next.getComponent().getClassName());
		Activity otp = Robolectric.buildActivity(OneTimePassword.class, next).setup().get();
		String secret = ((TextView) otp.findViewById(R.id.tvSecretKey)).getText().toString();
		assertEquals("JBFHX9CSUMMI2IFV", secret);

		String code = totp(secret, System.currentTimeMillis() / 30000);
		// The wrong code is 123456, unless that is the current code, then 654321, so the refusal
		// cannot pass by chance.
		type(otp, R.id.etOneTimePassword, code.equals("123456") ? "654321" : "123456");
		assertEquals("Invalid One-Time Password", message(submit(otp)));
		assertFalse(otp.isFinishing());

		// The step is recomputed at typing time in case a 30-second boundary passed since the
		// first code; 60000 ms gives step 2.
		type(otp, R.id.etOneTimePassword, totp(secret, System.currentTimeMillis() / 30000));
		otp.findViewById(R.id.btnSubmit).performClick();
		assertEquals(TabMain.class, ((Activity) drv("next", otp)).getClass());
	}

	// ------------------------------------------------------------------ helpers

	/** RFC 6238 TOTP: HMAC-SHA1 over the 30-second step, dynamic truncation, 6 digits. */
	static String totp(String base32Secret, long step) throws Exception {
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		// Base32 decoding: each character adds 5 bits to buffer, and once 8 or more are pending
		// the top 8 are written as a byte.
		int buffer = 0, bits = 0;
		for (char c : base32Secret.toCharArray()) {
			buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			// After two characters bits is 10, so buffer >> 2 is written and 2 bits stay pending;
			// write keeps only the low 8 bits of the int, and bits left over at the end are
			// dropped.
			if ((bits += 5) >= 8) key.write(buffer >> (bits -= 8));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
		// The counter is the step as 8 big-endian bytes, ByteBuffer's default order.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// The offset is the low nibble of the last byte, 0 to 15; with SHA-1's 20-byte output, o +
		// 3 is at most 18 and stays in range.
		int o = h[h.length - 1] & 0xf;
		// Masking the first byte with 0x7f clears the sign bit, so bin is non-negative and the
		// modulus gives 0 to 999999; %06d pads 42 to "000042".
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}

	/** Ticks the section's check box if needed and types current, new and re-entered value. */
	static void fill(Activity change, int checkBox, String current, String fresh, String again) {
		CheckBox box = change.findViewById(checkBox);
		// performClick toggles the box, so it is clicked only when unticked; clicking a ticked box
		// would untick it.
		if (!box.isChecked()) box.performClick();
		// Any box other than the password box selects the pin fields.
		boolean password = checkBox == R.id.chbPassword;
		type(change, password ? R.id.etCurrentPassword : R.id.etCurrentPin, current);
		type(change, password ? R.id.etNewPassword : R.id.etNewPin, fresh);
		type(change, password ? R.id.etReEnterPassword : R.id.etReEnterPin, again);
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static AlertDialog submit(Activity screen) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.btnSubmit).performClick();
		return reply(before);
	}

	/** Waits for an alert other than the given one and other than a progress dialog. */
	static AlertDialog reply(AlertDialog before) throws Exception {
		return AccountTest.shownAlert(before);
	}

	static String message(AlertDialog dialog) {
		String text = shadowOf(dialog).getMessage().toString();
		// Dismissing here keeps this dialog from being taken for the next reply.
		dialog.dismiss();
		return text;
	}

	/** Logs in with a password the stand-in refuses and returns the message shown. */
	static String refusedLogin(String id, String password) throws Exception {
		Login login = (Login) drv("startApp");
		type(login, R.id.etLoginID, id);
		type(login, R.id.etPassword, password);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		login.findViewById(R.id.btnLogin).performClick();
		String text = message(reply(before));
		// The override box stays hidden, so this refusal is the bad-password case and not one that
		// offers an override.
		assertNotEquals(View.VISIBLE, login.findViewById(R.id.chbOverride).getVisibility());
		return text;
	}
}
