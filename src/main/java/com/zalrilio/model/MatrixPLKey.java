package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;

public class MatrixPLKey{
    public static final String OBJECT_NAME = "MatrixPLKey";

	private Integer nBranchCurrency = 0;
	private Integer nProductCurrency = 0;
	private Integer nMarketCode = 0;
	private String sObjName = OBJECT_NAME;

	public MatrixPLKey(int nBranchCurrency, int nProductCurrency, int nMarketCode){
		this.nBranchCurrency = nBranchCurrency;
		this.nProductCurrency = nProductCurrency;
		this.nMarketCode = nMarketCode;
	}

	/**
	 * Rejects records whose sObjName is not OBJECT_NAME, before reading the three codes.
	 */
	public MatrixPLKey(NRecord rec)
	throws FieldNotFoundException, IOException, MessageException{
		if (!((String)rec.getValueByTag("sObjName")).equals(OBJECT_NAME))
			throw new MessageException();
		sObjName = OBJECT_NAME;
		nBranchCurrency = rec.getIntValueByTag("nBranchCurrency");
		nProductCurrency = rec.getIntValueByTag("nProductCurrency");
		nMarketCode = rec.getIntValueByTag("nMarketCode");
	}

	public Integer getBranchCurrency(){ return nBranchCurrency; }
	public Integer getProductCurrency(){ return nProductCurrency; }
	public Integer getMarketCode(){ return nMarketCode; }

	public String getObjName(){ return sObjName; }

	/**
	 * Branch code only, the one code shared by every pair of equal keys; branch 2 gives 2.
	 */
	@Override
	public int hashCode(){
		return nBranchCurrency;
	}
	
	/**
	 * Product currency above zero in either key: matches on branch and product. Otherwise market
	 * code above zero in either key: matches on branch and market. A key with neither above zero
	 * equals nothing.
	 */
	@Override
	public boolean equals( Object o )
	{
		boolean result = true;
		if (( o != null )&&( o instanceof MatrixPLKey )){
			MatrixPLKey inKey = ((MatrixPLKey)o);
			if (nProductCurrency.intValue() > 0 || inKey.getProductCurrency().intValue() > 0){
				if (inKey.getBranchCurrency().equals(nBranchCurrency) && inKey.getProductCurrency().equals(nProductCurrency)){
					return result;
				}
			} else if (nMarketCode.intValue() > 0 || inKey.getMarketCode().intValue() > 0){
				if (inKey.getBranchCurrency().equals(nBranchCurrency) && inKey.getMarketCode().equals(nMarketCode)){
					return result;
				}
			}
		}
		return false;
	}
	
	public NRecord getNRecord()
	throws IOException, MessageException{
		NRecord rec = new NRecord();
		rec.add("sObjName",sObjName);
		rec.add("nBranchCurrency", nBranchCurrency);
		rec.add("nProductCurrency", nProductCurrency);
		rec.add("nMarketCode", nMarketCode);
		return(rec);
	}
}
