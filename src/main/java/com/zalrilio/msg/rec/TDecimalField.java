/*
 * Writes an optional BigDecimal as text: the tag if requested, then a marker byte that picks the
 * width of the length prefix, the length, and the encoded characters. The charset comes from
 * TEncoding as a numeric charset, unless the tag has an override.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

/**
 * <p>
 * A decimal field, which contains any arbitrary precision {@link java.math.BigDecimal decimal} 
 * </p>
 */
public class TDecimalField extends TField<BigDecimal> {
    public TDecimalField(int tag,BigDecimal value) {
        super(tag,value);
    }

    public BigDecimal getBigDecimal(BigDecimal valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public BigDecimal getBigDecimal() {
        return value;
    }

    @Override
    public GMessage writeTo(GMessage msg,TEncoding encoding,boolean includeTagName) throws MessageException {
        if (includeTagName)
            msg.write(tag);

        if (value == null) {
            // Null is written as the one-byte-length marker with length 0. BigDecimal text always
            // has at least one character, so length 0 occurs only for null.
            msg.write((byte)40);
            msg.write((byte)0);
        }
        else {
            try {
                // toString may use exponent notation, so new BigDecimal("1E+3") is written as the
                // text "1E+3" rather than "1000".
                byte[] bytes = value.toString().getBytes(encoding.getCharsetName(true,tag));

                // The prefix grows with the byte count: 5 bytes gives marker 40 and one length
                // byte, 200 bytes gives marker 41 and a short, and 40000 bytes gives marker 42 and
                // an int.
                if (bytes.length<=127) {
                    msg.write((byte)40);
                    msg.write((byte)bytes.length);
                }
                else
                if (bytes.length<=32767) {
                    msg.write((byte)41);
                    msg.write((short)bytes.length);
                }
                else {
                    msg.write((byte)42);
                    msg.write(bytes.length);
                }

                msg.write(bytes,0,bytes.length);
            }
            catch(UnsupportedEncodingException ex) {
                // The charset error is wrapped in MessageException, the only checked exception
                // writeTo declares.
                throw new MessageException(ex);
            }
        }

        return msg;
    }
}
