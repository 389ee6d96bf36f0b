/*
 * Holds a nullable java.sql.Date and writes marker 14 when null, or marker 13 followed by its
 * getTime() millisecond count as a long.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

import java.sql.Date;

/**
 * Date only, based on java.sql.Date
 * value: number of milliseconds since Jan 1, 1970 GMT
 */
public class NDateOnlyField extends NField<Date> {

    public NDateOnlyField(String tag, Date value) {
        super(tag, value);
    }

    public Date getDate(Date valueIfNull) {
        return (value != null ? value : valueIfNull);
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it also changes this field.
     */
    public Date getDate() {
        return value;
    }

    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean write_tag) {
        if (write_tag) {
            writeName(msg);
        }
        if (value == null) {
            msg.write((byte) 14);
        } else {
            msg.write((byte) 13);
            // getTime keeps whatever time of day the Date holds; nothing here strips it to
            // midnight.
            msg.write(getDate().getTime());
        }
        return msg;
    }
}
