/*
 * Holds an ordered list of TRecord rows, optionally with a shared TTagSet that fixes the tag at
 * each column position. Rows come from a JDBC ResultSet, from a prebuilt list, from add, or from
 * readFrom. Every one of these paths binds each record back to this set, which moves the records
 * to tag-set lookups and tagless field encoding. writeTo emits the row count, a tag-set flag with
 * the tags, then each record. readFrom parses the same layout and hands each field its column tag
 * when the flag is set.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class TResultSet {

    private ArrayList<TRecord> records = null;
    /**
     * Null means rows may differ in columns, and getColumnCount and getColumnTag then throw.
     */
    private TTagSet tagSet = null;

    public TResultSet() {
        records = new ArrayList();
    }

    /**
     * 将SQL的ResultSet转换为TResultSet
     *
     * @param rst ResultSet
     * @param mapper mapper
     * @param withTagSet 是否要生成tagSet，如果生成，过程中会检查是否有重复的tag
     * @throws SQLException
     */
    public TResultSet(ResultSet rst, SQLColumnTagMapper mapper, boolean withTagSet) throws SQLException {

        // Each row becomes a record bound to this set, with tags from the mapper. The type codes
        // below are java.sql.Types values. Primitive getters give 0 or false for SQL NULL, so
        // nulls survive only for strings, decimals, dates, times, timestamps, blobs, clobs and
        // getBytes columns.
        records = new ArrayList();

        ResultSetMetaData rstm = rst.getMetaData();
        int count = rstm.getColumnCount();
        int tag;
        TRecord rec;
        int type;

        while (rst.next()) {
            // The record is bound before its fields are added, so it writes tagless fields once
            // the tag set exists.
            rec = new TRecord(this);
            for (int c = 1; c <= count; c++) {
                // The mapper receives the 1-based column index and the column name and decides the
                // tag; duplicate tags are caught only when withTagSet builds the set.
                tag = mapper.mapTo(c, rstm.getColumnName(c));

                type = rstm.getColumnType(c);
                switch (type) {
                    case 16:// boolean
                        rec.add(tag, rst.getBoolean(c));
                        break;
                    case 4:// int(int)
                        rec.add(tag, rst.getInt(c));
                        break;
                    // normal string
                    case 1:// char(String)
                    case 12:// varchar(String)
                    case -1:// longvarchar(Stirng)
                    case 0:// null
                        rec.add(tag, rst.getString(c));
                        break;
                    // NUMERIC and DECIMAL keep full precision through getBigDecimal.
                    case 2:
                    case 3:
                        rec.add(tag, rst.getBigDecimal(c));
                        break;

                    case 6:// float(float)
                    case 7:// real
                        rec.add(tag, rst.getFloat(c));
                        break;
                    case 8:// double
                        rec.add(tag, rst.getDouble(c));
                        break;

                    // time
                    case 92: // time
                        rec.add(tag, rst.getTime(c));
                        break;
                    case 91:// date
                        rec.add(tag, rst.getDate(c));
                        break;
                    case 93:// datetime/timestamp
                        rec.add(tag, rst.getTimestamp(c));
                        break;
                    case 5:// smallint/tinyint(short)
                        rec.add(tag, rst.getShort(c));
                        break;
                    case -6:// tinyint(byte)(here care which byte type )
                        rec.add(tag, rst.getByte(c));
                        break;
                    case -5:// bigint(long)
                        rec.add(tag, rst.getLong(c));
                        break;
                    case -7:// bit(boolean)
                        // Only a byte value of exactly 1 maps to true; 0, NULL (read as 0) and any
                        // other value map to false.
                        rec.add(tag, rst.getByte(c) == 1);
                        break;
                    case 2004:// blob(byte[])
                        Blob blob = rst.getBlob(c);
                        if (blob == null) {
                            rec.add(tag, (byte[]) null);
                            break;
                        }
                        // getBytes takes an int length, so longer blobs are rejected rather than
                        // cut short by the cast.
                        if (blob.length() > Integer.MAX_VALUE) {
                            throw new SQLException("Blob at " + c + " was too long to transfer: " + blob.length());
                        }
                        // JDBC positions start at 1
                        rec.add(tag, blob.getBytes(1, (int) (blob.length())));
                        break;
                    case 2005:// clob
                        Clob clob = rst.getClob(c);
                        if (clob == null) {
                            rec.add(tag, (String) null);
                            break;
                        }
                        if (clob.length() > Integer.MAX_VALUE) {
                            throw new SQLException("Clob at " + c + " was too long to transfer: " + clob.length());
                        }
                        rec.add(tag, clob.getSubString(1, (int) (clob.length())));
                        break;
                    // generally, binary or varbinary could treate to same method
                    case -2:// binary(byte[])
                    case -3:// varbinary(byte[])
                    case -4:// longvarbinary(byte[])
                        rec.add(tag, rst.getBytes(c));
                        break;
                    default:
                        // array, ref, ...
                        throw new SQLException("Column type: " + type + " was not support");
                }
            }
            records.add(rec);
        }

        // The tag set is built from the first row only, after all rows are read.
        if (withTagSet) {
            try {
                createTagSet();
            } catch (FieldAlreadyExistsException ex) {
                throw new SQLException("Unexpected field already exists! " + ex.getMessage());
            }
        }
    }

    /**
     * Each record is rebound to this set, so its lookups and writes follow this tagSet from now
     * on; a null tagSet returns them to scanning and self-tagged fields.
     */
    public TResultSet(ArrayList<TRecord> records, TTagSet tagSet) {
        this.records = records;
        this.tagSet = tagSet;

        for (int i = 0; i < records.size(); i++) {
            records.get(i).setResultSet(this);
        }
    }

    public TResultSet(ArrayList<TRecord> records) {
        this(records, null);
    }

    public TResultSet(ResultSet rst, SQLColumnTagMapper mapper) throws SQLException {
        this(rst, mapper, true);
    }

    /**
     * 如果不是从网络读取，而是用标准方式读取，创建TagSet
     *
     * @return 如果有内容，并且创建成功，返回true
     * @throws FieldAlreadyExistsException
     */
    public boolean createTagSet() throws FieldAlreadyExistsException {
        boolean z = false;

        // Only the first record's tags are used, in field order; later records are not checked.
        // Returns false, leaving tagSet unchanged, when there are no records or the first has no
        // fields. For example, tags [4, 7, 4] throw on the second 4.
        if (records.isEmpty()) {
            return z;
        }

        TRecord rec = records.get(0);
        if (rec.getFieldCount() == 0) {
            return z;
        }

        ArrayList<Integer> tagList = new ArrayList(rec.getFieldCount());
        TField tf;

        for (int i = 0; i < rec.getFieldCount(); i++) {
            tf = rec.getFieldByIndex(i);
            if (tagList.contains(tf.getTag())) {
                throw new FieldAlreadyExistsException("Field already exists, tag: " + tf.getTag());
            } else {
                tagList.add(tf.getTag());
            }
        }

        tagSet = new TTagSet(tagList);
        return true;
    }

    public void setTagSet(TTagSet tagSet) {
        this.tagSet = tagSet;
    }

    public TTagSet getTagSet() {
        return tagSet;
    }

    public int getRecordCount() {
        return records.size();
    }

    public int getColumnCount() throws MessageException {
        if (tagSet == null) {
            throw new MessageException("There is no tag set, column count might be different for each record!");
        }
        return tagSet.size();
    }

    public Integer getColumnTag(int colIdx) throws MessageException {
        if (tagSet == null) {
            throw new MessageException("There is no tag set, column count and name might be different for each record!");
        }
        return tagSet.getTagByIndex(colIdx);
    }

    public TRecord getRecord(int idx) {
        return records.get(idx);
    }

    public ArrayList<TRecord> getRecords() {
        return records;
    }

    /**
     * Binding here makes the record's lookups and encoding follow this set's tagSet.
     */
    public TResultSet add(TRecord record) {
        record.setResultSet(this);
        records.add(record);

        return this;
    }

    public GMessage writeTo(GMessage msg, TEncoding encoding) throws MessageException {

        // Layout: an int record count, one flag byte, and when the flag is set, an int tag count
        // followed by each tag as an int.
        msg.write(records.size());
        // has tagList
        if (tagSet != null) {

            msg.write((byte) 1);
            // tag count
            msg.write(tagSet.size());
            // Tags go out in the map's insertion order, which readFrom pairs with field positions
            // 0, 1, 2 and so on.
            for (Integer tag : tagSet.tagMap.keySet()) {
                msg.write(tag.intValue());
            }

        } else {
            msg.write((byte) 0);
        }

        // A record's encoding matches the flag just written only if the record is bound to this
        // set; add and the constructors bind them.
        for (int i = 0; i < records.size(); i++) {
            records.get(i).writeTo(msg, encoding);
        }

        return msg;
    }

    // rcount, withTagSet, tagCount, tagList, rec_1, rec_2, ..., rec_n
    public static TResultSet readFrom(byte[] bytes, int idx, int endIdx, TEncoding encoding) throws MessageException {
        // Four bytes are needed for the record count.
        if (idx >= endIdx || endIdx - idx < 4) {
            throw new MessageException("Reading index (" + idx + ") passed payload ending index " + endIdx);
        }
        // record count
        int rcount = QuickByteBuffer.byteArrayToInt(bytes, idx);
        int i = idx + 4;
        // The flag byte must also lie inside the payload.
        if (i >= endIdx) {
            throw new MessageException("Reading index (" + i + ") passed payload ending index " + endIdx);
        }

        // second line. byte 0 is if with tagList
        boolean withTagSet = (bytes[i++] == 1);

        TResultSet rst = new TResultSet();
        ArrayList<Integer> tagList = null;

        if (withTagSet) {
            if (endIdx - i < 4) {
                throw new MessageException("Reading index (" + i + ") passed payload ending index " + endIdx);
            }
            int tcount = QuickByteBuffer.byteArrayToInt(bytes, i);
            i += 4;
            // Each tag takes four bytes, so e.g. 10 bytes left allow at most 2 tags.
            if (tcount < 0 || tcount > (endIdx - i) / 4) {
                throw new MessageException("Invalid tag count: " + tcount);
            }
            tagList = new ArrayList(tcount);

            for (int t = 0; t < tcount; t++) {
                int tag = QuickByteBuffer.byteArrayToInt(bytes, i);
                i += 4;
                tagList.add(tag);
            }

            rst.setTagSet(new TTagSet(tagList));
        }

        for (int r = 0; r < rcount; r++) {
            if (i >= endIdx || endIdx - i < 4) {
                throw new MessageException("Reading index (" + i + ") passed payload ending index " + endIdx);
            }
            int fcount = QuickByteBuffer.byteArrayToInt(bytes, i);
            i += 4;
            // A row may hold fewer fields than there are tags and then takes the first fcount
            // tags, but never more, because field f is given tag f.
            if (fcount < 0 || fcount > endIdx - i || (withTagSet && fcount > tagList.size())) {
                throw new MessageException("Invalid field count: " + fcount);
            }

            ArrayList<TField> fields = new ArrayList(fcount);
            Cursor cur = new Cursor(i);
            Integer tag;

            for (int f = 0; f < fcount; f++) {
                tag = null;
                if (withTagSet) {
                    tag = tagList.get(f);
                }
                // TField.readFrom advances the shared cursor; the tag argument is null when there
                // is no tag set.
                fields.add(TField.readFrom(bytes, cur, endIdx, tag, encoding));
            }
            rst.add(new TRecord(fields, rst));
            // Resumes after the last field, so the next row's count is read from the right offset.
            i = cur.idx;
        }

        return rst;
    }

    public static TResultSet readFrom(QuickByteBuffer buff) throws MessageException {
        return readFrom(buff, new TEncoding());
    }

    public static TResultSet readFrom(QuickByteBuffer buff, TEncoding encoding) throws MessageException {
        return readFrom(buff.toByteArrayShare(), 0, buff.size(), encoding);
    }

    public static TResultSet readFrom(GMessage msg) throws MessageException {
        return readFrom(msg, new TEncoding());
    }

    public static TResultSet readFrom(GMessage msg, TEncoding encoding) throws MessageException {
        byte[] bytes = msg.toByteArray(true);
        int idx = msg.getPayloadStartIndex();
        int endIdx = idx + msg.getPayloadSize();

        return readFrom(bytes, idx, endIdx, encoding);
    }

    @Override
    public String toString() {
        // Without a tag set the column count is unknown, so only the row count is shown.
        String s;
        try {
            s = "Row Count: " + getRecordCount() + ", Column Count: " + getColumnCount();
        } catch (MessageException e) {
            s = "Row Count: " + getRecordCount();
        }
        return s;
    }
}
