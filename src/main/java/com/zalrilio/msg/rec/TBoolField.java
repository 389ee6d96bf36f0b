/*
 * Holds an optional Boolean under an int tag and writes it as the tag if requested, then a
 * null-marker byte, or a value-marker byte and one data byte.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

/**
 * <p>
 * A boolean field.
 * </p>
 */
public class TBoolField extends TField<Boolean> {
    public TBoolField(int tag,Boolean value) {
        super(tag,value);
    }

    public boolean getBoolean(boolean valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public boolean getBoolean() {
        // Unboxing throws NullPointerException when the value is null, so writeTo calls this only
        // after its null check.
        return value;
    }

    @Override
	public GMessage writeTo(GMessage msg,TEncoding encoding,boolean includeTagName) {
        if (includeTagName)
            msg.write(tag);

        if (value == null) {
            msg.write((byte)2);
        }
        else {
            msg.write((byte)1);
            // True is written as 1 and false as 0.
            msg.write((byte)(getBoolean() ? 1 : 0));
        }

        return msg;
    }
}
