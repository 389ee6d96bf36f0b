package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

/**
 * int field
 */
public class TIntField extends TField<Integer> {

    /**
     * Creates an instance
     *
     * @param tag the tag of this field
     * @param value the value of this field
     */
    public TIntField(int tag, Integer value) {
        super(tag, value);
    }

    /**
     * @param valueIfNull the int value to return if the int value of this field
     * is <code>null</code>
     * @return int value of this field, or <code>valueIfNull</code> if the int
     * value of this field is <code>null</code>
     */
    public int getInt(int valueIfNull) {
        return (this.value != null ? this.value : valueIfNull);
    }

    /**
     * @return int value of this field
     */
    public int getInt() {
        // This throws NullPointerException when the value is null, so check wasNull or use the
        // overload.
        return this.value.intValue();
    }

    @Override
    public GMessage writeTo(GMessage msg, TEncoding encoding, boolean writeTag) {
        if (writeTag) {
            msg.write(this.tag);
        }
        // Code 8 means null and carries no payload, which matches readFrom.
        if (this.value == null) {
            msg.write((byte) 8);
        } else {
            // readFrom advances 4 bytes after code 7, so the int that follows must be written in
            // full.
            msg.write((byte) 7);
            msg.write(getInt());
        }
        return msg;
    }

}
