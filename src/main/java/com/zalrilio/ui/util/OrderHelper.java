/*
 * Static helpers for order entry: they convert a price-deviation index into points and into a
 * decimal string, read a product's max-deviation range from ServerProperties, and build an option
 * expiry label. They share no state apart from the log tag.
 */
package com.zalrilio.ui.util;

import android.util.Log;

import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;

public class OrderHelper {
    final static private String tag = "OrderHelper";

    /**
     * Example: minChange 5 and index 3 give 15 points. An index of 0 or below gives 0.
     */
    public static int getPriceDeviation(int index, FXClientProductParam cpp) {
        if (index <= 0) {
            return 0;
        } else {
            return cpp.getMinChange().intValue() * index;
        }
    }

    /**
     * A negative index gives the translated "N/A". Otherwise the points are scaled by 0.1 to the
     * power of the product decimals: 15 points with 5 decimals print as "0.00015". Index 0 prints
     * as "0.00000".
     */
    public static String getPriceDeviationDesc(int index, FXClientProductParam cpp) {
        if (index < 0) {
            return RS.T("N/A");
        } else {
            int d = cpp.getDecimal();
            String formatter = "%." + d + "f";
            double value = getPriceDeviation(index, cpp) * Math.pow(0.1, d);
            return String.format(formatter, Double.valueOf(value));
        }
    }

    public static int[] getMaxDevRange(int nMarketCode){
        // Product codes are ';'-separated; each matching entry of the from/to list is "from-to"

        int[] maxDevFromTo = new int[2];
        try {
            // The product list and the from/to list are matched by position. Example: products
            // "1;7", from/to "5-20;10-50" and market 7 give {10, 50}. The split limit of -1 keeps
            // empty entries, and parseInt on an empty entry throws.
            String[] sDelayMaxDeviationProduct = ServerProperties.getInstance().getsDelayMaxDeviationProduct().split(";",-1);
            boolean isDelayMaxDeviationProduct = false;
            int nDelayMaxDeviationProductIndex = 0;
            for(int i=0;i<sDelayMaxDeviationProduct.length;i++){
                if (Integer.parseInt(sDelayMaxDeviationProduct[i]) ==nMarketCode){
                    isDelayMaxDeviationProduct = true;
                    nDelayMaxDeviationProductIndex = i;
                    break;
                }
            }
            if(isDelayMaxDeviationProduct){
                String[] sDelayMaxDeviationFromTo = ServerProperties.getInstance().getsDelayMaxDeviationFromTo().split(";",-1);
                String[] sDelayMaxDeviationFromToSplit =  sDelayMaxDeviationFromTo[nDelayMaxDeviationProductIndex].split("-",-1);
                maxDevFromTo = new int[]{Integer.parseInt(sDelayMaxDeviationFromToSplit[0]),Integer.parseInt(sDelayMaxDeviationFromToSplit[1])};
            }else{
                //product not set, use default
                maxDevFromTo = new int[]{ServerProperties.getInstance().getnMaxDevMinimumPip(),ServerProperties.getInstance().getnMaxDevMaximumPip()};
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to parse max. dev. \n" + ServerProperties.getInstance().getsDelayMaxDeviationProduct() + "\n" + ServerProperties.getInstance().getsDelayMaxDeviationFromTo(), e);
            maxDevFromTo = new int[]{ServerProperties.getInstance().getnMaxDevMinimumPip(),ServerProperties.getInstance().getnMaxDevMaximumPip()};
        }

        return maxDevFromTo;
    }

    /**
     * An unknown option type gives an empty type label. Duration types D, W, M and Y add a
     * translated unit, and any other type leaves just the number. A period above 1 appends "X n".
     * Example: vanilla, duration 1 "M", period 3, with description: "PV 1 Month X 3". Period 1
     * leaves a trailing space. sDurationType must be non-null.
     */
    public static String getOptionExpiryPeriodDesc(int nOptionType, int nPeriod, int nPeriodDuraton, String sDurationType, boolean includeOptionDesc){
        String sOptionDesc = "";
        switch (nOptionType){
            case FXGenOptionPlan.N_VANILLA:
                sOptionDesc = "PV";
                break;
            case FXGenOptionPlan.N_BINARY:
                sOptionDesc = "Binary";
                break;
            case FXGenOptionPlan.N_PRI:
                sOptionDesc = "PRI";
                break;
            case 12:
                sOptionDesc = "STB";
                break;
        }
        String sPeriodDuration = ""+nPeriodDuraton;
        if (sDurationType.equals("D")){
            sPeriodDuration += " "+ RS.T("Day");
        }
        else if (sDurationType.equals("W")){
            sPeriodDuration += " " + RS.T("Week");
        }
        else if (sDurationType.equals("M")){
            sPeriodDuration += " " + RS.T("Month");
        }
        else if (sDurationType.equals("Y")){
            sPeriodDuration += " "+ RS.T("Year");
        }
        String sPeriod = "";
        if (nPeriod>1){
            sPeriod = "X " + nPeriod;
        }

        String sOrderTypeFinal = (includeOptionDesc?sOptionDesc+" ":"") + sPeriodDuration + " " + sPeriod;

        return sOrderTypeFinal;
    }
}
