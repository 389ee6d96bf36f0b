/*
 * Drives the Account tab's screens in a logged-in app, and also calls the app's TradeManager
 * directly for the trade and the reconnect listener. Driver is package-private in com.zalrilio, so
 * every Driver helper is reached through drv, which looks up a static method by name and argument
 * count and rethrows whatever that method throws. loginIntent clicks Login, waits for the Intent
 * it starts, ticks the override box when a live session blocks the first attempt, and logIn builds
 * TabMain from that Intent. The summary is read as a field-to-text map of ClientAccount's value
 * rows, and amounts are compared as BigDecimal after $ and commas are stripped.
 */
package com.zalrilio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.conn.ASConnectionState;
import com.zalrilio.conn.ASConnectionStateListener;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.FXUserInfo;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.trade.PriceType;
import com.zalrilio.ui.util.LocalizedDatePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Account tab — account summary, internal transfer, withdrawal, switch account, force reconnect, About Us. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	@Test
	public void balanceChangesAfterASettledTrade() throws Exception {
		TabMain main = logIn("acct", "acct1234");
		ListActivity summary = clientAccount(main);
		Map<String, String> before = values(summary);
		assertEquals("Ada Account", before.get("Account Name"));
		assertEquals("USD", before.get("Base Currency"));
		// Kept as the reference point that the balance must move away from once the trade is
		// closed.
		BigDecimal balance = amount(before.get("Balance"));

		// the trade itself goes through the app's trade manager (the order screens are tested with them)
		AppContext app = (AppContext) main.getApplication();
		TradeManager trade = app.getTradeMgr();
		// The test requires the reply code 1, both for this open and for the close below.
		assertEquals(1, trade.openMarketOrder("USD/JPY", BigDecimal.ONE, OrderSide.BUY, "C9301", "acc-open", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 200,
				PriceType.PROVIDED_PRICE, LimitType.DAILY).getReply());
		// The open position appears asynchronously, so it is read only once the record list is
		// non-empty; index 0 is taken as this trade's position.
		waitFor("the open position", () -> !app.getFEControlMgr().getOpenPositionRecord().isEmpty());
		FXOrderOpen position = app.getFEControlMgr().getOpenPositionRecord().get(0);
		// while the position is open the summary shows its floating P/L, valued at the live prices
		refreshUntil(summary, "a floating P/L", () -> amount(values(summary).get("Floating P/L")).signum() != 0);

		// Closing the whole outstanding lot leaves nothing floating.
		assertEquals(1, trade.closeMarketOrder(position, position.getOutstandingLot(), BigDecimal.ZERO, "acc-close", 200, PriceType.PROVIDED_PRICE).getReply());
		refreshUntil(summary, "the new balance", () -> amount(values(summary).get("Balance")).compareTo(balance) != 0);
		Map<String, String> after = values(summary);
		// The new balance must equal the old plus the shown Profit/Loss, e.g. 10,000.00 plus
		// -12.50 gives 9,987.50; compareTo ignores scale.
		assertEquals(0, balance.add(amount(after.get("Profit/Loss"))).compareTo(amount(after.get("Balance"))));
	}

	@Test
	public void backDatedViewShowsTheChosenDayAndRefusesFutureDays() throws Exception {
		ListActivity summary = clientAccount(logIn("acct", "acct1234"));
		Button date = summary.findViewById(R.id.btnAccountDate);
		// Today's label is kept to show that choosing a date changes the button text.
		String today = date.getText().toString();
		String opening = values(summary).get("Previous Balance");

		// -1 moves the picker one day back from the date it now shows.
		Dialog dialog = pickDate(summary, -1);
		dialog.findViewById(R.id.btnOK).performClick();
		assertFalse(dialog.isShowing());
		assertNotEquals(today, date.getText().toString());
		// The wait ends once the Trading Date row matches the button, meaning the list has been
		// reloaded for the chosen day.
		waitFor("the day's balance", () -> date.getText().toString().equals(values(summary).get("Trading Date")));
		// the day before closed with the balance today opened with; a back date always lists its interest
		assertEquals(opening, values(summary).get("Balance"));
		assertTrue(values(summary).containsKey("Interest"));

		// Two days on from what the picker shows is after today, whether the picker starts at
		// yesterday or at today.
		dialog = pickDate(summary, +2);
		dialog.findViewById(R.id.btnOK).performClick();
		// A refused date leaves the dialog open; the toast gives the reason.
		assertTrue(dialog.isShowing());
		assertEquals("Date exceeds today.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void internalTransferMovesMoneyToTheOtherAccountType() throws Exception {
		// The Premium account's balance is read first, as acct.p, so the credit can be checked on
		// it at the end.
		BigDecimal premium = amount(values(clientAccount(logIn("acct.p", "acct1234"))).get("Balance"));
		ListActivity summary = clientAccount(logIn("acct", "acct1234"));
		BigDecimal balance = amount(values(summary).get("Balance"));

		Activity transfer = footer(summary, "Internal Transfer");
		assertEquals("C9301", text(transfer, R.id.tvAccNo));
		assertEquals("$100", text(transfer, R.id.tvMinTransAmt));
		// The target Spinner is taken as the first child of its layout rather than found by id.
		Spinner target = (Spinner) ((ViewGroup) transfer.findViewById(R.id.lytSpnTransToAcc)).getChildAt(0);
		// Only one target is offered: the other account type.
		assertEquals(1, target.getCount());
		assertEquals("Premium", target.getSelectedItem().toString());

		// a lone decimal point is no amount: the minimum-amount toast, and the screen stays
		((EditText) transfer.findViewById(R.id.etTrasAmt)).setText(".");
		transfer.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Minimum transfer amount is $100", ShadowToast.getTextOfLatestToast());
		assertFalse(transfer.isFinishing());

		// below the minimum: the screen's own check, nothing is sent
		((EditText) transfer.findViewById(R.id.etTrasAmt)).setText("50");
		transfer.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Minimum transfer amount is $100", ShadowToast.getTextOfLatestToast());
		assertFalse(transfer.isFinishing());

		((EditText) transfer.findViewById(R.id.etTrasAmt)).setText("1500");
		// The count taken before the click lets the wait below tell the reply toast from the
		// earlier minimum-amount toasts.
		int toasts = ShadowToast.shownToastCount();
		transfer.findViewById(R.id.btnSubmit).performClick();
		// the transfer runs in the background; its reply comes as the next toast
		waitFor("the transfer's reply", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		// A successful transfer finishes the screen.
		assertTrue(transfer.isFinishing());
		// refreshUntil taps Refresh while polling, so the summary reloads until it shows exactly
		// 1500 less.
		refreshUntil(summary, "the lower balance", () -> amount(values(summary).get("Balance")).compareTo(balance.subtract(new BigDecimal(1500))) == 0);

		// the same person's Premium account has it
		assertEquals(premium.add(new BigDecimal(1500)), amount(values(clientAccount(logIn("acct.p", "acct1234"))).get("Balance")));
	}

	@Test
	public void withdrawalWithinFreeMarginLowersTheBalanceAndBeyondItIsRefused() throws Exception {
		ListActivity summary = clientAccount(logIn("acct", "acct1234"));
		Map<String, String> before = values(summary);
		BigDecimal balance = amount(before.get("Balance"));
		// Variation Margin serves as the free amount; one dollar more than it must be refused.
		BigDecimal free = amount(before.get("Variation Margin"));

		Activity withdraw = footer(summary, "Withdraw Margin");
		assertEquals("$100", text(withdraw, R.id.tvMinWithdrawAmt));
		// a lone decimal point is no amount: the minimum-amount toast, and the screen stays
		((EditText) withdraw.findViewById(R.id.etWithdrawAmt)).setText(".");
		withdraw.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Amount must be greater than $100", ShadowToast.getTextOfLatestToast());
		assertFalse(withdraw.isFinishing());
		((EditText) withdraw.findViewById(R.id.etWithdrawAmt)).setText("50");
		withdraw.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Amount must be greater than $100", ShadowToast.getTextOfLatestToast());
		((EditText) withdraw.findViewById(R.id.etWithdrawAmt)).setText(free.add(BigDecimal.ONE).toPlainString());
		// The count lives in an array so the lambda can read it after it is taken again below.
		int[] toasts = {ShadowToast.shownToastCount()};
		withdraw.findViewById(R.id.btnSubmit).performClick();
		// the withdrawal runs in the background; its reply comes as the next toast
		waitFor("the refusal", () -> ShadowToast.shownToastCount() > toasts[0]);
		// The refusal arrives as the toast "Error", and the screen stays open for another amount.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertFalse(withdraw.isFinishing());

		((EditText) withdraw.findViewById(R.id.etWithdrawAmt)).setText("2500");
		toasts[0] = ShadowToast.shownToastCount();
		withdraw.findViewById(R.id.btnSubmit).performClick();
		waitFor("the withdrawal's reply", () -> ShadowToast.shownToastCount() > toasts[0]);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertTrue(withdraw.isFinishing());
		refreshUntil(summary, "the lower balance", () -> amount(values(summary).get("Balance")).compareTo(balance.subtract(new BigDecimal(2500))) == 0);
		// The Withdraw Margin row grows by the withdrawn 2500 while the balance falls by the same
		// amount.
		assertEquals(0, amount(values(summary).get("Withdraw Margin")).compareTo(amount(before.get("Withdraw Margin")).add(new BigDecimal(2500))));
	}

	@Test
	public void switchAccountMovesToTheOtherAccountType() throws Exception {
		TabMain main = logIn("swit", "swit1234");
		// The Account tab's screen is a PreferenceActivity whose rows are the account actions.
		PreferenceActivity account = (PreferenceActivity) drv("tab", main, "tabAccount");
		row(account, "Switch Account");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's custom view is the list of account types the user can switch to.
		ListView types = (ListView) shadowOf(dialog).getView();
		assertEquals(1, types.getCount());
		assertEquals("Premium", types.getItemAtPosition(0).toString());
		// The only type is selected before OK is pressed.
		types.performItemClick(null, 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// shownAlert skips the picker dialog itself and any progress dialog, so it returns the
		// server's answer.
		AlertDialog done = shownAlert(dialog);
		assertEquals("Success to switch account", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing the answer starts a reload; the wait passes once the latest dialog is no
		// longer a showing progress dialog.
		waitFor("the new account's data", () -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());

		// the summary is now the Premium account's
		Map<String, String> premium = values(clientAccount(main));
		assertEquals("Sid Switch", premium.get("Account Name"));
		assertEquals("$70,000.00", premium.get("Balance"));
	}

	@Test
	public void forceReconnectKeepsTheSessionWorking() throws Exception {
		TabMain main = logIn("acct", "acct1234");
		PreferenceActivity account = (PreferenceActivity) drv("tab", main, "tabAccount");
		row(account, "Force Reconnect");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Force Reconnect?", shadowOf(confirm).getMessage().toString());
		TradeManager trade = ((AppContext) main.getApplication()).getTradeMgr();
		// A thread-safe list, as the listener may be called from a thread other than the test's.
		List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
		trade.addASConnectionStateListener(new ASConnectionStateListener() {
			@Override public void onSuspended() { seen.add("suspended"); }
			// Each retry adds one "connecting", so the exact list below also requires the
			// reconnect to succeed on its first attempt.
			@Override public void onRetryingToConnect(int n) { seen.add("connecting"); }
			@Override public void onAuthenticated(FXUserInfo user) { seen.add("authenticated " + user.getLoginID()); }
		});
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the reconnection", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("suspended", "connecting", "authenticated acct"), seen);
		assertEquals(ASConnectionState.WaitingForRequest, trade.getASConnectionState());
		// After the reconnect the summary still loads for the same account.
		assertEquals("Ada Account", values(clientAccount(main)).get("Account Name"));
	}

	@Test
	public void aboutUsShowsThePropertiesText() throws Exception {
		Login login = (Login) drv("startApp");
		((Spinner) login.findViewById(R.id.spLanguage)).setSelection(2); // zh_GB
		// The idle lets the language change take effect before About Us is opened.
		drv("idle");
		View button = login.findViewById(R.id.btnAboutUs);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Activity about = (Activity) drv("next", login);
		assertEquals(AboutUs.class, about.getClass());
		// The text is found by position: the first child of the content's first child.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("本机模拟服务器", ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	/** Waits for an alert other than the given one and other than a progress dialog. */
	static AlertDialog shownAlert(AlertDialog before) throws Exception {
		// ProgressDialog is a subclass of AlertDialog, so it must be excluded explicitly; the
		// identity test skips the dialog passed in.
		waitFor("a reply", () -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Account tab, row "Client Account", waits for the day's balance. */
	static ListActivity clientAccount(TabMain main) throws Exception {
		PreferenceActivity account = (PreferenceActivity) drv("tab", main, "tabAccount");
		ListActivity summary = (ListActivity) row(account, "Client Account");
		assertEquals(ClientAccount.class, summary.getClass());
		// With an empty default, the wait covers both the Balance row being absent and its text
		// being empty.
		waitFor("the balance", () -> !values(summary).getOrDefault("Balance", "").isEmpty());
		return summary;
	}

	/** Taps Refresh until the condition holds. */
	static void refreshUntil(ListActivity summary, String what, BooleanSupplier condition) throws Exception {
		int[] polls = {0};
		waitFor(what, () -> {
			// polls[0]++ % 50 == 0 taps on the first poll and then on every 50th, so polls 0, 50
			// and 100 refresh while the rest only read the list again.
			if (polls[0]++ % 50 == 0) summary.findViewById(R.id.ibtnRefresh).performClick();
			return condition.getAsBoolean();
		});
	}

	/** Opens the date dialog and sets its picker to today plus the given days. */
	static Dialog pickDate(ListActivity summary, int days) throws Exception {
		summary.findViewById(R.id.btnAccountDate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		LocalizedDatePicker picker = dialog.findViewById(R.id.datePickerFrom);
		// The Calendar starts from the picker's date, not from now, so days counts from whatever
		// the dialog shows; add rolls over months and years, so the first of a month minus one day
		// is the last day of the month before.
		Calendar day = Calendar.getInstance();
		day.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		day.add(Calendar.DAY_OF_MONTH, days);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}

	/** The field/value rows the person sees (footers have no value). */
	static Map<String, String> values(ListActivity screen) {
		Map<String, String> map = new LinkedHashMap<>();
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only Map-backed items are field/value rows; footer items are skipped.
			if (!(list.getAdapter().getItem(i) instanceof Map)) continue;
			View row = list.getAdapter().getView(i, null, list);
			map.put(((TextView) row.findViewById(R.id.tvField)).getText().toString(), ((TextView) row.findViewById(R.id.tvValue)).getText().toString());
		}
		return map;
	}

	static BigDecimal amount(String shown) {
		// Strips the dollar sign and thousands commas: "$70,000.00" gives 70000.00.
		return new BigDecimal(shown.replace("$", "").replace(",", ""));
	}

	/** Taps a ClientAccount footer and returns the screen it opens in the tab. */
	static Activity footer(ListActivity screen, String title) throws Exception {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView field = row.findViewById(R.id.tvField);
			// Footers are the items not backed by a Map; a row with no tvField view is passed
			// over.
			if (!(list.getAdapter().getItem(i) instanceof Map) && field != null && title.equals(field.getText().toString())) {
				row.performClick();
				drv("idle");
				// The footer opens its screen inside the tab, so the result is looked up through
				// the tab's ActivityGroup, the parent that RealTabs sets.
				return (Activity) drv("top", (ActivityGroup) screen.getParent());
			}
		}
		throw new AssertionError("no footer " + title + " in " + values(screen).keySet());
	}

	/** Taps a row of a preference screen and returns the screen then on top of its tab. */
	static Activity row(PreferenceActivity screen, String title) throws Exception {
		ListView lv = screen.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// String.valueOf turns a title that is a CharSequence, or null, into a comparable
			// string.
			if (title.equals(String.valueOf(((Preference) lv.getAdapter().getItem(i)).getTitle()))) {
				// The item is clicked with a freshly built view and the list's own item id for
				// that position.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
				drv("idle");
				return (Activity) drv("top", (ActivityGroup) screen.getParent());
			}
		}
		throw new AssertionError("no row " + title);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Starts the app and logs in; a session of the same user left by an earlier test is taken over. */
	static TabMain logIn(String id, String password) throws Exception {
		// setup takes TabMain through create, start and resume from the Intent that Login started.
		return Robolectric.buildActivity(TabMain.class, loginIntent(id, password)).setup().get();
	}

	static Intent loginIntent(String id, String password) throws Exception {
		Login login = (Login) drv("startApp");
		((EditText) login.findViewById(R.id.etLoginID)).setText(id);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		View override = login.findViewById(R.id.chbOverride);
		while (shadowOf(login).getNextStartedActivity() != null) ;  // what the app of an earlier login in this test started
		login.findViewById(R.id.btnLogin).performClick();
		Intent[] next = new Intent[1];
		// If next[0] is still null after the wait, the override box appeared, meaning the user's
		// session is live.
		waitFor("login", () -> (next[0] = afterLogin(login)) != null || override.getVisibility() == View.VISIBLE);
		if (next[0] == null) {
			((android.widget.CheckBox) override).setChecked(true);
			login.findViewById(R.id.btnLogin).performClick();
			waitFor("login with override", () -> (next[0] = afterLogin(login)) != null);
		}
		return next[0];
	}

	/** The screen Login starts next; the Login an earlier app of this test returns to is skipped. */
	static Intent afterLogin(Login login) {
		for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; )
			if (!i.getComponent().getClassName().equals(Login.class.getName())) return i;
		return null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		drv("waitFor", what, condition);
	}

	/** Driver is package-private in com.zalrilio; its helpers are reached by name. */
	static Object drv(String name, Object... args) throws Exception {
		// getDeclaredMethods includes non-public methods; the first one matching name and argument
		// count is used, so overloads with the same count are not told apart.
		for (Method m : Class.forName("com.zalrilio.Driver").getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// setAccessible lets the package-private class's methods be invoked from this
				// package.
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					// The helper's own exception is rethrown unwrapped, so an assertion failure
					// inside Driver shows as itself; any other cause is cast to Error.
					if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
					throw (Error) e.getCause();
				}
			}
		}
		// No Driver method has that name and argument count.
		throw new NoSuchMethodException(name);
	}
}
