package com.zalrilio.apicore;

/**
 * The front end's control manager as ControlManager sees it (set through
 * ControlManager.setFEControlManagerInstance).
 */
public interface FEControlManagerInterface {

    /**
     * Reloads the client settings from the server.
     */
    void refreshLatestSetting(boolean bFlag);
}
