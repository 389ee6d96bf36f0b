/*
 * Encodes and decodes a single typed value, with an optional name, in a message payload. A field
 * is written as an optional name (a 2-byte length, then the tag bytes), one type-id byte, and then
 * any value bytes. Variable-length kinds add a length prefix of 1, 2 or 4 bytes. Subclasses hold
 * the value and implement writeTo. Every static readFrom overload ends in the byte-array version,
 * which starts at cur.idx and advances it past the field, so repeated calls walk successive
 * fields. Fixed-size kinds and strings mark null with their own type id and no value bytes, while
 * decimals and byte arrays read a zero length as null.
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

public abstract class NField<T>
{
	/**
	 * May be empty but not null, since the constructor calls tag.length() on it.
	 */
	protected String tag;
	/**
	 * Null is a legal value and is written with the type's null id.
	 */
	protected T value;
	
	/**
	 * Package-private, so only subclasses in this package can build fields. The check counts
	 * chars, while writeName later checks the encoded byte count, which can be larger.
	 */
	NField(String tag, T value)
	{
		if (tag.length() > Short.MAX_VALUE)
		{
			throw new IllegalArgumentException("Tag name too long: " + tag.length() + ", max size is " + Short.MAX_VALUE);
		}
		this.tag = tag;
		this.value = value;
	}
	
	public String getTag()
	{
		return tag;
	}
	
	public T getValue()
	{
		return value;
	}
	
	/**
	 * True for a null id, or for a zero-length decimal or byte array. Subclass getters without
	 * arguments unbox the value, so check this first.
	 */
	public boolean wasNull()
	{
		return value == null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Fields are equal when their tags match and their values are both null or equal by
		// value.equals; the subclass itself is not compared.
		if(obj == this)
		{
			return true;
		}
		if(obj instanceof NField)
		{
			if(!this.tag.equals(((NField)obj).tag))
			{
				return false;
			}
			Object objValue = ((NField)obj).value;
			if(value == null && objValue == null)
			{
				return true;
			}
			if(value != null && objValue == null)
			{
				return false;
			}
			if(value == null && objValue != null)
			{
				return false;
			}
			return value.equals(objValue);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// A null value adds 0, so fields that equals treats as equal get the same hash.
		return this.tag.hashCode() + (this.value == null ? 0 : this.value.hashCode());
	}
	
	protected GMessage writeName(GMessage m)
	{
		// getBytes uses the platform default charset, so this length can exceed the char count
		// checked in the constructor.
		byte[] nba = tag.getBytes();
		if(nba.length > Short.MAX_VALUE)
		{
			throw new IllegalArgumentException("Name too long " + nba.length + ", it should <= " + Short.MAX_VALUE);
		}
		// readFrom reads back this short length and these bytes only when it is called with a null
		// tag.
		m.write((short)nba.length);
		m.write(nba, 0, nba.length);
		return m;
	}
	
	/**
	 * Implementations write the name when asked, then the type id and value bytes that readFrom
	 * expects for that id. If writeNameData is false, the reader must already know the tag and
	 * pass it in.
	 */
	public abstract GMessage writeTo(GMessage m, NEncoding encoder, boolean writeNameData) throws MessageException;

	/**
	 * Decodes one field from cur.idx, never reading at or past payloadEnd, and leaves cur.idx just
	 * past the field. Example: a named non-null int with tag "ab" takes 2 length bytes, 2 name
	 * bytes, type id 7 and 4 value bytes, so cur.idx moves from 10 to 19.
	 */
	public static NField readFrom(byte[] data, Cursor cur, int payloadEnd, String tag, NEncoding decoder) throws MessageException
	{
		// Parsing runs on a local index, and cur.idx is written only inside the type cases, so a
		// failed name or type-id read leaves the cursor where it was.
		int i = cur.idx;
		if(i >= payloadEnd)
		{
			throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
		}
		
		// A non-null tag, even an empty one, is used as given and no name bytes are read.
		if(tag == null)
		{
			checkLength(i, 2, payloadEnd);
			short nameLength = QuickByteBuffer.byteArrayToShort(data, i);
			i += 2;

			if(i >= payloadEnd)
			{
				throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
			}
			// nameLength is a signed short, so a negative value fails here.
			checkLength(i, nameLength, payloadEnd);
			tag = QuickByteBuffer.byteArrayToAsciiString(data, i, nameLength);
			i += nameLength;
		}
		
		if(i >= payloadEnd)
		{
			throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
		}
		// The type id picks both the subclass and how many bytes follow.
		byte typeId = data[i++];

		NField field;
		try
		{
			// fixed-size types come in value/null id pairs; 30-33 strings, 40-42 decimals, 50-52 byte arrays
			switch (typeId)
			{
			// Null ids use up only the type byte, so the cursor moves to i right away.
			case 2: 
				cur.idx = i;
				field = new NBoolField(tag, null); break;
			case 1: 
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				byte bv = data[i++];
				// Any byte other than 1 decodes as false.
				field = new NBoolField(tag, (bv == 1 ? Boolean.TRUE : Boolean.FALSE)); 
				cur.idx = i;
				break;
			case 4:
				cur.idx = i;
				field = new NByteField(tag, null); break;
			case 3: 
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				Byte byv = data[i++]; 
				field = new NByteField(tag, byv);
				cur.idx = i;
				break;
			case 6: 
				cur.idx = i;
				field = new NShortField(tag, null); break;
			case 5:
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 2, payloadEnd);
				Short sv = QuickByteBuffer.byteArrayToShort(data, i);
				i += 2;
				field = new NShortField(tag, sv);
				cur.idx = i;
				break;
			case 8: 
				cur.idx = i;
				field = new NIntField(tag, null); break;
			case 7:
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 4, payloadEnd);
				Integer iv = QuickByteBuffer.byteArrayToInt(data, i);
				i += 4;
				field = new NIntField(tag, iv);
				cur.idx = i;
				break;
			case 10: 
				cur.idx = i;
				field = new NLongField(tag, null); break;
			case 9:
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 8, payloadEnd);
				Long lgv = QuickByteBuffer.byteArrayToLong(data, i);
				i += 8;
				field = new NLongField(tag, lgv);
				cur.idx = i;
				break;
			case 12: 
				cur.idx = i;
				field = new NTimestampField(tag, null); break;
			case 11: 
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 8, payloadEnd);
				// Timestamps, dates and times are all carried as a long of milliseconds and passed
				// to the java.sql constructors.
				long ms = QuickByteBuffer.byteArrayToLong(data, i);
				i += 8;
				field = new NTimestampField(tag, new Timestamp(ms));
				cur.idx = i;
				break;
			case 14: 
				cur.idx = i;
				field = new NDateOnlyField(tag, null); break;
			case 13: 
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 8, payloadEnd);
				ms = QuickByteBuffer.byteArrayToLong(data, i);
				i += 8;
				field = new NDateOnlyField(tag, new Date(ms));
				cur.idx = i;
				break;
			case 16: 
				cur.idx = i;
				field = new NTimeOnlyField(tag, null); break;
			case 15: 
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 8, payloadEnd);
				ms = QuickByteBuffer.byteArrayToLong(data, i);
				i += 8;
				field = new NTimeOnlyField(tag, new Time(ms));
				cur.idx = i;
				break;
			case 18: 
				cur.idx = i;
				field = new NFloatField(tag, null); break;
			case 17: 
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 4, payloadEnd);
				int intBits = QuickByteBuffer.byteArrayToInt(data, i);
				i += 4;
				// Rebuilds the float from the raw int bits that NFloatField.writeTo produces with
				// floatToIntBits.
				Float fv = new Float(Float.intBitsToFloat(intBits));
				field = new NFloatField(tag, fv);
				cur.idx = i;
				break;
			case 20: 
				cur.idx = i;
				field = new NDoubleField(tag, null); break;
			case 19: 
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, 8, payloadEnd);
				long longBits = QuickByteBuffer.byteArrayToLong(data, i);
				i += 8;
				Double dv = new Double(Double.longBitsToDouble(longBits));
				field = new NDoubleField(tag, dv);
				cur.idx = i;
				break;
			case 30:
			{
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				// len8 is a signed byte, so only lengths 0 to 127 are accepted; a length byte
				// above 127 reads as negative and checkLength rejects it.
				byte len8 = data[i++];
				// A zero length gives an empty string, not null (null strings use id 33). The
				// early return skips the bounds check below, so an empty string may end exactly at
				// payloadEnd.
				if(len8 == 0)
				{
					cur.idx = i + len8;
					return new NStringField(tag, ""); 
				}
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len8, payloadEnd);
				cur.idx = i + len8;
				// The length counts bytes, decoded with the charset the decoder picks for this
				// tag; strings pass false here, decimals pass true.
				field = new NStringField(tag, new String(data, i, len8, decoder.getCharsetName(false, tag)));
				break;
			}
			case 31:
			{
				// At least two bytes must remain before the 16-bit length can be read.
				if(payloadEnd - i < 2)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				short len16 = QuickByteBuffer.byteArrayToShort(data, i);
				i += 2;
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len16, payloadEnd);
				cur.idx = i + len16;
				field = new NStringField(tag, new String(data, i, len16, decoder.getCharsetName(false, tag)));
				break;
			}
			case 32:
			{
				if(payloadEnd - i < 4)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				int len32 = QuickByteBuffer.byteArrayToInt(data, i);
				i += 4;
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				// len32 comes straight from the data and is bounded against the payload before any
				// String is built.
				checkLength(i, len32, payloadEnd);
				cur.idx = i + len32;
				field = new NStringField(tag, new String(data, i, len32, decoder.getCharsetName(false, tag)));
				break;
			}
			case 33: 
				cur.idx = i;
				field = new NStringField(tag, null); break;
			case 40:
			{
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				byte len8 = data[i++];
				// Unlike strings, a zero-length decimal decodes as null.
				if(len8 == 0)
				{
					cur.idx = i + len8;
					return new NDecimalField(tag, null); 
				}
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len8, payloadEnd);
				cur.idx = i + len8;
				// The decimal is carried as text and parsed by BigDecimal.
				field = new NDecimalField(tag, new BigDecimal(new String(data, i, len8, decoder.getCharsetName(true, tag))));
				break;
			}
			case 41:
			{
				if(payloadEnd - i < 2)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				short len16 = QuickByteBuffer.byteArrayToShort(data, i);
				i += 2;
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len16, payloadEnd);
				cur.idx = i + len16;
				field = new NDecimalField(tag, new BigDecimal(new String(data, i, len16, decoder.getCharsetName(true, tag))));
				break;
			}
			case 42:
			{
				if(payloadEnd - i < 4)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				int len32 = QuickByteBuffer.byteArrayToInt(data, i);
				i += 4;
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len32, payloadEnd);
				cur.idx = i + len32;
				field = new NDecimalField(tag, new BigDecimal(new String(data, i, len32, decoder.getCharsetName(true, tag))));
				break;
			}
			case 50:
			{
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				byte len8 = data[i++];
				// A zero length decodes as a null byte array.
				if(len8 == 0)
				{
					cur.idx = i + len8;
					return new NByteArrayField(tag, null); 
				}
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len8, payloadEnd);
				// The bytes are copied out, so the field does not share the input array.
				byte[] barr = new byte[len8];
				System.arraycopy(data, i, barr, 0, len8);
				cur.idx = i + len8;
				field = new NByteArrayField(tag, barr);
				break;
			}
			case 51:
			{
				if(payloadEnd - i < 2)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				short len16 = QuickByteBuffer.byteArrayToShort(data, i);
				i += 2;
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len16, payloadEnd);
				byte[] b16 = new byte[len16];
				System.arraycopy(data, i, b16, 0, len16);
				cur.idx = i + len16;
				field = new NByteArrayField(tag, b16);
				break;
			}
			case 52:
			{
				if(payloadEnd - i < 4)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				int len32 = QuickByteBuffer.byteArrayToInt(data, i);
				i += 4;
				if(i >= payloadEnd)
				{
					throw new MessageException("Reading index (" + i + ") passed payload ending index " + payloadEnd);
				}
				checkLength(i, len32, payloadEnd);
				byte[] b32 = new byte[len32];
				System.arraycopy(data, i, b32, 0, len32);
				cur.idx = i + len32;
				field = new NByteArrayField(tag, b32);
				break;
			}
			default:
				// An unknown id fails before the cursor moves.
				throw new MessageException("Unknown field type: " + typeId);
			}	
		}
		catch(UnsupportedEncodingException uee)
		{
			// A failed charset lookup in new String is rethrown as MessageException with the same
			// message.
			throw new MessageException(uee.getMessage());
		}
		return field;
	}
	
	private static void checkLength(int i, int len, int payloadEnd) throws MessageException
	{
		// Compares len with the remaining span instead of computing i + len, which could overflow
		// int for a large 32-bit length.
		if(len < 0 || len > payloadEnd - i)
		{
			throw new MessageException("Field length (" + len + ") at index " + i + " passed payload ending index " + payloadEnd);
		}
	}
	
	public static NField readFrom(QuickByteBuffer buff) throws MessageException
	{
		return readFrom(buff, null, new NEncoding());
	}
	
	public static NField readFrom(QuickByteBuffer buff, String tag, NEncoding decoder) throws MessageException
	{
		// Decodes from index 0 up to buff.size() with a fresh Cursor, whose end position is
		// dropped.
		return readFrom(buff.toByteArrayShare(), new Cursor(0), buff.size(), tag, decoder);
	}
	
	public static NField readFrom(GMessage data) throws MessageException
	{
		return readFrom(data, null, new NEncoding());
	}
	
	public static NField readFrom(GMessage data, String tag, NEncoding decoder) throws MessageException
	{
		// The array holds the whole message, but only the payload range is decoded.
		byte[] ba = data.toByteArray(true);
		int startIdx = data.getPayloadStartIndex();
		int endIdx = startIdx + data.getPayloadSize(); // exclusive ending index
		Cursor cur = new Cursor(startIdx);
		return readFrom(ba, cur, endIdx, tag, decoder);
	}
	
	/**
	 * Read a field value whose data carries no tag name.
	 */
	public static NField readFromNoTag(GMessage data) throws MessageException
	{
		// A non-null tag makes readFrom skip the name prefix and use that tag for the field.
		return readFrom(data, "", new NEncoding());
	}
}
