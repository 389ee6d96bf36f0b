/*
 * Holds an ordered list of NRecord rows with an optional shared NTagSet that fixes the tag of each
 * column position, plus a JDBC-like cursor over the rows. Rows come from a JDBC ResultSet, from
 * add, from a supplied list, or from bytes through readFrom. Each constructor and add point the
 * records back to this set, so their tag lookups use its tag set. writeTo emits a header with the
 * row count, a tag-set flag and, when present, the tag names once, then each row. readFrom
 * reverses this, and when no tag set was sent it builds one if every row has the same tags.
 */
package com.zalrilio.msg.rec;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

public class NResultSet
{
    private java.util.ArrayList<NRecord> records = null;
    /**
     * Null means rows may differ in shape; column count and column tag queries then throw.
     */
    private NTagSet tagSet = null;
    /**
     * -1 means before the first row; next, first and last move it, and currRec follows it.
     */
    private int cursor = -1;
    private NRecord currRec = null;
    
    public NResultSet()
    {
        records = new ArrayList<NRecord>();
    }
    
    /**
     * Copies every row into memory at once, taking each tag and type from the column metadata
     * (columns are 1-based). It stops with SQLException at the first column type it does not map.
     * When withTagSet is true, the tag set is built from the first row afterwards.
     */
    public NResultSet(ResultSet rst, boolean withTagSet) throws SQLException
    {
        records = new ArrayList<NRecord>();
        ResultSetMetaData rstm = rst.getMetaData();
        int c, count;
        count = rstm.getColumnCount();
        while (rst.next())
        {
            String tagName;
            int type;
            NRecord rec = new NRecord(this);
            for (c = 1; c <= count; c++)
            {
                tagName = rstm.getColumnName(c);
                type = rstm.getColumnType(c);
                switch (type)
                {
                    case Types.BIT:
                    {
                        // Java evaluates arguments left to right, so the getter runs before
                        // wasNull; JDBC wasNull reports on the last column read, so this order is
                        // required. BIT is read as a byte, and only 1 becomes true.
                        rec.add(tagName,(rst.getByte(c)==1),rst.wasNull());
                        break;
                    }
                    case Types.TINYINT:
                    {
                        rec.add(tagName,rst.getByte(c),rst.wasNull());
                        break;
                    }
                    case Types.BIGINT:
                    {
                        rec.add(tagName,rst.getLong(c),rst.wasNull());
                        break;
                    }
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BINARY:
                    {
                        // Object getters such as getBytes, getString, getBigDecimal and the date
                        // and time ones return null for SQL NULL, so these types need no wasNull
                        // check.
                        rec.add(tagName,rst.getBytes(c));
                        break;
                    }
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                    {
                        rec.add(tagName,rst.getString(c));
                        break;
                    }
                    case Types.NULL:
                    {
                        rec.add(tagName,rst.getString(c));
                        break;
                    }
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    {
                        rec.add(tagName,rst.getBigDecimal(c));
                        break;
                    }
                    case Types.INTEGER:
                    {
                        rec.add(tagName,rst.getInt(c),rst.wasNull());
                        break;
                    }
                    case Types.SMALLINT:
                    {
                        rec.add(tagName,rst.getShort(c),rst.wasNull());
                        break;
                    }
                    case Types.REAL:
                    case Types.FLOAT:
                    {
                        rec.add(tagName,rst.getFloat(c),rst.wasNull());
                        break;
                    }
                    case Types.DOUBLE:
                    {
                        rec.add(tagName,rst.getDouble(c),rst.wasNull());
                        break;
                    }
                    case Types.BOOLEAN:
                    {
                        rec.add(tagName,rst.getBoolean(c),rst.wasNull());
                        break;
                    }
                    case Types.DATE:
                    {
                        rec.add(tagName,rst.getDate(c));
                        break;
                    }
                    case Types.TIME:
                    {
                        rec.add(tagName,rst.getTime(c));
                        break;
                    }
                    case Types.TIMESTAMP:
                    {
                        rec.add(tagName,rst.getTimestamp(c));
                        break;
                    }
                    case Types.BLOB:
                    {
                        Blob blob = rst.getBlob(c);
                        if (blob == null)
                        {
                            rec.add(tagName,(byte[])null);
                            break;
                        }
                        // Blob.getBytes takes an int length, so a blob longer than
                        // Integer.MAX_VALUE bytes is refused rather than cut short by the cast.
                        if (blob.length() > Integer.MAX_VALUE)
                            throw new SQLException("Blob at "+c+" was too long to transfer: "+blob.length());
                        // JDBC LOB positions start at 1
                        rec.add(tagName,blob.getBytes(1,(int)blob.length()));
                        break;
                    }
                    case Types.CLOB:
                    {
                        Clob clob = rst.getClob(c);
                        if (clob == null)
                        {
                            rec.add(tagName,(String)null);
                            break;
                        }
                        if (clob.length() > Integer.MAX_VALUE)
                            throw new SQLException("Clob at "+c+" was too long to transfer: "+clob.length());
                        // Same int-length limit as for blobs, counted in characters for
                        // getSubString.
                        rec.add(tagName,clob.getSubString(1,(int)clob.length()));
                        break;
                    }
                    default:
                    {
                        // Any other type, for example Types.ARRAY, aborts the whole conversion.
                        throw new SQLException("Column type: "+type+" was not support");
                    }
                }
            }
            records.add(rec);
        }
        if (withTagSet)
        {
            try
            {
                // Duplicate column names, such as two "id" columns from a join, make createTagSet
                // throw; the exception is rethrown as SQLException with its message.
                createTagSet();
            }
            catch (FieldAlreadyExistsException ex)
            {
                throw new SQLException("Unexpected field already exists! "+ex.getMessage());
            }
        }
    }
    
    /**
     * Takes the list as given and re-points each record to this set, so those records then resolve
     * tags through tagSet.
     */
    public NResultSet(ArrayList<NRecord> records, NTagSet tagSet)
    {
        this.records=records;
        this.tagSet=tagSet;
        for (int i = 0; i<records.size(); i++)
            records.get(i).setResultSet(this);
    }
    
    public NResultSet(ArrayList<NRecord> records)
    {
        this(records,(NTagSet)null);
    }
    
    public NResultSet(ResultSet rst) throws SQLException
    {
        this(rst,true);
    }
    
    /**
     * Builds the tag set from the first record's tags only, on the assumption that later rows
     * share its layout. Returns false and leaves tagSet as it was when there are no records or the
     * first has no fields. Duplicates are found with equals, so "ID" and "id" both pass here,
     * though NRecord's own scan ignores case.
     */
    public boolean createTagSet() throws FieldAlreadyExistsException
    {
        boolean created = false;
        if (!records.isEmpty())
        {
            NRecord rec = records.get(0);
            if (rec.getFieldCount() != 0)
            {
                ArrayList<String> tagList = new ArrayList<String>(rec.getFieldCount());
                for (int i = 0; i < rec.getFieldCount(); i++)
                {
                    NField<?> tf = rec.getFieldByIndex(i);
                    if (tagList.contains(tf.getTag()))
                        throw new FieldAlreadyExistsException("Field already exists, tag: "+tf.getTag());
                    else
                        tagList.add(tf.getTag());
                }
                this.tagSet = new NTagSet(tagList);
                created = true;
            }
        }
        return created;
    }
    
    public void setTagSet(NTagSet tagSet)
    {
        this.tagSet=tagSet;
    }
    
    public NTagSet getTagSet()
    {
        return this.tagSet;
    }
    
    public int getCursor()
    {
        return cursor;
    }
    
    public int size()
    {
        return records.size();
    }
    
    public int getRecordCount()
    {
        return records.size();
    }
    
    public int getColumnCount() throws MessageException
    {
        if (tagSet == null)
            throw new MessageException("There is no tag set, column count might be different for each record!");
        return tagSet.size();
    }
    
    public String getColumnTag(int colIdx) throws MessageException
    {
        if (tagSet == null)
            throw new MessageException("There is no tag set, column count and name might be different for each record!");
        return tagSet.getTagByIndex(colIdx);
    }
    
    public NRecord getRecord(int idx)
    {
        return records.get(idx);
    }
    
    public ArrayList<NRecord> getRecords()
    {
        return records;
    }
    
    /**
     * Re-points the record to this set before appending, so its lookups switch to this set's tag
     * set if there is one.
     */
    public NResultSet add(NRecord record)
    {
        record.setResultSet(this);
        records.add(record);
        return this;
    }
    
    /**
     * Layout: an int row count, then a byte 1 or 0 for the tag set. After a 1 come an int tag
     * count and, for each tag, a short byte length and the encoded name. Records then leave out
     * their own tag names exactly when the flag is 1. readFrom pairs names with fields by
     * position, so the iteration order of tagMap's keys must match the field order.
     */
    public GMessage writeTo(GMessage msg, NEncoding encoding) throws MessageException
    {
        int i;
        
        msg.write(records.size());
        if (tagSet != null)
        {
            msg.write((byte)1);
            msg.write(tagSet.size());
            try
            {
                for (String tag : tagSet.tagMap.keySet())
                {
                    byte[] tbytes = tag.getBytes(encoding.getCharsetName(false, null));
                    msg.write((short)tbytes.length);
                    msg.write(tbytes,0,tbytes.length);
                }
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new MessageException(ex.getMessage());
            }
        }
        else
            msg.write((byte)0);
        for (i = 0; i < records.size(); i++)
        {
            records.get(i).writeTo(msg,encoding);
        }
        return msg;
    }
    
    /**
     * Parses the writeTo layout from bytes[idx, endIdx), checking each count and length against
     * the bytes left before reading, and throws MessageException on any that does not fit.
     */
    public static NResultSet readFrom(byte[] bytes, int idx, int endIdx, NEncoding encoding) throws MessageException
    {
        boolean withTagSet;
        int i, c, r, rcount, fcount, tcount, f;
        short tagLen;
        NResultSet rst;
        ArrayList<String> tagList = null;
        
        if (idx >= endIdx)
            throw new MessageException("Reading index ("+idx+") passed payload ending index "+endIdx);
        // 5 bytes covers the 4-byte row count plus the 1-byte tag-set flag.
        if (endIdx - idx < 5)
            throw new MessageException("Result set header at index ("+idx+") passed payload ending index "+endIdx);
        rcount = QuickByteBuffer.byteArrayToInt(bytes,idx);
        i = idx+4;
        withTagSet = (bytes[i++]==1);
        rst = new NResultSet();
        if (withTagSet)
        {
            if (endIdx - i < 4)
                throw new MessageException("Reading index ("+i+") passed payload ending index "+endIdx);
            tcount = QuickByteBuffer.byteArrayToInt(bytes,i);
            i += 4;
            // Every tag needs at least its 2-byte length, so 9 bytes left allow at most 4 tags.
            if (tcount < 0 || tcount > (endIdx - i) / 2)
                throw new MessageException("Invalid tag count: "+tcount);
            tagList = new ArrayList<String>(tcount);
            for (c = 0; c < tcount; c++)
            {
                try
                {
                    if (endIdx - i < 2)
                        throw new MessageException("Reading index ("+i+") passed payload ending index "+endIdx);
                    tagLen = QuickByteBuffer.byteArrayToShort(bytes,i);
                    i += 2;
                    if (tagLen < 0 || tagLen > endIdx - i)
                        throw new MessageException("Invalid tag length: "+tagLen);
                    String tag;
                    tag = new String(bytes,i,tagLen,encoding.getCharsetName(false, null));
                    i += tagLen;
                    tagList.add(tag);
                }
                catch (UnsupportedEncodingException ex)
                {
                    throw new MessageException(ex.getMessage());
                }
            }
            rst.setTagSet(new NTagSet(tagList));
        }
        for (r = 0; r < rcount; r++)
        {
            if (i >= endIdx || endIdx - i < 4)
                throw new MessageException("Reading index ("+i+") passed payload ending index "+endIdx);
            fcount = QuickByteBuffer.byteArrayToInt(bytes,i);
            i += 4;
            // Each field takes at least one byte; with a tag set there must also be a tag for
            // every field, since field f takes tag f.
            if (fcount < 0 || fcount > endIdx - i)
                throw new MessageException("Invalid field count: "+fcount);
            if (withTagSet && fcount > tagList.size())
                throw new MessageException("Field count "+fcount+" exceeds tag count "+tagList.size());
            ArrayList<NField> fields = new ArrayList<NField>(fcount);
            // NField.readFrom advances cur, and its final idx is where the next record starts.
            Cursor cur = new Cursor(i);
            for (f = 0; f < fcount; f++)
            {
                String tag = null;
                if (withTagSet)
                    tag = tagList.get(f);
                // Without a sent tag set the tag is null, so the field name must come from the
                // data, as a record without a tag set writes it.
                fields.add(NField.readFrom(bytes,cur,endIdx,tag,encoding));
            }
            rst.add(new NRecord(fields,rst));
            i = cur.idx;
        }
        // without a sent tag set, build one if all records carry the same tags
        if (!withTagSet && rst.getRecordCount() > 0 && rst.getRecord(0).getFieldCount() > 0)
        {
            // A null tag in the first record, a row with a different field count, or a tag
            // differing at any position (compared case-sensitively) leaves the set without a tag
            // set.
            boolean canUseTagSet = true;
            NRecord firstRecord = rst.getRecord(0);
            tagList = new ArrayList<String>(firstRecord.getFieldCount());
            for (f = 0; f < firstRecord.getFieldCount(); f++)
            {
                String tag = firstRecord.getFieldByIndex(f).getTag();
                if (tag == null)
                {
                    canUseTagSet = false;
                    break;
                }
                tagList.add(tag);
            }
            if (canUseTagSet)
            {
                for (r = 1; r < rst.getRecordCount(); r++)
                {
                    NRecord record = rst.getRecord(r);
                    if (record.getFieldCount() != firstRecord.getFieldCount())
                    {
                        canUseTagSet = false;
                        break;
                    }
                    for (f = 0; f < record.getFieldCount(); f++)
                    {
                        if (!tagList.get(f).equals(record.getFieldByIndex(f).getTag()))
                        {
                            canUseTagSet = false;
                            break;
                        }
                    }
                    if (!canUseTagSet)
                        break;
                }
                // Records were created with rst as owner, so once this is set, their lookups use
                // the inferred tag set.
                if (canUseTagSet)
                    rst.setTagSet(new NTagSet(tagList));
            }
        }
        return rst;
    }
    
    public static NResultSet readFrom(QuickByteBuffer buff, NEncoding encoding) throws MessageException
    {
        return readFrom(buff.toByteArrayShare(), 0, buff.size(), encoding);
    }
    
    public static NResultSet readFrom(GMessage msg, NEncoding encoding) throws MessageException
    {
        byte[] bytes = msg.toByteArray(true);
        int idx = msg.getPayloadStartIndex();
        int endIdx = idx+msg.getPayloadSize();
        return readFrom(bytes,idx,endIdx,encoding);
    }
    
    /**
     * Advances one row. At the end it steps back, so cursor stays on the last index and currRec
     * keeps the last row. Example: with 2 rows and cursor 1, next raises cursor to 2, finds 2 >=
     * 2, restores 1 and returns false.
     */
    public boolean next()
    {
        boolean found = true;
        
        cursor++;
        if (cursor >= records.size())
        {
            found = false;
            cursor--;
        }
        else
            currRec = records.get(cursor);
        return found;
    }
    
    /**
     * Only resets the index; currRec is not cleared, so rec() returns the previous row until next
     * moves.
     */
    public void beforeFirst()
    {
        cursor = -1;
    }

    /**
     * On an empty set this returns false and leaves cursor and currRec unchanged; last behaves the
     * same way.
     */
    public boolean first()
    {
        boolean found = false;
        
        if (records.size() > 0)
        {
            cursor = 0;
            currRec = records.get(cursor);
            found = true;
        }
        return found;
    }

    public boolean last()
    {
        boolean found;
        
        if (records.size() > 0)
        {
            cursor = records.size()-1;
            currRec = records.get(cursor);
            found = true;
        }
        else
            found = false;
        return found;
    }
    
    /**
     * Null until next, first or last has found a row.
     */
    public NRecord rec()
    {
        return currRec;
    }
    
    @Override
    public String toString()
    {
        // Column count exists only with a tag set; without one, getColumnCount throws and only the
        // row count is shown.
        String s;
        try
        {
            s = "Row Count: "+getRecordCount()+", Column Count: "+getColumnCount();
        }
        catch (MessageException e)
        {
            s = "Row Count: "+getRecordCount();
        }
        return s;
    }
}
