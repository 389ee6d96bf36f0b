/*
 * Builds and shows a summary of the user's open positions, adding together orders that share a
 * product and side, and for agent users only orders in the same consecutive run of client codes.
 * The listener callbacks, onResume and the refresh button each post a message to the handler. The
 * handler reads the open position record from the FEControlManager, drops option orders and
 * rebuilds mSumList in place. It then notifies the adapter, which draws one row per summed group.
 * Listener registration and PL recalculation start in onResume and stop in onPause, so the summary
 * only updates while the screen is in the foreground.
 */
package com.zalrilio.position;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SummaryPosition extends BaseListActivity implements OrderListener {
	/**
	 * Log tag used by the adapter when it meets an unknown view type.
	 */
	public final static String tag = "PortfolioSummary";
	private AppContext ac;
	private FEControlManager feControlMgr;

	/***
	 * bAgent is true if ac.getUserInfo().getIsAgent() is true, else it is false
	 */
	private boolean bAgent;
	/**
	 * Backing list handed to the adapter in its constructor, so it is cleared and refilled in
	 * place rather than reassigned, which would leave the adapter on the old list.
	 */
	private final List<FXOrderOpenSum> mSumList = new ArrayList<FXOrderOpenSum>();
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * created the activity, and every rebuild of mSumList happens there whatever thread calls the
	 * listener methods.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries an enum ordinal, which values() turns back into the constant;
			// senders and this lookup both use ordinal, so they stay in step.
			OrderStatus orderStatus = OrderStatus.values()[msg.what];
			switch (orderStatus) {
			case ORDER_LIST_CHANGE:
			// Both cases rebuild the whole summary from the current record, since summed lots and
			// PL are snapshots taken when each group is built.
			case ORDER_PL_CHANGE: // call notifyDataSetChanged.
				updateOpenPosition(feControlMgr.getOpenPositionRecord());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.summary_position);
		this.injectViews();
		this.localizeViews(android.R.id.empty);
		ac = getApp();

		feControlMgr = ac.getFEControlMgr();

		// Read once at creation and used for both the grouping mode and the client-code column.
		bAgent = ac.getUserInfo().getIsAgent();
		SummaryPositionAdapter adapter = new SummaryPositionAdapter(this);
		// The adapter starts on the empty mSumList; rows appear only after the first handler
		// message.
		setListAdapter(adapter);
		// Stays visible until updateOpenPosition hides it.
		showProgressBar(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume, so no callbacks or PL recalculation run while the screen is paused.
		feControlMgr.removeOrderListListener(this);
		feControlMgr.stopRefreshPLCalc();
	}

	@Override
	public void onResume() {
		super.onResume();
		feControlMgr.addOrderListListener(this);
		feControlMgr.startRefreshPLCalc();
		// Forces a rebuild, because list and PL changes made while paused were not delivered.
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
		getListView().invalidateViews();
	}

	/**
	 * Order list change.
	 */
	@Override
	public void onOrderListChange() {
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	/**
	 * Order floating PL change.
	 */
	@Override
	public void onOrderPLChange() {
		mHandler.sendEmptyMessage(OrderStatus.ORDER_PL_CHANGE.ordinal());
	}

	/**
	 * 1. drop option orders and sum the list by ClientCode (agent), Product Name
	 * and side 2. notify dataset
	 * 
	 * @param openOrderList
	 *            the open order list
	 * 
	 *            if empty openOrderList, mSumList will be cleared.
	 */

	private void updateOpenPosition(List<FXOrderOpen> openOrderList) {
		// Hidden even when no orders come back, so an empty record still ends the loading state.
		showProgressBar(false);
		// Cleared first, so a null or empty record leaves an empty summary rather than stale rows.
		mSumList.clear();
		if (openOrderList != null && openOrderList.size() > 0) {
			List<FXOrderOpen> NoOptionOpenOrderList = new ArrayList<FXOrderOpen>();
			for (int i = 0; i < openOrderList.size(); i++) {
				FXOrderOpen nuitem = openOrderList.get(i);
				// type 8 is an option order
				if (nuitem.getOpenOrderType().getType() != FEConst.ORDER_TYPE_OPTION)
					NoOptionOpenOrderList.add(nuitem);
			}
			// Agents get groups per client-code run; other users get groups by product and side
			// only.
			if (bAgent) {
				mSumList.addAll(sortBysClientCode(NoOptionOpenOrderList));
			} else {
				mSumList.addAll(sumOrderByTime(NoOptionOpenOrderList));
			}
		}
		((SummaryPositionAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Split the open orders into consecutive runs of the same ClientCode, then
	 * sum each run by product and side respectively
	 * 
	 * @param openOrderList
	 */
	private List<FXOrderOpenSum> sortBysClientCode(List<FXOrderOpen> openOrderList) {
		// group and sum the list
		List<FXOrderOpenSum> curSumList;
		List<FXOrderOpenSum> tempTotalSumList = new ArrayList<FXOrderOpenSum>();
		if (openOrderList.isEmpty())
			return tempTotalSumList;
		// Start index of the current run of equal client codes, seeded from the first order.
		int nStart = 0;
		String presClientCode = openOrderList.get(0).getClientCode();

		// Starts at 1 because index 0 seeded presClientCode; when index i brings a new code,
		// orders nStart to i-1 are summed as one run. Codes A, A, B, A give runs [A, A], [B], [A],
		// so A appears in two separate groups.
		for (int i = 1; i < openOrderList.size(); i++) {
			if (!presClientCode.equals(openOrderList.get(i).getClientCode())) {
				List<FXOrderOpen> curList = new ArrayList<FXOrderOpen>();
				for (int k = nStart; k < i; k++)
					curList.add(openOrderList.get(k));
				curSumList = new ArrayList<FXOrderOpenSum>();
				curSumList = sumOrderByTime(curList);
				tempTotalSumList.addAll(curSumList);
				nStart = i;
				presClientCode = openOrderList.get(i).getClientCode();
			}
		}
		// The loop only sums a run when the code changes, so the last run, which is the whole list
		// when every code matches, is summed here.
		List<FXOrderOpen> curList = new ArrayList<FXOrderOpen>();
		for (int k = nStart; k < openOrderList.size(); k++)
			curList.add(openOrderList.get(k));
		curSumList = new ArrayList<FXOrderOpenSum>();
		curSumList = sumOrderByTime(curList);
		tempTotalSumList.addAll(curSumList);

		return tempTotalSumList;
	}

	/**
	 * Sum the open order by product and side
	 * 
	 * @param openOrderList
	 * @return sumlist
	 */
	public List<FXOrderOpenSum> sumOrderByTime(List<FXOrderOpen> openOrderList) {
		List<FXOrderOpenSum> orderSumList = new ArrayList<FXOrderOpenSum>();
		FXOrderOpenSum orderSumItem;
		if (openOrderList != null) {
			for (int i = 0; i < openOrderList.size(); i++) {
				FXOrderOpen curOrderItem = openOrderList.get(i);
				int j;
				// Linear search for an existing group with the same product name and side; the
				// break leaves j below the size only on a match.
				for (j = 0; j < orderSumList.size(); j++) {
					if (orderSumList.get(j).getOpenOrder().getProductName().equals(curOrderItem.getProductName())) {
						if (orderSumList.get(j).getOpenOrder().getSide() == curOrderItem.getSide()) {
							orderSumList.get(j).addOpenOrder(curOrderItem);
							break;
						}
					}
				}
				// j equal to the size means no group matched, so this order starts a new group and
				// becomes its representative. Input EURUSD buy, USDJPY sell, EURUSD buy gives two
				// groups in order of first appearance, the first holding two orders.
				if (j >= orderSumList.size()) {
					orderSumItem = new FXOrderOpenSum(curOrderItem);
					orderSumList.add(orderSumItem);
				}
			}
		}

		return orderSumList;
	}

	public void ibtnRefresh_onClick(View v) {
		// The progress bar stays visible until the handler rebuilds the list.
		showProgressBar(true);
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	// Inner class -------------------------------------------------------------------------------------------
	private class SummaryPositionAdapter extends ArrayAdapter<FXOrderOpenSum> {
		/**
		 * View type ids must stay below the count of 2 returned by getViewTypeCount.
		 */
		private static final int ORDER_MARKET = 0;
		private static final int ORDER_OPTION = 1;

		public SummaryPositionAdapter(final Context context) {
			super(context, -1, mSumList);
		}

		@Override
		public int getItemViewType(int position) {
			int type = ORDER_MARKET;
			FXOrderOpenSum openSum = getItem(position);
			// The type comes from the group's representative order, the first order added to it.
			switch (openSum.getOpenOrder().getOpenOrderType().getType()) {
			case 8:
				type = ORDER_OPTION;
				break;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view always comes back with the same view type, so its stored holder
			// matches the layout inflated below.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (getItemViewType(position)) {
				case ORDER_MARKET:
					convertView = getLayoutInflater().inflate(R.layout.summary_position_itemrow, parent, false);
					UIHelper.injectViews(holder, convertView);
					UIHelper.localizeViews(convertView, R.id.tvFloatingPL);
					break;
				case ORDER_OPTION:
					convertView = getLayoutInflater().inflate(R.layout.open_position_option_itemrow, parent, false);
					UIHelper.injectViews(holder, convertView);
					UIHelper.localizeViews(convertView, R.id.tvFloatingPL);
					break;
				default:
					Log.e(tag, "unknown view type:" + getItemViewType(position));
					return null;
				}

				// Set only when the row is created, which holds because bAgent does not change
				// after onCreate.
				holder.tvClientCode.setVisibility(bAgent ? View.VISIBLE : View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FXOrderOpenSum openSum = mSumList.get(position);

			// The average price is rounded to the representative order's decimal count; a null
			// result is shown as N/A.
			BigDecimal mAvgPrice = Helper.formatDecimal(openSum.getAvgOpenPrice(), openSum.getOpenOrder().getDecimal()
					.intValue());

			// Common
			holder.tvProduct.setText(openSum.getOpenOrder().getProductName());
			holder.tvClientCode.setText(openSum.getOpenOrder().getClientCode());
			holder.tvPrice.setText(mAvgPrice == null ? t("N/A") : mAvgPrice.toString());

			// Set spec
			switch (getItemViewType(position)) {
			case ORDER_MARKET:
				bindMarketOrder(holder, openSum);
				break;
			case ORDER_OPTION:
				bindOptionOrder(holder, openSum);
				break;
			}

			return convertView;
		}

		private void bindMarketOrder(ViewHolder holder, FXOrderOpenSum open) {
			// PL is formatted to the branch currency's calculation decimals; a group whose total
			// PL became null passes null through.
			final BigDecimal mGrossFloatingPL = Helper.formatDecimal(open.getTotalFloatingPL(), feControlMgr
					.getBranchCurrency().getCalcDecimal().intValue());
			holder.tvSide.setText(t(Helper.getOrderSideDesc(open.getOpenOrder().getSide())));
			holder.tvSize.setText(open.getTotalLot().toString());
			UIHelper.setCurrencyField(holder.tvFloatingPLVal, mGrossFloatingPL, (AppContext.isHorizon() || AppContext.isTradesquare()) ? R.color.labelColor
					: null,
					null);
		}

		private void bindOptionOrder(ViewHolder holder, FXOrderOpenSum open) {
			BigDecimal mPremium = Helper.formatDecimal(open.getOpenOrder().getPremium(), 2);
			BigDecimal mPayoutRate = Helper.formatDecimal(open.getOpenOrder().getPayoutRate(), 1);

			holder.tvOrderDetail.setText(open.getOpenOrder().getOptionType().toString());
			holder.tvPremium.setText(mPremium.toString());

			holder.progressBar.setProgress(50);
			holder.tvPayoutRate.setText(mPayoutRate.toString());
		}

		private class ViewHolder {
			@InjectView(R.id.tvProduct)
			TextView tvProduct;
			@InjectView(R.id.tvClientCode)
			TextView tvClientCode;
			@InjectView(R.id.tvPrice)
			TextView tvPrice;
			@InjectView(R.id.tvFloatingPLVal)
			TextView tvFloatingPLVal;

			// Market Order
			@InjectView(R.id.tvSide)
			TextView tvSide;
			@InjectView(R.id.tvSize)
			TextView tvSize;

			// Option Order
			@InjectView(R.id.tvOrderDetail)
			TextView tvOrderDetail;
			@InjectView(R.id.tvPremium)
			TextView tvPremium;
			@InjectView(R.id.progressBar)
			ProgressBar progressBar;
			@InjectView(R.id.tvPayoutRate)
			TextView tvPayoutRate;
			@InjectView(R.id.tvExpiryDateValue)
			TextView tvOptionExpiry;
		}
	}

	enum OrderStatus {
		ORDER_LIST_CHANGE, ORDER_PL_CHANGE
	}

	/**
	 * Sum of the orders that share product and side, where the first order supplies the name,
	 * side, client code, type and decimals shown for the whole group.
	 */
	private class FXOrderOpenSum {

		private FXOrderOpen openOrder;
		private BigDecimal totalLot;
		private BigDecimal avgOpenPrice;
		private BigDecimal totalFloatingPL;

		/**
		 * Constructor create the object openordersum
		 * 
		 * @param _openOrder
		 */

		FXOrderOpenSum(final FXOrderOpen _openOrder) {
			openOrder = _openOrder;
			totalLot = openOrder.getOutstandingLot();
			avgOpenPrice = openOrder.getOpenPrice();
			// PL is taken from the manager when the group is built and only changes when more
			// orders are added.
			totalFloatingPL = feControlMgr.getOrderFloatingPL(openOrder.getID());
		}

		public FXOrderOpen getOpenOrder() {
			return openOrder;
		}

		public BigDecimal getTotalLot() {
			return totalLot;
		}

		public BigDecimal getAvgOpenPrice() {
			return avgOpenPrice;
		}

		public BigDecimal getTotalFloatingPL() {
			return totalFloatingPL;
		}

		public void addOpenOrder(final FXOrderOpen _openOrder) {
			// Lot-weighted average, scaled to the order's decimals plus 2 and rounded up. Average
			// 1.1000 on lot 1 plus price 1.1001 on lot 2 gives 3.3002 / 3, which becomes 1.100067
			// for 4 decimals. A combined lot of zero makes divide throw ArithmeticException.
			avgOpenPrice = avgOpenPrice.multiply(totalLot)
					.add(_openOrder.getOpenPrice().multiply(_openOrder.getOutstandingLot()))
					.divide(totalLot.add(_openOrder.getOutstandingLot()), openOrder.getDecimal().intValue() + 2,
							BigDecimal.ROUND_UP);
			// Updated only after the average, because the division needs the old total lot.
			totalLot = totalLot.add(_openOrder.getOutstandingLot());
			// Once the running PL is null it stays null for this group. A later order whose PL is
			// null also makes the total null, so a partial sum is never shown.
			if (totalFloatingPL != null) {
				BigDecimal tempFloatingPL = feControlMgr.getOrderFloatingPL(_openOrder.getID());
				totalFloatingPL = tempFloatingPL == null ? null : totalFloatingPL.add(tempFloatingPL);
			}
		}
	}

}
