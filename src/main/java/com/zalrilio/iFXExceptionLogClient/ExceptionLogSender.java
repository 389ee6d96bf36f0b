package com.zalrilio.iFXExceptionLogClient;

import com.zalrilio.msg.GMessage;

/**
 * Sends ExceptionLogWorker's batches to the application server.
 */
public interface ExceptionLogSender {

    /**
     * @return the server's reply, or null when it could not be sent
     */
    GMessage sendExceptionLogToAppserver(GMessage msg);
}
