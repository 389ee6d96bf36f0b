/*
 * Short-valued field that writes its optional tag name, then marker 6 for null, or marker 5
 * followed by the short.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class NShortField extends NField<Short>
{
    public NShortField(String name, Short value)
    {
        super(name,value);
    }
    
    public short getShort(short valueIfNull)
    {
        return (value != null) ? value : valueIfNull;
    }
    
    public short getShort()
    {
        // Unboxes value, so callers must check for null first or use getShort(short) with a
        // fallback.
        return value;
    }
    
    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean includeTagName)
    {
        if (includeTagName)
            writeName(msg);
        if (value==null)
            msg.write((byte)6);
        else
        {
            msg.write((byte)5);
            msg.write(getShort());
        }
        return msg;
    }
    
}
