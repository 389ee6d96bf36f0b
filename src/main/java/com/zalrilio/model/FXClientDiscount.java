/*
 * Copies one client discount row from an NRecord: client code, date added, margin discount, buy
 * and sell price adjustments and product group type. Any missing tag throws FieldNotFoundException
 * out of the constructor. The getters return the stored values without rounding.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXClientDiscountModel;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;

public class FXClientDiscount extends FXClientDiscountModel{

	public FXClientDiscount(NRecord rec) throws FieldNotFoundException 
	{
		super();
		sObjName = "FXClientDiscount";
		
		sClientCode = rec.getStringValueByTag("sClientCode");
		dtDateAdded = rec.getDateValueByTag("dtDateAdded");
		numDTMarginDiscount = rec.getDecimalValueByTag("numDTMarginDiscount");
		
		nBuyPriceAdjust = rec.getIntValueByTag("nBuyPriceAdjust");
		nSellPriceAdjust = rec.getIntValueByTag("nSellPriceAdjust");
		nProductGroupType = rec.getIntValueByTag("nProductGroupType");
	}
	
	public String getClientCode(){
		return sClientCode;
	}
	
	public Date getDateAdded(){
		return dtDateAdded;
	}
	
	public BigDecimal getDTMarginDiscount(){
		// The margin discount is returned at whatever scale it was read with; no nCalcDecimal
		// rounding applies.
		return numDTMarginDiscount;
	}
	
	public Integer getBuyPriceAdjust(){
		return nBuyPriceAdjust;
	}
	
	public Integer getSellPriceAdjust(){
		return nSellPriceAdjust;
	}
	
	public Integer getProductGroupType(){
		return nProductGroupType;
	}
}
