/*
 * Mutable holder for investment values: total amount, contract size, target return, bid and ask
 * values, a return-rate object, a decimal count and a period duration. The per-contract investment
 * amount is derived as the total divided by the contract size, and it is recomputed whenever
 * either of those setters runs. setBinReturnRate keeps numReturnRate in step with the return-rate
 * object.
 */
package com.zalrilio.model;

import java.math.BigDecimal;
import java.math.MathContext;

public class FXBinOption 
{

	private BigDecimal numTotalInvestmentAmount;
	private BigDecimal numInvestmentAmount = new BigDecimal("0");
	private BigDecimal numTargetReturn;
	private BigDecimal numBidValue;
	private BigDecimal numAskValue;
	private FXGenOptionSTBPlanReturnRate binReturnRate;
	private BigDecimal numContractSize = new BigDecimal("0");
	/**
	 * Constant that the contract-size checks compare against.
	 */
	private BigDecimal numZero = new BigDecimal("0");
	
	private BigDecimal numReturnRate = new BigDecimal("0");
	
	public BigDecimal getNumReturnRate() {
		return numReturnRate;
	}

	public void setNumReturnRate(BigDecimal numReturnRate) {
		this.numReturnRate = numReturnRate;
	}

	private int nDecimal;

	public int getnDecimal() {
		return nDecimal;
	}

	public void setnDecimal(int nDecimal) {
		this.nDecimal = nDecimal;
	}

	private int nPeriodDuration=1;
			
	public int getnPeriodDuration() {
		return nPeriodDuration;
	}

	public void setnPeriodDuration(int nPeriodDuration) {
		this.nPeriodDuration = nPeriodDuration;
	}

	public BigDecimal getNumInvestmentAmount()
	{
		return numInvestmentAmount;
	}

	public void setNumInvestmentAmount(BigDecimal investmentAmount)
	{
		this.numInvestmentAmount = investmentAmount;
	}

	public BigDecimal getNumTotalInvestmentAmount()
	{
		return numTotalInvestmentAmount;
	}

	/**
	 * With total 1000 and contract size 100, the amount is 10. A size of zero or less gives 0.
	 * A non-terminating quotient such as 100 divided by 3 is rounded to the DECIMAL128
	 * precision.
	 */
	public void setNumTotalInvestmentAmount(BigDecimal totalInvestmentAmount)
	{
		this.numTotalInvestmentAmount = totalInvestmentAmount;
		if (numContractSize.compareTo(numZero) > 0)
		{
			this.numInvestmentAmount = (totalInvestmentAmount.divide( numContractSize, MathContext.DECIMAL128 ));
		}
		else
		{
			this.numInvestmentAmount = new BigDecimal("0");
		}
	}

	public BigDecimal getNumTargetReturn()
	{
		return numTargetReturn;
	}

	public void setNumTargetReturn(BigDecimal numTargetReturn)
	{
		this.numTargetReturn = numTargetReturn;
	}
	
	public BigDecimal getNumBidValue() {
		return numBidValue;
	}

	public void setNumBidValue(BigDecimal bidValue) {
		this.numBidValue = bidValue;
	}

	public BigDecimal getNumAskValue() {
		return numAskValue;
	}

	public void setNumAskValue(BigDecimal askValue) {
		this.numAskValue = askValue;
	}
	
	public FXGenOptionSTBPlanReturnRate getBinReturnRate() 
	{
		return binReturnRate;
	}

	public void setBinReturnRate( FXGenOptionSTBPlanReturnRate binReturnRate ) 
	{
		this.binReturnRate = binReturnRate;
		// Clearing the rate object resets the rate to zero. Otherwise the rate is read from the
		// object once, at this call.
		this.numReturnRate = (this.binReturnRate == null) ? new BigDecimal ("0") :this.binReturnRate.getNumReturnRate();
	}

	public BigDecimal getNumContractSize() {
		return numContractSize;
	}

	public void setNumContractSize(BigDecimal contractSize) {
		this.numContractSize = contractSize;
		if (numContractSize.compareTo(numZero) > 0)
		{
			// The total must already be set when the size is positive, because it is divided here;
			// with a total of 500 and a size of 50, the amount becomes 10. A size of zero or less
			// sets the amount to 0 without reading the total.
			this.numInvestmentAmount = (numTotalInvestmentAmount.divide( contractSize, MathContext.DECIMAL128 ));
		}
		else{
			this.numInvestmentAmount = new BigDecimal("0");
		}
		
	}
}
