package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

/**
 * float field
 */
public class TFloatField extends TField<Float> {

    /**
     * Creates an instance
     *
     * @param tag the tag of this field
     * @param value the value of this field
     */
    public TFloatField(int tag, Float value) {
        super(tag, value);
    }

    /**
     * @param valueIfNull the float value to return if the float value of this
     * field is <code>null</code>
     * @return float value of this field, or <code>valueIfNull</code> if the
     * float value of this field is <code>null</code>
     */
    public float getFloat(float valueIfNull) {
        // The value is unboxed only after the null check, so a null value returns valueIfNull.
        return (this.value != null ? this.value : valueIfNull);
    }

    /**
     * @return float value of this field
     */
    public float getFloat() {
        // This throws NullPointerException when the value is null, so check wasNull or use the
        // overload.
        return this.value.floatValue();
    }

    @Override
    public GMessage writeTo(GMessage msg, TEncoding encoding, boolean writeTag) {
        // The tag goes before the type code, which matches readFrom when inTag is null.
        if (writeTag) {
            msg.write(this.tag);
        }
        if (this.value == null) {
            msg.write((byte) 18);
        } else {
            // Code 17 is followed by the 4 float bytes, and code 18 means null with no payload.
            // floatToIntBits collapses every NaN to one bit pattern.
            msg.write((byte) 17);
            msg.write(Float.floatToIntBits(getFloat()));
        }
        return msg;
    }

}
