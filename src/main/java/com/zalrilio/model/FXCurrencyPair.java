/*
 * Holds one currency pair's market settings: code, description, market type, bid and ask sides,
 * decimal count, pipette and a second description, with no setters. Equality and hashing use only
 * the market code, so two instances with the same code but different descriptions count as one key
 * in hash-based collections. toString returns the description.
 */
package com.zalrilio.model;

public class FXCurrencyPair {

    public static final String OBJECT_NAME = "FXCurrencyPair";

    /**
     * Protected and non-final, so a subclass can overwrite it; getObjName returns whatever was
     * last assigned, OBJECT_NAME by default.
     */
    protected String sObjName = OBJECT_NAME;
    private Integer nMarketCode;
    private String sDescription;
    private Integer nMarketType;
    private Integer nBidSide;
    private Integer nAskSide;
    private Integer nDecimal;
    private Integer nPipette;
    private String sQSDescription;


    /**
     * Delegates to the full constructor with a pipette of 0.
     */
    public FXCurrencyPair(int nMarketCode, String sDescription, int nMarketType, int nBidSide, int nAskSide, int nDecimal, String sQSDescription) {
        this(nMarketCode, sDescription, nMarketType, nBidSide, nAskSide, nDecimal, 0, sQSDescription);
    }

    public FXCurrencyPair(int nMarketCode, String sDescription, int nMarketType, int nBidSide, int nAskSide, int nDecimal, int nPipette, String sQSDescription) {
        this.nMarketCode = nMarketCode;
        this.sDescription = sDescription;
        this.nMarketType = nMarketType;
        this.nBidSide = nBidSide;
        this.nAskSide = nAskSide;
        this.nDecimal = nDecimal;
        // Every argument is a primitive int that gets boxed, so none of the Integer fields is null
        // after either constructor.
        this.nPipette = nPipette;
        this.sQSDescription = sQSDescription;
    }

    public Integer getMarketCode() {
        return nMarketCode;
    }

    public String getDescription() {
        return sDescription;
    }

    public Integer getMarketType() {
        return nMarketType;
    }

    public Integer getBidSide() {
        return nBidSide;
    }

    public Integer getAskSide() {
        return nAskSide;
    }

    public Integer getDecimal() {
        return nDecimal;
    }

    public Integer getPipette() {
        return nPipette;
    }

    public String getQSDescription() {
        return sQSDescription;
    }

    @Override
    public String toString() {
        return sDescription;
    }

    @Override
    public boolean equals(Object obj) {
        // Any instance passing instanceof, including a subclass, is compared by market code alone;
        // a null argument fails instanceof and yields false.
        if (obj instanceof FXCurrencyPair) {
            return ((FXCurrencyPair) obj).nMarketCode.equals(nMarketCode);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both read only nMarketCode.
        return nMarketCode.hashCode();
    }

    public String getObjName() {
        return sObjName;
    }
}
