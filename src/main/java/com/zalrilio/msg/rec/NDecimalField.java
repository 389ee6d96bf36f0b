/*
 * Holds a nullable BigDecimal and writes its toString text, encoded in the charset NEncoding picks
 * for numeric strings or for this tag's override. The encoded bytes follow a marker and a length:
 * marker 40 with a byte length, 41 with a short length, or 42 with an int length.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

/**
 * Decimal number, based on Java BigDecimal; written as a string in the numeric charset
 */
public class NDecimalField extends NField<BigDecimal> {

    public NDecimalField(String tag, BigDecimal value) {
        super(tag, value);
    }

    public BigDecimal getBigDecimal(BigDecimal valueIfNull) {
        return (value != null ? value : valueIfNull);
    }

    public BigDecimal getBigDecimal() {
        return value;
    }

    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean write_tag) throws MessageException {
        if (write_tag) {
            writeName(msg);
        }
        // Null is written as empty text, marker 40 with length 0, so null and an empty value look
        // the same on the wire.
        if (value == null) {
            //no bytes
            msg.write((byte) 40);
            msg.write((byte) 0);
        } else {
            byte[] bytes;
            try {
                // toString can use exponent form, for example new BigDecimal("1E+3") gives "1E+3".
                // The size limits apply to the encoded byte count, not the character count.
                bytes = value.toString().getBytes(encoding.getCharsetName(true, tag));
                if (bytes.length <= Byte.MAX_VALUE) {
                    //tiny String
                    msg.write((byte) 40);
                    msg.write((byte) bytes.length);
                } else if (bytes.length <= Short.MAX_VALUE) {
                    //short string
                    msg.write((byte) 41);
                    msg.write((short) bytes.length);
                } else {
                    //regular string
                    msg.write((byte) 42);
                    msg.write(bytes.length);
                }
                msg.write(bytes, 0, bytes.length);

            } catch (UnsupportedEncodingException ex) {
                throw new MessageException(ex.getMessage());
            }
        }
        return msg;
    }
}
