package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.chart.Chart;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionDeliveryType;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGenOptionPricing;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXPRIOption;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Order-entry screen for one quoted product. The flags isPRI, isShortTerm, isVanilla,
 * isLongTermBinary and isPAMM choose which submit path btnSubmit_onClick takes.
 */
public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener,
		IFETimerListener {
	@InjectView(R.id.btnLimitPrice)
	private Button btnLimitPrice;

	@InjectView(R.id.etLimitPrice)
	private EditText etLimitPrice;

	@InjectView(R.id.etStopPrice)
	private EditText etStopPrice;

	@InjectView(R.id.chbOco)
	private CheckBox chbOco;

	@InjectView(R.id.rgrpMarketLimitOpen)
	private RadioGroup rgrpMarketLimitOpen;

	@InjectView(R.id.rbtnCall)
	private RadioButton rbtnCall;

	@InjectView(R.id.rbtnPut)
	private RadioButton rbtnPut;

	@InjectView(R.id.rbtnOptionBuy)
	private RadioButton rbtnOptionBuy;

	@InjectView(R.id.rbtnOptionSell)
	private RadioButton rbtnOptionSell;

	@InjectView(R.id.spnOptionStrike)
	private NumberSpinner spnOptionStrike;

	@InjectView(R.id.tvOptionOptionQuoteValue)
	private TextView tvOptionOptionQuoteValue;

	@InjectView(R.id.tvOptionPayoutRateValue)
	private TextView tvOptionPayoutRateValue;

	@InjectView(R.id.chbPamm)
	private CheckBox chbPamm;

	private FXPRIOption dntOption;

	private BigDecimal numOptionInvestmentAmount;
	private boolean isPRI = false;
	private boolean isShortTerm;

	private int nOptionSelectedSide;

	// Type of the strategy
	private int nOptionSelectedStrategy;
	private FXGenOptionPlan selectedGenOptionPlan;

	private FXGenOptionDeliveryType selectedGenOptionDeliveryType;

	private BigDecimal numOptionLotSize;

	private boolean isVanilla = false;

	private boolean isLongTermBinary = false;
	private boolean isPAMM = false;

    private FEControlManager m_feControlMgr;

    private OrderParam orderParam;

    private Spinner spnClient;

    private BigDecimal numZero;

	private BigDecimal getLimitPrice() {
		BigDecimal numLimitPrice = null;
		if (getSide() != null) {
			boolean isLimitOrder = rgrpMarketLimitOpen.getCheckedRadioButtonId() == R.id.rbtnLimitOpen;
			numLimitPrice = orderParam.getSuggestedPrice(OrderParam.PriceField.LIMIT_PRICE, chbOco.isChecked(), isLimitOrder, getSide().getType(), quote, null);
		}

		return numLimitPrice;
	}

	private BigDecimal getStopPrice() {
		BigDecimal numLimitPrice = null;
		BigDecimal numStopPrice = null;

		if (getSide() != null) {
			numLimitPrice = OrderParam.parseBigDecimal(null, etLimitPrice.getText(), null);

			// A field that yields no number, or yields -1, counts as "no limit price typed". In
			// that case the price stored as the limit button's tag becomes the base for the
			// suggested stop price.
			if (numLimitPrice == null || numLimitPrice.compareTo(BigDecimal.ONE.negate()) == 0) {
				numLimitPrice = (BigDecimal) btnLimitPrice.getTag();
			}

			boolean isLimitOrder = rgrpMarketLimitOpen.getCheckedRadioButtonId() == R.id.rbtnLimitOpen;
			numStopPrice = orderParam.getSuggestedPrice(OrderParam.PriceField.STOP_PRICE, chbOco.isChecked(), isLimitOrder, getSide().getType(), quote, numLimitPrice);
		}

		return numStopPrice;
	}

	private BigDecimal getTakeProfit() {
		BigDecimal numLimitPrice;
		// The base price is chosen in this order: typed limit price, then typed stop price, then
		// the bid for SELL or the ask for BUY. Any typed text must parse as a decimal, or the
		// BigDecimal constructor throws NumberFormatException.
		if (etLimitPrice.getText().length() > 0) {
			// if specified any limit price, use it
			numLimitPrice = new BigDecimal(etLimitPrice.getText().toString());
		} else if (etStopPrice.getText().length() > 0) {
			// if specified any stop price, use it
			numLimitPrice = new BigDecimal(etStopPrice.getText().toString());
		} else if (getSide() == OrderSide.SELL) {
			numLimitPrice = new BigDecimal(quote.getBid());
		} else if (getSide() == OrderSide.BUY) {
			numLimitPrice = new BigDecimal(quote.getAsk());
		} else {
			return null;
		}

		return orderParam.getSuggestedPrice(OrderParam.PriceField.TAKE_PROFIT, false, true, getSide().getType(), quote, numLimitPrice);
	}

	private BigDecimal getStopLoss() {
		BigDecimal numLimitPrice;

		// Uses the same base-price order as getTakeProfit; only the requested PriceField differs.
		if (etLimitPrice.getText().length() > 0) {
			// if specified any limit price, use it
			numLimitPrice = new BigDecimal(etLimitPrice.getText().toString());
		} else if (etStopPrice.getText().length() > 0) {
			// if specified any stop price, use it
			numLimitPrice = new BigDecimal(etStopPrice.getText().toString());
		} else if (getSide() == OrderSide.SELL) {
			numLimitPrice = new BigDecimal(quote.getBid());
		} else if (getSide() == OrderSide.BUY) {
			numLimitPrice = new BigDecimal(quote.getAsk());
		} else {
			return null;
		}

		return orderParam.getSuggestedPrice(OrderParam.PriceField.STOP_LOSS, false, true, getSide().getType(), quote, numLimitPrice);
	}

	public void btnChart_onClick(View v) {
		UIHelper.hideInputMethod(OpenOrder.this);

		Intent intent = new Intent(OpenOrder.this, Chart.class);
		intent.putExtra("com.zalrilio.sProduct", quote.getQSDescription());
		intent.putExtra("com.zalrilio.nMarketCode", quote.getMarketCode());

		parent
				.startChildActivity(intent.getComponent().getClassName(),
						intent);

	}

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

	public void btnSubmit_onClick(View v) {

		// The checks run in order and the first match wins. A PRI order is never sent down the
		// option or forex paths, even if other flags are also set.
		if (isPRI) {
			btnSubmit_onClick_PRI();
		} else if (isShortTerm) {
			btnSubmit_onClick_ShortTerm();
		} else if (isVanilla || isLongTermBinary){
			btnSubmit_onClick_Option();
		} else {
			// The PAMM path needs both the product flag and the ticked checkbox; otherwise the
			// plain order path runs.
			if (isPAMM && chbPamm.isChecked())  
				btnSubmit_onClick_Pamm(v);
			else
				btnSubmit_onClick_notPamm(v);
		}
	}

	public void btnSubmit_onClick_Option() {

		// Get translation for the title
		String sPreCheckedTitle = t("Error");

		if (spnOptionStrike.getValue().equals(BigDecimal.ZERO)) {
			// Invalid strike price for the strategy
			tvOptionOptionQuoteValue.setText("0");
			tvOptionPayoutRateValue.setText(null);
			showAlertMsg(parent, sPreCheckedTitle, t("Invalid Strike Price"),
					false);
		} else {
			int nMarketCode = quote.getMarketCode();

			// Total Lots
			FXClientProductParam cpp = m_feControlMgr.getProductParam(
					(String) spnClient.getSelectedItem(), nMarketCode);
			BigDecimal numAmount = null;
			int nContractSize = cpp.getContractSize();
			// Vanilla size is lots times contract size, e.g. 2.5 lots x 100000 = 250000. A
			// long-term binary uses the investment amount as entered. Any other case gets 0, which
			// the size check below rejects.
			if (isVanilla) {
				if (numOptionLotSize != null) {
					numAmount = numOptionLotSize.multiply(new BigDecimal(""
							+ nContractSize));
				}
			} else if (isLongTermBinary) {
				if (numOptionInvestmentAmount != null) {
					numAmount = numOptionInvestmentAmount;
				} else {
					numAmount = new BigDecimal("0");
				}
			} else {
				numAmount = new BigDecimal("0");
			}

			String invalidSizeMessage = "";
            if (isVanilla) {
                invalidSizeMessage = t("Val_Enter_Size_For_1_Client");
            } else {
                invalidSizeMessage = t("Invalid Investment Amount");
            }

            if ((numAmount == null) || (numAmount.compareTo(numZero) == 0)) {
                // Invalid Investment amount
                showAlertMsg(parent, sPreCheckedTitle,
                        invalidSizeMessage, false);
            } else {

                // Exact BigDecimal division with no rounding mode. A quotient that does not
                // terminate throws ArithmeticException. For vanilla this turns the amount back
                // into the lot count entered.
                BigDecimal numLot = numAmount.divide(new BigDecimal(
                        "" + nContractSize));
                // When the product trades by size, the lot count must be a whole multiple of the
                // minimum, e.g. 1.5 lots with multiple 0.5 passes but 1.3 leaves 0.3 and is
                // rejected.
                if (cpp.getMinTradeBySize() && numLot.remainder(cpp.getMinTradeMultiple()).compareTo(numZero) != 0) {
                    // Invalid Investment amount
                    showAlertMsg(parent, sPreCheckedTitle,
                            invalidSizeMessage, false);
                } else {
                    // 2 for vanilla options, 8 for long-term binary options
                    int nOptionType = 2;
                    if (!isVanilla) {
                        nOptionType = 8;
                    }

                    FXGenOptionPricing genOptionPrice;
                    try {
                        // get() blocks the calling thread until pricing returns. An interrupted or
                        // failed task lands in the catch below, with the same message as a null
                        // result.
                        FXResponse result = (FXResponse) new OptionPricingTask(
                                parent, ac.getTradeMgr().getControlManager()
                                .getBranchCode(), lastQuotePrice
                                .getMarketCode(),
                                nOptionType,
                                nOptionSelectedSide,
                                nOptionSelectedStrategy,
                                selectedGenOptionPlan.getDtOptionExpiryTrade(),
                                new BigDecimal(lastQuotePrice.getBid()),
                                new BigDecimal(lastQuotePrice.getAsk()),
                                spnOptionStrike.getValue(),
                                new BigDecimal("0"), new BigDecimal("0"),
                                new BigDecimal("0"), numAmount,
                                selectedGenOptionPlan.getnCutTime(),
                                (String) spnClient.getSelectedItem(),
                                selectedGenOptionPlan.getnPlanID(), false) {
                        }.execute().get();
                        if (result == null) {
                            showAlertMsg(parent, sPreCheckedTitle, t("Failed to get option detail, please try again later"),
				                    false);
                            return;
                        }
                        genOptionPrice = (FXGenOptionPricing) result.getResponseObj();
                    } catch (Exception e) {
                        showAlertMsg(parent, sPreCheckedTitle, t("Failed to get option detail, please try again later"),
                                false);
                        return;
                    }
                    // The payout rate must be strictly above 100; exactly 100 is rejected too.
                    // This check applies only to long-term binaries.
                    if (isLongTermBinary
                            && genOptionPrice.getNumPayoutRate().compareTo(
                            new BigDecimal("100")) <= 0) {
                        // Check if payout rate great than 100
                        showAlertMsg(parent, sPreCheckedTitle,
                                t("Invalid Payout Rate"), false);
                    } else {
                        String sClientCode = (String) spnClient.getSelectedItem();

                        if (isVanilla) {
                            // openvanillatrade
                            openVanillaOrder(sClientCode, nMarketCode,
                                    genOptionPrice,
                                    spnOptionStrike.getValue(), numLot);
                        } else if (isLongTermBinary) {
                            openLongTermBinaryOrder(sClientCode, nMarketCode,
                                    genOptionPrice,
                                    spnOptionStrike.getValue(), numLot);
                        }
                    }
                }
            }
		}
	}

	private void openVanillaOrder(final String sClientCode,
			final int nMarketCode, final FXGenOptionPricing genOptionPrice,
			final BigDecimal numSelectedStrike, final BigDecimal numLot) {
		final int nBranchCode = ac.getTradeMgr().getControlManager()
				.getBranchCode();
		final boolean bAgent = ac.getUser_2().getIsAgent();

		// A bought call or a sold put references the bid; every other combination references the
		// ask.
		final boolean isBid = (rbtnOptionBuy.isChecked() && rbtnCall.isChecked())
				|| (rbtnOptionSell.isChecked() && rbtnPut.isChecked()) ? true
				: false;
		final BigDecimal numSpotReference = isBid ? new BigDecimal(
				lastQuotePrice.getBid()) : new BigDecimal(lastQuotePrice
				.getAsk());
		// Spread is ask minus bid, e.g. ask 1.2345 and bid 1.2340 give 0.0005.
		final BigDecimal numSpreadReference = new BigDecimal(lastQuotePrice
				.getAsk()).subtract(new BigDecimal(lastQuotePrice.getBid()));

		// Prices, strike and lot count are fixed when the dialog is built. selectedGenOptionPlan,
		// selectedGenOptionDeliveryType, nOptionSelectedStrategy and nOptionSelectedSide are
		// fields, so they are read only when Yes is tapped. "No" passes a null listener, so it
		// just dismisses the dialog.
		new AlertDialog.Builder(parent).setTitle(t("Val_Confirm_Order")).setMessage(
        t("Confirm?")).setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				new OpenVanillaOrderTask(nBranchCode, sClientCode, bAgent,
						nMarketCode, nOptionSelectedStrategy, numLot,
						numSpotReference,
						selectedGenOptionPlan.getnPlanID(),
						numSpreadReference,
						selectedGenOptionDeliveryType.getnID(),
						nOptionSelectedSide, numSelectedStrike,
						genOptionPrice.getNumOptPremium(),
						genOptionPrice.getNumFloatingPL(),
						genOptionPrice.getNumOutDelta(),
						genOptionPrice.getNumOutVega(),
						genOptionPrice.getNumOutVolity(),
						selectedGenOptionPlan.getDtOptionExpiryTrade(),
						selectedGenOptionPlan.getnCutTime(),
						genOptionPrice.getNumOptPremiumRaw(),
						genOptionPrice.getNumPrice(),
						genOptionPrice.getNumMarkupPct1(),
						genOptionPrice.getNumMarkupPct2(),
						genOptionPrice.getNumMarkupPct3(),
						genOptionPrice.getNumExchangeRate1(),
						genOptionPrice.getNumExchangeRate2()).execute();
			}
		}).setNegativeButton(t("No-Order"), null).show();
	}

	private void openLongTermBinaryOrder(final String sClientCode,
			final int nMarketCode, final FXGenOptionPricing genOptionPrice,
			final BigDecimal numSelectedStrike, final BigDecimal numLot) {
		final int nBranchCode = ac.getTradeMgr().getControlManager()
				.getBranchCode();
		final boolean bAgent = ac.getUser_2().getIsAgent();
		// Bid/ask selection and spread follow the same rules as openVanillaOrder. Unlike the
		// vanilla task, this task carries the payout rate and no delivery type.
		final boolean isBid = (rbtnOptionBuy.isChecked() && rbtnCall.isChecked())
				|| (rbtnOptionSell.isChecked() && rbtnPut.isChecked()) ? true
				: false;
		final BigDecimal numSpotReference = isBid ? new BigDecimal(
				lastQuotePrice.getBid()) : new BigDecimal(lastQuotePrice
				.getAsk());
		final BigDecimal numSpreadReference = new BigDecimal(lastQuotePrice
				.getAsk()).subtract(new BigDecimal(lastQuotePrice.getBid()));

		// As with the vanilla dialog, plan, strategy and side are read from fields at the moment
		// Yes is tapped.
		new AlertDialog.Builder(parent).setTitle(t("Val_Confirm_Order")).setMessage(
        t("Confirm?")).setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				new OpenLongTermBinaryOrderTask(nBranchCode, sClientCode,
						bAgent, nMarketCode, nOptionSelectedStrategy, numLot,
						numSpotReference,
						selectedGenOptionPlan.getnPlanID(),
						numSpreadReference, nOptionSelectedSide,
						numSelectedStrike, genOptionPrice.getNumOptPremium(),
						genOptionPrice.getNumFloatingPL(),
						genOptionPrice.getNumOutDelta(),
						genOptionPrice.getNumOutVega(),
						genOptionPrice.getNumOutVolity(),
						selectedGenOptionPlan.getDtOptionExpiryTrade(),
						selectedGenOptionPlan.getnCutTime(),
						genOptionPrice.getNumPayoutRate(),
						genOptionPrice.getNumOptPremiumRaw(),
						genOptionPrice.getNumPrice(),
						genOptionPrice.getNumMarkupPct1(),
						genOptionPrice.getNumMarkupPct2(),
						genOptionPrice.getNumMarkupPct3(),
						genOptionPrice.getNumExchangeRate1(),
						genOptionPrice.getNumExchangeRate2()).execute();
			}
		}).setNegativeButton(t("No-Order"), null).show();

	}

    private FXOrderConsolidate renewOrder;

    public void btnSubmit_onClick_PRI() {

        // Get translation for the title
        String sPreCheckedTitle = t("Error");

        // Structure and total investment are checked for null before any other field of dntOption
        // is read.
        if (dntOption.getFXGenOptionPRIStructure() == null) {
            // Invalid Structure
            showAlertMsg(parent, sPreCheckedTitle, t("Invalid structure"),
                    false);
        } else if (dntOption.getNumTotalInvestmentAmount() == null) {
            // Invalid Investment Amount
            showAlertMsg(parent, sPreCheckedTitle,
                    t("Invalid Investment Amount"), false);
        } else {
            int nMarketCode = quote.getMarketCode();

            FXClientProductParam cpp = m_feControlMgr.getProductParam((String) spnClient.getSelectedItem(), nMarketCode);
            // The contract size for the client selected at submit time is stored on dntOption
            // before the checks below.
            dntOption.setNumContractSize(new BigDecimal(cpp.getContractSize().toString()));

            // Investment amount, return rate and expected interest must each be strictly positive;
            // zero is rejected.
            if (dntOption.getNumInvestmentAmount().compareTo(numZero) <= 0) {
                showAlertMsg(parent, sPreCheckedTitle,
                        t("Invalid Investment Amount"), false);
            } else if (dntOption.getNumReturnRate().compareTo(numZero) <= 0) {
                // Check if return rate less than or equal to zero
                showAlertMsg(parent, sPreCheckedTitle,
                        t("Invalid Return Rate"), false);
            } else if (dntOption.getNumExpectedInterest(m_feControlMgr.getBranchCurrency().getCalcDecimal())
                    .compareTo(numZero) <= 0) {
                // Check if Expected Interest less than or equal to zero
                showAlertMsg(parent, sPreCheckedTitle,
                        t("Invalid Expected Interest"), false);
            } else if (!dntOption.isValidTriggerBoundaryForTrade()) {
                // Check if High Trigger Boundary > Low Trigger Boundary
                showAlertMsg(parent, sPreCheckedTitle,
                        t("Invalid High/Low Trigger"), false);
            } else {
                boolean isMinTradeBySize = cpp.getMinTradeBySize();
                // Element [1] of divideAndRemainder is the remainder. For example, 2500 against a
                // multiple of 1000 leaves 500 and is rejected.
                if (isMinTradeBySize && dntOption.getNumInvestmentAmount().divideAndRemainder(cpp.getMinTradeMultiple())[1]
                        .compareTo(new BigDecimal("0")) != 0) {
                    // Invalid Investment amount
                    showAlertMsg(parent, sPreCheckedTitle,
                            t("Invalid Investment Amount"), false);
                } else {
                    String sClientCode = (String) spnClient.getSelectedItem();
                    openPRIOrder(sClientCode, nMarketCode);
                }
            }
        }
    }

    private void openPRIOrder(final String sClientCode, final int nMarketCode) {

	    // This holds the ID of renewOrder when one is set, and null otherwise. It is passed as the
	    // first task argument.
	    final Long l;

        if (renewOrder != null)
	        l = renewOrder.getID();
	    else
	        l = null;

        final int nBranchCode = ac.getTradeMgr().getControlManager()
                .getBranchCode();
        final boolean bAgent = ac.getUser_2().getIsAgent();
        // All values are read from dntOption before the dialog is shown, so edits made while it is
        // open do not change what is sent.
        final BigDecimal numOrderSize = dntOption.getNumInvestmentAmount();
        final BigDecimal numHiTrigger = dntOption.getHiTriggerValue();
        final BigDecimal numLoTrigger = dntOption.getLoTriggerValue();
        // The bid value is always the spot reference here; there is no bid/ask choice by side as
        // in the option paths.
        final BigDecimal numSpotReference = dntOption.getNumBidValue();

        final int nPlanID = dntOption.getFXGenOptionPRIStructure().getnPlanID();
        final BigDecimal numPayoutRate = dntOption
                .getFXGenOptionPRIPlanReturnRate().getNumReturnRate();
        final BigDecimal numSpreadReference = dntOption.getSpreadValue();
        final int nUBSeq = dntOption.getHiSeqValue();
        final int nLBSeq = dntOption.getLoSeqValue();

        final Date dtExDate = dntOption.getFXGenOptionPRIStructure()
                .getDtExpiryTrade();
        final int nCutTime = dntOption.getFXGenOptionPRIStructure()
                .getnCutTime();

        new AlertDialog.Builder(parent).setTitle(t("Val_Confirm_Order")).setMessage(
        t("Confirm?")).setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				new OpenPRIOrderTask(l, nBranchCode, sClientCode, bAgent,
						nMarketCode, numOrderSize, numHiTrigger, numLoTrigger,
						numSpotReference,"",0, nPlanID, numPayoutRate, nUBSeq, nLBSeq, numSpreadReference, dtExDate, nCutTime).execute();
			}
		}).setNegativeButton(t("No-Order"), null).show();
	}

    private ProductQuote quote;
    private AppContext ac;
    private TabGroupActivity parent;

    private ProductQuote lastQuotePrice;

}
