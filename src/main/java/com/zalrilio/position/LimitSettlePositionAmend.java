/*
 * Lets the user amend or cancel an existing limit settle order for one product. onCreate reads the
 * order from the intent, builds the type spinner and a lot-size spinner capped at the order's
 * current lot, and fills the price fields from the order. Quote callbacks are posted through the
 * handler to updateQuote, which shows the live price and stores suggested limit and stop prices in
 * the price buttons' tags; the buttons and focus events copy those tags into the fields. Amend
 * validates the form, saves the values in fields, then asks for confirmation; the confirmed amend
 * or cancel runs in the background.
 */
package com.zalrilio.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.quote.AdvancedQuote;
import com.zalrilio.quote.OrderParam;
import com.zalrilio.quote.ProductQuote;
import com.zalrilio.quote.QuoteColor;
import com.zalrilio.quote.QuoteStatus;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.LimitOrderReply;
import com.zalrilio.trade.LimitType;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.DecimalDigitsInputFilter;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;
import com.zalrilio.ui.util.UtilWorker;

import java.math.BigDecimal;

public class LimitSettlePositionAmend extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener
{
	/**
	 * Ids passed to showDialog and built in onCreateDialog, so each confirmation dialog is created
	 * once and reused.
	 */
	private static final int DIALOG_AMEND_CONFIRM_ID = 1;
	private static final int DIALOG_CANCEL_CONFIRM_ID = 2;
	
	public static final String tag = "Limit Settle Position Amend";			
	private AppContext ac;
	private FEControlManager m_feControlMgr;
	private Spinner spnLimitType;
	/**
	 * The order being edited; its side 0 is treated as buy by getSign and updateQuote.
	 */
	private FXLimitOrderSettle limitSettle;
	private AdvancedQuote advQuote;	
	/**
	 * Latest quote, null until the first UPDATE_CHANGE message arrives; updateQuote ignores null,
	 * so suggestions stay empty until then.
	 */
	private ProductQuote quote;
	private TabGroupActivity parent;
	private OrderParam orderParam;
	private LimitType nAmendedOrderType;
	/**
	 * Set by btnAmend_onClick before the confirm dialog opens and read by amendLimitSettle, so
	 * they must be filled before that dialog is shown.
	 */
	private BigDecimal nAmendedSize;
	private BigDecimal numAmendedLimitPrice;
	private BigDecimal numAmendedStopPrice;
	/**
	 * Default product text colors, kept so an active quote can restore them after an inactive one
	 * greyed the product out.
	 */
	private ColorStateList productColors;
	
	@InjectView(R.id.tvTitle) private TextView tvTitle;	
	@InjectView(R.id.tvProduct) private TextView tvProduct;
	@InjectView(R.id.tvQuote) private TextView tvQuote;		
	@InjectView(R.id.lytSpnLimitType) private FrameLayout lytSpnLimitType;
	@InjectView(R.id.spnLotSize) private NumberSpinner spnLotSize;
	@InjectView(R.id.etLimitPrice) private EditText etLimitPrice;	
	@InjectView(R.id.etStopPrice) private EditText etStopPrice;
	@InjectView(R.id.chbOco) private CheckBox chbOco;	
	@InjectView(R.id.btnLimitPrice) private Button btnLimitPrice;	
	@InjectView(R.id.btnStopPrice) private Button btnStopPrice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.limit_settle_position_amend);
		injectViews();
		// Captured before any quote can recolor the view.
		productColors = tvProduct.getTextColors();
		localizeViews(R.id.tvLimitType, R.id.tvSize, R.id.chbOco, R.id.tvLimitPrice, R.id.tvStopPrice, R.id.btnAmend, R.id.btnCancel);
	
		// The tab group parent is the context for the spinner and every dialog built here.
		parent = (TabGroupActivity)this.getParent();
		ac = getApp();
		m_feControlMgr = ac.getFEControlMgr();

		// The extra must be present, since limitSettle is used on the next line.
		limitSettle = (FXLimitOrderSettle) getIntent().getSerializableExtra("com.zalrilio.FXLimitOrderSettle");		
		advQuote = new AdvancedQuote(limitSettle.getProductName(), this);
		orderParam = new OrderParam(ac, limitSettle.getClientCode(), limitSettle.getMarketCode());		
		spnLimitType = UIHelper.initSpinner(parent, orderParam.getLimitOrderType(true));
		lytSpnLimitType.addView(spnLimitType);
		
		FXClientProductParam param = m_feControlMgr.getProductParam(limitSettle.getClientCode(), limitSettle.getMarketCode());
		spnLotSize.setStep(param.getMinTradeMultiple());
		// Size can range from the product's minimum trade up to the order's current lot, so an
		// amend can keep or reduce the size but not raise it; with minimum 1 and lot 5 the spinner
		// allows 1 to 5.
		spnLotSize.setRange(param.getMinTrade(), limitSettle.getLot());
		spnLotSize.setValue(limitSettle.getLot());
		
		// Listeners are attached before initForm, so the prefilled text and checkbox state pass
		// through them; with quote still null, their updateQuote calls do nothing.
		initListeners();
		initHeader();
		initForm();
	}

	/**
	 * Quotes are started on resume and stopped on pause, so they only flow while the screen is
	 * shown. The task runs without making onResume wait for startQuote to return.
	 */
	@Override
	protected void onResume()
	{		
		super.onResume();
		
		try
		{
			// The progress dialog can be cancelled, which cancels the task and hides the dialog
			// through onCancelled.
			new ASAsyncTask()
			{
				Throwable t;
				
				@Override
				protected void onPreExecute()
				{
					showProgressDialog(getParent(), null, null, new DialogInterface.OnCancelListener() {
						@Override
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
						// Exceptions are stored rather than thrown so onPostExecute can report
						// them on the UI thread.
						advQuote.startQuote();
					}
					catch (Throwable t)
					{
						this.t = t;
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
					if (t != null)
					{
						Log.e(tag, "Error in advanced quote start.", t);
						new AlertDialog.Builder(parent)
						.setMessage(RS.T("Start Quote Fail"))
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null)
						.show();
					}
				}
			
			}.execute();
		}
		catch (Throwable t)
		{
			// Covers failures in creating or starting the task, not failures inside startQuote,
			// which are stored in t.
			if (t != null)
			{
				Log.e(tag, "Error in advanced quote start.", t);
				new AlertDialog.Builder(parent)
				.setMessage(RS.T("Start Quote Fail"))
				.setTitle(RS.T("Error"))
				.setNeutralButton(RS.T("OK"), null)
				.show();
			}
		}	
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			// Mirrors onResume, but stops the quote feed in the background.
			new ASAsyncTask()
			{
				Throwable t;
				
				@Override
				protected void onPreExecute()
				{
					showProgressDialog(getParent(), null, null, new DialogInterface.OnCancelListener() {
						@Override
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
					catch (Throwable t)
					{
						this.t = t;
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
					if (t != null)
					{
						Log.e(tag, "Error in advanced quote stop.", t);
						new AlertDialog.Builder(parent)
						.setMessage(RS.T("Stop Quote Fail"))
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null)
						.show();
					}
				}
			
			}.execute();
		}
		catch (Throwable t)
		{
			if (t != null)
			{
				Log.e(tag, "Error in advanced quote stop.", t);
				new AlertDialog.Builder(parent)
				.setMessage(RS.T("Stop Quote Fail"))
				.setTitle(RS.T("Error"))
				.setNeutralButton(RS.T("OK"), null)
				.show();
			}
		}	
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_AMEND_CONFIRM_ID :
				dialog = new AlertDialog.Builder(parent)
					.setTitle(t("Amend Limit Settle"))
					.setMessage(t("Confirm to amend the Limit Settle Order?"))
					.setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Sends the values btnAmend_onClick stored just before showing this
							// dialog.
							amendLimitSettle();
						}
					})
					.setNegativeButton(t("No-Order"), null)		
					.create();
				break;
				
			case DIALOG_CANCEL_CONFIRM_ID :
				dialog = new AlertDialog.Builder(parent)
					.setTitle(t("Cancel Limit Settle"))
					.setMessage(t("Confirm to cancel the Limit Settle Order?"))
					.setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							cancelLimitSettle();
						}
					})
					.setNegativeButton(t("No-Order"), null)		
					.create();
				break;
			
			default :
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	private void initListeners()
	{
		// When OCO is off, focusing an empty price field fills it with its suggested price, and
		// filling one field clears the other.
		final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{			
				if (!chbOco.isChecked() && hasFocus)
				{			
					switch (v.getId())
					{
						case R.id.etLimitPrice :
							if (etLimitPrice.getText().length() == 0)
							{
								setLimitPrice();
							}
							break;
							
						case R.id.etStopPrice :
							if (etStopPrice.getText().length() == 0)
							{
								setStopPrice();
							}
							break;
					}					
				}
			}
		};
		
		// Any edit to a price field recomputes the suggestions, since the suggested stop price
		// depends on the limit field's text.
		final TextWatcher watcher = new TextWatcher()
		{				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)	{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				updateQuote(quote);								
			}
		};		
		
		// Toggling OCO refreshes suggestions, then fills both fields. With OCO off, setStopPrice
		// fills stop and clears limit, then setLimitPrice fills limit and clears stop, leaving
		// only the limit price; with OCO on both stay filled.
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
		{			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateQuote(quote);
				
				switch (buttonView.getId())
				{
					case R.id.chbOco :
						setStopPrice();
						setLimitPrice();
						
						break;
				}
			}
		};
		
		etLimitPrice.setOnFocusChangeListener(focusListener);
		etStopPrice.setOnFocusChangeListener(focusListener);
		etLimitPrice.addTextChangedListener(watcher);
		etStopPrice.addTextChangedListener(watcher);
		chbOco.setOnCheckedChangeListener(checkedListener);
		
		// Each field takes at most 8 characters, and the digit filter uses the product's decimal
		// count.
		etLimitPrice.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5, orderParam.getParam().getDecimal(), etLimitPrice), new InputFilter.LengthFilter(8)});
		etStopPrice.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5, orderParam.getParam().getDecimal(), etStopPrice), new InputFilter.LengthFilter(8)});
	}
	
	private void initHeader()
	{
		tvTitle.setText(t("Limit Settle") + " - " + t(Helper.getOrderSideDesc(limitSettle.getSide())));
		tvProduct.setText(limitSettle.getProductName());
	}
	
	private void initForm()
	{
		// The order's type is matched by its localized text; if no item matches, the spinner keeps
		// its default selection.
		String sLimitOrderType = UtilWorker.getOrderTypeString(limitSettle.getLimitOrderSettleType().getType(), ac.getResourceBundle());
		
		for (int i=0; i<spnLimitType.getCount(); i++)
		{
			if (sLimitOrderType.equals(spnLimitType.getItemAtPosition(i)))
			{
				spnLimitType.setSelection(i);
				break;
			}
		}
		
		BigDecimal numLimitPrice = limitSettle.getLimitPrice();
		BigDecimal numStopPrice = limitSettle.getStopPrice();
		int nDecimal = limitSettle.getDecimal();
		
		// Prices are shown rounded to the order's own decimal count.
		if (numLimitPrice != null)
		{
			numLimitPrice = Helper.formatDecimal(numLimitPrice, nDecimal);
			etLimitPrice.setText(numLimitPrice.toString());
		}
		
		if (numStopPrice != null)
		{
			numStopPrice = Helper.formatDecimal(numStopPrice, nDecimal);
			etStopPrice.setText(numStopPrice.toString());
		}
		
		// OCO starts checked only when the order has both a limit and a stop price.
		chbOco.setChecked(numLimitPrice != null && numStopPrice != null);		
	}
	
	private void updateQuote(ProductQuote quote)
	{
		if (quote != null)
		{	
			this.quote = quote;
			String price;
			
			// Side 0 shows the ask and any other side shows the bid.
			if (limitSettle.getSide() == 0)
			{
				price = quote.getAsk();
			}
			else
			{
				price = quote.getBid();
			}
			
			tvQuote.setText(price);
	
			// Indicator "A" is treated as active; any other value greys out both product and
			// quote.
			if ("A".equals(quote.getIndicator()))
			{
				tvProduct.setTextColor(productColors);
				tvQuote.setTextColor(quote.getBidColor().color());
			}
			else
			{			
				tvProduct.setTextColor(QuoteColor.INACTIVE.color());
				tvQuote.setTextColor(QuoteColor.INACTIVE.color());
			}
			
			// The limit tag is set first because getStopPrice falls back to btnLimitPrice's tag
			// when the limit field gives no usable value.
			btnLimitPrice.setTag(getLimitPrice());
			btnStopPrice.setTag(getStopPrice());
			setButtonsText();
		}		
	}	
	
	private void setButtonsText()
	{
		BigDecimal numLimitPrice = (BigDecimal)btnLimitPrice.getTag();
		BigDecimal numStopPrice = (BigDecimal)btnStopPrice.getTag();
		String limitPrice = (numLimitPrice == null)? "" : numLimitPrice.toString();
		String stopPrice = (numStopPrice == null)? "" : numStopPrice.toString();
		
		btnLimitPrice.setText(getSign(false) + limitPrice);
		btnStopPrice.setText(getSign(true) + stopPrice);
	}
	
	/**
	 * For a buy, the limit button gets "<=" (true ^ true is false) and the stop button ">="; for a
	 * sell the signs swap.
	 */
	private String getSign(boolean invert)
	{
		boolean isBuy = limitSettle.getSide() == 0;
		boolean flag = isBuy ^ !invert;
		
		return (flag)? ">=" : "<=";
	}
	
	private void setLimitPrice()
	{
		// Copies the suggested price held in the button's tag into the field.
		OrderParam.setPriceFromTag(etLimitPrice, btnLimitPrice);
		
		// Without OCO only one of the two prices may be set, so the other field is cleared.
		if (!chbOco.isChecked())
		{
			etStopPrice.setText(null);
		}
	}
	
	private void setStopPrice()
	{
		OrderParam.setPriceFromTag(etStopPrice, btnStopPrice);
		
		if (!chbOco.isChecked())
		{
			etLimitPrice.setText(null);
		}
	}
	
	private BigDecimal getLimitPrice()
	{
		return orderParam.getSuggestedPrice(OrderParam.PriceField.LIMIT_PRICE, chbOco.isChecked(), true, limitSettle.getSide(), quote, null);		
	}
	
	private BigDecimal getStopPrice()
	{
		// Parsed with no context or message, unlike the parse in getLimitStopPrices.
		BigDecimal numLimitPrice = OrderParam.parseBigDecimal(null, etLimitPrice.getText(), null);
		
		// A null or -1 parse result uses the suggested limit price instead.
		if (numLimitPrice == null || numLimitPrice.compareTo(BigDecimal.ONE.negate()) == 0)
		{
			numLimitPrice = (BigDecimal)btnLimitPrice.getTag();
		}
		
		return orderParam.getSuggestedPrice(OrderParam.PriceField.STOP_PRICE, chbOco.isChecked(), true, limitSettle.getSide(), quote, numLimitPrice);		
	}
	
	/**
	 * Returns {limit, stop}, or null after a validation failure.
	 */
	private BigDecimal[] getLimitStopPrices()
	{
		BigDecimal[] numPrices = null;
		Editable sLimitPrice = etLimitPrice.getText();
		Editable sStopPrice = etStopPrice.getText();	
		boolean bEmptyLimitPrice = TextUtils.isEmpty(sLimitPrice);
		boolean bEmptyStopPrice = TextUtils.isEmpty(sStopPrice);
		
		if (chbOco.isChecked())
		{
			// OCO needs both prices.
			if (bEmptyLimitPrice || bEmptyStopPrice)
			{
				Toast.makeText(this, t("Val_Enter_Limit_N_Stop_OCO"), Toast.LENGTH_SHORT).show();				
				return numPrices;
			}
			
			orderParam.getParam().getOCOLimit().toString();
		}
		else if (bEmptyLimitPrice == bEmptyStopPrice)
		{
			Toast.makeText(LimitSettlePositionAmend.this, t("Val_Enter_Limit_Or_Stop"), Toast.LENGTH_SHORT).show();
			return numPrices;
		}
		else
		{
			orderParam.getParam().getPriceLimitVariationLimit().toString();
		}

		numPrices = new BigDecimal[]
			{
				OrderParam.parseBigDecimal(parent, sLimitPrice, t("Val_Invalid_Price")),
				OrderParam.parseBigDecimal(parent, sStopPrice, t("Val_Invalid_Stop_Price")),
			};
		
		// A null from either parse makes the whole result null, so no confirm dialog opens.
		for (BigDecimal numPrice : numPrices)
		{
			if (numPrice == null)
			{
				return null;
			}
		}
		
		return numPrices;
	}	
  	
	public void btnLimitPrice_onClick(View v)
	{
		setLimitPrice();
	}
	
	public void btnStopPrice_onClick(View v)
	{
		setStopPrice();
	}
	
	/**
	 * Checks run in order: size, then type, then prices; the first failure stops the amend.
	 */
	public void btnAmend_onClick(View v)
	{
		BigDecimal[] numPrices;
		
		UIHelper.hideInputMethod(this);
		
		nAmendedSize = spnLotSize.getValue();
		
		// A spinner value of -1 is rejected as an invalid size.
		if (nAmendedSize.compareTo(BigDecimal.ONE.negate()) == 0)
		{
			Toast.makeText(LimitSettlePositionAmend.this, t("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
		}
		else if ((nAmendedOrderType = OrderParam.getLimitType(ac, spnLimitType)) != null)
		{			
			if ((numPrices = getLimitStopPrices()) != null)
			{
				numAmendedLimitPrice = numPrices[0];
				numAmendedStopPrice = numPrices[1];

				showDialog(DIALOG_AMEND_CONFIRM_ID);
			}			
		}
	}
	
	public void btnCancel_onClick(View v)
	{
		UIHelper.hideInputMethod(this);		
		showDialog(DIALOG_CANCEL_CONFIRM_ID);
	}
	
	private void amendLimitSettle()
	{			
		new ASAsyncTask()
		{
			private Throwable t;
			
			@Override
			protected void onPreExecute()
			{
				showProgressDialog(parent, t("Amend Limit Settle"), null, null);
			}
		
			@Override
			protected FXResponse doInBackground(Void... params)
			{
				FXResponse result;
				
				try
				{
					// Any exception becomes a null result, which onPostExecute reports through
					// showErrorInDialog.
					result = ac.getTradeMgr().amendLimitSettle(limitSettle, nAmendedSize, nAmendedOrderType, numAmendedLimitPrice, numAmendedStopPrice);
				}
				catch (Throwable t)
				{
					this.t = t;
					Log.e(tag, "cancelLimitSettle", t);
					result = null;
				}
			
				return result;
			}
		
			@Override
			protected void onPostExecute(final FXResponse result)
			{				
				hideProgressDialog();					

				if (result != null)
				{
					LimitOrderReply reply = (LimitOrderReply)result.getResponseObj();
					Integer nResult = reply.getResult();
					Integer nLimitVariation = reply.getLimitVariation();
					// A missing result code is passed as -1 and a missing limit variation as "0".
					String msg = StatusMessageConst.getOrderReturnMessage(ac.getResourceBundle(),
						nResult != null ? nResult : -1,
						reply.getMessage(),
						nLimitVariation != null ? nLimitVariation.toString() : "0",
						reply.getReply(),
						3
					);
					
					// The reply dialog cannot be dismissed without the button, and only a reply of
					// 1 closes the screen.
					new AlertDialog.Builder(parent)
					.setTitle(t("Amend Limit Settle Reply"))
					.setMessage(msg)
					.setNegativeButton(t("OK-Close"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (result.getReply() == 1)
							{
								finish();
							}
						}
					})
					.setCancelable(false)
					.show();
				}
				else
				{
					showErrorInDialog(t, parent);				
				}
			}
		
		}.execute();
	}
	
	private void cancelLimitSettle()
	{
		new ASAsyncTask()
		{
			private Throwable t;
			
			@Override
			protected void onPreExecute()
			{
				showProgressDialog(parent, t("Cancel Limit Settle"), null, null);
			}
		
			@Override
			protected FXResponse doInBackground(Void... params)
			{
				FXResponse result;
				
				try
				{
					// Cancels the order as it was passed in, ignoring any edits on the form.
					result = ac.getTradeMgr().cancelLimitSettle(limitSettle);
				}
				catch (Throwable t)
				{
					this.t = t;
					Log.e(tag, "cancelLimitSettle", t);
					result = null;
				}
			
				return result;
			}
		
			@Override
			protected void onPostExecute(final FXResponse result)
			{				
				hideProgressDialog();					

				if (result != null)
				{
					// Same flow as the amend reply: the reply code picks the message, and only a
					// reply of 1 finishes the activity.
					new AlertDialog.Builder(parent)
					.setTitle(t("Cancel Limit Settle Reply"))
					.setMessage(StatusMessageConst.getLimitStopOrderCancelDesc(ac.getResourceBundle(), result.getReply()))
					.setNegativeButton(t("OK-Close"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (result.getReply() == 1)
							{
								finish();
							}
						}
					})
					.setCancelable(false)
					.show();
				}
				else
				{
					showErrorInDialog(t, parent);				
				}
			}
		
		}.execute();
	}

	@Override
	public void onQuoteChange(ProductQuote quote)
	{	
		// Callbacks are posted to the handler, so view updates run on the thread that created the
		// activity.
		handler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
	}

	@Override
	public void onQuoteServerLost()
	{
		// Shown as a short toast through the handler's STATUS_CHANGE case.
		handler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), RS.T("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
	}

	@Override
	public void onQuoteServerResumed()
	{
	}	
	
	@SuppressWarnings("incomplete-switch")
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// msg.what holds a QuoteStatus ordinal; statuses other than these two are ignored.
			switch (QuoteStatus.values()[msg.what])
			{	
				case UPDATE_CHANGE :
					updateQuote((ProductQuote)msg.obj);
					break;
					
				case STATUS_CHANGE :
					String text = (String)msg.obj;
					Toast.makeText(LimitSettlePositionAmend.this, text, Toast.LENGTH_SHORT).show();	
					break;
			}
		}
	};	
}
