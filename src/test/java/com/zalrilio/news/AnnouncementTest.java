/*
 * Checks announcements in three places. The What's New list on the login screen depends on the
 * login language. The page opened automatically after login stops opening once marked read. The
 * Account tab opens the same page on demand. A last test hands NotificationActivity a title and
 * message. Driver's helpers are called by name through drv. prompted and close build the page with
 * an ActivityController and pause and resume TabMain around it, in the order Android uses.
 */
package com.zalrilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.NotificationActivity;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** What's New before login, the announcement after login, NotificationActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnouncementTest {

	@Test
	public void whatsNewListsAndOpensTheLoginLanguagesEntries() throws Exception {
		// drv returns Object, so each result is cast to the screen the step expects.
		Login login = (Login) drv("startApp");
		View whatsNew = login.findViewById(R.id.btnAnnouncement);
		assertEquals(View.VISIBLE, whatsNew.getVisibility());
		whatsNew.performClick();
		Announcement list = (Announcement) drv("next", login);
		// Demo channel, English; the Live-only and the expired notice are not served
		assertEquals(Arrays.asList("Weekend maintenance", "AUD/USD now available", "Demo accounts"), headlines(list));
		// Row 1 is the second headline in the list above.
		AnnouncementContent content = openRow(list, 1);
		assertEquals("AUD/USD now available", text(content, R.id.tvHeadline));
		assertEquals("AUD/USD has been added to the product list.", text(content, R.id.tvContent));

		Spinner language = login.findViewById(R.id.spLanguage);
		// The spinner rows follow the server's available language codes, so the index of zh_TW in
		// that array selects Traditional Chinese.
		language.setSelection(Arrays.asList(AppContext.getServerProperties().getAvailableLanguageCode()).indexOf("zh_TW"));
		// Idles so the new language takes effect before What's New is opened again.
		drv("idle");
		whatsNew.performClick();
		list = (Announcement) drv("next", login);
		// In that language the list holds a single entry.
		assertEquals(Arrays.asList("週末系統維護"), headlines(list));
		content = openRow(list, 0);
		assertEquals("週末系統維護", text(content, R.id.tvHeadline));
		assertTrue(text(content, R.id.tvContent).startsWith("每週六 02:00 至 06:00 (GMT)"));
	}

	@Test
	public void newAnnouncementOpensAfterLoginUntilMarkedRead() throws Exception {
		TabMain main = (TabMain) drv("login", drv("startApp"), "news1", "news1234");
		ActivityController<ClientAnnouncement> shown = prompted(main);
		ClientAnnouncement page = shown.get();
		// The page's HTML is read from the WebView's last loadDataWithBaseURL call.
		assertTrue(html(page).contains("<h3>Weekend maintenance</h3>"));
		CheckBox read = page.findViewById(R.id.ckbRead);
		assertEquals(View.VISIBLE, read.getVisibility());
		// Ticking Read before Close is what stops the page from opening after the next login.
		read.performClick();
		close(main, shown);

		// log out from the menu and log in again: the read announcement does not open again
		Activity quote = (Activity) drv("tab", main, "tabQuote");
		// The logout item goes straight to the Quote tab screen's handler without building a menu.
		quote.onOptionsItemSelected(new RoboMenuItem(R.id.miLogout));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Driver.next gives the Login screen shown after logout.
		main = (TabMain) drv("login", drv("next", main), "news1", "news1234");
		// Background work from the login must finish first; only then does a missing started
		// activity show the page was not opened.
		settle();
		assertNull(shadowOf((Activity) main).getNextStartedActivity());
	}

	@Test
	public void accountTabOpensTheAnnouncementOnDemand() throws Exception {
		TabMain main = (TabMain) drv("login", drv("startApp"), "news2", "news1234");
		close(main, prompted(main));   // closed without marking it read
		PreferenceActivity account = (PreferenceActivity) drv("tab", main, "tabAccount");
		ListView rows = account.getListView();
		int at = 0;
		while (!"Announcement".equals(((Preference) rows.getItemAtPosition(at)).getTitle().toString())) at++;
		// A real row view is built and passed, as a tap would pass it to the click listener.
		rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, rows.getItemIdAtPosition(at));
		drv("idle");
		// The page opens inside the Account tab's ActivityGroup, so it is found on top of that
		// group, not as a started activity.
		ClientAnnouncement page = (ClientAnnouncement) drv("top", (ActivityGroup) account.getParent());
		// The HTML arrives in the background; html() stays null until the WebView is loaded.
		drv("waitFor", "the announcement page", (BooleanSupplier) () -> html(page) != null);
		assertTrue(html(page).contains("<h3>Weekend maintenance</h3>"));
		// Opened on demand, the page carries Welcome as well as the maintenance notice, and the
		// Read box is hidden.
		assertTrue(html(page).contains("<h3>Welcome</h3>"));
		assertEquals(View.GONE, page.findViewById(R.id.ckbRead).getVisibility());
	}

	@Test
	public void notificationShowsTheTitleAndMessageItIsGiven() throws Exception {
		drv("startApp");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
				.putExtra("com.zalrilio.Title", "Margin call")
				.putExtra("com.zalrilio.Message", "Your margin level is below 50%.");
		// setup runs create, start and resume, which shows the dialog.
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Margin call", shadowOf(dialog).getTitle().toString());
		assertEquals("Your margin level is below 50%.", shadowOf(dialog).getMessage().toString());
		// The negative button must finish the activity as well as close the dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		drv("idle");
		assertTrue(screen.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private static List<String> headlines(Announcement list) throws Exception {
		ListView lv = list.getListView();
		// The adapter is set only once the list has been fetched.
		drv("waitFor", "announcement rows", (BooleanSupplier) () -> lv.getAdapter() != null);
		List<String> shown = new ArrayList<>();
		// Each row is built with getView and no recycled view, so rows beyond the screen are read
		// too.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) shown.add(text(lv.getAdapter().getView(i, null, lv), R.id.tvHeadline));
		return shown;
	}

	private static AnnouncementContent openRow(Announcement list, int row) throws Exception {
		ListView lv = list.getListView();
		// Uses the adapter's own item id, as a real tap would, and returns the content screen it
		// starts.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
		return (AnnouncementContent) drv("next", list);
	}

	/** Waits for the announcement TabMain opens by itself, and brings it up over TabMain. */
	private static ActivityController<ClientAnnouncement> prompted(TabMain main) throws Exception {
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue, so the assignment keeps
		// the one that ended the wait.
		drv("waitFor", "the announcement after login", (BooleanSupplier) () -> (next[0] = shadowOf((Activity) main).getNextStartedActivity()) != null);
		assertEquals(ClientAnnouncement.class.getName(), next[0].getComponent().getClassName());
		// TabMain is paused before the page is built, as when a new activity starts on top.
		new Instrumentation().callActivityOnPause(main);
		ActivityController<ClientAnnouncement> shown = Robolectric.buildActivity(ClientAnnouncement.class, next[0]).setup();
		drv("idle");
		return shown;
	}

	/** Taps Close, and runs the lifecycle Android runs when the screen finishes over TabMain. */
	private static void close(TabMain main, ActivityController<ClientAnnouncement> shown) throws Exception {
		shown.get().findViewById(R.id.btnClose).performClick();
		assertTrue(shown.get().isFinishing());
		// Pause the page, resume TabMain, then stop and destroy the page: the order used when a
		// finishing activity uncovers the one beneath.
		shown.pause();
		new Instrumentation().callActivityOnResume(main);
		shown.stop().destroy();
		drv("idle");
	}

	/** Lets the background tasks started by the last screen run to their end. */
	private static void settle() throws Exception {
		// Polls AsyncTask's shared pool until nothing runs or waits; work on other threads is not
		// covered.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		drv("waitFor", "background tasks", (BooleanSupplier) () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		drv("idle");
	}

	private static String html(ClientAnnouncement page) {
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) page.findViewById(R.id.wvAnnouncement)).getLastLoadDataWithBaseURL();
		// Null until the page has loaded data, which the waits above poll for.
		return shown == null ? null : shown.data;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Driver is package-private in com.zalrilio; its helpers are reached by name. */
	private static Object drv(String name, Object... args) throws Exception {
		// Takes the first declared method with this name and argument count; overloads with equal
		// counts are not told apart by type.
		for (Method m : Class.forName("com.zalrilio.Driver").getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					// The target is null because the Driver helpers called here are static.
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so the test fails with the helper's own
					// exception or error.
					if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
					throw (Error) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
