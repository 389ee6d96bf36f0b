/*
 * Pairs a message time with its text. Equality needs both to match, ordering goes by time and then
 * by text, and the hash uses the text alone, so equal messages hash alike.
 */
package com.zalrilio.market.common;

public class Message implements Comparable {

	private long msgTime;
	private String msg;

	public Message(
			long msgTime,
			String msg) {

		this.msgTime = msgTime;
		this.msg = msg;
	}

	public String getMessage() {

		return msg;
	}

	public long getMessageTime() {

		return msgTime;
	}

	public boolean equals(Object o) {

		return o instanceof Message ?
			((Message)o).msgTime == msgTime &&
			(msg == null ? ((Message)o).msg == null : msg.equals(((Message)o).msg)) :
			false;
	}

	public int hashCode() {

		return msg.hashCode();
	}

	public int compareTo(Object o) {

		return msgTime == ((Message)o).msgTime ?
			msg.compareTo(((Message)o).msg) :
			msgTime < ((Message)o).msgTime ? -1 : 1;
	}
}
