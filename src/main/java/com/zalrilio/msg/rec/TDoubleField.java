/*
 * Holds an optional Double under an int tag and writes the tag if requested, then a null-marker
 * byte, or a value-marker byte followed by the double's bits as a long.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

/**
 * <p>
 * A double field.
 * </p>
 */
public class TDoubleField extends TField<Double> {
    public TDoubleField(int tag,Double value) {
        super(tag,value);
    }

    public double getDouble(double valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public double getDouble() {
        // Unboxing throws NullPointerException on a null value; writeTo calls this only after its
        // null check.
        return value;
    }

    @Override
	public GMessage writeTo(GMessage msg,TEncoding encoding,boolean includeTagName) {
        if (includeTagName)
            msg.write(tag);

        if (value == null) {
            msg.write((byte)20);
        }
        else {
            msg.write((byte)19);
            // doubleToLongBits folds every NaN into one canonical bit pattern, so a NaN's payload
            // bits are not kept.
            msg.write(Double.doubleToLongBits(getDouble()));
        }

        return msg;
    }
}
