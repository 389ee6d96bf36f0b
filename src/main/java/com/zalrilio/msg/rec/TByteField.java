/*
 * Holds an optional Byte under an int tag and writes the tag if requested, then a null-marker
 * byte, or a value-marker byte followed by the byte itself.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

/**
 * <p>
 * A byte field.
 * </p>
 */
public class TByteField extends TField<Byte> {
    public TByteField(int tag,Byte value) {
        super(tag,value);
    }

    public byte getByte(byte valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public byte getByte() {
        // Unboxing throws NullPointerException on a null value, so writeTo calls this only after
        // checking for null.
        return value;
    }

    @Override
	public GMessage writeTo(GMessage msg,TEncoding encoding,boolean includeTagName) {
        if (includeTagName)
            msg.write(tag);

        if (value == null) {
            msg.write((byte)4);
        }
        else {
            msg.write((byte)3);
            msg.write(getByte());
        }

        return msg;
    }
}
