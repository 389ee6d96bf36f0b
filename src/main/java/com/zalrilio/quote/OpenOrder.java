/*
 * Opens a trade for one product in one of six modes picked in rgrpMarketLimitOpen: market open,
 * limit open, PRI plan, short-term binary, vanilla option and long-term binary. onCreate reads the
 * quote or a renewal order from the intent, works out which modes the product and user allow,
 * wires listeners and calls setLayout. setLayout shows that mode's panel and starts server load
 * tasks whose onPostExecute fill spinners and tables of choice buttons. Quote pushes and timer
 * ticks are moved onto the UI thread, where they refresh prices, strike labels, PRI triggers and
 * the submit button. btnSubmit_onClick sends each mode to its validator, which confirms and runs
 * an inner ASAsyncTask that sends the order and shows the reply.
 */
package com.zalrilio.quote;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.account.AllClientInfoListTask;
import com.zalrilio.chart.Chart;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXBinOption;
import com.zalrilio.model.FXClientInfo;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionDeliveryType;
import com.zalrilio.model.FXGenOptionPRIPlanReturnRate;
import com.zalrilio.model.FXGenOptionPRIStructure;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGenOptionPricing;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.model.FXGenOptionSTBTimeSpan;
import com.zalrilio.model.FXGeneralOptionStatusType;
import com.zalrilio.model.FXOptionPlanKey;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXPAMM;
import com.zalrilio.model.FXPRIOption;
import com.zalrilio.model.FXUBLBSeq;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade.DNTOptionOrderReply;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.GenOptionOrderReply;
import com.zalrilio.trade.LimitOrderReply;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.MarketOrderReply;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.trade.PriceType;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.DecimalDigitsInputFilter;
import com.zalrilio.ui.util.FEConst;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.ListBinder;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.OrderHelper;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.StringHelper;
import com.zalrilio.ui.util.TabGroupActivity;
import com.zalrilio.ui.util.UIHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Registers itself with AdvancedQuote for price pushes and, while the short-term binary panel is
 * active, with the control manager's one-second timer. Neither callback touches views directly:
 * quote callbacks post to the handler and timer ticks go through runOnUiThread, so all view work
 * happens on the UI thread.
 */
public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

    public final static String tag = "OpenOrder";
    /**
     * Single column key for the PAMM client rows. initClientForm stores each client code under
     * this key, and ListBinder binds that value to the tvClientCode view of the row layout.
     */
    private static final String[] FIELDS = new String[]{"ClientCode"};
    /**
     * Built while the activity object is constructed on the main thread, so handleMessage runs
     * there. onQuoteChange and onQuoteServerLost post to it from whatever thread AdvancedQuote
     * calls them on; msg.what carries a QuoteStatus ordinal and msg.obj the payload.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The ordinal is turned back into the enum constant; any status other than the two
            // handled below is ignored, so new statuses need a case here to have any effect.
            switch (QuoteStatus.values()[msg.what]) {
                case UPDATE_CHANGE: {
                    // The payload is the ProductQuote passed to onQuoteChange; every quote-driven
                    // view update goes through updateQuoteItem from here, on the UI thread.
                    updateQuoteItem((ProductQuote) msg.obj);
                    break;
                }
                case STATUS_CHANGE: {
                    // The payload is the translated notice posted by onQuoteServerLost; it is
                    // shown briefly over the tab group parent.
                    String text = (String) msg.obj;
                    Toast.makeText(parent, text, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
    /**
     * Mutable prefix: onCreate appends the user code to it once to name a preferences file per
     * user.
     */
    private final StringBuilder PREFS_NAME = new StringBuilder("OpenOrder_");
    /**
     * Preference key under which the last lot size is kept; onCreate, setLayout and onStop spell
     * the same key as a literal, so any rename must change all of them.
     */
    private final String LAST_TRADE_LOT = "LAST_TRADE_LOT";
    private AppContext ac;
    private TabGroupActivity parent;
    /**
     * Per-user preferences file name, built in onCreate, read in onCreate and setLayout and
     * written in onStop.
     */
    private String mPrefsName;
    /**
     * Previous quote kept for the option panels. updateQuoteItem relabels strike buttons only once
     * it exists, and option pricing and submission take bid, ask and market code from it.
     * updateStrikeList also seeds it from the quote manager's full map, so it can be set before
     * any push arrives.
     */
    private ProductQuote lastQuotePrice;
    /**
     * Current quote: first from the intent extra, then replaced by each pushed update. While it is
     * null, setQuote leaves the header and price labels untouched.
     */
    private ProductQuote quote;
    @InjectView(R.id.tvMsg)
    private TextView tvMsg;
    @InjectView(R.id.tvProduct)
    private TextView tvProduct;
    @InjectView(R.id.ptBid)
    private PriceText ptBid;
    @InjectView(R.id.ptAsk)
    private PriceText ptAsk;
    @InjectView(R.id.rbtnMarketOpen)
    private RadioButton rbtnMarketOpen;
    @InjectView(R.id.rbtnLimitOpen)
    private RadioButton rbtnLimitOpen;
    @InjectView(R.id.rgrpMarketLimitOpen)
    private RadioGroup rgrpMarketLimitOpen;
    /**
     * Control manager from the app context: source of product parameters, option and FX support
     * checks, the SLTP flag, server time, branch currency and the timer.
     */
    private FEControlManager m_feControlMgr;
    /**
     * Order defaults for the client selected at start-up and this product: max deviations, limit
     * order types, suggested prices and price decimals. The price input filters in initListeners
     * read its decimal count, so it must exist before initListeners runs.
     */
    private OrderParam orderParam;
    /**
     * Mode flags. setLayout sets all four option flags from the checked radio id, so at most one
     * is true at a time; when none is, the screen is in market or limit mode.
     */
    private boolean isVanilla;
    /**
     * Set in onCreate from the product parameter; when false the market and limit buttons are
     * hidden and another mode becomes the default.
     */
    private boolean isAllowTradeFX = false;

    /*binary start*/
    private FXBinOption binOption;

    /*binary end*/
    @InjectView(R.id.tvNoticeDesc)
    private TextView tvNoticeDesc;
    @InjectView(R.id.tvNoticeContent)
    private TextView tvNoticeContent;
    //short term
    @InjectView(R.id.rbtnShortTermBinaryOrder)
    private RadioButton rbtnShortTermBinaryOrder;
    @InjectView(R.id.tvTargetReturnValue)
    private TextView tvTargetReturnValue;
    @InjectView(R.id.rbtnCall)
    private RadioButton rbtnCall;
    @InjectView(R.id.rbtnPut)
    private RadioButton rbtnPut;
    @InjectView(R.id.spnLotSize)
    private NumberSpinner spnLotSize;
    private boolean isShortTerm;
    @InjectView(R.id.lytShortTerm)
    private LinearLayout lytShortTerm;
    @InjectView(R.id.etInvestmentAmount)
    private EditText etInvestmentAmount;
    @InjectView(R.id.lytSpnTenor)
    private FrameLayout lytSpnTenor;
    @InjectView(R.id.tvExpiryDateValue)
    private TextView tvExpiryDateValue;
    @InjectView(R.id.tvLowBidVal)
    private TextView tvLowBidVal;
    @InjectView(R.id.tvHighBidVal)
    private TextView tvHighBidVal;
    @InjectView(R.id.tvPrevCloseVal)
    private TextView tvPrevCloseVal;
    @InjectView(R.id.tvPipsChangeVal)
    private TextView tvPipsChangeVal;
    @InjectView(R.id.btnChart)
    private Button btnChart;

    private Spinner spnTenor;
    /**
     * Currently checked button in each choice table. These buttons sit in TableRows rather than a
     * RadioGroup, so the click handlers uncheck the previous button themselves and record the new
     * one here; clearDeltaOptions and updateStrikeList reset them to null when the tables are
     * rebuilt.
     */
    private GESRadioButton selectedRbtnStrike;
    private GESRadioButton selectedRbtnUpperNTL;
    private GESRadioButton selectedRbtnLowerNTL;
    /*spnExpiryDate start*/
    private Spinner spnExpiryDate;
    @InjectView(R.id.lytSpnOptionExpiryDate)
    private FrameLayout lytSpnOptionExpiryDate;
    /*spnExpiryDate end*/

    /*submit start*/
    @InjectView(R.id.btnSubmit)
    private Button btnSubmit;
    /**
     * Existing PRI order passed in for renewal. When present and PRI is allowed, every other mode
     * is hidden, its investment amount is copied in and locked, and the duration spinner is locked
     * on its structure; its id goes with the new order.
     */
    private FXOrderConsolidate renewOrder;
    /**
     * Server time read by the most recent calculateExpiryTime pass, used to compute the remaining
     * seconds.
     */
    private Calendar dtStartTime;
    /*submit end*/

    /*limit start*/
    @InjectView(R.id.lytLimit)
    private LinearLayout lytLimit;
    @InjectView(R.id.chbLimit)
    private CheckBox chbLimit;
    @InjectView(R.id.btnLimitPrice)
    private Button btnLimitPrice;
    @InjectView(R.id.etLimitPrice)
    private EditText etLimitPrice;
    /*limit end*/

    /*if done start*/
    @InjectView(R.id.lytIfDone)
    private LinearLayout lytIfDone;
    @InjectView(R.id.chbIfDone)
    private CheckBox chbIfDone;
    @InjectView(R.id.btnTakeProfit)
    private Button btnTakeProfit;
    @InjectView(R.id.etTakeProfit)
    private EditText etTakeProfit;
    @InjectView(R.id.btnStopLoss)
    private Button btnStopLoss;
    @InjectView(R.id.etStopLoss)
    private EditText etStopLoss;
    /*if done end*/

    /*oco start*/
    @InjectView(R.id.chbOco)
    private CheckBox chbOco;
    @InjectView(R.id.btnStopPrice)
    private Button btnStopPrice;
    @InjectView(R.id.etStopPrice)
    private EditText etStopPrice;
    /*oco end*/
    /*vanilla start*/
    @InjectView(R.id.lytOption)
    private LinearLayout lytOption;
    @InjectView(R.id.lytList)
    private LinearLayout lytList;
    @InjectView(R.id.rbtnVanilla)
    private RadioButton rbtnVanilla;

    @InjectView(R.id.rgrpOptionStrategy)
    private RadioGroup rgrpOptionStrategy;

    @InjectView(R.id.rbtnOptionCall)
    private RadioButton rbtnOptionCall;
    @InjectView(R.id.rbtnOptionPut)
    private RadioButton rbtnOptionPut;
    @InjectView(R.id.rgrpSellBuy)
    private RadioGroup rgrpSellBuy;

    @InjectView(R.id.rbtnLongTermBinaryOrder)
    private RadioButton rbtnLongTermBinaryOrder;
    @InjectView(R.id.tvOptionContractSize)
    private TextView tvOptionContractSize;
    private boolean isLongTermBinary;

    @InjectView(R.id.tvOptionLotSizeTitle)
    private TextView tvOptionLotSizeTitle;
    @InjectView(R.id.lytOptionLotSize)
    private LinearLayout lytOptionLotSize;
    @InjectView(R.id.spnOptionLotSize)
    private NumberSpinner spnOptionLotSize;

    @InjectView(R.id.lytOptionInvestmentAmount)
    private LinearLayout lytOptionInvestmentAmount;
    @InjectView(R.id.etOptionInvestmentAmount)
    private EditText etOptionInvestmentAmount;

    @InjectView(R.id.lytOptionStrikeChoice)
    private LinearLayout lytOptionStrikeChoice;
    @InjectView(R.id.spnOptionStrike)
    private NumberSpinner spnOptionStrike;
    private Spinner spnLimitType;
    @InjectView(R.id.lytSpnLimitType)
    private FrameLayout lytSpnLimitType;
    @InjectView(R.id.tvOptionOptionQuote)
    private TextView tvOptionOptionQuote;
    @InjectView(R.id.tvOptionOptionQuoteValue)
    private TextView tvOptionOptionQuoteValue;
    @InjectView(R.id.tvOptionPayoutRateValue)
    private TextView tvOptionPayoutRateValue;
    /*vanilla end*/

    /*PRI start*/
    @InjectView(R.id.lytPRI)
    private LinearLayout lytPRI;
    @InjectView(R.id.rbtnPRI)
    private RadioButton rbtnPRI;

    @InjectView(R.id.etPRIInvestmentAmount)
    private EditText etPRIInvestmentAmount;
    @InjectView(R.id.tvPRIUpperNTLValue)
    private TextView tvPRIUpperNTLValue;
    @InjectView(R.id.tvPRILowerNTLValue)
    private TextView tvPRILowerNTLValue;
    @InjectView(R.id.lytMaxDeviation)
    private LinearLayout lytMaxDeviation;
    private Spinner spnMaxDeviation;
    @InjectView(R.id.lytSpnMaxDeviation)
    private FrameLayout lytSpnMaxDeviation;

    private Spinner spnPRIDuration;
    @InjectView(R.id.lytSpnPRIDuration)
    private FrameLayout lytSpnPRIDuration;

    @InjectView(R.id.tvPRITargetReturnValue)
    private TextView tvPRITargetReturnValue;
    @InjectView(R.id.tvPRIReturnRateValue)
    private TextView tvPRIReturnRateValue;
    @InjectView(R.id.lytPRILowerNTLChoice)
    private TableLayout lytPRILowerNTLChoice;
    @InjectView(R.id.lytPRIUpperNTLChoice)
    private TableLayout lytPRIUpperNTLChoice;
    private boolean isPRI = false;
    /*PRI end*/

    private Map<Integer, FXGenOptionPRIPlanReturnRate> mapLB;
    /**
     * Maps each lower and upper sequence number to the first return-rate row seen with it. The
     * delta label of each trigger button and the trigger level shown for it come from these rows.
     * Both maps are rebuilt whenever the PRI structure changes.
     */
    private Map<Integer, FXGenOptionPRIPlanReturnRate> mapUB;
    /**
     * Distinct lower and upper sequence numbers, sorted ascending, so the trigger buttons appear
     * in sequence order.
     */
    private List<Integer> listLB;
    private List<Integer> listUB;
    /**
     * Return-rate row for each pair of upper and lower sequence numbers; the pair of checked
     * trigger buttons selects the rate that is shown and sent with the PRI order.
     */
    private Map<FXUBLBSeq, FXGenOptionPRIPlanReturnRate> mapReturnRate;

    /**PAMM start**/
    @InjectView(R.id.lytPamm)
    private LinearLayout lytPamm;
    @InjectView(R.id.chbPamm)
    private CheckBox chbPamm;
    @InjectView(R.id.lytSpnClient)
    private FrameLayout lytSpnClient;
    @InjectView(R.id.lytLotSize)
    private LinearLayout lytLotSize;
    private Spinner spnClient;
    /**
     * True only for agents when the server shows PAMM settings and the control manager's mm mode
     * is above zero. It makes the PAMM checkbox visible and lets btnSubmit_onClick take the batch
     * path.
     */
    private boolean isPAMM = false;
    /**PAMM end**/
    /***gen option start **/
    @InjectView(R.id.btnOptionPremiumRefresh)
    private ImageButton btnOptionPremiumRefresh;
    @InjectView(R.id.tvReturnRateValue)
    private TextView tvReturnRateValue;
    @InjectView(R.id.rbtnOptionSell)
    private RadioButton rbtnOptionSell;
    @InjectView(R.id.rbtnOptionBuy)
    private RadioButton rbtnOptionBuy;
    @InjectView(R.id.lytSpnOptionDelivery)
    private FrameLayout lytSpnOptionDelivery;
    @InjectView(R.id.lytOptionPayoutRate)
    private LinearLayout lytOptionPayoutRate;
    @InjectView(R.id.lytOptionDelivery)
    private LinearLayout lytOptionDelivery;
    private Spinner spnDeliveryType;
    /**
     * Delivery type picked in spnDeliveryType, sent with vanilla orders; null when the spinner has
     * nothing selected.
     */
    private FXGenOptionDeliveryType selectedGenOptionDeliveryType;


    /**
     * Expiry plan picked in spnExpiryDate; it supplies expiry date, cut time, plan id, allowed
     * sides and strike levels. It is null until the spinner selects an entry, and
     * updateOptionPricing does nothing while it is null.
     */
    private FXGenOptionPlan selectedGenOptionPlan;
    /**
     * Short-term return-rate row for the current tenor and call/put choice, or null when that pair
     * has no row. calculateExpiryTime does nothing while it is null, so submit keeps its last
     * enabled state.
     */
    private FXGenOptionSTBPlanReturnRate selectedOptionPlan;
    /**
     * PRI order state; setLayout creates a fresh one on entering PRI mode. It collects the
     * structure, return rate, investment amount, bid and ask, and trigger levels that openPRIOrder
     * reads when the order is confirmed.
     */
    private FXPRIOption dntOption;
    /**
     * Short-term return-rate rows keyed by tenor seconds and strategy, filled by
     * initBinGenOptionPlanSpinner and read by getReturnRate.
     */
    private HashMap<FXOptionPlanKey, FXGenOptionSTBPlanReturnRate> dictOptionPlan;
    /**
     * Tenor picked in the short-term spinner; null when nothing is selected, in which case
     * getReturnRate leaves the current row in place.
     */
    private FXGenOptionSTBTimeSpan binSelectedTenor;
    /**
     * Long-term binary investment parsed from etOptionInvestmentAmount; null when the text does
     * not parse, and submit and pricing then use zero.
     */
    private BigDecimal numOptionInvestmentAmount;
    /**
     * Vanilla lot count from spnOptionLotSize; stays null until setOptionLotSize first runs from
     * the lot field's watcher.
     */
    private BigDecimal numOptionLotSize;
    /**
     * Short-term expiry in server time. The tenor spinner listener and calculateExpiryTime write
     * it while holding thisLock; btnSubmit_onClick_ShortTerm reads it when the order is placed.
     */
    private Calendar calExpiryTimeWithServerTimeZone = Calendar.getInstance();
    /**
     * Option strategy sent to pricing and orders: 0 for call, 1 for put; the strategy radio clicks
     * set it.
     */
    private int nOptionSelectedStrategy;
    /**
     * Option side: 0 buy, 1 sell. A new expiry plan sets it to -1 first, so updateStrikeList picks
     * the first side that plan supports.
     */
    private int nOptionSelectedSide;
    /**
     * False from entering PRI mode until the trigger buttons are built. Until then pushed quotes
     * update dntOption's bid and ask but do not recompute trigger levels, since mapUB and mapLB
     * are not filled yet.
     */
    private boolean bPRIInitCompleted;
    /**
     * Short-term strategy, 0 call and 1 put; it forms part of the dictOptionPlan key, so it must
     * match the checked radio button.
     */
    private int selectedStrategy;
    private BigDecimal numZero = new BigDecimal("0");
    /**
     * Expiry plans for the current option type, in spinner order; updateDeliveryList indexes it
     * with the spinner position.
     */
    private List<FXGenOptionPlan> genOptionPlanList;
    /**
     * Strike multipliers parallel to genOptionStrikeButtonList: entry i is used to relabel button
     * i whenever the base price moves.
     */
    private List<BigDecimal> genOptioinStrikeLeveList = new ArrayList<BigDecimal>();
    private List<GESRadioButton> genOptionStrikeButtonList = new ArrayList<GESRadioButton>();

    /**gen option end **/

    private int remainingSec;

    /**
     * Quote subscription for the product; started in onResume and stopped in onPause, each in a
     * background task.
     */
    private AdvancedQuote advQuote;
    private final int UPDATE_OPTION_PRICING_INTERVAL = 5000;

    /**
     * Monitor around the short-term tenor, the selected return-rate row and the expiry calendar,
     * shared by the tenor spinner listener, getReturnRate and calculateExpiryTime.
     */
    private Object thisLock = new Object();

    /**
     * Planned PAMM lots per client code, rebuilt by setLotSizeForPamm; while it is null the batch
     * confirmation sends nothing.
     */
    HashMap<String, ClientOrderInfo> clientOrderInfoMap;
    /**
     * One client's share in a PAMM split. -1 in either field means unset: a client left with open
     * size -1 gets no order, no remainder lots and an empty row.
     */
    class ClientOrderInfo {
        private BigDecimal nOpenSize = BigDecimal.ONE.negate();
        private int nCoeff = -1;

        public ClientOrderInfo() {

        }

        public ClientOrderInfo(int nCoeff) {
            this.nCoeff = nCoeff;
        }

        public void setOpenSize(BigDecimal nOpenSize) {this.nOpenSize = nOpenSize;}
        public void setCoeff(int nCoeff) {this.nCoeff = nCoeff;}
        public BigDecimal getOpenSize() {return nOpenSize;}
        public int getCoeff() {return this.nCoeff;}
    }

    public OpenOrder() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout goes in first so injectViews can find the annotated views by id before any of
        // them is used.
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

        // Dialogs, toasts and child activities all use the tab group parent as their context,
        // since this activity is hosted inside it.
        parent = (TabGroupActivity)getParent();
        ac = getApp();
        m_feControlMgr = ac.getFEControlMgr();

        // For example, user code ABC gives the preferences file OpenOrder_ABC.
        mPrefsName = PREFS_NAME.append(ac.getUserInfo().getUserCode()).toString();

        // Either extra may be absent; the code below copes with a null quote or a null renewal
        // order by taking the product from whichever is present.
        quote = (ProductQuote) getIntent().getParcelableExtra("com.zalrilio.ProductQuote");
        renewOrder = (FXOrderConsolidate) getIntent().getSerializableExtra("com.zalrilio.FXOrderConsolidate");

        String qsDescription = null;
        int nMarketCode = -1;
        FXClientProductParam cpp = null;
        // Built for every user but placed in the layout only for agents. For other users the list
        // holds just their own code, so getSelectedItem still yields a client code everywhere it
        // is read.
        spnClient = UIHelper.initSpinner(parent, getClientList());

        if(ac.getUserInfo().getIsAgent()){
            lytSpnClient.addView(spnClient);
        }

        String sClientCode = (String)spnClient.getSelectedItem();

        // When both extras are present the renewal block runs second, so its market and
        // description win.
        if (quote != null) {
            qsDescription = quote.getQSDescription();
            nMarketCode = quote.getMarketCode();
            cpp = m_feControlMgr.getProductParam(sClientCode, nMarketCode);
        }
        if (renewOrder != null) {
            cpp = m_feControlMgr.getProductParam(sClientCode, renewOrder.getnMarketCode());
            qsDescription = cpp.getQSDescription();
            nMarketCode = cpp.getMarketCode();
        }

        // btnChart is disabled when the isFromChart extra is set. Without a product parameter the
        // method stops here, leaving listeners, orderParam and advQuote unset.
        if (cpp != null) {
            btnChart.setEnabled(!getIntent().getBooleanExtra("com.zalrilio.isFromChart", false));
            advQuote = new AdvancedQuote(qsDescription, this);
        } else {
            return;
        }

        // For an agent with no activated clients the method stops after showing the dialog whose
        // OK button finishes the screen.
        if (hasNoClient()) { return; }

        // orderParam is tied to the client selected now; it is not rebuilt if another client is
        // chosen later.
        orderParam = new OrderParam(ac, (String)spnClient.getSelectedItem(), nMarketCode);

        // Max-deviation and limit-type spinners are filled from orderParam and placed into their
        // frame layouts, since they are created in code rather than in the layout.
        spnMaxDeviation = UIHelper.initSpinner(parent, orderParam.getMaxDeviations());

        lytSpnMaxDeviation.addView(spnMaxDeviation);

        if ((AppContext.getServerProperties()).isHideMaxDeviation()) {
            lytMaxDeviation.setVisibility(View.GONE);
        }

        spnLimitType= UIHelper.initSpinner(parent, orderParam.getLimitOrderType(true));
        lytSpnLimitType.addView(spnLimitType);

        // PRI and short-term binary are offered only to non-agents, while binary and vanilla
        // depend solely on the product. 12 is the same option type that ShortTermBinOrderInitTask
        // requests.
        boolean bAgent = ac.getUserInfo().getIsAgent();

        boolean isAllowTradeDNTPRIOption = !bAgent
                                         && m_feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_PRI);

        boolean isAllowTradeDNTShortBinaryOption = !bAgent
                                         && m_feControlMgr.isProductSupportOption(cpp, 12);

        boolean isAllowBinary = m_feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_BINARY);

        boolean isAllowVanilla = m_feControlMgr.isProductSupportOption(cpp, FXGenOptionPlan.N_VANILLA);

        isAllowTradeFX = m_feControlMgr.isProductSupportFX(cpp);

        // Renewing a PRI order: every other mode button is hidden and PRI is preselected. If PRI
        // is not allowed, a renewal falls through to the normal choice below.
        if (renewOrder != null && isAllowTradeDNTPRIOption){
            rbtnMarketOpen.setVisibility(View.GONE);
            rbtnLimitOpen.setVisibility(View.GONE);
            rbtnShortTermBinaryOrder.setVisibility(View.GONE);
            rbtnVanilla.setVisibility(View.GONE);
            rbtnLongTermBinaryOrder.setVisibility(View.GONE);
            rgrpMarketLimitOpen.check(rbtnPRI.getId());
        }else{
            // Each mode button is hidden when its permission is off, so only allowed modes can be
            // chosen.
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

            // Default mode by fixed priority: FX, PRI, short-term binary, vanilla, long-term
            // binary. A product without FX but with vanilla and binary opens in vanilla. If
            // nothing is allowed no button is checked and setLayout receives -1, which falls to
            // the market layout.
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

        // The change listener is attached only now, so the check() calls above did not call
        // setLayout; that call is made explicitly at the end of onCreate.
        initListeners();

        // Fills the quote header and the suggested price labels from the intent's quote.
        setQuote();

        isPAMM = AppContext.getServerProperties().isShowPAMMSetting()
                && ac.getUserInfo().getIsAgent() && ac.getTradeMgr().getControlManager().getmmMode() > 0;
        chbPamm.setVisibility(isPAMM ? View.VISIBLE : View.GONE);
        spnClient.setVisibility(ac.getUserInfo().getIsAgent() ? View.VISIBLE : View.GONE);

        // Lot spinner step and bounds come from the selected client's product parameter.
        FXClientProductParam param = m_feControlMgr.getProductParam(spnClient.getSelectedItem().toString(), nMarketCode);

        spnLotSize.setStep(param.getMinTradeMultiple());
        spnLotSize.setRange(param.getMinTrade(), param.getMaxTrade());

        // The lot starts from the last saved value when the server asks for it, else from 1; a
        // missing preference also yields 1.
        boolean useLastTradeLot = AppContext.getServerProperties().isUseLastTradeLot();

        if(useLastTradeLot){
            SharedPreferences mPrefs = getSharedPreferences(mPrefsName, 0);
            float lastTradeLot = mPrefs.getFloat("LAST_TRADE_LOT", BigDecimal.ONE.floatValue());
            BigDecimal numValue = BigDecimal.valueOf(lastTradeLot);

            spnLotSize.setValue(numValue);
        }else{
            spnLotSize.setValue(BigDecimal.ONE);
        }

        // Strike step is the product's minimum change scaled by its decimals; minimum change 5
        // with 5 decimals gives 5 / 10^5 = 0.00005. Dividing by a power of ten always terminates,
        // so the exact divide cannot throw, and rounding down to the same decimals leaves the
        // value unchanged.
        if (isAllowBinary || isAllowVanilla) {

            int dp = param.getDecimal();
            BigDecimal increment = new BigDecimal(param.getMinChange().intValue()).divide(new BigDecimal(10).pow(dp));
            increment = DecimalHelper.roundDecimal(increment, dp, BigDecimal.ROUND_DOWN);

            spnOptionStrike.setHint(RS.T("Strike"));
            spnOptionStrike.setStep(increment);
            spnOptionStrike.setDecimalPlaces(dp);
            // The strike range is from zero to the largest int, so in practice only negative
            // strikes are blocked.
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

        // Each edit updates dntOption's total; expected interest is recomputed only once both
        // trigger buttons are chosen.
        etPRIInvestmentAmount.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                setPRITotalInvestment(true);
                if (selectedRbtnUpperNTL != null && selectedRbtnLowerNTL != null)
                    updateExpectedInterest();
            }
        });

        // Each edit updates binOption's total; the target return is recomputed only after a
        // return-rate row has been picked.
        etInvestmentAmount.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                setShortTermTotalInvestment();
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
                if ( spnOptionStrike.getValue().signum() != 0 )
                    updateOptionPricing();
            }
        });

        // Lot changes update numOptionLotSize and re-price the chosen strike, with the same
        // zero-strike rule as the investment watcher.
        spnOptionLotSize.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                setOptionLotSize();
                if ( spnOptionStrike.getValue().signum() != 0 )
                    updateOptionPricing();
            }
        });

        UIHelper.hideInputMethod(this);
        // The radio check above ran before the listener existed, so the initial panel is laid out
        // here with the same method the listener calls.
        setLayout(rgrpMarketLimitOpen.getCheckedRadioButtonId());
    }

    @Override
    protected void onResume() {
        // Starts the advanced quote in a background task behind a cancellable progress dialog;
        // onPause mirrors this with stopQuote.
        super.onResume();

        Throwable t = null;
        try {
            // The task runs without making onResume wait on the UI thread for the quote start.
            new ASAsyncTask() {
                Throwable t;

                @Override
                protected void onPreExecute() {
                    // Cancelling the dialog cancels the task, and onCancelled then hides the
                    // dialog.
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
                    // Here t is the task's own field, set when startQuote threw in the background.
                    if (t != null) {
                        Log.e("OpenOrder", "Error in advanced quote start.", t);

                        new AlertDialog.Builder(parent).setMessage(RS.T("Start Quote Fail")).setTitle(RS.T("Error"))
                                .setNeutralButton(RS.T("OK"), null).show();
                    }
                }

            }.execute();
        } catch(Throwable _t) {
            // This catch sees only what execute() throws. Errors from startQuote are reported in
            // onPostExecute.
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
            // Same pattern as onResume, but it stops the advanced quote. It has the same split
            // between the task's t and the local t.
            new ASAsyncTask() {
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
                    if (t != null) {
                        Log.e("OpenOrder", "Error in advanced quote stop.", t);

                        new AlertDialog.Builder(parent).setMessage(RS.T("Stop Quote Fail")).setTitle(RS.T("Error"))
                                .setNeutralButton(RS.T("OK"), null).show();
                    }
                }

            }.execute();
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

    /**
     * Remembers the lot size for the next visit: market and limit modes take spnLotSize, vanilla
     * and long-term binary take numOptionLotSize. A value of zero or below is saved as 1, so an
     * emptied field saves 1.0.
     */
    @Override
    protected void onStop() {
        super.onStop();

        SharedPreferences mPrefs = getSharedPreferences(mPrefsName, 0);
        SharedPreferences.Editor ed=mPrefs.edit();

        float numLastLot;
        if(!(isVanilla || isLongTermBinary)){
            numLastLot = getSize().floatValue();
        }else{
            numLastLot = numOptionLotSize.floatValue();
        }

        if(numLastLot <= 0) numLastLot = BigDecimal.ONE.floatValue();

        ed.putFloat("LAST_TRADE_LOT", numLastLot);
        // commit writes synchronously, so the value is stored before the activity stops.
        ed.commit();

    }

	/**
	 * Reports true after showing a blocking notice when getClientList is empty. A non-agent's list
	 * holds their own code, so only an agent without activated clients can get here; the dialog's
	 * OK finishes the activity.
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

	/**
	 * Wires the mode and side groups, the limit and stop fields and the checkboxes. It needs
	 * orderParam, since every price filter takes the product's decimal count from it.
	 */
	private void initListeners() {

		// One listener serves both groups: a mode change re-lays the screen, while a side change
		// recomputes the suggested prices and their comparison signs, both of which depend on buy
		// or sell.
		RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (group.getId()) {

				case R.id.rgrpMarketLimitOpen:

					UIHelper.hideInputMethod(OpenOrder.this);
					setLayout(checkedId);

					break;

				case R.id.rgrpSellBuy:

					setOCOButtonPrices();
					setButtonsText();

					break;
				}
			}
		};

		// Without OCO only one of limit and stop may be filled: focusing either field fills it
		// from its button's suggestion, and the fill clears the other field.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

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

		// Typing a limit or stop price calls setQuote, which recomputes the suggested prices; the
		// stop suggestion uses the typed limit price as its base.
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

		// Attached only while PAMM is ticked: every lot change re-splits the batch across the
		// clients.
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

		// setQuote runs first so the button tags hold current suggestions before any case below
		// copies them into a field.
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

				// Ticking PAMM loads the client list and shows per-client rows in place of the
				// client spinner; unticking detaches the lot watcher so lot edits stop
				// re-splitting.
				case R.id.chbPamm:

					if (isChecked) {

						pammModeInit();

						lytPamm.setVisibility(View.VISIBLE);
						spnLotSize.addTextChangedListener(lotSizeWatcher);

						spnClient.setVisibility(View.GONE);
					} else {

						spnLotSize.removeTextChangedListener(lotSizeWatcher);

						lytPamm.setVisibility(View.GONE);
						spnClient.setVisibility(View.VISIBLE);
					}

					break;

				// Trace: with OCO unchecked, setStopPrice fills stop and clears limit, then
				// setLimitPrice fills limit and clears stop, leaving only the limit. With OCO
				// checked nothing is cleared and both prices are filled.
				case R.id.chbOco:

					// for reset prices to default
					setStopPrice();
					setLimitPrice();

					// With SLTP on, OCO and If-Done exclude each other: checking OCO unchecks and
					// disables If-Done, and unchecking OCO enables it again.
					if (m_feControlMgr.isSLTP()) {

						chbIfDone.setEnabled(!isChecked);

						if (isChecked) {

							chbIfDone.setChecked(false);
						}
					}

					break;

				case R.id.chbIfDone:

					// Take-profit and stop-loss fields and buttons are usable only while If-Done
					// is checked; checking it prefills both with the current suggestions.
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

		// The If-Done listener and the take-profit and stop-loss filters are set only with SLTP;
		// otherwise setLayout keeps lytIfDone hidden.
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

		// Limit and stop fields accept at most eight characters and the product's decimal places.
		etLimitPrice.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(5, orderParam.getParam()
						.getDecimal().intValue(), etLimitPrice),
				new InputFilter.LengthFilter(8) });
		etStopPrice.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(5, orderParam.getParam()
						.getDecimal().intValue(), etStopPrice),
				new InputFilter.LengthFilter(8) });
	}

	/**
	 * Agents choose among their activated clients; any other user trades only their own code.
	 */
	private List<String> getClientList() {

		return ac.getUserInfo().getIsAgent() ? ac.getTradeMgr()
				.getActivatedClientList() : Arrays.asList(ac.getUserInfo()
				.getUserCode());
	}

	/**
	 * Does nothing while quote is null. Otherwise it refreshes the header, bid and ask, and day
	 * statistics, then recomputes the suggested prices and the button labels built from them.
	 */
	private void setQuote() {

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
	 * Suggested prices are kept as BigDecimal tags on their buttons, which are later passed to
	 * setPriceFromTag and checkPriceRestriction. They are updated only while the limit box is
	 * checked, and take profit and stop loss only with SLTP and If-Done.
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
	 * Each button shows a comparison sign before its suggested price, or the sign alone when its
	 * tag is null. Nothing changes while no side is chosen.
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

			btnLimitPrice.setText(getSign(false) + limitPrice);
			btnStopPrice.setText(getSign(true) + stopPrice);
			btnTakeProfit.setText(getSign(true) + takeProfit);
			btnStopLoss.setText(getSign(false) + stopLoss);
		}
	}

	/**
	 * Trace: market buy gives !(true ^ true) = true, so the limit label shows >= and the inverted
	 * stop label <=. Limit buy gives !(false ^ true) = false, so limit <= and stop >=. Selling
	 * flips both. Take profit uses the inverted sign and stop loss the plain one.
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

	/**
	 * Applies one pushed quote on the UI thread: option strike labels, PRI bid, ask and triggers,
	 * the header, price colours and whether submit is enabled.
	 */
	private void updateQuoteItem(ProductQuote quote) {

		this.quote = quote;

		if (isVanilla || isLongTermBinary) {

			// Option base price: the bid when buying a call or selling a put, the ask otherwise;
			// updateStrikeList uses the same rule.
			boolean isBid = ((rbtnOptionBuy.isChecked() && rbtnOptionCall
					.isChecked()) || (rbtnOptionSell.isChecked() && rbtnOptionPut
					.isChecked()));

			BigDecimal newBasePrice = isBid ? new BigDecimal(quote.getBid())
					: new BigDecimal(quote.getAsk());

			BigDecimal lastBasePrice = null;

			if (lastQuotePrice != null) {

				lastBasePrice = isBid ? new BigDecimal(
						lastQuotePrice.getBid()) : new BigDecimal(
						lastQuotePrice.getAsk());
			}

			// Strike labels are rebuilt only once an earlier quote exists; the first push only
			// records lastQuotePrice.
			if ((lastBasePrice != null && newBasePrice != lastBasePrice)) {

				int nMarketCode = quote.getMarketCode();

				FXClientProductParam cpp = m_feControlMgr.getProductParam(
						(String) spnClient.getSelectedItem(), nMarketCode);

				for (int i = 0; i < genOptioinStrikeLeveList.size(); i++) {

					BigDecimal strikeLevel = genOptioinStrikeLeveList.get(i);
					GESRadioButton button = genOptionStrikeButtonList.get(i);
					// The label is the base times the level's multiplier, e.g. base 1.20000 with
					// level 0.99 gives 1.1880000 before formatting with the product's decimal
					// count.
					BigDecimal strikePrice = newBasePrice.multiply(strikeLevel);
					String text = DecimalHelper.toStringFormat(strikePrice,
							cpp.getDecimal(), 1);

					button.setText(text);
				}

				// Relabelling can change which label equals the entered strike, so the checked
				// state of every strike button is set again.
				updateStrikeButtonStatus();
			}

			lastQuotePrice = quote;
		}

		if (dntOption != null) {

			// Quote strings can be the literal text null; those are skipped because new BigDecimal
			// would throw on them.
			if (!this.quote.getBid().equals("null")) {

				dntOption.setNumBidValue(new BigDecimal(this.quote.getBid()));
			}

			if (!this.quote.getAsk().equals("null")) {

				dntOption.setNumAskValue(new BigDecimal(this.quote.getAsk()));
			}

			// Trigger levels follow the spot only after the return-rate tables are built and a
			// structure is selected.
			if (bPRIInitCompleted) {

				if (dntOption.getFXGenOptionPRIStructure() != null) {

					updateInvestmentPlanData(true);
					updateInvestmentPlanData(false);
				}
			}
		}

		setQuote();

		// Indicator A marks a tradable quote and gets normal colours; any other value greys out
		// product and prices.
		if ("A".equals(quote.getIndicator())) {

			tvProduct.setTextColor(QuoteColor.TEXT.color());
			ptBid.setPriceColor(quote.getBidColor());
			ptAsk.setPriceColor(quote.getAskColor());
		} else {

			tvProduct.setTextColor(QuoteColor.INACTIVE.color());
			ptBid.setPriceColor(QuoteColor.INACTIVE);
			ptAsk.setPriceColor(QuoteColor.INACTIVE);
		}

		// Short-term mode only disables here; calculateExpiryTime enables submit again on a later
		// tick once the disallow window allows it.
		if (!isShortTerm) {

			btnSubmit.setEnabled("A".equals(quote.getIndicator()));
		} else {

			if (!"A".equals(quote.getIndicator())) { // !

				btnSubmit.setEnabled(false);
			}
		}
	}

	/**
	 * Switches the screen to the mode of checkedId: sets the flags, shows one panel, and starts
	 * that mode's loading. Called from onCreate and whenever the mode group changes.
	 */
	private void setLayout(int checkedId) {
		boolean isMarket = checkedId == R.id.rbtnMarketOpen;
		boolean isLimit = checkedId == R.id.rbtnLimitOpen;
		isPRI = checkedId == R.id.rbtnPRI;
		isShortTerm = checkedId == R.id.rbtnShortTermBinaryOrder;
		isVanilla = checkedId == R.id.rbtnVanilla;
		isLongTermBinary = checkedId == R.id.rbtnLongTermBinaryOrder;
		// The lot size row belongs to market and limit only; the option modes use their own amount
		// fields.
		if (isMarket || isLimit) {
			lytLotSize.setVisibility(View.VISIBLE);
		} else {
			lytLotSize.setVisibility(View.GONE);
		}

		lytMaxDeviation.setVisibility(isMarket &&
				!AppContext.getServerProperties().isHideMaxDeviation() ?
				View.VISIBLE : View.GONE);
		chbLimit.setVisibility(isMarket ? View.VISIBLE : View.GONE);
		// The limit box is checked exactly in limit mode; when its state changes, checkListener
		// runs as well and refreshes the quote and fills the limit price.
		chbLimit.setChecked(isLimit);
		lytLimit.setVisibility(isLimit ? View.VISIBLE : View.GONE);
		lytIfDone.setVisibility(
				!m_feControlMgr.isSLTP() || !isLimit ? View.GONE : View.VISIBLE
		);

		// The timer listener is dropped on every mode change and added back only when short-term
		// binary is entered, so the countdown runs only for that panel.
		m_feControlMgr.removeTimerListener(this);
		if (isLimit) {
			rgrpSellBuy.setVisibility(View.VISIBLE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);
			lytOption.setVisibility(View.GONE);
			setLimitPrice();
			etLimitPrice.clearFocus();
		} else if (isPRI) {
			// Fresh PRI state; the old duration spinner and trigger buttons are removed because
			// each structure load adds a new spinner.
			bPRIInitCompleted = false;

			dntOption = new FXPRIOption();
			lytSpnPRIDuration.removeAllViews();
			clearDeltaOptions();

			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.VISIBLE);
			lytShortTerm.setVisibility(View.GONE);
			lytOption.setVisibility(View.GONE);
			int nMarketCode;
			// The market comes from the renewal when there is one, else from the quote.
			if (renewOrder != null) {
				nMarketCode = renewOrder.getnMarketCode();
			} else {
				nMarketCode = quote.getMarketCode();
			}

			final FXClientProductParam cpp = m_feControlMgr.getProductParam(
					(String) spnClient.getSelectedItem(), nMarketCode);
			dntOption.setnProductDecimal(cpp.getDecimal());
			// Starts an async chain: structures load into a duration spinner, and its selection
			// loads return rates and builds the trigger buttons.
			updateSelectedStructure(nMarketCode);

			// Prefills and locks the amount for a renewal and copies the field's value into
			// dntOption.
			setPRITotalInvestment(false);
		} else if (isShortTerm) {
			binOption = new FXBinOption();
			// Needed for the once-a-second countdown that enables or disables submit.
			m_feControlMgr.addTimerListener(this);

			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.VISIBLE);
			lytOption.setVisibility(View.GONE);

			// Call is the default; selectedStrategy must match the button because it keys the
			// return-rate lookup.
			rbtnCall.setChecked(true);
			selectedStrategy = 0;

			// Loads return rates for the tenor spinner in the background.
			prepareSelectedOptions();
			setShortTermTotalInvestment();
		} else if (isVanilla) {
			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);
			lytOptionInvestmentAmount.setVisibility(View.GONE);
			lytOptionPayoutRate.setVisibility(View.GONE);

			lytOption.setVisibility(View.VISIBLE);
			lytOptionDelivery.setVisibility(View.VISIBLE);
			lytOptionLotSize.setVisibility(View.VISIBLE);
			// A zero strike means none chosen: the watchers skip pricing and submit rejects the
			// order.
			spnOptionStrike.setValue(BigDecimal.ZERO);
			// The option lot starts from the remembered lot size, as spnLotSize does in onCreate.
			if (AppContext.getServerProperties().isUseLastTradeLot()) {
				BigDecimal numValue = BigDecimal.valueOf(getSharedPreferences(
						mPrefsName, MODE_PRIVATE).getFloat("LAST_TRADE_LOT", 1));
				spnOptionLotSize.setValue(numValue);
			} else {
				spnOptionLotSize.setValue(BigDecimal.ONE);
			}
			int nMarketCode = quote.getMarketCode();

			// Sell and call are the defaults, and the numeric side and strategy fields are set to
			// match the buttons.
			rbtnOptionSell.setChecked(true);
			nOptionSelectedSide = 1;

			rbtnOptionCall.setChecked(true);
			nOptionSelectedStrategy = 0;

			final FXClientProductParam cpp = m_feControlMgr.getProductParam(
					(String) spnClient.getSelectedItem(), nMarketCode);
			// Shows the contract size as a multiplier beside the lot field.
			tvOptionContractSize.setText(" X " + cpp.getContractSize());

			// Loads the plans for vanilla; the expiry spinner fills when they arrive.
			prepareOptionSelectedOptions();

			// Wraps the notice title's current text in brackets each time vanilla mode is entered.
			if (AppContext.getServerProperties().isShowSellOptionNotice()) {
				tvNoticeDesc.setText("【"+tvNoticeDesc.getText()+"】");
				tvNoticeDesc.setVisibility(View.VISIBLE);
				tvNoticeContent.setVisibility(View.VISIBLE);
			}

		}
		// Long-Term Binary order
		else if (isLongTermBinary) {
			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);

			// Long-term binary shows investment amount and payout rate and hides delivery and lot
			// size, the reverse of vanilla.
			lytOption.setVisibility(View.VISIBLE);
			lytOptionDelivery.setVisibility(View.GONE);
			lytOptionLotSize.setVisibility(View.GONE);
			lytOptionInvestmentAmount.setVisibility(View.VISIBLE);
			lytOptionPayoutRate.setVisibility(View.VISIBLE);
			spnOptionStrike.setValue(BigDecimal.ZERO);
			if (AppContext.getServerProperties().isUseLastTradeLot()) {
				BigDecimal numValue = BigDecimal.valueOf(getSharedPreferences(
						mPrefsName, MODE_PRIVATE).getFloat("LAST_TRADE_LOT", 1));
				spnOptionLotSize.setValue(numValue);
			} else {
				spnOptionLotSize.setValue(BigDecimal.ONE);
			}
			rbtnOptionSell.setChecked(true);
			nOptionSelectedSide = 1;

			rbtnOptionCall.setChecked(true);
			nOptionSelectedStrategy = 0;

			prepareOptionSelectedOptions();
		}
		// Market Order
		else {
			// Market mode shows only the side choice and the shared lot row.
			rgrpSellBuy.setVisibility(View.VISIBLE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);
			lytOption.setVisibility(View.GONE);
		}
	}


	/**
	 * @param bTextChanged false to fill in the renewed order's investment first
	 */
	private void setPRITotalInvestment(boolean bTextChanged) {
		// A renewal's amount is copied in and locked; the setText fires the text watcher, which
		// calls this method again with true.
		if (!bTextChanged && renewOrder != null) {
			etPRIInvestmentAmount.setText(renewOrder.getInvest().toString());
			etPRIInvestmentAmount.setEnabled(false);
		}
		// Empty text counts as zero; text that does not parse leaves the previous amount in
		// dntOption.
		if (etPRIInvestmentAmount.getText().toString().length() == 0) {
			dntOption.setNumTotalInvestmentAmount(new BigDecimal("0"));
		} else {
			String sInvestmentAmount = etPRIInvestmentAmount.getText().toString();
			BigDecimal numTotalInvestmentAmount = StringHelper.convertStringToBigDecimal(sInvestmentAmount);
			if (numTotalInvestmentAmount != null) {
				dntOption.setNumTotalInvestmentAmount(numTotalInvestmentAmount);
			}
		}
	}

	/**
	 * Same rules for the short-term amount: empty is zero, text that does not parse keeps the old
	 * value in binOption.
	 */
	private void setShortTermTotalInvestment() {
		if (etInvestmentAmount.getText().toString().length() == 0) {
			binOption.setNumTotalInvestmentAmount(new BigDecimal("0"));
		} else {
			String sInvestmentAmount = etInvestmentAmount.getText().toString();
			BigDecimal numTotalInvestmentAmount = StringHelper.convertStringToBigDecimal(sInvestmentAmount);
			if (numTotalInvestmentAmount != null) {
				binOption.setNumTotalInvestmentAmount(numTotalInvestmentAmount);
			}
		}
	}

	/**
	 * Empty gives zero; text that does not parse gives null, which pricing and submit treat as
	 * zero.
	 */
	private void setOptionInvestmentAmount() {
		if (etOptionInvestmentAmount.getText().toString().length() == 0) {
			numOptionInvestmentAmount = new BigDecimal("0");
		} else {
			String sOptionInvestmentAmount = etOptionInvestmentAmount.getText().toString();
			numOptionInvestmentAmount = StringHelper.convertStringToBigDecimal(sOptionInvestmentAmount);
			if (numOptionInvestmentAmount == null)
				;
		}
	}

	/**
	 * Empty spinner text gives zero, otherwise the spinner's value.
	 */
	private void setOptionLotSize() {
		if (spnOptionLotSize.getText().toString().length() != 0) {
			numOptionLotSize = spnOptionLotSize.getValue();
		} else {
			numOptionLotSize = new BigDecimal("0");
		}
	}

	/**
	 * Copies the suggested limit price into its field; without OCO the stop field is cleared so
	 * only one of the two prices is set.
	 */
	private void setLimitPrice() {
		OrderParam.setPriceFromTag(etLimitPrice, btnLimitPrice);
		if (!chbOco.isChecked()) {
			etStopPrice.setText((CharSequence) null);
		}
	}

	/**
	 * Loads every client's info in the background; on success builds the client rows and then
	 * splits the current lot among them.
	 */
	private void pammModeInit() {
		/////////// 账号信息初始化 ///////////
		new AllClientInfoListTask(parent, ac) {
			@Override
			protected void onPostExecute(
					FXResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					OpenOrder.this.initClientForm((List<FXClientInfo>) result
							.getResponseObj());
					OpenOrder.this.setItemLotSizeByBatchSize();
				}
			}

		}.execute();
	}

	/**
	 * Splits only a positive batch size; otherwise the earlier split and row texts stay as they
	 * are.
	 */
	private void setItemLotSizeByBatchSize() {
		BigDecimal numSize = getSize();
		if (numSize.compareTo(BigDecimal.ZERO) > 0) {
			setLotSizeForPamm(numSize);
			setLotSizeTextForPamm();
		}
	}

	/**
	 * PAMM模式客户表单初始化
	 *
	 * @param clientInfoList
	 */
	private void initClientForm(
			List<FXClientInfo> clientInfoList) {
		// Rows are rebuilt from scratch; an empty list, or one without any client activated by the
		// agent, leaves the list empty.
		lytList.removeAllViews();
		if (clientInfoList == null || clientInfoList.size() == 0) {
			return;
		}

		// 过滤登录过的客户信息
		List<FXClientInfo> clientInfoList_login = new ArrayList<FXClientInfo>();
		FXClientInfo clientInfo;
		for (Iterator i = clientInfoList.iterator(); i.hasNext(); ) {
			clientInfo = (FXClientInfo) i.next();
			// Only clients activated by the agent get a row.
			if (clientInfo.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT) {
				clientInfoList_login.add(clientInfo);
			}
		}

		if (clientInfoList_login == null || clientInfoList_login.size() == 0) {
			return;
		}

		List<Map<String, String>> clientMap = new ArrayList<Map<String, String>>(
				clientInfoList_login.size());
		for (Iterator i = clientInfoList_login.iterator(); i.hasNext(); ) {
			FXClientInfo info = (FXClientInfo) i.next();
			Map<String, String> map = new HashMap<String, String>(FIELDS.length);
			map.put(FIELDS[0], info.getClientCode());
			clientMap.add(map);
		}
		// The loop below reads child i of lytList as the row for client i, so row order must
		// follow clientInfoList_login.
		new ListBinder(ac, clientMap, R.layout.open_order_pamm_itemrow, FIELDS,
				new int[] { R.id.tvClientCode }, lytList, tvMsg);
		// 自动默认权重数量处理
		for (int i = 0; i < clientInfoList_login.size(); i++) {
			View v = lytList.getChildAt(i);
			final FXClientInfo info = clientInfoList_login.get(i);
			// The row tag is the client code; the lot split and the batch submit match rows to
			// clients through it.
			v.setTag(info.getClientCode());
			EditText etAllocation = (EditText) v
					.findViewById(R.id.etAllocation);
			FXPAMM fxpamm = (FXPAMM) ac.getTradeMgr().getControlManager()
					.getmmModeMap().get(info.getClientCode());
			// The allocation field shows the client's weight only when the client is active and
			// its status is on; it is read-only either way.
			if (fxpamm.getBClientActive() && fxpamm.getBStatus()) // 当前客户正在交易
			{
				etAllocation.setText(String.valueOf(fxpamm.getNCoeff()));
			} else {
				etAllocation.setText("");
			}
			etAllocation.setEnabled(false);
		}
	}

	/**
	 * 根据下单总手数和权重设置每个客户子开仓手数
	 */
	private void setLotSizeForPamm(
			BigDecimal batchSize) {
		clientOrderInfoMap = new HashMap<String, ClientOrderInfo>(); //客户权重数量map表
		int totalCoeff = 0;
		int weighted = 0; // clients with a positive weight, each of which gets the minimum lot
		ArrayList<FXPAMM> mmModeList = ac.getTradeMgr().getControlManager().getmmModeList();
		// Every client in the mm mode list gets an entry with its weight, whether or not it has a
		// row in lytList.
		for (int i = 0; i < mmModeList.size(); i++) {
			FXPAMM fxPAMM = mmModeList.get(i);
			clientOrderInfoMap.put(fxPAMM.getSClientCode(), new ClientOrderInfo(fxPAMM.getNCoeff()));
			totalCoeff += fxPAMM.getNCoeff();
			if (fxPAMM.getNCoeff() > 0) weighted++;
		}
		BigDecimal orderCount = BigDecimal.ZERO;
		for (int i = 0; i < mmModeList.size(); i++) {
			ClientOrderInfo cInfo = clientOrderInfoMap.get(mmModeList.get(i).getSClientCode());
			if (batchSize.compareTo(BigDecimal.ZERO) > 0 &&
					cInfo.getCoeff() > 0 && totalCoeff != 0) {

				// Worked example: batch 1.6, range min 0.1, step 0.1, weights 2 and 1 (total 3).
				// The minimum is taken off once per weighted client: 1.6 − 2 × 0.1 = 1.4. Client
				// one gets 1.4 × 2 / 3 → 0.9, plus 0.1 = 1.0; client two 1.4 / 3 → 0.4 + 0.1 = 0.5.
				// The weighted share keeps the step's decimals and the step division truncates it
				// to whole steps; what that drops (here 0.1, to client one: 1.1 / 0.5) is handed
				// out by the remainder loop.
				BigDecimal openSize = batchSize.subtract(spnLotSize.getRangeMin().multiply(new BigDecimal(weighted)))
						.multiply(new BigDecimal(cInfo.getCoeff()))
						.divide(new BigDecimal(totalCoeff), spnLotSize.getStep().scale(), BigDecimal.ROUND_DOWN)
						.divide(spnLotSize.getStep(), 0, BigDecimal.ROUND_DOWN)
						.multiply(spnLotSize.getStep()).add(spnLotSize.getRangeMin());

				orderCount = orderCount.add(openSize);
				cInfo.setOpenSize(openSize);

			} else {
				// No share for a zero weight, a zero total weight or a batch that is not positive.
				cInfo.setOpenSize(BigDecimal.ONE.negate());
			}
		}
		// hand out the remaining lots one step at a time to the weighted clients
		BigDecimal orderLeft = batchSize.subtract(orderCount);
		// Each pass gives one step to every client that has a share, in list order, until nothing
		// is left; in the example 0.1 remains and client one gets it. bAllocated stops the loop
		// when no client can take lots.
		while (orderLeft.compareTo(BigDecimal.ZERO) > 0) {
			boolean bAllocated = false;
			for (int i = 0; i < mmModeList.size() && orderLeft.compareTo(BigDecimal.ZERO) > 0; i++) {
				ClientOrderInfo cInfo = clientOrderInfoMap.get(mmModeList.get(i).getSClientCode());
				BigDecimal openSize = cInfo.getOpenSize();
				if (openSize.compareTo(BigDecimal.ONE.negate()) > 0) {
					cInfo.setOpenSize(openSize.add(spnLotSize.getStep()));
					orderLeft = orderLeft.subtract(spnLotSize.getStep());
					bAllocated = true;
				}
			}
			if (!bAllocated) {
				break;
			}
		}

	}

	/**
	 * Writes each row's planned lot; -1 shows as empty, and the batch submit skips empty rows.
	 */
	private void setLotSizeTextForPamm() {
		if (clientOrderInfoMap != null) {
			for (int i = 0; i < lytList.getChildCount(); i++) {
				View v = lytList.getChildAt(i);
				if (clientOrderInfoMap.containsKey(v.getTag().toString())) {
					EditText etLotSizeItem = (EditText) v.findViewById(R.id.etLotSizeItem);
					ClientOrderInfo cInfo = clientOrderInfoMap.get(v.getTag().toString());
					if (cInfo.getOpenSize().compareTo(BigDecimal.ONE.negate()) == 0) {
						etLotSizeItem.setText("");
					} else {
						etLotSizeItem.setText(String.valueOf(cInfo.getOpenSize()));
					}
				}
			}
		}
	}

	/**
	 * Copies the suggested stop price into its field; without OCO the limit field is cleared so
	 * only one price is set.
	 */
	private void setStopPrice() {
		OrderParam.setPriceFromTag(etStopPrice, btnStopPrice);
		if (!chbOco.isChecked()) {
			etLimitPrice.setText((CharSequence) null);
		}
	}

	private void setTakeProfit() {
		OrderParam.setPriceFromTag(etTakeProfit, btnTakeProfit);
	}

	private void setStopLoss() {
		OrderParam.setPriceFromTag(etStopLoss, btnStopLoss);
	}

	/**
	 * Null while no side is chosen; otherwise orderParam's suggestion for the limit field, given
	 * OCO, mode and side.
	 */
	private BigDecimal getLimitPrice() {
		BigDecimal numLimitPrice = null;
		if (getSide() != null) {
			boolean isLimitOrder = rgrpMarketLimitOpen.getCheckedRadioButtonId() == R.id.rbtnLimitOpen;
			numLimitPrice = orderParam.getSuggestedPrice(OrderParam.PriceField.LIMIT_PRICE, chbOco.isChecked(), isLimitOrder, getSide().getType(), quote, null);
		}

		return numLimitPrice;
	}

	/**
	 * The stop suggestion depends on the limit: the typed limit when it parses and is not -1,
	 * otherwise the suggested limit tag.
	 */
	private BigDecimal getStopPrice() {
		BigDecimal numLimitPrice = null;
		BigDecimal numStopPrice = null;

		if (getSide() != null) {
			numLimitPrice = OrderParam.parseBigDecimal(null, etLimitPrice.getText(), null);

			if (numLimitPrice == null || numLimitPrice.compareTo(BigDecimal.ONE.negate()) == 0) {
				numLimitPrice = (BigDecimal) btnLimitPrice.getTag();
			}

			boolean isLimitOrder = rgrpMarketLimitOpen.getCheckedRadioButtonId() == R.id.rbtnLimitOpen;
			numStopPrice = orderParam.getSuggestedPrice(OrderParam.PriceField.STOP_PRICE, chbOco.isChecked(), isLimitOrder, getSide().getType(), quote, numLimitPrice);
		}

		return numStopPrice;
	}

	/**
	 * Take profit is measured from a base price: the typed limit, else the typed stop, else the
	 * bid for sell or the ask for buy. Null when no side is chosen.
	 */
	private BigDecimal getTakeProfit() {
		BigDecimal numLimitPrice;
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

	/**
	 * Same base price order as getTakeProfit, used for the stop-loss suggestion.
	 */
	private BigDecimal getStopLoss() {
		BigDecimal numLimitPrice;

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

	/**
	 * Opens the chart for the current product as a child of the tab group.
	 */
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

	/**
	 * Sends the click to the checked mode's handler; market and limit use the batch path only when
	 * PAMM is offered and ticked.
	 */
	public void btnSubmit_onClick(View v) {

		if (isPRI) {
			btnSubmit_onClick_PRI();
		} else if (isShortTerm) {
			btnSubmit_onClick_ShortTerm();
		} else if (isVanilla || isLongTermBinary){
			btnSubmit_onClick_Option();
		} else {
			if (isPAMM && chbPamm.isChecked())  
				btnSubmit_onClick_Pamm(v);
			else
				btnSubmit_onClick_notPamm(v);
		}
	}

	/**
	 * Checks a vanilla or long-term binary order, prices it again and asks for confirmation.
	 * Checks run in order: strike, amount, lot multiple, fresh pricing, then for binary a payout
	 * above 100.
	 */
	public void btnSubmit_onClick_Option() {

		// Get translation for the title
		String sPreCheckedTitle = t("Error");

		if (spnOptionStrike.getValue().signum() == 0) {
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
			// Vanilla amount is lots times contract size, e.g. 2 lots × 100000 = 200000; long-term
			// binary sends the investment itself.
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

            // A zero or missing amount is rejected with the message for the current mode.
            if ((numAmount == null) || (numAmount.compareTo(numZero) == 0)) {
                // Invalid Investment amount
                showAlertMsg(parent, sPreCheckedTitle,
                        invalidSizeMessage, false);
            } else {

                // A quotient that does not terminate is rounded to the DECIMAL128 precision.
                // For vanilla this turns the amount back into the lot count entered.
                BigDecimal numLot = numAmount.divide(new BigDecimal(
                        "" + nContractSize), MathContext.DECIMAL128);
                // With min-trade-by-size, lots must be a whole multiple of the minimum: with
                // multiple 0.1, a lot of 2.05 leaves 0.05 and is rejected.
                if (cpp.getMinTradeBySize() && numLot.remainder(cpp.getMinTradeMultiple()).compareTo(numZero) != 0) {
                    // Invalid Investment amount
                    showAlertMsg(parent, sPreCheckedTitle,
                            invalidSizeMessage, false);
                } else {
                    // 2 for vanilla options, 8 for long-term binary options
                    int nOptionType = FXGenOptionPlan.N_VANILLA;
                    if (!isVanilla) {
                        nOptionType = FXGenOptionPlan.N_BINARY;
                    }

                    FXGenOptionPricing genOptionPrice;
                    // get() holds the UI thread until the pricing call ends, so the order uses a
                    // premium fetched now rather than the one displayed; the empty onPostExecute
                    // leaves the result only to this code.
                    try {
                        FXResponse result = new OptionPricingTask(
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
                    // The binary payout must be above 100; a payout of exactly 100 is rejected.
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

	/**
	 * Takes spot and spread from lastQuotePrice, then asks for confirmation. The task is built
	 * only when the user confirms, and the plan and delivery type are read at that moment.
	 */
	private void openVanillaOrder(final String sClientCode,
			final int nMarketCode, final FXGenOptionPricing genOptionPrice,
			final BigDecimal numSelectedStrike, final BigDecimal numLot) {
		final int nBranchCode = ac.getTradeMgr().getControlManager()
				.getBranchCode();
		final boolean bAgent = ac.getUserInfo().getIsAgent();

		final boolean isBid = (rbtnOptionBuy.isChecked() && rbtnCall.isChecked())
				|| (rbtnOptionSell.isChecked() && rbtnPut.isChecked()) ? true
				: false;
		// Spread is ask minus bid, e.g. 1.20020 − 1.20000 = 0.00020.
		final BigDecimal numSpotReference = isBid ? new BigDecimal(
				lastQuotePrice.getBid()) : new BigDecimal(lastQuotePrice
				.getAsk());
		final BigDecimal numSpreadReference = new BigDecimal(lastQuotePrice
				.getAsk()).subtract(new BigDecimal(lastQuotePrice.getBid()));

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

	/**
	 * Same flow as openVanillaOrder, without a delivery type and with the payout rate added.
	 */
	private void openLongTermBinaryOrder(final String sClientCode,
			final int nMarketCode, final FXGenOptionPricing genOptionPrice,
			final BigDecimal numSelectedStrike, final BigDecimal numLot) {
		final int nBranchCode = ac.getTradeMgr().getControlManager()
				.getBranchCode();
		final boolean bAgent = ac.getUserInfo().getIsAgent();
		final boolean isBid = (rbtnOptionBuy.isChecked() && rbtnCall.isChecked())
				|| (rbtnOptionSell.isChecked() && rbtnPut.isChecked()) ? true
				: false;
		final BigDecimal numSpotReference = isBid ? new BigDecimal(
				lastQuotePrice.getBid()) : new BigDecimal(lastQuotePrice
				.getAsk());
		final BigDecimal numSpreadReference = new BigDecimal(lastQuotePrice
				.getAsk()).subtract(new BigDecimal(lastQuotePrice.getBid()));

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

    /**
     * Checks the PRI order in order: structure, amount present, amount positive, return rate,
     * expected interest, trigger order, lot multiple. The first failed check shows its alert and
     * nothing is sent.
     */
    public void btnSubmit_onClick_PRI() {

        // Get translation for the title
        String sPreCheckedTitle = t("Error");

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
            // Contract size goes into dntOption before its investment amount is read below.
            dntOption.setNumContractSize(new BigDecimal(cpp.getContractSize().toString()));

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
                // With min-trade-by-size the amount must be a whole multiple of the minimum;
                // divideAndRemainder's second element is the remainder.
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

    /**
     * Captures all PRI values before the dialog. l is the renewal's id, or null for a new order;
     * remark and max deviation are sent as empty text and 0.
     */
    private void openPRIOrder(final String sClientCode, final int nMarketCode) {

	    final Long l;

        if (renewOrder != null)
	        l = renewOrder.getID();
	    else
	        l = null;

        final int nBranchCode = ac.getTradeMgr().getControlManager()
                .getBranchCode();
        final boolean bAgent = ac.getUserInfo().getIsAgent();
        final BigDecimal numOrderSize = dntOption.getNumInvestmentAmount();
        final BigDecimal numHiTrigger = dntOption.getHiTriggerValue();
        final BigDecimal numLoTrigger = dntOption.getLoTriggerValue();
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

    /**
     * The expiry is taken at click time, so time spent in checks and in the dialog does not change
     * the expiry that is sent.
     */
    public void btnSubmit_onClick_ShortTerm() {
        Date dtExpiryTimeAtSubmission = calExpiryTimeWithServerTimeZone.getTime();
        String sPreCheckedTitle = t("Error");

        // Call uses the ask price, put uses the bid price
        BigDecimal numSpotReference = null;
        if (rbtnCall.isChecked())
            numSpotReference = new BigDecimal(quote.getAsk());
        else if (rbtnPut.isChecked())
            numSpotReference = new BigDecimal(quote.getBid());

        // Neither call nor put is checked: an alert names the strategy and the order stops.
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

        // Contract size is set before the amount checks that read binOption.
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
        if (isMinTradeBySize &&
                binOption.getNumInvestmentAmount().divideAndRemainder(cpp.getMinTradeMultiple())[1].compareTo(new BigDecimal("0")) != 0) {
            showAlertMsg(parent, sPreCheckedTitle, t("Invalid Investment Amount"), false);
            return;
        }

        String sClientCode = (String) spnClient.getSelectedItem();

        openBinOrder(dtExpiryTimeAtSubmission, sClientCode, nMarketCode, numSpotReference);
    }

    /**
     * The premium sent is the negated total, e.g. 100 invested gives -100; the spread is ask minus
     * bid of the current quote.
     */
    private void openBinOrder(final Date dtExpiryTimeAtSubmission, final String sClientCode, final int nMarketCode, final BigDecimal numSpotReference)
    {
        final int nBranchCode = Integer.valueOf(ac.getTradeMgr().getControlManager().getBranchCode());
        final boolean bAgent = ac.getUserInfo().getIsAgent();
        final BigDecimal numOrderSize = binOption.getNumInvestmentAmount();
        final BigDecimal numSpreadReference = new BigDecimal(quote.getAsk()).subtract(new BigDecimal(quote.getBid()));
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
     * Single-client market or limit order. Each failed check returns, most with a toast; prices
     * that do not apply are sent as -1.
     */
    public void btnSubmit_onClick_notPamm(View v) {
        String sProduct = quote.getQSDescription();

        UIHelper.hideInputMethod(this);

        String sClientCode = (String) spnClient.getSelectedItem();
        if (sClientCode == null)
            return;

        int nOrderOpenType = getMarketLimitOpen();
        if (nOrderOpenType == -1)
            return;
        OrderSide nSide = getSide();
        if (nSide == null){
            Toast.makeText(parent, t("Val_Select_BS"), Toast.LENGTH_SHORT).show();
            return;
        }
        BigDecimal nSize = getSize();
        // A size of -1 is refused as invalid.
        if (nSize.compareTo(BigDecimal.ONE.negate()) == 0){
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
            // Take profit and stop loss are read only for limit opens (type 2) with SLTP and
            // If-Done; otherwise they are sent as -1.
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
        // Market open sends the shown bid for sell or ask for buy. The WITH_VAR price type is used
        // only when the deviation row is visible and an entry other than the first is picked.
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

        // Final copies for the confirm listener, which needs values it can capture.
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
     * PAMM batch version with the same checks; at confirmation the sizes come from the client rows
     * instead of the single lot field.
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
                        // Nothing is sent if no split has been made or no row has a positive lot.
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
                                        String sClientCode = v.getTag().toString();
                                        sClientCodes.add(sClientCode);
                                        nSizes.add(nSizeItem);
                                    }
                                }
                            }
                            if (sClientCodes.size()>0) {
                                new OpenOrdersTask(nOrderOpenType, sProduct, nSizes, nSide, sClientCodes, null,
                                        capturedPrice, capturedLimitPrice, capturedStopPrice, capturedPriceDeviation,
                                        capturedPriceType, nOrderType, capturedTakeProfit, capturedStopLoss).execute();
                            }
                        }
                    }
                }).setNegativeButton(t("No-Order"), null).show();
    }

    /**
     * 0 market, 2 limit, 4 short-term, -1 any other mode; OpenOrderTask and OpenOrdersTask accept
     * only 0 and 2.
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
     * Null while no side is checked; callers treat null as no order.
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
     * With OCO both prices are needed; without it exactly one, so two empty or two filled fields
     * are refused. Returns limit and stop in that order, or null after a toast.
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
        // A price that does not parse comes back as null, after its toast.
        if (numLimitStopPrices[0] == null || numLimitStopPrices[1] == null)
            return null;
        return numLimitStopPrices;
    }

    /**
     * Parses take profit and stop loss and checks each against its button's suggestion; the
     * messages carry the SLTP variation limit. Returns null on any failure.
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
     * Called by AdvancedQuote; the quote is posted to the handler and applied on the UI thread.
     */
    @Override
    public void onQuoteChange(ProductQuote quote) {
        handler.obtainMessage(QuoteStatus.UPDATE_CHANGE.ordinal(), quote).sendToTarget();
    }

    /**
     * Posts a translated notice that the handler shows as a toast.
     */
    @Override
    public void onQuoteServerLost() {
        handler.obtainMessage(QuoteStatus.STATUS_CHANGE.ordinal(), t("Quote-Quote Data is not available now, Retrying...")).sendToTarget();
    }

    @Override
    public void onQuoteServerResumed() {

    }

	//---------------------------------------------------------------------------------------------
	// binary option
	//---------------------------------------------------------------------------------------------
	private void prepareSelectedOptions() {
		new ShortTermBinOrderInitTask(parent, quote.getMarketCode(), ac.getTradeMgr().getControlManager().getBranchCode()) {
			@Override
			protected void onPostExecute(FXResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					initBinGenOptionPlanSpinner(parent, spnTenor, (ArrayList<FXGenOptionSTBPlanReturnRate>) result.getResponseObj());
				}
			}
		}.execute();
	}

	//---------------------------------------------------------------------------------------------
	// plan investment
	//---------------------------------------------------------------------------------------------
	private void updateSelectedStructure(int nMarketCode) {
		new PRIOrderInitTask(parent, nMarketCode) {
			@Override
			protected void onPostExecute(FXResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					List<FXGenOptionPRIStructure> listPRIDuration = (ArrayList<FXGenOptionPRIStructure>)result.getResponseObj();
					initPRIDurationSpinner(parent, spnPRIDuration, listPRIDuration);
				}
			}
		}.execute();
	}

	/**
	 * Adds a duration spinner; its first selection, fired by the spinner when it is laid out,
	 * loads return rates. For a renewal it selects the renewed structure id and locks the spinner.
	 * An empty list adds nothing, so submit reports an invalid structure.
	 */
	private void initPRIDurationSpinner(final Context context, Spinner spnPRIDuration, List<FXGenOptionPRIStructure> binGenOptionPRIStructureList) {
		if (binGenOptionPRIStructureList != null) {
			int nResultSize = binGenOptionPRIStructureList.size();
			if (nResultSize > 0) {
				Spinner spinner = UIHelper.initSpinner(context, binGenOptionPRIStructureList);
				spinner.setPrompt(t("Duration"));
				lytSpnPRIDuration.addView(spinner);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						dntOption.setFXGenOptionPRIStructure((FXGenOptionPRIStructure)parent.getSelectedItem());
						//spinner selection changed
						clearDeltaOptions();
						updateSelectedStructureReturnRate(dntOption.getFXGenOptionPRIStructure());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						dntOption.setFXGenOptionPRIStructure(null);
					}
				});
				
				if (renewOrder != null) {
					Adapter adapter = spinner.getAdapter();
					int n = adapter.getCount();
					for (int i = 0 ; i < n ; i++) {
						FXGenOptionPRIStructure structure = (FXGenOptionPRIStructure) adapter.getItem(i);
						if (structure.getnStructID() == renewOrder.getStructID()) {
							spinner.setSelection(i);
							break;
						}
					}
					
					spinner.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Empties both trigger tables and forgets the checked buttons, so no stale button can feed a
	 * later calculation.
	 */
	private void clearDeltaOptions() {
		lytPRIUpperNTLChoice.removeAllViews();
		selectedRbtnUpperNTL = null;
		lytPRILowerNTLChoice.removeAllViews();
		selectedRbtnLowerNTL = null;
	}

	/**
	 * Clears the rate and resets dntOption, then loads the plan's rates and rebuilds the trigger
	 * buttons.
	 */
	private void updateSelectedStructureReturnRate(FXGenOptionPRIStructure dntStructure) {
		dntOption.setFXGenOptionPRIPlanReturnRate(null);
		dntOption.reset();

		if (dntStructure != null) {
			new PRIReturnRateInitTask(parent, dntStructure.getnPlanID()) {
				@Override
				protected void onPostExecute(FXResponse result) {
					super.onPostExecute(result);
					if (result != null) {
						List<FXGenOptionPRIPlanReturnRate> listReturnRate = (ArrayList<FXGenOptionPRIPlanReturnRate>)result.getResponseObj();
						
						listLB = new ArrayList<>();
						mapLB = new HashMap<>();
						listUB = new ArrayList<>();
						mapUB = new HashMap<>();
						mapReturnRate = new HashMap<>();
						for(FXGenOptionPRIPlanReturnRate returnRate : listReturnRate) {
							BigDecimal numUBDelta = returnRate.getNumUBDelta();
							BigDecimal numLBDelta = returnRate.getNumLBDelta();
							// plans without both deltas are not offered as a choice
							if (numUBDelta != null && numLBDelta != null) {
								FXUBLBSeq seq = new FXUBLBSeq(returnRate.getnUBSeq(), returnRate.getnLBSeq());
								mapReturnRate.put(seq, returnRate);
								
								if (!listLB.contains(returnRate.getnLBSeq())) {
									listLB.add(returnRate.getnLBSeq());
									mapLB.put(returnRate.getnLBSeq(), returnRate);
								}
								if (!listUB.contains(returnRate.getnUBSeq())) {
									listUB.add(returnRate.getnUBSeq());
									mapUB.put(returnRate.getnUBSeq(), returnRate);
								}
							}
						}
						Collections.sort(listLB);
						Collections.sort(listUB);
						
						// Three buttons per row: five lower sequences give rows of 3 and 2.
						final int nColNum = 3;
						TableRow tr = null;
						int i = 0;
						for(Integer lbSeq : listLB) {
							FXGenOptionPRIPlanReturnRate returnRate = mapLB.get(lbSeq);

							final GESRadioButton rbDelta = new GESRadioButton(parent);
							rbDelta.setTag(lbSeq);
							rbDelta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
									rbtnLowerNTL_Click((GESRadioButton) compoundButton);
								}
							});
							// The label is the lower delta passed through roundHalfDown with the
							// row's decimals; upper labels get a + sign.
							rbDelta.setText(DecimalHelper.roundHalfDown(returnRate.getNumLBDelta(), returnRate.getnDecimal()).toString());
							if (i++ % nColNum == 0) {
								tr = new TableRow(parent);
								lytPRILowerNTLChoice.addView(tr);
							}
							tr.addView(rbDelta);
						}
						i = 0;
						for(Integer ubSeq : listUB) {
							FXGenOptionPRIPlanReturnRate returnRate = mapUB.get(ubSeq);

							final GESRadioButton rbDelta = new GESRadioButton(parent);
							rbDelta.setTag(ubSeq);
							rbDelta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
									rbtnUpperNTL_Click((GESRadioButton) compoundButton);
								}
							});
							rbDelta.setText("+" + DecimalHelper.roundHalfDown(returnRate.getNumUBDelta(), returnRate.getnDecimal()).toString());
							if (i++ % nColNum == 0) {
								tr = new TableRow(parent);
								lytPRIUpperNTLChoice.addView(tr);
							}
							tr.addView(rbDelta);
						}
						// Checking the first button fires its listener, which records the
						// selection; the rate is set only after both sides are checked.
						if (lytPRIUpperNTLChoice.getChildCount() > 0) {
							tr = (TableRow) lytPRIUpperNTLChoice.getChildAt(0);
							if (tr.getChildCount() > 0) {
								((GESRadioButton) tr.getChildAt(0)).setChecked(true);
							}
						}
						if (lytPRILowerNTLChoice.getChildCount() > 0) {
							tr = (TableRow) lytPRILowerNTLChoice.getChildAt(0);
							if (tr.getChildCount() > 0) {
								((GESRadioButton) tr.getChildAt(0)).setChecked(true);
							}
						}

						// Triggers and rate are then computed for the defaults, and interest too
						// when an amount has been entered.
						updateInvestmentPlanData(true);
						updateInvestmentPlanData(false);
						updateInvestmentPlanReturnRate();
						
						if (etPRIInvestmentAmount.getText().length() > 0) {
							updateExpectedInterest();
						}
						// From now on quote pushes also move the triggers.
						bPRIInitCompleted = true;
					}
				}
			}.execute();
		}
	}
	
	private void initBinGenOptionPlanSpinner(Context context , Spinner spTenor, List<FXGenOptionSTBPlanReturnRate> binGenOptionPlanList) {
		if (binGenOptionPlanList != null) {
			int nResultSize = binGenOptionPlanList.size();
			if (nResultSize > 0) {
				// Keyed by seconds and strategy, with each tenor listed once as, e.g., 60s.
				dictOptionPlan = new HashMap<FXOptionPlanKey, FXGenOptionSTBPlanReturnRate>();
				ArrayList<FXGenOptionSTBTimeSpan> timeSpanList = new ArrayList<FXGenOptionSTBTimeSpan>();
				// the last plan in the list is left out
				for(int i = 0 ; i < nResultSize-1 ; i++) {
					FXGenOptionSTBPlanReturnRate binOptionPlan = binGenOptionPlanList.get(i);
					int nTotalSeconds = binOptionPlan.getnTotalSeconds();
					int nStrategy = binOptionPlan.getnStrategy();
					dictOptionPlan.put(new FXOptionPlanKey(nTotalSeconds, nStrategy), binOptionPlan);
					FXGenOptionSTBTimeSpan binTimeSpan = new FXGenOptionSTBTimeSpan(nTotalSeconds, nTotalSeconds + "s");
					if(!timeSpanList.contains(binTimeSpan)) timeSpanList.add(binTimeSpan);
				}
				Spinner spinner = UIHelper.initSpinner(context, timeSpanList);
				spinner.setPrompt(t("Option - Tenor"));
				lytSpnTenor.addView(spinner);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						synchronized (thisLock) {
							binSelectedTenor = (FXGenOptionSTBTimeSpan) parent.getSelectedItem();
							
							//when spinner selection changed, update the ExpiryTime
							if (AppContext.getServerProperties().isSTBShowFullTenor()) {
								calExpiryTimeWithServerTimeZone = m_feControlMgr.getCurrentServerTime();
								int currentTimeSec = calExpiryTimeWithServerTimeZone.get(Calendar.SECOND);
								calExpiryTimeWithServerTimeZone.set(Calendar.MILLISECOND, 0);
								calExpiryTimeWithServerTimeZone.set(Calendar.SECOND, 0);
								calExpiryTimeWithServerTimeZone.add(Calendar.SECOND, (currentTimeSec / 30 * 30) + binSelectedTenor.getnTotalSeconds());
								
								Calendar calExpiryTimeWithLocalTimeZone = Calendar.getInstance();
								calExpiryTimeWithLocalTimeZone.setTimeInMillis(calExpiryTimeWithServerTimeZone.getTimeInMillis());
								TimeZone currentTimeZone = TimeZone.getDefault();
								calExpiryTimeWithLocalTimeZone.add(Calendar.MILLISECOND, currentTimeZone.getOffset(new Date().getTime()) - (int) ac.getUserInfo().getServerGMT());
								Date dtExpiryTimeWithLocalTimeZone = calExpiryTimeWithLocalTimeZone.getTime();
								tvExpiryDateValue.setText(FEConst.clientTimeFormat.format(dtExpiryTimeWithLocalTimeZone));
							}
							
							// Then the return rate and expiry are computed for the new tenor.
							generateOutputByInputtedTenorAndAction();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { binSelectedTenor = null; }
				});
			}
		}
	}

	/**
	 * Call and put clicks set the strategy, then redo the rate and the expiry.
	 */
	public void rbtnCall_Click(View v) {
		selectedStrategy = 0;
		generateOutputByInputtedTenorAndAction();
	}
	
	public void rbtnPut_Click(View v) {
		selectedStrategy = 1;
		generateOutputByInputtedTenorAndAction();
	}
	
	/**
	 * Order matters: getReturnRate sets selectedOptionPlan, which calculateExpiryTime needs.
	 */
	private void generateOutputByInputtedTenorAndAction() {
		getReturnRate();
		calculateExpiryTime();
	}

	/**
	 * Ticks may come from another thread; the work runs on the UI thread because it updates views.
	 */
	@Override
	public void OnTimerSecondUpdated(Date serverTime, Date localTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				calculateExpiryTime();
			}
		});
	}

	/**
	 * Looks up the row for tenor and strategy; with no row, the rate, expiry and countdown are
	 * cleared.
	 */
	private void getReturnRate() {
		if (binSelectedTenor != null) {
			synchronized (thisLock) {
				selectedOptionPlan = dictOptionPlan.get(new FXOptionPlanKey(binSelectedTenor.getnTotalSeconds(),selectedStrategy));
				if (selectedOptionPlan != null) {
					if (binOption.getBinReturnRate() != selectedOptionPlan) {
						binOption.setBinReturnRate(selectedOptionPlan);
						// The rate is shown minus 100 as a percentage, e.g. 185 shows 85%; the
						// reference check skips redisplay for the same row.
						tvReturnRateValue.setText(DecimalHelper.toPercentageFormat(selectedOptionPlan.getNumReturnRate().add(new BigDecimal("-100")), selectedOptionPlan.getnReturnRateDecimal(), true));
					}
				}
				else {
					binOption.setBinReturnRate(null);
					remainingSec = 0;
					tvExpiryDateValue.setText(null);
					tvReturnRateValue.setText(null);
				}
			}
		}
	}

	/**
	 * Recomputes the expiry on each tick and enables submit unless the remaining time is inside
	 * the disallow window.
	 */
	private void calculateExpiryTime() {
		synchronized (thisLock) {
			if (selectedOptionPlan != null) {
				dtStartTime = m_feControlMgr.getCurrentServerTime();
				int selectedTimeSpan = binSelectedTenor.getnTotalSeconds();
				TimeZone currentTimeZone = TimeZone.getDefault();
				int currentTimeSec = dtStartTime.get(Calendar.SECOND);
				boolean isSTBShowFullTenor = AppContext.getServerProperties().isSTBShowFullTenor();
				
				//used when isSTBShowFullTenor = false (不註明秒數)、isSTBShowFullTenor = true 但到期時間已過尚未重新選tenor
				if (!isSTBShowFullTenor || dtStartTime.compareTo(calExpiryTimeWithServerTimeZone) >= 0) {
					calExpiryTimeWithServerTimeZone = (Calendar) dtStartTime.clone();
					calExpiryTimeWithServerTimeZone.set(Calendar.MILLISECOND, 0);
					calExpiryTimeWithServerTimeZone.set(Calendar.SECOND, 0);
					// Without full tenor the expiry moves every tick: 10:15:47 with 60 s gives
					// 10:16:30.
					calExpiryTimeWithServerTimeZone.add(Calendar.SECOND, (currentTimeSec / 30 * 30) + selectedTimeSpan);
					
					Calendar calExpiryTimeWithLocalTimeZone = Calendar.getInstance();
					calExpiryTimeWithLocalTimeZone.setTimeInMillis(calExpiryTimeWithServerTimeZone.getTimeInMillis());
					calExpiryTimeWithLocalTimeZone.add(Calendar.MILLISECOND, currentTimeZone.getOffset(new Date().getTime()) - (int) ac.getUserInfo().getServerGMT());
					Date dtExpiryTimeWithLocalTimeZone = calExpiryTimeWithLocalTimeZone.getTime();
					tvExpiryDateValue.setText(FEConst.clientTimeFormat.format(dtExpiryTimeWithLocalTimeZone));
					
					// on a 30-second boundary the expiry time rolls over
					if (currentTimeSec % 30 <= 0) {
						// disable submitting and refresh the return rate
						btnSubmit.setEnabled(false);
						getReturnRate();
						return;
					}
				}
				// Remaining time runs to the expiry with full tenor, otherwise to the next
				// 30-second boundary; at second 47 that is 30 + 30 − 47 = 13.
				if (isSTBShowFullTenor) {
					remainingSec = (int) ((calExpiryTimeWithServerTimeZone.getTimeInMillis() - dtStartTime.getTimeInMillis()) / 1000);
				}
				else remainingSec = (currentTimeSec / 30 * 30) + 30 - currentTimeSec;
				// Submit is disabled when remaining is below the plan's disallow time, or below
				// the before-cut second when that is null; e.g. limit 10 with remaining 8 disables
				// it.
				if (((selectedOptionPlan.getnDisallowTime() != null && remainingSec < selectedOptionPlan.getnDisallowTime().intValue())
					|| (selectedOptionPlan.getnDisallowTime() == null && remainingSec < selectedOptionPlan.getnDisallowBeforeCutTimeSecond()))) {
					btnSubmit.setEnabled(false);
				}
				else btnSubmit.setEnabled(true);
			}
		}
	}
	//---------------------------------------------------------------------------------------------

    private void calculateTargetReturn() {
        try {
            String sInvestmentAmount = etInvestmentAmount.getText().toString();
            // validate the number format
            Double.parseDouble(sInvestmentAmount);

            BigDecimal numInvestmentAmount = new BigDecimal(sInvestmentAmount);

            // calculate target return
            BigDecimal numTargetReturn = numInvestmentAmount.multiply(DecimalHelper.roundHalfDown(selectedOptionPlan.getNumReturnRate(), selectedOptionPlan.getnReturnRateDecimal())).divide(new BigDecimal("100")).subtract(numInvestmentAmount);

            numTargetReturn = DecimalHelper.roundHalfDown(numTargetReturn, m_feControlMgr.getBranchCurrency().getCalcDecimal());

            tvTargetReturnValue.setText(numTargetReturn.toString());

        } catch (NumberFormatException ne) {
            // ignore
        }
    }

    /**
     * Fills a missing bid or ask from the quote, then shows the chosen side's trigger computed
     * from its delta.
     */
    private void updateInvestmentPlanData(boolean bUpper) {
        if (dntOption.getNumBidValue() == null) {
            dntOption.setNumBidValue(new BigDecimal(quote.getBid()));
        }

        if (dntOption.getNumAskValue() == null) {
            dntOption.setNumAskValue(new BigDecimal(quote.getAsk()));
        }

        if ((dntOption.getNumBidValue() != null) && (dntOption.getNumAskValue() != null)) {
            if (bUpper) {
                if (selectedRbtnUpperNTL != null) {
                    FXGenOptionPRIPlanReturnRate returnRate = mapUB.get(selectedRbtnUpperNTL.getTag());
                    BigDecimal delta = returnRate.getNumUBDelta();
                    tvPRIUpperNTLValue.setText(dntOption.calculateHiTriggerValue(delta).toString());
                }
            } else {
                if (selectedRbtnLowerNTL != null) {
                    FXGenOptionPRIPlanReturnRate returnRate = mapLB.get(selectedRbtnLowerNTL.getTag());
                    BigDecimal delta = returnRate.getNumLBDelta();
                    tvPRILowerNTLValue.setText(dntOption.calculateLoTriggerValue(delta).toString());
                }
            }
        }
    }

    /**
     * Both triggers must be chosen with positive sequences; the pair selects the rate, or N/A when
     * that rate is null.
     */
    private void updateInvestmentPlanReturnRate() {

        if ((selectedRbtnUpperNTL != null) && (selectedRbtnLowerNTL != null)) {
            int nUBSeq = (Integer)selectedRbtnUpperNTL.getTag();
            int nLBSeq = (Integer)selectedRbtnLowerNTL.getTag();

            if ((nUBSeq > 0) && (nLBSeq > 0)) {
                FXUBLBSeq fxublbSeq = new FXUBLBSeq(nUBSeq, nLBSeq);
                FXGenOptionPRIPlanReturnRate selectedReturnRate = mapReturnRate.get(fxublbSeq);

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
     * Shows the expected interest with a $ sign, or blank when no rate is chosen.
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
     * Loads plans for the current option type: vanilla, or binary for long-term binary.
     */
    private void prepareOptionSelectedOptions() {
        int nOptionType;

        if (isVanilla) {
            nOptionType = FXGenOptionPlan.N_VANILLA;
        } else {
            nOptionType = FXGenOptionPlan.N_BINARY;
        }

        updatePlanList(quote.getMarketCode(), nOptionType);
    }

    //region Private Method Section

    private void initOptionPlanExpiryDateSpinner(Context context, List<FXGenOptionPlan> expiryDates) {
        boolean setClientListener = false;

        if (spnExpiryDate == null) {
            spnExpiryDate = UIHelper.initSpinner(context, (List)expiryDates);
            spnExpiryDate.setPrompt(t("Option - Expiry Date"));
            lytSpnOptionExpiryDate.addView(spnExpiryDate);
            setClientListener = true;
        } else {
            ArrayAdapter adptr = (ArrayAdapter)spnExpiryDate.getAdapter();
            adptr.clear();

            if (expiryDates.size() > 0) {
                adptr.addAll(expiryDates);
                spnExpiryDate.setSelection(0);
            }
            adptr.notifyDataSetChanged();
        }


        if(setClientListener){
            spnExpiryDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // -1 lets updateStrikeList pick the side: buy if the plan supports it, else
                    // sell.
                    nOptionSelectedSide = -1;
                    selectedGenOptionPlan = (FXGenOptionPlan)parent.getSelectedItem();
                    updateStrikeList();

                    if(isVanilla)
                        updateDeliveryList();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    selectedGenOptionPlan = null;
                }
            });
        }
    }

    /**
     * Same lazy create-then-refill pattern for the delivery type spinner.
     */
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

    /**
     * Shows the sides the plan allows, picks a default side after a plan change and rebuilds the
     * strike table.
     */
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
            FXClientProductParam cpp = this.m_feControlMgr.getProductParam((String) spnClient.getSelectedItem(), nMarketCode);
            QuotePriceUpdate update = (QuotePriceUpdate)this.m_feControlMgr.getQSManager().getFullQuotePriceUpdateMap().get(cpp.getQSDescription());
            boolean isBid = ((rbtnOptionBuy.isChecked()) && (rbtnOptionCall.isChecked())) || ((rbtnOptionSell.isChecked()) && (rbtnOptionPut.isChecked()));
            // The base uses bid or ask by the same rule as updateQuoteItem; it is null without a
            // full-quote entry, and the labels then show NA.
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
                // The level is 1 + percent / 100: -1 gives 0.99, 2 gives 1.02. Dividing by 100
                // always terminates, so the exact divide cannot throw.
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
            // Both lists are replaced together so updateQuoteItem's indexes stay aligned.
            this.genOptioinStrikeLeveList = strikeLevelList;
            this.genOptionStrikeButtonList = strikeButton;

            if (update != null) {
                // Seeds lastQuotePrice so pricing can run before the next push.
                this.lastQuotePrice = new ProductQuote(update);
            }
            // The old premium and payout belong to the old strikes, so they are cleared.
            tvOptionOptionQuoteValue.setText(null);
            tvOptionPayoutRateValue.setText(null);
        } else {
            lytOptionStrikeChoice.removeAllViews();
            selectedRbtnStrike = null;
            this.genOptioinStrikeLeveList.clear();
            this.genOptionStrikeButtonList.clear();
            tvOptionOptionQuoteValue.setText(null);
            tvOptionPayoutRateValue.setText(null);
        }
    }

    /**
     * Loads plans in the background. On failure it empties the old list before refreshing the
     * spinner, or returns if no list was ever loaded.
     */
    private void updatePlanList(int nMarketCode, int nOptionType) {
        new OptionInitTask(this.parent, nMarketCode, nOptionType, (String) spnClient.getSelectedItem())
        {
            protected void onPostExecute(FXResponse result) {
                super.onPostExecute(result);

                if (result == null){
                    if (OpenOrder.this.genOptionPlanList == null) {
                        return;
                    }
                    OpenOrder.this.genOptionPlanList.clear();
                }else{
                    OpenOrder.this.genOptionPlanList = (ArrayList)result.getResponseObj();
                    for (int i = 0; i < OpenOrder.this.genOptionPlanList.size(); i++){
                        FXGenOptionPlan genOptionPlan = OpenOrder.this.genOptionPlanList.get(i);
                        // The display name is built from type, period and duration.
                        genOptionPlan.sDisplayName = OrderHelper.getOptionExpiryPeriodDesc(genOptionPlan.getnOptionType(), genOptionPlan.getnPeriod(), genOptionPlan.getnPeriodDuration(), genOptionPlan.getsDurationType(), true);
                    }
                }

                OpenOrder.this.initOptionPlanExpiryDateSpinner(OpenOrder.this.parent, OpenOrder.this.genOptionPlanList);
            }

        }.execute(new Void[0]);
    }

    /**
     * Supported delivery type -1 offers both, 0 position settle only, 1 cash only; any other value
     * offers none.
     */
    private void updateDeliveryList() {
        int selectedPlanIndex = spnExpiryDate.getSelectedItemPosition();
        List deliveryTypeList = new ArrayList();

        if ((selectedPlanIndex > -1) && (genOptionPlanList.size() > selectedPlanIndex)) {
            FXGenOptionPlan selectedPlan = genOptionPlanList.get(selectedPlanIndex);
            int nSupportedDeliveryType = selectedPlan.getnSupportedDeliveryType();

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

    /**
     * Checks only the button whose label equals the entered strike text exactly; every other
     * button is unchecked.
     */
    private void updateStrikeButtonStatus(){
        for (GESRadioButton strikeButton:genOptionStrikeButtonList){
            String sStrike = strikeButton.getText().toString();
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

    /**
     * Requests the premium for the current side, strategy, plan, strike and amount. get() holds
     * the caller until the call is done; errors are only logged.
     */
    private void updateOptionPricing() {

        if ((selectedGenOptionPlan != null) && (lastQuotePrice != null)) {
            try {
                int nMarketCode = quote.getMarketCode();
                FXClientProductParam cpp = this.m_feControlMgr.getProductParam((String)spnClient.getSelectedItem(), nMarketCode);
                int nContractSize = cpp.getContractSize();
                int nOptionType;
                BigDecimal numAmount;

                if (isVanilla) {
                    nOptionType = FXGenOptionPlan.N_VANILLA;
                } else {
                    nOptionType = FXGenOptionPlan.N_BINARY;
                }

                // The amount is computed as in btnSubmit_onClick_Option.
                if (isVanilla) {
                    if (numOptionLotSize != null) {
                        numAmount = numOptionLotSize.multiply(new BigDecimal(nContractSize + ""));
                    } else {
                        numAmount = new BigDecimal("0");
                    }
                } else if ((isLongTermBinary) && (numOptionInvestmentAmount != null)) {
                    numAmount = numOptionInvestmentAmount;
                } else {
                    numAmount = new BigDecimal("0");
                }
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

	/**
	 * Side and strategy clicks rebuild the strikes, because the base switches between bid and ask.
	 */
	public void rbtnOptionBuy_Click(View v) {
		nOptionSelectedSide = 0;
		updateStrikeList();
	}

	public void rbtnOptionSell_Click(View v) {
		nOptionSelectedSide = 1;
		updateStrikeList();
	}

	public void rbtnOptionCall_Click(View v) {
		nOptionSelectedStrategy = 0;
		updateStrikeList();
	}

	public void rbtnOptionPut_Click(View v) {
		nOptionSelectedStrategy = 1;
		updateStrikeList();
	}

	/**
	 * Premium is shown as an absolute value rounded down; payout is shown minus 100, rounded down,
	 * e.g. 178.456 at 2 decimals shows 78.45%.
	 */
	private void updateOptionPrice(FXGenOptionPricing genOptionPricing) {
		if (genOptionPricing != null) {
			tvOptionOptionQuoteValue.setText(DecimalHelper.toStringFormat(genOptionPricing.getNumOptPremium().abs(), genOptionPricing.getnDecimal(), BigDecimal.ROUND_DOWN));
			if (isLongTermBinary) {
				tvOptionPayoutRateValue.setText(DecimalHelper.toPercentageFormat(DecimalHelper.roundDecimal(genOptionPricing.getNumPayoutRate().subtract(new BigDecimal("100")), selectedGenOptionPlan.getnReturnRateDecimal(), BigDecimal.ROUND_DOWN), selectedGenOptionPlan.getnReturnRateDecimal(), true));
			}
		} else {
			tvOptionOptionQuoteValue.setText(t("Failed to get option detail, retrying..."));
			tvOptionPayoutRateValue.setText(null);
		}
	}

	/**
	 * Radio exclusivity is handled by hand; unchecking the old button fires its listener, which
	 * returns at once. The label is parsed into the strike spinner and then priced.
	 */
	private void rbtnStrike_Click(GESRadioButton rbtn) {
		if (rbtn.isChecked()) {
			if (selectedRbtnStrike != null && selectedRbtnStrike != rbtn) {
				selectedRbtnStrike.setChecked(false);
			}
			selectedRbtnStrike = rbtn;
			String sSelectedStrike = selectedRbtnStrike.getText().toString();
			BigDecimal numSelectedStrike = new BigDecimal(sSelectedStrike);
			spnOptionStrike.setValue(numSelectedStrike);
			updateOptionPricing();
		}
	}

	/**
	 * Upper and lower trigger clicks record the new choice and recompute.
	 */
	private void rbtnUpperNTL_Click(GESRadioButton rbtn) {
		if (rbtn.isChecked()) {
			if (selectedRbtnUpperNTL != null && selectedRbtnUpperNTL != rbtn) {
				selectedRbtnUpperNTL.setChecked(false);
			}
			selectedRbtnUpperNTL = rbtn;
			calculatePRIInvestmentAndInterest(true);
		}
	}

	private void rbtnLowerNTL_Click(GESRadioButton rbtn) {
		if (rbtn.isChecked()) {
			if (selectedRbtnLowerNTL != null && selectedRbtnLowerNTL != rbtn) {
				selectedRbtnLowerNTL.setChecked(false);
			}
			selectedRbtnLowerNTL = rbtn;
			calculatePRIInvestmentAndInterest(false);
		}
	}

	/**
	 * Trigger first, then rate, then interest when an amount has been entered.
	 */
	private void calculatePRIInvestmentAndInterest(boolean bUpper) {
		updateInvestmentPlanData(bUpper);
		updateInvestmentPlanReturnRate();
		if (etPRIInvestmentAmount.getText().length() > 0) {
			updateExpectedInterest();
		}
	}

	/**
	 * Sends a long-term binary order in the background and turns the reply into a dialog or a
	 * finish.
	 */
	private class OpenLongTermBinaryOrderTask extends ASAsyncTask {
		private Throwable t;
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		private final int nStrategy;
		private final BigDecimal nOrderSize;
		private final BigDecimal numSpotReference;
		private final int nPlanID;
		private final BigDecimal numSpreadReference;
		private final int nSide;
		private final BigDecimal numStrike;
		private final BigDecimal numPremium;
		private final BigDecimal numSettlementAmount;
		private final BigDecimal numDelta;
		private final BigDecimal numVega;
		private final BigDecimal numVol;
		private final Timestamp dtExpiryTrade;
		private final int nCutTime;
		private final BigDecimal numPayoutRate;
		private final BigDecimal numOptPremiumRaw;
		private final BigDecimal numPrice;
		private final BigDecimal numMarkupPct1;
		private final BigDecimal numMarkupPct2;
		private final BigDecimal numMarkupPct3;
		private final BigDecimal numExchangeRate1;
		private final BigDecimal numExchangeRate2;
		
		public OpenLongTermBinaryOrderTask(int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nStrategy, BigDecimal nOrderSize, BigDecimal numSpotReference, int nPlanID, BigDecimal numSpreadReference, int nSide, BigDecimal numStrike, BigDecimal numPremium, BigDecimal numSettlementAmount, BigDecimal numDelta, BigDecimal numVega, BigDecimal numVol, Date dtExpiryTrade, int nCutTime, BigDecimal numPayoutRate, BigDecimal numOptPremiumRaw, BigDecimal numPrice, BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, BigDecimal numMarkupPct3, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) {
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.nStrategy = nStrategy;
			this.nOrderSize = nOrderSize;
			this.numSpotReference = numSpotReference;
			this.nPlanID = nPlanID;
			this.numSpreadReference = numSpreadReference;
			this.nSide = nSide;
			this.numStrike = numStrike;
			this.numPremium = numPremium;
			this.numSettlementAmount = numSettlementAmount;
			this.numDelta = numDelta;
			this.numVega = numVega;
			this.numVol = numVol;
			this.dtExpiryTrade = new Timestamp(dtExpiryTrade.getTime());
			this.nCutTime = nCutTime;
			this.numPayoutRate = numPayoutRate;
			this.numOptPremiumRaw = numOptPremiumRaw;
			this.numPrice = numPrice;
			this.numMarkupPct1 = numMarkupPct1;
			this.numMarkupPct2 = numMarkupPct2;
			this.numMarkupPct3 = numMarkupPct3;
			this.numExchangeRate1 = numExchangeRate1;
			this.numExchangeRate2 = numExchangeRate2;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				response = ac.getTradeMgr().openBinaryOrder(nBranchCode, sClientCode, bAgent, nMarketCode, nStrategy, nOrderSize, numSpotReference, nPlanID, numSpreadReference, nSide, numStrike, numPremium, numSettlementAmount, numDelta, numVega, numVol, dtExpiryTrade, nCutTime, numPayoutRate, numOptPremiumRaw, numPrice, numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2);
			} catch (Throwable t) {
				this.t = t;
			}

			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t("Long Term Binary Order Submission"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();
			// An exception shows an error dialog. A null result or another reply type shows
			// nothing once the progress dialog is hidden.
			if (t != null) {
				Log.e("OpenOrder", "Error in OpenLongTermBinaryOrderTask", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				final String title = t("Add Binary Option Reply");
				if (result.getObjType().equals("GenOptionOrderReply")) {
					GenOptionOrderReply reply = (GenOptionOrderReply)result.getResponseObj();
					try {
						FXGeneralOptionStatusType status = (reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null);
						final String sSuccessMessage = (status != null ? RS.T(status.getsDesc()) : "");
						boolean isFailEither = false;
						boolean isPendingEither = false;

						// Reply 1 means success, and a missing processed date means pending. With
						// a single reply the Either flags equal these values.
						final boolean isFail = (reply.getnReply().intValue() != 1);
						final String message = (!isFail ? sSuccessMessage : RS.T(reply.getsMessage()));
						final boolean isPending = (reply.getDtProcessed() == null);

						if (!isFailEither && isFail) {
							isFailEither = true;
						}

						if (!isPendingEither && isPending) {
							isPendingEither = true;
						}

						final boolean isPendingFinal = isPendingEither;
						final boolean isFailFinal = isFailEither;

						// A dialog appears for failures that are not pending, or when the server
						// asks for one; otherwise the screen finishes. OK after success closes it
						// and, if pending, opens PendingPosition with type 8.
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										if (!isFailFinal) {
											OpenOrder.this.finish();
											// If Pending, GoTo Pending Position
											if (isPendingFinal) {
												Intent i = new Intent(parent, PendingPosition.class);
												i.putExtra("nDefaultOrderType", 8);
												parent.startChildActivity(PendingPosition.class.getName(), i);
											}
										}
									}
								}
							}).show();
						} else {
							OpenOrder.this.finish();
						}

					} catch (Exception e) {
						new AlertDialog.Builder(parent).setTitle(title).setMessage(t("Error when submit order")).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				}
			}
		}
	}
	
	/**
	 * Same as the long-term task, but for vanilla with a delivery type; a pending order opens type
	 * 2.
	 */
	private class OpenVanillaOrderTask extends ASAsyncTask {
		private Throwable t;
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		private final int nStrategy;
		private final BigDecimal nOrderSize;
		private final BigDecimal numSpotReference;
		private final int nPlanID;
		private final BigDecimal numSpreadReference;
		private final int nDeliveryType;
		private final int nSide;
		private final BigDecimal numStrike;
		private final BigDecimal numPremium;
		private final BigDecimal numSettlementAmount;
		private final BigDecimal numDelta;
		private final BigDecimal numVega;
		private final BigDecimal numVol;
		private final Timestamp dtExpiryTrade;
		private final int nCutTime;
		private final BigDecimal numOptPremiumRaw;
		private final BigDecimal numPrice;
		private final BigDecimal numMarkupPct1;
		private final BigDecimal numMarkupPct2;
		private final BigDecimal numMarkupPct3;
		private final BigDecimal numExchangeRate1;
		private final BigDecimal numExchangeRate2;
		
		public OpenVanillaOrderTask(int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nStrategy, BigDecimal nOrderSize, BigDecimal numSpotReference, int nPlanID, BigDecimal numSpreadReference, int nDeliveryType, int nSide, BigDecimal numStrike, BigDecimal numPremium, BigDecimal numSettlementAmount, BigDecimal numDelta, BigDecimal numVega, BigDecimal numVol, Date dtExpiryTrade, int nCutTime, BigDecimal numOptPremiumRaw, BigDecimal numPrice, BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, BigDecimal numMarkupPct3, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) {
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.nStrategy = nStrategy;
			this.nOrderSize = nOrderSize;
			this.numSpotReference = numSpotReference;
			this.nPlanID = nPlanID;
			this.numSpreadReference = numSpreadReference;
			this.nDeliveryType = nDeliveryType;
			this.nSide = nSide;
			this.numStrike = numStrike;
			this.numPremium = numPremium;
			this.numSettlementAmount = numSettlementAmount;
			this.numDelta = numDelta;
			this.numVega = numVega;
			this.numVol = numVol;
			this.dtExpiryTrade = new Timestamp(dtExpiryTrade.getTime());
			this.nCutTime = nCutTime;
			this.numOptPremiumRaw = numOptPremiumRaw;
			this.numPrice = numPrice;
			this.numMarkupPct1 = numMarkupPct1;
			this.numMarkupPct2 = numMarkupPct2;
			this.numMarkupPct3 = numMarkupPct3;
			this.numExchangeRate1 = numExchangeRate1;
			this.numExchangeRate2 = numExchangeRate2;
		}
		
		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				response = ac.getTradeMgr().openVanillaOrder(nBranchCode, sClientCode, bAgent, nMarketCode, nStrategy, nOrderSize, numSpotReference, nPlanID, numSpreadReference, nDeliveryType, nSide, numStrike, numPremium, numSettlementAmount, numDelta, numVega, numVol, dtExpiryTrade, nCutTime, numOptPremiumRaw, numPrice, numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2);
			} catch (Throwable t) {
				this.t = t;
			}
			
			return response;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t("Vanilla Order Submission"), null, null);
		}
		
		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();
			if (t != null) {
				Log.e("OpenOrder", "Error in OpenVanillaOrderTask", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				final String title = t("Add General Option Reply");
				if (result.getObjType().equals("GenOptionOrderReply")) {
					GenOptionOrderReply reply = (GenOptionOrderReply)result.getResponseObj();
					try {
						FXGeneralOptionStatusType status = (reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null);
						final String sSuccessMessage = (status != null ? RS.T(status.getsDesc()) : "");
						boolean isFailEither = false;
						boolean isPendingEither = false;
						
						final boolean isFail = (reply.getnReply().intValue() != 1);
						final String message = (!isFail ? sSuccessMessage : RS.T(reply.getsMessage()));
						final boolean isPending = (reply.getDtProcessed() == null);
						
						if (!isFailEither && isFail) {
							isFailEither = true;
						}
						
						if (!isPendingEither && isPending) {
							isPendingEither = true;
						}
						
						final boolean isPendingFinal = isPendingEither;
						final boolean isFailFinal = isFailEither;
						
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										if (!isFailFinal) {
											OpenOrder.this.finish();
											// If Pending, GoTo Pending Position
											if (isPendingFinal) {
												Intent i = new Intent(parent, PendingPosition.class);
												i.putExtra("nDefaultOrderType", 2);
												parent.startChildActivity(PendingPosition.class.getName(), i);
											}
										}
									}
								}
							}).show();
						} else {
							OpenOrder.this.finish();
						}
						
					} catch (Exception e) {
						new AlertDialog.Builder(parent).setTitle(title).setMessage(t("Error when submit order")).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				}
			}
		}
	}

	
	
	/**
	 * Fetches a premium without a progress dialog. onPostExecute is empty, so callers override it
	 * or use get(). Errors are saved in t and null is returned.
	 */
	private class OptionPricingTask extends ASAsyncTask {
		
		private static final String tag = "OptionPricingTask";
		private final Context context;
		private final int nBranchCode;
		private final int nMarketCode;
		private final int nOptionType;
		private final int nSide; 
		private final int nStrategy; 
		private final Date dtExpiryDate;
		private final BigDecimal numMarketBid;
		private final BigDecimal numMarketAsk;
		private final BigDecimal numStrike;
		private final BigDecimal numTrigger;
		private final BigDecimal numHiTrigger;
		private final BigDecimal numLoTrigger;
		private final BigDecimal numAmount;
		private final int nCutTime;
		private final String sClientCode;
		private final int nPlanID;
		private final boolean bSettle;
		private Throwable t; 
		
		public OptionPricingTask(Context context, int nBranchCode , int nMarketCode, int nOptionType, int nSide,
									int nStrategy, Date dtExpiryDate, BigDecimal numMarketBid, BigDecimal numMarketAsk,
									BigDecimal numStrike, BigDecimal numTrigger, BigDecimal numHiTrigger, BigDecimal numLoTrigger,
									BigDecimal numAmount, int nCutTime, String sClientCode, int nPlanID, boolean bSettle) {
			this.context = context;
			this.nBranchCode = nBranchCode;
			this.nMarketCode = nMarketCode;
			this.nOptionType = nOptionType;
			this.nSide = nSide;
			this.nStrategy = nStrategy;
			this.dtExpiryDate = dtExpiryDate;
			this.numMarketBid = numMarketBid;
			this.numMarketAsk = numMarketAsk;
			this.numStrike = numStrike;
			this.numTrigger = numTrigger;
			this.numHiTrigger = numHiTrigger;
			this.numLoTrigger = numLoTrigger;
			this.numAmount = numAmount;
			this.nCutTime = nCutTime;
			this.sClientCode = sClientCode;
			this.nPlanID = nPlanID;
			this.bSettle = bSettle;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionPricing(nBranchCode, nMarketCode, nOptionType, nSide,
														 nStrategy, dtExpiryDate, numMarketBid, numMarketAsk,
														 numStrike, numTrigger, numHiTrigger, numLoTrigger,
														 numAmount, nCutTime, sClientCode, nPlanID, bSettle);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(FXResponse result) {}
	}

	/**
	 * Fetches plans behind a progress dialog; errors are shown, and subclasses receive null.
	 */
	private class OptionInitTask extends ASAsyncTask {
		
		private static final String tag = "OptionInitTask";
		private final Context context;
		private final int nMarketCode;
		private final int nOptionType;
		private final String sClientCode;
		private Throwable t; 
		
		public OptionInitTask(Context context, int nMarketCode, int nOptionType, String sClientCode) {
			this.context = context;
			this.nMarketCode = nMarketCode;
			this.nOptionType = nOptionType;
			this.sClientCode = sClientCode;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionPlanList(nMarketCode, nOptionType, sClientCode);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("Option Order Init"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in Option Order Init", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	/**
	 * Fetches a plan's return rates behind a progress dialog; errors are shown, and subclasses
	 * receive null.
	 */
	private class PRIReturnRateInitTask extends ASAsyncTask {
		
		private static final String tag = "PRIReturnRateInitTask";
		private final Context context;
		private final int nPlanID;
		private Throwable t; 
		
		public PRIReturnRateInitTask(Context context, int nPlanID) {
			this.context = context;
			this.nPlanID = nPlanID;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionDNTPlanReturnRateList(nPlanID);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("PRI Return Rate Loading"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in PRI Return Rate Loading", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	/**
	 * Fetches PRI structures for the market behind a progress dialog; errors are shown.
	 */
	private class PRIOrderInitTask extends ASAsyncTask {
		
		private static final String tag = "PRIOrderInitTask";
		private final Context context;
		private final int nMarketCode;
		private Throwable t; 
		
		public PRIOrderInitTask(Context context, int nMarketCode) {
			this.context = context;
			this.nMarketCode = nMarketCode;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionDNTPlanList(nMarketCode);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("PRI Init"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in PRI Order Init", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	/**
	 * Fetches short-term rates behind a progress dialog; errors are shown.
	 */
	private class ShortTermBinOrderInitTask extends ASAsyncTask {
		
		private static final String tag = "ShortTermBinOrderInitTask";
		private final Context context;
		private final int nMarketCode;
		private final int nBranchCode;
		private Throwable t; 
		
		public ShortTermBinOrderInitTask(Context context, int nMarketCode, int nBranchCode) {
			this.context = context;
			this.nMarketCode = nMarketCode;
			this.nBranchCode = nBranchCode;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				// Uses option type 12, the same as onCreate's short-term check.
				return ac.getTradeMgr().getOptionPlanReturnByTimeSpan(null, null, nMarketCode, 12, nBranchCode);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("Short Binary Init"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in Short Term Init", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	/**
	 * Sends a PRI order; nID is null for a new order. A pending order opens type 11.
	 */
	private class OpenPRIOrderTask extends ASAsyncTask {
		
		private final Long nID;
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		private final BigDecimal numOrderSize;
		private final BigDecimal numHiTrigger;
		private final BigDecimal numLoTrigger;
		private final BigDecimal numSpotReference;
		private final String sRemark;
		private final int nMaxDevRange; 
		private final int nPlanID;
		private final BigDecimal numPayoutRate;
		private final int nUBSeq;
		private final int nLBSeq;
		private final BigDecimal numSpreadReference;
		private final Timestamp tsExDate;
		private final int nCutTime;
		private Throwable t; 
		
		public OpenPRIOrderTask(Long nID, int nBranchCode , String sClientCode, boolean bAgent, int nMarketCode,
									BigDecimal numOrderSize, BigDecimal numHiTrigger, BigDecimal numLoTrigger,
									BigDecimal numSpotReference, String sRemark, int nMaxDevRange, int nPlanID, BigDecimal numPayoutRate,
									int nUBSeq, int nLBSeq, BigDecimal numSpreadReference, Date dtExDate, int nCutTime) {
			this.nID = nID;
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.numOrderSize = numOrderSize;
			this.numHiTrigger = numHiTrigger;
			this.numLoTrigger = numLoTrigger;
			this.numSpotReference = numSpotReference;
			this.sRemark = sRemark;
			this.nMaxDevRange = nMaxDevRange;
			this.nPlanID = nPlanID;
			this.numPayoutRate = numPayoutRate;
			this.nUBSeq = nUBSeq;
			this.nLBSeq = nLBSeq;
			this.numSpreadReference = numSpreadReference;
			this.tsExDate = new Timestamp(dtExDate.getTime());
			this.nCutTime = nCutTime;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().openDNTOrder(nID, nBranchCode, sClientCode, bAgent, nMarketCode,
													 numOrderSize, numHiTrigger, numLoTrigger, numSpotReference,
													 sRemark, nMaxDevRange, nPlanID, numPayoutRate, nUBSeq,
													 nLBSeq, numSpreadReference, tsExDate, nCutTime);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, OpenOrder.this.t("PRI Order Submission"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e("OpenOrder", "Error in OpenPRIOrderTask", t);
				showErrorInDialog(t, parent);
			} else if(result != null) {
				final String title = OpenOrder.this.t("Add PRI Reply");
				
				if (result.getObjType().equals("DNTOptionOrderReply")) {
					DNTOptionOrderReply reply = (DNTOptionOrderReply)result.getResponseObj();
					
					try {
						final FXGeneralOptionStatusType status = reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null;
						final String sSuccessMessage = status != null ? RS.T(status.getsDesc()) : "";
						
						final boolean isFail = reply.getnReply().intValue() != 1;
						final String message = !isFail ? sSuccessMessage : RS.T(reply.getsMessage());
						final boolean isPending = reply.getDtProcessed() == null;
						
						boolean isFailEither = false, isPendingEither = false;
						
						if (!isFailEither && isFail) isFailEither = true;
						if (!isPendingEither && isPending) isPendingEither = true;
						
						final boolean isFailFinal = isFailEither, isPendingFinal = isPendingEither;
						
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent)
									.setTitle(title)
									.setMessage(message)
									.setCancelable(false)
									.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(which == DialogInterface.BUTTON_POSITIVE && !isFailFinal) {
												finish();
												
												if (isPendingFinal) {
													Intent i = new Intent(parent, PendingPosition.class);
													i.putExtra("nDefaultOrderType", 11);
													
													parent.startChildActivity(PendingPosition.class.getName(), i);
												}
											}
										}
									})
									.show();
						} else {
							finish();
						}
					} catch (Exception e) {
						new AlertDialog.Builder(parent)
								.setTitle(title)
								.setMessage(OpenOrder.this.t("Error when submit order"))
								.setCancelable(false)
								.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
					}
				}
			}
		}
	}
	
	/**
	 * Sends a short-term binary order; the server trade date is read when the task is built.
	 */
	private class OpenShortTermBinaryOrderTask extends ASAsyncTask {
		
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		private final FXGenOptionSTBPlanReturnRate selectedBinReturnRate;
		private final BigDecimal numOrderSize;
		private final Date dtExpiryTimeAtSubmission;
		private final BigDecimal numSpotReference;
		private final BigDecimal numReturnRate;
		private final BigDecimal numSpreadReference;
		private final BigDecimal numOptPremium;
		private final Timestamp tsExDate;
		private Throwable t; 
				
		public OpenShortTermBinaryOrderTask(int nBranchCode , String sClientCode, boolean bAgent, int nMarketCode,
												FXGenOptionSTBPlanReturnRate selectedBinReturnRate, BigDecimal numOrderSize,
												Date dtExpiryTimeAtSubmission, BigDecimal numSpotReference, BigDecimal numReturnRate,
												BigDecimal numSpreadReference, BigDecimal numOptPremium) {
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.selectedBinReturnRate = selectedBinReturnRate;
			this.numOrderSize = numOrderSize;
			this.dtExpiryTimeAtSubmission = dtExpiryTimeAtSubmission;
			this.numSpotReference = numSpotReference;
			this.numReturnRate = numReturnRate;
			this.numSpreadReference = numSpreadReference;
			this.numOptPremium = numOptPremium;
			this.tsExDate = new Timestamp(ac.getUserInfo().getServerTradeDate().getTime());
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {				
				// Expiry goes as hours × 100 + minutes, plus the seconds separately: 10:16:30
				// gives 1016 and 30, with Date getters reading the default time zone.
				return ac.getTradeMgr().openBinOrder(nBranchCode, sClientCode, bAgent, nMarketCode,
													 selectedBinReturnRate.getnStrategy(), numOrderSize, dtExpiryTimeAtSubmission.getHours()*100+dtExpiryTimeAtSubmission.getMinutes(),
													 numSpotReference, selectedBinReturnRate.getnPlanID(), numReturnRate,
													 numSpreadReference, dtExpiryTimeAtSubmission.getSeconds(),
													 selectedBinReturnRate.getnTotalSeconds(), numOptPremium, tsExDate);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			final String title = selectedBinReturnRate.getnStrategy()==0?"Call":"Put";
			showProgressDialog(parent, OpenOrder.this.t(title), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e("OpenOrder", "Error in OpenShortTermBinaryOrderTask", t);
				showErrorInDialog(t, parent);
			} else if(result != null) {
				final String title = OpenOrder.this.t("Add Binary Option Reply");
				
				if (result.getObjType().equals("GenOptionOrderReply")) {
					GenOptionOrderReply reply = (GenOptionOrderReply)result.getResponseObj();
					
					try {
						final int nReply = reply.getnReply();
						final FXGeneralOptionStatusType status = reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null;
						final String sSuccessMessage = status != null ? RS.T(status.getsDesc()) : "";
						final boolean isFail = reply.getnReply().intValue() != 1;
						final String message = !isFail ? sSuccessMessage : RS.T(reply.getsMessage());
						final boolean isPending = reply.getDtProcessed() == null;
						
						boolean isFailEither = false, isPendingEither = false;
						
						if (!isFailEither && isFail) isFailEither = true;
						if (!isPendingEither && isPending) isPendingEither = true;
						
						final boolean isFailFinal = isFailEither, isPendingFinal = isPendingEither;
						
						// Reply 810 reloads the plans while the dialog shows.
						if(nReply == 810) {
							prepareSelectedOptions();
						}
						
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent)
									.setTitle(title)
									.setMessage(message)
									.setCancelable(false)
									.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(which == DialogInterface.BUTTON_POSITIVE && !isFailFinal) {
												finish();
												
												if (isPendingFinal) {
													Intent i = new Intent(parent, PendingPosition.class);
													i.putExtra("nDefaultOrderType", 12);
													
													parent.startChildActivity(PendingPosition.class.getName(), i);
												}
											}
										}
									})
									.show();
						} else {
							finish();
						}
					} catch (Exception e) {
						new AlertDialog.Builder(parent)
								.setTitle(title)
								.setMessage(OpenOrder.this.t("Error when submit order"))
								.setCancelable(false)
								.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
					}
				}
			}
		}
	}

	/**
	 * Batch task: the client and size lists are copied into parallel arrays.
	 */
	private class OpenOrdersTask extends ASAsyncTask {
		private final int nOrderOpenType;
		private final String sProductName;
		private final String[] sClientCode;
		private final BigDecimal[] nSize;
		private final OrderSide nSide;
		private final String sRefID;
		private final BigDecimal numPrice;
		private final BigDecimal numLimitPrice;
		private final BigDecimal numStopPrice;
		private final int nPriceDev;
		private final PriceType nPriceType;
		private final LimitType nLimitType;
		private final BigDecimal numTakeProfit;
		private final BigDecimal numStopLoss;
		private Throwable t;

		public OpenOrdersTask(final int nOrderOpenType,
				final String sProductName, final ArrayList<BigDecimal> nSize,
				final OrderSide nSide, final ArrayList<String> sClientCode,
				final String sRefID, final BigDecimal numPrice,
				final BigDecimal numLimitPrice,
				final BigDecimal numStopPrice,
				final int nPriceDev, final PriceType nPriceType,
				final LimitType nLimitType, final BigDecimal numTakeProfit, final BigDecimal numStopLoss) {
			this.nOrderOpenType = nOrderOpenType;
			this.sProductName = sProductName;
			this.sClientCode = new String[sClientCode.size()];
			for (int i = 0; i < sClientCode.size(); i++){
				this.sClientCode[i] = sClientCode.get(i);
			}
			this.nSize = new BigDecimal[nSize.size()];
			for (int i = 0; i < nSize.size(); i++) {
				this.nSize[i] = nSize.get(i);
			}
			this.nSide = nSide;
			this.sRefID = sRefID;
			this.numPrice = numPrice;
			this.numLimitPrice = numLimitPrice;
			this.numStopPrice = numStopPrice;
			this.nPriceDev = nPriceDev;
			this.nPriceType = nPriceType;
			this.nLimitType = nLimitType;
			this.numTakeProfit = numTakeProfit;
			this.numStopLoss = numStopLoss;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				switch (nOrderOpenType) {
				case 0:
					// A market batch gets its batch id first.
					final int nBatchID = ac.getTradeMgr().getBatchID(true,
							sClientCode.length, numPrice, nSide.getType(),
							ac.getTradeMgr().getControlManager(), sClientCode,
							nSize, quote.getMarketCode());
					response = ac.getTradeMgr().openMarketOrders(sProductName,
							nSize, nSide, sClientCode, sRefID, nBatchID,
							numPrice, numLimitPrice, numStopPrice, nPriceDev,
							nPriceType, nLimitType);
					break;
				case 2:
					response = ac.getTradeMgr().setLimitOpens(sClientCode,
							sProductName, nSide, nSize, nLimitType,
							numLimitPrice, numStopPrice, numStopLoss, numTakeProfit);
					break;
				default:
					throw new IllegalArgumentException();
				}
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t(nSide == OrderSide.BUY ? "Buy"
					: "Sell"), null, null);
		}

		@Override
		protected void onPostExecute(final FXResponse result) {
			// The message lists each client's reply by index. Pending comes only from the market
			// manual flag; limit replies mark only failures.
			if (t != null) {
				Log.e("OpenOrder", "Error in openOrder", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				String title = t(nOrderOpenType == 0 ? "Add Market Open Reply"
						: "Add Limit Open Reply");
				boolean isFailEither = false;
				boolean isPendingEither = false;
				String message = t("Product") + ": " + sProductName;
				message = message + "\n" + t("B/S") + ": "
						+ t(nSide == OrderSide.BUY ? "Buy" : "Sell");
				switch (nOrderOpenType) {
				case 0:
					FXResponse[] fxResponse = (FXResponse[]) result
							.getResponseObj();
					for (int i = 0; i < fxResponse.length; i++) {
						message = message + "\n";
						message = message + "\n" + t("Account No.") + ":"
								+ sClientCode[i];
						final MarketOrderReply reply = (MarketOrderReply) fxResponse[i]
								.getResponseObj();
						message = message
								+ "\n"
								+ t("Reply")
								+ ":"
								+ StatusMessageConst.getOrderReturnMessage(ac
										.getResourceBundle(),
										reply.getResult() != null ? reply
												.getResult() : -1, reply
												.getMessage(),
										reply.getLimitVariation() != null ? reply
												.getLimitVariation().toString()
												: "", reply.getReply() != null ? reply
												.getReply() : -1, 0);
						final boolean isPending = reply.getManual() != null ? reply.getManual() :false;
						final boolean isFail = reply.getResult() != 1;
						if (!isFailEither && isFail){
							isFailEither = true;
						}
						if (!isPendingEither && isPending){
							isPendingEither = true;
						}
						message = message
								+ "\n"
								+ t("Status")
								+ ":"
								+ (isPending ? t("Pending") : (isFail ? t("Error")
										: t("Success")));
						message = message
								+ "\n"
								+ t("Ticket No.")
								+ ":"
								+ (reply.getTicket() != null ? reply.getTicket()
										: t("N/A"));
						message = message
								+ "\n"
								+ t("Order No.")
								+ ":"
								+ (reply.getOrder() != null ? reply.getOrder()
										: t("N/A"));
						message = message + "\n" + t("Price") + ":"
								+ reply.getOrderPrice();
						message = message + "\n" + t("Lot Size") + ":"
								+ nSize[i];
					}
					break;
				case 2:
					fxResponse = (FXResponse[]) result.getResponseObj();
					for (int i = 0; i < fxResponse.length; i++) {
						message = message + "\n";
						final LimitOrderReply reply = (LimitOrderReply) fxResponse[i]
								.getResponseObj();
						message = message
								+ "\n"
								+ t("Ticket No.")
								+ ":"
								+ (reply.getTicket() != null ? reply.getTicket()
										: t("N/A"));
						message = message + "\n"
								+ t("Account No.") + ":" + sClientCode[i];
						message = message + "\n" + t("Lot Size") + ":"
								+ nSize[i];
						message = message
								+ "\n"
								+ t("Reply")
								+ ":"
								+ StatusMessageConst.getOrderReturnMessage(ac
										.getResourceBundle(),
										reply.getResult() != null ? reply
												.getResult() : -1, reply
												.getMessage(),
										reply.getLimitVariation() != null ? reply
												.getLimitVariation().toString()
												: "0", reply.getReply() != null ? reply
												.getReply() : -1,
										2);
						final boolean isFail = reply.getResult() != 1;
						if (!isFailEither && isFail){
							isFailEither = true;
						}
					}
					break;
				}
				final boolean isPendingFinal = isPendingEither;
				final boolean isFailFinal = isFailEither;
				hideProgressDialog();
				// Finishes without a dialog when nothing failed or something is pending, unless
				// the server asks for a dialog.
				if ((!isFailFinal || isPendingFinal) && !AppContext.getServerProperties().isShowSuccessPendingReply()){
					finish();
				} else {
					new AlertDialog.Builder(parent).setTitle(title)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(t("OK-Close"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (which == DialogInterface.BUTTON_POSITIVE && !isFailFinal) {
												finish();
												if (isPendingFinal){
													Intent i = new Intent(parent, PendingPosition.class);
													i.putExtra("nDefaultOrderType", 101);
													parent
															.startChildActivity(PendingPosition.class
																	.getName(),
																	i);
												}
											}
										}
									}).show();
				}

			}
		}
	}

	/**
	 * Single-client market or limit order.
	 */
	private class OpenOrderTask extends ASAsyncTask {
		private final int nOrderOpenType;
		private final String sProductName;
		private final BigDecimal nSize;
		private final OrderSide nSide;
		private final String sClientCode;
		private final String sRefID;
		private final BigDecimal numPrice;
		private final BigDecimal numLimitPrice;
		private final BigDecimal numStopPrice;
		private final int nPriceDev;
		private final PriceType nPriceType;
		private final LimitType nLimitType;
		private final BigDecimal numTakeProfit;
		private final BigDecimal numStopLoss;
		private Throwable t;

		public OpenOrderTask(final int nOrderOpenType,
				final String sProductName, final BigDecimal nSize,
				final OrderSide nSide, final String sClientCode,
				final String sRefID, final BigDecimal numPrice,
				final BigDecimal numLimitPrice,
				final BigDecimal numStopPrice,
				final int nPriceDev, final PriceType nPriceType,
				final LimitType nLimitType, final BigDecimal numTakeProfit, final BigDecimal numStopLoss) {
			this.nOrderOpenType = nOrderOpenType;
			this.sProductName = sProductName;
			this.nSize = nSize;
			this.nSide = nSide;
			this.sClientCode = sClientCode;
			this.sRefID = sRefID;
			this.numPrice = numPrice;
			this.numLimitPrice = numLimitPrice;
			this.numStopPrice = numStopPrice;
			this.nPriceDev = nPriceDev;
			this.nPriceType = nPriceType;
			this.nLimitType = nLimitType;
			this.numTakeProfit = numTakeProfit;
			this.numStopLoss = numStopLoss;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				switch (nOrderOpenType) {
				case 0:
					response = ac.getTradeMgr().openMarketOrder(sProductName,
							nSize, nSide, sClientCode, sRefID, numPrice,
							numLimitPrice, numStopPrice, nPriceDev,
							nPriceType, nLimitType);
					break;
				case 2:
					response = ac.getTradeMgr().setLimitOpen(sClientCode,
							sProductName, nSide, nSize, nLimitType,
							numLimitPrice, numStopPrice, numStopLoss, numTakeProfit);
					break;
				default:
					throw new IllegalArgumentException();
				}
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t(nSide == OrderSide.BUY ? "Buy"
					: "Sell"), null, null);
		}

		@Override
		protected void onPostExecute(final FXResponse result) {
			hideProgressDialog();
			if (t != null) {
				Log.e("OpenOrder", "Error in openOrder", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				String title = t(nOrderOpenType == 0 ? "Add Market Open Reply"
						: "Add Limit Open Reply");
				String message = null;
				boolean isPending  = false;
				// Success is a top-level reply of 1; pending comes from the market manual flag,
				// and it replaces the message.
				boolean success = result.getReply() == 1;
				switch (nOrderOpenType) {
				case 0:
					final MarketOrderReply reply = (MarketOrderReply) result
							.getResponseObj();
					message = StatusMessageConst
							.getOrderReturnMessage(
									ac.getResourceBundle(),
									reply.getResult() != null ? reply
											.getResult() : -1, reply
											.getMessage(), reply
											.getLimitVariation() != null ? reply
											.getLimitVariation().toString()
											: "", reply.getReply() != null ? reply
											.getReply() : -1, 0);
					isPending = reply.getManual() != null ? reply.getManual() :false;
					if (isPending){
						message = t("Pending");
					}
					break;
				case 2:
					final LimitOrderReply limitReply = (LimitOrderReply) result
							.getResponseObj();
					message = StatusMessageConst
							.getOrderReturnMessage(ac
									.getResourceBundle(),
									limitReply.getResult() != null ? limitReply
											.getResult() : -1,
											limitReply.getMessage(),
											limitReply.getLimitVariation() != null ? limitReply
											.getLimitVariation().toString()
											: "0",
											limitReply.getReply() != null ? limitReply
													.getReply() : -1,
													2);
					break;
				}
				// Finishes silently on success or pending unless a dialog is requested; OK after
				// success opens PendingPosition when the order is pending.
				if ((success || isPending) && !AppContext.getServerProperties().isShowSuccessPendingReply()){
					finish();
				} else {
					final boolean isPendingFinal = isPending;
					final boolean successFinal = success;
					new AlertDialog.Builder(parent).setTitle(title)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(t("OK-Close"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (which == DialogInterface.BUTTON_POSITIVE && successFinal) {
												finish();
												if (isPendingFinal){
													parent
															.startChildActivity(PendingPosition.class
																	.getName(),
																	new Intent(
																			parent,
																			PendingPosition.class));
												}
											}
										}
									}).show();
				}
			}
		}
	}
}
