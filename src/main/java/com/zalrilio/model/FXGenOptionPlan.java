/*
 * Describes an option plan on a market, built either from an NRecord or from nullable boxed
 * values. Both constructors apply the same defaults: -1 for absent numbers, new
 * Date(Long.MIN_VALUE) for an absent expiry, false for absent open-buy and open-sell flags, and 6
 * for an absent return-rate decimal count. As a result, no int getter unboxes null. The string
 * fields get no default. sDisplayName is public and set by neither constructor, so toString
 * returns null until a caller assigns it.
 */
package com.zalrilio.model;

import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.Serializable;
import java.util.Date;

public class FXGenOptionPlan implements Serializable{
    public static final String OBJECT_NAME = "FXGenOptionPlan";
    public static final int N_NO_TOUCH_OPTION = 0;
    public static final int N_ONE_TOUCH_OPTION = 1;
    public static final int N_VANILLA = 2;
    public static final int N_BINARY = 8;
    public static final int N_PRI = 11;
    
    private String sObjName;
    private int nStructID;
    private int nMarketCode;
    private int nPlanID;
    private String sStructName;
    private int nPeriodDuration;
    private String sDurationType;
    private int nPeriod;
    private int nOptionType;
    private Date dtOptionExpiryTrade;
    private int nCutTime;
    private String sAvailableStrikeLevel;
    private boolean bSupportOpenBuy;
    private boolean bSupportOpenSell;
    private int nReturnRateDecimal;
    /**
     * Boxed so the NRecord constructor can spot an unread value with a null check; the getter
     * unboxes it, and both constructors replace null with -1 so that unboxing never meets null.
     */
    private Integer nUnderlyingProduct;
    private Integer nSupportedDeliveryType;
    /**
     * Public and assigned by no constructor; toString returns it as is.
     */
    public String sDisplayName;

    public FXGenOptionPlan(NRecord rec) throws FieldNotFoundException {
        // Uses a literal with the same text as OBJECT_NAME.
        sObjName = "FXGenOptionPlan";
        
        // Each optional numeric tag falls back to -1; for example, a record without nPeriod gives
        // getnPeriod() == -1.
        nStructID = rec.containsTag("nStructID") ? rec.getIntValueByTag("nStructID") : -1;
        nMarketCode = rec.containsTag("nMarketCode") ? rec.getIntValueByTag("nMarketCode") : -1;
        nPlanID = rec.containsTag("nPlanID") ? rec.getIntValueByTag("nPlanID") : -1;
        // String tags are read without containsTag, unlike the numeric tags around them, so a
        // record has to carry sStructName, sDurationType and sAvailableStrikePcts.
        sStructName = rec.getStringValueByTag("sStructName");
        nPeriodDuration = rec.containsTag("nPeriodDuration") ? rec.getIntValueByTag("nPeriodDuration") : -1;
        sDurationType = rec.getStringValueByTag("sDurationType");
        nPeriod = rec.containsTag("nPeriod") ? rec.getIntValueByTag("nPeriod") : -1;
        nOptionType = rec.containsTag("nOptionType") ? rec.getIntValueByTag("nOptionType") : -1;
        // The fallback is the earliest Date a long can express, so a missing expiry is a non-null
        // value that orders before any real date.
        dtOptionExpiryTrade = rec.containsTag("dtOptionExpiryTrade") ? rec.getDateValueByTag("dtOptionExpiryTrade") : new Date(Long.MIN_VALUE);
        nCutTime = rec.containsTag("nCutTime") ? rec.getIntValueByTag("nCutTime") : -1;
        // The field sAvailableStrikeLevel takes its value from the tag sAvailableStrikePcts.
        sAvailableStrikeLevel = rec.getStringValueByTag("sAvailableStrikePcts");
        bSupportOpenBuy = rec.containsTag("bAllowOpenBuy") ? rec.getBooleanValueByTag("bAllowOpenBuy") : false;
        bSupportOpenSell = rec.containsTag("bAllowOpenSell") ? rec.getBooleanValueByTag("bAllowOpenSell") : false;
        // A missing decimal count becomes 6, the same default the value constructor uses.
        nReturnRateDecimal = rec.containsTag("nReturnRateDecimal") ? rec.getIntValueByTag("nReturnRateDecimal") : 6;
        // Two steps: the field starts null, is set only when the tag exists, and any remaining
        // null becomes -1; the delivery type below follows the same pattern.
        if(rec.containsTag("nUnderlyingProduct"))
            nUnderlyingProduct = rec.getIntValueByTag("nUnderlyingProduct");
        if(nUnderlyingProduct == null)
            nUnderlyingProduct = -1;
        if(rec.containsTag("nDeliveryType"))
            nSupportedDeliveryType = rec.getIntValueByTag("nDeliveryType");
        if(nSupportedDeliveryType == null)
            nSupportedDeliveryType = -1;
    }

    /**
     * Any boxed argument may be null and is replaced by the NRecord constructor's default.
     * sObjName is left null here, unlike the NRecord path.
     */
    public FXGenOptionPlan(Integer nStructID, Integer nMarketCode, Integer nPlanID, String sStructName, Integer nPeriodDuration, String sDurationType, Integer nPeriod, Integer nOptionType, Date dtOptionExpiryTrade, Integer nCutTime, String sAvailableStrikeLevel, Boolean bSupportOpenBuy, Boolean bSupportOpenSell, Integer nReturnRateDecimal, Integer nUnderlyingProduct, Integer nSupportedDeliveryType) {
        this.nStructID = nStructID != null? nStructID.intValue() : -1;
        this.nMarketCode = nMarketCode != null? nMarketCode.intValue() : -1;
        this.nPlanID = nPlanID != null? nPlanID.intValue() : -1;
        this.sStructName = sStructName;
        this.nPeriodDuration = nPeriodDuration != null? nPeriodDuration.intValue() : -1;
        this.sDurationType = sDurationType;
        this.nPeriod = nPeriod != null? nPeriod.intValue() : -1;
        this.nOptionType = nOptionType != null ? nOptionType.intValue() : -1;
        this.dtOptionExpiryTrade = dtOptionExpiryTrade == null? new Date(Long.MIN_VALUE) : dtOptionExpiryTrade;
        this.nCutTime = nCutTime != null? nCutTime.intValue() : -1;
        this.sAvailableStrikeLevel = sAvailableStrikeLevel;
        this.bSupportOpenBuy = bSupportOpenBuy != null ? bSupportOpenBuy.booleanValue() : false;
        this.bSupportOpenSell = bSupportOpenSell != null ? bSupportOpenSell.booleanValue() : false;
        this.nReturnRateDecimal = nReturnRateDecimal != null ? nReturnRateDecimal.intValue() : 6;
        this.nUnderlyingProduct = nUnderlyingProduct != null? nUnderlyingProduct.intValue() : -1;
        this.nSupportedDeliveryType = nSupportedDeliveryType != null? nSupportedDeliveryType.intValue() : -1;
    }

    public int getnStructID() {
        return nStructID;
    }

    public int getnMarketCode() {
        return nMarketCode;
    }

    public int getnPlanID() {
        return nPlanID;
    }

    public String getsStructName() {
        return sStructName;
    }

    public int getnPeriodDuration() {
        return nPeriodDuration;
    }

    public String getsDurationType() {
        return sDurationType;
    }

    public int getnPeriod() {
        return nPeriod;
    }

    public int getnOptionType() {
        return nOptionType;
    }

    public Date getDtOptionExpiryTrade() {
        return dtOptionExpiryTrade;
    }

    public int getnCutTime() {
        return nCutTime;
    }

    public String getsAvailableStrikeLevel() {
        return sAvailableStrikeLevel;
    }

    public boolean isbSupportOpenBuy() {
        return bSupportOpenBuy;
    }

    public boolean isbSupportOpenSell() {
        return bSupportOpenSell;
    }

    public int getnReturnRateDecimal() {
        return nReturnRateDecimal;
    }
    
    public int getnUnderlyingProduct() {
        return nUnderlyingProduct;
    }

    public int getnSupportedDeliveryType() {
        return nSupportedDeliveryType;
    }
    
    @Override
    public String toString(){
        return sDisplayName;
    }
}
