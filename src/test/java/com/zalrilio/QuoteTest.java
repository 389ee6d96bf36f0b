/*
 * Exercises the Quote tab of a logged-in app, its Quote Config dialog, a non-tradable row's
 * summary and the quote-only board opened from Login, plus three lower-level pieces: the binary
 * record parser, the engine row parser and the SynLinkedList queue. The UI tests log in through
 * logIn, which keeps the TabMain controller in app so that logOut and tearDown can end it; the
 * board test keeps its controller in board for the same reason. Prices arrive asynchronously, so
 * the checks run inside Driver.waitFor conditions that read the list rows again on each poll until
 * enough movement has been seen. The small helpers at the end read a row's text, its three-part
 * price and its tick colour from freshly built row views.
 */
package com.zalrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrilio.account.Login;
import com.zalrilio.quote.BinaryPacketParser;
import com.zalrilio.quote.EnginePriceUpdate;
import com.zalrilio.quote.QuoteColor;
import com.zalrilio.quote.QuoteOnly;
import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.quote.SynLinkedList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Quote tab, its Quote Config, a non-tradable row's summary and the quote-only board. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTest {
	/** The logged-in app, or the quote-only board, that the test leaves; it ends in tearDown. */
	private ActivityController<TabMain> app;
	/**
	 * Set only by the quote-only board test and null otherwise, so tearDown skips it.
	 */
	private ActivityController<QuoteOnly> board;

	@After
	public void tearDown() {
		// Logging out, rather than only destroying the controller, ends the server session as well
		// as the screen.
		if (app != null) logOut();
		if (board != null) board.pause().stop().destroy();
	}

	@Test
	public void quoteTabPricesMoveWithUpAndDownColours() {
		// quotes waits until the tab lists all four products before any price is compared.
		ListActivity quote = quotes(logIn("quote", "quote123"), 4);
		Map<String, BigDecimal> last = new HashMap<>();
		Map<String, Integer> moves = new HashMap<>();
		Set<String> checked = new HashSet<>();
		// The condition runs again on every poll, and the maps outside it keep their contents
		// between polls, so each row's history builds up across calls.
		Driver.waitFor("two products moving", () -> {
			for (int i = 0; i < quote.getListAdapter().getCount(); i++) {
				View row = quote.getListAdapter().getView(i, null, quote.getListView());
				String name = text(row, R.id.tvProduct);
				BigDecimal bid = new BigDecimal(price(row, R.id.ptBid)), ask = new BigDecimal(price(row, R.id.ptAsk));
				// Every row must show an ask above its bid on every poll, whether or not that row
				// moved.
				assertTrue(name, ask.compareTo(bid) > 0);
				BigDecimal before = last.put(name, bid);
				// the first move of a row only seeds its last price; from the second on it is coloured
				if (before != null && before.compareTo(bid) != 0 && moves.merge(name, 1, Integer::sum) > 1) {
					// Example: a bid going 1.0800, 1.0802, 1.0801 seeds at 1.0800, counts a first
					// move at 1.0802 with no check, then at 1.0801 expects PRICE_DOWN on both bid
					// and ask; an unchanged bid counts no move.
					int colour = (bid.compareTo(before) > 0 ? QuoteColor.PRICE_UP : QuoteColor.PRICE_DOWN).color();
					// colour reads only the tick part of the price, and both sides must take the
					// bid's direction.
					assertEquals(name + " bid", colour, colour(row, R.id.ptBid));
					assertEquals(name + " ask", colour, colour(row, R.id.ptAsk));
					checked.add(name);
				}
			}
			// Returning false keeps waitFor polling; two checked rows are enough to end the wait.
			return checked.size() >= 2;
		});
	}

	@Test
	public void quoteConfigHidesProductsAndKeepsThemHiddenForThatUser() {
		ListActivity quote = quotes(logIn("quote", "quote123"), 4);
		// The menu is opened on the TabMain that logIn stored, not on the Quote tab's screen.
		Dialog config = openQuoteConfig(app.get());
		ListView products = config.findViewById(R.id.lvQuoteConfig);
		assertEquals(4, products.getCount());
		// Every listed product starts out checked, matching the four rows the tab shows.
		assertEquals(4, products.getCheckedItemCount());
		config.findViewById(R.id.btnClearAll).performClick();
		assertEquals(0, products.getCheckedItemCount());
		config.findViewById(R.id.btnOK).performClick();
		// OK closes the dialog and applies the empty choice to the tab at once, so the row count
		// is asserted without a wait.
		assertFalse(config.isShowing());
		assertEquals(0, quote.getListAdapter().getCount());
		TextView empty = quote.findViewById(R.id.empty);
		// Only the hint text is waited for.
		Driver.waitFor("the config hint", () -> "Please update Quote Config".equals(empty.getText().toString()));

		openQuoteConfig(app.get());
		assertEquals(0, products.getCheckedItemCount());
		config.findViewById(R.id.btnSelectAll).performClick();
		assertEquals(4, products.getCheckedItemCount());
		for (int i = 0; i < products.getCount(); i++)
			if ("EUR/USD".equals(products.getItemAtPosition(i).toString())) products.performItemClick(null, i, i);
		config.findViewById(R.id.btnOK).performClick();
		// The remaining rows keep the config list's order, with EUR/USD taken out.
		assertEquals(Arrays.asList("USD/JPY", "GBP/USD", "AUD/USD"), names(quote));

		// after logging out and in again the user still has EUR/USD hidden; another user has it shown
		assertEquals(Arrays.asList("USD/JPY", "GBP/USD", "AUD/USD"), names(quotes(logIn(logOut(), "quote", "quote123"), 3)));
		// A different user still sees EUR/USD, so the hidden set is kept per user.
		assertTrue(names(quotes(logIn(logOut(), "viewer", "viewer12"), 4)).contains("EUR/USD"));
	}

	@Test
	public void nonTradableRowShowsItsSummary() {
		ListActivity quote = quotes(logIn("viewer", "viewer12"), 4);
		View row = quote.getListAdapter().getView(0, null, quote.getListView());
		// The first row of the viewer account shows no trade arrow, which is what marks it as
		// non-tradable for the click below.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.ivTradeArrow).getVisibility());
		quote.getListView().performItemClick(row, 0, 0);

		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(summary.isShowing());
		assertEquals(text(row, R.id.tvProduct), shadowOf(summary).getTitle().toString());
		String message = shadowOf(summary).getMessage().toString();
		// Each value is cut out of the message by field, which needs a line of the form "Name:
		// value" whose value contains no spaces.
		BigDecimal bid = new BigDecimal(field(message, "Bid")), prevClose = new BigDecimal(field(message, "Prev Close"));
		assertEquals(price(row, R.id.ptBid), field(message, "Bid"));
		assertEquals(price(row, R.id.ptAsk), field(message, "Ask"));
		// compareTo ignores scale, so a bid of 1.0810 and a Prev Close of 1.0800 match a shown
		// change of either 0.0010 or 0.001.
		assertEquals(0, bid.subtract(prevClose).compareTo(new BigDecimal(field(message, "Pips Change"))));
		// High and low may be equal, hence the test for at least zero.
		assertTrue(new BigDecimal(field(message, "High Bid")).compareTo(new BigDecimal(field(message, "Low Bid"))) >= 0);
	}

	@Test
	public void quoteOnlyBoardFromLoginShowsMovingPrices() {
		Login login = Driver.startApp();
		View button = login.findViewById(R.id.btnQuote);
		assertEquals(View.VISIBLE, button.getVisibility());
		// The click only records the Intent that Login starts; Robolectric does not launch that
		// activity, so the board is built from the Intent below.
		button.performClick();
		Intent[] next = new Intent[1];
		// The one-element array carries the Intent out of the lambda, which can only capture
		// effectively final variables.
		Driver.waitFor("the quote-only board", () -> (next[0] = started(login, QuoteOnly.class)) != null);
		// Storing the controller in the board field lets tearDown pause, stop and destroy it even
		// if a later assertion fails.
		QuoteOnly board = (this.board = Robolectric.buildActivity(QuoteOnly.class, next[0]).setup()).get();
		assertEquals(View.INVISIBLE, board.findViewById(R.id.tvAsk).getVisibility());

		Driver.waitFor("the board's rows", () -> board.getListAdapter().getCount() == 4);
		Map<String, String> first = new HashMap<>();
		Set<String> moved = new HashSet<>();
		Driver.waitFor("two moving prices", () -> {
			for (int i = 0; i < board.getListAdapter().getCount(); i++) {
				View row = board.getListAdapter().getView(i, null, board.getListView());
				String name = text(row, R.id.tvProduct), bid = price(row, R.id.ptBid);
				// On every poll no row may show a high bid below its current bid.
				assertTrue(new BigDecimal(text(row, R.id.tvHighBidVal)).compareTo(new BigDecimal(bid)) >= 0);
				// computeIfAbsent keeps the first bid seen for each product, and any later
				// different bid marks that row as moved; direction and colour are not checked
				// here.
				if (!bid.equals(first.computeIfAbsent(name, n -> bid))) moved.add(name);
			}
			return moved.size() >= 2;
		});
		// Unlike the logged-in tab, the board lists all four products, in this order.
		assertEquals(Arrays.asList("USD/JPY", "EUR/USD", "GBP/USD", "AUD/USD"), names(board));
	}

	/** The stream's record parsers and its event queue. */
	@Test
	public void streamRecordsKeepTheirFieldsAndTheQueueWakesItsRemover() throws Exception {
		// a binary record ending without an ask is dropped; the next one is whole, with its time
		byte[] frame = {0x01, 0, 7, 0x03, 5, 0x04, 1, (byte) 0xA5, (byte) 0xE0, 0x09,
				0x01, 0, 8, 0x04, 1, (byte) 0xA5, (byte) 0xE0, 0x05, 1, (byte) 0xA5, (byte) 0xF4, 0x06, 0, 0, 0, 0, 0, 0, 0x30, 0x39, 0x09};
		List<?> quotes = BinaryPacketParser.parseQuoteUpdateList(frame, 0, frame.length);
		assertEquals(1, quotes.size());
		QuotePriceUpdate quote = (QuotePriceUpdate) quotes.get(0);
		assertEquals(8, quote.getMarketCode());
		assertEquals(12345, quote.getTimestamp());

		// an engine row with empty high and low bids keeps the later fields in their slots
		EnginePriceUpdate engine = new EnginePriceUpdate("7|1.08|||1797480000000|1.0801|5");
		assertEquals(1797480000000L, engine.getTimestamp());
		assertEquals("1.0801", engine.getRawBid());

		// one element added while a prober and a remover wait reaches the remover
		SynLinkedList queue = new SynLinkedList();
		// probeFirst is given a 60-second limit, so the prober shows as TIMED_WAITING, while
		// removeFirst has none and shows as WAITING.
		Thread prober = new Thread(() -> { try { queue.probeFirst(60000); } catch (InterruptedException e) { } });
		Object[] removed = new Object[1];
		Thread remover = new Thread(() -> { try { removed[0] = queue.removeFirst(); } catch (InterruptedException e) { } });
		prober.start();
		// The remover starts only once the prober is parked, so both are already waiting when the
		// element is added.
		Driver.waitFor("the prober to wait", () -> prober.getState() == Thread.State.TIMED_WAITING);
		remover.start();
		Driver.waitFor("the remover to wait", () -> remover.getState() == Thread.State.WAITING);
		queue.addLast("event");
		// The time limit on join means a lost wake-up cannot hang the test: removed[0] stays null
		// and the assertion fails instead.
		remover.join(5000);
		// Without the interrupt the prober could wait out its full 60 seconds; its
		// InterruptedException is swallowed in the lambda.
		prober.interrupt();
		assertEquals("event", removed[0]);
	}

	/** Starts the app and logs in; a session of the same user left by an earlier test is taken over. */
	private TabMain logIn(String id, String password) {
		return logIn(Driver.startApp(), id, password);
	}

	private TabMain logIn(Login login, String id, String password) {
		Driver.awaitLogout();
		((EditText) login.findViewById(R.id.etLoginID)).setText(id);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		// The override box is looked up once; it becoming visible signals that the login was
		// refused because the user's session is live.
		View override = login.findViewById(R.id.chbOverride);
		Intent[] next = new Intent[1];
		login.findViewById(R.id.btnLogin).performClick();
		// The wait ends either on a started TabMain or on the override box appearing; if next[0]
		// is still null afterwards, it was the box.
		Driver.waitFor("login", () -> (next[0] = started(login, TabMain.class)) != null
				|| override.getVisibility() == View.VISIBLE);
		if (next[0] == null) {
			// The second click does not touch the box, since it is already shown ticked, as
			// LoginTest checks.
			login.findViewById(R.id.btnLogin).performClick();
			Driver.waitFor("login with override", () -> (next[0] = started(login, TabMain.class)) != null);
		}
		// setup takes TabMain through create, start and resume; the controller is kept in app for
		// logOut and tearDown.
		app = Robolectric.buildActivity(TabMain.class, next[0]).setup();
		Driver.idle();
		return app.get();
	}

	/** Logs out from the menu; the finished tabs go, as on a device. Returns the Login screen shown. */
	private Login logOut() {
		// menu also asserts the item's title, so a renamed item fails here instead of selecting
		// the wrong action.
		menu(app.get(), R.id.miLogout, "Logout");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.idle();
		Intent[] next = new Intent[1];
		// The Login intent is recorded on the TabMain, the screen that started it.
		Driver.waitFor("the Login screen", () -> (next[0] = started(app.get(), Login.class)) != null);
		Login login = (Login) Driver.open(next[0]);
		app.pause().stop().destroy();
		// Clearing app keeps tearDown from logging out a second time.
		app = null;
		return login;
	}

	/** The next screen of that class started (screens started meanwhile, like announcements, are passed over). */
	private static Intent started(Activity from, Class<?> screen) {
		// getNextStartedActivity removes each intent it returns, so intents passed over here are
		// gone for later calls.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(screen.getName())) return i;
		return null;
	}

	private static ListActivity quotes(TabMain main, int rows) {
		ListActivity quote = (ListActivity) Driver.tab(main, "tabQuote");
		// The count must equal rows exactly; too many rows keeps the wait going just as too few
		// does.
		Driver.waitFor(rows + " quote rows", () -> quote.getListAdapter().getCount() == rows);
		return quote;
	}

	private static Dialog openQuoteConfig(TabMain main) {
		menu(main, R.id.miQuoteConfig, "Quote Config");
		// The menu helper idles before returning, so the latest dialog is the one the menu item
		// opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Opens the options menu of the tab's screen and picks an item. */
	private static void menu(TabMain main, int id, String title) {
		RoboMenu menu = new RoboMenu(main);
		// onPrepareOptionsMenu fills the RoboMenu as the framework would before showing the menu;
		// the chosen item then goes straight to onOptionsItemSelected.
		main.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertEquals(title, item.getTitle().toString());
		main.onOptionsItemSelected(item);
		Driver.idle();
	}

	private static List<String> names(ListActivity screen) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < screen.getListAdapter().getCount(); i++)
			names.add(text(screen.getListAdapter().getView(i, null, screen.getListView()), R.id.tvProduct));
		return names;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A PriceText shows one price in three parts. */
	private static String price(View row, int id) {
		View pt = row.findViewById(id);
		// Joining the three parts gives the whole price as text, which callers parse with
		// BigDecimal or compare as strings.
		return text(pt, R.id.tvPrice) + text(pt, R.id.tvPriceTick) + text(pt, R.id.tvPriceRight);
	}

	private static int colour(View row, int id) {
		return ((TextView) row.findViewById(id).findViewById(R.id.tvPriceTick)).getCurrentTextColor();
	}

	private static String field(String message, String name) {
		// (?m) lets ^ and $ match at each line of the message, so the line "Prev Close: 1.0800"
		// gives 1.0800 for the name Prev Close.
		Matcher m = Pattern.compile("(?m)^" + name + ": (\\S+)$").matcher(message);
		// A missing field fails with the whole message in the assertion text.
		assertTrue(name + " in " + message, m.find());
		return m.group(1);
	}
}
