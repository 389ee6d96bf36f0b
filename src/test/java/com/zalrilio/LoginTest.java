/*
 * Drives the login screen through the Driver helpers: a login that reaches the five-tab TabMain
 * and then logs out, the language spinner translating Login and the tabs, a refused password, and
 * a second login of a user whose session is still live. Each test starts the app afresh with
 * Driver.startApp and checks results through the views, through Driver.dialogMessage and through
 * the screen Driver.next returns.
 */
package com.zalrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.account.Login;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.quote.Quote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in to the five tabs, log out; the application server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void clientLogsInToTheFiveTabsAndLogsOut() {
		// The cast to TabMain fails the test at once if the login ended on any other screen.
		TabMain main = (TabMain) Driver.login(Driver.startApp(), "login1", "login123");
		assertEquals(5, main.getTabWidget().getTabCount());
		Quote quote = (Quote) Driver.tab(main, "tabQuote");

		shadowOf((Activity) main).clickMenuItem(R.id.miLogout);
		assertEquals(RS.T("Logout_Msg"), Driver.dialogMessage());
		// The Quote tab is fetched before the logout so that its handler can still be called once
		// the session has ended.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		quote.onQuoteServerLost(); // a status message the logout leaves queued runs without the session
		Driver.idle();
		Login login = (Login) Driver.next(main);
		// the session is gone on the server: the next login needs no takeover
		assertEquals(TabMain.class, Driver.login(login, "login1", "login123").getClass());
	}

	@Test
	public void theChosenLanguageTranslatesLoginAndTheTabs() {
		Login login = Driver.startApp();
		((Spinner) login.findViewById(R.id.spLanguage)).setSelection(1); // zh_TW, second of availableLanguageCode
		Driver.idle();
		// The label is read after the idle, so the selection is shown to change the Login screen
		// itself before anyone logs in.
		assertEquals("登入帳號", ((TextView) login.findViewById(R.id.tvLoginID)).getText().toString());
		TabMain main = (TabMain) Driver.login(login, "login3", "login123");
		Activity quote = Driver.tab(main, "tabQuote");
		assertEquals("買價", ((TextView) quote.findViewById(R.id.tvBid)).getText().toString());
		Spinner types = Driver.tab(main, "tabChart").findViewById(R.id.chart_spinner_types);
		// A fixed adapter position is checked, so reordering the chart types fails this line as
		// surely as a missing translation.
		assertEquals("陰陽燭", types.getAdapter().getItem(2));
		shadowOf((Activity) main).clickMenuItem(R.id.miLogout);
		assertEquals("登出？", Driver.dialogMessage());
	}

	@Test
	public void wrongPasswordIsRefusedAndCleared() {
		Login login = Driver.startApp();
		((EditText) login.findViewById(R.id.etLoginID)).setText("login1");
		((EditText) login.findViewById(R.id.etPassword)).setText("wrong-password");
		// The click handler is called directly with the button view rather than through a click on
		// the button.
		login.btnLogin_onClick(login.findViewById(R.id.btnLogin));
		assertEquals(RS.T("Err_Invalid_Login"), Driver.dialogMessage());
		// The emptied field shows that a refusal also throws away what was typed.
		assertEquals("", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
	}

	@Test
	public void aLiveSessionIsTakenOverOnlyWhenTheUserSaysSo() {
		// Only the app is ended after this login, with no logout, so login2's session is still
		// live when the second app starts.
		Driver.login(Driver.startApp(), "login2", "login123");
		Driver.endApp();
		Login again = Driver.startApp();
		((EditText) again.findViewById(R.id.etLoginID)).setText("login2");
		((EditText) again.findViewById(R.id.etPassword)).setText("login123");
		Driver.forgetStarted(again);
		again.btnLogin_onClick(again.findViewById(R.id.btnLogin));
		assertEquals(RS.T("Err_Logged"), Driver.dialogMessage());
		CheckBox override = (CheckBox) again.findViewById(R.id.chbOverride);
		// The refusal shows the override box already ticked, which is why the retry below succeeds
		// without touching the box.
		assertEquals(View.VISIBLE, override.getVisibility());
		assertTrue(override.isChecked());

		((EditText) again.findViewById(R.id.etPassword)).setText("login123");
		// The password was typed again above because a refused login empties the field, as
		// wrongPasswordIsRefusedAndCleared checks.
		Driver.forgetStarted(again);
		again.btnLogin_onClick(again.findViewById(R.id.btnLogin));
		// With the box ticked, the same credentials now reach TabMain.
		assertEquals(TabMain.class, Driver.next(again).getClass());
	}
}
