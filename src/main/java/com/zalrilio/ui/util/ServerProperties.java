/*
 * Holds one process-wide set of client settings read from a remote key=value properties file.
 * Callers get the shared object from getInstance and must call init before any getter, get or put,
 * because get reads both the override map and the loaded properties that init creates. init splits
 * its comma-separated URL list, lets getProperties fetch from the first URL that answers or fall
 * back to a file cached on disk, and then turns the values into per-channel host and port arrays,
 * feature flags, URLs and date formats. Many other fields are never read by init and change only
 * through their setters, which other code calls after loading.
 */
package com.zalrilio.ui.util;

import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.util.AESEncryption;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class ServerProperties {

	/**
	 * Property key names read by init; per-channel keys such as CHANNELNAMES or QSHOSTS get a
	 * 1-based suffix, so channel 2 reads "QSHosts_2".
	 */
	private static final String VERSION_NAME = "version_name";
	private static final String PLATFORM = "platform";
	private static final String CHANNELNAMES = "channelNames";
	private static final String CHANNELNUMBER = "channelNumber";
	private static final String AVAILABLELANGUAGECODE = "availableLanguageCode";
	private static final String NEWSLANGCODES = "newsLangCodes";
	private static final String DEFAULTLANGCODE = "defaultLangCode";
	private static final String ANNOUNCEMENTHOST = "AnnouncementHost";
	private static final String URLANNOUNCEMENT = "urlAnnouncement";
	private static final String QSHOSTS = "QSHosts";
	private static final String QSPORTS = "QSPorts";
	private static final String SWITCHSERVERS = "SwitchServers";
	private static final String SWITCHASHOSTS = "SwitchASHosts";
	private static final String SWITCHASFROMPORTS = "SwitchASFromPorts";
	private static final String SWITCHASTOPORTS = "SwitchASToPorts";
	private static final String SWITCHASSSLENABLED = "SwitchASSslEnabled";
	private static final String SWITCHMSHOSTS = "SwitchMSHosts";
	private static final String SWITCHMSFROMPORTS = "SwitchMSFromPorts";
	private static final String SWITCHMSTOPORTS = "SwitchMSToPorts";
	private static final String SWITCHANNOUNCEMENTHOST = "SwitchAnnouncementHost";
	private static final String SWITCHQSHOSTS = "SwitchQSHosts";
	private static final String SWITCHQSPORTS = "SwitchQSPorts";
	private static final String TRADABLEORDERLIST = "tradableOrderList";
	private static final String IS_TODAY_OPEN_PRICE_DISPLAY = "isTodayOpenPriceDisplay";
	private static final String QUOTE_ONLY_URL = "quoteOnlyUrl";
	private static final String ABOUTUS_EN = "aboutUs_en";
	private static final String ABOUTUS_ZH_GB = "aboutUs_zh_GB";
	private static final String ABOUTUS_ZH_TW = "aboutUs_zh_TW";
	private static final String APK_URL = "apkUrl";
	private static final String REGISTER_URL = "registerUrl";
	private static final String FORGOT_PWD_URL = "forgotPwdWebsite";
	private static final String IS_SHOW_OPTION_POSITION = "isShowOptionPositionTab";
	private static final String IS_SHOW_PAMM_SETTING = "isShowPAMMSetting";
	private static final String IS_LOGOUT_FOR_BACKBUTTON = "isLogoutForBackButton";
	private static final String IS_PENDING_ORDER_REJECT_MSG_POP_UP = "isPendingOrderRejectMsgPopUp";
	private static final String IS_HIDE_MAX_DEVIATION = "isHideMaxDeviation";
	private static final String SDELAYMAXDEVIATIONPRODUCT = "sDelayMaxDeviationProduct";
	private static final String SDELAYMAXDEVIATIONFROMTO = "sDelayMaxDeviationFromTo";
	private static final String SDEFAULTDELAYMAXDEVIATIONFROMTO = "sDefaultDelayMaxDeviationFromTo";
	private static final String PAYMENT_SITE = "PaymentSite";
	private static final String IS_COMBINED_SLTP_ORDER = "isCombinedSLTPOrder";
	private static final String CLIENT_DATEFORMAT = "ClientDateFormat";
	private static final String CLIENT_DATETIMEFORMAT = "ClientDateTimeFormat";
	private static final String CLIENT_TIMEFORMAT = "ClientTimeFormat";
	private static final String IS_SHOW_PROJECTED_MARGIN = "isShowProjectedMargin";
	private static final String NMAXDEVMAXIMUMPIP = "nMaxDevMaximumPip";
	private static final String NMAXDEVMINIMUMPIP = "nMaxDevMinimumPip";
	private static final String CUSTOMER_SERVICE_EMAIL = "CustomerServiceEmail";
	private static final String OTPINFOURL = "sOTPInfoUrl";

	private static final String IS_SHOW_SELL_OPTION_NOTICE = "isShowSellOptionNotice";
	private static final String IS_LASTTRADELOT = "isUseLastTradeLot";
	private static final String IS_SHOW_SUCCESS_PENDING_REPLY = "isShowSuccessPendingReply";

	private static final String IS_SHOW_CONSOLIDATED_POSITION = "isShowConsolidatedPosition";

	/**
	 * Loaded properties returned by getProperties; null until init runs, so get throws a
	 * NullPointerException before then.
	 */
	private Properties serverProperties;

	/**
	 * Overrides consulted by get before serverProperties. init creates a fresh empty map each time
	 * it runs, so entries put before init are lost.
	 */
	private HashMap<String, String> mapfunctionConfig;

	private String versionName;
	private String platform;
	private int channelNumber;
	private String[] ChannelNames;
	private String[] availableLanguageCode;
	private String newsLangCodes;
	private String defaultLangCode;

	/**
	 * Jagged per-channel arrays: the outer index is the channel number minus one, and inner index
	 * j pairs host j with port entry j of the same channel.
	 */
	private String[][] ASHosts;
	private int[][] ASFromPorts;
	private int[][] ASToPorts;
	private boolean[][] ASSslEnabled;
	private String[][] MSHosts;
	private int[][] MSFromPorts;
	private int[][] MSToPorts;
	/**
	 * QS ports are stored as separate range bounds, split from one "from-to" entry per host.
	 */
	private String[][] QSHosts;
	private int[][] QSFromPorts;
	private int[][] QSToPorts;

	private String[][] AnnouncementHosts;
	private String[][] URLAnnouncements;

	/**
	 * Rows here are filled only for channels whose isCrossServer entry is true; rows for other
	 * channels stay null.
	 */
	private String[][] switchServer;
	private String[][] switchASHosts;
	private int[][] switchASFromPorts;
	private int[][] switchASToPorts;
	private boolean[][] switchASSslEnabled;
	private String[][] switchMSHosts;
	private int[][] switchMSFromPorts;
	private int[][] switchMSToPorts;
	private String[][] switchAnnouncementHosts;
	private String[][] switchQSHosts;
	private int[][] switchQSFromPorts;
	private int[][] switchQSToPorts;

	/**
	 * One entry per channel, true when that channel lists two or more SwitchServers entries.
	 */
	private boolean[] isCrossServer;

	private boolean isTodayOpenPriceDisplay;
	private boolean isReadOnly;
	private boolean isDisableNewsDetails;
	private boolean isDetailedCommission;
	private boolean bServiceCommission;
	private boolean isCFDInterestWording;
	private boolean isRolloverCharge;
	private String tradableOrderList;
	private boolean isTimeOrderEnabled;
	private int timeOrderBarrierRangePercent;
	private int timeOrderMinInterval;
	private int timeOrderWeekRange;
	private int timeOrderMinBeforeDayend;
	private int timeOrderMinAfterDayend;
	private int timeOrderProtection;
	private boolean hideCommission;
	private String sMarginInSite;
	private String sMarginOutSite;
	private int marginOutMultiply;
	private BigDecimal numCreditPerLot;
	private BigDecimal numCreditStrikePoint;
	private boolean isInternalTransferOnly;
	private boolean isPaymentEnable;
	private boolean isFXMode;
	private boolean isOptionMode;
	private boolean isMarketTicketMaxDeviationShow;
	private boolean isMaxDeviationShow;
	private boolean isCombinedSLTPOrder;

	private String quoteOnlyUrl;

	private boolean isShowTradingCentralButton;
	private boolean isShowMarginControl;
	private boolean isShowPerformanceFees;
	private boolean isShowBOE;
	private boolean isShowOptionPositionTab;
	private boolean isShowDividend;
	private boolean isShowPAMMSetting;
	private boolean isForexBranchHide;
	private boolean isLogoutForBackButton;
	private boolean isPendingOrderRejectMsgPopUp;
	private boolean isHideMaxDeviation;
	private boolean isShowProjectedMargin;
	private boolean isSTBShowFullTenor;
	private String sCustomerServiceEmail;
	private String sOTPInfoUrl;
	private boolean isShowConsolidatedPosition;

	private boolean isShowSellOptionNotice;

	private boolean isShowSuccessPendingReply;

	/**
	 * Not set by init; it is 0 until setSelectedChannelIndex is called.
	 */
	private int selectedChannelIndex;

	private String apkUrl;
	private String registerUrl;
	private String forgotPwdWebsite;

	private boolean isUseLastTradeLot;

	private String PaymentSite;

	/**
	 * Lazily created by getInstance and shared by every caller for the life of the process.
	 */
	private static ServerProperties _instance = null;

	private boolean isEnableSWIFTWithdrawal;

	private boolean isPRIMode;
	private boolean isGenOptionMode;

	private boolean isCreditBranch;

	private int nMaxDevMaximumPip;
	private int nMaxDevMinimumPip;

	private String clientDateFormat;
	private String clientDateTimeFormat;
	private String clientTimeFormat;

	private String sDelayMaxDeviationProduct;
	private String sDelayMaxDeviationFromTo;
	private String sDefaultDelayMaxDeviationFromTo;

	private String aboutUs_en;
	private String aboutUs_zh_GB;
	private String aboutUs_zh_TW;

	/**
	 * Combined by getPasswordComplexity, where a nonzero user value takes priority over the branch
	 * value.
	 */
	private int nBranchPasswordComplexity;
	private int nUserPasswordComplexity;

	/**
	 * Private so instances come only from getInstance; every field keeps its Java default until
	 * init or a setter assigns it.
	 */
	private ServerProperties() {

	}

	/**
	 * synchronized so two threads calling at once cannot each create their own instance; it does
	 * not guard init or the fields.
	 */
	public static synchronized ServerProperties getInstance() {
		if (_instance == null) {
			_instance = new ServerProperties();
		}
		return _instance;
	}

	/**
	 * Fetches the properties, then derives every init-managed field from them in one pass; each
	 * get below uses the override map first and then the fetched value or the given default.
	 */
	public void init(String serverPropertiesUrl, AppContext context) {

		String[] urls = serverPropertiesUrl.split(",");

		serverProperties = getProperties(urls, context);

		// Has to exist before the first get call below, since get reads this map first.
		mapfunctionConfig = new HashMap<String, String>();

		versionName = get(VERSION_NAME, "");
		platform = get(PLATFORM, "");
		// A missing key means one channel; a non-numeric value throws NumberFormatException, and 0
		// gives empty arrays and skips the channel loop.
		channelNumber = Integer.parseInt(get(CHANNELNUMBER, "1"));

		// Outer arrays are sized to the channel count here; each row is filled inside the loop.
		ChannelNames = new String[channelNumber];
		ASHosts = new String[channelNumber][];
		ASFromPorts = new int[channelNumber][];
		ASToPorts = new int[channelNumber][];
		ASSslEnabled = new boolean[channelNumber][];
		MSHosts = new String[channelNumber][];
		MSFromPorts = new int[channelNumber][];
		MSToPorts = new int[channelNumber][];
		AnnouncementHosts = new String[channelNumber][];
		URLAnnouncements = new String[channelNumber][];
		QSHosts = new String[channelNumber][];
		QSFromPorts = new int[channelNumber][];
		QSToPorts = new int[channelNumber][];

		switchServer = new String[channelNumber][];
		switchASHosts = new String[channelNumber][];
		switchASFromPorts = new int[channelNumber][];
		switchASToPorts = new int[channelNumber][];
		switchASSslEnabled = new boolean[channelNumber][];
		switchMSHosts = new String[channelNumber][];
		switchMSFromPorts = new int[channelNumber][];
		switchMSToPorts = new int[channelNumber][];
		switchAnnouncementHosts = new String[channelNumber][];
		switchQSHosts = new String[channelNumber][];
		switchQSFromPorts = new int[channelNumber][];
		switchQSToPorts = new int[channelNumber][];

		isCrossServer = new boolean[channelNumber];

		String[] sASFromPort, sASToPort, sMSFromPort, sMSToPort, sQSPort, sSwitchASFromPort, sSwitchASToPort, sSwitchMSFromPort, sSwitchMSToPort, sSwitchQSPort, sASSslEnabled, sSwitchASSslEnabled;
		String[] sSwitchQSPortFromTo, sQSPortFromTo;

		// Keys are 1-based and slots are 0-based: with channelNumber 2, ASHosts_1 fills ASHosts[0]
		// and ASHosts_2 fills ASHosts[1].
		for (int i = 1; i <= channelNumber; i++) {
			ChannelNames[i - 1] = get(String.format("%s_%d", CHANNELNAMES, i), "");
			// Splitting a missing key's "" gives a one-element array holding "", so the host count
			// is 1 and the port loops below then parse an empty string and throw
			// NumberFormatException.
			ASHosts[i - 1] = get(String.format("ASHosts_%d", i), "").split(",");
			MSHosts[i - 1] = get(String.format("MSHosts_%d", i), "").split(",");
			AnnouncementHosts[i - 1] = get(String.format("%s_%d", ANNOUNCEMENTHOST, i), "").split(",");
			URLAnnouncements[i - 1] = get(String.format("%s_%d", URLANNOUNCEMENT, i), "").split(",");
			QSHosts[i - 1] = get(String.format("%s_%d", QSHOSTS, i), "").split(",");
			sASFromPort = get(String.format("ASFromPorts_%d", i), "").split(",");
			sASToPort = get(String.format("ASToPorts_%d", i), "").split(",");
			sASSslEnabled = get(String.format("ASSslEnabled_%d", i), "").split(",");
			sMSFromPort = get(String.format("MSFromPorts_%d", i), "").split(",");
			sMSToPort = get(String.format("MSToPorts_%d", i), "").split(",");
			sQSPort = get(String.format("%s_%d", QSPORTS, i), "").split(",");

			// ASPort
			int[] nASFromPort = new int[ASHosts[i - 1].length];
			// The host count sets the array sizes, so each port and SSL list needs at least as
			// many entries as hosts; fewer throws ArrayIndexOutOfBoundsException, and extra
			// entries are ignored.
			int[] nASToPort = new int[ASHosts[i - 1].length];
			boolean[] enableSSL = new boolean[ASHosts[i - 1].length];
			for (int j = 0; j < ASHosts[i - 1].length; j++) {
				// Example: ASHosts_1="h1,h2", ASFromPorts_1="80,81", ASToPorts_1="90,91" gives
				// from ports [80,81] and to ports [90,91] for channel 1.
				nASFromPort[j] = Integer.parseInt(sASFromPort[j]);
				nASToPort[j] = Integer.parseInt(sASToPort[j]);
				// parseBoolean gives true only for "true" in any letter case; a blank or any other
				// text yields false.
				enableSSL[j] = Boolean.parseBoolean(sASSslEnabled[j]);
			}

			// MS ports
			int[] nMSFromPort = new int[MSHosts[i - 1].length];
			int[] nMSToPort = new int[MSHosts[i - 1].length];
			for (int j = 0; j < MSHosts[i - 1].length; j++) {
				nMSFromPort[j] = Integer.parseInt(sMSFromPort[j]);
				nMSToPort[j] = Integer.parseInt(sMSToPort[j]);
			}

			// QS port ranges, given as "from-to"
			int[] nQSFromPort = new int[QSHosts[i - 1].length];
			// Each entry must contain a hyphen: "9000-9010" gives from 9000 and to 9010, while an
			// entry with no hyphen throws ArrayIndexOutOfBoundsException on index 1.
			int[] nQSToPort = new int[QSHosts[i - 1].length];
			for (int j = 0; j < QSHosts[i - 1].length; j++) {
				sQSPortFromTo = sQSPort[j].split("-");
				nQSFromPort[j] = Integer.parseInt(sQSPortFromTo[0]);
				nQSToPort[j] = Integer.parseInt(sQSPortFromTo[1]);
			}

			// The rows are stored only after every port of this channel parsed, so a parse failure
			// leaves them unset.
			ASFromPorts[i - 1] = nASFromPort;
			ASToPorts[i - 1] = nASToPort;
			ASSslEnabled[i - 1] = enableSSL;
			MSFromPorts[i - 1] = nMSFromPort;
			MSToPorts[i - 1] = nMSToPort;
			QSFromPorts[i - 1] = nQSFromPort;
			QSToPorts[i - 1] = nQSToPort;

			// Example: "s1,s2" splits into two entries and marks the channel cross-server; a
			// single name or a missing key gives one entry and false.
			isCrossServer[i - 1] = get(String.format("SwitchServers_%d", i), "").split(",").length > 1 ? true : false;

			if (isCrossServer[i - 1]) {
				// Switch Server
				switchServer[i - 1] = get(String.format("%s_%d", SWITCHSERVERS, i), "").split(",");
				switchASHosts[i - 1] = get(String.format("%s_%d", SWITCHASHOSTS, i), "").split(",");
				switchMSHosts[i - 1] = get(String.format("%s_%d", SWITCHMSHOSTS, i), "").split(",");
				switchAnnouncementHosts[i - 1] = get(String.format("%s_%d", SWITCHANNOUNCEMENTHOST, i), "").split(",");
				switchQSHosts[i - 1] = get(String.format("%s_%d", SWITCHQSHOSTS, i), "").split(",");
				sSwitchASFromPort = get(String.format("%s_%d", SWITCHASFROMPORTS, i), "").split(",");
				sSwitchASToPort = get(String.format("%s_%d", SWITCHASTOPORTS, i), "").split(",");
				sSwitchASSslEnabled = get(String.format("%s_%d", SWITCHASSSLENABLED, i), "").split(",");
				sSwitchMSFromPort = get(String.format("%s_%d", SWITCHMSFROMPORTS, i), "").split(",");
				sSwitchMSToPort = get(String.format("%s_%d", SWITCHMSTOPORTS, i), "").split(",");
				sSwitchQSPort = get(String.format("%s_%d", SWITCHQSPORTS, i), "").split(",");

				// switchASPort
				int[] nSwitchASFromPort = new int[switchASHosts[i - 1].length];
				int[] nSwitchASToPort = new int[switchASHosts[i - 1].length];
				boolean[] switchEnableSSL = new boolean[switchASHosts[i - 1].length];
				for (int j = 0; j < switchASHosts[i - 1].length; j++) {
					nSwitchASFromPort[j] = Integer.parseInt(sSwitchASFromPort[j]);
					nSwitchASToPort[j] = Integer.parseInt(sSwitchASToPort[j]);
					// Any value other than "true" (case ignored) disables SSL for that switch
					// host.
					switchEnableSSL[j] = Boolean.parseBoolean(sSwitchASSslEnabled[j]);
				}

				// switchMS Port
				int[] nSwitchMSFromPort = new int[switchMSHosts[i - 1].length];
				int[] nSwitchMSToPort = new int[switchMSHosts[i - 1].length];
				for (int j = 0; j < switchMSHosts[i - 1].length; j++) {
					nSwitchMSFromPort[j] = Integer.parseInt(sSwitchMSFromPort[j]);
					nSwitchMSToPort[j] = Integer.parseInt(sSwitchMSToPort[j]);
				}

				// switchQS Port
				int[] nSwitchQSFromPort = new int[switchQSHosts[i - 1].length];
				int[] nSwitchQSToPort = new int[switchQSHosts[i - 1].length];
				for (int j = 0; j < switchQSHosts[i - 1].length; j++) {
					// Same "from-to" format as the primary QS ports, e.g. "7000-7005" gives 7000
					// and 7005.
					sSwitchQSPortFromTo = sSwitchQSPort[j].split("-");
					nSwitchQSFromPort[j] = Integer.parseInt(sSwitchQSPortFromTo[0]);
					nSwitchQSToPort[j] = Integer.parseInt(sSwitchQSPortFromTo[1]);
				}

				switchASFromPorts[i - 1] = nSwitchASFromPort;
				switchASToPorts[i - 1] = nSwitchASToPort;
				switchASSslEnabled[i - 1] = switchEnableSSL;
				switchMSFromPorts[i - 1] = nSwitchMSFromPort;
				switchMSToPorts[i - 1] = nSwitchMSToPort;
				switchQSFromPorts[i - 1] = nSwitchQSFromPort;
				switchQSToPorts[i - 1] = nSwitchQSToPort;
			}
		}

		// When the key is absent, five default codes are used; the news and default codes below
		// stay unsplit strings.
		availableLanguageCode = get(AVAILABLELANGUAGECODE, "en,zh_TW,zh_GB,ja,kr").split(",");
		newsLangCodes = get(NEWSLANGCODES, "en,zh_TW");
		defaultLangCode = get(DEFAULTLANGCODE, "en");

		// Kept as the raw string; nothing here splits or checks it.
		setTradableOrderList(get(TRADABLEORDERLIST, ""));

		// equalsIgnoreCase("true") matches what Boolean.parseBoolean accepts, so the flag is true
		// only for "true" in any case.
		setTodayOpenPriceDisplay(get(IS_TODAY_OPEN_PRICE_DISPLAY, "false").equalsIgnoreCase("true"));

		quoteOnlyUrl = get(QUOTE_ONLY_URL, "");
		aboutUs_en = get(ABOUTUS_EN, "");
		aboutUs_zh_GB = get(ABOUTUS_ZH_GB, "");
		aboutUs_zh_TW = get(ABOUTUS_ZH_TW, "");
		apkUrl = get(APK_URL, "");
		registerUrl = get(REGISTER_URL, "");
		forgotPwdWebsite = get(FORGOT_PWD_URL, "");

		// These keys are written as literals rather than constants; a missing key gives false and,
		// for marginOutMultiply, 0.
		isShowMarginControl = Boolean.parseBoolean(get("isShowMarginControl", "false"));
		// A non-numeric value throws NumberFormatException and stops init, leaving later fields
		// unset.
		marginOutMultiply = Integer.parseInt(get("marginOutMultiply", "0"));
		isShowPerformanceFees = Boolean.parseBoolean(get("isShowPerformanceFees", "false"));
		isShowBOE = Boolean.parseBoolean(get("isShowBOE", "false"));
		isShowDividend = Boolean.parseBoolean(get("isShowDividend", "false"));
		isShowOptionPositionTab = Boolean.parseBoolean(get(IS_SHOW_OPTION_POSITION, "false"));
		isLogoutForBackButton = Boolean.parseBoolean(get(IS_LOGOUT_FOR_BACKBUTTON, "false"));
		isPendingOrderRejectMsgPopUp = Boolean.parseBoolean(get(IS_PENDING_ORDER_REJECT_MSG_POP_UP, "false"));
		isHideMaxDeviation = Boolean.parseBoolean(get(IS_HIDE_MAX_DEVIATION, "false"));
		isShowPAMMSetting = Boolean.parseBoolean(get(IS_SHOW_PAMM_SETTING, "false"));
		sDelayMaxDeviationProduct = get(SDELAYMAXDEVIATIONPRODUCT, "");
		// Both ranges default to "1-10" and are stored as text for callers to split.
		sDelayMaxDeviationFromTo = get(SDELAYMAXDEVIATIONFROMTO, "1-10");
		sDefaultDelayMaxDeviationFromTo = get(SDEFAULTDELAYMAXDEVIATIONFROMTO, "1-10");

		PaymentSite = get(PAYMENT_SITE, "");
		isCombinedSLTPOrder = Boolean.parseBoolean(get(IS_COMBINED_SLTP_ORDER, "false"));
		clientDateFormat = get(CLIENT_DATEFORMAT, "MM/dd/yyyy");
		clientDateTimeFormat = get(CLIENT_DATETIMEFORMAT, "MM/dd/yyyy HH:mm:ss");
		clientTimeFormat = get(CLIENT_TIMEFORMAT, "HH:mm:ss");
		// Replaces FEConst's shared static formatters on every init; Locale.ENGLISH keeps month
		// and day names in English whatever the device locale, and an invalid pattern throws
		// IllegalArgumentException.
		FEConst.clientDateFormat = new SimpleDateFormat(clientDateFormat, Locale.ENGLISH);
		FEConst.clientDateTimeFormat = new SimpleDateFormat(clientDateTimeFormat, Locale.ENGLISH);
		FEConst.clientTimeFormat = new SimpleDateFormat(clientTimeFormat, Locale.ENGLISH);
		// Defaults to true when absent, unlike the flags around it.
		isShowProjectedMargin = Boolean.parseBoolean(get(IS_SHOW_PROJECTED_MARGIN, "true"));

		// Defaults 200 and 0; non-numeric values throw NumberFormatException.
		nMaxDevMaximumPip = Integer.parseInt(get(NMAXDEVMAXIMUMPIP, "200"));
		nMaxDevMinimumPip = Integer.parseInt(get(NMAXDEVMINIMUMPIP, "0"));
		// A null default means these getters return null when the key is absent, so callers must
		// handle null.
		sCustomerServiceEmail = get(CUSTOMER_SERVICE_EMAIL, null);
		sOTPInfoUrl = get(OTPINFOURL, null);

		isShowSellOptionNotice = Boolean.parseBoolean(get(IS_SHOW_SELL_OPTION_NOTICE, "false"));
		isUseLastTradeLot = Boolean.parseBoolean(get(IS_LASTTRADELOT, "false"));
		isShowSuccessPendingReply = Boolean.parseBoolean(get(IS_SHOW_SUCCESS_PENDING_REPLY, "false"));
		isShowConsolidatedPosition = Boolean.parseBoolean(get(IS_SHOW_CONSOLIDATED_POSITION, "false"));
	}

	// Loads the properties from the first reachable URL and caches them in an
	// encrypted local file; falls back to that file when no URL answers.
	private static Properties getProperties(String[] urls, AppContext context) {
		// Entries from the server accumulate here and are returned; if every source fails it may
		// come back empty, and then every get returns its default.
		Properties prop = new Properties();

		HttpURLConnection conn = null;
		InputStream in = null;
		StringWriter writer = null;

		// The cache lives in the app's private files directory, created first if it does not yet
		// exist.
		String root = context.getFilesDir().getAbsolutePath();
		File dir = new File(root);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "ServerProperties.properties");

		// One writer serves every attempt; closing a StringWriter has no effect, so it stays
		// usable after the finally block closes it.
		writer = new StringWriter();

		for (String s : urls) {

			URL url = null;
			try {
				url = new URL(s);
				// Up to five attempts per URL, repeated only after a SocketTimeoutException; each
				// attempt waits at most 1000 ms to connect and 1000 ms per read.
				int retryCount = 1;
				while (retryCount <= 5) {
					try {
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(1000);
						conn.setReadTimeout(1000);
						conn.connect();
						in = conn.getInputStream();
						// The loaded text is written back out through the writer so the cache file
						// holds it as a properties string that the fallback below can load again.
						prop.load(in);
						prop.store(writer, null);
						AESEncryption.writeFile(writer.getBuffer().toString(), file);
						// Returning from inside the try still runs the finally block, so the
						// connection and stream are released on success too.
						return prop;
					} catch (SocketTimeoutException e1) {
						Log.e("ServerProperties", url.toString(), e1);
						retryCount++;
					} catch (Exception e) {
						Log.e("ServerProperties", url.toString(), e);
						break;
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
						if (in != null) {
							// close can throw IOException here; the outer catch logs it and moves
							// to the next URL.
							in.close();
						}
						writer.close();
					}
				}
			} catch (MalformedURLException e) {
				// An unparsable URL string is logged and skipped, and the next URL is tried.
				Log.e("ServerProperties", s, e);
			} catch (Exception e) {
				Log.e("ServerProperties", s, e);
			}
		}

		// Reached only when no URL returned successfully; the last saved cache copy is used, and a
		// missing or unreadable file leaves prop as it is.
		if (file.exists()) {
			try {
				String sLocalProperties = AESEncryption.readFile(file);
				prop.load(new StringReader(sLocalProperties));
			} catch (Exception e) {
				Log.e("ServerProperties", "Local Properties", e);
			}
		}
		return prop;
	}

	/**
	 * Looks up mapfunctionConfig first, then the loaded properties, then def; def may be null, as
	 * for the customer service email.
	 */
	public String get(String key, String def) {
		String value = mapfunctionConfig.get(key);
		if (value == null) {
			value = serverProperties.getProperty(key, def);
		}
		return value;
	}

	/**
	 * Affects only later get calls; fields that init already derived are not recomputed unless
	 * init runs again, and that run clears the map first.
	 */
	public void put(String key, String value) {
		mapfunctionConfig.put(key, value);
	}

	public String getVersionName() {
		return versionName;
	}

	public String getPlatform() {
		return platform;
	}

	public int getChannelNumber() {
		return channelNumber;
	}

	/**
	 * Not bounded against getChannelNumber; callers choose the value.
	 */
	public int getSelectedChannelIndex() {
		return selectedChannelIndex;
	}

	public void setSelectedChannelIndex(int selectedChannelIndex) {
		this.selectedChannelIndex = selectedChannelIndex;
	}

	public String[] getChannelNames() {
		return ChannelNames;
	}

	/**
	 * These getters return the internal arrays themselves, so changes a caller makes to them are
	 * seen by every other caller.
	 */
	public String[][] getASHosts() {
		return ASHosts;
	}

	public int[][] getASFromPorts() {
		return ASFromPorts;
	}

	public int[][] getASToPorts() {
		return ASToPorts;
	}

	public boolean[][] getASSslEnabled() {
		return ASSslEnabled;
	}

	public String[][] getMSHosts() {
		return MSHosts;
	}

	public int[][] getMSFromPorts() {
		return MSFromPorts;
	}

	public int[][] getMSToPorts() {
		return MSToPorts;
	}

	public String[][] getAnnouncementHosts() {
		return AnnouncementHosts;
	}

	public String[][] getURLAnnouncements() {
		return URLAnnouncements;
	}

	public String[][] getQSHosts() {
		return QSHosts;
	}

	public int[][] getQSFromPorts() {
		return QSFromPorts;
	}

	public int[][] getQSToPorts() {
		return QSToPorts;
	}

	/**
	 * Rows are null for channels where isCrossServer is false, so check that flag before indexing
	 * a row.
	 */
	public String[][] getSwitchServer() {
		return switchServer;
	}

	public String[][] getSwitchASHosts() {
		return switchASHosts;
	}

	public int[][] getSwitchASFromPorts() {
		return switchASFromPorts;
	}

	public int[][] getSwitchASToPorts() {
		return switchASToPorts;
	}

	public boolean[][] getSwitchASSslEnabled() {
		return switchASSslEnabled;
	}

	public String[][] getSwitchMSHosts() {
		return switchMSHosts;
	}

	public int[][] getSwitchMSFromPorts() {
		return switchMSFromPorts;
	}

	public int[][] getSwitchMSToPorts() {
		return switchMSToPorts;
	}

	public String[][] getSwitchAnnouncementHosts() {
		return switchAnnouncementHosts;
	}

	public String[][] getSwitchQSHosts() {
		return switchQSHosts;
	}

	public int[][] getSwitchQSFromPorts() {
		return switchQSFromPorts;
	}

	public int[][] getSwitchQSToPorts() {
		return switchQSToPorts;
	}

	public String[] getAvailableLanguageCode() {
		return availableLanguageCode;
	}

	public String getNewsLangCodes() {
		return newsLangCodes;
	}

	public String getDefaultLangCode() {
		return defaultLangCode;
	}

	/**
	 * isReadOnly and the flags below that have setters but no key in init stay false until a
	 * setter runs.
	 */
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public boolean isEnableSWIFTWithdrawal() {
		return isEnableSWIFTWithdrawal;
	}

	public void setEnableSWIFTWithdrawal(boolean isEnableSWIFTWithdrawal) {
		this.isEnableSWIFTWithdrawal = isEnableSWIFTWithdrawal;
	}

	public boolean isDisableNewsDetails() {
		return isDisableNewsDetails;
	}

	public void setDisableNewsDetails(boolean isDisableNewsDetails) {
		this.isDisableNewsDetails = isDisableNewsDetails;
	}

	public boolean isDetailedCommission() {
		return isDetailedCommission;
	}

	public void setDetailedCommission(boolean isDetailedCommission) {
		this.isDetailedCommission = isDetailedCommission;
	}

	/**
	 * Unlike the other getters, this one shares the field's name and has no "is" or "get" prefix.
	 */
	public boolean bServiceCommission() {
		return this.bServiceCommission;
	}

	public void setServiceCommission(boolean bServiceCommission) {
		this.bServiceCommission = bServiceCommission;
	}

	public boolean isCFDInterestWording() {
		return isCFDInterestWording;
	}

	public void setCFDInterestWording(boolean isCFDInterestWording) {
		this.isCFDInterestWording = isCFDInterestWording;
	}

	public boolean isRolloverCharge() {
		return isRolloverCharge;
	}

	public void setRolloverCharge(boolean isRolloverCharge) {
		this.isRolloverCharge = isRolloverCharge;
	}

	public String getTradableOrderList() {
		return tradableOrderList;
	}

	public void setTradableOrderList(String tradableOrderList) {
		this.tradableOrderList = tradableOrderList;
	}

	public boolean isTimeOrderEnabled() {
		return isTimeOrderEnabled;
	}

	public void setTimeOrderEnabled(boolean isTimeOrderEnabled) {
		this.isTimeOrderEnabled = isTimeOrderEnabled;
	}

	/**
	 * The time-order integers are never read by init and stay 0 until their setters run.
	 */
	public int getTimeOrderBarrierRangePercent() {
		return timeOrderBarrierRangePercent;
	}

	public void setTimeOrderBarrierRangePercent(int timeOrderBarrierRangePercent) {
		this.timeOrderBarrierRangePercent = timeOrderBarrierRangePercent;
	}

	public int getTimeOrderMinInterval() {
		return timeOrderMinInterval;
	}

	public void setTimeOrderMinInterval(int timeOrderMinInterval) {
		this.timeOrderMinInterval = timeOrderMinInterval;
	}

	public int getTimeOrderWeekRange() {
		return timeOrderWeekRange;
	}

	public void setTimeOrderWeekRange(int timeOrderWeekRange) {
		this.timeOrderWeekRange = timeOrderWeekRange;
	}

	public int getTimeOrderMinBeforeDayend() {
		return timeOrderMinBeforeDayend;
	}

	public void setTimeOrderMinBeforeDayend(int timeOrderMinBeforeDayend) {
		this.timeOrderMinBeforeDayend = timeOrderMinBeforeDayend;
	}

	public int getTimeOrderMinAfterDayend() {
		return timeOrderMinAfterDayend;
	}

	public void setTimeOrderMinAfterDayend(int timeOrderMinAfterDayend) {
		this.timeOrderMinAfterDayend = timeOrderMinAfterDayend;
	}

	public int getTimeOrderProtection() {
		return timeOrderProtection;
	}

	public void setTimeOrderProtection(int timeOrderProtection) {
		this.timeOrderProtection = timeOrderProtection;
	}

	public boolean isHideCommission() {
		return hideCommission;
	}

	public void setHideCommission(boolean hideCommission) {
		this.hideCommission = hideCommission;
	}

	/**
	 * The margin site strings are null until set.
	 */
	public String getsMarginInSite() {
		return sMarginInSite;
	}

	public void setsMarginInSite(String sMarginInSite) {
		this.sMarginInSite = sMarginInSite;
	}

	public String getsMarginOutSite() {
		return sMarginOutSite;
	}

	public void setsMarginOutSite(String sMarginOutSite) {
		this.sMarginOutSite = sMarginOutSite;
	}

	public int getMarginOutMultiply() {
		return marginOutMultiply;
	}

	public void setMarginOutMultiply(int marOutMult) {
		this.marginOutMultiply = marOutMult;
	}

	public boolean isInternalTransferOnly() {
		return isInternalTransferOnly;
	}

	public void setInternalTransferOnly(boolean isInternalTransferOnly) {
		this.isInternalTransferOnly = isInternalTransferOnly;
	}

	public boolean isPaymentEnable() {
		return isPaymentEnable;
	}

	public void setPaymentEnable(boolean isPaymentEnable) {
		this.isPaymentEnable = isPaymentEnable;
	}

	/**
	 * Null until setNumCreditPerLot is called; callers doing BigDecimal arithmetic need it set
	 * first.
	 */
	public BigDecimal getNumCreditPerLot() {
		return numCreditPerLot;
	}

	public void setNumCreditPerLot(BigDecimal numCreditPerLot) {
		this.numCreditPerLot = numCreditPerLot;
	}

	/**
	 * Also null until its setter runs.
	 */
	public BigDecimal getNumCreditStrikePoint() {
		return numCreditStrikePoint;
	}

	public void setNumCreditStrikePoint(BigDecimal numCreditStrikePoint) {
		this.numCreditStrikePoint = numCreditStrikePoint;
	}

	public boolean isOptionMode() {
		return isOptionMode;
	}

	public void setOptionMode(boolean isOptionMode) {
		this.isOptionMode = isOptionMode;
	}
	
	public boolean isFXMode() {
		return isFXMode;
	}

	public void setFXMode(boolean isFXMode) {
		this.isFXMode = isFXMode;
	}

	public boolean isMarketTicketMaxDeviationShow() {
		return isMarketTicketMaxDeviationShow;
	}

	public void setMarketTicketMaxDeviationShow(boolean isMarketTicketMaxDeviationShow) {
		this.isMarketTicketMaxDeviationShow = isMarketTicketMaxDeviationShow;
	}

	public boolean isMaxDeviationShow() {
		return this.isMaxDeviationShow;
	}

	public void setMaxDeviationShow(boolean isMaxDeviationShow) {
		this.isMaxDeviationShow = isMaxDeviationShow;
	}

	public String getsDelayMaxDeviationProduct() {
		return sDelayMaxDeviationProduct;
	}

	public void setsDelayMaxDeviationProduct(String sDelayMaxDeviationProduct) {
		this.sDelayMaxDeviationProduct = sDelayMaxDeviationProduct;
	}

	public String getsDelayMaxDeviationFromTo() {
		return sDelayMaxDeviationFromTo;
	}

	public void setsDelayMaxDeviationFromTo(String sDelayMaxDeviationFromTo) {
		this.sDelayMaxDeviationFromTo = sDelayMaxDeviationFromTo;
	}

	/**
	 * Has no setter, so only init changes this value, defaulting to "1-10".
	 */
	public String getsDefaultDelayMaxDeviationFromTo() {
		return sDefaultDelayMaxDeviationFromTo;
	}

	public boolean isShowTradingCentralButton() {
		return isShowTradingCentralButton;
	}

	public boolean isShowOptionPositionTab() {
		return isShowOptionPositionTab;
	}

	public void setShowTradingCentralButton(boolean isShowTradingCentralButton) {
		this.isShowTradingCentralButton = isShowTradingCentralButton;
	}

	public boolean isShowMarginControl() {
		return isShowMarginControl;
	}

	public void setShowMarginControl(boolean isShowMarginControl) {
		this.isShowMarginControl = isShowMarginControl;
	}

	public boolean isShowPerformanceFees() {
		return isShowPerformanceFees;
	}

	public void setShowPerformanceFees(boolean isShowPerformanceFees) {
		this.isShowPerformanceFees = isShowPerformanceFees;
	}

	public boolean isShowBOE() {
		return isShowBOE;
	}

	public boolean isShowDividend() {
		return isShowDividend;
	}

	public boolean isShowPAMMSetting() {
		return isShowPAMMSetting;
	}

	public void setShowBOE(boolean isShowBOE) {
		this.isShowBOE = isShowBOE;
	}

	public boolean isForexBranchHide() {
		return isForexBranchHide;
	}

	public void setForexBranchHide(boolean isForexBranchHide) {
		this.isForexBranchHide = isForexBranchHide;
	}

	public boolean isTodayOpenPriceDisplay() {
		return isTodayOpenPriceDisplay;
	}

	public void setTodayOpenPriceDisplay(boolean isTodayOpenPriceDisplay) {
		this.isTodayOpenPriceDisplay = isTodayOpenPriceDisplay;
	}

	/**
	 * One entry per channel in 0-based order, matching the switch arrays' rows.
	 */
	public boolean[] isCrossServer() {
		return this.isCrossServer;
	}

	public boolean isLogoutForBackButton() {
		return isLogoutForBackButton;
	}

	public boolean isPendingOrderRejectMsgPopUp() {
		return isPendingOrderRejectMsgPopUp;
	}

	public boolean isHideMaxDeviation() {
		return isHideMaxDeviation;
	}

	public String getQuoteOnlyUrl() {
		return quoteOnlyUrl;
	}

	public String getAboutUs_en() {
		return aboutUs_en;
	}

	public String getAboutUs_zh_GB() {
		return aboutUs_zh_GB;
	}

	public String getAboutUs_zh_TW() {
		return aboutUs_zh_TW;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public String getRegisterUrl() {
		return registerUrl;
	}

	public String getForgotPwdWebsite() {
		return forgotPwdWebsite;
	}

	public String getPaymentSite() {
		return PaymentSite;
	}

	/**
	 * The PRI, general option and credit-branch flags are set only through these setters and are
	 * false until then.
	 */
	public void setIsPRIMode(boolean isPRIMode) {
		this.isPRIMode = isPRIMode;
	}

	public void setIsGenOptionMode(boolean isGenOptionMode) {
		this.isGenOptionMode = isGenOptionMode;
	}

	public boolean getIsPRIMode() {
		return this.isPRIMode;
	}

	public boolean getIsGenOptionMode() {
		return this.isGenOptionMode;
	}

	public boolean isCombinedSLTPOrder() {
		return isCombinedSLTPOrder;
	}

	public void setIsCreditBranch(boolean isCreditBranch) {
		this.isCreditBranch = isCreditBranch;
	}

	public boolean getIsCreditBranch() {
		return this.isCreditBranch;
	}

	/**
	 * Overrides the value init read, which defaults to true when the key is absent.
	 */
	public void setIsShowProjectedMargin(boolean isShowProjectedMargin) {
		this.isShowProjectedMargin = isShowProjectedMargin;
	}

	public boolean getIsShowProjectedMargin() {
		return this.isShowProjectedMargin;
	}

	public int getnMaxDevMaximumPip() {
		return this.nMaxDevMaximumPip;
	}

	public int getnMaxDevMinimumPip() {
		return this.nMaxDevMinimumPip;
	}

	public boolean isSTBShowFullTenor() {
		return isSTBShowFullTenor;
	}

	public void setSTBShowFullTenor(boolean isSTBShowFullTenor) {
		this.isSTBShowFullTenor = isSTBShowFullTenor;
	}

	/**
	 * May be null when the key is absent from the properties.
	 */
	public String getsCustomerServiceEmail() {
		return sCustomerServiceEmail;
	}

	public String getsOTPInfoUrl() {
		return sOTPInfoUrl;
	}

	public boolean isShowSellOptionNotice() {
		return isShowSellOptionNotice;
	}

	/**
	 * Picks the first nonzero value: user 2 and branch 3 give 2, user 0 and branch 3 give 3, and
	 * both 0 give 0.
	 */
	public int getPasswordComplexity() {
		if (nUserPasswordComplexity != 0) {
			return nUserPasswordComplexity;
		} else if (nBranchPasswordComplexity != 0) {
			return nBranchPasswordComplexity;
		} else {
			return 0;
		}
	}

	public void setBranchPasswordComplexity(int nPasswordComplexity) {
		this.nBranchPasswordComplexity = nPasswordComplexity;
	}

	public void setUserPasswordComplexity(int nPasswordComplexity) {
		this.nUserPasswordComplexity = nPasswordComplexity;
	}

	public boolean isUseLastTradeLot() {
		return isUseLastTradeLot;
	}

	/**
	 * Overrides the value init read from isUseLastTradeLot; a later init restores the property
	 * value.
	 */
	public void setUseLastTradeLot(boolean isUseLastTradeLot) {
		this.isUseLastTradeLot = isUseLastTradeLot;
	}

	public boolean isShowSuccessPendingReply() {
		return isShowSuccessPendingReply;
	}

	public void setShowSuccessPendingReply(boolean isShowSuccessPendingReply) {
		this.isShowSuccessPendingReply = isShowSuccessPendingReply;
	}

	public boolean isShowConsolidatedPosition() {
		return isShowConsolidatedPosition;
	}

	public void setShowConsolidatedPosition(boolean isShowConsolidatedPosition) {
		this.isShowConsolidatedPosition = isShowConsolidatedPosition;
	}
}
