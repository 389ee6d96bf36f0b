/*
 * Screen for settling all or part of an open general option order taken from the launching intent.
 * onCreate reads the order, sets the lot spinner's limits from the product parameters, fills the
 * read-only fields and starts a timer that refreshes the current premium about once a second. On
 * submit the settle size is checked for the order's option type and confirmed, the current quote's
 * bid and ask are read, and OptionSettlePricingGetTask fetches settlement pricing. Its
 * onPostExecute then starts SettleGenOptionOrderTask, whose reply either closes the screen or is
 * shown in a dialog. The order field, set once in onCreate, is shared by every later step.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGenOptionPricing;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.GenOptionOrderReply;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.StringHelper;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class FXOrderCloseGenOption extends BaseActivity {
	public static final String tag = "SettleOptionOrder";
	/**
	 * Milliseconds, used both as the first delay and as the repeat period of each pricing timer.
	 */
	private static final int UPDATE_OPTION_PRICING_INTERVAL = 1000;


	private FEControlManager feControlMgr;
	private TabGroupActivity parent;
	private FXOrderConsolidate order;
	/**
	 * Settle size in lots, written by btnSubmit_Click and read later by the confirm-dialog
	 * callback; for binary options it is the investment amount already divided by the contract
	 * size.
	 */
	private BigDecimal numSettleSize;
    /**
     * Replaced by a new Timer on every refresh, so only the most recently created instance is
     * live.
     */
    private Timer optionPricingTimer;
    private AppContext ac;

    @InjectView(R.id.tvClientCodeValue) private TextView tvClientCodeValue;
	@InjectView(R.id.tvOrderValue) private TextView tvOrderValue;
	@InjectView(R.id.tvProductNameValue) private TextView tvProductNameValue;
	@InjectView(R.id.tvOpenDateValue) private TextView tvOpenDateValue;
	@InjectView(R.id.tvExpiryDateValue) private TextView tvExpiryDateValue;
	@InjectView(R.id.tvStrikeValue) private TextView tvStrikeValue;
	@InjectView(R.id.tvOpenPremiumValue) private TextView tvOpenPremiumValue;
	@InjectView(R.id.tvCurrentPremiumValue) private TextView tvCurrentPremiumValue;
	@InjectView(R.id.tvSettleSideValue) private TextView tvSettleSideValue;

	@InjectView(R.id.etInvestAmountValue) private EditText etInvestAmountValue;

    @InjectView(R.id.spnLotSize) private NumberSpinner spnLotSize;

	@InjectView(R.id.tvOutStandingInvestAmountTitle) private TextView tvOutStandingInvestAmountTitle;
	@InjectView(R.id.tvOutStandingInvestAmountValue) private TextView tvOutStandingInvestAmountValue;

	@InjectView(R.id.trSettleSize) private TableRow trSettleSize;
	@InjectView(R.id.trInvestAmount) private TableRow trInvestAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.open_position_option_close_form);
		injectViews();
		localizeViews(R.id.tvClientCodeTitle,
						R.id.tvOrderTitle,
						R.id.tvProductNameTitle,
						R.id.tvOpenDateTitle,
						R.id.tvExpiryDateTitle,
						R.id.tvStrikeTitle,
						R.id.tvOpenPremiumTitle,
						R.id.tvCurrentPremiumTitle,
						R.id.tvSettleSideTitle,
						R.id.tvSettleSizeTitle,
						R.id.tvInvestAmountTitle,
						R.id.btnSettle);

		ac = getApp();
		// Dialogs and progress indicators below use the parent tab group as their context rather
		// than this activity.
		parent = (TabGroupActivity) getParent();

		feControlMgr = ac.getFEControlMgr();

        // The intent must carry this extra, because initSpnMarketSettle dereferences order on the
        // next line.
        order = (FXOrderConsolidate) getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");
        // Must follow the assignment above, since it reads this.order rather than taking a
        // parameter.
        initSpnMarketSettle();
        setSettleOrder(order);

        // set for updating price at background
        optionPricingTimer = new Timer();
        // The first refresh fires after one second; each run cancels this timer and schedules a
        // fresh one, so refreshes chain one after another.
        optionPricingTimer.schedule(new TimerTask() {
            public void run() {
                updateOptionPricing();
            }
        }, UPDATE_OPTION_PRICING_INTERVAL, UPDATE_OPTION_PRICING_INTERVAL);
	}

    /**
     * The spinner steps by the minimum trade multiple and ranges from the minimum trade up to the
     * outstanding size, so the whole position can be settled in one go.
     */
    private void initSpnMarketSettle(){

        BigDecimal numOutStandingLot=order.getOutstandingSize();

        FXClientProductParam cpp = feControlMgr.getProductParam(order.getClientCode(), order.getMarketCode());
        spnLotSize.setStep(cpp.getMinTradeMultiple());
        spnLotSize.setRange(cpp.getMinTrade(), order.getOutstandingSize());

        // When the minimum trade equals the multiple, every allowed size leaves either zero or at
        // least one minimum trade outstanding, so no band is excluded.
        if(cpp.getMinTrade().compareTo(cpp.getMinTradeMultiple())!=0)
        {// lots that would leave less than the minimum trade outstanding cannot be settled
            // Example: outstanding 10, minimum 3, multiple 1 gives an invalid band of 8 to 9,
            // because settling 8 or 9 would leave 2 or 1 lots, below the minimum of 3.
            spnLotSize.setInvalidRange(numOutStandingLot.subtract(cpp.getMinTrade()).add(cpp.getMinTradeMultiple()),numOutStandingLot.subtract(cpp.getMinTradeMultiple()));
        }else{
            spnLotSize.setInvalidRange(null,null);
        }
    }

	private void setSettleOrder(FXOrderConsolidate order) {
		this.order = order;

		tvClientCodeValue.setText(order.getsClientCode());
		tvOrderValue.setText(order.getnOrder().toString());
		tvProductNameValue.setText(order.getsProductName());
		tvOpenDateValue.setText(FEConst.clientDateFormat.format(order.getDtOpenProcessedTrade()));
		tvExpiryDateValue.setText(FEConst.clientDateTimeFormat.format(order.getDtOptionExpiry()));
		// The strike is formatted with the order's own number of decimal places.
		tvStrikeValue.setText(DecimalHelper.toStringFormat(order.getNumStrikePrice(), order.getDecimal().intValue(), 1));
		
		// The premium uses labelColor when either app flag is set and no colour otherwise.
		UIHelper.setCurrencyField(
				tvOpenPremiumValue, order.getNumOptPremium(),
				(getApp().isHorizon() ? R.color.labelColor : ((getApp().isTradesquare()) ? R.color.labelColor: null)), null);
		// A side of 0 reads "Sell" and any other value "Buy"; a strategy of 0 reads "Call" and any
		// other value "Put".
		tvSettleSideValue.setText(String.format("%s %s",
                (order.getnSide() == 0? RS.T("Sell"): RS.T("Buy")),
                (order.getnStrategy() == 0? RS.T("Call"): RS.T("Put"))));

        FXClientProductParam cpp = feControlMgr.getProductParam(order.getsClientCode(), order.getnMarketCode());

		// Binary orders are settled by investment amount, so the size row is hidden and the
		// outstanding value is shown as size times contract size, e.g. 4 lots × 100 = 400. Vanilla
		// orders show the spinner and the raw size. Any other type keeps the layout's default
		// visibility.
		if(order.getnOptionType() == FXGenOptionPlan.N_BINARY){
			trSettleSize.setVisibility(View.GONE);
			trInvestAmount.setVisibility(View.VISIBLE);

			tvOutStandingInvestAmountTitle.setText(RS.T("Outstanding Invesment Amount") + ":");
            tvOutStandingInvestAmountValue.setText(DecimalHelper.toStringFormat(order.getnOutstandingSize().multiply(new BigDecimal(cpp.getContractSize().toString())), 2, 4));
		}else if(order.getnOptionType() == FXGenOptionPlan.N_VANILLA){
			trSettleSize.setVisibility(View.VISIBLE);
			trInvestAmount.setVisibility(View.GONE);

			tvOutStandingInvestAmountTitle.setText(RS.T("Size") + ":");
            tvOutStandingInvestAmountValue.setText(DecimalHelper.toStringFormat(order.getnOutstandingSize(), 2, 4));
		}
	}
	
	/**
	 * Runs on the timer thread. Cancelling first stops the current timer's repeat, and the finally
	 * block starts a replacement whether or not posting the UI work succeeded, so the refresh
	 * continues until the screen is left.
	 */
	private void updateOptionPricing() {
		optionPricingTimer.cancel();
		optionPricingTimer.purge();

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread; the current premium shown is the manager's floating
					// P/L for this order id.
					BigDecimal numOptPremium = feControlMgr.getOrderFloatingPL(order.getnID());

					UIHelper.setCurrencyField(
							tvCurrentPremiumValue, numOptPremium,
							(getApp().isHorizon() ? R.color.labelColor : ((getApp().isTradesquare()) ? R.color.labelColor: null)), null);
				} 
			});
			
		} catch (Exception ex) {
			tvCurrentPremiumValue.setText(RS.T("Failed to get option detail, retrying..."));
			// must restart the timer so that it will keep trying to update the option price until user gives up by back button
		} finally {
			optionPricingTimer = new Timer();
			optionPricingTimer.schedule(new TimerTask() {
				public void run() {
					updateOptionPricing();
				}
			}, UPDATE_OPTION_PRICING_INTERVAL, UPDATE_OPTION_PRICING_INTERVAL);
		}
	}
	
	/**
	 * Validation failures show an alert and return before any confirmation or network call.
	 */
	public void btnSubmit_Click(View v) {
		try {

            final String sPreCheckedTitle = t("Error");
            final FXClientProductParam cpp = feControlMgr.getProductParam(order.getClientCode(), order.getMarketCode());


			if(order.getnOptionType() == FXGenOptionPlan.N_BINARY){
                String sInvestAmount = etInvestAmountValue.getText().toString();
                if(sInvestAmount == null|| sInvestAmount.length() == 0) {
                    showAlertMsg(parent,sPreCheckedTitle, t("Invalid Investment Amount"), false);
                    return;
                }else{
                    numSettleSize = StringHelper.convertStringToBigDecimal(sInvestAmount);
                }


				// The amount must be positive and an exact multiple of the contract size. With a
				// contract size of 100, an amount of 250 leaves a remainder of 50 and is rejected,
				// while 300 passes.
				if(numSettleSize == null || (numSettleSize.remainder(new BigDecimal(cpp.getContractSize().toString())).compareTo(new BigDecimal("0")) != 0 || numSettleSize.compareTo(new BigDecimal("0")) <= 0) ) {
						showAlertMsg(parent,sPreCheckedTitle, t("Invalid Investment Amount"), false);
                    return;
                }
                // The zero remainder guarantees a whole quotient, so divide without a scale cannot
                // raise ArithmeticException here; 300 / 100 gives 3 lots.
                numSettleSize = numSettleSize.divide(new BigDecimal(cpp.getContractSize().toString()));
			}else if(order.getnOptionType() == FXGenOptionPlan.N_VANILLA){
                numSettleSize = spnLotSize.getValue();

                if(numSettleSize == null || numSettleSize.compareTo(new BigDecimal("0")) <= 0) {
                    showAlertMsg(parent, sPreCheckedTitle, t("Val_Enter_Size_For_1_Client"), false);
                    return;
                }
            }else{
                // Other option types settle a size of 0, which passes the outstanding check below.
                numSettleSize=new BigDecimal("0");
            }


			// Both sides of the comparison are in lots, so a binary amount of 500 with a contract
			// size of 100 (5 lots) is rejected when only 4 are outstanding.
			if(numSettleSize.compareTo(order.getnOutstandingSize())>0){
				showAlertMsg(parent,sPreCheckedTitle, t("Invalid Investment Amount"), false);				
				return;
			}

			new AlertDialog.Builder(parent)
			.setTitle(t("Val_Confirm_Order"))
			.setMessage(t("Confirm?"))
			.setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// The quote is looked up by the product's QS description; if no quote is
					// found, confirming does nothing and shows no message.
					QuotePriceUpdate qpu = (QuotePriceUpdate) feControlMgr.getQSManager()
							.getFullQuotePriceUpdateMap().get(cpp.getQSDescription());
					if (qpu != null) {
						// An indicator of "I" stops the settlement with the inactive-market error.
						if (qpu.getIndicator().equals("I")) {
                            showAlertMsg(parent, sPreCheckedTitle, t("Err_Market_Inactive_Fail"), false);
						} else {
							boolean noBid = false;
							boolean noAsk = false;
							BigDecimal numBid = null;
							BigDecimal numAsk = null;

							// A missing bid or ask is passed on as null rather than aborting.
							if (qpu.getBid() == null)
								noBid = true;
							if (qpu.getAsk() == null)
								noAsk = true;
							
							if (!noBid)
								numBid = StringHelper.convertStringToBigDecimal(qpu.getBid());
							if (!noAsk)
								numAsk = StringHelper.convertStringToBigDecimal(qpu.getAsk());
						
						
							// get the option pricing
							OptionSettlePricingGetTask pt = new OptionSettlePricingGetTask(order, numSettleSize, numBid, numAsk) {
								// Overridden so that settlement starts only after pricing returns;
								// super handles logging and the error dialog.
								@Override
								protected void onPostExecute(FXResponse feResponse) {
									super.onPostExecute(feResponse);
									
									// A null response means the pricing call threw, so nothing is
									// chained and super has already reported the error.
									if (feResponse != null) {
										// Defaults to zero when the response carries no pricing
										// object.
										BigDecimal numSettleOptPremium = new BigDecimal("0");
										FXGenOptionPricing genOptionPricing = (FXGenOptionPricing) feResponse.getResponseObj();
										
										if (genOptionPricing != null) 
											numSettleOptPremium = genOptionPricing.getNumOptPremium();

                                        // Settles in lots with the premium, raw premium, price,
                                        // markups and exchange rates exactly as returned by the
                                        // pricing reply, so the order is priced at the quoted
                                        // values.
                                        SettleGenOptionOrderTask sgopt = new SettleGenOptionOrderTask(ac.getTradeMgr().getControlManager().getBranchCode(), order.getsClientCode(), ac.getUserInfo().getIsAgent(), order.getnID(),
                                                numSettleSize,  numSettleOptPremium, genOptionPricing.getNumOptPremiumRaw(), genOptionPricing.getNumPrice(),
                                                genOptionPricing.getNumMarkupPct1(), genOptionPricing.getNumMarkupPct2(), genOptionPricing.getNumMarkupPct3(), genOptionPricing.getNumExchangeRate1(), genOptionPricing.getNumExchangeRate2());
                                        sgopt.execute();
									}
								}
							};

							// must accept bid == null, which means user is buying the option
							pt.execute();
						}
					}							
				}
			})
			.setNegativeButton(t("No-Order"), null)
			.show();
		} catch (Exception ex) {
			// Any exception raised while validating or building the dialog is only logged, and the
			// user sees nothing.
			Log.e(tag, "Failed to get option price", ex);

		}
	}


	/**
	 * Fetches settlement pricing off the UI thread. A thrown error is stored in t and returned as
	 * a null response, then reported on the UI thread in onPostExecute. onPreExecute shows no
	 * progress dialog.
	 */
	private class OptionSettlePricingGetTask extends ASAsyncTask {
		private Throwable t;
		private static final String tag = "OptionSettlePricingGetTask";
		private final FXOrderConsolidate orderConsolidate;
		private final BigDecimal numMarketBid, numMarketAsk;
		private final BigDecimal numSettleSize;

		public OptionSettlePricingGetTask(FXOrderConsolidate orderConsolidate, BigDecimal numSettleSize, BigDecimal numMarketBid, BigDecimal numMarketAsk) {
			this.orderConsolidate = orderConsolidate;
			this.numSettleSize = numSettleSize;
			this.numMarketBid = numMarketBid;
			this.numMarketAsk = numMarketAsk;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse feResponse = null;
			
			try {
				feResponse = ac.getTradeMgr().getOptionSettlePricing(orderConsolidate, numSettleSize, numMarketBid, numMarketAsk);
			} catch (Throwable t) {
				this.t = t;
			}
			
			return feResponse;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(FXResponse feResponse) {
			if (t != null) {
				Log.e(tag, "Error in OptionSettlePricingGetTask", t);
				showErrorInDialog(t, parent);
			}
		}
	}


	/**
	 * Sends the settlement request in the background, with a progress dialog open from
	 * onPreExecute until onPostExecute. Errors are stored and reported the same way as in the
	 * pricing task.
	 */
	private class SettleGenOptionOrderTask extends ASAsyncTask {
		private static final String tag = "SettleGenOptionOrderTask";
		private Throwable t;

		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final long nID;
		private final BigDecimal numSettleSize;
		private final BigDecimal numSettlePremium, numSettlePremiumRaw,
				numOptPrice, numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2;

		public SettleGenOptionOrderTask(int nBranchCode, String sClientCode,
                                        boolean bAgent, long nID,
                                        BigDecimal numSettleSize, BigDecimal numSettlePremium, BigDecimal numSettlePremiumRaw,
                                        BigDecimal numOptPrice, BigDecimal numMarkupPct1,
                                        BigDecimal numMarkupPct2, BigDecimal numMarkupPct3, BigDecimal numExchangeRate1,
                                        BigDecimal numExchangeRate2)
        {
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nID = nID;
            this.numSettleSize = numSettleSize;
			this.numSettlePremium = numSettlePremium;
			this.numSettlePremiumRaw = numSettlePremiumRaw;
			this.numOptPrice = numOptPrice;
			this.numMarkupPct1 = numMarkupPct1;
			this.numMarkupPct2 = numMarkupPct2;
			this.numMarkupPct3 = numMarkupPct3;
			this.numExchangeRate1 = numExchangeRate1;
			this.numExchangeRate2 = numExchangeRate2;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse feResponse = null;
			
			try {
                feResponse = ac.getTradeMgr().settleGenOptionOrder(
								nBranchCode, sClientCode, bAgent, nID, numSettleSize,
	    					 	numSettlePremium, numSettlePremiumRaw, numOptPrice,
								numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2);
			} catch (Throwable t) {
				this.t = t;
			}
			
			return feResponse;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t("Settle Option Order"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse feResponse) {
			hideProgressDialog();
			
			if (t != null) {
				Log.e(tag, "Error in SettleGenOptionOrderTask", t);
				showErrorInDialog(t, parent);
			} else {				
				if (feResponse != null) {
					final String title = t("Settle General Option Reply");
                    // A reply code of 1 counts as success; it decides whether the dialogs' OK
                    // button closes the screen.
                    final boolean isSuccess = feResponse.getReply() == 1;

                    // On success, when the server is set not to show success replies, the screen
                    // closes at once without a dialog.
                    if(isSuccess && !AppContext.getServerProperties().isShowSuccessPendingReply() ) {
                        finish();
                    }
					else if(feResponse.getObjType().equals("GenOptionOrderReply")){
						GenOptionOrderReply orderReply=(GenOptionOrderReply)feResponse.getResponseObj();
						try{
							// Both status branches show the reply's translated message, and OK
							// finishes the activity only when the overall reply succeeded.
							int nStatus=orderReply.getnReply();
							if(nStatus==1){
								new AlertDialog.Builder(parent).setTitle(title).setMessage(t(orderReply.getsMessage()))
								.setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {	@Override public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										if (isSuccess) finish();
									}	}	}).show();
							}else{
								new AlertDialog.Builder(parent).setTitle(title).setMessage(t(orderReply.getsMessage()))
								.setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {	@Override public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										if (isSuccess) finish();
									}	}	}).show();
							}
						}catch(Exception e){
							// Reached if reading the reply object throws; shows a generic submit
							// error instead of the server message.
							new AlertDialog.Builder(parent).setTitle(title)
							.setMessage(t("Error when submit order"))
							.setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {	@Override public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									if (isSuccess) finish();
								}	}	}).show();
						}
					}
				} 
			}
		}
	}
	

}
