/*
 * Holds one server reply: a numeric code, a message, a type label and an untyped payload, all
 * replaceable through setters.
 */
package com.zalrilio.trade;

public class FXResponse {
	private int nReply;
	private String sMessage;
	private String sObjType;
	private Object objResponse;
	
	/**
	 * These defaults mark an unfilled reply: code -1, empty strings and no payload.
	 */
	public FXResponse() {
		nReply = -1;
		sMessage = "";
		sObjType = "";
		objResponse = null;
	}
	
	public FXResponse(int nReply, String sMessage,
					  String sObjType, Object objResponse) {
		this.nReply = nReply;
		this.sMessage = sMessage;
		this.sObjType = sObjType;
		this.objResponse = objResponse;
	}
	
	public void setReply(int nReply) {
		this.nReply = nReply;
	}
	
	public void setMessage(String sMessage) {
		this.sMessage = sMessage;
	}
	
	public void setObjType(String sObjType) {
		this.sObjType = sObjType;
	}
	
	/**
	 * The payload is stored as a plain Object, so callers must cast the value returned by
	 * getResponseObj.
	 */
	public void setResponseObject(Object obj) {
		this.objResponse = obj;
	}
	
	public int getReply() {
		return this.nReply;
	}
	
	public String getMessage() {
		return this.sMessage;
	}
	
	public String getObjType() {
		return this.sObjType;
	}
	
	public Object getResponseObj() {
		return this.objResponse;
	}
}
