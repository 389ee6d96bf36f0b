/*
 * Holds one row of tagged, typed fields and moves it to and from the message wire format. Fields
 * are appended in order through the typed add overloads, each wrapping the value in a matching
 * TField subclass, and are looked up by position or by tag. When the record is bound to a
 * TResultSet that has a tag set, tag lookups go through that shared set and fields are written
 * without their own tags. Otherwise lookups scan the field list and each field carries its tag.
 * The static readFrom methods decode a standalone record whose fields carry their tags.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class TRecord {

    /**
     * Kept in insertion order; when bound to a tag set, position i must hold the tag that the set
     * maps to i, which selfCheck verifies.
     */
    private ArrayList<TField> fields = null;
    /**
     * Owning set; null, or a set without tags, makes this record self-describing for lookups and
     * writes.
     */
    private TResultSet rst = null;

    public TRecord(ArrayList<TField> fields, TResultSet rst) {
        this.fields = fields;
        this.rst = rst;
    }

    public TRecord() {
        this(new ArrayList(), null);
    }

    public TRecord(TResultSet rst) {
        this(new ArrayList(), rst);
    }

    public TRecord(ArrayList<TField> fields) {
        this(fields, null);
    }

    /**
     * Binding to a set with tags switches indexOf, containsTag and writeTo to the shared layout.
     */
    public void setResultSet(TResultSet rst) {
        this.rst = rst;
    }

    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Without a tag set, a linear scan returns the first field whose tag matches and throws when
     * none does. With a tag set, it trusts the set's position for the tag without reading the
     * fields, so it relies on the field order matching the set; a tag missing from the set throws
     * from getIndexByTag.
     */
    public int indexOf(int tag) throws FieldNotFoundException {

        int i;

        if (rst == null || rst.getTagSet() == null) {
            for (i = 0; i < fields.size(); i++) {
                if (fields.get(i).getTag() == tag) {
                    return i;
                }
            }
            throw new FieldNotFoundException("Field was not found: " + tag);
        } else {
            i = rst.getTagSet().getIndexByTag(tag);
        }

        return i;
    }

    /**
     * Takes the same two paths as indexOf but reports absence as false; with a tag set the answer
     * comes from the set, not from this record's own fields.
     */
    public boolean containsTag(int tag) {

        if (rst == null || rst.getTagSet() == null) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getTag() == tag) {
                    return true;
                }
            }
            return false;
        } else {
            return rst.getTagSet().containsTag(tag);
        }

    }

    public TField getFieldByIndex(int idx) {
        return fields.get(idx);
    }

    public TField getFieldByTag(int tag) throws FieldNotFoundException {
        return fields.get(indexOf(tag));
    }

    /**
     * Returns true when there is no tag set. Otherwise each field's position is compared with the
     * set's index for its tag: tags [3, 5] against a set mapping 3→0 and 5→1 pass, while [5, 3]
     * fail. A field tag absent from the set throws instead of returning false.
     */
    public boolean selfCheck() throws FieldNotFoundException {
        if (rst != null && rst.getTagSet() != null) {
            for (int i = 0; i < fields.size(); i++) {
                if (rst.getTagSet().getIndexByTag(fields.get(i).getTag()) != i) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * T is unchecked, so a wrong type shows up as ClassCastException at the caller's assignment
     * rather than here.
     */
    public <T> T getValueByIndex(int idx) {
        TField<T> field = fields.get(idx);
        return field.getValue();
    }

    public <T> T getValueByTag(int tag) throws FieldNotFoundException {
        TField<T> field = getFieldByTag(tag);
        return field.getValue();
    }

    public ArrayList<TField> getFields() {
        return fields;
    }

    public TRecord add(TField field) {
        fields.add(field);
        return this;
    }

    public TRecord add(int tag, boolean value) {
        return add(tag, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public TRecord add(int tag, Boolean value) {
        fields.add(new TBoolField(tag, value));
        return this;
    }

    public TRecord add(int tag, byte value) {
        return add(tag, (Byte) value);
    }

    public TRecord add(int tag, Byte value) {
        fields.add(new TByteField(tag, value));
        return this;
    }

    public TRecord add(int tag, short value) {
        return add(tag, (Short) value);
    }

    public TRecord add(int tag, Short value) {
        fields.add(new TShortField(tag, value));
        return this;
    }

    public TRecord add(int tag, int value) {
        return add(tag, (Integer) value);
    }

    public TRecord add(int tag, Integer value) {
        fields.add(new TIntField(tag, value));
        return this;
    }

    public TRecord add(int tag, long value) {
        return add(tag, (Long) value);
    }

    public TRecord add(int tag, Long value) {
        fields.add(new TLongField(tag, value));
        return this;
    }

    public TRecord add(int tag, Timestamp value) {
        fields.add(new TTimestampField(tag, value));
        return this;
    }

    /**
     * Stores a java.util.Date as a timestamp with the same milliseconds; java.sql.Date, Time and
     * Timestamp arguments resolve to their more specific overloads instead. A null value fails at
     * getTime.
     */
    public TRecord add(int tag, Date value) {
        fields.add(new TTimestampField(tag, new Timestamp(value.getTime())));
        return this;
    }

    public TRecord add(int tag, java.sql.Date value) {
        fields.add(new TDateOnlyField(tag, value));
        return this;
    }

    public TRecord add(int tag, Time value) {
        fields.add(new TTimeOnlyField(tag, value));
        return this;
    }

    public TRecord add(int tag, float value) {
        return add(tag, new Float(value));
    }

    public TRecord add(int tag, Float value) {
        fields.add(new TFloatField(tag, value));
        return this;
    }

    public TRecord add(int tag, double value) {
        return add(tag, new Double(value));
    }

    public TRecord add(int tag, Double value) {
        fields.add(new TDoubleField(tag, value));
        return this;
    }

    public TRecord add(int tag, String value) {
        fields.add(new TStringField(tag, value));
        return this;
    }

    public TRecord add(int tag, BigDecimal value) {
        fields.add(new TDecimalField(tag, value));
        return this;
    }

    public TRecord add(int tag, byte[] value) {
        fields.add(new TByteArrayField(tag, value));
        return this;
    }

    public GMessage writeTo(GMessage msg) throws MessageException {
        return writeTo(msg, new TEncoding());
    }

    /**
     * Writes the field count, then each field in list order. The per-field tag flag is true only
     * when no tag set is reachable, so records inside a set with tags rely on the tag list written
     * ahead of them.
     */
    public GMessage writeTo(GMessage msg, TEncoding encoding) throws MessageException {

        msg.write(fields.size());

        for (int i = 0; i < fields.size(); i++) {

            boolean z = rst == null || rst.getTagSet() == null;
            fields.get(i).writeTo(msg, encoding, z);
        }

        return msg;
    }

    public static TRecord readFrom(byte[] bytes, int idx, int endIdx, TEncoding encoding) throws MessageException {

        // At least four bytes are needed for the field count.
        if (idx >= endIdx || endIdx - idx < 4) {
            throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
        }

        int fcount = QuickByteBuffer.byteArrayToInt(bytes, idx);
        // A count above the bytes left after the count is rejected before any field is read; e.g.
        // idx 0 and endIdx 10 allow at most 6.
        if (fcount < 0 || fcount > endIdx - idx - 4) {
            throw new MessageException("Invalid field count: " + fcount);
        }

        // The cursor starts after the count and is advanced by TField.readFrom from field to
        // field; no tag is passed, since a record read alone has no tag set.
        Cursor cur = new Cursor(idx + 4);
        ArrayList<TField> fields = new ArrayList();

        for (int f = 0; f < fcount; f++) {
            fields.add(TField.readFrom(bytes, cur, endIdx, null, encoding));
        }

        // The result is unbound, so its tag lookups scan its own fields.
        return new TRecord(fields);
    }

    public static TRecord readFrom(QuickByteBuffer buff) throws MessageException {
        return readFrom(buff, new TEncoding());
    }

    public static TRecord readFrom(QuickByteBuffer buff, TEncoding encoding) throws MessageException {
        // Decodes bytes 0 up to buff.size() of the array returned by toByteArrayShare.
        return readFrom(buff.toByteArrayShare(), 0, buff.size(), encoding);
    }

    public static TRecord readFrom(GMessage msg) throws MessageException {
        return readFrom(msg, new TEncoding());
    }

    /**
     * Only the payload range is decoded: from getPayloadStartIndex, for getPayloadSize bytes.
     */
    public static TRecord readFrom(GMessage msg, TEncoding encoding) throws MessageException {
        byte[] bytes = msg.toByteArray(true);
        int idx = msg.getPayloadStartIndex();
        int endIdx = idx + msg.getPayloadSize();

        return readFrom(bytes, idx, endIdx, encoding);
    }

    /**
     * Widens Byte and Short values to int. Any other value is cast to Integer, so a Long or String
     * throws ClassCastException, and a null value returns null.
     */
    public Integer getIntValueByTag(int tag) throws FieldNotFoundException {
        Object obj = fields.get(indexOf(tag)).getValue();
        if (obj instanceof Byte) {
            return (int) (((Byte) obj).byteValue());
        } else if (obj instanceof Short) {
            return (int) (((Short) obj).shortValue());
        } else {
            return (Integer) obj;
        }
    }

    public Object getObjectValueByTag(int tag) throws FieldNotFoundException {
        return fields.get(indexOf(tag)).getValue();
    }

    public Boolean getBooleanValueByTag(int tag) throws FieldNotFoundException {
        return (Boolean) fields.get(indexOf(tag)).getValue();
    }

    public Byte getByteValueByTag(int tag) throws FieldNotFoundException {
        return (Byte) fields.get(indexOf(tag)).getValue();
    }

    public Short getShortValueByTag(int tag) throws FieldNotFoundException {
        return (Short) fields.get(indexOf(tag)).getValue();
    }

    /**
     * Widens only Integer; Byte and Short values are not widened here and fail the cast.
     */
    public Long getLongValueByTag(int tag) throws FieldNotFoundException {
        Object obj = fields.get(indexOf(tag)).getValue();
        if (obj instanceof Integer) {
            return (long) (((Integer) obj).intValue());
        } else {
            return (Long) obj;
        }
    }

    public String getStringValueByTag(int tag) throws FieldNotFoundException {
        return (String) fields.get(indexOf(tag)).getValue();
    }

    public BigDecimal getDecimalValueByTag(int tag) throws FieldNotFoundException {
        return (BigDecimal) fields.get(indexOf(tag)).getValue();
    }

    public Double getDoubleValueByTag(int tag) throws FieldNotFoundException {
        return (Double) fields.get(indexOf(tag)).getValue();
    }

    public Float getFloatValueByTag(int tag) throws FieldNotFoundException {
        return (Float) fields.get(indexOf(tag)).getValue();
    }

    /**
     * A Timestamp value becomes a java.sql.Date with the same milliseconds; other values are cast
     * directly.
     */
    public java.sql.Date getDateValueByTag(int tag) throws FieldNotFoundException {
        Object obj = fields.get(indexOf(tag)).getValue();
        if (obj instanceof Timestamp) {
            return new java.sql.Date(((Timestamp) obj).getTime());
        } else {
            return (java.sql.Date) obj;
        }
    }

    public Timestamp getTimestampValueByTag(int tag) throws FieldNotFoundException {
        return (Timestamp) fields.get(indexOf(tag)).getValue();
    }

}
