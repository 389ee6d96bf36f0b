/*
 * Holds one client's live margin figures, balance, agent code, login status and agent group type.
 * The constructor fills them from an NRecord, and every tag except nAgentGroupType is required.
 * After that, the setters overwrite single fields and nothing is recomputed, so related figures
 * change only as callers set them.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;

public class FXClientInfo {

	private String sClientCode = null;
	
	/**
	 * These zero defaults are all replaced by the constructor's reads.
	 */
	private BigDecimal numEffMargin = BigDecimal.ZERO;
	private BigDecimal numNecessaryMargin = BigDecimal.ZERO;
	private BigDecimal numFloatingPL = BigDecimal.ZERO;
	private BigDecimal numBalance = BigDecimal.ZERO;
	private String sAgentCode = null;
	
	/**
	 * Holds one of the three codes below; the constructor overwrites this default with the
	 * record's value.
	 */
	private int nLoginStatus = NOT_ACTIVATED;
	
	private int nAgentGroupType = 0; // initialized with 0
	
	public static final int NOT_ACTIVATED       = 0;
	public static final int ACTIVATED_BY_AGENT  = 1;
	public static final int ACTIVATED_BY_CLIENT  = 2;
	
	public FXClientInfo(NRecord rec) throws FieldNotFoundException, MessageException
	{
		sClientCode = rec.getStringValueByTag("sClientCode");
		sAgentCode  = rec.getStringValueByTag("sAgentCode");
		numEffMargin = rec.getDecimalValueByTag("numEffMargin");
		numNecessaryMargin = rec.getDecimalValueByTag("numNecessaryMargin");
		numFloatingPL =rec.getDecimalValueByTag("numFloatingPL");
		numBalance = rec.getDecimalValueByTag("numBalance");
		nLoginStatus = rec.getIntValueByTag("nLoginStatus");
		
		// The optional tag is checked with containsTag before it is read, so a record without it,
		// or with a null value, leaves the group type at 0 instead of failing.
		if(rec.containsTag("nAgentGroupType") && (rec.getIntValueByTag("nAgentGroupType") != null))
			nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");
		else
			nAgentGroupType = 0;
	}
	
	/**
	 * setNumEffMargin and setEffMargin write the same field, and getNumEffMargin and getEffMargin
	 * read it back.
	 */
	public void setNumEffMargin(BigDecimal value){
		numEffMargin = value;
	}
	
	public void setLoginStatus(int value){
		nLoginStatus = value;
	}
	
	public void setEffMargin(BigDecimal value){
		numEffMargin = value;
	}
	
	public void setBalance(BigDecimal value){
		numBalance = value;
	}
	
	public void setFloatingPL(BigDecimal value){
		numFloatingPL = value;
	}

	public void setNecessaryMargin(BigDecimal value){
		numNecessaryMargin = value;
	}
	
	public void setAgentCode(String value){
		sAgentCode = value;
	}
	
	/**
	 * Sets the value later returned by getAgentGroupType.
	 */
	public void setAgentGrouptType(int value){
		nAgentGroupType = value;
	}
	
	public BigDecimal getNumEffMargin(){
		return numEffMargin;
	}
	
	public String getClientCode(){
		return sClientCode;
	}
	
	public int getLoginStatus(){
		return nLoginStatus;
	}
	
	public BigDecimal getEffMargin(){
		return numEffMargin;
	}
	
	public BigDecimal getBalance(){
		return numBalance;
	}
	
	public BigDecimal getFloatingPL(){
		return numFloatingPL;
	}

	public BigDecimal getNecessaryMargin(){
		return numNecessaryMargin;
	}
	
	public String getAgentCode(){
		return sAgentCode;
	}
	
	public int getAgentGroupType(){
		return nAgentGroupType;
	}
}
