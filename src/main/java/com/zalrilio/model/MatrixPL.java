/*
 * Holds one matrix row keyed by nMatrixID, with currency, market and two operator/currency pairs.
 * It converts to and from an NRecord whose "sObjName" tag carries OBJECT_NAME as a type marker.
 * Equality and hashing use only the matrix ID.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;

public class MatrixPL{
    public static final String OBJECT_NAME = "MatrixPL";

	private Integer nMatrixID;
	private Integer nBranchCurrency = 0;
	private Integer nProductCurrency = 0;
	private Integer nMarketCode = 0;
	private Integer nOperator1 = 0;
	private Integer nCurrency1 = 0;
	private Integer nOperator2 = 0;
	private Integer nCurrency2 = 0;
	
	private String sObjName = OBJECT_NAME;

	public MatrixPL(int nMatrixID, int nBranchCurrency, int nProductCurrency, int nMarketCode, int nOperator1, int nCurrency1, int nOperator2, int nCurrency2){
		this.nMatrixID = nMatrixID;
		this.nBranchCurrency = nBranchCurrency;
		this.nProductCurrency = nProductCurrency;
		this.nMarketCode = nMarketCode;
		this.nOperator1 = nOperator1;
		this.nCurrency1 = nCurrency1;
		this.nOperator2 = nOperator2;
		this.nCurrency2 = nCurrency2;
	}

	public MatrixPL(NRecord rec)
		throws FieldNotFoundException, IOException, MessageException
	{
		// Throws MessageException for a record whose "sObjName" is not OBJECT_NAME. This stops a
		// record of another object type from being read as a matrix row.
		if (!((String)rec.getValueByTag("sObjName")).equals(OBJECT_NAME))
			throw new MessageException();
		sObjName = OBJECT_NAME;
		nMatrixID = rec.getIntValueByTag("nMatrixID");
		nBranchCurrency = rec.getIntValueByTag("nBranchCurrency");
		nProductCurrency = rec.getIntValueByTag("nProductCurrency");
		nMarketCode = rec.getIntValueByTag("nMarketCode");
		nOperator1 = rec.getIntValueByTag("nOperator1");
		nCurrency1 = rec.getIntValueByTag("nCurrency1");
		nOperator2 = rec.getIntValueByTag("nOperator2");
		nCurrency2 = rec.getIntValueByTag("nCurrency2");
	}

	public Integer getMatrixID(){ return nMatrixID; }
	public Integer getBranchCurrency(){ return nBranchCurrency; }
	public Integer getProductCurrency(){ return nProductCurrency; }
	public Integer getMarketCode(){ return nMarketCode; }
	public Integer getOperator1(){ return nOperator1; }
	public Integer getCurrency1(){ return nCurrency1; }
	public Integer getOperator2(){ return nOperator2; }
	public Integer getCurrency2(){ return nCurrency2; }

	public String getObjName(){ return sObjName; }
	
	public boolean equals( Object o )
	{
		if (( o != null )&&( o instanceof MatrixPL ))
		{
			// Compares only the matrix IDs. Two rows with the same ID but different currencies are
			// equal.
			return((MatrixPL)o).getMatrixID().equals(nMatrixID);
		}
		return false;
	}

	public int hashCode()
	{
		return nMatrixID.hashCode();
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		// Joins the fields with commas, in constructor order. For example, ID 7, branch currency
		// 1, product currency 2 and the rest zero give "7,1,2,0,0,0,0,0".
		buff.append(nMatrixID).append(",")
			.append(nBranchCurrency).append(",")
			.append(nProductCurrency).append(",")
			.append(nMarketCode).append(",")
			.append(nOperator1).append(",")
			.append(nCurrency1).append(",")
			.append(nOperator2).append(",")
			.append(nCurrency2);
		return(buff.toString());
	}

	public NRecord getNRecord()
		throws IOException, MessageException
	{
		NRecord rec = new NRecord();
		// Writes the same tag names that the NRecord constructor reads, including the "sObjName"
		// marker that it checks. A tag renamed in one place must be renamed in the other.
		rec.add("sObjName",sObjName);
		rec.add("nMatrixID", nMatrixID);
		rec.add("nBranchCurrency", nBranchCurrency);
		rec.add("nProductCurrency", nProductCurrency);
		rec.add("nMarketCode", nMarketCode);
		rec.add("nOperator1", nOperator1);
		rec.add("nCurrency1", nCurrency1);
		rec.add("nOperator2", nOperator2);
		rec.add("nCurrency2", nCurrency2);
		return(rec);
	}
}
