/*
 * Holds one option payout rate entry: cut date and time, expiry type and description, strike
 * level, payout rate and decimal count. Its identity is the pair of strike level and expiry type.
 */
package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXOptionPayoutRateModel implements Serializable {

    public static final String OBJECT_NAME = "FXOptionPayoutRate";

    protected String sObjName;
    protected Timestamp dtLastUpdate;
    protected Date dtCut;
    protected Integer nCutTime;
    protected Integer nOptionExpiryType;
    protected String sExpiryDesc;
    protected BigDecimal numStrikeLevel;
    protected BigDecimal numPayoutRate;
    protected Integer nDecimal;

    @Override
    public boolean equals(Object o) {
        if (o instanceof FXOptionPayoutRateModel) {
            // BigDecimal.equals also compares scale, so strikes 1.5 and 1.50 are unequal; both
            // fields must be non-null.
            return ((this.numStrikeLevel.equals(((FXOptionPayoutRateModel) o).numStrikeLevel))
                    && (this.nOptionExpiryType.equals(((FXOptionPayoutRateModel) o).nOptionExpiryType)));

        }
        return false;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public int hashCode() {

        // The cast happens before the multiply, so the strike is truncated first: strike 1.2345
        // with expiry type 3 gives 1 * 10000000 + 3 = 10000003.
        return ((int) this.numStrikeLevel.doubleValue() * 10000000) + this.nOptionExpiryType;
    }

}
