/*
 * Shows open positions for one product type at a time in a list screen hosted by a
 * TabGroupActivity, either live or as a back-dated snapshot for a given client and date. onCreate
 * scans the product parameters to decide which types the spinner offers, and each spinner choice
 * triggers a full rebuild. Order lists come from feControlMgr in live mode or from a server record
 * fetch in back-dated mode. One of three synchronized refresh methods filters them into rows in
 * listOpenPosListing, the list that backs OpenPositionAdapter. updateOpenPosition then recomputes
 * hedge-settle availability for FX and sorts and notifies the list. Between onResume and onPause,
 * live mode receives order list and P/L callbacks and routes them through mHandler into
 * refreshPosition.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.apicore.FXCalcWorker;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGeneralOptionStatusType;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;
import com.zalrilio.quote.FXOrderCloseGenOption;
import com.zalrilio.quote.IFETimerListener;
import com.zalrilio.quote.OpenOrder;
import com.zalrilio.quote.SettleOrder;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.FXOrderConsolidateComparator;
import com.zalrilio.ui.util.FXOrderConsolidateItem;
import com.zalrilio.ui.util.FXOrderConsolidatePRIComparator;
import com.zalrilio.ui.util.FXOrderConsolidateSectionItem;
import com.zalrilio.ui.util.FXOrderItem;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.OrderProductType;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;
import com.zalrilio.ui.util.UtilWorker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as the order listener with feControlMgr in onResume; the two listener callbacks only
 * post handler messages, so the actual work always happens in refreshPosition.
 */
public class OpenPosition extends BaseListActivity implements OrderListener, IFETimerListener {
	public static final String tag = "OpenPosition";
	/**
	 * Static and shared by every instance of this screen, so setOrder here or in btnSortBy_onClick
	 * affects all of them; onCreate resets it to DATE each time the screen is created.
	 */
	private static FXOrderConsolidateComparator fxOrderConsolidateComparator = FXOrderConsolidateComparator.getInstance();
	/**
	 * Used only to pre-sort PRI orders in refreshOpenOrderPRI before they are grouped into section
	 * rows.
	 */
	private static FXOrderConsolidatePRIComparator fxOrderConsolidatePRIComparator = FXOrderConsolidatePRIComparator.getInstance();
	private TabGroupActivity parent;
	private AppContext ac;
	private FEControlManager feControlMgr;
	@InjectView(R.id.tvEmpty) private TextView tvEmpty;
	private OpenPositionAdapter adapter;
	@InjectView(R.id.btnSortBy) private Button btnSortBy;
	@InjectView(R.id.btnHedgeSettle) private Button btnHedgeSettle;
	@InjectView(R.id.btnPRIFullRecordShow) private Button btnPRIFullRecordShow;
	/**
	 * Start date parsed from the intent; it stays null when the extra is missing or unparsable,
	 * and GetOpenPositionRecordTask relies on it being set.
	 */
	private Date date;
	private boolean bAgent;
	private boolean bHedgeSettle;
	/**
	 * Deduplicated product list for the signed-in client, sent to HedgeSettleSelection when the
	 * user is not an agent; null when there is nothing to hedge.
	 */
	private List<Integer> mClientHedgeSettle;
	/**
	 * Per-client product lists for activated clients, in the activated list's order, sent to
	 * HedgeSettleSelection for agents; null when there is nothing to hedge.
	 */
	private Map<String, List<Integer>> mAgentHedgeSettle;
	@InjectView(R.id.lytControl) private ViewGroup lytControl;
	@InjectView(R.id.lytSpnOrderProductType) private FrameLayout lytSpnOrderProductType;
	@InjectView(R.id.rgrpOption) private RadioGroup rgrpOption;
	private String sClientCode;
	/**
	 * True only when the intent carries both a client code and a parsable date. In that mode the
	 * list shows a fetched snapshot, live updates are never subscribed, the control row is hidden
	 * and settle and renew buttons never appear.
	 */
	private boolean bClientAccountBackDate;

	/**
	 * Product type chosen in the spinner. It stays -1 until the first selection, and while it is
	 * -1 reorderList leaves tvEmpty untouched. 101 is the code the spinner uses for its FX entry.
	 */
	private int nSelectedOptionType = -1;
	private Integer nMarketCode = null; /// if null, get all outstanding order
	/**
	 * Re-entry guards, one per refresh method; each method clears its own flag on both the normal
	 * and the exception path.
	 */
	private boolean isFXRefreshing = false;
	private boolean isOptionRefreshing = false;
	private boolean isPRIRefreshing = false;
	/**
	 * Backing list of the adapter, which holds this same object. It is therefore refilled in place
	 * by refreshPositionList and never reassigned.
	 */
	private ArrayList<FXOrderItem> listOpenPosListing = new ArrayList<FXOrderItem>();
	/**
	 * True when the next refresh comes from a user action and should show a progress dialog;
	 * listener callbacks and onResume reset it to false.
	 */
	private boolean bManualRefresh = false;
	private boolean shouldHedgeSettleEnable;
	/**
	 * Permission flags set once in onCreate. Each becomes true when any permitted product supports
	 * that type, and together they decide which entries OrderProductTypeInitTask puts in the
	 * spinner.
	 */
	private boolean isAllowTradeDNTPRIOption = false;
	private boolean isAllowTradeDNTShortBinaryOption = false;
	private boolean isAllowBinary = false;
	private boolean isAllowVanilla = false;
	private boolean isAllowTradeFX = false;
	/**
	 * False shows only the latest session of each PRI investment; true shows every outstanding PRI
	 * order grouped by option description.
	 */
	private boolean isShowAllPRI = false;

	private class OpenPositionAdapter extends ArrayAdapter<FXOrderItem> {
		/**
		 * View type codes returned by getItemViewType; each one selects both the row layout and
		 * the bind method in getView.
		 */
		private static final int ORDER_MARKET = 0;
		private static final int ORDER_OPTION = 1;
		private static final int ORDER_PRI = 2;

		public OpenPositionAdapter(Context context) {
			super(context, -1, listOpenPosListing);
		}

		/**
		 * Section rows are not FXOrderConsolidateItem, so their type follows the selected product
		 * type: a section shown while PRI is selected gets ORDER_PRI, which is where getView
		 * checks isSection. Order rows take their type from the order itself, and the PRI check
		 * comes before the option check.
		 */
		@Override
		public int getItemViewType(int position) {
			int nType;

			if (!(getItem(position) instanceof FXOrderConsolidateItem)) {
				if(nSelectedOptionType == FXGenOptionPlan.N_PRI){
					nType = ORDER_PRI;
				}
				else{
					// Type 12, binary and vanilla use the option layout; every other selection,
					// including -1 and 101, uses the market layout.
					nType = (nSelectedOptionType == 12 ||
							nSelectedOptionType == FXGenOptionPlan.N_BINARY ||
							nSelectedOptionType == FXGenOptionPlan.N_VANILLA) ? ORDER_OPTION : ORDER_MARKET ;
				}
			} 
			else {
				FXOrderConsolidateItem orderItem = (FXOrderConsolidateItem) getItem(position);
				
				if(orderItem.getOrder().isPRI()){
					nType = ORDER_PRI;
				}
				else{
					nType = orderItem.getOrder().isOption() ? ORDER_OPTION : ORDER_MARKET;
				}
				
			}
			return nType;
		}

		@Override
		public int getViewTypeCount() {
			// Android requires this to be at least the number of distinct values getItemViewType
			// can return, which is three here.
			return 4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// open stays null for section rows, which only get their title set further down.
			FXOrderConsolidateItem open;
			if (getItem(position) instanceof FXOrderConsolidateItem) {
				open = (FXOrderConsolidateItem)getItem(position);
			}
			else {
				open = null;
			}


			ViewHolder holder;
			View convertView1;
			// Fresh row: the layout is chosen by view type, and the holder is stored as the tag so
			// market and option rows can be reused later.
			if (convertView == null) {
				holder = new ViewHolder();

				switch (getItemViewType(position)) {
				case ORDER_MARKET:
					convertView1 = getLayoutInflater().inflate(R.layout.open_position_itemrow, parent, false);
					UIHelper.injectViews(holder, convertView1);
					UIHelper.localizeViews(convertView1, R.id.tvFloatingPL, R.id.btnSettle);
					break;
				case ORDER_OPTION:
					convertView1 = getLayoutInflater().inflate(R.layout.open_position_option_itemrow, parent, false);
					UIHelper.injectViews(holder, convertView1);
					UIHelper.localizeViews(convertView1, R.id.tvOrderTitle, R.id.tvLotSizeTitle,
											R.id.tvProcessedDateTitle, R.id.tvExpiryDateTitle, R.id.tvStrikeTitle,
											R.id.tvPayoutRateTitle, R.id.tvOpenPremiumTitle, R.id.tvFloatingPL,
											R.id.tvStatusTitle, R.id.tvDeliveryTypeTitle, R.id.tvDeliveryTypeValue, R.id.btnSettle);
					break;
				case ORDER_PRI:
					// PRI section rows and PRI order rows share one view type but use different
					// layouts, so isSection picks between them.
					if(getItem(position).isSection()){
						convertView1 = getLayoutInflater().inflate(R.layout.open_position_pri_sectionrow, parent, false);
						UIHelper.injectViews(holder, convertView1);
					}
					else{
						convertView1 = getLayoutInflater().inflate(R.layout.open_position_pri_itemrow, parent, false);
						UIHelper.injectViews(holder, convertView1);
						UIHelper.localizeViews(convertView1, R.id.tvPosition, R.id.tvSession,
											R.id.tvTargetReturnTitle, R.id.tvInvestAmountTitle,
											R.id.tvLowerNTLTitle, R.id.tvUpperNTLTitle,
											R.id.tvExpiryDateTitle, R.id.tvProcessedDateTitle, R.id.btnRenew);
					}
					break;
				default:
					Log.e(tag, "unknown view type:" + getItemViewType(position));
					return null;
				}
				convertView1.setTag(holder);
			} 
			else {
				// Recycled row. A recycled PRI view may come from either a section or an order,
				// and the view type cannot tell them apart, so PRI rows are always inflated again
				// with a new holder. Market and option rows reuse the recycled view and its tagged
				// holder.
				switch (getItemViewType(position)) {
				case ORDER_PRI:
					holder = new ViewHolder();
					if(getItem(position).isSection()){
						convertView1 = getLayoutInflater().inflate(R.layout.open_position_pri_sectionrow, parent, false);
						UIHelper.injectViews(holder, convertView1);
					}
					else{
						convertView1 = getLayoutInflater().inflate(R.layout.open_position_pri_itemrow, parent, false);
						UIHelper.injectViews(holder, convertView1);
						UIHelper.localizeViews(convertView1, R.id.tvPosition, R.id.tvSession,
								R.id.tvTargetReturnTitle, R.id.tvInvestAmountTitle,
								R.id.tvLowerNTLTitle, R.id.tvUpperNTLTitle,
								R.id.tvExpiryDateTitle, R.id.tvProcessedDateTitle, R.id.btnRenew);
					}
					convertView1.setTag(holder);
					break;
				default:
					holder = (ViewHolder) convertView.getTag();
					convertView1 = convertView;
					break;
				}
			}

			if (open != null) {
				// The client code column is shown only when the user is an agent.
				holder.tvClientCode.setVisibility(bAgent ? View.VISIBLE : View.GONE);
				holder.tvProduct.setText(open.getsProductName());
				final FXOrderConsolidateItem item = open;
				// Tapping anywhere on the row opens PositionDetail for this order; the final copy
				// item is what the listener captures.
				holder.lytOpenPosition.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						positionDetail(item);
					}
				});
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
				}
			}
			else if (getItem(position) instanceof FXOrderConsolidateSectionItem) {
				FXOrderConsolidateSectionItem item = (FXOrderConsolidateSectionItem) getItem(position);
				holder.tvSectionTitle.setText(item.getTitle());
			}

			return convertView1;
		}

		private void bindMarketOrder(ViewHolder holder, final FXOrderConsolidateItem open) {
			FXConsolidateOrderModel openOrder = open.getOrder();
			// Pending-open orders have no fill yet, so the requested price replaces the open
			// price; a null formatted price shows the N/A text.
			BigDecimal openPrice = Helper.formatDecimal(openOrder.getNumOpenPrice(), open.getnDecimal());

			if(open.getOrder().isPendingOpen()){
				openPrice = Helper.formatDecimal(openOrder.getNumPrice(), open.getnDecimal());
			}

			holder.tvPrice.setText(openPrice == null ? t("N/A") : openPrice.toString());	

			BigDecimal floatingPL;
			// A back-dated snapshot carries its own floating P/L. In live mode the value is read
			// from feControlMgr by order ID, so it follows the P/L recalculation started in
			// onResume.
			if (bClientAccountBackDate) {
				floatingPL = openOrder.getNumFloatingPL();
			} 
			else {
				floatingPL = feControlMgr.getOrderFloatingPL(openOrder.getnID().longValue());
			}
			// Both paths are rounded to the calculation decimals of the branch currency.
			floatingPL = Helper.formatDecimal(floatingPL, feControlMgr.getBranchCurrency().getCalcDecimal().intValue());

			holder.tvOrder.setText(getOrderNumber(openOrder));
			holder.tvSide.setText(t(getSide(openOrder)));
			holder.tvSize.setText(openOrder.getnOutstandingSize().toString());
			// Two build flavours checked on AppContext pass R.color.labelColor as the colour
			// argument; all others pass null.
			UIHelper.setCurrencyField(holder.tvFloatingPLVal, floatingPL, AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);

			// The listener is attached even when the visibility check below ends up hiding the
			// button.
			holder.btnSettle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					settleOrder(open);
				}
			});

			// Settling is offered only in live mode, on a server that is not read-only, and only
			// for orders that are already open.
			if (!ServerProperties.getInstance().isReadOnly() && !bClientAccountBackDate &&
					!open.getOrder().isPendingOpen())
				holder.btnSettle.setVisibility(View.VISIBLE);
			else
				holder.btnSettle.setVisibility(View.GONE);
		}

		private void bindOptionOrder(ViewHolder holder, final FXOrderConsolidateItem open) {
			FXConsolidateOrderModel openOrder = open.getOrder();

			holder.tvOrder.setText(getOrderNumber(openOrder));
			holder.tvStatusValue.setText(getsOptionStatusDesc(openOrder));
			// Lot size is filled only for vanilla options with a known outstanding size; other
			// option types get null text.
			holder.tvLotSizeValue.setText(openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA &&
					openOrder.getnOutstandingSize() != null ? openOrder.getnOutstandingSize().toString() : null);
			holder.tvSide.setText(getSide(openOrder));
			holder.tvTenorValue.setText(open.getsTenor());
			// Which processed timestamp is returned depends on the server's combined SL/TP
			// setting, which is passed through to the order model.
			Timestamp dtProcessed = openOrder.getDtProcessed(AppContext.getServerProperties().isCombinedSLTPOrder());
			Timestamp dtOptionExpiry = openOrder.getDtOptionExpiry();
			BigDecimal numOptPremium = openOrder.getNumOptPremium(); 

			holder.tvProcessedDateValue.setText(dtProcessed != null ? FEConst.clientDateTimeFormat.format(dtProcessed) : null);
			holder.tvExpiryDateValue.setText(dtOptionExpiry != null ? FEConst.clientDateTimeFormat.format(dtOptionExpiry) : null);
			// Strike, like the other prices, is rounded half down to the order's own decimals; a
			// missing strike leaves the field empty.
			holder.tvStrikeValue.setText(openOrder.getNumStrikePrice() != null ?
					DecimalHelper.roundHalfDown(openOrder.getNumStrikePrice(),
							openOrder.getnDecimal()).toString() : null);
			// Payout is formatted as a percentage using the item's return-rate decimals.
			holder.tvPayoutRateValue.setText(openOrder.getnumPayoutRate() != null ? DecimalHelper.toPercentageFormat(openOrder.getnumPayoutRate(),
					open.getnReturnRateDecimal(), true) : null);

			if (numOptPremium != null)
				UIHelper.setCurrencyField(holder.tvOpenPremiumValue, numOptPremium, AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);

			UIHelper.setCurrencyField(holder.tvFloatingPLVal, open.getnumOptionFloatingPL(),
							AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null,
							null);

			holder.tvDeliveryTypeValue.setText(t(open.getsDelivery()));

			// Type 12 orders, pending-open orders, read-only servers and back-dated views get no
			// settle button. The row's weight sum is 3 with the button and 2.5 without, which
			// changes how the table row shares out its width.
			if (!ServerProperties.getInstance().isReadOnly() && !bClientAccountBackDate &&
					open.getOrder().getnOptionType().intValue() != 12 &&
					!open.getOrder().isPendingOpen()) {
				holder.btnSettle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						settleOrder(open);
					}
				});

				holder.btnSettle.setVisibility(View.VISIBLE);
				holder.trLastTwoRows.setWeightSum(3);
			} 
			else {
				holder.btnSettle.setVisibility(View.GONE);
				holder.trLastTwoRows.setWeightSum((float) 2.5);
			}
		}

		private void bindPRIOrder(ViewHolder holder, final FXOrderConsolidateItem open){
			FXConsolidateOrderModel openOrder = open.getOrder();

			// The position column shows the investment ID and the session column its sequence
			// number.
			holder.tvPositionValue.setText(open.getnInvestID().toString());
			holder.tvInvestSeqValue.setText(open.getnInvestSeq().toString());
			holder.tvStatusValue.setText(getsOptionStatusDesc(openOrder));
			Timestamp dtProcessed = openOrder.getDtProcessed(AppContext.getServerProperties().isCombinedSLTPOrder());
			Timestamp dtOptionExpiry = openOrder.getDtOptionExpiry();
			holder.tvProcessedDateValue.setText(dtProcessed != null ? FEConst.clientDateTimeFormat.format(dtProcessed) : null);
			holder.tvExpiryDateValue.setText(dtOptionExpiry != null ? FEConst.clientDateTimeFormat.format(dtOptionExpiry) : null);
			holder.tvTargetReturnValue.setText(openOrder.getnumPayoutRate() != null ? DecimalHelper.toPercentageFormat(openOrder.getnumPayoutRate(),
					open.getnReturnRateDecimal(), true) : null);
			holder.tvInvestAmountValue.setText(openOrder.getNumInvest() != null ? DecimalHelper.roundHalfDown(openOrder.getNumInvest(),
					openOrder.getnDecimal()).toString() : null);
			holder.tvUpperNTLValue.setText(openOrder.getNumHiTrigger() != null ? DecimalHelper.roundHalfDown(openOrder.getNumHiTrigger(),
					openOrder.getnDecimal()).toString() : null);
			holder.tvLowerNTLValue.setText(openOrder.getNumLoTrigger() != null ? DecimalHelper.roundHalfDown(openOrder.getNumLoTrigger(),
					openOrder.getnDecimal()).toString() : null);

			// Renewing is offered to clients only: agents, read-only servers, back-dated views,
			// non-renewable items and pending-open orders all hide the button.
			if (!bAgent && !ServerProperties.getInstance().isReadOnly() && !bClientAccountBackDate && open.is_bRenewable()&&
					!open.getOrder().isPendingOpen()) {
				holder.btnRenew.setVisibility(View.VISIBLE);
				holder.trLastTwoRows.setWeightSum(3);
				holder.btnRenew.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						renewOrder(open);
					}
				});
			} 
			else {
				holder.btnRenew.setVisibility(View.GONE);
				holder.trLastTwoRows.setWeightSum((float) 2.5);
			}
		}

		/**
		 * Pending-open orders, and orders without an open order number, show the N/A text instead
		 * of a number.
		 */
		private String getOrderNumber(FXConsolidateOrderModel openOrder) {
			String s;
			if (openOrder.isPendingOpen()) {
				s = t("N/A");
			}
			else {
				Integer nOrderCode = openOrder.getnOpenOrder();
				s = nOrderCode == null ? t("N/A") : Integer.toString(nOrderCode);
			}
			return s;
		}

		/**
		 * Builds the side label from up to three parts: an Open or Settle prefix, the side word,
		 * and for option orders the strategy. Each part is passed through t before it is joined
		 * with single spaces.
		 */
		private String getSide(FXConsolidateOrderModel openOrder) {
			StringBuilder result = new StringBuilder();
			// The prefix applies to non-option orders, to vanilla orders of the option order type,
			// and to binary orders. An outstanding, pending-open or SL/TP order reads Open, and
			// any other order reads Settle.
			if (!openOrder.isOption() || (openOrder.getnOptionType() != null && 
					((openOrder.getnOrderType() == FEConst.ORDER_TYPE_OPTION && openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA) ||
					openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_BINARY))) {
				if (openOrder.isOutstandingOrder() || openOrder.isPendingOpen() || openOrder.isSLTPOrder()) {
					result.append(t("Open") + " ");
				} else {
					result.append(t("Settle") + " ");
				}
			}

			// nSide 1 is the sell side, and any other value reads Buy; e.g. an outstanding
			// non-option order with nSide 1 gives the Open text, a space, then the Sell text.
			if (openOrder.getnSide().intValue() == 1) {
				result.append(t("Sell"));
			} else {
				result.append(t("Buy"));
			}

			// Vanilla orders of the option order type, binary orders and type 12 orders also get
			// their strategy text appended.
			if (openOrder.getnOptionType() != null && 
					((openOrder.getnOrderType() == FEConst.ORDER_TYPE_OPTION && openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA) ||
					openOrder.getnOptionType().intValue() == FXGenOptionPlan.N_BINARY ||
					openOrder.getnOptionType().intValue() == 12)) {
				result.append(" " + t(openOrder.getsStrategy()));
			}

			return result.toString();
		}

		public String getsOptionStatusDesc(FXConsolidateOrderModel openOrder) {
			String s = null;
			// Outstanding and SL/TP orders take their text from the option status type. If the
			// option type is null or the status code is unknown, s stays null and the field is
			// left blank.
			if ((openOrder.isOutstandingOrder() || openOrder.isSLTPOrder())) {
				if (openOrder.getnOptionType() != null) {
					FXGeneralOptionStatusType statusType = FXGeneralOptionStatusType.getOptionStatusType(openOrder.getnOptionStatusType());
					if (statusType != null) {
						// For type 12 the "Processing" text is chosen in two cases: the status is
						// EFFECTIVE and the local time is past expiry, or the outstanding size is
						// above zero and the status is not EFFECTIVE. Otherwise, and for every
						// other option type, the status type's own description is used.
						s = openOrder.getnOptionType().intValue() == 12 ? 
								(statusType.getnType() == FXGeneralOptionStatusType.EFFECTIVE.getnType() && 
								feControlMgr.getCurrentLocalTime().compareTo(openOrder.getDtOptionExpiry()) > 0 ? 
								RS.T("Processing") : 
								openOrder.getnOutstandingSize() != null 
								&& 
								openOrder.getnOutstandingSize().compareTo(new BigDecimal("0")) > 0 
								&& statusType.getnType() != FXGeneralOptionStatusType.EFFECTIVE.getnType() ? 
								RS.T("Processing"): 
								RS.T(statusType.getsDesc())) : 
								RS.T(statusType.getsDesc());
					}
				}
			}
			else{
				// Orders that are neither outstanding nor SL/TP show the order's own status
				// description.
				s = RS.T(openOrder.getsOrderStatusDesc()); 
			}
			return s;
		}
		
		/**
		 * One holder class serves every row layout; each bind method touches only the views that
		 * belong to its own layout.
		 */
		private class ViewHolder {
			@InjectView(R.id.lytOpenPosition) ViewGroup lytOpenPosition;
			@InjectView(R.id.tvClientCode) TextView tvClientCode;
			@InjectView(R.id.tvProduct) TextView tvProduct;
			@InjectView(R.id.tvPrice) TextView tvPrice;
			@InjectView(R.id.tvOrder) TextView tvOrder;
			@InjectView(R.id.tvSide) TextView tvSide;
			@InjectView(R.id.tvSize) TextView tvSize;
			@InjectView(R.id.tvFloatingPLVal) TextView tvFloatingPLVal;
			@InjectView(R.id.btnSettle) Button  btnSettle;
			@InjectView(R.id.tvLotSizeValue) TextView tvLotSizeValue;
			@InjectView(R.id.tvExpiryDateValue) TextView tvExpiryDateValue;
			@InjectView(R.id.tvStrikeValue) TextView tvStrikeValue;
			@InjectView(R.id.tvPayoutRateValue) TextView tvPayoutRateValue;
			@InjectView(R.id.tvOpenPremiumValue) TextView tvOpenPremiumValue;
			@InjectView(R.id.tvStatusValue) TextView tvStatusValue;
			@InjectView(R.id.tvDeliveryTypeValue) TextView tvDeliveryTypeValue;
			@InjectView(R.id.tvProcessedDateValue) TextView tvProcessedDateValue;
			@InjectView(R.id.tvPositionValue) TextView tvPositionValue;
			@InjectView(R.id.tvInvestSeqValue) TextView tvInvestSeqValue;
			@InjectView(R.id.tvTargetReturnValue) TextView tvTargetReturnValue;
			@InjectView(R.id.tvInvestAmountValue) TextView tvInvestAmountValue;
			@InjectView(R.id.tvLowerNTLValue) TextView tvLowerNTLValue;
			@InjectView(R.id.tvUpperNTLValue) TextView tvUpperNTLValue;
			@InjectView(R.id.btnRenew) Button btnRenew;
			@InjectView(R.id.tvSectionTitle) TextView tvSectionTitle;
			@InjectView(R.id.trLastTwoRows) TableRow trLastTwoRows;
			@InjectView(R.id.tvTenorValue) TextView tvTenorValue;	
		}
	}

	/**
	 * Created during field initialisation on the activity's thread, so handleMessage runs there.
	 * msg.what carries an OrderStatus ordinal and is mapped back through values(), so the enum
	 * order must match the values that are sent. Both statuses lead to the same full
	 * refreshPosition.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (OrderStatus.values()[msg.what]) {
			case ORDER_LIST_CHANGE:
			case ORDER_PL_CHANGE:
				refreshPosition();
				break;
			}
		}
	};

	enum OrderStatus {
		ORDER_LIST_CHANGE, ORDER_PL_CHANGE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_position);

		injectViews();
		localizeViews(R.id.tvEmpty, R.id.btnHedgeSettle);

		parent = (TabGroupActivity) getParent();
		ac = getApp();
		feControlMgr = ac.getFEControlMgr();

		// A client code together with a date in the intent switches the screen to back-dated mode.
		sClientCode = getIntent().getStringExtra("com.zalrilio.sClientCode");
		String sDate = getIntent().getStringExtra("com.zalrilio.openPositionDate");
		if (sDate != null) {
			// Parsed as month/day/year. A missing or unparsable date leaves date null, which keeps
			// the screen in live mode even when a client code is present.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			try {
				date = formatter.parse(sDate);
			} 
			catch (ParseException e) {
				date = null;
			}
		}
		bClientAccountBackDate = (sClientCode != null && date != null);

		bAgent = ac.getUserInfo().getIsAgent();
		ServerProperties serverProperties = ServerProperties.getInstance();
		boolean isReadOnly = serverProperties.isReadOnly();

		if (isReadOnly)
			btnHedgeSettle.setVisibility(View.GONE);

		// The adapter is wired to listOpenPosListing before any refresh can fill it.
		adapter = new OpenPositionAdapter(this);
		setListAdapter(adapter);

		// The list starts sorted by DATE, overriding whatever order another instance left on the
		// shared comparator.
		fxOrderConsolidateComparator.setOrder(FXOrderConsolidateComparator.Order.DATE);

		btnPRIFullRecordShow.setText(t("Show Full Record"));
		// In live mode the button's tag holds the next order to apply, PRODUCT, while the list
		// itself starts sorted by DATE; back-dated mode hides the whole control row instead.
		if (!bClientAccountBackDate) {
			btnSortBy.setText(t("Sort by Product"));
			btnSortBy.setTag(FXOrderConsolidateComparator.Order.PRODUCT);
		} 
		else {
			lytControl.setVisibility(View.GONE);
		}
		// Agents consider every product parameter, clients only those with their own user code.
		// Each flag is checked only until it becomes true, and the loop stops once all five are
		// true; e.g. a first parameter that supports everything ends the scan after one pass.
		List<FXClientProductParam> productParamList = feControlMgr.getProductParamList();
		for(int i = 0; i < productParamList.size(); i++){
			FXClientProductParam cpp = productParamList.get(i);
			if (feControlMgr.getControlMgr().getIsAgent() || cpp.getClientCode().equals(ac.getUserInfo().getUserCode())) {
				if(!isAllowTradeDNTPRIOption)
					isAllowTradeDNTPRIOption = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_PRI);
				if(!isAllowTradeDNTShortBinaryOption)
					isAllowTradeDNTShortBinaryOption = feControlMgr.isProductSupportOption(cpp, 12);
				if(!isAllowBinary)
					isAllowBinary = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_BINARY);
				if(!isAllowVanilla)
					isAllowVanilla = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_VANILLA);
				if(!isAllowTradeFX)
					isAllowTradeFX = feControlMgr.isProductSupportFX(cpp);

				if(isAllowTradeDNTPRIOption  && isAllowTradeDNTShortBinaryOption
						&& isAllowBinary  &&  isAllowVanilla && isAllowTradeFX)
					break;
			}
		}

		// Must come after the scan, since the spinner entries are built from the flags it sets.
		prepareSelectedOrderProductTypes();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume: live mode unregisters the listener and stops P/L recalculation, so no
		// callbacks arrive while the screen is hidden.
		if (!bClientAccountBackDate) {
			feControlMgr.removeOrderListListener(this);
			feControlMgr.stopRefreshPLCalc();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the manual flag makes the resume refresh run without a progress dialog. The
		// queued ORDER_LIST_CHANGE rebuilds the rows from current data, and invalidateViews
		// redraws them in both modes.
		bManualRefresh = false;
		if (!bClientAccountBackDate) {
			feControlMgr.addOrderListListener(this);
			feControlMgr.startRefreshPLCalc();
			mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
		}
		getListView().invalidateViews();
	}

	@Override
	public void onOrderListChange() {
		// Callbacks from feControlMgr only reset the manual flag and queue a message, so the
		// refresh itself runs on the handler's thread without a dialog.
		bManualRefresh = false;
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	@Override
	public void onOrderPLChange() {
		bManualRefresh = false;
		mHandler.sendEmptyMessage(OrderStatus.ORDER_PL_CHANGE.ordinal());
	}

	/**
	 * Chooses the refresh method for the selected type. Before any spinner selection the type is
	 * -1, which falls through to the general option branch.
	 */
	private void refreshPosition() {	 
		if (nSelectedOptionType == 101) {
			List<FXOrderConsolidate> newOrderList = getOutstandingOrderList(feControlMgr.getOpenOrderFXList());
			// This boolean is passed on as fullUpdate and is true when the filtered new list does
			// not equal listOpenPosListing. A differing list rebuilds every row, and an equal one
			// only updates existing rows in place.
			boolean shouldSkipCopying = newOrderList.equals(listOpenPosListing) ? false : true;
			refreshOpenOrderOutstanding(shouldSkipCopying, newOrderList);
		} 
		else if (nSelectedOptionType == FXGenOptionPlan.N_PRI) {
			List<FXOrderConsolidate> newOrderList = getOutstandingOrderList(feControlMgr.getOpenOrderGenOptionList(nSelectedOptionType));
			boolean shouldSkipCopying = (newOrderList.equals(listOpenPosListing) ? false : true);
			refreshOpenOrderPRI(shouldSkipCopying, newOrderList);
		} 
		else {
			List<FXOrderConsolidate> newOrderList = getOutstandingOrderList(feControlMgr.getOpenOrderGenOptionList(nSelectedOptionType));
			boolean shouldSkipCopying = (newOrderList.equals(listOpenPosListing) ? false : true);
			refreshOpenOrderGenOption(shouldSkipCopying, newOrderList);
		}

		// A manual refresh wraps updateOpenPosition in a task whose background step does nothing,
		// only so a cancellable progress dialog shows around it; otherwise updateOpenPosition runs
		// straight away.
		if (bManualRefresh) {
			new ASAsyncTask() {
				Throwable t;

				@Override
				protected void onPreExecute() {
					showProgressDialog(getParent(), null, null, new DialogInterface.OnCancelListener() {    					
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
					updateOpenPosition();
					hideProgressDialog();
				}
			}.execute();
		}
		else {
			updateOpenPosition();
		}
	}

	private void positionDetail(FXOrderConsolidateItem open) {
		// The order goes in as an extra, and the detail screen is started through the parent tab
		// group as a child activity.
		Intent intent = new Intent(this, PositionDetail.class);
		intent.putExtra("com.zalrilio.FXOrderConsolidate", open.getOrder());
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}

	private void settleOrder(FXOrderConsolidateItem open) {
		Intent intent;
		// Option orders go to FXOrderCloseGenOption and all others to SettleOrder; both receive
		// the order under the same extra key.
		if (open.getOrder().isOption()) {
			intent = new Intent(this, FXOrderCloseGenOption.class);
		} 
		else {
			intent = new Intent(this, SettleOrder.class);
		}
		intent.putExtra("com.zalrilio.FXOrderConsolidate", open.getOrder());
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}

	private void renewOrder(FXOrderConsolidateItem open) {
		// Renewing opens the OpenOrder screen pre-filled from the selected order.
		Intent intent = new Intent(this, OpenOrder.class);
		intent.putExtra("com.zalrilio.FXOrderConsolidate", open.getOrder());
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}

	private void updateOpenPosition() {
		// The reset to false holds for every type, but btnHedgeSettle's enabled state is updated
		// only for FX (101). A null record list also leaves the flag false.
		bHedgeSettle = false;

		if (nSelectedOptionType == 101) {
			
			List<FXOrderOpen> fxOnlyList = feControlMgr.getOpenPositionRecord();
			if(fxOnlyList != null){
				if (bAgent) {
					bHedgeSettle = agentHedgeSettle(fxOnlyList);
				} 
				else {
					bHedgeSettle = clientHedgeSettle(fxOnlyList);
				}
			}
			// Wrapped in runOnUiThread because updateOpenPosition is also reached from task
			// callbacks; on the UI thread the runnable runs at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnHedgeSettle.setEnabled(bHedgeSettle);
				}
			});
		}
		reorderList();
	}

	private void reorderList() {
		// PRI lists are not sorted here because refreshOpenOrderPRI has already sorted them and
		// interleaved section rows, which a sort would separate from their orders.
		if (nSelectedOptionType != FXGenOptionPlan.N_PRI) {
			Collections.sort((List) listOpenPosListing, fxOrderConsolidateComparator);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((OpenPositionAdapter)getListAdapter()).notifyDataSetChanged();

				// tvEmpty is toggled only after a type is selected, so no empty message appears
				// before the spinner has a value.
				if (nSelectedOptionType != -1) {
					tvEmpty.setVisibility(getListAdapter().isEmpty() ? View.VISIBLE: View.INVISIBLE);
				}
			}
		});

	}

	private void hedgeSettle() {
		// Sends whichever of mAgentHedgeSettle or mClientHedgeSettle the last FX
		// updateOpenPosition stored; that value may be null.
		Intent intent = new Intent(parent, HedgeSettleSelection.class);
		if (bAgent) {
			intent.putExtra("com.zalrilio.AgentHedgeSettle", (Serializable)mAgentHedgeSettle);
		} 
		else {
			intent.putExtra("com.zalrilio.ClientHedgeSettle", (Serializable)mClientHedgeSettle);
		}
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}

	private boolean agentHedgeSettle(List<FXOrderOpen> openList) {
		boolean z = false;
		// FXCalcWorker groups the open records into product lists keyed by client code.
		Map<String, List<Integer>> clientHedgeMap = FXCalcWorker.getHedgeSettleMap(openList);
	
		if (clientHedgeMap.size() == 0) {
			mAgentHedgeSettle = null;
		} 
		else {
			// Only activated clients present in the hedge map are copied, in the activated list's
			// order. The result is true once both the map and the activated list are non-empty,
			// whatever number of clients was copied.
			List<String> activatedClientList = ac.getTradeMgr().getActivatedClientList();

			if (activatedClientList == null || activatedClientList.size() == 0) {
				mAgentHedgeSettle = null;
			} 
			else {
				Map<String, List<Integer>> clientProductMap = new LinkedHashMap<String, List<Integer>>(activatedClientList.size());
				for (String sClientCode : activatedClientList) {
					List<Integer> productList = clientHedgeMap.get(sClientCode);
					if (productList != null) {
						// Deduplicates in place while keeping the first-seen order, e.g. [4, 7, 4]
						// becomes [4, 7]; the list object held by the hedge map itself is
						// modified.
						Set<Integer> productSet = new LinkedHashSet<Integer>(productList);
						productList.clear();
						productList.addAll(productSet);

						clientProductMap.put(sClientCode, productList);
					}
				}

				mAgentHedgeSettle = clientProductMap;
				z = true;
			}
		}
		return z;
	}

	private boolean clientHedgeSettle(List<FXOrderOpen> openList) {
		boolean z;
		Map<String, List<Integer>> clientHedgeMap = FXCalcWorker.getHedgeSettleMap(openList);

		if (clientHedgeMap.size() == 0) {
			mClientHedgeSettle = null;
			z = false;
		} 
		else {
			// Uses the entry for the signed-in user's code, and any non-empty hedge map makes the
			// result true.
			String sClientCode = ac.getUserInfo().getUserCode();
			List<Integer> productList = clientHedgeMap.get(sClientCode);
			// Same in-place deduplication as for agents, keeping the first-seen product order.
			Set<Integer> productSet = new LinkedHashSet<Integer>(productList);
			productList.clear();
			productList.addAll(productSet);

			mClientHedgeSettle = productList;
			z = true;
		}
		return z;
	}

	public void btnHedgeSettle_onClick(View v) {
		hedgeSettle();
	}

	public void ibtnRefresh_onClick(View v) {
		// Marks the refresh as manual so refreshPosition shows its progress dialog; back-dated
		// mode has no live data and fetches the record from the server again.
		bManualRefresh = true;
		if (!bClientAccountBackDate) {
			mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
		} 
		else {
			new GetOpenPositionRecordTask().execute();
		}
	}

	public void btnSortBy_onClick(View v) {
		// The tag holds the order this click applies. After sorting, the tag and text switch to
		// the other order; e.g. the first click in live mode sorts by product, and the button then
		// offers date.
		Button btn = (Button) v;
		fxOrderConsolidateComparator.setOrder((FXOrderConsolidateComparator.Order) btn.getTag());
		reorderList();

		if (btn.getTag() == FXOrderConsolidateComparator.Order.PRODUCT) {
			btn.setText(t("Sort by Date"));
			btn.setTag(FXOrderConsolidateComparator.Order.DATE);
		} 
		else {
			btn.setText(t("Sort by Product"));
			btn.setTag(FXOrderConsolidateComparator.Order.PRODUCT);
		}
	}

	public void btnPRIFullRecordShow_onClick(View v){
		// Flips between the latest-session view and the full view, then forces a full PRI rebuild
		// with a null list, so refreshOpenOrderPRI fetches from feControlMgr and applies the new
		// isShowAllPRI.
		Button btn = (Button) v;

		if (!isShowAllPRI) {
			btn.setText(t("Hide Full Record"));
			isShowAllPRI = true;
		} 
		else { 
			btn.setText(t("Show Full Record"));
			isShowAllPRI = false;
		}

		refreshOpenOrderPRI(true, null);
	}

	private List<FXOrderConsolidate> getOutstandingOrderList(List<FXOrderConsolidate> orderList){
		// Keep outstanding and SL/TP orders, and pending-open orders when consolidated positions are shown
		List<FXOrderConsolidate> outstandingOrderList = new ArrayList<FXOrderConsolidate>();

		// A null input yields an empty list; the pending-open test reads the server setting on
		// every element.
		if(orderList!=null){				
			for(int i = 0; i < orderList.size(); i++){
				if(orderList.get(i).isOutstandingOrder() ||	orderList.get(i).isSLTPOrder() || 
						(orderList.get(i).isPendingOpen() && AppContext.getServerProperties().isShowConsolidatedPosition()) )
				{
					outstandingOrderList.add(orderList.get(i));		
				}
			}	
		}

		return outstandingOrderList;
	}

	private List<FXOrderConsolidate> getLatestPRISession(List<FXOrderConsolidate> orderList){
		// Get latest PRI session of each unique investment ID
		List<FXOrderConsolidate> latestPRISessionList = new ArrayList<FXOrderConsolidate>();

		if(orderList != null){
			// Keeps the input order. For (ID 7, seq 1), (ID 9, seq 2), (ID 7, seq 3) the result is
			// [(7, seq 3), (9, seq 2)]. A replaced entry keeps the slot of the first order seen
			// for its ID, and an equal sequence keeps the earlier order.
			for(int i = 0; i < orderList.size(); i++){
				boolean isInvestFound = false;
				FXOrderConsolidate checkingOrder = orderList.get(i);		

				for(int j = 0; j < latestPRISessionList.size(); j++){
					// Same investment found, check investment sequence
					if(latestPRISessionList.get(j).getnInvestID() == checkingOrder.getnInvestID()){
						isInvestFound = true;

						if(checkingOrder.getnInvestSeq() > latestPRISessionList.get(j).getnInvestSeq()){
							latestPRISessionList.set(j, checkingOrder); // Replace 
						}
						break;	
					}
				}

				// No such investment ID in the list, add to the list
				if(!isInvestFound){
					latestPRISessionList.add(checkingOrder);
				}
			}
		}

		return latestPRISessionList;
	}

	private void setPRIShowAll(boolean isShowAllPRI){
		this.isShowAllPRI = isShowAllPRI;
		onOrderListChange();
	}

	private void refreshPositionList(final ArrayList<FXOrderItem> itemList){
		// The swap is posted to the UI thread because the adapter reads listOpenPosListing there,
		// and on the UI thread runOnUiThread runs it immediately. The list object is refilled
		// rather than replaced, so the adapter keeps seeing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listOpenPosListing.clear();
				listOpenPosListing.addAll(itemList);
			}
		});
	}

	/**
	 * With fullUpdate every row is rebuilt from newOrderList; otherwise matching rows are updated
	 * in place and no row is ever added or removed. A null newOrderList is fetched from
	 * feControlMgr.
	 */
	private synchronized void refreshOpenOrderOutstanding(boolean fullUpdate, List<FXOrderConsolidate> newOrderList) {
		try{
			// The refresh methods are synchronized, so a refresh from another thread waits for the
			// running one instead of being dropped. The flag is cleared on both the normal path and
			// the exception path, and exceptions are logged, so one failed refresh does not block
			// later ones.
			if (!isFXRefreshing) {
				isFXRefreshing = true;

				if (newOrderList == null) {
					newOrderList = feControlMgr.getOpenOrderFXList();
				}

				if (fullUpdate) {					
					ArrayList<FXOrderItem> itemList = new ArrayList<FXOrderItem>();

					int i = 0;
					// The index given to each item is its position in newOrderList, not in
					// itemList, so orders dropped by the filter leave gaps.
					for (; i < newOrderList.size(); i++) {
						FXOrderConsolidate order = newOrderList.get(i);
						if(order.isOutstandingOrder() || order.isSLTPOrder()
								||(order.isPendingOpen() && AppContext.getServerProperties().isShowConsolidatedPosition()))
						{
							FXOrderConsolidateItem item = new FXOrderConsolidateItem(order, i, feControlMgr, bAgent);				
							itemList.add(item);
						}
					}					
					refreshPositionList(itemList);
				}
				else {
					// In-place update: each new order is compared with the displayed rows using
					// the rule for its category, and only the first matching row is updated; new
					// orders with no matching row are ignored.
					ArrayList<FXOrderItem> itemList =  listOpenPosListing;

					for(FXOrderConsolidate opi : newOrderList) {
						// to find if the current openpositioniditem is in newly loaded orderlist

						int i = 0;

						for(; i < itemList.size(); i++) {
							FXOrderConsolidateItem listerOPI = (FXOrderConsolidateItem)itemList.get(i);
							boolean shouldUpdate = false;

							// Limit orders match the row's limit ID against the order's limit-open
							// ID. Limit-settle and SL/TP orders need both the order ID and the
							// limit-stop ID, open-side orders match on ID alone, and close-side
							// orders need both ID and settle ID.
							if(listerOPI.getOrder().isLimitOrder() &&
									opi.isLimitOrder()){
								if(listerOPI.getnLimitID() == opi.getnLimitOpenID())
									shouldUpdate = true;
							}
							else if(listerOPI.getOrder().isLimitSettle() &&
									opi.isLimitSettle()){
								if(listerOPI.getnID() == opi.getnID().longValue() &&
										listerOPI.getnLimitID() == opi.getnLimitStopID())
									shouldUpdate = true;
							}
							else if(listerOPI.getOrder().isSLTPOrder() &&
									opi.isSLTPOrder()){
								if(listerOPI.getnID() == opi.getnID().longValue() &&
										listerOPI.getnLimitID() == opi.getnLimitStopID())
									shouldUpdate = true;
							}
							else if( (listerOPI.getOrder().isPendingOpen() || 
									listerOPI.getOrder().isOutstandingOrder() || 
									listerOPI.getOrder().isSLTPOrder() ) &&
									(opi.isPendingOpen() || 
											opi.isOutstandingOrder() ||
											opi.isSLTPOrder())){
								if(listerOPI.getnID() == opi.getnID().longValue())
									shouldUpdate = true;
							}
							else if((listerOPI.getOrder().isPendingClose() || listerOPI.getOrder().isClose() )&&
									(opi.isPendingClose() || opi.isClose())){
								if(listerOPI.getnID() == opi.getnID().longValue() &&
										listerOPI.getnSettleID() == opi.getnSettleID())
									shouldUpdate = true;
							}

							if(shouldUpdate) {
								//If found then update
								listerOPI.UpdateWithOpenOrder(opi, itemList.indexOf(listerOPI));
								break;
							}
						}						
					}
				}				
			}			
			isFXRefreshing = false;
		}
		catch(Exception e){
			isFXRefreshing = false;
			Log.e(tag, "Failed to refresh FX outstanding orders", e);
		}
	}

	private synchronized void refreshOpenOrderGenOption(boolean fullUpdate, List<FXOrderConsolidate> newOrderList) {
		try{
			if (!isOptionRefreshing) {
				isOptionRefreshing = true;

				if (newOrderList == null) {
					newOrderList = feControlMgr.getOpenOrderGenOptionList(nSelectedOptionType);
				}			

				if (fullUpdate) {					
					ArrayList<FXOrderItem> itemList = new ArrayList<FXOrderItem>();

					for (int i = 0; i < newOrderList.size(); i++) {
						FXOrderConsolidate order = newOrderList.get(i);
						// Besides the open-side filter, an order must be an option, be in
						// nMarketCode's market when one is set, and have an option type equal to
						// the selected type.
						if((order.isOption()) &&
								(order.isOutstandingOrder() || order.isSLTPOrder() || 
										(order.isPendingOpen() && AppContext.getServerProperties().isShowConsolidatedPosition()))
								&& (nMarketCode == null ? true : order.getnMarketCode() == nMarketCode.intValue()))
						{
							
							FXOrderConsolidateItem item  = new FXOrderConsolidateItem(newOrderList.get(i), i, feControlMgr, bAgent);		
							if(order.getOptionType().intValue() == nSelectedOptionType){
								itemList.add(item);
							}
						}
					}
					refreshPositionList(itemList);
				}
				else {
					ArrayList<FXOrderItem> itemList = listOpenPosListing;

					for(FXOrderConsolidate opi : newOrderList) {
						// to find if the current openpositioniditem is in newly loaded orderlist

						int i = 0;

						for(; i < itemList.size(); i++) {
							FXOrderConsolidateItem listerOPI = (FXOrderConsolidateItem)itemList.get(i);

							// A row matches when the order numbers are equal or the ticket numbers
							// are equal; a null on either side skips that key.
							if ((listerOPI.getnOrder() != null && opi.getnOrder() != null
									&&listerOPI.getnOrder().compareTo(opi.getnOrder()) == 0)
									|| (listerOPI.getnTicket() != null && opi.getnTicket() != null
									&& listerOPI.getnTicket().compareTo(opi.getnTicket()) == 0)){
								//If found then update
								listerOPI.UpdateWithOpenOrder(opi, itemList.indexOf(listerOPI));
								break;
							}	
						}						
					}
				}			
			}
			isOptionRefreshing = false;
		}
		catch(Exception e){
			isOptionRefreshing = false;
			Log.e(tag, "Failed to refresh option outstanding orders", e);
		}
	}

	private synchronized void refreshOpenOrderPRI(boolean fullUpdate, List<FXOrderConsolidate> newOrderList) {
		try{
			if (!isPRIRefreshing) {
				isPRIRefreshing = true;

				// The latest-session filter is applied only when this method fetches the list
				// itself; when a caller passes a list, filtering is up to the caller, as in
				// GetOpenPositionRecordTask.
				if (newOrderList == null) {
					newOrderList = feControlMgr.getOpenOrderGenOptionList(FXGenOptionPlan.N_PRI);
					if(!isShowAllPRI){
						// Keep only the latest session of each investment
						newOrderList = getLatestPRISession(newOrderList);
					}
				}

				if (fullUpdate) {
					// Sorting first fixes the order in which investment IDs and option
					// descriptions enter the linked maps below, and that becomes the display
					// order.
					Collections.sort(newOrderList, fxOrderConsolidatePRIComparator);

					ArrayList<FXOrderItem> itemList = new ArrayList<FXOrderItem>();

					if(!isShowAllPRI){
						/** Display only the latest PRI order of each investment, each under its own section **/
						Map<Integer, FXOrderConsolidateItem> latestDNTList = new LinkedHashMap<Integer, FXOrderConsolidateItem>();
						List<Integer> latestDNTInvestIDList = new ArrayList<Integer>();									
						// latestDNTList keeps one item per investment ID in first-seen order and
						// replaces it only with a higher sequence; e.g. (7, seq 1), (9, seq 2),
						// (7, seq 3) gives 7 → seq 3 and 9 → seq 2. Each kept item is then emitted
						// after its own section row titled with its option description.
						for(int i = 0; i < newOrderList.size(); i++){
							FXOrderConsolidate order = newOrderList.get(i);
							if(order.isPRI() &&
									(order.isOutstandingOrder() || order.isSLTPOrder() || 
											(order.isPendingOpen() && AppContext.getServerProperties().isShowConsolidatedPosition()))
									&& (nMarketCode == null ? true : order.getnMarketCode() == nMarketCode.intValue()))
							{
								
								FXOrderConsolidateItem item = new FXOrderConsolidateItem(newOrderList.get(i), i, feControlMgr, bAgent);

								if(!latestDNTInvestIDList.contains(item.getnInvestID())){
									latestDNTInvestIDList.add(item.getnInvestID()); // Add this investment ID 
								}

								// Add into list
								if(latestDNTList.keySet().contains(item.getnInvestID())){						
									FXOrderConsolidateItem currentLatestOrder = latestDNTList.get(item.getnInvestID());

									if(currentLatestOrder != null){
										// Check and insert latest order/session for outstanding orders
										if(item.getnInvestSeq().compareTo(currentLatestOrder.getnInvestSeq()) > 0){
											latestDNTList.put(item.getnInvestID(), item);
										}
									}
								}
								else{
									latestDNTList.put(item.getnInvestID(), item);
								}
							}
						}

						for(FXOrderConsolidateItem item:latestDNTList.values()){
							itemList.add(new FXOrderConsolidateSectionItem(item.getsOptionDesc()));
							itemList.add(item);							
						}
					}
					else{
						/** Group all PRI orders under their option description **/
						Map<String, List<FXOrderConsolidateItem>> dictPRIChildList = new LinkedHashMap<String, List<FXOrderConsolidateItem>>();
						for(int i = 0; i < newOrderList.size(); i++){
							FXOrderConsolidate order = newOrderList.get(i);
							// Unlike the latest-session branch, this filter does not admit
							// pending-open orders.
							if(order.isPRI() && (order.isOutstandingOrder() || order.isSLTPOrder()) 
									&& (nMarketCode == null ? 
									true : order.getnMarketCode() == nMarketCode.intValue()))
							{
								FXOrderConsolidateItem item = new FXOrderConsolidateItem(newOrderList.get(i), i, feControlMgr, bAgent);

								// Add into dictPRIChildList
								List<FXOrderConsolidateItem> priChildList = dictPRIChildList.get(item.getsOptionDesc());
								// Orders sharing an option description collect under one section
								// row, and both sections and their orders keep their sorted order.
								if(priChildList == null){
									priChildList = new ArrayList<FXOrderConsolidateItem>();
									dictPRIChildList.put(item.getsOptionDesc(), priChildList);
								}
								priChildList.add(item);
							}
						}

						for(String sOptionDesc : dictPRIChildList.keySet()){
							itemList.add(new FXOrderConsolidateSectionItem(sOptionDesc));
							for(FXOrderConsolidateItem orderItem : dictPRIChildList.get(sOptionDesc)){
								itemList.add(orderItem);
							}
						}
					}

					refreshPositionList(itemList);
				}
				else {
					ArrayList<FXOrderItem> itemList =  listOpenPosListing;

					for(FXOrderConsolidate opi : newOrderList) {
						// to find if the current openpositioniditem is in newly loaded orderlist

						int i = 0;

						for(; i < itemList.size(); i++) {
							// Section rows are skipped, since only order rows can match an
							// incoming order.
							if(itemList.get(i) instanceof FXOrderConsolidateItem){
								FXOrderConsolidateItem listerOPI = (FXOrderConsolidateItem)itemList.get(i);

								
								if ((listerOPI.getnOrder() != null && opi.getnOrder() != null
										&&listerOPI.getnOrder().compareTo(opi.getnOrder()) == 0)
										|| (listerOPI.getnTicket() != null && opi.getnTicket() != null
										&& listerOPI.getnTicket().compareTo(opi.getnTicket()) == 0)){
									//If found then update
									listerOPI.UpdateWithOpenOrder(opi, itemList.indexOf(listerOPI));
									break;
								}	
							}
						}						
					}
				}			
			}
			isPRIRefreshing = false;
		}
		catch(Exception e){
			isPRIRefreshing = false;
			Log.e(tag, "Failed to refresh PRI outstanding orders", e);
		}
	}
	/**
	 * Started only in back-dated mode, where date is known to be non-null. It fetches the
	 * consolidated record for sClientCode from that date, then on the UI thread extracts the
	 * orders for the selected type and performs a full rebuild.
	 */
	private class GetOpenPositionRecordTask extends ASAsyncTask {
		private Throwable t;
		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse result;
			try {
				Calendar startDate = Calendar.getInstance();
				startDate.setTimeInMillis(date.getTime());
				result = ac.getTradeMgr().getConsolidateOpenPositionRecord(sClientCode, startDate.getTime());
			} 
			catch (Throwable t) {
				result = null;
				this.t = t;
			}
			return result;
		}
		@Override
		protected void onPostExecute(FXResponse result) {
			if (t != null) {
				Log.e(tag, "Error in getOpenPositionRecord", t);
				showErrorInDialog(t, parent);
			}
			if(result!=null){
				
				// The FX extraction passes -1 as the option type, while the other branches pass
				// the selected type.
				if(nSelectedOptionType == 101){
					List<FXOrderConsolidate> newOrderList = UtilWorker.extractOrderConsolidate(
							(List)result.getResponseObj(), true, false, false, -1, false);
					refreshOpenOrderOutstanding(true, newOrderList);
				}
				else if (nSelectedOptionType == FXGenOptionPlan.N_PRI) {
					List<FXOrderConsolidate> newOrderList = UtilWorker.extractOrderConsolidate(
							(List)result.getResponseObj(), false, false, false, nSelectedOptionType, false); 
					
					// Filtered here because refreshOpenOrderPRI only filters lists it fetches
					// itself.
					if(!isShowAllPRI){
						// Keep only the latest session of each investment
						newOrderList = getLatestPRISession(newOrderList);
					}
					
					refreshOpenOrderPRI(true, newOrderList);
				}
				else{
					List<FXOrderConsolidate> newOrderList = UtilWorker.extractOrderConsolidate(
							(List)result.getResponseObj(), false, false, false, nSelectedOptionType, false);
					refreshOpenOrderGenOption(true, newOrderList);
				}
				
				// After the rebuild, updateOpenPosition recomputes hedge availability for FX,
				// sorts, and notifies the adapter.
				updateOpenPosition();
			}

		}
	}
	
	@Override
	public void OnTimerSecondUpdated(Date serverTime, Date localTime) {
	}
	private void prepareSelectedOrderProductTypes(){
		// super.onPostExecute hides the dialog and reports any error; the spinner is built only
		// when a list came back.
		new OrderProductTypeInitTask(getParent()) {
			@Override
			protected void onPostExecute(List<OrderProductType> result) {
				super.onPostExecute(result);
				if (result != null){
					initOrderTypeSpinner(getParent(), result);
				}
			}
		}.execute();
	}
	
	/**
	 * Builds the spinner entries from the permission flags set in onCreate. Each entry pairs a
	 * type code with a label, and the order of the checks is the order of the spinner.
	 */
	private class OrderProductTypeInitTask extends AsyncTask<Void, Void, List<OrderProductType>> {
		
		private static final String tag = "OrderProductTypeInitTask";
		private final Context context;
		private ProgressDialog progressDialog;
		private Throwable t;

		public OrderProductTypeInitTask(Context context) {
			// Used for both the progress dialog and the error dialog.
			this.context = context;
		}
		
		@Override
		protected List<OrderProductType> doInBackground(Void... params) {		
			List<OrderProductType> orderProductTypes = new ArrayList<OrderProductType>(); 
		
			try{

				// 101 is the type code the rest of the screen tests for FX.
				if(isAllowTradeFX)
					orderProductTypes.add(new OrderProductType(101, RS.T("CFD-Tab")));

				if(isAllowTradeDNTPRIOption)
					orderProductTypes.add(new OrderProductType(11, RS.T("PRI")));

				if(isAllowTradeDNTShortBinaryOption)
					orderProductTypes.add(new OrderProductType(12, RS.T("Short Binary")));

				if(isAllowBinary)
					orderProductTypes.add(new OrderProductType(8, RS.T("Long Binary")));

				if(isAllowVanilla)
					orderProductTypes.add(new OrderProductType(2, RS.T("Option-Tab")));
			}
			catch(Throwable t){
				this.t = t;
				orderProductTypes = null;
			}                        
			return orderProductTypes;
		}
		
		@Override
		protected void onPreExecute() {			
			showProgressDialog(context, RS.T("Order Type Init"), null, null);

		}

		@Override
		protected void onPostExecute(List<OrderProductType> result) {
			hideProgressDialog();
			if (t != null) {
				Log.e(tag, "Error in Short Term Init", t);
				showErrorInDialog(t, context);
			}
		}

		/**
		 * The dialog is kept in this task's field so hideProgressDialog dismisses the same
		 * instance. It can be cancelled only when a listener is given; with no message, the text
		 * depends on the build flavour checked on AppContext. A failure to show is logged instead
		 * of thrown.
		 */
		public void showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener listener) {
			progressDialog = new ProgressDialog(context);
			if (title != null)
				progressDialog.setTitle(title);
			if (message != null)
				progressDialog.setMessage(message);
			else if (AppContext.isHorizon() || AppContext.isTradesquare()) { 
				progressDialog.setMessage(RS.T("Processing"));
			}
			else
				progressDialog.setMessage(RS.T("Waiting") + "...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(listener != null);
			if (listener != null) {
				progressDialog.setOnCancelListener(listener);
			}

			try {
				progressDialog.show();
			} 
			catch (Throwable t) {
				Log.e(tag, "Failed to show progress dialog", t);
			}
		}

		public void hideProgressDialog() {
			// Dismisses only a dialog that is showing and then clears the field, so repeated calls
			// do nothing.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} 
				catch (Throwable t) {
					Log.e(tag, "Failed to dismiss progress dialog", t);
				}
				progressDialog = null;
			}
		}

		public String getDisplayError(Throwable t) {
			// Connection and session failures map to the network failure key, process failures to
			// the system busy key, and anything else to the generic error key.
			return (t instanceof FXConnectionException || t instanceof FXSessionException) ? RS.T("Network Failure")
					: (t instanceof FXProcessException) ? RS.T("Err_System_Busy") : RS.T("Error");
		}

		public void showErrorInDialog(Throwable t, Context context) {
			showErrorInDialog(getDisplayError(t), context);
		}

		public void showErrorInDialog(String message, Context context) {
			try {
				// A single neutral button with no listener closes the dialog, and a failure to
				// build or show it is only logged.
				new AlertDialog.Builder(context).setMessage(message).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
			} catch (Throwable t) {
				Log.e(tag, "Failed to show error in a dialog", t);
			}
		}
	}

	private void initOrderTypeSpinner(Context context, List<OrderProductType> historicalOrderList) {
		if (historicalOrderList != null) {
			// The spinner is added into lytSpnOrderProductType, and each selection stores its type
			// code and triggers a full manual refresh for that type.
			Spinner spnOrderType = UIHelper.initSpinner(context, historicalOrderList);
			spnOrderType.setPrompt(t("Val_Select_Order_Type"));
			lytSpnOrderProductType.addView(spnOrderType);

			spnOrderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					OrderProductType selectedType = (OrderProductType) parent.getSelectedItem();
					nSelectedOptionType = selectedType.getnType();
				
					// A task with an empty background step, used so that the visibility of the PRI
					// full-record button is set in onPostExecute.
					new ASAsyncTask(){
						@Override
						protected FXResponse doInBackground(Void... params) {
							return null;
						}


						@Override
						protected void onPostExecute(FXResponse result) {
							if(nSelectedOptionType == FXGenOptionPlan.N_PRI){
								btnPRIFullRecordShow.setVisibility(View.VISIBLE);
							}
							else{
								btnPRIFullRecordShow.setVisibility(View.GONE);
							}
						}
					}.execute();
					
					bManualRefresh = true;
					
					if (!bClientAccountBackDate) {
						// Live mode rebuilds the list in a background step behind a cancellable
						// progress dialog. The refresh methods are synchronized and post the list
						// swap to the UI thread, and onPostExecute then sorts and notifies through
						// updateOpenPosition.
						new ASAsyncTask() {
							Throwable t;
							
							@Override
							protected void onPreExecute() {
								showProgressDialog(getParent(), null, null, new DialogInterface.OnCancelListener() {    					
									@Override
									public void onCancel(DialogInterface dialog) {
										cancel(true);
									}
								});
							}
							@Override
							protected FXResponse doInBackground(Void... params) {
								try {
									if (nSelectedOptionType == 101) {

										refreshOpenOrderOutstanding(true, null);
									} 
									else if (nSelectedOptionType == FXGenOptionPlan.N_PRI) {
										refreshOpenOrderPRI(true, null);
									}
									else{
										refreshOpenOrderGenOption(true, null);
									}
								} 
								catch (Throwable t) {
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
								updateOpenPosition();						
							}
						}.execute();
					}
					else {
						// Back-dated mode has no live lists, so the snapshot for the new type is
						// fetched from the server again.
						new GetOpenPositionRecordTask().execute();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}
}
