package com.zalrilio.chart.ta;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.zalrilio.Driver;
import com.zalrilio.R;
import com.zalrilio.TabMain;

import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** The stand-alone TA chart: bars from the HTTP stand-in's chart.aspx, its menus and drawing tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IFXTAChartATest {

	private IFXTAChartAActivity screen;
	private TAChartMain chart;

	/** The stand-ins and the app (its server properties name chartUrl), then the TA chart from the Chart tab's menu. */
	private void open(String user) throws Exception {
		TabMain main = (TabMain) Driver.login(Driver.startApp(), user, "chart123");
		Driver.tab(main, "tabChart");
		RoboMenu tabMenu = new RoboMenu(main);
		main.onCreateOptionsMenu(tabMenu);
		main.onPrepareOptionsMenu(tabMenu);
		main.onOptionsItemSelected(tabMenu.findItem(R.id.miTAChart));
		screen = (IFXTAChartAActivity) Driver.next(main);
		chart = (TAChartMain) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		Driver.waitFor("the bars", () -> chart.getDataSet() != null && !chart.getDataSet().isEmpty());
		Driver.screenshot(screen, "/tmp/ta-chart.png");   // lays it out at 480x800
	}

	/** Picks an item of one of the submenus by its title. */
	private void menu(String title) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			android.view.SubMenu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++) {
				MenuItem item = sub.getItem(j);
				if (title.equals(item.getTitle().toString())) {
					screen.onOptionsItemSelected(item);
					return;
				}
			}
		}
		fail("no menu item " + title);
	}

	/** One finger down, across and up; a pause first, as two touches within 250 ms zoom in. */
	private void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
		Thread.sleep(300);
		long t = 1000;
		float[][] points = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}, {x1, y1}};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], points[i][0], points[i][1], 0);
			chart.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Draws the chart as it is on screen (and saves it as a PNG to look at). */
	private Bitmap picture(String file) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bmp;
	}

	private static int changedPixels(Bitmap a, Bitmap b) {
		int n = 0;
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
		return n;
	}

	/** Waits for the fetch in the background to bring the bars of the last choice. */
	private void assertBars(int count, double low, double high, long spacing) {
		Driver.waitFor(count + " bars", () -> {
			Vector<DataItem> bars = chart.getDataSet();
			return bars.size() == count && bars.get(0).m_close > low && bars.get(0).m_close < high
					&& bars.get(count - 1).m_datetime - bars.get(count - 2).m_datetime == spacing;
		});
		Vector<DataItem> bars = chart.getDataSet();
		assertEquals(count, bars.size());
		for (DataItem b : bars) {
			assertTrue(b.m_close + " in " + low + ".." + high, b.m_close > low && b.m_close < high);
			assertTrue(b.m_low <= Math.min(b.m_open, b.m_close) && b.m_high >= Math.max(b.m_open, b.m_close));
		}
		assertEquals(spacing, bars.get(count - 1).m_datetime - bars.get(count - 2).m_datetime);
	}

	@Test
	public void loadsBarsFromTheChartUrlAndFollowsItsMenus() throws Exception {
		open("chart6");
		assertBars(100, 0.9, 1.3, 86400000L);   // EURUSD, daily, 100 points
		menu("EURJPY");   // a cross: EUR/USD x USD/JPY
		assertBars(100, 130, 200, 86400000L);
		menu("USDJPY");
		assertBars(100, 120, 180, 86400000L);
		menu("200");
		menu("15 MINUTES");
		assertBars(200, 120, 180, 900000L);
		for (String item : new String[] {"Candle Chart", "Enable All Grids", "SMA", "RSI"}) {
			Bitmap before = picture("/tmp/ta-before.png");
			menu(item);
			assertTrue(item, changedPixels(before, picture("/tmp/ta-after.png")) > 500);
		}
		menu("Vertical Grid Only");
		assertTrue(chart.isGridShow(TAChartMain.GRID_TYPE.VERTICAL));
		assertFalse(chart.isGridShow(TAChartMain.GRID_TYPE.HORIZONTAL));
		Driver.screenshot(screen, "/tmp/ta-chart-usdjpy.png");
	}

	@Test
	public void drawingToolsDrawOverTheChartUntilRemoved() throws Exception {
		open("chart7");
		Bitmap plain = picture("/tmp/ta-plain.png");
		menu("Single Line");
		drag(60, 200, 360, 500);
		Bitmap line = picture("/tmp/ta-line.png");
		assertTrue(changedPixels(plain, line) > 300);   // a line over some 420 pixels

		menu("Fan Lines");
		drag(80, 600, 300, 400);
		menu("Arc");
		drag(250, 250, 350, 300);
		menu("Retracement");
		drag(100, 150, 200, 350);
		menu("Channel Lines");
		drag(120, 650, 380, 600);
		assertTrue(changedPixels(line, picture("/tmp/ta-tools.png")) > 1000);
		Driver.screenshot(screen, "/tmp/ta-chart-tools.png");

		menu("Remove All Tool");
		assertEquals(0, changedPixels(plain, picture("/tmp/ta-removed.png")));
	}
}
