/*
 * Assembles a command as a TRecord and packs it into a GMessage. The constructor writes the
 * command name, return type and a fixed record type under tags 100 to 102. Each add overload then
 * stores one parameter under the next tag counting up from 0, and getCommand serialises the whole
 * record. The order of add calls therefore fixes each parameter's position.
 */
package com.zalrilio.model;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.TRecord;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public class CommandBuilder {

	private TRecord cmd = null;
	/**
	 * Next parameter tag; because it is public, changing it from outside shifts where later
	 * parameters land.
	 */
	public int paramTag;
		
	public CommandBuilder(String sCmdName, byte nReturnType) {
		cmd = new TRecord();
		// header tags: command name, return type, record type
		this.cmd.add(100, sCmdName);
		this.cmd.add(101, nReturnType);	
		this.cmd.add(102, (byte)3 );	
		this.paramTag = 0;
	}
	
	/**
	 * Each overload stores under the current tag and then increments it, so the first add uses tag
	 * 0 and the second uses tag 1.
	 */
	public void add( boolean value ) {
		cmd.add( this.paramTag++, value );
	}

	public void add( Boolean value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( byte value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( Byte value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( short value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( Short value ) {
		cmd.add( this.paramTag++, value );
	}

	public void add( int value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( Integer value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( long value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( Long value ) {
		cmd.add( this.paramTag++, value );
	}

	public void add( Timestamp value ) {
		cmd.add( this.paramTag++, value );
	}

	public void add( Date value ) {
		cmd.add( this.paramTag++, value );
	}	

	public void add( java.sql.Date value ) {
		cmd.add( this.paramTag++, value );
	}		

	public void add( Time value ) {
		cmd.add( this.paramTag++, value );
	}			
	
	public void add( float value ) {
		cmd.add( this.paramTag++, value );
	}

	public void add( Float value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( double value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( Double value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( String value ) {
		cmd.add( this.paramTag++, value );
	}
	
	public void add( BigDecimal value ) {
		cmd.add( this.paramTag++, value );	
	}

	public void add( byte[] value ){
		cmd.add( this.paramTag++, value );	
	}

	public GMessage getCommand() throws MessageException {
		// Builds a new message from the current record on every call, so parameters added after
		// one call appear in the next.
		GMessage reqMsg = new GMessage(true, false, true, true, 1024, 1024, 1024);
		reqMsg.setHeader((byte)0);
		this.cmd.writeTo(reqMsg);
		reqMsg.pack();		
		return reqMsg;
	}	

}
