package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

/**
 * long field
 */
public class TLongField extends TField<Long> {

    /**
     * Creates an instance
     *
     * @param tag the tag of this field
     * @param value the value of this field
     */
    public TLongField(int tag, Long value) {
        super(tag, value);
    }

    /**
     * @param valueIfNull the long value to return if the long value of this
     * field is <code>null</code>
     * @return long value of this field, or <code>valueIfNull</code> if the long
     * value of this field is <code>null</code>
     */
    public long getLong(long valueIfNull) {
        return (this.value != null ? this.value : valueIfNull);
    }

    /**
     * @return long value of this field
     */
    public long getLong() {
        // This throws NullPointerException when the value is null, so check wasNull or use the
        // overload.
        return this.value.longValue();
    }

    @Override
    public GMessage writeTo(GMessage msg, TEncoding encoding, boolean writeTag) {
        if (writeTag) {
            msg.write(this.tag);
        }
        // Code 10 means null and carries no payload, which matches readFrom.
        if (this.value == null) {
            msg.write((byte) 10);
        } else {
            // readFrom advances 8 bytes after code 9, so the long that follows must be written in
            // full.
            msg.write((byte) 9);
            msg.write(getLong());
        }
        return msg;
    }

}
