/*
 * Holds one client's code, an integer coefficient, a status flag and a client-active flag. It can
 * be built from plain values or read from a tagged message record, and clone gives a shallow
 * field-by-field copy.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

public class FXPAMM implements Cloneable
{
    private String  sClientCode;
    private int     nCoeff;
    private boolean bStatus;
    private boolean bClientActive;

    public FXPAMM(String sClientCode, int nCoeff, boolean bStatus)
    {
        this.sClientCode = sClientCode;
        this.nCoeff = nCoeff;
        this.bStatus = bStatus;
    }

    /**
     * Delegates to the three-argument constructor, which leaves bClientActive at its default of
     * false, and then sets that flag.
     */
    public FXPAMM(String sClientCode, int nCoeff, boolean bStatus, boolean bClientActive)
    {
        this(sClientCode, nCoeff, bStatus);
        this.bClientActive = bClientActive;
    }

    /**
     * The coefficient is read from the "nParam" tag. The client-active flag is true only when
     * "nClientActive" holds 1, so 0 or any other number gives false. Any declared exception passes
     * straight to the caller and no object is produced.
     */
    public FXPAMM(NRecord rec) throws FieldNotFoundException, MessageException
    {
        this.sClientCode = rec.getStringValueByTag("sClientCode");
        this.nCoeff = rec.getIntValueByTag("nParam");
        this.bStatus = rec.getBooleanValueByTag("nStatus").booleanValue();
        this.bClientActive = rec.getIntValueByTag("nClientActive").intValue() == 1;
    }

    public void setSClientCode(String sClientCode)
    {
        this.sClientCode = sClientCode;
    }
    
    public void setNCoeff(int nCoeff)
    {
        this.nCoeff = nCoeff;
    }
    
    public void setBStauts(boolean bStatus)
    {
        this.bStatus = bStatus;
    }
    
    public void setBClientActive(boolean bClientActive)
    {
        this.bClientActive = bClientActive;
    }
    
    public String getSClientCode()
    {
        return sClientCode;
    }
    
    public int getNCoeff()
    {
        return nCoeff;
    }
    
    public boolean getBStatus()
    {
        return bStatus;
    }
    
    public boolean getBClientActive()
    {
        return bClientActive;
    }
    
    /**
     * super.clone copies every field as is, so the client code String is shared. Because the class
     * implements Cloneable, CloneNotSupportedException cannot arise here, and the catch only turns
     * it into an InternalError.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }    

}
