/*
 * Holds a nullable Short under a tag and writes an optional tag, then type 6 for null, or type 5
 * followed by the short.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class TShortField extends TField<Short> {

    public TShortField(int tag, Short value) {
        super(tag, value);
    }

    public short getShort(short valueIfNull) {
        return value != null ? (short) value : valueIfNull;
    }

    /**
     * Unboxes directly, so a null value throws NullPointerException; use the overload with a
     * default where null is possible.
     */
    public short getShort() {
        return (short) value;
    }

    @Override
    public GMessage writeTo(GMessage msg, TEncoding encoding, boolean includeTagName) {
        // 0. tag
        if (includeTagName) {
            msg.write(tag);
        }
        // 1.null
        if (value == null) {
            msg.write((byte) 6);
        } // 2. type
        else {
            msg.write((byte) 5);
            msg.write(getShort());
        }
        return msg;
    }

}
