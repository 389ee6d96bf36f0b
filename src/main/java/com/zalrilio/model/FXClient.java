package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXClientModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * A library object to wrap client model object
 */
@SuppressWarnings ( { "serial" ,"unchecked" })
public class FXClient extends FXClientModel
{
    //Create model object using resultset
    public FXClient(ResultSet rst) throws SQLException 
    {
        // This path never assigns bLite or clientParameters. clientParameters can be supplied
        // later through setClientParameters, and getNRecord(false) passes it to
        // addParamMapToNRecord as it stands.
        sObjName = "FXClient" ;
        sClientCode = ModelHelper.getResultSetString(rst, "sClientCode");        
        nBranchCode = ModelHelper.getResultSetInteger(rst, "nBranchCode");
        sAgentCode = ModelHelper.getResultSetString(rst, "sAgentCode");                
        sLoginID = ModelHelper.getResultSetString(rst, "sLoginID");
        sFirstName = ModelHelper.getResultSetString(rst, "sFirstName");
        sLastName = ModelHelper.getResultSetString(rst, "sLastName");        
        nClientStatusType = ModelHelper.getResultSetInteger(rst, "nClientStatusType");
        bAutoMargin = ModelHelper.getResultSetBoolean(rst, "bAutoMargin");
        bFreeMargin = ModelHelper.getResultSetBoolean(rst, "bFreeMargin");
        // The password is held as a char array. toCharArray needs a non-null string, so a null
        // from the helper throws NullPointerException here.
        sAgentPassword = ModelHelper.getResultSetString(rst, "sAgentPassword").toCharArray();        
        nChgDiscount =  ModelHelper.getResultSetLong(rst, "nChgDiscount");
        nChgAccount =  ModelHelper.getResultSetLong(rst, "nChgAccount");
        nChgProductParam = ModelHelper.getResultSetLong(rst, "nChgProductParam");
        nChgOrder = ModelHelper.getResultSetLong(rst, "nChgOrder");
        nChgOrderSettle = ModelHelper.getResultSetLong(rst, "nChgOrderSettle");
        nChgLimitOpen = ModelHelper.getResultSetLong(rst, "nChgLimitOpen");
        nChgLimitSettle = ModelHelper.getResultSetLong(rst, "nChgLimitSettle");  
        dtChgTimestamp = ModelHelper.getResultSetDate(rst, "dtChgTimestamp");                              
    }       

   /**
     * Construct Client object using client NRecord object
     */
    public FXClient( NRecord rec) throws IOException,FieldNotFoundException,MessageException
    {
        sObjName = "FXClient";
        // bLite is read first because it decides which other tags are expected. For a lite record
        // this constructor leaves the agent, name, status, margin, password and change fields, and
        // clientParameters, unassigned.
        bLite = rec.getBooleanValueByTag("bLite");
        sClientCode = rec.getStringValueByTag("sClientCode");
        nBranchCode = rec.getIntValueByTag("nBranchCode");    
        dtChgTimestamp = rec.getDateValueByTag("dtChgTimestamp");
        if (!bLite)
        {
	        sAgentCode = rec.getStringValueByTag("sAgentCode");
	        sLoginID = rec.getStringValueByTag("sLoginID");
	        sFirstName = rec.getStringValueByTag("sFirstName");
	        sLastName = rec.getStringValueByTag("sLastName");
	        nClientStatusType = rec.getIntValueByTag("nClientStatusType");
	        bAutoMargin = rec.getBooleanValueByTag("bAutoMargin");
	        bFreeMargin = rec.getBooleanValueByTag("bFreeMargin");
	        sAgentPassword = rec.getStringValueByTag("sAgentPassword").toCharArray();
	        nChgDiscount = rec.getLongValueByTag("nChgDiscount");
	        nChgAccount = rec.getLongValueByTag("nChgAccount");
	        nChgProductParam = rec.getLongValueByTag("nChgProductParam");
	        nChgOrder = rec.getLongValueByTag("nChgOrder");
	        nChgOrderSettle = rec.getLongValueByTag("nChgOrderSettle");
	        nChgLimitOpen = rec.getLongValueByTag("nChgLimitOpen");
	        nChgLimitSettle = rec.getLongValueByTag("nChgLimitSettle");       		        	     
	        clientParameters = (HashMap) ModelHelper.getParamMapFromNRecord (rec);
	    }
    }
    //----------- Get Model properties
    /**
     * Get Client code
     */ 
    public String getClientCode()
    {
        return sClientCode;
    }
    /**
     * Get Client broker's branch
     */ 
    public Integer getBranchCode()
    {
        return nBranchCode;
    }
    /**
     * Get Client agent code
     */ 
    public String getAgentCode()
    {
        return sAgentCode;
    }     
    /**
     * Get Client Login ID
     */
    public String getLoginID()
    {
        return sLoginID;
    }         
    /**
     * Get Client First name 
     */ 
    public String getFirstName()
    {
        return sFirstName;
    }
    /**
     * Get Client Last name 
     */ 
    public String getLastName()
    {
        return sLastName;
    }
    /**
     * Get Client Status
     */ 
    public Integer getClientStatusType()
    {
        return nClientStatusType;
    }
    
    /**
     * Get AutoMargin properties
     */
    public Boolean getAutoMargin()
    {
        return bAutoMargin;
    }
    
    /**
     * Get agent password as String.
     */    
    public String getAgentPassword()
    {
    	// This uses the same char[] overload as in getNRecord, so a null password array throws
    	// NullPointerException here rather than yielding "null".
    	return String.valueOf(sAgentPassword);
    }    
    /**
     * Get change TimeStamp properties
     */
    public Date getChgTimestamp()
    {
        return dtChgTimestamp;
    }    
    /**
     * Get  discount change record
     */
    public Long getChgDiscount()
    {
        return nChgDiscount;
    } 
    /**
     * Get account change record
     */
    public Long getChgAccount()
    {
        return nChgAccount;
    }    
    
    /**
     * Get Product parameter change record
     */
    public Long getChgProductParam()
    {
        return nChgProductParam;
    }    
    /**
     * Get change order information
     */
    public Long getChgOrder()
    {
        return nChgOrder;
    }    
    /**
     * Get change order settlement information
     */
    public Long getChgOrderSettle()
    {
        return nChgOrderSettle;
    }   
    
    /**
     * Get opening limit change record
     */
    public Long getChgLimitOpen()
    {
        return nChgLimitOpen;
    }   

    /**
     * Get settlement limit change record
     */
    public Long getChgLimitSettle()
    {
        return nChgLimitSettle;
    }       
    
    /**
     * Return parameters as a hashmap object.
     * @return client parameters
     */
    public HashMap getClientParameters()
    {
    	return clientParameters;
    }    
    /**
     * Get Free Margin properties
     */
    public Boolean getFreeMargin()
    {
        return bFreeMargin;
    }    
    /**
     * Set client parameters using  Hashmap object 
     */
    public void setClientParameters(HashMap map)
    {
    	  // Stores the caller's map itself. Later changes to that map show up in this object and
    	  // in getNRecord output.
    	  clientParameters = map;
    } 
    /**
     * Check whether the object is a lite object
     * @return <b>True</b> If the object is a "lite"  object,<br>
     *         <b>False</b> for otherwise 
     */
    public Boolean isLite() 
    {
        return bLite;
    }      
    /**
     * Get client object as NRecord object
     * @param bLite Set True to include only the basic fields.
     * @return NRecord object
     */
     public NRecord getNRecord(boolean bLite) 
     	throws IOException, MessageException 
    {
         NRecord rec = new NRecord();
         rec.add("sObjName", this.sObjName);
         rec.add("sClientCode", this.sClientCode);   
         rec.add("nBranchCode", this.nBranchCode);
         rec.add("dtChgTimestamp",this.dtChgTimestamp);
         // The effective flag is written so that FXClient(NRecord) reads back exactly the tags
         // written here. Code, branch and timestamp are always written, and the rest only when the
         // flag is false.
         bLite = bLite || Boolean.TRUE.equals(this.bLite);
         rec.add("bLite", bLite) ;  

         // Branches on the requested flag combined with this object's own bLite flag. A lite
         // object always yields a lite record, because the NRecord constructor never assigned
         // the other fields for a lite record.
         if (!bLite)
         {           
             rec.add("sAgentCode",this.sAgentCode);        	 
	         rec.add("sLoginID", this.sLoginID);   
	         rec.add("sFirstName", this.sFirstName);   
	         rec.add("sLastName",this.sLastName);
	         rec.add("nClientStatusType",this.nClientStatusType);   
	         rec.add("bAutoMargin",this.bAutoMargin);         
	         rec.add("bFreeMargin",this.bFreeMargin);         
	         // String.valueOf with a char[] argument throws NullPointerException on null rather
	         // than returning "null". A full record therefore needs the password to be set.
	         rec.add("sAgentPassword", String.valueOf(this.sAgentPassword));
	         rec.add("nChgDiscount", this.nChgDiscount);
	         rec.add("nChgAccount", this.nChgAccount);
	         rec.add("nChgProductParam", this.nChgProductParam);
	         rec.add("nChgOrder", this.nChgOrder);
	         rec.add("nChgOrderSettle", this.nChgOrderSettle);
	         rec.add("nChgLimitOpen", this.nChgLimitOpen);
	         rec.add("nChgLimitSettle", this.nChgLimitSettle);
	         // Parameters are appended to the same record, so the NRecord constructor can rebuild
	         // them from that record with getParamMapFromNRecord.
	         ModelHelper.addParamMapToNRecord(clientParameters,rec);	 	              
         }          
         return rec ;
    } //end getNRecord()    
} // end class
