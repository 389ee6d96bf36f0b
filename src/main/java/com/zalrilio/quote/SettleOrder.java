/*
 * Settles an open position, either at the current market price or by placing limit/stop settle
 * orders for part or all of its outstanding size. onCreate reads the position from the intent,
 * sets up the order parameters, the quote source, the spinners and the listeners. onResume and
 * onPause start and stop the quote stream on background tasks. Quote callbacks are posted to a
 * handler, which stores the latest quote and refreshes prices, suggested limit/stop prices and the
 * submit button. Submitting checks the inputs, asks for confirmation and runs SettleOrderTask,
 * which calls the trade manager and shows the reply.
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
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.chart.Chart;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXLimitOrderSettle;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.LimitOrderReply;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.MarketOrderReply;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.trade.PriceType;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.DecimalDigitsInputFilter;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.List;

/**
 * Implements the AdvancedQuote listener, but the callbacks never touch views themselves: each one
 * only posts a message to handler, and handler does the UI work.
 */
public class SettleOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener {
	/**
	 * Log tag for every error logged by this activity and its tasks.
	 */
	public static final String tag = "SettleOrder";
	
	/**
	 * Application context cast to AppContext; it supplies the control manager, the trade manager
	 * and the resource bundle used below.
	 */
	private AppContext ac;

	/**
	 * Bid and ask displays, redrawn by setQuote on each quote update.
	 */
	@InjectView(R.id.ptBid) private PriceText ptBid;
	@InjectView(R.id.ptAsk) private PriceText ptAsk;

	@InjectView(R.id.tvPrevCloseVal) private TextView tvPrevCloseVal;
	@InjectView(R.id.tvPipsChangeVal) private TextView tvPipsChangeVal;
	@InjectView(R.id.tvHighBidVal) private TextView tvHighBidVal;
	@InjectView(R.id.tvLowBidVal) private TextView tvLowBidVal;

	/**
	 * Fields describing the open position, filled once by setOrder.
	 */
	@InjectView(R.id.tvProduct) private TextView tvProduct;
	@InjectView(R.id.tvSide) private TextView tvSide;
	@InjectView(R.id.tvCreateTrade) private TextView tvCreateTrade;
	@InjectView(R.id.tvOrder) private TextView tvOrder;
	@InjectView(R.id.tvPrice) private TextView tvPrice;
	@InjectView(R.id.tvSize) private TextView tvSize;

	/**
	 * Chooses market or limit settlement; getMarketLimitClose turns the checked button into settle
	 * type 1 or 3.
	 */
	@InjectView(R.id.rgrpMarketLimitSettle) private RadioGroup rgrpMarketLimitSettle;
	@InjectView(R.id.rbtnLimitSettle) private GESRadioButton rbtnLimitSettle;
	@InjectView(R.id.etLimitPrice) private EditText etLimitPrice;
	@InjectView(R.id.etStopPrice) private EditText etStopPrice;
	@InjectView(R.id.chbOco) private CheckBox chbOco;
	@InjectView(R.id.lytSpnLimitType) private FrameLayout lytSpnLimitType;
	@InjectView(R.id.lytSpnMaxDeviation) private FrameLayout lytSpnMaxDeviation;
	@InjectView(R.id.lytLimit) private LinearLayout lytLimit;
	/**
	 * The tags of these two buttons hold the suggested limit and stop prices as BigDecimal, and
	 * their text shows a comparison sign plus that price; setPriceFromTag copies a tag into the
	 * matching edit text.
	 */
	@InjectView(R.id.btnLimitPrice) private Button btnLimitPrice;
	@InjectView(R.id.btnStopPrice) private Button btnStopPrice;
	@InjectView(R.id.lytMaxDeviation) private LinearLayout lytMaxDeviation;

	/**
	 * Size to settle; its range, step and default are reset by initSpnMarketSettle or
	 * initSpnLimitSettle whenever the mode changes.
	 */
	@InjectView(R.id.spnLotSize) private NumberSpinner spnLotSize;

	@InjectView(R.id.btnSubmit) private Button btnSubmit;
	private OrderParam orderParam;

	/**
	 * Position being settled, taken from the intent extra in onCreate; it must be present, because
	 * onCreate dereferences it straight away.
	 */
	private FXOrderConsolidate open;
	/**
	 * Trade size limits for this client and market, loaded in onCreate before the lot spinner is
	 * first set up.
	 */
	private BigDecimal numMinTrade;
	private BigDecimal numMinTradeMultiple;
	private BigDecimal numMaxTrade;

	/**
	 * Created in code and added into lytSpnMaxDeviation and lytSpnLimitType, not injected from the
	 * layout.
	 */
	private Spinner spnMaxDeviation;
	private Spinner spnLimitType;

	/**
	 * Tab group hosting this screen; dialogs and toasts use it as their context, and further
	 * screens are started through it.
	 */
	private TabGroupActivity parent;

	private AdvancedQuote advQuote;
	/**
	 * Latest quote received through handler; it stays null until the first update, and setQuote
	 * does nothing while it is null.
	 */
	private ProductQuote quote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// injectViews must run after setContentView, so that the annotated fields can be found in
		// the inflated layout.
		this.setContentView(R.layout.settle_order);
		injectViews();
		localizeViews(
		// 0
				R.id.tvPrevClose, R.id.tvPipsChange, R.id.tvHighBid,
				R.id.tvLowBid, R.id.rbtnMarketSettle,
				// 5
				R.id.rbtnLimitSettle, R.id.tvMaxDeviation, R.id.tvLimitType,
				R.id.chbOco, R.id.tvLimitPrice,
				// 10
				R.id.tvStopPrice, R.id.tvLotSize, R.id.btnSubmit, R.id.btnChart

		);

		// Assumes this activity runs inside a TabGroupActivity; any other parent fails this cast.
		this.parent = (TabGroupActivity) getParent();
		this.ac = (AppContext) getApplicationContext();

		open = (FXOrderConsolidate) getIntent().getSerializableExtra(
				"com.zalrilio.FXOrderConsolidate");
		advQuote = new AdvancedQuote(open.getProductName(), this);

		orderParam = new OrderParam(ac,open.getClientCode(), open.getMarketCode());

		// Side label: for example "Open Buy" when the position's side equals the BUY type,
		// otherwise the Sell text.
		tvSide.setText(open.getSide().intValue() == OrderSide.BUY.getType() ? t("Open")
				+ " " + t("Buy") : t("Open") + " " + t("Sell"));
		// Hides the limit settle option when existing limit settle orders already cover the
		// outstanding size; for example, outstanding 5 with existing lots of 2 and 3 sums to 5, so
		// the option is hidden.
		if ((getLimitSettleSize(open.getID().longValue())).compareTo(open
				.getOutstandingSize()) == 0) {
			rbtnLimitSettle.setVisibility(View.GONE);
		}

		spnMaxDeviation = UIHelper.initSpinner(parent, orderParam
				.getMaxDeviations());
		lytSpnMaxDeviation.addView(spnMaxDeviation);
		// A server property can hide the max deviation row completely; setLayout applies the same
		// rule each time the mode changes.
		if (AppContext.getServerProperties().isHideMaxDeviation()) {
			lytMaxDeviation.setVisibility(View.GONE);
		}

		spnLimitType = UIHelper.initSpinner(parent, orderParam
				.getLimitOrderType(false));
		lytSpnLimitType.addView(spnLimitType);

		// initListeners needs orderParam for the price input filters, so it has to come after
		// orderParam is built.
		initListeners();
		setOrder();

		// The min, multiple and max trade values must be loaded before initSpnMarketSettle, which
		// reads them to set up the lot spinner.
		FXClientProductParam clientProdParam = ac.getFEControlMgr().getProductParam(open.getClientCode(), open.getMarketCode());
		this.numMinTrade = clientProdParam.getMinTrade();
		this.numMinTradeMultiple = clientProdParam.getMinTradeMultiple();
		this.numMaxTrade = clientProdParam.getMaxTrade();
		initSpnMarketSettle();

	}

	/**
	 * Adds up the lots of every limit settle order in the control manager's list whose ID equals
	 * id, and returns zero when none match; for example, matching lots 1 and 2.5 give 3.5.
	 */
	private BigDecimal getLimitSettleSize(long id) {
		BigDecimal numLimitSettleSize = BigDecimal.ZERO;
		List<FXLimitOrderSettle> limitSettleOrderList = ac.getFEControlMgr()
				.getLimitSettleList();
		for (FXLimitOrderSettle settle : limitSettleOrderList) {
			if (id == settle.getID().longValue()) {
				numLimitSettleSize = numLimitSettleSize.add(settle.getLot());
			}
		}
		return numLimitSettleSize;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The task runs without making onResume wait. Errors thrown by startQuote are stored
		// in the task's own t and reported in onPostExecute. Only exceptions from execute()
		// reach the catch below.
		try {
			new ASAsyncTask() {
				Throwable t;

				@Override
				protected void onPreExecute() {
					// Cancelling the progress dialog cancels the task; onCancelled then only hides
					// the dialog and shows no error.
					showProgressDialog(getParent(), null, null,
							new DialogInterface.OnCancelListener() {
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
					} catch (Throwable error) {
						t = error;
					}

					// The result is never used; onPostExecute only checks t.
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
								.setNeutralButton(RS.T("OK"), null).show();
					}
				}
			}.execute();
		} catch (Throwable t) {
			if (t != null) {
				Log.e(tag, "Error in advanced quote start.", t);

				new AlertDialog.Builder(parent)
						.setMessage(RS.T("Start Quote Fail"))
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null).show();
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Mirrors onResume but stops the quote stream, using the same progress dialog and error
		// handling.
		try {
			new ASAsyncTask() {
				Throwable t;

				@Override
				protected void onPreExecute() {
					showProgressDialog(getParent(), null, null,
							new DialogInterface.OnCancelListener() {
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
					} catch (Throwable error) {
						t = error;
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

						new AlertDialog.Builder(parent)
								.setMessage(RS.T("Stop Quote Fail"))
								.setTitle(RS.T("Error"))
								.setNeutralButton(RS.T("OK"), null).show();
					}
				}
			}.execute();
		} catch (Throwable t) {
			if (t != null) {
				Log.e(tag, "Error in advanced quote stop.", t);

				new AlertDialog.Builder(parent)
						.setMessage(RS.T("Stop Quote Fail"))
						.setTitle(RS.T("Error"))
						.setNeutralButton(RS.T("OK"), null).show();
			}

		}

	}

	private void initListeners() {
		RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The listener is only attached to rgrpMarketLimitSettle; switching hides the
				// keyboard and rebuilds the layout for the chosen mode.
				switch (group.getId()) {
				case R.id.rgrpMarketLimitSettle:
					UIHelper.hideInputMethod(SettleOrder.this);
					setLayout(checkedId == R.id.rbtnMarketSettle ? true
							: false);
					break;
				}
			}
		};

		// With OCO off, focusing a price field fills it from its button's suggested price and
		// clears the other field, so that only one of limit or stop is entered.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!chbOco.isChecked() && hasFocus) {
					switch (v.getId()) {
					case R.id.etLimitPrice:
						setLimitPrice();
						break;
					case R.id.etStopPrice:
						setStopPrice();
						break;
					}
				}
			}
		};

		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			// Only the limit field has this watcher: each edit reruns setQuote, and getStopPrice
			// then reads the new limit text when it recomputes the stop suggestion.
			public void afterTextChanged(Editable s) {
				setQuote();
			}
		};

		// Toggling OCO refreshes the suggestions and then fills stop, then limit. With OCO off,
		// setStopPrice clears limit and setLimitPrice then clears stop, so only limit stays
		// filled; with OCO on, both stay filled.
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.chbOco:
					setQuote();
					setStopPrice();
					setLimitPrice();
					break;
				}
			}
		};

		rgrpMarketLimitSettle.setOnCheckedChangeListener(changeListener);
		etLimitPrice.setOnFocusChangeListener(focusListener);
		etStopPrice.setOnFocusChangeListener(focusListener);
		etLimitPrice.addTextChangedListener(watcher);
		chbOco.setOnCheckedChangeListener(checkListener);
		// Both price fields are constrained by DecimalDigitsInputFilter, using the product's
		// decimal count from orderParam, and capped at 8 characters.
		etLimitPrice.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(5, orderParam.getParam()
						.getDecimal().intValue(), etLimitPrice),
				new InputFilter.LengthFilter(8) });
		etStopPrice.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(5, orderParam.getParam()
						.getDecimal().intValue(), etStopPrice),
				new InputFilter.LengthFilter(8) });
	}

	private void setOrder() {
		tvProduct.setText(open.getProductName());
		tvCreateTrade.setText(Helper.getFormatDate(open.getCreateTrade()));
		tvOrder.setText(open.getOpenOrder().toString());
		// The open price is formatted with the position's own decimal count.
		tvPrice.setText(Helper
				.formatDecimal(open.getOpenPrice(), open.getDecimal().intValue())
				.toString());
		tvSize.setText(open.getOutstandingSize().toString());
	}

	private void setQuote() {
		if (quote == null) {
			return;
		}
		// The last argument to setPrice is the same for bid and ask.
		ptBid.setPrice(quote.getBid(), quote.getPipette(), 2);
		ptAsk.setPrice(quote.getAsk(), quote.getPipette(), 2);
		ptBid.setPriceColor(quote.getBidColor());
		ptAsk.setPriceColor(quote.getAskColor());

		tvPrevCloseVal.setText(quote.getPrevClose());
		tvPipsChangeVal.setText(quote.getPipsChange());
		tvPipsChangeVal.setTextColor(quote.getPipsChangeColor().color());
		tvHighBidVal.setText(quote.getHighBid());
		tvLowBidVal.setText(quote.getLowBid());

		// The suggested limit/stop prices are recomputed only in limit mode; in market mode the
		// button tags keep their last values.
		if (rgrpMarketLimitSettle.getCheckedRadioButtonId() == R.id.rbtnLimitSettle) {

			btnLimitPrice.setTag(getLimitPrice());
			btnStopPrice.setTag(getStopPrice());
		}
		setButtonsText();
	}

	private void updateQuoteItem(ProductQuote quote) {
		this.quote = quote;

		setQuote();

		// Indicator "A" shows the normal text and price colors and enables submit. Any other value
		// greys out the product and prices and disables submit, overriding the colors setQuote
		// just set.
		if ("A".equals(quote.getIndicator())) {
			tvProduct.setTextColor(QuoteColor.TEXT.color());
			ptBid.setPriceColor(quote.getBidColor());
			ptAsk.setPriceColor(quote.getAskColor());
		} else {
			tvProduct.setTextColor(QuoteColor.INACTIVE.color());
			ptBid.setPriceColor(QuoteColor.INACTIVE);
			ptAsk.setPriceColor(QuoteColor.INACTIVE);
		}

		btnSubmit.setEnabled("A".equals(
				quote.getIndicator()));

	}

	private void setButtonsText() {
		// A tag that is still null, before any suggestion exists, leaves the button showing only
		// its sign.
		BigDecimal numLimitPrice = (BigDecimal) btnLimitPrice.getTag();
		BigDecimal numStopPrice = (BigDecimal) btnStopPrice.getTag();
		String limitPrice = numLimitPrice == null ? "" : numLimitPrice
				.toString();
		String stopPrice = numStopPrice == null ? "" : numStopPrice.toString();
		btnLimitPrice.setText(getSign(false) + limitPrice);
		btnStopPrice.setText(getSign(true) + stopPrice);
	}

	/**
	 * For a buy position, getSign(false) gives ">=" and getSign(true) gives "<="; a sell position
	 * gives the reverse. So the limit button and the stop button always show opposite signs.
	 */
	private String getSign(boolean invert) {
		boolean isBuy;
		isBuy = open.getSide().intValue() == OrderSide.BUY.getType() ? true
				: false;
		byte b2 = (byte) (isBuy ^ invert ? 1 : 0);
		return b2 != 0 ? ">=" : "<=";
	}

	private void setLayout(boolean isMarket) {
		lytMaxDeviation.setVisibility(isMarket
				&& !AppContext.getServerProperties().isHideMaxDeviation() ? View.VISIBLE
				: View.GONE);
		lytLimit.setVisibility(isMarket ? View.GONE : View.VISIBLE);

		// Entering limit mode fills the limit field from its suggested tag, drops focus so that
		// the focus listener does not fire, and limits the lot spinner to the size not yet covered
		// by limit settles.
		if (!isMarket) {
			setLimitPrice();
			etLimitPrice.clearFocus();

			initSpnLimitSettle();

		} else {
			initSpnMarketSettle();
		}
	}

	/**
	 * Copies the limit suggestion into the field; without OCO the stop field is cleared, because
	 * only one of the two prices may be given.
	 */
	private void setLimitPrice() {
		OrderParam.setPriceFromTag(etLimitPrice, btnLimitPrice);
		if (!chbOco.isChecked()) {
			etStopPrice.setText(null);
		}
	}

	/**
	 * Counterpart of setLimitPrice for the stop field; without OCO it clears the limit field.
	 */
	private void setStopPrice() {
		OrderParam.setPriceFromTag(etStopPrice, btnStopPrice);
		if (!chbOco.isChecked()) {
			etLimitPrice.setText(null);
		}
	}

	/**
	 * The suggested limit depends on the OCO state, the position's side and the current quote.
	 */
	private BigDecimal getLimitPrice() {
		return orderParam.getSuggestedPrice(OrderParam.PriceField.LIMIT_PRICE,
				chbOco.isChecked(), false, open.getSide(), quote, null);
	}

	private BigDecimal getStopPrice() {
		// The stop suggestion is based on the typed limit price; when the parse yields null or -1,
		// it falls back to the limit button's suggested tag.
		BigDecimal numLimitPrice = OrderParam.parseBigDecimal(parent,
				etLimitPrice.getText(), null);
		if (numLimitPrice == null
				|| numLimitPrice.compareTo(BigDecimal.ONE.negate()) == 0) {
			numLimitPrice = (BigDecimal) btnLimitPrice.getTag();
		}

		BigDecimal numStopPrice = orderParam.getSuggestedPrice(
				OrderParam.PriceField.STOP_PRICE, chbOco.isChecked(), false,
				open.getSide(), quote, numLimitPrice);
		return numStopPrice;
	}

	/**
	 * Opens the chart for this product and market as a child screen of the tab group.
	 */
	public void btnChart_onClick(View v) {
		UIHelper.hideInputMethod(this);

		Intent intent = new Intent(this, Chart.class);
		intent.putExtra("com.zalrilio.sProduct", open.getProductName());
		intent.putExtra("com.zalrilio.nMarketCode", open.getMarketCode());
		parent.startChildActivity(intent.getComponent().getClassName(), intent);
	}

	public void btnLimitPrice_onClick(View v) {
		setLimitPrice();
	}

	public void btnStopPrice_onClick(View v) {
		setStopPrice();
	}

	public void btnSubmit_onClick(View v) {
		UIHelper.hideInputMethod(this);

		final int nOrderSettleType = getMarketLimitClose();
		// Nothing happens when no settle mode is checked.
		if (nOrderSettleType == -1 || open == null) {
			return;
		}

		final BigDecimal nSize = spnLotSize.getValue();
		// The spinner reports -1 for a size it cannot accept.
		if (nSize.compareTo(BigDecimal.ONE.negate()) == 0) {
			Toast.makeText(parent, t("Val_Invalid_Size"), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Submission stops when no limit type is resolved from spnLimitType.
		final LimitType nOrderType = OrderParam.getLimitType(ac, spnLimitType);
		if (nOrderType == null) {
			return;
		}
		BigDecimal numLimitPrice = null;
		BigDecimal numStopPrice = null;
		// In limit mode both prices come from getLimitStopPrices, and in non-OCO mode one of them
		// may be null.
		if (rgrpMarketLimitSettle.getCheckedRadioButtonId() == R.id.rbtnLimitSettle) {
			BigDecimal[] numLimitStopPrices = getLimitStopPrices();
			if (numLimitStopPrices == null) {
				/* We do not have valid limit and stop price to place. */
				return;
			}
			numLimitPrice = numLimitStopPrices[0];
			numStopPrice = numLimitStopPrices[1];
		}

		final String sRefID = null;
		final int nPriceDeviation;
		final BigDecimal numPrice;
		final PriceType nPriceType;
		final BigDecimal limitPrice = numLimitPrice;
		final BigDecimal stopPrice = numStopPrice;
		// Market settle: a buy position uses the quote's bid and a sell uses its ask. The
		// deviation applies only when its row is visible, and the price type carries the variation
		// only when a deviation other than the first entry is selected.
		if (nOrderSettleType == 1) {
			nPriceDeviation = lytMaxDeviation.getVisibility() == View.VISIBLE ? orderParam
					.getPriceDeviation(spnMaxDeviation) : 0;
			numPrice = new BigDecimal(
					open.getSide().intValue() == OrderSide.BUY.getType() ? quote
							.getBid() : quote.getAsk());
			nPriceType = lytMaxDeviation.getVisibility() == View.VISIBLE
					&& spnMaxDeviation.getSelectedItemPosition() != 0 ? PriceType.PROVIDED_PRICE_WITH_VAR
					: PriceType.PROVIDED_PRICE;
		} else {
			// Limit settle sends no market price, deviation or price type; SettleOrderTask ignores
			// them for type 3.
			nPriceDeviation = 0;
			numPrice = null;
			nPriceType = null;
		}

		// Confirmation text has the form "<settle type> <product> x <size>"; the order is sent
		// only if the user confirms.
		new AlertDialog.Builder(parent)
				.setTitle(t("Val_Confirm_Order"))
				.setMessage(
						new StringBuilder()
								.append(nOrderSettleType == 1 ? t("Market Settle")
										: t("Limit Settle"))
								.append(' ')
								.append(
										open
												.getProductName())
								.append(" x ").append(nSize).toString())
				.setPositiveButton(t("Yes-Order"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new SettleOrderTask(parent, nOrderSettleType,
										open, nSize, numPrice, sRefID,
										nPriceDeviation, nPriceType, nOrderType,
										limitPrice, stopPrice).execute();
							}
						}).setNegativeButton(t("No-Order"), null).show();
	}

	/**
	 * @return 1 for market settle, 3 for limit settle, -1 if none is checked.
	 */
	private int getMarketLimitClose() {
		// Returns the same codes (1 and 3) that SettleOrderTask switches on.
		switch (rgrpMarketLimitSettle.getCheckedRadioButtonId()) {
		case R.id.rbtnMarketSettle:
			return 1;
		case R.id.rbtnLimitSettle:
			return 3;
		default:
			return -1;
		}
	}

	/**
	 * @return null if fail; first=limit, second=stop.
	 */
	private BigDecimal[] getLimitStopPrices() {
		Editable sLimitPrice = etLimitPrice.getText();
		Editable sStopPrice = etStopPrice.getText();
		boolean bEmptyLimitPrice = TextUtils.isEmpty(sLimitPrice);
		boolean bEmptyStopPrice = TextUtils.isEmpty(sStopPrice);

		String sLimitIntv;
		// OCO needs both prices filled. Without OCO exactly one must be filled: equal emptiness
		// flags mean both are empty or both are filled, and both are rejected.
		if (chbOco.isChecked()) {
			if (bEmptyLimitPrice || bEmptyStopPrice) {
				Toast.makeText(parent, t("Val_Enter_Limit_N_Stop_OCO"),
						Toast.LENGTH_SHORT).show();
				return null;
			}
			// The interval put into the error texts is the OCO stop distance in OCO mode and the
			// price stop variation limit otherwise.
			sLimitIntv = orderParam.getParam().getOCOStop().toString();
		} else {
			if (bEmptyLimitPrice == bEmptyStopPrice) {
				Toast.makeText(parent, t("Val_Enter_Limit_Or_Stop"),
						Toast.LENGTH_SHORT).show();
				return null;
			}
			sLimitIntv = orderParam.getParam().getPriceStopVariationLimit()
					.toString();
		}

		String errLPAbove = t("Err_Limit_Must_Above_Market", sLimitIntv);
		String errLPBelow = t("Err_Limit_Must_Below_Market", sLimitIntv);
		String errSPAbove = t("Err_Stop_Must_Above_Market", sLimitIntv);
		String errSPBelow = t("Err_Stop_Must_Below_Market", sLimitIntv);

		BigDecimal[] nums = new BigDecimal[] {
				OrderParam.parseBigDecimal(parent, sLimitPrice,
						t("Val_Invalid_Price")),
				OrderParam.parseBigDecimal(parent, sStopPrice,
						t("Val_Invalid_Stop_Price")) };

		// The && stops at the first failed check, so the stop price is only checked once the limit
		// price passes; each price is checked against its button's tag, and failure returns null.
		nums = OrderParam.checkPriceRestriction(parent, nums[0], btnLimitPrice,
				errLPAbove, errLPBelow)
				&& OrderParam.checkPriceRestriction(parent, nums[1],
						btnStopPrice, errSPAbove, errSPBelow) ? nums : null;

		return nums;
	}

	/**
	 * msg.what carries a QuoteStatus ordinal and is turned back into the enum through values();
	 * UPDATE_CHANGE carries a ProductQuote and STATUS_CHANGE carries the text to toast.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (QuoteStatus.values()[msg.what]) {
			case UPDATE_CHANGE:
				updateQuoteItem((ProductQuote) msg.obj);
				break;
			case STATUS_CHANGE:
				String text = (String) msg.obj;
				Toast.makeText(parent, text, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onQuoteChange(ProductQuote quote) {
		handler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
	}

	@Override
	public void onQuoteServerLost() {
		handler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(),
				t("Quote-Quote Data is not available now, Retrying..."))
				.sendToTarget();

	}

	/**
	 * Resumption needs no action: the next quote update refreshes the screen through
	 * onQuoteChange.
	 */
	@Override
	public void onQuoteServerResumed() {
	}

	/**
	 * Step is the trade multiple, the range runs from the minimum up to the outstanding size, and
	 * the default is the full size. For example, outstanding 10, min 3 and multiple 1 mark 8 to 9
	 * invalid (10-3+1 to 10-1), since these would leave 2 or 1. When min equals multiple, no
	 * invalid range is set.
	 */
	private void initSpnMarketSettle() {
		BigDecimal numOutStandingLot = open.getOutstandingSize();

		spnLotSize.setStep(numMinTradeMultiple);
		spnLotSize.setRange(numMinTrade, open.getOutstandingSize());
		spnLotSize.setValue(open.getOutstandingSize());
		if (numMinTrade.compareTo(numMinTradeMultiple) != 0) {
			spnLotSize
					.setInvalidRange(
							numOutStandingLot.subtract(numMinTrade).add(
									numMinTradeMultiple),
							numOutStandingLot.subtract(numMinTradeMultiple));
		} else {
			spnLotSize.setInvalidRange(null, null);
		}
	}

	/**
	 * Same rules as the market setup, but the top is the outstanding size minus the lots already
	 * in limit settle orders; for example, 10 outstanding with 4 already placed gives a range up
	 * to 6, with 6 as the default.
	 */
	private void initSpnLimitSettle() {
		BigDecimal numLimitSettleSizeLeft = open.getOutstandingSize().subtract(
				getLimitSettleSize(open.getID().longValue()));

		spnLotSize.setStep(numMinTradeMultiple);
		spnLotSize.setRange(numMinTrade, numLimitSettleSizeLeft);
		spnLotSize.setValue(numLimitSettleSizeLeft);

		if (numMinTrade.compareTo(numMinTradeMultiple) != 0) {
			spnLotSize.setInvalidRange(numLimitSettleSizeLeft
					.subtract(numMinTrade).add(numMinTradeMultiple),
					numLimitSettleSizeLeft.subtract(numMinTradeMultiple));
		} else {
			spnLotSize.setInvalidRange(null, null);
		}

	}

	/**
	 * Holds every input captured at submit time as a final field, so the background work reads no
	 * views.
	 */
	private class SettleOrderTask extends ASAsyncTask {
		private Throwable t;

		private final Context context;
		private final int nOrderSettleType;
		private final FXOrderConsolidate openOrder;
		private final BigDecimal nSize;
		private final BigDecimal numPrice;
		private final String sRefID;
		private final int nPriceDev;
		private final PriceType nPriceType;
		private final LimitType nOrderType;
		private final BigDecimal numLimitPrice;
		private final BigDecimal numStopPrice;

		public SettleOrderTask(Context context, int nOrderSettleType,
				FXOrderConsolidate openOrder, BigDecimal nSize,
				BigDecimal numPrice, String sRefID, int nPriceDev,
				PriceType nPriceType, LimitType nOrderType,
				BigDecimal numLimitPrice, BigDecimal numStopPrice) {
			this.context = context;
			this.nOrderSettleType = nOrderSettleType;
			this.openOrder = openOrder;
			this.nSize = nSize;
			this.numPrice = numPrice;
			this.sRefID = sRefID;
			this.nPriceDev = nPriceDev;
			this.nPriceType = nPriceType;
			this.nOrderType = nOrderType;
			this.numLimitPrice = numLimitPrice;
			this.numStopPrice = numStopPrice;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response;
			try {
				// An unknown settle type throws, and the throw is caught below like any trade
				// error: it is stored in t and the result is null.
				switch (nOrderSettleType) {
				case 1:
					response = ac.getTradeMgr().closeMarketOrder(openOrder,
							nSize, numPrice, sRefID, nPriceDev, nPriceType);
					break;
				case 3:
					response = ac.getTradeMgr().setLimitSettle(openOrder, nSize,
							nOrderType, numLimitPrice, numStopPrice);
					break;
				default:
					throw new IllegalArgumentException();
				}
			} catch (Throwable t) {
				this.t = t;
				response = null;
			}

			return response;
		}

		@Override
		protected void onPreExecute() {
			String title;
			switch (nOrderSettleType) {
			case 1:
				title = SettleOrder.this.t("Market Settle");
				break;
			case 3:
				title = SettleOrder.this.t("Limit Settle");
				break;
			default:
				title = null;
				break;
			}
			showProgressDialog(context, title, null, null);
		}

		/**
		 * An error is shown from t; a null result with no error shows nothing and leaves the
		 * screen open.
		 */
		@Override
		protected void onPostExecute(final FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in settleOrder", t);
				showErrorInDialog(t, context);
			} else if (result != null) {
				String title = SettleOrder.this.t(nOrderSettleType == 1 ? "Add Market Settle Reply"
						: "Add Limit Settle Reply");
				String message = "";
				// The order counts as successful only when getReply() returns 1.
				final boolean success = result.getReply() == 1 ? true : false;
				boolean isPending = false;

				switch (nOrderSettleType) {
				case 1: {
					MarketOrderReply reply = (MarketOrderReply) result
							.getResponseObj();

					// Null result or reply codes are passed as -1; a null limit variation is
					// passed as "" here, but as "0" for limit settle.
					message = StatusMessageConst.getOrderReturnMessage(ac
							.getResourceBundle(),
							reply.getResult() != null ? reply.getResult().intValue() : -1,
							reply.getMessage(), reply.getLimitVariation() != null ? reply
									.getLimitVariation().toString()
									: "", reply.getReply() != null ? reply
									.getReply().intValue() : -1, 1);

					// A manual reply marks the settle as pending and replaces the message with the
					// Pending text.
					isPending = reply.getManual() != null ? reply.getManual()
							: false;
					if (isPending) {
						message = SettleOrder.this.t("Pending");
					}
					break;
				}
				case 3: {
					LimitOrderReply reply = (LimitOrderReply) result
							.getResponseObj();
					message = StatusMessageConst.getOrderReturnMessage(ac
							.getResourceBundle(),
							reply.getResult() != null ? reply.getResult().intValue() : -1,
							reply.getMessage(), reply.getLimitVariation() != null ? reply
									.getLimitVariation().toString()
									: "0", reply.getReply() != null ? reply
									.getReply().intValue() : -1, 3);
					break;
				}
				}

				final boolean isPendingFinal = isPending;
				// The reply dialog appears when the order neither succeeded nor is pending, or
				// whenever the server property asks to show success and pending replies; in every
				// other case the screen just closes.
				if ((!(success)) && (!(isPending))
						|| AppContext.getServerProperties().isShowSuccessPendingReply()) {
					new AlertDialog.Builder(context)
							.setTitle(title)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(
									SettleOrder.this.t("OK-Close"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Confirming closes the screen only on success, so a
											// failed order leaves the form open for another try; a
											// pending order also opens PendingPosition in the tab
											// group.
											if (which == DialogInterface.BUTTON_POSITIVE
													&& (success)) {
												finish();
												if (isPendingFinal) {
													parent
															.startChildActivity(
																	PendingPosition.class
																			.getName(),
																	new Intent(
																			parent,
																			PendingPosition.class));
												}
											}
										}
									}).show();
				} else {
					finish();
				}

			}
		}
	}
}
