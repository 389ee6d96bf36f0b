/*
 * Holds one return-rate entry of an option plan: plan, strategy, a time of day split into hour,
 * minute and second, a margin before the cut time in seconds, the rate, and its decimal count. It
 * can be built from explicit values or read by tag from an NRecord. Neither constructor lets the
 * caller supply nTotalSeconds; both derive it from the three time parts. The class has no setters,
 * so each value stays as it was at construction.
 */
package com.zalrilio.model;

import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.Serializable;
import java.math.BigDecimal;

public class FXGenOptionSTBPlanReturnRate implements Serializable {
   
	public static final String OBJECT_NAME="FXGenOptionSTBPlanReturnRate";

	private int nPlanID;
	private int nStrategy;
	private int nHour;
	private int nMinute;
	private int nSecond;
	private int nDisallowBeforeCutTimeSecond;
	/**
	 * Total seconds for the given hour, minute and second. Both constructors recompute it, and
	 * nothing else writes it, so it always matches the three parts.
	 */
	private int nTotalSeconds;
	private int nReturnRateDecimal;
	private BigDecimal numReturnRate;
	/**
	 * Boxed so it can stay null when the record does not carry the tag.
	 */
	private Integer nDisallowTime;
	
	/**
	 * Set only by the record constructor, so objects built from explicit values return null from
	 * getsObjName.
	 */
	private String sObjName;
	
	public FXGenOptionSTBPlanReturnRate(int nPlanID, int nStrategy,
			int nHour, int nMinute, int nSecond,int nDisallowBeforeCutTimeSecond,
			int nReturnRateDecimal, BigDecimal numReturnRate, Integer nDisallowTime) {
		this.nPlanID = nPlanID;
		this.nStrategy = nStrategy;
		this.nHour = nHour;
		this.nMinute = nMinute;
		this.nSecond = nSecond;
		this.nDisallowBeforeCutTimeSecond=nDisallowBeforeCutTimeSecond;
		// Example: 14:30:15 gives 14*3600 + 30*60 + 15 = 52215.
		this.nTotalSeconds = nHour * 60 * 60 + nMinute * 60 + nSecond;
		this.nReturnRateDecimal = nReturnRateDecimal;
		this.numReturnRate = numReturnRate;
		this.nDisallowTime = nDisallowTime;
	}
	
	public FXGenOptionSTBPlanReturnRate(NRecord rec) throws FieldNotFoundException {
		sObjName = OBJECT_NAME;
		
		nPlanID = rec.getIntValueByTag("nPlanID");
		nStrategy = rec.getIntValueByTag("nStrategy");
		nHour = rec.getIntValueByTag("nHour");
		nMinute = rec.getIntValueByTag("nMinute");
		nSecond = rec.getIntValueByTag("nSecond");
		nDisallowBeforeCutTimeSecond=rec.getIntValueByTag("nDisallowBeforeCutTimeSecond");
		nTotalSeconds = nHour * 60 * 60 + nMinute * 60 + nSecond;
		nReturnRateDecimal = rec.getIntValueByTag("nReturnRateDecimal");
		numReturnRate = rec.getDecimalValueByTag("numReturnRate");
		// This is the only optional tag here. Without it nDisallowTime stays null, so callers of
		// getnDisallowTime must handle null.
		if(rec.containsTag("nDisallowTime"))
			nDisallowTime = rec.getIntValueByTag("nDisallowTime");		
	}

	public int getnPlanID() {
		return nPlanID;
	}

	public int getnTotalSeconds() {
		return nTotalSeconds;
	}

	public int getnStrategy() {
		return nStrategy;
	}

	public int getnHour() {
		return nHour;
	}

	public int getnMinute() {
		return nMinute;
	}

	public int getnSecond() {
		return nSecond;
	}

	public int getnDisallowBeforeCutTimeSecond() {
		return nDisallowBeforeCutTimeSecond;
	}

	public int getnReturnRateDecimal() {
		return nReturnRateDecimal;
	}

	public BigDecimal getNumReturnRate() {
		return numReturnRate;
	}
	
	public Integer getnDisallowTime() {
		return nDisallowTime;
	}
	
	public String getsObjName(){
		return sObjName;
	}
}
