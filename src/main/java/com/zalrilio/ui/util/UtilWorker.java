/*
 * Static helpers for a UI layer: reading typed values out of result-set records with fallbacks,
 * parsing and checking numbers, counting and filtering order lists by status, order-type and
 * option-type codes, and mapping order-type codes to labels translated through RS.t. Each
 * getFXResult method unwraps its FXResultSet and delegates to the matching getNResult method. That
 * method catches any exception from the lookup or cast and returns the caller's default. The
 * filter methods only read their input and copy matching elements, in input order, into a new
 * list. power backs the bitmask, interval and remainder helpers.
 */
package com.zalrilio.ui.util;

import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXOrderClose;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderConsolidateHistorical;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.FXResultSet;
import com.zalrilio.msg.rec.NResultSet;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UtilWorker {
    /**
     * Zero with scale 2, so it prints as 0.00 rather than 0.
     */
    public final static BigDecimal numZero = BigDecimal.ZERO.setScale(2);
    public final static String separator = System.getProperty("file.separator");
    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static members.
     */
    private UtilWorker() {
    }

    /**
     * A tag whose value is null gives the text "null", not defaultValue, because
     * String.valueOf(Object) does not throw; the default comes back only when something in the
     * lookup throws.
     */
    public static String getNResultString(NResultSet fxRS, String key, String defaultValue) {
        try {
            return String.valueOf(fxRS.rec().getValueByTag(key));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static String getFXResultString(FXResultSet fxRS, String key, String defaultValue) {
        return getNResultString(fxRS.getNResultSet(), key, defaultValue);
    }

    /**
     * The value must be an Integer: a Long or any other type fails the cast, and a null value
     * fails on intValue, so both return defaultValue.
     */
    public static int getNResultInteger(NResultSet fxRS, String key, int defaultValue) {
        try {
            return ((Integer) fxRS.rec().getValueByTag(key)).intValue();
        } catch (Exception e) {
        }
        return defaultValue;
    }
    
    public static int getFXResultInteger(FXResultSet fxRS, String key, int defaultValue) {
        return getNResultInteger(fxRS.getNResultSet(), key, defaultValue);
    }

    /**
     * Same pattern as the int getter, but the value must be a Long; an Integer fails the cast and
     * returns defaultValue.
     */
    public static long getNResultLong(NResultSet fxRS, String key, long defaultValue) {
        try {
            return ((Long) fxRS.rec().getValueByTag(key)).longValue();
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static long getFXResultLong(FXResultSet fxRS, String key, long defaultValue) {
        return getNResultLong(fxRS.getNResultSet(), key, defaultValue);
    }

    /**
     * A value that is not a Date fails the cast, and formatting problems are also caught, so
     * either case returns defaultValue.
     */
    public static String getNResultDateInString(NResultSet fxRS, String key, SimpleDateFormat df, String defaultValue) {
        try {
            return df.format((Date) fxRS.rec().getValueByTag(key));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static String getFXResultDateInString(FXResultSet fxRS, String key, SimpleDateFormat df, String defaultValue) {
        return getNResultDateInString(fxRS.getNResultSet(), key, df, defaultValue);
    }

    /**
     * The value is rounded half-up to nDecimal places; with nDecimal 2, 1.235 becomes 1.24.
     * defaultValue is returned as given, without being rescaled.
     */
    public static BigDecimal getNResultBigDecimal(NResultSet fxRS, String key, int nDecimal, BigDecimal defaultValue) {
        try {
            return ((BigDecimal) fxRS.rec().getValueByTag(key)).setScale(nDecimal, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static BigDecimal getFXResultDecimal(FXResultSet fxRS, String key, int nDecimal, BigDecimal defaultValue) {
        return getNResultBigDecimal(fxRS.getNResultSet(), key, nDecimal, defaultValue);
    }

    /**
     * Null or empty input returns the default without parsing. Text such as "12a" or a value
     * outside the int range throws NumberFormatException, which is caught, so num keeps the
     * default.
     */
    public final static int parseInt(String val, int defaultValue) {
        if (val == null || val.length() == 0) {
            return defaultValue;
        }

        int num = defaultValue;
        try {
            num = Integer.parseInt(val);
        } catch (Exception e) {
        }
        return num;
    }
    
    /**
     * The check runs on toString, so an Integer, the string "42" and a Long within int range all
     * pass. A null obj throws inside the try and gives false.
     */
    public static boolean isInt(Object obj) {
        boolean valid = false;
        try {
            Integer.parseInt(obj.toString());
            valid = true;
        } catch (Exception e) {
        }
        return valid;
    }

    /**
     * Scans from the last character back and accepts only digits, commas and dots, in any number
     * or order. So "", "," and "1.2.3" all return true, while "-5" returns false. Calling it on
     * null throws, because nothing catches the exception.
     */
    public static boolean isValidNumber(String str) {
        int length = (str).length(); //get the length of the string       
        while (length-- > 0) {
            if (!((str.charAt(length) >= '0' && str.charAt(length) <= '9') //check if the char falls in the range of 0-9 
                    || str.charAt(length) == ','
                    || str.charAt(length) == '.')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares year, month and day of month only, so times on the same calendar day match. Each
     * field is read in its own Calendar's time zone.
     */
    public static boolean isSameDate(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
    }

    /**
     * Counts requote-related entries in both lists; a null list adds 0. Elements must be
     * FXOrderClose and FXOrderOpen respectively, or the cast throws to the caller.
     */
    public static int getRequoteDataWithRejectAndDoneCount(List dailySettleList, List dailyOrderList,
            long currentServerTradeDateMillis) {
        int record = 0;
        if (null != dailySettleList) {
            int i = dailySettleList.size();
            while (i-- > 0) {
                FXOrderClose settle = (FXOrderClose) dailySettleList.get(i);
                // A settlement counts when its close type is 2, its source is not 5, and it either
                // has status 4 or 5 or was created at exactly currentServerTradeDateMillis. That
                // time test is exact millisecond equality.
                if (settle.getCloseOrderType().getType() == 2
                        && (settle.getCloseOrderStatusType().getType() == 4
                                || settle.getCloseOrderStatusType().getType() == 5
                                || settle.getCreateTrade().getTime() == currentServerTradeDateMillis)
                        && settle.getCloseSourceType().intValue() != 5) {
                    record += 1;
                }

            }
        }

        if (null != dailyOrderList) {
            int i = dailyOrderList.size();
            while (i-- > 0) {
                FXOrderOpen order = (FXOrderOpen) dailyOrderList.get(i);
                // An open order counts when its type is the option type or 2, and it has status 4
                // or 5 or an exact creation-time match.
                if ((order.getOpenOrderType().getType() == FEConst.ORDER_TYPE_OPTION
                        || order.getOpenOrderType().getType() == 2)
                        && (order.getOpenOrderStatusType().getType() == 4
                                || order.getOpenOrderStatusType().getType() == 5
                                || order.getCreateTrade().getTime() == currentServerTradeDateMillis)) {
                    record += 1;
                }
            }
        }
        return record;
    }
    
    /**
     * The status codes differ between the lists: settlements count at 5 and open orders at 6.
     */
    public static int getRequoteDataCount(List dailySettleList, List dailyOrderList) {
        int record = 0;
        if (null != dailySettleList) {
            int i = dailySettleList.size();
            while (i-- > 0) {
                if (5 == ((FXOrderClose) dailySettleList.get(i)).getCloseOrderStatusType().getType()) {
                    record += 1;
                }
            }
        }

        if (null != dailyOrderList) {
            int i = dailyOrderList.size();
            while (i-- > 0) {
                if (6 == ((FXOrderOpen) dailyOrderList.get(i)).getOpenOrderStatusType().getType()) {
                    record += 1;
                }
            }
        }
        return record;
    }

    /**
     * Settlements count at status 4 and open orders at status 5.
     */
    public static int getPendingDataCount(List dailySettleList, List dailyOrderList) {
        int record = 0;
        if (null != dailySettleList) {
            int i = dailySettleList.size();
            while (i-- > 0) {
                if (4 == ((FXOrderClose) dailySettleList.get(i)).getCloseOrderStatusType().getType()) {
                    record += 1;
                }
            }
        }

        if (null != dailyOrderList) {
            int i = dailyOrderList.size();
            while (i-- > 0) {
                if (5 == ((FXOrderOpen) dailyOrderList.get(i)).getOpenOrderStatusType().getType()) {
                    record += 1;
                }
            }
        }
        return record;
    }

    /**
     * pow 0 gives 1, even for x 0, and a negative pow gives 0. Otherwise it multiplies repeatedly;
     * power(2,3) starts at 2 and loops twice to give 8. Results beyond int range wrap silently.
     */
    public static int power(int x, int pow) {
        if (pow == 0) {
            return (1);
        }
        if (pow < 0) {
            return 0;
        }
        int ret = x;
        while (pow-- > 1) {
            ret *= x;
        }
        return ret;
    }
    
    
    /**
     * Reads bits 3 to 6 of perm as masks 8, 16, 32 and 64. For example, perm 40 (8+32) yields the
     * translated "Daily" and "GTC", in that fixed order.
     */
    public static ArrayList<String> getOrderType(int perm, RS rs) {
        ArrayList<String> list = new ArrayList<String>();
        if ((power(2, 3) & perm) > 0) {
            list.add(rs.t("Daily"));
        }

        if ((power(2, 4) & perm) > 0) {
            list.add(rs.t("GTF"));
        }

        if ((power(2, 5) & perm) > 0) {
            list.add(rs.t("GTC"));
        }
        
        if ((power(2, 6) & perm) > 0) {
            list.add(rs.t("MOC"));
        }
        
        return list;
    }
    
    /**
     * Matches a translated label back to its code: Daily 3, GTC 5, MOC 6, TAO 7. Any other text,
     * including the GTF label, falls through to 4. A null sType throws.
     */
    public static int getOrderType(String sType, RS rs) {
        return sType.equals(rs.t("Daily")) ? 3 : sType.equals(rs.t("GTC")) ? 5 : sType.equals(rs.t("MOC")) ? 6 : sType.equals(rs.t("TAO"))? 7 : 4;
    }
    
    /**
     * Maps a code back to its translated label. Codes 3, 5, 4 and 7 have their own labels, and any
     * other code, 6 included, gets the MOC label.
     */
    public static String getOrderTypeString(int nType, RS rs) {
        return nType == 3? rs.t("Daily") : nType == 5? rs.t("GTC") : nType == 4? rs.t("GTF") : nType == 7? rs.t("TAO") : rs.t("MOC");
    }
    
    /**
     * Scales nInterval down by 10^nDecimal using double division, then rounds half-up to nDecimal
     * places. getInterval(2, 5) gives 5/100, which becomes 0.05. With nDecimal of 0 or less, the
     * whole number is returned with no scaling.
     */
    public static BigDecimal getInterval(int nDecimal, int nInterval) {
        double value = nInterval;
        return nDecimal <= 0? new BigDecimal(value) : new BigDecimal(value/power(10, nDecimal)).setScale(nDecimal, BigDecimal.ROUND_HALF_UP);
    }
    
    /**
     * Converts both operands to whole units of 10^-nDecimal, takes the int remainder, then divides
     * back. For example, dividend 1.25, divider 0.5 and nDecimal 2 give 125 % 50 = 25, and 25.00 /
     * 100.00 gives 0.25 at scale 2. A divider that rounds to 0 units throws ArithmeticException,
     * and intValue truncates values beyond int range.
     */
    public static BigDecimal getRemainder(double dividend, double divider, int nDecimal){
        BigDecimal numE = new BigDecimal(String.valueOf(power(10, nDecimal))).setScale(nDecimal);
        int nDivident = new BigDecimal(dividend).setScale(nDecimal, BigDecimal.ROUND_HALF_UP).multiply(numE).intValue();
        int nDivider = new BigDecimal(divider).setScale(nDecimal, BigDecimal.ROUND_HALF_UP).multiply(numE).intValue();
        BigDecimal numQuotient = new BigDecimal(String.valueOf(nDivident%nDivider)).setScale(nDecimal);
        // divide with only a rounding mode keeps the dividend's scale, nDecimal, so the result has
        // that many decimal places.
        BigDecimal numRemainder = numQuotient.divide(numE, BigDecimal.ROUND_HALF_UP);
        
        return numRemainder;
    }
    
    /**
     * With bSettle set, only FXOrderClose entries are considered; otherwise only FXOrderOpen and
     * FXOrderConsolidate entries are. bAll takes every entry of those kinds. Otherwise bGetFXOrder
     * keeps non-option entries, and when it is false only options whose option type equals
     * nOptionType are kept. nOptionType matters only when both flags are false.
     */
    public static List extractOrder(List completeOrderList, boolean bGetFXOrder, boolean bSettle, boolean bAll, int nOptionType) {
        List order = new ArrayList();

        if (completeOrderList != null) {
            for (int i = 0; i < completeOrderList.size(); i++) {
                if (bSettle && completeOrderList.get(i) instanceof FXOrderClose) {
                    if (bAll) {
                        order.add(completeOrderList.get(i));
                    } else if (bGetFXOrder && ((FXOrderClose) completeOrderList.get(i)).getCloseOrderType().getType() != FEConst.ORDER_TYPE_OPTION) {
                        order.add(completeOrderList.get(i));
                    } else if (!bGetFXOrder && ((FXOrderClose) completeOrderList.get(i)).getCloseOrderType().getType() == FEConst.ORDER_TYPE_OPTION
                            && ((FXOrderClose) completeOrderList.get(i)).getOptionType().intValue() == nOptionType) {
                        order.add(completeOrderList.get(i));
                    }
                } else if (!bSettle && completeOrderList.get(i) instanceof FXOrderOpen) {
                    if (bAll) {
                        order.add(completeOrderList.get(i));
                    } else if (bGetFXOrder && ((FXOrderOpen) completeOrderList.get(i)).getOpenOrderType().getType() != FEConst.ORDER_TYPE_OPTION) {
                        order.add(completeOrderList.get(i));
                    } else if (!bGetFXOrder && ((FXOrderOpen) completeOrderList.get(i)).getOpenOrderType().getType() == FEConst.ORDER_TYPE_OPTION
                            && ((FXOrderOpen) completeOrderList.get(i)).getOptionType().intValue() == nOptionType) {
                        order.add(completeOrderList.get(i));
                    }
                } else if (!bSettle && completeOrderList.get(i) instanceof FXOrderConsolidate) {
                    if (bAll) {
                       order.add(completeOrderList.get(i));
                    } else if (bGetFXOrder && ! ((FXOrderConsolidate) completeOrderList.get(i)).isOption()) {
                       order.add(completeOrderList.get(i));
                    } else if (!bGetFXOrder && ((FXOrderConsolidate) completeOrderList.get(i)).isOption()
                        && ((FXOrderConsolidate) completeOrderList.get(i)).getOptionType().intValue() == nOptionType) {
                       order.add(completeOrderList.get(i));
                   }
                }
            }
        }

        return order;
    }
    
    /**
     * Keeps only entries whose market code is 50, and picks entry kinds by bSettle the same way as
     * extractOrder.
     */
    public static List extractSpotGoldOrder(List completeOrderList, boolean bSettle) {
        List order = new ArrayList();
        
        if (completeOrderList != null) {
            for (int i = 0; i < completeOrderList.size(); i++) {
                if (bSettle && completeOrderList.get(i) instanceof FXOrderClose) {
                    if (((FXOrderClose) completeOrderList.get(i)).getMarketCode().intValue() == 50){
                        order.add(completeOrderList.get(i));
                    }
                } else if (!bSettle && completeOrderList.get(i) instanceof FXOrderOpen) {
                    if (((FXOrderOpen) completeOrderList.get(i)).getMarketCode().intValue() == 50) {
                        order.add(completeOrderList.get(i));
                    }
                } else if (!bSettle && completeOrderList.get(i) instanceof FXOrderConsolidate) {
                    if (((FXOrderConsolidate) completeOrderList.get(i)).getMarketCode().intValue() == 50) {
                       order.add(completeOrderList.get(i));
                   }
                }
            }
        }
        
        return order;
    }
    
    /**
     * Unless bIncludeLimit is set, rows flagged as a limit order or a limit settle are skipped.
     * The remaining rows are split on getOrderType alone, so this overload, unlike the raw-list
     * one, applies no option-type filter.
     */
    public static List<FXOrderConsolidateHistorical> extractOrder(List<FXOrderConsolidateHistorical> completeOrderList, boolean bGetFXOrder, boolean both, boolean bIncludeLimit) {
        List<FXOrderConsolidateHistorical> order = new ArrayList<>();
        
        if (completeOrderList != null) {
            for (int i = 0; i < completeOrderList.size(); i++) {
                if (bIncludeLimit
                        || (!completeOrderList.get(i).isLimitOrder() && !completeOrderList.get(i).isLimitSettle())) {
                    if (both) {
                        order.add(completeOrderList.get(i));
                    } else if (bGetFXOrder && completeOrderList.get(i).getOrderType().intValue() != FEConst.ORDER_TYPE_OPTION) {
                        order.add(completeOrderList.get(i));
                    } else if (!bGetFXOrder && completeOrderList.get(i).getOrderType().intValue() == FEConst.ORDER_TYPE_OPTION) {
                        order.add(completeOrderList.get(i));
                    }
                }
            }
        }
        return order;
    }
    
    /**
     * Side 0 gives the Up names and any other side gives the Down names. Option type 0 is no-touch
     * and 1 is touch, and any other type returns "". These labels are not passed through RS.
     */
    public static String getOptionBuySellName(int nSide, int nOptionType) {
        String sName = "";
        if (nSide == 0) {
            switch (nOptionType) {
                case 0: // no touch
                    sName = "No Up-Touch";
                    break;
                case 1: // touch
                    sName = "Up-Touch";
                    break;
            }
        } else {
            switch (nOptionType) {
                case 0: // no touch
                    sName = "No Down-Touch";
                    break;
                case 1: // touch
                    sName = "Down-Touch";
                    break;
            }
        }

        return sName;
    }
    
    /**
     * Same flag logic as extractOrder, but settlements come from FXOrderConsolidateHistorical rows
     * marked as closes, and open entries come from FXOrderConsolidate.
     */
    public static List extractOrderConsolidate(List completeOrderList, boolean bGetFXOrder, boolean bSettle, boolean bAll, int nOptionType, boolean bOnlyCurrentDate) {
        List order = new ArrayList();

        if (completeOrderList != null) {
            // The current time is read once, so every row is compared against the same instant.
            Date currentDate = Calendar.getInstance().getTime();
            for (int i = 0; i < completeOrderList.size(); i++) {
                if (bSettle && completeOrderList.get(i) instanceof FXOrderConsolidateHistorical) {
                    FXOrderConsolidateHistorical historicalOrder = (FXOrderConsolidateHistorical) completeOrderList.get(i);
                    Date dtProcessed = historicalOrder.getProcessed();
                    // && binds tighter than ||, so this reads as "not restricted, or day, month
                    // and year all match". getProcessed is dereferenced only when bOnlyCurrentDate
                    // is true. The Date getters use the default time zone, and getYear is offset
                    // from 1900 on both sides, so the comparison still holds.
                    if(historicalOrder.isClose()
                            && (!bOnlyCurrentDate
                            || (dtProcessed.getDate() == currentDate.getDate())
                            && dtProcessed.getMonth()==currentDate.getMonth()
                            && dtProcessed.getYear()==currentDate.getYear())) { //check whether the transaction is done today
                        if (bAll) {
                            order.add(completeOrderList.get(i));
                        } else if (bGetFXOrder && !((FXOrderConsolidateHistorical) completeOrderList.get(i)).isOption()) {
                            order.add(completeOrderList.get(i));
                        } else if (!bGetFXOrder && ((FXOrderConsolidateHistorical) completeOrderList.get(i)).isOption()
                                && ((FXOrderConsolidateHistorical) completeOrderList.get(i)).getOptionType().intValue() == nOptionType) {
                            order.add(completeOrderList.get(i));
                        }
                    }
                } else if (!bSettle && completeOrderList.get(i) instanceof FXOrderConsolidate) {
                    if (bAll) {
                        order.add(completeOrderList.get(i));
                    } else if (bGetFXOrder && !((FXOrderConsolidate) completeOrderList.get(i)).isOption()) {
                        order.add(completeOrderList.get(i));
                    } else if (!bGetFXOrder && ((FXOrderConsolidate) completeOrderList.get(i)).isOption()
                            && ((FXOrderConsolidate) completeOrderList.get(i)).getOptionType().intValue() == nOptionType) {
                        order.add(completeOrderList.get(i));
                    }
                }
            }
        }
        return order;
    }
}
