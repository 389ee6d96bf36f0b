/*
 * Shows a live price chart for one product inside a tab group, with spinners for product, point
 * count, interval and chart type. Each selection goes to the market manager through background
 * subscribe and unsubscribe tasks, and the manager reads it back through getMarketCode, getPoint
 * and getInterval. Chart publications and quote ticks arrive on listener callbacks, are turned
 * into DataItem lists and put on a locked queue. A Handler message then makes the UI thread drain
 * that queue into the TAChartMain view: the first publication after a refresh builds the chart,
 * later ones repair bars, and quote ticks extend or update the newest bar. Settings are saved per
 * user code on pause and read back on create unless the screen was opened from an order.
 */
package com.zalrilio.chart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.chart.ta.DataItem;
import com.zalrilio.chart.ta.IFXTAChartAActivity;
import com.zalrilio.chart.ta.TAChartMain;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.market.common.ChartData;
import com.zalrilio.market.common.ChartDataForMS;
import com.zalrilio.market.common.NewsItem;
import com.zalrilio.market.common.NewsStoryItem;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXCurrencyPair;
import com.zalrilio.model.FXUserInfo;
import com.zalrilio.quote.OpenOrder;
import com.zalrilio.quote.ProductQuote;
import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.listener.QuoteListener;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.Helper;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.MarketControlManagerListener;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.TabGroupActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Acts as its own chart listener: the market manager calls back into it for the subscription
 * parameters and for data, and onResume registers it with addChartListener while onPause removes
 * it.
 */
public class Chart extends BaseActivity implements MarketControlManagerListener {
    public static final String tag = "Chart";
    /**
     * Preference key templates, each formatted with the user code so settings are kept per user,
     * e.g. user code "u1" gives the key "u1ChartProduct".
     */
    private static final String CHART_PRODUCT = "%sChartProduct";
    private static final String CHART_POINT = "%sChartPoint";
    private static final String CHART_INTERVAL = "%sChartInterval";
    private static final String CHART_TYPE = "%sChartType";

    /**
     * Static counter shared by every Chart instance in the process; onCreate passes its current
     * value to a new TAStudyManager and then increments it, so each instance gets a distinct id.
     */
    private static int m_chartId = 0;

    @InjectView(R.id.progressBar)
    private ProgressBar progressBar;
    @InjectView(R.id.empty_top)
    private TextView tvEmpty_top;
    @InjectView(R.id.empty_center)
    private TextView tvEmpty_center;
    @InjectView(R.id.chart_spinner_products)
    private Spinner spinnerProducts;
    @InjectView(R.id.chart_spinner_points)
    private Spinner spinnerPoints;
    @InjectView(R.id.chart_spinner_types)
    private Spinner spinnerTypes;
    @InjectView(R.id.chart_spinner_intervals)
    private Spinner spinnerIntervals;
    @InjectView(R.id.chart_refresh)
    private ImageButton refreshButton;
    @InjectView(R.id.chart_spinners)
    private LinearLayout chart_spinners;

    private FEControlManager m_feControlMgr;
    private AppContext m_appContext;
    private MarketControlManager m_mcMgr;
    private TradeManager m_tradeMgr;
    private FXUserInfo m_userInfo;

    /**
     * Created with no Looper argument while the activity is being constructed, so its messages run
     * on the UI thread. UPDATE drains the chart queue and UPDATE_PRODUCT_LIST rebuilds the product
     * spinner from msg.obj.
     */
    private final Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (HANDLER.values()[msg.what]) {
                case UPDATE:
                    updateChart();
                    break;
                case UPDATE_PRODUCT_LIST:
                    updateProductList((List<FXClientProductParam>) msg.obj);
                    break;
            }
        }
    };

    private TabGroupActivity parent;

    private TAChartMain m_chartMain;
    /**
     * Id handed in by the market manager through setRequestID and reported back by getRequestID.
     */
    private int m_requestId;
    /**
     * The data set currently drawn, replaced on the UI thread by each NEW item; volatile so the
     * listener callbacks that read its currency, interval and decimals see the latest reference.
     */
    private volatile ChartDataSet m_chartDataSet;

    /**
     * The user's current selection, changed by the spinners and saved on pause; each subscribe
     * task copies it when the task is created.
     */
    private int m_subscribeMarketCode;
    private int m_subscribePoint;
    private int m_subscribeInterval;
    // The subscription last sent to the market server, which getMarketCode, getPoint and
    // getInterval report. A background unsubscribe thus names it even after a spinner has
    // changed the selection above.
    private volatile int m_sentMarketCode;
    private volatile int m_sentPoint;
    private volatile int m_sentInterval;
    /**
     * Applies only to non-tick charts; an interval of 0 is always drawn as a line chart whatever
     * this holds.
     */
    private TAChartMain.CHART_TYPE m_subscribeChartType;
    /**
     * Close used as the baseline for the price colour; null after refreshChart until a NEW set has
     * been drawn.
     */
    private Double m_previousClose;
    /**
     * True when the intent carried both a product name and a market code; the product spinner is
     * then locked to that product, and the saved settings and the product list are not used.
     */
    private boolean bFromOrder;
    /**
     * Reset to 0 on each refresh, then set from the newest record of the first publication;
     * reported to the market manager through getLastChartTime.
     */
    private long m_lastChartTime;
    /**
     * Counts consecutive checks that found the chart server disconnected, capped at 4; the top
     * error shows only once it is above 3. It is reset on resume and by any check that finds a
     * connection.
     */
    private int nFailChartDisconnect = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutInflater.from(getParent()).inflate(R.layout.chart, null));
        // Must run before any @InjectView field is used; every spinner setup below depends on it.
        injectViews();
        localizeViews();

        m_appContext = getApp();
        parent = (TabGroupActivity) getParent();
        m_mcMgr = m_appContext.getMarketControlManager();
        m_tradeMgr = m_appContext.getTradeMgr();
        m_feControlMgr = m_appContext.getFEControlMgr();
        m_userInfo = m_appContext.getUserInfo();

        // This chart view is attached to chart_viewgroup at the end of onCreate, and the study
        // manager wraps the same view.
        m_chartMain = new TAChartMain(m_appContext, null);
        m_studyManager = new TAStudyManager(m_chartMain, m_chartId++);
		
		isChartOHLCBarAllGreen = AppContext.isHorizon();

        // Retrieve current product from order screen
        String sProduct = getIntent().getStringExtra("com.zalrilio.sProduct");
        int nMarketCode = getIntent().getIntExtra("com.zalrilio.nMarketCode", -1);

        bFromOrder = (sProduct != null) && (nMarketCode != -1);
        if (!bFromOrder) {
            // Retrieve saved chart settings
            String userCode = m_userInfo.getUserCode();
            Preferences pref = Preferences.getInstance();
            // Stored values are parsed as integers and the type by enum name; when nothing is
            // stored for this user the defaults are 7, 100, 5 and CANDLE. A stored value that is
            // not a number or an enum name throws here.
            m_subscribeMarketCode = Integer.parseInt(pref.get(String.format(CHART_PRODUCT, userCode), "7"));
            m_subscribePoint = Integer.parseInt(pref.get(String.format(CHART_POINT, userCode), "100"));
            m_subscribeInterval = Integer.parseInt(pref.get(String.format(CHART_INTERVAL, userCode), "5"));
            m_subscribeChartType = TAChartMain.CHART_TYPE.valueOf(pref.get(String.format(CHART_TYPE, userCode), "CANDLE"));
        } else {
            // From an order, initProductSpinner sets the market code from the intent, while
            // interval, points and type take fixed values instead of the user's saved ones.
            m_subscribeInterval = 5;
            m_subscribePoint = 100;
            m_subscribeChartType = TAChartMain.CHART_TYPE.CANDLE;
        }
        // The sent values start from the selection so that an unsubscribe issued before the first
        // subscribe has values to report.
        m_sentMarketCode = m_subscribeMarketCode;
        m_sentPoint = m_subscribePoint;
        m_sentInterval = m_subscribeInterval;
        // Product Spinner
        initProductSpinner(sProduct, nMarketCode);
        // Point Spinner
        initPointsSpinner();
        // Interval Spinner
        initIntervalSpinner();
        // Chart Type Spinner
        initChartTypeSpinner();
        // Refresh Button
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the subscription last sent, then clears the chart and subscribes again
                // with the current selection.
                unsubscribeChart();
                refreshChart();
            }
        });

        // Chart View
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.chart_viewgroup);
        // The group is emptied so that only this activity's TAChartMain is shown in it.
        viewGroup.removeAllViews();
        viewGroup.addView(m_chartMain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        nFailChartDisconnect = 0;
        if (!bFromOrder) {
            // Product list changes are listened for only when the spinner is not locked to an
            // order product; the current list is applied at once so the spinner is filled before
            // the first callback.
            m_feControlMgr.getClientProductParamListenerManager().add(clientProductParamListener);
            updateProductList(m_feControlMgr.getProductParamList());
        }
        m_mcMgr.addChartListener(this);
        m_tradeMgr.addQuoteListener(quoteListener);
        // Every resume starts a fresh subscription with REQUEST status, so the first publication
        // rebuilds the chart.
        refreshChart();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the listeners added there are removed, the subscription is dropped and
        // the drawn data cleared, then the current selection is written under this user's keys.
        super.onPause();
        if (!bFromOrder) {
            m_feControlMgr.getClientProductParamListenerManager().remove(clientProductParamListener);
        }
        unsubscribeChart();
        m_mcMgr.removeChartListener(this);
        m_tradeMgr.removeQuoteListener(quoteListener);
        m_chartMain.clearData();

        // Save state data for resuming
        String userCode = m_userInfo.getUserCode();
        Preferences pref = Preferences.getInstance();
        pref.put(String.format(CHART_PRODUCT, userCode), String.valueOf(m_subscribeMarketCode));
        pref.put(String.format(CHART_POINT, userCode), String.valueOf(m_subscribePoint));
        pref.put(String.format(CHART_INTERVAL, userCode), String.valueOf(m_subscribeInterval));
        pref.put(String.format(CHART_TYPE, userCode), m_subscribeChartType.name());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown, so the menu is cleared first to
        // keep items from piling up.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        addChartMenuItem(menu);
        return true;
    }

    private void addChartMenuItem(Menu menu) {
        // Open is shown only when the screen was not opened from an order, the server is not
        // read-only and the product's tradability is 2 or 3. It is enabled only when the latest
        // quote for the product's QS description has indicator "A"; Studies and TA Chart are
        // always added.
        boolean bShowOpen = false;
        boolean bEnableOpen = false;
        String userCode = m_userInfo.getUserCode();
        if (!bFromOrder && userCode != null && m_feControlMgr != null) {
            FXClientProductParam param = m_feControlMgr.getProductParam(userCode, m_subscribeMarketCode);
            if (!ServerProperties.getInstance().isReadOnly() && param != null) {
                switch (param.getTradability()) {
                    case 2:
                    case 3:
                        bShowOpen = true;
                        break;
                }
                String sQSDescription = param.getQSDescription();
                // The latest quote map is keyed by QS description, the same string the product
                // spinner shows.
                QuotePriceUpdate update = m_tradeMgr.getLastestQuoteMap().get(sQSDescription);
                if (update != null && "A".equals(update.getIndicator())) {
                    bEnableOpen = true;
                }
            }
        }

        if (bShowOpen) {
            MenuItem mnuOpen = menu.add(0, R.id.miOpenOrder, 0, t("Open"));
            mnuOpen.setEnabled(bEnableOpen);
        }
        menu.add(0, R.id.miStudies, 0, t("Studies"));
        menu.add(0, R.id.miTAChart, 0, t("TA Chart"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handlingMenuItem = true;
        Intent intent = new Intent();

        switch (item.getItemId()) {
            case R.id.miOpenOrder:
                // The spinner text is the KVPair value, which is the product's QS description and
                // so keys the latest quote map.
                String sProduct = spinnerProducts.getSelectedItem().toString();
                QuotePriceUpdate update = m_tradeMgr.getLastestQuoteMap().get(sProduct);
                intent.setClass(this, OpenOrder.class);
                intent.putExtra("com.zalrilio.ProductQuote", new ProductQuote(update));
                intent.putExtra("com.zalrilio.isFromChart", true);
                // Open order and studies screens run as children of the tab group through
                // startChildActivity, while the TA chart is started directly as its own activity.
                parent.startChildActivity(intent);
                break;
            case R.id.miStudies:
                intent.setClass(this, TAStudies.class);
                intent.putExtra("com.zalrilio.TAStudyManager", m_studyManager);
                parent.startChildActivity(intent);
                break;
            case R.id.miTAChart:
                startActivity(new Intent(this, IFXTAChartAActivity.class));
                break;
            default:
                handlingMenuItem = super.onOptionsItemSelected(item);
                break;
        }

        return handlingMenuItem;
    }

    /**
     * Called on the UI thread when the quote server is lost or resumes. While quotes are
     * unavailable the centre banner shows a retry message, and the top banner shows the chart
     * error at once if the chart server is also down. Once quotes are back the centre banner
     * clears, and the top one clears unless the chart server has been down for more than 3 checks.
     */
    public void showQuoteMsgOrNot() {
        boolean mQuoteNA = !m_feControlMgr.getControlMgr().bQuoteServerResume();
        boolean mChartNA = !m_mcMgr.isConnected();

        if (!mChartNA) {
            nFailChartDisconnect = 0;
        }
        if (mQuoteNA) {
            tvEmpty_center.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
            tvEmpty_center.setText(t("Quote-Quote Data is not available now, Retrying..."));
            if (mChartNA) {
                tvEmpty_top.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
                tvEmpty_top.setText(t("Err_Fail_To_Get_Chart_Data"));
            }
        } else {
            tvEmpty_center.setBackgroundColor(0);
            tvEmpty_center.setText("");
            if (!mChartNA || nFailChartDisconnect <= 3) {
                tvEmpty_top.setBackgroundColor(0);
                tvEmpty_top.setText("");
            }
        }

        // Shares the failure counter with showChartMsgOrNot, so quote checks also count towards
        // the chart error threshold.
        if (mChartNA && nFailChartDisconnect <= 3) {
            nFailChartDisconnect++;
        }
    }

    /**
     * Shows the top error only after repeated failed checks. Starting from a count of 0 with the
     * server down, calls one to four clear the banner and raise the count to 4; the fifth call
     * shows the error, and the count stays at 4 until a check finds a connection and resets it.
     */
    public void showChartMsgOrNot() {
        boolean mChartNA = !m_mcMgr.isConnected();

        if (!mChartNA) {
            nFailChartDisconnect = 0;
        }
        if (mChartNA && nFailChartDisconnect > 3) {
            tvEmpty_top.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.half_transparent));
            tvEmpty_top.setText(t("Err_Fail_To_Get_Chart_Data"));
        } else {
            tvEmpty_top.setBackgroundColor(0);
            tvEmpty_top.setText("");
        }

        if (mChartNA && nFailChartDisconnect <= 3) {
            nFailChartDisconnect++;
        }
    }

    /**
     * From an order the adapter holds just that one product and the spinner is disabled with no
     * item listener, so the chart is subscribed here directly. Arrays.asList gives a fixed-size
     * list, which works only because updateProductList skips its clear and insert when bFromOrder
     * is set.
     */
    private void initProductSpinner(String sProduct, int nMarketCode) {
        List<KVPair> productList;
        if (bFromOrder) {
            productList = Arrays.asList(new KVPair(nMarketCode, sProduct));
        } else {
            productList = new ArrayList<KVPair>();
        }
        ArrayAdapter<KVPair> adapter = new ArrayAdapter<KVPair>(this, R.layout.chart_spinner_text, productList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProducts.setAdapter(adapter);
        spinnerProducts.setPrompt(t("Product"));
        if (bFromOrder) {
            spinnerProducts.setEnabled(false);
            spinnerProducts.setSelection(0);
            unsubscribeChart();
            m_subscribeMarketCode = nMarketCode;
            refreshChart();
        } else {
            spinnerProducts.setEnabled(true);
            // KVPair equality uses only the key, so a pair with a null value finds the entry for
            // this market code; getPosition returns -1 when no entry has it.
            spinnerProducts.setSelection(adapter.getPosition(new KVPair(m_subscribeMarketCode, null)));
            spinnerProducts.setOnItemSelectedListener(itemListener);
            updateProductList(m_feControlMgr.getProductParamList());
        }
    }

    private void initPointsSpinner() {
        // Each point value serves as both the key and the label of its entry.
        int[] points = MarketControlManager.POINT_VALUES;
        List<KVPair> pointList = new ArrayList<KVPair>(points.length);
        for (int i : points) {
            pointList.add(new KVPair(i, String.valueOf(i)));
        }
        ArrayAdapter<KVPair> adapter = new ArrayAdapter<KVPair>(this, R.layout.chart_spinner_text, pointList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPoints.setAdapter(adapter);
        spinnerPoints.setPrompt(t("Chart-Points"));
        spinnerPoints.setSelection(adapter.getPosition(new KVPair(m_subscribePoint, null)));
        spinnerPoints.setOnItemSelectedListener(itemListener);
    }

    private void initIntervalSpinner() {
		
		boolean isHideChart4HrMonthly = true;
		int[] intervals;
		if (isHideChart4HrMonthly)  { intervals = MarketControlManager.CHART_INTERVAL_VALUES;}  
		else {intervals = MarketControlManager.CHART_INTERVAL_VALUES_OLD;}
		
		String[] intervalDescs;
		if (isHideChart4HrMonthly)  {intervalDescs = MarketControlManager.CHART_INTERVAL_DESC_VALUES;} 
		else { intervalDescs = MarketControlManager.CHART_INTERVAL_DESC_VALUES_OLD;} 
		
        // Intervals and descriptions are paired by index, so the description array must be at
        // least as long as the interval array.
        List<KVPair> intervalList = new ArrayList<KVPair>(intervals.length);
        for (int i = 0; i < intervals.length; i++) {
			intervalList.add(new KVPair(intervals[i], t(intervalDescs[i])));
        }
        ArrayAdapter<KVPair> adapter = new ArrayAdapter<KVPair>(this, R.layout.chart_spinner_text, intervalList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIntervals.setAdapter(adapter);
        spinnerIntervals.setPrompt(t("Interval"));
        spinnerIntervals.setSelection(adapter.getPosition(new KVPair(m_subscribeInterval, null)));
        spinnerIntervals.setOnItemSelectedListener(itemListener);
    }

    private void initChartTypeSpinner() {
        // This spinner holds plain strings, and its positions map to CHART_TYPE ordinals both here
        // and in itemListener, so CHART_TYPE_DESC_VALUES must list the types in enum order.
        String[] types = MarketControlManager.CHART_TYPE_DESC_VALUES;

        String[] translatedTypes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            translatedTypes[i] = t(types[i]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.chart_spinner_text, translatedTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypes.setAdapter(adapter);
        spinnerTypes.setPrompt(t("Chart Type"));
        spinnerTypes.setSelection(m_subscribeChartType.ordinal());
        spinnerTypes.setOnItemSelectedListener(itemListener);
    }

    /**
     * Rebuilds the product spinner from the current product params, keeping only entries with
     * visibility 2 or 3.
     */
    private void updateProductList(List<FXClientProductParam> productParamList) {
        if (!bFromOrder && productParamList != null) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<KVPair> adapter = (ArrayAdapter<KVPair>) spinnerProducts.getAdapter();
            adapter.clear();

            // Walking backwards and inserting at 0 keeps the list's order, and the set lets only
            // the last entry for each QS description count. For [A vis 2, B vis 1, A vis 3] the
            // adapter ends with just A, taken from the third entry: B has visibility 1 and the
            // first A is a duplicate.
            Set<String> processedProducts = new HashSet<String>(productParamList.size());
            for (int i = productParamList.size() - 1; i >= 0; i--) {
                try {
                    FXClientProductParam param = productParamList.get(i);
                    if (processedProducts.add(param.getQSDescription())) {
                        switch (param.getVisibility()) {
                            case 2:
                            case 3:
                                adapter.insert(new KVPair(param.getMarketCode(), param.getQSDescription()), 0);
                                break;
                        }
                    }
                } catch (NullPointerException e) {
                    // A null entry throws on its first call; the error is logged and only that
                    // entry is skipped.
                    Log.e(getClass().getSimpleName(), "updateProductList", e);
                }
            }

            // If the selected product is still listed it is reselected; otherwise the selection is
            // taken from whatever the spinner now shows, keeping m_subscribeMarketCode in step
            // with the visible product.
            int position = adapter.getPosition(new KVPair(m_subscribeMarketCode, null));
            if (position >= 0) {
                spinnerProducts.setSelection(position);
            } else if (spinnerProducts.getSelectedItemPosition() >= 0) {
                m_subscribeMarketCode = ((KVPair) spinnerProducts.getSelectedItem()).key;
            }
        }
    }

    /**
     * Posted to the handler so the view change runs on the UI thread whichever thread calls this.
     */
    private void showProgressBar(final boolean showFlag, boolean errorFlag) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(showFlag ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * The status must be REQUEST before subscribing so the first publication after this call is
     * treated as NEW; clearing m_lastChartTime and m_previousClose resets the time reported to the
     * manager and the colour baseline.
     */
    private void refreshChart() {
        showProgressBar(true, false);
        m_lastChartTime = 0;
        m_chartMain.clearData();
        m_previousClose = null;
        m_requestStatus = REQUEST_STATUS.REQUEST;
        subscribeChart();
    }

    private void subscribeChart() {
        try {
            // execute() returns at once and the subscribe runs in the background. An exception
            // thrown while starting the task ends in the error dialog.
            new ChartSubscribeTask().execute();
        } catch (Throwable t) {
            if (t != null) {
                Log.e(tag, "Error in chart start.", t);
                new AlertDialog.Builder(parent).setMessage(RS.T("Start Chart Fail")).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
            }
        }
    }

    private void unsubscribeChart() {
        try {
            // This runs in the background the same way as subscribeChart, and a failure to
            // start it shows the error dialog.
            new ChartUnsubscribeTask().execute();
        } catch (Throwable t) {
            if (t != null) {
                Log.e(tag, "Error in chart stop.", t);
                new AlertDialog.Builder(parent).setMessage(RS.T("Stop Chart Fail")).setTitle(RS.T("Error")).setNeutralButton(RS.T("OK"), null).show();
            }
        }
    }

    /**
     * Runs on the UI thread for each UPDATE message and drains every queued item in arrival order,
     * so one message may apply several items and later messages may find the queue empty.
     */
    private void updateChart() {
        ChartQueueSet chartQueueItem;
        while ((chartQueueItem = pollChartQueue()) != null) {
            final CHART_STATUS chartStatus = chartQueueItem.chartStatus;
            if (chartStatus == CHART_STATUS.NEW) {
                boolean bTick = false;
                // Interval codes map to date types: 31 monthly, 32767 weekly, 240 four hours, 60,
                // 30, 15, 5 and 1 the minute-based types, 0 tick, and any other code daily.
                switch (chartQueueItem.chartDataSet.nInterval) {
                    case 31:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.MONTHLY);
                        break;
                    case 32767:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.WEEKLY);
                        break;
                    case 240:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.FOUR_HOURS);
                        break;
                    case 60:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.HOURLY);
                        break;
                    case 30:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.THIRTY_MINUTES);
                        break;
                    case 15:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.FIFTHTEEN_MINUTES);
                        break;
                    case 5:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.FIVE_MINUTES);
                        break;
                    case 1:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.ONE_MINUTE);
                        break;
                    case 0:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.TICK);
                        bTick = true;
                        break;
                    default:
                        m_chartMain.setDateType(TAChartMain.DATE_TYPE.DAILY);
                        break;
                }

                // Decimal places come from the product param of the current selection, not from
                // the data set.
                FXClientProductParam param = m_feControlMgr.getProductParam(m_userInfo.getUserCode(), m_subscribeMarketCode);
                if (param != null) {
                    m_chartMain.setDecimalPlace(param.getDecimal());
                }

                m_chartMain.setChartCaption(chartQueueItem.chartDataSet.sDesc);
                m_chartMain.setEnableGrid(TAChartMain.GRID_TYPE.HORIZONTAL, true);
                m_chartMain.setEnableGrid(TAChartMain.GRID_TYPE.VERTICAL, true);
                m_chartMain.setEnableCrossHair(true);

                // Tick items carry only a close, with open, high and low set to 0 in
                // onChartDataPublication, so a tick chart is always drawn as a line.
                if (bTick) {
                    m_chartMain.switchChartType(TAChartMain.CHART_TYPE.LINE);
                } else {
                    m_chartMain.switchChartType(m_subscribeChartType, isChartOHLCBarAllGreen);
                }

                // From here on, UPDATE and REPAIR items are applied only when they match this
                // set's currency and interval.
                m_chartDataSet = chartQueueItem.chartDataSet;

                m_chartMain.setData(chartQueueItem.chartDataSet.chartDataList);

                Vector<DataItem> chartDataList = m_chartDataSet.chartDataList;
                // The newest bar's close seeds the colour baseline and is shown in light grey.
                m_previousClose = chartDataList.get(chartDataList.size() - 1).m_close;
                m_chartMain.setDisplayYValue(m_previousClose, Color.LTGRAY, Color.BLACK);
            } else if (chartStatus == CHART_STATUS.REPAIR) {
                final ChartDataSet chartDataSet = chartQueueItem.chartDataSet;
                // Merges republished bars into the drawn set, newest first. Each one is compared
                // with existing bars from newest backwards: an equal time replaces the bar when
                // open, high, low or close differs, and a time between two bars is inserted there.
                // With times 10, 20, 30 and an update at 25, the scan at 30 sees 20 below and
                // inserts at index 2. Times older than the oldest bar are not added.
                if ((m_chartDataSet.sQSCurr.equals(chartDataSet.sQSCurr))
                        && (m_chartDataSet.nInterval == chartDataSet.nInterval)) {
                    if ((m_chartMain != null) && !m_chartMain.getDataSet().isEmpty()) {
                        for (int i = chartDataSet.chartDataList.size() - 1; i >= 0; i--) {
                            DataItem updateItem = chartDataSet.chartDataList.get(i);
                            for (int j = m_chartDataSet.chartDataList.size() - 1; j >= 0; j--) {
                                DataItem chartItem = m_chartDataSet.chartDataList.get(j);
                                if (updateItem.m_datetime == chartItem.m_datetime) {
                                    if (updateItem.m_high != chartItem.m_high ||
                                            updateItem.m_low != chartItem.m_low ||
                                            updateItem.m_open != chartItem.m_open ||
                                            updateItem.m_close != chartItem.m_close) {
                                        m_chartDataSet.chartDataList.set(j, updateItem);
                                        m_chartMain.updateData(updateItem, j, false);
                                    }
                                    // Once a bar with the same time is handled, the inner scan
                                    // stops for this update bar.
                                    break;
                                } else if (updateItem.m_datetime < chartItem.m_datetime) {
                                    if (j > 0) {
                                        chartItem = m_chartDataSet.chartDataList.get(j - 1);
                                        if (updateItem.m_datetime > chartItem.m_datetime) {
                                            m_chartDataSet.chartDataList.add(j, updateItem);
                                            m_chartMain.addData(updateItem, j, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (chartStatus == CHART_STATUS.UPDATE) {
                ChartDataSet chartDataSet = chartQueueItem.chartDataSet;
                // Applies one quote tick. The list keeps a fixed length: each added bar is matched
                // by removing the oldest one, in both the data set and the view.
                if ((m_chartDataSet.sQSCurr.equals(chartDataSet.sQSCurr))
                        && (m_chartDataSet.nInterval == chartDataSet.nInterval)) {
                    if ((m_chartMain != null) && !m_chartMain.getDataSet().isEmpty()) {
                        boolean bTick = (chartDataSet.nInterval == 0);
                        final DataItem chartDataItem = chartDataSet.chartDataItem;
                        int chartDataListSize = m_chartDataSet.chartDataList.size();

                        if (bTick) {
                            m_chartDataSet.chartDataList.remove(0);
                            m_chartDataSet.chartDataList.add(chartDataItem);
                            // The remove, add and recompute run while holding the view's monitor,
                            // so other code locking m_chartMain never sees the view with one bar
                            // gone and the new one not yet added.
                            synchronized (m_chartMain) {
                                m_chartMain.removeFirstData();
                                m_chartMain.addData(chartDataItem, true);
                                m_chartMain.computeChart(0);
                            }
                        } else if (chartDataListSize > 0) {
                            DataItem lastChartItem = m_chartDataSet.chartDataList.get(chartDataListSize - 1);

                            int interval = m_chartDataSet.nInterval;
                            // getNextTime gets the last bar time, the interval, the server time
                            // zone and trade date, and the quote time. A result later than the
                            // last bar means the quote starts a new bar, which takes that start
                            // time rather than the quote time.
                            long nextChartTime = ChartDataForMS.getNextTime(lastChartItem.m_datetime, interval, TimeZone.getTimeZone(m_userInfo.getServerTimeZone()),
                                    m_userInfo.getServerTradeDate().getTime(), chartDataItem.m_datetime);
                            if (nextChartTime > lastChartItem.m_datetime) {
                                chartDataItem.m_datetime = nextChartTime;
                                m_chartDataSet.chartDataList.remove(0);
                                m_chartDataSet.chartDataList.add(chartDataItem);
                                synchronized (m_chartMain) {
                                    m_chartMain.removeFirstData();
                                    m_chartMain.addData(chartDataItem, true);
                                    m_chartMain.computeChart(0);
                                }
                            } else {
                                // Otherwise the quote falls in the newest bar: its close is
                                // replaced and its high or low widened to include it, each rounded
                                // with 10 to the set's decimal count, e.g. 5 decimals gives a
                                // factor of 100000.
                                long nDecimalRoundOffFactor = (long) Math.pow(10, m_chartDataSet.nDecimalPoint);
                                lastChartItem.m_close = Helper.roundDouble(chartDataItem.m_close, nDecimalRoundOffFactor);
                                if (chartDataItem.m_close > lastChartItem.m_high) {
                                    lastChartItem.m_high = Helper.roundDouble(chartDataItem.m_close, nDecimalRoundOffFactor);
                                }
                                if (chartDataItem.m_close < lastChartItem.m_low) {
                                    lastChartItem.m_low = Helper.roundDouble(chartDataItem.m_close, nDecimalRoundOffFactor);
                                }
                                m_chartDataSet.chartDataList.set(chartDataListSize - 1, lastChartItem);
                                m_chartMain.updateLast(lastChartItem, false);
                            }
                        }

                        // Compares with the previous tick or bar close: green when higher, red
                        // when lower, light grey when equal or when there is no baseline yet; the
                        // new close then becomes the baseline.
                        final double latestClose = chartDataItem.m_close;
                        int priceColor;
                        if (m_previousClose != null) {
                            if (latestClose > m_previousClose) {
                                priceColor = Color.GREEN;
                            } else if (latestClose < m_previousClose) {
                                priceColor = Color.RED;
                            } else {
                                priceColor = Color.LTGRAY;
                            }
                        } else {
                            priceColor = Color.LTGRAY;
                        }
                        m_chartMain.setDisplayYValue(latestClose, priceColor, Color.BLACK);
                        m_previousClose = latestClose;
                    }
                }
            }
        }
        // Each drain schedules a chart connection check one second later.
        m_handler.postDelayed(new Runnable() {
            public void run() {
                showChartMsgOrNot();
            }
        }, 1000);
    }

    /**
     * Message codes for m_handler; senders put the ordinal in msg.what and the handler maps it
     * back through values().
     */
    enum HANDLER {
        UPDATE, UPDATE_PRODUCT_LIST
    }

    /**
     * Chart work shared between the listener callbacks that add items and updateChart that polls
     * them; every access goes through the two synchronized helpers below.
     */
    private final LinkedList<ChartQueueSet> m_chartQueue = new LinkedList<ChartQueueSet>();

    private void addToChartQueue(ChartQueueSet item) {
        synchronized (m_chartQueue) {
            m_chartQueue.add(item);
        }
    }

    private ChartQueueSet pollChartQueue() {
        synchronized (m_chartQueue) {
            return m_chartQueue.poll();
        }
    }

    /**
     * Set to REQUEST by refreshChart and back to NONE by the first publication that follows;
     * volatile so the callback sees the UI thread's write.
     */
    private volatile REQUEST_STATUS m_requestStatus = REQUEST_STATUS.NONE;
    private TAStudyManager m_studyManager;
    /**
     * Passed to switchChartType for non-tick charts; set from AppContext.isHorizon in onCreate.
     */
    private boolean isChartOHLCBarAllGreen = false;

    /**
     * Only the chart callbacks of MarketControlManagerListener are used here; the news language
     * code is null and the news callbacks below do nothing.
     */
    @Override
    public String getNewsLangCode() {
        return null;
    }

    @Override
    public int getRequestID() {
        return m_requestId;
    }

    @Override
    public void onNewsHeadlines(
            boolean fullUpdate,
            boolean latestNews,
            List<NewsItem> headlineList) {
    }

    @Override
    public void onNewsStory(NewsStoryItem story) {
    }

    @Override
    public void onNewsStoryFail(String error) {
    }

    /**
     * Hides the progress bar and checks the chart connection again five seconds later; that check
     * also counts towards the failure threshold.
     */
    @Override
    public void onConnectionFailed() {
        showProgressBar(false, true);
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("onConnectionFailed");
                showChartMsgOrNot();
            }
        }, 5000);
    }

    @Override
    public void onSubscribeFail() {
    }

    @Override
    public void onNewsUnsubscribeAck() {
    }

    @Override
    public void onNewsRequest(List<NewsItem> reqHeadlineList) {
    }

    @Override
    public void onNewsRequestFailed() {
    }

    /**
     * Spinners are hidden in landscape and shown in portrait; any other orientation leaves them as
     * they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                chart_spinners.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                chart_spinners.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A progress dialog shows while the subscribe runs; cancelling the dialog cancels the task,
     * and onCancelled hides the dialog.
     */
    private class ChartSubscribeTask extends ASAsyncTask {
        // The selection is taken on the UI thread when the task is made.
        private final int marketCode = m_subscribeMarketCode;
        private final int point = m_subscribePoint;
        private final int interval = m_subscribeInterval;

        @Override
        protected void onPreExecute() {
            showProgressDialog(Chart.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ChartSubscribeTask.this.cancel(true);
                }
            });
        }

        @Override
        protected FXResponse doInBackground(Void... params) {
            // The sent values are written before subscribeChart so the manager reads this task's
            // snapshot when it calls getMarketCode, getPoint and getInterval.
            m_sentMarketCode = marketCode;
            m_sentPoint = point;
            m_sentInterval = interval;
            m_mcMgr.subscribeChart(Chart.this);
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
    }

    /**
     * Unlike the subscribe task it takes no snapshot; the manager reads the sent values, which
     * still name the last subscription.
     */
    private class ChartUnsubscribeTask extends ASAsyncTask {
        @Override
        protected void onPreExecute() {
            showProgressDialog(Chart.this.getParent(), null, null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ChartUnsubscribeTask.this.cancel(true);
                }
            });
        }

        @Override
        protected FXResponse doInBackground(Void... params) {
            m_mcMgr.unsubscribeChart(Chart.this);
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
    }

    /**
     * Spinner entry whose equality and hash use only the key, so lookups can be made with a null
     * value; toString gives the label the spinner draws.
     */
    private static class KVPair {
        int key;
        String value;

        KVPair(int key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int hashCode() {
            return key;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof KVPair) && (this.key == ((KVPair) obj).key);
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * NONE lets later publications repair the current chart; REQUEST marks that the next
     * publication replaces it.
     */
    enum REQUEST_STATUS {
        NONE, REQUEST
    }

    /**
     * NEW replaces the drawn chart, UPDATE applies one quote tick, REPAIR merges republished bars.
     */
    enum CHART_STATUS {
        NEW, UPDATE, REPAIR
    }

    /**
     * One queued unit of work for updateChart, pairing a status with its data.
     */
    private static class ChartQueueSet {
        CHART_STATUS chartStatus;
        ChartDataSet chartDataSet;

        ChartQueueSet(CHART_STATUS _chartStatus, ChartDataSet _chartDataSet) {
            chartStatus = _chartStatus;
            chartDataSet = _chartDataSet;
        }
    }

    /**
     * Carries either a full bar list or a single quote item, with the currency, interval, decimals
     * and caption it belongs to. The first constructor copies the metadata of the drawn set and
     * leaves chartDataList null; the second takes a bar list and leaves chartDataItem null.
     */
    private static class ChartDataSet {
        int nDecimalPoint;
        int nInterval;
        String sQSCurr;
        String sDesc;
        DataItem chartDataItem;
        Vector<DataItem> chartDataList;

        ChartDataSet(final DataItem _chartItem, ChartDataSet _chartDataSet) {
            chartDataItem = _chartItem;
            this.nDecimalPoint = _chartDataSet.nDecimalPoint;
            this.nInterval = _chartDataSet.nInterval;
            this.sQSCurr = _chartDataSet.sQSCurr;
            this.sDesc = _chartDataSet.sDesc;
        }

        ChartDataSet(final Vector<DataItem> _chartList, ChartData _chartDataSet) {
            chartDataList = _chartList;
            this.nDecimalPoint = _chartDataSet.getDecimalPoint();
            this.nInterval = _chartDataSet.getInterval();
            this.sQSCurr = _chartDataSet.getQSCurr();
            this.sDesc = _chartDataSet.getDesc();
        }
    }

    /**
     * Reports the last sent subscription rather than the spinner selection; itemListener's tick
     * check uses it too.
     */
    @Override
    public int getInterval() {
        return m_sentInterval;
    }

    @Override
    public int getPoint() {
        return m_sentPoint;
    }

    @Override
    public int getMarketCode() {
        return m_sentMarketCode;
    }

    @Override
    public long getLastChartTime() {
        return m_lastChartTime;
    }

    /**
     * Converts raw rows into rounded DataItems and queues them. The decimal count from the
     * product's currency pair replaces the publication's own, so a 3-decimal pair rounds with
     * factor 1000. Tick data carries only a price, in row 1, which becomes the close while open,
     * high and low are 0.
     */
    @Override
    public void onChartDataPublication(boolean fullUpdate, ChartData chartData) {
        showProgressBar(false, false);

        // Charting
        if ((chartData != null) && (chartData.getRecordCount() != 0)) {
            FXCurrencyPair pair = m_feControlMgr.getFXCurrencyPair(m_subscribeMarketCode);
            chartData.setDecimalPoint(pair.getDecimal());
            long nDecimalRoundOffFactor = (long) Math.pow(10, chartData.getDecimalPoint());
            boolean bTick = chartData.getInterval() == 0;
            Vector<DataItem> items = new Vector<DataItem>(chartData.getRecordCount());
            for (int i = 0; i < chartData.getRecordCount(); i++) {
                //[rowIndex][columnIndex]
                //Row: 0-datetime, 1-open (close for tick), 2-high, 3-low, 4-close
                //Column: index
                double[][] data = chartData.getRawData();
                long datetime = (long) data[0][i];
                double open = Helper.roundDouble(bTick ? 0.0 : data[1][i], nDecimalRoundOffFactor);
                double high = Helper.roundDouble(bTick ? 0.0 : data[2][i], nDecimalRoundOffFactor);
                double low = Helper.roundDouble(bTick ? 0.0 : data[3][i], nDecimalRoundOffFactor);
                double close = Helper.roundDouble(bTick ? data[1][i] : data[4][i], nDecimalRoundOffFactor);
                double volume = 0.0;
                items.add(new DataItem(datetime, open, high, low, close, volume));
            }

            // The first publication after a refresh becomes NEW; later ones become REPAIR only
            // when they match the drawn set's currency and interval, and any other is dropped.
            if (m_requestStatus == REQUEST_STATUS.REQUEST) {
                m_requestStatus = REQUEST_STATUS.NONE;
                addToChartQueue(new ChartQueueSet(CHART_STATUS.NEW, new ChartDataSet(items, chartData)));
                m_handler.sendEmptyMessage(HANDLER.UPDATE.ordinal());

                // Row 0 of what getData returns for the last record is stored as the last chart
                // time.
                m_lastChartTime = (long) chartData.getData(chartData.getRecordCount() - 1, chartData.getRecordCount())[0][0];
            } else if ((m_requestStatus == REQUEST_STATUS.NONE)
                    && (m_chartDataSet != null)
                    && (m_chartDataSet.sQSCurr.equals(chartData.getQSCurr()))
                    && (m_chartDataSet.nInterval == chartData.getInterval())) {
                addToChartQueue(new ChartQueueSet(CHART_STATUS.REPAIR, new ChartDataSet(items, chartData)));
                m_handler.sendEmptyMessage(HANDLER.UPDATE.ordinal());
            }
        }
    }

    @Override
    public void onUnsubscribeChartAck() {
    }

    @Override
    public void onSubscribeChartFail() {
        // A failed subscribe only hides the progress bar; no message is shown.
        showProgressBar(false, true);
    }

    @Override
    public void setRequestID(int requestID) {
        m_requestId = requestID;
    }

    /**
     * Turns each changed quote for the drawn currency into one DataItem whose open, high, low and
     * close all equal the rounded bid, stamped with the quote time, and queues it as UPDATE.
     * Quotes are ignored until a NEW set has been drawn, since m_chartDataSet is null before that.
     */
    private final QuoteListener quoteListener = new QuoteListener() {
        @Override
        public void onQuoteChange(Map fullQuoteMap, ArrayList updatedQuoteList, ArrayList newQuoteList) {
            if (m_chartDataSet != null) {
                QuotePriceUpdate quote = (QuotePriceUpdate) fullQuoteMap.get(m_chartDataSet.sQSCurr);
                if (quote != null && updatedQuoteList.contains(quote)) {
                    long nDecimalRoundOffFactor = (long) Math.pow(10, m_chartDataSet.nDecimalPoint);
                    long datetime = quote.getTimestamp();
                    double open = Helper.roundDouble(Double.parseDouble(quote.getBid()), nDecimalRoundOffFactor);
                    double high = open;
                    double low = open;
                    double close = open;
                    double volume = 0.0;
                    DataItem item = new DataItem(datetime, open, high, low, close, volume);
                    addToChartQueue(new ChartQueueSet(CHART_STATUS.UPDATE, new ChartDataSet(item, m_chartDataSet)));
                    m_handler.sendEmptyMessage(HANDLER.UPDATE.ordinal());
                }
            }
        }

        @Override
        public void onQuoteServerLost() {
            // Lost and resumed both post the same check, because showQuoteMsgOrNot reads the
            // current state itself.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    showQuoteMsgOrNot();
                }
            });
        }

        @Override
        public void onQuoteServerResumed() {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    showQuoteMsgOrNot();
                }
            });
        }
    };

    private final FEControlManager.ClientProductParamListener clientProductParamListener = new FEControlManager.ClientProductParamListener() {
        @Override
        public void onClientProductParamChange(List<FXClientProductParam> productParamList) {
            // The new list goes to the UI thread as msg.obj, where updateProductList rebuilds the
            // spinner.
            m_handler.obtainMessage(HANDLER.UPDATE_PRODUCT_LIST.ordinal(), productParamList).sendToTarget();
        }
    };

    private final AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Product, point and interval spinners hold KVPair items and resubscribe; the chart
            // type spinner holds strings and only redraws.
            Object item = parent.getItemAtPosition(position);
            if (item instanceof KVPair) {
                int key = ((KVPair) item).key;

                // Unsubscribe is started before the field changes and names the subscription
                // last sent; refreshChart then subscribes with the new value.
                unsubscribeChart();

                if (parent == spinnerProducts) {
                    m_subscribeMarketCode = key;
                } else if (parent == spinnerPoints) {
                    m_subscribePoint = key;
                } else if (parent == spinnerIntervals) {
                    m_subscribeInterval = key;
                }
                refreshChart();
            } else {
                // A type change needs no new subscription; a tick subscription, judged by the sent
                // interval, stays a line chart.
                m_subscribeChartType = TAChartMain.CHART_TYPE.values()[position];
                if (getInterval() == 0) { // tick chart
                    m_chartMain.switchChartType(TAChartMain.CHART_TYPE.LINE);
                } else {
                    m_chartMain.switchChartType(m_subscribeChartType, isChartOHLCBarAllGreen);
                }
            }
        }
    };
}
