/*
 * Forms a lookup key for rebase matrix entries from a branch currency, a product currency and a
 * market code. Like MatrixRebase, it is built from plain values or from an NRecord tagged
 * MatrixRebaseKey, and getNRecord writes the same tags back. equals and hashCode pick their fields
 * the same way: the product currency when it is positive, otherwise the market code, each paired
 * with the branch currency.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;

public class MatrixRebaseKey {

	public static final String OBJECT_NAME = "MatrixRebaseKey";
    private Integer nBranchCurrency		=  0;
    private Integer nProductCurrency		=  0;
    private Integer nMarketCode		=  0;
    private String sObjName;
    
	public MatrixRebaseKey(int nBranchCurrency, int nProductCurrency, int nMarketCode){
		this.sObjName = "MatrixRebaseKey";
		this.nBranchCurrency = nBranchCurrency;
		this.nProductCurrency = nProductCurrency;
		this.nMarketCode = nMarketCode;
		
	}	
	
	public MatrixRebaseKey(NRecord rec) throws FieldNotFoundException, IOException, MessageException {
		super();
		
		// A record written for another type, such as a MatrixRebase record, throws
		// MessageException here instead of being read as a key.
		if(!((String)rec.getValueByTag("sObjName")).equals("MatrixRebaseKey")){
			throw new MessageException();
		}
		
		this.sObjName = "MatrixRebaseKey";
		this.nBranchCurrency = rec.getIntValueByTag("nBranchCurrency");
		this.nProductCurrency = rec.getIntValueByTag("nProductCurrency");
		this.nMarketCode = rec.getIntValueByTag("nMarketCode");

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
	
	
	public String getObjName(){
		return sObjName;
	}
	
	  /**
	   * This stays consistent with equals. Keys it calls equal have equal product currencies, or
	   * both have products of zero or less and equal market codes, so both pick the same term.
	   * Distinct keys can still collide: branch 1 with product 3, and branch 1 with no product and
	   * market 300, both give 1300.
	   */
	  public int hashCode() {
		       // For example, branch 2 and product 3 give 2*1000 + 3*100 = 2300; with no product, market 4 gives 2004.
		       return nBranchCurrency *  1000 + (nProductCurrency > 0 ? nProductCurrency * 100 : nMarketCode); 
		  }	
	
	// A positive product currency is matched together with the branch currency;
	// otherwise a positive market code is; with neither set, no key matches
	public boolean equals(Object obj){		
	       
	       if( obj == null || ! (obj instanceof MatrixRebaseKey))return false;
	       boolean same = true;

	       MatrixRebaseKey mtx = (MatrixRebaseKey) obj;
	      
	      // Which fields are compared depends on the values of both keys, so the result is symmetric.
	      if(nProductCurrency > 0 || mtx.getProductCurrency() > 0){
	    	  // If only one key has a positive product currency, the products differ and the keys
	    	  // are unequal, even when branch and market match.
	    	  if (!(mtx.getBranchCurrency().equals(nBranchCurrency) && mtx.getProductCurrency().equals(nProductCurrency))){
	    		  same = false;
	    	  }
	      } else if(nMarketCode > 0 || mtx.getMarketCode() > 0){
	    	  // This branch is reached only when neither product is positive. For example, branch
	    	  // 2 and market 4 with products 0 and -1 still match, because products are not
	    	  // compared here.
	    	  if (!(mtx.getBranchCurrency().equals(nBranchCurrency) &&  mtx.getMarketCode().equals(nMarketCode))){
	    		  same = false;
	    	  }
	      } else {
	    	  return false;
	      }
	      
	      return same;
	}
	
	/**
	 * Writes exactly the tags the record constructor reads, including the sObjName it checks.
	 */
	public NRecord getNRecord() throws IOException, MessageException{
		NRecord rec = new NRecord();
		
		rec.add("sObjName", sObjName);
		rec.add("nBranchCurrency", nBranchCurrency);
		rec.add("nProductCurrency", nProductCurrency);
		rec.add("nMarketCode", nMarketCode);
		
		return rec;
	}

}
