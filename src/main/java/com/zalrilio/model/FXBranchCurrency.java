/*
 * Branch currency with a type code, description, symbol and the number of decimals used in
 * calculations. equals and hashCode rest on the type code alone, and round applies the decimal
 * count with half-up rounding through DecimalHelper.
 */
package com.zalrilio.model;

import java.math.BigDecimal;

public class FXBranchCurrency {

	public static final String OBJECT_NAME = "FXBranchCurrency";
	
	protected String sObjName = OBJECT_NAME;
	protected Integer nBranchCurrencyType;
	protected String sDescription;
	protected String sSymbol;
	protected Integer nCalcDecimal;
	
	public FXBranchCurrency (int nBranchCurrencyType, String sDescription, String sSymbol, int nCalcDecimal )
	{
		this.nBranchCurrencyType = nBranchCurrencyType;
		this.sDescription = sDescription;
		this.sSymbol = sSymbol;
		this.nCalcDecimal = nCalcDecimal;
	}
	
	public int getBranchCurrencyType(){ return this.nBranchCurrencyType; }
	public String getDescription(){ return this.sDescription; }
	public String getSymbol(){ return this.sSymbol; }
	public Integer getCalcDecimal(){ return this.nCalcDecimal; }
	
	public boolean needRoundCalcField()
	{
		// True for a decimal count of zero or less, where rounding goes to whole units, or to tens
		// and beyond.
		return (nCalcDecimal <= 0);
	}
	
	@Override
	public boolean equals( Object obj )
	{
		return this == obj ? true : 
			(obj instanceof FXBranchCurrency ? 
					((FXBranchCurrency) obj).nBranchCurrencyType.equals( nBranchCurrencyType ) : false );
	}
	
	public String toString()
	{
		return this.sDescription;
	}
	
	public int hashCode(){ return this.nBranchCurrencyType; }
	public String getObjName(){ return this.sObjName; }
	
	public BigDecimal round(BigDecimal d ){
		// For example, a count of 2 turns 1.005 into 1.01, and a count of -1 turns 125 into 130.
		return DecimalHelper.round(d, nCalcDecimal);
	}
}
