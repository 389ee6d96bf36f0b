/*
 * Holds a nullable String under a tag and serializes it with a length prefix sized to its encoded
 * bytes.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;

import java.io.UnsupportedEncodingException;

public class TStringField extends TField<String> {

    public TStringField(int tag, String value) {
        super(tag, value);
    }

    public String getString(String valueIfNull) {
        return value != null ? value : valueIfNull;
    }

    public String getString() {
        return value;
    }

    @Override
    public GMessage writeTo(GMessage msg, TEncoding encoding, boolean includeTagName) throws MessageException {
        // 0. tag
        if (includeTagName) {
            msg.write(tag);
        }
        // 1.null
        if (value == null) {
            msg.write((byte) 33);
        } // 2. type
        else {
            try {
                // The charset comes from the encoding for this tag; an unsupported charset name
                // becomes a MessageException.
                byte[] bytes = value.getBytes(encoding.getCharsetName(false, tag));

                // Type 30 uses a one-byte length up to 127, type 31 a two-byte length up to 32767,
                // and type 32 a four-byte length. For example, 200 encoded bytes write 31, then
                // 200 as a short, then the bytes. A null value writes only type 33.
                if (bytes.length <= 127) {
                    msg.write((byte) 30);
                    // 3. size
                    msg.write((byte) (bytes.length));
                } else if (bytes.length <= 32767) {
                    msg.write((byte) 31);
                    // 3. size
                    msg.write((short) (bytes.length));
                } else {
                    msg.write((byte) 32);
                    // 3. size
                    msg.write(bytes.length);
                }
                // 4. value
                msg.write(bytes, 0, bytes.length);
            } catch (UnsupportedEncodingException ex) {
                throw new MessageException(ex.getMessage());
            }
        }
        return msg;
    }

}
