/*
 * A closed set of status constants for limit settle orders, each pairing an integer code with
 * display text. The private constructor means only these six constants exist, and
 * getLimitSettleStatusType maps a stored code back to the shared instance.
 */
package com.zalrilio.model;

public class FXLimitOrderSettleStatusType
{
    private int nType;
    private String sDesc;
    
    public static final FXLimitOrderSettleStatusType EFFECTIVE = new FXLimitOrderSettleStatusType(1, "Effective");
    public static final FXLimitOrderSettleStatusType DONE = new FXLimitOrderSettleStatusType(2, "Done");
    public static final FXLimitOrderSettleStatusType CANCELLED = new FXLimitOrderSettleStatusType(3, "Cancelled");
    public static final FXLimitOrderSettleStatusType DEALER_HOLD_CANCELLING = new FXLimitOrderSettleStatusType(8, "Dealer Hold Cancelling");
    public static final FXLimitOrderSettleStatusType CANCELLED_INSUFF_EM = new FXLimitOrderSettleStatusType(420, "Insufficient EM, Cancelled");
    public static final FXLimitOrderSettleStatusType DEALER_HOLD_PENDING_CONVERSION = new FXLimitOrderSettleStatusType(430, "Dealer Hold Pending Conversion");
    
    private FXLimitOrderSettleStatusType(int nType, String sDesc)
    {
        this.nType = nType;
        this.sDesc = sDesc;
    }
    
    public String toString()
    {
        return sDesc;
    }
    
    /**
     * The hash is the code itself. Equality stays the inherited identity check, which matches
     * because each code has exactly one instance.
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
     * Checks the codes in declaration order and returns the matching constant, so 420 gives
     * CANCELLED_INSUFF_EM. Unlisted codes such as 4 return null, so callers must handle a null
     * result.
     */
    public static FXLimitOrderSettleStatusType getLimitSettleStatusType(int nType)
    {
        return (
                    (nType == EFFECTIVE.nType)  ?   EFFECTIVE : 
                    (nType == DONE.nType)       ?   DONE : 
                    (nType == CANCELLED.nType)  ?   CANCELLED : 
                    (nType == DEALER_HOLD_CANCELLING.nType) ? DEALER_HOLD_CANCELLING : 
                    (nType == CANCELLED_INSUFF_EM.nType) ? CANCELLED_INSUFF_EM : 
                    (nType == DEALER_HOLD_PENDING_CONVERSION.nType) ? DEALER_HOLD_PENDING_CONVERSION :
                    null
                );
    }

    public String getsDesc()
    {
        return sDesc;
    }
}
