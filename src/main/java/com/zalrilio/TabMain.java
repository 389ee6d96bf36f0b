/*
 * Hosts the app's main tab screen. Five tabs, each backed by a tab-group activity, are added in a
 * fixed order, and their indices (Quote 0, Chart 1, News 2, Position 3, Account 4) drive
 * orientation handling, tab-bar hiding and the home button. While resumed, the activity is
 * registered as a client-update listener with the trade manager. Of those callbacks it acts only
 * on invalid client sessions, running the agent override check and showing the result in a dialog.
 * Menu preparation and item selection are handed to the tab-group activity currently shown.
 */
package com.zalrilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zalrilio.R;
import com.zalrilio.account.AccountGroup;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.chart.ChartGroup;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.news.CheckAndShowAnnouncementTask;
import com.zalrilio.news.NewsGroup;
import com.zalrilio.position.PositionGroup;
import com.zalrilio.quote.QuoteGroup;
import com.zalrilio.trade.listener.FEClientUpdateListener;
import com.zalrilio.ui.util.BaseTabActivity;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.TabGroupActivity;

import java.util.ArrayList;
import java.util.Date;

public class TabMain extends BaseTabActivity implements FEClientUpdateListener{
	
	public static final String tag = "TabMain";
	/**
	 * When true, onClientSessionInvalid does nothing, so no override check runs and no dialog
	 * appears.
	 */
	public boolean IsAutoSwitching = false;

	private Context context;
	private AppContext ac;
	private TradeManager tm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the app context is not initialised, this returns before the layout, tabs or trade
		// manager are set up.
		if (!getAppContext().isInitialized())
			return;
		setContentView(R.layout.tabmain);
		context = this;
		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTabs();
		getTabHost().setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				TabGroupActivity.onTabChanged();
			}
		});
	    ac = (AppContext) getApplicationContext();
	    tm = ac.getTradeMgr();
	    // The announcement check runs only when the first configured announcement host is a
	    // non-empty string.
	    if(ServerProperties.getInstance().getAnnouncementHosts()[0][0].length()>0){
			try {
				CheckAndShowAnnouncementTask checkAndShowAnnouncementTask = new CheckAndShowAnnouncementTask(this, ac);
				checkAndShowAnnouncementTask.execute(true);
			} catch (Throwable t) {
				// A failure to create or start the task is logged and reported in an error dialog,
				// and the tab screen still opens.
				if (t != null) {
					Log.e(tag, "Error in CheckAndShowAnnouncementTask start.",t);
					new AlertDialog.Builder(context).setMessage(RS.T("Retrieve Announcement Fail")).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
				}
			}
		}
	}
    
    private void setTabs() {
    	String sNamePosition;
    	// The Position tab keeps its tag "Position", but its visible label becomes "View" when
    	// isHorizon() is true.
    	if(AppContext.isHorizon())
    		sNamePosition = "View";
    	else
    		sNamePosition = "Position";

        // The call order fixes the tab indices used elsewhere; Chart must stay second (index 1)
        // for the rotation and tab-bar hiding logic.
        addTab("Quote", R.drawable.tab_quote, QuoteGroup.class, t("Quote"));
    	addTab("Chart", R.drawable.tab_chart, ChartGroup.class, t("Chart"));
        addTab("News", R.drawable.tab_news, NewsGroup.class, t("News"));
        addTab("Position", R.drawable.tab_position, PositionGroup.class, t(sNamePosition));
        addTab("Account", R.drawable.tab_account, AccountGroup.class, t("Account"));
    }
    
	public void onPause() {
		// The listener is registered only while the activity is in the foreground; removing it
		// before super.onPause stops callbacks once pausing starts.
		tm.removeClientUpdateListener(this);
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		tm.addClientUpdateListener(this);
	}
	
    private void addTab(String labelId, int drawableId, final Class<?> tabClass, final String text) {
		final TabHost tabHost = getTabHost();
		Intent intent = new Intent(this, tabClass);
		// The tab tag is "tab" plus the label id, e.g. "tabQuote".
		TabSpec spec = tabHost.newTabSpec("tab" + labelId);
		
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.tabTitle);
		// Japanese labels are shrunk to text size 10 when isHorizon() is true.
		if (AppContext.isHorizon() && AppContext.getPreferences().get("sLangCode", "").equals("ja")){
			title.setTextSize(10);
		}
		title.setText(text);

		title.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);

		// The tab just added is the last child of the tab widget, so this index equals the number
		// of earlier addTab calls, e.g. 1 for Chart.
		final int currentTab = tabHost.getTabWidget().getChildCount()-1;
		tabHost.getTabWidget().getChildAt(currentTab).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//切換至chart允許旋轉, 其它切換為直向
				if(currentTab==1){
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}else{
					((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
				// A click on the tab that is already selected does not switch tabs. If its group
				// activity exists, that activity is paused, TabGroupActivity.onTabChanged runs,
				// and the activity is resumed. A click on any other tab selects it.
				TabGroupActivity activity = TabGroupActivity.getTabGroupActivityByClass(tabClass);
				if(tabHost.getCurrentTab() == currentTab) {
					if(activity != null){
						activity.onPause();
		            	TabGroupActivity.onTabChanged();
		            	activity.onResume();
					}
				} else {
					tabHost.setCurrentTab(currentTab);
				}
			}
		});
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// This casts the current local activity to TabGroupActivity, which matches every tab added
		// in setTabs.
		return ((TabGroupActivity)getLocalActivityManager().getCurrentActivity()).addMenuItemsFromChild(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	// The home button acts as a click on tab 0 (Quote), so that tab's click handler also
        	// sets the orientation back to portrait.
        	getTabHost().getTabWidget().getChildAt(0).performClick();
        	return true;
        default:
            return ((TabGroupActivity)getLocalActivityManager().getCurrentActivity()).onOptionItemSelectedFromChild(item);
    	}
	}
	
	public void onConfigurationChanged (Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		//只有在Chart模式時需要作功能表隱藏
		if(getTabHost().getCurrentTab()==1){
			switch(newConfig.orientation){
			case Configuration.ORIENTATION_LANDSCAPE:
				getTabHost().getTabWidget().setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				getTabHost().getTabWidget().setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	public void onClientAccountChanged(ArrayList clientAccounts) {
	}

	public void onClientProductParamChanged(ArrayList productParams) {
	}

	/**
	 * Called by the trade manager with the client codes whose sessions became invalid.
	 */
	public void onClientSessionInvalid(String[] sClientCode) {
		if(!IsAutoSwitching){
			String sClientCodes = "";
			// Joins the codes as ";A;B;" for codes A and B: each code gets a leading ';' and the
			// last one also a trailing ';'. An empty array leaves an empty string.
			for(int i = 0; i<sClientCode.length;i++){
				if(i == sClientCode.length - 1)
					sClientCodes += ";"+sClientCode[i]+";";
				else
					sClientCodes += ";" + sClientCode[i];
			}
			try{
			// A status of zero or more means an override was detected; negative statuses show
			// nothing.
			int nLoginOverrideStatus = ac.getTradeMgr().getUserSessionOverrideCheckByAgent(sClientCodes);
			if(nLoginOverrideStatus >=0){
				// Strips the outer separators for display, turning ";A;B;" into "A;B".
				if (sClientCodes.endsWith(";")) {
					sClientCodes = sClientCodes.substring(0,sClientCodes.length() - 1);
					}
					if (sClientCodes.startsWith(";")) {
					sClientCodes = sClientCodes.substring(1,sClientCodes.length());
					}					
				final String sOverridedClientCodes = sClientCodes;
				// The dialog is posted to the UI thread because this callback may arrive on
				// another thread; its message is the codes followed by the status description.
				this.runOnUiThread(new Runnable() {
					public void run() {
						RS rs = ac.getResourceBundle();
						new AlertDialog.Builder(context)
						.setMessage(sOverridedClientCodes+StatusMessageConst.getLoginOverrideByAgentDesc(rs, nLoginOverrideStatus))
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null)
						.show();
					}
				});
			}
			}catch (Exception e) {
			// Any failure is logged and swallowed, and no dialog is shown.
			Log.e(tag, "Error in onClientSessionInvalid.", e);
			}
		}
	}

	public void onServerTimeChanged(Date serverDate, long serverMillis) {
	}

	public void onDailyOrderChanged(ArrayList dailyOrders) {
	}

	public void onBranchSettingChanged() {
	}

	public void onOpenPositionChanged(ArrayList openPositions) {
	}

	public void onOrderConsolidateChanged(ArrayList orderConsolidates) {
	}

	public void onOrderConsolidateHistChanged() {
	}

	public void onClosedPositionChanged(ArrayList closedPositions) {
	}

	public void onLimitOpenChanged(ArrayList limitOpens) {
	}

	public void onLimitSettleChanged(ArrayList limitSettles) {
	}

	public void onUserSessionInvalid() {
	}

	public void onUserSessionInvalid(int sessionCode) {
	}
	
	public void onAppServerLost() {
	}

	public void onAppServerResume() {
	}

	public void onOrderListChanged() {
	}

	public void onPriceRateUpdateMapChanged() {
	}

	public void onInitClientUpdateThreadIntervals() {
	}
}
