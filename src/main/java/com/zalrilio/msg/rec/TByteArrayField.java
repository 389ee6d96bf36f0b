package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.QuickByteBuffer;

import java.io.IOException;

/**
 * <p>
 * A byte array field.
 * </p>
 */
public class TByteArrayField extends TField<byte[]> {
    public TByteArrayField(int tag,byte[] value) {
        super(tag,value);
    }

    public byte[] getByteArray(byte[] valueIfNull) {
        return value!=null ? value : valueIfNull;
    }

    public byte[] getByteArray() {
        return value;
    }

    /**
     * Runs the byte array stored in this field through {@link QuickByteBuffer#decompress} into a new
     * {@link QuickByteBuffer}. This does NOT change the data held by this field.
     * @return quick byte buffer containing the processed data.
     * @throws IOException Thrown if there was an issue processing the data.
     */
    public QuickByteBuffer getDecompByteArray() throws IOException {
        // The initial capacity is twice the source plus one, so 10 bytes gives 21. A null value
        // throws NullPointerException.
        return getDecompByteArray(new QuickByteBuffer(value.length*2+1));
    }
    
    /**
     * Runs the byte array stored in this field through {@link QuickByteBuffer#decompress} into the
     * given buffer. This does NOT change the data held by this field.
     * @param resultBuff buffer receiving the processed data.
     * @return quick byte buffer containing the processed data.
     * @throws IOException Thrown if there was an issue processing the data.
     */
    public QuickByteBuffer getDecompByteArray(QuickByteBuffer resultBuff) throws IOException {
        // Wraps the source data of this field.
        QuickByteBuffer srcByteBuff = new QuickByteBuffer(value,value.length,true);

        // Use the buffer returned by decompress, which need not be the argument passed in.
        resultBuff = QuickByteBuffer.decompress(srcByteBuff,resultBuff);

        return resultBuff;
    }

    @Override
	public GMessage writeTo(GMessage msg,TEncoding encoding,boolean includeTagName) {
        if (includeTagName)
            msg.write(tag);

        // Null is written as marker 50 with length 0, which is the same bytes as an empty array.
        if (value == null) {
            msg.write((byte)50);
            msg.write((byte)0);
        }
        else {
            // The width of the length prefix follows the size. Up to 127 uses marker 50 and one
            // byte, up to 32767 uses 51 and a short, and larger uses 52 and an int. For example,
            // 200 bytes gives 51 and then 200 as a short.
            if (value.length<=127) {
                msg.write((byte)50);
                msg.write((byte)value.length);
            }
            else
            if (value.length<=32767) {
                msg.write((byte)51);
                msg.write((short)value.length);
            }
            else {
                msg.write((byte)52);
                msg.write(value.length);
            }

            msg.write(value,0,value.length);
        }

        return msg;
    }
}
