/*
 * Extends ByteArrayOutputStream with big-endian writers for short, int, long and variable-width
 * integers, fixed-width space-padded ASCII text, and static readers that decode the same layouts
 * from any byte array at an offset. It works directly on the inherited buf and count:
 * toByteArrayShare hands out the backing array without copying, setSize and shiftLeft move count,
 * and ensureCapacity grows the array to exactly the size asked for. compress and decompress run
 * GZIP from one instance into another, and decompress reads straight into the result's backing
 * array and then advances its size.
 */
package com.zalrilio.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class QuickByteBuffer extends ByteArrayOutputStream {

    public QuickByteBuffer(int size) {
        super(size);
    }

    /**
     * When share is true the caller's array becomes the backing array, so writes through either
     * side are seen by the other; otherwise only the first count bytes are copied and capacity
     * equals count. The assert is only checked when assertions are enabled.
     */
    public QuickByteBuffer(byte buff[], int count, boolean share) {
        super();

        assert buff.length >= count;
        this.count = count;

        if (share) {
            this.buf = buff;
        } else {
            this.buf = new byte[this.count];
            if (count > 0) {
                System.arraycopy(buff, 0, this.buf, 0, this.count);
            }
        }
    }

    /**
     * Writes the high byte first, then the low byte; for example 0x1234 gives 0x12 then 0x34.
     */
    public void writeShort(short v) {
        int shift;
        byte n;

        for (int i = 2; i > 0; i--) {
            shift = (i - 1) * 8;
            n = (byte) ((v >>> shift) & 0xff);
            writeQuick(n);
        }
    }

    public void writeLong(long v) {
        int shift;
        byte n;

        for (int i = 8; i > 0; i--) {
            shift = (i - 1) * 8;
            // The cast to byte keeps only the low 8 bits, so no mask is needed here.
            n = (byte) ((v >>> shift));
            writeQuick(n);
        }
    }

    public void writeInt(int v) {
        int shift;
        byte n;

        for (int i = 4; i > 0; i--) {
            shift = (i - 1) * 8;
            n = (byte) ((v >>> shift) & 0xff);
            writeQuick(n);
        }
    }

    /**
     * Overwrites four bytes at index, most significant first, without changing count or growing
     * the array, so index through index+3 must already lie inside buf.
     */
    public void writeIntAtIndex(int index, int v) {
        int shift;
        byte n;

        int counter = 0;
        for (int i = 4; i > 0; i--) {
            shift = (i - 1) * 8;
            n = (byte) ((v >>> shift) & 0xff);
            buf[index + counter] = n;
            counter++;
        }
    }

    /**
     * Writes the low length bytes of v, most significant first; for example v=0x0102 with length 3
     * writes 0x00, 0x01, 0x02.
     */
    public void writeBytes(int v, int length) {
        int shift;
        byte n;

        for (int i = length; i > 0; i--) {
            shift = (i - 1) * 8;
            n = (byte) ((v >>> shift) & 0xff);
            writeQuick(n);
        }
    }

    /**
     * Each char is cast to a byte, keeping only its low 8 bits; for example "AB" with length 5
     * writes three spaces, then 0x41 and 0x42. A string longer than length throws before anything
     * is written.
     */
    public void writeAsciiString(String s, int length) {
        final int strLen = s.length();
        if (strLen > length) {
            throw new ArrayIndexOutOfBoundsException("String length: " + strLen + ", greather then input size: " + length);
        }

        // left-pad with spaces up to the fixed length
        int extraSpaces = length - strLen;
        for (int i = extraSpaces; i > 0; i--) {
            write((byte) 32);
        }

        for (int i = 0; i < strLen; ++i) {
            writeQuick((byte) s.charAt(i));
        }
    }

    /**
     * Grows the array only when it is full, and then only to count+1, because ensureCapacity
     * allocates exactly the minimum it is given.
     */
    public void writeQuick(int b) {
        int newcount = count + 1;
        ensureCapacity(newcount);
        buf[count] = (byte) b;
        count = newcount;
    }

    /**
     * Reverses writeInt: the four bytes from offset are masked to unsigned and joined, most
     * significant first.
     */
    public static int byteArrayToInt(byte[] b, int offset) {
        return (b[0 + offset] & 0xff) << 24 | (b[1 + offset] & 0xff) << 16
                | (b[2 + offset] & 0xff) << 8 | (b[3 + offset] & 0xff);
    }

    public static short byteArrayToShort(byte[] b, int offset) {
        int shortValue;
        shortValue = (b[0 + offset] & 0xff) << 8 | (b[1 + offset] & 0xff);
        return (short) shortValue;
    }

    public static long byteArrayToLong(byte[] b, int offset) {
        // The first byte is not masked because its sign-extended high bits are shifted past bit 63
        // by the 56-bit shift; the last three terms are non-negative ints that widen to long
        // unchanged.
        return (long) b[0 + offset] << 56
                | (long) (b[1 + offset] & 0xff) << 48
                | (long) (b[2 + offset] & 0xff) << 40
                | (long) (b[3 + offset] & 0xff) << 32
                | (long) (b[4 + offset] & 0xff) << 24
                | (b[5 + offset] & 0xff) << 16
                | (b[6 + offset] & 0xff) << 8
                | (b[7 + offset] & 0xff);
    }

    /**
     * ISO-8859-1 maps each byte to one char, and trim removes the padding spaces that
     * writeAsciiString adds. That charset must be present on every Java platform, so the null
     * return is not reached in practice.
     */
    public static String byteArrayToAsciiString(byte[] data, int offset, int length) {
        String t = null;
        try {
            t = new String(data, offset, length, "ISO-8859-1").trim();
        } catch (UnsupportedEncodingException ex) {
        }
        return t;
    }

    /**
     * Same decoding as byteArrayToAsciiString but keeps leading and trailing spaces.
     */
    public static String byteArrayToAsciiStringWithSpacing(byte[] data, int offset, int length) {
        String t = null;
        try {
            t = new String(data, offset, length, "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
        }
        return t;
    }

    public static String byteArrayToString(byte data[], int offset, int length, Charset charset, boolean trimResult) throws UnsupportedEncodingException {
        // Decoding by charset name throws UnsupportedEncodingException if the name is not
        // recognised.
        String t = new String(data, offset, length, charset.name());
        if (trimResult) {
            t = t.trim();
        }
        return t;
    }

    /**
     * Returns the live backing array; only the first size() bytes are valid, and a later growth
     * replaces the array, so earlier references go stale.
     */
    public byte[] toByteArrayShare() {
        return this.buf;
    }

    /**
     * Copies from buf by offset alone, without checking count, so bytes past size() can be copied.
     */
    public byte[] cloneByteArray(int offset, int length) {
        byte[] b = new byte[length];
        if (length > 0) {
            System.arraycopy(buf, offset, b, 0, length);
        }
        return b;
    }

    public int capacity() {
        return buf.length;
    }

    /**
     * Allocates exactly minCapacity and copies only the count valid bytes into it.
     */
    public void ensureCapacity(int minCapacity) {
        if (buf.length < minCapacity) {
            byte buf[];
            buf = new byte[minCapacity];
            if (count > 0) {
                System.arraycopy(this.buf, 0, buf, 0, count);
            }
            this.buf = buf;
        }
    }

    /**
     * Drops the first offset bytes by moving the rest down; for example count 10 and offset 3
     * moves bytes 3 to 9 into 0 to 6 and leaves count at 7.
     */
    public void shiftLeft(int offset) {
        if (offset > count) {
            throw new ArrayIndexOutOfBoundsException("Invalid shift left, offset (" + offset + ") exceed size (" + count + ")");
        }

        for (int i = 0; i < count - offset; ++i) {
            buf[i] = buf[i + offset];
        }
        count -= offset;
    }

    /**
     * Sets count without clearing or checking content; decompress uses it after gzip has written
     * bytes into the backing array directly.
     */
    public void setSize(int size) {
        assert size <= buf.length;
        count = size;
    }

    public QuickByteBuffer compress() throws IOException {
        return QuickByteBuffer.compress(this);
    }

    public static QuickByteBuffer compress(QuickByteBuffer nonCompressBuff) throws IOException {
        return QuickByteBuffer.compress(nonCompressBuff, new QuickByteBuffer(nonCompressBuff.size()));
    }

    /**
     * reset keeps the array but sets count to 0; the GZIP trailer is written only by close, so the
     * result is complete only after that call.
     */
    public static QuickByteBuffer compress(QuickByteBuffer nonCompressBuff, QuickByteBuffer resultBuff) throws IOException {
        resultBuff.reset();

        GZIPOutputStream gzip = new GZIPOutputStream(resultBuff);

        gzip.write(nonCompressBuff.toByteArrayShare(), 0, nonCompressBuff.size());
        gzip.close();

        return resultBuff;
    }

    public QuickByteBuffer decompress() throws IOException {
        return QuickByteBuffer.decompress(this);
    }

    public static QuickByteBuffer decompress(QuickByteBuffer compressedBuff) throws IOException {
        return QuickByteBuffer.decompress(compressedBuff, new QuickByteBuffer(compressedBuff.size() * 2 + 1));
    }

    /**
     * Starts at twice the compressed size plus one; whenever the result is full it grows by the
     * compressed size, gzip fills the free tail, and size advances by the bytes read until read
     * returns -1. For 100 compressed bytes, capacity runs 201, then 301, 401 and so on.
     */
    public static QuickByteBuffer decompress(QuickByteBuffer compressedBuff, QuickByteBuffer resultBuff) throws IOException {
        int ret;
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressedBuff.toByteArrayShare(), 0, compressedBuff.size()));
        resultBuff.reset();
        resultBuff.ensureCapacity(compressedBuff.size() * 2 + 1);
        while (true) {
            if (resultBuff.size() == resultBuff.capacity()) {
                resultBuff.ensureCapacity(resultBuff.size() + compressedBuff.size());
            }
            ret = gzip.read(resultBuff.toByteArrayShare(), resultBuff.size(), (resultBuff.capacity() - resultBuff.size()));
            if (ret == -1) {
                break;
            }
            resultBuff.setSize(resultBuff.size() + ret);
        }
        gzip.close();
        return resultBuff;
    }
}
