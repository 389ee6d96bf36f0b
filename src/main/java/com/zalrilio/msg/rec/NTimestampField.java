/*
 * Holds an optional java.sql.Timestamp under a name and writes it to a GMessage: the name if
 * requested, then either a null-marker byte, or a value-marker byte followed by the milliseconds.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

import java.sql.Timestamp;

/**
 * <p>
 * A timestamp field. It holds a <code>java.sql.Timestamp</code>.
 * </p>
 */
public class NTimestampField extends NField<Timestamp> {
    public NTimestampField(String name,Timestamp value) {
        super(name,value);
    }

    public Timestamp getTimestamp(Timestamp valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public Timestamp getTimestamp() {
        return value;
    }

    @Override
    public GMessage writeTo(GMessage msg,NEncoding encoding,boolean includeTagName) {
        if (includeTagName)
           writeName(msg);

        if (value == null) {
            msg.write((byte)12);
        }
        else {
            msg.write((byte)11);
            // Timestamp.getTime() keeps only whole milliseconds, so any finer nanoseconds are not
            // written.
            msg.write(getTimestamp().getTime());
        }

        return msg;
    }
}
