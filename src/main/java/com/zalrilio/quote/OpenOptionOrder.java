/*
 * Activity screen for placing an option order. It reads product and payout parameters from the
 * launching Intent and shows six label/value rows. It recomputes the premium as the lot size is
 * typed, and keeps the strike price row current from live quotes. Quote callbacks are posted to
 * handler, which updates the list on the thread that created the activity. onResume starts the
 * quote feed and onPause stops it, each in an ASAsyncTask. Submitting runs OpenOptionOrderTask,
 * which sends the order through the trade manager and shows the reply. On success it closes the
 * screen, and for a pending order it opens PendingPosition.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.OptionOrderReply;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enter a new option order.
 */
public class OpenOptionOrder extends BaseListActivity implements AdvancedQuote.AdvancedQuoteListener {

	/**
	 * For FieldValue list item mapping.
	 */
	private static final String FIELD = "field";
	/**
	 * FIELD and VALUE are the keys of each row map, bound by the adapter to tvField and tvValue.
	 */
	private static final String VALUE = "value";

	/**
	 * Tag name for this class.
	 */
	private static final String tag = OpenOptionOrder.class.getSimpleName();
	
	/**
	 * The array order fixes the row positions. updateStrikePrice replaces row 5, and setMap
	 * chooses the decimal count by matching the "Payout Rate" text.
	 */
	private static final String[] FIELDS = new String[]{
		"Direction",//0
		"Payout Rate",//1
		"Premium",//2
		"Tenor",//3
		"Expiry Time",//4
		"Strike Price"//5
		};
	
	private TabGroupActivity parent;	
	private SimpleAdapter optionRateAdapter;
	private List<Map<String, String>> optionRateList;

	private AppContext ac;
	/**
	 * Payout parameters read in init_listView under the keys nDecimal, numStrikeLevel,
	 * numPayoutRate, nOptionExpiryType, sExpiryDesc, nCutTime and dtCut.
	 */
	private HashMap PayoutRateMap;
	private FXClientProductParam productParam;
	@InjectView(R.id.etLotSize)
	private EditText etLotSize;
	private Spinner spnClient;
	@InjectView(R.id.lytSpnClient)
	private FrameLayout lytSpnClient;
	@InjectView(R.id.tvPremiumLabel)
	private TextView tvPremiumLabel;
	@InjectView(R.id.tvPremium)
	private TextView tvPremium;	
	@InjectView(R.id.btnSubmit)
	private Button btnSubmit;

	private int nProductDecimal;
	private BigDecimal numPremiumUnit;
	private int nOptionRateDecimal;
	/**
	 * Offset added to each quote price to get the strike price.
	 */
	private BigDecimal numStrikeLevel;
	private BigDecimal numPayoutRate;
	private int nOptionExpiryType;
    private BigDecimal numStrikePrice;
    
	/**
	 * Last quoted price used for the order. It stays null until the first quote with a price
	 * arrives.
	 */
	private BigDecimal numPrice;
	/**
	 * Lot size sent with the order. It is set only by the lot size watcher, so it stays null until
	 * the field is edited.
	 */
	private BigDecimal nLotSize;
	/**
	 * Order side from the Intent, -1 if absent. Side 0 prices the strike from the ask, any other
	 * value from the bid.
	 */
	private int nSide;
	private String sSide;
	private String sBranchCurrencySymbol;
	private int nBranchCurrencyDecimal;
	private AdvancedQuote advQuote;
	/**
	 * Event handler for advanced quote change event.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// msg.what carries a QuoteStatus ordinal set by onQuoteChange or onQuoteServerLost, so
			// values() maps it back to the constant.
			switch (QuoteStatus.values()[msg.what]) {
				case UPDATE_CHANGE:
					updateStrikePrice((ProductQuote) msg.obj);
					break;
				
				case STATUS_CHANGE:
					String statusMsg = (String) msg.obj;
					Toast.makeText(OpenOptionOrder.this, statusMsg, Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_option_order);

		injectViews();
		localizeViews(R.id.etLotSize, R.id.tvPremiumLabel, R.id.tvPremium, R.id.btnSubmit);
		
		// The Intent values and branch currency must be loaded before init_listView, because it
		// reads productParam, PayoutRateMap, sSide and sBranchCurrencySymbol. init_listView also
		// sets numPremiumUnit, which the lot size watcher multiplies.
		ac = getApp();
		parent = (TabGroupActivity)getParent();
		productParam = (FXClientProductParam) getIntent().getSerializableExtra("productParam");
		PayoutRateMap = (HashMap) getIntent().getSerializableExtra("PayoutRateMap");
		nSide = getIntent().getIntExtra("nSide", -1);
		sSide = getIntent().getStringExtra("sSideName");
		sBranchCurrencySymbol = ac.getTradeMgr().getControlManager().getBranchCurrency().getSymbol();
		nBranchCurrencyDecimal = ac.getTradeMgr().getControlManager().getBranchCurrency().getCalcDecimal();

		// init order list view
		init_listView();

		//init lot size
		init_etLotSize();

		// set the advanced quote listener
        advQuote = new AdvancedQuote(productParam.getPayoutName(), this);
        
		//Build the spinner
		spnClient = UIHelper.initSpinner(parent, getClientList());
		
		// Only an agent gets the client spinner
		if(ac.getUserInfo().getIsAgent()){ 
			// Only agents see the spinner. For other users it is built but not shown, holding just
			// their own user code, which btnSubmit_onClick still reads as the selected client.
			lytSpnClient.addView(spnClient);
		}
	}

    /**
     * Agents choose from the trade manager's activated client list. Any other user gets a one-item
     * list with their own code.
     */
    private List<String> getClientList(){
        if (ac.getUserInfo().getIsAgent()){
            return ac.getTradeMgr().getActivatedClientList();
        }else{
            return Arrays.asList(new String[]{ ac.getUserInfo().getUserCode() });
        }
    }

	/**
	 * Returns true and shows a dialog when the client list is empty. Pressing OK in that dialog
	 * finishes the activity.
	 */
	private boolean hasNoClient(){
		boolean noClient = false;
		if(getClientList().size() == 0){

			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					if(which == DialogInterface.BUTTON_POSITIVE)	OpenOptionOrder.this.finish();
				}
			};

			new AlertDialog.Builder(parent)
			.setMessage("No Active Client.")
			.setPositiveButton(t("OK"), confirmListener)
			.show();

			noClient = true;
		}

		return noClient;
	}
	
	private void init_etLotSize(){
		// Limits the field to four characters, so at most 9999 lots can be typed.
		InputFilter flt = new InputFilter.LengthFilter(4);//4 char max
		InputFilter[] fltArr = new InputFilter[]{flt};
		etLotSize.setFilters(fltArr);

		etLotSize.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
			@Override
			public void afterTextChanged(Editable arg0){
				
				// An empty field counts as zero lots, so the premium shows as zero instead of
				// failing to parse.
				if (etLotSize.getText().length() == 0) {
					nLotSize = BigDecimal.ZERO;
				}else{
					nLotSize = new BigDecimal(etLotSize.getText().toString());
				}//else
			
				// Premium is the unit premium times the lot count, scaled to the branch currency
				// decimals. For example, a unit of 12.5 times 3 lots is 37.5, shown as 37.50 after
				// the symbol when the decimal count is 2. setScale without a rounding mode throws
				// ArithmeticException if digits would be dropped.
				tvPremium.setText(sBranchCurrencySymbol + numPremiumUnit.multiply(nLotSize).setScale(nBranchCurrencyDecimal));
			}});
	}
	
	private void init_listView(){
		optionRateList = new ArrayList<Map<String, String>>(FIELDS.length);
		nProductDecimal = productParam.getDecimal();
		numPremiumUnit = productParam.getPremium();
		nOptionRateDecimal = (Integer) PayoutRateMap.get("nDecimal");
        numStrikeLevel = (BigDecimal) PayoutRateMap.get("numStrikeLevel");
		numPayoutRate = (BigDecimal) PayoutRateMap.get("numPayoutRate");
        nOptionExpiryType = (Integer) PayoutRateMap.get("nOptionExpiryType");
        String sExpiryDesc = (String) PayoutRateMap.get("sExpiryDesc");
		// nCutTime is split by 100 into hours and minutes, so 1530 gives [15, 30].
		BigInteger[] cutTime = BigInteger.valueOf((Integer) PayoutRateMap.get("nCutTime")).divideAndRemainder(new BigInteger("100"));
		//Cal the expire time
		Date dtCut = (Date) PayoutRateMap.get("dtCut");
		// Adds those hours and minutes in milliseconds to the cut date. For 1530, that is
		// 15*3600000 + 30*60000 = 55800000 ms.
		Date dtExpiryTime = new Date(dtCut.getTime() + cutTime[0].longValue()*1000*60*60 + cutTime[1].longValue()*1000*60);
		
		optionRateList.add(setMap(FIELDS[0], sSide));// Direction
		optionRateList.add(setMap(FIELDS[1], numPayoutRate));// Payout Rate
		optionRateList.add(setMap(FIELDS[2], sBranchCurrencySymbol + numPremiumUnit.setScale(nBranchCurrencyDecimal)));// Premium
		optionRateList.add(setMap(FIELDS[3], RS.T(sExpiryDesc)));// Tenor		
		optionRateList.add(setMap(FIELDS[4], dtExpiryTime));// Expiry Time
		// The strike price starts as null, which setMap shows as "N/A" until updateStrikePrice
		// fills row 5.
		optionRateList.add(setMap(FIELDS[5], null));// Strike Price		

		optionRateAdapter = new SimpleAdapter(this, optionRateList, R.layout.field_value_itemrow, new String[] { FIELD, VALUE }, new int[] { R.id.tvField,R.id.tvValue }) {

			@Override
			public void setViewText(TextView v, String text) {
				// Keeps the default binding and then forces a 14 sp text size on every field and
				// value view.
				super.setViewText(v, text);
				v.setTextSize(14);
			}
		};
	    setListAdapter(optionRateAdapter);
	}
	
	/**
	 * Builds one row with a translated label and a display string. A Date is formatted with date
	 * and time. A BigDecimal uses nOptionRateDecimal for the payout rate and nProductDecimal for
	 * the others, and a null formatting result becomes "N/A". Any other object uses toString, and
	 * null becomes "N/A".
	 */
	private Map<String, String> setMap(String field, Object o) {
		Map<String, String> map = new HashMap<String, String>(2);
		map.put(FIELD, t(field));
		
		if(o instanceof Date){
			o=Helper.getFormatDateAndTime((Date) o);
		}else if(o instanceof Date){
			o=Helper.getFormatDate((Date) o);
		}else if(o instanceof BigDecimal){
			BigDecimal big = null;
			if (field.equals("Payout Rate")){
				big=Helper.formatDecimal((BigDecimal) o,nOptionRateDecimal);
			} else {
				big=Helper.formatDecimal((BigDecimal) o,nProductDecimal);
			}
			if(big==null){
				o=t("N/A");
			}else{
				o=big;
			}
		}

		if(o==null){
			map.put(VALUE, t("N/A"));
		}else{
			map.put(VALUE, o.toString());
		}

		return map;
	}

	/**
	 * The strike price is the chosen side's quote plus numStrikeLevel. For example, an ask of
	 * 1.2345 plus a level of 0.0020 gives 1.2365. A null price leaves both numPrice and the shown
	 * row unchanged.
	 */
	public void updateStrikePrice(ProductQuote pq){
		String price;
		if (nSide == 0) {
			price=pq.getAsk();
		} else {
			price=pq.getBid();
		}
		
		if(price!=null){
			numPrice = new BigDecimal(price);
			numStrikePrice = numPrice.add(numStrikeLevel);
			// Replaces the Strike Price row and makes the adapter redraw the list.
			optionRateList.set(5, setMap(FIELDS[5], numStrikePrice));
			optionRateAdapter.notifyDataSetChanged();
		}
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Start quoting task.
		try {
			// The task runs without making onResume wait for startQuote. Errors thrown by
			// startQuote are stored in t and reported in onPostExecute. The alert below appears
			// only if execute throws.
			new ASAsyncTask() {

                Throwable t;

                @Override
                protected void onPreExecute() {
                    // Cancelling the progress dialog cancels the task, and onCancelled then hides
                    // the dialog.
                    showProgressDialog(getParent(), null, null, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            cancel(true);
                        }
                    });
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
                protected void onPostExecute(FXResponse response) {
                    hideProgressDialog();
                    if (t != null) {
                        Log.e(tag, "Error in advanced quote start.", t);
                        new AlertDialog.Builder(parent).setMessage(RS.T("Start Quote Fail")).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
                    }
                }

            }.execute( new Void[] {});
		} catch (Throwable t) {
			Log.e(tag, "Error in advanced quote start.", t);
			new AlertDialog.Builder(parent).setMessage(RS.T("Start Quote Fail")).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop quoting task.
		try {
			// Mirrors onResume. The stop runs on a background thread without making onPause
			// wait for it.
			new ASAsyncTask() {

                Throwable t;

                @Override
                protected void onPreExecute() {
                    showProgressDialog(getParent(), null, null, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            cancel(true);
                        }
                    });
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
                protected void onPostExecute(FXResponse response) {
                    hideProgressDialog();
                    if (t != null) {
                        Log.e(tag, "Error in advanced quote stop.", t);
                        new AlertDialog.Builder(parent).setMessage(RS.T("Stop Quote Fail")).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
                    }
                }

            }.execute( new Void[] {});
		} catch (Throwable t) {
			Log.e(tag, "Error in advanced quote stop.", t);
			new AlertDialog.Builder(parent).setMessage(RS.T("Stop Quote Fail")).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
		}
	}
	
	/**
	 * Event handler when new quote comes.
	 */
	public void onQuoteChange(ProductQuote pq) {
		// Passes the quote to handler, so updateStrikePrice and its adapter update run on the
		// handler's thread.
		handler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), pq).sendToTarget();
	}

	public void onQuoteServerLost() {
		// Reports the lost quote server as a toast through handler's STATUS_CHANGE case.
		handler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), RS.T("Quote-Quote Data is not available now, Retrying...")).sendToTarget();		
	}

	public void onQuoteServerResumed() {}	

	public void btnSubmit_onClick(View v){

		// The selected item is null when the spinner has no entries, and then nothing is
		// submitted.
		String sClientCode = (String)spnClient.getSelectedItem();

		if(sClientCode != null){
			// Sends the current numPrice and nLotSize with the payout parameters, and passes null
			// for the cut date.
			new OpenOptionOrderTask(
					getParent(), ac.getUserInfo().getIsAgent(), sClientCode,
					productParam.getOptionID(), nSide, nLotSize , 
					numPrice, nOptionExpiryType, numStrikeLevel, numPayoutRate, null).execute();
		}
	}// click submit

	/**
	 * Holds the order arguments captured at submit time. It sends them on a background thread and
	 * shows the reply in a dialog.
	 */
	public class OpenOptionOrderTask extends ASAsyncTask {

		private Context context;
		private boolean bAgent;
		private String sClientCode;
		private int nOptionID;
		private int nSide;
		private BigDecimal nOrderSize;
		private BigDecimal numOrderPrice;
		private int nOptionExpiryType;
		private BigDecimal numStrikeLevel;
		private BigDecimal numPayoutRate;
		private String sCutDate;

		public OpenOptionOrderTask(Context context, boolean bAgent, String sClientCode, int nOptionID, int nSide, BigDecimal nOrderSize, BigDecimal numOrderPrice,
				int nOptionExpiryType, BigDecimal numStrikeLevel, BigDecimal numPayoutRate, String sCutDat) {
			this.context = context;
			this.bAgent = bAgent;
			this.sClientCode = sClientCode;
			this.nOptionID = nOptionID;
			this.nSide = nSide;
			this.nOrderSize = nOrderSize;
			this.numOrderPrice = numOrderPrice;
			this.nOptionExpiryType = nOptionExpiryType;
			this.numStrikeLevel = numStrikeLevel;
			this.numPayoutRate = numPayoutRate;
			this.sCutDate = sCutDat;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				ac.getTradeMgr().getControlManager().getSessionID();
				
				// Any exception is printed and leaves response null.
				response = ac.getTradeMgr().openOptionOrder(
						bAgent, sClientCode, nOptionID, nSide, nOrderSize, numOrderPrice, 
						nOptionExpiryType, numStrikeLevel, numPayoutRate, sCutDate);
			} catch (Exception e) {
				e.printStackTrace();				
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("Option Order"), RS.T("Waiting"), null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			// A null response only hides the progress dialog, with no message shown.
			if (result != null) {
				boolean bSuccess = true;
				OptionOrderReply optionOrderReply = (OptionOrderReply) result.getResponseObj();
				String sMessage = optionOrderReply.getMessage();
				int nReply = optionOrderReply.getReply();
				int nResult = optionOrderReply.getResult();
				final boolean isPending = optionOrderReply.getManual();
				// A result code of 1 counts as success, and any other value as failure.
				if (nResult != 1) {
					bSuccess = false;
				}
				String sOptionOpenDesc;
				// A manual reply is reported simply as "Pending". Otherwise the message is built
				// from the result, reply code and server message.
				if(isPending){
					sOptionOpenDesc = RS.T("Pending");
				}else{
					sOptionOpenDesc = StatusMessageConst.getOrderReturnMessage(ac.getResourceBundle(), nResult, sMessage, "", nReply, 0);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(RS.T("Option Order"));
				builder.setMessage(sOptionOpenDesc);
				// Not cancelable, so the dialog can only be closed with OK, which runs the
				// listener below.
				builder.setCancelable(false);
				// Copies bSuccess into a final local so the anonymous listener can read it.
				final boolean z = bSuccess;
				builder.setPositiveButton(RS.T("OK"), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// On success the order screen closes, and a pending order also opens
							// PendingPosition in the parent tab group. On failure only the dialog
							// closes, so the user can change the order and submit again.
							if (z) {
								OpenOptionOrder.this.finish();
								OpenOptionOrder.this.finish();
								if(isPending){									
									TabGroupActivity parent = (TabGroupActivity) getParent();
									parent.startChildActivity(PendingPosition.class.getName(), new Intent(parent, PendingPosition.class));
								}									
							}

						}
					}
				});

				builder.show();
			}
		}
	}
}
