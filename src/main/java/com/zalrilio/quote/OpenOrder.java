package com.zalrilio.quote;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.model.FXBinOption;
import com.zalrilio.model.FXGenOptionDeliveryType;
import com.zalrilio.model.FXGenOptionPRIPlanReturnRate;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.model.FXGenOptionSTBTimeSpan;
import com.zalrilio.model.FXOptionPlanKey;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXPRIOption;
import com.zalrilio.model.FXUBLBSeq;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.TabGroupActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Order-entry screen; quote and status updates reach it through the handler below.
 */
public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

    public final static String tag = "OpenOrder";
    /**
     * Holds a single name, "ClientCode".
     */
    private static final String[] FIELDS = new String[]{"ClientCode"};
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this activity, so
     * handleMessage runs there, not on the thread that sends the message.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.what must be the ordinal of a QuoteStatus constant; any other value throws
            // ArrayIndexOutOfBoundsException here, and statuses other than the two cases below are
            // ignored.
            switch (QuoteStatus.values()[msg.what]) {
                case UPDATE_CHANGE: {
                    // For UPDATE_CHANGE, obj must be a ProductQuote or the cast throws
                    // ClassCastException.
                    updateQuoteItem((ProductQuote) msg.obj);
                    break;
                }
                case STATUS_CHANGE: {
                    // For STATUS_CHANGE, obj must be the String to show.
                    String text = (String) msg.obj;
                    // Uses parent as the Toast context, so parent must be assigned before any
                    // STATUS_CHANGE message is handled.
                    Toast.makeText(parent, text, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
    /**
     * A mutable builder, so anything appended to it stays for every later use of this prefix
     * within this instance.
     */
    private final StringBuilder PREFS_NAME = new StringBuilder("OpenOrder_");
    private final String LAST_TRADE_LOT = "LAST_TRADE_LOT";
    private AppContext ac;
    private TabGroupActivity parent;
    private String mPrefsName;
    private ProductQuote lastQuotePrice;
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
    private FEControlManager m_feControlMgr;
    private OrderParam orderParam;
    private boolean isVanilla;
    /**
     * Explicit false, the same as the default value for a boolean field.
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
    private FXOrderConsolidate renewOrder;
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
    private Map<Integer, FXGenOptionPRIPlanReturnRate> mapUB;
    private List<Integer> listLB;
    private List<Integer> listUB;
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
    private FXGenOptionDeliveryType selectedGenOptionDeliveryType;


    private FXGenOptionPlan selectedGenOptionPlan;
    private FXGenOptionSTBPlanReturnRate selectedOptionPlan;
    private FXPRIOption dntOption;
    private HashMap<FXOptionPlanKey, FXGenOptionSTBPlanReturnRate> dictOptionPlan;
    private FXGenOptionSTBTimeSpan binSelectedTenor;
    private BigDecimal numOptionInvestmentAmount;
    private BigDecimal numOptionLotSize;
    /**
     * Starts as the current time in the device's default time zone; it holds a server-zone time
     * only once it is reassigned or adjusted.
     */
    private Calendar calExpiryTimeWithServerTimeZone = Calendar.getInstance();
    private int nOptionSelectedStrategy;
    private int nOptionSelectedSide;
    private boolean bPRIInitCompleted;
    private int selectedStrategy;
    /**
     * Built from "0", so its scale is 0: equals() against 0.00 returns false while compareTo()
     * returns 0. Compare amounts with compareTo.
     */
    private BigDecimal numZero = new BigDecimal("0");
    private List<FXGenOptionPlan> genOptionPlanList;
    /**
     * These two lists start empty rather than null, unlike the other option collections, so they
     * can be iterated before any plan is loaded.
     */
    private List<BigDecimal> genOptioinStrikeLeveList = new ArrayList<BigDecimal>();
    private List<GESRadioButton> genOptionStrikeButtonList = new ArrayList<GESRadioButton>();

    /**gen option end **/

    private int remainingSec;

    private AdvancedQuote advQuote;
    /**
     * Interval in milliseconds: 5000 ms is 5 seconds.
     */
    private final int UPDATE_OPTION_PRICING_INTERVAL = 5000;

    private Object thisLock = new Object();

    /**
     * Keyed by String; it is null until assigned, so callers must set it before use.
     */
    HashMap<String, ClientOrderInfo> clientOrderInfoMap;
    /**
     * Inner, non-static class, so every instance keeps a reference to its OpenOrder.
     */
    class ClientOrderInfo {
        /**
         * Both fields start at -1 (open size is BigDecimal -1 with scale 0), and they stay -1
         * until a constructor argument or setter replaces them.
         */
        private BigDecimal nOpenSize = BigDecimal.ONE.negate();
        private int nCoeff = -1;

        public ClientOrderInfo() {

        }

        /**
         * Sets only the coefficient; open size stays -1.
         */
        public ClientOrderInfo(int nCoeff) {
            this.nCoeff = nCoeff;
        }

        public void setOpenSize(BigDecimal nOpenSize) {this.nOpenSize = nOpenSize;}
        public void setCoeff(int nCoeff) {this.nCoeff = nCoeff;}
        public BigDecimal getOpenSize() {return nOpenSize;}
        public int getCoeff() {return this.nCoeff;}
    }

    /**
     * Android creates activities through a public no-argument constructor. Field initializers run
     * here, including the Handler above and the calendar.
     */
    public OpenOrder() {
    }
}
