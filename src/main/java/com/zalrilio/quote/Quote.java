/*
 * Shows a live list of product quotes in a list activity that sits inside a tab group. Quote
 * callbacks from the trade manager are posted to mHandler, so list building and price updates run
 * on the thread that created it. The first full quote map builds mOriginalList, which holds every
 * product and is indexed by market code in mProductIndex. mList is the shown subset: server-side
 * visibility filtered by the user's show/hide choices, which a config dialog edits and onStop
 * saves to per-user SharedPreferences. Quote and parameter listeners are added in onResume and
 * removed in onPause, and tapping a row opens an order screen or a quote summary.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.trade.listener.QuoteListener;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Quote extends BaseListActivity implements QuoteListener {
	public static final String tag = Quote.class.getSimpleName();

	public static final long QUOTE_TIMEOUT = 5 * 1000;

	private static final int DIALOG_QUOTE_CONFIG_ID = 1;

	private FEControlManager mFEControlMgr;

	/**
	 * mOriginalList holds every product built from quote data, in mProductIndex position order,
	 * while mList holds only the shown subset and backs the list adapter; both hold the same
	 * ProductQuote objects, so an in-place price update shows in either.
	 */
	private final List<ProductQuote> mOriginalList = new ArrayList<ProductQuote>();
	private final List<ProductQuote> mList = new ArrayList<ProductQuote>();

	@InjectView(R.id.tvHighLowBid)
	private TextView tvHighLowBid;
	@InjectView(R.id.empty)
	private TextView tvEmpty;

	/**
	 * Maps market code to position in mOriginalList; lookups use -1 as the default, which means
	 * the code has not been added yet, and that check keeps each market code to one entry.
	 */
	private final SparseIntArray mProductIndex = new SparseIntArray();

	/**
	 * Market code to the user's show/hide choice; every product added to mOriginalList also gets
	 * an entry here, and onStop writes each entry to preferences.
	 */
	private final Map<Integer, Boolean> mShowHideMap = new LinkedHashMap<Integer, Boolean>();

	/**
	 * onCreate appends the user code, so each user reads and writes a separate preferences file
	 * such as QuoteConfig_ followed by that code.
	 */
	private final StringBuilder PREFS_NAME = new StringBuilder("QuoteConfig_");
	private String mPrefsName;

	private TradeManager mTradeMgr;

	/**
	 * Set true one second after onCreate; until then showMsgOrNot clears the status text instead
	 * of showing the unavailable message.
	 */
	private boolean isActivityStarted = false;

	private ArrayAdapter<ProductQuote> adapter;

	private String mUserCode;

	private boolean mAgent;

	private String[] mProducts;

	/**
	 * msg.what carries a QuoteStatus ordinal; the object passed with each message is not read
	 * here.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			QuoteStatus status = QuoteStatus.values()[msg.what];
			switch (status) {
			// With nothing shown, the text tells apart no quote data at all (mOriginalList empty)
			// from every product being hidden by the config.
			case EMPTY:
				if (getListView() != null) {
					if (mList.isEmpty()) {
						tvEmpty.setBackgroundColor(AppContext.getInstance().getResources()
								.getColor(R.color.half_transparent));
						tvEmpty.setText(t(mOriginalList.isEmpty() ? "Quote-Quote Data is not available now, Retrying..."
								: "Please update Quote Config"));
					} else {
						showMsgOrNot();
					}
				}
				break;
			case STATUS_CHANGE:
				showMsgOrNot();
				break;
			}
		}
	};

	/**
	 * Compared by reference in onResume to tell whether the parameter list object was replaced
	 * while the listener was removed.
	 */
	private List<FXClientProductParam> mLastProductParamList;

	/**
	 * Wires the screen, reads user and manager state from the app context, and derives the
	 * preferences name before any quote data arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote);

		injectViews();
		localizeViews(R.id.tvProduct, R.id.tvBid, R.id.tvAsk);

		tvHighLowBid.setVisibility(View.INVISIBLE);

		AppContext ac = getApp();
		mTradeMgr = ac.getTradeMgr();
		mUserCode = ac.getUserInfo().getUserCode();
		mAgent = ac.getUserInfo().getIsAgent();
		mFEControlMgr = ac.getFEControlMgr();

		mPrefsName = PREFS_NAME.append(mUserCode).toString();

		try {
			// A failure here is only printed; mProducts then stays null and createQuoteItems skips
			// its configured-order pass.
			initQuoteParameter();
		} catch (Exception e) {
			e.printStackTrace();
		}

		initQuoteAdapter();
		initListeners();

		// Posted through mHandler, so the flag is set on the same thread that reads it in
		// showMsgOrNot.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isActivityStarted = true;
			}
		}, 1000);

	}

	/**
	 * Stops quote and parameter callbacks while paused; onResume adds both back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mTradeMgr != null) {
			mTradeMgr.removeQuoteListener(this);
		}

		if (mFEControlMgr != null)
			mFEControlMgr.getClientProductParamListenerManager().remove(mClientProductParamListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mTradeMgr.addQuoteListener(this);

		mFEControlMgr.getClientProductParamListenerManager().add(mClientProductParamListener);

		// On the first resume the stored list is null, so nothing is rebuilt; later, a different
		// list object means parameters changed while paused, and the items are rebuilt from the
		// latest quote map.
		if (mLastProductParamList != null && mLastProductParamList != mFEControlMgr.getProductParamList()) {
			recreateQuoteItems(mTradeMgr.getLastestQuoteMap());
		}
		mLastProductParamList = mFEControlMgr.getProductParamList();

		// check quote data available
		mHandler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), t("onResume")).sendToTarget();
	}

	/**
	 * The callback may come from another thread, so the rebuild is posted to mHandler to touch the
	 * lists and adapter on its thread.
	 */
	private FEControlManager.ClientProductParamListener mClientProductParamListener = new FEControlManager.ClientProductParamListener() {

		@Override
		public void onClientProductParamChange(final List<FXClientProductParam> productParamList) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mTradeMgr != null) {
						mLastProductParamList = productParamList;
						recreateQuoteItems(mTradeMgr.getLastestQuoteMap());
					}
				}
			});
		}
	};

	private void initQuoteParameter() throws Exception {
		ServerProperties properties = ServerProperties.getInstance();

		// An empty setting splits to a single empty string, which createQuoteItems detects through
		// mProducts[0].length() > 0.
		mProducts = properties.getTradableOrderList().split(",");
	}

	/**
	 * Saves each show/hide choice under its market code as a string key; createQuoteItems and
	 * createNewQuoteItems read the same keys with default true.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// save visibility config
		SharedPreferences prefs = getSharedPreferences(mPrefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<Integer, Boolean> show : mShowHideMap.entrySet()) {
			editor.putBoolean(show.getKey().toString(), show.getValue());
		}
		editor.commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_QUOTE_CONFIG_ID:
			// Uses the parent tab activity as the dialog's context, since this activity runs as a
			// child of it.
			dialog = new QuoteConfig(getParent());
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// onCreateDialog runs once per id, while this runs before every showing, so the dialog
		// list and checks are refreshed from current data each time.
		case DIALOG_QUOTE_CONFIG_ID:
			((QuoteConfig) dialog).updateData();
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the config item from being added again each time the menu is
		// prepared.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		menu.add(0, R.id.miQuoteConfig, 0, t("Quote Config"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.miQuoteConfig:
			showDialog(DIALOG_QUOTE_CONFIG_ID);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private class QuoteConfig extends Dialog {

		@InjectView(R.id.lvQuoteConfig)
		private ListView lvQuoteConfig;
		@InjectView(R.id.btnOK)
		private Button btnOK;
		@InjectView(R.id.btnSelectAll)
		private Button btnSelectAll;
		@InjectView(R.id.btnClearAll)
		private Button btnClearAll;

		/**
		 * Backs the dialog's adapter by reference; updateData clears and refills it and then
		 * notifies the adapter.
		 */
		private List<ProductQuote> list = new ArrayList<ProductQuote>();

		public QuoteConfig(Context context) {
			super(context);

			setContentView(R.layout.quote_config_dialog);
			setTitle(t("Quote Config"));

			UIHelper.injectViews(this, getWindow().getDecorView());
			UIHelper.localizeViews(getWindow().getDecorView(), R.id.btnOK, R.id.btnSelectAll, R.id.btnClearAll);

			ListAdapter adapter = new ArrayAdapter<ProductQuote>(context, android.R.layout.select_dialog_multichoice, list) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView tv = (TextView) super.getView(position, convertView, parent);
					tv.setBackgroundColor(position % 2 != 0 ? QuoteColor.ROW.color() : QuoteColor.ALT_ROW.color());
					tv.setTextColor(getResources().getColor(R.color.labelColor));
					return tv;
				}
			};

			lvQuoteConfig.setAdapter(adapter);
			lvQuoteConfig.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnOK:
						applyConfig();
						dismiss();
						break;
					case R.id.btnSelectAll:
						selectAll(true);
						break;
					case R.id.btnClearAll:
						selectAll(false);
						break;
					}
				}
			};

			btnSelectAll.setOnClickListener(listener);
			btnClearAll.setOnClickListener(listener);
			btnOK.setOnClickListener(listener);
		}

		/**
		 * Lists only products whose server parameter is visible, in mOriginalList order, and
		 * checks each row from mShowHideMap; nothing happens when the user code is null.
		 */
		public void updateData() {
			if (mUserCode != null) {
				list.clear();
				for (ProductQuote product : mOriginalList) {
					FXClientProductParam param = mFEControlMgr.getProductParam(mUserCode, product.getMarketCode());
					if (isVisible(param)) {
						list.add(product);
					}
				}

				ArrayAdapter<ProductQuote> adapter = (ArrayAdapter<ProductQuote>) lvQuoteConfig.getAdapter();
				adapter.notifyDataSetChanged();
				int row = 0;
				for (ProductQuote product : list) {
					// Row index matches list order because the adapter was notified of the
					// refilled list just above.
					lvQuoteConfig.setItemChecked(row++, mShowHideMap.get(product.getMarketCode()));
				}
			}
		}

		private void selectAll(boolean flag) {
			for (int i = 0; i < lvQuoteConfig.getCount(); i++) {
				lvQuoteConfig.setItemChecked(i, flag);
			}

		}

		/**
		 * Rebuilds mList from scratch in dialog row order; for example rows A checked and B
		 * unchecked give mShowHideMap {A:true, B:false} and mList [A]. Products not shown in the
		 * dialog are never added.
		 */
		private void applyConfig() {
			Quote.this.mList.clear();
			for (int i = 0; i < lvQuoteConfig.getCount(); i++) {
				ProductQuote _quote = (ProductQuote) lvQuoteConfig.getItemAtPosition(i);
				int nMarketCode = _quote.getMarketCode();
				boolean isShow = lvQuoteConfig.isItemChecked(i);
				mShowHideMap.put(nMarketCode, isShow);

				if (isShow) {
					// Because mProductIndex keeps market codes unique, this inner scan matches
					// exactly one product.
					for (ProductQuote quote : mOriginalList) {
						if (quote.getMarketCode() == nMarketCode) {
							mList.add(quote);
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The unavailable message is shown only when the quote server has not resumed and the
	 * one-second start delay has passed; otherwise the text is cleared.
	 */
	public void showMsgOrNot() {
		boolean mQuoteNA = !mFEControlMgr.getControlMgr().bQuoteServerResume();
		if (mQuoteNA && isActivityStarted) {
			tvEmpty.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
			tvEmpty.setText(t("Quote-Quote Data is not available now, Retrying..."));
		} else {
			tvEmpty.setBackgroundColor(Color.TRANSPARENT);
			tvEmpty.setText("");
		}
	}

	private void initQuoteAdapter() {
		// The resource id is -1 because getView inflates its own row layout and never calls the
		// base getView.
		adapter = new ArrayAdapter<ProductQuote>(this, -1, mList) {

			// Caches the injected row views and is stored as the row tag, so recycled rows skip
			// inflation and injection.
			class ViewHolder {
				@InjectView(R.id.tvProduct)
				private TextView tvProduct;
				@InjectView(R.id.ivTradeArrow)
				private ImageView ivTradeArrow;
				@InjectView(R.id.ptBid)
				private PriceText ptBid;
				@InjectView(R.id.ptAsk)
				private PriceText ptAsk;
				@InjectView(R.id.lytHighLowBid)
				private TableLayout lytHighLowBid;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.quote_itemrow, parent, false);
					holder = new ViewHolder();
					UIHelper.injectViews(holder, row);
					// The high/low table is hidden when a row is created, and nothing in this
					// adapter shows it.
					holder.lytHighLowBid.setVisibility(View.INVISIBLE);
					row.setTag(holder);
				} else {
					holder = (ViewHolder) row.getTag();
				}

				// alternate row colors for odd and even rows
				row.setBackgroundColor(position % 2 != 0 ? QuoteColor.ROW.color() : QuoteColor.ALT_ROW.color());

				ProductQuote quote = getItem(position);
				holder.tvProduct.setText(quote.getQSDescription());
				holder.ptBid.setPrice(quote.getBid(), quote.getPipette(), 2);
				holder.ptAsk.setPrice(quote.getAsk(), quote.getPipette(), 2);

				if (mUserCode != null) {
					FXClientProductParam param = mFEControlMgr.getProductParam(mUserCode, quote.getMarketCode());
					// The trade arrow needs both a tradable parameter and indicator "A"; with a
					// null user code, the arrow keeps whatever state the recycled row had.
					boolean bTradable = isTradable(param) && "A".equals(quote.getIndicator());

					holder.ivTradeArrow.setVisibility(bTradable ? View.VISIBLE : View.INVISIBLE);
				}

				// Indicator "A" draws the product and prices in their normal and quote colors; any
				// other value draws all three in the INACTIVE color.
				if ("A".equals(quote.getIndicator())) {
					holder.tvProduct.setTextColor(QuoteColor.TEXT.color());
					holder.ptBid.setPriceColor(quote.getBidColor());
					holder.ptAsk.setPriceColor(quote.getAskColor());
				} else {
					holder.tvProduct.setTextColor(QuoteColor.INACTIVE.color());
					holder.ptBid.setPriceColor(QuoteColor.INACTIVE);
					holder.ptAsk.setPriceColor(QuoteColor.INACTIVE);
				}
				return row;
			}
		};
		setListAdapter(adapter);
	}

	private void initListeners() {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onQuoteProductClicked(position);
			}
		};
		getListView().setOnItemClickListener(listener);
		// A long press on a product with a payout option series opens its payout-rate list.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returns false, leaving the long press unconsumed, when there is no parameter or
				// it has no payout name.
				ProductQuote quote = adapter.getItem(position);
				FXClientProductParam param = mUserCode == null ? null : mFEControlMgr.getProductParam(mUserCode, quote.getMarketCode());
				if (param == null || param.getPayoutName() == null) return false;
				Intent intent = new Intent(Quote.this, OptionOrder.class);
				intent.putExtra("com.zalrilio.ProductParam", param);
				intent.putExtra("com.zalrilio.ProductQuote", quote);
				((TabGroupActivity) getParent()).startChildActivity(OptionOrder.class.getName(), intent);
				return true;
			}
		});
	}

	/**
	 * Opens an order screen when the product may be traded, or else shows a summary dialog;
	 * nothing happens when the user code is null.
	 */
	private void onQuoteProductClicked(int position) {
		TabGroupActivity parent = (TabGroupActivity) getParent();

		ProductQuote quote = adapter.getItem(position);
		if (mUserCode != null) {
			FXClientProductParam param = mFEControlMgr.getProductParam(mUserCode, quote.getMarketCode());

			boolean isAllowTradeFX = mFEControlMgr.isProductSupportFX(param);
			boolean isAllowBinary = mFEControlMgr.isProductSupportOption(param, FXGenOptionPlan.N_BINARY);
			boolean isAllowVanilla = mFEControlMgr.isProductSupportOption(param, FXGenOptionPlan.N_VANILLA);
			
			// Equivalent to !mAgent || FX || vanilla || binary: a non-agent always passes this
			// check, while an agent whose product supports none of the three gets the summary
			// dialog.
			boolean isProductAllowToTrade = mAgent && !(isAllowTradeFX || isAllowVanilla || isAllowBinary)? false : true;

			/*
			 * initiate trade if tradable otherwise show message
			 */
			if ("A".equals(quote.getIndicator()) && isTradable(param) && isProductAllowToTrade) {
				Intent intent = new Intent(this, OpenOrder.class);
				intent.putExtra("com.zalrilio.ProductQuote", quote);
				parent.startChildActivity(OpenOrder.class.getName(), intent);
			} else {
				// show quote summary
				showQuoteSummary(quote);
			}

		}
	}

	/**
	 * Bid or ask that is null or the text "null" in any case shows as localized N/A; the other
	 * fields are appended as returned.
	 */
	private void showQuoteSummary(ProductQuote quote) {
		String bidPrice = quote.getBid();
		String askPrice = quote.getAsk();

		String bid = bidPrice != null && !"null".equalsIgnoreCase(bidPrice) ? bidPrice : t("N/A");
		String askDisplay = askPrice != null && !"null".equalsIgnoreCase(askPrice) ? askPrice : t("N/A");

		StringBuilder message = new StringBuilder();
		message.append(t("Quote-Bid")).append(": ").append(bid).append('\n');
		message.append(t("Quote-Ask")).append(": ").append(askDisplay).append('\n');
		message.append(t("Quote-Prev Close")).append(": ").append(quote.getPrevClose()).append('\n');

		message.append(t("Quote-Pips Change")).append(": ").append(quote.getPipsChange()).append('\n');
		message.append(t("Quote-High Bid")).append(": ").append(quote.getHighBid()).append('\n');
		message.append(t("Quote-Low Bid")).append(": ").append(quote.getLowBid());

		String title = quote.getQSDescription();

		new AlertDialog.Builder(getParent()).setTitle(title).setMessage(message).setPositiveButton(t("OK"), null).show();
	}

	/**
	 * False for a null parameter or a read-only server; otherwise true only for tradability 1 or
	 * 3, and a null tradability gives false.
	 */
	private static boolean isTradable(FXClientProductParam param) {
		boolean result = false;
		if (param == null)
			return result;
		if (ServerProperties.getInstance().isReadOnly())
			return result;
		Integer nTradability = param.getTradability();
		if (nTradability != null) {
			switch (nTradability) {
				case 1:
				case 3:
					result = true;
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * True only for visibility 1 or 3; a null parameter or a null visibility gives false.
	 */
	private boolean isVisible(FXClientProductParam param) {
		boolean result = false;
		if (param != null) {
			Integer nVisibility = param.getVisibility();
			if (nVisibility != null) {
				switch (nVisibility) {
				case 1:
				case 3:
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * While mOriginalList is empty, the full map builds everything and the update list is ignored.
	 * Otherwise new products are added before price updates are applied, so updates for them find
	 * an index. An empty full map leaves the list empty, so the next call tries the full build
	 * again.
	 */
	private void handleQuoteDataChange(Map fullQuoteMap, ArrayList priceUpdateList, ArrayList newQuoteList) {
		if (mOriginalList.isEmpty()) {
			createQuoteItems(fullQuoteMap);
		} else {
			if (newQuoteList != null && !newQuoteList.isEmpty()) {
				createNewQuoteItems(newQuoteList);
				updateQuoteItems(priceUpdateList);
			} else {
				updateQuoteItems(priceUpdateList);
			}
		}

		if (mList.isEmpty()) {
			mHandler.obtainMessage(QuoteStatus.EMPTY.ordinal(), t("handleQuoteDataChange")).sendToTarget();
		} else {
			mHandler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), t("handleQuoteDataChange")).sendToTarget();
		}
	}

	/**
	 * Collects the map's keys in the map's own iteration order.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> getProductList(Map<String, QuotePriceUpdate> fullQuoteMap) {
		ArrayList<String> productList = new ArrayList();
		for (Map.Entry<String, QuotePriceUpdate> product : fullQuoteMap.entrySet()) {
			productList.add(product.getKey());
		}
		return productList;
	}

	/**
	 * Keeps the names that start with prefix, in list order; prefix AB over [ABC, XY, ABD] gives
	 * [ABC, ABD].
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> getStartWithProducts(String prefix, ArrayList<String> productList) {
		ArrayList<String> resultList = new ArrayList();
		for(int i = 0; i < productList.size(); i++) {
			if (productList.get(i).startsWith(prefix)) {
				resultList.add(productList.get(i));
			}
		}
		return resultList;
	}

	/**
	 * Two passes assign positions 0, 1, 2 in order. The first follows the configured order in
	 * mProducts, taking an exact key or else every key starting with it. The second appends the
	 * remaining products in map order. Callers reach this only with mOriginalList empty, so
	 * positions line up with list indices.
	 */
	private void createQuoteItems(Map<String, QuotePriceUpdate> fullQuoteMap) {
		// Holds the map's monitor across both passes and every lookup in them.
		synchronized (fullQuoteMap) {
			SharedPreferences prefs = getSharedPreferences(mPrefsName, MODE_PRIVATE);
			int index = 0;

			if (mProducts != null && mProducts.length > 0 && mProducts[0].length() > 0) {
				ArrayList<String> productList = getProductList(fullQuoteMap);
				for(int j = 0; j < mProducts.length; j++) {
					QuotePriceUpdate update = fullQuoteMap.get(mProducts[j]);
					// resultList is replaced only when there is no exact match; with an exact
					// match it stays empty, so the loop handles that single update.
					ArrayList<String> resultList = new ArrayList<String>();
					int pos = 0;

					// fall back to products whose names start with the configured one
					if (update == null &&
					   (resultList = getStartWithProducts(mProducts[j], productList)).size() > 0) {
						update = fullQuoteMap.get(resultList.get(pos++));
					}

					// Example: configured AB with keys ABC and ABD and no exact AB adds ABC at
					// position 0 and ABD at position 1; the next pass sees ABD already indexed
					// and, with no matches left, ends the loop.
					while (update != null) {
						int nMarketCode = update.getMarketCode();
						// An already indexed product moves on to the next prefix match, or ends
						// the loop when none is left.
						if(mProductIndex.get(nMarketCode, -1) != -1) {
							if (pos < resultList.size()) {
								update = fullQuoteMap.get(resultList.get(pos++));
							} else {
								update = null;
							}
							continue;
						}

						ProductQuote quote = new ProductQuote(update);

						// visibility
						boolean bShowProduct = prefs.getBoolean(String.valueOf(nMarketCode), true);
						mOriginalList.add(quote);
						mProductIndex.put(update.getMarketCode(), index++);
						mShowHideMap.put(nMarketCode, bShowProduct);

						if (mUserCode != null) {
							FXClientProductParam param = mFEControlMgr.getProductParam(mUserCode, nMarketCode);
							if (isVisible(param) && bShowProduct) {
								mList.add(quote);
							}
						}
						// When matches run out, update is left unchanged; the next iteration finds
						// its market code already indexed and the branch above ends the loop.
						if (pos < resultList.size()) {
							update = fullQuoteMap.get(resultList.get(pos++));
						}
					}
				}
			}

			// Adds every product the configured names did not place, so each market code in the
			// map ends up in mOriginalList.
			for (Map.Entry<String, QuotePriceUpdate> entry : fullQuoteMap.entrySet()) {
				QuotePriceUpdate update = entry.getValue();
				int nMarketCode = update.getMarketCode();
				if(mProductIndex.get(nMarketCode, -1) != -1) {
					continue;
				}

				ProductQuote quote = new ProductQuote(update);

				// visibility
				boolean bShowProduct = prefs.getBoolean(String.valueOf(nMarketCode), true);
				mOriginalList.add(quote);
				mProductIndex.put(update.getMarketCode(), index++);
				mShowHideMap.put(nMarketCode, bShowProduct);

				if (mUserCode != null) {
					FXClientProductParam param = mFEControlMgr.getProductParam(mUserCode, nMarketCode);
					if (isVisible(param) && bShowProduct) {
						mList.add(quote);
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A null or empty map leaves the current lists untouched. mShowHideMap is not cleared;
	 * createQuoteItems overwrites the entry for each product it adds with the stored preference.
	 */
	private void recreateQuoteItems(Map<String, QuotePriceUpdate> fullQuoteMap) {
		if (fullQuoteMap != null && !fullQuoteMap.isEmpty()) {
			mOriginalList.clear();
			mList.clear();
			mProductIndex.clear();

			createQuoteItems(fullQuoteMap);
		}
	}

	/**
	 * Changes the matching ProductQuote in place, so a shown row picks up the new price through
	 * the shared object; unknown market codes and positions past the list end are ignored.
	 */
	private void updateQuoteItems(Iterable<QuotePriceUpdate> updatedQuotes) {
		Iterator<QuotePriceUpdate> it = updatedQuotes.iterator();
		while (it.hasNext()) {
			QuotePriceUpdate update = it.next();
			int marketCode = update.getMarketCode();
			int position = mProductIndex.get(marketCode, -1);
			if (position != -1 && position < mOriginalList.size()) {
				ProductQuote quote = mOriginalList.get(position);
				quote.setProductQuote(update);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends products not yet indexed, giving positions from the current list size upward and
	 * applying the same visibility and preference filter as createQuoteItems.
	 */
	private void createNewQuoteItems(Iterable<QuotePriceUpdate> newQuoteList) {
		SharedPreferences prefs = getSharedPreferences(mPrefsName, MODE_PRIVATE);
		int i = mOriginalList.size();
		Iterator<QuotePriceUpdate> it = newQuoteList.iterator();
		while (it.hasNext()) {
			QuotePriceUpdate update = it.next();

			int nMarketCode = update.getMarketCode();
			if(mProductIndex.get(nMarketCode, -1) != -1) {
				continue;
			}

			ProductQuote data = new ProductQuote(update);

            // visibility
			boolean bShowProduct = prefs.getBoolean(String.valueOf(nMarketCode), true);
			mOriginalList.add(data);
			mProductIndex.put(update.getMarketCode(), i++);
			mShowHideMap.put(nMarketCode, bShowProduct);

			if (mUserCode != null) {
				FXClientProductParam param = mFEControlMgr.getProductParam(mUserCode, nMarketCode);
				if (isVisible(param) && bShowProduct) {
					mList.add(data);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Callback from the trade manager; the work is posted to mHandler so the lists and adapter
	 * change only on its thread.
	 */
	@Override
	public void onQuoteChange(final Map fullQuoteMap, final ArrayList updatedProducts, final ArrayList newProducts) {
		mHandler.post(new Runnable() {
			public void run() {
				handleQuoteDataChange(fullQuoteMap, updatedProducts, newProducts);
			}
		});
	}

	/**
	 * Server lost or resumed only queues a status refresh, and showMsgOrNot then reads the server
	 * state.
	 */
	@Override
	public void onQuoteServerLost() {
		mHandler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), t("onQuoteServerLost")).sendToTarget();
	}

	@Override
	public void onQuoteServerResumed() {
		mHandler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), t("onQuoteServerResumed")).sendToTarget();
	}

}
