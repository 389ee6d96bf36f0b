package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;

/**
 * Order-entry screen for one product. It offers FX market and limit orders, PRI, short- and
 * long-term binary, and vanilla options, depending on what the client's product parameters allow.
 * It starts the advanced quote while visible and remembers the last lot size per user.
 */
public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

    /**
     * onCreate appends the user code to this builder once, so the preferences file is "OpenOrder_"
     * plus the user code. A second append on the same instance would chain another code onto the
     * name.
     */
    private final StringBuilder PREFS_NAME = new StringBuilder("OpenOrder_");

    @InjectView(R.id.rbtnMarketOpen) private RadioButton rbtnMarketOpen;
    @InjectView(R.id.rbtnLimitOpen) private RadioButton rbtnLimitOpen;

    @InjectView(R.id.rbtnPRI) private RadioButton rbtnPRI;
    @InjectView(R.id.rbtnShortTermBinaryOrder) private RadioButton rbtnShortTermBinaryOrder;
    @InjectView(R.id.rbtnLongTermBinaryOrder) private RadioButton rbtnLongTermBinaryOrder;
    @InjectView(R.id.rbtnVanilla) private RadioButton rbtnVanilla;
    @InjectView(R.id.rgrpMarketLimitOpen)
    private RadioGroup rgrpMarketLimitOpen;

    private ProductQuote quote;
    @InjectView(R.id.spnLotSize) private NumberSpinner spnLotSize;
    private Spinner spnMaxDeviation;
    private Spinner spnLimitType;

    @InjectView(R.id.chbLimit) private CheckBox chbLimit;

    @InjectView(R.id.chbOco) private CheckBox chbOco;

    @InjectView(R.id.chbIfDone) private CheckBox chbIfDone;

    @InjectView(R.id.btnSubmit)
    private Button btnSubmit;

    @InjectView(R.id.btnChart) private Button btnChart;

    private Spinner spnClient;
    private OrderParam orderParam;

    @InjectView(R.id.lytSpnClient)
    private FrameLayout lytSpnClient;
    @InjectView(R.id.lytSpnLimitType) private FrameLayout lytSpnLimitType;
    @InjectView(R.id.lytSpnMaxDeviation) private FrameLayout lytSpnMaxDeviation;
    @InjectView(R.id.chbPamm) private CheckBox chbPamm;
    @InjectView(R.id.lytMaxDeviation)
    private LinearLayout lytMaxDeviation;

    @InjectView(R.id.etPRIInvestmentAmount) private EditText etPRIInvestmentAmount;

    //For Option
    @InjectView(R.id.rbtnCall) private RadioButton rbtnCall;
    @InjectView(R.id.rbtnPut) private RadioButton rbtnPut;
    @InjectView(R.id.etInvestmentAmount) private EditText etInvestmentAmount;

    @InjectView(R.id.rbtnOptionBuy) private RadioButton rbtnOptionBuy;
    @InjectView(R.id.rbtnOptionSell) private RadioButton rbtnOptionSell;

    //For Customize Option
    @InjectView(R.id.rbtnOptionCall) private RadioButton rbtnOptionCall;
    @InjectView(R.id.rbtnOptionPut) private RadioButton rbtnOptionPut;
    @InjectView(R.id.spnOptionStrike) private NumberSpinner spnOptionStrike;
    @InjectView(R.id.tvOptionOptionQuote) private TextView tvOptionOptionQuote;
    @InjectView(R.id.tvOptionOptionQuoteValue) private TextView tvOptionOptionQuoteValue;
    @InjectView(R.id.btnOptionPremiumRefresh) private ImageButton btnOptionPremiumRefresh;
    @InjectView(R.id.etOptionInvestmentAmount) private EditText etOptionInvestmentAmount;
    @InjectView(R.id.spnOptionLotSize) private NumberSpinner spnOptionLotSize;
    @InjectView(R.id.tvOptionContractSize) private TextView tvOptionContractSize;
    @InjectView(R.id.tvOptionLotSizeTitle) private TextView tvOptionLotSizeTitle;
    @InjectView(R.id.tvNoticeDesc) private TextView tvNoticeDesc;
    @InjectView(R.id.tvNoticeContent) private TextView tvNoticeContent;

    private FXOrderConsolidate renewOrder;

    private FEControlManager m_feControlMgr;

    private GESRadioButton selectedRbtnLowerNTL;
    private GESRadioButton selectedRbtnUpperNTL;
    private FXGenOptionSTBPlanReturnRate selectedOptionPlan;

    private boolean isVanilla;
    private BigDecimal numOptionLotSize;
    private boolean isLongTermBinary;

    private AdvancedQuote advQuote;

    private AppContext ac;
    private TabGroupActivity parent;

    private String mPrefsName;
    private boolean isAllowTradeFX;
    private boolean isPAMM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.open_order);
        injectViews();

        localizeViews(
              R.id.rbtnMarketOpen, R.id.rbtnLimitOpen,

              R.id.rbtnPRI, R.id.rbtnShortTermBinaryOrder, R.id.rbtnLongTermBinaryOrder, R.id.rbtnVanilla,

              R.id.tvPrevClose, R.id.tvPipsChange, R.id.tvHighBid, R.id.tvLowBid,
              R.id.rbtnSell, R.id.rbtnBuy,
              R.id.tvLotSize, R.id.tvMaxDeviation, R.id.chbLimit, R.id.tvLimitType,
              R.id.chbOco, R.id.tvLimitPrice, R.id.tvStopPrice,
              R.id.chbIfDone, R.id.tvTakeProfit, R.id.tvStopLoss,
              R.id.btnSubmit, R.id.btnChart,
              R.id.tvClientCodeText, R.id.tvLotSizeText, R.id.tvAllocationText,

              R.id.tvPRIDuration, R.id.tvPRIUpperNTLTitle, R.id.tvPRILowerNTLTitle, R.id.tvPRIReturnRate, R.id.tvPRIReturnNote,
              R.id.tvPRIInvestmentAmount, R.id.tvPRITargetReturn,
              R.id.rbtnCall, R.id.rbtnPut, R.id.tvTenor, R.id.tvExpiryDate, R.id.tvReturnRate,
              R.id.tvInvestmentAmount, R.id.tvTargetReturn,
              R.id.rbtnOptionBuy, R.id.rbtnOptionSell,
              // For Customize Option
              R.id.rbtnOptionCall, R.id.rbtnOptionPut, R.id.tvOptionStrikeTitle,
              R.id.tvOptionExpiryDate, R.id.tvOptionDelivery, R.id.tvOptionOptionQuote,
              R.id.tvOptionPayoutRate, R.id.tvOptionInvestmentAmount,
              R.id.tvOptionLotSizeTitle, R.id.tvNoticeDesc, R.id.tvNoticeContent
        );

        parent = (TabGroupActivity)getParent();
        ac = getApp();
        m_feControlMgr = ac.getFEControlMgr();

        // Keying the preferences file by user code keeps each user's last traded lot separate on a
        // shared device.
        mPrefsName = PREFS_NAME.append(ac.getUser_2().getUserCode()).toString();

        quote = (ProductQuote) getIntent().getParcelableExtra("com.zalrilio.ProductQuote");
        renewOrder = (FXOrderConsolidate) getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");

        String qsDescription = null;
        int nMarketCode = -1;
        FXClientProductParam cpp = null;
        spnClient = UIHelper.initSpinner(parent, getClientList());

        if(ac.getUser_2().getIsAgent()){
            lytSpnClient.addView(spnClient);
        }

        String sClientCode = (String)spnClient.getSelectedItem();

        if (quote != null) {
            qsDescription = quote.getQSDescription();
            nMarketCode = quote.getMarketCode();
            cpp = m_feControlMgr.getProductParam(sClientCode, nMarketCode);
        }
        // A renewal takes priority over the quote: when both are present, product param,
        // description and market code all come from the renewed order's market.
        if (renewOrder != null) {
            cpp = m_feControlMgr.getProductParam(sClientCode, renewOrder.getnMarketCode());
            qsDescription = cpp.getQSDescription();
            nMarketCode = cpp.getMarketCode();
        }

        // Without product parameters for this client and market, setup stops here. No order
        // params, spinners, listeners or lot ranges are set up.
        if (cpp != null) {
            btnChart.setEnabled(!getIntent().getBooleanExtra("com.zalrilio.isFromChart", false));
            advQuote = new AdvancedQuote(qsDescription, this);
        } else {
            return;
        }

        if (hasNoClient()) { return; }

        orderParam = new OrderParam(ac, (String)spnClient.getSelectedItem(), nMarketCode);

        spnMaxDeviation = UIHelper.initSpinner(parent, orderParam.getMaxDeviations());

        lytSpnMaxDeviation.addView(spnMaxDeviation);

        if ((AppContext.getServerProperties()).isHideMaxDeviation()) {
            lytMaxDeviation.setVisibility(View.GONE);
        }

        spnLimitType= UIHelper.initSpinner(parent, orderParam.getLimitOrderType(true));
        lytSpnLimitType.addView(spnLimitType);

        boolean bAgent = ac.getUser_2().getIsAgent();

        // Agents never get PRI or short-term binary, whatever the product supports. Long-term
        // binary, vanilla and FX do not depend on the agent flag.
        boolean isAllowTradeDNTPRIOption = !bAgent
                                         && m_feControlMgr.isProductSupportOption(cpp, 11);

        boolean isAllowTradeDNTShortBinaryOption = !bAgent
                                         && m_feControlMgr.isProductSupportOption(cpp, 12);

        boolean isAllowBinary = m_feControlMgr.isProductSupportOption(cpp, 8);

        boolean isAllowVanilla = m_feControlMgr.isProductSupportOption(cpp, 2);

        isAllowTradeFX = m_feControlMgr.isProductSupportFX(cpp);

        // Renewing an order where PRI is allowed locks the screen to PRI by hiding every other
        // order type.
        if (renewOrder != null && isAllowTradeDNTPRIOption){
            rbtnMarketOpen.setVisibility(View.GONE);
            rbtnLimitOpen.setVisibility(View.GONE);
            rbtnShortTermBinaryOrder.setVisibility(View.GONE);
            rbtnVanilla.setVisibility(View.GONE);
            rbtnLongTermBinaryOrder.setVisibility(View.GONE);
            rgrpMarketLimitOpen.check(rbtnPRI.getId());
        }else{
            if(!isAllowTradeFX){
                rbtnMarketOpen.setVisibility(View.GONE);
                rbtnLimitOpen.setVisibility(View.GONE);
            }
            if(!isAllowTradeDNTPRIOption){
                rbtnPRI.setVisibility(View.GONE);
            }
            if(!isAllowTradeDNTShortBinaryOption){
                rbtnShortTermBinaryOrder.setVisibility(View.GONE);
            }
            if(!isAllowVanilla){
                rbtnVanilla.setVisibility(View.GONE);
            }
            if(!isAllowBinary){
                rbtnLongTermBinaryOrder.setVisibility(View.GONE);
            }

            // The default selection follows a fixed priority: FX market, PRI, short-term binary,
            // vanilla, long-term binary. If nothing is allowed, no button is checked and setLayout
            // receives -1.
            if(isAllowTradeFX){
                rgrpMarketLimitOpen.check(rbtnMarketOpen.getId());
            }else if (isAllowTradeDNTPRIOption){
                rgrpMarketLimitOpen.check(rbtnPRI.getId());
            } else if (isAllowTradeDNTShortBinaryOption){ //short term Binary
                rgrpMarketLimitOpen.check(rbtnShortTermBinaryOrder.getId());
            } else if (isAllowVanilla) {
                rgrpMarketLimitOpen.check(rbtnVanilla.getId());
            } else if (isAllowBinary) {
                rgrpMarketLimitOpen.check(rbtnLongTermBinaryOrder.getId());
            }
        }

        initListeners();

        setQuote();

        // PAMM is shown only when the server enables the setting, the user is an agent, and the
        // money-manager mode is above zero.
        isPAMM = AppContext.getServerProperties().isShowPAMMSetting()
                && ac.getUser_2().getIsAgent() && ac.getTradeMgr().getControlManager().getmmMode() > 0;
        chbPamm.setVisibility(isPAMM ? View.VISIBLE : View.GONE);
        spnClient.setVisibility(ac.getUser_2().getIsAgent() ? View.VISIBLE : View.GONE);

        // The client selection has not changed since the spinner was built. This therefore reads
        // the same client's parameters that were used for orderParam.
        FXClientProductParam param = m_feControlMgr.getProductParam(spnClient.getSelectedItem().toString(), nMarketCode);

        spnLotSize.setStep(param.getMinTradeMultiple());
        spnLotSize.setRange(param.getMinTrade(), param.getMaxTrade());

        boolean useLastTradeLot = AppContext.getServerProperties().isUseLastTradeLot();

        if(useLastTradeLot){
            SharedPreferences mPrefs = getSharedPreferences(mPrefsName, 0);
            // The lot is stored as a float and widened through double. For example, a saved 0.1
            // comes back as 0.10000000149011612, not 0.1. The default is 1 when nothing has been
            // saved yet.
            float lastTradeLot = mPrefs.getFloat("LAST_TRADE_LOT", BigDecimal.ONE.floatValue());
            BigDecimal numValue = BigDecimal.valueOf(lastTradeLot);

            spnLotSize.setValue(numValue);
        }else{
            spnLotSize.setValue(BigDecimal.ONE);
        }

        if (isAllowBinary || isAllowVanilla) {

            int dp = param.getDecimal();
            // The strike step is minChange shifted by the product's decimal places. For example,
            // minChange 5 with 4 decimals gives 0.0005. intValue drops any fraction of minChange.
            // Dividing by a power of ten always terminates, so divide without a MathContext cannot
            // throw here.
            BigDecimal increment = new BigDecimal(param.getMinChange().intValue()).divide(new BigDecimal(10).pow(dp));
            increment = DecimalHelper.roundDecimal(increment, dp, BigDecimal.ROUND_DOWN);

            spnOptionStrike.setHint(RS.T("Strike"));
            spnOptionStrike.setStep(increment);
            spnOptionStrike.setDecimalPlaces(dp);
            // Strikes are only bounded below by zero. The upper bound is just a large ceiling.
            spnOptionStrike.setRange(BigDecimal.ZERO, new BigDecimal(Integer.MAX_VALUE));

            spnOptionLotSize.setStep(param.getMinTradeMultiple());
            spnOptionLotSize.setRange(param.getMinTrade(), param.getMaxTrade());

            //Adjust the Option Quote textview height same as related views heights
            ViewGroup.LayoutParams params = tvOptionContractSize.getLayoutParams();
            params.height = spnOptionLotSize.getLayoutParams().height;
            tvOptionContractSize.setLayoutParams(params);

            params = tvOptionOptionQuoteValue.getLayoutParams();
            params.height = btnOptionPremiumRefresh.getLayoutParams().height;
            tvOptionOptionQuoteValue.setLayoutParams(params);
        }

        etPRIInvestmentAmount.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                setPRITotalInvestment(true);
                // The expected interest needs both NTL bounds, so it is recalculated only once an
                // upper and a lower are selected.
                if (selectedRbtnUpperNTL != null && selectedRbtnLowerNTL != null)
                    updateExpectedInterest();
            }
        });

        etInvestmentAmount.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                setShortTermTotalInvestment();
                // The target return depends on a chosen plan's rate. With no plan, only the total
                // investment is updated.
                if(selectedOptionPlan != null){
                    calculateTargetReturn();
                }
            }
        });

        etOptionInvestmentAmount.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                setOptionInvestmentAmount();
                // A zero strike means none has been chosen, so pricing is skipped.
                // BigDecimal.equals also compares scale, so a strike such as 0.0000 does not count
                // as zero here.
                if ( !spnOptionStrike.getValue().equals(BigDecimal.ZERO) )
                    updateOptionPricing();
            }
        });

        spnOptionLotSize.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                setOptionLotSize();
                // Same zero-strike check as the investment amount: a lot change only reprices once
                // a strike is set.
                if ( !spnOptionStrike.getValue().equals(BigDecimal.ZERO) )
                    updateOptionPricing();
            }
        });

        UIHelper.hideInputMethod(this);
        // The layout is built from whichever order type ended up checked above.
        setLayout(rgrpMarketLimitOpen.getCheckedRadioButtonId());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Throwable t = null;
        try {
            // execute().get() makes onResume wait on the UI thread until the quote start finishes
            // or the task is cancelled.
            new ASAsyncTask<FXResponse>() {
                Throwable t;

                @Override
                protected void onPreExecute() {
                    showProgressDialog(OpenOrder.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }

                @Override
                protected FXResponse doInBackground(Void... params) {
                    // Errors from startQuote are kept in the task's own field t, which is separate
                    // from the local t in onResume.
                    try {
                        advQuote.startQuote();
                    } catch (Throwable _t) {
                        t = _t;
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
                }

            }.execute().get();
        } catch(Throwable _t) {
            // This catch sees only what execute().get() throws. One example is a
            // CancellationException after the progress dialog is cancelled. Only that case leads
            // to the error dialog below.
            t = _t;
        }

        if (t != null) {
            Log.e("OpenOrder", "Error in advanced quote start.", t);

            new AlertDialog.Builder(parent).setMessage(RS.T("Start Quote Fail")).setTitle(RS.T("Error"))
                    .setNeutralButton(RS.T("OK"), null).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Throwable t = null;
        try {
            // Same blocking pattern as onResume, but it stops the advanced quote. It has the same
            // split between the task's t and the local t.
            new ASAsyncTask<FXResponse>() {
                Throwable t;

                @Override
                protected void onPreExecute() {
                    showProgressDialog(OpenOrder.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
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
                    } catch (Throwable _t) {
                        t = _t;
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
                }

            }.execute().get();
        } catch(Throwable _t) {
            t = _t;
        }

        if (t != null) {
            Log.e("OpenOrder", "Error in advanced quote stop.", t);

            new AlertDialog.Builder(parent).setMessage(RS.T("Stop Quote Fail")).setTitle(RS.T("Error"))
                    .setNeutralButton(RS.T("OK"), null).show();
        }

        // Stop receiving timer events while paused.
        m_feControlMgr.removeTimerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        SharedPreferences mPrefs = getSharedPreferences(mPrefsName, 0);
        SharedPreferences.Editor ed=mPrefs.edit();

        float numLastLot;
        // Vanilla and long-term binary use the option lot size. Every other order type uses the
        // main lot spinner.
        if(!(isVanilla || isLongTermBinary)){
            numLastLot = getSize().floatValue();
        }else{
            numLastLot = numOptionLotSize.floatValue();
        }

        // Zero or negative lots are saved as 1, so the next screen never starts with a
        // non-positive default.
        if(numLastLot <= 0) numLastLot = BigDecimal.ONE.floatValue();

        ed.putFloat("LAST_TRADE_LOT", numLastLot);
        // commit writes synchronously, so the lot is on disk before onStop returns.
        ed.commit();

    }

}
