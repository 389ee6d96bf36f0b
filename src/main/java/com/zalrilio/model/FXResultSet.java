/*
 * Wraps an NResultSet so callers can move a cursor over its records and read the current record's
 * values, by column index or by tag name. The constructor makes sure the set has a tag set,
 * because every name lookup (getFieldIndex, containsColumn, getColumnName) goes through it. Each
 * typed getter takes the raw value from rs.rec() and passes it to an Object overload. That
 * overload converts between related types, such as the date and time classes, Boolean to 1 or 0,
 * or smaller integers to larger ones, and otherwise casts. A value of a type it does not handle
 * therefore fails with ClassCastException.
 */
package com.zalrilio.model;

import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldAlreadyExistsException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NField;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

public class FXResultSet
{
	/**
	 * The wrapped set. The constructor accepts null, but every other method dereferences it, so
	 * with a null set they throw NullPointerException.
	 */
	private NResultSet rs;
	
	public FXResultSet( NResultSet rs )
	{
		this.rs = rs;
		// A set that has no tag set gets one here, so that name lookups have a tag table to
		// search. Any FieldAlreadyExistsException thrown while creating it is ignored.
		if ( rs != null && rs.getTagSet() == null )
		{
			try { rs.createTagSet(); } catch (FieldAlreadyExistsException E) {}
		}
	}
	
	public NResultSet getNResultSet() { return( rs ); }
	
	public boolean next() { return( rs.next());}
	
	/**
	 * Copies the current record's field values, in field order, into a new list. For example,
	 * fields A=1 and B="x" give [1, "x"]. Returns null while the cursor is below zero, that is,
	 * before any row has been reached.
	 */
	public ArrayList getRow()
	{
		ArrayList row;
		if ( rs.getCursor() < 0 )
			row = null;
		else
		{
			row = new ArrayList();
			ArrayList list = rs.rec().getFields();
			for (int i=0; i<list.size(); i++)
				row.add((((NField)list.get(i)).getValue()));
		}
		return( row );
	}
	
	/**
	 * Looks up the index without throwing, by using the tag set's NoThrow lookup. The
	 * package-private variant below throws FieldNotFoundException for an unknown name instead.
	 */
	public int getFieldIndex( String colName ) { return( rs.getTagSet().getIndexByTagNoThrow(colName)); }
	
	int getFieldIndexInternal( String colName ) throws FieldNotFoundException { return( rs.getTagSet().getIndexByTag(colName)); }
	
	public void beforeFirst() { rs.beforeFirst(); }
	
	public boolean first() { return( rs.first()); }
	
	public boolean last() { return( rs.last()); }

	public NRecord rec() { return( rs.rec()); }
	
	/**
	 * Returns the list that rs.getRecords() gives, not a list built here.
	 */
	public ArrayList getRows() { return( rs.getRecords()); }
	
	public int size() { return( rs.getRecordCount()); }
	
	public String getColumnName( int idx ) { return( rs.getTagSet().getTagByIndex(idx)); }
	
	/**
	 * Reports 0 columns when the set throws MessageException. Callers therefore cannot tell a
	 * failure apart from a set that really has no columns.
	 */
	public int getColumnCount()
	{
		int i = 0;
		try { i = rs.getColumnCount(); } catch (MessageException E) {}
		return (i);
	}
	
	public boolean containsColumn( String colName ) { return( rs.getTagSet().containsTag(colName)); }
	
	public String toString()
	{
		String str = "Row Count: " + rs.getRecordCount() + ", Column Count: " + getColumnCount();
		return( str );
	}

	/**
	 * Convert the field values in our recordset into a string.  The string will
	 * be in the format of fieldvalue1,fieldvalue2,etc etc|fieldvalue1,fieldvalue2,etc etc etc
	 * 
	 * @return String
	 */
	public String getAbsoluteResult()
	{
		// An empty set returns "". Otherwise the buffer is sized at 50 characters per record.
		// Records are joined by '|' and fields by ','. Two records (1,"a") and (2,"b") give
		// "1,a|2,b". String.valueOf writes a null value as "null".
		if (rs.getRecordCount() != 0){
			StringBuffer buff = new StringBuffer(rs.getRecordCount()*50);
			NRecord row;
			for (int i=0; i<rs.getRecordCount(); i++){
				row = rs.getRecord(i);
				if (i>0) buff.append('|');
				for (int j=0;j<row.getFieldCount(); j++){
					if (j>0) buff.append(',');
					buff.append(String.valueOf(row.getFieldByIndex(j).getValue()));
				}
			}
			return buff.toString();
		}else return "";
	}
	
	public Object get( int idx ) throws FieldNotFoundException, ClassCastException { return( rs.rec().getValueByIndex(idx) ); }

	public Object get( String colName ) throws FieldNotFoundException, ClassCastException { return( rs.rec().getValueByTag(colName) ); }	
	
	public String getString( int idx ) throws FieldNotFoundException, ClassCastException { return( (String) rs.rec().getValueByIndex(idx) ); }

	public String getString( String colName ) throws FieldNotFoundException, ClassCastException { return( (String) rs.rec().getValueByTag(colName) ); }

	public Timestamp getTimestamp( int idx ) throws FieldNotFoundException, ClassCastException { return( getTimestamp( (Object) rs.rec().getValueByIndex(idx) )); }

	public Timestamp getTimestamp( String colName ) throws FieldNotFoundException, ClassCastException { return( getTimestamp((Object) rs.rec().getValueByTag(colName) )); }
	
	/**
	 * java.sql.Date and Time values become a Timestamp with the same epoch milliseconds. Any other
	 * value is cast, so a Timestamp comes back unchanged and null comes back as null. Any other
	 * type throws ClassCastException.
	 */
	public Timestamp getTimestamp( Object obj ) throws FieldNotFoundException, ClassCastException 
	{ 
		if ( obj instanceof Date)
			obj = new Timestamp(((Date)obj).getTime());
		else if ( obj instanceof Time)
			obj = new Timestamp(((Time)obj).getTime());
		else
			obj = (Timestamp) obj;
		return((Timestamp) obj ); 
	}

	public Date getDate( int idx ) throws FieldNotFoundException, ClassCastException 
	{ 
		return( getDate( (Object) rs.rec().getValueByIndex(idx) ) );
	}

	public Date getDate( String colName ) throws FieldNotFoundException, ClassCastException { return( getDate( (Object) rs.rec().getValueByTag(colName) ) ); }
	
	/**
	 * Timestamp and Time values become a java.sql.Date with the same epoch milliseconds. Every
	 * other value is cast to Date, and null passes through as null.
	 */
	public Date getDate( Object obj ) throws FieldNotFoundException, ClassCastException 
	{ 
		if ( obj instanceof Timestamp)
			obj = new Date(((Timestamp)obj).getTime());
		else if ( obj instanceof Time)
			obj = new Date(((Time)obj).getTime());
		else
			obj = (Date) obj;
		return( (Date) obj ); 
	}

	public Time getTime( int idx ) throws FieldNotFoundException, ClassCastException { return( getTime( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public Time getTime( String colName ) throws FieldNotFoundException, ClassCastException
	{
		Object obj;
		obj =  rs.rec().getValueByTag(colName);
		return( getTime( obj )); 
	}
	
	/**
	 * Timestamp and java.sql.Date values become a Time with the same epoch milliseconds. Every
	 * other value is cast to Time, and null passes through as null.
	 */
	public Time getTime( Object obj ) throws FieldNotFoundException, ClassCastException 
	{ 
		if ( obj instanceof Timestamp)
			obj = new Time(((Timestamp)obj).getTime());
		else if ( obj instanceof Date)
			obj = new Time(((Date)obj).getTime());
		else
			obj = (Time) obj;
		return((Time) obj ); 
	}

	/**
	 * Autoboxes the primitive result. The object form therefore never returns null: a null field
	 * throws NullPointerException when getByte(Object) unboxes it.
	 */
	public Byte getByteObject( int idx ) throws FieldNotFoundException, ClassCastException { return( getByte( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public Byte getByteObject( String colName ) throws FieldNotFoundException, ClassCastException { return( getByte((Object) rs.rec().getValueByTag(colName) )); }

	public byte getByte( int idx ) throws FieldNotFoundException, ClassCastException { return( getByte( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public byte getByte( String colName ) throws FieldNotFoundException, ClassCastException { return( getByte((Object) rs.rec().getValueByTag(colName) )); }

	/**
	 * Boolean true gives 1 and false gives 0. Every other value must be a Byte. Any other type
	 * throws ClassCastException, and null throws NullPointerException.
	 */
	public byte getByte( Object obj ) throws FieldNotFoundException, ClassCastException 
	{
		byte b = 0;
		if ( obj instanceof Boolean )
		{
			obj = ( ((Boolean) obj).booleanValue() ? new Byte("1") : new Byte("0"));
			b = ((Byte)obj).byteValue();
		}
		else if ( obj instanceof Byte )
			b = ((Byte) obj).byteValue();
		else
			b = ((Byte) obj).byteValue();
		return( b ); 
	}

	public Short getShortObject( int idx ) throws FieldNotFoundException, ClassCastException { return( getShort( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public Short getShortObject( String colName ) throws FieldNotFoundException, ClassCastException { return( getShort((Object) rs.rec().getValueByTag(colName) )); }

	public short getShort( int idx ) throws FieldNotFoundException, ClassCastException { return( getShort( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public short getShort( String colName ) throws FieldNotFoundException, ClassCastException { return( getShort((Object) rs.rec().getValueByTag(colName) )); }

	/**
	 * Only Short and Boolean values are accepted (true gives 1, false gives 0). An Integer or any
	 * other non-Short value throws ClassCastException at the cast, and null throws
	 * NullPointerException on shortValue().
	 */
	public short getShort( Object obj ) throws FieldNotFoundException, ClassCastException 
	{
		short s;
		if ( obj instanceof Short ) 
			obj = (Short) obj;
		else if ( obj instanceof Boolean )
			obj = ( ((Boolean) obj).booleanValue() ? new Short("1") : new Short("0"));
		else // assume some sort of number
			obj = (Short) obj;
		s = ((Short) obj).shortValue();
		return( s ); 
	}
			
	public Long getLongObject( int idx ) throws FieldNotFoundException, ClassCastException { return( getLong( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public Long getLongObject( String colName ) throws FieldNotFoundException, ClassCastException { return( getLong((Object) rs.rec().getValueByTag(colName) )); }

	public long getLong( int idx ) throws FieldNotFoundException, ClassCastException { return( getLong( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public long getLong( String colName ) throws FieldNotFoundException, ClassCastException { return( getLong((Object) rs.rec().getValueByTag(colName) )); }

	/**
	 * Widens Short, Integer and Byte values, and maps Boolean to 1 or 0. Every other value is cast
	 * to Long, so a Double, for example, throws ClassCastException. A null value throws
	 * NullPointerException.
	 */
	public long getLong( Object obj ) throws FieldNotFoundException, ClassCastException 
	{
		long l = 0;

		if ( obj instanceof Short )
			l = ((Short) obj).shortValue();
		else if ( obj instanceof Integer )
			l = ((Integer) obj).intValue();
		else if ( obj instanceof Byte )
			l = ((Byte) obj).byteValue();
		else if ( obj instanceof Boolean )
			l = ( ((Boolean) obj).booleanValue() ? 1 : 0);
		else
			l = ((Long) obj).longValue();
		return( l ); 
	}
			
	public Integer getInteger( int idx ) throws FieldNotFoundException, ClassCastException { return( getInt( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public Integer getInteger( String colName ) throws FieldNotFoundException, ClassCastException { return( getInt((Object) rs.rec().getValueByTag(colName) )); }

	public int getInt( int idx ) throws FieldNotFoundException, ClassCastException { return( getInt( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public int getInt( String colName ) throws FieldNotFoundException, ClassCastException { return( getInt((Object) rs.rec().getValueByTag(colName) )); }

	/**
	 * Accepts Integer, Byte and Short, and maps Boolean to 1 or 0. A Long is not narrowed: it
	 * reaches the Integer cast and throws ClassCastException.
	 */
	public int getInt( Object obj ) throws FieldNotFoundException, ClassCastException 
	{ 
		int i = 0;
		if ( obj instanceof Integer ) 
			i = ((Integer) obj).intValue();
		else if ( obj instanceof Boolean )
			i = ( ((Boolean) obj).booleanValue() ? 1 : 0);
		else if ( obj instanceof Byte )
			i = ((Byte) obj).intValue();
		else if ( obj instanceof Short )
			i = ((Short) obj).intValue();
		else 
			i = ((Integer) obj).intValue();
		return( i ); 
	}
	
	public BigDecimal getBigDecimal( int idx ) throws FieldNotFoundException, ClassCastException { return( getBigDecimal( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public BigDecimal getBigDecimal( String colName ) throws FieldNotFoundException, ClassCastException { return( getBigDecimal((Object) rs.rec().getValueByTag(colName) )); }

	/**
	 * Float and Double go through new BigDecimal(double), which keeps the exact binary value.
	 * Double 0.1 becomes 0.1000000000000000055511151231257827021181583404541015625. Any other
	 * value is cast, and null passes through as null.
	 */
	public BigDecimal getBigDecimal( Object obj ) throws FieldNotFoundException, ClassCastException 
	{
		if ( obj instanceof Float )
			obj = new BigDecimal(((Float)obj).floatValue());
		else if ( obj instanceof Double )
			obj = new BigDecimal(((Double)obj).doubleValue());
		else
			obj = (BigDecimal)obj;
		return( (BigDecimal)obj ); 
	}
	
	/**
	 * Casts straight to Double. A Float or BigDecimal field throws ClassCastException here,
	 * whereas getDoubleObject(Object) below would convert it.
	 */
	public double getDouble( int idx ) throws FieldNotFoundException, ClassCastException { return( ((Double) rs.rec().getValueByIndex(idx) ).doubleValue() ); }

	public double getDouble( String colName ) throws FieldNotFoundException, ClassCastException { return( ((Double) rs.rec().getValueByTag(colName) ).doubleValue()); }

	public Double getDoubleObject( int idx ) throws FieldNotFoundException, ClassCastException { return( (Double) rs.rec().getValueByIndex(idx) ); }
	
	public Double getDoubleObject( String colName ) throws FieldNotFoundException, ClassCastException { return( (Double) rs.rec().getValueByTag(colName) ); }
	
	/**
	 * Returns a primitive double. It accepts BigDecimal, Float and Double. A null value throws
	 * NullPointerException when it is unboxed.
	 */
	public double getDoubleObject( Object obj ) 
		throws FieldNotFoundException, ClassCastException
	{
		double d;
		if ( obj instanceof BigDecimal )
			d = ((BigDecimal) obj).doubleValue();
		else if ( obj instanceof Float )
			d = ((Float)obj).doubleValue();
		else 
			d = ((Double)obj).doubleValue();
		return( d ); 
	}
	
	/**
	 * Casts straight to Float, with no conversion from Double or BigDecimal.
	 */
	public float getFloat( int idx ) throws FieldNotFoundException, ClassCastException { return( ((Float)rs.rec().getValueByIndex(idx) ).floatValue() ); }
	
	public float getFloat( String colName ) throws FieldNotFoundException, ClassCastException { return( ((Float)rs.rec().getValueByTag(colName) ).floatValue() ); }

	public Float getFloatObject( int idx ) throws FieldNotFoundException, ClassCastException { return( (Float) rs.rec().getValueByIndex(idx) ); }

	public Float getFloatObject( String colName ) throws FieldNotFoundException, ClassCastException { return( (Float) rs.rec().getValueByTag(colName) ); }
	
	public Boolean getBooleanObject( int idx ) throws FieldNotFoundException, ClassCastException { return( getBoolean( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public Boolean getBooleanObject( String colName ) throws FieldNotFoundException, ClassCastException { return( getBoolean((Object) rs.rec().getValueByTag(colName) )); }

	public boolean getBoolean( int idx ) throws FieldNotFoundException, ClassCastException { return( getBoolean( (Object) rs.rec().getValueByIndex(idx) ) ); }

	public boolean getBoolean( String colName ) throws FieldNotFoundException, ClassCastException { return( getBoolean((Object) rs.rec().getValueByTag(colName) )); }

	/**
	 * For Byte, Short, Integer and Long, only exactly 1 gives true. 0, 2 and -1 all give false.
	 * Every other value is cast to Boolean.
	 */
	public boolean getBoolean( Object obj ) throws FieldNotFoundException, ClassCastException
	{
		boolean result = true;
		if( obj instanceof Boolean ) { result = ((Boolean)obj).booleanValue(); }
		else if( obj instanceof Byte ) { if ( ((Byte)obj).byteValue() != 1 ) result = false; }
		else if( obj instanceof Short ){ if ( ((Short)obj).shortValue() != 1 ) result = false; }
		else if( obj instanceof Integer ){ if ( ((Integer)obj).intValue() != 1 ) result = false; }
		else if( obj instanceof Long ) { if ( ((Long)obj).longValue() != 1 ) result = false; }
		else { result = ((Boolean)obj).booleanValue(); }
		return ( result );
	}
	/**
	 * Checks whether the current record itself is null. It does not test a field value; isNull
	 * below checks a single field.
	 */
	public boolean wasNull() { return(rs.rec() == null); }

	public boolean isNull( int idx ) throws FieldNotFoundException { return(rs.rec().getFieldByIndex(idx).wasNull()); }

	public boolean isNull( String colName ) throws FieldNotFoundException { return(rs.rec().getFieldByTag(colName).wasNull()); }
	
}
