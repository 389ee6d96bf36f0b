/*
 * Drives the Position tab's limit order screens through the app's own UI, logged in as "pos". One
 * test places a limit settle with OCO, one amends and cancels a limit open, and one checks the
 * historical log and its date-range dialog. Login, order placement, menu navigation and the row
 * lookup and wait helpers are the statics of PositionTest; this class only adds helpers for
 * editing price fields, answering confirmations, closing reply dialogs and setting date pickers.
 * Each screen opened inside the tab is read through top() and taken off the tab's stack with
 * popped() or back(), so that the next menu tap starts from the Position menu.
 */
package com.zalrilio.position;

import static com.zalrilio.position.PositionTest.ac;
import static com.zalrilio.position.PositionTest.back;
import static com.zalrilio.position.PositionTest.code;
import static com.zalrilio.position.PositionTest.logIn;
import static com.zalrilio.position.PositionTest.menu;
import static com.zalrilio.position.PositionTest.message;
import static com.zalrilio.position.PositionTest.order;
import static com.zalrilio.position.PositionTest.popped;
import static com.zalrilio.position.PositionTest.row;
import static com.zalrilio.position.PositionTest.settleByCall;
import static com.zalrilio.position.PositionTest.text;
import static com.zalrilio.position.PositionTest.top;
import static com.zalrilio.position.PositionTest.waitFor;
import static com.zalrilio.position.PositionTest.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.quote.SettleOrder;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.MarketOrderReply;
import com.zalrilio.trade.OrderSide;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Limit settle with OCO from an open position, amending and cancelling effective limit
 * settle and limit open orders, and the historical trading log with its date range (user "pos").
 */
@RunWith(RobolectricTestRunner.class)
public class PositionLimitTest {

	@Test
	public void limitSettleWithOcoIsListedThenAmendedThenCancelled() {
		TabMain main = logIn();
		// The order is placed through the trade manager call rather than the order ticket UI, and
		// its order number is used to find the position's row.
		String buy = order("GBP/USD", OrderSide.BUY);
		ListActivity open = (ListActivity) menu(main, "Outstanding Order");
		View position = waitRow(open, R.id.tvOrder, buy);
		String openPrice = text(position, R.id.tvPrice);
		position.findViewById(R.id.btnSettle).performClick();
		SettleOrder settle = (SettleOrder) top(open);
		// The settle ticket's submit button is enabled only once a quote has arrived, so the test
		// waits for it before changing the order type.
		waitFor("a live quote", () -> settle.findViewById(R.id.btnSubmit).isEnabled());
		settle.findViewById(R.id.rbtnLimitSettle).performClick();
		settle.findViewById(R.id.chbOco).performClick();
		// the app fills in the nearest prices it allows; the test keeps a few points more off the market
		String limit = away(settle, R.id.etLimitPrice, "0.0010"), stop = away(settle, R.id.etStopPrice, "-0.0010");
		((EditText) settle.findViewById(R.id.etStopPrice)).setText("");
		// The stop field has just been cleared, so this submit must be refused with a toast rather
		// than a confirmation dialog.
		settle.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please enter both Limit and Stop price for OCO order!", ShadowToast.getTextOfLatestToast());
		((EditText) settle.findViewById(R.id.etStopPrice)).setText(stop);
		settle.findViewById(R.id.btnSubmit).performClick();
		// yes() accepts the confirmation and returns its message; the lot size is shown with two
		// decimals.
		assertEquals("Limit Settle GBP/USD x 1.00", yes());
		// Confirming closes the settle ticket; popped removes it from the tab's stack so the list
		// below becomes the top screen again.
		popped(settle);
		// The open-position list is left too, so that menu() can open a different list from the
		// Position menu.
		back(open);

		ListActivity limits = (ListActivity) menu(main, "Effective Limit Settle");
		// Rows are matched on exact text, so the list must show the limit price in the same digits
		// the test typed, for example "1.2755".
		View row = waitRow(limits, R.id.tvLimitPrice, limit);
		// The stop price saved with the OCO order must appear on the same row as its limit.
		assertEquals(stop, text(row, R.id.tvStopPrice));
		assertEquals("GBP/USD", text(row, R.id.tvProduct));
		// its detail ends with the position's open price and lot
		row.findViewById(R.id.lytLimitSettlePosition).performClick();
		ListActivity detail = (ListActivity) top(limits);
		List<String> values = PositionTest.texts(detail, R.id.tvValue);
		// Only the last value in the detail list is checked; it joins the position's open price
		// and lot size, for example "1.2745 X 1".
		assertEquals(openPrice + " X 1", values.get(values.size() - 1));
		back(detail);
		// The row is fetched again from the adapter after the detail screen is closed, instead of
		// reusing the earlier view.
		row = row(limits, R.id.tvLimitPrice, limit);

		// amend: a limit further from the market
		String amended = new BigDecimal(limit).add(new BigDecimal("0.0010")).toPlainString();
		row.findViewById(R.id.btnAmendCancel).performClick();
		LimitSettlePositionAmend amend = (LimitSettlePositionAmend) top(limits);
		// The amend screen opens with the order's current limit price already filled in.
		assertEquals(limit, field(amend, R.id.etLimitPrice));
		// a lone decimal point is no price: refused with a toast, no confirmation to send it
		((EditText) amend.findViewById(R.id.etLimitPrice)).setText(".");
		amend.findViewById(R.id.btnAmend).performClick();
		assertEquals("Invalid Limit Price.", ShadowToast.getTextOfLatestToast());
		// The latest alert must not be the amend confirmation, which shows that the input check
		// stopped the request before any dialog was built.
		assertNotEquals("Confirm to amend the Limit Settle Order?", message(ShadowAlertDialog.getLatestAlertDialog()));
		((EditText) amend.findViewById(R.id.etLimitPrice)).setText(amended);
		amend.findViewById(R.id.btnAmend).performClick();
		assertEquals("Confirm to amend the Limit Settle Order?", yes());
		// The reply dialog is matched by its title, so this waits for the server's answer to the
		// amend and then closes it.
		closeReply("Amend Limit Settle Reply");
		popped(amend);
		waitRow(limits, R.id.tvLimitPrice, amended);
		// After the amend, only the new price is listed; no row keeps the old one.
		assertNull(row(limits, R.id.tvLimitPrice, limit));

		row(limits, R.id.tvLimitPrice, amended).findViewById(R.id.btnAmendCancel).performClick();
		LimitSettlePositionAmend cancel = (LimitSettlePositionAmend) top(limits);
		cancel.findViewById(R.id.btnCancel).performClick();
		assertEquals("Confirm to cancel the Limit Settle Order?", yes());
		closeReply("Cancel Limit Settle Reply");
		popped(cancel);
		// The list is polled here because the cancelled order leaves it only after the reply has
		// been processed.
		waitFor("the cancelled order to leave the list", () -> row(limits, R.id.tvLimitPrice, amended) == null);
	}

	@Test
	public void limitOpenIsAmendedThenCancelled() throws Exception {
		TabMain main = logIn();
		BigDecimal ask = new BigDecimal(quote("EUR/USD").getAsk());
		// The limit is set 50 points below the ask and fixed to five decimals; an ask of 1.1023
		// gives "1.09730".
		String limit = ask.subtract(new BigDecimal("0.0050")).setScale(5).toPlainString();
		// The limit open order goes straight through the trade manager; the three zero arguments
		// after the price are left unset for this test.
		FXResponse r = ac().getTradeMgr().setLimitOpen(code(), "EUR/USD", OrderSide.BUY, BigDecimal.ONE, LimitType.DAILY,
				new BigDecimal(limit), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		// The test treats a reply of 1 as accepted and shows the server's message if it is
		// anything else.
		assertEquals(r.getMessage(), 1, r.getReply());

		ListActivity limits = (ListActivity) menu(main, "Effective Limit Open");
		View row = waitRow(limits, R.id.tvLimitPrice, limit);
		assertEquals("EUR/USD", text(row, R.id.tvProduct));
		// The remaining-size column shows whole lots, so one lot reads "1".
		assertEquals("1", text(row, R.id.tvRemainSize));

		// For a buy limit below the market, subtracting moves it further away: "1.09730" becomes
		// "1.09630".
		String amended = new BigDecimal(limit).subtract(new BigDecimal("0.0010")).toPlainString();
		row.findViewById(R.id.btnAmendCancel).performClick();
		LimitOpenPositionAmend amend = (LimitOpenPositionAmend) top(limits);
		((EditText) amend.findViewById(R.id.etLimitPrice)).setText(amended);
		amend.findViewById(R.id.btnAmend).performClick();
		// The confirmation's message is not checked here, only accepted.
		yes();
		closeReply("Amend Limit Open Reply");
		popped(amend);
		waitRow(limits, R.id.tvLimitPrice, amended);
		assertNull(row(limits, R.id.tvLimitPrice, limit));

		row(limits, R.id.tvLimitPrice, amended).findViewById(R.id.btnAmendCancel).performClick();
		LimitOpenPositionAmend cancel = (LimitOpenPositionAmend) top(limits);
		cancel.findViewById(R.id.btnCancel).performClick();
		yes();
		closeReply("Cancel Limit Open Reply");
		popped(cancel);
		waitFor("the cancelled order to leave the list", () -> row(limits, R.id.tvLimitPrice, amended) == null);
	}

	@Test
	public void historyOfTodayListsTheTradesAndAnInvertedRangeIsRefused() {
		TabMain main = logIn();
		// A buy and a sell are placed so the log has both an open order and, once the buy is
		// settled, a settle order on the same day.
		String buy = order("AUD/USD", OrderSide.BUY), sell = order("USD/JPY", OrderSide.SELL);
		// the buy is settled with the trade call the settle ticket makes
		FXResponse r = settleByCall(buy);
		assertEquals(r.getMessage(), 1, r.getReply());
		// The settle gets its own order number from the reply, and the log lists it as a separate
		// row.
		String settled = String.valueOf(((MarketOrderReply) r.getResponseObj()).getOrder());

		ListActivity history = (ListActivity) menu(main, "Historical Trading Log");
		View row = waitRow(history, R.id.tvOrder, buy);
		assertEquals("AUD/USD", text(row, R.id.tvProductName));
		assertEquals("Open Buy", text(row, R.id.tvSide));
		// The order detail must end with the lot size, as in "... x 1".
		assertTrue(text(row, R.id.tvOrderDetail), text(row, R.id.tvOrderDetail).endsWith(" x 1"));
		// The opening buy row takes the status "Fully Settled" once its whole lot has been closed.
		assertEquals("Fully Settled", text(row, R.id.tvStatus));
		row = waitRow(history, R.id.tvOrder, settled);
		assertEquals("Settle Sell", text(row, R.id.tvSide));
		// P/L is shown as dollars with thousands separators and two decimals, optionally negative,
		// for example "-$1,234.50".
		assertTrue(text(row, R.id.tvPL), text(row, R.id.tvPL).matches("-?\\$[0-9,]+\\.\\d\\d"));
		assertEquals("Open Sell", text(waitRow(history, R.id.tvOrder, sell), R.id.tvSide));

		Button range = history.findViewById(R.id.btnFromToDate);
		// The button label shows the current date range and is compared after each attempt to see
		// whether the range was applied.
		String shown = range.getText().toString();
		range.performClick();
		// The date dialog is a plain Dialog, not an AlertDialog, so Robolectric's latest-dialog
		// lookup is used instead.
		Dialog dates = ShadowDialog.getLatestDialog();
		// the dialog opens on the range shown: today's trade date
		DatePicker from = dates.findViewById(R.id.datePickerFrom);
		// DatePicker and GregorianCalendar both count months from 0 to 11, so the picker's month
		// can be passed on unchanged.
		Calendar today = new java.util.GregorianCalendar(from.getYear(), from.getMonth(), from.getDayOfMonth());
		// The Calendar is cloned so that changing the copy leaves today unchanged for later use.
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		pick(dates, R.id.datePickerFrom, today);
		pick(dates, R.id.datePickerTo, yesterday);
		dates.findViewById(R.id.btnOK).performClick();
		// A From date after the To date is refused with a toast, the dialog stays open and the
		// range label does not change.
		assertEquals("Invalid Date Range.", ShadowToast.getTextOfLatestToast());
		assertTrue(dates.isShowing());
		assertEquals(shown, range.getText().toString());

		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pick(dates, R.id.datePickerFrom, yesterday);
		pick(dates, R.id.datePickerTo, tomorrow);
		dates.findViewById(R.id.btnOK).performClick();
		// A To date later than today is refused in the same way, even when From is before To.
		assertEquals("Date exceeds today.", ShadowToast.getTextOfLatestToast());
		assertTrue(dates.isShowing());

		pick(dates, R.id.datePickerTo, today);
		dates.findViewById(R.id.btnOK).performClick();
		// Yesterday to today is valid, so the dialog closes and the label takes the new range.
		assertFalse(dates.isShowing());
		assertTrue(range.getText().toString(), !shown.equals(range.getText().toString()));
		// The buy placed today must still be listed under the widened range.
		waitRow(history, R.id.tvOrder, buy);
	}

	// ---- helpers

	static com.zalrilio.quote.QuotePriceUpdate quote(String product) {
		// Quotes arrive asynchronously, so this waits until the trade manager's latest quote map
		// holds the product before reading it.
		waitFor("a quote of " + product, () -> ac().getTradeMgr().getLastestQuoteMap().get(product) != null);
		return ac().getTradeMgr().getLastestQuoteMap().get(product);
	}

	/** Moves the price the app suggested in a field by delta; returns the new text. */
	static String away(Activity screen, int id, String delta) {
		// Adds the delta to the price the app filled in; with "1.2745" and "0.0010" the field
		// becomes "1.2755", and a negative delta moves the price the other way.
		String price = new BigDecimal(field(screen, id)).add(new BigDecimal(delta)).toPlainString();
		((EditText) screen.findViewById(id)).setText(price);
		return price;
	}

	static String field(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Answers the confirmation shown last with its positive button; returns its message. */
	static String yes() {
		// The most recent AlertDialog is taken as the confirmation, so this must run right after
		// the click that shows it.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the button is pressed, while the dialog is still the one just
		// shown.
		String m = message(confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return m;
	}

	/** Waits for the reply dialog with this title and closes it. */
	static void closeReply(String title) {
		// The title is compared through String.valueOf, so a dialog with no title gives "null" and
		// the wait keeps polling instead of failing.
		waitFor("the reply " + title, () -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The reply dialog is closed with its negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/**
	 * The Calendar fields go straight into updateDate; both use months from 0 to 11.
	 */
	static void pick(Dialog dialog, int id, Calendar day) {
		((DatePicker) dialog.findViewById(id)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}
}
