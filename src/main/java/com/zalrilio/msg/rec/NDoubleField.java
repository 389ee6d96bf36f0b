/*
 * Holds a nullable Double and writes marker 20 when null, or marker 19 followed by its IEEE 754
 * bits as a long.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;

public class NDoubleField extends NField<Double> {

    public NDoubleField(String tag, Double value) {
        super(tag, value);
    }

    public double getDouble(double valueIfNull) {
        return (value != null ? value.doubleValue() : valueIfNull);
    }

    public double getDouble() {
        return value.doubleValue();
    }

    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean write_tag) {
        if (write_tag) {
            writeName(msg);
        }
        if (value == null) {
            msg.write((byte) 20);
        } else {
            msg.write((byte) 19);
            // doubleToLongBits turns every NaN into one canonical bit pattern, so distinct NaN
            // payloads are not kept.
            msg.write(Double.doubleToLongBits(getDouble()));
        }
        return msg;
    }
}
