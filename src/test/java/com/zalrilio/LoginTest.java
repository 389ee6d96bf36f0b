package com.zalrilio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void clientLogsInToTheFiveTabs() {
		Activity next = Driver.login(Driver.startApp(), "demo", "demo1234");
		assertEquals(TabMain.class, next.getClass());
		TabMain main = (TabMain) next;
		assertEquals(5, main.getTabWidget().getTabCount());
		assertEquals("com.zalrilio.quote.Quote", Driver.tab(main, "tabQuote").getClass().getName());
	}
}
