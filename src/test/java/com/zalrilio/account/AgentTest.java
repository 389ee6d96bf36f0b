package com.zalrilio.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.Driver;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.quote.OpenOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An agent (stand-in user "pamm", agent A200 in PAMM mode, clients C5101 weight 2 and
 * C5102 weight 1) logs its clients in and out and places a PAMM order split over them. Agent
 * "pamm" splits less than two lots by weight, the clients' lots adding up to the batch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentTest {

	/** Logs the agent in (taking over a session an earlier test left, which drops its clients) up to its client list. */
	private static LoginMultipleClient agentLogin(String id, String password) {
		Login login = Driver.startApp();
		((EditText) login.findViewById(R.id.etLoginID)).setText(id);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		View override = login.findViewById(R.id.chbOverride);
		Intent[] next = new Intent[1];
		login.findViewById(R.id.btnLogin).performClick();
		Driver.waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || override.getVisibility() == View.VISIBLE);
		if (next[0] == null) {
			login.findViewById(R.id.btnLogin).performClick();
			Driver.waitFor("login with override", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		}
		LoginMultipleClient list = (LoginMultipleClient) Driver.open(next[0]);
		Driver.waitFor("the client list", () -> rows(list).getChildCount() == 2);
		return list;
	}

	/** Types the passwords (client, password, ...), taps Save and waits for every row's reply. */
	private static void activate(Activity list, String... clientPassword) {
		for (int i = 0; i < clientPassword.length; i += 2)
			((EditText) row(list, clientPassword[i]).findViewById(R.id.etPassword)).setText(clientPassword[i + 1]);
		list.findViewById(R.id.btnSave).performClick();
		Driver.waitFor("the replies", () -> {
			for (int i = 0; i < clientPassword.length; i += 2)
				if ("Inactive".equals(text(row(list, clientPassword[i]), R.id.tvStatus))) return false;
			return true;
		});
	}

	/** Agent "pamm" with both clients active, on the main tabs. */
	private static TabMain agentWithBothClients() {
		return agentWithClients("pamm", "pamm1234", "C5101", "c5101pw", "C5102", "c5102pw");
	}

	private static TabMain agentWithClients(String id, String password, String... clientPassword) {
		LoginMultipleClient list = agentLogin(id, password);
		activate(list, clientPassword);
		list.findViewById(R.id.btnContinue).performClick();
		return (TabMain) Driver.next(list);
	}

	/** Taps a row of the Account tab and returns the screen it opens in the tab. */
	private static Activity accountRow(TabMain main, String title) {
		PreferenceActivity account = (PreferenceActivity) Driver.tab(main, "tabAccount");
		ListView lv = account.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Preference && title.equals(((Preference) lv.getAdapter().getItem(i)).getTitle().toString()))
				lv.performItemClick(null, i, i);
		Driver.idle();
		Activity screen = Driver.top((ActivityGroup) account.getParent());
		assertNotSame(account, screen);
		return screen;
	}

	/**
	 * On a device a child's finish() calls its TabGroupActivity's finishFromChild; Robolectric's
	 * finish() only marks the activity finishing, so the test does that step.
	 */
	private static void popFinished(Activity child) {
		assertTrue(child.isFinishing());
		child.getParent().finishFromChild(child);
		Driver.idle();
	}

	private static LinearLayout rows(Activity a) {
		return a.findViewById(R.id.lytList);
	}

	private static View row(Activity a, String client) {
		return rows(a).findViewWithTag(client);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** All texts of a view's TextViews, space-separated. */
	private static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void agentActivatesClientsByPasswordThenContinuesToTabs() {
		LoginMultipleClient list = agentLogin("pamm", "pamm1234");
		// on its own (after login) the screen has its action bar
		assertTrue(list.getActionBar().isShowing());
		assertEquals("Inactive", text(row(list, "C5101"), R.id.tvStatus));
		assertEquals("Inactive", text(row(list, "C5102"), R.id.tvStatus));

		activate(list, "C5101", "c5101pw", "C5102", "wrong");
		View ok = row(list, "C5101"), refused = row(list, "C5102");
		// the active client's row turns into its PAMM row: its weight, ticked, no password field
		assertFalse(shown(ok, R.id.etPassword));
		assertTrue(shown(ok, R.id.etAllocation));
		assertEquals("2", text(ok, R.id.etAllocation));
		assertTrue(((CheckBox) ok.findViewById(R.id.chbSelected)).isChecked());
		assertEquals("C5101", text(ok, R.id.tvClientCode2));
		assertEquals("Invalid Password", text(refused, R.id.tvStatus));
		assertTrue(shown(refused, R.id.etPassword));
		assertEquals("", text(refused, R.id.etPassword));
		assertFalse(shown(refused, R.id.etAllocation));

		list.findViewById(R.id.btnContinue).performClick();
		TabMain main = (TabMain) Driver.next(list);
		assertEquals(5, main.getTabWidget().getTabCount());
	}

	@Test
	public void loginClientFromAccountTabSavesPammWeights() {
		TabMain main = agentWithBothClients();
		Activity list = accountRow(main, "Login Client");
		Driver.waitFor("the client list", () -> rows(list).getChildCount() == 2);
		// in the tab only TabMain's action bar shows
		assertFalse(list.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
		assertEquals(View.VISIBLE, list.findViewById(R.id.lyPammText).getVisibility());
		assertEquals("2", text(row(list, "C5101"), R.id.etAllocation));

		// C5102's weight goes to 4 and is saved on the stand-in
		String before = text(row(list, "C5102"), R.id.etAllocation);
		((EditText) row(list, "C5102").findViewById(R.id.etAllocation)).setText("4");
		list.findViewById(R.id.btnSave).performClick();
		assertEquals("Success", Driver.dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// a weight that is no number gets the error dialog; the saved 4 stays (checked below)
		((EditText) row(list, "C5102").findViewById(R.id.etAllocation)).setText("abc");
		list.findViewById(R.id.btnSave).performClick();
		assertEquals("Error", Driver.dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		list.findViewById(R.id.btnContinue).performClick();
		popFinished(list);
		Activity again = accountRow(main, "Login Client");
		Driver.waitFor("the saved weight", () -> rows(again).getChildCount() == 2 && "4".equals(text(row(again, "C5102"), R.id.etAllocation)));

		// put the weight back for the PAMM order
		((EditText) row(again, "C5102").findViewById(R.id.etAllocation)).setText(before);
		again.findViewById(R.id.btnSave).performClick();
		assertEquals("Success", Driver.dialogMessage());
	}

	@Test
	public void pammOrderSplitsTheLotsByWeightIntoEachClientsPositions() {
		TabMain main = agentWithBothClients();
		OpenOrder order = pammTicket(main, "3");
		assertEquals("2.0", text(row(order, "C5101"), R.id.etLotSizeItem));
		assertEquals("1.0", text(row(order, "C5102"), R.id.etLotSizeItem));
		assertEquals("2", text(row(order, "C5101"), R.id.etAllocation));
		assertEquals("1", text(row(order, "C5102"), R.id.etAllocation));

		buy(main, order, "3.00", "C5101", "2.0", "C5102", "1.0");
	}

	@Test
	public void pammOrderOfLessThanTwoLotsStillSplitsByWeight() {
		TabMain main = agentWithBothClients();
		OpenOrder order = pammTicket(main, "0.9");
		assertEquals("0.6", text(row(order, "C5101"), R.id.etLotSizeItem));
		assertEquals("0.3", text(row(order, "C5102"), R.id.etLotSizeItem));
		// 2:1 divides 1.6 − 0.1 exactly, so a minimum lot per client must not be added twice
		((EditText) order.findViewById(R.id.etLotSize)).setText("1.6");
		Driver.idle();
		assertEquals("1.1", text(row(order, "C5101"), R.id.etLotSizeItem));
		assertEquals("0.5", text(row(order, "C5102"), R.id.etLotSizeItem));

		// the positions booked add up to the 1.6 lots confirmed
		buy(main, order, "1.60", "C5101", "1.1", "C5102", "0.5");
	}

	/** The first product's order ticket from the Quote tab, PAMM ticked, at this lot size. */
	private static OpenOrder pammTicket(TabMain main, String lots) {
		ListActivity quote = (ListActivity) Driver.tab(main, "tabQuote");
		Driver.waitFor("the quotes", () -> quote.getListAdapter().getCount() == 4);
		quote.getListView().performItemClick(quote.getListAdapter().getView(0, null, quote.getListView()), 0, 0);
		Driver.idle();
		OpenOrder order = (OpenOrder) Driver.top((ActivityGroup) quote.getParent());
		order.findViewById(R.id.chbPamm).performClick();
		Driver.waitFor("a row per active client", () -> rows(order).getChildCount() == 2);
		((EditText) order.findViewById(R.id.etLotSize)).setText(lots);
		Driver.idle();
		return order;
	}

	/**
	 * Buys on the PAMM ticket and waits for each client's USD/JPY position of its share in Outstanding
	 * Order (client, lots, client, lots); positions of earlier tests stay, so the share tells them apart.
	 */
	private static void buy(TabMain main, OpenOrder order, String lots, String client1, String lots1, String client2, String lots2) {
		order.findViewById(R.id.rbtnBuy).performClick();
		order.findViewById(R.id.btnSubmit).performClick();
		Driver.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy USD/JPY x " + lots, shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.waitFor("the orders", order::isFinishing);

		PreferenceActivity position = (PreferenceActivity) Driver.tab(main, "tabPosition");
		position.getListView().performItemClick(null, 1, 1);
		Driver.idle();
		ListActivity open = (ListActivity) Driver.top((ActivityGroup) position.getParent());
		boolean[] found = new boolean[2];
		Driver.waitFor("a position of its share for each client", () -> {
			for (int i = 0; open.getListAdapter() != null && i < open.getListAdapter().getCount(); i++) {
				String r = texts(open.getListAdapter().getView(i, null, open.getListView()));
				found[0] |= r.startsWith(client1 + " USD/JPY") && r.contains("Open Buy " + lots1 + " ");
				found[1] |= r.startsWith(client2 + " USD/JPY") && r.contains("Open Buy " + lots2 + " ");
			}
			return found[0] && found[1];
		});
	}

	@Test
	public void logoutClientFromAccountTabDeactivatesTheTickedClient() {
		TabMain main = agentWithBothClients();
		Activity logout = accountRow(main, "Logout Client");
		assertEquals(LogoutMultipleClient.class, logout.getClass());
		Driver.waitFor("the active clients", () -> rows(logout).getChildCount() == 2);
		CheckBox c5101 = row(logout, "C5101").findViewById(R.id.chbClientCode);
		assertEquals("C5101", c5101.getText().toString());
		c5101.performClick();
		logout.findViewById(R.id.btnSave).performClick();
		Driver.waitFor("the logout reply", () -> shown(row(logout, "C5101"), R.id.tvStatus));
		assertEquals("Inactive", text(row(logout, "C5101"), R.id.tvStatus));
		assertFalse(c5101.isEnabled());
		assertFalse(shown(row(logout, "C5102"), R.id.tvStatus));

		logout.findViewById(R.id.btnContinue).performClick();
		popFinished(logout);
		Activity login = accountRow(main, "Login Client");
		Driver.waitFor("the client list", () -> rows(login).getChildCount() == 2);
		assertEquals("Inactive", text(row(login, "C5101"), R.id.tvStatus));
		assertTrue(shown(row(login, "C5101"), R.id.etPassword));
		assertTrue(shown(row(login, "C5102"), R.id.etAllocation));
	}
}
