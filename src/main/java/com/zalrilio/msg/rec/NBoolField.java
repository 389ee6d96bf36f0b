/*
 * Holds a nullable Boolean and writes it as marker byte 2 when null, or marker 1 followed by a 0
 * or 1 byte.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class NBoolField extends NField<Boolean> {

    public NBoolField(String tag, Boolean value) {
        super(tag, value);
    }

    public boolean getBoolean(boolean valueIfNull) {
        return (value != null ? value.booleanValue() : valueIfNull);
    }

    /**
     * Throws NullPointerException when the value is null; the overload with a default avoids that.
     */
    public boolean getBoolean() {
        return value.booleanValue();
    }

    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean write_tag) {
        // The tag goes first only when write_tag is set, so the marker byte follows it directly.
        if (write_tag) {
            writeName(msg);
        }
        if (value == null) {
            msg.write((byte) 2);
        } else {
            msg.write((byte) 1);
            msg.write((byte) (getBoolean() ? 1 : 0));
        }
        return msg;
    }
}
