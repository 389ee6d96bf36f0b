package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.sql.Date;
import java.util.HashMap;

/**
 * Model of FXClient table
 */
public class FXClientModel implements Serializable
{
	/**
	 * Constant OBJECT_NAME = "FXClient";
	 */
	public static final String OBJECT_NAME = "FXClient";
	
	/**
	 * The sObjName is the name of this database table
	 */	
	protected String		sObjName;
	/**
	 * sClientCode to get the value of Client Code<br>
	 * Type: VARCHAR , Length: 50
	 */	
	protected String        sClientCode;
	/**
	 * sAgentCode to get the value of Agent Code<br>
	 * FK
	 * Type: VARCHAR , Length: 50
	 */	
	protected String        sAgentCode;
	
	/**
	 * Integer wrapper, so the branch may be absent (null), unlike a primitive.
	 */
	protected Integer     	nBranchCode;
	
	/**
	 * nClientStatusType to get the value of Client Status Type<br>
	 * Type: INT , Length: 11
	 */		
	protected Integer     	nClientStatusType;

	/**
	 * bFreeMargin
	 */	
	protected Boolean     	bFreeMargin;
	
	/**
	 * bAutoMargin
	 */	
	protected Boolean     	bAutoMargin;	
	
	/**
	 * sFirstName
	 */	
	protected String		sFirstName;
	
	/**
	 * sLastName
	 */	
	protected String		sLastName;
	
	/**
	 * nChgAccount
	 */
	protected Long nChgAccount;
	
	/**
	 * nChgOrder
	 */
	protected Long nChgOrder;

	/**
	 * nChgOrderSettle
	 */
	protected Long nChgOrderSettle;
	
	/**
	 * The change counters are Long wrappers and read null until loaded.
	 */
	protected Long nChgProductParam;
	
	/**
	 * sLoginID
	 */
	protected String		sLoginID;

	/**
	 * sAgentPassword
	 */	
	protected char[]		sAgentPassword = {' '};
	
	/**
	 * some parameters for future use
	 */
	protected HashMap clientParameters;

	protected Long nChgLimitOpen;
	protected Long nChgLimitSettle;
	protected Long nChgDiscount;
	
	protected Boolean bLite;
	protected Date  dtChgTimestamp;
	
	/*
	* Constructor
	*/
	public FXClientModel()
	{
		
	}

    /**
     * No identity shortcut, so even comparing an object with itself reads model.sClientCode. A
     * null client code throws NullPointerException here, including against itself.
     */
    public boolean equals(Object o) 
    {
        if (!(o instanceof FXClientModel))
        {
            return false;
        }
        
        FXClientModel model = (FXClientModel)o;
        
	    return model.sClientCode.equals(this.sClientCode);
    }

	public String toString()
	{
		return sClientCode;
	}    

    
    /**
     * Matches equals on sClientCode. Throws when the code is unset.
     */
    public int hashCode() 
    {
        return sClientCode.hashCode();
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
