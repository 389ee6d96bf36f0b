/*
 * Holds a single bid price for a market code at one timestamp. equals, hashCode and compareTo look
 * only at the code and timestamp, so a second tick for the same code and instant is equal to the
 * first whatever its bid.
 */
package com.zalrilio.market.common;

public class QuoteTick implements java.lang.Comparable {

    private int nQSMarketCode;
    private java.sql.Timestamp dtTimestamp;
    private double numBid;

    public QuoteTick(
            int nQSMarketCode,
            java.sql.Timestamp dtTimestamp,
            double numBid) {
        this.nQSMarketCode = nQSMarketCode;
        this.dtTimestamp = dtTimestamp;
        this.numBid = numBid;
    }

    public int getQSMarketCode() {
        return nQSMarketCode;
    }

    public java.sql.Timestamp getTimestamp() {
        return dtTimestamp;
    }

    public double getBid() {
        return numBid;
    }

    public boolean equals(Object o) {
        boolean returnBool;

        if (o instanceof QuoteTick) {
            returnBool = ((((QuoteTick) o).getQSMarketCode() == nQSMarketCode) && dtTimestamp.equals(((QuoteTick) o).getTimestamp()));
        }
        else {
            returnBool = false;
        }

        return returnBool;
    }

    /**
     * Hashes the code's decimal text followed by the timestamp string, which stays consistent with
     * equals.
     */
    public int hashCode() {
        StringBuilder tempString = new StringBuilder();

        tempString.append(nQSMarketCode);
        tempString.append(dtTimestamp.toString());

        return tempString.toString().hashCode();
    }

    /**
     * Ticks with a lower market code sort first; within one code they run in time order.
     */
    public int compareTo(Object o) {
        QuoteTick qd = (QuoteTick) o;
        int returnInt;

        //If not identical, compare the code. Else compare the timestamp
        if (nQSMarketCode != qd.getQSMarketCode()) {
            returnInt = ((nQSMarketCode > qd.getQSMarketCode()) ? 1 : -1);
        }
        else {
            returnInt = dtTimestamp.compareTo(qd.getTimestamp());
        }

        return returnInt;
    }
}
