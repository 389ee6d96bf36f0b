/*
 * Builds the position menu as a preference screen in three categories, each entry opening a
 * position screen through an intent started from the parent activity.
 */
package com.zalrilio.position;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.zalrilio.AppContext;
import com.zalrilio.ui.util.BasePreferenceActivity;
import com.zalrilio.ui.util.GESPreference;

public class Position extends BasePreferenceActivity
{			
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		root.addPreference(initCategory(t("Positions")));
		root.addPreference(new GESPreference(this, t("Open Positions"), new Intent(getParent(), OpenPosition.class)));
		root.addPreference(new GESPreference(this, t("Closed Positions"), new Intent(getParent(), ClosePosition.class)));
		
		// The pending orders entry is added only when the server properties turn off consolidated
		// positions.
		if (!AppContext.getServerProperties().isShowConsolidatedPosition())
			root.addPreference(new GESPreference(this, t("Pending Orders"), new Intent(getParent(), PendingPosition.class)));
		
		root.addPreference(new GESPreference(this, t("Portfolio Summary"), new Intent(getParent(), SummaryPosition.class)));
		
		root.addPreference(initCategory(t("Limit Orders")));
		root.addPreference(new GESPreference(this, t("Effective Limit Open"), new Intent(getParent(), LimitOpenPosition.class)));
		root.addPreference(new GESPreference(this, t("Effective Limit Settle"), new Intent(getParent(), LimitSettlePosition.class)));
		
		root.addPreference(initCategory(t("Historical Trading Log")));
		root.addPreference(new GESPreference(this, t("Historical Trading Log"), new Intent(getParent(), HistoricalPosition.class)));
		
		// The finished screen is set only after every entry has been added.
		setPreferenceScreen(root);
	}
}
