/*
 * Extends ByteArrayOutputStream with big-endian encoders that append shorts, ints, longs, integers
 * of a chosen width and space-padded ASCII strings, plus static decoders that read the same
 * layouts back from an array at an offset. Every appending writer goes through writeQuick, which
 * grows the inherited buf and advances the inherited count. writeIntAtIndex, shiftLeft, setSize
 * and ensureCapacity work on buf and count directly, so those protected fields are the state every
 * member shares.
 */
package com.zalrilio.quote;

import java.io.ByteArrayOutputStream;

public class QuickByteBuffer extends ByteArrayOutputStream {
	public QuickByteBuffer( int size ) {
		super( size );
	}

	/**
	 * Wraps existing data as already-written content: count becomes size. With share true the
	 * caller's array becomes the buffer itself, so writes land in it until growth replaces it;
	 * otherwise a copy of exactly size bytes is taken.
	 */
	public QuickByteBuffer( byte[] b, int size, boolean share) {
		assert b.length >= size;
		super.count = size;
		if( share ) super.buf = b;
		else {
			super.buf = new byte[super.count];
			if( super.count > 0 )
				System.arraycopy( b, 0, super.buf, 0, super.count );
		}
	}

	//========  Write Section  ========
	public void writeShort( short value_int16 ) {
		byte bv;
		for( int i = 2; i > 0; i-- ) {
			// Most significant byte first: 0x1234 emits 0x12, then 0x34.
			bv = (byte) ((value_int16 >>> (i-1)*8) & 0x00FF);
			writeQuick( bv );
		}
	}
	
	public void writeLong( long value_int64 ) {
		byte bv;
		for( int i = 8; i > 0; i-- ) {
			bv = (byte) ((value_int64 >>> (i-1)*8));
			writeQuick( bv );
		}
	}

	public void writeInt( int value_int32 ) {
		byte bv;
		for( int i = 4; i > 0; i-- ) {
			bv = (byte) ((value_int32 >>> (i-1)*8) & 0x00FF);
			writeQuick( bv );
		}
	}
	
	/**
	 * Overwrites four bytes in place without growing buf or moving count, so index+3 must already
	 * lie inside the array; this suits patching a value written earlier.
	 */
	public void writeIntAtIndex( int index, int value_int32 ) {
		byte bv;
		int a = 0;
		for( int i = 4; i > 0; i-- ) {
			bv = (byte) ((value_int32 >>> (i-1)*8) & 0x00FF);
			buf[index+a] = bv;
			a += 1;
		}
	}

	public void writeBytes( int value_num, int no_of_bytes ) {
		byte bv;
		for( int i = no_of_bytes; i > 0; i-- ) {
			bv = (byte) ((value_num >>> (i-1)*8) & 0x00FF);
			writeQuick( bv );
		}
	}

	/**
	 * Right-aligns s in a field of left_padded_size bytes: "AB" with size 5 writes three spaces,
	 * then 'A' and 'B'; each char keeps only its low 8 bits.
	 */
	public void writeAsciiString( String s, int left_padded_size ) {
		int len = s.length();
		if( len > left_padded_size ) throw new ArrayIndexOutOfBoundsException( "String length: " + len + ", greather then input size: " + left_padded_size );
		for( int i = left_padded_size-len; i > 0; i-- )
			write( ' ' );
		for( int i = 0; i < len; i++ )
				writeQuick( (byte)s.charAt(i) );
	}

	public void writeQuick(int b) {
		int newcount = super.count + 1;
		if (newcount > super.buf.length) {
			// grow the buffer (double size or at least the required size)
			byte[] newBuf = new byte[Math.max(super.buf.length << 1, newcount)];
			System.arraycopy(super.buf, 0, newBuf, 0, super.count);
			super.buf = newBuf;
		}
		super.buf[super.count] = (byte)b;
		super.count = newcount;
	}	

	//========  Read Section  ========
	public static int byteArrayToInt( byte[] b, int offset ) {
		int value= 0;
		for( int i= 0; i< 4; i++ ) {
			int shift= (4 - 1 - i) * 8;
			value+= (b[offset+i] & 0x000000FF) << shift;
		}
		return value;
	}

	public static short byteArrayToShort( byte[] b, int offset ) {
		return (short) (((b[offset] & 0x00FF) << 8) | (b[offset+1] & 0x00FF));
	}

	public static long byteArrayToLong( final byte [] b, int offset ) {
		return ((long) b[offset] << 56)
			| ((long) (b[offset+1] & 0x00FF) << 48)
			| ((long) (b[offset+2] & 0x00FF) << 40)
			| ((long) (b[offset+3] & 0x00FF) << 32)
			| ((long) (b[offset+4] & 0x00FF) << 24)
			| ((b[offset+5] & 0x00FF) << 16)
			| ((b[offset+6] & 0x00FF) << 8)
			| ((b[offset+7] & 0x00FF));
	}

	public static String byteArrayToAsciiString( final byte []b, int offset, int len ) {
		// trim() removes the spaces that writeAsciiString put on the left.
		return new String( b, offset, len ).trim();
	}

	//========  Miscellaneous Utility  ========
	public byte[] toByteArrayShare() {
		return super.buf;
	}

	public int capacity() {
		return buf.length;
	}

	public void ensureCapacity( int size ) {
		if( super.buf.length < size ) {
			byte b[] = new byte[size];
			if( super.count > 0 )
				System.arraycopy( super.buf, 0, b, 0, super.count );
			super.buf = b;
		}
	}

	/**
	 * Drops the first shift_offset bytes: with count 10 and shift 4, bytes 4..9 move to 0..5 and
	 * count becomes 6.
	 */
	public void shiftLeft( int shift_offset ) {
		if( shift_offset > super.count ) throw new ArrayIndexOutOfBoundsException( "Invalid shift left, offset (" +shift_offset +") exceed size (" +super.count +")" );
		for( int i = 0; i < super.count-shift_offset; i++ ) super.buf[i] = super.buf[i+shift_offset];
		super.count -= shift_offset;
	}

	public void setSize( int new_size ) {
		assert new_size <= buf.length;
		super.count = new_size;
	}
}
