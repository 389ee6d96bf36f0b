/*
 * Record of one recurring error: its platform and stack trace, how many times it occurred, and
 * when and by which client it last occurred. The second constructor starts the count at 1.
 * getELKey joins platform and trace into the key for that error, and updateELInfo increases the
 * count and replaces the last-occurrence data on a repeat. getNRecord and the NRecord constructor
 * carry the same fields across a message record.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;
import java.util.Date;

public class ELInfo {

	private final String sObjName = "ELInfo";
	
	private String sPlatform;
	private String sStackTrace;
	private String sLastClient;
	private long tsLastOccur;
	private int nCount;
	
	public ELInfo( NRecord rec ) throws IOException, FieldNotFoundException, MessageException
	{
		sPlatform = rec.getStringValueByTag( "sPlatform" );
		sStackTrace = rec.getStringValueByTag( "sStackTrace" );
		sLastClient = rec.getStringValueByTag( "sLastClient" );
		// The sObjName tag that getNRecord writes is not read back here.
		tsLastOccur = rec.getLongValueByTag( "tsLastOccur" );
		nCount = rec.getIntValueByTag( "nCount" );
	}
	
	public ELInfo( String sPlatform, String sStackTrace, long tsLastOccur, String sLastClient )
	{
		this.sPlatform = sPlatform;
		// Traces longer than 500 characters are cut to their first 500, so the key uses only that
		// prefix. A null trace throws NullPointerException.
		this.sStackTrace = sStackTrace.length() > 500 ? sStackTrace.substring( 0, 500 ) : sStackTrace;
		this.tsLastOccur = tsLastOccur;
		this.sLastClient = sLastClient;
		nCount = 1;
	}
	
	public String getELKey()
	{
		return new StringBuilder( String.valueOf( sPlatform ) ).append( "+" ).append( sStackTrace ).toString();
	}
	
	public void updateELInfo(  long tsLastOccur, String sLastClient )
	{
		this.tsLastOccur = tsLastOccur;
		this.sLastClient = sLastClient;
		nCount++;
	}
	
	public long getLastOccur()
	{
		return this.tsLastOccur;
	}
	
	public String getLastClient()
	{
		return this.sLastClient;
	}
	
	public String toString()
	{
		String dateString = new Date( tsLastOccur ).toString();
		return new StringBuilder( String.valueOf( sPlatform ) ).append( "+" ).append( sStackTrace ).append( " x " ).append( nCount ).append( " | Last occur at:" ).append( dateString ).append( " by client:" ).append( sLastClient ).toString();
	}
	
	public NRecord getNRecord() throws IOException, MessageException
	{
		NRecord rec = new NRecord();
		rec.add( "sObjName", sObjName );
		rec.add( "sPlatform", sPlatform );
		rec.add( "sStackTrace", sStackTrace );
		rec.add( "tsLastOccur", tsLastOccur );
		rec.add( "sLastClient", sLastClient );
		rec.add( "nCount", nCount );
		return rec;
	}
}
