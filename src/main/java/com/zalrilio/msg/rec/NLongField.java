/*
 * Holds a nullable Long, written after the optional name as type id 10 for null, or id 9 plus the
 * long that readFrom reads as eight bytes.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class NLongField extends NField<Long>
{
	public NLongField(String tag, Long value)
	{
		super(tag, value);
	}
	
	public long getLong(long ifNull)
	{
		return this.value != null ? value.longValue() : ifNull;
	}
	
	public long getLong()
	{
		return this.value.longValue();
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
			m.write((byte) 10);
		}
		else
		{
			m.write((byte) 9);
			m.write(getLong());
		}
		return m;
	}
	
}
