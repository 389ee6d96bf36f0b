/*
 * Shows a live list of product bid quotes. On resume, a background task loads connection and
 * product settings from a properties URL, then on the UI thread starts a StreamConnector that
 * reports back through the StreamListener callbacks; on pause the task is cancelled and the
 * connector closed. Quote callbacks are reposted to mHandler, where handleQuoteDataChange fills
 * mList and mProductIndex and refreshes the adapter. Server loss and recovery toggle mQuoteNA and
 * an overlay message the same way.
 */
package com.zalrilio.quote;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.UIHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class QuoteOnly extends BaseListActivity implements StreamListener {
	public static final String tag = "QuoteOnly";
	
	// property fields
    private String[] mHosts;
    private int[] mFromPorts;
    private int[] mToPorts;
    private int mBranchCode;
    private String[] mProducts;
    /**
     * Pipette per entry of mProducts, in the same order; null when the property is absent or when
     * its count differs from the product count.
     */
    private int[] mProductPipettes;
	
	private AsyncTask<Void, Void, Boolean> mConnectionTask;
	
    private StreamConnector mConnector;
    
    private boolean mQuoteNA = false;

    @InjectView(R.id.tvAsk) private TextView tvAsk;
    @InjectView(R.id.empty) private TextView tvEmpty;

    private final List<ProductQuote> mList = new ArrayList<ProductQuote>();
	/**
	 * Maps a quote's market code to its position in mList; an unmapped code reads as -1.
	 */
	private final SparseIntArray mProductIndex = new SparseIntArray();
	

    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quote);
        getActionBar().hide();
        injectViews();
        localizeViews(R.id.tvProduct, R.id.tvBid, R.id.tvAsk);
        tvAsk.setVisibility(View.INVISIBLE);
        
        this.initQuoteAdapter();
    }

	@Override
    protected void onPause() {
        super.onPause();
        
        // Cancelling the task keeps a pending onPostExecute from starting a connector after the
        // activity is paused.
        if (this.mConnectionTask != null) this.mConnectionTask.cancel(true);
        if (this.mConnector != null) this.mConnector.close();        
    }

	/**
	 * Created with the activity on the main thread, so runnables posted here touch views and mList
	 * on that thread.
	 */
	private final Handler mHandler = new Handler();
    private Runnable mRunTask = new Runnable() {
		public void run() {
			mConnectionTask = new AsyncTask<Void, Void, Boolean>() {
		        @Override
				protected Boolean doInBackground(Void... params) {
		        	boolean result;
		        	try {
		        		// Any failure here, such as a missing property (null before split) or a
		        		// non-numeric port, is logged and yields false, so no connector is
		        		// started.
		        		initQuoteParameter();
		        		result = true;
		        	}catch (Exception e) {
		        		Log.e(tag, "initQuoteParameter", e);
		        		result = false;
		        	}
					return result;
				}

		        @Override
		        protected void onPostExecute(Boolean result) {
		        	if (result) {
			        	mConnector = new StreamConnector (QuoteOnly.this, mHosts, mFromPorts, mToPorts, true, "C", "NOTRADESESSIONID", mBranchCode, 800L);
			    		mConnector.setAsyncEvent(true);
			    		mConnector.setBinary(true);
			    		mConnector.start();
		        	}
		        }
			};
			mConnectionTask.execute();
		}        
    };
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Called from the UI thread, so mRunTask runs at once and a fresh connection task is
    	// launched on every resume.
    	runOnUiThread(mRunTask);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
	
	private void initQuoteParameter() throws Exception {
        URL parametersUrl = new URL(AppContext.getServerProperties().getQuoteOnlyUrl());
        InputStream is = parametersUrl.openStream();
        Properties prop = new Properties();
        try {
            prop.load(is);
        } finally {
            is.close();
        }

        // Hosts and port lists are comma-separated, while productlist and productpipette use '+',
        // which split needs escaped because it takes a regex.
        this.mHosts = prop.getProperty("hostquoteserver").split(",");
        this.mFromPorts = extractPort(prop.getProperty("fromportsquoteserver").split(","));
		this.mToPorts = extractPort(prop.getProperty("toportsquoteserver").split(","));
		this.mBranchCode = Integer.parseInt(prop.getProperty("branchcode"));

		this.mProducts = prop.getProperty("productlist").split("\\+");

		if (prop.getProperty("productpipette") != null) {
			this.mProductPipettes = extractPort(prop.getProperty("productpipette").split("\\+"));

			// A pipette list is only used when it lines up one-to-one with productlist, because
			// both are indexed by the same config position.
			if (this.mProductPipettes.length != this.mProducts.length) {
				this.mProductPipettes = null;
			}
		}
    }
    
    /**
     * Also parses pipettes; any non-integer entry throws NumberFormatException.
     */
    private int[] extractPort(final String[] value) {
		int[] ports = new int[value.length];
		for (int i = 0; i < value.length; i++) {
			ports[i] = Integer.parseInt(value[i]);
		}
		return ports;
    }
    
    public void showMsgOrNot(){
    	mHandler.post(new Runnable() {
    		public void run() {
    	    	// Posted so the view change runs on mHandler's thread, whatever thread called this
    	    	// method.
    	    	if (mQuoteNA){
    	    			tvEmpty.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
    	    			tvEmpty.setText(t("Quote-Quote Data is not available now, Retrying..."));
    	    	}else{
    	    		tvEmpty.setBackgroundColor(Color.TRANSPARENT);
    	    		tvEmpty.setText("");
    	    	}
    		}
    	});
    }

    private ArrayAdapter<ProductQuote> adapter;
    private void initQuoteAdapter(){
    	// The -1 resource is never used, because getView inflates quote_itemrow itself.
    	adapter = new ArrayAdapter<ProductQuote>(this, -1 , mList) {
    		class ViewHolder {
    			@InjectView(R.id.tvProduct) TextView tvProduct;
    			@InjectView(R.id.ptBid) PriceText ptBid;
    			@InjectView(R.id.tvHighBid) TextView tvHighBid;
    			@InjectView(R.id.tvHighBidVal) TextView tvHighBidVal;
    			@InjectView(R.id.tvLowBid) TextView tvLowBid;
    			@InjectView(R.id.tvLowBidVal) TextView tvLowBidVal;
    		};
    		@Override
    		public View getView(int position, View convertView, ViewGroup parent) {
    	    	ViewHolder holder;
    	    	// Rows are recycled: the holder with injected views is built once per inflated row
    	    	// and fetched from its tag afterwards.
    	    	if (convertView == null) {
    	    		convertView = getLayoutInflater().inflate(R.layout.quote_itemrow, parent, false);
    	    		holder= new ViewHolder();
    	    		UIHelper.injectViews(holder, convertView);
    	    		convertView.setTag(holder);
    	    	} else
    	    		holder= (ViewHolder) convertView.getTag();

    	    	// Odd positions get ROW; even ones, starting with position 0, get ALT_ROW.
    	    	convertView.setBackgroundColor(position%2 != 0 ? QuoteColor.ROW.color() : QuoteColor.ALT_ROW.color());
    	    	
    	    	ProductQuote pq = getItem(position);
    	    	holder.tvProduct.setText(pq.getQSDescription());
    	    	holder.ptBid.setPrice(pq.getBid(), pq.getPipette(), 2);
    	    	holder.tvHighBidVal.setText(pq.getHighBid());
    	    	holder.tvLowBidVal.setText(pq.getLowBid());
    	    	
    	    	// Indicator "A" colours the row by the quote's bid colour; any other indicator,
    	    	// including empty, greys every field with INACTIVE.
    	    	if ("A".equals(pq.getIndicator())) {
    	    		holder.tvProduct.setTextColor(QuoteColor.TEXT.color());
    	    		holder.ptBid.setPriceColor(pq.getBidColor());
    				holder.tvHighBid.setTextColor(pq.getBidColor().color());
    				holder.tvHighBidVal.setTextColor(pq.getBidColor().color());
    				holder.tvLowBid.setTextColor(pq.getBidColor().color());
    				holder.tvLowBidVal.setTextColor(pq.getBidColor().color());
    			} else {
    				holder.tvProduct.setTextColor(QuoteColor.INACTIVE.color());
    				holder.ptBid.setPriceColor(QuoteColor.INACTIVE);
    				holder.tvHighBid.setTextColor(QuoteColor.INACTIVE.color());
    				holder.tvHighBidVal.setTextColor(QuoteColor.INACTIVE.color());
    				holder.tvLowBid.setTextColor(QuoteColor.INACTIVE.color());
    				holder.tvLowBidVal.setTextColor(QuoteColor.INACTIVE.color());
    			}
    			return convertView;
    		}
    	};
    	setListAdapter(adapter);
    }
    
    private void handleQuoteDataChange(Map priceUpdateMap, ArrayList priceUpdateList, ArrayList newQuoteList) {
    	// The first batch builds the list from the full snapshot map. Later batches add any new
    	// products first, so that updateQuoteItems can find their indices, and then apply the
    	// price changes.
    	if (this.mList.isEmpty()) {
    		this.createQuoteItems(priceUpdateMap);
    	} else if (newQuoteList == null || newQuoteList.isEmpty()) {
        	this.updateQuoteItems(priceUpdateList);
    	} else {
    		this.createNewQuoteItems(newQuoteList);
    		this.updateQuoteItems(priceUpdateList);
    	}
    }

    @SuppressWarnings("rawtypes")
	private void createQuoteItems(Map priceUpdateMap) {
    	// Iterates in configuration order so the list follows productlist: with products [A, B, C]
    	// and only A and C in the map, mList becomes [A, C], their codes map to 0 and 1, and
    	// pipettes come from config indices 0 and 2.
    	for (int i = 0; i < this.mProducts.length; i++) {
    		QuotePriceUpdate priceUpdate = (QuotePriceUpdate) priceUpdateMap.get(this.mProducts[i]);
    		if (priceUpdate != null) {
    			ProductQuote pq = new ProductQuote(priceUpdate);
    			if (this.mProductPipettes != null) pq.setPipette(this.mProductPipettes[i]);
    	    	this.mList.add(pq);
    	    	
    	    	this.mProductIndex.put(priceUpdate.getMarketCode(), this.mList.size() - 1);
    	    }
    	}
    	this.adapter.notifyDataSetChanged();
    }
    
    @SuppressWarnings("rawtypes")
	private void updateQuoteItems(ArrayList priceUpdateList) {
    	for (Object object : priceUpdateList) {
    		QuotePriceUpdate priceUpdate = (QuotePriceUpdate) object;
    		// Updates for market codes not yet in the list are skipped.
    		int productIndex = this.mProductIndex.get(priceUpdate.getMarketCode(), -1);
    		if (productIndex != -1) {
	    		ProductQuote pq = this.mList.get(productIndex);
	    		pq.setProductQuote(priceUpdate);
	    		// The pipette is re-applied by matching the description against productlist, which
	    		// also covers items added by createNewQuoteItems without one.
	    		int configIndex = this.productConfigIndex(pq.getQSDescription());
	    		if (this.mProductPipettes != null && configIndex != -1) pq.setPipette(this.mProductPipettes[configIndex]);
    		}
    	}
    	this.adapter.notifyDataSetChanged();
    }

    private int productConfigIndex(String description) {
    	for (int j = 0; j < this.mProducts.length; j++) {
    		if (this.mProducts[j].equals(description)) return j;
    	}
    	return -1;
    }
    
    @SuppressWarnings("rawtypes")
	private void createNewQuoteItems(ArrayList<QuotePriceUpdate> newQuoteList) {
    	// i tracks the next list position, so each new market code maps to the index of the item
    	// just appended.
    	int i = this.mList.size();
    	for (Object object : newQuoteList) {
    		QuotePriceUpdate priceUpdate = (QuotePriceUpdate) object;
    		boolean isFound = false;
    		for (int j = 0; j < this.mProducts.length; j++) {
    			// Only products named in productlist are added, and a code already indexed is not
    			// added twice.
    			if (this.mProducts[j].equals(priceUpdate.getQSDescription())) {
    				isFound = true;
    				break;
    			}
    		}
    		if (isFound) {
    			int productIndex = this.mProductIndex.get(priceUpdate.getMarketCode(), -1);
    			if (productIndex == -1) {
	    	    	this.mList.add(new ProductQuote(priceUpdate));
	    	    	
	    	    	this.mProductIndex.put(priceUpdate.getMarketCode(), i);
	    	    	
	    	    	i++;
    			}
    	    }
    	}
    	this.adapter.notifyDataSetChanged();
    }

	//****************************************************************************************************
	//**  START OF QUOTE STREAM CONNECTOR CALLBACK
	//****************************************************************************************************
	@Override
	public void onStreamStartReply(boolean sessionFreeze) {}
	
	@Override
	public void onHeartBeat() {}
	
	@Override
	public void onQuoteDataChange(final Map priceUpdateMap, final ArrayList priceUpdateList, final ArrayList newQuoteList) {
		// Hands the data to mHandler so list changes and notifyDataSetChanged happen on its
		// thread.
		mHandler.post(new Runnable() {
			public void run() {
				handleQuoteDataChange(priceUpdateMap, priceUpdateList, newQuoteList);
			}
		});
	}
	
	@Override
	public void onInvalidChange(String xrateQuote) {}
	
	@Override
	public void onQuoteServerLost() {
		mQuoteNA = true;
		showMsgOrNot();
	}

	@Override
	public void onQuoteServerResumeSuccess() {
		mQuoteNA = false;
		showMsgOrNot();
	}
	//****************************************************************************************************
	//**  END OF QUOTE STREAM CONNECTOR CALLBACK
	//****************************************************************************************************
}
