/*
 * Drives the Chart tab through Robolectric with native graphics. Each test logs in its own user,
 * opens the tab and waits for 100 bars. It then works the spinners, the options menu and the study
 * screens, and checks the chart view's data set and caption. openChart sets the fields main and
 * view, which almost every helper reads, so it must run first in each test. Screens inside the tab
 * are reached with top(), and helpers that finish a screen hand it to popIfFinished so the group
 * drops it.
 */
package com.zalrilio.chart;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.Driver;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.chart.ta.DataItem;
import com.zalrilio.chart.ta.TAChartMain;
import com.zalrilio.chart.ta.TAParameter;
import com.zalrilio.chart.ta.TAStudy;
import com.zalrilio.quote.OpenOrder;
import com.zalrilio.ui.util.ColorPickerDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Chart tab: bars from the market-server stand-in, live updates, TA studies, Open from the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

	/**
	 * Set by openChart; the logout test replaces it with the TabMain of the second login.
	 */
	private TabMain main;
	/**
	 * Read by every wait condition and by caption; reassigned after the second login so the waits
	 * look at the new tab's chart.
	 */
	private TAChartMain view;

	/** Logs a client in, opens the Chart tab and waits for its 100 bars. */
	private Chart openChart(String user) throws Exception {
		// All tests share the password, so the user name alone tells the accounts apart. Studies
		// follow the user, so distinct names keep one test's studies out of another's chart.
		main = (TabMain) Driver.login(Driver.startApp(), user, "chart123");
		Chart chart = (Chart) Driver.tab(main, "tabChart");
		view = chartView(chart);
		// The bars load in the background; later steps index bars 98 and 99, so the default 100
		// must be present first.
		Driver.waitFor("bars", () -> view.getDataSet().size() == 100);
		return chart;
	}

	private static TAChartMain chartView(Activity chart) {
		// The cast fails if the chart view group's first child is not the TAChartMain.
		return (TAChartMain) ((ViewGroup) chart.findViewById(R.id.chart_viewgroup)).getChildAt(0);
	}

	private Activity top() throws Exception {
		// The Chart tab's content is an ActivityGroup, and Driver.top gives the screen shown
		// inside it; this is how helpers reach study screens and the order ticket.
		return Driver.top((ActivityGroup) main.getLocalActivityManager().getActivity("tabChart"));
	}

	/** The caption drawn at the chart's top left. */
	private String caption() throws Exception {
		// m_mainCanvas is private, so it and its getChartCaption are reached by name; a rename in
		// TAChartMain makes this throw NoSuchFieldException or NoSuchMethodException.
		Field f = TAChartMain.class.getDeclaredField("m_mainCanvas");
		f.setAccessible(true);
		Object canvas = f.get(view);
		return (String) canvas.getClass().getMethod("getChartCaption").invoke(canvas);
	}

	/** Opens TabMain's options menu (built by the screen on top of the tab) and picks an item. */
	private void menu(int id) throws Exception {
		RoboMenu menu = new RoboMenu(main);
		// Create and then prepare, in the framework's order, so items enabled only while preparing
		// are found enabled.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item " + id, item);
		// A disabled item fails here instead of doing nothing when selected.
		assertTrue(item.isEnabled());
		main.onOptionsItemSelected(item);
		// Runs queued work, such as starting a new screen, before the caller looks at top().
		Driver.idle();
	}

	/** Picks the spinner row showing this text. */
	private static void pick(Spinner s, String text) throws Exception {
		for (int i = 0; i < s.getCount(); i++) {
			// Compares the row's string form, so a numeric row is matched by text such as "200";
			// the first match wins.
			if (String.valueOf(s.getItemAtPosition(i)).equals(text)) {
				s.setSelection(i);
				Driver.idle();
				return;
			}
		}
		fail("no " + text + " in spinner");
	}

	/** Rows of a preference screen or list, as their titles / texts. */
	private static List<String> rows(Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// Preference screens hold Preference objects, so their title is used; other lists give
			// the item's string form.
			rows.add(o instanceof Preference ? String.valueOf(((Preference) o).getTitle()) : String.valueOf(o));
		}
		return rows;
	}

	/** Taps the row with this text. */
	private static void tap(Activity screen, String text) throws Exception {
		// On a miss, rows() is built again for the message so it lists every row present.
		int i = rows(screen).indexOf(text);
		assertTrue("no row " + text + " in " + rows(screen), i >= 0);
		((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, i, i);
		Driver.idle();
	}

	/** On a device Activity.finish() of an embedded screen calls its group's finishFromChild; Robolectric's doesn't. */
	private static void popIfFinished(Activity child) throws Exception {
		// Only a screen that has called finish() is popped; calling this on one still open just
		// idles.
		if (child.isFinishing()) child.getParent().finishFromChild(child);
		Driver.idle();
	}

	/** Types into the parameter field of TAStudySetting's row i and leaves it (the screen checks on focus loss). */
	private static void type(TAStudySetting setting, int row, String text) throws Exception {
		ListView list = setting.getListView();
		// Rows exist as children only after layout, so the list is measured and placed at 480x600
		// before getChildAt(row); a row beyond that height would give null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 600);
		EditText et = list.getChildAt(row).findViewById(R.id.etValue);
		et.requestFocus();
		et.setText(text);
		// Setting the text runs no check; the focus listener is called with hasFocus false to run
		// the check the screen makes on focus loss.
		et.getOnFocusChangeListener().onFocusChange(et, false);
		Driver.idle();
	}

	private void apply(TAStudySetting setting) throws Exception {
		// Invoked with the Apply button as a click would pass it; the screen finishes itself and
		// popIfFinished returns to the Chart.
		setting.btnApply_onClick(setting.findViewById(R.id.btnApply));
		popIfFinished(setting);
		assertTrue(top() instanceof Chart);
		// Waits for 100 bars again so the next step reads a full data set.
		Driver.waitFor("bars", () -> view.getDataSet().size() == 100);
	}

	/** Chart menu Studies, then the Add row of a study: the study's setting screen. */
	private TAStudySetting addStudy(String name) throws Exception {
		menu(R.id.miStudies);
		tap(top(), name);
		return (TAStudySetting) top();
	}

	/** Back key: the tab's group finishes the screen on top. */
	private void back() throws Exception {
		// Taken before Back, since afterwards top() may already be the screen beneath.
		Activity shown = top();
		main.getLocalActivityManager().getActivity("tabChart").onBackPressed();
		popIfFinished(shown);
	}

	/** The studies on the chart, as the Studies menu hands them to TAStudies. */
	private TAStudyManager studies() throws Exception {
		menu(R.id.miStudies);
		// The study list receives the chart's TAStudyManager as a serializable extra, which gives
		// the studies without reading the screen.
		TAStudyManager m = (TAStudyManager) top().getIntent().getSerializableExtra("com.zalrilio.TAStudyManager");
		back();
		Driver.waitFor("bars", () -> view.getDataSet().size() == 100);
		return m;
	}

	private static void touch(View v, float x, float y) throws Exception {
		// A down and an up at one point form a tap; each event is recycled after dispatch.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		Driver.idle();
	}

	private static void shot(View v, String file) throws Exception {
		// The view must already be laid out, since createBitmap throws IllegalArgumentException
		// for a zero width or height.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The study's value on the last bar, as its legend shows it, is the mean of the last n closes drawn. */
	private void assertSma(int n, TAStudy sma) {
		String shown = sma.getValue(99);
		// The legend must read like "SMA: 5: 123.4567", with exactly four decimals.
		assertTrue(shown, shown.matches("SMA: " + n + ": \\d+\\.\\d{4}"));
		// The tolerance 0.00006 just covers rounding to four decimals, whose largest error is
		// 0.00005.
		assertEquals(mean(view.getDataSet(), n), Double.parseDouble(shown.substring(shown.lastIndexOf(' ') + 1)), 0.00006);
	}

	private static double mean(Vector<DataItem> bars, int n) {
		double sum = 0;
		// For 100 bars and n 5 this sums indexes 95 to 99; an n above the size starts at a
		// negative index and throws.
		for (int i = bars.size() - n; i < bars.size(); i++) sum += bars.get(i).m_close;
		return sum / n;
	}

	@Test
	public void barsForTwoProductsAndIntervalsFollowTheStream() throws Exception {
		Chart chart = openChart("chart1");
		// By default the chart shows USD/JPY on 5 minute bars with 100 points.
		assertEquals("USD/JPY (5 min Chart, #100)", caption());
		Vector<DataItem> bars = view.getDataSet();
		assertEquals(300000, bars.get(99).m_datetime - bars.get(98).m_datetime);
		// Closes between 100 and 200 mark USD/JPY; the EUR/USD wait later expects closes under 2.
		assertTrue(bars.get(0).m_close > 100 && bars.get(0).m_close < 200);
		Driver.screenshot(main, "/tmp/chart-usdjpy-5.png");

		// the last bar follows the quote stream
		DataItem last = bars.lastElement();
		// Time and close are copied because the stream may either change the last bar's close or
		// append a bar; comparing copies catches a change to the same object.
		long lastTime = last.m_datetime;
		double lastClose = last.m_close;
		Driver.waitFor("a live update", () -> view.getDataSet().lastElement().m_datetime != lastTime
				|| view.getDataSet().lastElement().m_close != lastClose);
		// A new bar must not grow the set past the chosen 100 points.
		assertEquals(100, view.getDataSet().size());

		pick((Spinner) chart.findViewById(R.id.chart_spinner_products), "EUR/USD");
		// The size alone cannot show the switch, since the USD/JPY set also has 100 bars; a first
		// close under 2 does.
		Driver.waitFor("EUR/USD bars", () -> view.getDataSet().size() == 100 && view.getDataSet().get(0).m_close < 2);
		assertEquals("EUR/USD (5 min Chart, #100)", caption());

		pick((Spinner) chart.findViewById(R.id.chart_spinner_intervals), "15 min");
		// 900000 ms between the last two bars is 15 minutes.
		Driver.waitFor("15 min bars", () -> view.getDataSet().size() == 100
				&& view.getDataSet().get(99).m_datetime - view.getDataSet().get(98).m_datetime == 900000);
		assertEquals("EUR/USD (15 min Chart, #100)", caption());

		pick((Spinner) chart.findViewById(R.id.chart_spinner_points), "200");
		Driver.waitFor("200 bars", () -> view.getDataSet().size() == 200);
		pick((Spinner) chart.findViewById(R.id.chart_spinner_types), "OHLC Bar");
		// The tap brings up the crosshair for the screenshot only; nothing asserts on it.
		touch(view, 200, 300);   // the crosshair
		Driver.screenshot(main, "/tmp/chart-eurusd-15-bar.png");

		// a tick chart keeps its 200 points, the newest from the quote stream
		pick((Spinner) chart.findViewById(R.id.chart_spinner_intervals), "Tick");
		// Tick points have no fixed spacing, so a new point shows only as a later last time while
		// the count stays at 200.
		Driver.waitFor("ticks", () -> view.getDataSet().size() == 200);
		assertEquals("EUR/USD (Tick Chart, #200)", caption());
		long newest = view.getDataSet().lastElement().m_datetime;
		Driver.waitFor("a new tick", () -> view.getDataSet().lastElement().m_datetime > newest);
		assertEquals(200, view.getDataSet().size());
	}

	@Test
	public void studiesAddedThroughTAStudiesAreDrawnAndKept() throws Exception {
		openChart("chart2");
		TAStudySetting sma = addStudy("Simple Moving Average - SMA");
		// Row 1 of the setting list holds the period; row 2 is the colour, and clicking it opens
		// the ColorPickerDialog.
		type(sma, 1, "5");
		sma.getListView().performItemClick(null, 2, 2);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog && picker.isShowing());
		View decor = picker.getWindow().getDecorView();
		// The dialog is laid out by hand, at most 480x800, so the picker has a size for the
		// touches to aim at.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
		View colours = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		int w = colours.getWidth(), h = colours.getHeight();
		// Touch points are fractions of the picker's size, so they depend on how it draws its
		// swatches.
		touch(colours, w * 0.64f, h / 2f);   // the blue swatch in the middle row
		shot(colours, "/tmp/chart-colour-picker.png");
		touch(colours, w / 2f, h * 0.88f);   // the preview below confirms
		assertFalse(picker.isShowing());
		// Once the preview is tapped, the colour is stored on the TAParameter behind row 2.
		assertEquals(Color.BLUE, (int) ((TAParameter) sma.getListView().getItemAtPosition(2)).getColor());
		// Added in the order SMA, RSI, ROC; the list below is indexed in that order.
		apply(sma);
		apply(addStudy("Relative Strength Index - RSI"));
		apply(addStudy("Rate of Change - ROC"));
		Driver.screenshot(main, "/tmp/chart-studies.png");

		List<TAStudy> on = studies().getTAStudies();
		assertEquals(3, on.size());
		assertSma(5, on.get(0));
		// RSI shows its default period 14.
		assertTrue(on.get(1).getValue(99), on.get(1).getValue(99).matches("RSI: 14: \\d+\\.\\d+"));
		// the change over the last 10 bars in percent of the earlier close
		String roc = on.get(2).getValue(99);
		// Bar 89 is 10 bars before the last, so ROC is (close99 - close89) / close89 * 100; a
		// close of 110 after 100 gives 10.
		double then = view.getDataSet().get(89).m_close;
		assertEquals(roc, (view.getDataSet().get(99).m_close - then) / then * 100, Double.parseDouble(roc.substring(roc.lastIndexOf(' ') + 1)), 0.00006);

		// Leaving the tab and coming back must keep the studies.
		Driver.tab(main, "tabQuote");
		Driver.tab(main, "tabChart");
		TAStudy kept = studies().getTAStudies().get(0);
		assertSma(5, kept);

		// they are the user's: logged out and in again, a new chart draws them
		menu(R.id.miLogout);
		// Confirms logout; Driver.next then gives the Login screen that follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main = (TabMain) Driver.login((Login) Driver.next(main), "chart2", "chart123");
		// The second login brings its own Chart activity, so view is read again before waiting.
		view = chartView(Driver.tab(main, "tabChart"));
		Driver.waitFor("bars", () -> view.getDataSet().size() == 100);
		List<TAStudy> again = studies().getTAStudies();
		assertEquals(3, again.size());
		assertSma(5, again.get(0));
		// The blue picked before logout comes back with the user's stored studies.
		assertEquals(Color.BLUE, (int) again.get(0).getParameters()[1].getColor());
	}

	@Test
	public void studiesAreEditedAndDeleted() throws Exception {
		openChart("chart3");
		apply(addStudy("Simple Moving Average - SMA"));
		apply(addStudy("Exponential Moving Average - EMA"));

		menu(R.id.miStudies);
		tap(top(), "Edit Study");
		// Rows read "name : period"; both studies were added with the default period 10.
		assertEquals(Arrays.asList("SMA : 10", "EMA : 10"), rows(top()));
		tap(top(), "SMA : 10");
		TAStudySetting edit = (TAStudySetting) top();
		// Add is off when an existing study is edited.
		assertFalse(edit.findViewById(R.id.btnAdd).isEnabled());
		// The new period 20 shows in the row's name on the delete list.
		type(edit, 1, "20");
		apply(edit);

		menu(R.id.miStudies);
		tap(top(), "Delete Study");
		assertEquals(Arrays.asList("SMA : 20", "EMA : 10"), rows(top()));
		Activity delete = top();
		// Tapping a row on the delete list removes that study and finishes the list.
		tap(delete, "EMA : 10");
		popIfFinished(delete);
		assertTrue(top() instanceof Chart);
		List<TAStudy> left = studies().getTAStudies();
		assertEquals(1, left.size());
		assertSma(20, left.get(0));

		menu(R.id.miStudies);
		Activity studies = top();
		tap(studies, "Delete All Studies");
		popIfFinished(studies);
		menu(R.id.miStudies);
		// With no studies left, the list no longer offers Edit Study.
		assertFalse(rows(top()).contains("Edit Study"));
	}

	@Test
	public void studySettingChecksItsFieldsAndAddsUpToThreeCopies() throws Exception {
		openChart("chart4");
		TAStudySetting rsi = addStudy("Relative Strength Index - RSI");
		// For RSI, Add, which makes further copies, is off.
		assertFalse(rsi.findViewById(R.id.btnAdd).isEnabled());
		// The first Back closes the RSI setting, the second the study list under it.
		back();
		back();

		TAStudySetting sma = addStudy("Simple Moving Average - SMA");
		View applyButton = sma.findViewById(R.id.btnApply);
		type(sma, 1, "0");
		// A period of 0 is refused with a toast, and Apply stays off until a valid value is typed.
		assertEquals("Invalid decimal number: 0", ShadowToast.getTextOfLatestToast());
		assertFalse(applyButton.isEnabled());
		type(sma, 1, "7");
		assertTrue(applyButton.isEnabled());

		sma.btnAdd_onClick(null);
		sma.btnAdd_onClick(null);
		// Each copy takes three rows, so after two Adds the third copy, SMA 3, starts at row 6 and
		// Add turns off.
		assertEquals("SMA 3", ((TAParameter) sma.getListView().getItemAtPosition(6)).getName());
		assertFalse(sma.findViewById(R.id.btnAdd).isEnabled());
		// Delete drops the last copy, leaving 6 rows for two copies.
		sma.btnDelete_onClick(null);
		assertEquals(6, sma.getListView().getCount());
		apply(sma);
		List<TAStudy> on = studies().getTAStudies();
		assertEquals(2, on.size());
		// The first eight characters show the typed period 7.
		assertEquals("SMA: 7: ", on.get(0).getValue(99).substring(0, 8));
		// Each copy gets its own colour.
		assertNotEquals(on.get(0).getParameters()[1].getColor(), on.get(1).getParameters()[1].getColor());
	}

	@Test
	public void openFromTheChartMenuOpensTheOrderTicket() throws Exception {
		openChart("chart5");
		menu(R.id.miOpenOrder);
		Activity ticket = top();
		assertTrue(ticket instanceof OpenOrder);
		// The ticket takes the chart's product, USD/JPY, and its own Chart button is off.
		assertEquals("USD/JPY", ((TextView) ticket.findViewById(R.id.tvProduct)).getText().toString());
		assertFalse(ticket.findViewById(R.id.btnChart).isEnabled());
	}
}
