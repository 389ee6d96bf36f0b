/*
 * Holds a nullable Integer, written after the optional name as type id 8 for null, or id 7 plus
 * the int that readFrom reads as four bytes.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class NIntField extends NField<Integer>
{
	public NIntField(String tag, Integer value)
	{
		super(tag, value);
	}
	
	public int getInt(int ifNull)
	{
		return value != null ? value.intValue() : ifNull;
	}
	
	public int getInt()
	{
		return value.intValue();
	}

	@Override
	public GMessage writeTo(GMessage m, NEncoding encoder, boolean writeName)
	{
		if(writeName)
		{
			writeName(m); 
		}
		if(this.value == null)
		{
			m.write((byte) 8);
		}
		else
		{
			m.write((byte) 7);
			m.write(getInt());
		}
		return m;
	}
	
}
