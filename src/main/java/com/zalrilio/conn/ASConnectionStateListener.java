package com.zalrilio.conn;

import com.zalrilio.model.FXUserInfo;

/**
 * iFX application server state listener. To be implemented by the application side for receiving
 * the connection state changes.
 */
public class ASConnectionStateListener {
    /**
     * This is called after the the call login() 
     */
	public void onLoggedIn() {}
    
    /**
     * This is called when authentication process is completed. 
     * 
     * @param userInfo The user information subject to sign in.
     */
	public void onAuthenticated(FXUserInfo userInfo) {}
	
    /**
     * This is called whenever an iFX request/session processing retrieval request message is sent
     * and the client is waiting for the server response or server iFX push message.
     * There could be two reason causing this called. 
     * (1) After processing a iFX request and its response
     * (2) After processing a client session processing connection message
     * @param bReqRetrAfterSysReq Determine the scenario is occured in the (2).
     */
	public void onWaitingForRequest(boolean bReqRetrAfterSysReq) {}
	
    /**
     * This is called whenever one system message, either iFX request or processing connection retrieval request,
     * is sent to server.
     * @param bSysReq To indicate whether it is user iFX request or session handling connection request.
     */
	public void onSendingRequest(boolean bSysReq) {}
	
	/**
	 * This is called whenever one system message, either iFX request or processing connection retrieval request,
     * is completed with success.
     * @param bSysReq To indicate whether it is user iFX request or session handling connection request.
	 */
	public void onRequestSucceeded(boolean bSysReq) {}
	
    /**
     * This is called whenever one user iFX session or processing connection request failed to process.
     * @param ex The exception presenting the issue.
     * @param bSysReq To indicate whether it is user iFX request or session handling connection request.
     */
	public void onRequestFailed(Exception ex, boolean bSysReq) {}
	
    /**
     * This is called when the iFX client connection is suspended callied by the pause() function
     */
    public void onSuspended() {}
    
    /**
     * This is called when the iFX client connection is resumed.
     * @param bLogoutFlag Whether the connection is going to log out.
     */
    public void onResumed(boolean bLogoutFlag) {}
    
    /**
     * This is called when the iFX client connection is lost in a accidental state.
     * @param numOfRetriesDone the number of retries already done
     */
    public void onConnectionLost(int numOfRetriesDone) {}
    
    /**
     * This is called when it is trying to reconnected after the iFX client connection is lost.
     * @param nRetryCnt the retries count
     */
    public void onRetryingToConnect(int nRetryCnt) {}

    /**
     * This is called when the current iFX session is kicked off by another login.
     */
    public void onOverrided() {}
    
    /**
     * This is called when log out completed.  
     */
    public void onLoggedOut() {}
    
    /**
     * This is called when the connector is terminated. 
     * @param previousState The state before the connector is terminated.
     * @param ex The exception contributed to connector terminated.
     */
    public void onTerminated(ASConnectionState previousState, Exception ex) {}

    /**
     * This is called when clients are terminated by the server.
     * If comes with the client codes arrays, it means only those listed clients are terminated.
     * Otherwise, all clients logged session are terminated.
     * @param sClientCode The codes of the terminated clients.
     */
    public void onClientTerminated(String[] sClientCode) {}
}
