/*
 * Holds a nullable Timestamp under a tag and writes an optional tag, then type 12 for null, or
 * type 11 followed by epoch milliseconds as a long.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

import java.sql.Timestamp;

public class TTimestampField extends TField<Timestamp> {

    public TTimestampField(int tag, Timestamp value) {
        super(tag, value);
    }

    public Timestamp getTimestamp(Timestamp valueIfNull) {
        return value != null ? value : valueIfNull;
    }

    public Timestamp getTimestamp() {
        return value;
    }

    @Override
    public GMessage writeTo(GMessage msg, TEncoding encoding, boolean includeTagName) {
        // 0. tag
        if (includeTagName) {
            msg.write(tag);
        }
        // 1.null
        if (value == null) {
            msg.write((byte) 12);
        } // 2. type
        else {
            msg.write((byte) 11);
            // Timestamp.getTime keeps whole milliseconds, so nanoseconds below a millisecond are
            // not written.
            msg.write(getTimestamp().getTime());
        }
        return msg;
    }

}
