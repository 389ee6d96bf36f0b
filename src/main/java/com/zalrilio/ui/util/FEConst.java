/*
 * Holds the trading app's numeric codes and the methods that turn them into display labels. Each
 * label method switches on a code and passes a fixed English phrase through rs.t for translation.
 * Unknown codes get a readable fallback rather than an error. The same number can mean different
 * things in different code families, so the caller must choose the method that matches where the
 * code came from. The class also holds shared date formatters and UI limits.
 */
package com.zalrilio.ui.util;

import com.zalrilio.feapp.ui.RS;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FEConst {
	/**
	 * Private constructor, so the class is only used through its static members.
	 */
	private FEConst() {
		super();
	}

	/**
	 * Order Type
	 */
	public static final int ORDER_TYPE_MARKET_AUTO = 1;		// Market Order (Auto)
	/**
	 * Order type codes 1 to 8 feed getOrderTypeDesc, and any other value gets an "Unknown Order
	 * Type" label.
	 */
	public static final int ORDER_TYPE_MARKET_MANUAL = 2;	// Market Order (Manual)
	public static final int ORDER_TYPE_LIMIT_DAILY = 3;		// Limit Order (Daily)
	public static final int ORDER_TYPE_LIMIT_GTF = 4;		// Limit Order (GTF)
	public static final int ORDER_TYPE_LIMIT_GTC = 5;		// Limit Order (GTC)
	public static final int ORDER_TYPE_LIMIT_MOC = 6;			// Limit Order (MOC)
	public static final int ORDER_TYPE_LIMIT_TAO = 7;		// Limit Order (TAO)
	public static final int ORDER_TYPE_OPTION = 8;			// Option Order

	/**
	 * Translate Order Status
	 **/
	
	public static String getOrderStatusDesc(RS rs, int nStatus) {
		// Named open-status constants are mixed with the literals 3 and 4. Code 2 arrives through
		// ORDER_SETTLE_Done and is labelled "Partially Settled" here.
		String ret = "";
		
		switch( nStatus ) {
			case ORDER_OPEN_OUTSTANDING:
				ret = rs.t("Outstanding");
				break;
				
			case ORDER_SETTLE_Done:
				ret = rs.t("Partially Settled");
				break;
				
			case 3:
				ret = rs.t("Fully Settled");
				break;
				
			case ORDER_OPEN_DEALER_PENDING:
				ret = rs.t("Dealer Pending");
				break;
				
			case ORDER_OPEN_REJECT:
				ret = rs.t("Rejected");
				break;
				
			case ORDER_OPEN_REQUOTE:
				ret = rs.t("Requote");
				break;
				
			case ORDER_OPEN_TIMEOUT:
				ret = rs.t("Timeout");
				break;
				
			case 4:
				ret = rs.t("Cancelled");
				break;

			// The fallback is not passed through rs.t, so it stays English and shows the raw code,
			// for example 99 gives "Unknown Status: 99".
			default:
				ret = "Unknown Status: " + nStatus;
				break;
		}
		
		return ret;
	}
	
	public static String getOrderStatusDescInRequote(RS rs, int nStatus) {
		// Uses the same codes as getOrderStatusDesc, but 1, 2 and 3 all read "Done", and 8 reads
		// "Price Expired - Failed" instead of "Rejected".
		String ret = "";
		
		switch( nStatus ) {
			case ORDER_OPEN_OUTSTANDING:
				ret = rs.t("Done");
				break;
				
			case ORDER_SETTLE_Done:
				ret = rs.t("Done");
				break;
				
			case 3:
				ret = rs.t("Done");
				break;
				
			case ORDER_OPEN_DEALER_PENDING:
				ret = rs.t("Dealer Pending");
				break;
				
			case ORDER_OPEN_REJECT:
				ret = rs.t("Price Expired - Failed");
				break;
				
			case ORDER_OPEN_REQUOTE:
				ret = rs.t("Requote");
				break;
				
			case ORDER_OPEN_TIMEOUT:
				ret = rs.t("Timeout");
				break;
				
			case 4:
				ret = rs.t("Cancelled");
				break;

			default:
				ret = "Unknown Status: " + nStatus;
				break;
		}
		
		return ret;
	}
	
	public static String getOrderSettleStatusDesc(RS rs, int nStatus) {
		// Settle codes differ from the open list: 3 is "Cancelled" here, not "Fully Settled". Code
		// 4 is Dealer Pending, 5 is Requote, 7 and 8 are both Rejected, and 9 is Timeout.
		String ret = "";
		
		switch( nStatus ) {
			
			case 1:
				ret = rs.t("Active");
				break;
				
			case 2:
				ret = rs.t("Done");
				break;
				
			case 3:
				ret = rs.t("Cancelled");
				break;
				
			case ORDER_SETTLE_DEALING_PENDING:
				ret = rs.t("Dealer Pending");
				break;
				
			case ORDER_SETTLE_REQUOTE:
				ret = rs.t("Requote");
				break;
				
			case ORDER_SETTLE_REJECT:
				ret = rs.t("Rejected");
				break;	
				
			case 8:
				ret = rs.t("Rejected");
				break;	
				
			case ORDER_SETTLE_TIMEOUT:

				ret = rs.t("Timeout");
			

				break;

			default:
				ret = "Unknown Status: " + nStatus;
				break;
		}
		
		return ret;
	}
	
	public static String getLimitOpenStatusDesc(RS rs, int nStatus) {
		// Limit-open codes are sparse: 1, 4 and 9, plus 310 and 320 for the two insufficient-EM
		// outcomes.
		String ret = "";
		
		switch( nStatus ) {
			case 1:
				ret = rs.t("Done");
				break;
				
			case 4:
				ret = rs.t("Cancelled");
				break;
				
			case 9:
				ret = rs.t("Effective Limit Order");
				break;
				
			case 310:
				ret = rs.t("Insufficient EM, Partially Done");
				break;
				
			case 320:
				ret = rs.t("Insufficient EM, Cancelled");
				break;
				
			default:
				ret = "Unknown Status: " + nStatus;
				break;
		}
		
		return ret;
	}

	public static String getLimitStopStatusDesc(RS rs, int nStatus) {
		// Codes 410 and 420 mirror 310 and 320 of the limit-open list. Code 4 comes through
		// ORDER_SETTLE_DEALING_PENDING, and 8 and 430 both read "Dealer Hold".
		String ret = "";
		
		switch( nStatus ) {
			case 1:
				ret = rs.t("Effective Limit Order");
				break;
				
			case 2:
				ret = rs.t("Done");
				break;
				
				case ORDER_SETTLE_DEALING_PENDING:
					ret = rs.t("Dealer Pending");
					break;
					
			case 410:
				ret = rs.t("Insufficient EM, Partially Done");
				break;
				
			case 420:
				ret = rs.t("Insufficient EM, Cancelled");
				break;
				
			case 3:
				ret = rs.t("Cancelled");
				break;
				
			case 8:
				ret = rs.t("Dealer Hold");
				break;
				
			case 430:
				ret = rs.t("Dealer Hold");
				break;
				
			default:
				ret = "Unknown Status: " + nStatus;
				break;
		}
		
		return ret;
	}
	
	public static String getOrderTypeDesc(RS rs, int nOrderType) {
		// The default branch has no break, but it is the last case, so control just leaves the
		// switch.
		String ret = "";
		
		switch( nOrderType ) {
			case ORDER_TYPE_MARKET_AUTO:
				ret = rs.t("Market Auto");
				break;
				
			case ORDER_TYPE_MARKET_MANUAL:
				ret = rs.t("Market Manual");
				break;
				
			case ORDER_TYPE_LIMIT_DAILY:
				ret = rs.t("Limit Daily");
				break;
				
			case ORDER_TYPE_LIMIT_GTF:
				ret = rs.t("Limit Good Till Friday");
				break;
				
			case ORDER_TYPE_LIMIT_GTC:
				ret = rs.t("Limit Good Till Cancel");
				break;
				
			case ORDER_TYPE_LIMIT_MOC:
				ret = rs.t("Limit MOC");
				break;
				
			case ORDER_TYPE_LIMIT_TAO:
				ret = rs.t("Limit TAO");
				break;
				
			case ORDER_TYPE_OPTION:
				ret = rs.t("Option Order");
				break;
				
			default:
				ret = "Unknown Order Type: " + nOrderType;
		}
		
		return ret;
	}
	// Option Order
	public static String getOptionOrderStatus(RS rs, int nStatus){
		// Codes 1 to 7 are option order states. Unlike the other methods, the fallback is
		// translated, and the code is appended with no separator.
		String ret = "";
		switch(nStatus){
			case 1:
				ret = rs.t("Waiting");
				break;
			case 2:
				ret = rs.t("Effective");
				break;
			case 3:
				ret = rs.t("Hit");
				break;
			case 4:
				ret = rs.t("Exercised");
				break;
			case 5:
				ret = rs.t("Expiring");
				break;
			case 6:
				ret = rs.t("Expired");
				break;
			case 7:
				ret = rs.t("Void");
				break;
			default:
				ret = rs.t("unknown") + nStatus;
				break;
		}
		return ret;
	}

	/**
	 * Order Status
	 */
	//----- Open -----//
	public static final int ORDER_OPEN_OUTSTANDING = 1;		// Outstanding
	/**
	 * Open-status codes, listed out of numeric order. Codes 2, 3 and 4 have no open constant and
	 * appear in the switches as literals or as a settle constant.
	 */
	public static final int ORDER_OPEN_REQUOTE = 6;			// Requote
	public static final int ORDER_OPEN_DEALER_PENDING = 5;	// Dealer Pending
	public static final int ORDER_OPEN_REJECT = 8;			// Rejected
	public static final int ORDER_OPEN_TIMEOUT = 10;			// Time out

	//----- Settle -----//
	public static final int ORDER_SETTLE_Done = 2;			// Done
	/**
	 * AUTO_SETTLE and REQUOTE both equal 5, so a switch can use only one of them as a case label,
	 * and getOrderSettleStatusDesc labels 5 "Requote".
	 */
	public static final int ORDER_SETTLE_AUTO_SETTLE = 5;		// AutoSettle
	public static final int ORDER_SETTLE_REQUOTE = 5;			// Requote

	public static final int ORDER_SETTLE_REJECT = 7;		// REJECT
	public static final int ORDER_SETTLE_DEALING_PENDING = 4;	// Dealer Pending
	public static final int ORDER_SETTLE_TIMEOUT = 9;			// Time out
	
	/**
	 * Market orders use 0 and 1 for open and settle, and limit orders use 2 and 3.
	 */
	public static final int ORDER_LIMIT_ORDER_OPEN = 2;		// Limit Order - Open
	public static final int ORDER_LIMIT_ORDER_SETTLE = 3;		// Limit Order - Settle
	
	public static final int ORDER_MARKET_ORDER_OPEN = 0;		// Market Order - Open
	public static final int ORDER_MARKET_ORDER_SETTLE = 1;	// Market Order - Settle
	
	//Hedging System Option
	public static final int DUAL_AGENT_MODE = 3;			// Dual Agent Mode
	public static final int PURE_AE_MODE = 1;		// Pure AE Mode
	public static final int PURE_CS_MODE = 2;		// Pure CS Mode
	
	public static final int ALLOW_HEDGE = 1;			// Allow Hedge
	public static final int NO_HEDGE_FIFO_SETTLE = 2;	// No Hedge FIFO Settle
	public static final int NO_HEDGE_LIFO_SETTLE = 3;	// No Hedge LIFO Settle

	// Margin Alert Level
	public static final int CURRENT_MARGIN_ALERT_LEVEL_0     = 0;
	public static final int CURRENT_MARGIN_ALERT_LEVEL_1     = 1;
	public static final int CURRENT_MARGIN_ALERT_LEVEL_2     = 2;
	public static final int CURRENT_MARGIN_ALERT_LEVEL_3     = 3;
	
	/************Tab*************/
	public static final int QUOTE_CUSTOM_TAB_CODE = 0; // Static value for Custom Tab
	/**
	 * The custom quote tab uses code 0 and this fixed name, and shows at most 20 products.
	 */
	public static final String QUOTE_CUSTOM_TAB_NAME = "Custom";
	public static final int QUOTE_CUSTOM_TAB_SHOWING_PRODUCT_LIMIT = 20;
	
	public static final int TRADABLE_QUOTEONLY = 1; //Quote Only
	/**
	 * Value 3 stands for both quote and chart, and NON_TRADABLE is 0.
	 */
	public static final int TRADABLE_CHARTONLY = 2;
	public static final int TRADABLE_QUOTECHART = 3;
	
	public static final int VISIBLE_QUOTEONLY = 1; //Quote Only
	public static final int VISIBLE_CHARTONLY = 2;
	public static final int VISIBLE_QUOTECHART = 3;
	
	public static final int NON_TRADABLE = 0;

	// Option types
	public static final int OPTION_TYPE_BINARY_OPTION = 10;
	public static final int OPTION_TYPE_NO_TOUCH = 0;
	public static final int OPTION_TYPE_ONE_TOUCH = 1;
	
	public static final int OPTION_ORDER_NO_UP_TOUCH = 0;
	public static final int OPTION_ORDER_UP_TOUCH = 0;
	
	public static final int OPTION_ORDER_NO_DOWN_TOUCH = 1;
	public static final int OPTION_ORDER_DOWN_TOUCH = 1;
	
	public static final int OPTION_ORDER = 3;
	public static final int ORDER_SHORT_TERM_BINARY_ORDER = 4;
	public static final int MAX_NO_OF_CLIENT_FOR_CS = 1;

	// Time order settings
	public static final int TIMEORDER_MIN_INTERVAL = 10;
	public static final int TIMEORDER_MIN_AFTER_DAYEND = 30;
	public static final int TIMEORDER_MIN_BEFORE_DAYEND = 30;
	public static final int TIMEORDER_WEEK_RANGE = 1;
	public static final int TIMEORDER_PROTECTION = 0;
	public static final int TIMEORDER_BARRIER_RANGE_PERCENT = 30;
	
	//-----Dispress Alert
	public static final int DISPRESS_ALL_REPLY = 1;
	public static final int DISPRESS_SUCCESS_REPLY = 2;
	public static final int DISPRESS_NONE_OF_REPLY = 3;
	
	//Show Confirm button or not
	public static final int DO_NOT_SHOW_CONFIRM_BUTTON = 0;
	public static final int SHOW_CONFIRM_BUTTON = 1;
	
	//AGENTLOGIN
	public static final int AGENT_LOGIN_CLIENT_ALREADY_LOGIN = 1;
	public static final int AGENT_LOGIN_CLIENT_INVALID_PASSWORD = 11;
	
	//AGENTLOGOUT
	public static final int AGENT_LOGOUT_CLIENT_SUCCESS = 1;
	public static final int AGENT_LOGIN_CLIENT_SUCCESS = 1;

	/**
	 * The three client formatters start null, and nothing in this class assigns them. Each is
	 * followed by a pattern string with a matching name.
	 */
	public  static SimpleDateFormat clientDateFormat = null;	
	public static final String sClientDateFormat = "MM/dd/yyyy";
	public  static SimpleDateFormat clientTimeFormat = null;
	public static final String sClientTimeFormat = "HH:mm:ss";
	public  static SimpleDateFormat clientDateTimeFormat = null;
	public static final String sClientDateTimeFormat = "MM/dd/yyyy HH:mm:ss";
	/**
	 * Locale.ENGLISH keeps month and weekday names in English whatever the device language is, for
	 * example in the "MMM" and "EEE" patterns.
	 */
	public static  SimpleDateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	public static  SimpleDateFormat appDateFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH);
	public static  SimpleDateFormat serverDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
	public static  SimpleDateFormat clientTimeSimpleFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	public static  SimpleDateFormat clientDateTimeWeekdayFormat = new SimpleDateFormat("EEE, MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
	public static  SimpleDateFormat clientNewsDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);
	
	/**
	 * These use the same pattern as serverDateFormat but are separate instances, so changing the
	 * settings of one leaves the others unchanged.
	 */
	public static  SimpleDateFormat serverDateFormatSTZ = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	public static  SimpleDateFormat clientDateFormatSTZ = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
}
