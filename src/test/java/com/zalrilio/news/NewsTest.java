/*
 * Checks the News tab end to end through the running app: the default English headline list,
 * switching language, a headline arriving while the list is open, and a story request the server
 * cannot answer. Every test first goes through openNews, which logs in as "demo", opens the main
 * tab screen and waits until the News list has at least one row. Rows are read by building fresh
 * row views from the list's adapter, and taps go through the ListView's item-click path. Screens
 * opened from the list are found as the current child of the tab's ActivityGroup.
 */
package com.zalrilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrilio.Driver;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.market.common.NewsItem;

import java.sql.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 35: the News tab against the market-server stand-in (stubs/MarketServer, stubs/news.txt). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Test
	public void newsTabListsEnglishHeadlinesAndARowOpensItsStory() throws Exception {
		News news = openNews();
		// The radio button for the selected language is found through the group's checked id, and
		// its label must read "English" before any button is touched.
		RadioGroup langs = news.findViewById(R.id.rgrpLang);
		assertEquals("English", ((RadioButton) langs.findViewById(langs.getCheckedRadioButtonId())).getText().toString());
		ListView list = news.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// "[ -~]" is the printable ASCII range, from space to tilde, so every English headline
			// must be plain ASCII with at least one character.
			assertTrue(headline(list, i), headline(list, i).matches("[ -~]+"));
		}
		// Scans for the first headline that starts with a currency pair and a space, such as
		// "EUR/USD Dollar firms"; the story check below relies on that seven-character prefix.
		int row = 0;
		while (!headline(list, row).matches("[A-Z]{3}/[A-Z]{3} .*")) row++;
		String title = headline(list, row);
		// Tapping goes through performItemClick, so the list's item-click listener opens the story
		// inside the tab's ActivityGroup rather than as a separate task.
		click(list, row);
		ActivityGroup group = (ActivityGroup) news.getParent();
		// The story opens asynchronously, so the test polls until the group's top screen is a
		// NewsStory.
		Driver.waitFor("the story", () -> Driver.top(group) instanceof NewsStory);
		Activity story = Driver.top(group);
		assertEquals(title, ((TextView) story.findViewById(R.id.tvHeadline)).getText().toString());
		String text = ((TextView) story.findViewById(R.id.tvStory)).getText().toString();
		// For "EUR/USD Dollar firms" the story text must begin with "EUR/USD " and contain at
		// least one line break, which shows it carries a body beyond the headline.
		assertTrue(text, text.startsWith(title.substring(0, 7) + " ") && text.contains("\n"));
	}

	@Test
	public void languageButtonSwitchesToThatLanguagesHeadlines() throws Exception {
		News news = openNews();
		RadioGroup langs = news.findViewById(R.id.rgrpLang);
		// The Traditional Chinese button is found by its view tag, not by its label.
		View zh = langs.findViewWithTag("zh_TW");
		zh.performClick();
		ListView list = news.getListView();
		// The list is polled rather than checked at once, because the new language's headlines
		// come back asynchronously.
		Driver.waitFor("Chinese headlines", () -> list.getCount() > 0);
		assertEquals(zh.getId(), langs.getCheckedRadioButtonId());
		for (int i = 0; i < list.getCount(); i++) {
			assertTrue(headline(list, i), headline(list, i).matches(".*[\u4e00-\u9fff].*"));
		}
	}

	@Test
	public void newHeadlineComesInWhileSubscribed() throws Exception {
		News news = openNews();
		ListView list = news.getListView();
		// The row count is taken before the release interval is set, so any growth afterwards
		// counts as a newly pushed headline.
		int before = list.getCount();
		// Row 0 is taken as the newest headline; the assertion below expects new arrivals to be
		// inserted above it.
		NewsTitle newest = (NewsTitle) list.getItemAtPosition(0);
		// Sets a JVM-wide system property read by the market-server class in the test sources; the
		// value "1000" is given in milliseconds, as the property name indicates.
		System.setProperty(stubs.MarketServer.NEWS_RELEASE_MS_PROPERTY, "1000");
		try {
			Driver.waitFor("a new headline", () -> list.getCount() > before);
		} finally {
			// The property is cleared in finally so that later tests in the same JVM start without
			// it, even when the wait times out.
			System.clearProperty(stubs.MarketServer.NEWS_RELEASE_MS_PROPERTY);
		}
		NewsTitle top = (NewsTitle) list.getItemAtPosition(0);
		// The new top item must have a later last-update time than the previous top item, so the
		// list is kept newest first.
		assertTrue(top.getLastUpdate() > newest.getLastUpdate());
		assertEquals(top.getHeadline(), headline(list, 0));
		assertTrue(headline(list, 0), headline(list, 0).matches("[ -~]+"));
	}

	/** A headline whose id the market server does not know (as if withdrawn there) is tapped. */
	@Test
	public void storyTheServerDoesNotKnowShowsTheFailureToast() throws Exception {
		News news = openNews();
		ListView list = news.getListView();
		// The same timestamp fills both time arguments of the NewsItem; only the id, language and
		// headline matter to this test.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		((android.widget.ArrayAdapter<NewsTitle>) list.getAdapter()).insert(
				new NewsTitle(new NewsItem("en-0", now, now, "en", "Withdrawn item", "UTF-8", 0, true)), 0);
		// The toast count is taken before the tap so the wait below can detect exactly one new
		// toast.
		int toasts = ShadowToast.shownToastCount();
		click(list, 0);
		Driver.waitFor("the failure message", () -> ShadowToast.shownToastCount() > toasts);
		// the app's message for a failed story reply is an empty toast (MarketControlManager.onStoryRequestFailed)
		assertEquals("", ShadowToast.getTextOfLatestToast());
		// After the failure, the News list must still be the top screen of the tab group, so no
		// story screen was left open.
		assertTrue(Driver.top((ActivityGroup) news.getParent()) instanceof News);
	}

	/** Logs in as demo; the session an earlier test left (same JVM, same stand-in) is taken over. */
	private static News openNews() {
		// startApp comes from the shared Driver; the rest of this helper fills in the login form
		// and handles the override prompt.
		Login login = Driver.startApp();
		((EditText) login.findViewById(R.id.etLoginID)).setText("demo");
		((EditText) login.findViewById(R.id.etPassword)).setText("demo1234");
		View override = login.findViewById(R.id.chbOverride);
		// A one-element array holds the started Intent, because the lambda given to waitFor can
		// only capture effectively final variables.
		Intent[] next = new Intent[1];
		login.findViewById(R.id.btnLogin).performClick();
		// Login ends in one of two ways: the next activity is started, or the override checkbox is
		// shown when another session for the same user is still active.
		Driver.waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
				|| override.getVisibility() == View.VISIBLE);
		// When no activity started, the override box is showing; a second press of Login continues
		// past it.
		if (next[0] == null) {
			login.findViewById(R.id.btnLogin).performClick();
			Driver.waitFor("login with override", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		}
		TabMain main = (TabMain) Driver.open(next[0]);
		News news = (News) Driver.tab(main, "tabNews");
		// The test waits for at least one headline so that callers can index row 0 straight away.
		Driver.waitFor("headlines", () -> news.getListView().getCount() > 0);
		return news;
	}

	/** The headline text row i shows. */
	private static String headline(ListView list, int i) {
		// Passing null as convertView makes the adapter build a new row, so the text read reflects
		// the adapter's current data and not a recycled on-screen view.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.tvHeadline)).getText().toString();
	}

	private static void click(ListView list, int i) {
		// The row view, position and adapter item id are passed together, as a real tap would
		// deliver them to the list's OnItemClickListener.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
	}
}
