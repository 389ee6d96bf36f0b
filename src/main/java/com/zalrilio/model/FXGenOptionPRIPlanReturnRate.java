/*
 * Holds one return-rate row of a plan: plan id, an upper and a lower delta bound each with a
 * sequence number, the rate, its decimal count and its update time. It is built either from
 * explicit values or from an NRecord. Only the NRecord path sets sObjName, so getsObjName returns
 * null for objects made with the value constructor. Rates and deltas stay as BigDecimal, and
 * nothing is rounded here.
 */
package com.zalrilio.model;

import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class FXGenOptionPRIPlanReturnRate implements Serializable{
    public static final String OBJECT_NAME = "FXGenOptionPRIPlanReturnRate";
    
    private int nPlanID;
    private BigDecimal numUBDelta;
    private int nUBSeq;
    private BigDecimal numLBDelta;
    private int nLBSeq;
    private BigDecimal numReturnRate;
    private int nDecimal;
    private Date dtReturnUpdate;
    /**
     * Assigned only in the NRecord constructor.
     */
    private String sObjName;
    
    /**
     * Keeps the given BigDecimal and Date references as they are, with no null checks.
     */
    public FXGenOptionPRIPlanReturnRate(int nPlanID, BigDecimal numUBDelta, int nUBSeq, BigDecimal numLBDelta, int nLBSeq, BigDecimal numReturnRate, int nDecimal, Date dtReturnUpdate){
        this.nPlanID = nPlanID;
        this.numUBDelta = numUBDelta;
        this.nUBSeq = nUBSeq;
        this.numLBDelta = numLBDelta;
        this.nLBSeq = nLBSeq;
        this.numReturnRate = numReturnRate;
        this.nDecimal = nDecimal;
        this.dtReturnUpdate = dtReturnUpdate;
    }

    public FXGenOptionPRIPlanReturnRate(NRecord rec) throws FieldNotFoundException {
        sObjName = OBJECT_NAME;
        
        nPlanID = rec.getIntValueByTag("nPlanID");
        numUBDelta = rec.getDecimalValueByTag("numUBDelta");
        nUBSeq = rec.getIntValueByTag("nUBSeq");
        numLBDelta = rec.getDecimalValueByTag("numLBDelta");
        nLBSeq = rec.getIntValueByTag("nLBSeq");
        numReturnRate = rec.getDecimalValueByTag("numReturnRate");
        // The decimal count is read from the tag nReturnRateDecimal, not a tag named nDecimal.
        nDecimal = rec.getIntValueByTag("nReturnRateDecimal");
        dtReturnUpdate = rec.getDateValueByTag("dtReturnUpdate");
    }
    
    public int getnPlanID() {
        return nPlanID;
    }

    public BigDecimal getNumUBDelta() {
        return numUBDelta;
    }

    public int getnUBSeq() {
        return nUBSeq;
    }

    public BigDecimal getNumLBDelta() {
        return numLBDelta;
    }

    public int getnLBSeq() {
        return nLBSeq;
    }

    public BigDecimal getNumReturnRate() {
        return numReturnRate;
    }

    public int getnDecimal() {
        return nDecimal;
    }

    public Date getDtReturnUpdate() {
        return dtReturnUpdate;
    }

    public String getsObjName() {
        return sObjName;
    }
}
