package com.zalrilio.market.common;

/**
 *
 * Utilities class, to provide useful function
 */
public class Utilities implements com.zalrilio.market.common.MessageConst {

    /**
     * @param in The String to be validated
     *
     * @return A boolean value of whether the String is a valid integer
     */
    public static boolean isNumeric(String in) {
        
        // Accepts signed int text such as "+5" or "-12". Rejects "", "3.0" and out-of-range values
        // such as "2147483648". A null input throws NullPointerException at indexOf.
        boolean returnBool;

        //If it is a valid integer, then returnBool = true. Else returnBool = false
        if (in.indexOf(".") < 0) {        
            try {
                Integer.parseInt(in);
                returnBool = true;
            }
            catch(NumberFormatException nfe) {
                returnBool = false;
            }
        }
        else {
            returnBool = false;
        }            
        return returnBool;
    }

    /**
     * @param in The String to be validated
     *
     * @return A boolean value of whether the String can be represented as a date
     */    
    public static boolean isDate(String in) {
        boolean returnBool;

        //If it is a valid long, then returnBool = true. Else returnBool = false
        try {        
            // Any long text passes, including "0" and negative values, because only the parse can
            // fail. The Date is discarded. A formatted date string fails.
            java.util.Date date = new java.util.Date(Long.parseLong(in));
            returnBool = true;
        }
        catch(NumberFormatException nfe) {
            returnBool = false;
        }
        return returnBool;    
    }  
    /**
     * @param in The char to converted to byte
     *
     * @return byte 
     */    
    public static byte[] charToByteArray(char in) {
        // Low byte first. For example, 0x1234 gives {0x34, 0x12}.
        byte[] returnBytes = new byte[2];
        
        returnBytes[0] = (byte)(in&0xff);
        returnBytes[1] = (byte)(((in>>8)&0xff));
        return returnBytes;
    }  
    
    /**
     * @param in The language code to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the language code is invalid
     */    
    public static void validateLanguageCode(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        boolean validLang = false;
        // The loop keeps scanning after a match; this does not change the result. The comparison
        // is exact and case-sensitive, and a null code throws NullPointerException.
        for (int i=0; i <  com.zalrilio.market.common.MessageConst.Language.LANG_CODE.length; i++) {
            if (in.equals(com.zalrilio.market.common.MessageConst.Language.LANG_CODE[i])) {
                validLang = true;
            }
        }
        if (!validLang) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid language code");
        }
    }
    
    /**
     * @param in The compression code to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the compression code is invalid
     */        
    public static void validateCompressionCode(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        // Only the exact strings "0" and "1" pass, so " 1" and "01" are rejected.
        if (!(in.equals("1")||in.equals("0"))) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid compression value");
        }
    }
    
    /**
     * @param cmd The HashMap command to be validated
     * @param tagsKey The array of keys to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the key cannot be found in the HashMap command
     */        
    public static void validateMessageTagValue(java.util.HashMap cmd, String[] tagsKey) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        // Reports the first missing tag in array order. Only presence is checked, so a tag mapped
        // to null passes.
        for (int i=0; i < tagsKey.length; i++) {
            if (!cmd.containsKey(tagsKey[i])) {
                throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Missing " + tagsKey[i]);
            }
        }
    }
    
    /**
     * @param in The branch code to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the branch code is not numeric
     */            
    public static void validateBranchCode(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        // Like the other isNumeric-based checks below, this throws NullPointerException on null
        // input instead of InvalidMessageFormatException.
        if (!isNumeric(in)) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid branch code");
        }
    }
    
    /**
     * @param in The agent code to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the agent code is not numeric
     */                
    public static void validateIsAgent(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        if (!isNumeric(in)) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid agent indicator");
        }
    }
    
    /**
     * @param in The hour before to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the hour before is not numeric
     */                    
    public static void validateHourBefore(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        if (!isNumeric(in)) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid hourBefore indicator");
        }
    }
    
    /**
     * @param in The date to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the date is not numeric
     */                        
    public static void validateDate(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        // Passes any text that parses as a long, such as epoch milliseconds.
        if (!isDate(in)) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid date indicator");
        }
    }

    /**
     * @param in The chart interval code to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the chart interval code is not numeric
     */                        
    public static void validateChartInterval(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        if (!isNumeric(in)) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid chart interval");
        }
    }    
    
    /**
     * @param in The chart point code to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the chart point code is not numeric
     */                            
    public static void validateChartPoint(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        if (!isNumeric(in)) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid chart point");
        }
    }
    
    /**
     * @param in The reply status to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If reply status is not "OK" or "FAIL"
     */                                
    public static void validateReplyStatus(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        // The match is case-sensitive, so "ok" is rejected.
        if (!((in.equals("OK"))||(in.equals("FAIL")))) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid reply status value");
        }
    } 
    
    /**
     * @param in The charset to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the charset is not the market charset
     */                                    
    public static void validateCharset(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        // Exact, case-sensitive match against that name. Another spelling of the same charset is
        // rejected.
        if (!(in.equals(com.zalrilio.market.common.MarketCharset.get(false, null).name()))) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Charset of the message must be " + com.zalrilio.market.common.MarketCharset.get(false, null).name());
        }
    }
    
    /**
     * Does nothing at the moment
     */                                            
    public static void validateQSDesc(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
    }

    /**
     * @param in The currency interval to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the currency interval cannot be found 
     */                                                
    public static void validateQSInterval(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        boolean recordFound=false;
        
        // Each row holds a code in column 0 and its description in column 1. Only column 0 is
        // matched here.
        for (int i=0; i < com.zalrilio.market.common.MessageConst.QuoteData_Interval.qsInterval.length; i++) {
            if (in.equals(com.zalrilio.market.common.MessageConst.QuoteData_Interval.qsInterval[i][0])) {
                recordFound=true;
                break;
            }
        }
        
        if (!recordFound) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid currency description");
        }
    }

    /**
     * @param in The currency interval to be validated
     *
     * @return currency interval description that is matched with the the currency interval
     */               
    public static String getQSIntervalDesc(String in) {
        // Returns null when no row matches, so callers must handle null. The first matching row
        // wins.
        String returnStr = null;
        for (int i=0; i < com.zalrilio.market.common.MessageConst.QuoteData_Interval.qsInterval.length; i++) {
            if (in.equals(com.zalrilio.market.common.MessageConst.QuoteData_Interval.qsInterval[i][0])) {
                returnStr = com.zalrilio.market.common.MessageConst.QuoteData_Interval.qsInterval[i][1];
                break;
            }
        }
        return returnStr;
    }

    /**
     * @param in The currency point to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the currency point cannot be found
     */                                                    
    public static void validateQSPoint(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        boolean recordFound = false;
        for (int i=0; i < com.zalrilio.market.common.MessageConst.QuoteData_Interval.qsPoint.length; i++) {
            // The points are compared as decimal text, so "05" does not match point 5.
            if (in.equals(String.valueOf(com.zalrilio.market.common.MessageConst.QuoteData_Interval.qsPoint[i]))) {
                recordFound = true;
                break;
            }
        }
        if (!recordFound) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid point");
        }
    }    
    
    /**
     * @param in The requestID to be validated
     *
     * @throws com.zalrilio.market.exception.InvalidMessageFormatException If the requestID is not numeric
     */                                    
    public static void validateRequestID(String in) throws com.zalrilio.market.exception.InvalidMessageFormatException {
        if (!isNumeric(in)) {
            throw new com.zalrilio.market.exception.InvalidMessageFormatException(null, null, "Invalid requestID");
        }
    }
}
