/*
 * Lists the limit settle orders held by the FE control manager, one row per order, with taps
 * opening a detail screen and an amend/cancel screen inside the hosting tab group. Order list
 * callbacks received while resumed become messages on mHandler. The handler re-reads the settle
 * list, refills mList in place and makes the adapter redraw. Rows are recycled: static labels are
 * set once per inflated row, and order values and click listeners are rebound on every getView
 * call.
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
import com.zalrilio.model.FXLimitOrderSettle;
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

public class LimitSettlePosition extends BaseListActivity implements OrderListener
{
	public final static String tag = "Limit Settle Position";
	
	private TabGroupActivity parent;
	private AppContext ac;
	private FEControlManager feControlMgr;
	
	enum OrderStatus
	{
		ORDER_LIST_CHANGE
	}
	
	/**
	 * The adapter keeps a reference to this list, so updates must clear and refill it rather than
	 * assign a new one.
	 */
	private final List<FXLimitOrderSettle> mList = new ArrayList<FXLimitOrderSettle>();
	
	/**
	 * Runs on the main thread that built the activity. msg.what is an OrderStatus ordinal used as
	 * an index into values(), so only 0 is valid.
	 */
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			OrderStatus os = OrderStatus.values()[msg.what];
			switch(os)
			{
				case ORDER_LIST_CHANGE:
					updateLimitSettlePosition(feControlMgr.getLimitSettleList());
					
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limit_settle_position);
		
		injectViews();
		localizeViews(android.R.id.empty);
		
		// Requires a TabGroupActivity host; child screens are launched through it.
		parent = (TabGroupActivity) getParent();
		
		ac = getApp();
		
		feControlMgr = ac.getFEControlMgr();
		
		LimitSettlePositionAdapter adapter = new LimitSettlePositionAdapter(this);
		setListAdapter(adapter);
		
		showProgressBar(true);
	}
	
	protected void onPause()
	{
		super.onPause();
		
		feControlMgr.removeOrderListListener(this);
	}
	
	protected void onResume()
	{
		super.onResume();
		
		// Registration comes before the queued reload and is undone in onPause, so callbacks only
		// arrive while the screen is active.
		feControlMgr.addOrderListListener(this);
		
		// even the listener is registered, we still need the initial notification
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
		getListView().invalidateViews();
	}

	@Override
	public void onOrderListChange()
	{
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	@Override
	public void onOrderPLChange()
	{
		// not supported, will ignore
	}
	
	private void positionDetail(FXLimitOrderSettle order)
	{
		Intent intent = new Intent(this, PositionDetail.class);
		// The same extra key as the open order screen, so PositionDetail handles both kinds of
		// order through one key.
		intent.putExtra("com.zalrilio.FXLimitOrder", order);
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}
	
	private void amendOrder(FXLimitOrderSettle order)
	{
		Intent intent = new Intent(this, LimitSettlePositionAmend.class);
		intent.putExtra("com.zalrilio.FXLimitOrderSettle", order);
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}
	
	private void updateLimitSettlePosition(List<FXLimitOrderSettle> list)
	{
		// Hides the bar shown by onCreate or ibtnRefresh_onClick, then replaces the list contents
		// and notifies the adapter.
		showProgressBar(false);
		
		mList.clear();
		mList.addAll(list);
		
		LimitSettlePositionAdapter adapter = (LimitSettlePositionAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}
	
	public void ibtnRefresh_onClick(View v)
	{
		showProgressBar(true);
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}
	
	private class LimitSettlePositionAdapter extends ArrayAdapter<FXLimitOrderSettle>
	{
		private class ViewHolder
		{
			@InjectView(R.id.lytLimitSettlePosition)
			ViewGroup lytLimitSettlePosition;
			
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
			
			@InjectView(R.id.tvStopPriceLabel)
			TextView tvStopPriceLabel;
			
			@InjectView(R.id.tvStopPrice)
			TextView tvStopPrice;
			
			@InjectView(R.id.btnAmendCancel)
			Button btnAmendCancel;
		}
		
		public LimitSettlePositionAdapter(Context context)
		{
			// -1 is never used as a layout because getView inflates the row itself.
			super(context, -1, mList);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			
			// Only a freshly inflated row gets its holder and the static translated labels, which
			// don't depend on the order.
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.limit_settle_position_itemrow, parent, false);
				
				holder = new ViewHolder();
				
				UIHelper.injectViews(holder, convertView);
				
				holder.tvSizeLabel.setText(t("Lot Size")+":");
				holder.tvLimitPriceLabel.setText(t("Limit Price")+":");
				holder.tvFilledSizeLabel.setText(t("Filled Size")+":");
				holder.tvRemainSizeLabel.setText(t("Remain Size")+":");
				holder.tvStopPriceLabel.setText(t("Stop Price")+":");
				holder.btnAmendCancel.setText(t("Amend")+"\n"+t("Cancel"));
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Everything from here is rebound on each call, since a recycled row still shows the
			// values of the order it last displayed.
			final FXLimitOrderSettle order = getItem(position);
			
			final int nDecimal = order.getDecimal();
			final BigDecimal numLimitPrice = Helper.formatDecimal(order.getLimitPrice(), nDecimal);
			final BigDecimal numStopPrice = Helper.formatDecimal(order.getStopPrice(), nDecimal);
			
			holder.tvClientCode.setText(order.getClientCode());
			holder.tvProduct.setText(order.getProductName());
			holder.tvSide.setText(t(Helper.getOrderSideDesc(order.getSide())));
			// Total size is filled plus remain, e.g. filled 2 and remain 3 show 5.
			holder.tvSize.setText(order.getFilled().add(order.getRemain()).toString());
			holder.tvOrderType.setText(FEConst.getOrderTypeDesc(ac.getResourceBundle(), order.getLimitOrderSettleType().getType()));
			
			holder.tvLimitPrice.setText(getPrice(numLimitPrice));
			holder.tvFilledSize.setText(order.getFilled().toString());
			holder.tvRemainSize.setText(order.getRemain().toString());
			holder.tvStopPrice.setText(getPrice(numStopPrice));
			
			// Listeners are replaced on every call, so a reused row acts on its current order and
			// not on the one it was inflated for.
			holder.lytLimitSettlePosition.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					positionDetail(order);
				}
			});
			
			holder.btnAmendCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					amendOrder(order);
				}
			});
			
			final ServerProperties props = ServerProperties.getInstance();
			// The button is hidden in read-only mode after its listener is set, so no amend can be
			// started from the row.
			if(props.isReadOnly())	holder.btnAmendCancel.setVisibility(View.GONE);
			
			return convertView;
		}
		
		/**
		 * A null price shows the translated "N/A" text in place of a number.
		 */
		private String getPrice(BigDecimal p)
		{
			if(p == null) return t("N/A");
			else return p.toString();
		}
	}
}
