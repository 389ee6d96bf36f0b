/*
 * Holds one rebase matrix entry: a matrix ID, a branch currency, a product currency, a market code
 * and two operator/currency pairs, all integers. An entry is built either from plain values or
 * from an NRecord whose sObjName tag must read MatrixRebase. getNRecord writes the same tags back,
 * so the two form a round trip. equals and hashCode rest on the matrix ID alone, so entries that
 * share an ID but differ in other fields collapse into one in hash-based collections.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;

public class MatrixRebase {	
	
	/**
	 * This holds the same text as the separate literals the record constructor checks and stores,
	 * so a rename must change all of them.
	 */
	public static final String OBJECT_NAME = "MatrixRebase";
    private Integer nBranchCurrency		=  0;
    private Integer nProductCurrency		=  0;
    private Integer nMarketCode		=  0;
    private Integer nOperator1		=  0;
    private Integer nCurrency1		=  0;
    private Integer nOperator2		=  0;
    private Integer nCurrency2		=  0;
    private String sObjName;
    private Integer nMatrixID;
    
	public MatrixRebase(int nMatrixID, int nBranchCurrency, int nProductCurrency, int nMarketCode, int nOperator1, int nCurrency1, int nOperator2, int nCurrency2){
		this.sObjName = "MatrixRebase";
		this.nMatrixID = nMatrixID;
		this.nBranchCurrency = nBranchCurrency;
		this.nProductCurrency = nProductCurrency;
		this.nMarketCode = nMarketCode;
		this.nOperator1 = nOperator1;
		this.nCurrency1 = nCurrency1;
		this.nOperator2 = nOperator2;
		this.nCurrency2 = nCurrency2;
		
	}	
	
	public MatrixRebase(NRecord rec) throws FieldNotFoundException, IOException, MessageException {
		super();
		
		// A record whose sObjName holds other text throws MessageException before any field is
		// read, so no partly filled object is built.
		if(!((String)rec.getValueByTag("sObjName")).equals("MatrixRebase")){
			throw new MessageException();
		}
		
		this.sObjName = "MatrixRebase";
		// Each tag name here must stay identical to the one written in getNRecord, or records
		// produced by this class cannot be read back.
		this.nMatrixID = rec.getIntValueByTag("nMatrixID");
		this.nBranchCurrency = rec.getIntValueByTag("nBranchCurrency");
		this.nProductCurrency = rec.getIntValueByTag("nProductCurrency");
		this.nMarketCode = rec.getIntValueByTag("nMarketCode");
		this.nOperator1 = rec.getIntValueByTag("nOperator1");
		this.nCurrency1 = rec.getIntValueByTag("nCurrency1");
		this.nOperator2 = rec.getIntValueByTag("nOperator2");
		this.nCurrency2 = rec.getIntValueByTag("nCurrency2");
	}
	
	public Integer getMatrixID(){
		return nMatrixID;
	}
	
	public Integer getBranchCurrency(){
		return nBranchCurrency;
	}
	
	public Integer getProductCurrency(){
		return nProductCurrency;
	}
	
	public Integer getMarketCode(){
		return nMarketCode;
	}
	
	public Integer getOperator1(){
		return nOperator1;
	}
	
	public Integer getCurrency1(){
		return nCurrency1;
	}
	
	public Integer getOperator2(){
		return nOperator2;
	}
	
	public Integer getCurrency2(){
		return nCurrency2;
	}
	
	public String getObjName(){
		return sObjName;
	}
	
	// Two rebase entries are equal when they share the same matrix ID
	public boolean equals(Object obj){		
	       
	       if( obj == null || ! (obj instanceof MatrixRebase))return false;
	       
	       MatrixRebase mtx = (MatrixRebase) obj;
	      
	       return mtx.getMatrixID().equals(this.nMatrixID);
	}
	
	/**
	 * The hash uses only the matrix ID, as equals does, so equal entries share a hash. The null
	 * guard yields 0.
	 */
	public int hashCode(){
		return nMatrixID == null ? 0 : nMatrixID.hashCode();
	}
	
	/**
	 * Lists the eight numbers in field order without the object name. Matrix 7, branch 1, product
	 * 2, market 0, operator1 3, currency1 4, operator2 5 and currency2 6 give 7,1,2,0,3,4,5,6.
	 */
	public String toString() {
		return new StringBuffer().append(nMatrixID).append(",").append(nBranchCurrency).append(",").append(nProductCurrency)
		.append(",").append(nMarketCode).append(",").append(nOperator1)
		.append(",").append(nCurrency1).append(",").append(nOperator2)
		.append(",").append(nCurrency2).toString();
	}
	
	public NRecord getNRecord() throws IOException, MessageException{
		NRecord rec = new NRecord();
		
		// sObjName is written alongside the data so that this output passes the type check in the
		// record constructor.
		rec.add("sObjName", sObjName);
		rec.add("nMatrixID", nMatrixID);
		rec.add("nBranchCurrency", nBranchCurrency);
		rec.add("nProductCurrency", nProductCurrency);
		rec.add("nMarketCode", nMarketCode);
		rec.add("nOperator1", nOperator1);
		rec.add("nCurrency1", nCurrency1);
		rec.add("nOperator2", nOperator2);
		rec.add("nCurrency2", nCurrency2);
		
		return rec;
	}

}
