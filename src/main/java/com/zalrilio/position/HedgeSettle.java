/*
 * Lets the user hedge-settle open positions for one client and market. onCreate reads the client
 * code, market code and product from the intent, lists the matching open orders sorted by side,
 * and adds a size spinner to each row. A live quote for the product starts in onResume and stops
 * in onPause, and its callbacks reach the bid and ask views through mHandler. Submitting validates
 * the entered sizes and asks for confirmation. hedgeSettle then packs the chosen orders and the
 * current prices into a background HedgeSettleTask, whose reply is shown in a dialog.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.quote.AdvancedQuote;
import com.zalrilio.quote.ProductQuote;
import com.zalrilio.quote.QuoteStatus;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.MarketOrderReply;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.FXOrderOpenComparator;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.ListBinder;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.TabGroupActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HedgeSettle extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener {

	public final static String tag = "HedgeSettle";
	
	/**
	 * Keys of each row map. Their order must match the view id array given to ListBinder in
	 * onCreate and the put order in putMap.
	 */
	private static final String[] FIELDS = {
		"ClientCode",
		"Product",
		"Order",
		"Side",
		"OpenPrice",
		"Size"
	};
		
	/**
	 * Android calls onCreateDialog only on the first showDialog for an id and reuses that dialog
	 * afterwards.
	 */
	private static final int DIALOG_CONFIRM_ID = 1100;
	private static final int DIALOG_ERROR_NO_INPUT_ID = 1101;
	private static final int DIALOG_ERROR_DIFFERENT_BUY_SELL_ID = 1102;
	
	@InjectView(R.id.lytHedgeSettleItem) private LinearLayout lytHedgeSettleItem;
	@InjectView(R.id.tvEmpty) private TextView tvEmpty;
	@InjectView(R.id.tvBid) private TextView tvBid;
	@InjectView(R.id.tvAsk) private TextView tvAsk;
	@InjectView(R.id.tvBuy) private TextView tvBuy;
	@InjectView(R.id.tvSell) private TextView tvSell;

	/**
	 * Orders shown on screen. Index i of this list is paired with child i of lytHedgeSettleItem by
	 * onCreate, getSettleSize and validateHedgeData.
	 */
	private List<FXOrderOpen> mList;
	
	private TabGroupActivity parent;
	private AppContext ac;
	private FEControlManager feControlMgr;

	private String sClientCode;
	/**
	 * -1 marks a missing market code extra, which makes onCreate stop early.
	 */
	private int nMarketCode = -1;
	private String sProduct;

	/**
	 * Quote feed for sProduct, reporting to this activity through the AdvancedQuoteListener
	 * callbacks.
	 */
	private AdvancedQuote advQuote;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

	 	setContentView(R.layout.hedge_settle);
	 	injectViews();
	 	localizeViews(R.id.tvEmpty, R.id.btnSubmit);
	 	localizeViewsWithSuffix(":", tvSell, tvBuy);

	 	parent = (TabGroupActivity)getParent();
	    ac = getApp();
	    feControlMgr = ac.getFEControlMgr();

        // Retrieve argument passed from my previous selection
   		Intent intent = getIntent();
   		sClientCode = intent.getStringExtra("com.zalrilio.sClientCode");
   		nMarketCode = intent.getIntExtra("com.zalrilio.nMarketCode", -1);
   		sProduct = intent.getStringExtra("com.zalrilio.sProduct");
   		
		// With a missing extra the screen gets no rows and no quote, and advQuote stays null, so
		// onPause and onResume skip starting and stopping it.
		if (sClientCode == null || nMarketCode == -1 || sProduct == null) {
		 	return;
		}
	    
		advQuote = new AdvancedQuote(sProduct, this);
	    
	    mList = prepareOrderList();
	
	    // One map per order, keyed by FIELDS, which ListBinder uses to fill the row views.
	    List<Map<String, String>> list = new ArrayList<Map<String, String>>(
	    		mList.size());
	    
	    for (FXOrderOpen open : mList) {
	    	list.add(putMap(open));
	    }
	    
	    new ListBinder(this, list, R.layout.hedge_settle_itemrow, FIELDS,
	    		new int [] {R.id.tvClientCode, R.id.tvProduct, R.id.tvOrder,
	    		R.id.tvSide, R.id.tvOpenPrice, R.id.tvSize},
	    		lytHedgeSettleItem, tvEmpty);
	    
	    // Each row's spinner gets the trade limits of that order's client and market. Child i of
	    // the layout is taken as the row built for mList.get(i).
	    for (int i = 0; i < mList.size(); i++) {
	    	NumberSpinner spnSize = initNumberSpinner(mList.get(i));
	    	
	    	ViewGroup lytSpnSize = (ViewGroup) lytHedgeSettleItem.getChildAt(i)
	    			.findViewById(R.id.lytSpnSize);
	    	// getSettleSize later reads the spinner as child 0 of lytSpnSize, so it has to stay
	    	// the first child here.
	    	lytSpnSize.addView(spnSize);
	    }
	    
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		if (advQuote != null) {
			try {
				// The task runs without making onPause wait for stopQuote. Errors inside
				// doInBackground are kept in the task's t field and reported in onPostExecute, so
				// this catch only sees exceptions from execute().
				new ASAsyncTask() {
				    Throwable t;
				    
					@Override
					protected void onPreExecute() {
						// The progress dialog is shown on the parent activity. Cancelling it calls
						// cancel(true) on the task, and onCancelled then hides the dialog.
						showProgressDialog(getParent(), null, null,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancel(true);
							}});
					}
	
					@Override
					protected FXResponse doInBackground(Void... params) {
				        try {
							advQuote.stopQuote();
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
						if (t != null) {
							Log.e(tag, "Error in advanced quote stop.", t);
							showErrorInDialog(t, parent);
						}
					}}.execute();
			} catch (Throwable t) {
				if (t != null) {
					Log.e(tag, "Error in advanced quote stop.", t);
					
					AlertDialog.Builder ab = new AlertDialog.Builder(parent);
					ab.setMessage(RS.T("Stop Quote Fail"))
					  .setTitle(RS.T("Error"))
					  .setNeutralButton(RS.T("OK"), null)
					  .show();
				}
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (advQuote != null) {
			try {
				// Same pattern as onPause. startQuote failures stay in the task's t field, are
				// reported in onPostExecute and do not reach the catch below.
				new ASAsyncTask() {
				    Throwable t;
				    
					@Override
					protected void onPreExecute() {
						showProgressDialog(getParent(), null, null, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancel(true);
							}});
					}

					@Override
					protected FXResponse doInBackground(Void... params) {
				        try {
							advQuote.startQuote();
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
						if (t != null) {
							Log.e(tag, "Error in advanced quote start.", t);
							showErrorInDialog(t, parent);
						}
					}}.execute();
			} catch (Throwable t) {
				if (t != null) {
					Log.e(tag, "Error in advanced quote start.", t);
					
					AlertDialog.Builder ab = new AlertDialog.Builder(parent);
					ab.setMessage(RS.T("Start Quote Fail"))
					  .setTitle(RS.T("Error"))
					  .setNeutralButton(RS.T("OK"), null)
					  .show();
				}
			}
		}
		
	}
	
	/**
	 * Builds the dialog for each id. Both error ids share createErrorDialog, which picks the
	 * message by id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case DIALOG_CONFIRM_ID:

			result = createConfirmDialog();
			break;

		case DIALOG_ERROR_NO_INPUT_ID:
		case DIALOG_ERROR_DIFFERENT_BUY_SELL_ID:
			
			result = createErrorDialog(id);
			break;
			
		default:
			result = super.onCreateDialog(id);

			break;
		}

		return result;
	}
	
	/**
	 * Translates each view's current text with t and appends the suffix. Running it twice on a
	 * view would translate the translated text again and add a second suffix.
	 */
	private void localizeViewsWithSuffix(String suffix, TextView... tvs) {
		for (TextView tv : tvs) {
			tv.setText(t(tv.getText().toString()) + suffix);
		}
	}
	
	/**
	 * Only the Yes button goes on to hedgeSettle; No just closes the dialog.
	 */
	private Dialog createConfirmDialog() {
		DialogInterface.OnClickListener ocl = null;
		AlertDialog.Builder ab = new AlertDialog.Builder(getParent());
		
		ab.setTitle(t("Confirmation"));
		ab.setMessage(t("Val_Confirm_Process"));
		ab.setPositiveButton(t("Yes-Order"),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				hedgeSettle();
			}
		});
		ab.setNegativeButton(t("No-Order"), ocl);
		return ab.create();
	}
	
	private Dialog createErrorDialog(int id) {
		DialogInterface.OnClickListener ocl = null;
		AlertDialog.Builder ab = new AlertDialog.Builder(getParent());
		ab.setTitle(t("Error"));
		ab.setNegativeButton(t("OK"), ocl);
		
		switch(id) {
		case DIALOG_ERROR_NO_INPUT_ID:
			
			ab.setMessage(t("Val_Input_Open_Or_Settle_Size"));
			break;
			
		case DIALOG_ERROR_DIFFERENT_BUY_SELL_ID:
			
			ab.setMessage(t("Val_Settle_Same_Number_Of_Buy_Sell_Order"));
			break;
			
		}
		
		return ab.create();
	}
	
	/**
	 * Called from mHandler, so the views are changed on the UI thread; text and colors come
	 * straight from the quote.
	 */
	private void updateQuoteItem(ProductQuote pq) {
		tvBid.setText(pq.getBid());
		tvBid.setTextColor(pq.getBidColor().color());

		tvAsk.setText(pq.getAsk());
		tvAsk.setTextColor(pq.getAskColor().color());
	}
	
	/**
	 * Keeps only the open positions whose market code equals nMarketCode and whose client code
	 * equals sClientCode, then sorts them with the SIDE ordering. The result may be empty, and
	 * ListBinder is given tvEmpty for that case.
	 */
	private List<FXOrderOpen> prepareOrderList() {
		List<FXOrderOpen> orderList = feControlMgr.getOpenPositionRecord();
		List<FXOrderOpen> validOrderList = new ArrayList<FXOrderOpen>(
				orderList.size());
		
		// Create a list which contains those with the required market code and client code only.
		for (FXOrderOpen open : orderList) {
			if (open.getMarketCode().intValue() == nMarketCode &&
				open.getClientCode().equals(sClientCode)) {
				validOrderList.add(open);
			}
		}
		
		FXOrderOpenComparator comparator = FXOrderOpenComparator.getInstance();
		comparator.setOrder(FXOrderOpenComparator.Order.SIDE);
		Collections.sort(validOrderList, comparator);
		
		return validOrderList;
	}
	
	/**
	 * Builds a spinner limited to the client's min and max trade size, stepping by the trade
	 * multiple. Zero is allowed so that a row can be left out of the settlement.
	 */
	private NumberSpinner initNumberSpinner(FXOrderOpen open) {
		FXClientProductParam param = feControlMgr.getProductParam(
				open.getClientCode(), open.getMarketCode());
		
		BigDecimal numMinTrade = param.getMinTrade();
		BigDecimal numMaxTrade = param.getMaxTrade();
		BigDecimal numMinTradeMultiple = param.getMinTradeMultiple();

		NumberSpinner numSpinn = new NumberSpinner(parent, null);
		numSpinn.setRange(numMinTrade, numMaxTrade);
		numSpinn.setStep(numMinTradeMultiple);
		numSpinn.setBtnPadding(0, -1, 0, -1);
		numSpinn.setEditTextPadding(0, -1, 0, -1);
		numSpinn.setAllowZero(true);
		
		// When min trade differs from the multiple, a band just below the maximum is set as
		// invalid. Example: min 5, max 100 and multiple 1 give 100 - 5 + 1 = 96 up to 100 - 1 =
		// 99. When they are equal, no band is set.
		if (numMinTrade.compareTo(numMinTradeMultiple) != 0) {
			numSpinn.setInvalidRange(numMaxTrade.subtract(numMinTrade)
					.add(numMinTradeMultiple),
					numMaxTrade.subtract(numMinTradeMultiple));
		} else { // numMinTrade == numMinTradeMultiple
			numSpinn.setInvalidRange(null, null);
		}
		
		return numSpinn;
	}
	
	/**
	 * i++ walks FIELDS in order, so the puts must follow FIELDS order. The open price is formatted
	 * to the order's decimal count, and a null result shows the translated N/A.
	 */
	private Map<String, String> putMap(FXOrderOpen open) {
		Map<String, String> map = new HashMap<String, String>(FIELDS.length);
		BigDecimal numAdjustPrice = Helper.formatDecimal(open.getOpenPrice(), open.getDecimal().intValue());
		
		int i = 0;
		map.put(FIELDS[i++], open.getClientCode());
		map.put(FIELDS[i++], open.getProductName());
		map.put(FIELDS[i++], open.getOpenOrder().toString());
		map.put(FIELDS[i++], t(Helper.getOrderSideDesc(open.getSide())));
		map.put(FIELDS[i++], numAdjustPrice == null ? t("N/A") : numAdjustPrice.toString());
		map.put(FIELDS[i++], open.getOutstandingLot().toString());
		
		return map;
	}
	
	/**
	 * Reads the spinner that onCreate added as the first child of the row's lytSpnSize; position
	 * is a row index that matches mList.
	 */
	private BigDecimal getSettleSize(int position) {
    	NumberSpinner spnSize = (NumberSpinner) ((ViewGroup) lytHedgeSettleItem
    			.getChildAt(position).findViewById(R.id.lytSpnSize)).getChildAt(0);
		return spnSize.getValue();
	}

	/**
	 * Runs three stages. Any row holding the -1 invalid value stops at once with a toast. Next,
	 * nonzero sizes are summed per side, and the two sums must be equal and not both zero. Last,
	 * each nonzero size must not exceed its order's outstanding lot. Returns true only if every
	 * stage passes. Example: a side 0 row at 2 and two side 1 rows at 1 each give ask 2 and bid 2,
	 * which passes the second stage.
	 */
	private boolean validateHedgeData() {
		boolean result = true;
		BigDecimal numBid = BigDecimal.ZERO;
		BigDecimal numAsk = BigDecimal.ZERO;
		
		for (int i = 0; i < lytHedgeSettleItem.getChildCount(); i++) {
			BigDecimal numSettleSize = getSettleSize(i);
			
			// numSettleSize == -1 - invalid size entered
	    	if (numSettleSize.compareTo(BigDecimal.valueOf(-1.0)) == 0) {
	    		Toast.makeText(this, t("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
	    		result = false;
	    		return result;
	    	}
			
			// A zero size means the row takes no part in the settlement, so it adds to neither
			// sum; sides other than 0 and 1 are not counted either.
			if (numSettleSize.compareTo(BigDecimal.ZERO) != 0 ) {
				FXOrderOpen open = mList.get(i);
				
				switch (open.getSide()) {
				case 0: // ask side
					numAsk = numAsk.add(numSettleSize);
					break;
				case 1: // bid side
					numBid = numBid.add(numSettleSize);
					break;
				}
			}
		}
		
		if (numBid.compareTo(numAsk) != 0) {
			showDialog(DIALOG_ERROR_DIFFERENT_BUY_SELL_ID);
			
			result = false;
		} else if (numBid.compareTo(BigDecimal.ZERO) == 0) {
			// numBid == numAsk == 0
    		showDialog(DIALOG_ERROR_NO_INPUT_ID);
			
			result = false;
		} else {
			// Zero sizes turn into null and are skipped, the same test hedgeSettle uses to pick
			// the rows it sends.
			for (int i = 0; i < mList.size(); i++) {
				BigDecimal numSettleSize0 = getSettleSize(i);
				String sSettleSize = (numSettleSize0.compareTo(BigDecimal.ZERO) == 0 ? null : numSettleSize0.toString());
				
				if (!TextUtils.isEmpty(sSettleSize)) {
					
					// validate if settle size > open outstanding lot
					FXOrderOpen open = mList.get(i);
					
					// A settle size above the outstanding lot fails: with a lot of 3, size 4 is
					// rejected and size 3 is accepted. The error text comes from
					// StatusMessageConst with the fixed codes shown.
					if (open.getOutstandingLot().compareTo(numSettleSize0) < 0) {
						// error
						
						String messsage = StatusMessageConst.getOrderReturnMessage(ac.getResourceBundle(), 15
								, "Invalid Settle Size", null, 15, 1);
						AlertDialog.Builder ab = new AlertDialog.Builder(parent);
						ab.setTitle(t("Error"));
						ab.setMessage(messsage);
						ab.setCancelable(false);
						ab.setNegativeButton(t("OK-Close"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
								
						ab.show();
						result = false;
						return result;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Sends the hedge settle request for sClientCode and nMarketCode off the UI thread, using the
	 * prices and semicolon lists that hedgeSettle built.
	 */
	private class HedgeSettleTask extends ASAsyncTask {	
		private Throwable t;
		private final Context context;
		private final BigDecimal numSettleBidPrice;
		private final BigDecimal numSettleAskPrice;
		private final String nIds;
		private final String sSettleSizes;
		private final String sLimitStopCancels;
		private final String sAllLimitStopIds;
		private final String sAllReduceToSizes;

		public HedgeSettleTask(Context context, BigDecimal numSettleBidPrice, BigDecimal numSettleAskPrice,
				String nIds, String sSettleSizes, String sLimitStopCancels, String sAllLimitStopIds, String sAllReduceToSizes) {

			this.context = context;
			this.numSettleBidPrice = numSettleBidPrice;
			this.numSettleAskPrice = numSettleAskPrice;
			this.nIds = nIds;
			this.sSettleSizes = sSettleSizes;
			this.sLimitStopCancels = sLimitStopCancels;
			this.sAllLimitStopIds = sAllLimitStopIds;
			this.sAllReduceToSizes = sAllReduceToSizes;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse resp = null;
			
			try {
				resp = ac.getTradeMgr()
						.hedgeSettleOrder(sClientCode, nMarketCode, numSettleBidPrice,
								numSettleAskPrice, nIds, sSettleSizes, sLimitStopCancels,
								sAllLimitStopIds, sAllReduceToSizes);

			} catch (Throwable t) {
				// Kept for onPostExecute, which logs it and shows it. resp stays null in that
				// case, so no reply dialog appears.
				this.t = t;
			}
			
			return resp;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context,
					t("Hedge Settle"), null, null);
		}
		
		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in HedgeSettleTask", t);

				showErrorInDialog(t, context);
			}

			if (result != null) {
				// The response object is cast to MarketOrderReply, and null result or reply codes
				// are passed on as -1 when the message is built.
				MarketOrderReply cor = (MarketOrderReply) result.getResponseObj();

				Integer nResult = cor.getResult();
				Integer nReply = cor.getReply();

				String messsage = StatusMessageConst.getOrderReturnMessage(ac.getResourceBundle(),
						nResult != null ? nResult : -1, cor.getMessage(), null,
								nReply != null ? nReply : -1, 1);

				// Only a result code of 1 counts as success.
				final boolean bSuccess = nResult != null && nResult == 1;
				
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle(t("Hedge Settle"));
				ab.setMessage(messsage);
				ab.setCancelable(false);
				ab.setNegativeButton(t("OK-Close"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Flag success on the intent before closing
						if (bSuccess) {
							// On success the isSuccess extra is set on this activity's own intent
							// before it closes. On failure, OK only dismisses the dialog and the
							// screen stays open.
							getIntent().putExtra("com.zalrilio.isSuccess", true);
							finish();
						}
					}});

				ab.show();
			}
		}
	}
	
	/**
	 * Builds five semicolon-delimited strings from the rows with a nonzero size. Each string
	 * starts with ';'. Ids and sizes add 'value;' per row, and the other three add only ';' per
	 * row. Example: ids 10 and 12 with sizes 2 and 3 give ';10;12;' and ';2;3;', and ';;;' for
	 * each of the other three.
	 */
	private void hedgeSettle() {
		StringBuilder sbIds = new StringBuilder(";");
		StringBuilder sbSettleSizes = new StringBuilder(";");
		StringBuilder sbLimitStopCancels = new StringBuilder(";");
		StringBuilder sbAllLimitStopIds = new StringBuilder(";");
		StringBuilder sbAllReduceToSizes = new StringBuilder(";");

		String sSettleSizes, nIds, sLimitStopCancels, sAllLimitStopIds, sAllReduceToSizes;
		
		for (int i = 0; i < mList.size(); i++) {
			BigDecimal numSettleSize = getSettleSize(i);
			String sSettleSize = (numSettleSize.compareTo(BigDecimal.ZERO) == 0 ? null : numSettleSize.toString());
			
			if (!TextUtils.isEmpty(sSettleSize)) {
				sbIds.append(mList.get(i).getID()).append(";");
				sbSettleSizes.append(sSettleSize).append(";");
				sbLimitStopCancels.append(";");
				sbAllLimitStopIds.append(";");
				sbAllReduceToSizes.append(";");
			}
		}

		nIds = sbIds.toString();
		sSettleSizes = sbSettleSizes.toString();
		sLimitStopCancels = sbLimitStopCancels.toString();
		sAllLimitStopIds = sbAllLimitStopIds.toString();
		sAllReduceToSizes = sbAllReduceToSizes.toString();
		
		// The settle prices are the quote's bid and ask at the moment Yes is pressed, parsed from
		// their text.
		BigDecimal numSettleBidPrice = new BigDecimal(advQuote
				.getProductQuote(this).getBid());
		BigDecimal numSettleAskPrice = new BigDecimal(advQuote
				.getProductQuote(this).getAsk());

		new HedgeSettleTask(parent, numSettleBidPrice, numSettleAskPrice,
				nIds, sSettleSizes, sLimitStopCancels, sAllLimitStopIds,
				sAllReduceToSizes).execute();
		
	}
	
	/**
	 * The confirmation dialog opens only after validateHedgeData passes; on failure, the toast or
	 * error dialog it showed is the only feedback.
	 */
	public void btnSubmit_onClick(View view) {
		if (validateHedgeData()) {
			showDialog(DIALOG_CONFIRM_ID);
		}
	}
	
	/**
	 * Receives quote events posted by onQuoteChange and onQuoteServerLost and handles them on the
	 * UI thread. msg.what carries a QuoteStatus ordinal, which values() turns back into the enum.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (QuoteStatus.values()[msg.what]) {
			case UPDATE_CHANGE:
				ProductQuote pq = (ProductQuote) msg.obj;
				updateQuoteItem(pq);
				break;

			case STATUS_CHANGE:
				String text = (String) msg.obj;
				Toast.makeText(parent, text, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	
	@Override
	public void onQuoteChange(ProductQuote pq) {
		// Posts the quote rather than touching views here, so updateQuoteItem runs on the UI
		// thread.
		mHandler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), pq).sendToTarget();
	}
	
	@Override
	public void onQuoteServerLost() {
		mHandler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), 
				t("Quote-Quote Data is not available now, Retrying..."))
				.sendToTarget();
	}
	
	@Override
	public void onQuoteServerResumed() {
		
	}

}
