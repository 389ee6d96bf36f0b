/*
 * Holds the figures for one option plan choice: total investment, contract size, bid and ask
 * quotes, and the selected return-rate row and structure. From these it derives the per-contract
 * amount, expected interest and trigger levels. Setting the total or the contract size recomputes
 * the per-contract amount, setting the return-rate row copies its rate, and setting the structure
 * copies its period duration. The interest, trigger and sequence methods read the row, bid and
 * ask, so those must be set first.
 */
package com.zalrilio.model;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class FXPRIOption
{
	/**
	 * Periods per year, chosen by getValuePerYear from the structure's duration type.
	 */
	private static int nMonthPerYear = 12;
	private static int nDayPerYear = 365;
	private static int nWeekPerYear = 52;
	
	private int nReturnRateDecimal;
	/**
	 * Reference value for the contract-size check in both investment setters.
	 */
	private BigDecimal numZero = new BigDecimal("0");
	private BigDecimal numTotalInvestmentAmount;
	private BigDecimal numInvestmentAmount = new BigDecimal("0");
	private BigDecimal numContractSize = new BigDecimal("0");
	private BigDecimal numBidValue;
	private BigDecimal numAskValue;
	private BigDecimal numReturnRate = new BigDecimal("0");
	private BigDecimal numExpectedInterest;
	/**
	 * Stays 1 until a structure is set, so expected interest then covers one period.
	 */
	private int nPeriodDuration = 1;
	private FXGenOptionPRIPlanReturnRate dntSRR;
	private FXGenOptionPRIStructure dntStructure;
	/**
	 * With the default of 0, every trigger value is rounded to a whole number until
	 * setnProductDecimal is called.
	 */
	private int nProductDecimal = 0;

	/**
	 * Falls back to 2 decimals when no return-rate row is selected.
	 */
	public int getnReturnRateDecimal()
	{
		return this.dntSRR != null ? this.dntSRR.getnDecimal() : 2;
	}
	
	public void setnReturnRateDecimal(int nReturnRateDecimal)
	{
		this.nReturnRateDecimal = nReturnRateDecimal;
	}
	
	public BigDecimal getNumContractSize()
	{
		return numContractSize;
	}

	/**
	 * Divides at DECIMAL128 precision (34 significant digits), so the total must already be set
	 * when the size is positive. For example, total 10000 and size 4 give 2500. A size of zero or
	 * below gives 0.
	 */
	public void setNumContractSize(BigDecimal numContractSize)
	{
		this.numContractSize = numContractSize;
		if(this.numContractSize.compareTo(this.numZero) > 0)
			this.numInvestmentAmount = this.numTotalInvestmentAmount.divide(this.numContractSize, MathContext.DECIMAL128);
		else
			this.numInvestmentAmount = new BigDecimal("0");
	}

	public BigDecimal getNumInvestmentAmount()
	{
		return numInvestmentAmount;
	}

	public void setNumInvestmentAmount(BigDecimal numInvestmentAmount) 
	{
		this.numInvestmentAmount = numInvestmentAmount;
	}

	public BigDecimal getNumTotalInvestmentAmount()
	{
		return numTotalInvestmentAmount;
	}

	/**
	 * With the default contract size of 0, the per-contract amount stays 0 until a positive size
	 * is set.
	 */
	public void setNumTotalInvestmentAmount(BigDecimal numTotalInvestmentAmount)
	{
		this.numTotalInvestmentAmount = numTotalInvestmentAmount;
		if(this.numContractSize.compareTo(this.numZero) > 0)
			this.numInvestmentAmount = this.numTotalInvestmentAmount.divide(this.numContractSize, MathContext.DECIMAL128);
		else
			this.numInvestmentAmount = new BigDecimal("0");
	}

	/**
	 * Computes total × (rate rounded to the row's decimals) / 100 × periods / periods-per-year,
	 * then rounds the final division HALF_DOWN to nBranchCurrencyDecimal places. For example,
	 * total 10000, rate 5, 3 periods and type "M" give 10000 × 5 / 100 = 500, then × 3 = 1500,
	 * then / 12 = 125.00 at 2 decimals. Needs the return-rate row and the total set.
	 */
	public BigDecimal getNumExpectedInterest(int nBranchCurrencyDecimal)
	{
		BigDecimal numExpectedInterest = 
			this.numTotalInvestmentAmount.multiply(
					DecimalHelper.roundHalfDown(this.numReturnRate, this.dntSRR.getnDecimal()))
					                     .divide(new BigDecimal("100"))
					                     .multiply(new BigDecimal(nPeriodDuration + ""));

		return 
			numExpectedInterest.divide(
					new BigDecimal(this.getValuePerYear() + ""),
					nBranchCurrencyDecimal, 
					RoundingMode.HALF_DOWN);
	}
	
	/**
	 * For now, do not use this method since the property always retrieve via the current variables.
	 */
	public void setNumExpectedInterest(BigDecimal numExpectedInterest)
	{
		this.numExpectedInterest = numExpectedInterest;
	}
	
	public FXGenOptionPRIPlanReturnRate getFXGenOptionPRIPlanReturnRate()
	{
		return this.dntSRR;
	}

	public void setFXGenOptionPRIPlanReturnRate(FXGenOptionPRIPlanReturnRate fxGenOptionPRIPlanReturnRate)
	{
		this.dntSRR = fxGenOptionPRIPlanReturnRate;
		// A null row resets the rate to 0, so expected interest then comes out as 0.
		this.numReturnRate = 
			this.dntSRR == null ? new BigDecimal("0") : this.dntSRR.getNumReturnRate();
	}
	
	public FXGenOptionPRIStructure getFXGenOptionPRIStructure()
	{
		return this.dntStructure;
	}

	public void setFXGenOptionPRIStructure(FXGenOptionPRIStructure fxGenOptionPRIStructure)
	{
		this.dntStructure = fxGenOptionPRIStructure;
		// The argument must be non-null, since its period duration is read straight away.
		this.nPeriodDuration = this.dntStructure.getnPeriodDuration();
	}	

	/**
	 * The result is bid + delta − spread. For example, bid 1.2000, ask 1.2010 and delta 0.0050
	 * give 1.2000 + 0.0050 − 0.0010 = 1.2040, rounded to nProductDecimal places.
	 */
	public BigDecimal calculateHiTriggerValue(BigDecimal numDelta)
	{
		// If spread = 0, then triggerhival = bid+delta
		BigDecimal numHITriggerVal = this.numBidValue.add(numDelta)
		                                            .subtract(this.numAskValue.subtract(this.numBidValue));
		return DecimalHelper.round(numHITriggerVal, this.nProductDecimal);
	}
	
	/**
	 * The result is bid + delta + spread. For example, bid 1.2000, ask 1.2010 and delta −0.0050
	 * give 1.2000 − 0.0050 + 0.0010 = 1.1960.
	 */
	public BigDecimal calculateLoTriggerValue(BigDecimal numDelta)
	{
		// If spread = 0, then triggerlowval = bid+delta
		BigDecimal numLoTriggerVal = this.numBidValue.add(numDelta)
		                                            .add(this.numAskValue.subtract(this.numBidValue));
		return DecimalHelper.round(numLoTriggerVal, this.nProductDecimal);
	}	
	
	/**
	 * Requires the high trigger above the bid, the low trigger below the ask, and high above low.
	 * With the figures above, 1.2040 > 1.2000, 1.1960 < 1.2010 and 1.2040 > 1.1960, so the result
	 * is true.
	 */
	public boolean isValidTriggerBoundary(BigDecimal numUbDelta, BigDecimal numLbDelta)
	{
		BigDecimal numHiTriggerVal = this.calculateHiTriggerValue(numUbDelta);
		BigDecimal numLoTriggerVal = this.calculateLoTriggerValue(numLbDelta);
		return (this.numBidValue.compareTo(numHiTriggerVal) < 0) &&
		       (this.numAskValue.compareTo(numLoTriggerVal) > 0) &&
		       (numHiTriggerVal.compareTo(numLoTriggerVal) > 0);
	}

	public boolean isValidTriggerBoundaryForTrade()
	{
		return this.isValidTriggerBoundary(this.dntSRR.getNumUBDelta(), this.dntSRR.getNumLBDelta()); 
	}
	
	/**
	 * Compares deltas with compareTo, so scale is ignored: 0.5 matches 0.50. A null delta matches
	 * only a null delta, and no selected row gives false.
	 */
	public boolean isSelected(BigDecimal numUbDelta, BigDecimal numLbDelta)
	{
		return (this.dntSRR != null) && 
		       sameValue(this.dntSRR.getNumUBDelta(), numUbDelta) && 
		       sameValue(this.dntSRR.getNumLBDelta(), numLbDelta);
	}
	
	private static boolean sameValue(BigDecimal a, BigDecimal b)
	{
		return a == null ? b == null : (b != null && a.compareTo(b) == 0);
	}
	
	/**
	 * Maps duration type Y, M, W or D, in any case, to 1, 12, 52 or 365. No structure, or any
	 * other code, gives 12.
	 */
	public int getValuePerYear()
	{
		int nValuePerYear = nMonthPerYear;
		
		if(this.dntStructure != null)
		{
			if(this.dntStructure.getsDurationType().equalsIgnoreCase("Y"))
				nValuePerYear = 1;
			else if(this.dntStructure.getsDurationType().equalsIgnoreCase("M"))
				nValuePerYear = nMonthPerYear;
			else if(this.dntStructure.getsDurationType().equalsIgnoreCase("W"))
				nValuePerYear = nWeekPerYear;
			else if(this.dntStructure.getsDurationType().equalsIgnoreCase("D"))
				nValuePerYear = nDayPerYear;
		}
		
		return nValuePerYear;
	}
	
	/**
	 * Clears only the copied rate and keeps the selected row, so expected interest becomes 0 while
	 * deltas and sequence numbers still come from the row.
	 */
	public void reset()
	{
		this.numReturnRate = new BigDecimal("0");
	}
	
	public BigDecimal getNumBidValue()
	{
		return numBidValue;
	}

	public void setNumBidValue(BigDecimal numBidValue)
	{
		this.numBidValue = numBidValue;
	}

	public BigDecimal getNumAskValue()
	{
		return numAskValue;
	}

	public void setNumAskValue(BigDecimal numAskValue)
	{
		this.numAskValue = numAskValue;
	}

	public int getnPeriodDuration()
	{
		return nPeriodDuration;
	}

	public BigDecimal getNumReturnRate()
	{
		return numReturnRate;
	}
	
	public BigDecimal getSpreadValue()
	{
		return this.numAskValue.subtract(this.numBidValue);
	}
	
	public BigDecimal getHiTriggerValue()
	{
		return this.getTriggerValue(this.dntSRR.getNumUBDelta());
	}
	
	public BigDecimal getLoTriggerValue()
	{
		return this.getTriggerValue(this.dntSRR.getNumLBDelta());
	}	
	
	/**
	 * Unlike calculateHiTriggerValue, no spread is applied. Bid 1.2000 with delta 0.0050 gives
	 * 1.2050 here, against 1.2040 there.
	 */
	public BigDecimal getTriggerValue(BigDecimal delta)
	{
		return DecimalHelper.round(this.numBidValue.add(delta), this.nProductDecimal);
	}
	
	/**
	 * Both sequence getters need a selected return-rate row.
	 */
	public int getHiSeqValue()
	{
		return this.dntSRR.getnUBSeq();
	}
	
	public int getLoSeqValue()
	{
		return this.dntSRR.getnLBSeq();
	}
	
	public int getnProductDecimal()
	{
		return nProductDecimal;
	}

	public void setnProductDecimal(int nProductDecimal)
	{
		this.nProductDecimal = nProductDecimal;
	}
}
