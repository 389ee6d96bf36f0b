/*
 * Holds a nullable Float and writes type id 18 for null, or id 17 followed by the
 * Float.floatToIntBits value, which NField.readFrom turns back into a float with intBitsToFloat.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class NFloatField extends NField<Float>
{
	public NFloatField(String tag, Float value)
	{
		super(tag, value);
	}
	
	public float getFloat(float ifNull)
	{
		return value != null ? value.floatValue() : ifNull;
	}
	
	public float getFloat()
	{
		return value.floatValue();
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
			m.write((byte) 18);
		}
		else
		{
			m.write((byte) 17);
			m.write(Float.floatToIntBits(getFloat()));
		}
		return m;
	}
	
}
