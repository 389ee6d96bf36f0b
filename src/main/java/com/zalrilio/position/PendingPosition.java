/*
 * Shows the orders that are pending open or pending close, for one product type chosen in a
 * spinner. onCreate works out which product types the user may trade. A background task turns
 * those flags into spinner entries, and choosing an entry rebuilds the list off the main thread.
 * While resumed, the activity listens for order-list changes; each one posts a message to mHandler
 * so that refreshPosition runs on the handler's thread. Every refresh path writes the shared
 * listOpenPosListing, which backs the adapter directly, so the adapter is notified after each
 * change.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.FXOrderConsolidateComparator;
import com.zalrilio.ui.util.FXOrderConsolidateItem;
import com.zalrilio.ui.util.FXOrderConsolidatePRIComparator;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.OptionOrderAPI;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.OrderProductType;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered as an order listener only between onResume and onPause, so changes that arrive while
 * paused are picked up by the refresh that onResume posts.
 */
public class PendingPosition extends BaseListActivity implements OrderListener {

	private FEControlManager feControlMgr;

	@InjectView(R.id.rgrpOption)
	private RadioGroup rgrpOption;
	@InjectView(R.id.lytSpnOrderProductType)
	private FrameLayout lytSpnOrderProductType;
	/**
	 * Type chosen in the spinner, or -1 before the first choice. refreshPosition and the spinner's
	 * background rebuild branch on it: 101 and FXGenOptionPlan.N_PRI have their own refresh
	 * methods, and every other value goes to the general option path.
	 */
	private int nSelectedOptionType = -1;
	private PendingPositionAdapter adapter;
	@InjectView(R.id.tvEmpty)
	private TextView tvEmpty;

	/**
	 * When null, the option and PRI full rebuilds keep orders from every market; otherwise they
	 * keep only orders whose market code equals this value.
	 */
	private Integer nMarketCode = null;

	private AppContext ac;
	private boolean bAgent;

	/**
	 * Guards for the three refresh methods. Each is set on entry and cleared on both the normal
	 * and the exception path, and a refresh that finds its own flag already set does nothing.
	 */
	private boolean isFXRefreshing = false;
	private boolean isOptionRefreshing = false;
	private boolean isPRIRefreshing = false;
	private static FXOrderConsolidateComparator fxOrderConsolidateComparator = FXOrderConsolidateComparator.getInstance();
	private static FXOrderConsolidatePRIComparator fxOrderConsolidatePRIComparator = FXOrderConsolidatePRIComparator.getInstance();
	/**
	 * Backing list of the adapter. refreshPositionList replaces its contents, and incremental
	 * refreshes update its items in place.
	 */
	private ArrayList<FXOrderConsolidateItem> listOpenPosListing = new ArrayList<FXOrderConsolidateItem>();
	public static final String tag = "PendingPosition";

	/**
	 * True when the next refresh comes from the refresh button or a spinner choice, which makes
	 * refreshPosition wrap the adapter update in a cancellable progress dialog. onResume and
	 * onOrderListChange reset it.
	 */
	private boolean bManualRefresh = false;
	/**
	 * Each trade flag becomes true once at least one checked product supports that type.
	 * OrderProductTypeInitTask reads the flags to decide which spinner entries to offer.
	 */
	private boolean isAllowTradeDNTPRIOption = false;
	private boolean isAllowTradeDNTShortBinaryOption = false;
	private boolean isAllowBinary = false;
	private boolean isAllowVanilla = false;
	private boolean isAllowTradeFX = false;

	/**
	 * Computes the five trade flags before prepareSelectedOrderProductTypes starts the task that
	 * reads them, so these steps must stay in this order. For an agent every product param counts;
	 * otherwise only products whose client code equals the user code count. A flag already true is
	 * not checked again, and the loop stops once all five are true. For example, if the first
	 * product supports FX and vanilla and the second supports the other three, the loop ends after
	 * the second.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pending_position);
		injectViews();
		localizeViews(R.id.tvEmpty);

		ac = getApp();
		feControlMgr = ac.getFEControlMgr();

		bAgent = ac.getUserInfo().getIsAgent();

		adapter = new PendingPositionAdapter(this);

		setListAdapter(adapter);
		// Puts the shared comparator in date order; reOptionOrderList sorts with it.
		fxOrderConsolidateComparator.setOrder(FXOrderConsolidateComparator.Order.DATE);

		List<FXClientProductParam> productParamList = feControlMgr.getProductParamList();
		for (int i = 0; i < productParamList.size(); i++) {
			FXClientProductParam cpp = productParamList.get(i);
			if (feControlMgr.getControlMgr().getIsAgent() || cpp.getClientCode().equals(ac.getUserInfo().getUserCode())) {
				if (!isAllowTradeDNTPRIOption)
					isAllowTradeDNTPRIOption = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_PRI);
				if (!isAllowTradeDNTShortBinaryOption)
					isAllowTradeDNTShortBinaryOption = feControlMgr.isProductSupportOption(cpp, 12);
				if (!isAllowBinary)
					isAllowBinary = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_BINARY);
				if (!isAllowVanilla)
					isAllowVanilla = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_VANILLA);
				if (!isAllowTradeFX)
					isAllowTradeFX = feControlMgr.isProductSupportFX(cpp);

				if (isAllowTradeDNTPRIOption && isAllowTradeDNTShortBinaryOption && isAllowBinary && isAllowVanilla && isAllowTradeFX)
					break;
			}
		}

		prepareSelectedOrderProductTypes();
	}

	/**
	 * Stops order-list callbacks while the screen is not in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		feControlMgr.removeOrderListListener(this);

	}

	/**
	 * Resets the manual flag and posts one refresh, so the list catches up with changes that were
	 * missed while paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		bManualRefresh = false;
		feControlMgr.addOrderListListener(this);
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	/**
	 * Posting through mHandler instead of refreshing here makes refreshPosition run on the looper
	 * thread the handler was created on.
	 */
	@Override
	public void onOrderListChange() {
		bManualRefresh = false;
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());

	}

	@Override
	public void onOrderPLChange() {
	}

	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread's looper.
	 * msg.what carries an OrderStatus ordinal, which is turned back into the constant by indexing
	 * values().
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (OrderStatus.values()[msg.what]) {
			case ORDER_LIST_CHANGE:
				refreshPosition();

				break;
			}
		};

	};

	/**
	 * Filters the manager's current list down to pending orders and compares it with
	 * listOpenPosListing; a difference selects a full rebuild, and otherwise matching items are
	 * updated in place. On the main thread, runOnUiThread runs its runnable at once, so the list
	 * is replaced before updatePendingPosition notifies the adapter. With the manual flag set, the
	 * notify waits for the task's onPostExecute; cancelling the dialog calls onCancelled instead,
	 * which hides the dialog without updating.
	 */
	private void refreshPosition() {
		// 判斷refresh FX/option/PRI
		if (nSelectedOptionType == 101) {
			List<FXOrderConsolidate> newOrderList = getPendingOrderList(feControlMgr.getOpenOrderFXList());
			boolean isSequenceEqual = newOrderList.equals(listOpenPosListing);
			refreshOpenOrderOutstanding(!isSequenceEqual, newOrderList);
		} else if (nSelectedOptionType == FXGenOptionPlan.N_PRI) {
			List<FXOrderConsolidate> newOrderList = getPendingOrderList(feControlMgr.getOpenOrderGenOptionList(nSelectedOptionType));
			boolean isSequenceEqual = newOrderList.equals(listOpenPosListing);
			refreshOpenOrderPRI(!isSequenceEqual, newOrderList);
		} else {
			List<FXOrderConsolidate> newOrderList = getPendingOrderList(feControlMgr.getOpenOrderGenOptionList(nSelectedOptionType));
			boolean isSequenceEqual = newOrderList.equals(listOpenPosListing);
			refreshOpenOrderGenOption(!isSequenceEqual, newOrderList);
		}
		if (bManualRefresh) {
			new ASAsyncTask() {
				Throwable t;
				@Override
				protected void onPreExecute() {
				showProgressDialog(PendingPosition.this.getParent(), null, null, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
				});
				}

				@Override
				protected FXResponse doInBackground(Void... params) {
					return null;

				}

				@Override
				protected void onCancelled() {
					hideProgressDialog();

				}

				@Override
				protected void onPostExecute(FXResponse result) {
				updatePendingPosition();
				hideProgressDialog();
				}
			}.execute();

		} else {
			updatePendingPosition();
		}
	}

	/**
	 * Refresh-button handler. It takes the same message path as a list change but sets the manual
	 * flag, so a progress dialog is shown.
	 */
	public void ibtnRefresh_onClick(View v) {
		bManualRefresh = true;
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	/**
	 * Keeps the orders that are pending open or pending close, in their original order. A null
	 * input gives an empty list, never null.
	 */
	private List<FXOrderConsolidate> getPendingOrderList(List<FXOrderConsolidate> orderList) {
		List<FXOrderConsolidate> outstandingOrderList = new ArrayList<FXOrderConsolidate>();
		if (orderList != null)
			for (int i = 0; i < orderList.size(); i++) {
				if (orderList.get(i).isPendingOpen() || orderList.get(i).isPendingClose()) {
					outstandingOrderList.add(orderList.get(i));
				}
			}
		return outstandingOrderList;
	}

	/**
	 * Adapter over listOpenPosListing itself, with three row layouts chosen by order kind. The -1
	 * resource is never used because getView inflates its own layouts.
	 */
	private class PendingPositionAdapter extends ArrayAdapter<FXOrderConsolidateItem> {

		private OptionOrderAPI optionOrderAPI;
		private static final int ORDER_MARKET = 0;
		private static final int ORDER_OPTION = 1;
		private static final int ORDER_PRI = 2;

		public PendingPositionAdapter(Context context) {
			super(context, -1, listOpenPosListing);
			optionOrderAPI = new OptionOrderAPI(ac);
		}

		/**
		 * PRI is tested before option, so an order that reports both is shown as a PRI row; any
		 * other order is a market row.
		 */
		@Override
		public int getItemViewType(int position) {
			return this.getItem(position).getOrder().isPRI() ? ORDER_PRI : this.getItem(position).getOrder().isOption() ? ORDER_OPTION : ORDER_MARKET;
		}

		/**
		 * Must equal the number of view-type constants, so that ListView recycles a row only into
		 * an item of the same layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * Inflates and injects a holder only when no recycled row is given; a recycled row comes
		 * from the same view type, so its holder matches the layout. Client-code visibility is set
		 * once, when the row is created, since bAgent is fixed for the activity. Product and
		 * client code are bound for every kind, and the rest is bound by the matching bind method.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FXOrderConsolidateItem open = getItem(position);
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				switch (getItemViewType(position)) {
				case ORDER_MARKET:
					convertView = getLayoutInflater().inflate(R.layout.pending_position_itemrow, parent, false);
					UIHelper.injectViews(holder, convertView);
					break;
				case ORDER_OPTION:
					convertView = getLayoutInflater().inflate(R.layout.pending_position_option_itemrow, parent, false);
					UIHelper.injectViews(holder, convertView);
					break;
				case ORDER_PRI:
					convertView = getLayoutInflater().inflate(R.layout.pending_position_pri_itemrow, parent, false);
					UIHelper.injectViews(holder, convertView);
					break;
				default:
					Log.e(tag, "unknown view type:" + getItemViewType(position));
					return null;
				}
				holder.tvClientCode.setVisibility(bAgent ? View.VISIBLE : View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvProduct.setText(open.getsProductName());
			holder.tvClientCode.setText(open.getsClientCode());
			switch (getItemViewType(position)) {
			case ORDER_MARKET:
				bindMarketOrder(holder, open);
				break;

			case ORDER_OPTION:
				bindOptionOrder(holder, open);
				break;
			case ORDER_PRI:
				bindPRIOrder(holder, open);
				break;
			default:
			}

			return convertView;
		}

		/**
		 * The price is formatted to the item's decimal count; if that yields null, the translated
		 * "N/A" is shown instead.
		 */
		private void bindMarketOrder(ViewHolder holder, FXOrderConsolidateItem open) {
			FXConsolidateOrderModel openOrder = open.getOrder();
			BigDecimal openPrice = Helper.formatDecimal(openOrder.getNumPrice(), open.getnDecimal());
			holder.tvPrice.setText(openPrice == null ? t("N/A") : openPrice.toString());
			holder.tvSide.setText(t(getSide(openOrder)));
			holder.tvSize.setText(openOrder.getnSize().toString());
		}

		/**
		 * For vanilla options the target-return field shows the order size. For other types it
		 * shows the payout rate as a percentage with the order's return-rate decimals, or an
		 * untranslated "N/A" when there is no rate. A missing strike sets null text.
		 */
		private void bindOptionOrder(ViewHolder holder, FXOrderConsolidateItem open) {
			FXConsolidateOrderModel openOrder = open.getOrder();
			holder.tvSide.setText(getSide(openOrder));
			holder.tvTenorValue.setText(optionOrderAPI.getsTenor(openOrder));
			holder.tvStrikeValue.setText(openOrder.getNumStrikePrice() != null ? DecimalHelper.roundHalfDown(openOrder.getNumStrikePrice(), openOrder.getnDecimal())
					.toString() : null);
			if (open.getOrder().getnOptionType() == FXGenOptionPlan.N_VANILLA)
				holder.tvTargetReturnValue.setText(openOrder.getnSize() != null ? openOrder.getnSize().toString() : null);
			else
				holder.tvTargetReturnValue.setText(openOrder.getnumPayoutRate() != null ? DecimalHelper.toPercentageFormat(openOrder.getnumPayoutRate(),
						openOrder.getnReturnRateDecimal(), true) : "N/A");
		}

		/**
		 * The payout percentage here uses the order's price decimal count, not the return-rate
		 * decimals used in bindOptionOrder.
		 */
		private void bindPRIOrder(ViewHolder holder, FXOrderConsolidateItem open) {
			FXConsolidateOrderModel openOrder = open.getOrder();
			holder.tvDurationValue.setText(openOrder.getsPeriodDuration());
			holder.tvInvestAmountValue.setText(openOrder.getNumInvest() != null ? DecimalHelper.roundHalfDown(openOrder.getNumInvest(), openOrder.getnDecimal())
					.toString() : null);
			holder.tvTargetReturnValue.setText(openOrder.getnumPayoutRate() != null ? DecimalHelper.toPercentageFormat(openOrder.getnumPayoutRate(),
					openOrder.getnDecimal(), true) : "N/A");
		}

		/**
		 * Builds "[Open|Settle] Buy|Sell [strategy]" from translated words. The prefix appears for
		 * non-options, vanilla orders of the option order type, and binary options; it reads Open
		 * when the order is outstanding or pending open, and Settle otherwise. Any side other than
		 * 1 reads as Buy. Examples: a non-option pending-open order with side 1 gives "Open Sell",
		 * and a binary option pending close with side 0 gives "Settle Buy" plus its strategy. An
		 * option of type 12 gets no prefix but does get the strategy.
		 */
		private String getSide(FXConsolidateOrderModel openOrder) {
			StringBuilder result = new StringBuilder();

			if (!openOrder.isOption() || (openOrder.getnOptionType() != null && ((openOrder.getnOrderType() == FEConst.ORDER_TYPE_OPTION &&
					openOrder.getnOptionType() == FXGenOptionPlan.N_VANILLA) || openOrder.getnOptionType() == FXGenOptionPlan.N_BINARY))) {
				if (openOrder.isOutstandingOrder() || openOrder.isPendingOpen())
					result.append(t("Open") + " ");
				else
					result.append(t("Settle") + " ");
			}
			if (openOrder.getnSide() == 1)
				result.append(t("Sell"));
			else
				result.append(t("Buy"));

			if (openOrder.getnOptionType() != null &&
					((openOrder.getnOrderType() == FEConst.ORDER_TYPE_OPTION && openOrder.getnOptionType() == FXGenOptionPlan.N_VANILLA)
					|| openOrder.getnOptionType() == FXGenOptionPlan.N_BINARY || openOrder.getnOptionType() == 12))
				result.append(" " + t(openOrder.getsStrategy()));

			return result.toString();
		}

		/**
		 * Field names mirror view ids. getView fills them through UIHelper.injectViews from
		 * whichever row layout was inflated.
		 */
		private class ViewHolder {
			@InjectView(R.id.tvClientCode)
			TextView tvClientCode;
			@InjectView(R.id.tvProduct)
			TextView tvProduct;
			@InjectView(R.id.tvSide)
			TextView tvSide;
			@InjectView(R.id.tvSize)
			TextView tvSize;
			@InjectView(R.id.tvPrice)
			TextView tvPrice;
			@InjectView(R.id.tvTenorValue)
			TextView tvTenorValue;

			@InjectView(R.id.tvStrikeValue)
			TextView tvStrikeValue;

			@InjectView(R.id.tvTargetReturnValue)
			TextView tvTargetReturnValue;
			@InjectView(R.id.tvDurationValue)
			TextView tvDurationValue;
			@InjectView(R.id.tvInvestAmountValue)
			TextView tvInvestAmountValue;
			@InjectView(R.id.tvOpenPremiumValue)
			TextView tvOpenPremiumValue;
			@InjectView(R.id.tvDeliveryTypeValue)
			TextView tvDeliveryTypeValue;

		}
	}

	/**
	 * Sorts with the shared comparator, in date order as set in onCreate, then copies the result
	 * into the backing list and notifies the adapter. Because it changes adapter data and notifies
	 * directly, it belongs on the main thread.
	 */
	private void reOptionOrderList(ArrayList<FXOrderConsolidateItem> fxOrderConsolidateItemList) {
		Collections.sort(fxOrderConsolidateItemList, fxOrderConsolidateComparator);
		listOpenPosListing.clear();
		listOpenPosListing.addAll(fxOrderConsolidateItemList);
		((PendingPositionAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * The single message kind; its ordinal is sent as Message.what.
	 */
	enum OrderStatus {
		ORDER_LIST_CHANGE;
	}

	/**
	 * Runs the init task with the parent activity as the dialog context. The spinner is built only
	 * when the task returns a list, so a failure leaves the spinner area empty and the task shows
	 * its error dialog.
	 */
	private void prepareSelectedOrderProductTypes() {
		new OrderProductTypeInitTask(getParent()) {
			@Override
			protected void onPostExecute(List<OrderProductType> result) {
				super.onPostExecute(result);
				if (result != null)
					initOrderTypeSpinner(getParent(), result);
			}
		}.execute();
	}

	/**
	 * The spinner is added to lytSpnOrderProductType at runtime. A choice stores the type, sets
	 * the manual flag and rebuilds in the background with fullUpdate true and a null list, so the
	 * refresh method fetches its own list. Errors thrown by the rebuild are caught and kept in the
	 * task, and the adapter is notified after the dialog hides.
	 */
	private void initOrderTypeSpinner(Context context, final List<OrderProductType> historicalOrderList) {
		if (historicalOrderList != null) {
			Spinner spnOrderType = UIHelper.initSpinner(context, historicalOrderList);
			spnOrderType.setPrompt(t("Val_Select_Order_Type"));
			lytSpnOrderProductType.addView(spnOrderType);

			spnOrderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					OrderProductType selectedType = (OrderProductType) parent.getSelectedItem();
					nSelectedOptionType = selectedType.getnType();
					bManualRefresh = true;
					new ASAsyncTask() {
						Throwable t;
						@Override
						protected void onPreExecute() {
							showProgressDialog(PendingPosition.this.getParent(), null, null, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								cancel(true);
							}
							});
						}
						@Override
						protected FXResponse doInBackground(Void... params) {
							try {
								if (nSelectedOptionType == 101)
									refreshOpenOrderOutstanding(true, null);
								else if (nSelectedOptionType == FXGenOptionPlan.N_PRI)
									refreshOpenOrderPRI(true, null);
								else
									refreshOpenOrderGenOption(true, null);
							} catch (Throwable t) {
								this.t = t;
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
							updatePendingPosition();
						}
					}.execute();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// An intent extra can preselect a type: the first entry with a matching type is
			// selected. A value of -1, or no match, leaves the spinner at its default selection.
			int nDefaultOrderType = getIntent().getIntExtra("nDefaultOrderType", -1);

			if (nDefaultOrderType != -1) {
				for (int i = 0; i < historicalOrderList.size(); i++)
					if (historicalOrderList.get(i).getnType() == nDefaultOrderType) {
						spnOrderType.setSelection(i);
						break;
					}
			}
		}

	}

	/**
	 * Wraps the notify in runOnUiThread so background callers can use it. The empty label is
	 * updated only once a type has been chosen, and INVISIBLE keeps its layout space.
	 */
	private void updatePendingPosition() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((PendingPositionAdapter) getListAdapter()).notifyDataSetChanged();
				if (nSelectedOptionType != -1)
					tvEmpty.setVisibility(getListAdapter().isEmpty() ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	/**
	 * Replaces the backing list on the UI thread. From the spinner's background rebuild, this
	 * runnable is queued before doInBackground returns, so it runs before onPostExecute calls
	 * updatePendingPosition.
	 */
	private void refreshPositionList(final ArrayList<FXOrderConsolidateItem> itemList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listOpenPosListing.clear();
				listOpenPosListing.addAll(itemList);
			}
		});
	}

	/**
	 * Full update: builds a new item for each pending order, passing that order's index in
	 * newOrderList. Incremental update: for each new order, the first existing item that matches
	 * is updated in place, and an order with no matching item is ignored. Limit orders match on
	 * limit ID against the limit-open ID; limit settles and SL/TP orders on ID plus limit-stop ID;
	 * open or outstanding orders on ID; pending-close or closed orders on ID plus settle ID.
	 */
	private synchronized void refreshOpenOrderOutstanding(boolean fullUpdate, List<FXOrderConsolidate> newOrderList) {
		try {
			// The refresh methods are synchronized, so a call from another thread waits for the
			// running refresh instead of being skipped. The flag is cleared on both the normal and
			// the exception path, and the exception itself is logged.
			if (!isFXRefreshing) {
				isFXRefreshing = true;
				if (newOrderList == null)
					newOrderList = feControlMgr.getOpenOrderFXList();

				if (fullUpdate) {
					ArrayList<FXOrderConsolidateItem> itemList = new ArrayList<FXOrderConsolidateItem>();
					for (int i = 0; i < newOrderList.size(); i++) {
						FXOrderConsolidate order = newOrderList.get(i);
						if (order.isPendingOpen() || order.isPendingClose()) {
							FXOrderConsolidateItem item = new FXOrderConsolidateItem(order, i, feControlMgr, bAgent);
							itemList.add(item);
						}
					}
					refreshPositionList(itemList);
				} else {
					ArrayList<FXOrderConsolidateItem> itemList = listOpenPosListing;
					for (FXOrderConsolidate opi : newOrderList) {
						for (FXOrderConsolidateItem listerOPI : itemList) {
							boolean shouldUpdate = false;
							if (listerOPI.getOrder().isLimitOrder() && opi.isLimitOrder()) {
								if (listerOPI.getnLimitID() == opi.getnLimitOpenID())
									shouldUpdate = true;
							} else if (listerOPI.getOrder().isLimitSettle() && opi.isLimitSettle()) {
								if (listerOPI.getnID() == opi.getnID() && listerOPI.getnLimitID() == opi.getnLimitStopID())
									shouldUpdate = true;
							} else if (listerOPI.getOrder().isSLTPOrder() && opi.isSLTPOrder()) {
								if (listerOPI.getnID() == opi.getnID() && listerOPI.getnLimitID() == opi.getnLimitStopID())
									shouldUpdate = true;
							} else if ((listerOPI.getOrder().isPendingOpen() || listerOPI.getOrder().isOutstandingOrder())
									&& (opi.isPendingOpen() || opi.isOutstandingOrder())) {
								if (listerOPI.getnID() == opi.getnID())
									shouldUpdate = true;
							} else if ((listerOPI.getOrder().isPendingClose() || listerOPI.getOrder().isClose())
									&& (opi.isPendingClose() || opi.isClose())) {
								if (listerOPI.getnID() == opi.getnID() && listerOPI.getnSettleID() == opi.getnSettleID())
									shouldUpdate = true;
							}
							if (shouldUpdate) {
								listerOPI.UpdateWithOpenOrder(opi, itemList.indexOf(listerOPI));
								break;
							}
						}
					}
				}
			}
			isFXRefreshing = false;
		} catch (Exception e) {
			isFXRefreshing = false;
			Log.e(tag, "Failed to refresh FX pending orders", e);
		}
	}

	/**
	 * Full update keeps option orders that are pending, pass the market filter and have an option
	 * type equal to the selected type. Incremental update changes the first item whose getnOrder
	 * value, or else whose getnTicket value, equals the new order's; a null key on either side
	 * never matches.
	 */
	private synchronized void refreshOpenOrderGenOption(boolean fullUpdate, List<FXOrderConsolidate> newOrderList) {
		try {
			if (!isOptionRefreshing) {
				isOptionRefreshing = true;
				if (newOrderList == null)
					newOrderList = feControlMgr.getOpenOrderGenOptionList(-1);

				if (fullUpdate) {
					ArrayList<FXOrderConsolidateItem> itemList = new ArrayList<FXOrderConsolidateItem>();
					for (int i = 0; i < newOrderList.size(); i++) {
						FXOrderConsolidate order = newOrderList.get(i);
						if (order.isOption() && (order.isPendingClose() || order.isPendingOpen()) && (nMarketCode == null || order.getnMarketCode() == nMarketCode)) {
							FXOrderConsolidateItem item = new FXOrderConsolidateItem(order, i, feControlMgr, bAgent);
							if (order.getOptionType() == nSelectedOptionType)
								itemList.add(item);
						}
					}
					refreshPositionList(itemList);
				} else {
					ArrayList<FXOrderConsolidateItem> itemList = listOpenPosListing;
					for (FXOrderConsolidate opi : newOrderList) {
						for (FXOrderConsolidateItem listerOPI : itemList) {
							if ((listerOPI.getnOrder() != null && opi.getnOrder() != null && listerOPI.getnOrder().equals(opi.getnOrder())) ||
									(listerOPI.getnTicket() != null && opi.getnTicket() != null && listerOPI.getnTicket().equals(opi.getnTicket()))) {
								listerOPI.UpdateWithOpenOrder(opi, itemList.indexOf(listerOPI));
								break;
							}
						}
					}
				}
			}
			isOptionRefreshing = false;

		} catch (Exception e) {
			isOptionRefreshing = false;
			Log.e(tag, "Failed to refresh option pending orders", e);
		}

	}

	/**
	 * Full update first sorts newOrderList itself with the PRI comparator, so item indexes follow
	 * the sorted order. It keeps only PRI orders that are pending and pass the market filter.
	 * Incremental matching uses the same order-or-ticket rule as refreshOpenOrderGenOption.
	 */
	private synchronized void refreshOpenOrderPRI(boolean fullUpdate, List<FXOrderConsolidate> newOrderList) {
		try {
			if (!isPRIRefreshing) {
				isPRIRefreshing = true;
				if (newOrderList == null)
					newOrderList = feControlMgr.getOpenOrderGenOptionList(FXGenOptionPlan.N_PRI);

				if (fullUpdate) {
					Collections.sort(newOrderList, fxOrderConsolidatePRIComparator);
					ArrayList<FXOrderConsolidateItem> itemList = new ArrayList<FXOrderConsolidateItem>();
					for (int i = 0; i < newOrderList.size(); i++) {
						FXOrderConsolidate order = newOrderList.get(i);
						if (order.isPRI() && (order.isPendingClose() || order.isPendingOpen()) && (nMarketCode == null || order.getnMarketCode() == nMarketCode)) {
							FXOrderConsolidateItem item = new FXOrderConsolidateItem(newOrderList.get(i), i, feControlMgr, bAgent);
							itemList.add(item);
						}
					}
					refreshPositionList(itemList);
				} else {
					ArrayList<FXOrderConsolidateItem> itemList = listOpenPosListing;
					for (FXOrderConsolidate opi : newOrderList) {
						for (FXOrderConsolidateItem listerOPI : itemList) {
							if ((listerOPI.getnOrder() != null && opi.getnOrder() != null && listerOPI.getnOrder().equals(opi.getnOrder())) ||
									(listerOPI.getnTicket() != null && opi.getnTicket() != null && listerOPI.getnTicket().equals(opi.getnTicket()))) {
								listerOPI.UpdateWithOpenOrder(opi, itemList.indexOf(listerOPI));
								break;
							}

						}
					}
				}
			}
			isPRIRefreshing = false;
		} catch (Exception e) {
			isPRIRefreshing = false;
			Log.e(tag, "Failed to refresh PRI pending orders", e);
		}
	}

	/**
	 * Builds the spinner entries off the main thread from the trade flags set in onCreate. Its
	 * entry types are the same numbers that refreshPosition and the option checks branch on.
	 */
	private class OrderProductTypeInitTask extends AsyncTask<Void, Void, List<OrderProductType>> {
		private static final String tag = "OrderProductTypeInitTask";
		private final Context context;

		private ProgressDialog progressDialog;

		private Throwable t;

		public OrderProductTypeInitTask(Context context) {
			this.context = context;
		}

		/**
		 * Entries follow a fixed order. With all five flags true there are five entries, FX first
		 * and vanilla last; with none the list is empty rather than null, so an empty spinner is
		 * still added. Null is returned only when building throws.
		 */
		@Override
		protected List<OrderProductType> doInBackground(Void... params) {
			List<OrderProductType> orderProductTypes = new ArrayList<OrderProductType>();
			try {

				if (isAllowTradeFX)
					orderProductTypes.add(new OrderProductType(101, RS.T("CFD-Tab"))); // FX
				if (isAllowTradeDNTPRIOption)
					orderProductTypes.add(new OrderProductType(11, RS.T("PRI")));
				if (isAllowTradeDNTShortBinaryOption)
					orderProductTypes.add(new OrderProductType(12, RS.T("Short Binary")));
				if (isAllowBinary)
					orderProductTypes.add(new OrderProductType(8, RS.T("Long Binary")));
				if (isAllowVanilla)
					orderProductTypes.add(new OrderProductType(2, RS.T("Option-Tab")));

			} catch (Throwable t) {
				this.t = t;
				return null;
			}

			return orderProductTypes;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("Order Type Init"), null, null);
		}

		/**
		 * prepareSelectedOrderProductTypes calls this through super, so the dialog is hidden
		 * before the spinner is built. The error dialog appears only when doInBackground caught an
		 * error.
		 */
		@Override
		protected void onPostExecute(List<OrderProductType> result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in Short Term Init", t);
				showErrorInDialog(t, context);
			}
		}

		/* support for progressDialog Start */
		public void showProgressDialog(Context context, String title, String msg, DialogInterface.OnCancelListener cancelListener) {
			// The dialog is cancelable only when a listener is given. Without a message, one of
			// two translated texts is chosen from two flags of the application context. Failures
			// in show are logged rather than thrown.
			progressDialog = new ProgressDialog(context);
			if (title != null)
				progressDialog.setTitle(title);
			if (msg != null)
				progressDialog.setMessage(msg);
			else {
				AppContext applicationContext = ((AppContext) (context.getApplicationContext()));
				if (!applicationContext.isHorizon() && !applicationContext.isTradesquare())
					progressDialog.setMessage(RS.T("Waiting") + "...");
				else
					progressDialog.setMessage(RS.T("Processing"));
			}
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(cancelListener == null ? false : true);
			if (cancelListener != null)
				progressDialog.setOnCancelListener(cancelListener);
			try {
				progressDialog.show();
			} catch (Throwable t) {
				Log.e(tag, "Failed to show progress dialog", t);
			}
		}

		/**
		 * Drops the reference only when the dialog is showing; otherwise the reference stays until
		 * the next show replaces it.
		 */
		public void hideProgressDialog() {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Throwable t) {
					Log.e(tag, "Failed to dismiss progress dialog", t);
				}
				progressDialog = null;
			}
		}

		/* support for progressDialog End */

		/* support for dialog error message Start */
		public String getDisplayError(Throwable t) {
			// Connection and session failures read as a network failure, process failures as
			// system busy, and anything else as a generic error.
			return (t instanceof FXConnectionException || t instanceof FXSessionException) ? RS.T("Network Failure") :
					t instanceof FXProcessException ? RS.T("Err_System_Busy") :
							RS.T("Error");
		}

		public void showErrorInDialog(Throwable t, Context context) {
			showErrorInDialog(getDisplayError(t), context);
		}

		/**
		 * Builder and show failures are logged, so a failed error dialog does not throw out of
		 * onPostExecute.
		 */
		public void showErrorInDialog(String errorMessage, Context context) {
			try {
				new AlertDialog.Builder(context)
						.setMessage(errorMessage)
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null)
						.show();
			} catch (Throwable t) {
				Log.e(tag, "Failed to show error in a dialog", t);
			}
		}
		/* support for dialog error message End */

	}

}
