/*
 * Holds an optional java.sql.Time under a name and writes it to a GMessage: the name if requested,
 * then either a single null-marker byte, or a value-marker byte followed by the getTime()
 * milliseconds.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

import java.sql.Time;

/**
 * <p>
 * A time-only field, which represents only the time from <code>java.sql.time</code>.
 * </p>
 */
public class NTimeOnlyField extends NField<Time> {
    public NTimeOnlyField(String name,Time value) {
        super(name,value);
    }

    public Time getTime(Time valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public Time getTime() {
        // Returns null when unset, unlike the overload that takes a default.
        return value;
    }

    @Override
    public GMessage writeTo(GMessage msg,NEncoding encoding,boolean includeTagName) {
        if (includeTagName)
           writeName(msg);

        if (value == null) {
            msg.write((byte)16);
        }
        else {
            msg.write((byte)15);
            msg.write(getTime().getTime());
        }

        return msg;
    }
}
