/*
 * Represents one open/high/low/close bid bar for a market code, interval and start time. Identity
 * is the triple of market code, interval and start timestamp: equals, hashCode and compareTo use
 * only these, so two bars for the same slot with different prices are treated as duplicates in
 * sets and maps.
 */
package com.zalrilio.market.common;

public class QuoteData implements java.lang.Comparable {
    private int nQSMarketCode;
    private int nInterval;
    private java.sql.Timestamp dtFrom;
    private double numOpenBid;
    private double numHighBid;
    private double numLowBid;
    private double numCloseBid;
    
    public QuoteData(int nQSMarketCode, int nInterval, java.sql.Timestamp dtFrom, double numOpenBid, double numHighBid, double numLowBid, double numCloseBid) {
        this.nQSMarketCode = nQSMarketCode;
        this.nInterval = nInterval;
        this.dtFrom = dtFrom;
        this.numOpenBid = numOpenBid;
        this.numHighBid = numHighBid;
        this.numLowBid = numLowBid;
        this.numCloseBid = numCloseBid;
    }
    public int getQSMarketCode() {
        return nQSMarketCode;
    }
    public int getInterval() {
        return nInterval;
    }
    public java.sql.Timestamp getDTFrom() {
        return dtFrom;
    }
    public double getOpenBid() {
        return numOpenBid;
    }

    public double getHighBid() {
        return numHighBid;
    }

    public double getLowBid() {
        return numLowBid;
    }

    public double getCloseBid() {
        return numCloseBid;
    }
    public boolean equals(Object o) {
        boolean returnBool;
        
        if (o instanceof QuoteData) {
            returnBool = ((((QuoteData)o).getQSMarketCode()==nQSMarketCode) && (((QuoteData)o).getInterval()==nInterval) && dtFrom.equals(((QuoteData)o).getDTFrom()));
        }
        else {
            returnBool = false;
        }
        
        return returnBool;
    }  
    public int hashCode() {
        // Hashes the concatenated decimal text of the code and interval followed by the
        // timestamp's toString, so objects that are equal under equals produce the same string and
        // the same hash.
        StringBuffer tempString = new StringBuffer();
        
        tempString.append(nQSMarketCode);
        tempString.append(nInterval);
        tempString.append(dtFrom.toString());
        
        return tempString.toString().hashCode();
    }
    /**
     * Orders by market code, then interval, then start time; for example, code 5 interval 60
     * against code 5 interval 15 returns 1. Comparing with > instead of subtracting keeps the sign
     * right even at the int extremes.
     */
    public int compareTo(Object o) {
        QuoteData qd = (QuoteData) o;
        int returnInt;
        
        //Compare the code first, then the interval, then the timestamp
        if (nQSMarketCode!=qd.getQSMarketCode()) {
            returnInt = ((nQSMarketCode > qd.getQSMarketCode()) ? 1 : -1);
        }
        else if (nInterval!=qd.getInterval()) {
            returnInt = ((nInterval > qd.getInterval()) ? 1 : -1);
        }
        else {
            returnInt = dtFrom.compareTo(qd.getDTFrom());
        }
        
        return returnInt;
    }    
}
