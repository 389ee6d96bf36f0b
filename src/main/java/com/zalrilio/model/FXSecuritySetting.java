/*
 * Holds one row of security settings for a branch code and type: a login-failure lock and several
 * password limits. The fields are boxed, so any field that has not been set stays null. Equality
 * and hashing use only the branch code and the type.
 */
package com.zalrilio.model;

public class FXSecuritySetting{
    public static final String OBJECT_NAME = "FXSecuritySetting";
	protected Integer nBranchCode;
	protected String sType;
	protected Integer nLoginFailLock;
	protected Integer nPasswordAgeDay;
	protected Integer nPasswordRemindDay;
	protected Integer nPasswordMinLength;
	protected Integer nPasswordKeep;
	protected Integer nPasswordDisabled;
	/**
	 * Starts as OBJECT_NAME. No setter changes it.
	 */
	protected String sObjName = OBJECT_NAME;
	
	public Integer getBranchCode(){ return nBranchCode; }
	public String getType(){ return sType; }
	public Integer getLoginFailLock(){ return nLoginFailLock; }
	public Integer getPasswordAgeDay(){ return nPasswordAgeDay; }
	public Integer getPasswordRemindDay(){ return nPasswordRemindDay; }
	public Integer getPasswordMinLength(){ return nPasswordMinLength; }
	public Integer getPasswordKeep(){ return nPasswordKeep; }
	public Integer getPasswordDisabled(){ return nPasswordDisabled; }

	/**
	 * Each setter takes an int and autoboxes it, so a field never holds null once it has been set.
	 */
	public void setBranchCode(int nBranchCode ){ this.nBranchCode = nBranchCode; }
	public void setType(String sType ){ this.sType = sType; }
	public void setLoginFailLock(int nLoginFailLock ){ this.nLoginFailLock = nLoginFailLock; }
	public void setPasswordAgeDay(int nPasswordAgeDay ){ this.nPasswordAgeDay = nPasswordAgeDay; }
	public void setPasswordRemindDay(int nPasswordRemindDay ){ this.nPasswordRemindDay = nPasswordRemindDay; }
	public void setPasswordMinLength(int nPasswordMinLength ){ this.nPasswordMinLength = nPasswordMinLength; }
	public void setPasswordKeep(int nPasswordKeep ){ this.nPasswordKeep = nPasswordKeep; }
	public void setPasswordDisabled(int nPasswordDisabled ){ this.nPasswordDisabled = nPasswordDisabled; }
	
	@Override
	public boolean equals(Object obj)
	{
		if( this == obj ){
			return( true );
		}
		if( obj instanceof FXSecuritySetting ){
			// Reads the other object's branch code and type without checking them. Both must be
			// set on the other object, or this throws NullPointerException.
			return(((FXSecuritySetting)obj).nBranchCode.equals(nBranchCode)
					&& ((FXSecuritySetting)obj).sType.equals(sType));
		}
		return false;
	}
	
	@Override
	public String toString(){
		// Branch 12 with type "A" gives "12(A)". A field that is still unset prints as "null".
		return nBranchCode + "(" + sType + ")";
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the toString text, which is built only from the branch code and type. Objects
		// that are equal therefore produce the same text and the same hash.
		return toString().hashCode();
	}
	
	public String getObjName(){ return sObjName; }
}
