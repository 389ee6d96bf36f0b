/*
 * Builds the login result from an NRecord reply: identity, branch, security and two-factor fields,
 * plus an optional list of FXClient objects unpacked from a compressed byte array. Whether this is
 * a dealer login is decided first, by the presence of sDealerUsername, and that flag then picks
 * which tags feed the login ID and user code. Optional tags are read only when present and
 * otherwise left null; bAgent defaults to FALSE instead. The no-argument constructor sets nothing,
 * for callers that fill the object through the setters.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXLoginModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;

public class FXLogin extends FXLoginModel 
{
	public FXLogin()
	{
	}

    public FXLogin(NRecord rec) throws FieldNotFoundException, IOException, MessageException
    {
        sObjName = "FXLogin";
        // Must run before the two lines that test bDealer. For a dealer record, sLoginID and
        // sUserCode both come from sDealerUsername; otherwise they come from sLoginID and
        // sUserCode.
        bDealer = rec.containsTag("sDealerUsername");
        sLoginID = bDealer ? rec.getStringValueByTag("sDealerUsername") : rec.getStringValueByTag("sLoginID");
        nLoginStatus = rec.getIntValueByTag("nLoginStatus");
        sSessionID = rec.getStringValueByTag("sSessionID");
        // An absent tag yields Boolean.FALSE rather than null.
        bAgent = rec.containsTag("bAgent") ? rec.getBooleanValueByTag("bAgent") : Boolean.FALSE;
        sUserCode = bDealer ? rec.getStringValueByTag("sDealerUsername") : rec.getStringValueByTag("sUserCode");
        nBranchCode = rec.getIntValueByTag("nBranchCode");
        sFirstName = rec.getStringValueByTag("sFirstName");
        sLastName = rec.getStringValueByTag("sLastName");
        sBranchCompanyName = rec.containsTag("sBranchCompanyName") ? rec.getStringValueByTag("sBranchCompanyName") : null;
        sBranchCurrency = rec.containsTag("sBranchCurrency") ? rec.getStringValueByTag("sBranchCurrency") : null;
        nSecurityStatus = rec.getIntValueByTag("nSecurityStatus");
        nAgentGroupType = rec.containsTag("nAgentGroupType") ? rec.getIntValueByTag("nAgentGroupType") : null;
        dtCurrentTrade = rec.getDateValueByTag("dtCurrentTrade");
        nErrorLoginType = rec.containsTag("nErrorLoginType") ? rec.getIntValueByTag("nErrorLoginType") : null;
        n2FAMode = rec.containsTag("n2FAMode") ? rec.getIntValueByTag("n2FAMode") : null;
        sOTPSecret = rec.containsTag("sOTPSecret") ? rec.getStringValueByTag("sOTPSecret") : null;

        byte [] byteArr = null;
        
        if (rec.containsTag("clientList")) {
			byteArr = rec.getByteArrayValueByTag("clientList");
		}
        
        // the client list arrives as a compressed result set
        NResultSet rst = ModelHelper.compressByteToNResultSet(byteArr);
        // The decompressed set is used only when the clientList tag was present. Without that tag,
        // clientList stays null rather than becoming an empty list, so callers of getClientList
        // must check for null. Each record becomes one FXClient, in record order.
        if (byteArr != null) {
            ArrayList list = new ArrayList();

            for(int i = 0; i < rst.getRecordCount(); i++) {
                NRecord recClient = rst.getRecord(i);
                
                list.add(new FXClient(recClient));
            }

            clientList = list;
        }else {
            clientList = null;
        }
        
        serverGMT = rec.getLongValueByTag("serverGMT");
        serverTimeZone = rec.getStringValueByTag("serverTimeZone");
    }
    
    public String getLoginID()
    {
        return sLoginID;
    }
    
    public Integer getLoginStatus()
    {
        return nLoginStatus;
    }
    
    public Boolean isAgent()
    {
        return bAgent;
    }

    public Boolean isDealer()
    {
        return bDealer;
    }
    
    public String getSessionID()
    {
        return sSessionID;
    }
    
    public String getUserCode()
    {
        return sUserCode;
    }
    
    public Integer getBranchCode()
    {
        return nBranchCode;
    }
    
    public String getFirstName()
    {
        return sFirstName;
    }
    
    public String getLastName()
    {
        return sLastName;
    }
    
    public String getBranchCompanyName()
    {
        return sBranchCompanyName;
    }
    
    public String getBranchCurrency()
    {
        return sBranchCurrency;
    }
    
    public Integer getSecurityStatus()
    {
        return nSecurityStatus;
    }
    
    public String getServerTimeZone()
    {
        return serverTimeZone;
    }
    
    public Integer getAgentGroupType()
    {
        return nAgentGroupType;
    }
    
    /**
     * Unboxes nAgentGroupType, which stays null when the nAgentGroupType tag was absent. Call this
     * only for records that carried that tag.
     */
    public boolean isCSAgentMode()
    {
        return nAgentGroupType.intValue() == CS_AGENT_GROUP_TYPE;
    }
    
    public ArrayList getClientList() {
    	return clientList;
    }
    
    public Long getServerGMT()
    {
        return serverGMT;
    }
    
    public Date getCurrentTrade()
    {
        return dtCurrentTrade;
    }
    
    public Integer getErrorLoginType()
    {
        return nErrorLoginType;
    }
    
    /**
     * True for either of the two CS error codes. Like the agent check below, it unboxes
     * nErrorLoginType, so that field must be set first, either from the record or through
     * setErrorLoginType.
     */
    public boolean isErrorLoginTypeCS()
    {
        return nErrorLoginType.intValue() == ERROR_LOGIN_CS_TYPE || nErrorLoginType.intValue() == ERROR_LOGIN_DSCS_TYPE;
    }
    
    public boolean isErrorLoginTypeAgent()
    {
        return nErrorLoginType.intValue() == ERROR_LOGIN_AGENT_TYPE;
    }
    
    public void setErrorLoginType(int nErrorLoginType)
    {
        this.nErrorLoginType = nErrorLoginType;
    }
    
    public void setLoginStatus(int nLoginStatus)
    {
        this.nLoginStatus = nLoginStatus;
    }

    public Integer get2FAMode()
    {
        return n2FAMode;
    }

    public String getOTPSecret()
    {
        return sOTPSecret;
    }
    
}
