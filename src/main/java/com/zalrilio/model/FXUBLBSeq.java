/*
 * Pairs two Integers as a key. Equality compares both of them and treats null safely.
 */
package com.zalrilio.model;

import java.util.Objects;

public class FXUBLBSeq
{

	private Integer nUBSeq;
	private Integer nLBSeq;
	
	public FXUBLBSeq( Integer nUBSeq, Integer nLBSeq )
	{
		super();
		this.nUBSeq = nUBSeq;
		this.nLBSeq = nLBSeq;
	}
	
	@Override
	public int hashCode()
	{
		// Subtracts one hash from the other, so (3,3) and (5,5) both give 0. A null field throws
		// NullPointerException here.
		return( nUBSeq.hashCode() - nLBSeq.hashCode() );
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if ( obj instanceof FXUBLBSeq )
		{
			FXUBLBSeq other = (FXUBLBSeq)obj;
			if( Objects.equals( nUBSeq, other.nUBSeq ) && Objects.equals( nLBSeq, other.nLBSeq ) )
			{
				result = true;
			}
		}
		return( result );
	}

}
