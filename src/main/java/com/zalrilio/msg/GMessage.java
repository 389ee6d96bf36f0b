package com.zalrilio.msg;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 *
 * <pre>
 * spec
 * byte0: 0000 0000  length bit 0000 CRC, Compressed, for long message
 * byte1-4: if long message, else byte1-2, message length
 * byte5: if long && withHeader, else byte3 ... User header
 * byte6: if long && withHeader, else byte4 ... CRC byte if withCRC is true
 * byte[ ]: payload
 *
 * </pre>
 *
 */
public class GMessage {

    private static final byte BIT_MSG_LEN = 0x01;
    private static final byte BIT_COMPRESSED = 0x02;
    private static final byte BIT_CRC = 0x04;
    private static final byte BIT_HEADER = 0x08;

    private boolean longMsg;
    private boolean compressed;
    private boolean withCRC;
    private boolean withHeader;

    private byte msgType;
    private int msgSize = -1;
    private int widx = 0;
    private byte[] bBuff;
    private int nonPayloadSize; // Basically 3 + (longMsg?2:0) + (withCRC?1:0) + (withHeader?1:0)
    private int defaultSize;
    private int keepSize;
    private int incrementSize;

    public GMessage(int defaultSize, int incrementSize, int keepSize) {
        this.defaultSize = defaultSize;
        this.incrementSize = incrementSize;
        this.keepSize = keepSize;
    }

    public GMessage(boolean longMsg, boolean compressed, boolean withCRC, boolean withHeader, int defaultSize, int incrementSize, int keepSize) {
        this.longMsg = longMsg;
        this.compressed = compressed;
        this.withCRC = withCRC;
        this.withHeader = withHeader;
        msgType = 0;
        if (longMsg) {
            msgType |= BIT_MSG_LEN;
        }
        if (compressed) {
            msgType |= BIT_COMPRESSED;
        }
        if (withCRC) {
            msgType |= BIT_CRC;
        }
        if (withHeader) {
            msgType |= BIT_HEADER;
        }
        this.defaultSize = defaultSize;
        this.incrementSize = incrementSize;
        this.keepSize = keepSize;
        initNonPayloadSize();
        reset();
        if (defaultSize <= widx) {
            throw new IllegalStateException("Default size is too small! " + defaultSize);
        }
    }

    /**
     * Parse data into message, app might need to call {@link #getMessageSize()} to find out the end of the message, if
     * there are remaining data
     *
     * @param buff
     * @param length
     * @return true if got message, false, otherwise
     * @throws MessageException
     */
    public boolean parse(byte[] buff, int length) throws MessageException {
        boolean result = false;
        if (length > buff.length) {
            throw new MessageException("Pass in bytes shorter (" + buff.length + ") than length " + length);
        }
        if (length < 1) {
            throw new MessageException("There must at least one byte for parsing! Caller must ensure length >= 1!");
        }
        bBuff = buff;
        msgType = bBuff[0];
        longMsg = (msgType & BIT_MSG_LEN) == BIT_MSG_LEN;
        compressed = (msgType & BIT_COMPRESSED) == BIT_COMPRESSED;
        withCRC = (msgType & BIT_CRC) == BIT_CRC;
        withHeader = (msgType & BIT_HEADER) == BIT_HEADER;

        int checkMsgType = msgType;
        if ((checkMsgType & 0xf0) != 0) {
            throw new MessageException("Unkown message type " + msgType + ", last four bits should be zero!");
        }

        if ((longMsg && length >= 5) || (!longMsg && length >= 3)) {
            initNonPayloadSize();
            widx = nonPayloadSize;
            if (longMsg) {
                msgSize = QuickByteBuffer.byteArrayToInt(bBuff, 1);
            } else {
                msgSize = QuickByteBuffer.byteArrayToShort(bBuff, 1);
            }
            if (length >= msgSize) {
                if (msgSize < nonPayloadSize) {
                    throw new MessageException("Message size error: " + msgSize + ", message size should be larger than nonPayloadSize: " + nonPayloadSize);
                }
                if (!checkCRC()) {
                    throw new MessageException("CRC error");
                }
                result = true;
            }
        }
        return result;
    }

    /**
     *
     * @return true if {@link #withCRC} is false or {@link #withCRC} is true and CRC matches
     */
    public boolean checkCRC() {
        boolean valid = true;
        if (withCRC) {
            int crc = 0;
            int messageSize = getMessageSize();
            for (int i = nonPayloadSize; i < messageSize; i++) {
                crc ^= bBuff[i];
            }
            if (bBuff[nonPayloadSize - 1] != (byte) crc) {
                valid = false;
            }
        }
        return valid;
    }

    private void initNonPayloadSize() {
        nonPayloadSize = 3;
        if (longMsg) {
            nonPayloadSize += 2;
        }
        if (withHeader) {
            nonPayloadSize++;
        }
        if (withCRC) {
            nonPayloadSize++;
        }
    }

    public void reset() {
        if (bBuff == null || bBuff.length > keepSize) {
            bBuff = new byte[defaultSize];
        }
        widx = nonPayloadSize;
        msgSize = -1;
    }

    public boolean isLongMsg() {
        return longMsg;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
        if (compressed) {
            msgType |= BIT_COMPRESSED;
        } else {
            msgType &= ~BIT_COMPRESSED;
        }

    }

    public boolean isWithCRC() {
        return withCRC;
    }

    /**
     *
     * @return if withHeader is true
     */
    public boolean isWithHeader() {
        return withHeader;
    }

    /**
     * 
     * @return message size, value of msgSize if it is being parsed from byte[] data,
     * or number of bytes if it is being packed
     */
    public int getMessageSize() {
        return msgSize == -1 ? widx : msgSize;
    }

    /**
     *
     * @return current write pointer
     */
    public int getWriteIndex() {
        return widx;
    }

    /**
     * @return a copy of payload data
     */
    public byte[] getPayload() {
        int payloadSize = getPayloadSize();
        if (payloadSize <= 0) {
            return new byte[0];
        }
        return fillByPayload(new byte[payloadSize], 0, payloadSize);
    }

    /**
     * This method will determine number of bytes to copy by {@link #getPayloadSize() }
     * 
     * @param buff where the data will be stored
     * @param offset start position where it is to be written to buff
     * @return buff
     */
    public byte[] fillByPayload(byte[] buff, int offset) {
        return fillByPayload(buff, offset, getPayloadSize());
    }

    /**
     * This method requires caller to be aware of the payload size before calling.
     * 
     * @param buff where the data will be stored
     * @param offset start position where it is to be written to buff
     * @param length length of data to copy
     * @return buff
     */
    public byte[] fillByPayload(byte[] buff, int offset, int length) {
        System.arraycopy(bBuff, nonPayloadSize, buff, offset, length);
        return buff;
    }

    /**
     * @return the length of the payload
     */
    public int getPayloadSize() {
        return getMessageSize() - nonPayloadSize;
    }

    /**
     *
     * @return the max length of the payload
     */
    public int getPayloadCapacity() {
        return bBuff.length - nonPayloadSize;
    }

    /**
     *
     * @return number of remaining bytes available for writing
     */
    public int getPayloadRemainWriteCapacity() {
        return bBuff.length - widx;
    }

    /**
     *
     * @return the size of the non payload size
     */
    public int getNonPayloadSize() {
        return nonPayloadSize;
    }

    /**
     *
     * @return getNonPayloadSize() basically
     */
    public int getPayloadStartIndex() {
        return nonPayloadSize;
    }

    /**
     * @return header value, valid only if {@link #isWithHeader() } is true, throws {@link MessageException} otherwise.
     * @throws MessageException when withHeader is false
     */
    public byte getHeader() throws MessageException {
        if (!withHeader) {
            throw new MessageException("Message didn't has header!");
        } else {
            return longMsg ? bBuff[5] : bBuff[3];
        }
    }

    /**
     * @param header to be set to the header field, see {@link #getHeader() }
     * @throws MessageException when withHeader is false
     */
    public void setHeader(byte header) throws MessageException {
        if (!withHeader) {
            throw new MessageException("Message didn't has header!");
        } else {
            if (longMsg) {
                bBuff[5] = header;
            } else {
                bBuff[3] = header;
            }
        }
    }

    /**
     *
     * @param share true if want to share underlying array for efficiency
     * @return wrapped byte array that represents the message.
     */
    public byte[] toByteArray(boolean share) {
        byte[] newBuff;
        if (share) {
            newBuff = bBuff;
        } else {
            int len = getMessageSize();
            newBuff = new byte[len];
            System.arraycopy(bBuff, 0, newBuff, 0, len);
        }
        return newBuff;
    }

    public void pack() {
        msgSize = widx;
        if (withCRC) {
            int crc = 0;
            for (int i = nonPayloadSize; i < widx; i++) {
                crc ^= bBuff[i];
            }
            bBuff[nonPayloadSize - 1] = (byte) crc;
        }

        bBuff[0] = msgType;

        int msgSize = getMessageSize();
        if (longMsg) {
            bBuff[1] = (byte) ((msgSize >>> 24) & 0xff);
            bBuff[2] = (byte) ((msgSize >>> 16) & 0xff);
            bBuff[3] = (byte) ((msgSize >>> 8) & 0xff);
            bBuff[4] = (byte) ((msgSize >>> 0) & 0xff);
        } else {
            bBuff[1] = (byte) ((msgSize >>> 8) & 0xff);
            bBuff[2] = (byte) ((msgSize >>> 0) & 0xff);
        }
    }

    public GMessage write(byte data) {
        if (widx == bBuff.length) {
            ensureCapacity(bBuff.length + incrementSize);
        }
        bBuff[widx] = data;
        widx++;
        return this;
    }

    public GMessage write(short data) {
        for (int j = 2; j > 0; j--) {
            byte b = (byte) ((data >>> ((j - 1) * 8)) & 0xff);
            write(b);
        }
        return this;
    }

    public GMessage write(int data) {
        return write(data, 4);
    }

    public GMessage write(long data) {
        return write(data, 8);
    }

    /**
     *
     * @param data
     * @param length max length to be 4
     * @return the Message
     */
    public GMessage write(int data, int length) {
        for (int j = length; j > 0; j--) {
            byte b = (byte) ((data >>> (((j - 1) * 8))) & 0xff);
            write(b);
        }
        return this;
    }

    public GMessage write(long data, int length) {
        for (int j = length; j > 0; j--) {
            byte b = (byte) (data >>> (((j - 1) * 8)));
            write(b);
        }
        return this;
    }

    /**
     *
     * @param buff the data to be written to the message
     * @param offset start position in buff to copy from
     * @param length length of data to copy
     * @return the Message
     */
    public GMessage write(byte[] buff, int offset, int length) {
        if (length > getPayloadRemainWriteCapacity()) {
            ensureCapacity(widx + length);
        }
        System.arraycopy(buff, offset, bBuff, widx, length);
        widx += length;
        return this;
    }

    public GMessage write(String data, Charset cs) throws MessageException {
        try {
            byte[] bytes = data.getBytes(cs.name());
            write(bytes, 0, bytes.length);
            return this;
        } catch (UnsupportedEncodingException ex) {
            throw new MessageException(ex.getMessage());
        }
    }

    /**
     *
     * @param data the string to be written to the message
     * @param cs character set to use
     * @param fixedLength space to allocate for writing to the message
     * @return the Message
     * @throws MessageException
     */
    public GMessage writeFixed(String data, Charset cs, int fixedLength) throws MessageException {
        try {
            byte[] bytes = data.getBytes(cs.name());
            if (bytes.length > fixedLength) {
                throw new ArrayIndexOutOfBoundsException("String to be written longer (" + bytes.length + ") than fixed length: " + fixedLength);
            }
            write(bytes, 0, bytes.length);
            int remain = fixedLength - bytes.length;
            for (int i = 0; i < remain; i++) {
                write((byte) 0);
            }
            return this;
        } catch (UnsupportedEncodingException ex) {
            throw new MessageException(ex.getMessage());
        }
    }

    public void ensureCapacity(int capacity) {
        if (capacity > bBuff.length) {
            byte[] newBuff = (new byte[capacity]);
            System.arraycopy(bBuff, 0, newBuff, 0, bBuff.length);
            bBuff = newBuff;
        }
    }

    public byte[] getByteArray(int length) {
        byte[] bytearray = new byte[length];
        System.arraycopy(bBuff, msgSize - length, bytearray, 0, length);
        return bytearray;
    }

    public void syncMsgSize() {
        widx = msgSize;
    }

    public void reduceWidx(int length) {
        widx -= length;
    }

    public void reduceMsgSize(int length) {
        msgSize -= length;
    }
}
