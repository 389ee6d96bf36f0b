/*
 * Tests the order ticket opened from the Quote tab under Robolectric, from filling the ticket to
 * what the app's FEControlManager then holds. A test logs in, may freeze the price engine, opens
 * one product's ticket, fills it and confirms. It then waits for a new open position, a pending
 * limit order or the if-done orders attached to a position. The engine is reached through a
 * running thread's context class loader and driven by reflection, so a test can read the exact
 * ask, move a price or force a tick. The field frozenAt links the freeze to the @After restart and
 * to how ticket() checks prices.
 */
package com.zalrilio.quote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.Driver;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.chart.Chart;
import com.zalrilio.model.FXLimitOrderOpen;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.ui.util.FEControlManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The order ticket (OpenOrder) from the Quote tab; market, limit and if-done orders filled by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenOrderTest {

	/**
	 * Set by logIn; every tab lookup and the FEControlManager come from it.
	 */
	private TabMain main;
	/**
	 * Taken from the application context after login; its position and limit-order lists are what
	 * the wait helpers poll.
	 */
	private FEControlManager fe;
	/**
	 * Wall-clock milliseconds at which the engine was stopped, or 0 when this test never froze it;
	 * ticket() and the deviation test both read it.
	 */
	private long frozenAt;

	/**
	 * The engine is static and outlives the test, so a frozen engine is restarted here for later
	 * tests; tests that only called logIn leave it alone.
	 */
	@After
	public void thaw() throws Exception {
		if (frozenAt != 0) engine("start");
	}

	@Test
	public void marketBuyAndSellOfTwoProductsFillAtTheTicketsPrices() throws Exception {
		// With prices frozen, the ask read off the ticket is still the price when Yes is pressed,
		// so it can be compared with the fill exactly.
		logInAndFreeze();
		OpenOrder buy = ticket("USD/JPY");
		buy.findViewById(R.id.rbtnBuy).performClick();
		String ask = price(buy, R.id.ptAsk);
		// IDs taken before confirming let newPosition pick out the one position this order
		// created.
		Set<Long> before = positionIds();
		assertEquals("Buy USD/JPY x 1.00", confirm(buy));
		close(buy);
		FXOrderOpen bought = newPosition(before);
		// Market codes follow ticket()'s list, USD/JPY being 1 and EUR/USD 2; a buy shows side 0
		// and a sell side 1.
		assertEquals(1, bought.getMarketCode().intValue());
		assertEquals(0, bought.getSide().intValue());
		assertEquals(0, new BigDecimal("1").compareTo(bought.getLot()));
		// The plain-string comparison means the ticket must show the same number of decimals as
		// the engine's price.
		assertEquals(ask, bought.getOpenPrice().toPlainString());

		OpenOrder sell = ticket("EUR/USD");
		sell.findViewById(R.id.rbtnSell).performClick();
		String bid = price(sell, R.id.ptBid);
		before = positionIds();
		assertEquals("Sell EUR/USD x 1.00", confirm(sell));
		close(sell);
		FXOrderOpen sold = newPosition(before);
		assertEquals(2, sold.getMarketCode().intValue());
		assertEquals(1, sold.getSide().intValue());
		assertEquals(bid, sold.getOpenPrice().toPlainString());
	}

	@Test
	public void limitOrderWithIfDoneWaitsPendingAndFillsWhenThePriceCrossesIt() throws Exception {
		logInAndFreeze();
		OpenOrder order = ticket("USD/JPY");
		order.findViewById(R.id.rbtnLimitOpen).performClick();
		order.findViewById(R.id.rbtnBuy).performClick();
		assertEquals(View.VISIBLE, order.findViewById(R.id.lytLimit).getVisibility());
		assertEquals(View.VISIBLE, order.findViewById(R.id.lytIfDone).getVisibility());
		BigDecimal ask = new BigDecimal(price(order, R.id.ptAsk));
		// the suggested limit is the ask less the product's limit variation (10 points)
		order.findViewById(R.id.btnLimitPrice).performClick();
		BigDecimal limit = new BigDecimal(text(order, R.id.etLimitPrice));
		// BigDecimal.equals also compares scale, so for an ask of 110.250 the field must read
		// exactly 110.240.
		assertEquals(ask.subtract(new BigDecimal("0.010")), limit);
		order.findViewById(R.id.chbIfDone).performClick();
		order.findViewById(R.id.btnTakeProfit).performClick();
		order.findViewById(R.id.btnStopLoss).performClick();
		BigDecimal takeProfit = new BigDecimal(text(order, R.id.etTakeProfit));
		// Take profit sits the same 0.010 above the limit and the suggested stop loss 0.010 below
		// it; the stop loss is replaced just after.
		assertEquals(limit.add(new BigDecimal("0.010")), takeProfit);
		assertEquals(limit.subtract(new BigDecimal("0.010")).toPlainString(), text(order, R.id.etStopLoss));
		// a stop loss beyond the spread, so the fill at the ask does not stop out at the bid at once
		BigDecimal stopLoss = limit.subtract(new BigDecimal("0.050"));
		((EditText) order.findViewById(R.id.etStopLoss)).setText(stopLoss.toPlainString());
		Set<Long> before = positionIds();
		assertEquals("Buy USD/JPY x 1.00", confirm(order));
		close(order);

		// A one-element array lets the lambda pass the found order out, since a captured local
		// must be effectively final.
		FXLimitOrderOpen[] pending = new FXLimitOrderOpen[1];
		waitFor("the pending limit order", () -> (pending[0] = limitOpen(limit)) != null);
		assertEquals("Effective", pending[0].getLimitOrderStatusType().toString());
		assertEquals(0, takeProfit.compareTo(pending[0].getTakeProfit()));
		assertEquals(0, stopLoss.compareTo(pending[0].getStopLoss()));
		// containsAll holds only if no position ID appeared that was not in the snapshot.
		assertTrue("no position before the price crosses", before.containsAll(positionIds()));

		// the market falls through the limit
		move(1, limit.subtract(new BigDecimal("0.015")).subtract(ask(1)));
		// The move changes prices without a tick, so a tick is forced here; with ask 110.250 and
		// limit 110.240 the move is 110.225 − 110.250 = −0.025, leaving the ask 0.015 under the
		// limit.
		engine("tick");
		FXOrderOpen filled = newPosition(before);
		assertTrue(filled.getOpenPrice().compareTo(limit) <= 0);
		// The fill uses the new ask, which is why it is at or below the limit.
		assertEquals(ask(1), filled.getOpenPrice());
		waitFor("the limit order to leave the pending list", () -> limitOpen(limit) == null);
		FXLimitOrderSettle[] ifDone = new FXLimitOrderSettle[1];
		// The if-done orders are found by the new position's ID, so this can only run after the
		// fill is seen.
		waitFor("the if-done orders of the new position", () -> (ifDone[0] = limitSettle(filled.getID())) != null);
		assertEquals(0, takeProfit.compareTo(ifDone[0].getLimitPrice()));
		assertEquals(0, stopLoss.compareTo(ifDone[0].getStopPrice()));
	}

	@Test
	public void marketOrderWithTakeProfitAndStopLossAttachesThemToThePosition() throws Exception {
		logInAndFreeze();
		OpenOrder order = ticket("GBP/USD");
		order.findViewById(R.id.rbtnSell).performClick();
		// Ticking both boxes shows the take-profit and stop-loss price fields used below.
		order.findViewById(R.id.chbLimit).performClick();
		order.findViewById(R.id.chbOco).performClick();
		// a sell closes at the ask: take profit below it, stop loss above it
		BigDecimal ask = new BigDecimal(price(order, R.id.ptAsk));
		order.findViewById(R.id.btnLimitPrice).performClick();
		order.findViewById(R.id.btnStopPrice).performClick();
		BigDecimal takeProfit = new BigDecimal(text(order, R.id.etLimitPrice));
		BigDecimal stopLoss = new BigDecimal(text(order, R.id.etStopPrice));
		// For GBP/USD the suggested step is 0.00010: an ask of 1.25000 gives 1.24990 and 1.25010.
		assertEquals(ask.subtract(new BigDecimal("0.00010")), takeProfit);
		assertEquals(ask.add(new BigDecimal("0.00010")), stopLoss);
		Set<Long> before = positionIds();
		assertEquals("Sell GBP/USD x 1.00", confirm(order));
		close(order);
		FXOrderOpen sold = newPosition(before);
		FXLimitOrderSettle[] ifDone = new FXLimitOrderSettle[1];
		// The pair is found by the sold position's ID, as in the if-done test.
		waitFor("the take profit / stop loss of the position", () -> (ifDone[0] = limitSettle(sold.getID())) != null);
		assertEquals(0, takeProfit.compareTo(ifDone[0].getLimitPrice()));
		assertEquals(0, stopLoss.compareTo(ifDone[0].getStopPrice()));
	}

	@Test
	public void maxDeviationBoundsHowFarTheFillMayMoveFromTheTicketsPrice() throws Exception {
		logInAndFreeze();
		OpenOrder order = ticket("USD/JPY");
		order.findViewById(R.id.rbtnBuy).performClick();
		BigDecimal ask = new BigDecimal(price(order, R.id.ptAsk));
		// A deviation of 0.01 is wider than the 0.001 move below, so the order still fills.
		deviation(order, "0.01");
		// Submit only opens the confirmation; Yes is pressed later so the price can move in
		// between.
		order.findViewById(R.id.btnSubmit).performClick();
		// the market moves a point against the buyer, and the ticket's price is no longer quoted
		move(1, new BigDecimal("0.001"));
		// Polls the clock until 5.5 s after frozenAt, which was set right after login.
		waitFor("the ticket's price to age", () -> System.currentTimeMillis() > frozenAt + 5500);
		Set<Long> before = positionIds();
		clickYes();
		close(order);
		// For an ask of 110.250 the fill is 110.251, the moved price and not the ticket's.
		assertEquals(ask.add(new BigDecimal("0.001")), newPosition(before).getOpenPrice());

		// The engine is still frozen and already moved once, so this ticket shows the moved ask.
		order = ticket("USD/JPY");
		order.findViewById(R.id.rbtnBuy).performClick();
		// Zero deviation makes the move of 0.001 that follows enough to refuse the order.
		deviation(order, "0.00");
		order.findViewById(R.id.btnSubmit).performClick();
		move(1, new BigDecimal("0.001"));
		before = positionIds();
		clickYes();
		// On failure a reply dialog appears and the ticket stays open.
		AlertDialog reply = reply();
		assertEquals("Add Market Open Reply", shadowOf(reply).getTitle().toString());
		assertEquals("Market Price Changed - Failed", shadowOf(reply).getMessage().toString());
		reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The ticket is not finishing after the failure is dismissed, and no position ID is new.
		assertFalse(order.isFinishing());
		assertTrue("no position", before.containsAll(positionIds()));
	}

	@Test
	public void emptyLotSizeIsRefusedByTheTicket() throws Exception {
		// No price is compared here, so the engine keeps running.
		logIn();
		OpenOrder order = ticket("AUD/USD");
		order.findViewById(R.id.rbtnBuy).performClick();
		((EditText) order.findViewById(R.id.spnLotSize).findViewById(R.id.etLotSize)).setText("");
		// Kept so assertSame can show that submit opened no new dialog, only the toast.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		order.findViewById(R.id.btnSubmit).performClick();
		idle();
		assertEquals("Invalid Order Size.", ShadowToast.getTextOfLatestToast());
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(order.isFinishing());
	}

	@Test
	public void chartButtonOpensTheChartOfTheTradedProduct() throws Exception {
		logIn();
		OpenOrder order = ticket("GBP/USD");
		assertTrue(order.findViewById(R.id.btnChart).isEnabled());
		order.findViewById(R.id.btnChart).performClick();
		idle();
		// The chart starts in the ticket's activity group, so it is that group's top.
		Activity chart = top(order.getParent());
		assertEquals(Chart.class, chart.getClass());
		Spinner products = chart.findViewById(R.id.chart_spinner_products);
		assertEquals("GBP/USD", products.getSelectedItem().toString());
		// The spinner holds only the traded product and is disabled, so the chart cannot switch
		// products.
		assertEquals(1, products.getCount());
		assertFalse(products.isEnabled());
	}

	// ------------------------------------------------------------------ the app

	/** Logs in as the order tests' own user; a session left by an earlier test is taken over. */
	private void logIn() throws Exception {
		// Types the order user's credentials into the login screen from Driver.startApp.
		Login login = Driver.startApp();
		((EditText) login.findViewById(R.id.etLoginID)).setText("order");
		((EditText) login.findViewById(R.id.etPassword)).setText("order123");
		// This checkbox becomes visible when the login is refused because a session already
		// exists.
		View override = login.findViewById(R.id.chbOverride);
		Intent[] next = new Intent[1];
		login.findViewById(R.id.btnLogin).performClick();
		// Waits for either outcome: Login starts the next activity, or it shows Override.
		waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
				|| override.getVisibility() == View.VISIBLE);
		// A null intent means the Override path was taken and login must be pressed again.
		if (next[0] == null) {
			// the app shows Override ticked
			assertTrue(((CheckBox) override).isChecked());
			login.findViewById(R.id.btnLogin).performClick();
			waitFor("login with override", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		}
		// Robolectric only records the started intent, so TabMain is built from it by hand.
		main = Robolectric.buildActivity(TabMain.class, next[0]).setup().get();
		fe = ((AppContext) main.getApplicationContext()).getFEControlMgr();
		idle();
	}

	/** Stops the stand-in's price timer after login, so a ticket's price is the market's until the test moves it. */
	private void logInAndFreeze() throws Exception {
		// The engine is stopped after login, and frozenAt marks when.
		logIn();
		engine("stop");
		frozenAt = System.currentTimeMillis();
	}

	/** Taps the product's row on the Quote tab and returns the order ticket (showing the market's prices when frozen). */
	private OpenOrder ticket(String product) throws Exception {
		ListActivity quote = (ListActivity) Driver.tab(main, "tabQuote");
		// The Quote list is expected to hold exactly four products.
		waitFor("the quote rows", () -> quote.getListAdapter().getCount() == 4);
		for (int i = 0; i < quote.getListAdapter().getCount(); i++) {
			// A fresh row view per position is enough to read its product text.
			View row = quote.getListAdapter().getView(i, null, quote.getListView());
			if (product.equals(((TextView) row.findViewById(R.id.tvProduct)).getText().toString())) {
				quote.getListView().performItemClick(row, i, i);
				idle();
				OpenOrder order = (OpenOrder) top(quote.getParent());
				assertEquals(product, text(order, R.id.tvProduct));
				// The market code is the product's 1-based place in this list, e.g. GBP/USD gives
				// 3.
				int mc = Arrays.asList("USD/JPY", "EUR/USD", "GBP/USD", "AUD/USD").indexOf(product) + 1;
				// Unfrozen, any non-empty ask will do; frozen, the ticket must show the engine's
				// ask exactly.
				BigDecimal ask = frozenAt == 0 ? null : ask(mc);
				waitFor("the ticket's prices", () -> ask == null ? !price(order, R.id.ptAsk).isEmpty()
						: price(order, R.id.ptAsk).equals(ask.toPlainString()));
				return order;
			}
		}
		throw new AssertionError(product + " not on the Quote tab");
	}

	/** Submits the ticket and answers Yes on its confirmation; returns the confirmation's message. */
	private String confirm(OpenOrder order) throws Exception {
		order.findViewById(R.id.btnSubmit).performClick();
		idle();
		// The latest dialog is taken to be the confirmation, which the title check below enforces.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Order?", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		clickYes();
		return message;
	}

	private void clickYes() throws Exception {
		// Checking the title again makes the call fail if another dialog has replaced the
		// confirmation.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Order?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The order's reply dialog (a failure; success closes the ticket without one). */
	private AlertDialog reply() throws Exception {
		AlertDialog[] reply = new AlertDialog[1];
		// Polls until the latest dialog is showing and its title ends in "Reply".
		waitFor("the order reply", () -> (reply[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& reply[0].isShowing() && shadowOf(reply[0]).getTitle().toString().endsWith("Reply"));
		return reply[0];
	}

	/** Waits for the ticket to close after a successful order and takes it off the tab. */
	private void close(OpenOrder order) throws Exception {
		// A successful order makes the ticket finish itself.
		waitFor("the ticket to close", order::isFinishing);
		// The group is told to drop the finished ticket, so it is no longer the group's top.
		order.getParent().finishFromChild(order);
		idle();
	}

	private static void deviation(OpenOrder order, String value) {
		// The spinner is the first child of its holder layout.
		Spinner spinner = (Spinner) ((ViewGroup) order.findViewById(R.id.lytSpnMaxDeviation)).getChildAt(0);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Matches the item's text exactly; if no item matches, an AssertionError is thrown.
			if (value.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no max deviation " + value);
	}

	private Set<Long> positionIds() {
		// A snapshot of open position IDs, compared later with newPosition or containsAll.
		Set<Long> ids = new HashSet<>();
		for (FXOrderOpen o : fe.getOpenPositionRecord()) ids.add(o.getID());
		return ids;
	}

	/** Waits for the one position that was not there before. */
	private FXOrderOpen newPosition(Set<Long> before) throws Exception {
		// If more than one new position appears, the last one in list order is returned.
		FXOrderOpen[] found = new FXOrderOpen[1];
		waitFor("the new position", () -> {
			for (FXOrderOpen o : fe.getOpenPositionRecord()) if (!before.contains(o.getID())) found[0] = o;
			return found[0] != null;
		});
		return found[0];
	}

	private FXLimitOrderOpen limitOpen(BigDecimal limit) {
		// compareTo ignores scale, so 110.24 matches 110.240; entries without a limit price are
		// skipped.
		for (FXLimitOrderOpen l : fe.getLimitOpenList())
			if (l.getLimitPrice() != null && l.getLimitPrice().compareTo(limit) == 0) return l;
		return null;
	}

	private FXLimitOrderSettle limitSettle(Long positionId) {
		// Matches the position ID held by each settle order; positionId must not be null.
		for (FXLimitOrderSettle l : fe.getLimitSettleList()) if (positionId.equals(l.getID())) return l;
		return null;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A PriceText shows one price in three parts. */
	private static String price(Activity screen, int id) {
		// The three parts are joined with no separator, so the result parses as a BigDecimal.
		View pt = screen.findViewById(id);
		return ((TextView) pt.findViewById(R.id.tvPrice)).getText().toString()
				+ ((TextView) pt.findViewById(R.id.tvPriceTick)).getText() + ((TextView) pt.findViewById(R.id.tvPriceRight)).getText();
	}

	// ------------------------------------------------------------------ the stand-in's prices

	/**
	 * The stand-ins' price engine. Robolectric loads classes once per sandbox, and the stand-ins run
	 * on the classes of the test class that started them, maybe in another sandbox; theirs is the
	 * engine that the class loader of the AS stand-in's threads loads.
	 */
	private static Object engine() throws Exception {
		// Looks for a thread whose name starts with "AS-accept-", loads stubs.PriceEngine with its
		// context class loader and calls its static get().
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("AS-accept-"))
				return t.getContextClassLoader().loadClass("stubs.PriceEngine").getMethod("get").invoke(null);
		throw new AssertionError("the AS stand-in is not running");
	}

	private static Object engine(String method, Object... args) throws Exception {
		Object engine = engine();
		// Picks the first public method with that name and number of arguments; types are not
		// checked, so an int argument is boxed and unboxed by invoke.
		for (Method m : engine.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(engine, args);
		throw new NoSuchMethodException(method);
	}

	private static BigDecimal ask(int marketCode) throws Exception {
		return (BigDecimal) engine("ask", marketCode);
	}

	/** Moves a product's price by delta (both sides) without a tick. */
	private static void move(int marketCode, BigDecimal delta) throws Exception {
		Object engine = engine();
		// Holds the engine's monitor while mid is changed and quote() runs, so code synchronizing
		// on the engine sees both steps together.
		synchronized (engine) {
			Field products = engine.getClass().getDeclaredField("products");
			products.setAccessible(true);
			Object product = ((Map<?, ?>) products.get(engine)).get(marketCode);
			Field mid = product.getClass().getDeclaredField("mid");
			mid.setAccessible(true);
			// mid is a double, so delta passes through doubleValue, e.g. 0.001 added to the mid.
			mid.setDouble(product, mid.getDouble(product) + delta.doubleValue());
			Method quote = product.getClass().getDeclaredMethod("quote");
			quote.setAccessible(true);
			// Running quote() after the change is what lets ask() return the moved price; no tick
			// is sent.
			quote.invoke(product);
		}
	}

	private static void idle() {
		Driver.idle();
	}

	private static void waitFor(String what, BooleanSupplier condition) {
		Driver.waitFor(what, condition);
	}

	private static Activity top(Activity group) {
		return Driver.top((ActivityGroup) group);
	}
}
