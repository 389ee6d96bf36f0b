/*
 * Covers the Position tab's lists as a user would drive them: open positions with live P/L, market
 * settle into the Liquidation list, a settle the server refuses, hedge settle, portfolio summary
 * and pending orders. Orders are placed through the trade manager call that the order ticket uses,
 * so each test creates its own positions after logging in as "pos". Navigation has a fixed order:
 * logIn builds the TabMain screen, menu switches to the Position tab and taps a row, top reads the
 * screen the tab group now shows, and popped or back take finished screens off that stack. List
 * rows are located by building fresh views from each adapter and matching on a TextView's text.
 * These statics are also the helpers PositionLimitTest imports.
 */
package com.zalrilio.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.Driver;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.quote.SettleOrder;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.MarketOrderReply;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.trade.PriceType;
import com.zalrilio.ui.util.GESPreference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Position tab's open and closed positions, settle, hedge settle, pending orders and
 * portfolio summary, after market orders placed with the order ticket's own trade call (user "pos").
 */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

	@Test
	public void openPositionsShowLivePLSortRefreshAndDetail() {
		TabMain main = logIn();
		// A buy and a sell in different products give the sort check at least two rows to order.
		String buy = order("USD/JPY", OrderSide.BUY), sell = order("EUR/USD", OrderSide.SELL);
		ListActivity open = (ListActivity) menu(main, "Outstanding Order");
		View row = waitRow(open, R.id.tvOrder, buy);
		waitRow(open, R.id.tvOrder, sell);
		assertEquals("USD/JPY", text(row, R.id.tvProduct));
		assertEquals("Open Buy", text(row, R.id.tvSide));
		assertEquals("1", text(row, R.id.tvSize));
		String pl = text(row, R.id.tvFloatingPLVal);
		// Floating P/L is formatted as optionally negative dollars with thousands separators and
		// two cents digits.
		assertTrue(pl, pl.matches("-?\\$[0-9,]+\\.\\d\\d"));
		// The row is looked up again on each poll, because a row view returned earlier does not
		// pick up later price updates.
		waitFor("the P/L to follow the price", () -> !pl.equals(text(row(open, R.id.tvOrder, buy), R.id.tvFloatingPLVal)));

		Button sort = open.findViewById(R.id.btnSortBy);
		assertEquals("Sort by Product", sort.getText().toString());
		sort.performClick();
		// After one click the label reads "Sort by Date" and the rows are in product order.
		assertEquals("Sort by Date", sort.getText().toString());
		List<String> products = texts(open, R.id.tvProduct);
		List<String> sorted = new ArrayList<>(products);
		// Passing null to List.sort uses natural String order, so the list on screen must already
		// be alphabetical.
		sorted.sort(null);
		assertEquals(sorted, products);

		open.findViewById(R.id.ibtnRefresh).performClick();
		// The refresh click is followed by idle so that queued main-thread work runs before the
		// list is read.
		idle();
		assertNotNull(row(open, R.id.tvOrder, sell));

		row(open, R.id.tvOrder, buy).findViewById(R.id.lytOpenPosition).performClick();
		ListActivity detail = (ListActivity) top(open);
		assertEquals(PositionDetail.class, detail.getClass());
		List<String> values = texts(detail, R.id.tvValue);
		// The detail screen lists label/value pairs; the order number and product must both appear
		// among the values.
		assertTrue(values.toString(), values.contains(buy) && values.contains("USD/JPY"));
	}

	@Test
	public void marketSettleMovesThePositionToClosedAndBooksThePL() {
		TabMain main = logIn();
		String buy = order("GBP/USD", OrderSide.BUY);
		ListActivity open = (ListActivity) menu(main, "Outstanding Order");
		String openPrice = text(waitRow(open, R.id.tvOrder, buy), R.id.tvPrice);
		// The balance is read before the settle so that the P/L booked afterwards can be checked
		// against it.
		BigDecimal balance = ac().getFEControlMgr().getClientAccount(code()).getBalance();

		row(open, R.id.tvOrder, buy).findViewById(R.id.btnSettle).performClick();
		SettleOrder settle = (SettleOrder) top(open);
		assertEquals(buy, ((TextView) settle.findViewById(R.id.tvOrder)).getText().toString());
		waitFor("a live quote", () -> settle.findViewById(R.id.btnSubmit).isEnabled());
		// the ticket's header keeps the open price while the bid moves
		View ticket = settle.getWindow().getDecorView(), bid = settle.findViewById(R.id.ptBid);
		// The bid is shown in three TextViews (main digits, tick, right part), which are joined to
		// detect any change.
		String bidShown = text(bid, R.id.tvPrice) + text(bid, R.id.tvPriceTick) + text(bid, R.id.tvPriceRight);
		waitFor("the bid to move", () -> !bidShown.equals(text(bid, R.id.tvPrice) + text(bid, R.id.tvPriceTick) + text(bid, R.id.tvPriceRight)));
		// While the bid moves, the header must still show the open side, size and open price, for
		// example "Open Buy 1 @1.2745".
		assertEquals("Open Buy 1 @" + openPrice, text(ticket, R.id.tvSide) + " " + text(ticket, R.id.tvSize) + " @" + text(ticket, R.id.tvPrice));
		settle.findViewById(R.id.btnSubmit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Market Settle GBP/USD x 1.00", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		popped(settle);
		// The settle completes asynchronously, so the test waits until no row carries the order
		// number.
		waitFor("the position to leave the list", () -> row(open, R.id.tvOrder, buy) == null);

		back(open);
		ListActivity closed = (ListActivity) menu(main, "Liquidation");
		// The closed position is found by its open price; the list is then refreshed and searched
		// again, so the row must also appear in freshly loaded data.
		waitRow(closed, R.id.tvOpenPrice, openPrice);
		closed.findViewById(R.id.ibtnRefresh).performClick();
		View row = waitRow(closed, R.id.tvOpenPrice, openPrice);
		assertEquals("GBP/USD", text(row, R.id.tvProduct));
		assertEquals("Open Buy", text(row, R.id.tvSide));
		BigDecimal pl = money(text(row, R.id.tvPLVal));
		// BigDecimal.compareTo ignores scale, so a balance of 100.0 matches an expected 100.00;
		// the wait covers the balance update arriving after the P/L is shown.
		waitFor("the balance to take the P/L", () ->
				ac().getFEControlMgr().getClientAccount(code()).getBalance().compareTo(balance.add(pl)) == 0);
	}

	@Test
	public void aSettleTheServerRefusesShowsItsReplyAndTheTicketStays() {
		TabMain main = logIn();
		String buy = order("EUR/USD", OrderSide.BUY);
		ListActivity open = (ListActivity) menu(main, "Outstanding Order");
		waitRow(open, R.id.tvOrder, buy).findViewById(R.id.btnSettle).performClick();
		SettleOrder settle = (SettleOrder) top(open);
		waitFor("a live quote", () -> settle.findViewById(R.id.btnSubmit).isEnabled());
		// meanwhile the position is settled elsewhere
		assertEquals(1, settleByCall(buy).getReply());
		settle.findViewById(R.id.btnSubmit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server's reply comes back as a second alert dialog, recognised by its title.
		waitFor("the reply", () -> "Add Market Settle Reply".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("Size of order exceeded Outstanding Size - Failed", message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the refusal is dismissed, the settle ticket must still be open for another try.
		assertFalse(settle.isFinishing());
	}

	@Test
	public void hedgeSettleClosesABuyAgainstASell() {
		TabMain main = logIn();
		// A buy and a sell of the same product are what make hedge settle available.
		String buy = order("AUD/USD", OrderSide.BUY), sell = order("AUD/USD", OrderSide.SELL);
		ListActivity open = (ListActivity) menu(main, "Outstanding Order");
		waitRow(open, R.id.tvOrder, buy);
		waitRow(open, R.id.tvOrder, sell);
		// The Hedge Settle button becomes enabled only once both positions are known to the list,
		// so it is polled.
		waitFor("hedge settle offered", () -> open.findViewById(R.id.btnHedgeSettle).isEnabled());
		open.findViewById(R.id.btnHedgeSettle).performClick();
		// Hedge settle first shows a list of products; item() taps the AUD/USD row and returns the
		// hedge screen for it.
		HedgeSettle hedge = (HedgeSettle) item((PreferenceActivity) top(open), "AUD/USD");

		// only the buy: the sides do not match
		size(hedge, buy, "1");
		hedge.findViewById(R.id.btnSubmit).performClick();
		// With a size only on the buy row, the app refuses to submit and explains in an alert
		// instead of asking for confirmation.
		assertEquals("Please settle same number of buy orders as sell orders", message(ShadowAlertDialog.getLatestAlertDialog()));

		size(hedge, sell, "1");
		hedge.findViewById(R.id.btnSubmit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the reply", () -> "Hedge Settle".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The "Hedge Settle" reply dialog is closed with its negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		popped(hedge);
		// After the hedge screen is popped, the open-position list is the top screen of the tab
		// again.
		assertEquals(open, top(open));
		waitFor("both positions to close", () -> row(open, R.id.tvOrder, buy) == null && row(open, R.id.tvOrder, sell) == null);
	}

	@Test
	public void summaryShowsEachProductWithItsFloatingPL() {
		TabMain main = logIn();
		order("USD/JPY", OrderSide.BUY);
		ListActivity summary = (ListActivity) menu(main, "Portfolio Summary");
		View row = waitRow(summary, R.id.tvProduct, "USD/JPY");
		String pl = text(row, R.id.tvFloatingPLVal);
		assertTrue(pl, pl.matches("-?\\$[0-9,]+\\.\\d\\d"));
		// Summary rows are looked up by product name, and their P/L must change as prices move,
		// just as on the position rows.
		waitFor("the P/L to follow the price", () -> !pl.equals(text(row(summary, R.id.tvProduct, "USD/JPY"), R.id.tvFloatingPLVal)));
	}

	@Test
	public void aLargeOrderWaitsInPendingOrdersUntilTheDealerFillsIt() {
		TabMain main = logIn();
		// A six-lot order is sent, and the reply marks it for manual handling instead of an
		// immediate fill.
		MarketOrderReply reply = placed("USD/JPY", OrderSide.BUY, "6");
		assertTrue(reply.getManual());
		ListActivity pending = (ListActivity) menu(main, "Pending Orders");
		// The pending row is found by its size, because a manual order is not yet listed under its
		// order number.
		View row = waitRow(pending, R.id.tvSize, "6");
		assertEquals("USD/JPY", text(row, R.id.tvProduct));
		assertEquals("Open Buy", text(row, R.id.tvSide));
		pending.findViewById(R.id.ibtnRefresh).performClick();
		// The row leaves the pending list once the dealer side fills the order; the test polls
		// until then.
		waitFor("the dealer to fill it", () -> row(pending, R.id.tvSize, "6") == null);

		back(pending);
		ListActivity open = (ListActivity) menu(main, "Outstanding Order");
		// The filled order then shows up under the order number from the original reply, with all
		// six lots.
		assertEquals("6", text(waitRow(open, R.id.tvOrder, String.valueOf(reply.getOrder())), R.id.tvSize));
	}

	// ---- the app as a person drives it

	static AppContext ac() {
		// Every helper below reads the app's state through this single AppContext instance.
		return AppContext.getInstance();
	}

	static String code() {
		return ac().getUserInfo().getUserCode();
	}

	/** A one-lot market order through the trade call the order ticket makes; returns its order number. */
	static String order(String product, OrderSide side) {
		// Always one lot; the number comes from the reply object, not from any screen.
		return String.valueOf(placed(product, side, "1").getOrder());
	}

	static MarketOrderReply placed(String product, OrderSide side, String lots) {
		try {
			// Sends a market order at the provided price with a daily limit type; the remaining
			// zero and null arguments are left unset, as the order ticket leaves them for a plain
			// market order.
			FXResponse r = ac().getTradeMgr().openMarketOrder(product, new BigDecimal(lots), side, code(), null, BigDecimal.ZERO,
					BigDecimal.ZERO, BigDecimal.ZERO, 0, PriceType.PROVIDED_PRICE, LimitType.DAILY);
			// A reply other than 1 fails the test with the server's message.
			assertEquals(r.getMessage(), 1, r.getReply());
			return (MarketOrderReply) r.getResponseObj();
		} catch (Exception e) {
			// Checked exceptions are wrapped in an AssertionError, so callers and lambdas need no
			// throws clause.
			throw new AssertionError(e);
		}
	}

	/** Settles a whole position with the trade call the settle ticket makes. */
	static FXResponse settleByCall(String order) {
		// A one-element array lets the lambda passed to waitFor store the position it finds.
		FXOrderConsolidate[] position = new FXOrderConsolidate[1];
		// Polls the app's open-order list for an outstanding entry whose order number matches,
		// because a newly placed order reaches that list asynchronously.
		waitFor("order " + order + " in the app's list", () -> (position[0] = ac().getFEControlMgr().getOpenOrderFXList().stream()
				.filter(o -> o.isOutstandingOrder() && order.equals(String.valueOf(o.getnOpenOrder()))).findFirst().orElse(null)) != null);
		try {
			// Closes one lot at the provided price, which covers the whole position for orders
			// placed by order().
			return ac().getTradeMgr().closeMarketOrder(position[0], BigDecimal.ONE, BigDecimal.ZERO, null, 0, PriceType.PROVIDED_PRICE);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app and logs in as "pos"; a session left by an earlier test is taken over. */
	static TabMain logIn() {
		Login login = Driver.startApp();
		((EditText) login.findViewById(R.id.etLoginID)).setText("pos");
		((EditText) login.findViewById(R.id.etPassword)).setText("pos12345");
		View override = login.findViewById(R.id.chbOverride);
		Intent[] next = new Intent[1];
		login.findViewById(R.id.btnLogin).performClick();
		// Login ends with either a started activity or the override checkbox shown when another
		// session for "pos" is still open.
		waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || override.getVisibility() == View.VISIBLE);
		if (next[0] == null) {
			// the app shows the override box ticked
			assertTrue(((CheckBox) override).isChecked());
			login.findViewById(R.id.btnLogin).performClick();
			waitFor("login with override", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		}
		// TabMain is built by Robolectric from the captured Intent, and setup() takes it through
		// create, start and resume.
		TabMain main = Robolectric.buildActivity(TabMain.class, next[0]).setup().get();
		idle();
		return main;
	}

	/** Opens the Position tab ("View") and taps a row of its menu. */
	static Activity menu(TabMain main, String title) {
		// The tab is switched by its tag, and idle lets the tab's ActivityGroup create its first
		// child before it is read.
		main.getTabHost().setCurrentTabByTag("tabPosition");
		idle();
		// The Position tab is an ActivityGroup; its current child is the Position menu screen.
		Activity menu = ((ActivityGroup) main.getLocalActivityManager().getActivity("tabPosition")).getLocalActivityManager().getCurrentActivity();
		assertEquals(Position.class, menu.getClass());
		// The returned screen is whatever the menu row opens on top of the tab's stack.
		return item((PreferenceActivity) menu, title);
	}

	/** Taps a row (not a category) by its title and returns the screen it opens in the tab. */
	static Activity item(PreferenceActivity screen, String title) {
		idle();
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Only GESPreference rows are matched, so category headers with the same title are
			// skipped.
			if (o instanceof GESPreference && title.equals(String.valueOf(((Preference) o).getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				// idle runs the click's queued work so that the new screen is on the tab's stack
				// before top() reads it.
				idle();
				return top(screen);
			}
		}
		// No tappable row carried the title.
		throw new AssertionError("no row " + title);
	}

	/**
	 * Waits for a screen of the tab to finish and takes it off the tab's stack: on a device its
	 * finish() calls the tab group's finishFromChild, Robolectric's finish() only marks it.
	 */
	static void popped(Activity child) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		child.getParent().finishFromChild(child);
		idle();
	}

	/** Leaves a screen of the tab, as its Back does. */
	static void back(Activity screen) {
		// finish() only marks the screen; popped then waits for that mark and takes the screen off
		// the tab group's stack.
		screen.finish();
		popped(screen);
	}

	static Activity top(Activity child) {
		// The parent of a tab screen is the tab's ActivityGroup; its current activity is the
		// screen shown on top.
		return ((ActivityGroup) child.getParent()).getLocalActivityManager().getCurrentActivity();
	}

	/** Sets the hedge size of the row of an order. */
	static void size(HedgeSettle hedge, String order, String size) {
		// Each child of this layout is one order's row, matched by the order number in its tvOrder
		// view.
		ViewGroup rows = hedge.findViewById(R.id.lytHedgeSettleItem);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (order.equals(text(rows.getChildAt(i), R.id.tvOrder))) {
				((EditText) rows.getChildAt(i).findViewById(R.id.etLotSize)).setText(size);
				return;
			}
		}
		// No row on the hedge screen carried that order number.
		throw new AssertionError("no hedge row " + order);
	}

	static View row(ListActivity screen, int id, String value) {
		ListAdapter a = screen.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a new view, so each call reflects the
			// adapter's current data.
			View v = a.getView(i, null, screen.getListView());
			// Rows without this id are skipped, so header rows of another layout do not cause a
			// cast or null error; the first matching row wins, and null means no row matched.
			if (v.findViewById(id) != null && value.equals(text(v, id))) return v;
		}
		return null;
	}

	static View waitRow(ListActivity screen, int id, String value) {
		waitFor("a row with " + value, () -> row(screen, id, value) != null);
		// The view returned is built again after the wait, not the one that satisfied the
		// condition.
		return row(screen, id, value);
	}

	static List<String> texts(ListActivity screen, int id) {
		List<String> l = new ArrayList<>();
		ListAdapter a = screen.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, screen.getListView());
			// Values are collected in adapter order, which the sort test compares against a sorted
			// copy.
			if (v.findViewById(id) != null) l.add(text(v, id));
		}
		return l;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String message(AlertDialog d) {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** "$1,234.50" / "-$3.20" as a number. */
	static BigDecimal money(String s) {
		// Only "$" and "," are removed, so the sign stays at the front: "-$1,000.00" becomes
		// -1000.00.
		return new BigDecimal(s.replace("$", "").replace(",", ""));
	}

	static void idle() {
		// idle and waitFor pass straight through to Driver, so PositionLimitTest can reach them
		// through this class's static imports.
		Driver.idle();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		Driver.waitFor(what, condition);
	}
}
