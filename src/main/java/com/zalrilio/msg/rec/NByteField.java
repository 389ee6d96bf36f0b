/*
 * Holds a nullable Byte and writes marker 4 when null, or marker 3 followed by the byte itself.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class NByteField extends NField<Byte> {

    public NByteField(String tag, Byte value) {
        super(tag, value);
    }

    public byte getByte(byte valueIfNull) {
        return (value != null ? value.byteValue() : valueIfNull);
    }

    /**
     * Throws NullPointerException when the value is null; the overload with a default avoids that.
     */
    public byte getByte() {
        return value.byteValue();
    }

    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean write_tag) {
        if (write_tag) {
            writeName(msg);
        }
        if (value == null) {
            msg.write((byte) 4);
        } else {
            msg.write((byte) 3);
            msg.write(getByte());
        }
        return msg;
    }
}
