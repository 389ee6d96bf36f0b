/*
 * Pairs a chart interval with a product name as a value key; equality and hash both use just these
 * two fields.
 */
package com.zalrilio.market.common;

public class QuoteKey {
    private int interval;
    private String product;
    
    public QuoteKey(int interval, String product) {
        this.interval = interval;
        this.product = product;
    }
    
    public int getInterval() {
        return interval;
    }
    
    public String getProduct() {
        return product;
    }
    
    public boolean equals(Object obj) {
        boolean matchFound;

        if (obj instanceof QuoteKey) {
            if (interval == ((QuoteKey)obj).getInterval() && product.equals(((QuoteKey)obj).getProduct())) {
                matchFound = true;
            }
            else {
                matchFound = false;
            }
        }
        else {
            matchFound = false;
        }

        return matchFound;
    }

    /**
     * Combines both fields: interval 1 with product "A" gives 31 * 1 + 65 = 96, and a null product
     * adds 0.
     */
    public int hashCode() {
        return 31 * interval + (product == null ? 0 : product.hashCode());
    }
}
