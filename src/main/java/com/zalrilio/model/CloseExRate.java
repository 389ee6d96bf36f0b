/*
 * Serializable record of closing exchange rates for a market: a primary rate with its market code,
 * an optional second rate, a type and a last-update time. It converts to and from an NRecord keyed
 * by field-name tags. The NRecord constructor checks the sObjName tag first, and getNRecord writes
 * the same tags back, so a record from getNRecord can be read again by that constructor. equals
 * and hashCode use the market codes and update time only.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class CloseExRate implements Serializable 
{
	public static final String OBJECT_NAME = "CloseExRate";
	private static final long serialVersionUID = 8671697205330249568L;
	private int nMarketCode;
	private int nMarketCodeExRate;
	private BigDecimal numExchangeRate;
	private int nMarketCodeExRate2;
	private BigDecimal numExchangeRate2;
	private int nType;
	private Timestamp dtLastUpdate;
	/**
	 * Set only by the NRecord constructor; the other constructors leave it null, and getNRecord
	 * writes it as it is.
	 */
	private String sObjName;
	
	public CloseExRate( int nMarketCode, int nMarketCodeExRate,  BigDecimal numExchangeRate, int nType, Timestamp dtLastUpdate, int nMarketCodeExRate2, BigDecimal numExchangeRate2 )
	{
		this.nMarketCode = nMarketCode;
		this.nMarketCodeExRate = nMarketCodeExRate;
		this.numExchangeRate = numExchangeRate;
		this.nMarketCodeExRate2 = nMarketCodeExRate2;
		this.numExchangeRate2 = numExchangeRate2;
		this.nType = nType;
		this.dtLastUpdate = dtLastUpdate;
	}
	
	public CloseExRate( int nMarketCode, int nMarketCodeExRate,  BigDecimal numExchangeRate, int nType, Timestamp dtLastUpdate )
	{
		// Without a second rate, its market code is -1 and its rate is null.
		this(nMarketCode, nMarketCodeExRate, numExchangeRate, nType, dtLastUpdate, -1, null );
	}
	
	public int getMarketCode(){ return this.nMarketCode; }
	public int getMarketCodeExRate(){ return this.nMarketCodeExRate; }
	public BigDecimal getExchangeRate(){ return this.numExchangeRate; }
	public int getMarketCodeExRate2() { return this.nMarketCodeExRate2; }
	public BigDecimal getExchangeRate2() { return this.numExchangeRate2; }
	public int getType(){ return this.nType; }
	public Timestamp getLastUpdate(){ return this.dtLastUpdate; }
	public String getObjName(){ return this.sObjName; }
	
	@Override
	public boolean equals( Object o )
	{
		// The rate values and the type are not compared, so two objects with the same codes and
		// update time but different rates are equal. The argument's last update is dereferenced,
		// so it must be non-null.
		return (o != null) && (o instanceof CloseExRate) ? ((((CloseExRate)o).getMarketCode() == nMarketCode) &&  // MarketCode 
				(((CloseExRate)o).getMarketCodeExRate() == nMarketCodeExRate) && // MarketCodeExRate
				(((CloseExRate)o).getMarketCodeExRate2() == nMarketCodeExRate2) &&
				(((CloseExRate)o).getLastUpdate().equals( dtLastUpdate))) : false; 
	}

	/**
	 * Consistent with equals: uses the market code, both rate market codes and the last update time.
	 */
	@Override
	public int hashCode()
	{
		int h = nMarketCode;
		h = 31 * h + nMarketCodeExRate;
		h = 31 * h + nMarketCodeExRate2;
		h = 31 * h + (dtLastUpdate == null ? 0 : dtLastUpdate.hashCode());
		return h;
	}

	public String toString()
	{
		// Gives the codes, rates and type separated by commas; the update time and object name are
		// left out, and a missing second rate prints as -1,null.
		StringBuffer sb = new StringBuffer();
		sb.append( nMarketCode ).append( "," );
		sb.append( nMarketCodeExRate ).append( "," );
		sb.append( numExchangeRate ).append( "," );
		sb.append( nMarketCodeExRate2 ).append( "," );
		sb.append( numExchangeRate2 ).append( "," );
		sb.append( nType );
		return sb.toString();
	}
	
	public CloseExRate( NRecord rec ) throws FieldNotFoundException, IOException, MessageException
	{
		// A record for another object type is rejected before any other field is read.
		String sObjectName = (String)rec.getValueByTag("sObjName");
		if( !sObjectName.equals( CloseExRate.OBJECT_NAME )){
			throw new MessageException();
		}
		sObjName = CloseExRate.OBJECT_NAME;
		
		nMarketCode = rec.getIntValueByTag( "nMarketCode" );
		nMarketCodeExRate = rec.getIntValueByTag( "nMarketCodeExRate" );
		numExchangeRate = rec.getDecimalValueByTag( "numExchangeRate" );
		nMarketCodeExRate2 = rec.getIntValueByTag( "nMarketCodeExRate2" );
		numExchangeRate2 = rec.getDecimalValueByTag( "numExchangeRate2" );
		nType = rec.getIntValueByTag( "nType" );
		dtLastUpdate = rec.getTimestampValueByTag( "dtLastUpdate");
	}
	
	public NRecord getNRecord() throws IOException, MessageException
	{
		NRecord rec = new NRecord();
		rec.add( "sObjName", sObjName );
		rec.add( "nMarketCode", nMarketCode );
		rec.add( "nMarketCodeExRate", nMarketCodeExRate );
		rec.add( "numExchangeRate", numExchangeRate);
		rec.add( "nMarketCodeExRate2", nMarketCodeExRate2);
		rec.add( "numExchangeRate2", numExchangeRate2);
		rec.add( "nType", nType );
		rec.add( "dtLastUpdate", dtLastUpdate );
		return rec;
	}
}
