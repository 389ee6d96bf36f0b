package com.zalrilio.model;

import java.util.Date;

/**
 * The signed-in user as the application sees it: a read-only copy of the values of an FXLogin.
 */
public class FXUserInfo {

	private Boolean bAgent;
	private String sUserCode;
	private String sLoginID;
	private Date dtServerTradeDate;
	private Long serverGMT;
	private String serverTimeZone;
	private Integer nSecurityStatus;

	public FXUserInfo(FXLogin login) {
		this.bAgent = login.isAgent();
		this.sUserCode = login.getUserCode();
		this.sLoginID = login.getLoginID();
		this.dtServerTradeDate = login.getCurrentTrade();
		this.serverGMT = login.getServerGMT();
		this.serverTimeZone = login.getServerTimeZone();
		this.nSecurityStatus = login.getSecurityStatus();
	}

	public boolean getIsAgent() {
		return bAgent;
	}

	public String getUserCode() {
		return sUserCode;
	}

	public String getLoginID() {
		return sLoginID;
	}

	/**
	 * The server's current trade date (FXLogin.getCurrentTrade).
	 */
	public Date getServerTradeDate() {
		return dtServerTradeDate;
	}

	public long getServerGMT() {
		return serverGMT;
	}

	public String getServerTimeZone() {
		return serverTimeZone;
	}

	public int getSecurityStatus() {
		return nSecurityStatus;
	}
}
