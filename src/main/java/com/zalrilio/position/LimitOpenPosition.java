/*
 * Shows the open limit orders held by the FE control manager as a list of rows, each opening a
 * detail screen and, for most order types, an amend/cancel screen inside the hosting tab group.
 * While the screen is resumed it listens for order list changes, and each change becomes a message
 * on mHandler. The handler re-reads the list from the manager, refills mList in place and tells
 * the adapter to redraw. Time auto open (TAO) orders use the same row layout relabelled as
 * barriers, with their fill, risk fields and button hidden. Pausing removes the listener; resuming
 * adds it back and queues a reload at once.
 */
package com.zalrilio.position;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.FXLimitOrderOpen;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class LimitOpenPosition extends BaseListActivity implements OrderListener
{
	public final static String tag = "Limit Open Position";
	
	private TabGroupActivity parent;
	private AppContext ac;
	private FEControlManager feControlMgr;
	
	enum OrderStatus
	{
		ORDER_LIST_CHANGE
	}
	
	/**
	 * Passed to the adapter's constructor, so the adapter reads this very list; it has to be
	 * refilled in place, since reassigning it would leave the adapter showing a stale list.
	 */
	private final List<FXLimitOrderOpen> mList = new ArrayList<FXLimitOrderOpen>();
	
	/**
	 * Made with the default constructor, the handler runs on the thread that builds the activity,
	 * the main thread, so the list is re-read and redrawn there. msg.what holds an OrderStatus
	 * ordinal and is decoded by indexing values(); with one constant, only 0 is valid.
	 */
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			OrderStatus os = OrderStatus.values()[msg.what];
			switch(os)
			{
				case ORDER_LIST_CHANGE:
					updateLimitOpenPosition(feControlMgr.getLimitOpenList());
					
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limit_open_position);
		
		injectViews();
		localizeViews(android.R.id.empty);
		
		// The cast requires this activity to be hosted in a TabGroupActivity; the detail and amend
		// screens are started through it as child activities.
		parent = (TabGroupActivity) getParent();
		
		ac = getApp();
		
		feControlMgr = ac.getFEControlMgr();
		
		LimitOpenPositionAdapter adapter = new LimitOpenPositionAdapter(this);
		setListAdapter(adapter);
		
		// The bar stays up until the handler processes the first message queued by onResume.
		showProgressBar(true);
	}
	
	protected void onPause()
	{
		super.onPause();
		
		// Pairs with the registration in onResume, so no list callbacks reach this screen while it
		// is paused.
		feControlMgr.removeOrderListListener(this);
	}
	
	protected void onResume()
	{
		super.onResume();
		
		feControlMgr.addOrderListListener(this);
		
		// even the listener is registered, we still need the initial notification
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
		getListView().invalidateViews();
	}

	@Override
	public void onOrderListChange()
	{
		// Posts instead of updating directly, so the adapter and mList are only touched on the
		// handler's thread.
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	@Override
	public void onOrderPLChange()
	{
		// not supported, will ignore
	}
	
	private void positionDetail(FXLimitOrderOpen order)
	{
		Intent intent = new Intent(this, PositionDetail.class);
		// The open and settle screens both use this same extra key, so PositionDetail reads one
		// key for either kind of order.
		intent.putExtra("com.zalrilio.FXLimitOrder", order);
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}
	
	private void amendOrder(FXLimitOrderOpen order)
	{
		Intent intent = new Intent(this, LimitOpenPositionAmend.class);
		intent.putExtra("com.zalrilio.FXLimitOrderOpen", order);
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}
	
	/**
	 * Clears and refills the adapter's backing list and then notifies it; an empty list leaves an
	 * empty list view and still hides the progress bar.
	 */
	private void updateLimitOpenPosition(List<FXLimitOrderOpen> list)
	{
		showProgressBar(false);
		
		mList.clear();
		mList.addAll(list);
		
		LimitOpenPositionAdapter adapter = (LimitOpenPositionAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}
	
	public void ibtnRefresh_onClick(View v)
	{
		// The bar is hidden again by updateLimitOpenPosition once the queued message is handled.
		showProgressBar(true);
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}
	
	private class LimitOpenPositionAdapter extends ArrayAdapter<FXLimitOrderOpen>
	{
		private class ViewHolder
		{
			@InjectView(R.id.lytLimitOpenPosition)
			ViewGroup lytLimitOpenPosition;
			
			@InjectView(R.id.tvSizeLabel)
			TextView tvSizeLabel;
			
			@InjectView(R.id.tvSize)
			TextView tvSize;
			
			@InjectView(R.id.tvLimitPriceLabel)
			TextView tvLimitPriceLabel;
			
			@InjectView(R.id.tvLimitPrice)
			TextView tvLimitPrice;
			
			@InjectView(R.id.tvFilledSizeLabel)
			TextView tvFilledSizeLabel;
			
			@InjectView(R.id.tvFilledSize)
			TextView tvFilledSize;
			
			@InjectView(R.id.tvRemainSizeLabel)
			TextView tvRemainSizeLabel;
			
			@InjectView(R.id.tvRemainSize)
			TextView tvRemainSize;
			
			@InjectView(R.id.tvSide)
			TextView tvSide;
			
			@InjectView(R.id.tvClientCode)
			TextView tvClientCode;
			
			@InjectView(R.id.tvOrderType)
			TextView tvOrderType;
			
			@InjectView(R.id.tvProduct)
			TextView tvProduct;
			
			@InjectView(R.id.tvStopLossLabel)
			TextView tvStopLossLabel;
			
			@InjectView(R.id.tvStopLoss)
			TextView tvStopLoss;
			
			@InjectView(R.id.tvTakeProfitLabel)
			TextView tvTakeProfitLabel;
			
			@InjectView(R.id.tvTakeProfit)
			TextView tvTakeProfit;
			
			@InjectView(R.id.tvStopPriceLabel)
			TextView tvStopPriceLabel;
			
			@InjectView(R.id.tvStopPrice)
			TextView tvStopPrice;
			
			@InjectView(R.id.btnAmendCancel)
			Button btnAmendCancel;
		}
		
		public LimitOpenPositionAdapter(Context context)
		{
			// The resource id -1 is never used, because getView inflates its own row layout.
			super(context, -1, mList);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final FXLimitOrderOpen order = getItem(position);
			
			// TAO orders change both the labels and which fields are visible, which is why the row
			// cannot be reused for another order.
			boolean isTAO = false;
			if(order.getLimitOrderType().getType() == FEConst.ORDER_TYPE_LIMIT_TAO)
				isTAO = true;
			
			// a fresh row is inflated every time, since the layout differs for time auto open orders
			final View view = getLayoutInflater().inflate(R.layout.limit_open_position_itemrow, parent, false);
			
			final ViewHolder holder = new ViewHolder();
			
			UIHelper.injectViews(holder, view);
			
			holder.tvSizeLabel.setText(t("Lot Size")+":");
			
			if(!isTAO)
			{
				holder.tvLimitPriceLabel.setText(t("Limit Price")+":");
				holder.tvFilledSizeLabel.setText(t("Filled Size")+":");
				holder.tvRemainSizeLabel.setText(t("Remain Size")+":");
				holder.tvStopPriceLabel.setText(t("Stop Price")+":");
				holder.tvStopLossLabel.setText(t("Stop Loss")+":");
				holder.tvTakeProfitLabel.setText(t("Take Profit")+":");
				holder.btnAmendCancel.setText(t("Amend")+"\n"+t("Cancel"));
			}
			else
			{
				holder.tvLimitPriceLabel.setText(t("Upper Barrier")+":");
				holder.tvStopPriceLabel.setText(t("Lower Barrier")+":");
				holder.tvFilledSizeLabel.setVisibility(View.GONE);
				holder.tvRemainSizeLabel.setVisibility(View.GONE);
				holder.tvStopLossLabel.setVisibility(View.GONE);
				holder.tvTakeProfitLabel.setVisibility(View.GONE);
				holder.btnAmendCancel.setVisibility(View.GONE);
			}
			
			view.setTag(holder);
			
			final int nDecimal = order.getDecimal();
			
			holder.tvClientCode.setText(order.getClientCode());
			holder.tvProduct.setText(order.getProductName());
			holder.tvSide.setText(t(Helper.getOrderSideDesc(order.getSide())));
			holder.tvSize.setText(order.getLot().toString());
			holder.tvOrderType.setText(FEConst.getOrderTypeDesc(ac.getResourceBundle(), order.getLimitOrderType().getType()));
			
			// For non-TAO rows the prices are scaled to the order's decimal count before display.
			if(!isTAO)
			{
				final BigDecimal numLimitPrice = Helper.formatDecimal(order.getLimitPrice(), nDecimal);
				final BigDecimal numStopPrice = Helper.formatDecimal(order.getStopPrice(), nDecimal);
				final BigDecimal numStopLoss = Helper.formatDecimal(order.getStopLoss(), nDecimal);
				final BigDecimal numTakeProfit = Helper.formatDecimal(order.getTakeProfit(), nDecimal);
				
				holder.tvLimitPrice.setText(getPrice(numLimitPrice));
				holder.tvFilledSize.setText(order.getFilled().toString());
				holder.tvRemainSize.setText(order.getRemain().toString());
				holder.tvStopPrice.setText(getPrice(numStopPrice));
				// Overwrites the lot shown above with remain plus filled, e.g. remain 3 and filled
				// 2 show 5; TAO rows keep the lot value.
				holder.tvSize.setText(order.getRemain().add(order.getFilled()).toString());
				holder.tvStopLoss.setText(getPrice(numStopLoss));
				holder.tvTakeProfit.setText(getPrice(numTakeProfit));
				
				holder.btnAmendCancel.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						amendOrder(order);
					}
				});
			}
			else
			{
				// In TAO rows the limit and stop price fields are reused for the upper and lower
				// barriers, matching the labels set earlier.
				final BigDecimal numUpperBarrier = Helper.formatDecimal(order.getUpperBarrier(), nDecimal);
				final BigDecimal numLowerBarrier = Helper.formatDecimal(order.getLowerBarrier(), nDecimal);
				
				holder.tvLimitPrice.setText(getPrice(numUpperBarrier));
				holder.tvStopPrice.setText(getPrice(numLowerBarrier));
				holder.tvFilledSize.setVisibility(View.GONE);
				holder.tvRemainSize.setVisibility(View.GONE);
				holder.tvStopLoss.setVisibility(View.GONE);
				holder.tvTakeProfit.setVisibility(View.GONE);
			}
			
			final ServerProperties props = ServerProperties.getInstance();
			// Checked after both branches, so read-only mode also hides the button on non-TAO
			// rows, where a click listener was attached.
			if(props.isReadOnly())	holder.btnAmendCancel.setVisibility(View.GONE);
			
			holder.lytLimitOpenPosition.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					positionDetail(order);
				}
			});
			
			return view;
		}
		
		/**
		 * A null price shows the translated "N/A" text instead of the string "null".
		 */
		private String getPrice(BigDecimal p)
		{
			if(p == null) return t("N/A");
			else return p.toString();
		}
	}
}
