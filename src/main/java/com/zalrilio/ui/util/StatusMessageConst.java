/*
 * Maps numeric status and reply codes from trading, login, password, fund and cluster operations
 * to message keys or literal texts. Most methods pass the chosen text and one parameter to rs.t
 * and return its result. Each operation has its own switch, so the same number can select
 * different texts in different methods. Many methods come in pairs, where a short overload
 * supplies a default parameter and delegates to the full one. getOrderReturnMessage sits above the
 * per-order-type tables: it either delegates to them or uses its own reply-code table. No fields
 * exist, so results do not depend on the order of calls.
 */
package com.zalrilio.ui.util;

import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientInfo;
import com.zalrilio.model.abstractmodel.FXLoginModel;

/**
 * Every lookup has the same shape: a switch picks a key, codes it does not list usually fall to a
 * default branch, and the key then goes to rs.t together with param1.
 */
public class StatusMessageConst {
    /**
     * Private and empty, so no instance can be created and callers use the static methods
     * directly.
     */
    private StatusMessageConst() {

    }

    /**
     * Supplies an empty string as param1 and delegates to the three-argument version.
     */
    public static String getLoginOverrideByAgentDesc(RS rs, int nStatus) {
        return getLoginOverrideByAgentDesc(rs, nStatus, "");
    }

    /**
     * Each key in this table begins with a space, so status 1 selects " overrided by CS". Status 1
     * and 2 share that text, 3 names the client, and -1, 0 and any other value select the combined
     * Client/CS text.
     */
    public static String getLoginOverrideByAgentDesc(RS rs, int nStatus, String param1) {
        String desc = "";
        switch (nStatus) {
            // -1 and 0 select the same text as the default branch, so they give the same result as
            // any unlisted number.
            case -1:
                desc = " overrided by Client/CS";
                break;
            case 0:
                desc = " overrided by Client/CS";
                break;
            case 1:
                desc = " overrided by CS";
                break;
            case 2:
                desc = " overrided by CS";
                break;
            case 3:
                desc = " overrided by Client";
                break;
            default:
                desc = " overrided by Client/CS";
                break;
        }
        // param1 is passed through unchanged; the short overload sends an empty string.
        return rs.t(desc, param1);
    }

    public static String getLoginOverrideDesc(RS rs, int nStatus) {
        return getLoginOverrideDesc(rs, nStatus, "");
    }

    /**
     * Uses the same status numbers as getLoginOverrideByAgentDesc. 1 and 2 select the CS login
     * text, 3 the client-override error, 0 the agent-logged error, and -1 or any unlisted value
     * the invalid-session-override error.
     */
    public static String getLoginOverrideDesc(RS rs, int nStatus, String param1) {
        String desc = "";
        switch (nStatus) {
            case -1:
                desc = "Err_Invalid_Session_Override";
                break;
            case 0:
                desc = "Err_Agent_Logged";
                break;
            case 1:
                desc = "CS Login";
                break;
            case 2:
                desc = "CS Login";
                break;
            case 3:
                desc = "Err_Client_Override";
                break;
            default:
                desc = "Err_Invalid_Session_Override";
                break;
        }
        return rs.t(desc, param1);
    }

    /**
     * Maps the result of placing a limit open order to a key. It has no shorter overload. sMessage
     * is consulted only for status 13, and param1 is replaced for time-order codes that carry a
     * figure.
     */
    public static String getLimitOpenOrderSetDesc(RS rs, int nStatus,String sMessage, String param1) {
        // Fixed figures used as param1 for time-order errors: a 30 percent barrier range, a 10
        // minute interval, a 1 week range, 30 minutes before and after day end, and a protection
        // period of 0. They are locals, so changing them here does not reach the other methods,
        // which declare the same values again.
        int timeOrderBarrierRangePercent = 30;
        int timeOrderMinInterval = 10;
        int timeOrderWeekRange = 1;
        int timeOrderMinBeforeDayend = 30;
        int timeOrderMinAfterDayend = 30;
        int timeOrderProtection= 0;
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success_limit_order";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 12:
                desc = "Err_Size_Below_Min";
                break;
            case 13:
                desc = "Err_Size_Exceed_Max";
                // Status 13 is refined by the server message only when the whole message matches
                // one of the two texts, ignoring case. For example, "SHORT SELL IS NOT ALLOWED"
                // yields the short-sell text, while "Short sell is not allowed now" or null keeps
                // Err_Size_Exceed_Max. The replacement texts equal those of status 35 and 36.
                if (sMessage != null && sMessage.equalsIgnoreCase("No open is allowed")) {  
                    desc = "No open is allowed";
                } else if (sMessage != null && sMessage.equalsIgnoreCase("Short sell is not allowed")) {
                    desc = "Short sell is not allowed";
                }
                break;
            case 15:
                desc = "Err_Outstanding_Size_Limit_Reach";
                break;
            case 16:
                desc = "Err_Invalid_Limit_Open_Info";
                break;
            case 17:
                desc = "Err_Transaction_Fail";
                break;
            case 18:
                desc = "Err_Process_By_Other_Fail";
                break;
            case 19:
                desc = "Err_Price_Reached";
                break;
            case 20:
                desc = "Err_Insuff_EM_Fail";
                break;
            case 30:
                desc = "Err_Open_Order_On_Maturity_Day";
                break;
            case 31:
                desc = "Err_No_Order_On_Market_Closed";
                break;
            case 32:
                desc = "Err_No_Order_On_Market_Holiday";
                break;
            case 33:
                desc = "Err_No_Order_During_Time_Break";
                break;
            case 35:
                desc = "No open is allowed";
                break;
            case 36:
                desc = "Short sell is not allowed";
                break;
            case 51:
                desc = "Client Is Not Allowed To Trade";
                break;
            case 52:
                desc = "Agent Is Not Allowed To Trade";
                break;
            case 61: // time order
                desc = "Err_Time_Order_Not_Allowed";
                break;
            // In the time-order cases, each code that needs a figure overwrites the caller's
            // param1. For example, status 62 makes param1 "10" before rs.t receives it, while 61,
            // 63 and 64 leave param1 as the caller sent it.
            case 62:
                desc = "Err_Time_Excess_Minute_Range";
                param1 = String.valueOf(timeOrderMinInterval);
                break;
            case 63:
                desc = "Err_Time_Upper_Must_Greater_Than_Lower";
                break;
            case 64:
                desc = "Err_Time_Only_Minute_Precision_Allowed";
                break;
            case 65:
                desc = "Err_Time_Only_X_Minute_Interval_Allowed";
                param1 = String.valueOf(timeOrderMinInterval);
                break;
            case 66:
                desc = "Err_Time_Upper_Only_X_Down_Price_Allowed";
                // Codes 66 to 69 all use the single 30 percent barrier range, so param1 becomes
                // "30" whichever direction the key names.
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 67:
                desc = "Err_Time_Upper_Only_X_Up_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 68:
                desc = "Err_Time_Lower_Only_X_Up_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 69:
                desc = "Err_Time_Lower_Only_X_Down_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 70:
                desc = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
                param1 = String.valueOf(timeOrderMinAfterDayend);
                break;
            case 71:
                desc = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
                param1 = String.valueOf(timeOrderMinBeforeDayend);
                break;
            case 72:
                desc = "Err_Time_Excess_Week_Range";
                param1 = String.valueOf(timeOrderWeekRange);
                break;
            case 73:
                desc = "Err_Time_Only_X_Minute_After_Protection"; //Order shall be only placed X minutes after protection period.
                // timeOrderProtection is 0, so status 73 always passes "0" as param1.
                param1 = String.valueOf(timeOrderProtection);
                break;

            // Codes from 100 upward report checks of limit, stop, stop-loss and take-profit levels
            // against the market or open price; none of them change param1.
            case 100:
                desc = "Odd Price in Limit/Stop Price";
                break;
            case 110:
                desc = "Err_Diff_Must_Below_OCO";
                break;
            case 120:
                desc = "Err_Limit_Must_Above_Market";
                break;
            case 130:
                desc = "Err_Stop_Must_Below_Market";
                break;
            case 140:
                desc = "Err_Limit_Must_Below_Market";
                break;
            case 150:
                desc = "Err_Stop_Must_Above_Market";
                break;
            case 160:
                desc = "Err_SLTP_Diff_Must_Below_OCO";
                break;
            case 170:
                desc = "Err_Stop_Loss_Must_Above_Open_Price";
                break;
            case 180:
                desc = "Err_Take_Profit_Must_Below_Open_Price";
                break;
            case 190:
                desc = "Err_Stop_Loss_Must_Below_Open_Price";
                break;
            case 200:
                desc = "Err_Take_Profit_Must_Above_Open_Price";
                break;
            case 210:
                desc = "Err_Limit_Open";
                break;
            // Any unlisted code, such as 14 or 34, produces a text like "Unknown Status: 14" for
            // rs.t, which keeps the number visible.
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        // Single exit: every case, including the time-order ones, reaches rs.t with param1 as it
        // stands after the switch.
        return rs.t(desc, param1);
    }

    public static String getLimitOpenOrderCancelDesc(RS rs, int nStatus) {
        return getLimitOpenOrderCancelDesc(rs, nStatus, "");
    }

    /**
     * Cancel results use a shorter table whose numbers differ from placement. Here 12 is the
     * invalid-limit-open error and 14 the price-reached error, whereas getLimitOpenOrderSetDesc
     * uses 12 for size below minimum and 19 for price reached.
     */
    public static String getLimitOpenOrderCancelDesc(RS rs, int nStatus, String param1) {
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Result_Cancel_Success";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 12:
                desc = "Err_Invalid_Limit_Open";
                break;
            case 13:
                desc = "Err_Process_By_Other_Fail";
                break;
            case 14:
                desc = "Err_Price_Reached";
                break;
            case 17:
                desc = "Err_Transaction_Fail";
                break;
            case 51:
                desc = "Client Is Not Allowed To Trade";
                break;
            case 52:
                desc = "Agent Is Not Allowed To Trade";
                break;

            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }
    
    /**
     * Same layout as getLimitOpenOrderSetDesc, for limit settle orders, but several numbers mean
     * something else. Here 12 is fully settled, 17 is size exceeding outstanding, 19 is
     * transaction failure and 22 is the Err_Insuff_EM_Fail key. There is no maturity-day code 30,
     * and 310 is added for pending or requote.
     */
    public static String getLimitStopOrderSetDesc(RS rs, int nStatus,String sMessage, String param1) {
        // The time-order figures are declared again here with the same values; an edit to one
        // table's figures does not reach the others.
        int timeOrderBarrierRangePercent = 30;
        int timeOrderMinInterval = 10;
        int timeOrderWeekRange = 1;
        int timeOrderMinBeforeDayend = 30;
        int timeOrderMinAfterDayend = 30;
        int timeOrderProtection= 0;
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success_limit_order";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 12:
                desc = "Err_Order_Fully_Settled";
                break;
            case 13:
                // In this table status 13 starts from the minimum-lot key rather than a
                // maximum-size key. sMessage then refines it exactly as in the open-order table.
                desc = "Err_Less_than_Min_Lot";
                if (sMessage != null && sMessage.equalsIgnoreCase("No open is allowed")) {
                    desc = "No open is allowed";
                } else if (sMessage != null && sMessage.equalsIgnoreCase("Short sell is not allowed")) {
                    desc = "Short sell is not allowed";
                }
                break;
            case 17:
                desc = "Err_Size_Exceed_Outstanding";
                break;
            case 18:
                desc = "Err_Invalid_Limit_Settle_Info";
                break;
            case 19:
                desc = "Err_Transaction_Fail";
                break;
            case 20:
                desc = "Err_Process_By_Other_Fail";
                break;
            case 21:
                desc = "Err_Price_Reached";
                break;
            case 22:
                desc = "Err_Insuff_EM_Fail";
                break;
            case 31:
                desc = "Err_No_Order_On_Market_Closed";
                break;
            case 32:
                desc = "Err_No_Order_On_Market_Holiday";
                break;
            case 33:
                desc = "Err_No_Order_During_Time_Break";
                break;
            case 35:
                desc = "No open is allowed";
                break;
            case 36:
                desc = "Short sell is not allowed";
                break;
            case 51:
                desc = "Client Is Not Allowed To Trade";
                break;
            case 52:
                desc = "Agent Is Not Allowed To Trade";
                break;
            case 61: // time order
                desc = "Err_Time_Order_Not_Allowed";
                break;
            case 62:
                desc = "Err_Time_Excess_Minute_Range";
                param1 = String.valueOf(timeOrderMinInterval);
                break;
            case 63:
                desc = "Err_Time_Upper_Must_Greater_Than_Lower";
                break;
            case 64:
                desc = "Err_Time_Only_Minute_Precision_Allowed";
                break;
            case 65:
                desc = "Err_Time_Only_X_Minute_Interval_Allowed";
                param1 = String.valueOf(timeOrderMinInterval);
                break;
            case 66:
                desc = "Err_Time_Upper_Only_X_Down_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 67:
                desc = "Err_Time_Upper_Only_X_Up_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 68:
                desc = "Err_Time_Lower_Only_X_Up_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 69:
                desc = "Err_Time_Lower_Only_X_Down_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 70:
                desc = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
                param1 = String.valueOf(timeOrderMinAfterDayend);
                break;
            case 71:
                desc = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
                param1 = String.valueOf(timeOrderMinBeforeDayend);
                break;
            case 72:
                desc = "Err_Time_Excess_Week_Range";
                param1 = String.valueOf(timeOrderWeekRange);
                break;
            case 73:
                desc = "Err_Time_Only_X_Minute_After_Protection"; //Order shall be only placed X minutes after protection period.
                param1 = String.valueOf(timeOrderProtection);
                break;

            // There are no 160 to 200 stop-loss and take-profit checks in this table, so those
            // codes fall to the unknown text.
            case 100:
                desc = "Odd Price in Limit/Stop Price";
                break;
            case 110:
                desc = "Err_Diff_Must_Below_OCO";
                break;
            case 120:
                desc = "Err_Limit_Must_Above_Market";
                break;
            case 130:
                desc = "Err_Stop_Must_Below_Market";
                break;
            case 140:
                desc = "Err_Limit_Must_Below_Market";
                break;
            case 150:
                desc = "Err_Stop_Must_Above_Market";
                break;
            // 210 selects the settle variant of the limit error, where the open-order table
            // selects Err_Limit_Open.
            case 210:
                desc = "Err_Limit_Settle";
                break;
            case 310:
                desc = "Err_Pending_Or_Requote";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }
    
    public static String getLimitStopOrderCancelDesc(RS rs, int nStatus) {
        return getLimitStopOrderCancelDesc(rs, nStatus, "");
    }

    /**
     * Cancel table for limit settle orders. Compared with the open-order cancel table it adds 35
     * and 36, and status 12 names the limit settle order.
     */
    public static String getLimitStopOrderCancelDesc(RS rs, int nStatus, String param1) {
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Result_Cancel_Success";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 12:
                desc = "Err_Invalid_Limit_Settle_Order";
                break;
            case 13:
                desc = "Err_Process_By_Other_Fail";
                break;
            case 14:
                desc = "Err_Price_Reached";
                break;
            case 17:
                desc = "Err_Transaction_Fail";
                break;
            case 35:
                desc = "No open is allowed";
                break;
            case 36:
                desc = "Short sell is not allowed";
                break;
            case 51:
                desc = "Client Is Not Allowed To Trade";
                break;
            case 52:
                desc = "Agent Is Not Allowed To Trade";
                break;

            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }
    

    /**
     * Maps market open order results. Beyond the codes shared with the limit tables, it adds 22
     * and 23, 84 for insufficient balance, 201 for a price change, 211 for a payout rate change
     * and 301 for an invalid batch request.
     */
    public static String getMarketOpenDesc(RS rs, int nStatus,String sMessage, String param1) {
        // The same time-order figures as in the limit tables, declared again as locals.
        int timeOrderBarrierRangePercent = 30;
        int timeOrderMinInterval = 10;
        int timeOrderWeekRange = 1;
        int timeOrderMinBeforeDayend = 30;
        int timeOrderMinAfterDayend = 30;
        int timeOrderProtection= 0;
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success_Order";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 12:
                desc = "Err_Size_Below_Min";
                break;
            case 13:
                // Status 13 starts from the maximum-size key, and sMessage can replace it with the
                // no-open or short-sell text on a full case-insensitive match.
                desc = "Err_Size_Exceed_Max";
                if (sMessage != null && sMessage.equalsIgnoreCase("No open is allowed")) {
                    desc = "No open is allowed";
                } else if (sMessage != null && sMessage.equalsIgnoreCase("Short sell is not allowed")) {
                    desc = "Short sell is not allowed";
                }
                break;
            case 17:
                // Here 17 is the outstanding-size key and 20 the transaction failure, a numbering
                // that differs from both limit tables.
                desc = "Err_Outstanding_Size";
                break;
            case 18:
                desc = "Err_Miss_Acct_Bal_Fail";
                break;
            case 19:
                desc = "Err_Insuff_EM_Fail";
                break;
            case 20:
                desc = "Err_Transaction_Fail";
                break;
            case 21:
                desc = "Err_Process_By_Other_Fail";
                break;
            case 22:
                desc = "Err_Net_Position_Size"; 
                break;
            case 23:
                desc = "Err_Liquidation_Only";
                break;
            case 30:
                desc = "Err_Open_Order_On_Maturity_Day";
                break;
            case 31:
                desc = "Err_No_Order_On_Market_Closed";
                break;
            case 32:
                desc = "Err_No_Order_On_Market_Holiday";
                break;
            case 33:
                desc = "Err_No_Order_During_Time_Break";
                break;
            case 35:
                desc = "No open is allowed";
                break;
            case 36:
                desc = "Short sell is not allowed";
                break;
            case 51:
                desc = "Client Is Not Allowed To Trade";
                break;
            case 52:
                desc = "Agent Is Not Allowed To Trade";
                break;
            case 61: // time order
                desc = "Err_Time_Order_Not_Allowed";
                break;
            case 62:
                desc = "Err_Time_Excess_Minute_Range";
                param1 = String.valueOf(timeOrderMinInterval);
                break;
            case 63:
                desc = "Err_Time_Upper_Must_Greater_Than_Lower";
                break;
            case 64:
                desc = "Err_Time_Only_Minute_Precision_Allowed";
                break;
            case 65:
                desc = "Err_Time_Only_X_Minute_Interval_Allowed";
                param1 = String.valueOf(timeOrderMinInterval);
                break;
            case 66:
                desc = "Err_Time_Upper_Only_X_Down_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 67:
                desc = "Err_Time_Upper_Only_X_Up_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 68:
                desc = "Err_Time_Lower_Only_X_Up_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 69:
                desc = "Err_Time_Lower_Only_X_Down_Price_Allowed";
                param1 = String.valueOf(timeOrderBarrierRangePercent);
                break;
            case 70:
                desc = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
                param1 = String.valueOf(timeOrderMinAfterDayend);
                break;
            case 71:
                desc = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
                param1 = String.valueOf(timeOrderMinBeforeDayend);
                break;
            case 72:
                desc = "Err_Time_Excess_Week_Range";
                param1 = String.valueOf(timeOrderWeekRange);
                break;
            case 73:
                desc = "Err_Time_Only_X_Minute_After_Protection";// Order shall be only placed X minutes after protection period.
                param1 = String.valueOf(timeOrderProtection);
                break;
            case 84:
                // 84 appears only in this table and in the reply-code table of
                // getOrderReturnMessage.
                desc = "Insufficient Balance";
                break;

            case 100:
                desc = "Odd Price in Limit/Stop Price";
                break;
            case 110:
                desc = "Err_Diff_Must_Below_OCO";
                break;
            case 120:
                desc = "Err_Limit_Must_Above_Market";
                break;
            case 130:
                desc = "Err_Stop_Must_Below_Market";
                break;
            case 140:
                desc = "Err_Limit_Must_Below_Market";
                break;
            case 150:
                desc = "Err_Stop_Must_Above_Market";
                break;
            case 201:
                // 201 uses the plain key here, while the reply table in getOrderReturnMessage adds
                // the reply number to it.
                desc = "Err_Market_Price_Changed";
                break;
            case 211:
                desc = "Payout Rate Changed";
                break;
            case 301:
                desc = "Err_Invalid_Batch_Request";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }

    /**
     * Maps market settle results. There are no time-order codes, so param1 always reaches rs.t
     * unchanged, and sMessage matters only for status 13.
     */
    public static String getMarketSettleDesc(RS rs, int nStatus,String sMessage, String param1) {
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success_Order";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 12:
                desc = "Err_Less_than_Min_Lot";
                break;
            case 13:
                // Status 13 starts from the maximum-lot key and is then refined by sMessage as in
                // the other placement tables.
                desc = "Err_Exceed_Max_Lot";
                if (sMessage != null && sMessage.equalsIgnoreCase("No open is allowed")) {
                    desc = "No open is allowed";
                } else if (sMessage != null && sMessage.equalsIgnoreCase("Short sell is not allowed")) {
                    desc = "Short sell is not allowed";
                }
                break;
            case 14:
                desc = "Err_Pending_Or_Requote";
                break;
            case 15:
                desc = "Err_Size_Exceed_Outstanding";
                break;
            case 16:
                desc = "Err_Invalid_Remain_Outstanding";
                break;
            case 17:
                desc = "Err_Miss_Acct_Bal_Fail";
                break;
            case 18:
                desc = "Err_Insuff_EM_Fail";
                break;
            case 19:
                desc = "Err_Transaction_Fail";
                break;
            case 20:
                desc = "Err_Process_By_Other_Fail";
                break;
            case 21:
                // 21 selects the hedge-settle margin key, which is distinct from 18.
                desc = "Err_Insuff_EM_Hedge_Settle";
                break;
            case 31:
                desc = "Err_No_Order_On_Market_Closed";
                break;
            case 32:
                desc = "Err_No_Order_On_Market_Holiday";
                break;
            case 33:
                desc = "Err_No_Order_During_Time_Break";
                break;
            case 35:
                desc = "No open is allowed";
                break;
            case 36:
                desc = "Short sell is not allowed";
                break;
            case 51:
                desc = "Client Is Not Allowed To Trade";
                break;
            case 52:
                desc = "Agent Is Not Allowed To Trade";
                break;

            case 100:
                // 100 uses the short Odd Price text, not the Limit/Stop wording of the open
                // tables.
                desc = "Odd Price";
                break;
            case 201:
                desc = "Err_Market_Price_Changed";
                break;
            case 301:
                desc = "Err_Invalid_Batch_Request";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }

    public static String getUserLoginDesc(RS rs, int nStatus) {
        // Passes -1 as the agent error type, which the full method treats like type 0. It also
        // passes null, not an empty string, as param1.
        return getUserLoginDesc(rs, nStatus, -1, null);
    }

    /**
     * Maps login results. nAgentLoginErrorType matters only for statuses 12 and 17, where it
     * chooses between the agent-logged and CS-logged keys.
     */
    public static String getUserLoginDesc(RS rs, int nStatus, int nAgentLoginErrorType, String param1) {
        String desc = "";
        try {
            switch (nStatus) {
                case 7:
                    desc = "Err_Invalid_CS_LoginID";
                    break;
                case 10:
                    desc = "Err_Invalid_Login";
                    break;
                case 11:
                    // Status 11 reads the customer service email from ServerProperties at call
                    // time. If an email is set, the method returns early and passes the email to
                    // rs.t in place of param1. Otherwise it falls through to the plain
                    // inactive-account key and the normal return.
                    String sCustomerServiceEmail = ServerProperties.getInstance().getsCustomerServiceEmail();
                    if (sCustomerServiceEmail == null) {
                        desc = "Err_Account_Not_Active";
                    } else {
                        desc = "Err_Account_Not_Active_Contact_Customer_Support";
                        return rs.t(desc, sCustomerServiceEmail);
                    }
                    break;
                case 12:
                    // The value -1 from the short overload and 0 both give the agent-logged key. 1
                    // and 2 give the CS-logged key, and any other type falls back to agent-logged.
                    // For example, status 12 with type 2 selects Err_CS_Logged.
                    if (nAgentLoginErrorType == -1) {
                        desc = "Err_Agent_Logged";
                    } else {
                        switch (nAgentLoginErrorType) {
                            case 0:
                                desc = "Err_Agent_Logged";
                                break;
                            case 1:
                                desc = "Err_CS_Logged";
                                break;
                            case 2:
                                desc = "Err_CS_Logged";
                                break;
                            default:
                                desc = "Err_Agent_Logged";
                                break;
                        }
                    }
                    break;
                case 13:
                    desc = "Err_Logged";
                    break;
                case 14:
                    desc = "Err_Missing_Info";
                    break;
                case 15:
                    desc = "Err_Lock_Acct";
                    break;
                case 16:
                    desc = "Err_Invalid_Front_End";
                    break;
                case 17:
                    // Status 17 repeats the status 12 mapping exactly.
                    if (nAgentLoginErrorType == -1) {
                        desc = "Err_Agent_Logged";
                    } else {
                        switch (nAgentLoginErrorType) {
                            case 0:
                                desc = "Err_Agent_Logged";
                                break;
                            case 1:
                                desc = "Err_CS_Logged";
                                break;
                            case 2:
                                desc = "Err_CS_Logged";
                                break;
                            default:
                                desc = "Err_Agent_Logged";
                                break;
                        }
                    }
                    break;
                case 100:
                    // 100 and 101 use the same cluster keys as getCSClusterListManageDesc.
                    desc = "Err_CS_Already_In_Cluster";
                    break;
                case 101:
                    desc = "Err_CS_In_Other_Cluster";
                    break;
                default:
                    desc = "Unknown Status: " + nStatus;
                    break;
            }
            return rs.t(desc, param1);
        } catch(Throwable e) {
            throw e;
        }
    }

    public static String getLoginClientByAgentDesc(RS rs, int nStatus) {
        // Supplies an empty string and delegates to the int-status version, not to the
        // FXClientInfo one.
        return getLoginClientByAgentDesc(rs, nStatus, "");
    }

    /**
     * Describes a client's login state from its FXClientInfo rather than from a status code. Most
     * branches take their text from the static RS.T instead of the given rs. clientInfo must not
     * be null, because its getters are called before anything else. The branches are tried in
     * order, so which one wins depends on the order they are written in.
     */
    public static String getLoginClientByAgentDesc(RS rs, FXClientInfo clientInfo, String sUserCode) {
        // agent group type 27 is the CS group
        if(clientInfo.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT && (clientInfo.getAgentCode()== null || clientInfo.getAgentCode().equals(sUserCode) == false)
                &&  clientInfo.getAgentGroupType() == FXLoginModel.CS_AGENT_GROUP_TYPE){
            // First branch: the client was activated by an agent in the CS group, and its agent
            // code is null or differs from sUserCode.
            return RS.T("Err_CS_Logged");
        }else if(clientInfo.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT && clientInfo.getAgentGroupType() != FXLoginModel.CS_AGENT_GROUP_TYPE){
            // Any agent-activated client outside the CS group gets this text, whatever its agent
            // code.
            return RS.T("Login By Agent");
        }else if(clientInfo.getLoginStatus() == FXClientInfo.ACTIVATED_BY_AGENT && clientInfo.getAgentCode() != null && clientInfo.getAgentCode().equals(sUserCode)){
            // Only reached for a CS-group agent activation whose agent code equals sUserCode,
            // because the two branches above catch every other agent-activated case. The
            // getLoginStatus value is then looked up in the int table.
            return getLoginClientByAgentDesc(rs, clientInfo.getLoginStatus(), "");
        }else if(clientInfo.getLoginStatus() == FXClientInfo.ACTIVATED_BY_CLIENT){
            return RS.T("Client logined");
        }else if(clientInfo.getLoginStatus() == FXClientInfo.NOT_ACTIVATED){
            return RS.T("Inactive");
        }else{
            // Any other login status returns an empty string without calling RS.T.
            return "";
        }
    }
    
    public static String getLoginClientByAgentDesc(RS rs, int nStatus, String param1) {
        // Maps client login-by-agent results: 0 to 2 report the activation state and 10 to 14
        // report errors.
        String desc = "";
        switch (nStatus) {
            case 0:
                desc = "Inactive";
                break;
            case 1:
                desc = "Activated";
                break;
            case 2:
                desc = "Err_Activated_By_Client";
                break;
            case 10:
                desc = "Err_Invalid_Login";
                break;
            case 11:
                desc = "Err_Invalid_Password";
                break;
            case 12:
                desc = "Err_Activated_Client_Not_Allowed";
                break;
            case 13:
                desc = "Err_CS_Logged";
                break;
            case 14:
                desc = "Agent Is Not Allowed To Trade";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }

    public static String getLogoutClientByAgentDesc(RS rs, int nStatus) {
        return getLogoutClientByAgentDesc(rs, nStatus, "");
    }

    public static String getLogoutClientByAgentDesc(RS rs, int nStatus, String param1) {
        // 0 is the logout error, 1 the inactive state and 100 the activated state; other values
        // give the unknown text.
        String desc = "";
        switch (nStatus) {
            case 0:
                desc = "Err_Logout";
                break;
            case 1:
                desc = "Inactive";
                break;
            case 100:
                desc = "Activated";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;

        }
        return rs.t(desc, param1);
    }

    public static String getUserLogoutDesc(RS rs, int nStatus) {
        return getUserLogoutDesc(rs, nStatus, "");
    }

    public static String getUserLogoutDesc(RS rs, int nStatus, String param1) {
        // 0 selects the fatal error key and 1 the logout message; any other number gives the
        // unknown text.
        String desc = "";
        switch (nStatus) {
            case 0:
                desc = "Err_Fatal";
                break;
            case 1:
                desc = "Msg_Logout";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;

        }
        return rs.t(desc, param1);
    }

    public static String getRequoteMarketOrder(RS rs, int nStatus) {
        return getRequoteMarketOrder(rs, nStatus, "");
    }

    public static String getRequoteMarketOrder(RS rs, int nStatus, String param1) {
        // Requote results; here 12 reports an invalid order status and 14 the processed-by-other
        // failure.
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 12:
                desc = "Err_Invalid_Order_Status_Fail";
                break;
            case 13:
                desc = "Err_Transaction_Fail";
                break;
            case 14:
                desc = "Err_Process_By_Other_Fail";
                break;
            case 51:
                desc = "Client Is Not Allowed To Trade";
                break;
            case 52:
                desc = "Agent Is Not Allowed To Trade";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;

        }
        return rs.t(desc, param1);
    }

    public static String getUserPasswordSetDesc(RS rs, int nStatus) {
        return getUserPasswordSetDesc(rs, nStatus, "");
    }

    public static String getUserPasswordSetDesc(RS rs, int nStatus, String param1) {
        // Password change results; 12 selects the used-password key.
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Result_Password_Changed";
                break;
            case 10:
                desc = "Err_Invalid_Password";
                break;
            case 11:
                desc = "Err_Transaction";
                break;
            case 12:
                desc = "Err_Used_Password";

                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;

        }
        return rs.t(desc, param1);
    }

    public static String getUserAgentPasswordSetDesc(RS rs, int nStatus) {
        return getUserAgentPasswordSetDesc(rs, nStatus, "");
    }

    public static String getUserAgentPasswordSetDesc(RS rs, int nStatus, String param1) {
        // Same shape as getUserPasswordSetDesc, using the Svc password keys. It has no
        // used-password case, so 12 falls to the unknown text.
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Result_Svc_Password_Changed";
                break;
            case 10:
                desc = "Err_Invalid_Svc_Password";
                break;
            case 11:
                desc = "Err_Transaction";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;

        }
        return rs.t(desc, param1);
    }

    public static String getClientFundSetDesc(RS rs, int nStatus) {
        return getClientFundSetDesc(rs, nStatus, "");
    }

    public static String getClientFundSetDesc(RS rs, int nStatus, String param1) {
        // Fund results. Codes 11 to 13 and 16 carry full English sentences rather than key-style
        // names, but they go through rs.t in the same way as the keys.
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Withdrawal is not allow for specified branch - Failed";
                break;
            case 12:
                desc = "Withdrawal smaller than min. configed value - Failed";
                break;
            case 13:
                desc = "Transaction Error - Failed";
                break;
            case 14:
                desc = "Val_Withdrawal_Greater_Than_VM";
                break;
            case 15:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 16:
                desc = "Link Server Error";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;

        }
        return rs.t(desc, param1);
    }

    public static String getCSClusterListManageDesc(RS rs, int nStatus) {
        return getCSClusterListManageDesc(rs, nStatus, "");
    }

    public static String getCSClusterListManageDesc(RS rs, int nStatus, String param1) {
        // Cluster list management results. Here 0 is the invalid-session key, whereas several
        // other tables use 10 for the session-override key.
        String desc = "";
        switch (nStatus) {
            case 0:
                desc = "Err_Invalid_Session";
                break;
            case 1:
                desc = "Success";
                break;
            case 14:
                desc = "Err_Transaction";
                break;
            case 100:
                desc = "Err_CS_Already_In_Cluster";
                break;
            case 101:
                desc = "Err_CS_In_Other_Cluster";
                break;
            case 200:
                desc = "Err_Cannot_Remove_CS_From_Cluster";
                break;
            case 201:
                desc = "Err_Invalid_CS_LoginID";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }

    public static String getCSClusterSetDesc(RS rs, int nStatus) {
        return getCSClusterSetDesc(rs, nStatus, "");
    }

    public static String getCSClusterSetDesc(RS rs, int nStatus, String param1) {
        // Cluster switch results, numbered 1 to 5 in order, with no session-override code.
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success_CS_Switch";
                break;
            case 2:
                desc = "Err_Invalid_CS_SessionSrc";
                break;
            case 3:
                desc = "Err_Invalid_CS_SessionDest";
                break;
            case 4:
                desc = "Err_CS_Switch_Itself";
                break;
            case 5:
                desc = "Err_Transaction";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }

    public static String getMarketOrderBatchDesc(RS rs, int nStatus) {
        return getMarketOrderBatchDesc(rs, nStatus, "");
    }

    public static String getMarketOrderBatchDesc(RS rs, int nStatus, String param1) {
        // Batch market order results; 2 reports success with later orders left pending.
        String desc = "";
        switch (nStatus) {
            case 1:
                desc = "Success";
                break;
            case 2:
                desc = "Success - with subsequence ORDERS become PENDING";
                break;
            case 10:
                desc = "Err_Invalid_Session_Override";
                break;
            case 11:
                desc = "Err_Market_Inactive_Fail";
                break;
            case 20:
                desc = "Err_Transaction_Fail";
                break;
            case 31:
                desc = "Err_No_Order_On_Market_Closed";
                break;
            case 32:
                desc = "Err_No_Order_On_Market_Holiday";
                break;
            case 33:
                desc = "Err_No_Order_During_Time_Break";
                break;
            case 201:
                desc = "Err_Market_Price_Changed";
                break;
            default:
                desc = "Unknown Status: " + nStatus;
                break;
        }
        return rs.t(desc, param1);
    }

    /**
     * Chooses a message for an order reply. An nReply of -1 means there is no reply code, so the
     * text comes from the per-type result table for nResult. Any other nReply is looked up in this
     * method's own table, where nResult and sMessage appear only in the default text. For example,
     * nReply -1, nOrderType 0 and nResult 84 give the Insufficient Balance text through
     * getMarketOpenDesc.
     */
    public static String getOrderReturnMessage(RS rs, int nResult,String sMessage, String param1, int nReply, int nOrderType) {
        String desc = "";

        // no reply code: describe by result code per order type
        // (0 market open, 1 market settle, 2 limit open, 3 limit settle)
        if (nReply == -1) {
            // Each delegate already passes its key through rs.t, so this branch stores their
            // result directly and rs.t is not called on it a second time.
            switch (nOrderType) {
                case 0:
                    desc = getMarketOpenDesc(rs, nResult, sMessage, param1);
                    break;
                case 1:
                    desc = getMarketSettleDesc(rs, nResult,sMessage, param1);
                    break;
                case 2:
                    desc = getLimitOpenOrderSetDesc(rs, nResult,sMessage, param1);
                    break;
                case 3:
                    desc = getLimitStopOrderSetDesc(rs, nResult,sMessage, param1);
                    break;
                default:
                    // An order type outside 0 to 3 reports the result code as unknown, for example
                    // "Unknown Status: 5".
                    desc = rs.t("Unknown Status: " + nResult, param1);
                    break;
            }
        } else {
            // The same time-order figures, declared once more; only reply codes 62 to 73 below use
            // them.
            int timeOrderBarrierRangePercent = 30;
            int timeOrderMinInterval = 10;
            int timeOrderWeekRange = 1;
            int timeOrderMinBeforeDayend = 30;
            int timeOrderMinAfterDayend = 30;
            int timeOrderProtection = 0; 
            switch (nReply) {
                case 1:
                    // Reply 1 follows the per-type tables: order types 2 and 3 get the limit-order
                    // success key, and types 0, 1 or any other value get the plain one.
                    if(nOrderType == 2 
                        || nOrderType == 3 ){
                        desc = "Success_limit_order";
                    } else {
                        desc = "Success_Order";
                    }
                    break;
                case 2:
                    // Replies 2 and 9 have no counterpart in the per-type result tables.
                    desc = "Success with Pending";
                    break;
                case 9:
                    desc = "Batch Job Processing";
                    break;
                case 10:
                    desc = "Err_Invalid_Session_Override";
                    break;
                case 11:
                    desc = "Err_Market_Inactive_Fail";
                    break;
                case 12:
                    desc = "Err_Size_Below_Min";
                    break;
                case 13:
                    // Reply 13 always gives the maximum-size key; the sMessage refinement from the
                    // result tables is not applied here.
                    desc = "Err_Size_Exceed_Max";
                    break;
                case 14:
                    desc = "Invalid Multiple Lot Size";
                    break;
                case 15:
                    // Here 15 is size exceeding outstanding, as in getMarketSettleDesc, while
                    // getLimitOpenOrderSetDesc uses 15 for the outstanding-size limit.
                    desc = "Err_Size_Exceed_Outstanding";
                    break;
                case 16:
                    desc = "Min Amount Reached";
                    break;
                case 17:
                    desc = "Max Amount Reached";
                    break;
                case 18:
                    desc = "Err_Miss_Acct_Bal_Fail";
                    break;
                case 19:
                    desc = "Err_Transaction_Fail";
                    break;
                case 20:
                    desc = "Transaction Error - Failed to get latest quote price";
                    break;
                case 22:
                    desc = "Order Not Found";
                    break;
                case 23:
                    desc = "Max Holding Per Product Reached";
                    break;
                case 24:
                    // Replies 24 and 25 yield the same net open size text.
                    desc = "Max. Net Open Size Limit Reached";
                    break;
                case 25:
                    desc = "Max. Net Open Size Limit Reached";
                    break;
                case 26:
                    desc = "Err_Outstanding_Size";
                    break;
                case 27:
                    desc = "Invalid Limit Stop Status";
                    break;
                case 28:
                    desc = "Err_Outstanding_Size_Limit_Reach";
                    break;
                case 30:
                    // Replies 30 to 33 select the same maturity-day, market-closed, holiday and
                    // time-break keys as the result tables.
                    desc = "Err_Open_Order_On_Maturity_Day";
                    break;
                case 31:
                    desc = "Err_No_Order_On_Market_Closed";
                    break;
                case 32:
                    desc = "Err_No_Order_On_Market_Holiday";
                    break;
                case 33:
                    desc = "Err_No_Order_During_Time_Break";
                    break;
                case 40:
                    // The no-open and short-sell texts sit at 40 and 41 in this table, not at 35
                    // and 36 as in the result tables.
                    desc = "No open is allowed";
                    break;
                case 41:
                    desc = "Short sell is not allowed";
                    break;
                case 51:
                    desc = "Client Is Not Allowed To Trade";
                    break;
                case 52:
                    desc = "Agent Is Not Allowed To Trade";
                    break;
                case 53:
                    desc = "DSCS Is Not Allowed To Trade";
                    break;
                case 54:
                    desc = "Dealer Is Not Allowed To Trade";
                    break;

                case 61: // time order
                    desc = "Err_Time_Order_Not_Allowed";
                    break;
                case 62:
                    desc = "Err_Time_Excess_Minute_Range";
                    param1 = String.valueOf(timeOrderMinInterval);
                    break;
                case 63:
                    desc = "Err_Time_Upper_Must_Greater_Than_Lower";
                    break;
                case 64:
                    desc = "Err_Time_Only_Minute_Precision_Allowed";
                    break;
                case 65:
                    desc = "Err_Time_Only_X_Minute_Interval_Allowed";
                    param1 = String.valueOf(timeOrderMinInterval);
                    break;
                case 66:
                    desc = "Err_Time_Upper_Only_X_Down_Price_Allowed";
                    param1 = String.valueOf(timeOrderBarrierRangePercent);
                    break;
                case 67:
                    desc = "Err_Time_Upper_Only_X_Up_Price_Allowed";
                    param1 = String.valueOf(timeOrderBarrierRangePercent);
                    break;
                case 68:
                    desc = "Err_Time_Lower_Only_X_Up_Price_Allowed";
                    param1 = String.valueOf(timeOrderBarrierRangePercent);
                    break;
                case 69:
                    desc = "Err_Time_Lower_Only_X_Down_Price_Allowed";
                    param1 = String.valueOf(timeOrderBarrierRangePercent);
                    break;
                case 70:
                    desc = "Err_Time_Only_X_Minute_After_Day_End_Allowed";
                    param1 = String.valueOf(timeOrderMinAfterDayend);
                    break;
                case 71:
                    desc = "Err_Time_Only_X_Minute_Before_Day_End_Allowed";
                    param1 = String.valueOf(timeOrderMinBeforeDayend);
                    break;
                case 72:
                    desc = "Err_Time_Excess_Week_Range";
                    param1 = String.valueOf(timeOrderWeekRange);
                    break;
                case 73:
                    desc = "Err_Time_Only_X_Minute_After_Protection";// Order shall be only placed X minutes after protection period.
                    param1 = String.valueOf(timeOrderProtection);
                    break;

                case 80:
                    // Replies 80 to 84 report funding shortfalls; 82 and 83 reuse the result-table
                    // keys for margin failure and hedge settle.
                    desc = "Insufficient Buying Power";
                    break;
                case 81:
                    desc = "Insufficient Buying Power (Time Order)";
                    break;
                case 82:
                    desc = "Err_Insuff_EM_Fail";
                    break;
                case 83:
                    desc = "Err_Insuff_EM_Hedge_Settle";
                    break;
                case 84:
                    desc = "Insufficient Balance";
                    break;
                case 100:
                    // 100 uses the short Odd Price text, as getMarketSettleDesc does.
                    desc = "Odd Price";
                    break;
                case 110:
                    desc = "Err_Diff_Must_Below_OCO";
                    break;
                case 120:
                    desc = "Err_Limit_Must_Above_Market";
                    break;
                case 130:
                    desc = "Err_Stop_Must_Below_Market";
                    break;
                case 140:
                    desc = "Err_Limit_Must_Below_Market";
                    break;
                case 150:
                    desc = "Err_Stop_Must_Above_Market";
                    break;
                case 160:
                    desc = "Err_SLTP_Diff_Must_Below_OCO";
                    break;
                case 170:
                    desc = "Err_Stop_Loss_Must_Above_Open_Price";
                    break;
                case 180:
                    desc = "Err_Take_Profit_Must_Below_Open_Price";
                    break;
                case 190:
                    desc = "Err_Stop_Loss_Must_Below_Open_Price";
                    break;
                case 200:
                    desc = "Err_Take_Profit_Must_Above_Open_Price";
                    break;
                case 201:
                    // Replies 201 and 215 to 219 build a bracketed text that carries the reply
                    // number, so each stays distinguishable. For example, reply 216 yields
                    // "[[Err_Market_Price_Changed]][[(216)]]", while reply 210 uses the plain key.
                    desc = "[[Err_Market_Price_Changed]][[(" + nReply + ")]]";
                    break;
                case 202:
                    desc = "CS Order excess Limit";
                    break;
                case 210:
                    desc = "Err_Market_Price_Changed";
                    break;
                case 211:
                    desc = "Payout Rate Changed";
                    break;
                case 212:
                    // The texts for 212 and 213 contain %1%. What goes to rs.t with them is the
                    // caller's param1, which this table never overwrites for these two codes.
                    desc = "Order price shouldn't go beyond market price by %1%";
                    break;
                case 213:
                    desc = "Limit Price shouldn't go beyond market price by %1%";
                    break;
                case 215:
                    desc = "[[Err_Market_Price_Changed]][[(" + nReply + ")]]";
                    break;
                case 216:
                    desc = "[[Err_Market_Price_Changed]][[(" + nReply + ")]]";
                    break;
                case 217:
                    desc = "[[Err_Market_Price_Changed]][[(" + nReply + ")]]";
                    break;
                case 218:
                    desc = "[[Err_Market_Price_Changed]][[(" + nReply + ")]]";
                    break;
                case 219:
                    desc = "[[Err_Market_Price_Changed]][[(" + nReply + ")]]";
                    break;
                case 251:
                    // Replies from 251 onward describe conflicts over order state. Several reuse
                    // result-table keys, for example 252 the price-reached key and 262 the
                    // processed-by-other key.
                    desc = "Limit Order was not found";
                    break;
                case 252:
                    desc = "Err_Price_Reached";
                    break;
                case 255:
                    desc = "Client Position Was Changed";
                    break;
                case 256:
                    desc = "Overwritten by another transaction";
                    break;
                case 257:
                    desc = "The order may possibly be handled by other dealer";
                    break;
                case 258:
                    desc = "Size is smaller than total settled size";
                    break;
                case 259:
                    desc = "Side cannot be change - Exist partially/fully settled order";
                    break;
                case 260:
                    desc = "Order number Exists";
                    break;
                case 261:
                    desc = "Invalid Record Date";
                    break;
                case 262:
                    desc = "Err_Process_By_Other_Fail";
                    break;
                case 264:
                    // Both 264 and 310 select the pending-or-requote key.
                    desc = "Err_Pending_Or_Requote";
                    break;
                case 265:
                    desc = "Err_Invalid_Limit_Open_Info";
                    break;
                case 266:
                    desc = "Invalid Hit Order - Ignored by another transaction";
                    break;
                case 267:
                    desc = "Err_Size_Exceed_Outstanding";
                    break;

                case 268:
                    desc = "Not allowed to place an EFP settle order";
                    break;
                case 269:
                    desc = "Limit Order with Stop Price only is not allowed for this product";
                    break;
                case 270:
                    desc = "Order already Exercised or Expired";
                    break;
                case 301:
                    desc = "Err_Invalid_Batch_Request";
                    break;
                case 310:
                    desc = "Err_Pending_Or_Requote";
                    break;
                case 311:
                    desc = "Err_Order_Fully_Settled";
                    break;
                default:
                    // An unlisted reply falls back to the server text followed by the result code.
                    // For example, sMessage "Rejected" and nResult 7 give "Rejected (7)". A null
                    // sMessage is rendered by string concatenation as "null (7)".
                    desc = sMessage + " (" + nResult + ")";
                    break;
            }
            // Only the reply branch calls rs.t here, after any time-order case has replaced param1
            // with its figure.
            desc = rs.t(desc, param1);
        }

        // Both branches end here. In the -1 branch, the text has already been through rs.t in the
        // delegated method or in the default case.
        return desc;
    }
}
