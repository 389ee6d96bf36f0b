/*
 * Screen for amending or cancelling one existing limit-open order. onCreate reads the order from
 * the intent and fills the form from its type, lot, limit/stop and stop-loss/take-profit prices,
 * while onResume and onPause start and stop a live quote feed on background tasks. Quote callbacks
 * are posted through a Handler to updateQuote, which keeps the latest quote, stores suggested
 * prices as tags on the price buttons and relabels those buttons. The button and focus actions
 * copy those tags into the fields. Amend validates the form into fields, asks for confirmation and
 * then sends them; cancel confirms and sends only the order.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXLimitOrderOpen;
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

public class LimitOpenPositionAmend extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener {
	/**
	 * Log tag used by every Log.e call in this screen.
	 */
	public static final String tag = "Limit Open Position Amend";
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_AMEND_CONFIRM_ID = 1;
	private static final int DIALOG_CANCEL_CONFIRM_ID = 2;
	
	
	@InjectView(R.id.tvTitle)			
	private TextView tvTitle;
	
	@InjectView(R.id.tvProduct)			
	private TextView tvProduct;
	
	@InjectView(R.id.tvQuote)			
	private TextView tvQuote;
	
	@InjectView(R.id.spnLotSize)			
	private NumberSpinner spnLotSize;	
	
	@InjectView(R.id.etLimitPrice)			
	private EditText etLimitPrice;
	
	@InjectView(R.id.etStopPrice)			
	private EditText etStopPrice;
	
	@InjectView(R.id.btnLimitPrice)			
	private Button btnLimitPrice;
	
	@InjectView(R.id.btnStopPrice)			
	private Button btnStopPrice;
	
	@InjectView(R.id.etTakeProfit)			
	private EditText etTakeProfit;
	
	@InjectView(R.id.etStopLoss)			
	private EditText etStopLoss;
	
	@InjectView(R.id.chbOco)
	private CheckBox chbOco;
	
	@InjectView(R.id.chbIfDone)
	private CheckBox chbIfDone;
	
	@InjectView(R.id.lytIfDone)			
	private LinearLayout lytIfDone;
	
	@InjectView(R.id.lytSpnLimitType)			
	private FrameLayout lytSpnLimitType;
	
	@InjectView(R.id.btnTakeProfit)			
	private Button btnTakeProfit;
	
	@InjectView(R.id.btnStopLoss)			
	private Button btnStopLoss;
	
	
	private TabGroupActivity parent;
	private AppContext ac;
	private FXLimitOrderOpen limitOpen;
	private AdvancedQuote advQuote;
	/**
	 * Latest quote, set only by updateQuote when it receives a non-null quote. The text watcher
	 * and check listener pass this field back into updateQuote to recompute suggestions without a
	 * new feed update.
	 */
	private ProductQuote quote;
	private OrderParam orderParam;
	private FEControlManager m_feControlMgr;
	
	/* Begin Amend result data members */
	private LimitType nAmendedOrderType;
	/**
	 * These amended values are filled by btnAmend_onClick after validation and read by
	 * amendLimitOpen once the user confirms, so the confirm dialog sits between writing and
	 * sending them.
	 */
	private BigDecimal numAmendedLimitPrice;
	private BigDecimal numAmendedStopPrice;
	private BigDecimal numAmendedStopLoss;
	private BigDecimal numAmendedTakeProfit;
	private BigDecimal nAmendedSize;
	/* End Amend result data members */
	
   	private Spinner spnLimitType;
   	/**
   	 * Original product text colors, restored whenever the quote indicator becomes active again
   	 * after being greyed out.
   	 */
   	private ColorStateList productColors;
   	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limit_open_position_amend);
		
		injectViews();
		// Captured right after injection, before any quote update can recolor the product label.
		productColors = tvProduct.getTextColors();
		localizeViews(
				R.id.tvLimitType, R.id.tvSize, R.id.chbOco,					
				R.id.tvLimitPrice, R.id.tvStopPrice, R.id.chbIfDone,				
				R.id.tvTakeProfit, R.id.tvStopLoss, 
				R.id.btnAmend, R.id.btnCancel
				);
		
		// Dialogs and toasts from the helpers are built on this parent activity.
		parent = (TabGroupActivity) getParent();
		
		ac = getApp();
		m_feControlMgr = ac.getFEControlMgr();
		
		// The If-Done stop-loss/take-profit section exists only when the control manager enables
		// SLTP; every SLTP branch below checks the same flag.
		lytIfDone.setVisibility(ac.getFEControlMgr().isSLTP() ? View.VISIBLE : View.GONE);
		
		// The caller passes the order as a serializable extra under this key; the quote, order
		// parameters and form all derive from it.
		limitOpen = (FXLimitOrderOpen) getIntent().getSerializableExtra("com.zalrilio.FXLimitOrderOpen");
		advQuote = new AdvancedQuote(limitOpen.getProductName(), this);		
		orderParam = new OrderParam(ac, limitOpen.getClientCode(), limitOpen.getMarketCode());
		
		// The limit-type spinner is built at runtime from the order parameters and placed into the
		// frame layout.
		spnLimitType = UIHelper.initSpinner(parent, orderParam.getLimitOrderType(true));
		lytSpnLimitType.addView(spnLimitType);
		
		// Listeners are attached before initForm, so a check state that initForm changes runs the
		// check listener as well.
		initListeners();
		initHeader();
		initForm();
		
		// Lot range runs from the minimum trade up to the maximum minus what is already filled, in
		// steps of the minimum multiple; for example, a maximum of 100 with 30 filled caps the
		// spinner at 70.
		FXClientProductParam param = m_feControlMgr.getProductParam(limitOpen.getClientCode(), limitOpen.getMarketCode());				
		spnLotSize.setStep(param.getMinTradeMultiple());
		spnLotSize.setRange(param.getMinTrade(), param.getMaxTrade().subtract(limitOpen.getFilled()));
		spnLotSize.setValue(limitOpen.getLot());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// startQuote runs in doInBackground, and any throwable is kept and reported in
		// onPostExecute, because dialogs must be shown on the UI thread.
		try {
			new ASAsyncTask() {
				Throwable t;
	            
	        	@Override
				protected void onPreExecute() {
	        		// The progress dialog is cancellable; cancelling cancels the task, and
	        		// onCancelled only hides the dialog.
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
						advQuote.startQuote();
					}
					catch (Throwable t) { this.t = t; }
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
						new AlertDialog.Builder(parent)
						.setMessage(RS.T("Start Quote Fail"))
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null)
						.show();
					}
				}
					
			}.execute();
		}
		catch (Throwable t) {
			// Handles failure to create or start the task itself, which happens on the UI thread.
			if (t != null) {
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
	protected void onPause() {
		super.onPause();
		
		// Mirrors onResume: the quote feed is stopped on a background task so that updates stop
		// while the screen is paused.
		try {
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
						advQuote.stopQuote();
					}
					catch (Throwable t) { this.t = t; }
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
						new AlertDialog.Builder(parent)
						.setMessage(RS.T("Stop Quote Fail"))
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null)
						.show();
					}
				}
					
			}.execute();
		}
		catch (Throwable t) {
			if (t != null) {
				Log.e(tag, "Error in advanced quote stop.", t);
				new AlertDialog.Builder(parent)
				.setMessage(RS.T("Stop Quote Fail"))
				.setTitle(RS.T("Error"))
				.setNeutralButton(RS.T("OK"), null)
				.show();
			}
		}
	}

	/**
	 * Builds both confirmation dialogs; their positive buttons start the amend or cancel request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			// By the time this dialog shows, btnAmend_onClick has already stored and validated
			// every amended value.
			case DIALOG_AMEND_CONFIRM_ID: {
				dialog = new AlertDialog.Builder(parent)
					.setTitle(t("Amend Limit Open"))
					.setMessage(t("Confirm to amend the Limit Open Order?"))										
					.setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface dialog, int which) {
							amendLimitOpen();
						}
					})
					.setNegativeButton(t("No-Order"), null)
					.create();
				break;
			}	
			case DIALOG_CANCEL_CONFIRM_ID: {
				dialog = new AlertDialog.Builder(parent)
					.setTitle(t("Cancel Limit Open"))
					.setMessage(t("Confirm to cancel the Limit Open Order?"))										
					.setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface dialog, int which) {
							cancelLimitOpen();
						}
					})
					.setNegativeButton(t("No-Order"), null)
					.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	private void initListeners() {
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Without OCO, focusing an empty limit or stop field fills it from its button's
				// suggestion; the setter also clears the other field, because only one of the two
				// may be set.
				if (!chbOco.isChecked() && hasFocus) {
					switch (v.getId()) {
						case R.id.etLimitPrice: {
							if (etLimitPrice.getText().length() == 0)
								setLimitPrice();
							break;
						}		
						
						case R.id.etStopPrice: {
							if (etStopPrice.getText().length() == 0)
								setStopPrice();
							break;
						}
						
						default: {
							break;
						}
					}
				}
			}
		};
		
		// Typing a limit or stop price re-runs updateQuote, because the stop, take-profit and
		// stop-loss suggestions depend on the typed price.
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateQuote(quote);	
			}
		};
		
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Suggestions are recomputed before the fields are refilled, because getLimitPrice
				// and getStopPrice read the OCO flag.
				updateQuote(quote);	
				switch (buttonView.getId()) {
					// With OCO on, both fields keep their values. With OCO off, setLimitPrice runs
					// last and clears the stop price, leaving only the limit price. Under SLTP,
					// OCO and If-Done exclude each other.
					case R.id.chbOco: {
						setStopPrice();
						setLimitPrice();
						
						if (ac.getFEControlMgr().isSLTP()) {
							chbIfDone.setEnabled(!isChecked);
							if (isChecked) chbIfDone.setChecked(false);
						}
					
						break;
					}	
						
					// The listener fires after the state has changed, so the updateQuote call
					// above has already set the take-profit and stop-loss tags that these setters
					// copy.
					case R.id.chbIfDone: {
						etTakeProfit.setEnabled(isChecked);
						btnTakeProfit.setEnabled(isChecked);						
						etStopLoss.setEnabled(isChecked);
						btnStopLoss.setEnabled(isChecked);					
						
						if (isChecked) {							
							setStopLoss();
							setTakeProfit();
						}
	
						break;
					}
					
					default: {
						break;
					}
				}
			}
		};
		
		etLimitPrice.setOnFocusChangeListener(focusListener);
		etStopPrice.setOnFocusChangeListener(focusListener);
		
		etLimitPrice.addTextChangedListener(watcher);
		etStopPrice.addTextChangedListener(watcher);
		
		chbOco.setOnCheckedChangeListener(checkedListener);
		
		if (ac.getFEControlMgr().isSLTP()) {
			chbIfDone.setOnCheckedChangeListener(checkedListener);
			
			// All four price fields use the product parameter's decimal setting through
			// DecimalDigitsInputFilter and are capped at 8 characters.
			etTakeProfit.setFilters(new InputFilter[] { 
					new DecimalDigitsInputFilter(5, orderParam.getParam().getDecimal().intValue(), etTakeProfit), 
					new InputFilter.LengthFilter(8) });
			
			etStopLoss.setFilters(new InputFilter[] { 
					new DecimalDigitsInputFilter(5, orderParam.getParam().getDecimal().intValue(), etStopLoss), 
					new InputFilter.LengthFilter(8) });
		}
		
		etLimitPrice.setFilters(new InputFilter[] { 
				new DecimalDigitsInputFilter(5, orderParam.getParam().getDecimal().intValue(), etLimitPrice), 
				new InputFilter.LengthFilter(8) });
		etStopPrice.setFilters(new InputFilter[] { 
				new DecimalDigitsInputFilter(5, orderParam.getParam().getDecimal().intValue(), etStopPrice),
				new InputFilter.LengthFilter(8) });
	}
	
	/**
	 * Title combines the translated order kind with the translated side description.
	 */
	private void initHeader() {
		tvTitle.setText(t("Limit Open") + " - " + t(Helper.getOrderSideDesc(limitOpen.getSide())));
		tvProduct.setText(limitOpen.getProductName());
	}
	
	/**
	 * Take-profit and stop-loss inputs start disabled; only checking If-Done enables them.
	 */
	private void initForm() {
		etTakeProfit.setEnabled(false);
		btnTakeProfit.setEnabled(false);
		
		etStopLoss.setEnabled(false);
		btnStopLoss.setEnabled(false);
		
		// Selects the spinner entry whose localized text equals the order's current type; if no
		// entry matches, the default selection stays.
		String sLimitOrderType = UtilWorker.getOrderTypeString(limitOpen.getLimitOrderType().getType(), ac.getResourceBundle());
		int i = 0;
		for (i = 0; i < spnLimitType.getCount(); ++i)
			if (sLimitOrderType.equals(spnLimitType.getItemAtPosition(i))) {
				spnLimitType.setSelection(i);
				break;
			}
		
		BigDecimal numLimitPrice = limitOpen.getLimitPrice();
		BigDecimal numStopPrice = limitOpen.getStopPrice();
		
		int nDecimal = limitOpen.getDecimal();
		
		// A null price means that leg is absent, and present prices are formatted to the order's
		// decimals.
		if (numLimitPrice != null) {
			numLimitPrice = Helper.formatDecimal(numLimitPrice, nDecimal);
			etLimitPrice.setText(numLimitPrice.toString());
		}
		
		if (numStopPrice != null) {
			numStopPrice = Helper.formatDecimal(numStopPrice, nDecimal);
			etStopPrice.setText(numStopPrice.toString());
		}
		
		// OCO is checked only when the order has both a limit and a stop price.
		chbOco.setChecked(numLimitPrice != null && numStopPrice != null);
		
		BigDecimal numStopLoss = limitOpen.getStopLoss();
		BigDecimal numTakeProfit = limitOpen.getTakeProfit();
		
		if (numStopLoss != null) {
			numStopLoss = Helper.formatDecimal(numStopLoss, nDecimal);
			etStopLoss.setText(numStopLoss.toString());
		}
		
		if (numTakeProfit != null) {
			numTakeProfit = Helper.formatDecimal(numTakeProfit, nDecimal);
			etTakeProfit.setText(numTakeProfit.toString());
		}
		
		// If-Done starts checked when either a stop-loss or a take-profit exists, which enables
		// the inputs through the check listener.
		if (ac.getFEControlMgr().isSLTP())
			chbIfDone.setChecked(numStopLoss != null || numTakeProfit != null);
	}

	private void updateQuote(ProductQuote quote) {
		// A null quote changes nothing, so calls made before the first feed update are no-ops.
		if (quote != null) {
			this.quote = quote;
			String price;
			// Side 0 is treated as buy and shows the ask; any other side shows the bid.
			if (limitOpen.getSide() == 0)
				price = quote.getAsk();
			else
				price = quote.getBid();
			tvQuote.setText(price);
			// Indicator "A" restores the product colors and colors the quote with the bid color;
			// any other indicator greys both labels out.
			if ("A".equals(quote.getIndicator())) {
				tvProduct.setTextColor(productColors);
				tvQuote.setTextColor(quote.getBidColor().color());
			}
			else {
				tvProduct.setTextColor(QuoteColor.INACTIVE.color());
				tvQuote.setTextColor(QuoteColor.INACTIVE.color());
			}
			// Suggestions are kept as button tags, where the fill actions, button labels and
			// take-profit/stop-loss restriction checks read them.
			btnLimitPrice.setTag(getLimitPrice());
			btnStopPrice.setTag(getStopPrice());
			
			// Take-profit and stop-loss tags are refreshed only while If-Done is active.
			if (ac.getFEControlMgr().isSLTP() && chbIfDone.isChecked()) {				
				btnTakeProfit.setTag(getTakeProfit());
				btnStopLoss.setTag(getStopLoss());
			}
			
			setButtonsText();			
		}
	}
	
	/**
	 * Labels each button with its comparison sign followed by the suggested price, or the sign
	 * alone when no suggestion exists.
	 */
	private void setButtonsText() {
		BigDecimal numLimitPrice = (BigDecimal) btnLimitPrice.getTag();
		BigDecimal numStopPrice = (BigDecimal) btnStopPrice.getTag();
		BigDecimal numTakeProfit = (BigDecimal) btnTakeProfit.getTag();
		BigDecimal numStopLoss = (BigDecimal) btnStopLoss.getTag();
		
		String limitPrice = numLimitPrice == null ? "" : numLimitPrice.toString();
		String stopPrice = numStopPrice == null ? "" : numStopPrice.toString();
		String takeProfit = numTakeProfit == null ? "" : numTakeProfit.toString();
		String stopLoss = numStopLoss == null ? "" : numStopLoss.toString();
		
		btnLimitPrice.setText(getSign(false) + limitPrice);
		btnStopPrice.setText(getSign(true) + stopPrice);
		btnTakeProfit.setText(getSign(true) + takeProfit);
		btnStopLoss.setText(getSign(false) + stopLoss);
	}
	
	/**
	 * For a buy (side 0) without invert, !true ^ false is false, giving "<="; with invert it gives
	 * ">=". A sell flips both, so a buy shows limit and stop-loss as "<=" and stop and take-profit
	 * as ">=".
	 */
	private String getSign(boolean invert)
	{
		boolean isBuy = limitOpen.getSide() == 0;
		boolean is1 = !isBuy ^ invert;
		return is1 ? ">=" : "<=";
	}
	
	/**
	 * Copies the suggested limit price into the field. Without OCO it clears the stop price,
	 * keeping the one-of-two rule that getLimitStopPrices enforces.
	 */
	private void setLimitPrice() {		
		OrderParam.setPriceFromTag(etLimitPrice, btnLimitPrice);
		
		if (!chbOco.isChecked())
			etStopPrice.setText(null);
	}
	
	/**
	 * Same as setLimitPrice with the roles swapped: it fills the stop price and, without OCO,
	 * clears the limit price.
	 */
	private void setStopPrice() {				
		OrderParam.setPriceFromTag(etStopPrice, btnStopPrice);
		
		if (!chbOco.isChecked())
			etLimitPrice.setText(null);
	}
	
	private void setTakeProfit() {
		OrderParam.setPriceFromTag(etTakeProfit, btnTakeProfit);
	}
		
	private void setStopLoss() {
		OrderParam.setPriceFromTag(etStopLoss, btnStopLoss);
	}
	
	/**
	 * Suggests a limit price from the quote, side and OCO state, with no reference price.
	 */
	private BigDecimal getLimitPrice() {		
		return orderParam.getSuggestedPrice(OrderParam.PriceField.LIMIT_PRICE,
				chbOco.isChecked(), true, limitOpen.getSide(), quote, null);
	}
	
	/**
	 * The stop suggestion is based on the typed limit price; when that parses to null or -1, the
	 * suggested limit on the button tag is used instead.
	 */
	private BigDecimal getStopPrice() {	
		BigDecimal numLimitPrice = OrderParam.parseBigDecimal(null, etLimitPrice.getText(), null);
		if ((numLimitPrice == null) || (numLimitPrice.compareTo(BigDecimal.ONE.negate()) == 0))
			numLimitPrice = (BigDecimal) btnLimitPrice.getTag();
		
		return orderParam.getSuggestedPrice(OrderParam.PriceField.STOP_PRICE,
				chbOco.isChecked(), true, limitOpen.getSide(), quote, numLimitPrice);
	}
	
	/**
	 * Base price order: typed limit price, then typed stop price, then the market price, which is
	 * the bid for side 1 and the ask otherwise.
	 */
	private BigDecimal getTakeProfit() {
		String inputPrice;		
		if (etLimitPrice.getText().length() > 0)
			inputPrice = etLimitPrice.getText().toString();
		else if (etStopPrice.getText().length() > 0)
			inputPrice = etStopPrice.getText().toString();
		else if (limitOpen.getSide() == 1)
			inputPrice = quote.getBid();
		else
			inputPrice = quote.getAsk();
		BigDecimal input = new BigDecimal(inputPrice);
		BigDecimal numTakeProfit = orderParam.getSuggestedPrice(OrderParam.PriceField.TAKE_PROFIT,
				false, true, limitOpen.getSide(), quote, input);
		
		return numTakeProfit;
	}
	
	/**
	 * Uses the same base-price choice as getTakeProfit; only the requested field differs.
	 */
	private BigDecimal getStopLoss() {
		String inputPrice;
		if (etLimitPrice.getText().length() > 0)
			inputPrice = etLimitPrice.getText().toString();
		else if (etStopPrice.getText().length() > 0)
			inputPrice = etStopPrice.getText().toString();
		else if (limitOpen.getSide() == 1)
			inputPrice = quote.getBid();
		else
			inputPrice = quote.getAsk();
		BigDecimal input = new BigDecimal(inputPrice);
		BigDecimal numStopLoss = orderParam.getSuggestedPrice(OrderParam.PriceField.STOP_LOSS,
				false, true, limitOpen.getSide(), quote, input);
				
		return numStopLoss;		
	}	
	
	/**
	 * Returns {limit, stop}, or null after a toast when the form breaks the OCO rule or a price
	 * fails to parse.
	 */
	private BigDecimal[] getLimitStopPrices() {
		BigDecimal[] decimals = null;
		Editable sLimitPrice = etLimitPrice.getText();
		Editable sStopPrice = etStopPrice.getText();
		boolean bEmptyLimitPrice = TextUtils.isEmpty(sLimitPrice); 
		boolean bEmptyStopPrice = TextUtils.isEmpty(sStopPrice);
		String sLimitVariationLimit = "";
		
		// OCO requires both prices.
		if (chbOco.isChecked()) {
			if (bEmptyLimitPrice || bEmptyStopPrice) {
				Toast.makeText(this, t("Val_Enter_Limit_N_Stop_OCO"), Toast.LENGTH_SHORT).show();
				return decimals;
			}
			
			sLimitVariationLimit = orderParam.getParam().getOCOLimit().toString();
		}
		else {
			// Without OCO exactly one price is allowed: equal emptiness means both are empty or
			// both are filled, and either case is rejected.
			if (bEmptyLimitPrice == bEmptyStopPrice) {
				Toast.makeText(this, t("Val_Enter_Limit_Or_Stop"), Toast.LENGTH_SHORT).show();
				return decimals;
			}
			
			sLimitVariationLimit = orderParam.getParam().getPriceLimitVariationLimit().toString();
		}
		
		decimals = new BigDecimal[] {
			OrderParam.parseBigDecimal(parent, sLimitPrice, t("Val_Invalid_Price")),
			OrderParam.parseBigDecimal(parent, sStopPrice, t("Val_Invalid_Stop_Price")) };
		// A price that does not parse comes back as null, after its toast.
		if (decimals[0] == null || decimals[1] == null) return null;
		
		return decimals;
	}
	
	/**
	 * Parses take-profit and stop-loss and checks each against its button's suggestion, returning
	 * {takeProfit, stopLoss} or null.
	 */
	private BigDecimal[] getTakeProfitStopLoss() {
		Editable sTakeProfit = etTakeProfit.getText();
		Editable sStopLoss = etStopLoss.getText();
		String sLimitSLTP = orderParam.getParam().getSLTPVariationLimit().toString();

		// Each error text embeds the SLTP variation limit, so the message can show the allowed
		// distance.
		String errTPAbove = t("Err_Take_Profit_Must_Above_Open_Price", sLimitSLTP);
		String errTPBelow = t("Err_Take_Profit_Must_Below_Open_Price", sLimitSLTP);
		String errSLAbove = t("Err_Stop_Loss_Must_Above_Open_Price", sLimitSLTP);
		String errSLBelow = t("Err_Stop_Loss_Must_Below_Open_Price", sLimitSLTP);
		
		BigDecimal[] retval = {
			OrderParam.parseBigDecimal(parent, sTakeProfit, t("Val_Take_Profit_Invalid_Price")),
			OrderParam.parseBigDecimal(parent, sStopLoss, t("Val_Stop_Loss_Invalid_Price")) };
		
		// The && evaluates left to right, so the stop-loss check runs only if the take-profit
		// check passes.
		if (OrderParam.checkPriceRestriction(parent, retval[0], btnTakeProfit, errTPAbove, errTPBelow) &&
				OrderParam.checkPriceRestriction(parent, retval[1], btnStopLoss, errSLAbove, errSLBelow))
			return retval;
		else
			return null;
	}
	
	/**
	 * Public handlers that take a View, the signature Android's onClick layout attribute requires;
	 * each copies one suggestion into its field.
	 */
	public void btnLimitPrice_onClick(View v) {
		setLimitPrice();
	}
	
	public void btnStopPrice_onClick(View v) {
		setStopPrice();
	}
		
	public void btnTakeProfit_onClick(View v) {		
		setTakeProfit();
	}
	
	public void btnStopLoss_onClick(View v) {
		setStopLoss();
	}	
	
	/**
	 * Validation order is size, type, limit/stop, then take-profit/stop-loss; any failure returns
	 * before the confirm dialog.
	 */
	public void btnAmend_onClick(View v) {
		UIHelper.hideInputMethod(this);
		nAmendedSize = spnLotSize.getValue();
		// A spinner value of -1 marks an invalid size.
		if (nAmendedSize.compareTo(BigDecimal.ONE.negate()) == 0) {
			Toast.makeText(this, t("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
		}
		else {		
			// A null type aborts silently here, with no message from this method.
			nAmendedOrderType = OrderParam.getLimitType(ac, spnLimitType);
			if (nAmendedOrderType == null) return;
						
			BigDecimal[] numLimitStopPrices = getLimitStopPrices();		
			if (numLimitStopPrices != null) {
				numAmendedLimitPrice = numLimitStopPrices[0];
				numAmendedStopPrice = numLimitStopPrices[1];
				
				// Without an active If-Done, take-profit and stop-loss are both sent as -1.
				if (ac.getFEControlMgr().isSLTP() && chbIfDone.isChecked()) {
					BigDecimal[] numTakeProfitStopLoss = getTakeProfitStopLoss();
					if (numTakeProfitStopLoss == null) {
						return;
					}
					else {
						numAmendedTakeProfit = numTakeProfitStopLoss[0];
						numAmendedStopLoss = numTakeProfitStopLoss[1];
					}
				}
				else {
					numAmendedTakeProfit = BigDecimal.ONE.negate();
					numAmendedStopLoss = BigDecimal.ONE.negate();
				}
				
				showDialog(DIALOG_AMEND_CONFIRM_ID);
			}
		}
	}
	
	public void btnCancel_onClick(View v) {
		UIHelper.hideInputMethod(this);
		showDialog(DIALOG_CANCEL_CONFIRM_ID);
	}
	
	/**
	 * Sends the stored amended values on a background task; a thrown error leaves the response
	 * null.
	 */
	private void amendLimitOpen() {
		new ASAsyncTask() {
			private Throwable t;
			
			@Override
			protected void onPreExecute() {
				showProgressDialog(parent, t("Amend Limit Open"), null, null);
			}
			
			@Override
			protected FXResponse doInBackground(Void... params) {
				FXResponse response = null;
				
				try {
					response = ac.getTradeMgr().amendLimitOpen(
							limitOpen, nAmendedSize, nAmendedOrderType, numAmendedLimitPrice,
							numAmendedStopPrice, numAmendedStopLoss, numAmendedTakeProfit);
				}
				catch (Throwable t) {
					this.t = t;
					Log.e(tag, "cancelLimitOpen", t);
				}
				
				return response;
			}
			
			@Override
			protected void onPostExecute(final FXResponse result) {
				hideProgressDialog();
				
				// A null result means the call threw, so the stored throwable is shown instead.
				if (result != null) {
					LimitOrderReply reply = (LimitOrderReply) result.getResponseObj();
					Integer nResult = reply.getResult();
					Integer nLimitVariation = reply.getLimitVariation();
					
					// A missing result code becomes -1 and a missing limit variation becomes "0"
					// before the reply message is built.
					String msg = StatusMessageConst.getOrderReturnMessage(ac.getResourceBundle(), 
							nResult != null ? nResult.intValue() : -1 , reply.getMessage(),
							nLimitVariation != null ? nLimitVariation.toString() : "0", reply.getReply(), 2);
										
					new AlertDialog.Builder(parent)
					.setTitle(t("Amend Limit Open Reply"))
					.setMessage(msg)						
					.setNegativeButton(t("OK-Close"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The reply dialog cannot be dismissed by back or an outside tap; only
							// a reply of 1 closes the screen, otherwise the form stays open for
							// another attempt.
							if (result.getReply() == 1) {
								finish();
							}
						}
					}).setCancelable(false).show();
				}
				else
					showErrorInDialog(t, parent);
			}
		}.execute();
	}
	
	/**
	 * Cancels the whole order on a background task; reply handling matches amendLimitOpen, with
	 * the message built from the reply code alone.
	 */
	private void cancelLimitOpen() {
		new ASAsyncTask() {
			private Throwable t;
			
			@Override
			protected void onPreExecute() {
				showProgressDialog(parent, t("Cancel Limit Open"), null, null);
			}
			
			@Override
			protected FXResponse doInBackground(Void... params) {
				FXResponse response = null;
				
				try {
					response = ac.getTradeMgr().cancelLimitOpen(limitOpen);
				}
				catch (Throwable t) {
					this.t = t;
					Log.e(tag, "cancelLimitOpen", t);
				}
				
				return response;
			}
			
			@Override
			protected void onPostExecute(final FXResponse result) {
				hideProgressDialog();
				
				if (result != null) {
					new AlertDialog.Builder(parent)
					.setTitle(t("Cancel Limit Open Reply"))
					.setMessage(StatusMessageConst.getLimitOpenOrderCancelDesc(ac.getResourceBundle(),result.getReply()))							
					.setNegativeButton(t("OK-Close"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (result.getReply() == 1) {
								finish();
							}
						}
					}).setCancelable(false).show();
				}
				else
					showErrorInDialog(t, parent);
			}
		}.execute();
	}

	/**
	 * Created during construction, which Android runs on the main thread, so quote messages posted
	 * from the feed are handled where views may be touched.
	 */
	private final Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// msg.what carries a QuoteStatus ordinal, which is mapped back through values().
			switch (QuoteStatus.values()[msg.what]) {
				case UPDATE_CHANGE: {
					updateQuote((ProductQuote) msg.obj);
					break;
				}
				case STATUS_CHANGE: {
					String text = (String) msg.obj;
					Toast.makeText(LimitOpenPositionAmend.this, text, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
    };
    
	/**
	 * Feed callback; the quote is posted to the handler instead of updating views directly.
	 */
	@Override
	public void onQuoteChange(ProductQuote quote) {
		handler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
	}

	/**
	 * Shows a retrying toast through the handler when the quote server connection drops.
	 */
	@Override
	public void onQuoteServerLost() {
		handler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), 
				RS.T("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
	}

	/**
	 * Nothing to do on reconnect; the next quote change refreshes the screen.
	 */
	@Override
	public void onQuoteServerResumed() {
	}
}
