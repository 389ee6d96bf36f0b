/*
 * A fixed set of option order statuses, codes 1 to 7 with descriptions. The private constructor
 * means only these constants exist, and getOptionOrderStatusType turns a stored code back into the
 * shared instance.
 */
package com.zalrilio.model;

public class FXOptionOrderStatusType
{
    private int nType;
    private String sDesc;

    public static final FXOptionOrderStatusType WAITING = new FXOptionOrderStatusType(1, "Waiting to accept");
    public static final FXOptionOrderStatusType EFFECTIVE = new FXOptionOrderStatusType(2, "Effective");
    public static final FXOptionOrderStatusType HIT = new FXOptionOrderStatusType(3, "Strike price hit");
    public static final FXOptionOrderStatusType EXERCISED = new FXOptionOrderStatusType(4, "Strike price hit and the order is exercised");
    public static final FXOptionOrderStatusType EXPIRING = new FXOptionOrderStatusType(5, "Reached expire date and waiting to set expired");
    public static final FXOptionOrderStatusType EXPIRED = new FXOptionOrderStatusType(6, "The order is expired");
    public static final FXOptionOrderStatusType VOID = new FXOptionOrderStatusType(7, "Void");
    
    private FXOptionOrderStatusType(int nType, String sDesc)
    {
        this.nType = nType;
        this.sDesc = sDesc;
    }
    
    public String toString()
    {
        return sDesc;
    }
    
    /**
     * The hash equals the code. Identity equality is enough because each code has one instance.
     */
    public int hashCode()
    {
        return nType;
    }
    
    public int getType()
    {
        return nType;
    }
    
    /**
     * Compares against each constant in turn, so 3 returns HIT and 7 returns VOID. Any code
     * outside 1 to 7, such as 0, returns null rather than failing, leaving callers to handle null.
     */
    public static FXOptionOrderStatusType getOptionOrderStatusType(int nType)
    {
        return (
                    (nType == WAITING.nType)       ? WAITING : 
                    (nType == EFFECTIVE.nType)     ? EFFECTIVE : 
                    (nType == HIT.nType)           ? HIT : 
                    (nType == EXERCISED.nType)     ? EXERCISED : 
                    (nType == EXPIRING.nType)      ? EXPIRING : 
                    (nType == EXPIRED.nType)       ? EXPIRED : 
                    (nType == VOID.nType)          ? VOID : 
                    null
               );
    }
}
