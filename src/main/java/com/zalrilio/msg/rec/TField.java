/*
 * Decodes one tagged, typed message field from bytes into the matching TField subclass, and
 * defines value equality and hashing for fields. The QuickByteBuffer and GMessage readers work out
 * a start index and an exclusive end index, then hand off to the byte-array reader. That reader
 * moves a Cursor past the bytes it used, so a caller that keeps one Cursor can read fields one
 * after another. The layout is an optional 4-byte tag, a 1-byte type code, then a payload whose
 * size depends on the code. Subclasses write the same codes back through writeTo: TIntField writes
 * 7 with four bytes for a value, or 8 alone for null.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Generic message field
 *
 * @param <T> field type
 */
public abstract class TField<T> {

    /**
     * the tag of this field
     */
    protected int tag;

    /**
     * the value of this field
     */
    protected T value;

    /**
     * Creates an instance
     *
     * @param tag the tag of this field
     * @param value the value of this field
     */
    TField(int tag, T value) {
        // The constructor has package access, so only classes in this package can subclass TField.
        this.tag = tag;
        this.value = value;
    }

    /**
     * @return the tag of this field
     */
    public int getTag() {
        return tag;
    }

    /**
     *
     * @return the value of this field
     */
    public T getValue() {
        return value;
    }

    /**
     *
     * @return If the value is <code>null</code>, return <code>true</code>. If
     * the value is not <code>null</code>, return <code>false</code>
     */
    public boolean wasNull() {
        // True for the null type codes, and also for decimal and byte-array fields read with a
        // one-byte length of zero, since readFrom stores null for those.
        return value == null;
    }

    @Override
    public boolean equals(Object obj) {

        // Two fields are equal when their tags match and their values are both null or equal by
        // the value's own equals. The concrete subclass is not compared.
        boolean rv;

        if (obj == this) {
            rv = true;
        } else if (obj instanceof TField) {
            if (this.tag != ((TField) obj).tag) {
                rv = false;
            } else {
                Object v1 = this.value;
                Object v2 = ((TField) obj).value;
                // Both values null counts as equal, so TIntField(5, null) equals TLongField(5,
                // null).
                if (v1 == null && v2 == null) {
                    rv = true;
                } else if (v1 != null && v2 == null) {
                    rv = false;
                } else if (v1 == null && v2 != null) {
                    rv = false;
                } else {
                    rv = v1.equals(v2);
                }
            }
        } else {
            rv = false;
        }

        return rv;

    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal fields share a tag and equal values, so their sums match. For
        // example, tag 5 with a null value hashes to 5.
        return this.tag + (this.value == null ? 0 : this.value.hashCode());
    }

    /**
     * Rejects a negative length, or one that runs past endIdx. Comparing against endIdx - idx
     * instead of computing idx + len keeps a huge length from overflowing int. Example: idx 10,
     * len 6, endIdx 15 gives 6 > 5, so it throws.
     */
    private static void checkLength(int idx, int len, int endIdx) throws MessageException {
        if (len < 0 || len > endIdx - idx) {
            throw new MessageException("Field length " + len + " at index " + idx + " passed payload ending index " + endIdx);
        }
    }

    /**
     * Reads the field from the payload of <code>bytes</code>.
     *
     * @param bytes the array of bytes that holds information about this field
     * @param cur used to return the next reading position in <code>bytes</code>
     * (after this method finishes successfully)
     * @param endIdx limit position for reading in <code>bytes</code> (exclusive)
     * @param inTag tag of this field. If this is <code>null</code>, tag is
     * assumed to be part of <code>bytes</code>
     * @param encoding the encoding used
     * @return instance of <code>TField</code> read from <code>bytes</code>
     * @throws MessageException
     */
    public static TField readFrom(byte[] bytes, Cursor cur, int endIdx, Integer inTag, TEncoding encoding) throws MessageException {

        // Works on a local copy of the position. cur.idx is written only just before a field is
        // built, so after any exception the cursor still points at the start of the field.
        int idx = cur.idx;

        // An empty range, or a cursor already at or past the end, fails before anything is read.
        if (idx >= endIdx) {
            throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
        }

        int tag;
        // A null inTag means the first four bytes are the tag, decoded by
        // QuickByteBuffer.byteArrayToInt. Otherwise the bytes start straight at the type code.
        if (inTag == null) {
            checkLength(idx, 4, endIdx);
            tag = QuickByteBuffer.byteArrayToInt(bytes, idx);
            idx += 4;
        } else {
            tag = inTag;
        }

        TField rv;

        // At least one byte must remain for the type code after the tag.
        if (idx >= endIdx) {
            throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
        }

        // The type code picks both the subclass and the payload size. Within 1 to 20, each odd
        // code carries a value and the next even code stands for null with no payload.
        byte fieldType = bytes[idx];
        idx++;

        // Only UnsupportedEncodingException from the charset-named String constructors is caught
        // here. Other exceptions propagate as they are.
        try {
            switch (fieldType) {
                /*
                 booleanfield
                 */
                case 1:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    // Only the byte 1 reads as true. Every other byte value reads as false.
                    Boolean v_B = (bytes[idx] == 1);

                    cur.idx = idx + 1;
                    rv = new TBoolField(tag, v_B);
                    break;

                case 2:

                    // Null codes use up only the type byte, so the cursor stays just after it.
                    cur.idx = idx;
                    rv = new TBoolField(tag, null);
                    break;

                /*
                 bytefield
                 */
                case 3:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    Byte v_b = bytes[idx];

                    cur.idx = idx + 1;
                    rv = new TByteField(tag, v_b);
                    break;

                case 4:

                    cur.idx = idx;
                    rv = new TByteField(tag, null);
                    break;

                /*
                 shortfield
                 */
                case 5:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 2, endIdx);
                    // Two bytes are decoded by QuickByteBuffer.byteArrayToShort and the cursor
                    // moves past them.
                    Short v_h = QuickByteBuffer.byteArrayToShort(bytes, idx);

                    cur.idx = idx + 2;
                    rv = new TShortField(tag, v_h);
                    break;

                case 6:

                    cur.idx = idx;
                    rv = new TShortField(tag, null);
                    break;

                /*
                 intfield
                 */
                case 7:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 4, endIdx);
                    // An int value takes four bytes, the same width TIntField.writeTo writes after
                    // code 7.
                    Integer v_I = QuickByteBuffer.byteArrayToInt(bytes, idx);

                    cur.idx = idx + 4;
                    rv = new TIntField(tag, v_I);
                    break;

                case 8:

                    cur.idx = idx;
                    rv = new TIntField(tag, null);
                    break;

                /*
                 longfield
                 */
                case 9:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 8, endIdx);
                    // A long value takes eight bytes, the width TLongField.writeTo writes after
                    // code 9.
                    Long v_L = QuickByteBuffer.byteArrayToLong(bytes, idx);

                    cur.idx = idx + 8;
                    rv = new TLongField(tag, v_L);
                    break;

                case 10:

                    cur.idx = idx;
                    rv = new TLongField(tag, null);
                    break;

                /*
                 timestampfield
                 */
                case 11:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 8, endIdx);
                    long v_T = QuickByteBuffer.byteArrayToLong(bytes, idx);

                    cur.idx = idx + 8;
                    // The eight bytes are read as a millisecond count for java.sql.Timestamp.
                    // Codes 13 and 15 below use the same width for Date and Time.
                    rv = new TTimestampField(tag, new Timestamp(v_T));
                    break;

                case 12:

                    cur.idx = idx;
                    rv = new TTimestampField(tag, null);
                    break;

                /*
                 dateonlyfield
                 */
                case 13:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 8, endIdx);
                    long v_D = QuickByteBuffer.byteArrayToLong(bytes, idx);

                    cur.idx = idx + 8;
                    rv = new TDateOnlyField(tag, new Date(v_D));
                    break;

                case 14:

                    cur.idx = idx;
                    rv = new TDateOnlyField(tag, null);
                    break;

                /*
                 timeonlyfield
                 */
                case 15:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 8, endIdx);
                    long v_t = QuickByteBuffer.byteArrayToLong(bytes, idx);

                    cur.idx = idx + 8;
                    rv = new TTimeOnlyField(tag, new Time(v_t));
                    break;

                case 16:

                    cur.idx = idx;
                    rv = new TTimeOnlyField(tag, null);
                    break;

                /*
                 floatfield
                 */
                case 17:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 4, endIdx);
                    int v_F = QuickByteBuffer.byteArrayToInt(bytes, idx);

                    cur.idx = idx + 4;
                    // The int holds the raw IEEE 754 bits written by Float.floatToIntBits in
                    // TFloatField, and intBitsToFloat turns them back into the same float, NaN
                    // patterns included.
                    rv = new TFloatField(tag, new Float(Float.intBitsToFloat(v_F)));
                    break;

                case 18:

                    cur.idx = idx;
                    rv = new TFloatField(tag, null);
                    break;

                /*
                 doublefield
                 */
                case 19:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 8, endIdx);
                    long v_O = QuickByteBuffer.byteArrayToLong(bytes, idx);

                    cur.idx = idx + 8;
                    // Same scheme as floats, with eight bytes turned back by
                    // Double.longBitsToDouble.
                    rv = new TDoubleField(tag, new Double(Double.longBitsToDouble(v_O)));
                    break;

                case 20:

                    cur.idx = idx;
                    rv = new TDoubleField(tag, null);
                    break;

                /*
                 stringfield
                 */
                case 30:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    // The one-byte length is sign-extended. A length byte of 128 to 255 becomes
                    // negative and checkLength rejects it, so this form holds at most 127 bytes.
                    int byteLen_s = bytes[idx];
                    idx++;

                    // A zero length gives an empty string, not null. A null string uses code 33
                    // instead.
                    if (byteLen_s == 0) {
                        cur.idx = idx + byteLen_s;
                        rv = new TStringField(tag, "");
                        break;
                    }

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_s, endIdx);

                    // Strings ask TEncoding for a charset with false and the field tag. Decimals
                    // below pass true, so each tag can be decoded with its own charset.
                    String s_s = new String(bytes, idx, byteLen_s, encoding.getCharsetName(false, tag));

                    cur.idx = idx + byteLen_s;
                    rv = new TStringField(tag, s_s);
                    break;

                case 31:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 2, endIdx);
                    // The two-byte length is signed, so lengths above 32767 read as negative and
                    // fail checkLength.
                    short byteLen_S = QuickByteBuffer.byteArrayToShort(bytes, idx);
                    idx += 2;

                    // There is no zero-length shortcut here. A length of 0 still needs idx to be
                    // below endIdx, so a zero-length value at the very end of the range throws.
                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_S, endIdx);

                    String s_S = new String(bytes, idx, byteLen_S, encoding.getCharsetName(false, tag));

                    // Example with a tag: tag at 0 to 3, code 31 at 4, length 3 at 5 and 6, text
                    // at 7 to 9. The cursor ends at 10.
                    cur.idx = idx + byteLen_S;
                    rv = new TStringField(tag, s_S);
                    break;

                case 32:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 4, endIdx);
                    // A four-byte length may be negative or larger than what is left. checkLength
                    // rejects both before any String is built.
                    int byteLen_i = QuickByteBuffer.byteArrayToInt(bytes, idx);
                    idx += 4;

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_i, endIdx);

                    String s_i = new String(bytes, idx, byteLen_i, encoding.getCharsetName(false, tag));

                    cur.idx = idx + byteLen_i;
                    rv = new TStringField(tag, s_i);
                    break;

                case 33:

                    cur.idx = idx;
                    rv = new TStringField(tag, null);
                    break;

                /*
                 decimalfield
                 */
                case 40:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    int byteLen_D = bytes[idx];
                    idx++;

                    // Unlike strings, a zero one-byte length here stands for a null decimal. There
                    // is no separate null code in the 40 to 42 range.
                    if (byteLen_D == 0) {
                        cur.idx = idx + byteLen_D;
                        rv = new TDecimalField(tag, null);
                        break;
                    }

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_D, endIdx);

                    String d_s = new String(bytes, idx, byteLen_D, encoding.getCharsetName(true, tag));

                    cur.idx = idx + byteLen_D;
                    // The decoded text must be a valid BigDecimal literal. Otherwise BigDecimal
                    // throws NumberFormatException, which is unchecked and is not turned into a
                    // MessageException.
                    rv = new TDecimalField(tag, new BigDecimal(d_s));
                    break;

                case 41:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 2, endIdx);
                    short byteLen_D4 = QuickByteBuffer.byteArrayToShort(bytes, idx);
                    idx += 2;

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_D4, endIdx);

                    String d_s4 = new String(bytes, idx, byteLen_D4, encoding.getCharsetName(true, tag));

                    cur.idx = idx + byteLen_D4;
                    rv = new TDecimalField(tag, new BigDecimal(d_s4));
                    break;

                case 42:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 4, endIdx);
                    int byteLen_D8 = QuickByteBuffer.byteArrayToInt(bytes, idx);
                    idx += 4;

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_D8, endIdx);

                    String d_s8 = new String(bytes, idx, byteLen_D8, encoding.getCharsetName(true, tag));

                    cur.idx = idx + byteLen_D8;
                    rv = new TDecimalField(tag, new BigDecimal(d_s8));
                    break;

                /*
                 byte array field
                 */
                case 50:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    int byteLen_ba = bytes[idx];

                    idx++;

                    // A zero one-byte length gives a null byte array, not an empty one.
                    if (byteLen_ba == 0) {
                        cur.idx = idx + byteLen_ba;
                        rv = new TByteArrayField(tag, null);
                        break;
                    }

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_ba, endIdx);

                    // The payload is copied into a new array, so the field keeps no reference to
                    // the source bytes.
                    byte[] ba = new byte[byteLen_ba];
                    System.arraycopy(bytes, idx, ba, 0, byteLen_ba);

                    cur.idx = idx + byteLen_ba;
                    rv = new TByteArrayField(tag, ba);
                    break;

                case 51:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 2, endIdx);
                    short byteLen_s4 = QuickByteBuffer.byteArrayToShort(bytes, idx);

                    idx += 2;

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_s4, endIdx);

                    // A zero two-byte length is not treated as null and yields an empty array, as
                    // long as the index check above passes.
                    byte[] ba4 = new byte[byteLen_s4];
                    System.arraycopy(bytes, idx, ba4, 0, byteLen_s4);

                    cur.idx = idx + byteLen_s4;
                    rv = new TByteArrayField(tag, ba4);
                    break;

                case 52:

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, 4, endIdx);
                    int byteLen_i8 = QuickByteBuffer.byteArrayToInt(bytes, idx);

                    idx += 4;

                    if (idx >= endIdx) {
                        throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
                    }

                    checkLength(idx, byteLen_i8, endIdx);

                    byte[] ba8 = new byte[byteLen_i8];
                    System.arraycopy(bytes, idx, ba8, 0, byteLen_i8);

                    cur.idx = idx + byteLen_i8;
                    rv = new TByteArrayField(tag, ba8);
                    break;

                default:
                    // Any code outside the listed ones is rejected, including the gaps 21 to 29,
                    // 34 to 39 and 43 to 49. The cursor is left unchanged.
                    throw new MessageException("Unknown field type: " + fieldType);
            }

        } catch (UnsupportedEncodingException ex) {
            // Only the message of the encoding exception is carried over. The original exception
            // is not attached as a cause.
            throw new MessageException(ex.getMessage());
        }

        return rv;
    }

    /**
     * Reads the field from <code>buff</code>.This method uses the default
     * encoding.
     *
     * @param buff buffer that holds information about this field
     * @return instance of <code>TField</code> read from <code>buff</code>
     * @throws MessageException
     */
    public static TField readFrom(QuickByteBuffer buff) throws MessageException {
        // Expects the tag inside the buffer and uses a freshly built TEncoding for charset lookup.
        return readFrom(buff, null, new TEncoding());
    }

    /**
     * Reads the field from <code>buff</code>.
     *
     * @param buff buffer that holds information about this field
     * @param inTag tag of this field. If this is <code>null</code>, tag is
     * assumed to be part of <code>buff</code>
     * @param encoding the encoding used
     * @return instance of <code>TField</code> read from <code>buff</code>
     * @throws MessageException
     */
    public static TField readFrom(QuickByteBuffer buff, Integer inTag, TEncoding encoding) throws MessageException {
        // Reads from index 0 up to buff.size(). The Cursor is made here and then dropped, so the
        // caller cannot see how many bytes were used.
        return readFrom(buff.toByteArrayShare(), new Cursor(0), buff.size(), inTag, encoding);
    }

    /**
     * Reads the field from <code>msg</code>, using the default encoding.
     *
     * @param msg GMessage that holds information about this field
     * @return instance of <code>TField</code> read from <code>msg</code>
     * @throws MessageException
     */
    public static TField readFrom(GMessage msg) throws MessageException {
        return readFrom(msg, null, new TEncoding());
    }

    /**
     * Reads the field from <code>msg</code>.
     *
     * @param msg GMessage that holds information about this field
     * @param inTag tag of this field. If this is <code>null</code>, tag is
     * assumed to be part of <code>msg</code>
     * @param encoding the encoding used
     * @return instance of <code>TField</code> read from <code>msg</code>
     * @throws MessageException
     */
    public static TField readFrom(GMessage msg, Integer inTag, TEncoding encoding) throws MessageException {
        // Reads only from the payload start to payload start plus payload size. The message header
        // is never taken for field bytes.
        byte[] bytes = msg.toByteArray(true);
        int idx = msg.getPayloadStartIndex();
        int endIdx = idx + msg.getPayloadSize();
        // Decodes just the first field of the payload. Reading more fields needs the byte-array
        // form with a Cursor the caller keeps.
        return readFrom(bytes, new Cursor(idx), endIdx, inTag, encoding);
    }

    /**
     * Writes the content of this field to <code>msg</code>
     *
     * @param msg the message to which this field is written to
     * @param encoding the character encoding
     * @param writeTag set to <code>true</code> if tag is to be written to
     * <code>msg</code>
     * @return <code>msg</code> with this field added
     * @throws MessageException
     */
    public abstract GMessage writeTo(GMessage msg, TEncoding encoding, boolean writeTag) throws MessageException;

}
