/*
 * Holds an option pricing result read from an NRecord: expiry, option type, strategy, decimal
 * count, price and premium figures, delta, vega and volatility, and optional markup and
 * exchange-rate details. Most tags are optional and become null when absent. The markup and
 * exchange-rate values are read in two groups of three, each all or nothing. When isSettle is
 * false, the three risk figures are read again without a presence check, so a non-settle record
 * has to carry them.
 */
package com.zalrilio.model;

import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class FXGenOptionPricing implements Serializable {
    public static final String OBJECT_NAME = "FXGenOptionPricing";
    private String sObjName;
    
    private Date dtOptionExpiryTrade;
    /**
     * The numeric fields are boxed so that absent tags can be stored as null; getnOptionType,
     * getnStrategy and getnDecimal unbox them, which raises NullPointerException unless the
     * matching tag was present.
     */
    private Integer nOptionType;
    private Integer nStrategy;
    private Integer nDecimal;
    private BigDecimal numPrice;
    private BigDecimal numSettlePrice;
    private BigDecimal numOptPremium;
    private BigDecimal numFloatingPL;
    private BigDecimal numPayoutRate;
    private BigDecimal numOutDelta;
    private BigDecimal numOutVega;
    private BigDecimal numOutVolity;
    private BigDecimal numOptPremiumRaw;
    private BigDecimal numMarkupPct1;
    private BigDecimal numMarkupPct2;
    private BigDecimal numMarkupPct3;
    private BigDecimal numExchangeRate1;
    private BigDecimal numExchangeRate2;

    public FXGenOptionPricing(NRecord rec) throws FieldNotFoundException{
        // Takes the non-settle path, which reads numOutDelta, numOutVega and numOutVolity
        // unconditionally.
        this(rec,false);        
    }

    public FXGenOptionPricing(NRecord rec, final boolean isSettle) throws FieldNotFoundException{
        sObjName = "FXGenOptionPricing";
        dtOptionExpiryTrade = rec.containsTag("dtOptionExpiryTrade")? rec.getDateValueByTag("dtOptionExpiryTrade") : null;
        nOptionType = rec.containsTag("nOptionType")? rec.getIntValueByTag("nOptionType") : null;
        nStrategy = rec.containsTag("nStrategy")? rec.getIntValueByTag("nStrategy") : null;
        // The decimal count comes from the tag nCalcDecimal.
        nDecimal = rec.containsTag("nCalcDecimal")? rec.getIntValueByTag("nCalcDecimal") : null;
        numPrice = rec.containsTag("numPrice")? rec.getDecimalValueByTag("numPrice") : null;
        numSettlePrice = rec.containsTag("numSettlePrice")? rec.getDecimalValueByTag("numSettlePrice") : null;
        numOptPremium = rec.containsTag("numOptPremium")? rec.getDecimalValueByTag("numOptPremium") : null;
        numFloatingPL = rec.containsTag("numFloatingPL")? rec.getDecimalValueByTag("numFloatingPL") : null;
        numPayoutRate = rec.containsTag("numPayoutRate")? rec.getDecimalValueByTag("numPayoutRate") : null;
        numOutDelta = rec.containsTag("numOutDelta")? rec.getDecimalValueByTag("numOutDelta") : null;
        numOutVega = rec.containsTag("numOutVega")? rec.getDecimalValueByTag("numOutVega") : null;
        numOutVolity = rec.containsTag("numOutVolity")? rec.getDecimalValueByTag("numOutVolity") : null;
        // Any of the three fields is read only if all three tags exist; for example, a record with
        // numOptPremiumRaw and numMarkupPct1 but no numMarkupPct2 leaves all three null.
        if(rec.containsTag("numOptPremiumRaw") && rec.containsTag("numMarkupPct1") && rec.containsTag("numMarkupPct2")){
            numOptPremiumRaw = rec.getDecimalValueByTag("numOptPremiumRaw");
            numMarkupPct1 = rec.getDecimalValueByTag("numMarkupPct1");
            numMarkupPct2 = rec.getDecimalValueByTag("numMarkupPct2");
        }
        // Follows the same all-or-nothing rule as the first group but is checked on its own, so
        // one group can be filled while the other stays null.
        if(rec.containsTag("numMarkupPct3") && rec.containsTag("numExchangeRate1") && rec.containsTag("numExchangeRate2")){
            numMarkupPct3 = rec.getDecimalValueByTag("numMarkupPct3");
            numExchangeRate1 = rec.getDecimalValueByTag("numExchangeRate1");
            numExchangeRate2 = rec.getDecimalValueByTag("numExchangeRate2");
        }
        
        // Runs after the optional reads above and overwrites the same three fields; for a settle
        // record, the earlier optional values stand, null where a tag was absent.
        if(!isSettle){
            numOutDelta = rec.getDecimalValueByTag("numOutDelta");
            numOutVega = rec.getDecimalValueByTag("numOutVega");
            numOutVolity = rec.getDecimalValueByTag("numOutVolity");
        }
    }

    public Date getDtOptionExpiryTrade() {
        return dtOptionExpiryTrade;
    }

    public int getnOptionType() {
        return nOptionType;
    }

    public int getnStrategy() {
        return nStrategy;
    }

    public int getnDecimal() {
        return nDecimal;
    }

    public BigDecimal getNumPrice() {
        return numPrice;
    }

    public BigDecimal getNumSettlePrice() {
        return numSettlePrice;
    }

    public BigDecimal getNumOptPremium() {
        return numOptPremium;
    }

    public BigDecimal getNumFloatingPL() {
        return numFloatingPL;
    }

    public BigDecimal getNumPayoutRate() {
        return numPayoutRate;
    }

    public BigDecimal getNumOutDelta() {
        return numOutDelta;
    }

    public BigDecimal getNumOutVega() {
        return numOutVega;
    }

    public BigDecimal getNumOutVolity() {
        return numOutVolity;
    }

    public BigDecimal getNumOptPremiumRaw() {
        return numOptPremiumRaw;
    }

    public BigDecimal getNumMarkupPct1() {
        return numMarkupPct1;
    }

    public BigDecimal getNumMarkupPct2() {
        return numMarkupPct2;
    }

    public BigDecimal getNumMarkupPct3() {
        return numMarkupPct3;
    }

    public BigDecimal getNumExchangeRate1() {
        return numExchangeRate1;
    }

    public BigDecimal getNumExchangeRate2() {
        return numExchangeRate2;
    }

    public String getsObjName() {
        return sObjName;
    }
}
