/*
 * Shows a date-filtered history of the user's orders, split into product groups chosen from a
 * spinner. onCreate seeds the range with the server trade date, which starts the first fetch. It
 * then works out which product kinds the user's product parameters allow and builds the spinner
 * entries in a background task. Picking a range in the date dialog or an entry in the spinner
 * calls refreshPosition. That method fetches the consolidated historical order list, regroups it
 * by option type into mEachOrderTypeOrderList and copies the selected group into mList, which
 * backs the list adapter. The adapter picks a market, option or PRI row layout for each order and
 * fills it through a shared ViewHolder.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGeneralOptionStatusType;
import com.zalrilio.model.FXOrderConsolidateHistorical;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.LocalizedDatePicker;
import com.zalrilio.ui.util.OptionOrderAPI;
import com.zalrilio.ui.util.OrderProductType;
import com.zalrilio.ui.util.UIHelper;
import com.zalrilio.ui.util.UtilWorker;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Runs inside a parent activity: dialogs, progress and error popups use getParent() as their
 * context.
 */
public class HistoricalPosition extends BaseListActivity {

	public static final String tag = "HistoricalPosition";
	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog both switch on it to build and
	 * refresh the from/to picker dialog.
	 */
	private static final int DIALOG_SELECT_FROM_TO_DATE_ID = 0;
	@InjectView(R.id.btnFromToDate) private Button btnFromToDate;
	@InjectView(R.id.tvEmpty) private TextView tvEmpty;
	@InjectView(R.id.lytSpnOrderProductType) private FrameLayout lytSpnOrderProductType;
	
	/**
	 * Backing list handed to the adapter in onCreate; updateTradingHistory clears and refills this
	 * same instance, so the adapter never needs replacing.
	 */
	private final List<FXOrderConsolidateHistorical> mList = new ArrayList<FXOrderConsolidateHistorical>();
    /**
     * Server trade date in the server time zone; validateDateRange uses its year, month and day as
     * the latest date a range may reach.
     */
    private final Calendar currentTradeDate = new GregorianCalendar();

	/**
	 * Query bounds, always set to midnight by setDateRange; they are sent to
	 * getConsolidateHistoricalOrderList and used to preset the pickers each time the dialog opens.
	 */
	private final Calendar fromDate = new GregorianCalendar();
    private final Calendar toDate = new GregorianCalendar();
    
    /**
     * Result of validateDateRange; EXCEEDS_TODAY is tested before INVALID, so a reversed range
     * that also passes the trade date reports EXCEEDS_TODAY.
     */
    private enum DATE_RANGE_STATUS {
    	OK, INVALID, EXCEEDS_TODAY
    }

	private AppContext ac;
	/**
	 * Fixed in onCreate from the user info; the adapter uses it to show or hide the client-code
	 * column.
	 */
	private boolean bAgent;
	private FEControlManager m_feControlMgr;

	private Spinner spnOrderType;
	/**
	 * Option type key to the orders of that type from the last fetch; rebuilt from scratch on
	 * every successful fetch.
	 */
	private Map<Integer,List<FXOrderConsolidateHistorical>> mEachOrderTypeOrderList = new HashMap<Integer,List<FXOrderConsolidateHistorical>>();
	
	/**
	 * Chooses the list adapter once in onCreate; updateTradingHistory casts the list adapter to
	 * HistoricalPositionAdapter when it refreshes the list.
	 */
	private boolean isConsolidateModel = true;
	/**
	 * Key of the group shown in the list; starts at 101, the key that also collects orders without
	 * an option type and the code the spinner gives its FX entry, and changes when a spinner item
	 * is picked.
	 */
	private int nSelectedOptionType = 101;
	
	/**
	 * The five product flags below start false and are only ever raised by the loop in onCreate;
	 * OrderProductTypeInitTask reads them to decide which spinner entries to offer.
	 */
	private boolean  isAllowTradeDNTPRIOption = false;
	private boolean  isAllowTradeDNTShortBinaryOption = false;
	private boolean  isAllowBinary = false;
	private boolean  isAllowVanilla = false;
	private boolean  isAllowTradeFX = false;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historical_position);
        // Views must be injected before setDateRange runs below, because it writes the label of
        // btnFromToDate.
        injectViews();
        localizeViews(R.id.tvEmpty);
        ac = this.getApp();
        m_feControlMgr = ac.getFEControlMgr();
        bAgent = this.getApp().getUserInfo().getIsAgent();
        
        if (isConsolidateModel)
        {
        	final HistoricalPositionAdapter adapter = new HistoricalPositionAdapter(this, mList);
            setListAdapter(adapter);
        }
        else
        {
        	final ItemAdapter adapter = new ItemAdapter(this, mList);
            setListAdapter(adapter);
        }        

        
        // Date Range (From Date: Today to To Date: Today)
        currentTradeDate.setTimeZone(TimeZone.getTimeZone(this.getApp().getUserInfo().getServerTimeZone()));
        currentTradeDate.setTime(this.getApp().getUserInfo().getServerTradeDate());
        // Sets a one-day range and immediately triggers refreshPosition, so the first fetch starts
        // before the spinner exists and uses the initial selection 101.
        setDateRange(currentTradeDate);
        
        // check which product types (PRI, short binary, long binary, vanilla option, FX) are supported
 	    List<FXClientProductParam> productParamList =  m_feControlMgr.getProductParamList();
 	    
 		// An agent considers every product parameter; other users only those whose client code
 		// equals their own user code. Each flag is tested only while still false, so a flag ends
 		// true if any matching parameter supports that product. The loop exits early once all five
 		// are true.
 		for(int i=0; i < productParamList.size(); i++ )
 		{
 			FXClientProductParam cpp = productParamList.get(i);
 			
 			 if (m_feControlMgr.getControlMgr().getIsAgent() || cpp.getClientCode().equals(ac.getUserInfo().getUserCode()))
 			 {
 				if (!isAllowTradeDNTPRIOption)
 				{
 					isAllowTradeDNTPRIOption = m_feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_PRI);
 				}
 				
 				if (!isAllowTradeDNTShortBinaryOption)
 				{
 					// Option type 12 is checked through the same support test as the named plan
 					// constants.
 					isAllowTradeDNTShortBinaryOption = m_feControlMgr.isProductSupportOption(cpp, 12);
 				}	
 				
 				if (!isAllowBinary)
 				{
 					isAllowBinary = m_feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_BINARY);
 				}
 				
 				if (!isAllowVanilla)
 				{
 					isAllowVanilla = m_feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_VANILLA);
 				}
 				
 				if (!isAllowTradeFX)
 				{ 					
 					isAllowTradeFX = m_feControlMgr.isProductSupportFX(cpp);
 				}
 				
 				if (isAllowTradeDNTPRIOption && isAllowTradeDNTShortBinaryOption && isAllowBinary && isAllowVanilla && isAllowTradeFX)
 					break;
 			 }
 		}
        
 	   // Must run after the loop, since the background task builds the spinner entries from the
 	   // flags set above.
 	   prepareSelectedOrderProductTypes();
    }
    
    // onClick handler for From To Date button
    public void btnFromToDate_onClick(View v){
        showDialog(DIALOG_SELECT_FROM_TO_DATE_ID);
    }
   
    /**
     * Fetches again with the current date range and the current spinner selection.
     */
    public void ibtnSearch_onClick(View v){
    	refreshPosition();
    }
    
    /**
     * Compares day-only calendars built from the picker fields and the trade-date fields, so times
     * of day play no part. Example with trade date the 10th: from 9th to 11th gives EXCEEDS_TODAY;
     * from 9th to 8th gives INVALID; from 10th to 10th gives OK, because equal dates compare as 0,
     * not above 0.
     */
    @SuppressWarnings("deprecation")
	private DATE_RANGE_STATUS validateDateRange(LocalizedDatePicker from, LocalizedDatePicker to) {
		Calendar calFrom = new GregorianCalendar(from.getYear(), from.getMonth(), from.getDayOfMonth());
		Calendar calTo = new GregorianCalendar(to.getYear(), to.getMonth(), to.getDayOfMonth());
		Calendar calCurrent = new GregorianCalendar(currentTradeDate.get(Calendar.YEAR), currentTradeDate.get(Calendar.MONTH), currentTradeDate.get(Calendar.DAY_OF_MONTH));
		
		if(calFrom.compareTo(calCurrent) > 0 || calTo.compareTo(calCurrent) > 0){
        	return DATE_RANGE_STATUS.EXCEEDS_TODAY;
        }else if(calFrom.compareTo(calTo) > 0){
        	return DATE_RANGE_STATUS.INVALID;
        }
		
		return DATE_RANGE_STATUS.OK;
	}
    
    private void setDateRange(LocalizedDatePicker from, LocalizedDatePicker to){
    	setDateRange(from.getYear(), from.getMonth(), from.getDayOfMonth(), to.getYear(), to.getMonth(), to.getDayOfMonth());
    }
    
    /**
     * Uses the same date as both ends, so the range covers a single day.
     */
    @SuppressWarnings("deprecation")
    private void setDateRange(Calendar cal) {
    	int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		setDateRange(year, month, day, year, month, day);
	}
    
    /**
     * Hours, minutes, seconds and milliseconds are zeroed so both bounds sit at midnight; for a
     * one-day range fromDate and toDate are therefore equal. The label is updated and a fetch is
     * started every time, so each accepted range is reloaded at once.
     */
    private void setDateRange(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay){
        fromDate.set(fromYear, fromMonth, fromDay, 0, 0, 0);
        fromDate.set(Calendar.MILLISECOND, 0);
                
        toDate.set(toYear, toMonth, toDay, 0, 0, 0);
        toDate.set(Calendar.MILLISECOND, 0);
        btnFromToDate.setText(t("From: %1 to: %2", UIHelper.formatDateForDisplay(fromDate), UIHelper.formatDateForDisplay(toDate)));
        refreshPosition();
    }
    
    /**
     * Fetches orders for fromDate to toDate off the UI thread and shows the group chosen in the
     * spinner. A cancellable progress dialog is shown while the call runs.
     */
    private void refreshPosition()
    {
    	new ASAsyncTask() {

            // Holds any failure from the background call so onPostExecute, which runs on the UI
            // thread, can log and report it.
            private Throwable t;

            @Override
            protected void onPreExecute() {
                showProgressDialog(HistoricalPosition.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task, which leads to
                        // onCancelled instead of onPostExecute, so the dialog is hidden there too.
                        cancel(true);
                    }
                });
            }

            @Override
            protected FXResponse doInBackground(Void... params) {
                FXResponse response = null;
				// Every Throwable is caught and stored, so a failure leaves the response null
				// instead of ending the background thread.
				try {
					response = HistoricalPosition.this.getApp().getTradeMgr().getConsolidateHistoricalOrderList(fromDate.getTime(), toDate.getTime());
				} catch (Throwable _t) {
                    t = _t;
				}
                return response;
            }

            @Override
            protected void onCancelled() {
                hideProgressDialog();
            }

            // If the call failed, the error is reported and the list is left unchanged. A reply of
            // 1 means success: the response object is treated as the full order list, regrouped by
            // option type, and the group for nSelectedOptionType is passed through
            // UtilWorker.extractOrder before it replaces the shown list. Any other reply shows the
            // server message. A null result with no error changes nothing.
            @Override
            protected void onPostExecute(FXResponse result) {
                hideProgressDialog();
                if (t != null) {
                    Log.e(tag, "Error in getConsolidateHistoricalOrderList()",t);
                    showErrorInDialog(t, HistoricalPosition.this.getParent());
                } else if (result != null) {
                      
                    if(result.getReply() == 1){
                    	List<FXOrderConsolidateHistorical> completeOrderList = (List<FXOrderConsolidateHistorical>) result.getResponseObj();                           	
                    	addHistoricalOrderIntoSpecificList(completeOrderList);                       		
                    	updateTradingHistory(UtilWorker.extractOrder((mEachOrderTypeOrderList.get(Integer.valueOf(nSelectedOptionType))), true, true, false));
                    }else{                    		
                    	showErrorInDialog(result.getMessage(),HistoricalPosition.this.getParent());
                    }
                }
            }
        }.execute();
    	
    }
    
    /**
     * Runs the same fetch as refreshPosition but with no progress dialog, and only rebuilds the
     * type groups; mList and the screen stay as they were until updateTradingHistory is called.
     */
    private void getHistoricalPosition(){
    	new ASAsyncTask() {
    		
            private Throwable t;

            @Override
            protected void onPreExecute() {
            	
            }

            @Override
            protected FXResponse doInBackground(Void... params) {
                FXResponse response = null;
				try {
					response = HistoricalPosition.this.getApp().getTradeMgr().getConsolidateHistoricalOrderList(fromDate.getTime(), toDate.getTime());
				} catch (Throwable _t) {
                    t = _t;
				}
                return response;
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onPostExecute(FXResponse result) {
            	
                if (t != null) {
                    Log.e(tag, "Error in getConsolidateHistoricalOrderList()",t);
                    showErrorInDialog(t, HistoricalPosition.this.getParent());
                } else if (result != null) {
                      
                    if(result.getReply() == 1){
                    	List<FXOrderConsolidateHistorical> completeOrderList = (List<FXOrderConsolidateHistorical>) result.getResponseObj();                           	
                    	addHistoricalOrderIntoSpecificList(completeOrderList);                       		
                    }else{                    		
                    	showErrorInDialog(result.getMessage(),HistoricalPosition.this.getParent());
                    }
                }
            }
        }.execute();
    }
    
    /**
     * A null argument empties the list, so the empty-text view appears. Called here from
     * onPostExecute, which already runs on the UI thread, so the posted Runnable runs straight
     * away.
     */
    private void updateTradingHistory(final List<FXOrderConsolidateHistorical> orders) {
        mList.clear();
        if(orders != null){
        	mList.addAll(orders);
        }
        runOnUiThread(new Runnable() {
			
			public void run() {
				((HistoricalPositionAdapter)getListAdapter()).notifyDataSetChanged();
		        // INVISIBLE rather than GONE keeps the empty-text view's space in the layout while
		        // rows are shown.
		        tvEmpty.setVisibility(getListAdapter().isEmpty() ? View.VISIBLE : View.INVISIBLE);
				
			}
		});
		
    }
    
	/**
	 * Expects a non-null list, since size() is called on it directly. Existing groups are cleared
	 * first so groups from an earlier range do not survive. Each group keeps the incoming order,
	 * e.g. option types [2, null, 2] for orders a, b, c give {2: [a, c], 101: [b]}.
	 */
	private void addHistoricalOrderIntoSpecificList(List<FXOrderConsolidateHistorical> completeOrderList)
	{
       	mEachOrderTypeOrderList.clear();
		FXOrderConsolidateHistorical historicalOrder;
		for (int i=0; i < completeOrderList.size(); i++)
     	{
     		historicalOrder = completeOrderList.get(i);
     		// orders without an option type are grouped under 101
     		int nOptionType = historicalOrder.getOptionType() != null ? historicalOrder.getOptionType() : 101;
     		
     		List<FXOrderConsolidateHistorical> historicalOrderList = mEachOrderTypeOrderList.get(nOptionType);
     		if (historicalOrderList == null)     		
     		{
     			historicalOrderList = new ArrayList<FXOrderConsolidateHistorical>();
     			mEachOrderTypeOrderList.put(nOptionType, historicalOrderList);
     		}
     		
     		historicalOrderList.add(historicalOrder);
     	}
	}
    
	/**
	 * Builds the from/to picker dialog. Only a valid range dismisses it; invalid ranges show a
	 * short toast and leave the dialog open for correction.
	 */
	private Dialog createDatePickerDialog() {
		final Dialog dlg = new Dialog(this.getParent());
        dlg.setContentView(R.layout.date_picker_from_to);
        dlg.setTitle(t("Date"));
        UIHelper.localizeViews(dlg.getWindow().getDecorView(), R.id.btnOK, R.id.btnCancel);
        final LocalizedDatePicker datePickerFrom = (LocalizedDatePicker)dlg.findViewById(R.id.datePickerFrom);
        final LocalizedDatePicker datePickerTo = (LocalizedDatePicker)dlg.findViewById(R.id.datePickerTo);
        
        Button btnOK = (Button)dlg.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new Button.OnClickListener() {

			// onClick handler for OK button on Date Picker dialog
			public void onClick(View v) {
				switch (validateDateRange(datePickerFrom, datePickerTo)) {
				case OK:
					// setDateRange both stores the range and starts a fetch, so the list reloads
					// as the dialog closes.
					setDateRange(datePickerFrom, datePickerTo);
					dlg.dismiss();
					break;
				case INVALID:
					Toast.makeText(HistoricalPosition.this, t("Val_Date_Range"), Toast.LENGTH_SHORT).show();
					break;
				case EXCEEDS_TODAY:
					Toast.makeText(HistoricalPosition.this, t("Date exceeds today"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
        });
        
        Button btnCancel = (Button)dlg.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {

			// onClick handler for Cancel button on Date Picker dialog
			public void onClick(View v) {
				dlg.cancel();
			}
        });

        return dlg;
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg = null;
    	
        switch (id) {
		case DIALOG_SELECT_FROM_TO_DATE_ID:
	        dlg = createDatePickerDialog();
	        break;
	    default:
	        dlg = super.onCreateDialog(id);
	        break;
	    }
        
        return dlg;
    }	
    
    /**
     * Resets both pickers to the stored range each time the dialog is shown, so edits from a
     * cancelled visit are discarded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
		case DIALOG_SELECT_FROM_TO_DATE_ID:
	        final LocalizedDatePicker datePickerFrom = (LocalizedDatePicker)dialog.findViewById(R.id.datePickerFrom);
	        final LocalizedDatePicker datePickerTo = (LocalizedDatePicker)dialog.findViewById(R.id.datePickerTo);

	        datePickerFrom.updateDate(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
	        datePickerTo.updateDate(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));
	        break;
		default:
	        super.onPrepareDialog(id, dialog);
			break;
        }
    }
    
    /**
     * Builds the spinner entries in the background; super.onPostExecute is called first so the
     * task's own progress dialog is hidden and any error reported. A null result, which the task
     * returns on failure, leaves the screen without a spinner.
     */
    private void prepareSelectedOrderProductTypes()
    {
    	new OrderProductTypeInitTask(this.getParent()) {
			@Override
		    protected void onPostExecute(List<OrderProductType> result) {
		        super.onPostExecute(result);
		        if (result != null) {
		        	initOrderTypeSpinner(HistoricalPosition.this.getParent(),
		        			result
		        			);
		        }
		    }
		}.execute();
    }
    
    /**
     * The spinner is created in code and added to the frame layout; an empty entry list still
     * yields a spinner, just with nothing to pick.
     */
    private void initOrderTypeSpinner(Context context, List<OrderProductType> historicalOrderList){
    	
    	if (historicalOrderList != null)
    	{
    		spnOrderType = UIHelper.initSpinner(context, historicalOrderList);
    		spnOrderType.setPrompt(t("Val_Select_Order_Type"));
    		lytSpnOrderProductType.addView(spnOrderType);
    		
    		spnOrderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// The selected type's code becomes the group key, and refreshPosition fetches
					// the range again and shows that group.
					OrderProductType selectedType = (OrderProductType) parent.getSelectedItem();
					nSelectedOptionType = selectedType.getnType();
					
					refreshPosition();
					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
    	}
    }
    
    /**
     * One holder class serves all three row layouts; injectViews fills the fields found in the
     * inflated row, and each layout in use must provide tvProductName and tvClientCode, which
     * getView sets for every row.
     */
    private static class ViewHolder {
    	@InjectView(R.id.tvProductName) private TextView tvProductName;
    	@InjectView(R.id.tvClientCode) private TextView tvClientCode;
    	@InjectView(R.id.tvCreateTrade) private TextView tvCreateTrade;
    	@InjectView(R.id.tvOrder) private TextView tvOrder;
    	@InjectView(R.id.tvStatus) private TextView tvStatus;
    	@InjectView(R.id.tvOrderDetail) private TextView tvOrderDetail;
    	@InjectView(R.id.tvSide) private TextView tvSide;
    	@InjectView(R.id.tvPL) private TextView tvPL;	        

    	/* option order */    	
    	@InjectView(R.id.tvProcessedDateValue) private TextView tvProcessedDateValue;
    	@InjectView(R.id.tvExpiryDateValue) private TextView tvExpiryDateValue;
    	@InjectView(R.id.tvExpiryPriceValue) private TextView tvExpiryPriceValue;
    	@InjectView(R.id.tvHitTimeValue) private TextView tvHitTimeValue;
    	@InjectView(R.id.tvHitPriceValue) private TextView tvHitPriceValue;
    	@InjectView(R.id.tvOpenPremiumValue) private TextView tvOpenPremiumValue;
    	@InjectView(R.id.tvClosePLValue) private TextView tvClosePLValue;       
    	@InjectView(R.id.tvOrderPLValue) private TextView tvOrderPLValue;
    	@InjectView(R.id.tvDeliveryTypeValue) private TextView tvDeliveryTypeValue;
    	
    	@InjectView(R.id.tvProcessedDateTitle) private TextView tvProcessedDateTitle;
    	@InjectView(R.id.tvExpiryDateTitle) private TextView tvExpiryDateTitle;
    	@InjectView(R.id.tvHitTimeTitle) private TextView tvHitTimeTitle;    	
    	
    	/* PRI order */    	
    	@InjectView(R.id.tvPositionValue) private TextView tvPositionValue;
    	@InjectView(R.id.tvInvestSeqValue) private TextView tvInvestSeqValue;
    	@InjectView(R.id.tvDurationValue) private TextView tvDurationValue;
    	@InjectView(R.id.tvInvestAmountValue) private TextView tvInvestAmountValue;
    	@InjectView(R.id.tvTargetReturnValue) private TextView tvTargetReturnValue;    	    	
    	@InjectView(R.id.tvUpperNTLValue) private TextView tvUpperNTLValue;
    	@InjectView(R.id.tvLowerNTLValue) private TextView tvLowerNTLValue;
    	@InjectView(R.id.tvTakeProfitValue) private TextView tvTakeProfitValue;
    	
    	@InjectView(R.id.tvHitPriceTitle) private TextView tvHitPriceTitle;    	
    	
    	@InjectView(R.id.tvUpperNTLTitle) private TextView tvUpperNTLTitle;
    	@InjectView(R.id.tvLowerNTLTitle) private TextView tvLowerNTLTitle;
    	
    	@InjectView(R.id.tvPosition) private TextView tvPosition;;
    	@InjectView(R.id.tvSession) private TextView tvSession;    	
   
    }
    
    /**
     * Adapter for the consolidated model: each order is shown with one of three layouts chosen
     * from its option and PRI flags.
     */
    private class HistoricalPositionAdapter extends ArrayAdapter<FXOrderConsolidateHistorical> {

		/**
		 * These three values must stay within 0 to getViewTypeCount() - 1, as the list reuses rows
		 * per view type.
		 */
		private static final int ORDER_MARKET = 0;
		private static final int ORDER_OPTION = 1;
		private static final int ORDER_PRI = 2; 

		private OptionOrderAPI optionOrderAPI = new OptionOrderAPI(ac);

	        public HistoricalPositionAdapter(Context context, List<FXOrderConsolidateHistorical> list) {
	            // The resource id is never used, since getView inflates each row itself.
	            super(context, -1, list);
	        }

			@Override
			public int getItemViewType(int position) {
				// Option orders that are PRI map to ORDER_PRI, other option orders to
				// ORDER_OPTION, and everything else to ORDER_MARKET.
				return getItem(position).isOption() ? getItem(position).isPRI() ? ORDER_PRI : ORDER_OPTION : ORDER_MARKET;
			}

			@Override
			public int getViewTypeCount() {
				return 3;
			}

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ViewHolder holder;
	            final FXOrderConsolidateHistorical historical = getItem(position);

	            // New rows are inflated for the item's view type. A recycled row comes from the
	            // same view type, so the holder in its tag matches its layout.
	            if (convertView == null) {

	                holder = new ViewHolder();

					switch (getItemViewType(position)) {
						case ORDER_MARKET:
							convertView = getLayoutInflater().inflate(R.layout.historical_position_itemrow, parent, false);
							UIHelper.injectViews(holder, convertView);
							UIHelper.localizeViews(convertView, R.id.tvPLLabel);

							break;
						case ORDER_OPTION:
							convertView = getLayoutInflater().inflate(R.layout.historical_position_option_itemrow, parent, false);
							UIHelper.injectViews(holder, convertView);
							UIHelper.localizeViews(convertView,
									R.id.tvProcessedDateTitle,
									R.id.tvExpiryDateTitle,
									R.id.tvExpiryPriceTitle,
									R.id.tvHitTimeTitle,
									R.id.tvHitPriceTitle,
									R.id.tvOpenPremiumTitle,
									R.id.tvClosePLTitle, 
									R.id.tvOrderPLTitle,
									R.id.tvDeliveryTypeTitle);

							break;
							
						case ORDER_PRI:
							convertView = getLayoutInflater().inflate(R.layout.historical_position_pri_itemrow, parent, false);
							UIHelper.injectViews(holder, convertView);
							UIHelper.localizeViews(convertView,
									R.id.tvPosition,
									R.id.tvSession,
									R.id.tvUpperNTLTitle,
									R.id.tvLowerNTLTitle,
									R.id.tvProcessedDateTitle,
									R.id.tvExpiryDateTitle,
									R.id.tvHitPriceTitle, 
									R.id.tvHitTimeTitle);

							break;
						default:
							Log.e(tag, "unknown view type:" + getItemViewType(position));
							return null;
					}

	            	// bAgent does not change after onCreate, so visibility is set only when a row
	            	// is first built.
	            	holder.tvClientCode.setVisibility(bAgent ? View.VISIBLE : View.GONE);
	            	convertView.setTag(holder);

	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            
	            holder.tvProductName.setText(historical.getsProductName());
	            holder.tvClientCode.setText(historical.getsClientCode());	            

				switch (getItemViewType(position)) {
					case ORDER_MARKET:
						bindMarketOrder(holder, historical);

						break;
					case ORDER_OPTION:
						bindOptionOrder(holder, historical);
						break;
					case ORDER_PRI:
						bindPRIOrder(holder, historical);
						break;
				}

				return convertView;

	        }
	        
	        /**
	         * The processed date uses the date-only client format; a missing ticket number shows
	         * the translated "N/A".
	         */
	        private void bindMarketOrder(ViewHolder holder, FXOrderConsolidateHistorical historical)
	        {
	        	holder.tvCreateTrade.setText(FEConst.clientDateFormat.format(historical.getDtProcessed()));
				
				Integer nOrderCode = historical.getnTicketNo();
				String sOrderCode = nOrderCode == null ? t("N/A") : Integer.toString(nOrderCode);
				holder.tvOrder.setText(sOrderCode);

				holder.tvStatus.setText(getStatus(historical));

				holder.tvSide.setText(t(getSide(historical)));
				holder.tvOrderDetail.setText(getOrderDetail(historical));
				// The colour argument is null unless one of the two app-variant checks on ac is
				// true, in which case the label colour resource is passed.
				UIHelper.setCurrencyField(holder.tvPL, historical.getPL(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
	        }

			/**
			 * Optional dates and prices are shown only when present, with prices rounded to the
			 * order's decimal count through DecimalHelper.roundHalfDown; missing ones set null
			 * text.
			 */
			private void bindOptionOrder(ViewHolder holder, FXOrderConsolidateHistorical historical)
			{
				holder.tvCreateTrade.setText(FEConst.clientDateFormat.format(historical.getDtProcessed()));
				
				Integer nOrderCode = historical.getnTicketNo();
				String sOrderCode = nOrderCode == null ? t("N/A") : Integer.toString(nOrderCode);
				holder.tvOrder.setText(sOrderCode);
				holder.tvStatus.setText(getsOptionStatusDesc(historical));
				holder.tvOrderDetail.setText(getOrderDetail(historical));
				holder.tvProcessedDateValue.setText(FEConst.clientDateTimeFormat.format(historical.getDtProcessed(ac.getServerProperties().isCombinedSLTPOrder())));
				holder.tvExpiryDateValue.setText(historical.getDtOptionExpiry() != null ? FEConst.clientDateTimeFormat.format(historical.getDtOptionExpiry()) : null);
				holder.tvExpiryPriceValue.setText(historical.getNumExpirePrice() != null ? DecimalHelper.roundHalfDown(historical.getNumExpirePrice(), historical.getnDecimal()).toString() : null);
				holder.tvHitTimeValue.setText(historical.getDtOptionHit() != null ? FEConst.clientDateTimeFormat.format(historical.getDtOptionHit()) : null);
				holder.tvHitPriceValue.setText(historical.getNumOptionHitPrice() != null ? DecimalHelper.roundHalfDown(historical.getNumOptionHitPrice(), historical.getnDecimal()).toString() : null);
				holder.tvSide.setText(getSide(historical));
				UIHelper.setCurrencyField(holder.tvOpenPremiumValue, historical.getNumOptPremium(), null, null);
				
				
				// Close and order P/L are shown only for closed orders; otherwise the text is
				// cleared so a recycled row never keeps the previous order's figures.
				if (historical.isClose()){					
					UIHelper.setCurrencyField(holder.tvClosePLValue, historical.getNumOrderPL(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
					
				}
				else
				{
					holder.tvClosePLValue.setText("");
				}

				if (historical.isClose()){

					UIHelper.setCurrencyField(holder.tvOrderPLValue, historical.getNumPL(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
							
				}
				else
				{
					holder.tvOrderPLValue.setText("");
				}
				
				holder.tvDeliveryTypeValue.setText(t(historical.getsDelivery()));
				
			}
			
			/**
			 * PRI rows show investment id, sequence, duration, payout-rate detail, trigger levels
			 * and take-profit.
			 */
			private void bindPRIOrder(ViewHolder holder, FXOrderConsolidateHistorical historical)
			{
				holder.tvCreateTrade.setText(FEConst.clientDateFormat.format(historical.getDtProcessed()));
				
				holder.tvPositionValue.setText(String.valueOf(historical.getnInvestID()));
				holder.tvInvestSeqValue.setText(String.valueOf(historical.getnInvestSeq()));
				// Joins duration, duration type, "X" and period; e.g. duration 5, type "M" and
				// period 3 give "5MX3".
				holder.tvDurationValue.setText(historical.getnPeriodDuration() + historical.getsDurationType() + "X" + String.valueOf(historical.getnPeriod()));
				
				holder.tvStatus.setText(getsOptionStatusDesc(historical));
				// Reads as "<invest amount> @ <payout rate as a percentage>", with nothing after
				// "@" when the rate is missing.
				holder.tvOrderDetail.setText(optionOrderAPI.getsInvestAmount(historical) + " @ " + (historical.getnumPayoutRate() != null ? DecimalHelper.toPercentageFormat(historical.getnumPayoutRate(), historical.getnDecimal(), true) : ""));
				// Open PRI orders show a take-profit of 0 rather than blank text.
				if (historical.isClose()){
					UIHelper.setCurrencyField(holder.tvTakeProfitValue, historical.getPL(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
					
				}
				else
				{
					UIHelper.setCurrencyField(holder.tvTakeProfitValue, new BigDecimal("0"), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
				}
				
				holder.tvUpperNTLValue.setText(historical.getNumHiTrigger() != null ? DecimalHelper.roundHalfDown(historical.getNumHiTrigger(), historical.getnDecimal()).toString() : null);
						
				holder.tvLowerNTLValue.setText(historical.getNumLoTrigger() != null ? DecimalHelper.roundHalfDown(historical.getNumLoTrigger(), historical.getnDecimal()).toString() : null);		
				   
				
				holder.tvProcessedDateValue.setText(historical.getProcessed() != null ? FEConst.clientDateTimeFormat.format(historical.getProcessed()) : null);		
				holder.tvExpiryDateValue.setText(historical.getDtOptionExpiry() != null ? FEConst.clientDateTimeFormat.format(historical.getDtOptionExpiry()) : null);
				// Unlike the option row, the hit price here goes through the currency formatter
				// instead of price rounding.
				UIHelper.setCurrencyField(holder.tvHitPriceValue, historical.getNumOptionHitPrice(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
				holder.tvHitTimeValue.setText(historical.getDtOptionHit() != null ? FEConst.clientDateTimeFormat.format(historical.getDtOptionHit()) : null);
			}

	        private String getOrderNumber(FXOrderConsolidateHistorical historical){
	        	Integer nOrderCode = historical.getnTicketNo();
	        	
	        	return nOrderCode == null ? t("N/A") : Integer.toString(nOrderCode);
	        }
	        
	        /**
	         * Builds text such as "Open Sell" or "Settle Buy Call". The Open/Settle prefix applies
	         * to non-option orders, option-type vanilla orders and binary orders; outstanding or
	         * pending-open orders get "Open", all others "Settle". Side 1 reads "Sell" and any
	         * other value "Buy". The translated strategy is appended for vanilla, binary and
	         * option type 12.
	         */
	        private String getSide(FXOrderConsolidateHistorical historcal){
	        	StringBuilder result = new StringBuilder();
	        	
				if(!historcal.isOption() || (historcal.getnOptionType() != null && ((historcal.getnOrderType() == FEConst.ORDER_TYPE_OPTION && historcal.getnOptionType() == FXGenOptionPlan.N_VANILLA) || historcal.getnOptionType() == FXGenOptionPlan.N_BINARY))) {
					if(historcal.isOutstandingOrder() || historcal.isPendingOpen()) {
						result.append(t("Open") + " ");
					} else {
						result.append(t("Settle") + " ");
					}
				}
				
				if(historcal.getnSide() == 1) {
					result.append(t("Sell"));
				} else {
					result.append(t("Buy"));
				}
				
				if(historcal.getnOptionType() != null && ((historcal.getnOrderType() == FEConst.ORDER_TYPE_OPTION && historcal.getnOptionType() == FXGenOptionPlan.N_VANILLA) || historcal.getnOptionType() == FXGenOptionPlan.N_BINARY || historcal.getnOptionType() == 12)) {
					result.append(" " + t(historcal.getsStrategy()));
				}
				
				return result.toString();
	        }
	        
	        /**
	         * Orders neither closed nor outstanding show their translated order status. Otherwise
	         * the option status type is looked up; for option type 12 it shows "Processing" when
	         * the status is EFFECTIVE and local time is past expiry, or when an outstanding size
	         * above zero remains under a non-EFFECTIVE status. An unknown status type, or a
	         * missing option type, yields null.
	         */
	        public String getsOptionStatusDesc(FXOrderConsolidateHistorical historcal){
	        	
	        	String result = null;
	        	
	        	if (!historcal.isClose() && !historcal.isOutstandingOrder()){
	        		result = RS.T(historcal.getsOrderStatusDesc());}
	        	else if(historcal.getnOptionType() != null){
	        		
	        		FXGeneralOptionStatusType type = FXGeneralOptionStatusType.getOptionStatusType(historcal.getnOptionStatusType());
					if(type != null) {

						if (historcal.getnOptionType() == 12) {
							if ((type.getnType() == FXGeneralOptionStatusType.EFFECTIVE.getnType())
									&& (m_feControlMgr.getCurrentLocalTime().compareTo(historcal.getDtOptionExpiry()) > 0)) {
								result = RS.T("Processing");
							} else if (historcal.getnOutstandingSize() != null && (historcal.getnOutstandingSize().compareTo(new BigDecimal("0")) > 0) && (type.getnType() != FXGeneralOptionStatusType.EFFECTIVE.getnType())) {
								result = RS.T("Processing");
							} else {
								result = RS.T(type.getsDesc());
							}
						} else {
							result = RS.T(type.getsDesc());
						}
					}
	        	}
	        
	        	return result;        	
	        }
	        
	        private String getOrderDetail(FXOrderConsolidateHistorical historcal){
				/*
				 * Market Order:
				 * @ <Order_Price> x <Order_Lot>
				 * 
				 * Option Order:
				 * @ <Tenor> @ <Strike_Price> @ <Lot> (option type 2) or <Payout_Rate>
				 */
	        	BigDecimal numPrice = historcal.getNumPrice();
				// A missing price is shown as 0; the lot is used as given, so market orders need a
				// lot.
				if(numPrice == null){numPrice = new BigDecimal("0");}

	        	BigDecimal numLot = historcal.getNumLot();

	        	
	        	// Option orders need a non-null option type here, as intValue() is called on it.
	        	// Vanilla options with a lot show the lot in the last slot; other options show the
	        	// payout rate as a percentage, or nothing.
	        	return historcal.isOption() ? 
	        			(String.format("@ %s @ %s @ %s", optionOrderAPI.getsTenor(historcal), DecimalHelper.roundHalfDown(historcal.getNumStrikePrice(), historcal.getnDecimal()), 
	        					(historcal.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA && historcal.getNumLot() != null? historcal.getNumLot().toString(): (historcal.getnumPayoutRate() != null ? DecimalHelper.toPercentageFormat(historcal.getnumPayoutRate(), historcal.getnReturnRateDecimal(), true) : ""))
	        	    			)
	        				) : (String.format("@ %s x %s", DecimalHelper.roundHalfDown(numPrice, historcal.getnDecimal()), numLot.toString())
	        			);
	        }
	        
	        /**
	         * Option order types take their status from the option status type. Outstanding orders
	         * map through the order or option status table, closed orders through the settle or
	         * option table, and any other order gets null; the status must be non-null in the
	         * first two cases.
	         */
	        private String getStatus(FXOrderConsolidateHistorical order){
				RS rs = getApp().getResourceBundle();
				boolean isOption = order.getOrderType().intValue() == FEConst.ORDER_TYPE_OPTION;
				Integer nStatus = order.getOrderStatusType();
				
				if(isOption){
					nStatus = order.getOptionStatusType();
				}
				
				return order.isOutstandingOrder() ? (isOption ? FEConst.getOptionOrderStatus(rs, nStatus.intValue()) : FEConst.getOrderStatusDesc(rs, nStatus.intValue())) :
						(order.isClose() ? (isOption ? FEConst.getOptionOrderStatus(rs, nStatus.intValue()) : FEConst.getOrderSettleStatusDesc(rs, nStatus.intValue())) : null);
			}

	    }
 
    
    /**
     * Adapter for the non-consolidated model: every order uses the market row layout.
     */
    private class ItemAdapter extends ArrayAdapter<FXOrderConsolidateHistorical> {

        /**
         * Set to the current item at the start of getView; the helper methods below read it, so
         * they are only valid while that call is running.
         */
        private FXOrderConsolidateHistorical mOrder;
    	
        public ItemAdapter(Context context, List<FXOrderConsolidateHistorical> list) {
            super(context, -1, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.historical_position_itemrow, parent, false);
                UIHelper.localizeViews(convertView, R.id.tvPLLabel);
                holder = new ViewHolder();
                UIHelper.injectViews(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            mOrder = getItem(position);
            
            // The processed time depends on the server's combined SL/TP setting and is shown with
            // the date-time format.
            Timestamp dtCreateTrade = mOrder.getDtProcessed(ac.getServerProperties().isCombinedSLTPOrder());
            holder.tvCreateTrade.setText(dtCreateTrade != null ? FEConst.clientDateTimeFormat.format(dtCreateTrade) : null);
            // Non-agents get null client-code text.
            holder.tvClientCode.setText(bAgent ? getClientCode() : null);
            holder.tvProductName.setText(getProductName());
            holder.tvOrder.setText(getOrderNumber());
            
            holder.tvStatus.setText(getsOptionStatusDesc());            
            
            holder.tvSide.setText(getSide());
            holder.tvOrderDetail.setText(getOrderDetail());
            
            
            // Option orders fill the option fields through their own getters; other orders only
            // set the P/L field.
            if(mOrder.isOption())
            {
            	Timestamp dtProcessed = mOrder.getDtProcessed(ac.getServerProperties().isCombinedSLTPOrder());
            	Timestamp dtOptionExpiry = mOrder.getOptionExpiry();
            	BigDecimal numPriceWhenExpired = mOrder.getPriceWhenExpired();
            	Timestamp dtHitTime = mOrder.getDtOptionHit();
            	BigDecimal numHitPrice = mOrder.getOptionHitPrice();
            	BigDecimal numOptPremium = mOrder.getOptPremium();
            	
            	holder.tvProcessedDateValue.setText(dtProcessed != null ? FEConst.clientDateTimeFormat.format(dtProcessed) : null);
            	holder.tvExpiryDateValue.setText(dtOptionExpiry != null ? FEConst.clientDateTimeFormat.format(dtOptionExpiry) : null);
            	holder.tvExpiryPriceValue.setText(numPriceWhenExpired != null ? DecimalHelper.roundHalfDown(numPriceWhenExpired, mOrder.getDecimal()).toString() : null);
            	holder.tvHitTimeValue.setText(dtHitTime != null ? FEConst.clientDateTimeFormat.format(dtHitTime) : null);
            	holder.tvHitPriceValue.setText(numHitPrice != null ? DecimalHelper.roundHalfDown(numHitPrice, mOrder.getDecimal()).toString() : null);
            	holder.tvOpenPremiumValue.setText(numOptPremium != null ? DecimalHelper.roundHalfDown(numOptPremium, mOrder.getDecimal()).toString() : null);
            	UIHelper.setCurrencyField(holder.tvClosePLValue, mOrder.getClosePL(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
            	UIHelper.setCurrencyField(holder.tvOrderPLValue, mOrder.getPL(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);
            	holder.tvDeliveryTypeValue.setText(mOrder.getsDelivery());
            }
            else
            {
            	UIHelper.setCurrencyField(holder.tvPL, mOrder.getPL(), !(ac.isHorizon() || ac.isTradesquare()) ?  null : R.color.labelColor, null);

            }
            
            
            return convertView;
        }
        
        /**
         * Converts the create-trade time in the device zone and formats it as a display date.
         */
        private String getCreateTrade(){
        	Calendar tradeDate = new GregorianCalendar();
        	tradeDate.setTime(mOrder.getCreateTrade());
        	
        	return UIHelper.formatDateForDisplay(tradeDate);
        }
        
        private String getClientCode(){
        	return mOrder.getClientCode();
        }
        
        private String getProductName(){
        	return mOrder.getProductName();
        }
        
        private String getOrderNumber(){
        	Integer nOrderCode = mOrder.getnTicketNo();
        	return nOrderCode == null ? t("N/A") : Integer.toString(nOrderCode);
        }
        
        /**
         * Outstanding orders with an option type map their option status, with the same two
         * "Processing" cases for type 12 as the consolidated adapter except that the lot stands in
         * for the outstanding size. Outstanding orders without an option type, or an unknown
         * status type, yield null. Any order that is not outstanding shows its translated order
         * status.
         */
        public String getsOptionStatusDesc(){
        	
        	String result = null;
        	
			if(mOrder.isOutstandingOrder()){
				if(mOrder.getOptionType() != null) {
					
					FXGeneralOptionStatusType type = FXGeneralOptionStatusType.getOptionStatusType(mOrder.getOptionStatusType());
					if(type != null) {

						if (mOrder.getOptionType() == 12) {

							if ((type.getnType() == FXGeneralOptionStatusType.EFFECTIVE.getnType())
									&& (m_feControlMgr.getCurrentLocalTime().compareTo(mOrder.getOptionExpiry()) > 0)) {
								result = RS.T("Processing");
							} else if (mOrder.getNumLot() != null && (mOrder.getNumLot().compareTo(new BigDecimal("0")) > 0) && (type.getnType() != FXGeneralOptionStatusType.EFFECTIVE.getnType())) {
								result = RS.T("Processing");
							} else {
								result = RS.T(type.getsDesc());
							}
						} else {
							result = RS.T(type.getsDesc());
						}
					}					
				}
        	}
        	else
			{
				result = RS.T(mOrder.getsOrderStatusDesc());
			}
		
	        	return result;        	
        }
        
        /**
         * Same wording as the consolidated adapter's getSide, but only option-type vanilla and
         * binary orders get the Open/Settle prefix; non-option orders show only Buy or Sell.
         */
        private String getSide(){
        	StringBuilder result = new StringBuilder();
        	
			if(mOrder.getOptionType() != null && ((mOrder.getOrderType() == FEConst.ORDER_TYPE_OPTION && mOrder.getOptionType() == FXGenOptionPlan.N_VANILLA) || mOrder.getOptionType() == FXGenOptionPlan.N_BINARY)) {
				if(mOrder.isOutstandingOrder() || mOrder.isPendingOpen()) {
					result.append(t("Open") + " ");
				} else {
					result.append(t("Settle") + " ");
				}
			}
			
			if(mOrder.getSide() == 1) {
				result.append(t("Sell"));
			} else {
				result.append(t("Buy"));
			}
			
			if(mOrder.getOptionType() != null && ((mOrder.getOrderType() == FEConst.ORDER_TYPE_OPTION && mOrder.getOptionType() == FXGenOptionPlan.N_VANILLA) || mOrder.getOptionType() == FXGenOptionPlan.N_BINARY || mOrder.getnOptionType() == 12))	{
				result.append(" " + t(mOrder.getsStrategy()));
			}
			
			return result.toString();
        }
        
        /**
         * Here the payout rate is rounded like a price rather than shown as a percentage, and the
         * lot slot is not used for option orders.
         */
        private String getOrderDetail(){
        	BigDecimal numPrice = mOrder.getPrice();

			BigDecimal numLot = mOrder.getNumLot();
        	
        	return mOrder.isOption() ?
        			(String.format("@ %s @ %s @ %s", mOrder.getsTenor(), DecimalHelper.roundHalfDown(mOrder.getStrikePrice(), mOrder.getDecimal()), 
        					mOrder.getnumPayoutRate() != null ? DecimalHelper.roundHalfDown(mOrder.getnumPayoutRate(), mOrder.getDecimal()) : "")
        				) :
        				(String.format("@ %s x %s", DecimalHelper.roundHalfDown(numPrice, mOrder.getDecimal()), 
        						numLot.toString())
        			);
        }

    }
	
	/**
	 * Builds the spinner entries from the product flags in a fixed order: 101 "CFD-Tab", 11 "PRI",
	 * 12 "Short Binary", 8 "Long Binary", 2 "Option-Tab". It has its own progress and error
	 * helpers; inside this class they take precedence over the activity's methods of the same
	 * names.
	 */
	private class OrderProductTypeInitTask extends AsyncTask<Void, Void, List<OrderProductType>> {
		
		private static final String tag = "OrderProductTypeInitTask";
		private final Context context;
        private Throwable t;
        private ProgressDialog progressDialog;
        
		public OrderProductTypeInitTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected List<OrderProductType> doInBackground(Void... params) {
			List<OrderProductType> orderProductTypes = new ArrayList<OrderProductType>();
			
			// Any failure is stored and turns the result into null, which the caller treats as "no
			// spinner".
			try {
				
				if (isAllowTradeFX)
				{
					orderProductTypes.add(new OrderProductType(101, RS.T("CFD-Tab")));
				}
				
				if (isAllowTradeDNTPRIOption)
				{
					orderProductTypes.add(new OrderProductType(11, RS.T("PRI")));
				}
				
				if(isAllowTradeDNTShortBinaryOption)
				{
					orderProductTypes.add(new OrderProductType(12, RS.T("Short Binary")));
				}
				
				if(isAllowBinary)
				{
					orderProductTypes.add(new OrderProductType(8, RS.T("Long Binary")));
				}
				
				if(isAllowVanilla)
				{
					orderProductTypes.add(new OrderProductType(2, RS.T("Option-Tab")));
				}
			} 
			catch (Throwable t) {
				this.t = t;
				orderProductTypes = null;
			}
			
			return orderProductTypes;
		}
		
		/**
		 * A null listener makes the progress dialog non-cancellable, so the user waits for the
		 * list to be built.
		 */
		@Override
        protected void onPreExecute() {
			showProgressDialog(context, RS.T("Order Type Init"), null, null);
        }
        

        @Override
        protected void onPostExecute(List<OrderProductType> result) {
        	hideProgressDialog();
            if (t != null) {
                Log.e(tag, "Error in Short Term Init", t);
                showErrorInDialog(this.t, context);
            } 
        }


        /**
         * Without a message the text falls back to "Processing" for the two app variants and
         * "Waiting..." otherwise. The dialog can be cancelled only when a listener is given. A
         * failure to show it is logged instead of thrown.
         */
        public void showProgressDialog(Context context, String title, String message,
				DialogInterface.OnCancelListener listener) {
			progressDialog = new ProgressDialog(context);
			if (title != null) {
				progressDialog.setTitle(title);
			}
			if (message != null) {
				progressDialog.setMessage(message);
			} else {
				AppContext applicationContext = (AppContext) context
						.getApplicationContext();

				if (applicationContext.isHorizon()
						|| applicationContext.isTradesquare()) {
					progressDialog.setMessage(RS.T("Processing"));
				} else {

					progressDialog.setMessage(RS.T("Waiting") + "...");
				}

			}
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(listener != null);
			if (listener != null) {
				progressDialog.setOnCancelListener(listener);
			}
			try {
				progressDialog.show();
			} catch (Throwable t) {
				Log.e(tag, "Failed to show progress dialog", t);
			}
		}

		/**
		 * Dismisses only a dialog that is still showing and then drops the reference, so repeated
		 * calls do nothing.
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
		
		/**
		 * Connection and session failures read as "Network Failure", processing failures as
		 * "Err_System_Busy", and anything else as "Error".
		 */
		public String getDisplayError(Throwable t) {
			return t instanceof FXConnectionException
					|| t instanceof FXSessionException ? RS
					.T("Network Failure") : t instanceof FXProcessException ? RS
					.T("Err_System_Busy") : RS.T("Error");
		}

		public void showErrorInDialog(Throwable t, Context context) {
			showErrorInDialog(getDisplayError(t), context);
		}

		/**
		 * A failure to build or show the alert, for example with an unusable context, is logged
		 * and otherwise ignored.
		 */
		public void showErrorInDialog(String sMessage, Context context) {
			try {
				new AlertDialog.Builder(context)
						.setMessage(sMessage)
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null)
						.show();
			} catch (Throwable t) {
				Log.e(tag, "Failed to show error in a dialog", t);
			}
		}
	}

}
