package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXPRIOption;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.DecimalDigitsInputFilter;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

	@InjectView(R.id.ptBid)
	private PriceText ptBid;
	@InjectView(R.id.ptAsk)
	private PriceText ptAsk;
	@InjectView(R.id.tvProduct)
	private TextView tvProduct;
	@InjectView(R.id.rgrpMarketLimitOpen)
	private RadioGroup rgrpMarketLimitOpen;
	@InjectView(R.id.spnLotSize)
	private NumberSpinner spnLotSize;

	@InjectView(R.id.btnLimitPrice)
	private Button btnLimitPrice;
	@InjectView(R.id.btnStopPrice)
	private Button btnStopPrice;
	@InjectView(R.id.btnTakeProfit)
	private Button btnTakeProfit;
	@InjectView(R.id.btnStopLoss)
	private Button btnStopLoss;
	@InjectView(R.id.btnSubmit)
	private Button btnSubmit;
	@InjectView(R.id.rgrpSellBuy)
	private RadioGroup rgrpSellBuy;

	@InjectView(R.id.etLimitPrice)
	private EditText etLimitPrice;
	@InjectView(R.id.etStopPrice)
	private EditText etStopPrice;
	@InjectView(R.id.etTakeProfit)
	private EditText etTakeProfit;
	@InjectView(R.id.etStopLoss)
	private EditText etStopLoss;

	@InjectView(R.id.tvPrevCloseVal)
	private TextView tvPrevCloseVal;
	@InjectView(R.id.tvPipsChangeVal)
	private TextView tvPipsChangeVal;
	@InjectView(R.id.tvHighBidVal)
	private TextView tvHighBidVal;
	@InjectView(R.id.tvLowBidVal)
	private TextView tvLowBidVal;

	@InjectView(R.id.chbLimit)
	private CheckBox chbLimit; // open
	@InjectView(R.id.chbOco)
	private CheckBox chbOco; // both
	@InjectView(R.id.chbIfDone)
	private CheckBox chbIfDone; // if done
	@InjectView(R.id.chbPamm)
	private CheckBox chbPamm;

	@InjectView(R.id.lytLimit)
	private LinearLayout lytLimit;
	@InjectView(R.id.lytPamm)
	private LinearLayout lytPamm;

	@InjectView(R.id.rbtnOptionBuy)
	private RadioButton rbtnOptionBuy;
	@InjectView(R.id.rbtnOptionSell)
	private RadioButton rbtnOptionSell;
	@InjectView(R.id.rbtnOptionCall)
	private RadioButton rbtnOptionCall;
	@InjectView(R.id.rbtnOptionPut)
	private RadioButton rbtnOptionPut;

	// *********************************************************
	// PRI STRUCT BEGIN

	private List<GESRadioButton> genOptionStrikeButtonList;
	private List<BigDecimal> genOptioinStrikeLeveList;

	// *********************************************************

	private boolean bPRIInitCompleted;

	private TabGroupActivity parent;

	private OrderParam orderParam;

	private boolean isVanilla = false;
	private boolean isShortTerm = false;
	private boolean isLongTermBinary = false;

	private AppContext ac;

	private ProductQuote lastQuotePrice;
	private ProductQuote quote;

	private FXPRIOption dntOption;

	private FEControlManager m_feControlMgr;

	private Spinner spnClient;

	/**
	 * Returns true and shows a dialog when the list is empty. The activity closes only when OK is
	 * pressed.
	 */
	private boolean hasNoClient() {

		boolean result;

		if (getClientList().size() == 0) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (which == DialogInterface.BUTTON_POSITIVE) {

						finish();
					}
				}
			};

			new AlertDialog.Builder(parent)
					.setMessage("No Active Client.")
					.setPositiveButton(t("OK"), listener).show();

			result = true;
		} else {

			result = false;
		}

		return result;
	}

	private void initListeners() {

		RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (group.getId()) {

				case R.id.rgrpMarketLimitOpen:

					// The keyboard is hidden before the layout switches for the new order type.
					UIHelper.hideInputMethod(OpenOrder.this);
					setLayout(checkedId);

					break;

				case R.id.rgrpSellBuy:

					// A side change flips the signs and can change the prices, so tags are
					// recomputed before the text.
					setOCOButtonPrices();
					setButtonsText();

					break;
				}
			}
		};

		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				// While OCO is off, focusing a price field calls its matching setter.
				if (!chbOco.isChecked()) {

					if (hasFocus) {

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
			}
		};

		TextWatcher watcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {

				setQuote();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};

		TextWatcher lotSizeWatcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {

				setItemLotSizeByBatchSize();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};

		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				setQuote();

				switch (buttonView.getId()) {

				case R.id.chbLimit:

					lytLimit.setVisibility(isChecked ? View.VISIBLE
							: View.GONE);
					setLimitPrice();

					break;

				case R.id.chbPamm:

					if (isChecked) {

						pammModeInit();

						lytPamm.setVisibility(View.VISIBLE);
						// The same watcher instance is added on check and removed on uncheck. This
						// listener fires only on a real state change, so adds and removes
						// alternate and never stack.
						spnLotSize.addTextChangedListener(lotSizeWatcher);

						spnClient.setVisibility(View.GONE);
					} else {

						spnLotSize.removeTextChangedListener(lotSizeWatcher);

						lytPamm.setVisibility(View.GONE);
						spnClient.setVisibility(View.VISIBLE);
					}

					break;

				case R.id.chbOco:

					// for reset prices to default
					setStopPrice();
					setLimitPrice();

					// Under SLTP, OCO and if-done are mutually exclusive: checking OCO clears and
					// locks if-done.
					if (m_feControlMgr.isSLTP()) {

						chbIfDone.setEnabled(!isChecked);

						if (isChecked) {

							chbIfDone.setChecked(false);
						}
					}

					break;

				case R.id.chbIfDone:

					// Take profit and stop loss inputs are usable only while if-done is checked,
					// and they get fresh values each time it is checked.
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
			}
		};

		rgrpMarketLimitOpen.setOnCheckedChangeListener(changeListener);
		rgrpSellBuy.setOnCheckedChangeListener(changeListener);
		etLimitPrice.setOnFocusChangeListener(focusListener);
		etStopPrice.setOnFocusChangeListener(focusListener);
		etLimitPrice.addTextChangedListener(watcher);
		etStopPrice.addTextChangedListener(watcher);

		chbLimit.setOnCheckedChangeListener(checkListener);
		chbPamm.setOnCheckedChangeListener(checkListener);
		chbOco.setOnCheckedChangeListener(checkListener);

		// If-done handling and its input filters exist only when SLTP is enabled.
		if (m_feControlMgr.isSLTP()) {

			chbIfDone.setOnCheckedChangeListener(checkListener);

			etTakeProfit.setFilters(new InputFilter[] {
					new DecimalDigitsInputFilter(5, orderParam.getParam()
							.getDecimal().intValue(), etTakeProfit),
					new InputFilter.LengthFilter(8) });
			etStopLoss.setFilters(new InputFilter[] {
					new DecimalDigitsInputFilter(5, orderParam.getParam()
							.getDecimal().intValue(), etStopLoss),
					new InputFilter.LengthFilter(8) });
		}

		// setFilters replaces any earlier filters. Input is also capped at 8 characters.
		etLimitPrice.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(5, orderParam.getParam()
						.getDecimal().intValue(), etLimitPrice),
				new InputFilter.LengthFilter(8) });
		etStopPrice.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(5, orderParam.getParam()
						.getDecimal().intValue(), etStopPrice),
				new InputFilter.LengthFilter(8) });
	}

	private List<String> getClientList() {

		// Non-agents always get a one-element list of their own code, so only an agent can have no
		// client.
		return ac.getUser().getIsAgent() ? ac.getTradeMgr()
				.getActivatedClientList() : Arrays.asList(ac.getUser()
				.getUserCode());
	}

	private void setQuote() {

		// Does nothing until the first quote arrives.
		if (quote != null) {

			tvProduct.setText(quote.getQSDescription());

			ptBid.setPrice(quote.getBid(), quote.getPipette(), 2);
			ptAsk.setPrice(quote.getAsk(), quote.getPipette(), 2);

			tvPrevCloseVal.setText(quote.getPrevClose());
			tvPipsChangeVal.setText(quote.getPipsChange());
			tvPipsChangeVal.setTextColor(quote.getPipsChangeColor().color());
			tvHighBidVal.setText(quote.getHighBid());
			tvLowBidVal.setText(quote.getLowBid());

			setOCOButtonPrices();
			setButtonsText();
		}
	}

	/**
	 * Tags are written only while the limit box is checked, so otherwise the old tags stay. Take
	 * profit and stop loss need SLTP and if-done as well.
	 */
	private void setOCOButtonPrices() {

		if (chbLimit.isChecked()) {

			this.btnLimitPrice.setTag(getLimitPrice());
			this.btnStopPrice.setTag(getStopPrice());

			if (m_feControlMgr.isSLTP() && chbIfDone.isChecked()) {

				this.btnTakeProfit.setTag(getTakeProfit());
				this.btnStopLoss.setTag(getStopLoss());
			}
		}
	}

	/**
	 * Text is updated only when a side is selected, reading the BigDecimal tags set by
	 * setOCOButtonPrices.
	 */
	private void setButtonsText() {

		if (getSide() != null) {

			BigDecimal numLimitPrice = (BigDecimal) btnLimitPrice.getTag();
			BigDecimal numStopPrice = (BigDecimal) btnStopPrice.getTag();
			BigDecimal numTakeProfit = (BigDecimal) btnTakeProfit.getTag();
			BigDecimal numStopLoss = (BigDecimal) btnStopLoss.getTag();

			String limitPrice = null;

			if (numLimitPrice == null) {

				limitPrice = "";
			} else {

				limitPrice = numLimitPrice.toString();
			}

			String stopPrice = null;

			if (numStopPrice == null) {

				stopPrice = "";
			} else {

				stopPrice = numStopPrice.toString();
			}

			String takeProfit = null;

			if (numTakeProfit == null) {

				takeProfit = "";
			} else {

				takeProfit = numTakeProfit.toString();
			}

			String stopLoss = null;

			if (numStopLoss == null) {

				stopLoss = "";
			} else {

				stopLoss = numStopLoss.toString();
			}

			// Limit and stop loss use the plain sign, while stop and take profit use the inverted
			// one. A null tag shows only the sign.
			btnLimitPrice.setText(getSign(false) + limitPrice);
			btnStopPrice.setText(getSign(true) + stopPrice);
			btnTakeProfit.setText(getSign(true) + takeProfit);
			btnStopLoss.setText(getSign(false) + stopLoss);
		}
	}

	/**
	 * Picks the comparison sign for a price button. The sign is ">=" when market-open and buy
	 * agree (both true or both false), then flipped if invert is set. Market-open buy gives limit
	 * ">=" and stop "<="; the other order type with buy gives limit "<=" and stop ">=". A null
	 * side counts as not buy.
	 */
	private String getSign(boolean invert) {

		// Market Open
		boolean isMarketOpen = rgrpMarketLimitOpen.getCheckedRadioButtonId() == R.id.rbtnMarketOpen;

		// Buy Side
		boolean isBuy = getSide() == OrderSide.BUY;

		boolean ret = !(isMarketOpen ^ isBuy);

		ret = ret ^ invert;

		return (ret) ? ">=" : "<=";
	}

	private void updateQuoteItem(ProductQuote quote) {

		this.quote = quote;

		if (isVanilla || isLongTermBinary) {

			// Buy call or sell put is based on the bid; every other combination uses the ask.
			boolean isBid = ((rbtnOptionBuy.isChecked() && rbtnOptionCall
					.isChecked()) || (rbtnOptionSell.isChecked() && rbtnOptionPut
					.isChecked()));

			BigDecimal newBasePrice = isBid ? new BigDecimal(quote.getBid())
					: new BigDecimal(quote.getAsk());

			BigDecimal lastBasePrice = null;

			// No strike labels are redrawn for the first quote, because it only sets the baseline
			// in lastQuotePrice.
			if (lastQuotePrice != null) {

				lastBasePrice = isBid ? new BigDecimal(
						lastQuotePrice.getBid()) : new BigDecimal(
						lastQuotePrice.getAsk());
			}

			if ((lastBasePrice != null && newBasePrice != lastBasePrice)) {

				int nMarketCode = quote.getMarketCode();

				FXClientProductParam cpp = m_feControlMgr.getProductParam(
						(String) spnClient.getSelectedItem(), nMarketCode);

				// The two strike lists must match in length and be aligned by index. Each label is
				// base times level, e.g. 1.2500 × 1.01 = 1.262500, formatted to the product's
				// decimals.
				for (int i = 0; i < genOptioinStrikeLeveList.size(); i++) {

					BigDecimal strikeLevel = genOptioinStrikeLeveList.get(i);
					GESRadioButton button = genOptionStrikeButtonList.get(i);
					BigDecimal strikePrice = newBasePrice.multiply(strikeLevel);
					String text = DecimalHelper.toStringFormat(strikePrice,
							cpp.getDecimal(), 1);

					button.setText(text);
				}

				updateStrikeButtonStatus();
			}

			// The baseline advances only in vanilla or long-term binary mode.
			lastQuotePrice = quote;
		}

		if (dntOption != null) {

			// The feed can send the literal text "null". Skipping it keeps new BigDecimal from
			// throwing NumberFormatException and leaves the previous value in place.
			if (!this.quote.getBid().equals("null")) {

				dntOption.setNumBidValue(new BigDecimal(this.quote.getBid()));
			}

			if (!this.quote.getAsk().equals("null")) {

				dntOption.setNumAskValue(new BigDecimal(this.quote.getAsk()));
			}

			// Plan data is refreshed only after PRI setup has finished and a structure exists,
			// once for each of the two flags.
			if (bPRIInitCompleted) {

				if (dntOption.getFXGenOptionPRIStructure() != null) {

					updateInvestmentPlanData(true);
					updateInvestmentPlanData(false);
				}
			}
		}

		setQuote();

		// Only indicator "A" counts as active. Any other value greys out the product and both
		// prices.
		if ("A".equals(quote.getIndicator())) {

			tvProduct.setTextColor(QuoteColor.TEXT.color());
			ptBid.setPriceColor(quote.getBidColor());
			ptAsk.setPriceColor(quote.getAskColor());
		} else {

			tvProduct.setTextColor(QuoteColor.INACTIVE.color());
			ptBid.setPriceColor(QuoteColor.INACTIVE);
			ptAsk.setPriceColor(QuoteColor.INACTIVE);
		}

		// Short-term orders only ever disable submit on an inactive quote. Nothing here turns it
		// back on.
		if (!isShortTerm) {

			btnSubmit.setEnabled("A".equals(quote.getIndicator()));
		} else {

			if (!"A".equals(quote.getIndicator())) { // !

				btnSubmit.setEnabled(false);
			}
		}
	}
}
