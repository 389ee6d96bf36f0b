/*
 * Maps a limit-order reply code to display text through one static switch. Unknown codes become
 * "Error " plus the number, with no colon, so 9 gives "Error 9".
 */
package com.zalrilio.trade;

public class LimitOrderWorkerReply {

	public static String getLimitOrderCancelReply(int nReply) {
		String sMessage;
		switch(nReply) {
			case 1:
				sMessage = "Order Placed and Waiting to Fill";
				break;
			case 10:
				sMessage = "Invalid Session";
				break;
			case 11:
				sMessage = "Branch Inactive";
				break;
			case 12:
				sMessage = "Invalid Limit Order Info";
				break;
			case 14:
				sMessage = "Price is Reached";
				break;
			default:
				sMessage = "Error " + nReply;
		}
		return sMessage;
	}
}
