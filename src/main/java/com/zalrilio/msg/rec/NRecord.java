/*
 * Holds one row as an ordered list of NField values. Chained add overloads wrap each Java or JDBC
 * value in a matching field class, and typed getters convert the values back. Tag lookups work in
 * two modes: with no owning NResultSet, or an owner without a tag set, they scan this record's
 * field tags case-insensitively; otherwise they take the tag set's position for the tag and use it
 * directly as an index here. The same switch decides whether writeTo puts tag names on the wire,
 * and readFrom rebuilds a record with no owner.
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

public class NRecord
{
    /**
     * Stored as passed and returned live by getFields, so outside changes alter this record;
     * tag-set lookups rely on its order.
     */
    private ArrayList<NField> fields = null;
    private NResultSet rst;
    
    /**
     * Every other constructor chains here, and the ones without a list pass a fresh empty one.
     */
    public NRecord(ArrayList<NField> fields, NResultSet rst)
    {
        this.fields=fields;
        this.rst=rst;
    }
    
    public NRecord()
    {
        this(new ArrayList<NField>(),(NResultSet)null);
    }
    
    public NRecord(NResultSet rst)
    {
        this(new ArrayList<NField>(),rst);
    }
    
    public NRecord(ArrayList<NField> fields)
    {
        this(fields,(NResultSet)null);
    }
    
    public void setResultSet(NResultSet rst)
    {
        this.rst=rst;
    }
    
    public int getFieldCount()
    {
        return this.fields.size();
    }
    
    /**
     * Without a tag set the scan returns the first case-insensitive match, so with fields "Id" and
     * "ID" a lookup of "id" gives 0, and no match throws. With a tag set, the tag set's index is
     * returned as is, on the assumption that this record's fields follow the tag set's order;
     * selfCheck tests that.
     */
    public int indexOf(String tag) throws FieldNotFoundException
    {
        int i;
        if (rst == null || rst.getTagSet() == null)
        {
            for (i = 0; i < fields.size(); i++)
            {
                if (fields.get(i).getTag().equalsIgnoreCase(tag))
                    return i;
            }
            throw new FieldNotFoundException("Field was not found: "+tag);
        }
        else
            return rst.getTagSet().getIndexByTag(tag);
    }
    
    public boolean containsTag(String tag)
    {
        if (rst == null || rst.getTagSet() == null)
        {
            int i;
            for (i = 0; i < fields.size(); i++)
            {
                if (fields.get(i).getTag().equalsIgnoreCase(tag))
                    return true;
            }
            return false;
        }
        else
            return rst.getTagSet().containsTag(tag);
    }
    
    public NField getFieldByIndex(int idx)
    {
        return fields.get(idx);
    }
    
    public NField getFieldByTag(String tag) throws FieldNotFoundException
    {
        return fields.get(indexOf(tag));
    }
    
    /**
     * Returns false at the first field whose position differs from the tag set's index for its
     * tag, e.g. fields [a, b] under a tag set ordered [b, a]. Without a tag set there is nothing
     * to compare, so it returns true.
     */
    public boolean selfCheck() throws FieldNotFoundException
    {
        if (rst == null || rst.getTagSet() == null)
            return true;
        int i;
        for (i = 0; i < fields.size(); i++)
        {
            if (rst.getTagSet().getIndexByTag(fields.get(i).getTag()) != i)
                return false;
        }
        return true;
    }
    
    /**
     * T is inferred from the caller without a check, so a wrong type fails with ClassCastException
     * only where the result is used.
     */
    public <T> T getValueByIndex(int idx)
    {
        NField<T> field = fields.get(idx);
        return field.getValue();
    }
    
    public <T> T getValueByTag(String tag) throws FieldNotFoundException
    {
        NField<T> field = getFieldByTag(tag);
        return field.getValue();
    }
    
    public ArrayList<NField> getFields()
    {
        return fields;
    }
    
    public NRecord add(NField field)
    {
        fields.add(field);
        return this;
    }
    
    public NRecord add(String tag, boolean value)
    {
        return add(tag,(value ? Boolean.TRUE : Boolean.FALSE));
    }
    
    /**
     * When wasNull is true, a field holding null is stored and value is ignored; this matches JDBC
     * getters that return false or 0 for SQL NULL. The other primitive overloads with wasNull work
     * the same way.
     */
    public NRecord add(String tag, boolean value, boolean wasNull)
    {
        return add(tag,(wasNull ? null : (value ? Boolean.TRUE : Boolean.FALSE)));
    }
    
    public NRecord add(String tag, Boolean value)
    {
        fields.add(new NBoolField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, byte value)
    {
        return add(tag,Byte.valueOf(value));
    }
    
    public NRecord add(String tag, byte value, boolean wasNull)
    {
        return add(tag,(wasNull ? null : Byte.valueOf(value)));
    }
    
    public NRecord add(String tag, Byte value)
    {
        fields.add(new NByteField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, short value)
    {
        return add(tag,Short.valueOf(value));
    }
    
    public NRecord add(String tag, short value, boolean wasNull)
    {
        return add(tag,(wasNull ? null : Short.valueOf(value)));
    }
    
    public NRecord add(String tag, Short value)
    {
        fields.add(new NShortField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, int value)
    {
        return add(tag,Integer.valueOf(value));
    }
    
    public NRecord add(String tag, int value, boolean wasNull)
    {
        return add(tag,(wasNull ? null : Integer.valueOf(value)));
    }
    
    public NRecord add(String tag, Integer value)
    {
        fields.add(new NIntField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, long value)
    {
        return add(tag,Long.valueOf(value));
    }
    
    public NRecord add(String tag, long value, boolean wasNull)
    {
        return add(tag,(wasNull ? null : Long.valueOf(value)));
    }
    
    public NRecord add(String tag, Long value)
    {
        fields.add(new NLongField(tag,value));
        return this;
    }
    
    /**
     * Timestamp, java.sql.Date and Time all extend java.util.Date, so the compiler picks their own
     * overloads. Only a plain java.util.Date reaches the conversion below, which keeps its
     * millisecond time and needs a non-null value.
     */
    public NRecord add(String tag, Timestamp value)
    {
        fields.add(new NTimestampField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, Date value)
    {
        fields.add(new NTimestampField(tag,new Timestamp(value.getTime())));
        return this;
    }
    
    public NRecord add(String tag, java.sql.Date value)
    {
        fields.add(new NDateOnlyField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, Time value)
    {
        fields.add(new NTimeOnlyField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, float value)
    {
        return add(tag,new Float(value));
    }
    
    public NRecord add(String tag, float value, boolean wasNull)
    {
        return add(tag,(wasNull ? null : new Float(value)));
    }
    
    public NRecord add(String tag, Float value)
    {
        fields.add(new NFloatField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, double value)
    {
        return add(tag,new Double(value));
    }
    
    public NRecord add(String tag, double value, boolean wasNull)
    {
        return add(tag,(wasNull ? null : new Double(value)));
    }
    
    public NRecord add(String tag, Double value)
    {
        fields.add(new NDoubleField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, String value)
    {
        fields.add(new NStringField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, BigDecimal value)
    {
        fields.add(new NDecimalField(tag,value));
        return this;
    }
    
    public NRecord add(String tag, byte[] value)
    {
        fields.add(new NByteArrayField(tag,value));
        return this;
    }
    
    /**
     * Adds a value whose type is known only by class name (a JDBC column class). Dispatches to the
     * typed add of that class; any other class is stored as its String form.
     */
    public NRecord addGeneric(String tag, Object value, String className) throws ClassNotFoundException
    {
        // A name not on the classpath throws before value is looked at. Classes are compared by
        // identity, so any unlisted class, even one extending a listed type, falls through to the
        // String form.
        Class<?> cls = Class.forName(className);
        if (cls == Boolean.class)
            return add(tag,(Boolean)value);
        if (cls == Byte.class)
            return add(tag,(Byte)value);
        if (cls == Short.class)
            return add(tag,(Short)value);
        if (cls == Integer.class)
            return add(tag,(Integer)value);
        if (cls == Long.class)
            return add(tag,(Long)value);
        if (cls == Float.class)
            return add(tag,(Float)value);
        if (cls == Double.class)
            return add(tag,(Double)value);
        if (cls == BigDecimal.class)
            return add(tag,(BigDecimal)value);
        if (cls == String.class)
            return add(tag,(String)value);
        if (cls == Timestamp.class)
            return add(tag,(Timestamp)value);
        if (cls == java.sql.Date.class)
            return add(tag,(java.sql.Date)value);
        if (cls == Time.class)
            return add(tag,(Time)value);
        if (cls == Date.class)
            return add(tag,(Date)value);
        // Class.forName("[B") yields byte[].class, which is how a binary class name gets here.
        if (cls == byte[].class)
            return add(tag,(byte[])value);
        // Example: class "java.lang.Character" with value 'x' stores the string field "x"; a null
        // value stays null.
        return add(tag,(value == null ? null : value.toString()));
    }
    
    /**
     * Tag names go out only when the owner has no tag set; inside one, NResultSet sends the names
     * once and its readFrom supplies them by position.
     */
    public GMessage writeTo(GMessage msg, NEncoding encoding) throws MessageException
    {
        int i;
        boolean includeTagName;
        msg.write(fields.size());
        for (i = 0; i < fields.size(); i++)
        {
            includeTagName = (rst == null || rst.getTagSet() == null);
            fields.get(i).writeTo(msg,encoding,includeTagName);
        }
        return msg;
    }
    
    /**
     * Layout within bytes[idx, endIdx): an int field count, then the fields. The count may not
     * exceed the bytes after it, counting at least one byte per field, so 10 bytes left allow 10
     * fields. The null tag passed to NField.readFrom means the names must be in the data.
     */
    public static NRecord readFrom(byte[] bytes, int idx, int endIdx, NEncoding encoding) throws MessageException
    {
        int f, fcount;
        
        if (idx >= endIdx || endIdx - idx < 4)
            throw new MessageException("Reading index ("+idx+") passed payload ending index "+endIdx);
        fcount = QuickByteBuffer.byteArrayToInt(bytes,idx);
        if (fcount < 0 || fcount > endIdx - (idx+4))
            throw new MessageException("Invalid field count: "+fcount);
        Cursor cur = new Cursor(idx+4);
        ArrayList<NField> fields = new ArrayList<NField>();
        for (f = 0; f < fcount; f++)
        {
            fields.add(NField.readFrom(bytes,cur,endIdx,null,encoding));
        }
        return new NRecord(fields);
    }
    
    public static NRecord readFrom(QuickByteBuffer buff, NEncoding encoding) throws MessageException
    {
        return readFrom(buff.toByteArrayShare(), 0, buff.size(), encoding);
    }
    
    /**
     * Only the payload window is read, from its start index up to start plus payload size.
     */
    public static NRecord readFrom(GMessage msg, NEncoding encoding) throws MessageException
    {
        byte[] bytes = msg.toByteArray(true);
        int idx = msg.getPayloadStartIndex();
        int endIdx = idx+msg.getPayloadSize();
        return readFrom(bytes,idx,endIdx,encoding);
    }
    
    /**
     * Byte and Short are widened, so a Short 7 gives Integer 7. An Integer or null comes back by
     * cast, and any other type throws ClassCastException.
     */
    public Integer getIntValueByTag(String tag) throws FieldNotFoundException
    {
        Object obj = fields.get(indexOf(tag)).getValue();
        return (obj instanceof Byte) ? Integer.valueOf(((Byte)obj).intValue()) : (obj instanceof Short) ? Integer.valueOf(((Short)obj).intValue()) : (Integer)obj;
    }
    
    public Object getObjectValueByTag(String tag) throws FieldNotFoundException
    {
        return fields.get(indexOf(tag)).getValue();
    }
    
    /**
     * An Integer counts as a flag: 1 gives true and any other int gives false, so 2 gives false.
     * Other values are cast to Boolean.
     */
    public Boolean getBooleanValueByTag(String tag) throws FieldNotFoundException
    {
        Object obj = fields.get(indexOf(tag)).getValue();
        return (obj instanceof Integer) ?
            ((((Integer)obj).intValue()==1) ? Boolean.valueOf(true) : Boolean.valueOf(false)) : (Boolean)obj;
    }
    
    public Byte getByteValueByTag(String tag) throws FieldNotFoundException
    {
        return (Byte)fields.get(indexOf(tag)).getValue();
    }
    
    public Short getShortValueByTag(String tag) throws FieldNotFoundException
    {
        return (Short)fields.get(indexOf(tag)).getValue();
    }
    
    /**
     * An Integer is widened to Long; anything else is cast.
     */
    public Long getLongValueByTag(String tag) throws FieldNotFoundException
    {
        Object obj = fields.get(indexOf(tag)).getValue();
        return (obj instanceof Integer) ? Long.valueOf(((Integer)obj).longValue()) : (Long)obj;
    }
    
    public String getStringValueByTag(String tag) throws FieldNotFoundException
    {
        return (String)fields.get(indexOf(tag)).getValue();
    }
    
    public BigDecimal getDecimalValueByTag(String tag) throws FieldNotFoundException
    {
        return (BigDecimal)fields.get(indexOf(tag)).getValue();
    }
    
    public Double getDoubleValueByTag(String tag) throws FieldNotFoundException
    {
        return (Double)fields.get(indexOf(tag)).getValue();
    }
    
    public Float getFloatValueByTag(String tag) throws FieldNotFoundException
    {
        return (Float)fields.get(indexOf(tag)).getValue();
    }
    
    /**
     * A Timestamp becomes a java.sql.Date with the same milliseconds; other values are cast.
     */
    public java.sql.Date getDateValueByTag(String tag) throws FieldNotFoundException
    {
        Object obj = fields.get(indexOf(tag)).getValue();
        return (obj instanceof Timestamp) ? new java.sql.Date(((Timestamp)obj).getTime()) : (java.sql.Date)obj;
    }
    
    public Timestamp getTimestampValueByTag(String tag) throws FieldNotFoundException
    {
        return (Timestamp)fields.get(indexOf(tag)).getValue();
    }
    
    /**
     * Casts the field, not its value, so the tag must name an NByteArrayField.
     */
    public byte[] getByteArrayValueByTag(String tag) throws FieldNotFoundException
    {
        return ((NByteArrayField)fields.get(indexOf(tag))).getByteArray();
    }
}
