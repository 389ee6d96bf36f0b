/*
 * Holds a nullable byte array and writes it as a marker byte, a length and the raw bytes, where
 * the marker picks how wide the length is; it can also GZIP-decompress the stored bytes into a
 * QuickByteBuffer.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.QuickByteBuffer;

import java.io.IOException;

public class NByteArrayField extends NField<byte[]> {

    public NByteArrayField(String tag, byte[] value) {
        super(tag, value);
    }

    public byte[] getByteArray(byte[] defaultBytes) {
        return (value != null) ? value : defaultBytes;
    }

    public byte[] getByteArray() {
        return value;
    }

    public QuickByteBuffer getDecompByteArray() throws IOException {
        return getDecompByteArray(new QuickByteBuffer(value.length * 2 + 1));
    }

    /**
     * Wraps value with share set to true, so decompression reads the stored array without copying
     * it; a null value throws NullPointerException here.
     */
    public QuickByteBuffer getDecompByteArray(QuickByteBuffer resultBuff) throws IOException {
        return QuickByteBuffer.decompress(new QuickByteBuffer(value, value.length, true), resultBuff);
    }

    @Override
    public GMessage writeTo(GMessage msg, NEncoding encoding, boolean write_tag) {
        if (write_tag) {
            writeName(msg);
        }
        // A null array is written the same way as an empty one, marker 50 with length 0, so the
        // two cannot be told apart when read back.
        if (value == null) {
            //no bytes
            msg.write((byte) 50);
            msg.write((byte) 0);
        } else {
            // For example a 200-byte array exceeds 127, so it gets marker 51 and a short length;
            // one of 40000 bytes exceeds 32767 and gets marker 52 with an int length.
            if (value.length <= Byte.MAX_VALUE) {
                //tiny array
                msg.write((byte) 50);
                msg.write((byte) value.length);
            } else if (value.length <= Short.MAX_VALUE) {
                //short array
                msg.write((byte) 51);
                msg.write((short) value.length);
            } else {
                //regular array
                msg.write((byte) 52);
                msg.write(value.length);
            }

            msg.write(value, 0, value.length);
        }
        return msg;
    }
}
