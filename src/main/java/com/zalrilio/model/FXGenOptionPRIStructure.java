/*
 * Describes one option structure: its id, market code, plan id, name, period settings, trade
 * expiry and cut time. Instances come either from explicit values or from an NRecord. In the
 * NRecord case each tag is read without a containsTag check, so every tag has to be present.
 * getObjectName returns the class constant, while getsObjName returns the per-instance value,
 * which only the NRecord constructor sets. toString returns the structure name.
 */
package com.zalrilio.model;

import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.util.Date;

public class FXGenOptionPRIStructure {

    public static final String OBJECT_NAME = "FXGenOptionPRIStructure";

    private int nStructID;
    private int nMarketCode;
    private int nPlanID;
    private String sStructName;
    private int nPeriodDuration;
    private String sDurationType;
    private int nPeriod;
    private Date dtExpiryTrade;
    private int nCutTime;
    private String sObjName;

    /**
     * Leaves sObjName null, so getsObjName returns null for instances built here.
     */
    public FXGenOptionPRIStructure(int nStructID, int nMarketCode, int nPlanID, String sStructName, int nPeriodDuration, String sDurationType, int nPeriod, Date dtExpiryTrade, int nCutTime) {
        this.nStructID = nStructID;
        this.nMarketCode = nMarketCode;
        this.nPlanID = nPlanID;
        this.sStructName = sStructName;
        this.nPeriodDuration = nPeriodDuration;
        this.sDurationType = sDurationType;
        this.nPeriod = nPeriod;
        this.dtExpiryTrade = dtExpiryTrade;
        this.nCutTime = nCutTime;
    }

    public FXGenOptionPRIStructure(NRecord rec) throws FieldNotFoundException {
        sObjName = OBJECT_NAME;
        
        this.nStructID = rec.getIntValueByTag("nStructID");
        this.nMarketCode = rec.getIntValueByTag("nMarketCode");
        this.nPlanID = rec.getIntValueByTag("nPlanID");
        this.sStructName = rec.getStringValueByTag("sStructName");
        this.nPeriodDuration = rec.getIntValueByTag("nPeriodDuration");
        this.sDurationType = rec.getStringValueByTag("sDurationType");
        this.nPeriod = rec.getIntValueByTag("nPeriod");
        // The field dtExpiryTrade is filled from the tag dtOptionExpiryTrade, the same tag
        // FXGenOptionPlan and FXGenOptionPricing read.
        this.dtExpiryTrade = rec.getDateValueByTag("dtOptionExpiryTrade");
        this.nCutTime = rec.getIntValueByTag("nCutTime");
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

    public Date getDtExpiryTrade() {
        return dtExpiryTrade;
    }

    public int getnCutTime() {
        return nCutTime;
    }

    public static String getObjectName() {
        return OBJECT_NAME;
    }

    public String getsObjName() {
        return sObjName;
    }

    @Override
    public String toString(){
        return sStructName;
    }
}
