/*
 * Agent model filled from an NRecord. The constructor copies the branch code, agent code and login
 * ID into fields inherited from FXAgentModel, and stores a parameter map that ModelHelper builds
 * from the same record.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXAgentModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings({ "rawtypes" })
public class FXAgent extends FXAgentModel 
{
	public FXAgent(NRecord rec) throws IOException, FieldNotFoundException, MessageException 
	{
		sObjName = "FXAgent";
		nBranchCode = rec.getIntValueByTag("nBranchCode");
		sAgentCode = rec.getStringValueByTag("sAgentCode");
		sLoginID = rec.getStringValueByTag("sLoginID");
		// The result is cast to a raw HashMap, so a different Map type would fail here with
		// ClassCastException.
		agentParameters = (HashMap) ModelHelper.getParamMapFromNRecord( rec );
	}
	
	public Integer getBranchCode() {
		return nBranchCode;
	}


	public String getAgentCode() {
		return sAgentCode;
	}


	public String getLoginID() {
		return sLoginID;
	}


	public HashMap getAgentParmeters() {
		return agentParameters;
	}
}
