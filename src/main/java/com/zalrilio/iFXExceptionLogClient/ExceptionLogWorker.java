/*
 * A background thread that gathers reported exceptions and sends them to a server in batches.
 * addNewExceptionLog turns each throwable into a text entry and merges it into the shared
 * ELInfoMap. run sleeps for logInterval ms, then calls logExceptionReceived, which sends the
 * entries sorted by last occurrence and clears the map only when the reply's nResult is 1. Both
 * methods are synchronized on the worker, so adding and sending never interleave.
 */
package com.zalrilio.iFXExceptionLogClient;

import com.zalrilio.model.CommandBuilder;
import com.zalrilio.model.ELInfo;
import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.NEncoding;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionLogWorker extends Thread {
    private long logInterval;
    private volatile boolean wantStop;
    private static Logger log = Logger.getLogger("ExceptionLog");
    
    private ELInfoMap elMap;
    private String sPaltform;
    private String sLoginID;
    private ExceptionLogSender logSender;
    private boolean stopSend;
    /**
     * 30*60*1000 = 1,800,000 ms (30 minutes); the test value 30*1000 is 30,000 ms (30 seconds).
     */
    public static final long SEND_EXCEPTION_LOG_INTERVAL_NORMAL = 30*60*1000;
    public static final long SEND_EXCEPTION_LOG_INTERVAL_TEST = 30*1000;
    
    public ExceptionLogWorker(long sendLogInterval, String sPlatform, String sLoginID, ExceptionLogSender logSender) {
        this.logInterval = sendLogInterval;
        this.sPaltform = sPlatform;
        this.sLoginID = sLoginID;
        this.logSender = logSender;
        elMap = new ELInfoMap();
        // The map is created here, before the thread starts.
        elMap.initELMap();
        stopSend = false;
    }
    
    /**
     * Does not interrupt the thread, so the loop ends only after the current sleep and send
     * finish.
     */
    public void setStop() {
        wantStop = true;
    }
    
    public void setStopSendExceptionLogToServer(boolean stopSend) {
        this.stopSend = stopSend;
    }
    
    public void setSendLogInterval(long sendLogInterval) {
        this.logInterval = sendLogInterval;
    }
    
    public synchronized void addNewExceptionLog(Throwable ex) {
        log.log(Level.WARNING, "Exception found", ex);
        // With sending stopped, the exception is still written to the logger but is not recorded
        // in the map.
        if(!stopSend) {
            StringBuilder sb = new StringBuilder();
            
            sb.append(ex.getClass().getName());
            sb.append(" ");
            // A null message is appended as the text "null".
            sb.append(ex.getMessage());
            sb.append("\n");
            StackTraceElement[] steArray = ex.getStackTrace();
            for(StackTraceElement ste : steArray) {
                // The length is checked before each frame, so the text can pass 500 characters by
                // one frame. At 480 characters, a 60-character frame gives 540, and every later
                // frame is skipped.
                if(sb.length() < 500) {
                    sb.append(ste);
                    sb.append("\n");
                }
            }
            ELInfo el = new ELInfo(sPaltform, sb.toString(), Calendar.getInstance().getTimeInMillis(), sLoginID);
            elMap.addELInfoToELMap(el);
        }
    }
    
    private synchronized void logExceptionReceived() {
            ArrayList elList = elMap.getELInfoListOrderByLastOccur();
            // The list is built even when sending is stopped, so the print loop below still runs.
            if(!stopSend && elList.size() > 0) {
                try {
                    NResultSet nElList = ModelHelper.exceptionLogListToNResultSet(elList);
                    CommandBuilder cmdSend = new CommandBuilder("SEND_EXCEPTION_LOG", (byte) 6);
                    cmdSend.add(ModelHelper.nResultSetToCompressByte(nElList));
                    GMessage replyMessage = logSender.sendExceptionLogToAppserver(cmdSend.getCommand());
                    
                    NRecord replyRecord = NRecord.readFrom(replyMessage, new NEncoding());
                    // Any other result keeps the entries, so they are sent again next cycle
                    // together with new ones.
                    int iResult = replyRecord.getIntValueByTag("nResult");
                    if(iResult == 1) { //Clear exception log map if successfully send to server
                        elMap.clearELMap();
                    }
                }
                catch(IOException ioe) {
                    // Send failures are only logged, and the map is kept for the next attempt.
                    log.log(Level.WARNING, "Failed to send exception log to server", ioe);
                }
                catch(MessageException me) {
                    log.log(Level.WARNING, "Failed to send exception log to server", me);
                }
            }
            //Print every collected entry to standard output
            for(int i = 0; i < elList.size(); i++) {
                System.out.println(((ELInfo)elList.get(i)).toString());
            }
    }
    
    @Override
    public void run() {
        while(!wantStop) {
            try {
                // logInterval is read on each pass, so a new value from setSendLogInterval applies
                // from the next sleep.
                sleep(logInterval);
                logExceptionReceived();
            }
            catch(InterruptedException ie) {
                // After an interrupt the loop continues unless wantStop has been set.
                logExceptionReceived(); //Log received before sleep was interrupted
            }
        } 
    }
}
