/*
 * Holds one product's market code, contract size, description, day margin, day hedge margin and
 * margin type. It is filled once from a tagged message record and only exposes getters afterwards,
 * so the values cannot change after construction.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;

public class FXProduct
{
	private int nMarketCode;
	private int nContractSize;
	
	private String sProductName;
	private BigDecimal numDayMargin;
	private BigDecimal numDayHedgeMargin;
	private int nMarginType;
	
	/**
	 * The product name comes from the "sForexProductDescription" tag. If any tag read throws one
	 * of the declared exceptions, no product is created.
	 */
	public FXProduct(NRecord rec) throws FieldNotFoundException, MessageException
	{
		this.nMarketCode = rec.getIntValueByTag("nMarketCode");
		this.nContractSize = rec.getIntValueByTag("nContractSize");
		this.sProductName = rec.getStringValueByTag("sForexProductDescription");
		this.numDayMargin = rec.getDecimalValueByTag("numDayMargin");
		this.numDayHedgeMargin = rec.getDecimalValueByTag("numDayHedgeMargin");
		this.nMarginType = rec.getIntValueByTag("nMarginType");
	}
	
	public int getMarketCode()
	{
		return nMarketCode;
	}
	
	public int getContractSize()
	{
		return nContractSize;
	}
	
	public String getProductName()
	{
		return sProductName;
	}
	
	public BigDecimal getDayMargin()
	{
		return numDayMargin;
	}
	
	public BigDecimal getDayHedgeMargin()
	{
		return numDayHedgeMargin;
	}
	
	public int getMarginType()
	{
		return nMarginType;
	}
	
}
