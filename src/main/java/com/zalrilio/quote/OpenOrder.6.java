package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.FXBinOption;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.trade.PriceType;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Order-entry screen that checks form input and, after a confirmation dialog, starts the
 * open-order task: short-term binary, single client, or one order per listed client.
 */
public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

    @InjectView(R.id.rgrpMarketLimitOpen)
    private RadioGroup rgrpMarketLimitOpen;
    @InjectView(R.id.rgrpSellBuy)
    private RadioGroup rgrpSellBuy;
    @InjectView(R.id.rbtnCall)
    private RadioButton rbtnCall;
    @InjectView(R.id.rbtnPut)
    private RadioButton rbtnPut;
    @InjectView(R.id.spnLotSize)
    private NumberSpinner spnLotSize;
    private Spinner spnClient;
    private Spinner spnLimitType;
    private Spinner spnMaxDeviation;
    @InjectView(R.id.etLimitPrice)
    private EditText etLimitPrice;
    @InjectView(R.id.etStopPrice)
    private EditText etStopPrice;
    @InjectView(R.id.etTakeProfit)
    private EditText etTakeProfit;
    @InjectView(R.id.etStopLoss)
    private EditText etStopLoss;
    @InjectView(R.id.btnTakeProfit)
    private Button btnTakeProfit;
    @InjectView(R.id.btnStopLoss)
    private Button btnStopLoss;
    @InjectView(R.id.chbLimit)
    private CheckBox chbLimit;
    @InjectView(R.id.chbIfDone)
    private CheckBox chbIfDone;
    @InjectView(R.id.chbOco)
    private CheckBox chbOco;
    @InjectView(R.id.lytList)
    private LinearLayout lytList;
    @InjectView(R.id.lytMaxDeviation)
    private LinearLayout lytMaxDeviation;
    private Calendar calExpiryTimeWithServerTimeZone;
    private ProductQuote quote;
    private OrderParam orderParam;
    private FXBinOption binOption;
    private TabGroupActivity parent;
    private AppContext ac;
    private FEControlManager m_feControlMgr;

    HashMap<String, ClientOrderInfo> clientOrderInfoMap;

    /**
     * Checks the binary option in a fixed order (spot price, return rate, total amount, contract
     * size, amount, rate, trade multiple) and stops at the first failure with an alert.
     */
    public void btnSubmit_onClick_ShortTerm() {
        // Read the expiry once, at the start of submission, so the order carries the time as of
        // the submit press and not as of the later dialog confirmation.
        Date dtExpiryTimeAtSubmission = calExpiryTimeWithServerTimeZone.getTime();
        String sPreCheckedTitle = t("Error");

        // Call uses the ask price, put uses the bid price
        BigDecimal numSpotReference = null;
        // When neither call nor put is checked, the reference stays null and the alert below ends
        // submission.
        if (rbtnCall.isChecked())
            numSpotReference = new BigDecimal(quote.getAsk());
        else if (rbtnPut.isChecked())
            numSpotReference = new BigDecimal(quote.getBid());

        if (numSpotReference == null) {
            showAlertMsg(parent, sPreCheckedTitle, t("No " + ((binOption.getBinReturnRate().getnStrategy() == 0) ? "Call" : "Put") + " price"), false);
            return;
        }

        if (binOption.getBinReturnRate() == null) {
            showAlertMsg(parent, sPreCheckedTitle, t("Invalid Return Rate Time Span"), false);
            return;
        }

        if (binOption.getNumTotalInvestmentAmount() == null) {
            showAlertMsg(parent, sPreCheckedTitle, t("Invalid Investment Amount"), false);
            return;
        }

        // Add contract size
        int nMarketCode = quote.getMarketCode();

        FXClientProductParam cpp =
                m_feControlMgr.getProductParam((String) spnClient.getSelectedItem(), nMarketCode);

        // The contract size is written onto binOption before the amount checks, so it is set even
        // when a later check rejects the order.
        binOption.setNumContractSize(new BigDecimal(cpp.getContractSize().toString()));

        // Check valid Investment Amount
        if (binOption.getNumInvestmentAmount().compareTo(new BigDecimal("0")) <= 0) {
            showAlertMsg(parent, sPreCheckedTitle, t("Invalid Investment Amount"), false);
            return;
        }

        // Check valid Return Rate
        if (binOption.getNumReturnRate().compareTo(new BigDecimal("0")) <= 0) {
            showAlertMsg(parent, sPreCheckedTitle, t("Invalid Return Rate"), false);
            return;
        }

        // The minimum investment amount step
        boolean isMinTradeBySize = cpp.getMinTradeBySize();
        // Enforced only when the client product trades by size: the amount must be a whole
        // multiple of the minimum trade multiple. For example, 250 with multiple 100 leaves
        // remainder 50 and is rejected, while 300 leaves 0 and passes.
        if (isMinTradeBySize &&
                binOption.getNumInvestmentAmount().divideAndRemainder(cpp.getMinTradeMultiple())[1].compareTo(new BigDecimal("0")) != 0) {
            showAlertMsg(parent, sPreCheckedTitle, t("Invalid Investment Amount"), false);
            return;
        }

        String sClientCode = (String) spnClient.getSelectedItem();

        openBinOrder(dtExpiryTimeAtSubmission, sClientCode, nMarketCode, numSpotReference);
    }

    private void openBinOrder(final Date dtExpiryTimeAtSubmission, final String sClientCode, final int nMarketCode, final BigDecimal numSpotReference)
    {
        // The branch code is held as a string; Integer.valueOf throws NumberFormatException if it
        // is not numeric.
        final int nBranchCode = Integer.valueOf(ac.getTradeMgr().getControlManager().getBranchCode());
        final boolean bAgent = ac.getUser_2().getIsAgent();
        // Read once here, so the task started from the dialog receives these values.
        final BigDecimal numOrderSize = binOption.getNumInvestmentAmount();
        // Spread reference is ask minus bid at the moment of submission. For example, ask 1.2345
        // and bid 1.2340 give 0.0005.
        final BigDecimal numSpreadReference = new BigDecimal(quote.getAsk()).subtract(new BigDecimal(quote.getBid()));
        // The premium is sent as the negated total investment. For example, a total of 100 becomes
        // -100.
        final BigDecimal numOptPremium = binOption.getNumTotalInvestmentAmount().multiply(new BigDecimal("-1"));
        final FXGenOptionSTBPlanReturnRate selectedBinReturnRate = binOption.getBinReturnRate();
        final BigDecimal numReturnRate = selectedBinReturnRate.getNumReturnRate();

        // Confirm order.
        new AlertDialog.Builder(parent).setTitle(t("Val_Confirm_Order"))
                .setMessage(t("Confirm?"))
                .setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new OpenShortTermBinaryOrderTask(nBranchCode, sClientCode, bAgent, nMarketCode,
                                selectedBinReturnRate, numOrderSize, dtExpiryTimeAtSubmission, numSpotReference,
                                numReturnRate, numSpreadReference, numOptPremium).execute();
                    }
                }).setNegativeButton(t("No-Order"), null).show();
    }

    /**
     * Single-client submission: the client comes from the spinner, and a missing selection ends
     * silently.
     */
    public void btnSubmit_onClick_notPamm(View v) {
        String sProduct = quote.getQSDescription();

        UIHelper.hideInputMethod(this);

        String sClientCode = (String) spnClient.getSelectedItem();
        if (sClientCode == null)
            return;

        // Open type codes: 0 market, 2 limit, 4 short-term binary, -1 when nothing is checked.
        int nOrderOpenType = getMarketLimitOpen();
        if (nOrderOpenType == -1)
            return;
        OrderSide nSide = getSide();
        if (nSide == null){
            Toast.makeText(parent, t("Val_Select_BS"), Toast.LENGTH_SHORT).show();
            return;
        }
        BigDecimal nSize = getSize();
        // A size equal to -1 is treated as invalid.
        if (nSize.compareTo(BigDecimal.ONE.negate()) == 0){
            Toast.makeText(parent, t("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
            return;
        }

        LimitType nOrderType = OrderParam.getLimitType(ac, spnLimitType);
        if (nOrderType == null)
            return;
        // -1 marks a price that does not apply to this order; each path below assigns all four
        // exactly once.
        final BigDecimal numLimitPrice, numStopPrice, numTakeProfit, numStopLoss;
        if (chbLimit.isChecked()) {
            BigDecimal[] numLimitStopPrices = getLimitStopPrices();
            if (numLimitStopPrices == null)
                return;
            numLimitPrice = numLimitStopPrices[0];
            numStopPrice = numLimitStopPrices[1];
            // Take profit and stop loss are only read for a limit open (type 2), with SL/TP
            // enabled and if-done checked. Every other path sends -1 for both.
            if (m_feControlMgr.isSLTP() && chbIfDone.isChecked() && nOrderOpenType == 2) {
                BigDecimal[] numTakeProfitStopLoss = getTakeProfitStopLoss();
                if (numTakeProfitStopLoss == null)
                    return;
                numTakeProfit = numTakeProfitStopLoss[0];
                numStopLoss = numTakeProfitStopLoss[1];
            } else {
                numTakeProfit = BigDecimal.ONE.negate();
                numStopLoss = BigDecimal.ONE.negate();
            }
        } else {
            numLimitPrice = BigDecimal.ONE.negate();
            numStopPrice = BigDecimal.ONE.negate();
            numTakeProfit = BigDecimal.ONE.negate();
            numStopLoss = BigDecimal.ONE.negate();
        }

        int nPriceDeviation;
        BigDecimal numPrice;
        PriceType nPriceType;
        if (nOrderOpenType == 0) {
            // Market open: price deviation only applies when the deviation row is shown.
            if (lytMaxDeviation.getVisibility() == View.VISIBLE) {
                nPriceDeviation = orderParam.getPriceDeviation(spnMaxDeviation);
            } else {
                nPriceDeviation = 0;
            }

            // A sell fills against the bid and a buy against the ask, so the provided price
            // follows the chosen side.
            numPrice = new BigDecimal(nSide == OrderSide.SELL ? quote.getBid() : quote.getAsk());

            // Spinner position 0 means no deviation is allowed, so only a visible row with a
            // non-zero selection sends the price with variance.
            if (lytMaxDeviation.getVisibility() == View.VISIBLE && spnMaxDeviation.getSelectedItemPosition() != 0) {
                nPriceType = PriceType.PROVIDED_PRICE_WITH_VAR;
            } else {
                nPriceType = PriceType.PROVIDED_PRICE;
            }
        } else {
            // Only a market open fixes a price from the quote; limit and binary opens send no
            // price, no price type and zero deviation.
            nPriceDeviation = 0;
            numPrice = null;
            nPriceType = null;
        }

        // Final copies so the confirmation listener can capture them.
        final BigDecimal capturedPrice;
        final BigDecimal capturedLimitPrice;
        final BigDecimal capturedStopPrice;
        final   int capturedPriceDeviation;
        final PriceType capturedPriceType;
        final BigDecimal capturedTakeProfit;
        final BigDecimal capturedStopLoss;
        capturedPrice = numPrice;
        capturedLimitPrice = numLimitPrice;
        capturedStopPrice = numStopPrice;
        capturedPriceDeviation = nPriceDeviation;
        capturedPriceType = nPriceType;
        capturedTakeProfit = numTakeProfit;
        capturedStopLoss = numStopLoss;

        // Confirm order.
        new AlertDialog.Builder(parent).setTitle(t("Val_Confirm_Order"))
                .setMessage(t(nSide.toString()) + " " + sProduct + " x " + nSize)
                .setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new OpenOrderTask(nOrderOpenType, sProduct, nSize, nSide,
                                sClientCode, null, capturedPrice, capturedLimitPrice, capturedStopPrice, capturedPriceDeviation,
                                capturedPriceType, nOrderType, capturedTakeProfit, capturedStopLoss).execute();
                    }
                }).setNegativeButton(t("No-Order"), null).show();
    }

    /**
     * Multi-client submission: one batch of orders, sized per client row in lytList.
     */
    public void btnSubmit_onClick_Pamm(View v) {
        String sProduct = quote.getQSDescription();

        UIHelper.hideInputMethod(this);

        int nOrderOpenType = getMarketLimitOpen();
        if (nOrderOpenType == -1)
            return;
        OrderSide nSide = getSide();
        if (nSide == null){
            Toast.makeText(parent, t("Val_Select_BS"), Toast.LENGTH_SHORT).show();
            return;
        }
        BigDecimal nBatchSize = getSize();
        if (nBatchSize.compareTo(BigDecimal.ONE.negate()) == 0){
            Toast.makeText(parent, t("Val_Invalid_Size"), Toast.LENGTH_SHORT).show();
            return;
        }

        LimitType nOrderType = OrderParam.getLimitType(ac, spnLimitType);
        if (nOrderType == null)
            return;
        final BigDecimal numLimitPrice, numStopPrice, numTakeProfit, numStopLoss;
        if (chbLimit.isChecked()) {
            BigDecimal[] numLimitStopPrices = getLimitStopPrices();
            if (numLimitStopPrices == null)
                return;
            numLimitPrice = numLimitStopPrices[0];
            numStopPrice = numLimitStopPrices[1];
            if (m_feControlMgr.isSLTP() && chbIfDone.isChecked() && nOrderOpenType == 2) {
                BigDecimal[] numTakeProfitStopLoss = getTakeProfitStopLoss();
                if (numTakeProfitStopLoss == null)
                    return;
                numTakeProfit = numTakeProfitStopLoss[0];
                numStopLoss = numTakeProfitStopLoss[1];
            } else {
                numTakeProfit = BigDecimal.ONE.negate();
                numStopLoss = BigDecimal.ONE.negate();
            }
        } else {
            numLimitPrice = BigDecimal.ONE.negate();
            numStopPrice = BigDecimal.ONE.negate();
            numTakeProfit = BigDecimal.ONE.negate();
            numStopLoss = BigDecimal.ONE.negate();
        }

        int nPriceDeviation;
        BigDecimal numPrice;
        PriceType nPriceType;
        if (nOrderOpenType == 0) {
            // Market open: price deviation only applies when the deviation row is shown.
            if (lytMaxDeviation.getVisibility() == View.VISIBLE) {
                nPriceDeviation = orderParam.getPriceDeviation(spnMaxDeviation);
            } else {
                nPriceDeviation = 0;
            }

            numPrice = new BigDecimal(nSide == OrderSide.SELL ? quote.getBid() : quote.getAsk());

            if (lytMaxDeviation.getVisibility() == View.VISIBLE && spnMaxDeviation.getSelectedItemPosition() != 0) {
                nPriceType = PriceType.PROVIDED_PRICE_WITH_VAR;
            } else {
                nPriceType = PriceType.PROVIDED_PRICE;
            }
        } else {
            nPriceDeviation = 0;
            numPrice = null;
            nPriceType = null;
        }

        final BigDecimal capturedPrice;
        final BigDecimal capturedLimitPrice;
        final BigDecimal capturedStopPrice;
        final   int capturedPriceDeviation;
        final PriceType capturedPriceType;
        final BigDecimal capturedTakeProfit;
        final BigDecimal capturedStopLoss;
        capturedPrice = numPrice;
        capturedLimitPrice = numLimitPrice;
        capturedStopPrice = numStopPrice;
        capturedPriceDeviation = nPriceDeviation;
        capturedPriceType = nPriceType;
        capturedTakeProfit = numTakeProfit;
        capturedStopLoss = numStopLoss;

        // Confirm order.
        new AlertDialog.Builder(parent).setTitle(t("Val_Confirm_Order"))
                .setMessage(t(nSide.toString()) + " " + sProduct + " x " + nBatchSize)
                .setPositiveButton(t("Yes-Order"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Per-client sizes are read from the list rows when Yes is pressed, not
                        // when submit is pressed. The spinner size above only gates submission and
                        // is shown in the message. Nothing is sent while clientOrderInfoMap is
                        // null.
                        if (clientOrderInfoMap!=null) {
                            ArrayList<String> sClientCodes = new ArrayList<String>();
                            ArrayList<BigDecimal> nSizes = new ArrayList<BigDecimal>();
                            // Collect every client row with a positive lot size.
                            for (int i=0; i<lytList.getChildCount(); i++) {
                                View v = lytList.getChildAt(i);
                                EditText etLotSizeItem = (EditText)v.findViewById(R.id.etLotSizeItem);
                                String sSizeItem = etLotSizeItem.getText().toString();
                                if (!sSizeItem.equals("")) {
                                    BigDecimal nSizeItem = new BigDecimal(sSizeItem);
                                    if (nSizeItem.compareTo(BigDecimal.ZERO)>0) {
                                        // Each row's tag holds its client code; blank rows and
                                        // rows with a size of zero or less are skipped.
                                        String sClientCode = v.getTag().toString();
                                        sClientCodes.add(sClientCode);
                                        nSizes.add(nSizeItem);
                                    }
                                }
                            }
                            // When no row has a positive size, no task starts and no message is
                            // shown.
                            if (sClientCodes.size()>0) {
                                // sClientCodes and nSizes are parallel: entry i of each belongs to
                                // the same row.
                                new OpenOrdersTask(nOrderOpenType, sProduct, nSizes, nSide, sClientCodes, null,
                                        capturedPrice, capturedLimitPrice, capturedStopPrice, capturedPriceDeviation,
                                        capturedPriceType, nOrderType, capturedTakeProfit, capturedStopLoss).execute();
                            }
                        }
                    }
                }).setNegativeButton(t("No-Order"), null).show();
    }

    /**
     * Maps the checked radio button to the open type code, or -1 when none matches.
     */
    private int getMarketLimitOpen() {
        int nOrderOpenType;
        switch (rgrpMarketLimitOpen.getCheckedRadioButtonId()) {
            case R.id.rbtnMarketOpen:
                nOrderOpenType = 0;
                break;
            case R.id.rbtnLimitOpen:
                nOrderOpenType = 2;
                break;
            case R.id.rbtnShortTermBinaryOrder:
                nOrderOpenType = 4;
                break;
            default:
                nOrderOpenType = -1;
                break;
        }
        return nOrderOpenType;
    }

    /**
     * Returns null when neither sell nor buy is checked.
     */
    private OrderSide getSide() {
        OrderSide nSide;

        switch (rgrpSellBuy.getCheckedRadioButtonId()) {
            case R.id.rbtnSell:
                nSide = OrderSide.SELL;
                break;
            case R.id.rbtnBuy:
                nSide = OrderSide.BUY;
                break;
            default:
                nSide = null;
                break;
        }

        return nSide;
    }

    private BigDecimal getSize() {
        return spnLotSize.getValue();
    }

    /**
     * Returns limit and stop prices in that order, or null after showing a toast when the entry
     * rule is not met.
     */
    private BigDecimal[] getLimitStopPrices() {
        BigDecimal[] numLimitStopPrices = null;
        Editable sLimitPrice;
        Editable sStopPrice;
        boolean bEmptyLimitPrice;
        boolean bEmptyStopPrice;

        sLimitPrice = etLimitPrice.getText();
        sStopPrice = etStopPrice.getText();
        bEmptyLimitPrice = TextUtils.isEmpty(sLimitPrice);
        bEmptyStopPrice = TextUtils.isEmpty(sStopPrice);

        // With OCO both prices are required. Otherwise exactly one must be entered, so both empty
        // and both filled are rejected alike.
        if (chbOco.isChecked()) {
            if (bEmptyLimitPrice || bEmptyStopPrice) {
                Toast.makeText(parent, t("Val_Enter_Limit_N_Stop_OCO"), Toast.LENGTH_SHORT).show();
                return numLimitStopPrices;
            }
            orderParam.getParam().getOCOLimit().toString();
        } else {
            if (bEmptyLimitPrice == bEmptyStopPrice) {
                Toast.makeText(parent, t("Val_Enter_Limit_Or_Stop"), Toast.LENGTH_SHORT).show();
                return numLimitStopPrices;
            }
            orderParam.getParam().getPriceLimitVariationLimit().toString();
        }

        numLimitStopPrices = new BigDecimal[] { OrderParam.parseBigDecimal(parent, sLimitPrice, t("Val_Invalid_Price")),
                OrderParam.parseBigDecimal(parent, sStopPrice, t("Val_Invalid_Stop_Price")) };
        return numLimitStopPrices;
    }

    /**
     * Returns take profit and stop loss in that order, or null when either fails its price
     * restriction. The error texts include the SL/TP variation limit.
     */
    private BigDecimal[] getTakeProfitStopLoss() {
        BigDecimal[] numTakeProfitStopLoss;
        Editable sTakeProfit;
        Editable sStopLoss;

        sTakeProfit = etTakeProfit.getText();
        sStopLoss = etStopLoss.getText();

        String sLimitSLTP = orderParam.getParam().getSLTPVariationLimit().toString();
        String errTPAbove = t("Err_Take_Profit_Must_Above_Open_Price", sLimitSLTP);
        String errTPBelow = t("Err_Take_Profit_Must_Below_Open_Price", sLimitSLTP);
        String errSLAbove = t("Err_Stop_Loss_Must_Above_Open_Price", sLimitSLTP);
        String errSLBelow = t("Err_Stop_Loss_Must_Below_Open_Price", sLimitSLTP);
        numTakeProfitStopLoss = new BigDecimal[] { OrderParam.parseBigDecimal(parent, sTakeProfit, t("Val_Take_Profit_Invalid_Price")),
                OrderParam.parseBigDecimal(parent, sStopLoss, t("Val_Stop_Loss_Invalid_Price")) };
        // Reject values that break the allowed take-profit / stop-loss range.
        if (!OrderParam.checkPriceRestriction(parent, numTakeProfitStopLoss[0], btnTakeProfit, errTPAbove, errTPBelow)
                || !OrderParam.checkPriceRestriction(parent, numTakeProfitStopLoss[1], btnStopLoss, errSLAbove, errSLBelow))
        {
            numTakeProfitStopLoss = null;
        }
        return numTakeProfitStopLoss;
    }

    /**
     * Quote events are posted to handler with the QuoteStatus ordinal as the message code, not
     * handled inline.
     */
    @Override
    public void onQuoteChange(ProductQuote quote) {
        handler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
    }

    @Override
    public void onQuoteServerLost() {
        handler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), t("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
    }

    @Override
    public void onQuoteServerResumed() {

    }

}
