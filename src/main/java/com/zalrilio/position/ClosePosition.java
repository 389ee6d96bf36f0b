/*
 * Lists consolidated position records for the signed-in user, or for one client account as of a
 * date when both arrive in the launching intent, and lets the user choose a product type and a
 * sort order. In live mode the activity listens for order-list changes while resumed. Each change
 * posts a message to a handler, which reloads the records from the control manager. In back-date
 * mode a background trade call fetches liquidation records instead. Both paths end in
 * updateClosePosition, which refills the shared mList behind the adapter and sorts it. The adapter
 * picks one of three row layouts per record: FX, option or PRI.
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
import android.widget.TextView;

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
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseListActivity;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.OrderHelper;
import com.zalrilio.ui.util.OrderListener;
import com.zalrilio.ui.util.OrderProductType;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;
import com.zalrilio.ui.util.UtilWorker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Serves as both the list screen and an OrderListener. Rows come from mList, and their order comes
 * from comparator, which stays null in back-date mode.
 */
public class ClosePosition extends BaseListActivity implements OrderListener {
	public static final String tag = "ClosePosition";
	
	@InjectView(R.id.tvEmpty) private TextView tvEmpty;
	@InjectView(R.id.lytControl) private ViewGroup lytControl;
	@InjectView(R.id.btnSortBy) private Button btnSortBy;
	@InjectView(R.id.rgrpOption) private RadioGroup rgrpOption;
	@InjectView(R.id.lytSpnOrderProductType) private FrameLayout lytSpnOrderProductType;
		
	/**
	 * Created only in live mode. In back-date mode the sort button's container is hidden, so the
	 * button handler that uses this field is not reachable from the screen.
	 */
	private FXOrderConsolidateHistoricalComparator comparator;
	
	private AppContext ac;
	private FEControlManager feControlMgr;
	private boolean bAgent;
	/**
	 * Tab host that owns this activity. Detail screens are pushed as its children so they open in
	 * the same tab.
	 */
	private TabGroupActivity parent;
	
	/**
	 * Type code of the chosen spinner entry. 101, the code paired with the "CFD-Tab" entry,
	 * selects the FX record path. Any other value is passed on as an option type. The default of
	 * 101 means the first reload loads FX records before the spinner reports a choice.
	 */
	private int nSelectedOptionType = 101;
	
	private final List<FXOrderConsolidateHistorical> mList = new ArrayList<FXOrderConsolidateHistorical>();
	/**
	 * When true, refreshPosition wraps the reload in a cancellable progress dialog. Resume and
	 * listener callbacks reset it to false so automatic reloads stay silent.
	 */
	private boolean bManualRefresh = false;
	
	private String sClientCode;
	private Date date;
	/**
	 * True only when the intent carried a client code and a date that parsed. It switches the
	 * screen from listener-driven reloads to one-shot server fetches.
	 */
	private boolean isClientAccountBackDate;
	
	/**
	 * These five flags are set by the product-param scan in onCreate. Each one turns true once any
	 * qualifying param supports that kind, and it never turns back to false.
	 * OrderProductTypeInitTask reads them to decide which spinner entries to offer.
	 */
	private boolean isAllowTradeDNTPRIOption = false;
	private boolean isAllowTradeDNTShortBinaryOption = false; 
	private boolean isAllowBinary = false; 
	private boolean isAllowVanilla = false;    
	private boolean isAllowTradeFX = false; 
	
	/**
	 * Handler message codes. The handler maps msg.what back through values(), so the ordinal of
	 * each constant is what gets sent.
	 */
	enum OrderStatus {
		ORDER_LIST_CHANGE,
	}
	
	/**
	 * Built while the activity is constructed, so it is bound to the main looper. Posting through
	 * it moves listener callbacks onto the UI thread.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// values()[msg.what] throws for any what outside the enum range. Only
			// ORDER_LIST_CHANGE's ordinal is sent in this class.
			switch (OrderStatus.values()[msg.what]) {
			case ORDER_LIST_CHANGE:
				refreshPosition();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.close_position);
		
		// inject the view fields
		injectViews();
		// localize the views' text based on the view id
		localizeViews(R.id.tvEmpty,
				R.id.btnSortBy);
		
		// The cast requires this activity to be hosted by a TabGroupActivity.
		parent = (TabGroupActivity) getParent();
		ac = getApp();
		feControlMgr = ac.getFEControlMgr();
		
		sClientCode = getIntent().getStringExtra("com.zalrilio.sClientCode");
		// The date extra is read as month/day/four-digit year. Text that fails to parse leaves
		// date null, which turns back-date mode off.
		String sDate = getIntent().getStringExtra("com.zalrilio.closePositionDate");
		if(sDate!=null){
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy"); 
			try {
				date = formatter.parse(sDate);
			} catch (ParseException e) {
				date = null;
			} 
		}
		// Both a client code and a parsed date are needed. Either one alone leaves the screen in
		// live mode.
		isClientAccountBackDate = (sClientCode != null && date!=null);
		bAgent = ac.getUserInfo().getIsAgent();
		
		// The adapter wraps mList itself. Mutating mList and then calling notifyDataSetChanged is
		// enough to update the rows.
		ClosePositionAdapter adapter = new ClosePositionAdapter(this);
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				positionDetail((FXOrderConsolidateHistorical) parent.getItemAtPosition(position));
			}
		});
		
		// Live mode starts sorted by date. The button's tag holds the order the next tap switches
		// to, so the label reads "Sort by Product" and the tag is PRODUCT.
		if(!isClientAccountBackDate){
			comparator = new FXOrderConsolidateHistoricalComparator(Order.DATE);
			btnSortBy.setText(t("Sort by Product"));
			btnSortBy.setTag(Order.PRODUCT);
		}else {
			lytControl.setVisibility(View.GONE);
		}
		
		// Accumulates the permission flags across params. For example, if one param supports FX
		// and vanilla and another supports binary, all three flags end up true. The loop exits
		// early only once all five are true.
		final List<FXClientProductParam> productParamList = feControlMgr.getProductParamList();
		for (int i = 0; i < productParamList.size(); i++) {
			FXClientProductParam cpp = productParamList.get(i);
			
			//Skip product params that do not belong to the user
			if(!feControlMgr.getControlMgr().getIsAgent() && !cpp.getClientCode().equals(ac.getUserInfo().getUserCode())){
				continue;
			}
			
			// Each flag is checked first, so once it is true the manager is not asked about that
			// kind again.
			if (!isAllowTradeDNTPRIOption){
				isAllowTradeDNTPRIOption = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_PRI);
			}
			
			if (!isAllowTradeDNTShortBinaryOption){
				// The spinner task pairs code 12 with the "Short Binary" entry.
				isAllowTradeDNTShortBinaryOption = feControlMgr.isProductSupportOption(cpp, 12);
			}
			
			if (!isAllowBinary){
				isAllowBinary = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_BINARY);
			}
			
			if (!isAllowVanilla){
				isAllowVanilla = feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_VANILLA);
			}
			
			if (!isAllowTradeFX){
				isAllowTradeFX = feControlMgr.isProductSupportFX(cpp);
			}
			
			if(isAllowTradeDNTPRIOption
					&& isAllowTradeDNTShortBinaryOption
					&& isAllowBinary
					&& isAllowVanilla
					&& isAllowTradeFX){
				break;
			}
		}
		
		// Must run after the scan, because the task builds its entries from the flags set above.
		prepareSelectedOrderProductTypes();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters while paused so no reloads are posted for a hidden screen. onResume
		// registers again.
		if(!isClientAccountBackDate){
			feControlMgr.removeOrderListListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any change missed while paused is caught by an immediate silent reload after
		// re-registering.
		bManualRefresh = false;
		if(!isClientAccountBackDate){
			feControlMgr.addOrderListListener(this);
			mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
		}
		// Redraws visible rows in both modes, including back-date mode where no reload is posted.
		getListView().invalidateViews();
	}
	
	@Override
	public void onOrderListChange() {
		// Posts through the handler so the reload runs on the UI thread. It clears the manual flag
		// so the reload shows no progress dialog.
		bManualRefresh = false;
		mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
	}

	/**
	 * Left empty, so P/L-only updates do not redraw this list.
	 */
	@Override
	public void onOrderPLChange() {
		
	}
	
	/**
	 * Both branches read the same control-manager records. The manual branch uses a task whose
	 * doInBackground does nothing, so the records are read in onPostExecute on the UI thread while
	 * the dialog is up. Cancelling the dialog calls cancel(true): AsyncTask then runs onCancelled,
	 * which hides the dialog, instead of onPostExecute.
	 */
	private void refreshPosition() {
		if(bManualRefresh){
			new ASAsyncTask(){
				private Throwable t;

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
					// 101 loads FX records. Any other code is handed to the option-record lookup
					// as the option type.
					if(nSelectedOptionType  == 101){
						updateClosePosition(feControlMgr.getCloseConsolidateFXPositionRecord());
					}else {
						updateClosePosition(feControlMgr.getCloseConsolidateOptionPositionRecord(nSelectedOptionType));
					}
					hideProgressDialog();
				}
			}.execute();
		}else {
			if(nSelectedOptionType  == 101){
				updateClosePosition(feControlMgr.getCloseConsolidateFXPositionRecord());
			}else {
				updateClosePosition(feControlMgr.getCloseConsolidateOptionPositionRecord(nSelectedOptionType));
			}
		}
	}
	
	/**
	 * Passes the record as an intent extra and starts the detail screen through the tab host,
	 * keyed by its class name.
	 */
	private void positionDetail(final FXOrderConsolidateHistorical close) {
		Intent intent = new Intent(this, PositionDetail.class);
		intent.putExtra("com.zalrilio.FXOrderConsolidate", close);
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}
	
	/**
	 * runOnUiThread runs the replacement at once when called on the UI thread and queues it
	 * otherwise. reorderList then sorts mList and notifies the adapter.
	 */
	private void updateClosePosition(final List<FXOrderConsolidateHistorical> list){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mList.clear();
				mList.addAll(list);
			}
		});
		
		reorderList();
	}
	
	/**
	 * Sorts the list and refreshes the adapter
	 */
	private void reorderList() {
		// With no comparator, as in back-date mode, records keep the order the source returned.
		if (comparator != null) {
			Collections.sort(mList, comparator);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClosePositionAdapter adapter = (ClosePositionAdapter) getListAdapter();
				adapter.notifyDataSetChanged();
				// tvEmpty shows when there are no rows. INVISIBLE keeps its layout space. The
				// check is skipped when the type code is -1.
				if(nSelectedOptionType != -1){
					tvEmpty.setVisibility(getListAdapter().isEmpty() ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Live mode reloads through the handler with a dialog. Back-date mode has no listener, so it
	 * fetches from the server again.
	 */
	public void ibtnRefresh_onClick(View v) {
		bManualRefresh = true;
		if(!isClientAccountBackDate){
			mHandler.sendEmptyMessage(OrderStatus.ORDER_LIST_CHANGE.ordinal());
		}else {
			new GetLiquidationRecordTask().execute();
		}
	}
	
	
	
	/**
	 * Applies the order stored in the button tag, then swaps the label and tag. Example: with tag
	 * PRODUCT, a tap sorts by product name and leaves the label "Sort by Date" with tag DATE,
	 * ready for the next tap.
	 */
	public void btnSortBy_onClick(View v) {
		Button btn = (Button) v;
		comparator.mSortBy = (Order) btn.getTag();
		reorderList();

		if (comparator.mSortBy == Order.PRODUCT) {
			btn.setText(t("Sort by Date"));
			btn.setTag(Order.DATE);
		} else {
			btn.setText(t("Sort by Product"));
			btn.setTag(Order.PRODUCT);
		}
	}
	
	/**
	 * Sort key is the mutable mSortBy, which the sort button changes before calling reorderList.
	 */
	private static class FXOrderConsolidateHistoricalComparator implements
			Comparator<FXOrderConsolidateHistorical>, Serializable {
		private static final long serialVersionUID = 6192964686673000374L;
		Order mSortBy;

		public FXOrderConsolidateHistoricalComparator(Order _sortBy) {
			mSortBy = _sortBy;
		}

		@Override
		public int compare(FXOrderConsolidateHistorical o1,
				FXOrderConsolidateHistorical o2) {
			int result;

			// PRODUCT uses String.compareTo, so names order by character code and uppercase sorts
			// before lowercase. DATE sorts ascending with null processed dates last. For example,
			// [null, later, earlier] becomes [earlier, later, null].
			switch (mSortBy) {
			case PRODUCT:
				result = o1.getProductName().compareTo(o2.getProductName());
				break;

			case DATE:
				if(o1.getDtProcessed()==null){
					result = (o2.getDtProcessed()==null) ? 0 : 1;
				}else if(o2.getDtProcessed()==null){
					result = -1;
				}else {
					result = o1.getDtProcessed().compareTo(o2.getDtProcessed());
				}
				
				break;
			default:
				result = o1.getID().compareTo(o2.getID());
				break;
			}

			return result;
		}
	}

	/**
	 * Sort keys. Each carries a display description.
	 */
	private enum Order {
		PRODUCT("Product"), DATE("Settle Date");

		private final String desc;

		private Order(String sDesc) {
			desc = sDesc;
		}

		public String desc() {
			return desc;
		}
	}
	
	/**
	 * The anonymous subclass calls super first, which hides the dialog and reports any error. It
	 * then builds the spinner only from a non-null list, since null means building the list threw.
	 */
	private void prepareSelectedOrderProductTypes(){
		new OrderProductTypeInitTask(getParent()){
			@Override
			protected void onPostExecute(List<OrderProductType> result) {
				super.onPostExecute(result);
				if (result != null) {
					initOrderTypeSpinner(getParent(), result);
				}
			}
		}.execute();
	}
	
	/**
	 * Adds the spinner to the frame layout. A selection stores the type code, marks the reload as
	 * manual and reloads by whichever path the mode uses. Android also reports the initial
	 * selection, so the first entry triggers a load. An empty list produces no selection, and the
	 * rows from onResume stay.
	 */
	private void initOrderTypeSpinner(Context context, final List<OrderProductType> historicalOrderList){
		if (historicalOrderList != null) {
			Spinner spnOrderType = UIHelper.initSpinner(context, historicalOrderList);
			spnOrderType.setPrompt(t("Val_Select_Order_Type"));
			lytSpnOrderProductType.addView(spnOrderType);
			
			spnOrderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					OrderProductType selectedType = (OrderProductType) parent.getSelectedItem();
					nSelectedOptionType = selectedType.getnType();
					bManualRefresh = true;
					if(!isClientAccountBackDate){
						refreshPosition();
					}else {
						new GetLiquidationRecordTask().execute();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
		} 
	}
	
	
	/**
	 * Async task that builds the list of "OrderProductType" the user may trade
	 */
	private class OrderProductTypeInitTask extends
			AsyncTask<Void, Void, List<OrderProductType>> {
		private static final String tag = "OrderProductTypeInitTask";
		private final Context context;
		private Throwable t;
		private ProgressDialog progressDialog;
		public OrderProductTypeInitTask(Context context){
			this.context = context;
		}
		
		@Override
		protected List<OrderProductType> doInBackground(Void... params) {
			List<OrderProductType> orderProductTypes = null;
			try {
				orderProductTypes = new ArrayList<OrderProductType>();
				if(isAllowTradeFX){
					orderProductTypes.add(new OrderProductType(101, RS.T("CFD-Tab")));
				}
				
				if(isAllowTradeDNTPRIOption){
					orderProductTypes.add(new OrderProductType(11, RS.T("PRI")));
				}
				
				if(isAllowTradeDNTShortBinaryOption){
					orderProductTypes.add(new OrderProductType(12, RS.T("Short Binary")));
				}
			
				
				if(isAllowBinary){
					orderProductTypes.add(new OrderProductType(8, RS.T("Long Binary")));
				}
				
				if(isAllowVanilla){
					orderProductTypes.add(new OrderProductType(2, RS.T("Option-Tab")));
				}
				
			} catch (Throwable t) {
				this.t = t;
				orderProductTypes = null;
			}
			return orderProductTypes;
		}

		@Override
		protected void onPreExecute() {
			// No cancel listener is passed, so this dialog cannot be cancelled by the user.
			showProgressDialog(context, RS.T("Order Type Init"), null, null);
		}

		@Override
		protected void onPostExecute(final List<OrderProductType> result) {
			// The dialog is hidden before any error dialog is shown, so the two never overlap.
			hideProgressDialog();
			if (t != null) {
				Log.e(tag, "Error in Short Term Init", t);
				showErrorInDialog(t, context);
			}
		}
		
		/**
		 * Shows an indeterminate progress dialog.
		 */
		public void showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener listener) {
			// With no message, the text is chosen by the brand check on AppContext. The dialog is
			// cancelable only when a listener is given. show() is wrapped because the window may
			// already be gone.
			progressDialog = new ProgressDialog(context);
			
			if (title != null) {
				progressDialog.setTitle(title); 
			}
			if (message != null) {
				progressDialog.setMessage(message);
			} else {
				AppContext ac = (AppContext) context.getApplicationContext();
				if (AppContext.isHorizon() || AppContext.isTradesquare()) {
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
		 * Hides a progress dialog.
		 * It safe to call this method even when a progress dialog was not shown.
		 */
		public void hideProgressDialog() {
			// Dismisses only a dialog that is showing and then drops the reference. Otherwise the
			// field is left as it is.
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
		 * Maps the failure to a message key. Connection or session exceptions give "Network
		 * Failure", a process exception gives "Err_System_Busy", and anything else gives "Error".
		 */
		public String getDisplayError(Throwable t) {
			String sMsg = RS.T("Error");

			if (t instanceof FXConnectionException
					|| t instanceof FXSessionException) {
				sMsg = RS.T("Network Failure");
			} else if (t instanceof FXProcessException) {
				sMsg = RS.T("Err_System_Busy");
			}
			return sMsg;
		}

		public void showErrorInDialog(Throwable t, Context context) {
			String sMsg = getDisplayError(t);
			showErrorInDialog(sMsg, context);
		}

		public void showErrorInDialog(String sMsg, Context context) {
			try {
				new AlertDialog.Builder(context).setMessage(sMsg)
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null).show();
			} catch (Throwable t) {
				Log.e(tag, "Failed to show error in a dialog", t);
			}
		}
		
	}
	
	/**
	 * Needs back-date mode, because it reads date and sClientCode. The Calendar copy carries the
	 * same instant as date. Any throw is kept in t and the result becomes null.
	 */
	private class GetLiquidationRecordTask extends ASAsyncTask{
		private Throwable t;
		
		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				Calendar startDate = Calendar.getInstance();
				startDate.setTimeInMillis(date.getTime());
				response = ac.getTradeMgr().getConsolidateLiquidationRecord(sClientCode, startDate.getTime());
			} catch (Throwable t) {
				this.t = t;
				response = null;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(FXResponse result) {
			// An error is shown in the tab host. A null result skips the update, so the previous
			// rows stay on screen.
			if(t != null){
				showErrorInDialog(t, parent);
			}
			if(result != null){
				// Type 101 passes true as the first flag and -1 as the type. Other codes pass
				// false and the selected type.
				if(nSelectedOptionType  == 101){
					updateClosePosition(
							UtilWorker.extractOrderConsolidate(
								(List)result.getResponseObj(), true, true, false, -1, false));
				}else {
					updateClosePosition(
							UtilWorker.extractOrderConsolidate(
								(List)result.getResponseObj(), false, true, false, nSelectedOptionType, false));
				}
			}
		}
	}
	
	/**
	 * Backed directly by mList. The layout id is -1 because getView inflates its own rows.
	 */
	private class ClosePositionAdapter extends ArrayAdapter<FXOrderConsolidateHistorical>{
		private static final int ORDER_OPTION = 1;
		private static final int ORDER_FX = 0;
		private static final int ORDER_PRI = 2;
		private final RS rs;
		
		public ClosePositionAdapter(Context context) {
			super(context, -1, mList);

			AppContext ac = getApp();
			rs = ac.getResourceBundle();
		}
		
		@Override
		public int getItemViewType(int position) {
			// The PRI check comes first, so a record that is both PRI and option gets the PRI
			// layout.
			return getItem(position).isPRI() ? ORDER_PRI : getItem(position).isOption() ? ORDER_OPTION : ORDER_FX;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must exceed the largest type value, which is 2. The three constants cover 0 to 2.
			return 3;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is always of the same view type, so the holder stored in its tag
			// matches the layout being bound. The fresh holder created here is dropped in that
			// case.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				switch (getItemViewType(position)) {
					case ORDER_FX:
						convertView = getLayoutInflater().inflate(R.layout.close_position_itemrow, parent, false);
						UIHelper.injectViews(holder, convertView);
						break;
					case ORDER_OPTION:
						convertView = getLayoutInflater().inflate(R.layout.close_position_new_option_itemrow, parent, false);
						UIHelper.injectViews(holder, convertView);
						
						UIHelper.localizeViews(convertView,
								R.id.tvTicketNoTitle,
								R.id.tvLotSizeTitle,
								R.id.tvProcessedDateTitle,
								R.id.tvStrikeTitle,
								R.id.tvOpenDateTitle,
								R.id.tvExpiryDateTitle,
								R.id.tvTargetReturnTitle,
								R.id.tvOpenPremiumTitle,
								R.id.tvClosePLTitle,
								R.id.tvOrderPLTitle,
								R.id.tvStatusTitle,
								R.id.tvDeliveryTypeTitle);
						// The option layout's side column title becomes "B/S" followed by
						// "Strategy".
						holder.tvSideTitle.setText(RS.T("B/S")+" "+RS.T("Strategy"));
						break;
					case ORDER_PRI:
						convertView = getLayoutInflater().inflate(R.layout.close_position_new_pri_itemrow, parent, false);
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
						Log.e(tag, "unknown view type:"+getItemViewType(position));
						return null;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final FXOrderConsolidateHistorical close = getItem(position);
			
			// Client code is shown only to agents, because they see rows for several clients.
			holder.tvClientCode.setText(close.getClientCode());
			holder.tvClientCode.setVisibility(bAgent ? View.VISIBLE : View.GONE);
			holder.tvProduct.setText(close.getProductName());
			switch (getItemViewType(position)) {
				case ORDER_FX:
					bindMarketOrder(holder, close);
					break;
				case ORDER_OPTION:
					bindOptionOrder(holder, close);
					break;
				case ORDER_PRI:
					bindPRIOrder(holder, close);
					break;
				default:
					Log.e(tag, "unknown view type:"+getItemViewType(position));
					return null;
			}
			return convertView;
		}
		
		private void bindMarketOrder(ViewHolder holder, FXOrderConsolidateHistorical historical){
			// Prices are formatted to the product's decimals and P/L to the branch currency's calc
			// decimals. A null formatted price shows "N/A".
			BigDecimal openPrice = Helper.formatDecimal(historical.getOpenPrice(), historical.getDecimal());
			BigDecimal closePrice = Helper.formatDecimal(historical.getClosePrice(), historical.getDecimal());
			BigDecimal plVal = Helper.formatDecimal(historical.getPL(), feControlMgr.getBranchCurrency().getCalcDecimal());
			
			holder.tvPL.setText(t("PL"));
			holder.tvClosed.setText(t("Closed"));
			// Side 0 reads "Open Sell". Any other value reads "Open Buy".
			holder.tvSide.setText((historical.getSide() == 0)
					? t("Open")+ " "+ t("Sell") : t("Open") +" "+t("Buy"));
			holder.tvClosePrice.setText((closePrice != null) ? closePrice.toString() : t("N/A"));
			holder.tvSize.setText(historical.getNumLot().toString());
			holder.tvOpenPrice.setText((openPrice != null) ? openPrice.toString() : t("N/A"));
			UIHelper.setCurrencyField(holder.tvPLVal, plVal, AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);
		}
		
		private void bindOptionOrder(ViewHolder holder, FXOrderConsolidateHistorical historical){
			// A missing ticket number shows "N/A" rather than an empty cell.
			Integer nOrderCode = historical.getnTicketNo();
			String sOrderCode = null;
			if (nOrderCode == null) {
				sOrderCode = t("N/A");
			}else {
				sOrderCode = Integer.toString(nOrderCode);
			}
			holder.tvOrder.setText(sOrderCode);
			holder.tvTenorValue.setText(t(OrderHelper.getOptionExpiryPeriodDesc(historical.getnOptionType(), historical.getnPeriod(), historical.getnPeriodDuration(), historical.getsDurationType(), false)));
			// Lot size is shown only for vanilla options that have a size. Otherwise the text is
			// set to null, which clears the cell.
			holder.tvLotSizeValue.setText(historical.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA && historical.getnSize()!=null ? historical.getnSize().toString() : null);
			holder.tvStrikeValue.setText(historical.getNumStrikePrice()!=null ? DecimalHelper.roundHalfDown(historical.getNumStrikePrice(), historical.getnDecimal()).toString() : null);
			holder.tvOpenDateValue.setText(FEConst.clientDateTimeFormat.format(historical.getCreate()));
			holder.tvTargetReturnValue.setText(historical.getnumPayoutRate()!=null ? DecimalHelper.toPercentageFormat(historical.getnumPayoutRate(), historical.getnDecimal(), true) : null);
			holder.tvStatusValue.setText(getsOptionStatusDesc(historical));
			holder.tvProcessedDateValue.setText(FEConst.clientDateTimeFormat.format(historical.getDtProcessed(AppContext.getServerProperties().isCombinedSLTPOrder())));
			holder.tvExpiryDateValue.setText(historical.getDtOptionExpiry()!=null ? FEConst.clientDateTimeFormat.format(historical.getDtOptionExpiry()) : null);
			holder.tvSide.setText(getSide(historical));
			UIHelper.setCurrencyField(holder.tvOpenPremiumValue, historical.getNumOptPremium(), null, null);
			
			// Close P/L and order P/L appear only for closed records. Open ones get empty text.
			if(historical.isClose()){
				UIHelper.setCurrencyField(holder.tvClosePLValue,  historical.getNumOrderPL(), AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);
			}else {
				holder.tvClosePLValue.setText("");
			}
			
			if(historical.isClose()){
				UIHelper.setCurrencyField(holder.tvOrderPLValue, historical.getNumPL(), AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);
			}else {
				holder.tvOrderPLValue.setText("");
			}
			holder.tvDeliveryTypeValue.setText(RS.T(historical.getsDelivery()));	
		}
		
		/**
		 * Duration joins period duration, duration type, "X" and period. For example, 5, "M" and 3
		 * give "5MX3". Take-profit shows zero until the record is closed.
		 */
		private void bindPRIOrder(ViewHolder holder, FXOrderConsolidateHistorical historical){
			holder.tvCreateTrade.setText(FEConst.clientDateTimeFormat.format(historical.getDtProcessedTrade()));
			holder.tvPositionValue.setText(String.valueOf(historical.getnInvestID()));
			holder.tvInvestSeqValue.setText(String.valueOf(historical.getnInvestSeq()));
			holder.tvDurationValue.setText(historical.getnPeriodDuration()+
					historical.getsDurationType()+"X"+String.valueOf(historical.getnPeriod()));
			holder.tvStatusValue.setText(getsOptionStatusDesc(historical));
			UIHelper.setCurrencyField(holder.tvInvestAmountValue, historical.getNumInvest(), AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);
			holder.tvTargetReturnValue.setText(historical.getnumPayoutRate()!=null ? DecimalHelper.toPercentageFormat(historical.getnumPayoutRate(), historical.getnDecimal(), true) : null);
			if(historical.isClose()){
				UIHelper.setCurrencyField(holder.tvTakeProfitValue, historical.getNumPL(),  AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);
			}else {
				UIHelper.setCurrencyField(holder.tvTakeProfitValue, new BigDecimal("0"),   AppContext.isHorizon() || AppContext.isTradesquare() ? R.color.labelColor : null, null);
			}
			holder.tvUpperNTLValue.setText(historical.getNumHiTrigger() != null ? DecimalHelper.roundHalfDown(historical.getNumHiTrigger(), historical.getnDecimal()).toString() : null);
			holder.tvLowerNTLValue.setText(historical.getNumLoTrigger() != null ? DecimalHelper.roundHalfDown(historical.getNumLoTrigger(), historical.getnDecimal()).toString() : null);
			holder.tvProcessedDateValue.setText(historical.getDtProcessed() != null ? FEConst.clientDateTimeFormat.format(historical.getDtProcessed()) : null);
			holder.tvExpiryDateValue.setText(historical.getDtOptionExpiry() != null ? FEConst.clientDateTimeFormat.format(historical.getDtOptionExpiry()) : null);
			holder.tvHitPriceValue.setText(historical.getNumOptionHitPrice()!=null ? DecimalHelper.roundHalfDown(historical.getNumOptionHitPrice(), historical.getnDecimal()).toString():null);
			holder.tvHitTimeValue.setText(historical.getDtOptionHit() != null ? FEConst.clientDateTimeFormat.format(historical.getDtOptionHit()) : null);
		}
		
		/**
		 * Open records use the order status text. Closed records with option type 12 show
		 * "Processing" in two cases: the status is EFFECTIVE and the local time is past expiry, or
		 * an outstanding size above zero remains while the status is not EFFECTIVE. Other closed
		 * records use the status description. It returns null when a closed record has no option
		 * type or an unknown status code.
		 */
		public String getsOptionStatusDesc(FXConsolidateOrderModel historcal){
			if(historcal.isClose()){
				if(historcal.getnOptionType()!=null){
					FXGeneralOptionStatusType statusType = FXGeneralOptionStatusType.getOptionStatusType(historcal.getnOptionStatusType());
					if (statusType != null) {
						if(historcal.getnOptionType().intValue() == 12){
							if(statusType.getnType() == FXGeneralOptionStatusType.EFFECTIVE.getnType() && feControlMgr.getCurrentLocalTime().compareTo(historcal.getDtOptionExpiry())>0){
								return RS.T("Processing");
							}else if (historcal.getnOutstandingSize() != null
									&& historcal.getnOutstandingSize().compareTo(new BigDecimal("0")) > 0
									&& statusType.getnType() != FXGeneralOptionStatusType.EFFECTIVE.getnType()) {
								return RS.T("Processing");
							}
							return RS.T(statusType.getsDesc());
						}else {
							return RS.T(statusType.getsDesc());
						}
					}
				}
			}else {
				return(RS.T(historcal.getsOrderStatusDesc()));
			}
			return null;
		}
		
		/**
		 * Prefixes "Settle" or "Open" for non-options and for vanilla or binary options. "Settle"
		 * is used when the record is neither outstanding nor pending open. Side 1 adds "Sell"; any
		 * other value adds "Buy". The strategy is appended for vanilla, binary and type 12.
		 * Example: a settled non-option with side 1 gives "Settle Sell".
		 */
		private String getSide(FXConsolidateOrderModel historcal){
			StringBuilder result = new StringBuilder();
			
			if(!historcal.isOption() || (historcal.getnOptionType() != null && ((historcal.getnOrderType() == FEConst.ORDER_TYPE_OPTION && historcal.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA)
					|| historcal.getnOptionType().intValue() == FXGenOptionPlan.N_BINARY))){	
				if(!historcal.isOutstandingOrder() && !historcal.isPendingOpen()){
					result.append(t("Settle")+" ");
				}else{
					result.append(t("Open")+" ");
				}
			}
			
			if(historcal.getnSide().intValue() == 1){
				result.append(t("Sell"));
			}else{
				result.append(t("Buy"));
			}
			
			if(historcal.getnOptionType() != null && ((historcal.getnOrderType() == FEConst.ORDER_TYPE_OPTION && historcal.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA)
					|| historcal.getnOptionType().intValue() == FXGenOptionPlan.N_BINARY
					|| historcal.getnOptionType().intValue() == 12)){
				result.append(" "+t(historcal.getsStrategy()));
			}
			
			return result.toString();
		}
		
		/**
		 * Options format as "@ tenor @ strike @ payout", with an empty payout when it is missing.
		 * Other records format as "@ price x lot", and a null price counts as 0, both rounded to
		 * the record's decimals.
		 */
		private String getOrderDetail(FXConsolidateOrderModel historcal){
			BigDecimal numPrice = historcal.getNumPrice();
			if (numPrice == null) {
				numPrice = new BigDecimal("0");
			}

			BigDecimal numLot = historcal.getNumLot();

			return historcal.isOption()?String.format("@ %s @ %s @ %s", historcal.getsTenor(), 
					DecimalHelper.roundHalfDown(historcal.getNumStrikePrice(), historcal.getnDecimal()),
					historcal.getnumPayoutRate()!=null? DecimalHelper.roundHalfDown(historcal.getnumPayoutRate(), historcal.getnDecimal()):"" )
					:String.format("@ %s x %s", DecimalHelper.roundHalfDown(numPrice, historcal.getnDecimal()), numLot.toString());
		}
		
		/**
		 * Option orders take their status from the option status field. An nType of 0 maps to
		 * order status text and 1 to settle status text, with option orders using option status in
		 * both cases. Any other nType returns null.
		 */
		private String getStatus(FXConsolidateOrderModel order) {
			RS rs = getApp().getResourceBundle();
			boolean isOption = order.getnOrderType() == FEConst.ORDER_TYPE_OPTION;
			Integer nStatus = order.getnOrderStatusType();
			
			if (isOption) {
				nStatus = order.getnOptionStatusType();
			}
			
			String sTmp = null;
			switch (order.getnType()) {
				case 0:
					if (isOption) {
						sTmp = FEConst.getOptionOrderStatus(rs, nStatus);
					} else {
						sTmp = FEConst.getOrderStatusDesc(rs, nStatus);
					}
					break;
				case 1:
					if (isOption) {
						sTmp = FEConst.getOptionOrderStatus(rs, nStatus);
					} else {
						sTmp = FEConst.getOrderSettleStatusDesc(rs, nStatus);
					}
					break;
				default:
					sTmp = null;
					break;
			}
			return sTmp;
		}
		
		/**
		 * Holds the fields of all three row layouts. Each bind method reads only the fields whose
		 * ids exist in its own layout.
		 */
		private class ViewHolder {
			@InjectView(R.id.tvPosition) TextView tvPosition;
			@InjectView(R.id.tvCreateTrade) TextView tvCreateTrade;
			@InjectView(R.id.tvPositionValue) TextView tvPositionValue;
			@InjectView(R.id.tvInvestSeqValue) TextView tvInvestSeqValue;
			@InjectView(R.id.tvDurationValue) TextView tvDurationValue;
			@InjectView(R.id.tvStatusValue) TextView tvStatusValue;
			@InjectView(R.id.tvInvestAmountValue) TextView tvInvestAmountValue;
			@InjectView(R.id.tvTargetReturnValue) TextView tvTargetReturnValue;
			@InjectView(R.id.tvTakeProfitValue) TextView tvTakeProfitValue;
			@InjectView(R.id.tvUpperNTLValue) TextView tvUpperNTLValue;
			@InjectView(R.id.tvUpperNTLTitle) TextView tvUpperNTLTitle;
			@InjectView(R.id.tvLowerNTLTitle) TextView tvLowerNTLTitle;
			@InjectView(R.id.tvLowerNTLValue) TextView tvLowerNTLValue;
			@InjectView(R.id.tvProcessedDateValue) TextView tvProcessedDateValue;
			@InjectView(R.id.tvProcessedDateTitle) TextView tvProcessedDateTitle;
			@InjectView(R.id.tvExpiryDateTitle) TextView tvExpiryDateTitle;
			@InjectView(R.id.tvExpiryDateValue) TextView tvExpiryDateValue;
			@InjectView(R.id.tvHitPriceValue) TextView tvHitPriceValue;
			@InjectView(R.id.tvHitTimeValue) TextView tvHitTimeValue;
			@InjectView(R.id.tvHitPriceTitle) TextView tvHitPriceTitle;
			@InjectView(R.id.tvHitTimeTitle) TextView tvHitTimeTitle;
			@InjectView(R.id.tvSession) TextView tvSession;
			
			
			@InjectView(R.id.tvClientCode) private TextView tvClientCode;
			@InjectView(R.id.tvProduct) private TextView tvProduct;
			@InjectView(R.id.tvPL) private TextView tvPL;
			@InjectView(R.id.tvClosed) private TextView tvClosed;
			/* Option */
			@InjectView(R.id.tvDeliveryTypeValue) TextView tvDeliveryTypeValue;
			@InjectView(R.id.tvClosePLValue) TextView tvClosePLValue;
			@InjectView(R.id.tvOrderPLValue) TextView tvOrderPLValue;
			@InjectView(R.id.tvOpenDateValue) TextView tvOpenDateValue;
			@InjectView(R.id.tvOrder) TextView tvOrder;
			@InjectView(R.id.tvTenorValue) TextView tvTenorValue;
			@InjectView(R.id.tvSideTitle) TextView tvSideTitle;
			@InjectView(R.id.tvSide) private TextView tvSide;
			@InjectView(R.id.tvLotSizeValue) TextView tvLotSizeValue;
			@InjectView(R.id.tvStrikeValue) TextView tvStrikeValue;
			@InjectView(R.id.tvOpenPremiumValue) TextView tvOpenPremiumValue;
			/* Option */
			@InjectView(R.id.tvOrderDetail) TextView tvOrderDetail;
			
			@InjectView(R.id.tvClosePrice) private TextView tvClosePrice;
			@InjectView(R.id.tvSize) private TextView tvSize;
			@InjectView(R.id.tvOpenPrice) private TextView tvOpenPrice;
			@InjectView(R.id.tvExpiryPriceValue) TextView tvExpiryPriceValue;
			@InjectView(R.id.tvPLVal) private TextView tvPLVal;
	
		}
	}

}
