/*
 * Tab-group host activity that, on creation, starts Quote as its child activity, keyed by that
 * class's name.
 */
package com.zalrilio.quote;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabGroupActivity;

public class QuoteGroup extends TabGroupActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity(Quote.class.getName(), new Intent(this, Quote.class));
	}
}
