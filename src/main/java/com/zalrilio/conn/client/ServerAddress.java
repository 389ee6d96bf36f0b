/*
 * Immutable host, port and TLS flag identifying one server endpoint; two instances are equal when
 * all three match.
 */
package com.zalrilio.conn.client;

public class ServerAddress {
	private String ip;
	private int port;
	private boolean isSSL;
	
	public ServerAddress(String ip, int port, boolean isSSL) {
		this.ip = ip;
		this.port = port;
		this.isSSL = isSSL;
	}
	
	public String getIP() {
		return ip;
	}
	public int getPort() {
		return port;
	}
	public boolean isSSL() {
		return isSSL;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		return ((obj instanceof ServerAddress) && 
				(((ServerAddress)obj).ip.equals(this.ip)) &&
	            (((ServerAddress)obj).port == this.port) &&
	            (((ServerAddress)obj).isSSL == this.isSSL));
	}
	
	@Override
	public String toString() {
		return ip + ":" + port + ", SSL: " + isSSL;
	}
	
	@Override
	public int hashCode() {
		// Sums the host hash, the port and 1 for TLS, which stays consistent with equals. A null
		// ip throws here and in equals.
		int nRet = this.ip.hashCode();
		nRet += this.port;
		nRet += (this.isSSL ? 1 : 0);
		return nRet;
	}
}
