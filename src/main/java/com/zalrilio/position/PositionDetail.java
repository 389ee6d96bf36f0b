/*
 * Shows the details of one market or limit order as a list of label/value rows. onCreate reads the
 * two order extras, checking the market order first, and hands off to getMarketOrderDetails or
 * getLimitOrderDetails. Each of these picks a label array, then walks an index through it in step
 * with the values it adds, building every row through setMap. setMap translates the label and
 * formats the value, using nDecimal for decimal values. For that reason each branch sets nDecimal
 * from the order before it adds its first row.
 */
package com.zalrilio.position;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXLimitOrderOpen;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderConsolidateHistorical;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;
import com.zalrilio.model.abstractmodel.FXLimitOrderModel;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.OptionOrderAPI;
import com.zalrilio.ui.util.PRIOrderAPI;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one position or limit order as label/value rows. The order comes from the
 * "com.zalrilio.FXOrderConsolidate" or "com.zalrilio.FXLimitOrder" intent extra.
 */
public class PositionDetail extends BaseListActivity {

	/**
	 * Keys shared by every row map and by the adapter's "from" array, which binds them to tvField
	 * and tvValue.
	 */
	private static final String FIELD = "field";
	private static final String VALUE = "value";
	
	/**
	 * Each label array is read in order by an index that advances once per added row, so the order
	 * of labels must match the order of the setMap calls in the matching branch. Index 0 is always
	 * "Client Code", which may be skipped.
	 */
	private static final String[] OPEN_POSITIONS_FIELDS = new String[] { "Client Code", "Order No.", "Execute Date",
			"Execute Type", "Product", "B/S", "Lot Size", "Open Price" };
	
	/**
	 * Used instead of the plain open labels when the open order reports isPRI; this check wins
	 * over the option check.
	 */
	private static final String[] OPEN_PRI_FIELDS = new String[] { "Client Code", "Product" , "Duration" ,"Position" , "Session" , "Trade Day"
		, "Expiry Day" , "Upper NTL" , "Lower NTL" , "Target Return" , "Status" , "Hit Price" , "Hit Time" , "Interest Received" , "Invest Amount"};
	
	private static final String[] OPEN_OPTION_FIELDS = new String[] { "Client Code", "Ticket No.", "Product", "B/S",  "Lot Size", "Strategy", "Open Date", "Tenor" ,
		"Expiry Time", "Strike","Target Return", "Open Premium", "Floating P/L","Status", "Delivery Type" };

	
	/**
	 * Used for orders that are not pending, outstanding or SL/TP. It is swapped for the PRI or
	 * option set by the same checks as the open side.
	 */
	private static final String[] CLOSED_POSITIONS_FIELDS = new String[] { "Client Code", "Order No.", "Close Date",
			"Close Type", "Product", "B/S", "Lot Size", "Close Price", "Open Date", "Open Price", "P/L" };

	private static final String[] CLOSED_PRI_FIELDS = new String[] { "Client Code", "Product" , "Duration" ,"Position" , "Session" , "Trade Day"
		, "Expiry Day" , "Upper NTL" , "Lower NTL" , "Target Return" , "Status" , "Hit Price" , "Hit Time" , "Interest Received" , "Invest Amount"};
	
	private static final String[] CLOSED_OPTION_FIELDS = new String[] { "Client Code", "Ticket No.", "Product", "B/S",  "Lot Size", "Strategy", "Open Date", "Tenor" ,
		"Expiry Time", "Strike","Target Return", "Open Premium", "Close P/L","Order P/L", "Status", "Delivery Type" };

	/**
	 * Chosen for open limit orders when the server's time-order setting is off. With the setting
	 * on, the _TAO set below is used, which adds three labels at the end.
	 */
	private static final String[] LIMIT_OPEN_POSITIONS_FIELDS = new String[] { "Client Code", "Create Date",
			"Ticket No.", "Type", "Product", "B/S", "Lot Size", "Limit Price", "Filled Size",
			"Remain Size", "Stop Price", "Stop Loss", "Take Profit" };
	
	private static final String[] LIMIT_OPEN_POSITIONS_FIELDS_TAO = new String[] { "Client Code", "Create Date",
		"Ticket No.", "Type", "Product", "B/S", "Lot Size", "Limit Price", "Filled Size", "Remain Size",  "Stop Price", "Stop Loss", "Take Profit" , "Activated Time" , "Upper Barrier" , "Lower Barrier"};

	/**
	 * The last three labels go with the settle branch's final rows: the open date, the related
	 * open order number ("#" plus the number or "N/A"), and the open price joined with the open
	 * lot.
	 */
	private static final String[] LIMIT_SETTLE_POSITIONS_FIELDS = new String[] { "Client Code", "Create Date",
			"Ticket No.", "Type", "Product", "B/S", "Lot Size", "Limit Price", "Filled Size",
			"Remain Size", "Stop Price", "To Settle", "", "" };

	private AppContext appContext;
	private FEControlManager feControlManager;
	private FXConsolidateOrderModel marketOrder;
	private FXLimitOrderModel limitOrder;
	/**
	 * Number of decimal places setMap applies to decimal values. It stays null until one of the
	 * detail methods copies it from the order.
	 */
	private Integer nDecimal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindowDecorView().setBackgroundResource(R.drawable.background);							// set window background
		getListView().setBackgroundResource(R.drawable.inset_round_corner_layout);					// set list background
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(null);
		
		// Wrap-content height lets the list size itself to its rows instead of filling its parent.
		android.view.ViewGroup.LayoutParams params = getListView().getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getListView().setLayoutParams(params);
		
		getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// 10dp is converted to pixels so the padding looks the same across screen densities.
		int padding = (int)UIHelper.dp2px(10, getResources());
		getListView().setPadding(padding, padding, padding, padding);
		
		
		appContext = getApp();
		feControlManager = appContext.getFEControlMgr();
		// A missing extra gives null. The casts only narrow to the model base types; the detail
		// methods cast further.
		marketOrder = (FXConsolidateOrderModel) getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");
		limitOrder = (FXLimitOrderModel)getIntent().getSerializableExtra("com.zalrilio.FXLimitOrder");

		List<Map<String, String>> textList = null;

		// The market order is checked first, so it wins if both extras are present. With neither
		// extra, onCreate returns before setting an adapter, and the list stays empty.
		if (marketOrder != null) {

			// pending, outstanding and SL/TP orders are shown as open orders, the rest as closed orders
			textList = getMarketOrderDetails(marketOrder.isPendingOpen() || marketOrder.isOutstandingOrder() || marketOrder.isSLTPOrder());

		} else if (limitOrder != null) {

			// open limit orders or settle limit orders
			textList = getLimitOrderDetails(limitOrder instanceof FXLimitOrderOpen);

		} else {
			// nothing to display
			return;
		}

		SimpleAdapter data = new SimpleAdapter(this, textList, R.layout.field_value_itemrow,
				new String[] { FIELD, VALUE }, new int[] { R.id.tvField, R.id.tvValue }) {
			@Override
			public void setViewText(TextView v, String text) {
				super.setViewText(v, text);
				v.setTextSize(14);
				
				// A value that starts with '-' or is wrapped in parentheses, such as "-12.50" or
				// "(12.50)", gets the negative colour; any other value gets the label colour. The
				// length check keeps charAt away from empty text, and empty values keep whatever
				// colour the view already has.
				if ((v.getId() == R.id.tvValue) && (text.length() > 0)) {
					if (text.charAt(0) == '-' || (text.charAt(0) == '(' && text.charAt(text.length() - 1) == ')'))
						v.setTextColor(getResources().getColor(R.color.negativeCurrencyColor));
					else
						v.setTextColor(getResources().getColor(R.color.labelColor));

				}
			}
		};
		setListAdapter(data);
	}

	/**
	 * The open flag decides the cast: FXOrderConsolidate when true, FXOrderConsolidateHistorical
	 * when false. An extra of the other type throws ClassCastException. The label set starts from
	 * the plain positions arrays and is switched to PRI or option labels.
	 */
	@SuppressWarnings("deprecation")
	private List<Map<String, String>> getMarketOrderDetails(boolean open) {
		List<Map<String, String>> textList = null;
		String[] fields = open ? OPEN_POSITIONS_FIELDS : CLOSED_POSITIONS_FIELDS;
		if (open) {
			
			FXOrderConsolidate order = ((FXOrderConsolidate) marketOrder);
			
			nDecimal = order.getDecimal();
			
			boolean isOption = order.isOption();
			boolean isPri = order.isPRI();
			
			if (isPri) {
				fields = OPEN_PRI_FIELDS; 
			} else if (isOption) {
				fields = OPEN_OPTION_FIELDS; 
			}
			
			int i = 0;
			
			// Horizon users who are not agents get no client code row. The list is sized one
			// smaller and the index starts at 1, so the remaining labels still line up with their
			// values.
			if (!(AppContext.isHorizon() && !appContext.getUserInfo().getIsAgent())) {
				textList = new ArrayList<Map<String, String>>(fields.length);
				textList.add(setMap(fields[i++], order.getClientCode()));
			} else {
				textList = new ArrayList<Map<String, String>>(fields.length - 1);
				i++;
			}	
			
			if (isPri){
				PRIOrderAPI priOrderAPI = new PRIOrderAPI(appContext);
				
				
				textList.add(setMap(fields[i++], order.getsProductName()));
				// In the PRI rows, "Duration" shows the tenor from PRIOrderAPI, and "Position" and
				// "Session" show the invest ID and invest sequence.
				textList.add(setMap(fields[i++], priOrderAPI.getsTenor(order)));
				textList.add(setMap(fields[i++], order.getnInvestID()));
				textList.add(setMap(fields[i++], order.getnInvestSeq()));				
				textList.add(setMap(fields[i++], priOrderAPI.getsDtProcessed(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsDtOptionExpiry(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsUpperNTL(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsLowerNTL(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsTargetReturn(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsOptionStatusDesc(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsOptionHitPrice(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsHitTime(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsProfitReceived(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsInvestAmount(order)));
				

			} else if(isOption){
				OptionOrderAPI optionOrderAPI = new OptionOrderAPI(appContext);
				
				textList.add(setMap(fields[i++], optionOrderAPI.getsOrderNumber(order)));
				textList.add(setMap(fields[i++], order.getsProductName()));
				textList.add(setMap(fields[i++], optionOrderAPI.getsBuySell(order)));
				// Lot size is filled only for vanilla options with a non-null outstanding size.
				// Otherwise it is an empty string, which setMap shows as blank rather than "N/A".
				textList.add(setMap(fields[i++], order.getnOptionType() == FXGenOptionPlan.N_VANILLA && order.getnOutstandingSize() != null ? order.getnOutstandingSize().toString() : ""));
				textList.add(setMap(fields[i++], t(order.getsStrategy())));
				textList.add(setMap(fields[i++], optionOrderAPI.getsDtProcessed(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsTenor(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsDtOptionExpiry(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsStrike(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsTargetReturn(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsOptPremium(order)));
				// The floating P/L reaches setMap as a currency string, so nDecimal is not applied
				// to it.
				textList.add(setMap(fields[i++], UIHelper.convertBigDecimalToCurrency(order.getNumFloatingPL())));
				textList.add(setMap(fields[i++], optionOrderAPI.getsOptionStatusDesc(order)));				
				textList.add(setMap(fields[i++], t(order.getsDelivery())));
				
			} else {
				textList.add(setMap(fields[i++], order.getOpenOrder()));
				// Null is passed when there is no processed time, and setMap turns it into "N/A".
				textList.add(setMap(fields[i++], order.getProcessed() != null ? FEConst.clientDateTimeFormat.format(order
						.getProcessed()) : null));
				textList.add(setMap(fields[i++], getExecuteType(order.getOrderType())));
				textList.add(setMap(fields[i++], order.getProductName()));
				textList.add(setMap(fields[i++], t(Helper.getOrderSideDesc(order.getSide()))));
				textList.add(setMap(fields[i++], order.getnOutstandingSize()));
				textList.add(setMap(fields[i++], order.getOpenPrice()));
			}
		} else {
			// Closed orders follow the same layout: client code handling, then PRI, option or
			// plain rows, taken from the historical order's fields.
			FXOrderConsolidateHistorical order = ((FXOrderConsolidateHistorical) marketOrder);
			nDecimal = order.getDecimal();
			
			boolean isOption = order.isOption();
			boolean isPri = order.isPRI();
			
			if (isPri){
				fields = CLOSED_PRI_FIELDS;
			} else if (isOption){
				fields = CLOSED_OPTION_FIELDS;
			}
			
			int i = 0;
			if (!(AppContext.isHorizon() && !appContext.getUserInfo().getIsAgent())) {
				textList = new ArrayList<Map<String, String>>(fields.length);
				textList.add(setMap(fields[i++], order.getClientCode()));
			} else {
				textList = new ArrayList<Map<String, String>>(fields.length - 1);
				i++;
			}
			if (isPri) {
				PRIOrderAPI priOrderAPI = new PRIOrderAPI(appContext);
				
				textList.add(setMap(fields[i++], order.getsProductName()));
				// Unlike the open PRI branch, the duration comes straight from the order's
				// duration type and not from PRIOrderAPI.
				textList.add(setMap(fields[i++], order.getsDurationType()));
				textList.add(setMap(fields[i++], order.getnInvestID()));
				textList.add(setMap(fields[i++], order.getnInvestSeq()));				
				textList.add(setMap(fields[i++], priOrderAPI.getsDtProcessed(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsDtOptionExpiry(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsUpperNTL(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsLowerNTL(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsTargetReturn(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsOptionStatusDesc(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsOptionHitPrice(order)));
				textList.add(setMap(fields[i++], priOrderAPI.getsHitTime(order)));
				textList.add(setMap(fields[i++], order.getNumPL()));
				textList.add(setMap(fields[i++], priOrderAPI.getsInvestAmount(order)));
				
			} else if (isOption) {
				OptionOrderAPI optionOrderAPI = new OptionOrderAPI(appContext);
				
				textList.add(setMap(fields[i++], optionOrderAPI.getsOrderNumber(order)));
				textList.add(setMap(fields[i++], order.getsProductName()));
				textList.add(setMap(fields[i++], optionOrderAPI.getsBuySell(order)));
				textList.add(setMap(fields[i++], order.getnOutstandingSize()));
				textList.add(setMap(fields[i++], t(order.getsStrategy())));
				textList.add(setMap(fields[i++], optionOrderAPI.getsDtProcessed(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsTenor(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsDtOptionExpiry(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsStrike(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsTargetReturn(order)));
				textList.add(setMap(fields[i++], optionOrderAPI.getsOptPremium(order)));
				// The two P/L rows are filled in the order of the "Close P/L" and "Order P/L"
				// labels in CLOSED_OPTION_FIELDS.
				textList.add(setMap(fields[i++], UIHelper.convertBigDecimalToCurrency(order.getNumOrderPL())));
				textList.add(setMap(fields[i++], UIHelper.convertBigDecimalToCurrency(order.getNumPL())));				
				textList.add(setMap(fields[i++], optionOrderAPI.getsOptionStatusDesc(order)));				
				textList.add(setMap(fields[i++], t(order.getsDelivery())));
				
				
			} else {
				textList.add(setMap(fields[i++], order.getCloseOrder()));
				textList.add(setMap(fields[i++], order.getProcessed() != null ? FEConst.clientDateTimeFormat
						.format(order.getProcessed()) : null));
				textList.add(setMap(fields[i++], getExecuteType(order.getOrderType())));
				textList.add(setMap(fields[i++], order.getProductName()));
				// The side is prefixed with the translated "Settle", so a sell close reads as the
				// translation of "Settle" followed by that of the sell side.
				textList.add(setMap(fields[i++], t("Settle") + " " + t(Helper.getOrderSideDesc(order.getSide()))));
				textList.add(setMap(fields[i++], order.getNumLot()));
				textList.add(setMap(fields[i++], order.getClosePrice()));
				textList.add(setMap(fields[i++], Helper.getFormatDateSTZ(order.getOpenOutstandingTrade())));
				textList.add(setMap(fields[i++], order.getOpenPrice()));
				// P/L is rounded to the branch currency's calculation decimals, not to nDecimal,
				// and handed over as an already formatted amount.
				textList.add(setMap(fields[i++], Helper.formatAmount(Helper.formatDecimal(order.getPL(),
						getApp().getFEControlMgr().getBranchCurrency().getCalcDecimal()))));
	
			}
			
		}
		return textList;
	}

	/**
	 * The label set depends on the open flag and the server time-order setting. The three extra
	 * time-order rows are added only when that setting is on, which keeps the index inside
	 * LIMIT_OPEN_POSITIONS_FIELDS_TAO.
	 */
	@SuppressWarnings("deprecation")
	private List<Map<String, String>> getLimitOrderDetails(boolean open) {
		List<Map<String, String>> textList = null;
		boolean isTimeOrderEnabled = ServerProperties.getInstance().isTimeOrderEnabled();
		String[] fields = open ? (isTimeOrderEnabled ? LIMIT_OPEN_POSITIONS_FIELDS_TAO : LIMIT_OPEN_POSITIONS_FIELDS)
								: LIMIT_SETTLE_POSITIONS_FIELDS;
		
		// Capacity is one less for Horizon non-agent users. The matching index skip happens in
		// each branch below.
		if (AppContext.isHorizon() && !appContext.getUserInfo().getIsAgent()) {
			textList = new ArrayList<Map<String, String>>(fields.length - 1);
		} else {
			textList = new ArrayList<Map<String, String>>(fields.length);
		}
		int i = 0;
		if (open) {
			FXLimitOrderOpen order = ((FXLimitOrderOpen) limitOrder);
			nDecimal = order.getDecimal();

			if (AppContext.isHorizon() && !appContext.getUserInfo().getIsAgent()) {
				i++;
			} else {
				textList.add(setMap(fields[i++], order.getClientCode()));
			}

			textList.add(setMap(fields[i++], order.getCreate()));
			textList.add(setMap(fields[i++], order.getLimitOpenTicket()));
			textList.add(setMap(fields[i++], FEConst.getOrderTypeDesc(getApp().getResourceBundle(), order
					.getLimitOrderType().getType())));
			textList.add(setMap(fields[i++], order.getProductName()));
			textList.add(setMap(fields[i++], t(Helper.getOrderSideDesc(order.getSide()))));
			// Lot size is derived as filled plus remaining; for example, 2 filled and 3 remaining
			// shows 5.
			textList.add(setMap(fields[i++], order.getFilled().add(order.getRemain())));
			textList.add(setMap(fields[i++], order.getLimitPrice()));
			textList.add(setMap(fields[i++], order.getFilled()));
			textList.add(setMap(fields[i++], order.getRemain()));
			textList.add(setMap(fields[i++], order.getStopPrice()));
			textList.add(setMap(fields[i++], order.getStopLoss()));
			textList.add(setMap(fields[i++], order.getTakeProfit()));

			if (isTimeOrderEnabled) {
				textList.add(setMap(fields[i++], order.getActivated()));
				textList.add(setMap(fields[i++], order.getUpperBarrier()));
				textList.add(setMap(fields[i++], order.getLowerBarrier()));
			}

		} else {
			FXLimitOrderSettle order = ((FXLimitOrderSettle) limitOrder);
			nDecimal = order.getDecimal();

			if (AppContext.isHorizon() && !appContext.getUserInfo().getIsAgent()) {
				i++;
			} else {
				textList.add(setMap(fields[i++], order.getClientCode()));
			}

			textList.add(setMap(fields[i++], order.getCreate()));
			textList.add(setMap(fields[i++], order.getLimitSettleTicket()));
			textList.add(setMap(fields[i++], FEConst.getOrderTypeDesc(getApp().getResourceBundle(), order
					.getLimitOrderSettleType().getType())));
			textList.add(setMap(fields[i++], order.getProductName()));
			textList.add(setMap(fields[i++], t("Settle") + " " + t(Helper.getOrderSideDesc(order.getSettleSide()))));
			textList.add(setMap(fields[i++], order.getFilled().add(order.getRemain())));
			textList.add(setMap(fields[i++], order.getLimitPrice()));
			textList.add(setMap(fields[i++], order.getFilled()));
			textList.add(setMap(fields[i++], order.getRemain()));
			textList.add(setMap(fields[i++], order.getStopPrice()));
			// Looks up the open order with this settle order's ID in the control manager. When
			// none is found, the row below shows "N/A".
			FXOrderOpen openOrder = appContext.getFEControlMgr().getFXOrderOpenOrder(order.getID());
			textList.add(setMap(fields[i++], Helper.getServerFormatDateSTZ(order.getOpen())));
			textList.add(setMap(fields[i++], (openOrder == null) ? "N/A" : "#" + openOrder.getOpenOrder()));
			// The open price is formatted to the order's decimals and joined with the open lot,
			// for example "1.2345 X 2".
			textList.add(setMap(fields[i++], Helper.formatDecimal(order.getOpenPrice(), order.getDecimal()) + " X "
					+ order.getOpenLot()));
		}
		return textList;
	}

	/**
	 * Builds one row. The label is translated, and the value is turned into text by type.
	 * Timestamps become date and time, SQL dates become a date, and decimal values are rounded to
	 * nDecimal. A null rounding result or a null value becomes the translated "N/A", and anything
	 * else uses toString.
	 */
	private Map<String, String> setMap(String field, Object value) {
		Map<String, String> map = new HashMap<String, String>(2);
		map.put(FIELD, t(field));

		// Format the value
		if (value instanceof Timestamp) {
			value = Helper.getFormatDateAndTime((Timestamp) value);
		} else if (value instanceof Date) {
			value = Helper.getFormatDate((Date) value);
		} else if (value instanceof BigDecimal) {
			BigDecimal val = Helper.formatDecimal(((BigDecimal) value), nDecimal);

			if (val == null) {
				value = t("N/A");
			} else {
				value = val;
			}
		}
		map.put(VALUE, value == null ? t("N/A") : value.toString());
		return map;
	}

	/**
	 * Maps the order type code to a translated label: 1–2 is Market, 3–7 is Limit and 8 is Option.
	 * For example, 5 gives Limit. Null or any other code gives an empty string.
	 */
	private String getExecuteType(Integer type) {
		if (type == null)
			return "";
		if (type >= 1 && type <= 2) {
			return t("Market");
		} else if (type >= 3 && type <= 7) {
			return t("Limit");
		} else if( type == 8){
			return t("Option");
		}
		return "";
	}

}
