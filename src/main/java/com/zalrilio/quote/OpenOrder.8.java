package com.zalrilio.quote;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionDeliveryType;
import com.zalrilio.model.FXGenOptionPRIPlanReturnRate;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGenOptionPricing;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.model.FXPRIOption;
import com.zalrilio.model.FXUBLBSeq;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.OrderHelper;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

    //region Header Section

    @InjectView(R.id.etInvestmentAmount)
    private EditText etInvestmentAmount;

    @InjectView(R.id.tvPRIUpperNTLValue)
    private TextView tvPRIUpperNTLValue;

    @InjectView(R.id.tvPRILowerNTLValue)
    private TextView tvPRILowerNTLValue;

    @InjectView(R.id.tvPRIReturnRateValue)
    private TextView tvPRIReturnRateValue;

    @InjectView(R.id.tvTargetReturnValue)
    private TextView tvTargetReturnValue;

    @InjectView(R.id.tvPRITargetReturnValue)
    private TextView tvPRITargetReturnValue;

    @InjectView(R.id.lytOptionStrikeChoice)
    private LinearLayout lytOptionStrikeChoice;

    @InjectView(R.id.lytSpnOptionDelivery)
    private FrameLayout lytSpnOptionDelivery;

    @InjectView(R.id.lytSpnOptionExpiryDate)
    private FrameLayout lytSpnOptionExpiryDate;

    @InjectView(R.id.rbtnOptionBuy)
    private RadioButton rbtnOptionBuy;

    @InjectView(R.id.rbtnOptionCall)
    private RadioButton rbtnOptionCall;

    @InjectView(R.id.rbtnOptionPut)
    private RadioButton rbtnOptionPut;

    @InjectView(R.id.rbtnOptionSell)
    private RadioButton rbtnOptionSell;

    @InjectView(R.id.spnOptionStrike)
    private NumberSpinner spnOptionStrike;

    @InjectView(R.id.tvOptionOptionQuoteValue)
    private TextView tvOptionOptionQuoteValue;

    @InjectView(R.id.tvOptionPayoutRateValue)
    private TextView tvOptionPayoutRateValue;

    private FEControlManager m_feControlMgr;

    private Spinner spnClient;
    private Spinner spnDeliveryType;
    private Spinner spnExpiryDate;

    private ProductQuote quote;

    private boolean isVanilla;
    private boolean isLongTermBinary;

    private TabGroupActivity parent;
    private AppContext ac;

    private List<FXGenOptionPlan> genOptionPlanList;
    private List<GESRadioButton> genOptionStrikeButtonList;
    /**
     * Strike factors parallel to genOptionStrikeButtonList.
     */
    private List<BigDecimal> genOptioinStrikeLeveList;
    private ProductQuote lastQuotePrice;

    private FXPRIOption dntOption;

    private Map<Integer, FXGenOptionPRIPlanReturnRate> mapLB;
    /**
     * Return rates keyed by the upper and lower bound sequence pair taken from the button tags.
     */
    private Map<FXUBLBSeq, FXGenOptionPRIPlanReturnRate> mapReturnRate;
    private Map<Integer, FXGenOptionPRIPlanReturnRate> mapUB;

    /**
     * Side chosen on the order: -1 none yet, 0 buy, 1 sell.
     */
    private int nOptionSelectedSide;
    private int nOptionSelectedStrategy;
    private BigDecimal numOptionInvestmentAmount;
    private BigDecimal numOptionLotSize;

    private FXGenOptionDeliveryType selectedGenOptionDeliveryType;
    private FXGenOptionPlan selectedGenOptionPlan;
    private FXGenOptionSTBPlanReturnRate selectedOptionPlan;
    private GESRadioButton selectedRbtnLowerNTL;
    private GESRadioButton selectedRbtnStrike;
    private GESRadioButton selectedRbtnUpperNTL;

    //endregion

    private void calculateTargetReturn() {
        // Empty or non-numeric input is swallowed, and the previous target return stays on screen.
        try {
            String sInvestmentAmount = etInvestmentAmount.getText().toString();
            // validate the number format
            Double.parseDouble(sInvestmentAmount);

            // The text is parsed exactly here, after the double check. Strings that pass the
            // double parse but not this one also end in NumberFormatException.
            BigDecimal numInvestmentAmount = new BigDecimal(sInvestmentAmount);

            // calculate target return
            BigDecimal numTargetReturn = numInvestmentAmount.multiply(DecimalHelper.roundHalfDown(selectedOptionPlan.getNumReturnRate(), selectedOptionPlan.getnReturnRateDecimal())).divide(new BigDecimal("100")).subtract(numInvestmentAmount);

            numTargetReturn = DecimalHelper.roundHalfDown(numTargetReturn, m_feControlMgr.getBranchCurrency().getCalcDecimal());

            tvTargetReturnValue.setText(numTargetReturn.toString());

        } catch (NumberFormatException ne) {
            // ignore
        }
    }

    private void updateInvestmentPlanData(boolean bUpper) {
        // Bid and ask are seeded from the current quote only when not already set.
        if (dntOption.getNumBidValue() == null) {
            dntOption.setNumBidValue(new BigDecimal(quote.getBid()));
        }

        if (dntOption.getNumAskValue() == null) {
            dntOption.setNumAskValue(new BigDecimal(quote.getAsk()));
        }

        if ((dntOption.getNumBidValue() != null) && (dntOption.getNumAskValue() != null)) {
            if (bUpper) {
                if (selectedRbtnUpperNTL != null) {
                    // The button tag is the key into mapUB. The lower bound uses mapLB the same
                    // way.
                    FXGenOptionPRIPlanReturnRate returnRate = (FXGenOptionPRIPlanReturnRate) mapUB.get(selectedRbtnUpperNTL.getTag());
                    BigDecimal delta = returnRate.getNumUBDelta();
                    tvPRIUpperNTLValue.setText(dntOption.calculateHiTriggerValue(delta).toString());
                }
            } else {
                if (selectedRbtnLowerNTL != null) {
                    FXGenOptionPRIPlanReturnRate returnRate = (FXGenOptionPRIPlanReturnRate) mapLB.get(selectedRbtnLowerNTL.getTag());
                    BigDecimal delta = returnRate.getNumLBDelta();
                    tvPRILowerNTLValue.setText(dntOption.calculateLoTriggerValue(delta).toString());
                }
            }
        }
    }

    private void updateInvestmentPlanReturnRate() {

        // Both bounds must be chosen, and each tag must be an Integer sequence. A sequence of 0 or
        // less blanks the rate.
        if ((selectedRbtnUpperNTL != null) && (selectedRbtnLowerNTL != null)) {
            int nUBSeq = (Integer)selectedRbtnUpperNTL.getTag();
            int nLBSeq = (Integer)selectedRbtnLowerNTL.getTag();

            if ((nUBSeq > 0) && (nLBSeq > 0)) {
                FXUBLBSeq fxublbSeq = new FXUBLBSeq(nUBSeq, nLBSeq);
                FXGenOptionPRIPlanReturnRate selectedReturnRate = (FXGenOptionPRIPlanReturnRate) mapReturnRate.get(fxublbSeq);

                // A missing rate clears the plan's return rate, so updateExpectedInterest then
                // shows a blank.
                if (selectedReturnRate.getNumReturnRate() != null){
                    dntOption.setFXGenOptionPRIPlanReturnRate(selectedReturnRate);
                    tvPRIReturnRateValue.setText(DecimalHelper.toPercentageFormat(selectedReturnRate.getNumReturnRate(), selectedReturnRate.getnDecimal(), true).toString());
                } else {
                    dntOption.setFXGenOptionPRIPlanReturnRate(null);
                    tvPRIReturnRateValue.setText(RS.T("N/A"));
                }
            } else {
                tvPRIReturnRateValue.setText(null);
            }
        }
    }

    /**
     * This reads the return rate stored by updateInvestmentPlanReturnRate, so that method must run
     * first.
     */
    private void updateExpectedInterest() {
        if (dntOption.getFXGenOptionPRIPlanReturnRate() == null) {
            tvPRITargetReturnValue.setText(null);
        } else {
            tvPRITargetReturnValue.setText("$" + getExpectedInterest().toString());
        }
    }

    private BigDecimal getExpectedInterest()
    {
        return dntOption.getNumExpectedInterest(m_feControlMgr.getBranchCurrency().getCalcDecimal());
    }

    /**
     * The option type chosen here must match the one sent in updateOptionPricing.
     */
    private void prepareOptionSelectedOptions() {
        int nOptionType;

        if (isVanilla) {
            nOptionType = 2;
        } else {
            nOptionType = 8;
        }

        updatePlanList(quote.getMarketCode(), nOptionType);
    }

    //region Private Method Section

    private void initOptionPlanExpiryDateSpinner(Context context, List<FXGenOptionPlan> expiryDates) {
        boolean setClientListener = false;

        if (spnExpiryDate == null) {
            // The spinner is built once. Later calls only swap the adapter contents, so the
            // listener is attached exactly once.
            spnExpiryDate = UIHelper.initSpinner(context, (List)expiryDates);
            spnExpiryDate.setPrompt(t("Option - Expiry Date"));
            lytSpnOptionExpiryDate.addView(spnExpiryDate);
            setClientListener = true;
        } else {
            ArrayAdapter adptr = (ArrayAdapter)spnExpiryDate.getAdapter();
            adptr.clear();

            // With an empty list the adapter is just cleared and no selection is set.
            if (expiryDates.size() > 0) {
                adptr.addAll(expiryDates);
                spnExpiryDate.setSelection(0);
            }
            adptr.notifyDataSetChanged();
        }


        if(setClientListener){
            spnExpiryDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Resetting the side to -1 lets updateStrikeList pick a default. Buy is tried
                    // first, so when a plan supports both sides, buy wins.
                    nOptionSelectedSide = -1;
                    selectedGenOptionPlan = (FXGenOptionPlan)parent.getSelectedItem();
                    updateStrikeList();

                    // Delivery types apply only to vanilla options.
                    if(isVanilla)
                        updateDeliveryList();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    selectedGenOptionPlan = null;
                }
            });
        }
    }

    private void initOptionPlanDeliveryTypeSpinner(Context context, List<FXGenOptionDeliveryType> deliveryTypeList) {
        boolean setClientListener = false;

        if (spnDeliveryType == null) {
            spnDeliveryType = UIHelper.initSpinner(context, (List)deliveryTypeList);
            spnDeliveryType.setPrompt(t("Delivery Type"));
            lytSpnOptionDelivery.addView(spnDeliveryType);
            setClientListener = true;
        } else {
            ArrayAdapter adptr = (ArrayAdapter)spnDeliveryType.getAdapter();
            adptr.clear();

            if (deliveryTypeList.size() > 0) {
                adptr.addAll(deliveryTypeList);
                spnDeliveryType.setSelection(0);
            }
            adptr.notifyDataSetChanged();
        }


        if(setClientListener){
            spnDeliveryType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    selectedGenOptionDeliveryType = (FXGenOptionDeliveryType)parent.getSelectedItem();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    selectedGenOptionDeliveryType = null;
                }
            });
        }
    }

    private void updateStrikeList() {
        if ((selectedGenOptionPlan != null) && (selectedGenOptionPlan.isbSupportOpenBuy())) {
            rbtnOptionBuy.setVisibility(View.VISIBLE);
            if (nOptionSelectedSide == -1) {
                nOptionSelectedSide = 0;
                rbtnOptionBuy.setChecked(true);
            }
        } else {
            rbtnOptionBuy.setVisibility(View.GONE);
            if (rbtnOptionBuy.isChecked()) {
                rbtnOptionBuy.setChecked(false);
            }
        }

        if ((selectedGenOptionPlan != null) && (selectedGenOptionPlan.isbSupportOpenSell())) {
            rbtnOptionSell.setVisibility(View.VISIBLE);
            if (nOptionSelectedSide == -1) {
                nOptionSelectedSide = 1;
                rbtnOptionSell.setChecked(true);
            }
        } else {
            rbtnOptionSell.setVisibility(View.GONE);
            if (rbtnOptionSell.isChecked()) {
                rbtnOptionSell.setChecked(false);
            }
        }

        String sStrikeLevel = null;
        if (selectedGenOptionPlan != null){
            sStrikeLevel = selectedGenOptionPlan.getsAvailableStrikeLevel();
        }

        if (sStrikeLevel != null) {
            int nMarketCode = quote.getMarketCode();
            // Product parameters depend on the client selected in spnClient.
            FXClientProductParam cpp = this.m_feControlMgr.getProductParam((String) spnClient.getSelectedItem(), nMarketCode);
            QuotePriceUpdate update = (QuotePriceUpdate)this.m_feControlMgr.getQSManager().getFullQuotePriceUpdateMap().get(cpp.getQSDescription());
            // A buy call or sell put is priced off the bid; every other combination, including no
            // side checked, uses the ask.
            boolean isBid = ((rbtnOptionBuy.isChecked()) && (rbtnOptionCall.isChecked())) || ((rbtnOptionSell.isChecked()) && (rbtnOptionPut.isChecked()));
            BigDecimal basePrice = update == null ? null : isBid ? new BigDecimal(update.getBid()) : new BigDecimal(update.getAsk());

            lytOptionStrikeChoice.removeAllViews();
            selectedRbtnStrike = null;
            List<BigDecimal> strikeLevelList = new ArrayList();
            List<GESRadioButton> strikeButton = new ArrayList();
            String[] strikes = sStrikeLevel.split(";");
            int count = 0;
            TableRow tr = null;

            for (String strike : strikes){
                strike = strike.trim();
                // Each strike is a percent offset from spot turned into a factor: "2" gives 1.02
                // and "-1.5" gives 0.985. Dividing by 100 always terminates, so the unscaled
                // divide cannot throw.
                BigDecimal awayFromSpot = new BigDecimal("1").add(new BigDecimal(strike).divide(new BigDecimal("100")));
                strikeLevelList.add(awayFromSpot);
                GESRadioButton button = new GESRadioButton(parent);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        rbtnStrike_Click((GESRadioButton)compoundButton);
                    }
                });

                if ((update == null) || (basePrice == null))
                {
                    button.setText(t("NA"));
                }else{
                    // Strike price is the base price times the factor, e.g. 1.2000 × 1.02 =
                    // 1.224000, then formatted to the product's decimals.
                    BigDecimal strikePrice = basePrice.multiply(awayFromSpot);
                    button.setText(DecimalHelper.toStringFormat(strikePrice, cpp.getDecimal().intValue(), 1));
                }

                // three strike buttons per row
                if((count++ % 3) == 0){
                    tr = new TableRow(parent);
                    lytOptionStrikeChoice.addView(tr);
                }
                tr.addView(button);
                strikeButton.add(button);
            }
            // Levels and buttons are filled in the same order, so index i in one list matches
            // index i in the other.
            this.genOptioinStrikeLeveList = strikeLevelList;
            this.genOptionStrikeButtonList = strikeButton;

            // Pricing needs this quote. Without a price update the previous lastQuotePrice is
            // kept.
            if (update != null) {
                this.lastQuotePrice = new ProductQuote(update);
            }
            tvOptionOptionQuoteValue.setText(null);
            tvOptionPayoutRateValue.setText(null);
        } else {
            lytOptionStrikeChoice.removeAllViews();
            selectedRbtnStrike = null;
            // With no strike levels, earlier strike choices and buttons are dropped.
            this.genOptioinStrikeLeveList.clear();
            this.genOptionStrikeButtonList.clear();
            tvOptionOptionQuoteValue.setText(null);
            tvOptionPayoutRateValue.setText(null);
        }
    }

    private void updatePlanList(int nMarketCode, int nOptionType) {
        new OptionInitTask(this.parent, nMarketCode, nOptionType, (String) spnClient.getSelectedItem())
        {
            protected void onPostExecute(FXResponse result) {
                super.onPostExecute(result);

                // A failed load with no earlier list leaves the spinner untouched. Otherwise the
                // old plans are cleared and the spinner is emptied.
                if (result == null){
                    if (OpenOrder.this.genOptionPlanList == null) {
                        return;
                    }
                    OpenOrder.this.genOptionPlanList.clear();
                }else{
                    OpenOrder.this.genOptionPlanList = (ArrayList)result.getResponseObj();
                    for (int i = 0; i < OpenOrder.this.genOptionPlanList.size(); i++){
                        FXGenOptionPlan genOptionPlan = OpenOrder.this.genOptionPlanList.get(i);
                        // The display name is set before the spinner is filled so each plan shows
                        // its expiry period.
                        genOptionPlan.sDisplayName = OrderHelper.getOptionExpiryPeriodDesc(genOptionPlan.getnOptionType(), genOptionPlan.getnPeriod(), genOptionPlan.getnPeriodDuration(), genOptionPlan.getsDurationType(), true);
                    }
                }

                OpenOrder.this.initOptionPlanExpiryDateSpinner(OpenOrder.this.parent, OpenOrder.this.genOptionPlanList);
            }

        }.execute(new Void[0]);
    }

    private void updateDeliveryList() {
        int selectedPlanIndex = spnExpiryDate.getSelectedItemPosition();
        List deliveryTypeList = new ArrayList();

        // The spinner position indexes genOptionPlanList directly. This works because the spinner
        // is filled from that same list.
        if ((selectedPlanIndex > -1) && (genOptionPlanList.size() > selectedPlanIndex)) {
            FXGenOptionPlan selectedPlan = genOptionPlanList.get(selectedPlanIndex);
            int nSupportedDeliveryType = selectedPlan.getnSupportedDeliveryType();

            // -1 offers both delivery types, 0 only position settle, 1 only cash. Any other value
            // yields an empty list.
            if ((nSupportedDeliveryType >= -1) && (nSupportedDeliveryType < 2)) {
                if ((nSupportedDeliveryType == -1) || (nSupportedDeliveryType == 0)) {
                    deliveryTypeList.add(new FXGenOptionDeliveryType(0, t("Position Settle")));
                }

                if ((nSupportedDeliveryType == -1) || (nSupportedDeliveryType == 1)) {
                    deliveryTypeList.add(new FXGenOptionDeliveryType(1, t("Cash")));
                }
            }
        }

        initOptionPlanDeliveryTypeSpinner(parent, deliveryTypeList);
    }

    private void updateStrikeButtonStatus(){
        for (GESRadioButton strikeButton:genOptionStrikeButtonList){
            String sStrike = strikeButton.getText().toString();
            // Strike buttons are matched by their displayed text, so a strike shown as "NA" checks
            // no button.
            if(sStrike.equals(spnOptionStrike.getText().toString())){
                strikeButton.setChecked(true);
            }else{
                strikeButton.setChecked(false);
            }
        }
    }

    //endregion
    public void btnOptionPremiumRefresh_click(View v) {
        updateOptionPricing();
    }

    private void updateOptionPricing() {

        // Nothing is priced until both a plan and a quote from updateStrikeList exist.
        if ((selectedGenOptionPlan != null) && (lastQuotePrice != null)) {
            try {
                int nMarketCode = quote.getMarketCode();
                FXClientProductParam cpp = this.m_feControlMgr.getProductParam((String)spnClient.getSelectedItem(), nMarketCode);
                int nContractSize = cpp.getContractSize();
                int nOptionType;
                BigDecimal numAmount;

                if (isVanilla) {
                    nOptionType = 2;
                } else {
                    nOptionType = 8;
                }

                if (isVanilla) {
                    if (numOptionLotSize != null) {
                        // Vanilla amount is lots × contract size, e.g. 2 × 100000 = 200000.
                        numAmount = numOptionLotSize.multiply(new BigDecimal(nContractSize + ""));
                    } else {
                        numAmount = new BigDecimal("0");
                    }
                } else if ((isLongTermBinary) && (numOptionInvestmentAmount != null)) {
                    numAmount = numOptionInvestmentAmount;
                } else {
                    numAmount = new BigDecimal("0");
                }
                // get() waits for the task result. Any exception, including interruption, is only
                // logged.
                new OptionPricingTask(this.parent, this.ac.getTradeMgr().getControlManager().getBranchCode(), this.lastQuotePrice.getMarketCode(), nOptionType, this.nOptionSelectedSide, this.nOptionSelectedStrategy, this.selectedGenOptionPlan.getDtOptionExpiryTrade(), new BigDecimal(this.lastQuotePrice.getBid()), new BigDecimal(this.lastQuotePrice.getAsk()), this.spnOptionStrike.getValue(), new BigDecimal("0"), new BigDecimal("0"), new BigDecimal("0"), numAmount, this.selectedGenOptionPlan.getnCutTime(), (String)this.spnClient.getSelectedItem(), this.selectedGenOptionPlan.getnPlanID(), false)
                {
                    protected void onPostExecute(FXResponse result)
                    {
                        super.onPostExecute(result);
                        if (result != null) {
                            OpenOrder.this.updateOptionPrice((FXGenOptionPricing)result.getResponseObj());
                        }
                    }
                }.execute(new Void[0]).get();
            } catch (Exception e) {
                Log.e("OpenOrder", "Failed to get option price");
            }
        }
    }

}
