/*
 * A value key pairing a duration in seconds with a strategy number. It overrides equals and
 * hashCode so it can key hash-based collections.
 */
package com.zalrilio.model;

public class FXOptionPlanKey
{
    private int nTotalSeconds, nStrategy;

    public FXOptionPlanKey(int nTotalSeconds, int nStrategy)
    {
        this.nTotalSeconds = nTotalSeconds;
        this.nStrategy = nStrategy;
    }

    /**
     * For (60, 2) this gives 602. Both (1, 2) and (0, 12) give 12, and equals then tells them
     * apart.
     */
    public int hashCode()
    {
        return nTotalSeconds * 10 + nStrategy;
    }

    public boolean equals(Object obj)
    {
        if(obj instanceof FXOptionPlanKey)
        {
            FXOptionPlanKey comparedKey = (FXOptionPlanKey)obj;
            if(this.nTotalSeconds == comparedKey.nTotalSeconds && this.nStrategy == comparedKey.nStrategy)
            {
                return true;
            }
        }
        
        return false;
    }
}
