/*
 * Value type describing a news view by ID, language and hours before, with a FIFO flag. equals and
 * hashCode use the ID, language and hours but not the FIFO flag, so two views that differ only in
 * that flag compare equal.
 */
package com.zalrilio.market.news;

public class NewsViewType {

	private int nID;
	private String sLang;
	private int nHourBefore;
	private boolean bFIFO = true;
	
	public NewsViewType( int nID, String sLang, int nHourBefore, boolean bFIFO ) {
		this.nID = nID;
		this.sLang = sLang;
		this.nHourBefore = nHourBefore;
		this.bFIFO = bFIFO;
	}
	
	public NewsViewType( int nID, String sLang, int nHourBefore ) 
	{
		this( nID, sLang, nHourBefore, true );
	}
	
	public int getID(){ return this.nID; }
	public String getLang(){ return this.sLang; }
	public int getHourBefore(){ return this.nHourBefore; }
	public boolean getFIFO(){ return this.bFIFO; }
	
	public boolean equalsLang( NewsViewType aNewsViewType )
	{
		// Handles a null language on this object only; a null argument throws
		// NullPointerException.
		return sLang == null ? aNewsViewType.getLang() == null : sLang.equals( aNewsViewType.getLang() );
	}
	
	public boolean equalsView( NewsViewType aNewsViewType )
	{
		return aNewsViewType.getID() == nID;
	}
	
	@Override
	public boolean equals( Object o )
	{
		return (o instanceof NewsViewType) ?
				(( ((NewsViewType)o).getID() == nID) &&  // NewsType ID
						( equalsLang( (NewsViewType)o ) ) && // Lang
							( ((NewsViewType)o).getHourBefore() == nHourBefore) // HourBefore
				) : false;
	}
	
	@Override
	public int hashCode()
	{
		// Sums the three fields that equals compares, so ID 3, a null language and 24 hours give
		// 27.
		return this.nID + (sLang == null ? 0 : sLang.hashCode()) + nHourBefore;
	}
}
