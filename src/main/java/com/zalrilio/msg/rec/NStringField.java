/*
 * String-valued field that encodes its text with the charset NEncoding picks for this field's tag
 * and writes it after the optional tag name. Null becomes marker 33 with no payload. Otherwise a
 * marker of 30, 31 or 32 tells the reader whether a 1-, 2- or 4-byte length precedes the bytes.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;

import java.io.UnsupportedEncodingException;

public class NStringField extends NField<String>
{
    public NStringField(String name, String value)
    {
        super(name,value);
    }
    
    public String getString(String valueIfNull)
    {
        return (value != null) ? value : valueIfNull;
    }
    
    public String getString()
    {
        return value;
    }
    
    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean includeTagName) throws MessageException
    {
        if (includeTagName)
            writeName(msg);
        if (value==null)
            msg.write((byte)33);
        else
        {
            try
            {
                byte[] bytes;
                bytes = value.getBytes(encoding.getCharsetName(false, tag));
                // type marker chooses the width of the length prefix
                if (bytes.length <= Byte.MAX_VALUE)
                {
                    // Lengths count encoded bytes, not characters. Example: 100 bytes gets 30 and
                    // a 1-byte length, 200 bytes gets 31 and a short, and 40000 bytes gets 32 and
                    // an int.
                    msg.write((byte)30);
                    msg.write((byte)bytes.length);
                }
                else if (bytes.length <= Short.MAX_VALUE)
                {
                    msg.write((byte)31);
                    msg.write((short)bytes.length);
                }
                else
                {
                    msg.write((byte)32);
                    msg.write(bytes.length);
                }
                msg.write(bytes,0,bytes.length);
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new MessageException(ex.getMessage());
            }
        }
        return msg;
    }
    
}
