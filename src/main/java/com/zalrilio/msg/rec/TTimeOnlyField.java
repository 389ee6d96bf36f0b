/*
 * Holds a nullable java.sql.Time under a tag and writes an optional tag, then type 16 for null, or
 * type 15 followed by the time's epoch milliseconds as a long.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

import java.sql.Time;

public class TTimeOnlyField extends TField<Time> {

    public TTimeOnlyField(int tag, Time value) {
        super(tag, value);
    }

    public Time getTime(Time valueIfNull) {
        return value != null ? value : valueIfNull;
    }

    public Time getTime() {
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
            msg.write((byte) 16);
        } // 2. type
        else {
            msg.write((byte) 15);
            msg.write(getTime().getTime());
        }
        return msg;
    }

}
