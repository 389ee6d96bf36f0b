/*
 * Tests the option parts of the order ticket, the payout-rate screen, early settle and PRI renewal
 * under Robolectric, logged in as user opt. Every test reaches the app through quoteTab, which
 * logs in on first use. Order tests open a product's ticket from the Quote tab, pick an option
 * type, set strikes or amounts and submit through the "Confirm?" dialog. They then open a Position
 * tab list by its menu title and order type and wait for a row showing a known value. Balance
 * checks read account C9501 from FEControlManager before ordering and wait for it to drop by
 * exactly the premium.
 */
package com.zalrilio.quote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.ListActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrilio.Driver;
import com.zalrilio.R;
import com.zalrilio.AppContext;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.NumberSpinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Option orders from the ticket, payout-rate orders, early settle and renewal of an option. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionTest {

	/**
	 * Null until quoteTab first runs; JUnit makes a new instance for each test, so each test logs
	 * in, taking over any session left by Override.
	 */
	private TabMain main;

	@Test
	public void vanillaFromTheTicketIsListedAndSettledEarly() throws Exception {
		OpenOrder order = ticket("USD/JPY");
		order.findViewById(R.id.rbtnVanilla).performClick();
		strike(order, 1);
		// The premium is ready once its text is only digits, dots and commas.
		Driver.waitFor("the premium", () -> text(order, R.id.tvOptionOptionQuoteValue).matches("[0-9.,]+"));
		// The chosen strike is read from the spinner so the position row can be found by it.
		String strike = ((NumberSpinner) order.findViewById(R.id.spnOptionStrike)).getValue().toPlainString();
		submit(order);
		ListActivity open = (ListActivity) position("Outstanding Order", "Option");
		View row = row(open, R.id.tvStrikeValue, strike);
		assertEquals("Effective", ((TextView) row.findViewById(R.id.tvStatusValue)).getText().toString());
		row.findViewById(R.id.btnSettle).performClick();
		Driver.idle();
		// The settle screen is pushed on the list's activity group, so it is that group's top.
		FXOrderCloseGenOption settle = (FXOrderCloseGenOption) Driver.top((ActivityGroup) open.getParent());
		((EditText) settle.findViewById(R.id.spnLotSize).findViewById(R.id.etLotSize)).setText("1");
		settle.findViewById(R.id.btnSettle).performClick();
		Driver.idle();
		// Answers the settle confirmation with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.waitFor("the settle screen to close", settle::isFinishing);
		settle.getParent().finishFromChild(settle);
		View closed = row((ListActivity) position("Liquidation", "Option"), R.id.tvStrikeValue, strike);
		assertEquals("Fully Settled", ((TextView) closed.findViewById(R.id.tvStatusValue)).getText().toString());
		// A closing P/L like -$1,234.56: optional minus, dollar sign, grouped digits and two
		// decimals.
		assertTrue(((TextView) closed.findViewById(R.id.tvClosePLValue)).getText().toString().matches("-?\\$[0-9,]+\\.[0-9]{2}"));
	}

	@Test
	public void longTermBinaryFromTheTicketIsPlacedAndListed() throws Exception {
		OpenOrder order = ticket("EUR/USD");
		order.findViewById(R.id.rbtnLongTermBinaryOrder).performClick();
		((EditText) order.findViewById(R.id.etOptionInvestmentAmount)).setText("100000");
		// Index 4 needs at least five strike buttons, which strike() waits for.
		strike(order, 4);
		Driver.waitFor("the payout rate", () -> text(order, R.id.tvOptionPayoutRateValue).endsWith("%"));
		String strike = ((NumberSpinner) order.findViewById(R.id.spnOptionStrike)).getValue().toPlainString();
		submit(order);
		View row = row((ListActivity) position("Outstanding Order", "Long Binary"), R.id.tvStrikeValue, strike);
		assertEquals("Effective", ((TextView) row.findViewById(R.id.tvStatusValue)).getText().toString());
	}

	@Test
	public void priFromTheTicketIsPlacedAndListed() throws Exception {
		OpenOrder order = ticket("AUD/USD");
		order.findViewById(R.id.rbtnPRI).performClick();
		Driver.waitFor("the return rate", () -> text(order, R.id.tvPRIReturnRateValue).endsWith("%"));
		((EditText) order.findViewById(R.id.etPRIInvestmentAmount)).setText("10000");
		String rate = text(order, R.id.tvPRIReturnRateValue);
		submit(order);
		ListActivity open = (ListActivity) position("Outstanding Order", "PRI");
		// The list shows the invest amount with five decimals, so 10000 is found as 10000.00000.
		View row = row(open, R.id.tvInvestAmountValue, "10000.00000");
		assertEquals(rate, ((TextView) row.findViewById(R.id.tvTargetReturnValue)).getText().toString());
	}

	@Test
	public void zeroInvestmentIsRefusedByTheTicket() throws Exception {
		OpenOrder order = ticket("USD/JPY");
		order.findViewById(R.id.rbtnLongTermBinaryOrder).performClick();
		strike(order, 3);
		((EditText) order.findViewById(R.id.etOptionInvestmentAmount)).setText("0");
		order.findViewById(R.id.btnSubmit).performClick();
		// Driver.dialogMessage reads the refusal shown instead of the confirmation.
		assertEquals("Invalid Invest Amount", Driver.dialogMessage());
	}

	@Test
	public void emptyVanillaStrikeIsRefusedByTheTicket() throws Exception {
		OpenOrder order = ticket("USD/JPY");
		order.findViewById(R.id.rbtnVanilla).performClick();
		Driver.waitFor("the strike choices", () -> ((ViewGroup) order.findViewById(R.id.lytOptionStrikeChoice)).getChildCount() > 0);
		((EditText) order.findViewById(R.id.spnOptionStrike).findViewById(R.id.etLotSize)).setText("");
		order.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Invalid Strike Price", Driver.dialogMessage());
	}

	@Test
	public void shortTermBinaryPutAtTheLongestTenorIsPlacedAndListed() throws Exception {
		OpenOrder order = ticket("GBP/USD");
		order.findViewById(R.id.rbtnShortTermBinaryOrder).performClick();
		ViewGroup holder = order.findViewById(R.id.lytSpnTenor);
		Driver.waitFor("the tenors", () -> holder.getChildCount() > 0);
		Spinner tenors = (Spinner) holder.getChildAt(0);
		// The last tenor is the longest, and the assertion pins it to 3600s.
		tenors.setSelection(tenors.getCount() - 1);
		assertEquals("3600s", tenors.getSelectedItem().toString());
		order.findViewById(R.id.rbtnPut).performClick();
		Driver.waitFor("the return rate", () -> text(order, R.id.tvReturnRateValue).endsWith("%"));
		((EditText) order.findViewById(R.id.etInvestmentAmount)).setText("12000");
		submit(order);
		// The row is found by the premium paid, shown negative with grouping.
		View row = row((ListActivity) position("Outstanding Order", "Short Binary"), R.id.tvOpenPremiumValue, "-$12,000.00");
		assertEquals("Buy Put", ((TextView) row.findViewById(R.id.tvSide)).getText().toString());
		assertEquals("80.00%", ((TextView) row.findViewById(R.id.tvPayoutRateValue)).getText().toString());
	}

	@Test
	public void renewingAPriBooksItsNextSessionAndChargesItsPremium() throws Exception {
		OpenOrder order = ticket("AUD/USD");
		order.findViewById(R.id.rbtnPRI).performClick();
		Driver.waitFor("the return rate", () -> text(order, R.id.tvPRIReturnRateValue).endsWith("%"));
		((EditText) order.findViewById(R.id.etPRIInvestmentAmount)).setText("20000");
		submit(order);
		ListActivity open = (ListActivity) position("Outstanding Order", "PRI");
		View row = row(open, R.id.tvInvestAmountValue, "20000.00000");
		FEControlManager fe = ((AppContext) main.getApplicationContext()).getFEControlMgr();
		// Taken after the first PRI is placed, so only the renewal's premium is measured.
		java.math.BigDecimal balance = fe.getClientAccount("C9501").getBalance();
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnRenew).getVisibility());
		row.findViewById(R.id.btnRenew).performClick();
		Driver.idle();
		OpenOrder renew = (OpenOrder) Driver.top((ActivityGroup) open.getParent());
		Driver.waitFor("the return rate", () -> text(renew, R.id.tvPRIReturnRateValue).endsWith("%"));
		submit(renew);
		// Invest sequence 2 marks the renewed session.
		View next = row((ListActivity) position("Outstanding Order", "PRI"), R.id.tvInvestSeqValue, "2");
		assertEquals("20000.00000", ((TextView) next.findViewById(R.id.tvInvestAmountValue)).getText().toString());
		// The balance must drop by exactly the 20000 invested, e.g. 100000 to 80000.
		Driver.waitFor("the premium charged", () -> fe.getClientAccount("C9501").getBalance().compareTo(balance.subtract(new java.math.BigDecimal(20000))) == 0);
	}

	@Test
	public void payoutRateOrderFromOptionOrder() throws Exception {
		ListActivity quote = quoteTab();
		View row = quoteRow(quote, "USD/JPY");
		FEControlManager fe = ((AppContext) main.getApplicationContext()).getFEControlMgr();
		java.math.BigDecimal balance = fe.getClientAccount("C9501").getBalance();
		// The long click opens OptionOrder at once on the Quote tab's group.
		row.performLongClick();   // starts the screen at once; its rates come later
		TabGroupActivity group = (TabGroupActivity) quote.getParent();
		OptionOrder rates = (OptionOrder) Driver.top(group);
		ListView list = rates.findViewById(R.id.lvPayoutRate);
		assertNull(list.getAdapter());   // before the rates arrive, the expiry list is empty
		rates.findViewById(R.id.btnExpiryDesc).performClick();
		// Before the rates arrive, the expiry chooser opens with no items.
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		Driver.waitFor("the payout rates", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		rates.findViewById(R.id.btnExpiryDesc).performClick();
		AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, expiry.getListView().getCount());   // 15 Minutes, 1 Hour, End of Day
		expiry.dismiss();
		// The first rate row opens the OpenOptionOrder screen on the same group.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Driver.idle();
		OpenOptionOrder order = (OpenOptionOrder) Driver.top(group);
		((EditText) order.findViewById(R.id.etLotSize)).setText("3");
		// Three lots show a premium of $300.00, so $100 per lot at these rates.
		assertEquals("$300.00", text(order, R.id.tvPremium));
		order.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Success", Driver.dialogMessage());
		// The balance must fall by the same 300 shown on the screen.
		Driver.waitFor("the premium charged", () -> fe.getClientAccount("C9501").getBalance().compareTo(balance.subtract(new java.math.BigDecimal(300))) == 0);
	}

	/** Submits the ticket, answers Yes on its confirmation and waits for it to close. */
	private static void submit(OpenOrder order) {
		order.findViewById(R.id.btnSubmit).performClick();
		Driver.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation is recognised by its message, not a title.
		assertEquals("Confirm?", String.valueOf(shadowOf(confirm).getMessage()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.waitFor("the ticket to close", order::isFinishing);
		order.getParent().finishFromChild(order);
	}

	/** Opens a list of the Position tab ("View" menu row) at an order type of its spinner. */
	private Activity position(String menu, String type) {
		main.getTabHost().setCurrentTabByTag("tabPosition");
		Driver.idle();
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity("tabPosition");
		// Screens left by an earlier call are finished until the menu, a PreferenceActivity, is on
		// top again.
		while (!(Driver.top(group) instanceof PreferenceActivity)) {
			group.finishFromChild(Driver.top(group));
			Driver.idle();
		}
		PreferenceActivity view = (PreferenceActivity) Driver.top(group);
		ListView list = view.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Every preference whose title matches is clicked; the loop does not stop at the
			// first.
			if (o instanceof Preference && menu.equals(String.valueOf(((Preference) o).getTitle())))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		}
		Driver.idle();
		Activity screen = Driver.top((ActivityGroup) view.getParent());
		ViewGroup holder = screen.findViewById(R.id.lytSpnOrderProductType);
		Driver.waitFor("the order types", () -> holder.getChildCount() > 0);
		Spinner types = (Spinner) holder.getChildAt(0);
		// Selects the matching type; if none matches, the spinner keeps its current choice.
		for (int i = 0; i < types.getCount(); i++) if (type.equals(types.getItemAtPosition(i).toString())) types.setSelection(i);
		Driver.idle();
		return screen;
	}

	/** Waits for the row of a list whose view id shows the value. */
	private static View row(ListActivity screen, int id, String value) {
		View[] found = new View[1];
		Driver.waitFor("a row showing " + value, () -> {
			ListAdapter a = screen.getListAdapter();
			// A null adapter ends this pass without a match, so the wait goes on.
			for (int i = 0; a != null && i < a.getCount(); i++) {
				View v = a.getView(i, null, screen.getListView());
				// Returns true only once a row's view under the id shows exactly this value.
				if (v.findViewById(id) != null && value.equals(((TextView) v.findViewById(id)).getText().toString())) return (found[0] = v) != null;
			}
			return false;
		});
		return found[0];
	}

	/** Taps the strike button at index i (in strike order) on the option part of the ticket. */
	private static void strike(OpenOrder order, int i) {
		List<GESRadioButton> buttons = new ArrayList<>();
		Driver.waitFor("the strike choices", () -> {
			// Clearing before each pass keeps buttons from being counted twice while choices keep
			// arriving.
			buttons.clear();
			collect(order.findViewById(R.id.lytOptionStrikeChoice), buttons);
			// Waits until there are more than i buttons, so index i exists.
			return buttons.size() > i;
		});
		buttons.get(i).performClick();
		Driver.idle();
	}

	private static void collect(View v, List<GESRadioButton> out) {
		// Walks the tree depth-first, so buttons come in layout order.
		if (v instanceof GESRadioButton) out.add((GESRadioButton) v);
		else if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Logs in as the option tests' user; a session left by an earlier test is taken over (Override). */
	private static TabMain logIn() {
		Login login = Driver.startApp();
		// Clears what Driver recorded for this login screen, so the started intent read below is
		// from this login.
		Driver.forgetStarted(login);
		((EditText) login.findViewById(R.id.etLoginID)).setText("opt");
		((EditText) login.findViewById(R.id.etPassword)).setText("opt12345");
		View override = login.findViewById(R.id.chbOverride);
		Intent[] next = new Intent[1];
		login.findViewById(R.id.btnLogin).performClick();
		Driver.waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
				|| override.getVisibility() == View.VISIBLE);
		// A null intent means Override was shown, so login is pressed again to take over the
		// session.
		if (next[0] == null) {
			login.findViewById(R.id.btnLogin).performClick();
			Driver.waitFor("login with override", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		}
		return (TabMain) Driver.open(next[0]);
	}

	private ListActivity quoteTab() {
		if (main == null) main = logIn();
		ListActivity quote = (ListActivity) Driver.tab(main, "tabQuote");
		// The Quote list must hold its four product rows before any row is used.
		Driver.waitFor("the quote rows", () -> quote.getListAdapter().getCount() == 4);
		return quote;
	}

	/** The row of a product as the Quote tab's list shows it. */
	private static View quoteRow(ListActivity quote, String product) {
		ListView list = quote.getListView();
		// The list is measured and laid out at 480 by 800 so it has child views; only rows that
		// fit are found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++)
			if (product.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvProduct)).getText().toString())) return list.getChildAt(i);
		throw new AssertionError(product + " not on the Quote tab");
	}

	private OpenOrder ticket(String product) throws Exception {
		ListActivity quote = quoteTab();
		View row = quoteRow(quote, product);
		// The row's list position comes from getPositionForView, since the row is a laid-out
		// child.
		quote.getListView().performItemClick(row, quote.getListView().getPositionForView(row), 0);
		Driver.idle();
		return (OpenOrder) Driver.top((ActivityGroup) quote.getParent());
	}
}
