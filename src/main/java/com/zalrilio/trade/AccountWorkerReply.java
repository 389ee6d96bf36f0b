/*
 * Turns integer reply codes from account operations (setting passwords, user and client login,
 * logout) into fixed English status text. Each static method is a self-contained switch on its
 * inputs with no shared state, so the methods can be called in any order. Any code a method does
 * not list falls through to a default that embeds the raw number, so getLogoutMessage(7) returns
 * "Error: 7".
 */
package com.zalrilio.trade;

public class AccountWorkerReply {
	
	/**
	 * Known codes are 1, 10, 11 and 12. Code 12 is the one this method adds over the agent variant
	 * below.
	 */
	public static String getUserPasswordSetMessage(int nReply) {
		String sMessage;
		switch(nReply) {
			case 1:
				sMessage = "Success";
				break;
			case 10:
				sMessage = "Invalid Session or Wrong Password";
				break;
			case 11:
				sMessage = "Transaction Error";
				break;
			case 12:
				sMessage = "Password Reused";
				break;
			default:
				sMessage = "Error: " + nReply;
		}
		return sMessage;
	}
	
	/**
	 * Same mapping as the user variant but without code 12, so a reply of 12 here yields "Error:
	 * 12".
	 */
	public static String getAgentPasswordSetMessage(int nReply) {
		String sMessage;
		switch(nReply) {
			case 1:
				sMessage = "Success";
				break;
			case 10:
				sMessage = "Invalid Session or Wrong Password";
				break;
			case 11:
				sMessage = "Transaction Error";
				break;
			default:
				sMessage = "Error: " + nReply;
		}
		return sMessage;
	}
	
	/**
	 * The text is chosen mainly from nLoginStatus. nSecurityStatus is read only for statuses 1 and
	 * 2, and nErrorLoginType only for statuses 12 and 17. The unmatched default prints all three
	 * numbers separated by spaces, so (99, 5, 0) gives "Error: 99 5 0".
	 */
	public static String getUserLoginReplyMessage(int nLoginStatus, int nSecurityStatus, int nErrorLoginType) {
		String sMessage;
		switch(nLoginStatus) {
			case 1:
				// Zero and the negatives -1 to -4 are named cases. Any other value is printed as a
				// day count, so 7 yields "Password Will Expired in 7 days".
				switch(nSecurityStatus) {
					case 0:
						sMessage = "Password Expired";
						break;
					case -1:
						sMessage = "Change Agent Password and User Password";
						break;
					case -2:
						sMessage = "Agent Login Sucess";
						break;
					case -3:
						sMessage = "Change User Password";
						break;
					case -4:
						sMessage = "Change Agent Password";
						break;
					default:
						sMessage = "Password Will Expired in " + nSecurityStatus + " days";
				}
				break;
			case 2:
				// Same security-status table as status 1, except that -2 reports a client login
				// instead of an agent login.
				switch(nSecurityStatus) {
					case 0:
						sMessage = "Password Expired";
						break;
					case -1:
						sMessage = "Change Agent Password and User Password";
						break;
					case -2:
						sMessage = "Client Login Sucess";
						break;
					case -3:
						sMessage = "Change User Password";
						break;
					case -4:
						sMessage = "Change Agent Password";
						break;
					default:
						sMessage = "Password Will Expired in " + nSecurityStatus + " days";
				}
				break;
			case 10:
				sMessage = "Invalid Account";
				break;
			case 11:
				sMessage = "Account Not Active";
				break;
			case 12:
				// An unlisted login type falls back to the same three-number error text as the
				// outer default.
				switch(nErrorLoginType) {
					case 0:
						sMessage = "Agent Logined";
						break;
					case 1:
						sMessage = "CS Logined";
						break;
					case 2:
						sMessage = "DSCS Logined";
						break;
					case 13:
						sMessage = "Sessioin Exists";
						break;
					default:
						sMessage = "Error: " + nLoginStatus + " " + nSecurityStatus + " " + nErrorLoginType;
				}
				break;
			case 13:
				sMessage = "Login Session Exist, Override?";
				break;
			case 14:
				sMessage = "Transaction Error";
				break;
			case 15:
				sMessage = "Account Locked, Login Failed Consecutively";
				break;
			case 16:
				sMessage = "User is not allowed to login this FrontEnd.";
				break;
			case 17:
				// Uses the same login-type table as status 12, so both statuses produce identical
				// strings for the same type.
				switch(nErrorLoginType) {
					case 0:
						sMessage = "Agent Logined";
						break;
					case 1:
						sMessage = "CS Logined";
						break;
					case 2:
						sMessage = "DSCS Logined";
						break;
					case 13:
						sMessage = "Sessioin Exists";
						break;
					default:
						sMessage = "Error: " + nLoginStatus + " " + nSecurityStatus + " " + nErrorLoginType;
				}
				break;
			case 18:
				sMessage = "Agent not allow to login through mobile web";
				break;
			case 19:
				sMessage = "User is not allowed to login through API";
				break;
			case 20:
				sMessage = "API version outdated. Please download new set of API";
				break;
			default:
				sMessage = "Error: " + nLoginStatus + " " + nSecurityStatus + " " + nErrorLoginType;
		}
		return sMessage; 		
	}
	
	/**
	 * Only 1 and 2 are named. Here 2, not 11, is the transaction-error code.
	 */
	public static String getLogoutMessage(int nReply) {
		String sMessage;
		switch(nReply) {
			case 1:
				sMessage = "Success";
				break;
			case 2:
				sMessage = "Transaction Error";
				break;
			default:
				sMessage = "Error: " + nReply;
		}
		return sMessage;
	}
	
	/**
	 * Unlike getLogoutMessage, code 0 has its own text here, and 2 maps to a bare "Error" with no
	 * number.
	 */
	public static String getLogoutClientMessage(int nReply) {
		String sMessage;
		switch(nReply) {
			case 0:
				sMessage = "Invalid Session";
				break;
			case 1:
				sMessage = "Success";
				break;
			case 2:
				sMessage = "Error";
				break;
			default:
				sMessage = "Error: " + nReply;
		}
		return sMessage;
	}
	
	/**
	 * Code 13 is not listed, so it reports as "Error: 13".
	 */
	public static String getLoginClientMessage(int nReply) {
		String sMessage;
		switch(nReply) {
			case 0:
				sMessage = "Inactive";
				break;
			case 1:
				sMessage = "Success";
				break;
			case 2:
				sMessage = "Activated by Client";
				break;
			case 10:
				sMessage = "Invalid Session";
				break;
			case 11:
				sMessage = "Invalid Password";
				break;
			case 12:
				sMessage = "Client Has Not Change Password";
				break;
			case 14:
				sMessage = "Agent Is Not Allowed to Trade";
				break;
			default:
				sMessage = "Error: " + nReply;
		}
		return sMessage;
	}
}
