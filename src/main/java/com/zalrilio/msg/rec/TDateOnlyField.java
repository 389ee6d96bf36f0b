/*
 * Holds an optional java.sql.Date under an int tag and writes the tag if requested, then a
 * null-marker byte, or a value-marker byte followed by the date's milliseconds.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

import java.sql.Date;

/**
 * <p>
 * A date-only field, which represents only the date portion of a {@link java.util.Date}.
 * </p>
 */
public class TDateOnlyField extends TField<Date> {
    public TDateOnlyField(int tag,Date value) {
        super(tag,value);
    }

    public Date getDate(Date valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public Date getDate() {
        return value;
    }

    @Override
	public GMessage writeTo(GMessage msg,TEncoding encoding,boolean includeTagName) {
        if (includeTagName)
            msg.write(tag);

        if (value == null) {
            msg.write((byte)14);
        }
        else {
            msg.write((byte)13);
            // The full millisecond value is written, including any time-of-day part the Date
            // carries.
            msg.write(getDate().getTime());
        }

        return msg;
    }
}
