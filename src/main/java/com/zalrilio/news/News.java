/*
 * Shows news headlines for one news language, picked from a row of radio buttons, and opens a
 * story when a headline is tapped. Checking a button calls refreshNews, which empties the list,
 * stores the language in sNewsLangCode and subscribes through the market control manager on a
 * background task. The manager's listener callbacks post their work to the handler, so the list
 * and views change on the thread that created the activity. Headlines become NewsTitle items in
 * mList, which backs the adapter and is saved with the language and the checked button. onDestroy
 * unsubscribes and then removes the listener.
 */
package com.zalrilio.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.market.common.ChartData;
import com.zalrilio.market.common.NewsItem;
import com.zalrilio.market.common.NewsStoryItem;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.MarketControlManagerListener;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only the news callbacks of the listener do work; the chart callbacks return zero or have empty
 * bodies.
 */
public class News extends BaseListActivity implements MarketControlManagerListener {

	public static final String tag = "News";

	private TabGroupActivity parent;

	private AppContext ac;

	/** The market control manager. */
	private MarketControlManager mcMgr;

	/** The news lang code. */
	private String sNewsLangCode;

	/**
	 * The adapter uses this same list, so mAdapter.clear() empties it too, and every change must
	 * be followed by notifyDataSetChanged.
	 */
	private final ArrayList<NewsTitle> mList = new ArrayList<NewsTitle>();

	private NewsAdapter mAdapter;

	/** The request id. */
	private int nRequestId = -1;

	@InjectView(R.id.rgrpLang)
	private RadioGroup rgrpLang;

	/** whether the activity is running. */
	private boolean isActivityRunning = false;
	
	@InjectView(R.id.empty_center)
	private TextView tvEmpty;

	/**
	 * Set by refreshNews and cleared by the first headline update after it, so the progress bar is
	 * hidden exactly once per refresh.
	 */
	private boolean isLoading;

	/**
	 * Created with the activity, so the runnables posted by the listener callbacks run on the
	 * activity's own thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Remembers the tapped item so onNewsStory can attach the story text; a second tap before a
	 * story arrives replaces it.
	 */
	private NewsTitle clickedNewsTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news);
		injectViews();
		localizeViews();

		parent = (TabGroupActivity) getParent();

		ac = getApp();
		mcMgr = ac.getMarketControlManager();

		// A saved language wins; without one, the manager's current language code is mapped to its
		// news language.
		sNewsLangCode = savedInstanceState==null?null:savedInstanceState.getString("com.zalrilio.sNewsLangCode");
		if (sNewsLangCode == null)
		{
			sNewsLangCode = mcMgr.getLangToNewsLangMap().get(mcMgr.getLanguageCode());
		}

		// The adapter inflates news_item itself in getView and shares mList rather than copying
		// it.
		mAdapter = new NewsAdapter(News.this, R.layout.news_item, mList);
		setListAdapter(mAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/* start News story */
				onNewsTitleClicked(mList.get(position));
			}
		});

		// The server's comma-separated news language codes yield one radio button each, in the
		// order given.
		TextUtils.SimpleStringSplitter newsLangList = new TextUtils.SimpleStringSplitter(',');
		newsLangList.setString(ServerProperties.getInstance().getNewsLangCodes());
		Map<String, String> newsLangHTMLMap = mcMgr.getNewsLangHTMLMap();

		RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Clearing the group reports -1, which is skipped; the checked button's tag holds
				// its news language code.
				if (group != null && checkedId >= 0 && group.findViewById(checkedId) != null) {
					String newsLang = (String) group.findViewById(checkedId).getTag();
					refreshNews(newsLang);
				}
			}
		};

		rgrpLang.setOnCheckedChangeListener(checkListener);

		int langId = 0;

		for (String sNewsLang : newsLangList) {
			GESRadioButton rbtn = new GESRadioButton(this);
			// Ids start at 1 and rise in code order, so three codes give ids 1, 2 and 3, and the
			// first child always has id 1.
			rbtn.setId(++langId);
			rbtn.setTag(sNewsLang);
			// The label is HTML text looked up by the button's language code.
			rbtn.setText(Html.fromHtml(newsLangHTMLMap.get(sNewsLang)));
			rbtn.setTextSize(12f);
			// Zero width with weight 1 makes the buttons share the row evenly.
			rgrpLang.addView(rbtn, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		if (savedInstanceState != null) {/* load News Headline and preset news lang */
			// Checking fires the listener, whose refreshNews clears the list; the saved headlines
			// are put back only after that, or they would be wiped. A saved id of -1 clears the
			// group instead and leaves the fallback below to pick a language.
			rgrpLang.check(savedInstanceState.getInt("com.zalrilio.NewsLangButtonId", rgrpLang.getChildAt(0).getId()));
			List<NewsTitle> prevList = savedInstanceState.getParcelableArrayList("com.zalrilio.NewsList");
			if (prevList != null) {
				mList.clear();
				mList.addAll(prevList);
				mAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			// First start: choose the button for the news language mapped from the saved UI
			// language, defaulting to "en".
			Preferences pref = Preferences.getInstance();
			String lang = pref.get("sLangCode", "en");
			String newsLang = mcMgr.getLangToNewsLangMap().get(lang);
			int btnId;
			try
			{
				// findViewWithTag returns null when no button carries that tag, so getId throws
				// and the catch falls back to the first button.
				btnId = rgrpLang.findViewWithTag(newsLang).getId();
			} catch (NullPointerException e)
			{
				Log.e(getClass().getSimpleName(), "sLangCode in Preferences not match with News Language Codes");
				btnId = rgrpLang.getChildAt(0).getId();
			}
			// Like any check, this triggers the listener and so the first refreshNews.
			rgrpLang.check(btnId);
		}

		// Lets the manager's news callbacks reach this activity; onDestroy removes it again.
		mcMgr.addNewsListener(this);
		
		// Runs only when the checks above left no button selected, so sNewsLangCode then becomes
		// the news language mapped from the resource bundle's language code.
		if (rgrpLang.getCheckedRadioButtonId() == -1)
			refreshNews(mcMgr.getLangToNewsLangMap().get(ac.getResourceBundle().getLangCode()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		getListView().invalidateViews();
		// The error text in showMsgOrNot appears only once this flag is true, which is a second
		// after each resume; only onDestroy sets it back.
		handler.postDelayed(new Runnable() {
            public void run() {
            	isActivityRunning = true;
            }
        }, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared before unsubscribing so a pending showMsgOrNot shows no error text.
		isActivityRunning = false;
		if (mcMgr != null) {
			// unsubscribeNews waits for the background task, so the listener is removed only after
			// the unsubscribe call has returned or failed.
			unsubscribeNews();
			mcMgr.removeNewsListener(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putString("com.zalrilio.sNewsLangCode", sNewsLangCode);
		outState.putInt("com.zalrilio.NewsLangButtonId", rgrpLang.getCheckedRadioButtonId());

		outState.putParcelableArrayList("com.zalrilio.NewsList", mList);
	}

	public String getNewsLangCode() {
		return sNewsLangCode;
	}

	public int getRequestID() {
		return nRequestId;
	}

	/**
	 * Runs on the handler; the error text and half-transparent background show only when the
	 * manager is disconnected and the activity has been running for a second, otherwise the text
	 * is cleared.
	 */
	public void showMsgOrNot()
	{
		handler.post(new Runnable() {
			public void run() {
				boolean mNewsNA = false;
				if (!mcMgr.isConnected())
				{
					mNewsNA = true;
				}
				if (mNewsNA
						&& isActivityRunning)
				{
					tvEmpty.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
					tvEmpty.setText(t("Err_Fail_To_Get_News"));
				}
				else
				{
					tvEmpty.setBackgroundColor(Color.TRANSPARENT);
					tvEmpty.setText("");
				}
			}
		});
	}
	
	/**
	 * Sends the story request on a background task behind a progress dialog that cancels the task
	 * when dismissed.
	 */
	private void onNewsTitleClicked(final NewsTitle title)
	{
		clickedNewsTitle = title;
		/* request News story */
		try {
			new ASAsyncTask() {
				// doInBackground cannot throw, so the error is kept here and reported by
				// onPostExecute on the UI thread.
				Throwable failure;

				@Override
				protected void onPreExecute() {
					showProgressDialog(News.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
				}

				@Override
				protected FXResponse doInBackground(Void... params) {
					try {
						// doInBackground returns null; the story text arrives only through
						// onNewsStory, which fills clickedNewsTitle.
						mcMgr.requestNewsStory(News.this, sNewsLangCode, title.getNewsID());
					} catch (Throwable e) {
						failure = e;
					}
					return null;
				}

				@Override
				protected void onCancelled() {
					hideProgressDialog();
				}

				@Override
				protected void onPostExecute(FXResponse result) {
					hideProgressDialog();
					if (failure != null) {
						Log.e(tag, "Error in news story request.", failure);
						new AlertDialog.Builder(parent).setMessage(RS.T("Start News Story Fail")).setTitle(RS.T("Error"))
								.setNeutralButton(RS.T("OK"), null).show();
					}
				}
			}.execute();
		} catch (Throwable t) {
			// Catches errors thrown while starting the task, as opposed to those kept in failure.
			if (t != null) {
				Log.e(tag, "Error in advanced quote stop.", t);
				new AlertDialog.Builder(parent).setMessage(RS.T("Start News Story Fail")).setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null).show();
			}
		}
	}

	private void refreshNews(String sNewsLang)
	{
		// Also empties mList, since the adapter shares it.
		mAdapter.clear();

		sNewsLangCode = sNewsLang;

		subscribeNews();
		
		// The progress bar stays until updateNewsHeadlines sees isLoading.
		showProgressBar(true);
		isLoading = true;

	}

	/**
	 * Subscribe News
	 */
	private void subscribeNews() {
		try {
			new NewsSubscribeTask().execute();
		} catch (Throwable t) {
			if (t != null) {
				Log.e(tag, "Error in news start.", t);
				new AlertDialog.Builder(parent).setMessage(RS.T("Start News Fail")).setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null).show();
			}
		}
	}

	/**
	 * Calls the manager's subscribeNews off the UI thread with a cancelable progress dialog;
	 * hiding the dialog in both onCancelled and onPostExecute covers both ends.
	 */
	private class NewsSubscribeTask extends ASAsyncTask {
		@Override
		protected void onPreExecute() {
			showProgressDialog(News.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			mcMgr.subscribeNews(News.this);
			return null;
		}

		@Override
		protected void onCancelled() {
			hideProgressDialog();

		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();
		}
	}

	private void unsubscribeNews() {
		try {
			// get() blocks the calling thread until doInBackground has finished.
			new NewsUnsubscribeTask().execute().get();
		} catch (Throwable t) {
			if (t != null) {
				Log.e(tag, "Error in news stop.", t);
				new AlertDialog.Builder(parent).setMessage(RS.T("Stop News Fail")).setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null).show();
			}
		}
	}

	/**
	 * Mirrors the subscribe task but calls unsubscribeNews on the manager.
	 */
	private class NewsUnsubscribeTask extends ASAsyncTask {
		@Override
		protected void onPreExecute() {
			showProgressDialog(News.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			mcMgr.unsubscribeNews(News.this);
			return null;
		}

		@Override
		protected void onCancelled() {
			hideProgressDialog();

		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();
		}
	}

	/**
	 * Runs on the handler thread; the first update after a refresh hides the progress bar, and a
	 * full update drops the old items first.
	 */
	private void updateNewsHeadlines(boolean fullUpdate, boolean latestNews, List headlineList)
	{
		if(isLoading)
		{
			isLoading = false;
			showProgressBar(false);
		}
		
		showMsgOrNot();
		
		if (fullUpdate) {
			mList.clear();
		}

		List<NewsTitle> newsTitleList = new ArrayList<NewsTitle>(headlineList.size());

		// The list is read while holding its lock, since it comes from the manager and may be
		// shared.
		synchronized (headlineList) {
			for (NewsItem item : (List<NewsItem>) headlineList) {
				newsTitleList.add(new NewsTitle(item));
			}
		}

		// Latest news goes on top: with [A, B] shown and [C, D] arriving, the result is [C, D, A,
		// B]; otherwise it is [A, B, C, D].
		if (latestNews) {
			mList.addAll(0, newsTitleList);
		} else {
			mList.addAll(newsTitleList);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Only the list reference is passed on; its items are copied later, when the posted runnable
	 * runs.
	 */
	public void onNewsHeadlines(final boolean fullUpdate, final boolean latestNews, final List headlineList) {
		handler.post(new Runnable() {
			public void run() {
				updateNewsHeadlines(fullUpdate, latestNews, headlineList);
			}
		});
	}

	public void onNewsStory(final NewsStoryItem story) {
		handler.post(new Runnable() {
			public void run() {
				// clickedNewsTitle is the same object held in mList, so the row keeps the fetched
				// story too.
				clickedNewsTitle.setStory(story.getStory());

				Intent intent = new Intent(parent, NewsStory.class);
				intent.putExtra("com.zalrilio.NewsTitle", clickedNewsTitle);
				// NewsStory opens as a child of the tab group, with the title passed as a parcel.
				parent.startChildActivity(intent.getComponent().getClassName(), intent);
			}
		});
	}

	public void onNewsStoryFail(final String error) {
		handler.post(new Runnable() {
			public void run() {
				// Shows the error text sent by the manager as a short toast.
				Toast.makeText(parent, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onSubscribeFail() {
	}

	public void onNewsUnsubscribeAck() {
	}

	public void onNewsRequest(List reqHeadlineList) {
		// A request reply replaces the whole list, as a full update with the items placed first.
		onNewsHeadlines(true, true, reqHeadlineList);
	}

	public void onNewsRequestFailed() {
	}

	public void onConnectionFailed() {
		showMsgOrNot();
	}

	public int getMarketCode() {
		return 0;
	}

	public int getInterval() {
		return 0;
	}

	public void onChartDataPublication(boolean blFullUpdate, ChartData chartData) {
	}

	public int getPoint() {
		return 0;
	}

	public void onSubscribeChartFail() {

	}

	public void onUnsubscribeChartAck() {

	}

	public long getLastChartTime() {
		return 0;
	}

	public void setRequestID(int requestID) {
		// The request id is -1 until the manager or another caller sets it.
		this.nRequestId = requestID;
	}

	private class NewsAdapter extends ArrayAdapter<NewsTitle> {
		/**
		 * kk is the hour from 1 to 24, so a row reads like "03-07 14:05".
		 */
		private static final String NEWS_DATEFORMAT = "MM-dd kk:mm";

		private class ViewHolder
		{
			@InjectView(R.id.tvHeadline)
			public TextView tvHeadLine;
			@InjectView(R.id.tvDate)
			public TextView tvDate;
		}

		private Context mContext;
		private int mResource;
		private long serverGMT;
		private int rowColor;
		private int altRowColor;

		public NewsAdapter(Context context, int resource, List<NewsTitle> list) {
			// -1 is passed because getView inflates mResource itself and never uses the base
			// class's view creation.
			super(context, -1, list);
			this.mContext = context;
			this.mResource = resource;
			// The server offset is read once, when the adapter is built, and added unchanged to
			// each row's last-update time.
			this.serverGMT = ac.getUserInfo().getServerGMT();
			this.rowColor = getResources().getColor(R.color.row);
			this.altRowColor = getResources().getColor(R.color.altRow);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			ViewHolder holder;
			// A new row gets its views injected into a holder stored as the view's tag; a recycled
			// row reuses that holder.
			if (convertView == null)
			{

				convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
				holder = new ViewHolder();
				UIHelper.injectViews(holder, convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			// Even positions use altRowColor, so row 0 gets altRowColor and row 1 gets rowColor.
			convertView.setBackgroundColor((position % 2 == 0) ? altRowColor : rowColor);

			NewsTitle title = getItem(position);

			// DateFormat.format then shows this shifted time in the device's default time zone.
			long dtLastUpdate = title.getLastUpdate() + serverGMT;
            holder.tvDate.setText(DateFormat.format(NEWS_DATEFORMAT, dtLastUpdate));
			holder.tvHeadLine.setText(title.getHeadline());

			return convertView;
		}
	}

}
