package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Model of FXAgent table
 */
public class FXAgentModel implements Serializable
{
	/**
	 * Constant OBJECT_NAME = "FXAgent";
	 */
	public static final String OBJECT_NAME = "FXAgent";
	
	/**
	 * The sObjName is the name of this database table
	 */	
	protected String		sObjName;
	/**
	 * sAgentCode to get the value of Agent Code<br>
	 * PK
	 * Type: VARCHAR , Length: 50
	 */	
	protected String        sAgentCode;
	/**
	 * nBranchCode to get the value of Branch Code<br>
	 * FK
	 * Type: INT , Length: 11
	 */	    
    protected Integer     	nBranchCode;
    /**
     * sLoginID
     */
    protected String		sLoginID;
    /**
     * saved parameters for future use
     */
    protected HashMap		agentParameters;
    
    /**
     * Equality uses only sAgentCode. The other object's sAgentCode must be non-null or this throws
     * NullPointerException.
     */
    public boolean equals(Object o) 
    {
        if (this == o)
        { 
            return true;
        }
        
        if (!(o instanceof FXAgentModel))
        {
            return false;
        }
        
        FXAgentModel model = (FXAgentModel)o;
        
	    return model.sAgentCode.equals(this.sAgentCode);
    }	    

	public String toString()
	{
		return sAgentCode;
	}    

    /**
     * Matches equals by hashing sAgentCode alone. Throws if sAgentCode is null.
     */
    public int hashCode() 
    {
        return sAgentCode.hashCode();
    }    
    
    /*
     * Getting Methods
     */
	/**
	 * This function will return the name of the object
	 * @return the sObjName
	 */
	public String getObjName() 
	{
		return sObjName;
	}
    
}
