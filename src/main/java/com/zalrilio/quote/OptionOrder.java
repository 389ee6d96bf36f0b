/*
 * Shows an option product's live bid and ask with a list of payout rates, and opens an order
 * screen for a chosen rate. onCreate reads the product parameters and starting quote from the
 * intent and starts GetPayoutRateTask. That task fetches the rates for the current side, groups
 * them by expiry type and fills currentPayoutRateList, the list shared with PayoutRateAdapter.
 * onResume and onPause start and stop the AdvancedQuote stream on background tasks. Quote
 * callbacks post to handler, which refreshes the prices and redraws rows whose strike price comes
 * from the newest ask or bid. The side button and the expiry dialog change nSide and
 * nSelectedExpiryDescType, then refetch or refill the shared list in place.
 */
package com.zalrilio.quote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.apicore.AccountWorker;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own AdvancedQuote listener, so quote callbacks are routed through this activity's
 * handler.
 */
public class OptionOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener
{
	private static final String tag = "OptionOrder";
	/**
	 * Id used by showDialog, onCreateDialog and removeDialog for the expiry-type chooser.
	 */
	private static final int DIALOG_EXPIRY_ID = 0;

	@InjectView(R.id.btnSide) private Button btnSide;
	@InjectView(R.id.btnExpiryDesc) private Button btnExpiryDesc;
	@InjectView(R.id.tvAsk) private TextView tvAsk;
	@InjectView(R.id.tvBid) private TextView tvBid;
	@InjectView(R.id.tvProduct) private TextView tvProduct;
	@InjectView(R.id.lvPayoutRate) private ListView lvPayoutRate;

	/**
	 * Recreated on every successful fetch of rates and null until the first one, which is why
	 * updatePayoutRate checks it.
	 */
	private PayoutRateAdapter payoutRateAdapter;
	/**
	 * Maps an expiry type, as the string of its integer (type 3 gives "3"), to the row maps of
	 * that type from the last fetch; the expiry dialog reads it to swap rows.
	 */
	private Map<String, Object> payoutRateMap;
	/**
	 * Backing list handed to each PayoutRateAdapter; it is cleared and refilled in place and the
	 * adapter notified, so this object must not be replaced. Its positions match the list rows,
	 * which onPayoutRateClicked relies on.
	 */
	private ArrayList currentPayoutRateList = new ArrayList();
	/** Empty until the first rates arrive, so the expiry dialog then offers no entries. */
	private Map<String, Object> expiryDescTypeMap = new HashMap<String, Object>();

	private AdvancedQuote advQuote;

	private ProductQuote quote;
	private FXClientProductParam productParam;
	private TabGroupActivity parent;
	private AppContext ac;

	/**
	 * Two labels for the product's option type; nSide indexes it.
	 */
	private String[] sSides;

	/**
	 * Position of the chosen expiry type in the sorted type order, not the type value itself; it
	 * survives side changes and refetches.
	 */
	private int nSelectedExpiryDescType = 0;
	/**
	 * Either 0 or 1: picks the side label, the price used for strike prices (0 ask, 1 bid) and the
	 * side sent when fetching rates.
	 */
	private int nSide = 0;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.option_order);

        injectViews();
        localizeViews(R.id.btnSide, R.id.btnExpiryDesc);

        ac = getApp();
        // Dialogs and child screens are opened through this tab group parent.
        parent = (TabGroupActivity)getParent();

        // Both extras are needed at once: productParam is dereferenced below and quote supplies
        // the ask or bid for the first rows drawn.
        productParam = (FXClientProductParam)getIntent().getSerializableExtra("com.zalrilio.ProductParam");
        quote = (ProductQuote)getIntent().getParcelableExtra("com.zalrilio.ProductQuote");
        
        initListeners();
        init_side(productParam.getOptionType());
        tvProduct.setText(productParam.getPayoutName());
        
        // This activity is passed as the listener for quote callbacks; the stream itself starts in
        // onResume.
        advQuote = new AdvancedQuote(productParam.getPayoutName(), this);
        
        // The first fetch uses side 0 and the first expiry type.
        new GetPayoutRateTask().execute();
    }

    //**************************************************************
	//	InitListeners
	//**************************************************************
	private void initListeners()
	{
		AdapterView.OnItemClickListener payoutRateListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes currentPayoutRateList, the adapter's backing list, so it
				// selects the tapped row's data.
				onPayoutRateClicked(position);
			}
		};
		lvPayoutRate.setOnItemClickListener(payoutRateListener);
	}

    //**************************************************************
	//	onPayoutRateClicked
	//**************************************************************
	@SuppressWarnings("unchecked")
	private void onPayoutRateClicked (int position)
	{
		HashMap curerntPayoutRateMap = (HashMap)currentPayoutRateList.get(position);
		
		Intent intent = new Intent(this, OpenOptionOrder.class);
		intent.putExtra("productParam", productParam);
		intent.putExtra("PayoutRateMap", curerntPayoutRateMap);
		intent.putExtra("nSide", nSide);
		// Sends the row's map, the side index and that side's label, and starts the order screen
		// as a child of the tab group.
		intent.putExtra("sSideName", sSides[nSide]);
		parent.startChildActivity(OpenOptionOrder.class.getName(), intent);
	}

    //***************************************************************
     //       init_side
     //************************************************************
     private void init_side(int nOptionType)
     {
         // Option type 1 gives touch labels, 0 no-touch labels and 10 call and put labels; the
         // first label of each pair is side 0.
         switch(nOptionType)
         {
         case 1:
        	 sSides = new String[] { RS.T("Up-Touch"), RS.T("Down-Touch") };
        	 break;
         case 0:
        	 sSides = new String[] { RS.T("No Up-Touch"), RS.T("No Down-Touch") };
         	 break;
         case 10:
        	 sSides = new String[] { RS.T("Call Option"), RS.T("Put Option") };
        	 break;
         }
         
         btnSide.setText(sSides[nSide]);
     }
     
     //**************************************************************
 	// 	onQuoteChange
 	//
 	//**************************************************************
 	public void onQuoteChange (ProductQuote quote)
 	{
 		// Posting to handler runs the view updates on the UI thread whichever thread makes this
 		// call; the QuoteStatus ordinal travels as the message code.
 		handler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
 	}

 	//**************************************************************
 	//	onQuoteServerLost
 	//**************************************************************
 	public void onQuoteServerLost()
 	{
 		// Only a short toast is shown; prices and rates on screen stay as they were.
 		handler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), RS.T("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
 	}

 	//**************************************************************
 	//	onQuoteServerResumed
 	//**************************************************************
 	@Override
 	public void onQuoteServerResumed()
 	{
 	}

    //**************************************************************
	// 	handler
	//
	//**************************************************************
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The message code is a QuoteStatus ordinal, so values()[what] recovers the constant.
			QuoteStatus status = QuoteStatus.values()[msg.what];
			switch(status)
			{
			case UPDATE_CHANGE:
				 // The quote is stored before the redraw because getView reads the quote field for
				 // every row.
				 updateQuote((ProductQuote)msg.obj);
				 updatePayoutRate();
				 break;
			case STATUS_CHANGE:
				String message = (String)msg.obj;
				Toast.makeText(OptionOrder.this, message, Toast.LENGTH_SHORT).show();
			}
		}
	};

    //**************************************************************
	//	onResume
	//**************************************************************
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The outer catch covers failures creating or launching the task; failures inside
		// startQuote are caught in doInBackground and reported in onPostExecute on the UI thread.
		try
		{
			new ASAsyncTask()
			{
				Throwable error;
				@Override
				protected void onPreExecute()
				{
					// Cancelling the progress dialog cancels the task, and onCancelled only hides
					// the dialog, so no error alert appears.
					showProgressDialog(getParent(), null, null,
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								cancel(true);
							}
						});
				}
	
				@Override
				protected FXResponse doInBackground(Void... params)
				{
					try
					{
						advQuote.startQuote();
					}
					catch(Throwable ex)
					{
						// Kept for onPostExecute, since the alert must be shown on the UI thread
						// rather than the background thread.
						error = ex;
					}
					return null;
				}
	
				@Override
				protected void onCancelled()
				{
					hideProgressDialog();
				}
	
				@Override
				protected void onPostExecute(FXResponse result)
				{
					hideProgressDialog();
					if(error != null)
					{
						Log.e(tag, "Error in advanced quote start.", error);
						AlertDialog.Builder builder = new AlertDialog.Builder(parent);
						builder.setMessage(RS.T("Start Quote Fail"))
							   .setTitle(RS.T("Error"))
							   .setNeutralButton(RS.T("OK"), null)
							   .show();
					}
				}
			}.execute();
		}
		catch(Throwable t)
		{
			if(t != null)
			{
				Log.e(tag, "Error in advanced quote start.", t);
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setMessage(RS.T("Start Quote Fail"))
					   .setTitle(RS.T("Error"))
					   .setNeutralButton(RS.T("OK"), null)
					   .show();
			}
		}
	}

    //**************************************************************
	//	onPause
	//**************************************************************
	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			// Mirrors onResume with stopQuote, so the stream started there is stopped each time
			// the screen leaves the foreground.
			new ASAsyncTask()
			{
				Throwable error;
				@Override
				protected void onPreExecute()
				{
					showProgressDialog(getParent(), null, null,
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								cancel(true);
							}
						});
				}
	
				@Override
				protected FXResponse doInBackground(Void... params)
				{
					try
					{
						advQuote.stopQuote();
					}
					catch(Throwable ex)
					{
						error = ex;
					}
					return null;
				}
	
				@Override
				protected void onCancelled()
				{
					hideProgressDialog();
				}
	
				@Override
				protected void onPostExecute(FXResponse result)
				{
					hideProgressDialog();
					if(error != null)
					{
						Log.e(tag, "Error in advanced quote stop.", error);
						AlertDialog.Builder builder = new AlertDialog.Builder(parent);
						builder.setMessage(RS.T("Stop Quote Fail"))
							   .setTitle(RS.T("Error"))
							   .setNeutralButton(RS.T("OK"), null)
							   .show();
					}
				}
			}.execute();
		}
		catch(Throwable t)
		{
			if(t != null)
			{
				Log.e(tag, "Error in advanced quote stop.", t);
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setMessage(RS.T("Stop Quote Fail"))
					   .setTitle(RS.T("Error"))
					   .setNeutralButton(RS.T("OK"), null)
					   .show();
			}
		}
		
	}

    //**************************************************************
	//	updateQuote
	//**************************************************************
	private void updateQuote(ProductQuote quote)
	{
		this.quote = quote;
		// Bid and ask strings are shown as received, coloured by the quote's own colour values.
		tvBid.setText(quote.getBid());
		tvAsk.setText(quote.getAsk());
		tvBid.setTextColor(quote.getBidColor().color());
		tvAsk.setTextColor(quote.getAskColor().color());
	}
	

	//**************************************************************
	//	updatePayoutRate
	//**************************************************************
	private void updatePayoutRate()
	{
		// Quote updates can arrive before the first fetch has built an adapter; then there is
		// nothing to redraw.
		if(payoutRateAdapter != null)
		{
			payoutRateAdapter.notifyDataSetChanged();
		}
	}
	
	//**************************************************************
	//	OnClick
	//**************************************************************
	@SuppressWarnings("unused")
	public void btnExpiryDesc_onClick(View v)
	{
		// Reuses the cached chooser if one exists; otherwise onCreateDialog builds it from
		// expiryDescTypeMap.
		showDialog(DIALOG_EXPIRY_ID);
	}

	public void btnSide_onClick(View v)
	{
		// Flips 0 to 1 and 1 to 0, then refetches rates for the new side; the label changes at
		// once while the rows change only when the fetch finishes.
		nSide = (nSide + 1)%2;
		new GetPayoutRateTask().execute();
		
		btnSide.setText(sSides[nSide]);
	}

	//**************************************************************
    //	onCreateDialog
    //**************************************************************
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
    	// showDialog caches the dialog per id; each fetch of rates removes it, so these keys
    	// reflect the expiryDescTypeMap of the last fetch.
    	AlertDialog.Builder builder = new AlertDialog.Builder(parent);

    	switch(id)
	    {
    	case DIALOG_EXPIRY_ID:
	    	//*****************************************
    		// get expiry desc array
	    	//*****************************************
    		int index = 0;
    		// Keys follow the map's iteration order, which after a fetch is ascending expiry type,
    		// so item n matches the nth type picked in onPostExecute.
    		final String[] sKey = new String[expiryDescTypeMap.size()];
	    	for (Map.Entry entry : expiryDescTypeMap.entrySet())
	    	{
	    		sKey[index++] = entry.getKey().toString();
	    	}

	    	//***********************************
	    	//	setSingleChoiceItems	        
	    	//***********************************
	    	builder.setSingleChoiceItems(sKey, nSelectedExpiryDescType, new DialogInterface.OnClickListener()
	        {
	            @SuppressWarnings("unchecked")
				public void onClick(DialogInterface dialog, int which)
	            {        	
	            	nSelectedExpiryDescType = which;
	            	final String sSelectedKey = sKey[nSelectedExpiryDescType];
	            	// The value is the Integer expiry type; its string form, 3 as "3", is the key
	            	// payoutRateMap uses.
	            	String sSelectedValue = expiryDescTypeMap.get(sSelectedKey).toString();
	            	
	            	// update button text
	            	btnExpiryDesc.setText(sSelectedKey);
	            	
	            	// The shared list is refilled rather than replaced so the adapter keeps
	            	// pointing at it.
	            	currentPayoutRateList.clear();
					currentPayoutRateList.addAll((ArrayList)payoutRateMap.get(sSelectedValue));
					payoutRateAdapter.notifyDataSetChanged();
	            	// dismissDialog keeps the dialog cached, so later showDialog calls reuse these
	            	// keys until a fetch removes it.
	            	dismissDialog(DIALOG_EXPIRY_ID);
	            }
	        });
	    	
            dialog = builder.create();
	    	break;
	    default:
        	dialog = null;
	    }

	    // Ids other than the expiry chooser fall through to the default handling.
	    if(dialog == null) dialog = super.onCreateDialog(id);
	    return(dialog);
    }

    @SuppressWarnings("rawtypes")
	private Map sortByComparator(Map unsortMap)
    {
		// Entries are sorted by their values' own compareTo, so all values must be mutually
		// Comparable, here Integer expiry types.
		List list = new LinkedList(unsortMap.entrySet());

	//	sort list based on comparator
		Collections.sort(list, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				return ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue());
			}
		});

	//	put sorted list into map again
        Map sortedMap = new LinkedHashMap();
        
		// LinkedHashMap keeps insertion order, so iteration follows the sorted values: {A=2, B=1}
		// comes back as B then A. Collections.sort is stable, so equal values keep their earlier
		// order.
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		
		return sortedMap;
	}
    
    /**
     * Draws one payout row per map in the shared list, deriving each strike price from the current
     * side's price.
     */
    private class PayoutRateAdapter extends ArrayAdapter<HashMap<String, Object>>
   	{
   		// declaring our ArrayList of items
   	    private ArrayList<HashMap<String, Object>> payoutRateList;
   	    private Context mContext;
   	    
   	    private int mResource;

   	    public PayoutRateAdapter(Context context, int resource, ArrayList<HashMap<String, Object>> payoutRateList)
   	    {
   	        // Resource -1 is never inflated because getView is overridden and inflates mResource
   	        // instead.
   	        super(context, -1, payoutRateList);
   	        this.mContext = context;
   	        this.mResource = resource;
   	        // retrieving our objects
   	        this.payoutRateList = payoutRateList;
   	    }

   		@Override
   	    public View getView(int position, View convertView, ViewGroup parent)
   	    {
   	    	ViewHolder holder;
   	    	// Rows are recycled: a row is inflated and its holder filled only when convertView is
   	    	// null; otherwise the holder stored as the tag is reused.
   	    	if(convertView == null)
   	    	{
   	    		LayoutInflater mInflater = LayoutInflater.from(mContext);
   	    		convertView = mInflater.inflate(mResource, parent, false);
   	    		
   	    		// Creates a ViewHolder and stores references to its child views
   	    		holder = new ViewHolder();
   	    		UIHelper.injectViews(holder, convertView);
   	        
   	    		convertView.setTag(holder);
   	    	}
   	    	else {
   	    		// Get the ViewHolder back to get fast access to the views
   	    		holder = (ViewHolder)convertView.getTag();
   	    	}
   	    	
   	        String s;
   	        // Side 0 prices from the ask and side 1 from the bid of the activity's latest quote,
   	        // so each redraw after a quote change recomputes strike prices.
   	        if(nSide == 0)
   	    		s = quote.getAsk();
   	    	else
   	    		s = quote.getBid();
   	        
   	        // The price string must parse as a decimal, or BigDecimal throws
   	        // NumberFormatException.
   	        BigDecimal numPrice = new BigDecimal(s);
   	        
   	        Map map = payoutRateList.get(position);
   	        BigDecimal numStrikeLevel = (BigDecimal)(map.get("numStrikeLevel"));
   	        // Strike price is level plus price: ask 1.2345 with level 0.0020 gives 1.2365.
   	        BigDecimal numStrikePrice = numStrikeLevel.add(numPrice);
   	        BigDecimal numPayoutRate = (BigDecimal)(map.get("numPayoutRate"));
   	        String sExpiryDesc = (String)map.get("sExpiryDesc");
   	        int nOptionRateDecimal = (Integer)(map.get("nDecimal"));
   	   
   	        holder.tvStrikeLevel.setText(numStrikeLevel.toString());
   	        holder.tvExpiryDesc.setText(RS.T(sExpiryDesc));
   	        // setScale with no rounding mode only pads or drops zeros: at product decimal 5 the
   	        // example shows 1.23650, and a value needing rounding throws ArithmeticException.
   	        holder.tvStrikePrice.setText(numStrikePrice.setScale(productParam.getDecimal().intValue()).toString());
   	        // The payout rate uses the record's own decimal count, so 0.85 at 3 shows as 0.850.
   	        holder.tvPayoutRate.setText(numPayoutRate.setScale(nOptionRateDecimal).toString());
   	        
   	        return convertView;
   		}
   		
   		/*
   	     * by making the ViewHolder the required fields become directly accessible
   	     * and saves having to repeatedly call findViewById().
   	     */
   	    private class ViewHolder
   	    {
   	    	@InjectView(R.id.tvExpiryDesc) TextView tvExpiryDesc;
   	    	@InjectView(R.id.tvPayoutRate) TextView tvPayoutRate;
   	    	@InjectView(R.id.tvStrikeLevel) TextView tvStrikeLevel;
   	    	@InjectView(R.id.tvStrikePrice) TextView tvStrikePrice;
   	    }
   		
   	}
    
    /**
     * Fetches rates off the UI thread; onPostExecute runs on the UI thread and rebuilds
     * expiryDescTypeMap, payoutRateMap and the adapter.
     */
    @SuppressWarnings("unchecked")
	private class GetPayoutRateTask extends ASAsyncTask {
  
  		@Override
  		protected FXResponse doInBackground(Void... params) {
  			FXResponse response;
  			try
  			{
  				// Fetches rates for the side current when the task runs; the result set is wrapped
  				// in an FXResponse to fit the task's result type.
  				NResultSet rst = AccountWorker.getOptionRate(ac.getTradeMgr().getControlManager(), productParam.getOptionID(), null, nSide);
  				response = new FXResponse();
  				response.setResponseObject(rst);
  			}
  			catch(Exception e)
  			{
  				// Any failure gives a null result, which onPostExecute treats as nothing to show,
  				// leaving the screen unchanged.
  				Log.i(tag, "GetPayoutRateTask - doInBackground: ", e);
  				response = null;
  			}
  			return response;
  		}
  
  		@Override
  		protected void onPreExecute() {
  			// Unlike the quote start and stop tasks, no cancel listener is passed here.
  			showProgressDialog(parent, "Option Order", "Waiting", null);
  		}
  
  		@Override
  		protected void onPostExecute(FXResponse result)
  		{
			hideProgressDialog();
		
			if(result != null)
			{
				Map map;
				ArrayList allPayoutRateList = new ArrayList();
				// Rebuilt on each fetch, keyed by translated description and holding that
				// description's expiry type.
				expiryDescTypeMap = new HashMap<String, Object>();
				
				NResultSet rst = (NResultSet) (result.getResponseObj());
				try
				{
					int i;
					for (i = 0; i < rst.size(); i++)
					{
						NRecord rec = rst.getRecord(i);
						
						BigDecimal numStrikeLevel = rec.getDecimalValueByTag("numStrikeLevel");
						String sExpiryDesc = rec.getStringValueByTag("sExpiryDesc");
						BigDecimal numPayoutRate = rec.getDecimalValueByTag("numPayoutRate");
						int nOptionExpiryType = rec.getIntValueByTag("nOptionExpiryType");
						int nOptionRateDecimal = rec.getIntValueByTag("nDecimal");
						java.sql.Date dtLastUpdate = rec.getDateValueByTag("dtLastUpdate");
						java.sql.Date dtCut = rec.getDateValueByTag("dtCut");
						int nCutTime = rec.getIntValueByTag("nCutTime");
						
						// Each record becomes a map of its eight fields under the names that the
						// adapter and the order screen read.
						map = new HashMap<String, Object>();
		                map.put("numStrikeLevel", numStrikeLevel);
		                map.put("sExpiryDesc", sExpiryDesc);
		                map.put("numPayoutRate", numPayoutRate);
		                map.put("nOptionExpiryType", nOptionExpiryType);
		                map.put("nDecimal", nOptionRateDecimal);
		                map.put("dtLastUpdate", dtLastUpdate);
		                map.put("dtCut", dtCut);
		                map.put("nCutTime", nCutTime);
		                
		                allPayoutRateList.add(map);
		                
		                // For a repeated description only the first record's type is kept.
		                if(!expiryDescTypeMap.containsKey(RS.T(sExpiryDesc)))
		               	{
		               		expiryDescTypeMap.put(RS.T(sExpiryDesc), nOptionExpiryType);
		               	}
					}
					
					// sort the data by value
					expiryDescTypeMap = sortByComparator(expiryDescTypeMap);
					// Removing the cached chooser makes the next showDialog rebuild it from the
					// re-sorted map.
					removeDialog(DIALOG_EXPIRY_ID);
					// A selection past the new type count falls back to the first type, and no
					// rows of the previous side are kept.
					if (nSelectedExpiryDescType >= expiryDescTypeMap.size())
						nSelectedExpiryDescType = 0;
					// Cleared before regrouping; only the type at the selected index refills it.
					currentPayoutRateList.clear();
					
					int index = 0;
					// Records of types 2, 1, 2 with descriptions X, Y, X give sorted types Y=1,
					// X=2 and payoutRateMap {"1"=[second record], "2"=[first, third]}; selection 0
					// shows Y's single row and labels the button Y.
					Iterator iter = expiryDescTypeMap.entrySet().iterator();
					payoutRateMap = new HashMap<String, Object>();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						String sKey = entry.getKey().toString();
						Integer nOptionExpiryType = (Integer)entry.getValue();
						
						ArrayList payoutRateByTypeList = new ArrayList();
						Map payoutRateByTypeMap;
						for(i = 0; i < allPayoutRateList.size(); i++) {
							Map allPayoutRateMap = (HashMap)allPayoutRateList.get(i);
							payoutRateByTypeMap = new HashMap<String, Object>();
							// The stored type is unboxed and compared with the record's type
							// parsed from its string form; each matching record is copied into a
							// fresh map.
							if (nOptionExpiryType == Integer.parseInt(allPayoutRateMap.get("nOptionExpiryType").toString())) {
								payoutRateByTypeMap.put("numStrikeLevel", allPayoutRateMap.get("numStrikeLevel"));
								payoutRateByTypeMap.put("sExpiryDesc", allPayoutRateMap.get("sExpiryDesc"));
								payoutRateByTypeMap.put("numPayoutRate", allPayoutRateMap.get("numPayoutRate"));
								payoutRateByTypeMap.put("nOptionExpiryType", allPayoutRateMap.get("nOptionExpiryType"));
								payoutRateByTypeMap.put("nDecimal", allPayoutRateMap.get("nDecimal"));
								payoutRateByTypeMap.put("dtLastUpdate", allPayoutRateMap.get("dtLastUpdate"));
								payoutRateByTypeMap.put("dtCut", allPayoutRateMap.get("dtCut"));
								payoutRateByTypeMap.put("nCutTime", allPayoutRateMap.get("nCutTime"));
								payoutRateByTypeList.add(payoutRateByTypeMap);
							}
						}
						
						payoutRateMap.put(nOptionExpiryType.toString(), payoutRateByTypeList);
						
						// index counts types in sorted order, so the saved selection picks the nth
						// type of each new fetch.
						if(nSelectedExpiryDescType == (index++))
						{
							btnExpiryDesc.setText(sKey);
							currentPayoutRateList.clear();
							currentPayoutRateList.addAll(payoutRateByTypeList);
						}
					}
					
					String s;
					if(nSide == 0)
			    		s = quote.getAsk();
			    	else
			    		s = quote.getBid();
					
					// A new adapter over the same shared list is set on each fetch, so rows of the
					// new side replace those of the old.
					payoutRateAdapter = new PayoutRateAdapter
							(parent, R.layout.option_order_itemrow, currentPayoutRateList);
					lvPayoutRate.setAdapter(payoutRateAdapter);
					updatePayoutRate();
					
				}
				catch(Exception e)
				{
					// A failure here is only logged; steps already done, such as clearing
					// currentPayoutRateList, are not undone.
					Log.i(tag, "GetPayoutRateTask - onPostExecute: ", e);
				}
			}
  		}
  	}

}
